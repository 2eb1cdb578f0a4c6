/*
 * Rebuilds the editor's drawing from a view graph description. The old mxGraph model is dropped,
 * one block is placed per node in a grid three columns wide, and arrows are drawn that group every
 * connection by its source and target block. Last, the editor's configuration is replaced with one
 * built from the graph's settings and export list. specOf turns each node into the spec that is
 * stored as its block's value, and its label ties blocks and connections together.
 */
package eu.lanletix;

import com.mxgraph.model.mxCell;
import com.mxgraph.model.mxICell;
import com.mxgraph.view.mxGraph;

import eu.lanletix.daccosim.Stepper;
import eu.lanletix.daccosim.view.ExternalInput;
import eu.lanletix.daccosim.view.FMU;
import eu.lanletix.daccosim.view.Graph;
import eu.lanletix.daccosim.view.Node;
import eu.lanletix.daccosim.view.Operator;
import eu.lanletix.daccosim.view.Settings;
import eu.lanletix.editor.Editor;
import eu.lanletix.editor.EditorUtils;
import eu.lanletix.editor.Spec;
import eu.lanletix.editor.specs.AdderSpec;
import eu.lanletix.editor.specs.ArrowSpec;
import eu.lanletix.editor.specs.ConfigurationSpec;
import eu.lanletix.editor.specs.ConnectionSpec;
import eu.lanletix.editor.specs.ExternalInputSpec;
import eu.lanletix.editor.specs.ExternalOutputSpec;
import eu.lanletix.editor.specs.FmuSpec;
import eu.lanletix.editor.specs.GainSpec;
import eu.lanletix.editor.specs.MultiplierSpec;
import eu.lanletix.editor.specs.OffsetSpec;
import eu.lanletix.editor.specs.OperatorSpec;
import eu.lanletix.editor.specs.VariableSpec;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Replaces the editor's graph and configuration with a graph description.
 */
public class DsgToMxGraph {

    public static void importInEditor(Editor editor, Graph graph) {
        mxGraph mx = editor.getGraphComponent().getGraph();
        // A fresh root with a single child cell replaces the model, discarding every existing
        // cell. mxGraph takes that first child as the default parent, which is where the edges
        // below are inserted.
        mxCell root = new mxCell();
        root.insert(new mxCell());
        mx.getModel().setRoot(root);
        Map<String, Object> cells = new HashMap<>();
        for (Node node : graph.nodes()) {
            // The block's slot comes from how many blocks are already placed. x is 40 + 200 * (i %
            // 3) and y is 40 + 140 * (i / 3), so the fifth node (i = 4) lands at 240, 180. Ids are
            // map keys, so a repeated id replaces the earlier entry.
            int i = cells.size();
            cells.put(node.id(), editor.insertBlock(specOf(node), 40 + 200 * (i % 3), 40 + 140 * (i / 3)));
        }
        // One arrow per source and target blocks, holding all their connections
        Map<String, ArrowSpec> arrows = new HashMap<>();
        // The connection map is keyed by the target path, with the source path as its value, so
        // each input has a single source.
        graph.connections().forEach((to, from) -> {
            // The block id is the text before the first dot, so "a.out.x" gives "a". A path with
            // no dot makes substring throw.
            String source = from.substring(0, from.indexOf('.'));
            String target = to.substring(0, to.indexOf('.'));
            // The key "source.target" keeps one edge per ordered pair of blocks. The first
            // connection between a pair inserts an edge whose value is a new ArrowSpec, and later
            // ones reuse that spec. Each connection stores the variable names with their block
            // prefix removed, so "a.out.x" to "b.in" adds ("out.x", "in").
            arrows.computeIfAbsent(source + "." + target, k -> (ArrowSpec) ((mxICell) mx.insertEdge(mx.getDefaultParent(), null, new ArrowSpec(), cells.get(source), cells.get(target))).getValue())
                  .getConnections().add(new ConnectionSpec(from.substring(source.length() + 1), to.substring(target.length() + 1)));
        });
        Settings settings = graph.settings();
        ConfigurationSpec configuration = new ConfigurationSpec();
        configuration.setStartTime(settings.startTime());
        configuration.setStopTime(settings.stopTime());
        configuration.setStep(settings.step());
        configuration.setMinStep(settings.minStep());
        configuration.setMaxStep(settings.maxStep());
        // Only ConstantStep maps to "Constant". The other method, Euler, maps to "Euler".
        configuration.setStepperMethod(settings.stepper() == Stepper.Method.ConstantStep ? "Constant" : "Euler");
        configuration.stepperVariables().putAll(settings.stepperVariables());
        // Export is switched on exactly when the graph has variables to export.
        configuration.setExport(!graph.export().isEmpty());
        configuration.variablesToExport().addAll(graph.export());
        EditorUtils.setConfiguration(configuration);
    }

    /**
     * A node that is not an FMU, Operator or ExternalInput is built as an external output.
     */
    private static Spec specOf(Node node) {
        Spec spec;
        if (node instanceof FMU) {
            FmuSpec fmu = new FmuSpec();
            // Only the file name is kept, so "models/a.fmu" becomes "a.fmu". MxGraphToDsg resolves
            // it back through the editor's file.
            fmu.setFileName(new File(((FMU) node).path()).getName());
            fmu.setInputs(VariableSpec.listOf(node.inputs()));
            fmu.setOutputs(VariableSpec.listOf(node.outputs()));
            fmu.setVariables(VariableSpec.listOf(node.variables()));
            spec = fmu;
        } else if (node instanceof Operator) {
            Operator operator = (Operator) node;
            OperatorSpec operatorSpec;
            // Any kind other than Adder, Multiplier or Gain becomes an Offset.
            if (operator.kind() == Operator.Kind.Adder) operatorSpec = new AdderSpec();
            else if (operator.kind() == Operator.Kind.Multiplier) operatorSpec = new MultiplierSpec();
            else if (operator.kind() == Operator.Kind.Gain) operatorSpec = new GainSpec();
            else operatorSpec = new OffsetSpec();
            operatorSpec.setType(operator.type().toString());
            operatorSpec.setInputs(VariableSpec.listOf(node.inputs()));
            // Only Gain and Offset carry a value and an output list. Adder and Multiplier get only
            // their inputs here.
            if (operatorSpec instanceof GainSpec) ((GainSpec) operatorSpec).setValue(operator.value());
            if (operatorSpec instanceof OffsetSpec) ((OffsetSpec) operatorSpec).setValue(operator.value());
            if (operatorSpec instanceof GainSpec || operatorSpec instanceof OffsetSpec) operatorSpec.getOutputs().addAll(VariableSpec.listOf(node.outputs()));
            spec = operatorSpec;
        } else if (node instanceof ExternalInput) {
            ExternalInputSpec input = new ExternalInputSpec();
            input.setVariables(VariableSpec.listOf(node.outputs()));
            spec = input;
        } else {
            ExternalOutputSpec output = new ExternalOutputSpec();
            output.setVariables(VariableSpec.listOf(node.inputs()));
            spec = output;
        }
        // The node id becomes the label, which MxGraphToDsg reads back as the node id and as the
        // prefix of connection paths.
        spec.setLabel(node.id());
        return spec;
    }
}
