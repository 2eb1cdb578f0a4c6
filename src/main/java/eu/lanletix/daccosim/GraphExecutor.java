package eu.lanletix.daccosim;

import eu.lanletix.daccosim.model.Arrow;
import eu.lanletix.daccosim.model.Graph;
import eu.lanletix.daccosim.model.GraphNode;
import eu.lanletix.daccosim.model.Variable;
import eu.lanletix.daccosim.model.nodes.Operator;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.util.List;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * The master algorithm: initialises every node at the start time, then at each communication
 * step hands every arrow's value on, settles the operators and steps the FMUs.
 */
public class GraphExecutor {
    private static final Logger LOGGER = Logger.getLogger(GraphExecutor.class.getName());

    private final Graph graph;
    private final Stepper stepper;
    private final List<GraphNode> operators;
    private List<Variable> exported;
    private Writer csv;
    /**
     * Volatile so that time() and stop() work from another thread while run() is stepping.
     */
    private volatile double time;
    private volatile boolean stopped;

    public GraphExecutor(Graph graph) {
        this.graph = graph;
        stepper = new Stepper(graph);
        // The operator list is fixed at construction.
        operators = graph.nodes().stream().filter(n -> n instanceof Operator).collect(Collectors.toList());
    }

    public static Logger logger() {
        return LOGGER;
    }

    /**
     * Records "time" and each export variable, a row per accepted communication point.
     */
    public GraphExecutor csv(Writer csv) {
        this.csv = csv;
        return this;
    }

    public double time() {
        return time;
    }

    public void stop() {
        stopped = true;
    }

    public void run() {
        initialize();
        // terminate runs even when stepping throws. A failure in initialize happens before the
        // try, so no terminate follows it.
        try {
            advance(graph.settings().stopTime());
        } finally {
            terminate();
        }
    }

    public void initialize() {
        time = graph.settings().startTime();
        // Every node is initialised before the first propagation.
        graph.nodes().forEach(n -> n.initialize(time));
        // Export paths are resolved once; an unknown path throws here.
        exported = graph.export().stream().map(graph::variable).collect(Collectors.toList());
        write("time" + exported.stream().map(v -> "," + v.path()).collect(Collectors.joining()));
        // The first row is written at the start time, after values have settled.
        propagate();
        record();
    }

    /**
     * Steps until the given time or until stopped.
     */
    public void advance(double until) {
        // Propagates first so that values set from outside since the last call reach the inputs.
        propagate();
        // The 1e-9 margin avoids a tiny extra step caused by rounding.
        while (until - time > 1e-9 && !stopped) {
            double step = stepper.step(time, until);
            // Snaps to until when the step lands within 1e-9, so the last row's time is exactly
            // until.
            time = Math.abs(until - time - step) < 1e-9 ? until : time + step;
            propagate();
            record();
        }
    }

    public void terminate() {
        graph.nodes().forEach(GraphNode::terminate);
    }

    /**
     * Arrows and operators run once per operator, so that chains of operators settle.
     */
    private void propagate() {
        // One transfer plus one evaluate-and-transfer pass per operator. A chain of n operators
        // settles after n passes, because each pass moves the new value one operator further.
        graph.arrows().forEach(Arrow::transfer);
        for (GraphNode ignored : operators) {
            operators.forEach(GraphNode::evaluate);
            graph.arrows().forEach(Arrow::transfer);
        }
    }

    private void record() {
        // Values are written with their toString, without quoting.
        write(time + exported.stream().map(v -> "," + v.value()).collect(Collectors.joining()));
    }

    private void write(String line) {
        if (csv == null) return;
        try {
            csv.write(line + "\n");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
