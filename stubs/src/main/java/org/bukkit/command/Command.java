/*
 * Keeps only the name and description, dropping the usage message and aliases that Bukkit's
 * Command keeps.
 */
package org.bukkit.command;

import java.util.List;

/** Stand-in for Paper's API: a command in the server's command map. */
public abstract class Command {
    private final String name;
    private final String description;

    protected Command(String name, String description, String usageMessage, List<String> aliases) {
        this.name = name;
        this.description = description;
    }

    public String getName() { return name; }
    public String getDescription() { return description; }

    public abstract boolean execute(CommandSender sender, String commandLabel, String[] args);

    public List<String> tabComplete(CommandSender sender, String alias, String[] args) { return List.of(); }
}
