/*
 * Tests the .dngx import. The archive is a zip holding a line-based graph.dng text and the FMUs it
 * names. A full description is drawn with its connections, gain and simulation settings, and it
 * passes the graph check. A bad line, an unknown statement or a missing FMU each log one message
 * and draw nothing.
 */
package eu.lanletix.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.lanletix.editor.specs.ConfigurationSpec;
import eu.lanletix.editor.specs.GainSpec;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class ImportTest {

    private static List<String> importDngx(Editor editor, String dng, String... fmus) throws Exception {
        // Each call uses a new temporary folder, so the archives of successive imports never mix.
        File dngx = Files.createTempDirectory("dngx").resolve("graph.dngx").toFile();
        // The map is copied into a HashMap because Map.of is immutable and the FMU entries are
        // added below.
        Map<String, byte[]> entries = new java.util.HashMap<>(Map.of("graph.dng", dng.getBytes()));
        for (String fmu : fmus) entries.put(fmu + ".fmu", Files.readAllBytes(TestGraphs.fmu(fmu, true, null).toPath()));
        TestGraphs.zip(dngx, entries);
        // Returns the messages logged during the import and its background work; an empty list
        // means no problem was reported.
        return TestGraphs.logged(editor, () -> {
            new EditorActions.DngxImportAction().importDngx(editor, dngx.getPath());
            return null;
        });
    }

    @Test
    void aDngxIsDrawnWithItsFmusAndSettings() throws Exception {
        Editor editor = TestGraphs.editor();
        // From the expected values: "Simulation 0 2" gives stop time 2.0, "Stepper Euler 0.1 0.001
        // 0.5" gives minimum step 0.001 and maximum step 0.5, and "Gain g Real 3 1" gives label g,
        // value 3 and one input and one output.
        assertEquals(List.of(), importDngx(editor, "# two units, a gain and the outside\n"
                + "FMU a unitA.fmu\nFMU b unitB.fmu\nGain g Real 3 1\n"
                + "ExternalInput in v Real 1.5\nExternalOutput out w Real\n"
                + "Connection in.v a.u\nConnection a.y g.input_0\nConnection g.output_0 b.u\nConnection b.x out.w\n"
                + "Export b.x\nSimulation 0 2\nStepper Euler 0.1 0.001 0.5\nStepperVariable b.x 0.01\n", "unitA", "unitB"));
        // The imported graph has no file yet and counts as unsaved.
        assertTrue(editor.isFileUntitled() && editor.isModified());
        // The FMUs taken from the archive become part of the editor's file.
        assertEquals(Set.of("unitA.fmu", "unitB.fmu"), editor.getFile().fmus().stream().map(File::getName).collect(Collectors.toSet()));
        assertEquals(Set.of("in [v -> u]", "a [y -> input_0]", "g [output_0 -> u]", "b [x -> w]"),
                EditorUtils.arrowsOf().stream().map(a -> a.source().label() + " " + a.getConnections()).collect(Collectors.toSet()));
        GainSpec gain = (GainSpec) EditorUtils.vertexesOf().stream().filter(s -> s instanceof GainSpec).findFirst().get();
        assertEquals("g 3 [input_0] [output_0]", gain.label() + " " + gain.getValue() + " " + gain.getInputs() + " " + gain.getOutputs());
        ConfigurationSpec configuration = EditorUtils.configuration();
        assertEquals("2.0 Euler 0.001 0.5 {b.x=0.01} [b.x]", configuration.getStopTime() + " " + configuration.stepperMethod() + " "
                + configuration.getMinStep() + " " + configuration.getMaxStep() + " " + configuration.stepperVariables() + " " + configuration.variablesToExport());
        // graphNotCheck returning false means the check found no fault.
        assertFalse(GraphChecker.graphNotCheck(editor));
    }

    @Test
    void aBadLineOrAMissingFmuStopsTheImport() throws Exception {
        Editor editor = TestGraphs.editor();
        assertEquals(List.of("Line 2 of graph.dng: Adder takes 3 words"), importDngx(editor, "Adder s Real 2\nAdder t Real\n"));
        assertEquals(List.of("Line 1 of graph.dng: unknown statement Divider"), importDngx(editor, "Divider d Real 2\n"));
        assertEquals(List.of("Fmu gone.fmu not found inside dngx"), importDngx(editor, "FMU a gone.fmu\n"));
        // After all three failed imports the graph is still empty, so a failure leaves no partly
        // drawn graph.
        assertTrue(EditorUtils.vertexesOf().isEmpty());
    }
}
