package org.bukkit.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

/** Stand-in of Bukkit's BukkitRunnable: a task that schedules itself. */
public abstract class BukkitRunnable implements Runnable {

    public void runTaskTimerAsynchronously(JavaPlugin plugin, long delay, long period) {
        Bukkit.getScheduler().runTaskTimer(plugin, () -> new Thread(this).start(), delay, period);
    }
}
