/*
 * getConfig returns null until reloadConfig runs, unlike Bukkit, which loads the file on first
 * use. reloadConfig also takes no defaults from the jar's config.yml, which Bukkit does.
 */
package org.bukkit.plugin.java;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;

/** Stand-in of Bukkit's JavaPlugin: the plug-in's name, data folder, commands and config.yml. */
public abstract class JavaPlugin {

    private String name;
    private Path dataFolder;
    private Map<String, Command> commands;
    private FileConfiguration config;
    private final Logger logger = new Logger(null, null) {
        @Override
        public void log(LogRecord record) {
            System.out.println("[" + name + "] " + record.getLevel() + ": " + record.getMessage());
        }
    };

    /** Called by the server that loads the plug-in, before onEnable. */
    public final void init(String name, Path dataFolder, Map<String, Command> commands) {
        this.name = name;
        this.dataFolder = dataFolder;
        this.commands = commands;
    }

    public void onEnable() {
    }

    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        return false;
    }

    public Command getCommand(String name) {
        return commands.get(name);
    }

    public Logger getLogger() {
        return logger;
    }

    public void saveDefaultConfig() {
        Path file = dataFolder.resolve("config.yml");
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("config.yml")) {
            if (!Files.exists(file)) {
                Files.createDirectories(dataFolder);
                Files.copy(in, file);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void reloadConfig() {
        config = new FileConfiguration(dataFolder.resolve("config.yml"));
    }

    public FileConfiguration getConfig() {
        return config;
    }

    public void saveConfig() {
        config.save();
    }
}
