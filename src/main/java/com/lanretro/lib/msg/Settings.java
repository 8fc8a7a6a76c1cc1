package com.lanretro.lib.msg;

import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;

/**
 * The settings that the host hands a module.
 */
public interface Settings {
    /**
     * @param key the key
     * @return the value, or null when there is none
     */
    Object get(String key);

    /**
     * @param key the key
     * @param defaultValue the value when there is none
     * @param <T> the type of the value
     * @return the value, or the default when there is none
     */
    <T> T get(String key, T defaultValue);

    /**
     * @param key the key
     * @param <T> the type of the value
     * @return the value
     * @throws IllegalArgumentException when there is none
     */
    <T> T mustGet(String key);

    /**
     * @param key the key
     * @param defaultValue the value when there is none
     * @return the value as text, or the default when there is none
     */
    String getString(String key, String defaultValue);

    /**
     * @return the module's home directory, where it keeps its files, if it has one
     */
    Optional<Path> home();

    /**
     * @return all the settings
     */
    Map<String, Object> toMap();
}
