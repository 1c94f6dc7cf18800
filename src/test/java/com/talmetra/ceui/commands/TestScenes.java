package com.talmetra.ceui.commands;

import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelProvider;
import com.talmetra.cemodel.ICEModelUI;
import com.talmetra.ceui.editors.CEModelEditor;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;

import org.corebounce.lib3d2.ui.tools.Selector;
import org.corebounce.ui.WorkbenchUtilities;
import org.eclipse.core.commands.Command;
import org.eclipse.core.commands.CommandManager;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.internal.runtime.InternalPlatform;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.part.WorkbenchPart;

/** Test scenes: a scene read from its file text, with a UI that only applies selections; workspace files by proxy. */
public final class TestScenes {
	private TestScenes() {}

	/** A workspace file with that path and text. */
	public static IFile file(String path, String text) {
		return (IFile) Proxy.newProxyInstance(TestScenes.class.getClassLoader(), new Class<?>[] { IFile.class }, (p, m, a) -> {
			switch (m.getName()) {
			case "getName": return new Path(path).lastSegment();
			case "getFullPath": return new Path(path);
			case "getContents": return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
			case "exists": return true;
			case "getModificationStamp": return 0L;
			case "hashCode": return path.hashCode();
			case "equals": return p == a[0];
			case "toString": return path;
			default: return null;
			}
		});
	}

	/** The scene read from the lines (after the header), made the current scene. */
	public static CEModel open(String... lines) throws Exception {
		CEModel model = CEModelProvider.getDefault().getDocument(file("/p/scenes/t.cej", "CEJ 1 0\n" + String.join("\n", lines)), null);
		Selector selector = new Selector(model.getSelectionProvider());
		model.setUI((ICEModelUI) Proxy.newProxyInstance(TestScenes.class.getClassLoader(), new Class<?>[] { ICEModelUI.class },
				(p, m, a) -> m.getName().equals("getSelector") ? selector : m.getReturnType() == boolean.class ? (Object) false : null));
		CEModelProvider.getDefault().setCurrentModel(model);
		return model;
	}

	/**
	 * The scene editor on the scene read from the lines, as the workbench opens it (file read, site set, controls made
	 * on the shell), and the active part; its scene is the current one. The runtime counts as started (the scene
	 * tree's content comes from the adapter manager) until {@link #close}.
	 */
	public static CEModelEditor editor(Shell shell, String... lines) throws Exception {
		wasStarted = started(true);
		CEModelEditor editor = new CEModelEditor();
		editor.deserializeModel(file("/p/scenes/t.cej", "CEJ 1 0\n" + String.join("\n", lines)), new NullProgressMonitor());
		ISelectionProvider[] provider = new ISelectionProvider[1];
		IEditorSite site = (IEditorSite) Proxy.newProxyInstance(TestScenes.class.getClassLoader(), new Class<?>[] { IEditorSite.class }, (p, m, a) -> {
			switch (m.getName()) {
			case "setSelectionProvider": provider[0] = (ISelectionProvider) a[0]; return null;
			case "getSelectionProvider": return provider[0];
			case "getShell": return shell;
			case "getActionBars": return Proxy.newProxyInstance(TestScenes.class.getClassLoader(), new Class<?>[] { IActionBars.class }, (q, n, b) -> null);
			default: return null;
			}
		});
		Method setSite = WorkbenchPart.class.getDeclaredMethod("setSite", IWorkbenchPartSite.class);
		setSite.setAccessible(true);
		setSite.invoke(editor, site);
		editor.createPartControl(new Composite(shell, SWT.NONE));
		WorkbenchUtilities.setActivePartOutsideWorkbench(editor);
		return editor;
	}

	public static void close(CEModelEditor editor, Shell shell) throws Exception {
		// the scene's pending changes reach the editor first, as the workbench's event loop hands them on
		while (shell.getDisplay().readAndDispatch()) {}
		WorkbenchUtilities.setActivePartOutsideWorkbench(null);
		try {
			editor.dispose();
		} catch (IllegalStateException e) {
			// no workspace: the resource listener the editor's init adds (not run here) is not there to remove
		}
		shell.dispose();
		started(wasStarted);
	}

	private static boolean wasStarted;

	/** Sets whether the runtime counts as started; the result tells whether it did. */
	private static boolean started(boolean started) throws Exception {
		Field initialized = InternalPlatform.class.getDeclaredField("initialized");
		initialized.setAccessible(true);
		boolean was = initialized.getBoolean(InternalPlatform.getDefault());
		initialized.set(InternalPlatform.getDefault(), started);
		return was;
	}

	/** The event the workbench passes to the handler of the command with that id. */
	public static ExecutionEvent event(String commandId) {
		CommandManager commands = new CommandManager();
		Command command = commands.getCommand(commandId);
		command.define(commandId, null, commands.getCategory("test"));
		return new ExecutionEvent(command, java.util.Collections.emptyMap(), null, null);
	}

	public static String shape(String label, float x) {
		return "shape " + java.util.UUID.randomUUID() + " " + label + " " + x + ",0,0," + (x + 10) + ",0,0," + (x + 10) + ",0,10 3 0,1,2";
	}

	public static String layer(String type, String label) {
		return layer(type, label, 0);
	}

	/** A layer of that scenario value (0: a default layer, in every scenario; see CEVariant). */
	public static String layer(String type, String label, long variants) {
		return "layer " + type + " " + java.util.UUID.randomUUID() + " " + label + " true false false - " + variants;
	}

	public static String variant(String id, String name) {
		return "variant " + id + " 0 200 100 50 " + name;
	}

	/**
	 * Answers the next dialog that opens: types the texts into its text fields (in order, null skips one) and presses
	 * the button with that id, or Cancel when that button is disabled. The result tells whether it was enabled.
	 */
	public static DialogAnswer answer(int buttonId, String... texts) {
		DialogAnswer answer = new DialogAnswer();
		Display display = Display.getDefault();
		display.timerExec(200, new Runnable() {
			@Override
			public void run() {
				if (answer.done) return;
				for (Shell s : display.getShells()) {
					if (!s.isVisible()) continue;
					List<Text> fields = new ArrayList<>();
					collect(s, Text.class, fields::add);
					for (int i = 0; i < texts.length; i++) if (texts[i] != null) fields.get(i).setText(texts[i]);
					List<Button> buttons = new ArrayList<>();
					collect(s, Button.class, buttons::add);
					for (Button b : buttons)
						if (Integer.valueOf(buttonId).equals(b.getData())) answer.enabled = b.isEnabled();
					int press = answer.enabled ? buttonId : IDialogConstants.CANCEL_ID;
					for (Button b : buttons)
						if (Integer.valueOf(press).equals(b.getData())) b.notifyListeners(SWT.Selection, null);
					answer.done = true;
					return;
				}
				display.timerExec(100, this);
			}
		});
		return answer;
	}

	public static final class DialogAnswer {
		public boolean enabled = true, done;
	}

	static <T> void collect(Control c, Class<T> type, Consumer<T> out) {
		if (type.isInstance(c)) out.accept(type.cast(c));
		if (c instanceof Composite) for (Control child : ((Composite) c).getChildren()) collect(child, type, out);
	}
}
