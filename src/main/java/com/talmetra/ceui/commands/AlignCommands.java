/*
 * Defines three align commands, one per Align.EAlignType, each passing its attributes class to
 * AlignCommand. Each command computes its enabled state by testing the selection through selects.
 */
package com.talmetra.ceui.commands;

import com.talmetra.cemodel.CEGeometry;
import com.talmetra.cemodel.CEGraphEdge;
import com.talmetra.cemodel.CEGraphNode;
import com.talmetra.ceui.algos.Align;
import com.talmetra.ceui.algos.GraphAlignAttributes;
import com.talmetra.ceui.algos.ShapeAlignAttributes;
import com.talmetra.ceui.algos.StaticModelAlignAttributes;
import com.talmetra.cga.CEStaticModel;
import com.talmetra.cga.Derivable;

import java.util.Set;

/**
 * The align commands, one per kind of object Align moves: each is enabled while the selection holds an object of its
 * kind (a selected derivable counts as its source).
 */
public class AlignCommands
{
	/**
	 * Returns true when any selected object, or the source of a selected Derivable, is an instance
	 * of the type, and false for an empty selection. A Derivable is replaced by its source before
	 * the test, so it matches only through that source.
	 */
	static boolean selects(Set<Object> selection, Class<?> type)
	{
		for (Object o : selection)
		{
			if (o instanceof Derivable)
				o = ((Derivable) o).getDerivableSource();
			if (type.isInstance(o))
				return true;
		}
		return false;
	}

	public static class AlignShapesCommand extends AlignCommand
	{
		public AlignShapesCommand()
		{
			super(Align.EAlignType.SHAPE, ShapeAlignAttributes.class);
		}

		@Override
		protected boolean compEnabledState(Set<Object> selection)
		{
			return selects(selection, CEGeometry.class);
		}
	}

	public static class AlignGraphCommand extends AlignCommand
	{
		public AlignGraphCommand()
		{
			super(Align.EAlignType.GRAPH, GraphAlignAttributes.class);
		}

		@Override
		protected boolean compEnabledState(Set<Object> selection)
		{
			// Enabled when the selection holds a graph node or a graph edge; each test walks the
			// selection once.
			return selects(selection, CEGraphNode.class) || selects(selection, CEGraphEdge.class);
		}
	}

	public static class AlignStaticModelsCommand extends AlignCommand
	{
		public AlignStaticModelsCommand()
		{
			super(Align.EAlignType.STATIC_MODEL, StaticModelAlignAttributes.class);
		}

		@Override
		protected boolean compEnabledState(Set<Object> selection)
		{
			return selects(selection, CEStaticModel.class);
		}
	}
}
