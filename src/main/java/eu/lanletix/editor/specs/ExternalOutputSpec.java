/*
 * External block that arrows write to; new labels run output0, output1 and so on.
 */
package eu.lanletix.editor.specs;

/**
 * Its variables are inputs.
 */
public class ExternalOutputSpec extends ExternalSpec {

	public ExternalOutputSpec() {
		super("output");
	}

	public ExternalOutputSpec(ExternalOutputSpec toBeCloned) {
		super(toBeCloned);
	}

}
