/*
 * Exposes a committed co-simulation graph as a JavaFMI FmiSimulation. define() deserializes the
 * stored description, points each FMU node at a file beside this jar, commits the graph and
 * declares one FMI variable per graph variable. It also records each declared graph variable in
 * the same order in variables. init() registers a getter and setter for each recorded variable
 * under its path, then initializes a GraphExecutor. doStep advances that executor; reset and
 * terminate both terminate it.
 */
package siani.javafmi;

import eu.lanletix.daccosim.DaccosimException;
import eu.lanletix.daccosim.DataType;
import eu.lanletix.daccosim.GraphExecutor;
import eu.lanletix.daccosim.model.Graph;
import eu.lanletix.daccosim.model.Variable;
import eu.lanletix.daccosim.model.nodes.ExternalInput;
import eu.lanletix.daccosim.model.nodes.ExternalOutput;
import eu.lanletix.daccosim.view.FMU;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.javafmi.framework.FmiSimulation;

/**
 * The simulation class of an exported graph: it runs the graph stored as /model.dsg in its own
 * jar, with the FMUs found beside that jar. External inputs are its FMI inputs, external outputs
 * its FMI outputs, every other variable a local, numbered as FmuExporter numbers them.
 */
public class Matryoshka extends FmiSimulation {
    // Set by define(), which the super constructor calls: no initialisers here
    private Graph graph;
    /**
     * Kept in declaration order, so position n here matches the nth declared FMI variable.
     */
    private List<Variable> variables;
    private GraphExecutor executor;

    @Override
    public Model define() {
        try (ObjectInputStream in = new ObjectInputStream(Matryoshka.class.getResourceAsStream("/model.dsg"))) {
            eu.lanletix.daccosim.view.Graph description = (eu.lanletix.daccosim.view.Graph) in.readObject();
            // The code source location is this jar, and its parent folder is where the FMUs were
            // unpacked. For example, resources/Matryoshka.jar gives the resources folder.
            File folder = new File(Matryoshka.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile();
            // Each FMU path is resolved against that folder before commit, so "unitA.fmu" becomes
            // "<folder>/unitA.fmu" in the committed graph.
            description.nodes().stream().filter(n -> n instanceof FMU).map(n -> (FMU) n).forEach(f -> f.path(new File(folder, f.path()).getPath()));
            // Only the committed model graph is kept; the deserialized description is not used
            // after this.
            graph = description.commit();
        } catch (IOException | ClassNotFoundException | URISyntaxException e) {
            throw new DaccosimException("Model of " + Matryoshka.class.getSimpleName() + " cannot be read: " + e.getMessage());
        }
        Model model = model(Matryoshka.class.getSimpleName());
        variables = new ArrayList<>();
        // Nodes are declared in graph order. An external input's outputs become FMI inputs, and an
        // external output's inputs become FMI outputs. Every other node gives inputs, then
        // variables, then outputs, which is why ExportIT expects a.u, a.k, a.x, a.y.
        graph.nodes().forEach(n -> {
            if (n instanceof ExternalInput) n.outputs().forEach(v -> add(model, v, Causality.input));
            else if (n instanceof ExternalOutput) n.inputs().forEach(v -> add(model, v, Causality.output));
            else {
                n.inputs().forEach(v -> add(model, v, Causality.local));
                n.variables().forEach(v -> add(model, v, Causality.local));
                n.outputs().forEach(v -> add(model, v, Causality.local));
            }
        });
        return model;
    }

    private void add(Model model, Variable variable, Causality causality) {
        Var var = variable(variable.path());
        DataType type = variable.type();
        // Real, Integer and Boolean map to their FMI types, and any other DataType is declared as
        // String.
        model.add((type == DataType.Real ? var.asReal() : type == DataType.Integer ? var.asInteger() : type == DataType.Boolean ? var.asBoolean() : var.asString())
                .causality(causality));
        // Appended right after model.add, so this list stays aligned with the declarations.
        variables.add(variable);
    }

    @Override
    public Status init() {
        // The accessors read and write the graph variable itself, so FMI get and set calls go
        // straight to the graph's state.
        variables.forEach(v -> register(v.path(), new org.javafmi.framework.Variable<Object>() {
            @Override
            public Object getValue() {
                return v.value();
            }

            @Override
            public Status setValue(Object value) {
                v.value(value);
                return Status.OK;
            }
        }));
        // The executor is created only here, so doStep, reset and terminate need init to have run
        // first.
        executor = new GraphExecutor(graph);
        executor.initialize();
        return Status.OK;
    }

    @Override
    public Status doStep(double stepSize) {
        // The target time is the executor's own clock plus the step. From time 0 with a step of
        // 0.5 it advances to 0.5.
        executor.advance(executor.time() + stepSize);
        return Status.OK;
    }

    @Override
    public Status reset() {
        // Reset does the same as terminate and builds no new executor.
        executor.terminate();
        return Status.OK;
    }

    @Override
    public Status terminate() {
        executor.terminate();
        return Status.OK;
    }
}
