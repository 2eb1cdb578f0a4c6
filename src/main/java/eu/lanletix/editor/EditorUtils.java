/*
 * Static helpers shared across the editor: they hold the current editor and run configuration, run
 * background work, report errors and query the graph. Graph queries all start at cells(), which
 * walks the descendants of the model root; the other queries narrow that to block values, arrow
 * values and the variables of a block. With no editor set, every query sees an empty graph. The
 * configuration moves to and from XML through mxCodec, and the editor's notes text is copied into
 * it just before encoding.
 */
package eu.lanletix.editor;

import com.mxgraph.io.mxCodec;
import com.mxgraph.model.mxGraphModel;
import com.mxgraph.model.mxICell;
import com.mxgraph.model.mxIGraphModel;
import com.mxgraph.util.mxXmlUtils;

import eu.lanletix.daccosim.GraphExecutor;
import eu.lanletix.editor.specs.ArrowSpec;
import eu.lanletix.editor.specs.ConfigurationSpec;
import eu.lanletix.editor.specs.ExternalInputSpec;
import eu.lanletix.editor.specs.ExternalOutputSpec;
import eu.lanletix.editor.specs.FmuSpec;
import eu.lanletix.editor.specs.OperatorSpec;
import eu.lanletix.editor.specs.VariableSpec;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.w3c.dom.Document;

public class EditorUtils {

    enum SaveChangesResult { Saved, NotSaved, Cancelled }

    /**
     * Set from outside this class and null until then, which makes every graph query return
     * nothing.
     */
    static Editor editor;
    private static ConfigurationSpec configuration = new ConfigurationSpec();
    /**
     * A daemon thread, so tasks still queued do not keep the JVM from exiting.
     */
    private static final ExecutorService background = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "background");
        thread.setDaemon(true);
        return thread;
    });

    public static Editor getEditor() {
        return editor;
    }

    static Editor getEditor(ActionEvent e) {
        Object source = e.getSource();
        // Returns null when the source is neither an Editor nor a component placed inside one.
        return source instanceof Editor ? (Editor) source
                : source instanceof Component ? (Editor) SwingUtilities.getAncestorOfClass(Editor.class, (Component) source) : null;
    }

    public static void showErrorDialog(Component component, String message) {
        GraphExecutor.logger().severe(message);
        if (!GraphicsEnvironment.isHeadless()) {
            // The dialog is posted to the event thread, so this method can be called from the
            // background thread too.
            SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(component, message, "Error", JOptionPane.ERROR_MESSAGE));
        }
    }

    /**
     * Yes saves; the result is Cancelled when the save did not happen.
     */
    static SaveChangesResult saveChangesDialog(Editor editor) {
        int answer = JOptionPane.showConfirmDialog(editor, "Save changes?", "Choose an option", JOptionPane.YES_NO_CANCEL_OPTION);
        if (answer == JOptionPane.NO_OPTION) return SaveChangesResult.NotSaved;
        // Closing the dialog without choosing also lands here, so it counts as Cancelled.
        if (answer != JOptionPane.YES_OPTION) return SaveChangesResult.Cancelled;
        new EditorActions.SaveAction(false).actionPerformed(new ActionEvent(editor, ActionEvent.ACTION_PERFORMED, null));
        // The save can fail or be aborted; the modified flag still being set is the only sign of
        // that.
        return editor.isModified() ? SaveChangesResult.Cancelled : SaveChangesResult.Saved;
    }

    /**
     * Background tasks run one after the other, off the event thread.
     */
    static Future<?> doInBackground(Editor editor, Runnable runnable) {
        return background.submit(() -> {
            try {
                runnable.run();
            } catch (Throwable throwable) {
                // Every Throwable is caught here, so the returned Future completes normally even
                // when the task failed. Exceptions with no message, such as a bare
                // NullPointerException, show their full stack trace instead.
                showErrorDialog(editor, throwable.getMessage() == null ? stackToString(throwable) : throwable.getMessage());
            }
        });
    }

    static String stackToString(Throwable throwable) {
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    public static ConfigurationSpec configuration() {
        return configuration;
    }

    public static void setConfiguration(ConfigurationSpec configuration) {
        EditorUtils.configuration = configuration;
    }

    static void setConfiguration(String xml) {
        Document document = mxXmlUtils.parseXml(xml);
        // Throws ClassCastException if the root element decodes to anything other than a
        // ConfigurationSpec.
        setConfiguration((ConfigurationSpec) new mxCodec(document).decode(document.getDocumentElement()));
    }

    /**
     * The configuration as mxCodec XML, with the editor's notes.
     */
    static String serializedConfiguration() {
        // Without an editor, the notes already stored in the configuration are encoded unchanged.
        if (editor != null) configuration.setNotes(editor.notes.getText());
        return mxXmlUtils.getXml(new mxCodec().encode(configuration));
    }

    /**
     * The prefix followed by the first number that no block's label has.
     */
    public static String newLabel(String prefix) {
        // Gaps are reused: with blocks fmu0 and fmu2, newLabel("fmu") returns fmu1. The loop ends
        // because the graph has a finite number of labels, but each candidate rescans every cell.
        for (int i = 0; ; i++) {
            if (labelCount(prefix + i) == 0) return prefix + i;
        }
    }

    public static long labelCount(String label) {
        // Calling equals on the argument means a block with a null label does not throw. Edge
        // values are not counted.
        return vertexesOf().stream().filter(s -> label.equals(s.label())).count();
    }

    public static Stream<mxICell> cells() {
        // This guard lets specs be built, for example by newLabel in a constructor, before any
        // editor exists.
        if (editor == null) return Stream.empty();
        mxIGraphModel model = editor.graphComponent.getGraph().getModel();
        return mxGraphModel.getDescendants(model, model.getRoot()).stream().map(c -> (mxICell) c);
    }

    public static List<Spec> vertexesOf() {
        return cells().filter(c -> c.isVertex() && c.getValue() instanceof Spec).map(c -> (Spec) c.getValue()).collect(Collectors.toList());
    }

    public static List<ArrowSpec> arrowsOf() {
        return cells().filter(c -> c.isEdge() && c.getValue() instanceof ArrowSpec).map(c -> (ArrowSpec) c.getValue()).collect(Collectors.toList());
    }

    static Set<Spec> arrowSources() {
        // A set, so a block with several outgoing arrows appears once. Each source() call rescans
        // all cells.
        return arrowsOf().stream().map(ArrowSpec::source).filter(Objects::nonNull).collect(Collectors.toSet());
    }

    static Set<Spec> arrowTargets() {
        return arrowsOf().stream().map(ArrowSpec::target).filter(Objects::nonNull).collect(Collectors.toSet());
    }

    static Stream<Object> getCellSpecs() {
        // Includes values that are not Specs, such as ArrowSpec instances on edges.
        return cells().map(mxICell::getValue).filter(Objects::nonNull);
    }

    /**
     * What arrows can write to: FMU inputs, operator inputs and external output variables.
     */
    static List<VariableSpec> inputsOf(Spec spec) {
        if (spec instanceof FmuSpec) return ((FmuSpec) spec).getInputs();
        if (spec instanceof OperatorSpec) return ((OperatorSpec) spec).getInputs();
        if (spec instanceof ExternalOutputSpec) return ((ExternalOutputSpec) spec).getVariables();
        // The empty list is immutable, so callers must not add to it.
        return Collections.emptyList();
    }

    /**
     * What arrows can read: FMU outputs and other variables, operator outputs and external input
     * variables.
     */
    static List<VariableSpec> outputsOf(Spec spec) {
        if (spec instanceof FmuSpec) {
            // A new list of outputs followed by the other variables; adding to it leaves the
            // FmuSpec unchanged.
            List<VariableSpec> outputs = new ArrayList<>(((FmuSpec) spec).getOutputs());
            outputs.addAll(((FmuSpec) spec).getVariables());
            return outputs;
        }
        // Unlike the FMU case, this returns the spec's own list.
        if (spec instanceof OperatorSpec) return ((OperatorSpec) spec).getOutputs();
        if (spec instanceof ExternalInputSpec) return ((ExternalInputSpec) spec).getVariables();
        return Collections.emptyList();
    }

    static VariableSpec variableOf(Spec spec, String name) {
        // Inputs are searched before outputs and the first name match wins. Returns null when the
        // name matches nothing.
        return Stream.concat(inputsOf(spec).stream(), outputsOf(spec).stream()).filter(v -> v.getName().equals(name)).findFirst().orElse(null);
    }

    /**
     * "label.variable", split at the first dot.
     */
    static boolean variableIsDefined(String path) {
        int dot = path.indexOf('.');
        // dot > 0 rejects paths with no dot and paths that start with one. For "a.b.c", the label
        // is "a" and the variable is "b.c".
        return dot > 0 && vertexesOf().stream().anyMatch(s -> s.label().equals(path.substring(0, dot)) && variableOf(s, path.substring(dot + 1)) != null);
    }

    /**
     * The runnable jar that the program runs from.
     */
    static byte[] daccosimJarBytes() throws IOException {
        try {
            // When the classes run from a folder rather than a jar, reading the location fails
            // with an IOException.
            return Files.readAllBytes(Paths.get(EditorUtils.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
        } catch (URISyntaxException e) {
            // Wrapped so that callers handle a single exception type.
            throw new IOException(e);
        }
    }
}
