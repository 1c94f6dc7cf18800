// Stand-in for the host's procedural runtime client, written from the plug-in's calls.
package com.esri.prt.clients.ce;

import java.util.UUID;

/** What one generation of a derivable produced: the rule file, start rule and seed it ran with. */
public class DerivationContext {
	private final IDerivable derivable;
	private String ruleBase, startRule;
	private int seed;
	private int generation;

	public DerivationContext(IDerivable derivable, int generation) {
		this.derivable = derivable;
		rederive(generation);
	}

	/** Generated again: with the derivable's rule file, start rule and seed of now, its shapes made anew. */
	public synchronized void rederive(int generation) {
		this.ruleBase = derivable.getRuleBase();
		this.startRule = derivable.getStartRule();
		this.seed = derivable.getSeed();
		this.generation = generation;
		shapeTree = null;
	}

	public IDerivable getDerivable() { return derivable; }
	public UUID getUUID() { return derivable.getUUID(); }
	public String getRuleBase() { return ruleBase; }
	public String getStartRule() { return startRule; }
	public int getSeed() { return seed; }
	/** Counts the generations of the derivable: 1 for the first. */
	public int getGeneration() { return generation; }

	private IShapeTree shapeTree;

	/** The text of the rule file, null when it cannot be read. */
	private String ruleText() {
		try {
			final com.talmetra.cga.CERuleFile file = com.talmetra.cga.CERuleFile.getRuleFile(ruleBase);
			if (file == null)
				return null;
			try (java.io.InputStream in = file.getIFile().getContents()) {
				return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
			}
		} catch (Exception | LinkageError e) {
			return null;
		}
	}

	/** The shapes this generation made: the start rule applied to the initial shape, expanded by the rules it invokes; null without rule file or start rule. */
	public synchronized IShapeTree getShapeTree() {
		if (shapeTree == null && ruleBase != null && !ruleBase.isEmpty() && startRule != null) {
			shapeTree = ShapeTree.fromRules(startRule, ruleBase, ruleText());
			((ShapeTree) shapeTree).setDerivationContext(this);
		}
		return shapeTree;
	}

	/** The (key, value) pairs the rules of this generation reported. */
	public java.util.List<java.util.Map.Entry<String, Double>> getReports() {
		return getShapeTree() instanceof ShapeTree ? ((ShapeTree) getShapeTree()).getReports() : java.util.Collections.emptyList();
	}

	/** The attributes the generation read: those the rule file declares and names outside its attribute declarations. */
	public java.util.Set<String> getReadAttributes() {
		java.util.Set<String> read = new java.util.HashSet<>();
		String text = ruleText();
		if (text == null)
			return read;
		StringBuilder rules = new StringBuilder();
		for (String line : text.split("\\R"))
			if (!line.trim().startsWith("attr ")) rules.append(line).append('\n');
		for (com.esri.cgac.AbstractRuleFileInfo.Attribute a : new RuleFileInfo(ruleBase, null, text).getAttributes())
			if (java.util.regex.Pattern.compile("\\b" + java.util.regex.Pattern.quote(a.name) + "\\b").matcher(rules).find()) read.add(a.name);
		return read;
	}

	public IShapeTree.IShapeTreeNode getShapeTreeRoot() {
		return getShapeTree() == null ? null : getShapeTree().getRoot();
	}

	/** Whether the generation made a model the renderer holds. */
	public boolean hasRenderHandle() {
		return getShapeTree() != null;
	}
}
