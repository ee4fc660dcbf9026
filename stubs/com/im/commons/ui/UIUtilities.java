// Stand-in for the host application's API: window helpers.
package com.im.commons.ui;

import java.util.function.Supplier;

import org.openide.windows.TopComponent;
import org.openide.windows.WindowManager;

public final class UIUtilities {
    private UIUtilities() {
    }

    /** The window manager's component under the id when it is of the type, else the supplier's. */
    public static <T extends TopComponent> T findTopComponent(Class<T> type, String id, Supplier<? extends T> supplier) {
        TopComponent tc = WindowManager.getDefault().findTopComponent(id);
        return type.isInstance(tc) ? type.cast(tc) : supplier.get();
    }
}
