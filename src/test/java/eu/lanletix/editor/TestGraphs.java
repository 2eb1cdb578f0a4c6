/*
 * Test fixtures. The native unit library is compiled once into target/test-fmus and wrapped into
 * FMU archives with a fixed model description. Editor graphs are built through the calls the forms
 * use: a fresh editor on a temporary .simx, FMU and gain blocks, and arrows carrying port
 * connections. A log collector waits for background work before returning the messages.
 */
package eu.lanletix.editor;

import com.mxgraph.view.mxGraph;

import eu.lanletix.daccosim.GraphExecutor;
import eu.lanletix.editor.specs.ArrowSpec;
import eu.lanletix.editor.specs.ConfigurationSpec;
import eu.lanletix.editor.specs.ConnectionSpec;
import eu.lanletix.editor.specs.FmuSpec;
import eu.lanletix.editor.specs.GainSpec;
import eu.lanletix.editor.specs.VariableSpec;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Builds the test FMU (src/test/resources/unit.c) with gcc into target/test-fmus, and editor
 * graphs the way the forms do.
 */
class TestGraphs {
    /**
     * Absolute, so every test shares the same folder and the compiled library is reused across
     * tests and runs.
     */
    static final File FMUS = new File("target/test-fmus").getAbsoluteFile();

    /**
     * name.fmu, with binaries for another platform than this one when platform is given.
     */
    static File fmu(String name, boolean canGetState, String platform) throws IOException, InterruptedException {
        File library = new File(FMUS, "unit.so");
        // gcc runs only while unit.so is missing, so a library that is already there is kept even
        // if unit.c changes.
        if (!library.exists()) {
            FMUS.mkdirs();
            File source = new File(FMUS, "unit.c");
            try (InputStream in = TestGraphs.class.getResourceAsStream("/unit.c")) {
                // Files.copy without options throws FileAlreadyExistsException when unit.c is
                // already in the folder.
                Files.copy(in, source.toPath());
            }
            // inheritIO shows gcc's output in the test log, and a nonzero exit code becomes an
            // IOException.
            if (new ProcessBuilder("gcc", "-shared", "-fPIC", "-o", library.getPath(), source.getPath()).inheritIO().start().waitFor() != 0) {
                throw new IOException("gcc failed");
            }
        }
        // Every FMU shares modelIdentifier "unit", which is why the library entry is named
        // unit.so. Outputs x (index 2) and y (index 3) are declared, with x depending on u (index
        // 1) and y on nothing. canGetState sets canGetAndSetFMUstate, which ValidateTest sets to
        // false for a stateless FMU.
        String description = "<fmiModelDescription fmiVersion=\"2.0\" modelName=\"" + name + "\" guid=\"{" + name + "}\" generationTool=\"gcc\">"
                + "<CoSimulation modelIdentifier=\"unit\" canHandleVariableCommunicationStepSize=\"true\" canGetAndSetFMUstate=\"" + canGetState + "\"/><ModelVariables>"
                + "<ScalarVariable name=\"u\" valueReference=\"0\" causality=\"input\"><Real start=\"0\"/></ScalarVariable>"
                + "<ScalarVariable name=\"x\" valueReference=\"1\" causality=\"output\"><Real/></ScalarVariable>"
                + "<ScalarVariable name=\"y\" valueReference=\"2\" causality=\"output\"><Real/></ScalarVariable>"
                + "<ScalarVariable name=\"k\" valueReference=\"3\" causality=\"parameter\"><Real start=\"2\"/></ScalarVariable></ModelVariables>"
                + "<ModelStructure><Outputs><Unknown index=\"2\" dependencies=\"1\"/><Unknown index=\"3\" dependencies=\"\"/></Outputs></ModelStructure></fmiModelDescription>";
        File fmu = new File(FMUS, name + ".fmu");
        // A null platform puts the binary under linux64, and any other text becomes its folder
        // name, such as win64. Each call rewrites name.fmu.
        zip(fmu, Map.of("modelDescription.xml", description.getBytes(), "binaries/" + (platform == null ? "linux64" : platform) + "/unit.so", Files.readAllBytes(library.toPath())));
        return fmu;
    }

    static void zip(File file, Map<String, byte[]> entries) throws IOException {
        // Entries are written in the map's iteration order. putNextEntry closes the previous
        // entry, and the try closes the last one and the archive.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(entry.getKey()));
                zip.write(entry.getValue());
            }
        }
    }

    static Editor editor() throws IOException {
        Editor editor = new Editor();
        // Each editor gets its own temporary folder holding graph.simx, so outputs of different
        // tests do not collide.
        editor.setFile(new SimxFile(Files.createTempDirectory("test").resolve("graph.simx").toString()));
        // The configuration is held by EditorUtils, not by the editor, so it is replaced here to
        // start every test from defaults.
        EditorUtils.setConfiguration(new ConfigurationSpec());
        return editor;
    }

    static Object fmu(Editor editor, String label, File file) {
        FmuSpec spec = new FmuSpec();
        spec.setLabel(label);
        // The spec is filled from the FMU file as the FMU dialog would fill it.
        Dialogs.chooseFmu(spec, file);
        return editor.insertBlock(spec, 0, 0);
    }

    static Object gain(Editor editor, String value) {
        GainSpec spec = new GainSpec();
        spec.setValue(value);
        // One Real input, input_0, and one output, output_0: the port names the arrows in these
        // tests use.
        spec.getInputs().add(new VariableSpec("input_0", "Real", "0.0"));
        spec.getOutputs().add(new VariableSpec("output_0", "Real", "0.0"));
        return editor.insertBlock(spec, 0, 0);
    }

    /**
     * An arrow holding the connections from, to, from, to...
     */
    static ArrowSpec arrow(Editor editor, Object source, Object target, String... connections) {
        ArrowSpec arrow = new ArrowSpec();
        // Names are taken in pairs. An odd count makes connections[i + 1] throw
        // ArrayIndexOutOfBoundsException, and no names gives an arrow without connections.
        for (int i = 0; i < connections.length; i += 2) arrow.getConnections().add(new ConnectionSpec(connections[i], connections[i + 1]));
        mxGraph graph = editor.getGraphComponent().getGraph();
        // A null source or target is passed through, which ValidateTest uses for an unconnected
        // arrow.
        graph.insertEdge(graph.getDefaultParent(), null, arrow, source, target);
        return arrow;
    }

    /**
     * FMU a's y, times 3, into FMU b's u.
     */
    static Editor twoFmusAndAGain() throws Exception {
        Editor editor = editor();
        // a and b are built from the same library and differ only in their FMU name.
        Object a = fmu(editor, "a", fmu("unitA", true, null));
        Object b = fmu(editor, "b", fmu("unitB", true, null));
        Object gain = gain(editor, "3");
        arrow(editor, a, gain, "y", "input_0");
        arrow(editor, gain, b, "output_0", "u");
        return editor;
    }

    /**
     * The messages logged while the task and the background tasks it started run.
     */
    static List<String> logged(Editor editor, Callable<?> task) throws Exception {
        List<String> messages = new ArrayList<>();
        // The filter records each message and returns true, so every record is still logged while
        // it is collected. It replaces any filter already set.
        GraphExecutor.logger().setFilter(record -> messages.add(record.getMessage()));
        try {
            task.call();
            // get() blocks until this empty background task has run.
            EditorUtils.doInBackground(editor, () -> { }).get();
        } finally {
            // In finally, so a failing task still removes the collecting filter.
            GraphExecutor.logger().setFilter(null);
        }
        return messages;
    }
}
