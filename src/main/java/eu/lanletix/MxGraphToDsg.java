/*
 * Builds a view graph description from the editor's current state, mirroring DsgToMxGraph.
 * Settings come from the editor configuration, and each vertex spec becomes one node through
 * nodeOf. Every connection held by a connected arrow becomes one graph connection, with paths
 * formed as label.variable. add copies a spec's variables into ports in the same order.
 */
package eu.lanletix;

import eu.lanletix.daccosim.DataType;
import eu.lanletix.daccosim.Stepper;
import eu.lanletix.daccosim.view.ExternalInput;
import eu.lanletix.daccosim.view.ExternalOutput;
import eu.lanletix.daccosim.view.FMU;
import eu.lanletix.daccosim.view.Graph;
import eu.lanletix.daccosim.view.Node;
import eu.lanletix.daccosim.view.Operator;
import eu.lanletix.daccosim.view.Port;
import eu.lanletix.editor.Editor;
import eu.lanletix.editor.EditorUtils;
import eu.lanletix.editor.Spec;
import eu.lanletix.editor.specs.ArrowSpec;
import eu.lanletix.editor.specs.ConfigurationSpec;
import eu.lanletix.editor.specs.ExternalInputSpec;
import eu.lanletix.editor.specs.ExternalSpec;
import eu.lanletix.editor.specs.FmuSpec;
import eu.lanletix.editor.specs.GainSpec;
import eu.lanletix.editor.specs.OffsetSpec;
import eu.lanletix.editor.specs.OperatorSpec;
import eu.lanletix.editor.specs.VariableSpec;

import java.util.List;

/**
 * The editor's graph and configuration as a graph description.
 */
public class MxGraphToDsg {

    public static Graph toDaccosimGraph(Editor editor) {
        Graph graph = new Graph();
        ConfigurationSpec configuration = EditorUtils.configuration();
        // The string "Constant" selects ConstantStep, and any other string selects Euler.
        graph.settings().startTime(configuration.getStartTime()).stopTime(configuration.getStopTime()).step(configuration.getStep())
             .minStep(configuration.getMinStep()).maxStep(configuration.getMaxStep())
             .stepper(configuration.stepperMethod().equals("Constant") ? Stepper.Method.ConstantStep : Stepper.Method.Euler)
             .stepperVariables().putAll(configuration.stepperVariables());
        // The export list is copied only when the export flag is set.
        if (configuration.export()) graph.export().addAll(configuration.variablesToExport());
        EditorUtils.vertexesOf().forEach(s -> graph.nodes().add(nodeOf(editor, s)));
        // Arrows that are not connected are skipped. A source labelled "a" and a connection from
        // "y" give the path "a.y".
        EditorUtils.arrowsOf().stream().filter(ArrowSpec::isConnected)
                   .forEach(a -> a.getConnections().forEach(c -> graph.connect(a.source().label() + "." + c.getFrom(), a.target().label() + "." + c.getTo())));
        return graph;
    }

    private static Node nodeOf(Editor editor, Spec spec) {
        if (spec instanceof FmuSpec) {
            FmuSpec fmuSpec = (FmuSpec) spec;
            // The stored file name is resolved through the editor's file and kept as an absolute
            // path.
            FMU fmu = new FMU(spec.label(), editor.getFile().fmuFile(fmuSpec.fileName()).getAbsolutePath());
            add(fmu.inputs(), fmuSpec.getInputs());
            add(fmu.outputs(), fmuSpec.getOutputs());
            add(fmu.variables(), fmuSpec.getVariables());
            return fmu;
        }
        if (spec instanceof OperatorSpec) {
            OperatorSpec operatorSpec = (OperatorSpec) spec;
            // Only Gain and Offset have a value; the other operators get "0".
            String value = spec instanceof GainSpec ? ((GainSpec) spec).getValue() : spec instanceof OffsetSpec ? ((OffsetSpec) spec).getValue() : "0";
            Operator operator = new Operator(spec.label(), operatorSpec.kind(),
                    DataType.valueOf(operatorSpec.getType()), value);
            add(operator.inputs(), operatorSpec.getInputs());
            add(operator.outputs(), operatorSpec.getOutputs());
            return operator;
        }
        // Any spec that is neither FMU nor operator is cast to ExternalSpec. A spec of another
        // kind fails this cast.
        List<VariableSpec> variables = ((ExternalSpec) spec).getVariables();
        if (spec instanceof ExternalInputSpec) {
            ExternalInput input = new ExternalInput(spec.label());
            add(input.outputs(), variables);
            return input;
        }
        ExternalOutput output = new ExternalOutput(spec.label());
        add(output.inputs(), variables);
        return output;
    }

    private static void add(List<Port> ports, List<VariableSpec> variables) {
        variables.forEach(v -> ports.add(new Port(v.getName(), v.dataType(), v.getValue())));
    }
}
