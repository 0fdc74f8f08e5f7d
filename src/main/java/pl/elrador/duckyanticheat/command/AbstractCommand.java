package pl.elrador.duckyanticheat.command;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;

/**
 * A command registered straight into the server's command map, without plugin.yml.
 */
public abstract class AbstractCommand {

    private final String name;
    private final String usage;
    private final String description;

    // The command itself asks for no permission (its subcommands check their own), so the message is not shown.
    protected AbstractCommand(String name, String usage, String description, String permissionMessage) {
        this.name = name;
        this.usage = usage;
        this.description = description;
    }

    public void register() {
        Bukkit.getCommandMap().register("duckyac", new Command(name, description, usage, List.of()) {
            @Override
            public boolean execute(CommandSender sender, String label, String[] args) {
                return onCommand(sender, this, label, args);
            }

            @Override
            public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
                return onTabComplete(sender, this, alias, args);
            }
        });
    }

    public abstract boolean onCommand(CommandSender sender, Command command, String label, String[] args);

    public abstract List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args);
}
