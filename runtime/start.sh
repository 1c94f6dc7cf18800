#!/usr/bin/env bash
# Starts the plug-in in an Eclipse 4.31 IDE workbench (Equinox, bundles from Maven Central).
#   bash runtime/start.sh [extra workbench arguments]
# Runs under $DISPLAY, or under Xvfb when DISPLAY is empty. The first start gathers the bundles into
# target/runtime/plugins; later starts reuse them and only re-copy the plug-in jar.
# Stop: Ctrl+C, or kill "$(cat target/runtime/workbench.pid)" (the java process).
set -euo pipefail
ROOT="$(cd "$(dirname "$0")/.." && pwd)"
RT="$ROOT/target/runtime"
PLUGINS="$RT/plugins"

# Renderer factory for the e4 workbench (set it empty for the platform's own renderers):
#   CEUI_RENDERER_FACTORY_URI=bundleclass://com.talmetra.ceui/com.talmetra.ceui.renderer.CEWorkbenchRendererFactory
CEUI_RENDERER_FACTORY_URI="${CEUI_RENDERER_FACTORY_URI-bundleclass://com.talmetra.ceui/com.talmetra.ceui.renderer.CEWorkbenchRendererFactory}"

# (a) system packages a new machine lacks
need=()
command -v xvfb-run >/dev/null || need+=(xvfb)
command -v xauth >/dev/null || need+=(xauth)
command -v xdg-mime >/dev/null || need+=(xdg-utils)
command -v unzip >/dev/null || need+=(unzip)
dpkg -s libgtk-3-0 >/dev/null 2>&1 || need+=(libgtk-3-0)
dpkg -s libwebkit2gtk-4.1-0 >/dev/null 2>&1 || need+=(libwebkit2gtk-4.1-0) # the Browser of the download wizard's info pane
if [ ${#need[@]} -gt 0 ]; then
  sudo=""; [ "$(id -u)" -eq 0 ] || sudo=sudo
  $sudo apt-get update -qq
  DEBIAN_FRONTEND=noninteractive $sudo apt-get install -y -qq "${need[@]}"
fi

# (b) the plug-in jar
if ! ls "$ROOT"/target/com.talmetra.ceui-*.jar >/dev/null 2>&1; then
  (cd "$ROOT" && mvn -B -q -DskipTests package)
fi
PLUGIN_JAR="$(ls "$ROOT"/target/com.talmetra.ceui-*.jar | grep -v -e -sources -e -tests | head -1)"

# manifest helpers: mf JAR prints the manifest with continuation lines joined; hdr JAR NAME prints a header
mf() { unzip -p "$1" META-INF/MANIFEST.MF 2>/dev/null | tr -d '\r' | awk '/^ /{l=l substr($0,2); next} {if(l!="")print l; l=$0} END{if(l!="")print l}'; }
hdr() { mf "$1" | sed -n "s/^$2: *//p" | head -1 | cut -d';' -f1 | tr -d ' '; }
# install JAR into plugins/ as BundleSymbolicName_BundleVersion.jar
install_bundle() {
  local bsn ver
  bsn="$(hdr "$1" Bundle-SymbolicName)"; ver="$(hdr "$1" Bundle-Version)"
  if [ -z "$bsn" ]; then echo "start.sh: $1 has no Bundle-SymbolicName" >&2; exit 1; fi
  cp "$1" "$PLUGINS/${bsn}_${ver:-0.0.0}.jar"
}

# (c) the workbench bundles (again only when runtime/pom.xml changed)
if ! cmp -s "$ROOT/runtime/pom.xml" "$PLUGINS/.pom.xml"; then
  case "$(uname -m)" in
    x86_64|amd64) profile='-P!aarch64' ;;
    aarch64|arm64) profile='-Paarch64' ;;
    *) echo "start.sh: unsupported architecture $(uname -m)" >&2; exit 1 ;;
  esac
  rm -rf "$RT/deps" "$RT/wrapped" "$PLUGINS"
  mkdir -p "$RT/deps" "$RT/wrapped" "$RT/tools" "$PLUGINS"
  mvn -B -q -f "$ROOT/runtime/pom.xml" dependency:copy-dependencies "$profile" -DoutputDirectory="$RT/deps"
  bnd="$RT/tools/biz.aQute.bnd-6.4.0.jar"
  [ -f "$bnd" ] || mvn -B -q -f "$ROOT/runtime/pom.xml" dependency:copy \
    -Dartifact=biz.aQute.bnd:biz.aQute.bnd:6.4.0 -DoutputDirectory="$RT/tools"
  # the nine jars without a usable OSGi manifest: wrap JAR BSN VERSION EXPORTS
  wrap() {
    printf 'Bundle-SymbolicName: %s\nBundle-Version: %s\nExport-Package: %s\nImport-Package: *;resolution:=optional\n' \
      "$2" "$3" "$4" > "$RT/wrapped/$2.bnd"
    java -jar "$bnd" wrap -p "$RT/wrapped/$2.bnd" -o "$RT/wrapped/$2.jar" "$RT/deps/$1"
    rm "$RT/deps/$1"
  }
  wrap batik-css-1.17.jar org.apache.batik.css 1.17.0 'org.apache.batik.css*;version=1.17.0'
  wrap batik-util-1.17.jar org.apache.batik.util 1.17.0 'org.apache.batik.util*;version=1.17.0,org.apache.batik;version=1.17.0'
  wrap batik-i18n-1.17.jar org.apache.batik.i18n 1.17.0 'org.apache.batik.i18n*;version=1.17.0'
  wrap batik-constants-1.17.jar org.apache.batik.constants 1.17.0 'org.apache.batik.constants*;version=1.17.0'
  wrap xmlgraphics-commons-2.9.jar org.apache.xmlgraphics 2.9.0 'org.apache.xmlgraphics*;version=2.9.0'
  wrap xml-apis-ext-1.3.04.jar org.w3c.css.sac 1.3.0 \
    'org.w3c.css.sac*;version=1.3.0,org.w3c.dom.smil;version=1.0.0,org.w3c.dom.svg;version=1.1.0'
  wrap commons-jxpath-1.3.jar org.apache.commons.jxpath 1.3.0 'org.apache.commons.jxpath*;version=1.3.0'
  wrap jogl-all-2.1.5-01.jar org.jogamp.jogl 2.1.5 'javax.media.opengl*;version=2.1.5,javax.media.nativewindow*;version=2.1.5,com.jogamp*;version=2.1.5,jogamp*;version=2.1.5'
  wrap gluegen-rt-2.1.5-01.jar org.jogamp.gluegen 2.1.5 'com.jogamp*;version=2.1.5,jogamp*;version=2.1.5'
  for j in "$RT"/deps/*.jar "$RT"/wrapped/*.jar; do install_bundle "$j"; done
  cp "$ROOT/runtime/pom.xml" "$PLUGINS/.pom.xml"
fi

# the plug-in itself, copied at every start
rm -f "$PLUGINS"/com.talmetra.ceui_*.jar
install_bundle "$PLUGIN_JAR"

# (d) configuration/config.ini
mkdir -p "$RT/configuration"
{
  echo "osgi.bundles.defaultStartLevel=4"
  echo "eclipse.application=org.eclipse.ui.ide.workbench"
  echo "osgi.configuration.cascaded=false"
  bundles=()
  for j in "$PLUGINS"/*.jar; do
    bsn="$(hdr "$j" Bundle-SymbolicName)"
    case "$bsn" in
      org.eclipse.osgi|org.eclipse.equinox.launcher) continue ;;
      org.apache.felix.scr|org.eclipse.equinox.common|org.eclipse.equinox.event) level='@2\:start' ;;
      org.eclipse.core.runtime) level='@4\:start' ;;
      *) if [ -n "$(hdr "$j" Fragment-Host)" ]; then level=''; else level='@4'; fi ;;
    esac
    bundles+=("reference\\:file\\:$j$level")
  done
  (IFS=,; echo "osgi.bundles=${bundles[*]}")
} > "$RT/configuration/config.ini"

# (e) start with a fresh workspace
rm -rf "$RT/workspace"
mkdir -p "$RT/workspace"
cd "$RT"
launch=(java -jar "$(ls "$PLUGINS"/org.eclipse.equinox.launcher_*.jar | head -1)"
  -configuration "$RT/configuration" -data "$RT/workspace" -consoleLog -nosplash -clean)
[ -z "$CEUI_RENDERER_FACTORY_URI" ] || launch+=(-rendererFactoryUri "$CEUI_RENDERER_FACTORY_URI")
launch+=("$@")
if [ -n "${DISPLAY:-}" ]; then
  echo $$ > "$RT/workbench.pid"
  exec "${launch[@]}"
else
  exec xvfb-run -a -s "-screen 0 1400x900x24" bash -c 'echo $$ > "$0"; exec "$@"' "$RT/workbench.pid" "${launch[@]}"
fi
