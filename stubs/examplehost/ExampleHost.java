// Example host: plays the host application's part, to try the module outside the host. It builds
// a schema, shows an explorer window whose activated nodes are the selection, opens the query
// window through the action that the module's layer registers, then takes commands from standard
// input: select I J ..., query TERM ..., run, open.
package examplehost;

import com.im.commons.progress.DFEnvironmentRO;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.dml.DFResultSet;
import com.im.df.api.dml.DFSchemaDataProvider;
import com.im.df.api.dml.DFTerm;
import com.im.df.api.dml.DFTermExpression;
import com.im.ijc.core.api.cookie.DataTreeCookie;
import com.im.ijc.core.api.cookie.VertexStateCookie;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.Action;
import javax.swing.SwingUtilities;

import org.openide.filesystems.FileUtil;
import org.openide.nodes.AbstractNode;
import org.openide.nodes.Children;
import org.openide.nodes.Node;
import org.openide.util.lookup.Lookups;
import org.openide.windows.TopComponent;

public final class ExampleHost {
    private static final Pattern TERM = Pattern.compile("(\\w+)([=<>])(.*)");

    private static final TopComponent EXPLORER = new TopComponent();

    private static DFResultSet compoundsRS;

    private static Node[] nodes;

    private ExampleHost() {
    }

    private static Node node(Node.Cookie cookie) {
        return new AbstractNode(Children.LEAF, Lookups.singleton(cookie));
    }

    private static Action queryTextAction() {
        return FileUtil.getConfigObject("Actions/Window/com-im-ijc-querytextpanel-QTPAction.instance", Action.class);
    }

    public static void main(String[] args) throws Exception {
        DFSchema schema = new DFSchema();
        DFSchemaDataProvider sdp = schema.getDataProvider();
        DFDataTree compounds = new DFDataTree(schema, "Compounds", "Name", "MW", "Formula");
        DFDataTree assays = new DFDataTree(schema, "Assays", "Target", "IC50");
        compoundsRS = sdp.getDefaultResultSet(compounds, true, DFEnvironmentRO.DEV_NULL);
        sdp.getDefaultResultSet(assays, true, DFEnvironmentRO.DEV_NULL);
        VertexStateCookie.VertexState gridView = () -> compoundsRS;
        nodes = new Node[] {node((VertexStateCookie) () -> gridView),
                            node((DataTreeCookie) () -> compounds),
                            node((DataTreeCookie) () -> assays)};
        SwingUtilities.invokeAndWait(() -> {
            EXPLORER.setName("Explorer");
            EXPLORER.open();
            EXPLORER.requestActive();
        });
        // The plain window manager activates a window again when its frame gets the focus, so the
        // query window opens once the explorer's frame has it, or two frames take it in turn.
        for (int i = 0; i < 50 && !SwingUtilities.getWindowAncestor(EXPLORER).isFocused(); i++) {
            Thread.sleep(100);
        }
        SwingUtilities.invokeAndWait(() -> queryTextAction().actionPerformed(null));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            String[] words = line.trim().split("\\s+");
            SwingUtilities.invokeAndWait(() -> command(words));
        }
        System.exit(0);
    }

    private static void command(String[] words) {
        switch (words[0]) {
            case "select":
                Node[] selected = new Node[words.length - 1];
                for (int i = 1; i < words.length; i++) {
                    selected[i - 1] = nodes[Integer.parseInt(words[i])];
                }
                EXPLORER.requestActive();
                EXPLORER.setActivatedNodes(selected);
                break;
            case "query":
                DFTerm[] terms = new DFTerm[words.length - 1];
                for (int i = 1; i < words.length; i++) {
                    Matcher m = TERM.matcher(words[i]);
                    if (!m.matches()) {
                        System.err.println("not a term: " + words[i]);
                        return;
                    }
                    terms[i - 1] = new DFTerm(m.group(1), m.group(2), m.group(3));
                }
                compoundsRS.setWorkingQuery(new DFTermExpression(terms));
                break;
            case "run":
                compoundsRS.execute();
                break;
            case "open":
                queryTextAction().actionPerformed(null);
                break;
            default:
                System.err.println("commands: select I J ..., query TERM ..., run, open");
        }
    }
}
