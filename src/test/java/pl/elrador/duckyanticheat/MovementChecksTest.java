/*
 * Runs the movement checks against a TestServer. It covers packet timing, rotation limits,
 * hovering and slow falls with their setbacks, and moving at full speed while slowed. Players are
 * driven with move and look packets and with real sleeps where a check measures milliseconds.
 * host.tick between moves lets tick-based checks work on fresh state. Outcomes are read from check
 * levels, dispatched commands and where players end up after a setback.
 */
package pl.elrador.duckyanticheat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.retrooper.packetevents.protocol.player.InteractionHand;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientUseItem;

import java.nio.file.Path;
import java.util.List;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerVelocityEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Vector;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MovementChecksTest {
    @TempDir
    Path root;

    /**
     * Sends the given number of position packets at the same spot back to back, with no sleep, so
     * the gaps between them are as short as the test can make them.
     */
    private static void burst(TestServer s, Player p, int packets) {
        for (int i = 0; i < packets; i++) s.move(p, 0.5, 64, 0.5, true);
    }

    /** One tick (fresh environment for the checks), then each player moves dx along x at its height. */
    private static void step(TestServer s, List<Player> players, double dx, boolean onGround) {
        // The tick comes first, so each move is judged against the state that tick set up.
        s.host.tick(1);
        for (Player p : players) {
            Location at = p.getLocation();
            s.move(p, at.getX() + dx, at.getY(), at.getZ(), onGround);
        }
    }

    private static Player air(TestServer s, String name, double x, double y, double z) {
        // s.join takes only x and z; this joins at any height, and in these tests the player
        // starts over empty air.
        return s.host.join(name, new Location(s.world, x, y, z));
    }

    @Test
    void timerCFlagsARunOfFastPacketsAndPunishesOnceMaxAlertsIsReached() throws Exception {
        // grace-ms 0 judges packets straight after join. With buffer-threshold 3 the third short
        // interval raises the level, and max-alerts 2 kicks on the second alert.
        try (TestServer s = TestServer.start(root, "timer-c.grace-ms", 0, "timer-c.buffer-threshold", 3.0,
                "timer-c.alert-only", false, "timer-c.max-alerts", 2)) {
            Player p = s.join("Fast", 0.5, 0.5);
            burst(s, p, 4); // the first packet has no interval; three fast ones fill the buffer
            assertEquals(1, s.level(p, "TimerC"));
            assertTrue(s.host.dispatched.isEmpty());
            // Three more fast packets are enough for a second flag, and this one dispatches the
            // kick.
            burst(s, p, 3);
            assertEquals(2, s.level(p, "TimerC"));
            assertEquals(List.of("kick Fast TimerC"), s.host.dispatched);
        }
    }

    @Test
    void timerCSparesTheNormalPaceTheJoinAndTeleportGraceAndAlertOnly() throws Exception {
        // grace-ms 100 ignores packets for 100 ms after join and after a teleport, and max-alerts
        // 1 is set with alert-only left at its default.
        try (TestServer s = TestServer.start(root, "timer-c.grace-ms", 100, "timer-c.buffer-threshold", 3.0,
                "timer-c.max-alerts", 1)) {
            Player p = s.join("Paced", 0.5, 0.5);
            burst(s, p, 6);
            assertEquals(0, s.level(p, "TimerC"), "join grace");
            // Once the grace has passed, four packets 50 ms apart are a normal pace and stay
            // unflagged.
            Thread.sleep(100);
            for (int i = 0; i < 4; i++) {
                Thread.sleep(50);
                s.move(p, 0.5, 64, 0.5, true);
            }
            assertEquals(0, s.level(p, "TimerC"), "50 ms pace");
            // Teleporting in place starts a new grace, so the next burst is ignored.
            p.teleport(p.getLocation());
            burst(s, p, 6);
            assertEquals(0, s.level(p, "TimerC"), "teleport grace");
            Thread.sleep(100);
            // After that grace ends, four fast packets flag as in the previous test.
            burst(s, p, 4);
            assertEquals(1, s.level(p, "TimerC"));
            assertTrue(s.host.dispatched.isEmpty(), "alert-only is on by default");
        }
    }

    @Test
    void badPacketsAFlagsAnImpossibleRotationAtOnce() throws Exception {
        try (TestServer s = TestServer.start(root)) {
            Player p = s.join("Spinner", 0.5, 0.5);
            // Pitch 95 lies outside the range of -90 to 90, and a NaN yaw is not finite. Each
            // raises the level by one at once, with no buffer.
            s.look(p, 0f, 95f);
            assertEquals(1, s.level(p, "BadPacketsA"));
            s.look(p, Float.NaN, 0f);
            assertEquals(2, s.level(p, "BadPacketsA"));
        }
    }

    @Test
    void badPacketsAJudgesTheRatioAboveMinDeltaAndHonoursBypassAndItsTpsGate() throws Exception {
        try (TestServer s = TestServer.start(root.resolve("a"))) {
            Player p = s.join("Aimer", 0.5, 0.5);
            s.look(p, 0f, 0f);
            // Each look is compared with the one before, and its yaw change is divided by its
            // pitch change.
            s.look(p, 10f, 10f);       // ratio 1
            s.look(p, 160f, 10.5f);    // ratio 300, but the pitch change is under min-delta
            assertEquals(0, s.level(p, "BadPacketsA"));
            s.look(p, 310f, 11.7f);    // 150 / 1.2 = 125 > max-ratio
            assertEquals(1, s.level(p, "BadPacketsA"));
            s.look(p, 311f, -75f);     // 1 / 86.7 is still above min-ratio
            s.look(p, 312f, 75f);      // 1 / 150 < min-ratio
            assertEquals(2, s.level(p, "BadPacketsA"));
            // With the bypass permission even an out-of-range pitch, which flagged at once before,
            // leaves the level at 2.
            p.permissions.add("duckyac.bypass.badpackets-a");
            s.look(p, 0f, 95f);
            assertEquals(2, s.level(p, "BadPacketsA"));
        }
        try (TestServer s = TestServer.start(root.resolve("b"), "badpackets-a.min-tps", 25.0)) {
            Player p = s.join("Lagged", 0.5, 0.5);
            // min-tps 25 is above the 20 ticks per second a server runs at, so the check stays
            // off.
            s.look(p, 0f, 95f);
            assertEquals(0, s.level(p, "BadPacketsA"), "badpackets-a.min-tps gates the check");
        }
    }

    @Test
    void invalidPositionAReportsHoveringAndSetsBackToSafeGroundBelowOrSpawn() throws Exception {
        try (TestServer s = TestServer.start(root, "invalid-position-a.teleport-grace-ms", 0,
                "invalid-position-a.hover-min-ticks", 3)) {
            // A fence and two slabs give support that is not a full block.
            s.world.getBlockAt(-8, 64, 4).setType(Material.OAK_FENCE);
            s.world.getBlockAt(8, 64, -4).setType(Material.OAK_SLAB);
            s.world.getBlockAt(8, 64, 4).setType(Material.OAK_SLAB);
            Player safe = s.join("Safe", -4.5, -4.5);
            // Fence and Slab start on top of the fence and the lower slab, at heights 65.5 and
            // 64.5.
            Player fence = air(s, "Fence", -7.5, 65.5, 4.5), slab = air(s, "Slab", 8.5, 64.5, -3.5);
            s.host.tick(3); // three supported ticks record the safe position, on a fence or a slab too
            Player below = air(s, "Below", 3.2, 70, 3.2);  // never stood: no safe position
            Player spawn = air(s, "Spawn", 40.2, 70, 40.2); // nothing under it either
            Player aboveSlab = air(s, "AboveSlab", 8.2, 70, 4.2);
            List<Player> players = List.of(safe, fence, slab, below, spawn, aboveSlab);
            // Safe, Fence and Slab move away from their start into the air. The other three rise
            // straight to y 70.
            s.move(safe, 5.3, 66, 5.3, false);
            s.move(fence, -10.3, 70, 10.3, false);
            s.move(slab, 12.3, 70, -12.3, false);
            for (Player p : players.subList(3, 6)) s.move(p, p.getLocation().getX(), 70, p.getLocation().getZ(), false);
            // Five ticks with no movement and no ground beneath exceed hover-min-ticks 3.
            for (int i = 0; i < 5; i++) step(s, players, 0, false);
            // Each hovering player is reported exactly once.
            for (Player p : players) assertEquals(1, s.level(p, "InvalidPositionA"), p.getName());
            s.host.tick(1); // the setback runs on the next tick
            // Safe, Fence and Slab return to the spot they stood on. Below drops to the block
            // centre under it, Spawn goes to (0.5, 64, 0.5), and AboveSlab goes to the slab top at
            // 64.5.
            assertAt(safe, -4.5, 64, -4.5);
            assertAt(fence, -7.5, 65.5, 4.5);
            assertAt(slab, 8.5, 64.5, -3.5);
            assertAt(below, 3.5, 64, 3.5);
            assertAt(spawn, 0.5, 64, 0.5);
            assertAt(aboveSlab, 8.5, 64.5, 4.5);
        }
    }

    private static void assertAt(Player p, double x, double y, double z) {
        // All three coordinates are compared at once, so a failure shows the full position
        // labelled with the player's name.
        Location at = p.getLocation();
        assertEquals(List.of(x, y, z), List.of(at.getX(), at.getY(), at.getZ()), p.getName());
    }

    @Test
    void invalidPositionAExemptsCreativeFlyingAndTheGraceAfterTeleportVelocityAndDamage() throws Exception {
        // The velocity and damage graces last a minute and so cover the whole test. The 200 ms
        // teleport grace has ended for every player except the one teleported again.
        try (TestServer s = TestServer.start(root, "invalid-position-a.teleport-grace-ms", 200,
                "invalid-position-a.velocity-grace-ms", 60000, "invalid-position-a.damage-grace-ms", 60000,
                "invalid-position-a.hover-min-ticks", 3)) {
            List<String> names = List.of("Hover", "Creative", "Flyer", "Teleported", "Knocked", "Hurt");
            // Players are placed two blocks apart along x at y 70, from -5.5 up to 4.5.
            List<Player> players = names.stream().map(n -> air(s, n, names.indexOf(n) * 2 - 5.5, 70, 0.5)).toList();
            Thread.sleep(210); // past the join's teleport grace
            // Every player after the first gets one exemption: creative mode, flying, a fresh
            // teleport, a velocity event or a damage event.
            players.get(1).setGameMode(GameMode.CREATIVE);
            players.get(2).setFlying(true);
            players.get(3).teleport(players.get(3).getLocation());
            s.host.call(new PlayerVelocityEvent(players.get(4), new Vector(0, 0.4, 0)));
            s.host.call(new EntityDamageEvent(players.get(5), 1.0));
            for (Player p : players) s.move(p, p.getLocation().getX(), 70, 0.5, false);
            for (int i = 0; i < 6; i++) step(s, players, 0, false);
            // Only Hover, with no exemption, is reported.
            assertEquals(1, s.level(players.get(0), "InvalidPositionA"));
            for (Player p : players.subList(1, players.size())) assertEquals(0, s.level(p, "InvalidPositionA"), p.getName());
        }
    }

    @Test
    void invalidPositionAReportsSlowFallsButNotStandingFallingOrJumping() throws Exception {
        try (TestServer s = TestServer.start(root, "invalid-position-a.teleport-grace-ms", 0,
                "invalid-position-a.hover-min-ticks", 3, "invalid-position-a.fall-min-ticks", 3,
                "invalid-position-a.fall-window-size", 5, "invalid-position-a.fall-invalid-samples", 2,
                "invalid-position-a.setback-enabled", false)) {
            Player stand = s.join("Stand", -8.5, 0.5);
            Player jump = s.join("Jump", -4.5, 0.5);
            Player fall = air(s, "Fall", 0.5, 80, 0.5);
            Player slow = air(s, "Slow", 4.5, 80, 0.5);
            double[] y = {64, 64, 80, 80};
            double[] v = {0, 0.42, -0.0784, -0.1};
            for (int i = 0; i < 40; i++) {
                s.host.tick(1);
                s.move(stand, -8.5 + i * 0.2, 64, 0.5, true);
                // Jump starts each leap at 0.42. Each tick the velocity loses 0.08 and is
                // multiplied by 0.98, so (0.42 - 0.08) * 0.98 = 0.3332 after one tick.
                y[1] = Math.max(64, y[1] + v[1]);
                v[1] = y[1] == 64 ? 0.42 : (v[1] - 0.08) * 0.98; // lands and jumps again
                s.move(jump, -4.5, y[1], 0.5, y[1] == 64);
                // Fall starts at -0.0784 and follows the same rule: (-0.0784 - 0.08) * 0.98 is
                // about -0.155. From 80 it reaches 64 within the 40 ticks, and Math.max holds it
                // there.
                y[2] = Math.max(64, y[2] + v[2]);
                v[2] = (v[2] - 0.08) * 0.98;
                s.move(fall, 0.5, y[2], 0.5, y[2] == 64);
                // Slow sends six moves off the ground, each 0.1 lower, from 80 down to about 79.4:
                // a steady fall slower than gravity.
                if (i < 6) s.move(slow, 4.5, y[3] += v[3], 0.5, false);
            }
            // Fall has landed, so the clamp kept it at 64.
            assertEquals(64, fall.getLocation().getY());
            for (Player p : List.of(stand, jump, fall)) assertEquals(0, s.level(p, "InvalidPositionA"), p.getName());
            assertEquals(1, s.level(slow, "InvalidPositionA"));
            // Two ticks pass, which is enough time for a setback had one been enabled.
            s.host.tick(2);
            assertEquals(y[3], slow.getLocation().getY(), "setback-enabled: false keeps the player where it is");
        }
    }

    @Test
    void noSlowDownReportsEachVariantUnderItsOwnName() throws Exception {
        // min-sneak-ms 0 makes sneaking count at once, and buffer-threshold 2 lets the two
        // full-speed steps below raise the level.
        try (TestServer s = TestServer.start(root, "no-slowdown.buffer-threshold", 2.0,
                "no-slowdown-g.min-sneak-ms", 0)) {
            // Honey blocks lie under the row at z 8 and soul sand under the row at z 10, from x -2
            // to 4, so they stay underfoot as the players move.
            for (int x = -2; x <= 4; x++) {
                s.world.getBlockAt(x, 63, 8).setType(Material.HONEY_BLOCK);
                s.world.getBlockAt(x, 63, 10).setType(Material.SOUL_SAND);
            }
            // There is one player per variant, two blocks apart along z; their order in all
            // matches the letters A to H.
            Player a = s.join("Eater", 0.5, 0.5), b = s.join("Archer", 0.5, 2.5), c = s.join("Crossbow", 0.5, 4.5);
            Player d = s.join("Shield", 0.5, 6.5), e = s.join("Honey", 0.5, 8.5), f = s.join("Soul", 0.5, 10.5);
            Player g = s.join("Sneaker", 0.5, 12.5), h = s.join("Drinker", 0.5, 14.5);
            a.getInventory().setItemInMainHand(new ItemStack(Material.BREAD));
            b.getInventory().setItemInMainHand(new ItemStack(Material.BOW));
            c.getInventory().setItemInMainHand(new ItemStack(Material.CROSSBOW));
            d.getInventory().setItemInMainHand(new ItemStack(Material.STICK));
            d.getInventory().setItemInOffHand(new ItemStack(Material.SHIELD));
            h.getInventory().setItemInMainHand(new ItemStack(Material.POTION));
            // The use-item packets start eating, drawing the bow, loading the crossbow, drinking,
            // and raising the shield from the off hand.
            for (Player p : List.of(a, b, c, h)) s.receive(p, new WrapperPlayClientUseItem(InteractionHand.MAIN_HAND));
            s.receive(d, new WrapperPlayClientUseItem(InteractionHand.OFF_HAND));
            g.setSneaking(true);
            List<Player> all = List.of(a, b, c, d, e, f, g, h);
            // A still step comes first, then a wait past 250 ms, then two steps of 0.3 blocks on
            // the ground.
            step(s, all, 0, true);
            Thread.sleep(260); // an item use counts after 250 ms
            step(s, all, 0.3, true);
            step(s, all, 0.3, true);
            String variants = "ABCDEFGH";
            for (int i = 0; i < all.size(); i++) {
                assertEquals(1, s.level(all.get(i), "NoSlowDown" + variants.charAt(i)), all.get(i).getName());
            }
        }
    }

    @Test
    void noSlowDownSparesTheAllowedSpeedADisabledVariantFlyingGlidingAndFreshUseOrSneak() throws Exception {
        // NoSlowDownB is off, so Archer's bow draw goes unreported.
        try (TestServer s = TestServer.start(root, "no-slowdown.buffer-threshold", 2.0,
                "no-slowdown-b.enabled", false)) {
            List<String> names = List.of("Eater", "Walker", "Archer", "Flyer", "Glider", "Fresh", "Sneaker");
            List<Player> all = names.stream().map(n -> s.join(n, 0.5, names.indexOf(n) * 2 + 0.5)).toList();
            for (Player p : all) p.getInventory().setItemInMainHand(new ItemStack(Material.BREAD));
            all.get(2).getInventory().setItemInMainHand(new ItemStack(Material.BOW));
            all.get(6).getInventory().setItemInMainHand(new ItemStack(Material.AIR));
            all.get(3).setFlying(true);
            all.get(4).setGliding(true);
            // Only the first five use an item before the wait, and Fresh uses its item after it.
            // Fresh's use is therefore under 250 ms old when it moves.
            for (Player p : all.subList(0, 5)) s.receive(p, new WrapperPlayClientUseItem(InteractionHand.MAIN_HAND));
            step(s, all, 0, true);
            Thread.sleep(260);
            s.receive(all.get(5), new WrapperPlayClientUseItem(InteractionHand.MAIN_HAND));
            all.get(6).setSneaking(true); // min-sneak-ms 300 has not passed
            for (int i = 0; i < 3; i++) { // Walker stays within max-eating-speed 0.2 + speed-tolerance 0.03
                s.host.tick(1);
                for (Player p : all) {
                    Location at = p.getLocation();
                    // Walker steps 0.22, under the 0.23 allowed, and the others step 0.3.
                    s.move(p, at.getX() + (p == all.get(1) ? 0.22 : 0.3), 64, at.getZ(), true);
                }
            }
            // Eater is the control. No other player has a level in A, B or G.
            assertTrue(s.level(all.get(0), "NoSlowDownA") >= 1, "control: eating at full speed");
            for (Player p : all.subList(1, all.size())) {
                for (String v : List.of("A", "B", "G")) assertEquals(0, s.level(p, "NoSlowDown" + v), p.getName() + v);
            }
        }
    }
}
