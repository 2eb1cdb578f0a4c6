/*
 * The executable graph. It keeps nodes and arrows in lists, and its settings and export list are
 * the objects passed in. connect resolves both paths with variable. variable scans each node's
 * inputs, then its outputs, then its other variables, returns the first exact path match and
 * throws when there is none.
 */
package eu.lanletix.daccosim.model;

import eu.lanletix.daccosim.DaccosimException;
import eu.lanletix.daccosim.view.Settings;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

/**
 * The executable graph that GraphExecutor runs.
 */
public class Graph {
    private final Settings settings;
    private final List<String> export;
    private final List<GraphNode> nodes = new ArrayList<>();
    private final List<Arrow> arrows = new ArrayList<>();

    public Graph(Settings settings, List<String> export) {
        this.settings = settings;
        this.export = export;
    }

    public Settings settings() {
        return settings;
    }

    public List<String> export() {
        return export;
    }

    public List<GraphNode> nodes() {
        return nodes;
    }

    public List<Arrow> arrows() {
        return arrows;
    }

    public void connect(String from, String to) {
        Variable target = variable(to);
        // Only an Input can be the target, so an arrow never writes to an output or internal
        // variable. The source may be any variable. The target is checked before the source is
        // looked up.
        if (!(target instanceof Input)) throw new DaccosimException(to + " is not an input");
        arrows.add(new Arrow(variable(from), (Input) target));
    }

    /**
     * Each call is a linear search. If two variables share a path, the first in node order wins.
     */
    public Variable variable(String path) {
        return nodes.stream()
                    .flatMap(n -> Stream.of(n.inputs(), n.outputs(), n.variables()).flatMap(List::stream))
                    .filter(v -> v.path().equals(path))
                    .findFirst().orElseThrow(() -> new DaccosimException("Variable " + path + " does not exist"));
    }
}
