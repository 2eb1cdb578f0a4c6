/*
 * Runs an FMI 2.0 FMU through its own javafmi Simulation. initialize creates the simulation from
 * the path, starts it at the start time and reads its values. It must run before doStep or
 * saveState. doStep writes every input, steps, fails on a bad status and re-reads the outputs and
 * variables. saveState and restoreState let the stepper roll back a rejected step.
 */
package eu.lanletix.daccosim.model.nodes.v2;

import eu.lanletix.daccosim.DaccosimException;
import eu.lanletix.daccosim.model.GraphNode;
import eu.lanletix.daccosim.view.FMU;

import java.util.stream.Stream;

import org.javafmi.proxy.Status;
import org.javafmi.proxy.v2.State;
import org.javafmi.wrapper.Simulation;
import org.javafmi.wrapper.v2.Access;

/**
 * An FMI 2.0 co-simulation FMU run in this process, with a simulation of its own.
 */
public class FMULocal extends GraphNode {
    private final String path;
    private Simulation simulation;
    private Access access;
    private State state;

    public FMULocal(FMU fmu) {
        super(fmu);
        path = fmu.path();
    }

    public String path() {
        return path;
    }

    @Override
    public void initialize(double startTime) {
        simulation = new Simulation(path);
        access = new Access(simulation);
        simulation.init(startTime);
        read();
    }

    /**
     * Writes the inputs, steps from time to time + step and reads the other variables.
     */
    public void doStep(double time, double step) {
        inputs().forEach(i -> simulation.writeVariable(i.id(), i.value()));
        Status status = access.doStep(time, step);
        // Any status whose code is above WARNING's stops the run with an error naming the node and
        // time.
        if (status.getCode() > Status.WARNING.getCode()) throw new DaccosimException(id() + " failed to step at " + time + ": " + status);
        read();
    }

    private void read() {
        Stream.concat(outputs().stream(), variables().stream()).forEach(v -> v.value(simulation.readVariable(v.id()).getValue()));
    }

    public void saveState() {
        // The first save takes a new empty state, and later saves reuse that State object.
        state = access.getState(state == null ? State.newEmptyState() : state);
    }

    public void restoreState() {
        access.setState(state);
        // Values are re-read so that the outputs show the restored state rather than the rejected
        // step.
        read();
    }

    @Override
    public void terminate() {
        // The null check covers a node that was never initialised.
        if (simulation != null) simulation.terminate();
    }
}
