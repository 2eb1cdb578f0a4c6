/*
 * Integration test that draws input, FMU a, gain 3 and output, then exports the graph as a linux64
 * FMU. It checks the exported model description's names, order, causalities and output dependency.
 * It then unzips the FMU, loads the simulation class from the FMU's own jar, and runs one FMI
 * step.
 */
package eu.lanletix.editor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import eu.lanletix.daccosim.DaccosimUtils;
import eu.lanletix.editor.specs.ExternalInputSpec;
import eu.lanletix.editor.specs.ExternalOutputSpec;
import eu.lanletix.editor.specs.VariableSpec;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.javafmi.builder.Platform;
import org.javafmi.kernel.Unzipper;
import org.javafmi.modeldescription.v2.ModelDescription;
import org.javafmi.modeldescription.v2.Unknown;
import org.junit.jupiter.api.Test;

/**
 * Runs after packaging: the export copies the runnable jar.
 */
class ExportIT {

    @Test
    void theExportedFmuRunsTheGraph() throws Exception {
        Editor editor = TestGraphs.editor();
        ExternalInputSpec input = new ExternalInputSpec();
        // The input block has one Real variable v, which the first arrow feeds into a.u.
        input.getVariables().add(new VariableSpec("v", "Real", "0.0"));
        ExternalOutputSpec output = new ExternalOutputSpec();
        output.getVariables().add(new VariableSpec("w", "Real", "0.0"));
        Object in = editor.insertBlock(input, 0, 0);
        Object a = TestGraphs.fmu(editor, "a", TestGraphs.fmu("unitA", true, null));
        Object gain = TestGraphs.gain(editor, "3");
        TestGraphs.arrow(editor, in, a, "v", "u");
        TestGraphs.arrow(editor, a, gain, "x", "input_0");
        // The gain's output_0 feeds the output block's w, the graph's only FMI output.
        TestGraphs.arrow(editor, gain, editor.insertBlock(output, 0, 0), "output_0", "w");
        File fmu = new File(editor.getWorkingDirectory(), "nested.fmu");
        FmuExporter.exportFmu(fmu, List.of(Platform.linux64));
        // Exporting into a folder that does not exist fails with IOException.
        assertThrows(IOException.class, () -> FmuExporter.exportFmu(new File(fmu.getParent(), "missing/nested.fmu"), List.of(Platform.linux64)));

        ModelDescription description = DaccosimUtils.getModelDescription(fmu);
        // The model name comes from the file name "nested.fmu", and the identifier is Matryoshka_
        // followed by that name.
        assertEquals("nested Matryoshka_nested", description.getModelName() + " " + description.getCoSimulation().getModelIdentifier());
        // Nodes appear in insertion order. FMU a lists its input u, parameter k, then outputs x
        // and y.
        assertEquals("[input0.v, a.u, a.k, a.x, a.y, gain0.input_0, gain0.output_0, output0.w]", Arrays.toString(description.getModelVariablesNames()));
        assertEquals("input output", description.getModelVariable("input0.v").getCausality() + " " + description.getModelVariable("output0.w").getCausality());
        Unknown unknown = description.getModelStructure().getOutputs().get(0);
        // The only output is output0.w at index 8, and it depends on index 1, which is input0.v.
        assertEquals("8: 1", unknown.getIndex() + ": " + unknown.getDependencies());

        // An FMI host's part: the simulation class from the FMU's jar, its FMUs beside it
        File folder = Files.createTempDirectory("host").toFile();
        new Unzipper(fmu).unzipAll(folder);
        // A null parent keeps the test's class path out, so every class comes from the FMU's jar
        // and the bootstrap loader.
        try (URLClassLoader loader = new URLClassLoader(new URL[]{new File(folder, "resources/Matryoshka.jar").toURI().toURL()}, null)) {
            Class<?> type = loader.loadClass("siani.javafmi.Matryoshka");
            Object simulation = type.getConstructor().newInstance();
            // Value references count from 1 in the listed order: 1 is input0.v, 4 is a.x and 8 is
            // output0.w. This sets v to 2.0 before initialization.
            type.getMethod("setReal", int[].class, double[].class).invoke(simulation, new int[]{1}, new double[]{2.0});
            type.getMethod("enterInitializationMode").invoke(simulation);
            // The arguments are current time 0.0, a step of 0.5, and the no-set-prior-state flag.
            type.getMethod("doStep", double.class, double.class, boolean.class).invoke(simulation, 0.0, 0.5, true);
            // x integrates u = 2 over 0.5; w = 3 x
            assertArrayEquals(new double[]{1.0, 3.0}, (double[]) type.getMethod("getReal", int[].class).invoke(simulation, (Object) new int[]{4, 8}), 1e-9);
            // Terminate runs inside the try, so the loader closes only after the simulation has
            // stopped.
            type.getMethod("terminate").invoke(simulation);
        }
    }
}
