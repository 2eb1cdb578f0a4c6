/*
 * Contract for graph blocks: serializable, with a settable label.
 */
package eu.lanletix.editor;

import java.io.Serializable;

public interface Spec extends Serializable {
	String getLabel();

	void setLabel(String label);

	String label();
}
