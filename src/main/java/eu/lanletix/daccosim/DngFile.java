/*
 * Parses the .dng text format into a view graph, one line at a time. importDng strips comments and
 * blank lines, splits each line on whitespace and hands the words to read. read dispatches on the
 * first word and checks the word count with words. Any runtime error is rethrown with the file
 * name and the 1-based line number. ExternalInput and ExternalOutput lines each add one port to a
 * node that node finds or creates by id, so several lines can build one node.
 */
package eu.lanletix.daccosim;

import eu.lanletix.daccosim.view.ExternalInput;
import eu.lanletix.daccosim.view.ExternalOutput;
import eu.lanletix.daccosim.view.FMU;
import eu.lanletix.daccosim.view.Graph;
import eu.lanletix.daccosim.view.Node;
import eu.lanletix.daccosim.view.Operator;
import eu.lanletix.daccosim.view.Port;
import eu.lanletix.daccosim.view.Settings;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.function.Function;

/**
 * The plain text graph format: one statement a line, words separated by spaces, '#' starts a
 * comment.
 * <pre>
 * FMU id path                         (path relative to the .dng)
 * Adder|Multiplier id type inputs
 * Gain|Offset id type value inputs
 * ExternalInput id variable type value
 * ExternalOutput id variable type
 * Connection id.variable id.variable
 * Export id.variable
 * Simulation start stop
 * Stepper Constant step | Stepper Euler step min max
 * StepperVariable id.variable tolerance
 * </pre>
 */
public class DngFile {

    public static Graph importDng(File file) throws IOException {
        Graph graph = new Graph();
        List<String> lines = Files.readAllLines(file.toPath());
        for (int i = 0; i < lines.size(); i++) {
            // Everything from the first '#' onward is dropped, even a '#' inside a word.
            String line = lines.get(i).replaceAll("#.*", "").trim();
            if (line.isEmpty()) continue;
            try {
                read(graph, file.getParentFile(), line.split("\\s+"));
            } catch (RuntimeException e) {
                throw new DaccosimException("Line " + (i + 1) + " of " + file.getName() + ": " + e.getMessage());
            }
        }
        return graph;
    }

    private static void read(Graph graph, File folder, String[] w) {
        Settings settings = graph.settings();
        switch (w[0]) {
            case "FMU":
                words(w, 3);
                // A missing FMU is left to the caller, which reports it by name
                File fmu = new File(folder, w[2]);
                // When the file exists, the FMU gets its ports from the model description;
                // otherwise it has none. Either way the path is kept as written in the line,
                // relative to the .dng.
                graph.nodes().add(fmu.exists() ? new FMU(w[1], w[2], DaccosimUtils.getModelDescription(fmu)) : new FMU(w[1], w[2]));
                break;
            case "Adder":
            case "Multiplier":
                words(w, 4);
                // The last word is the number of ports, parsed as an integer.
                graph.nodes().add(new Operator(w[1], Operator.Kind.valueOf(w[0]), DataType.valueOf(w[2]), "0").ports(Integer.parseInt(w[3])));
                break;
            case "Gain":
            case "Offset":
                words(w, 5);
                // The result is discarded: the parse only makes a bad value fail here, with this
                // line's number. For example, "Gain g Integer x 2" fails on "x".
                DataType.valueOf(w[2]).parse(w[3]);
                graph.nodes().add(new Operator(w[1], Operator.Kind.valueOf(w[0]), DataType.valueOf(w[2]), w[3]).ports(Integer.parseInt(w[4])));
                break;
            case "ExternalInput":
                words(w, 5);
                // The start value is validated against its type, as for Gain.
                DataType.valueOf(w[3]).parse(w[4]);
                node(graph, w[1], ExternalInput::new).outputs().add(new Port(w[2], DataType.valueOf(w[3]), w[4]));
                break;
            case "ExternalOutput":
                words(w, 4);
                // Outputs carry an empty value, which becomes the type's zero when parsed.
                node(graph, w[1], ExternalOutput::new).inputs().add(new Port(w[2], DataType.valueOf(w[3]), ""));
                break;
            case "Connection":
                words(w, 3);
                graph.connect(w[1], w[2]);
                break;
            case "Export":
                words(w, 2);
                graph.export().add(w[1]);
                break;
            case "Simulation":
                words(w, 3);
                settings.startTime(Double.parseDouble(w[1])).stopTime(Double.parseDouble(w[2]));
                break;
            case "Stepper":
                // Euler takes five words and any other method three. For example, "Stepper Euler
                // 0.1 0.01 1" sets step 0.1, minimum 0.01 and maximum 1. The length check avoids
                // reading w[1] on a bare "Stepper", which then fails the count.
                words(w, w.length > 1 && w[1].equals("Euler") ? 5 : 3);
                if (w[1].equals("Euler")) settings.stepper(Stepper.Method.Euler).minStep(Double.parseDouble(w[3])).maxStep(Double.parseDouble(w[4]));
                else if (w[1].equals("Constant")) settings.stepper(Stepper.Method.ConstantStep);
                else throw new DaccosimException("unknown stepper " + w[1]);
                // Both methods set the step size, after the method is chosen.
                settings.step(Double.parseDouble(w[2]));
                break;
            case "StepperVariable":
                words(w, 3);
                settings.stepperVariables().put(w[1], Double.parseDouble(w[2]));
                break;
            default:
                throw new DaccosimException("unknown statement " + w[0]);
        }
    }

    private static void words(String[] words, int count) {
        // The count excludes the keyword, so "Connection a.x" reports "Connection takes 2 words".
        if (words.length != count) throw new DaccosimException(words[0] + " takes " + (count - 1) + " words");
    }

    /**
     * Returns the first node with this id, or creates one, appends it and returns it.
     */
    private static Node node(Graph graph, String id, Function<String, Node> create) {
        return graph.nodes().stream().filter(n -> n.id().equals(id)).findFirst().orElseGet(() -> {
            Node node = create.apply(id);
            graph.nodes().add(node);
            return node;
        });
    }
}
