/*
 * Tasks run only when tick() is called, and runTaskTimer returns nothing, unlike Bukkit's, which
 * returns a BukkitTask.
 */
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

/** Stand-in of Bukkit's scheduler: tasks run on the main thread when tick() reaches them, 20 ticks a second. */
public class BukkitScheduler {

    private record Task(Runnable runnable, long due, long period) {}

    private final List<Task> tasks = new ArrayList<>();
    private long currentTick;
    private int lastId;

    public synchronized int scheduleSyncDelayedTask(JavaPlugin plugin, Runnable task, long delay) {
        tasks.add(new Task(task, currentTick + delay, 0));
        return ++lastId;
    }

    public synchronized void runTaskTimer(JavaPlugin plugin, Runnable task, long delay, long period) {
        tasks.add(new Task(task, currentTick + delay, period));
    }

    /** Runs every task that is due. */
    public synchronized void tick() {
        currentTick++;
        for (Task task : new ArrayList<>(tasks)) {
            if (task.due() <= currentTick) {
                tasks.remove(task);
                if (task.period() > 0) {
                    tasks.add(new Task(task.runnable(), currentTick + task.period(), task.period()));
                }
                task.runnable().run();
            }
        }
    }
}
