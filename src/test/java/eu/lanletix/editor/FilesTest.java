/*
 * Tests the .simx archive round trip. A graph saved with its configuration and notes, cleared with
 * New and reopened gives back the same blocks, ports, arrows and settings. The archive holds
 * graph.sim plus each FMU file. A second test checks that opening an archive whose FMU has
 * binaries for another platform only logs that the FMU is invalid.
 */
package eu.lanletix.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.lanletix.editor.specs.ConfigurationSpec;
import eu.lanletix.editor.specs.FmuSpec;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;

class FilesTest {

    @Test
    void aSavedGraphOpensAgainTheSame() throws Exception {
        Editor editor = TestGraphs.twoFmusAndAGain();
        ConfigurationSpec configuration = EditorUtils.configuration();
        configuration.setStopTime(2.5);
        configuration.setStepperMethod("Euler");
        configuration.stepperVariables().put("b.x", 0.05);
        configuration.setExport(true);
        configuration.variablesToExport().add("b.x");
        editor.setNotes("first try");
        // The path is taken before New, so the same file can be reopened afterwards.
        String path = editor.getFile().getAbsolutePath();
        editor.run(new EditorActions.SaveAction(false));
        // Saving clears the modified flag.
        assertFalse(editor.isModified());
        editor.run(new EditorActions.NewAction());
        // New leaves no blocks behind, so anything found later must come from the reopened file.
        assertTrue(EditorUtils.vertexesOf().isEmpty());
        // Opening goes through logged so that background loading has finished before the checks
        // run.
        TestGraphs.logged(editor, () -> {
            editor.run(new EditorActions.OpenRecentAction(path));
            return null;
        });

        assertEquals(path, editor.getFile().getAbsolutePath());
        assertEquals(Set.of("a", "b", "gain0"), EditorUtils.vertexesOf().stream().map(Spec::label).collect(Collectors.toSet()));
        FmuSpec b = (FmuSpec) EditorUtils.vertexesOf().stream().filter(s -> s.label().equals("b")).findFirst().get();
        // FMU b reads back with input u, outputs x and y, parameter k among its variables, and the
        // file it came from.
        assertEquals("[u] [x, y] [k] unitB.fmu", b.getInputs() + " " + b.getOutputs() + " " + b.getVariables() + " " + b.fileName());
        assertEquals(Set.of("a [y -> input_0]", "gain0 [output_0 -> u]"),
                EditorUtils.arrowsOf().stream().map(a -> a.source().label() + " " + a.getConnections()).collect(Collectors.toSet()));
        configuration = EditorUtils.configuration();
        assertEquals("2.5 Euler {b.x=0.05} true [b.x] first try", configuration.getStopTime() + " " + configuration.stepperMethod() + " "
                + configuration.stepperVariables() + " " + configuration.export() + " " + configuration.variablesToExport() + " " + editor.notes.getText());
        try (ZipFile zip = new ZipFile(path)) {
            // The archive holds the graph text and one entry per FMU, named after the FMU's file.
            assertEquals(Set.of("graph.sim", "unitA.fmu", "unitB.fmu"), zip.stream().map(e -> e.getName()).collect(Collectors.toSet()));
        }
    }

    @Test
    void openingReportsAnFmuWithoutBinariesForThisSystem() throws Exception {
        Editor editor = TestGraphs.editor();
        File simx = new File(editor.getWorkingDirectory(), "other.simx");
        // The archive is built by hand from the empty editor's graph text and an FMU whose
        // binaries sit under win64 only.
        TestGraphs.zip(simx, Map.of("graph.sim", EditorActions.simFileOf(editor.getGraphComponent().getGraph()).getBytes(),
                "win.fmu", Files.readAllBytes(TestGraphs.fmu("win", true, "win64").toPath())));
        // The expected message names Linux64, so this check assumes a Linux 64-bit host.
        assertTrue(TestGraphs.logged(editor, () -> {
            editor.run(new EditorActions.OpenRecentAction(simx.getPath()));
            return null;
        }).contains("Invalid FMU: win.fmu\nBinaries for Linux64 not found"));
    }
}
