// Stand-in for the host application's API: one term of a query, a field, an operator and a value.
package com.im.df.api.dml;

public class DFTerm {
    final String field;
    final String operator;
    final String value;

    public DFTerm(String field, String operator, String value) {
        this.field = field;
        this.operator = operator;
        this.value = value;
    }

    @Override
    public String toString() {
        return field + operator + value;
    }
}
