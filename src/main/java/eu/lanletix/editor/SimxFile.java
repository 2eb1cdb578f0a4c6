/*
 * Each instance gets its own temporary working folder. open() unzips the .simx file into it, and
 * addFmu copies FMUs into it. save() writes the graph's .sim text there, then zips it with every
 * FMU that a block names. The working folder stays fixed, while rename() only changes where save()
 * writes the archive.
 */
package eu.lanletix.editor;

import eu.lanletix.editor.specs.FmuSpec;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.javafmi.kernel.Unzipper;

/**
 * A .simx file: a zip of one .sim file (the graph and its configuration) and the FMUs that the
 * graph uses, worked on in a temporary folder.
 */
public class SimxFile {
    private final File folder;
    private String path;

    public SimxFile(String path) {
        this.path = path;
        try {
            // The extension string is used as the prefix of the temporary folder's name.
            folder = Files.createTempDirectory(EditorActions.SIMX_EXT).toFile();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public SimxFile open() {
        new Unzipper(simxFile()).unzipAll(folder);
        return this;
    }

    public File simFile() {
        // When no .sim file exists yet, this is the path graph.<ext>, which save() then creates.
        return files(EditorActions.SIM_EXT).stream().findFirst().orElse(new File(folder, "graph." + EditorActions.SIM_EXT));
    }

    public List<File> fmus() {
        return files("fmu");
    }

    private List<File> files(String extension) {
        // Only top-level files are listed, and names are compared in lower case. listFiles returns
        // null when the folder is gone, which makes requireNonNull throw.
        return Arrays.stream(Objects.requireNonNull(folder.listFiles())).filter(f -> f.getName().toLowerCase().endsWith("." + extension)).collect(Collectors.toList());
    }

    public File fmuFile(String name) {
        // The path is built without checking that the file exists.
        return new File(folder, name);
    }

    /**
     * Copies the FMU into the working folder and returns the copy.
     */
    public File addFmu(File fmu) {
        File copy = fmuFile(fmu.getName());
        try {
            // Copying is skipped when the FMU is already the copy. A different FMU with the same
            // file name overwrites the earlier copy.
            if (!copy.equals(fmu)) Files.copy(fmu.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return copy;
    }

    public SimxFile rename(String path) {
        this.path = path;
        return this;
    }

    /**
     * Writes the current graph and zips it with the FMUs that its blocks use.
     */
    public void save() {
        File simFile = simFile();
        List<File> files = new ArrayList<>(Arrays.asList(simFile));
        EditorUtils.vertexesOf().stream().filter(s -> s instanceof FmuSpec && !((FmuSpec) s).fileName().isEmpty())
                   .map(s -> fmuFile(((FmuSpec) s).fileName())).distinct().forEach(files::add);
        // Opening the stream truncates any existing archive at this path.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(path))) {
            // Written before the entries are copied, so the zip gets the current graph. An FMU
            // missing from the folder makes the copy throw NoSuchFileException, which is wrapped.
            Files.writeString(simFile.toPath(), EditorActions.simFileOf(EditorUtils.getEditor().getGraphComponent().getGraph()));
            for (File file : files) {
                // Entries use bare file names, which matches the flat layout that open() unpacks.
                zip.putNextEntry(new ZipEntry(file.getName()));
                Files.copy(file.toPath(), zip);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public File simxFile() {
        return new File(path);
    }

    public String getAbsolutePath() {
        return simxFile().getAbsolutePath();
    }
}
