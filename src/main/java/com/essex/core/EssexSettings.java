package com.essex.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Settings kept as key and value in a properties file, saved on every change.
 */
public class EssexSettings {
    private final File file;
    private final Properties properties = new Properties();

    public EssexSettings(File file) {
        this.file = file;

        try (InputStream in = new FileInputStream(file)) {
            properties.load(in);
        } catch (IOException e) {
            // No settings are saved yet.
        }
    }

    /**
     * @return the value, or null when unset
     */
    public String get(String key) {
        return properties.getProperty(key);
    }

    /**
     * @return the value as a Boolean, or null when unset
     */
    public Boolean getBoolean(String key) {
        String value = get(key);

        return value == null ? null : Boolean.valueOf(value);
    }

    public synchronized void set(String key, Object value) {
        properties.setProperty(key, String.valueOf(value));

        try (OutputStream out = new FileOutputStream(file)) {
            properties.store(out, null);
        } catch (IOException e) {
            EssexApp.logger.error("Can't save settings in " + file + ": " + EssexApp.getStackTrace(e));
        }
    }
}
