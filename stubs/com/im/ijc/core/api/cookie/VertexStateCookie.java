// Stand-in for the host application's API: a node shown in a view of a result set.
package com.im.ijc.core.api.cookie;

import com.im.df.api.dml.DFResultSet;

import org.openide.nodes.Node;

public interface VertexStateCookie extends Node.Cookie {
    VertexState getVertexState();

    /** The state of a view, bound to one result set. */
    interface VertexState {
        DFResultSet getResultSet();
    }
}
