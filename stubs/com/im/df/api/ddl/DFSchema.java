// Stand-in for the host application's API: a schema and the data provider of its data trees.
package com.im.df.api.ddl;

import com.im.df.api.dml.DFSchemaDataProvider;

public class DFSchema {
    private final DFSchemaDataProvider dataProvider = new DFSchemaDataProvider();

    public DFSchemaDataProvider getDataProvider() {
        return dataProvider;
    }
}
