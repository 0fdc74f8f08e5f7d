/*
 * setEnabled is public here, while Bukkit's is protected; the host calls it after init to enable
 * the plug-in.
 */
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.Logger;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.PluginDescriptionFile;

/**
 * Stand-in for Paper's API: the base of a plug-in. Its config.yml lives in the data folder, copied from
 * the jar's by saveDefaultConfig; getConfig reads it over the jar's copy, reloadConfig reads it again.
 */
public abstract class JavaPlugin {
    private PluginDescriptionFile description;
    private File dataFolder;
    private Logger logger;
    private FileConfiguration config;
    private volatile boolean enabled;

    public void onEnable() {
    }

    public void onDisable() {
    }

    /** Called by the stand-in server before the plug-in is enabled. */
    public final void init(PluginDescriptionFile description, File dataFolder, Logger serverLogger) {
        this.description = description;
        this.dataFolder = dataFolder;
        this.logger = Logger.getAnonymousLogger();
        logger.setParent(serverLogger);
        logger.setFilter(record -> {
            record.setMessage("[" + description.getName() + "] " + record.getMessage());
            return true;
        });
    }

    public final void setEnabled(boolean enabled) {
        if (this.enabled == enabled) return;
        if (enabled) {
            this.enabled = true;
            onEnable();
        } else {
            // isEnabled still answers true during onDisable here, while Bukkit's setEnabled clears
            // the flag before it calls onDisable.
            onDisable();
            this.enabled = false;
        }
    }

    public final boolean isEnabled() { return enabled; }
    public final PluginDescriptionFile getDescription() { return description; }
    public final Logger getLogger() { return logger; }

    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    public void reloadConfig() {
        try (InputStream jar = getClass().getClassLoader().getResourceAsStream("config.yml")) {
            FileConfiguration defaults = jar == null ? null
                    : FileConfiguration.load(new InputStreamReader(jar, StandardCharsets.UTF_8), null);
            Path file = configFile();
            config = Files.exists(file)
                    ? FileConfiguration.load(Files.newBufferedReader(file, StandardCharsets.UTF_8), defaults)
                    : FileConfiguration.load(new java.io.StringReader(""), defaults);
        } catch (IOException e) {
            // A read error throws here, while Bukkit's loadConfiguration logs it and leaves an
            // empty configuration.
            throw new UncheckedIOException(e);
        }
    }

    public void saveDefaultConfig() {
        Path file = configFile();
        if (Files.exists(file)) return;
        try (InputStream jar = getClass().getClassLoader().getResourceAsStream("config.yml")) {
            if (jar == null) throw new IllegalArgumentException("config.yml is not in the plug-in jar");
            Files.createDirectories(file.getParent());
            Files.copy(jar, file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private Path configFile() { return dataFolder.toPath().resolve("config.yml"); }
}
