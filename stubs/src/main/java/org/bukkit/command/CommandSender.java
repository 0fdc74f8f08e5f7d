package org.bukkit.command;

/** Stand-in for Paper's API: who runs a command. */
public interface CommandSender {
    void sendMessage(String message);

    boolean hasPermission(String permission);

    String getName();
}
