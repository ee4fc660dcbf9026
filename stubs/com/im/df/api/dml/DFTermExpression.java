// Stand-in for the host application's API: a query, the AND of its terms; no terms is all data.
package com.im.df.api.dml;

import com.im.df.api.ddl.DFDataTree;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class DFTermExpression {
    private final List<DFTerm> terms;

    public DFTermExpression(DFTerm... terms) {
        this.terms = Arrays.asList(terms.clone());
    }

    public boolean isAllData() {
        return terms.isEmpty();
    }

    /** Validates each term against the data tree: its field must exist and its value be set. */
    public TermErrors validate(DFDataTree dataTree) {
        Map<DFTerm, List<String>> errors = new LinkedHashMap<>();
        for (DFTerm term : terms) {
            List<String> messages = new ArrayList<>();
            if (!dataTree.getFieldNames().contains(term.field)) {
                messages.add("Field " + term.field + " not found in data tree " + dataTree);
            }
            if (term.value.isEmpty()) {
                messages.add("No value given for field " + term.field);
            }
            if (!messages.isEmpty()) {
                errors.put(term, messages);
            }
        }
        return new TermErrors(errors);
    }

    @Override
    public boolean equals(Object o) {
        // Equal terms read alike, and the text is the terms joined in their order.
        return o instanceof DFTermExpression && toString().equals(o.toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (DFTerm term : terms) {
            sb.append(sb.length() == 0 ? "" : " AND ").append(term);
        }
        return sb.toString();
    }
}
