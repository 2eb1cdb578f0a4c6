/*
 * Holds the timing and stepping parameters of a graph in mutable fields with chainable setters
 * that each return this. By default a constant stepper runs from time 0 to 10 with a step of 0.1,
 * and step bounds of 1e-4 and 1.
 */
package eu.lanletix.daccosim.view;

import eu.lanletix.daccosim.Stepper;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class Settings implements Serializable {
    /**
     * The setters store any value as given, null included, and none of them checks one time
     * against another.
     */
    private Stepper.Method stepper = Stepper.Method.ConstantStep;
    private double startTime = 0.0;
    private double stopTime = 10.0;
    private double step = 0.1;
    private double minStep = 1e-4;
    private double maxStep = 1.0;
    /**
     * Maps a variable path to its tolerance and keeps insertion order; the map itself is handed
     * out, so callers fill and clear it in place.
     */
    private final Map<String, Double> stepperVariables = new LinkedHashMap<>();

    public Settings stepper(Stepper.Method stepper) {
        this.stepper = stepper;
        return this;
    }

    public Stepper.Method stepper() {
        return stepper;
    }

    public Settings startTime(double startTime) {
        this.startTime = startTime;
        return this;
    }

    public double startTime() {
        return startTime;
    }

    public Settings stopTime(double stopTime) {
        this.stopTime = stopTime;
        return this;
    }

    public double stopTime() {
        return stopTime;
    }

    public Settings step(double step) {
        this.step = step;
        return this;
    }

    public double step() {
        return step;
    }

    public Settings minStep(double minStep) {
        this.minStep = minStep;
        return this;
    }

    public double minStep() {
        return minStep;
    }

    public Settings maxStep(double maxStep) {
        this.maxStep = maxStep;
        return this;
    }

    public double maxStep() {
        return maxStep;
    }

    /**
     * Variable path -> tolerance, for the dynamic stepper.
     */
    public Map<String, Double> stepperVariables() {
        return stepperVariables;
    }
}
