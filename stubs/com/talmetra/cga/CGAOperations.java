// Stand-in for the host's rule-application layer, written from the plug-in's calls.
package com.talmetra.cga;

import com.esri.prt.clients.ce.IDerivable;
import com.talmetra.cemodel.CEModel;

import java.util.Random;

import org.corebounce.operations.OperationManager;

/** Undoable changes of derivables (seed, rule file, start rule); models that derive automatically are generated again. */
public final class CGAOperations {
	private static final Random RANDOM = new Random();

	private CGAOperations() {}

	public static class SetSeedState {
		final IDerivable[] derivables;
		final int[] oldSeeds;
		int[] newSeeds;

		public SetSeedState(CEModel model, IDerivable[] derivables) {
			this.derivables = derivables;
			oldSeeds = new int[derivables.length];
			for (int i = 0; i < derivables.length; i++) oldSeeds[i] = derivables[i].getSeed();
		}

		void set(int[] seeds, boolean generate) {
			for (int i = 0; i < derivables.length; i++) {
				derivables[i].setSeed(seeds[i]);
				if (generate && derivables[i] instanceof Derivable) ((Derivable) derivables[i]).derive();
				else CGAUtilities.regenerate(derivables[i]);
			}
		}
	}

	public static class AssignRuleFileState {
		final IDerivable[] derivables;
		final String ruleFile, startRule;
		final String[] oldRuleFiles, oldStartRules;

		public AssignRuleFileState(CEModel model, IDerivable[] derivables, String ruleFile, String startRule) {
			this.derivables = derivables;
			this.ruleFile = ruleFile;
			this.startRule = startRule;
			oldRuleFiles = new String[derivables.length];
			oldStartRules = new String[derivables.length];
			for (int i = 0; i < derivables.length; i++) {
				oldRuleFiles[i] = derivables[i].getRuleBase();
				oldStartRules[i] = derivables[i].getStartRule();
			}
		}
	}

	/** Sets every seed back to the object's initial one. */
	public static void resetSeed(OperationManager.OP op, CEModel model, SetSeedState state) {
		switch (op) {
		case COMMIT:
			OperationManager.execute(null, "Reset Seed", model, state);
			break;
		case DO:
		case REDO:
			if (state.newSeeds == null) {
				state.newSeeds = new int[state.derivables.length];
				for (int i = 0; i < state.newSeeds.length; i++)
					state.newSeeds[i] = state.derivables[i] instanceof Derivable ? ((Derivable) state.derivables[i]).getInitialSeed() : 0;
			}
			state.set(state.newSeeds, false);
			break;
		case UNDO:
			state.set(state.oldSeeds, false);
			break;
		default:
			break;
		}
	}

	/** Gives every derivable a new random seed and generates it. */
	public static void updateSeedAndGenerate(OperationManager.OP op, CEModel model, SetSeedState state) {
		switch (op) {
		case COMMIT:
			OperationManager.execute(null, "Update Seed and Generate", model, state);
			break;
		case DO:
		case REDO:
			if (state.newSeeds == null) state.newSeeds = RANDOM.ints(state.derivables.length).toArray();
			state.set(state.newSeeds, true);
			break;
		case UNDO:
			state.set(state.oldSeeds, false);
			break;
		default:
			break;
		}
	}

	public static void assignRuleFile(OperationManager.OP op, CEModel model, AssignRuleFileState state) {
		switch (op) {
		case COMMIT:
			OperationManager.execute(null, "Assign Rule File", model, state);
			break;
		case DO:
		case REDO:
		case UNDO:
			for (int i = 0; i < state.derivables.length; i++) {
				state.derivables[i].setRuleBase(op == OperationManager.OP.UNDO ? state.oldRuleFiles[i] : state.ruleFile);
				CGAUtilities.regenerate(state.derivables[i]);
			}
			break;
		default:
			break;
		}
	}

	public static void assignStartRule(OperationManager.OP op, CEModel model, AssignRuleFileState state) {
		switch (op) {
		case COMMIT:
			OperationManager.execute(null, "Assign Start Rule", model, state);
			break;
		case DO:
		case REDO:
		case UNDO:
			for (int i = 0; i < state.derivables.length; i++) {
				state.derivables[i].setStartRule(op == OperationManager.OP.UNDO ? state.oldStartRules[i] : state.startRule);
				CGAUtilities.regenerate(state.derivables[i]);
			}
			break;
		default:
			break;
		}
	}

	/** Gives every derivable the seed. */
	public static void setSeed(OperationManager.OP op, CEModel model, SetSeedState state, int seed) {
		switch (op) {
		case COMMIT:
			OperationManager.execute(null, "Set Seed", model, state, seed);
			break;
		case DO:
		case REDO:
			int[] seeds = new int[state.derivables.length];
			java.util.Arrays.fill(seeds, seed);
			state.set(seeds, false);
			break;
		case UNDO:
			state.set(state.oldSeeds, false);
			break;
		default:
			break;
		}
	}
}
