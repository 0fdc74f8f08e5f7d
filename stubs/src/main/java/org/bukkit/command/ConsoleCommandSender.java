package org.bukkit.command;

import standin.Host;

/** Stand-in for Paper's API and the server's part: the console, which holds every permission. */
public class ConsoleCommandSender implements CommandSender {
    @Override public void sendMessage(String message) { Host.get().print(message); }
    @Override public boolean hasPermission(String permission) { return true; }
    @Override public String getName() { return "CONSOLE"; }
}
