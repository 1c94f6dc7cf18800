// Stand-in for the host framework's undo/redo manager, written from the plug-in's calls: execute(target, [label,] model, args...)
// records an operation on the Eclipse operation history that calls the caller's static method back with
// (OP.DO|UNDO|REDO|DISPOSE, model, args...), so undo and redo really run the plug-in's own code.
package org.corebounce.operations;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.commands.operations.IOperationHistory;
import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.core.commands.operations.OperationHistoryFactory;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public final class OperationManager {
	public enum OP { COMMIT, DO, UNDO, REDO, DISPOSE }

	private static int opLevel;
	private static Composite open;

	private OperationManager() {}

	public static IOperationHistory getHistory() {
		return OperationHistoryFactory.getOperationHistory();
	}

	static IUndoContext context(Object model) {
		return model instanceof IUndoContext ? (IUndoContext) model : IOperationHistory.GLOBAL_UNDO_CONTEXT;
	}

	/** Runs the calling method with OP.DO (then OP.UNDO / OP.REDO / OP.DISPOSE from the history), labelled by its name. */
	public static IUndoableOperation execute(Object target, Object model, Object... args) {
		return record(target, null, model, args);
	}

	/** As above with a label; the method is called as (op, model, args...). */
	public static IUndoableOperation execute(Object target, String label, Object model, Object... args) {
		return record(target, label, model, args);
	}

	private static IUndoableOperation record(Object target, String label, Object model, Object[] args) {
		StackWalker.StackFrame caller = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE)
				.walk(s -> s.filter(f -> f.getDeclaringClass() != OperationManager.class).findFirst().get());
		Method method = null;
		for (Method m : caller.getDeclaringClass().getDeclaredMethods())
			if (m.getName().equals(caller.getMethodName()) && m.getParameterCount() == args.length + 2
					&& m.getParameterTypes()[0] == OP.class) method = m;
		if (method == null) throw new IllegalStateException("No operation method " + caller.getMethodName());
		method.setAccessible(true);
		// An instance method runs on the target, else on the first argument of its class.
		if (target == null && !java.lang.reflect.Modifier.isStatic(method.getModifiers()))
			for (Object a : args) if (caller.getDeclaringClass().isInstance(a)) { target = a; break; }
		Op op = new Op(label != null ? label : caller.getMethodName(), target, model, method, args);
		op.call(OP.DO);
		if (open != null) open.children.add(op);
		else add(op);
		return op;
	}

	static void add(IUndoableOperation op) {
		op.addContext(context(((Op) op).model));
		getHistory().add(op);
	}

	/** Raises the nesting level; true when this is the outermost level. */
	public static boolean incOpLevel() {
		return opLevel++ == 0;
	}

	public static void decOpLevel() {
		if (opLevel > 0) opLevel--;
	}

	public static void beginCompositeOperation(String label, Object model) {
		if (open == null) open = new Composite(label, model, new ArrayList<>());
	}

	public static void closeCompositeOperation() {
		Composite c = open;
		open = null;
		if (c != null && !c.children.isEmpty()) add(c);
	}

	/** Replaces the given operations in the history by one composite that undoes them in reverse order. */
	public static IUndoableOperation convertToCompositeOperation(List<IUndoableOperation> ops, String label, Object model) {
		for (IUndoableOperation o : ops) getHistory().replaceOperation(o, new IUndoableOperation[0]);
		Composite c = new Composite(label, model, new ArrayList<>(ops));
		add(c);
		return c;
	}

	static class Op extends AbstractOperation {
		final Object target, model;
		final Method method;
		final Object[] args;

		Op(String label, Object target, Object model, Method method, Object[] args) {
			super(label);
			this.target = target;
			this.model = model;
			this.method = method;
			this.args = args;
		}

		void call(OP kind) {
			Object[] a = new Object[args.length + 2];
			a[0] = kind;
			a[1] = model;
			System.arraycopy(args, 0, a, 2, args.length);
			try {
				method.invoke(target, a);
			} catch (InvocationTargetException e) {
				throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new RuntimeException(e.getCause());
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}

		@Override
		public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
			call(OP.DO);
			return Status.OK_STATUS;
		}

		@Override
		public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
			call(OP.UNDO);
			return Status.OK_STATUS;
		}

		@Override
		public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
			call(OP.REDO);
			return Status.OK_STATUS;
		}

		@Override
		public void dispose() {
			call(OP.DISPOSE);
		}
	}

	static class Composite extends Op {
		final List<IUndoableOperation> children;

		Composite(String label, Object model, List<IUndoableOperation> children) {
			super(label, null, model, null, new Object[0]);
			this.children = children;
		}

		@Override
		void call(OP kind) {
			try {
				if (kind == OP.UNDO) for (int i = children.size() - 1; i >= 0; i--) children.get(i).undo(null, null);
				else if (kind == OP.DISPOSE) for (IUndoableOperation c : children) c.dispose();
				else for (IUndoableOperation c : children) c.redo(null, null);
			} catch (ExecutionException e) {
				throw new IllegalStateException(e);
			}
		}
	}
}
