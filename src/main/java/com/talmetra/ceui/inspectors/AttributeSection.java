/*
 * Groups a labelled set of attribute list adapters and keeps one combo container in step with the
 * rows they supply. refresh creates the container through the factory on first use, removes the
 * container rows that no list supplies any more, adds rows that have no label yet, refreshes every
 * supplied row, and lays out the parent only when something was added or removed. The lists sit in
 * an identity set, so the same adapter is held once while two distinct but equal adapters are both
 * kept. dispose releases the shelf item given to setPShelfItem.
 */
package com.talmetra.ceui.inspectors;

import com.esri.prt.clients.ce.IAttributeSourceRow;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.corebounce.adapters.ListAdapter;
import org.corebounce.collections.IdentityHashSet;
import org.corebounce.ui.pshelf.PShelfItem;

/**
 * Attribute section - one section of attributes with rows, PShelfItem etc
 */
public class AttributeSection
{   
    private final String  label;

    /**
     * Membership is by identity, not equals; the initial capacity of 5 is only a sizing hint.
     */
    private final Set<ListAdapter<? extends IAttributeSourceRow>> attributeLists = new IdentityHashSet<>(5);
    private AttributeSourceComboContainer comboContainer;
    
    private PShelfItem pShelfItem;
    
    public AttributeSection(String label)
    {         
    	this.label = label;
    }

    public void dispose()
    {
        if (pShelfItem != null && !pShelfItem.isDisposed())
            pShelfItem.dispose();
    }
    
    public String getLabel() {
		return label;
	}
         
    public AttributeSourceComboContainer getComboContainer() {
		return comboContainer;
	}

    public Set<ListAdapter<? extends IAttributeSourceRow>> getAttributeLists() {
		return attributeLists;
	}
    
    /**
     * Returns whichever adapter the set's iterator yields first, or null when no list has been
     * added.
     */
    ListAdapter<? extends IAttributeSourceRow> getFirstAttributeList() {
    	if (attributeLists.size()>0) 
    		return attributeLists.iterator().next();
    	else 
    		return null;
    }
    
    public boolean add(ListAdapter<? extends IAttributeSourceRow> listAdapter) {
		return attributeLists.add(listAdapter);
	}
    
	public void retainAll(Collection<ListAdapter<? extends IAttributeSourceRow>> list) {
		attributeLists.retainAll(list);
	}
    
    public void clear() {
    	attributeLists.clear();
    }
    
    /**
     * Returns true when at least one row was removed or added. addNewLabelsAndCombos needs
     * comboContainer, which is created here before it is called.
     */
    public boolean refresh(IComboContainerFactory factory) 
    {		
    	AttributeSourceRowAdaper.clearCommonSourceCache();	
    		
    	if (comboContainer == null) {
            comboContainer = factory.createContainer(this);
        } 

        // Union of rows from all lists, compared by identity, so a row shared by two lists is
        // refreshed only once below.
        Set<IAttributeSourceRow> allRows = new IdentityHashSet<>();
        
        for (ListAdapter<? extends IAttributeSourceRow> attributeList : attributeLists) {
        	allRows.addAll(attributeList.get());
        }
        
        // Stale rows are the container's current rows minus the supplied ones: with A, B, C shown
        // and B, C, D supplied, only A is removed and D is then added, so removed = 1, added = 1
        // and the layout runs.
        IdentityHashSet<com.esri.prt.clients.ce.IAttributesRow<?>> rowsToRemove = new IdentityHashSet<>(comboContainer.getCurrentRows());
        rowsToRemove.removeAll(allRows); 
        comboContainer.removeRows(rowsToRemove);
          
        int removed = rowsToRemove.size();      
        int added = addNewLabelsAndCombos(); 
        
        for (IAttributeSourceRow row : allRows) {
        	comboContainer.refreshRow(row);       
        } 
 
        if (added + removed > 0) {     
            comboContainer.getParent().layout();         
            return true;
        } else {
            return false;
        }
    }

	/**
	 * Walks the lists directly, not the union, so a row appearing twice is skipped the second time
	 * by the containsLabel check on its name. The successor, if the row provides one, is passed on
	 * so the new widget is placed above it. Counts only rows the container actually accepted.
	 */
	public int addNewLabelsAndCombos() {
		int added = 0;
		for (ListAdapter<? extends IAttributeSourceRow> attributeList : getAttributeLists()) {
        	for (IAttributeSourceRow row : attributeList.get()) {
        		IAttributeSourceRow firstChild = null;
        		if (row instanceof IAttributeRowSuccessorProvider)
        			firstChild = ((IAttributeRowSuccessorProvider)row).getSuccessor();
        		if (!comboContainer.containsLabel(row.getName()) && comboContainer.addLabelAndCombo(row, firstChild)) 
        			added++;
        	}
		}
		return added;
	}
        
    public void setPShelfItem(PShelfItem item) {
        this.pShelfItem = item;
    }
    
    public static interface IComboContainerFactory 
    {
        AttributeSourceComboContainer createContainer(AttributeSection section);
    }
}
