/*
 * A plain bean whose no-argument constructor and setters let it be serialized; toString() gives
 * "from -> to", and a field that is not set shows as "null".
 */
package eu.lanletix.editor.specs;

import java.io.Serializable;

/**
 * A source output name -> a target input name.
 */
public class ConnectionSpec implements Serializable {

	private String from;
	private String to;

	public ConnectionSpec() {
	}

	public ConnectionSpec(String from, String to) {
		this.from = from;
		this.to = to;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getTo() {
		return to;
	}

	public void setTo(String to) {
		this.to = to;
	}

	@Override
	public String toString() {
		return from + " -> " + to;
	}

}
