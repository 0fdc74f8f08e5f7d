/*
 * Wraps one plug-in run for the tests. The constructor starts a Host, lays a stone floor, writes
 * config.yml into the plug-in's data folder and only then loads the plug-in, so it starts with the
 * test's settings. Later helpers feed client packets through the host and read results back
 * through the API provider. writeConfig may be called again mid-test, but the tests follow it with
 * a reload command before expecting the change. close stops the host, so each test can hold a
 * server in try-with-resources.
 */
package pl.elrador.duckyanticheat;

import com.github.retrooper.packetevents.protocol.world.Location;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPlayerFlying;

import java.io.InputStream;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.yaml.snakeyaml.Yaml;

import pl.elrador.duckyanticheat.api.DuckyAntiCheatAPI;
import pl.elrador.duckyanticheat.api.DuckyAntiCheatProvider;
import standin.Host;

/** Starts the plug-in through plugin.yml in the stand-in host, over a stone floor at y=63. */
final class TestServer implements AutoCloseable {
    final Host host;
    final World world;
    final Main plugin;
    private final Path dataFolder;

    private TestServer(Path root, Object... settings) throws Exception {
        host = Host.start(root.toFile());
        world = host.createWorld("world");
        // Both loops run from -16 to 16 inclusive, a 33 by 33 floor around the origin; the tests
        // join players at x up to 6.5, well inside it.
        for (int x = -16; x <= 16; x++) {
            for (int z = -16; z <= 16; z++) world.getBlockAt(x, 63, z).setType(Material.STONE);
        }
        dataFolder = root.resolve("plugins/DuckyAntiCheat");
        // Written before load; isCheckEnabledFollowsConfigAfterReload shows that a later write is
        // ignored until a reload.
        writeConfig(settings);
        plugin = (Main) host.load();
    }

    /** Settings are path/value pairs over the jar's config.yml; the TPS gate is opened unless set. */
    static TestServer start(Path root, Object... settings) throws Exception {
        return new TestServer(root, settings);
    }

    /**
     * Each call starts again from the config.yml on the test classpath, so keys from an earlier
     * call are lost: a later call that omits a key gets the bundled value back, which is why the
     * reload tests repeat discord.webhook-url and why dropping timer-c.min-tps restores its
     * bundled value.
     */
    void writeConfig(Object... settings) throws Exception {
        Map<String, Object> config;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("config.yml")) {
            config = new Yaml().load(in);
        }
        set(config, "min-tps", 0.0);
        // Pairs alternate path and value; an odd count throws ArrayIndexOutOfBoundsException and a
        // non-String path throws ClassCastException.
        for (int i = 0; i < settings.length; i += 2) set(config, (String) settings[i], settings[i + 1]);
        Files.createDirectories(dataFolder);
        try (Writer writer = Files.newBufferedWriter(dataFolder.resolve("config.yml"))) {
            new Yaml().dump(config, writer);
        }
    }

    /**
     * Walks a dotted path through nested maps, creating missing sections: "discord.enabled" with
     * true adds a discord map if absent and puts enabled=true in it. A middle key whose value is
     * not a map throws ClassCastException.
     */
    @SuppressWarnings("unchecked")
    private static void set(Map<String, Object> config, String path, Object value) {
        String[] keys = path.split("\\.");
        Map<String, Object> section = config;
        for (int i = 0; i < keys.length - 1; i++) {
            section = (Map<String, Object>) section.computeIfAbsent(keys[i], k -> new LinkedHashMap<>());
        }
        section.put(keys[keys.length - 1], value);
    }

    DuckyAntiCheatAPI api() {
        return DuckyAntiCheatProvider.require();
    }

    Player join(String name, double x, double z) {
        return host.join(name, new org.bukkit.Location(world, x, 64, z));
    }

    void receive(Player player, PacketWrapper packet) {
        host.receive(player, packet);
    }

    void move(Player player, double x, double y, double z, boolean onGround) {
        // Position-only flying packet: the second flag false means no rotation, so the zero yaw
        // and pitch carry nothing.
        host.receive(player, new WrapperPlayClientPlayerFlying(true, false, onGround, new Location(x, y, z, 0f, 0f)));
    }

    void look(Player player, float yaw, float pitch) {
        // Rotation-only packet that repeats the player's current server-side position and always
        // reports on ground.
        org.bukkit.Location at = player.getLocation();
        host.receive(player, new WrapperPlayClientPlayerFlying(false, true, true,
                new Location(at.getX(), at.getY(), at.getZ(), yaw, pitch)));
    }

    int level(Player player, String check) {
        return api().getViolationLevel(player, check);
    }

    @Override
    public void close() {
        host.stop();
    }
}
