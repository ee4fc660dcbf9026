// Stand-in for the host application's API: where a long operation reports its progress.
package com.im.commons.progress;

public interface DFEnvironmentRO {
    /** Discards all progress. */
    DFEnvironmentRO DEV_NULL = new DFEnvironmentRO() {
    };
}
