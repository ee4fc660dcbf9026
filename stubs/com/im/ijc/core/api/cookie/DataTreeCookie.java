// Stand-in for the host application's API: a node that stands for a data tree.
package com.im.ijc.core.api.cookie;

import org.openide.nodes.Node;

public interface DataTreeCookie extends Node.Cookie {
    /** The data tree. */
    Object getItem();
}
