// Stand-in for the host framework's operations marker, written from the plug-in's calls: a part or adapter that keeps
// its own undo history instead of the workbench's.
package org.corebounce.operations;

public interface IHasOwnUndo {
}
