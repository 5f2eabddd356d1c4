package com.calvirio.cdi.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;

/**
 * Reads and writes the config files of the config directory (the directory of length.properties).
 */
public class ReadConfig {

    public static final String CDI_FILE_NAME = "cdi";

    /**
     * @return the directory of length.properties as commons-configuration finds it
     */
    public static File getConfigDir() throws ConfigurationException {
        return new PropertiesConfiguration("length.properties").getFile().getParentFile();
    }

    public static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Writes the cdi file of the config directory.
     */
    public static void write(String json) throws IOException, ConfigurationException {
        Files.write(new File(getConfigDir(), CDI_FILE_NAME).toPath(), json.getBytes(StandardCharsets.UTF_8));
    }
}
