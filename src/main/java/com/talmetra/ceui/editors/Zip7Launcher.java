/*
 * Opens the given file with the program the platform associates with the .7z extension, doing
 * nothing when none is registered.
 */
package com.talmetra.ceui.editors;

import org.eclipse.core.runtime.IPath;
import org.eclipse.swt.program.Program;
import org.eclipse.ui.IEditorLauncher;

public class Zip7Launcher implements IEditorLauncher {

  @Override
  public void open(IPath filePath) {
    Program program = Program.findProgram(".7z");
    if (program != null) {
      program.execute(filePath.toOSString());
    }
  }
}
