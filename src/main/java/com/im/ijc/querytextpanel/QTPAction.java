/*
 * Swing action that brings up the query text window, with its label from the resource bundle and
 * its icon loaded from the window's shared icon path.
 */
package com.im.ijc.querytextpanel;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;

import org.openide.util.ImageUtilities;
import org.openide.util.NbBundle;
import org.openide.windows.TopComponent;

@SuppressWarnings("serial")
public class QTPAction extends AbstractAction {

    public QTPAction() {
        super(NbBundle.getMessage(QTPAction.class, "CTL_QTPAction"));

        putValue(SMALL_ICON, new ImageIcon(ImageUtilities.loadImage(QTPTopComponent.ICON_PATH, true)));
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
        TopComponent win = QTPTopComponent.findInstance();
        // The window is opened before it is activated, so it is shown first and then given focus.
        win.open();
        win.requestActive();
    }
}
