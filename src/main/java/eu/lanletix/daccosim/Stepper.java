package eu.lanletix.daccosim;

import eu.lanletix.daccosim.model.Graph;
import eu.lanletix.daccosim.model.nodes.v2.FMULocal;
import eu.lanletix.daccosim.view.Settings;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Advances every FMU of a graph by one communication step and chooses its size.
 */
public class Stepper {
    public enum Method { ConstantStep, Euler }

    private final Graph graph;
    private final Settings settings;
    private final List<FMULocal> fmus;
    private final Map<String, Double> slopes = new HashMap<>();
    private double step;

    Stepper(Graph graph) {
        this.graph = graph;
        settings = graph.settings();
        fmus = graph.nodes().stream().filter(n -> n instanceof FMULocal).map(n -> (FMULocal) n).collect(Collectors.toList());
        // The current size persists across calls; Euler halves and doubles it.
        step = settings.step();
    }

    /**
     * Steps from time, never past until, and returns the step taken.
     * ConstantStep takes the step size. Euler predicts each stepper variable from the slope of
     * its last accepted step: an error over its tolerance rejects the step, which is retried
     * from the saved states with half the size, down to the minimum step; an accepted step
     * doubles the size, up to the maximum step.
     */
    double step(double time, double until) {
        if (settings.stepper() == Method.ConstantStep) {
            // The last step is shortened to land on until. For example, step 0.3 from 0.9 with
            // until 1.0 gives 0.1.
            double h = Math.min(settings.step(), until - time);
            fmus.forEach(f -> f.doStep(time, h));
            return h;
        }
        // Values and FMU states are saved once, and every retry starts again from them.
        Map<String, Double> before = stepperValues();
        fmus.forEach(FMULocal::saveState);
        while (true) {
            double h = Math.min(step, until - time);
            fmus.forEach(f -> f.doStep(time, h));
            Map<String, Double> after = stepperValues();
            // Slopes start at 0, so a variable's first step compares its raw change with the
            // tolerance. For example, before 1.0, after 1.5, h 0.1 and slope 4 give a predicted
            // 0.4 and an error of 0.1.
            boolean rejected = settings.stepperVariables().entrySet().stream().anyMatch(e ->
                    Math.abs(after.get(e.getKey()) - before.get(e.getKey()) - h * slopes.getOrDefault(e.getKey(), 0.0)) > e.getValue());
            // A step at or below the minimum size is accepted even when rejected.
            if (rejected && h > settings.minStep()) {
                fmus.forEach(FMULocal::restoreState);
                // Halves the size, but never below minStep.
                step = Math.max(settings.minStep(), h / 2);
                GraphExecutor.logger().fine("Step " + h + " rejected at " + time);
                continue;
            }
            // Slopes are taken only from accepted steps.
            before.forEach((k, v) -> slopes.put(k, (after.get(k) - v) / h));
            // Doubles the stored size, not h. A step cut short by until still doubles the size it
            // was cut from.
            step = Math.min(settings.maxStep(), step * 2);
            return h;
        }
    }

    private Map<String, Double> stepperValues() {
        // Stepper variables must hold numbers; anything else fails the cast.
        return settings.stepperVariables().keySet().stream()
                       .collect(Collectors.toMap(k -> k, k -> ((Number) graph.variable(k).value()).doubleValue()));
    }
}
