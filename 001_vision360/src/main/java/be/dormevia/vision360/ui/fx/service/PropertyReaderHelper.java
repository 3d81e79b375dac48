/*
 * Reads a single setting from a properties file and falls back to a default. The file
 * ../conf/vision360.properties, relative to the working directory, is tried first, then
 * vision360.properties in the working directory. A missing, blank or unreadable value yields the
 * given default.
 */
package be.dormevia.vision360.ui.fx.service;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PropertyReaderHelper {

    private static final Logger LOGGER = LoggerFactory.getLogger(PropertyReaderHelper.class);

    private PropertyReaderHelper() {
    }

    public static String getPropertyOrDefault(String propertyName, String defaultValue) {
        String result = defaultValue;
        try {
            // The second file is read only when the first cannot be opened, not when the first
            // simply lacks the key. If the first file exists without the key, the default is
            // returned even if the second file has it.
            Properties properties = readPropertiesFile("../conf/vision360.properties");
            if (properties == null) {
                properties = readPropertiesFile("vision360.properties");
            }
            if (properties != null) {
                String newValue = properties.getProperty(propertyName);
                if (StringUtils.isNotBlank(newValue)) {
                    result = newValue;
                }
            }
        } catch (IOException ioe) {
            LOGGER.error("Error while reading properties");
        }
        return result;
    }

    /**
     * Returns null only when the file cannot be opened. If loading fails partway, the partly
     * filled Properties object is returned, so the caller does not fall back to the other file.
     */
    private static Properties readPropertiesFile(String fileName) throws IOException {
        Properties prop = null;
        try (FileInputStream fis = new FileInputStream(fileName)) {
            prop = new Properties();
            prop.load(fis);
        } catch (IOException e) {
            // Missing or unreadable file: the caller falls back to another file or the default value
        }
        return prop;
    }

}
