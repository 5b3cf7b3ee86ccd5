package org.bukkit.entity;

import org.bukkit.command.CommandSender;

/** Stand-in of a player, named on the stand-in server's console; it holds a permission only as an operator. */
public class Player extends CommandSender {

    private final String name;
    public boolean online;
    public boolean op;

    public Player(String name) {
        this.name = name;
    }

    @Override
    public void sendMessage(String message) {
        System.out.println("[" + name + "] " + message);
    }

    @Override
    public boolean hasPermission(String permission) {
        return op;
    }

    public void kickPlayer(String message) {
        System.out.println(name + " was kicked: " + message);
        online = false;
    }
}
