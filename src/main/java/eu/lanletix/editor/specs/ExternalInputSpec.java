package eu.lanletix.editor.specs;

/**
 * Its variables are outputs, with values.
 */
public class ExternalInputSpec extends ExternalSpec {

	public ExternalInputSpec() {
		// Labels come out as input0, input1 and so on.
		super("input");
	}

	public ExternalInputSpec(ExternalInputSpec toBeCloned) {
		super(toBeCloned);
	}

}
