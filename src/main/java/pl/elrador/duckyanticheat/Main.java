/*
 * Plugin entry point that builds shared services and checks on enable and removes part of them on
 * disable. onEnable saves the default config, then creates one ConfigManager, DiscordHook and
 * ViolationAlerts that every check receives, so all checks share settings and violation levels. It
 * binds the packet processor to the player data store before registering it with PacketEvents,
 * then starts ServerTps and publishes DuckyAntiCheatAPI as a Bukkit service. Only the processor,
 * FastEatA, AutoTrapB and Debug are kept in fields, so the other checks are not touched by
 * onDisable.
 */
package pl.elrador.duckyanticheat;

import com.github.retrooper.packetevents.PacketEvents;

import org.bukkit.Bukkit;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

import pl.elrador.duckyanticheat.api.DuckyAntiCheatAPI;
import pl.elrador.duckyanticheat.api.internal.DuckyAntiCheatApiImpl;
import pl.elrador.duckyanticheat.checks.combat.ReachEngine;
import pl.elrador.duckyanticheat.checks.movement.InvalidPositionA;
import pl.elrador.duckyanticheat.checks.movement.NoSlowEngine;
import pl.elrador.duckyanticheat.checks.place.AutoTrapB;
import pl.elrador.duckyanticheat.checks.place.FastPlaceB;
import pl.elrador.duckyanticheat.checks.player.BadPacketsA;
import pl.elrador.duckyanticheat.checks.player.FastBreakA;
import pl.elrador.duckyanticheat.checks.player.FastEatA;
import pl.elrador.duckyanticheat.checks.player.TimerC;
import pl.elrador.duckyanticheat.command.Debug;
import pl.elrador.duckyanticheat.data.PlayerDataManager;
import pl.elrador.duckyanticheat.packet.PacketProcessor;
import pl.elrador.duckyanticheat.utils.DiscordHook;
import pl.elrador.duckyanticheat.utils.ServerTps;
import pl.elrador.duckyanticheat.utils.ViolationAlerts;
import pl.elrador.duckyanticheat.utils.managers.ConfigManager;

public final class Main extends JavaPlugin {

    private PacketProcessor packetProcessor;
    private PlayerDataManager playerDataManager;
    private FastEatA fastEatA;
    private AutoTrapB autoTrapB;
    private Debug debug;

    @Override
    public void onEnable() {
        // Runs before ConfigManager captures getConfig(), and writes the bundled config.yml to the
        // data folder only when that file is absent, so an edited file is left as it is.
        saveDefaultConfig();

        ConfigManager configManager = new ConfigManager(this);
        DiscordHook discordHook = new DiscordHook(this);
        ViolationAlerts violationAlerts = new ViolationAlerts(this, configManager, discordHook);

        playerDataManager = new PlayerDataManager(this);
        packetProcessor = new PacketProcessor();
        // Binding comes before the listener registration below, so the data manager is already set
        // on the processor when its first packets arrive.
        packetProcessor.bind(playerDataManager);

        fastEatA = new FastEatA(this, violationAlerts, discordHook, configManager);
        autoTrapB = new AutoTrapB(this, violationAlerts, discordHook, configManager);
        PacketEvents.getAPI().getEventManager().registerListener(packetProcessor);
        PacketEvents.getAPI().getEventManager().registerListener(fastEatA);
        PacketEvents.getAPI().getEventManager().registerListener(autoTrapB);

        new TimerC(this, violationAlerts, discordHook, configManager);
        new BadPacketsA(this, violationAlerts, discordHook, configManager);
        new InvalidPositionA(this, violationAlerts, discordHook, configManager);
        new NoSlowEngine(this, violationAlerts, discordHook, configManager);
        new ReachEngine(this, violationAlerts, discordHook, configManager);
        new FastPlaceB(this, violationAlerts, discordHook, configManager);
        new FastBreakA(this, violationAlerts, discordHook, configManager);
        debug = new Debug(this, configManager);

        // Starts the sampling that ConfigManager.isCheckTpsAllowed reads through
        // ServerTps.isAtLeast; onDisable stops it first.
        ServerTps.start(this);
        // Hands other plugins the same ConfigManager and ViolationAlerts instances the checks use,
        // so API calls see the same settings and violation data.
        Bukkit.getServicesManager().register(DuckyAntiCheatAPI.class,
                new DuckyAntiCheatApiImpl(this, configManager, violationAlerts), this, ServicePriority.Normal);
        getLogger().info("DuckyAntiCheat enabled.");
    }

    @Override
    public void onDisable() {
        ServerTps.stop();
        PacketEvents.getAPI().getEventManager().unregisterListener(packetProcessor);
        PacketEvents.getAPI().getEventManager().unregisterListener(fastEatA);
        PacketEvents.getAPI().getEventManager().unregisterListener(autoTrapB);
        PacketEvents.getAPI().getEventManager().unregisterListener(debug);
        // Runs after the listeners are unregistered, so the per-player state is dropped only once
        // packet handling has been detached.
        playerDataManager.clear();
    }

    /**
     * Both accessors return null if they are called before onEnable has assigned the fields.
     */
    public PacketProcessor getPacketProcessor() {
        return packetProcessor;
    }

    public PlayerDataManager getPlayerDataManager() {
        return playerDataManager;
    }
}
