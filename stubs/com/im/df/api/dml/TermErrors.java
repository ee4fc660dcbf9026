// Stand-in for the host application's API: the result of validating a query, messages by term.
package com.im.df.api.dml;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TermErrors {
    private final Map<DFTerm, List<String>> errors;

    TermErrors(Map<DFTerm, List<String>> errors) {
        this.errors = errors;
    }

    public boolean hasErrors() {
        return !errors.isEmpty();
    }

    /** Terms with errors, in query order. */
    public List<DFTerm> getWrongTerms() {
        return new ArrayList<>(errors.keySet());
    }

    public List<String> getErrorsFor(DFTerm term) {
        return errors.get(term);
    }
}
