/*
 * Exports the editor's current diagram as a single co-simulation FMU. The constructor converts the
 * diagram once into a graph and gathers the FMU files it references. export() then fixes the
 * graph's paths and settings, serializes it into a model file placed inside a copy of the Daccosim
 * jar, and has ShellFmuBuilder wrap that jar and the FMU files into an FMU. The built FMU's
 * modelDescription.xml gets an Outputs structure computed by ModelStructureCalculator, its names
 * are made to follow the target file name, and it is moved onto the chosen file.
 */
package eu.lanletix.editor;

import eu.lanletix.MxGraphToDsg;
import eu.lanletix.daccosim.DaccosimUtils;
import eu.lanletix.daccosim.GraphExecutor;
import eu.lanletix.daccosim.Stepper;
import eu.lanletix.daccosim.model.Arrow;
import eu.lanletix.daccosim.model.Input;
import eu.lanletix.daccosim.model.Variable;
import eu.lanletix.daccosim.model.nodes.ExternalInput;
import eu.lanletix.daccosim.model.nodes.ExternalOutput;
import eu.lanletix.daccosim.model.nodes.v2.FMULocal;
import eu.lanletix.daccosim.view.FMU;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

import org.javafmi.builder.Platform;
import org.javafmi.builder.ShellFmuBuilder;
import org.javafmi.framework.FmiContainer;
import org.javafmi.modeldescription.v2.ModelDescription;
import org.javafmi.modeldescription.v2.ModelStructure;
import org.javafmi.modeldescription.v2.ScalarVariable;
import org.javafmi.modeldescription.v2.Unknown;

import siani.javafmi.Matryoshka;

public class FmuExporter {
	private final File selectedFile;
	private final List<Platform> platforms;
	private final eu.lanletix.daccosim.view.Graph graph;
	/**
	 * Absolute paths of the FMU files behind the graph's FMU nodes, looked up by bare file name in
	 * the editor's open file. These are computed in the constructor, before modifyGraph shortens
	 * node paths, and are passed to the builder as includes.
	 */
	private final String[] fmuFiles;

	/**
	 * Reads the editor's diagram at construction time, so the export reflects the diagram as it is
	 * when exportFmu is called.
	 */
	private FmuExporter(File selectedFile, List<Platform> platforms) {
		this.selectedFile = selectedFile;
		this.platforms = platforms;
		graph = MxGraphToDsg.toDaccosimGraph(EditorUtils.getEditor());
		fmuFiles = fmuFiles();
	}

	public static void exportFmu(File selectedFile, List<Platform> platforms) throws IOException {
		GraphExecutor.logger().info("Exporting fmu");
		new FmuExporter(selectedFile, platforms).export();
	}

	/**
	 * Opens the jar as a zip file system. Every edit made inside the try block is written back to
	 * the jar when the file system closes.
	 */
	private static void modifyMatryoshkaJar(File jarFile, File dsgFile) throws IOException {
		Map<String, String> env = new HashMap<>();
		env.put("create", "true");
		try (FileSystem zipfs = FileSystems.newFileSystem(URI.create("jar:" + jarFile.toURI().toString()), env)) {
			addDsgFile(dsgFile, zipfs);
			removeActiveMq(zipfs);
		}
	}

	private static void addDsgFile(File newFile, FileSystem zipfs) throws IOException {
		// The model file lands at the jar root under its own name, so res/model.dsg becomes
		// /model.dsg.
		Path pathInZipfile = zipfs.getPath("/" + newFile.getName());
		Files.copy(newFile.toPath(), pathInZipfile, StandardCopyOption.REPLACE_EXISTING);
	}

	private static void removeActiveMq(FileSystem zipfs) {
		try {
			Path pathInZipfile = zipfs.getPath("/org/apache/activemq");
			// The walk is sorted in reverse so that files and subfolders come before their parent
			// folders, because a folder can only be deleted once it is empty. Failures are printed
			// and the export carries on.
			Files.walk(pathInZipfile).sorted(Comparator.reverseOrder()).forEach(p -> {
				try {
					Files.delete(p);
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			});
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static void moveFile(FileSystem zipFs, String first, String second) {
		try {
			// If the source entry does not exist, the exception is swallowed and the entry is left
			// untouched.
			Files.move(zipFs.getPath(first), zipFs.getPath(second));
		} catch (IOException ignored) {
		}
	}

	private static String filenameNoExtension(File selectedFile) {
		// Every occurrence of ".fmu" is removed, not only a trailing one: "house.fmu" gives
		// "house", and "a.fmu.b.fmu" gives "a.b".
		return selectedFile.getName().replace(".fmu", "");
	}

	/**
	 * The zip file system must be closed, so that its edits are written, before the built file is
	 * moved over the target; the move replaces any existing target.
	 */
	private void modifyFmu(File fmuFile, File selectedFile) throws IOException {
		Map<String, String> env = new HashMap<>();
		env.put("create", "true");
		try (FileSystem zipFs = FileSystems.newFileSystem(URI.create("jar:" + fmuFile.toURI().toString()), env)) {
			modifyModelDescription(selectedFile, zipFs);
			modifyBinaries(selectedFile, zipFs);
		}
		Files.move(fmuFile.toPath(), selectedFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	private void modifyBinaries(File selectedFile, FileSystem zipFs) {
		// The new binary names match the modelIdentifier set in modifyModelDescription, as FMI
		// requires. For a target house.fmu this gives Matryoshka_house.dll, Matryoshka_house.so
		// and modelIdentifier Matryoshka_house.
		moveFile(zipFs, "/binaries/win64/Matryoshka.dll", "/binaries/win64/Matryoshka_" + filenameNoExtension(selectedFile) + ".dll");
		moveFile(zipFs, "/binaries/linux64/Matryoshka.so", "/binaries/linux64/Matryoshka_" + filenameNoExtension(selectedFile) + ".so");
	}

	private void modifyModelDescription(File selectedFile, FileSystem zipFs) throws IOException {
		Path pathInZipFile = zipFs.getPath("/modelDescription.xml");
		String content = new String(Files.readAllBytes(pathInZipFile));
		// quoteReplacement keeps a '$' or '\' in the file name literal. replaceAll rewrites every
		// modelName attribute in the file, not only the first one.
		content = content.replaceAll("modelName=\"[^\"]*\"", Matcher.quoteReplacement("modelName=\"" + filenameNoExtension(selectedFile) + "\""));
		content = content.replaceAll("generationTool=\"[^\"]*\"", "generationTool=\"Daccosim NG 2019-v2.3.0-stable\"");
		content = content.replaceAll("modelIdentifier=\"[^\"]*\"", Matcher.quoteReplacement("modelIdentifier=\"Matryoshka_" + filenameNoExtension(selectedFile) + "\""));
		Files.write(pathInZipFile, content.getBytes(), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
	}

	/**
	 * The steps run in order. Writing the model file mutates the graph before the jar gets it.
	 * addModelStructure must run before modifyFmu, which moves the built file away.
	 */
	private void export() throws IOException {
		File tempFolder = temporalFolder();
		File dsgFile = writeDsgFile(tempFolder);
		File jarFile = prepareMatryoshkaJar(tempFolder, dsgFile);
		GraphExecutor.logger().info("Building fmu");
		File fmuFile = new ShellFmuBuilder(jarFile.getAbsolutePath())
				.fmuName(Matryoshka.class.getSimpleName())
				.platforms(platforms)
				.includes(fmuFiles)
				.build();
		fmuFile.deleteOnExit();
		addModelStructure(fmuFile);
		modifyFmu(fmuFile, selectedFile);
		GraphExecutor.logger().info("Fmu exported: " + selectedFile.getAbsolutePath());
	}

	private File prepareMatryoshkaJar(File tempFolder, File modelFile) throws IOException {
		File jarFile = new File(tempFolder, Matryoshka.class.getSimpleName() + ".jar");
		jarFile.deleteOnExit();
		// The Daccosim jar bytes supplied by EditorUtils overwrite any file already at this path.
		Files.write(jarFile.toPath(), EditorUtils.daccosimJarBytes());
		modifyMatryoshkaJar(jarFile, modelFile);
		return jarFile;
	}

	private File writeDsgFile(File tempFolder) throws IOException {
		modifyGraph();
		File modelFile = new File(tempFolder, "res/model.dsg");
		//noinspection ResultOfMethodCallIgnored
		modelFile.getParentFile().mkdirs();
		// deleteOnExit deletes in reverse order of registration, so model.dsg is removed before
		// its res folder, which must be empty to be deleted.
		modelFile.getParentFile().deleteOnExit();
		modelFile.deleteOnExit();
		Files.write(modelFile.toPath(), graph.serialize());
		return modelFile;
	}

	private File temporalFolder() throws IOException {
		File tempFolder = Files.createTempDirectory("matryoshka-res").toFile();
		tempFolder.deleteOnExit();
		return tempFolder;
	}

	private void addModelStructure(File fmuFile) throws IOException {
		ModelStructure modelStructure = new ModelStructureCalculator(graph).execute();
		// Each output becomes one Unknown line. For example, index 5 depending on variables 1 and
		// 2 gives <Unknown index="5" dependencies="1 2"/>.
		StringBuilder builder = new StringBuilder("<ModelStructure>\n\t\t<Outputs>\n");
		modelStructure.getOutputs().forEach(o -> builder.append("\t\t\t<Unknown index=\"").append(o.getIndex()).append("\" dependencies=\"").append(o.getDependencies()).append("\"/>\n"));
		String structureString = builder.append("\t\t</Outputs>\n\t</ModelStructure>\n").toString();
		Map<String, String> env = new HashMap<>();
		env.put("create", "true");
		try (FileSystem zipFs = FileSystems.newFileSystem(URI.create("jar:" + fmuFile.toURI().toString()), env)) {
			Path pathInZipFile = zipFs.getPath("/modelDescription.xml");
			String content = new String(Files.readAllBytes(pathInZipFile));
			// Everything from <ModelStructure> up to the closing root tag is replaced. If either
			// tag is missing, indexOf returns -1 and substring throws
			// StringIndexOutOfBoundsException.
			int toRemoveStart = content.indexOf("<ModelStructure>");
			int toRemoveEnd = content.indexOf("</fmiModelDescription>");
			content = content.substring(0, toRemoveStart) + structureString + content.substring(toRemoveEnd);
			Files.write(pathInZipFile, content.getBytes(), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
		}
	}

	private void modifyGraph() {
		// FMU node paths are cut to their file names, such as /home/x/a.fmu to a.fmu, because the
		// FMU files are bundled alongside by name. The stop time is set to Double.MAX_VALUE so
		// that it does not end the embedded run.
		graph.nodes().stream().filter(n -> n instanceof FMU).map(n -> (FMU) n).forEach(n -> n.path(new File(n.path()).getName()));
		graph.settings().stepper(Stepper.Method.ConstantStep);
		graph.settings().stopTime(Double.MAX_VALUE);
		graph.settings().startTime(0.0);
		graph.clearExport();
	}

	private String[] fmuFiles() {
		return graph.nodes().stream().filter(n -> n instanceof FMU).map(n -> EditorUtils.getEditor().getFile().fmuFile(new File(((FMU) n).path()).getName()).getAbsolutePath()).toArray(String[]::new);
	}

	/**
	 * Numbers the committed graph's variables from 1 and works out, for each external output,
	 * which external-input variables it depends on. These numbers become the index and
	 * dependencies written into the exported ModelStructure.
	 */
	static class ModelStructureCalculator {
		private final Map<String, ModelDescription> modelDescriptionMap = new HashMap<>();
		private eu.lanletix.daccosim.model.Graph graph;
		/**
		 * Keys are size()+1 at insertion, so they run 1, 2, 3 in node order. External inputs add
		 * their outputs, external outputs add their inputs, and every other node adds its inputs,
		 * then variables, then outputs. For example, one external input with output x followed by
		 * one external output with input y gives 1→x and 2→y.
		 */
		private Map<Integer, String> variablesMap = new HashMap<>();

		ModelStructureCalculator(eu.lanletix.daccosim.view.Graph graph) {
			this.graph = graph.commit();
			this.graph.nodes().forEach(n -> {
				if (n instanceof ExternalInput)
					n.outputs().forEach(o -> variablesMap.put(variablesMap.size() + 1, o.path()));
				else if (n instanceof ExternalOutput)
					n.inputs().forEach(i -> variablesMap.put(variablesMap.size() + 1, i.path()));
				else allVariables(n).forEach(v -> variablesMap.put(variablesMap.size() + 1, v.path()));
			});
		}

		private List<Variable> allVariables(eu.lanletix.daccosim.model.GraphNode n) {
			List<Variable> result = new ArrayList<>(n.inputs());
			result.addAll(n.variables());
			result.addAll(n.outputs());
			return result;
		}

		ModelStructure execute() {
			final ModelStructure structure = new ModelStructure();
			structure.setOutputs(new ArrayList<>());
			graph.nodes().stream().filter(n -> n instanceof ExternalOutput).forEach(n -> n.inputs().forEach(i -> structure.getOutputs().add(dependenciesOf(i))));
			return structure;
		}

		/**
		 * Walks backwards from the output's path. Variables owned by an ExternalInput are
		 * collected, and any other variable is replaced by its feeders. alreadyVisited stops the
		 * walk in cyclic graphs. The loop iterates over a copy of the list because it adds to and
		 * removes from currentlyVisiting.
		 */
		private Unknown dependenciesOf(Variable output) {
			Set<String> alreadyVisited = new HashSet<>();
			List<String> currentlyVisiting = new ArrayList<>(Collections.singletonList(output.path()));
			List<String> result = new ArrayList<>();
			while (!currentlyVisiting.isEmpty()) {
				for (String variable : new ArrayList<>(currentlyVisiting)) {
					if (!alreadyVisited.contains(variable))
						if (isFromExternalInput(variable))
							result.add(variable);
						else currentlyVisiting.addAll(feedersOf(variable));
					alreadyVisited.add(variable);
					currentlyVisiting.remove(variable);
				}
			}
			return serializeDependencies(output, result);
		}

		private Unknown serializeDependencies(Variable output, List<String> result) {
			// Each path must be a value in variablesMap, since valueReference calls get() on the
			// search result.
			int index = valueReference(output.path());
			String dependencies = result.stream().map(s -> valueReference(s) + "").collect(Collectors.joining(" "));
			return new Unknown() {
				public int getIndex() { return index; }
				public String getDependencies() { return dependencies; }
			};
		}

		private boolean isFromExternalInput(String variable) {
			return graph.variable(variable).parent() instanceof ExternalInput;
		}

		/**
		 * Feeders are found in one of three ways. For an Input, the feeder is the source of the
		 * first arrow that ends at it, or nothing if no arrow does. For a variable of an FMULocal,
		 * the feeders are the FMU inputs it depends on according to that FMU's model description.
		 * For a variable of any other node, every input of its node counts as a feeder.
		 */
		private List<String> feedersOf(String variable) {
			final Variable var = graph.variable(variable);
			if (var instanceof Input) {
				Arrow arrow = graph.arrows().stream().filter(a -> a.to().path().equals(variable)).findFirst().orElse(null);
				return arrow != null ? Collections.singletonList(arrow.from().path()) : Collections.emptyList();
			} else if (var.parent() instanceof FMULocal) {
				final ModelDescription description = getModelDescription((FMULocal) var.parent());
				int startRef = indexOf(description, var.id());
				// A variable whose name is not found in the FMU's description is taken to depend
				// on all of that FMU's inputs.
				if (startRef == -1)
					return Arrays.stream(description.getModelVariables())
							.filter(v -> v.getCausality().equals(FmiContainer.Causality.input.name()))
							.map(v -> var.parent().id() + "." + v.getName()).collect(Collectors.toList());
				// Uses the same walk as dependenciesOf(Variable), but over 1-based model-variable
				// indices inside the FMU. Non-input variables are expanded through their declared
				// dependencies, and input variables are collected.
				Set<Integer> alreadyVisited = new HashSet<>();
				List<Integer> currentlyVisiting = new ArrayList<>(Collections.singletonList(startRef));
				List<Integer> result = new ArrayList<>();
				while (!currentlyVisiting.isEmpty()) {
					for (Integer index : new ArrayList<>(currentlyVisiting)) {
						if (!alreadyVisited.contains(index))
							if (!variableOf(description, index).getCausality().equals(FmiContainer.Causality.input.name()))
								currentlyVisiting.addAll(dependenciesOf(description, index));
							else result.add(index);
						alreadyVisited.add(index);
						currentlyVisiting.remove(index);
					}
				}
				// Indices are turned back into graph paths; for example, index 3 naming "u" in
				// node "f1" gives "f1.u".
				return result.stream().map(s -> var.parent().id() + "." + description.getModelVariables()[s - 1].getName()).collect(Collectors.toList());
			} else return var.parent().inputs().stream().map(Variable::path).collect(Collectors.toList());
		}

		private ScalarVariable variableOf(ModelDescription description, Integer index) {
			return description.getModelVariables()[index - 1];
		}

		private List<Integer> dependenciesOf(ModelDescription description, Integer index) {
			ScalarVariable variable = description.getModelVariables()[index - 1];
			// The dependencies declared for the matching der(name) variable are also followed,
			// when one exists. Merging through a Set drops any index reached through both.
			ScalarVariable derivative = Arrays.stream(description.getModelVariables()).filter(v -> v.getName().equals("der(" + variable.getName() + ")")).findFirst().orElse(null);
			Set<Integer> result = new HashSet<>(dependenciesOf(description, variable));
			result.addAll(dependenciesOf(description, derivative));
			return new ArrayList<>(result);
		}

		private List<Integer> dependenciesOf(ModelDescription description, ScalarVariable variable) {
			if (variable == null)
				return new ArrayList<>();
			// The index is looked up again by name, so when two variables share a name it resolves
			// to the first of them.
			int index = indexOf(description, variable.getName());
			List<Integer> dependencies = dependenciesOf(index, description.getModelStructure().getOutputs());
			dependencies.addAll(dependenciesOf(index, description.getModelStructure().getUnknowns()));
			dependencies.addAll(dependenciesOf(index, description.getModelStructure().getDerivatives()));
			return dependencies;
		}

		/**
		 * Dependency strings are space-separated indices, so "1 3" yields [1, 3]. Entries with a
		 * null or empty string contribute nothing.
		 */
		private List<Integer> dependenciesOf(int index, List<Unknown> unknowns) {
			if (unknowns == null)
				return new ArrayList<>();
			return unknowns.stream()
					.filter(o -> o.getIndex() == index)
					.filter(o -> o.getDependencies() != null && !o.getDependencies().isEmpty())
					.map(Unknown::getDependencies)
					.map(o -> o.split(" "))
					.flatMap(Arrays::stream)
					.map(Integer::parseInt)
					.collect(Collectors.toList());
		}

		private int indexOf(ModelDescription description, String id) {
			for (int i = 0; i < description.getModelVariables().length; i++) {
				if (description.getModelVariables()[i].getName().equals(id))
					return i + 1;
			}
			return -1;
		}

		private ModelDescription getModelDescription(FMULocal parent) {
			String name = new File(parent.path()).getName();
			// Descriptions are cached by FMU file name, so each inner FMU is read at most once per
			// calculator.
			if (!modelDescriptionMap.containsKey(name))
				modelDescriptionMap.put(name, DaccosimUtils.getModelDescription(EditorUtils.getEditor().getFile().fmuFile(name)));
			return modelDescriptionMap.get(name);
		}

		private Integer valueReference(String variable) {
			// Reverse lookup by a linear scan, returning the key of the first entry whose path
			// matches.
			return variablesMap.entrySet().stream().filter(e -> e.getValue().equals(variable)).findFirst().get().getKey();
		}
	}
}
