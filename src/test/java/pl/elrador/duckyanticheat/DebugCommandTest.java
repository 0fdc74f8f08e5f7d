/*
 * Covers the duckyac-debug command, which echoes a player's client-to-server (C2S) and
 * server-to-client (S2C) packets to a staff member, and its reload subcommand. Packets seen
 * between ticks are collected and delivered on the next host.tick. A run of the same packet in a
 * row is folded into one line with a count. The mode, an optional packet-name filter and the
 * duckyac.debug and duckyac.reload permissions decide what is echoed or applied. Tab completion is
 * checked through the command map.
 */
package pl.elrador.duckyanticheat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.player.DiggingAction;
import com.github.retrooper.packetevents.util.Vector3i;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPlayerDigging;

import java.nio.file.Path;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockBreakEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DebugCommandTest {
    /**
     * Prefixes each echoed line begins with, for client packets and for server packets, compared
     * literally.
     */
    private static final String C2S = "§7[§6C2S§7] §b";
    private static final String S2C = "§7[§3S2C§7] §f";

    @TempDir
    Path root;

    @Test
    void debugEchoesGroupedClientAndServerPacketsToStaff() throws Exception {
        try (TestServer server = TestServer.start(root)) {
            Player staff = server.join("EchoStaff", 0, 0);
            staff.permissions.add("duckyac.debug");
            Player alex = server.join("EchoAlex", 2, 0);

            // The reply names the mode and says every packet is shown when no filter is given.
            assertTrue(server.host.dispatch(staff, "duckyac-debug debug C2S"));
            assertEquals("§7[§6DuckyAC§7] §fDebug: §bC2S §f(All packets)", staff.messages.getLast());
            staff.messages.clear();

            // Three position packets come in a row, then chat, keep-alive and tick-end packets.
            // None of the last three appears in the expected echo below, even in C2S mode.
            for (int i = 0; i < 3; i++) server.move(alex, 2, 64, 0, true);
            server.receive(alex, new PacketWrapper(PacketType.Play.Client.CHAT_MESSAGE));
            server.receive(alex, new PacketWrapper(PacketType.Play.Client.KEEP_ALIVE));
            server.receive(alex, new PacketWrapper(PacketType.Play.Client.CLIENT_TICK_END));
            // The teleport is server side, so the C2S echo shows only the rotation and then a new
            // position line after the earlier run of three.
            server.look(alex, 10f, 0f);
            alex.teleport(new Location(server.world, 3, 64, 0));
            server.move(alex, 3, 64, 0, true);
            assertTrue(staff.messages.isEmpty(), "lines reach the staff member on the next tick");
            server.host.tick(1);
            assertEquals(List.of(
                    C2S + "EchoAlex §8-> §fPLAYER_POSITION §fx3",
                    C2S + "EchoAlex §8-> §fPLAYER_ROTATION",
                    C2S + "EchoAlex §8-> §fPLAYER_POSITION"), staff.messages);

            staff.messages.clear();
            server.host.dispatch(staff, "duckyac-debug debug S2C");
            staff.messages.clear();
            // In S2C mode the two teleports each send a position-and-look packet, folded into one
            // line with x2. The client's own move and the server keep-alive do not appear.
            alex.teleport(new Location(server.world, 2, 64, 0));
            alex.teleport(new Location(server.world, 3, 64, 0));
            server.move(alex, 3, 64, 0, true);
            server.host.send(alex, new PacketWrapper(PacketType.Play.Server.KEEP_ALIVE));
            server.host.send(alex, new PacketWrapper(PacketType.Play.Server.ENTITY_VELOCITY));
            server.host.tick(1);
            assertEquals(List.of(
                    S2C + "PLAYER_POSITION_AND_LOOK §8-> §bEchoAlex §fx2",
                    S2C + "ENTITY_VELOCITY §8-> §bEchoAlex"), staff.messages);
        }
    }

    @Test
    void debugModesFilterPermissionUsageAndTabCompletion() throws Exception {
        try (TestServer server = TestServer.start(root)) {
            Player staff = server.join("BranchStaff", 0, 0);
            staff.permissions.add("duckyac.debug");
            Player plain = server.join("BranchPlain", 1, 0);
            Player alex = server.join("BranchAlex", 2, 0);

            // BOTH: client and server packets alike.
            server.host.dispatch(staff, "duckyac-debug debug both");
            // In BOTH mode lines keep the order in which the packets were seen, mixing the two
            // directions.
            staff.messages.clear();
            server.move(alex, 2, 64, 0, true);
            server.host.send(alex, new PacketWrapper(PacketType.Play.Server.ENTITY_VELOCITY));
            server.look(alex, 5f, 0f);
            server.host.tick(1);
            assertEquals(List.of(C2S + "BranchAlex §8-> §fPLAYER_POSITION",
                    S2C + "ENTITY_VELOCITY §8-> §bBranchAlex", C2S + "BranchAlex §8-> §fPLAYER_ROTATION"), staff.messages);

            // A third argument keeps only that packet, whatever its case; others do not break the group,
            // which reaches the staff member on the tick.
            server.host.dispatch(staff, "duckyac-debug debug BOTH player_rotation");
            assertEquals("§7[§6DuckyAC§7] §fDebug: §bBOTH §fFilter: §eplayer_rotation", staff.messages.getLast());
            staff.messages.clear();
            server.look(alex, 6f, 0f);
            server.move(alex, 2, 64, 0, true);
            server.host.send(alex, new PacketWrapper(PacketType.Play.Server.ENTITY_VELOCITY));
            server.look(alex, 7f, 0f);
            server.host.tick(1);
            assertEquals(List.of(C2S + "BranchAlex §8-> §fPLAYER_ROTATION §fx2"), staff.messages);

            // OFF stops the echo.
            server.host.dispatch(staff, "duckyac-debug debug OFF");
            assertEquals("§7[§6DuckyAC§7] §fDebug §cdisabled.", staff.messages.getLast());
            staff.messages.clear();
            server.move(alex, 2, 64, 0, true);
            server.look(alex, 8f, 0f);
            server.move(alex, 2, 64, 0, true);
            server.host.tick(1);
            assertTrue(staff.messages.isEmpty(), staff.messages.toString());

            // No permission: nothing at all, no echo; the console is refused the debug subcommand.
            server.host.dispatch(plain, "duckyac-debug debug C2S");
            server.host.dispatch(plain, "duckyac-debug debug");
            server.move(alex, 2, 64, 0, true);
            server.look(alex, 9f, 0f);
            server.host.tick(1);
            assertTrue(plain.messages.isEmpty(), plain.messages.toString());
            // Running debug from the console adds no console line at all, so the line count stays
            // the same.
            int consoleLines = server.host.console.size();
            server.host.dispatch(server.host.consoleSender, "duckyac-debug debug C2S");
            assertEquals(consoleLines, server.host.console.size(), server.host.console.toString());

            // A wrong mode or no mode gets the usage line.
            for (String line : List.of("duckyac-debug debug", "duckyac-debug debug FAST")) {
                staff.messages.clear();
                server.host.dispatch(staff, line);
                // Exactly one message, the usage line, is sent for a missing or unknown mode.
                assertEquals(1, staff.messages.size(), line);
                assertTrue(staff.messages.getFirst().startsWith("§cUsage: ")
                        && staff.messages.getFirst().contains("debug <S2C/C2S/BOTH/OFF> [packet_name]"), line);
            }

            // Tab completion: debug, then the modes, then packet names filtered by what was typed.
            assertEquals(List.of("debug"), server.host.commandMap.tabComplete(staff, "duckyac-debug d"));
            // 'r' offers nothing to this staff member, who lacks duckyac.reload.
            assertEquals(List.of(), server.host.commandMap.tabComplete(staff, "duckyac-debug r"));
            assertEquals(List.of("S2C", "C2S", "BOTH", "OFF"), server.host.commandMap.tabComplete(staff, "duckyac-debug debug "));
            // Typed prefixes match regardless of case: 'b' finds BOTH, and 'player_pos' lists
            // three packet names in a fixed order.
            assertEquals(List.of("BOTH"), server.host.commandMap.tabComplete(staff, "duckyac-debug debug b"));
            assertEquals(List.of("PLAYER_POSITION", "PLAYER_POSITION_AND_ROTATION", "PLAYER_POSITION_AND_LOOK"),
                    server.host.commandMap.tabComplete(staff, "duckyac-debug debug C2S player_pos"));
        }
    }

    @Test
    void reloadAppliesAChangedSettingToTheApiAndTheCheckOnlyWithPermission() throws Exception {
        // buffer-threshold 1.0 makes the first far break flag, so farBreak lifts ReachA to 1.
        try (TestServer server = TestServer.start(root, "reach-a.buffer-threshold", 1.0)) {
            Player admin = server.join("ReloadAdmin", 0, 0);
            Player alex = server.join("ReloadAlex", 0, 2);
            assertTrue(server.api().isCheckEnabled("ReachA"));
            assertEquals(1, farBreak(server, alex));

            // The file on disk now turns ReachA off. A reload by a player without duckyac.reload
            // is ignored silently, so the API still reports the check on and a second far break
            // flags.
            server.writeConfig("reach-a.buffer-threshold", 1.0, "reach-a.enabled", false);
            server.host.dispatch(admin, "duckyac-debug reload");
            assertTrue(admin.messages.isEmpty(), admin.messages.toString());
            assertTrue(server.api().isCheckEnabled("ReachA"));
            assertEquals(2, farBreak(server, alex));

            // With the permission the reload takes effect: the API reports ReachA off, and a
            // further far break leaves the level at 2.
            admin.permissions.add("duckyac.reload");
            server.host.dispatch(admin, "duckyac-debug reload");
            assertEquals(List.of("§aConfig reloaded!"), admin.messages);
            assertFalse(server.api().isCheckEnabled("ReachA"));
            assertEquals(2, farBreak(server, alex));
        }
    }

    /** Alex digs the stone 10 blocks away and the server breaks it; returns his ReachA level. */
    private static int farBreak(TestServer server, Player alex) {
        // A position packet is sent first, then FINISHED_DIGGING for a block ten blocks along x,
        // and then the break event. The check judges the break from that fresh position.
        server.move(alex, 0, 64, 2, true);
        server.receive(alex, new WrapperPlayClientPlayerDigging(DiggingAction.FINISHED_DIGGING, new Vector3i(10, 63, 2)));
        server.host.call(new BlockBreakEvent(server.world.getBlockAt(10, 63, 2), alex));
        return server.level(alex, "ReachA");
    }
}
