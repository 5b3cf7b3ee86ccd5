/*
 * Polls a Pterodactyl panel's client API for this server's memory use and, once it reaches a
 * configured limit in MiB, runs a three-minute broadcast countdown that kicks every online player
 * and shuts the server down. onEnable copies the config into fields before it starts the polling
 * timer, and the timer, the countdown and the commands all read those fields. The countdown field
 * is both the timer and the guard against starting a second countdown. Commands let staff read
 * memory on demand, print the connection settings to the console, or change and save the
 * threshold.
 */
package ga.play7games.pterodactylanticrash;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.json.JSONObject;

public class PterodactylAntiCrash extends JavaPlugin {

    /**
     * Set in onEnable together with instance; getInstance returns instance, which countdown uses
     * as the owning plugin when it schedules its next step.
     */
    public static PterodactylAntiCrash plugin;
    public static PterodactylAntiCrash instance;
    /**
     * Limit in MiB, compared with the value getRamUsage returns; pterosetram can change it at
     * runtime.
     */
    private int threshold;
    private String apiKey;
    private String apiUrl;
    private String serverId;
    private String kickMessage;
    private String restartMinutes;
    private String restartSeconds;
    private String restartNow;
    private String pteroram;
    private String noPermission;
    /**
     * Id of the most recently scheduled countdown step, replaced on each reschedule.
     */
    private int taskId;
    private int countdown = 180; // Set the initial countdown time in seconds (3 minutes)
    /**
     * Number put in place of {0} in the messages, so it is 3 or 1 for the minute messages and the
     * remaining seconds otherwise.
     */
    private int countdowndisplay = 3; // Value shown in the broadcast countdown messages


    @Override
    public void onEnable() {
        // Plugin startup logic
        saveDefaultConfig();
        // Config values are read only here, so edits to the file apply after the next enable,
        // except the threshold set through pterosetram.
        reloadConfig();

        plugin = this;
        instance = this;


        threshold = getConfig().getInt("threshold");
        apiKey = getConfig().getString("apiKey");
        apiUrl = getConfig().getString("apiUrl");
        serverId = getConfig().getString("serverId");
        kickMessage = getConfig().getString("kickMessage");
        restartMinutes = getConfig().getString("restartMinutes");
        restartSeconds = getConfig().getString("restartSeconds");
        restartNow = getConfig().getString("restartNow");
        pteroram = getConfig().getString("pteroram");
        noPermission = getConfig().getString("noPermission");



        startRamCheckTask();
        getCommand("pteroram").setExecutor(this);
        getCommand("pteroconfig").setExecutor(this);

    }


    private void startRamCheckTask() {
        // Polling starts only when the URL differs from this placeholder; otherwise nothing ever
        // triggers a restart, but the commands still work.
        if (!apiUrl.equals("https://panel.example.com")) {
            // Runs immediately (delay 0) and then every 200 ticks; a failed fetch returns -1,
            // which never reaches a threshold of 0 or more.
            new BukkitRunnable() {
                @Override
                public void run() {
                    // getRamUsage blocks, so this runs off the main thread.
                    int ramUsage = getRamUsage();
                    if (ramUsage >= threshold) {
                        restartServer();
                    }
                }
            }.runTaskTimerAsynchronously(this, 0, 200); // 200 ticks = 10 seconds
        } else {
            getLogger().warning("The API URL has not yet been set, no connection to Pterodactyl can be established.");
        }
    }

    private int getRamUsage() {
        OkHttpClient client = new OkHttpClient();
        // Builds a GET to the client resources endpoint for serverId, sending the API key as a
        // bearer token.
        Request request = new Request.Builder()
                .url(apiUrl + "/api/client/servers/" + serverId + "/resources")
                .header("Accept", "application/json")
                .header("Content-Type", "application/json")
                .header("Authorization", "Bearer " + apiKey)
                .build();

        // try-with-resources closes the response, and with it the body, on every return path.
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                getLogger().warning("Failed to get RAM usage: " + response.code() + " " + response.message());
                return -1;
            }

            JSONObject json = new JSONObject(response.body().string());
            // Reads attributes.resources.memory_bytes from the JSON reply.
            long memoryBytes = json.getJSONObject("attributes").getJSONObject("resources").getLong("memory_bytes");
            // Converts bytes to whole MiB, rounding down: 2147483648 bytes gives 2048, and 1048575
            // bytes gives 0.
            return (int) (memoryBytes / (1024 * 1024));
        } catch (IOException e) {
            getLogger().warning("Failed to get RAM usage: " + e.getMessage());
            return -1;
        }
    }

    private void restartServer() {
        // A countdown is already running
        if (countdown != 180) {
            return;
        }
        getLogger().warning("Server RAM usage exceeds threshold. Restarting server...");
        // countdown decrements the counter before returning, so later polls see a value below 180
        // and stop here.
        countdown();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Every command needs pac.use; without it the configured noPermission text is sent.
        if (sender.hasPermission("pac.use")) {
            if (label.equalsIgnoreCase("pteroram")) {
                int ramUsage = getRamUsage();
                if (ramUsage != -1) {
                    // & becomes the section sign so config colour codes work, and {0} becomes the
                    // MiB figure.
                    sender.sendMessage(pteroram.replace("&", "§")
                            .replace("{0}", String.valueOf(ramUsage)));
                } else {
                    sender.sendMessage(ChatColor.RED + "Failed to retrieve RAM usage.");
                }
                return true;
            } else if(label.equalsIgnoreCase("pteroconfig")) {
                if(!(sender instanceof Player)) {
                    sender.sendMessage("Threshold: " + threshold);
                    // A null or empty key is printed as is; any other key shows only as asterisks.
                    sender.sendMessage("API KEY: " + (apiKey == null || apiKey.isEmpty() ? apiKey : "********"));
                    sender.sendMessage("API URL: " + apiUrl);
                    sender.sendMessage("Server ID: " + serverId);
                    sender.sendMessage("Request URL: " + apiUrl + "/api/client/servers/" + serverId + "/resources");
                } else {
                    sender.sendMessage(ChatColor.RED + "This command can only be executed from the console!");
                }
            } else if (label.equalsIgnoreCase("pterosetram")) {

                if (!(sender instanceof Player)) {
                    sender.sendMessage("Only players can use this command!");
                    return true;
                }

                // Exactly one argument is required.
                if (args.length != 1) {
                    sender.sendMessage("Usage: /pterosetram <value>");
                    return true;
                }

                int newThreshold;
                try {
                    // Any int parses, negatives included; text or numbers outside int range throw
                    // and are rejected.
                    newThreshold = Integer.parseInt(args[0]);
                } catch (NumberFormatException e) {
                    sender.sendMessage("§cInvalid threshold value! Please provide a valid value.");
                    return true;
                }

                // Updating the field makes the next poll use the new limit at once, and saving the
                // config keeps it for later enables.
                threshold = newThreshold;
                getConfig().set("threshold", newThreshold);
                saveConfig();

                sender.sendMessage("§aThreshold updated to: " + newThreshold);
                return true;
            }
        } else {
            sender.sendMessage(noPermission.replace("&", "§"));
            // Returning false makes Bukkit also show the command's usage text.
            return false;
        }
        // Reached after pteroconfig and for any label not matched above.
        return true;
    }

    /**
     * Runs once per second and reschedules itself while countdown is above
     * zero. Messages go out only at 180 and 60 (as minutes) and at 30 and 10 down to 1 (as
     * seconds). Nothing here resets countdown, so it runs at most once per server start and ends
     * in shutdown.
     */
    private void countdown() {
        // With the counter starting at 180, this first step announces "3" through the minutes
        // message.
        if (countdown == 180) {
            countdowndisplay = 3;
            Bukkit.broadcastMessage(restartMinutes.replace("&", "§")
                    .replace("{0}", String.valueOf(countdowndisplay)));
        } else if (countdown == 60) {
            // 120 seconds later, at 60, the minutes message shows "1".
            countdowndisplay = 1;
            Bukkit.broadcastMessage(restartMinutes.replace("&", "§")
                    .replace("{0}", String.valueOf(countdowndisplay)));
        } else  if (countdown == 30) {
            countdowndisplay = 30;
            Bukkit.broadcastMessage(restartSeconds.replace("&", "§")
                    .replace("{0}", String.valueOf(countdowndisplay)));
        } else  if (countdown == 10) {
            countdowndisplay = 10;
            Bukkit.broadcastMessage(restartSeconds.replace("&", "§")
                    .replace("{0}", String.valueOf(countdowndisplay)));
        } else  if (countdown == 9) {
            countdowndisplay = 9;
            Bukkit.broadcastMessage(restartSeconds.replace("&", "§")
                    .replace("{0}", String.valueOf(countdowndisplay)));
        } else  if (countdown == 8) {
            countdowndisplay = 8;
            Bukkit.broadcastMessage(restartSeconds.replace("&", "§")
                    .replace("{0}", String.valueOf(countdowndisplay)));
        } else  if (countdown == 7) {
            countdowndisplay = 7;
            Bukkit.broadcastMessage(restartSeconds.replace("&", "§")
                    .replace("{0}", String.valueOf(countdowndisplay)));
        } else  if (countdown == 6) {
            countdowndisplay = 6;
            Bukkit.broadcastMessage(restartSeconds.replace("&", "§")
                    .replace("{0}", String.valueOf(countdowndisplay)));
        } else  if (countdown == 5) {
            countdowndisplay = 5;
            Bukkit.broadcastMessage(restartSeconds.replace("&", "§")
                    .replace("{0}", String.valueOf(countdowndisplay)));
        } else  if (countdown == 4) {
            countdowndisplay = 4;
            Bukkit.broadcastMessage(restartSeconds.replace("&", "§")
                    .replace("{0}", String.valueOf(countdowndisplay)));
        } else  if (countdown == 3) {
            countdowndisplay = 3;
            Bukkit.broadcastMessage(restartSeconds.replace("&", "§")
                    .replace("{0}", String.valueOf(countdowndisplay)));
        } else  if (countdown == 2) {
            countdowndisplay = 2;
            Bukkit.broadcastMessage(restartSeconds.replace("&", "§")
                    .replace("{0}", String.valueOf(countdowndisplay)));
        } else  if (countdown == 1) {
            countdowndisplay = 1;
            Bukkit.broadcastMessage(restartSeconds.replace("&", "§")
                    .replace("{0}", String.valueOf(countdowndisplay)));
        }





        // Each step decrements and reschedules itself 20 ticks later on the main thread, so from
        // 180 it takes 180 more steps to reach 0, about three minutes in all.
        if(countdown > 0) {
            // Schedule the next countdown update after 1 second (20 ticks)
            countdown--;
            taskId = Bukkit.getScheduler().scheduleSyncDelayedTask(getInstance(), this::countdown, 20L);
        } else {
            // At 0 none of the branches above matched, so restartNow is the only message of this
            // last step.
            Bukkit.broadcastMessage(restartNow.replace("&", "§"));

            // Perform action after the countdown finishes
            for (Player player : Bukkit.getOnlinePlayers()) {
                // Players get the kick text as chat and then as the disconnect reason.
                player.sendMessage(kickMessage.replace("&", "§"));
                player.kickPlayer(kickMessage.replace("&", "§"));
            }
            // Stops the server once every online player has been kicked.
            Bukkit.shutdown();
        }
    }


    /**
     * Returns the instance stored in onEnable, so it is null before the plugin is enabled.
     */
    public static PterodactylAntiCrash getInstance() {return instance;}



}
