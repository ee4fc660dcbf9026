// Stand-in for the host application's API: finds the schema a data tree belongs to.
package com.im.df.api.ddl;

public final class DFSchemas {
    private DFSchemas() {
    }

    public static DFSchema find(DFDataTree dataTree) {
        return dataTree.schema;
    }
}
