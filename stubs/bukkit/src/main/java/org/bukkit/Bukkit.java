/*
 * shutdown only clears the running flag here, whereas real Bukkit stops the server.
 */
package org.bukkit;

import java.util.Collection;

import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitScheduler;

/** Stand-in of Bukkit's static entry point: hands each call to the running StandInServer. */
public final class Bukkit {

    static StandInServer server;

    public static void broadcastMessage(String message) {
        System.out.println(message);
        getOnlinePlayers().forEach(player -> player.sendMessage(message));
    }

    public static BukkitScheduler getScheduler() {
        return server.scheduler;
    }

    public static Collection<Player> getOnlinePlayers() {
        return server.players.values().stream().filter(player -> player.online).toList();
    }

    public static void shutdown() {
        server.running = false;
    }
}
