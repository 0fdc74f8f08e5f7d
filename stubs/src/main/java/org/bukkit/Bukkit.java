/*
 * Reads every answer from standin.Host at each call; unlike Paper's Bukkit there is no getServer
 * or setServer, so no call goes through a Server object.
 */
package org.bukkit;

import java.util.Collection;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

import standin.Host;

/** Stand-in for Paper's API: the static door to the running server (standin.Host). */
public final class Bukkit {
    private Bukkit() {
    }

    public static PluginManager getPluginManager() { return Host.get().pluginManager; }

    public static BukkitScheduler getScheduler() { return Host.get().scheduler; }

    public static ServicesManager getServicesManager() { return Host.get().servicesManager; }

    public static CommandMap getCommandMap() { return Host.get().commandMap; }

    public static ConsoleCommandSender getConsoleSender() { return Host.get().consoleSender; }

    public static Logger getLogger() { return Host.get().logger; }

    public static Collection<? extends Player> getOnlinePlayers() { return Host.get().onlinePlayers(); }

    public static Player getPlayer(UUID id) { return Host.get().players.get(id); }

    public static Player getPlayerExact(String name) {
        return Host.get().players.values().stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    public static World getWorld(UUID id) { return Host.get().worlds.get(id); }

    public static boolean isPrimaryThread() { return Thread.currentThread() == Host.get().mainThread; }

    public static boolean dispatchCommand(CommandSender sender, String commandLine) {
        return Host.get().dispatch(sender, commandLine);
    }
}
