/*
 * Exercises the query text window through its host-facing paths: the layer action opens it, an
 * explorer window's activated nodes choose which result set it shows, and working-query edits or
 * executions on that result set change its text and title. The fields build one schema with two
 * data trees, their default result sets and nodes carrying the cookies the window reads. Before
 * each test the explorer is focused first, then the action opens the window. Tests poll the
 * document text and window name against bundle messages. Query changes are always made on the
 * event thread.
 */
package com.im.ijc.querytextpanel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.im.commons.progress.DFEnvironmentRO;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.dml.DFResultSet;
import com.im.df.api.dml.DFTerm;
import com.im.df.api.dml.DFTermExpression;
import com.im.ijc.core.api.cookie.DataTreeCookie;
import com.im.ijc.core.api.cookie.VertexStateCookie;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.Action;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.StyleConstants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.openide.filesystems.FileUtil;
import org.openide.nodes.AbstractNode;
import org.openide.nodes.Children;
import org.openide.nodes.Node;
import org.openide.util.NbBundle;
import org.openide.util.lookup.Lookups;
import org.openide.windows.TopComponent;
import org.openide.windows.WindowManager;

/** Drives the window as the host does: the layer's action, the explorer's selection, query edits. */
public class QTPTopComponentTest {
    /**
     * Layer path of the action instance, fetched here both in setup and in the first test.
     */
    private static final String ACTION = "Actions/Window/com-im-ijc-querytextpanel-QTPAction.instance";

    /**
     * Compounds and Assays get their default result sets up front with create set, so a selection
     * can always find one for them.
     */
    private final DFSchema schema = new DFSchema();
    private final DFDataTree compounds = new DFDataTree(schema, "Compounds", "Name", "MW");
    private final DFDataTree assays = new DFDataTree(schema, "Assays", "Target");
    private final DFResultSet compoundsRS =
            schema.getDataProvider().getDefaultResultSet(compounds, true, DFEnvironmentRO.DEV_NULL);
    private final DFResultSet assaysRS =
            schema.getDataProvider().getDefaultResultSet(assays, true, DFEnvironmentRO.DEV_NULL);
    /**
     * A view bound to compoundsRS, so gridNode reaches the same result set as compoundsNode does
     * through its data tree.
     */
    private final VertexStateCookie.VertexState gridView = () -> compoundsRS;
    private final Node gridNode = node((VertexStateCookie) () -> gridView);
    private final Node compoundsNode = node((DataTreeCookie) () -> compounds);
    private final Node assaysNode = node((DataTreeCookie) () -> assays);
    /**
     * Plain window standing in for the explorer; its activated nodes are the selection the query
     * window follows.
     */
    private final TopComponent explorer = new TopComponent();
    /**
     * Taken from the registry after the action runs, not constructed, so tests see the instance
     * the action opened.
     */
    private QTPTopComponent qtp;

    @Before
    public void openWindows() throws Exception {
        // The plain window manager activates a window again when its frame gets the focus, so each
        // new frame is let take it before the test goes on.
        activate(explorer);
        waitFor(() -> SwingUtilities.getWindowAncestor(explorer).isFocused());
        // The action leaves the query window activated, which is what the next line relies on.
        SwingUtilities.invokeAndWait(() -> FileUtil.getConfigObject(ACTION, Action.class).actionPerformed(null));
        qtp = (QTPTopComponent) WindowManager.getDefault().getRegistry().getActivated();
        // Waiting for this frame's focus keeps a late focus event from reactivating the explorer
        // mid-test.
        waitFor(() -> SwingUtilities.getWindowAncestor(qtp).isFocused());
    }

    @After
    public void closeWindows() throws Exception {
        // Both windows close in one event-thread task, so the next test's setup opens them afresh.
        SwingUtilities.invokeAndWait(() -> {
            qtp.close();
            explorer.close();
        });
    }

    /**
     * A leaf node whose lookup holds exactly the given cookies; with none it offers no cookie at
     * all, as in the loop of followsTheResultSetOfTheSelection.
     */
    private static Node node(Object... cookies) {
        return new AbstractNode(Children.LEAF, Lookups.fixed(cookies));
    }

    /**
     * Expected texts come from the window's own bundle, so the tests don't hard-code localized
     * strings.
     */
    private static String bundle(String key) {
        return NbBundle.getMessage(QTPTopComponent.class, key);
    }

    /**
     * Polls up to 250 times, 20 ms apart, about five seconds. Each round first flushes the event
     * queue, so pending updates land before the condition is checked on the test thread.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 250; i++) {
            SwingUtilities.invokeAndWait(() -> { });
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }

    /** Gives the window time to take up a change that it must not follow. */
    private static void settle() throws Exception {
        // Used to prove that nothing changes. The second flush also runs tasks that the first
        // flushed task posted.
        Thread.sleep(300);
        SwingUtilities.invokeAndWait(() -> { });
        SwingUtilities.invokeAndWait(() -> { });
    }

    private void activate(TopComponent tc) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            tc.open();
            tc.requestActive();
        });
    }

    /**
     * Activating the explorer first makes these nodes the selection of another window, which is
     * what the query window follows.
     */
    private void select(Node... nodes) throws Exception {
        activate(explorer);
        SwingUtilities.invokeAndWait(() -> explorer.setActivatedNodes(nodes));
    }

    private QTPDocument doc() {
        // Relies on the window's first child being a scroll pane whose view is the text pane.
        return (QTPDocument) ((JTextPane) ((JScrollPane) qtp.getComponent(0)).getViewport().getView()).getDocument();
    }

    private String text() throws BadLocationException {
        return doc().getText(0, doc().getLength());
    }

    private void waitForText(String expected) throws Exception {
        waitFor(() -> expected.equals(text()));
    }

    private void waitForTitle(String key) throws Exception {
        waitFor(() -> bundle(key).equals(qtp.getName()));
    }

    private static DFTermExpression query(String field, String value) {
        // The term reads as field, operator and value with no spaces, so query("MW", "300") shows
        // as "MW=300".
        return new DFTermExpression(new DFTerm(field, "=", value));
    }

    private static String ok(String query) {
        // One status line: two spaces, then an "x" at offset 2 that carries the icon attribute,
        // then the label. A blank line and the query follow. For example, ok("MW=1") is "  x " +
        // label + "\n\nMW=1".
        return "  x " + bundle("MSG_OKLabel") + "\n\n" + query;
    }

    private void setQuery(DFTermExpression query) throws Exception {
        // On the event thread, so the result set's listeners run there as they would in the host.
        SwingUtilities.invokeAndWait(() -> compoundsRS.setWorkingQuery(query));
    }

    /** Counts how often the text is rendered while the working query of Compounds changes. */
    private int rendersOnQueryChange() throws Exception {
        AtomicInteger renders = new AtomicInteger();
        // Each insert or remove in the document counts as one render. A count of 0 shows the
        // window no longer listens to Compounds.
        doc().addUndoableEditListener(e -> renders.incrementAndGet());
        setQuery(query("Name", "aspirin"));
        settle();
        return renders.get();
    }

    @Test
    public void actionOpensTheSingleWindowActive() throws Exception {
        // The layer also puts the action in the Window menu.
        assertNotNull(FileUtil.getConfigFile("Menu/Window/com-im-ijc-querytextpanel-QTPAction.shadow"));
        Action action = FileUtil.getConfigObject(ACTION, Action.class);
        assertEquals(NbBundle.getMessage(QTPAction.class, "CTL_QTPAction"), action.getValue(Action.NAME));
        assertTrue(qtp.isOpened());
        assertNotNull(qtp.getIcon());
        assertEquals(bundle("HINT_QTPTopComponent"), qtp.getToolTipText());
        waitForTitle("CTL_QTPTopComponentNoQuery");
        assertEquals(bundle("MSG_NoQuery"), text());

        // Running the action again from another window must reactivate the same instance, not open
        // a second.
        activate(explorer);
        SwingUtilities.invokeAndWait(() -> action.actionPerformed(null));
        assertSame(qtp, WindowManager.getDefault().getRegistry().getActivated());
        assertSame(qtp, QTPTopComponent.findInstance());
    }

    @Test
    public void showsValidationLinesThenTheQuery() throws Exception {
        // The query is set before selecting, so the window must read the current query on
        // selection. Foo is no Compounds field and has no value, which gives two error lines for
        // one term. MW>300 passes, and the query reads "Foo= AND MW>300".
        setQuery(new DFTermExpression(new DFTerm("Foo", "=", ""), new DFTerm("MW", ">", "300")));
        select(gridNode);
        waitFor(() -> text().matches("(  x " + bundle("MSG_ErrorLabel") + " [^\n]+\n){2}\nFoo= AND MW>300"));
        assertNotNull(StyleConstants.getIcon(doc().getCharacterElement(2).getAttributes()));

        setQuery(query("MW", "300"));
        waitForText(ok("MW=300"));
        assertNotNull(StyleConstants.getIcon(doc().getCharacterElement(2).getAttributes()));

        // An empty expression means all data and shows empty text, unlike the no-result-set
        // message.
        setQuery(new DFTermExpression());
        waitForText("");
    }

    @Test
    public void followsTheResultSetOfTheSelection() throws Exception {
        setQuery(query("MW", "1"));
        String compoundsText = ok("MW=1");
        // Two nodes that reach the same result set count as one selection.
        select(gridNode, compoundsNode);
        waitForText(compoundsText);
        // Assays' working query is still empty, so its text is empty.
        select(assaysNode);
        waitForText("");
        // The vertex cookie wins over the data-tree cookie of the same node.
        select(node((DataTreeCookie) () -> assays, (VertexStateCookie) () -> gridView));
        waitForText(compoundsText);
        // Different result sets, a node without one, a data tree without a default result set.
        Node platesNode = node((DataTreeCookie) () -> new DFDataTree(schema, "Plates", "Barcode"));
        for (Node[] nodes : new Node[][] {{compoundsNode, assaysNode}, {gridNode, node()}, {platesNode}}) {
            // Going back to gridNode each round makes the switch to the no-query message
            // observable.
            select(gridNode);
            waitForText(compoundsText);
            select(nodes);
            waitForText(bundle("MSG_NoQuery"));
        }
        select(gridNode);
        waitForText(compoundsText);

        // While the window is active it does not follow its own activated nodes.
        activate(qtp);
        SwingUtilities.invokeAndWait(() -> qtp.setActivatedNodes(new Node[] {assaysNode}));
        settle();
        assertEquals(compoundsText, text());
    }

    @Test
    public void titleAndTextFollowTheShownResultSetOnly() throws Exception {
        // Expected titles, step by step: empty working and executed queries give NoQuery. A
        // working query that differs from the executed one gives Modified. Executing it gives
        // Current. Clearing it gives Modified again, and executing the empty query gives NoQuery.
        select(gridNode);
        waitForTitle("CTL_QTPTopComponentNoQuery");
        setQuery(query("MW", "1"));
        waitForTitle("CTL_QTPTopComponentModified");
        assertEquals(ok("MW=1"), text());
        SwingUtilities.invokeAndWait(compoundsRS::execute);
        waitForTitle("CTL_QTPTopComponentCurrent");
        setQuery(new DFTermExpression());
        waitForTitle("CTL_QTPTopComponentModified");
        SwingUtilities.invokeAndWait(compoundsRS::execute);
        waitForTitle("CTL_QTPTopComponentNoQuery");

        // Setting Assays' query before selecting it again tests reading on selection. The count
        // afterwards shows Compounds is no longer listened to.
        SwingUtilities.invokeAndWait(() -> assaysRS.setWorkingQuery(query("Target", "x")));
        select(assaysNode);
        waitForText(ok("Target=x"));
        assertEquals(0, rendersOnQueryChange());
    }

    @Test
    public void closingStopsFollowingAndDetaches() throws Exception {
        setQuery(query("MW", "1"));
        select(gridNode);
        waitForTitle("CTL_QTPTopComponentModified");
        // Closing must reset the title and text, and later selections must not reopen the
        // following.
        SwingUtilities.invokeAndWait(qtp::close);
        waitForTitle("CTL_QTPTopComponentNoQuery");
        assertEquals(bundle("MSG_NoQuery"), text());
        assertEquals(0, rendersOnQueryChange());
        select(compoundsNode);
        settle();
        assertEquals(bundle("MSG_NoQuery"), text());
    }

    @Test
    public void persistsAsAHandleToTheSingleInstance() throws Exception {
        assertEquals(TopComponent.PERSISTENCE_ALWAYS, qtp.getPersistenceType());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(qtp);
        }
        // The small size shows only a handle is written, not the component tree.
        assertTrue(bytes.size() < 200);
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            // Reading it back yields the very instance that is open.
            assertSame(qtp, in.readObject());
        }
    }
}
