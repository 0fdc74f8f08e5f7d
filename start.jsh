// The stand-in host's part for the README's start command: a world with a stone floor at y=63,
// the plug-in loaded from plugin.yml and enabled. Drive it from this prompt (see README.md).
import standin.Host;
import org.bukkit.*;
import org.bukkit.entity.Player;
import com.github.retrooper.packetevents.protocol.world.Location;
import com.github.retrooper.packetevents.wrapper.play.client.*;
import pl.elrador.duckyanticheat.api.DuckyAntiCheatProvider;

Host host = Host.start(new java.io.File("run"));
World world = host.createWorld("world");
for (int x = -32; x <= 32; x++) for (int z = -32; z <= 32; z++) world.getBlockAt(x, 63, z).setType(Material.STONE);
host.load();
System.out.println("DuckyAntiCheat enabled; the API lists " + DuckyAntiCheatProvider.require().getCheckCount() + " checks.");
