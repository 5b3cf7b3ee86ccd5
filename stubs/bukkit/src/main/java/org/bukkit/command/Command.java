package org.bukkit.command;

import org.bukkit.plugin.java.JavaPlugin;

/** Stand-in of a command declared in a plugin.yml; the declaring plug-in runs it until setExecutor names another. */
public class Command {

    public JavaPlugin executor;

    public void setExecutor(JavaPlugin executor) {
        this.executor = executor;
    }
}
