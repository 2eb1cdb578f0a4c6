/*
 * Stand-in for JavaFMI's fmu-builder, which no registry serves: the platforms that an exported
 * FMU is built for.
 */
package org.javafmi.builder;

public enum Platform {
    win64, linux64
}
