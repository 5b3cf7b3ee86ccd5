package org.bukkit.command;

/** Stand-in of Bukkit's CommandSender, and of the console itself: it holds every permission and prints what it is sent. */
public class CommandSender {

    public void sendMessage(String message) {
        System.out.println(message);
    }

    public boolean hasPermission(String permission) {
        return true;
    }
}
