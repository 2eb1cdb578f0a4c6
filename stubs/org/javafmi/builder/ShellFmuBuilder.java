/*
 * Stand-in for JavaFMI's fmu-builder, which no registry serves. It writes a real FMU archive for
 * a Java simulation class: modelDescription.xml from the class's own model description, the jar
 * and the included files under resources/, and under binaries/ a plain text file where the
 * builder's native launcher would be; that launcher cannot be had here.
 */
package org.javafmi.builder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.javafmi.framework.FmiSimulation;
import org.javafmi.framework.ModelDescription;

/**
 * Writes an FMU zip beside the given jar. The setters store the name, platforms and extra files,
 * and build() writes modelDescription.xml, the jar as resources/<name>.jar, each extra file under
 * resources/, and one text entry per platform under binaries/. The description comes from
 * instantiating siani.javafmi.<name> from the jar, with siani classes loaded from the jar first.
 * It lists each variable's name, reference, causality and type, and uses a random guid when none
 * is given.
 */
public class ShellFmuBuilder {
    private static final String LAUNCHER = "Stand-in: the native launcher of JavaFMI's fmu-builder is not available to this build.\n";

    private final File jar;
    private String fmuName;
    private List<Platform> platforms = new ArrayList<>();
    private String[] includes = {};

    public ShellFmuBuilder(String jarPath) {
        jar = new File(jarPath);
    }

    public ShellFmuBuilder fmuName(String fmuName) {
        this.fmuName = fmuName;
        return this;
    }

    public ShellFmuBuilder platforms(List<Platform> platforms) {
        this.platforms = platforms;
        return this;
    }

    public ShellFmuBuilder includes(String... includes) {
        this.includes = includes;
        return this;
    }

    /**
     * Writes fmuName.fmu beside the jar.
     */
    public File build() throws IOException {
        File fmu = new File(jar.getParentFile(), fmuName + ".fmu");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(fmu))) {
            entry(zip, "modelDescription.xml", modelDescription().getBytes(StandardCharsets.UTF_8));
            entry(zip, "resources/" + fmuName + ".jar", Files.readAllBytes(jar.toPath()));
            for (String include : includes) entry(zip, "resources/" + new File(include).getName(), Files.readAllBytes(new File(include).toPath()));
            for (Platform platform : platforms) {
                entry(zip, "binaries/" + platform + "/" + fmuName + (platform == Platform.win64 ? ".dll" : ".so"), LAUNCHER.getBytes(StandardCharsets.UTF_8));
            }
        }
        return fmu;
    }

    private static void entry(ZipOutputStream zip, String name, byte[] bytes) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(bytes);
    }

    private String modelDescription() throws IOException {
        // The simulation class is loaded from the jar, so that it reads the jar's own resources
        try (URLClassLoader loader = new URLClassLoader(new URL[]{jar.toURI().toURL()}, getClass().getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (!name.startsWith("siani.")) return super.loadClass(name, resolve);
                synchronized (getClassLoadingLock(name)) {
                    Class<?> loaded = findLoadedClass(name);
                    return loaded != null ? loaded : findClass(name);
                }
            }
        }) {
            ModelDescription description = ((FmiSimulation) loader.loadClass("siani.javafmi." + fmuName).getConstructor().newInstance()).modelDescription();
            StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<fmiModelDescription fmiVersion=\"2.0\" modelName=\"")
                    .append(description.modelName()).append("\" guid=\"{").append(description.guid() != null ? description.guid() : UUID.randomUUID())
                    .append("}\" generationTool=\"").append(description.generationTool()).append("\" numberOfEventIndicators=\"0\">\n")
                    .append("\t<CoSimulation modelIdentifier=\"").append(fmuName).append("\" canHandleVariableCommunicationStepSize=\"true\"/>\n\t<ModelVariables>\n");
            for (ModelDescription.ScalarVariable variable : description.variables()) {
                String type = variable instanceof ModelDescription.RealVariable ? "Real" : variable instanceof ModelDescription.IntegerVariable ? "Integer"
                        : variable instanceof ModelDescription.BooleanVariable ? "Boolean" : "String";
                xml.append("\t\t<ScalarVariable name=\"").append(variable.name()).append("\" valueReference=\"").append(variable.valueReference())
                   .append("\" causality=\"").append(variable.causality()).append("\"><").append(type).append("/></ScalarVariable>\n");
            }
            return xml.append("\t</ModelVariables>\n\t<ModelStructure>\n\t</ModelStructure>\n</fmiModelDescription>\n").toString();
        } catch (ReflectiveOperationException e) {
            throw new IOException("Simulation class " + fmuName + " cannot be loaded", e);
        }
    }
}
