package com.im.ijc.querytextpanel;

import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.ui.UIUtilities;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFSchemas;
import com.im.df.api.dml.DFResultSet;
import com.im.df.api.dml.DFSchemaDataProvider;
import com.im.df.api.dml.DFTermExpression;
import com.im.ijc.core.api.cookie.DataTreeCookie;
import com.im.ijc.core.api.cookie.VertexStateCookie;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.Serializable;

import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import org.openide.nodes.Node;
import org.openide.util.HelpCtx;
import org.openide.util.ImageUtilities;
import org.openide.util.Lookup;
import org.openide.util.LookupEvent;
import org.openide.util.LookupListener;
import org.openide.util.NbBundle;
import org.openide.util.RequestProcessor;
import org.openide.util.Task;
import org.openide.util.TaskListener;
import org.openide.util.Utilities;
import org.openide.windows.TopComponent;
import org.openide.windows.WindowManager;

/**
 * Top component which displays the current query expression as text.
 */
@SuppressWarnings("serial")
final class QTPTopComponent extends TopComponent
                            implements LookupListener, PropertyChangeListener {
    /** Time in ms to coalesce array of selected nodes. */
    private static final int COALESCE_TIME = 100;

    /** Icon for the top component. */
    static final String ICON_PATH = "com/im/ijc/querytextpanel/resources/queryTextPanel.png";

    /**
     * Created lazily by getDefault and guarded by the class lock of the synchronized static
     * methods.
     */
    private static QTPTopComponent instance;

    private static final String PREFERRED_ID = "QTPTopComponent";

    /** Template to filter currently selected nodes. */
    private static final Lookup.Template<Node> CUR_NODES =
            new Lookup.Template<Node>(Node.class);

    /** Coalesces changes to list of currently selected nodes. */
    private RequestProcessor.Task nodeSetterTask;

    /** Synchronization on setter task creation and cancelation. */
    private final Object NODE_SETTER_LOCK = new Object();

    /** Currently selected nodes, tracked while the component is open. */
    private Lookup.Result<Node> curNodes;
    /**
     * This component is registered as a property listener on exactly the result set held here.
     */
    private DFResultSet currentResultSet;
    private JScrollPane queryScrollPane;
    private JTextPane queryTP;

    private QTPTopComponent() {
        initComponents();
        setToolTipText(NbBundle.getMessage(QTPTopComponent.class,
                                           "HINT_QTPTopComponent"));
        setIcon(ImageUtilities.loadImage(ICON_PATH, true));
        // updateText casts the pane's document to QTPDocument, so it must be installed before any
        // context update.
        queryTP.setDocument(new QTPDocument());
        // Nothing is shown yet: the no-query text and title until a result set is found.
        updateText();
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    private void initComponents() {
        queryScrollPane = new javax.swing.JScrollPane();
        queryTP = new javax.swing.JTextPane();

        queryTP.setEditable(false);
        queryScrollPane.setViewportView(queryTP);

        javax.swing.GroupLayout layout =
                new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addComponent(
                queryScrollPane,
                javax.swing.GroupLayout.DEFAULT_SIZE,
                398, Short.MAX_VALUE));
        layout.setVerticalGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addComponent(
                queryScrollPane,
                javax.swing.GroupLayout.DEFAULT_SIZE,
                245, Short.MAX_VALUE));
    }

    /**
     * Gets default instance. Do not use directly: reserved for *.settings files
     * only, i.e. deserialization routines; otherwise you could get a
     * non-deserialized instance. To obtain the singleton instance, use
     * {@link #findInstance}.
     */
    public static synchronized QTPTopComponent getDefault() {
        if (instance == null) {
            instance = new QTPTopComponent();
        }
        return instance;
    }

    /**
     * Obtain the QTPTopComponent instance. Never call {@link #getDefault}
     * directly!
     */
    public static synchronized QTPTopComponent findInstance() {
        return UIUtilities.findTopComponent(
                QTPTopComponent.class, PREFERRED_ID,
                QTPTopComponent::getDefault);
    }

    @Override
    public int getPersistenceType() {
        return TopComponent.PERSISTENCE_ALWAYS;
    }

    @Override
    public void componentOpened() {
        // Selection is tracked only while the window is open; componentClosed drops this result.
        curNodes = Utilities.actionsGlobalContext().lookup(CUR_NODES);
        curNodes.addLookupListener(this);

        // Show the current selection at once instead of waiting for the first change.
        updateContext();
    }

    @Override
    public void componentClosed() {
        // Stop listening to selection changes
        curNodes.removeLookupListener(this);
        curNodes = null;

        // With curNodes null, this detaches from the result set and shows the no-query text.
        updateContext();
    }

    @Override
    public HelpCtx getHelpCtx() {
        return new HelpCtx("query_as_text");
    }

    @Override
    public Object writeReplace() {
        // Serializes a stub whose readResolve returns the singleton, so a restored window does not
        // create a second instance.
        return new ResolvableHelper();
    }

    @Override
    protected String preferredID() {
        return PREFERRED_ID;
    }

    final static class ResolvableHelper implements Serializable {
        private static final long serialVersionUID = 1L;

        public Object readResolve() {
            return QTPTopComponent.getDefault();
        }
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Edits to the working query change both the text and the title; a new executed query only
        // changes whether the title reads current or modified.
        if ("workingQuery".equals(evt.getPropertyName())) {
            updateText();
        } else if ("lastExecutedQuery".equals(evt.getPropertyName())) {
            updateTitle();
        }
    }

    /**
     * Update ResultSet based on the current nodes.
     */
    private void updateContext() {
        // The first node with a result set becomes the activated node. A later node mapping to a
        // different set, including one with no set, clears both. Nodes without a set before the
        // first match are skipped.
        DFResultSet rs = null;
        Node activatedNode = null;
        if (curNodes != null) {
            for (Node n : curNodes.allInstances()) {
                DFResultSet newRS = findRSFromNode(n);
                if (rs == null) {
                    rs = newRS;
                    activatedNode = n;
                } else if (rs != newRS) {
                    rs = null;
                    activatedNode = null;
                    break;
                }
            }
        }
        // Activated nodes are updated even when the result set stays the same.
        setActivatedNodes(activatedNode == null ? new Node[0] : new Node[] {activatedNode});

        // Same result set, so the listener and the text stay as they are.
        if (currentResultSet == rs) {
            return;
        }

        // Detach before replacing, so the old set stops notifying this component.
        if (currentResultSet != null) {
            currentResultSet.removePropertyChangeListener(this);
        }
        currentResultSet = rs;
        if (currentResultSet != null) {
            currentResultSet.addPropertyChangeListener(this);
        }

        updateText();
    }

    /**
     * Retrieve a DFResultSet from a node if there is one.
     *
     * @param n node
     * @return the associated DFResultSet or null if there is none
     */
    private static DFResultSet findRSFromNode(Node n) {
        // A vertex cookie takes priority over a data tree cookie.
        VertexStateCookie vertexCookie = n.getCookie(VertexStateCookie.class);
        if (vertexCookie != null) {
            return vertexCookie.getVertexState().getResultSet();
        }
        DataTreeCookie dataCookie = n.getCookie(DataTreeCookie.class);
        if (dataCookie != null) {
            DFDataTree dt = (DFDataTree) dataCookie.getItem();
            DFSchemaDataProvider sdp = DFSchemas.find(dt).getDataProvider();
            // A data tree without a default result set yields null.
            if (sdp.hasDefaultResultSet(dt)) {
                return sdp.getDefaultResultSet(dt, true,
                                               DFEnvironmentRO.DEV_NULL);
            }
        }
        return null;
    }

    /**
     * Update this text component based on the current query in the current
     * result set.
     */
    private void updateText() {
        QTPDocument doc = (QTPDocument) queryTP.getDocument();
        if (currentResultSet == null) {
            doc.fillNoQuery();
        } else {
            doc.fillExpression(currentResultSet.getWorkingQuery(),
                               currentResultSet.getDataTree());
        }
        updateTitle();
    }

    /**
     * Set the title of this top component based on the current query in the
     * current result set.
     */
    private void updateTitle() {
        String key = "CTL_QTPTopComponentNoQuery";
        if (currentResultSet != null) {
            DFTermExpression last =
                    currentResultSet.getLastExecutedQuery();
            DFTermExpression work =
                    currentResultSet.getWorkingQuery();
            if (last.isAllData() && work.isAllData()) {
                key = "CTL_QTPTopComponentNoQuery";
            } else {
                key = last.equals(work) ? "CTL_QTPTopComponentCurrent"
                                        : "CTL_QTPTopComponentModified";
            }
        }
        final String keyF = key;
        // The title is always set later on the event thread, whichever thread calls this.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                setName(NbBundle.getMessage(QTPTopComponent.class, keyF));
            }
        });
    }

    @Override
    public void resultChanged(LookupEvent ev) {
        // While this window is active, the global context follows its own activated nodes, so
        // changes are ignored then so that it does not react to its own selection.
        if (!equals(WindowManager.getDefault().getRegistry().getActivated())) {
            ActNodeSetter nodeSetter = new ActNodeSetter();
            // Each change cancels the pending task and posts a new one COALESCE_TIME ahead, so a
            // burst of selection events gives one update 100 ms after the last event.
            synchronized (NODE_SETTER_LOCK) {
                if (nodeSetterTask != null) {
                    nodeSetterTask.cancel();
                }
                nodeSetterTask =
                        RequestProcessor.getDefault()
                                        .post(nodeSetter, COALESCE_TIME);
                // The listener clears the field when this task finishes, so the field is null when
                // nothing is pending.
                nodeSetterTask.addTaskListener(nodeSetter);
            }
        }
    }

    /**
     * Updates selected nodes.
     */
    private class ActNodeSetter implements Runnable, TaskListener {
        public void run() {
            // On the request processor thread this only hops to the event thread; the second run,
            // there, does the Swing work.
            if (RequestProcessor.getDefault().isRequestProcessorThread()) {
                SwingUtilities.invokeLater(this);
            } else {
                updateContext();
            }
        }

        @Override
        public void taskFinished(Task task) {
            synchronized (NODE_SETTER_LOCK) {
                // A newer task may already be stored here; clear the field only if it still holds
                // the finished one.
                if (task == nodeSetterTask) {
                    nodeSetterTask = null;
                }
            }
        }
    }
}
