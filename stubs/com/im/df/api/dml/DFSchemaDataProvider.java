// Stand-in for the host application's API: one default result set per data tree.
package com.im.df.api.dml;

import com.im.commons.progress.DFEnvironmentRO;
import com.im.df.api.ddl.DFDataTree;

import java.util.HashMap;
import java.util.Map;

public class DFSchemaDataProvider {
    private final Map<DFDataTree, DFResultSet> defaultResultSets = new HashMap<>();

    public synchronized boolean hasDefaultResultSet(DFDataTree dataTree) {
        return defaultResultSets.containsKey(dataTree);
    }

    public synchronized DFResultSet getDefaultResultSet(DFDataTree dataTree, boolean create, DFEnvironmentRO env) {
        DFResultSet rs = defaultResultSets.get(dataTree);
        if (rs == null && create) {
            rs = new DFResultSet(dataTree);
            defaultResultSets.put(dataTree, rs);
        }
        return rs;
    }
}
