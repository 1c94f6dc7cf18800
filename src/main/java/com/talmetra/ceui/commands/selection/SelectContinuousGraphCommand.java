/*
 * Runs the SelectContinuousGraph algorithm as an interactive, non-modal algorithm command.
 * getInitialAttributes returns the same attr object on every call, while getDefaultAttributes
 * builds a new instance each time.
 */
package com.talmetra.ceui.commands.selection;

import com.talmetra.ceui.algos.selection.SelectContinuousGraph;
import com.talmetra.ceui.algos.selection.SelectContinuousGraphAttributes;
import com.talmetra.ceui.commands.CEAlgoCommand;

public class SelectContinuousGraphCommand extends CEAlgoCommand<SelectContinuousGraphAttributes, SelectContinuousGraph>
{
    private SelectContinuousGraphAttributes attr = new SelectContinuousGraphAttributes();
    
    public SelectContinuousGraphCommand()
    {
        super(Mode.INTERACTIVE_NON_MODAL);
    }

    @Override protected SelectContinuousGraph createAlgorithm()
    {
        return new SelectContinuousGraph();
    }

    @Override protected SelectContinuousGraphAttributes getInitialAttributes()
    {
        return attr; 
    }

    @Override protected SelectContinuousGraphAttributes getDefaultAttributes()
    {
        return new SelectContinuousGraphAttributes();
    }
}
