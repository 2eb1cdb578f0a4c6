package eu.lanletix.daccosim.view;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The description of a co-simulation graph: nodes, connections, settings and the variables to
 * export.
 */
public class Graph implements Serializable {
    private final List<Node> nodes = new ArrayList<>();
    /** Target path -> source path: an input is fed by one output. */
    private final Map<String, String> connections = new LinkedHashMap<>();
    private final Settings settings = new Settings();
    private final List<String> export = new ArrayList<>();

    public List<Node> nodes() {
        return nodes;
    }

    public Graph connect(String from, String to) {
        // Connections are keyed by target, so connecting a second output to the same input
        // replaces the first, while one output may feed many inputs. A replaced entry keeps its
        // original place in the insertion order.
        connections.put(to, from);
        return this;
    }

    public Map<String, String> connections() {
        return connections;
    }

    public Settings settings() {
        return settings;
    }

    public List<String> export() {
        return export;
    }

    public void clearExport() {
        export.clear();
    }

    /**
     * Uses Java serialization of the whole graph, so every node, port and setting reachable from
     * here must be Serializable or writeObject fails.
     */
    public byte[] serialize() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(this);
        }
        return bytes.toByteArray();
    }

    /**
     * Builds the executable graph; no FMU is loaded until it is initialised.
     */
    public eu.lanletix.daccosim.model.Graph commit() {
        eu.lanletix.daccosim.model.Graph graph = new eu.lanletix.daccosim.model.Graph(settings, export);
        // All nodes are added first, in list order, and the connections after them in insertion
        // order.
        nodes.forEach(n -> graph.nodes().add(n.commit()));
        connections.forEach((to, from) -> graph.connect(from, to));
        return graph;
    }
}
