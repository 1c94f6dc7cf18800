package com.talmetra.ceui.commands;

import com.esri.prt.clients.ce.IShapeTree;
import com.esri.prt.clients.ce.RuleFile;
import com.talmetra.cemodel.CEModel;
import com.talmetra.ceui.views.CEModelHierarchyView;
import com.talmetra.lang.cga.ShapeTreeNodeMarker;

import org.corebounce.io.XFile;
import org.corebounce.lib3d2.graph.C3DGraphViewer;
import org.corebounce.ui.WorkbenchUtilities;
import org.eclipse.core.expressions.PropertyTester;
import org.eclipse.jface.viewers.OpenEvent;
import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Opens the rule of the node selected in the model hierarchy view.
 * 
 */
public class JumpToRuleCommand extends CEAbstractCommand
{
    @Override
    public void execute(Event eventTrigger, CEModel model)
    {
        // Only works when the model hierarchy view is the active part; otherwise the command does
        // nothing.
        C3DGraphViewer viewer = getGraphViewer();
        if (viewer != null) {
            // fire open event
            viewer.fireOpen(new OpenEvent(viewer, viewer.getSelection()));
        }
        return;
    }

    /**
     * Gets the CGA Graph viewer. this method will return null in case of not
     * having the right viewer active.
     * 
     * @return viewer
     */
    private static C3DGraphViewer getGraphViewer()
    {
        IWorkbenchPart activePart = WorkbenchUtilities.getActivePart();
        if (activePart instanceof CEModelHierarchyView) {
            return ((CEModelHierarchyView) activePart).getViewer();
        }
        return null;
    }

    /**
     * Property tester for jumping to rules.
     * 
     */
    public static class JumpToRuleTester extends PropertyTester
    {
        @Override
        public boolean test(Object receiver, String property, Object[] args, Object expectedValue)
        {
            // Only the hasCGAorVCGARuleFile property on shape tree nodes is answered. Any other
            // property or receiver yields false.
            if (property.equals("hasCGAorVCGARuleFile") && receiver instanceof IShapeTree.IShapeTreeNode) {
                XFile ruleFile = ShapeTreeNodeMarker.getRuleFile((IShapeTree.IShapeTreeNode) receiver);
                return RuleFile.isCGAFile(ruleFile) || RuleFile.isVCGAFile(ruleFile);
            }

            return false;
        }
    }
}
