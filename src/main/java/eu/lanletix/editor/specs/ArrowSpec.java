/*
 * Holds the value of an edge: a list of connections from one block's variable to another's. Its
 * two ends are not stored; source() and target() find them by searching the editor's cells for the
 * cell whose value is this very instance. They return null when the arrow is not in the current
 * graph.
 */
package eu.lanletix.editor.specs;

import com.mxgraph.model.mxICell;

import eu.lanletix.editor.EditorUtils;
import eu.lanletix.editor.Spec;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The value of an edge: the connections from its source block to its target block.
 */
public class ArrowSpec implements Serializable {

	private List<ConnectionSpec> connections = new ArrayList<>();

	public ArrowSpec() {
	}

	public ArrowSpec(ArrowSpec toBeCloned) {
		// Each connection is copied, so the clone's list can change without affecting the
		// original.
		toBeCloned.connections.forEach(c -> connections.add(new ConnectionSpec(c.getFrom(), c.getTo())));
	}

	public List<ConnectionSpec> getConnections() {
		return connections;
	}

	public void setConnections(List<ConnectionSpec> connections) {
		this.connections = connections;
	}

	public Spec source() {
		return end(true);
	}

	public Spec target() {
		return end(false);
	}

	public boolean isConnected() {
		return source() != null && target() != null;
	}

	private Spec end(boolean source) {
		// Matches by identity, so an equal but separate ArrowSpec is not found. Each call scans
		// every cell.
		mxICell edge = EditorUtils.cells().filter(c -> c.getValue() == this).findFirst().orElse(null);
		mxICell end = edge == null ? null : edge.getTerminal(source);
		// A missing terminal, or a terminal whose value is not a Spec, gives null.
		return end != null && end.getValue() instanceof Spec ? (Spec) end.getValue() : null;
	}

	@Override
	public String toString() {
		// Empty text, so mxGraph's default edge label is blank.
		return "";
	}

}
