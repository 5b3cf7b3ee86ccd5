/*
 * Loads plug-ins from plugin.yml, ticks the scheduler every 50 ms and runs console lines, where
 * "@name" speaks as that player and "op name" makes that player an operator. The boolean from
 * onCommand is ignored here, whereas Bukkit sends the plugin.yml usage text when it is false.
 */
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

/** Stand-in of a Minecraft server: loads ./plugins, ticks 20 times a second, runs console lines (see README). */
public final class StandInServer {

    final BukkitScheduler scheduler = new BukkitScheduler();
    final Map<String, Player> players = new LinkedHashMap<>();
    final Map<String, Command> commands = new HashMap<>();
    public boolean running = true;

    public StandInServer() {
        Bukkit.server = this;
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer();
        for (File jar : new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"))) {
            server.load(new URLClassLoader(new URL[] {jar.toURI().toURL()}, StandInServer.class.getClassLoader()), Path.of("."));
        }
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        while (server.running) {
            while (console.ready()) {
                server.dispatch(console.readLine());
            }
            server.scheduler.tick();
            Thread.sleep(50);
        }
    }

    /** Loads the plug-in whose plugin.yml the class loader holds into the server folder, and enables it. */
    public JavaPlugin load(ClassLoader loader, Path folder) throws Exception {
        Map<String, Object> description = new Yaml().load(loader.getResourceAsStream("plugin.yml"));
        JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getDeclaredConstructor().newInstance();
        ((Map<String, ?>) description.get("commands")).keySet().forEach(name -> commands.computeIfAbsent(name, key -> new Command()).setExecutor(plugin));
        String name = (String) description.get("name");
        plugin.init(name, folder.resolve("plugins").resolve(name), commands);
        plugin.onEnable();
        return plugin;
    }

    public void dispatch(String line) {
        String[] words = line.trim().split("\\s+");
        CommandSender sender = new CommandSender();
        if (words[0].startsWith("@")) {
            Player player = players.computeIfAbsent(words[0].substring(1), Player::new);
            player.online = true;
            sender = player;
            words = Arrays.copyOfRange(words, 1, words.length);
        } else if (words[0].equals("op")) {
            players.computeIfAbsent(words[1], Player::new).op = true;
            return;
        }
        Command command = words.length == 0 ? null : commands.get(words[0]);
        if (command == null) {
            System.out.println("Unknown command: " + line);
            return;
        }
        command.executor.onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
    }
}
