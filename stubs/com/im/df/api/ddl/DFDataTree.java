// Stand-in for the host application's API: a named data tree with its field names, in one schema.
package com.im.df.api.ddl;

import java.util.Arrays;
import java.util.List;

public class DFDataTree {
    final DFSchema schema;
    private final String name;
    private final List<String> fieldNames;

    public DFDataTree(DFSchema schema, String name, String... fieldNames) {
        this.schema = schema;
        this.name = name;
        this.fieldNames = Arrays.asList(fieldNames);
    }

    public List<String> getFieldNames() {
        return fieldNames;
    }

    @Override
    public String toString() {
        return name;
    }
}
