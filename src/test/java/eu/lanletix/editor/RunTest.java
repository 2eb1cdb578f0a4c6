/*
 * Runs the two-FMU-and-gain graph through ExecutionThread and checks the CSV it writes. With a
 * constant step, the exported values follow a closed form. With the Euler stepper and a tight
 * tolerance, some steps shrink well below the maximum step.
 */
package eu.lanletix.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.lanletix.editor.specs.ConfigurationSpec;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

class RunTest {

    private static List<String> run(Editor editor) throws Exception {
        ExecutionThread thread = new ExecutionThread();
        // run() is called rather than start(), so the simulation finishes on this thread before
        // the CSV is read.
        thread.run();
        // The thread's result text becomes the failure message.
        assertTrue(thread.result().startsWith("Finished"), thread.result());
        return Files.readAllLines(editor.getWorkingDirectory().toPath().resolve("graph.csv"));
    }

    @Test
    void constantStepWritesTheExportedValues() throws Exception {
        Editor editor = TestGraphs.twoFmusAndAGain();
        ConfigurationSpec configuration = EditorUtils.configuration();
        configuration.setStopTime(0.5);
        configuration.setExport(true);
        configuration.variablesToExport().add("b.x");
        configuration.variablesToExport().add("gain0.output_0");
        List<String> csv = run(editor);
        // u = 3 * 2t, held over each step of 0.1: x(t) = 3t(t - 0.1)
        assertEquals("time,b.x,gain0.output_0", csv.get(0));
        // The header plus six rows, at t = 0, 0.1 and so on up to 0.5.
        assertEquals(7, csv.size());
        // For example at t = 0.3, the gain output is 3 · 2 · 0.3 = 1.8 and x = 3 · 0.3 · 0.2 =
        // 0.18.
        double[][] expected = {{0, 0, 0}, {0.1, 0, 0.6}, {0.2, 0.06, 1.2}, {0.3, 0.18, 1.8}, {0.4, 0.36, 2.4}, {0.5, 0.6, 3.0}};
        for (int row = 0; row < expected.length; row++) {
            String[] values = csv.get(row + 1).split(",");
            // The CSV line is the failure message, so a mismatch shows the whole row.
            for (int column = 0; column < 3; column++) assertEquals(expected[row][column], Double.parseDouble(values[column]), 1e-9, csv.get(row + 1));
        }
    }

    @Test
    void eulerRejectsAndShrinksStepsWhereTheStepperVariableMovesTooFast() throws Exception {
        Editor editor = TestGraphs.twoFmusAndAGain();
        ConfigurationSpec configuration = EditorUtils.configuration();
        configuration.setStopTime(1.0);
        configuration.setStepperMethod("Euler");
        configuration.setMinStep(0.001);
        configuration.setMaxStep(0.1);
        configuration.stepperVariables().put("b.x", 0.01);
        configuration.setExport(true);
        configuration.variablesToExport().add("b.x");
        List<String> csv = run(editor);
        // Starts at 1, above any gap possible before stop time 1.0.
        double smallest = 1;
        double last = 0;
        // Skips the header and the t = 0 row. The first gap measured is from 0 to the first step's
        // time.
        for (String line : csv.subList(2, csv.size())) {
            double time = Double.parseDouble(line.split(",")[0]);
            smallest = Math.min(smallest, time - last);
            last = time;
        }
        // The slope of x changes by 6 h h' a step: steps of 0.1 miss the tolerance of 0.01
        assertTrue(smallest < 0.02, "smallest step " + smallest);
        // The run still ends exactly at the stop time, after any shrunken steps.
        assertEquals(1.0, last, 1e-9);
    }
}
