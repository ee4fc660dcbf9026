// Stand-in for the host application's API: a result set of a data tree, with its working query
// and its last executed query.
package com.im.df.api.dml;

import com.im.df.api.ddl.DFDataTree;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

public class DFResultSet {
    private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);
    private final DFDataTree dataTree;
    private DFTermExpression workingQuery = new DFTermExpression();
    private DFTermExpression lastExecutedQuery = workingQuery;

    DFResultSet(DFDataTree dataTree) {
        this.dataTree = dataTree;
    }

    public DFDataTree getDataTree() {
        return dataTree;
    }

    public DFTermExpression getWorkingQuery() {
        return workingQuery;
    }

    public DFTermExpression getLastExecutedQuery() {
        return lastExecutedQuery;
    }

    public void setWorkingQuery(DFTermExpression query) {
        DFTermExpression old = workingQuery;
        workingQuery = query;
        pcs.firePropertyChange("workingQuery", old, query);
    }

    /** Executes the working query, which becomes the last executed one. */
    public void execute() {
        DFTermExpression old = lastExecutedQuery;
        lastExecutedQuery = workingQuery;
        pcs.firePropertyChange("lastExecutedQuery", old, lastExecutedQuery);
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        pcs.addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        pcs.removePropertyChangeListener(listener);
    }
}
