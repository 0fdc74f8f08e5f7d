/*
 * Exercises the block and combat checks end to end. Each test starts a TestServer in a temporary
 * folder, with config overrides given as key and value pairs, and joins players. It then feeds
 * them client packets through receive and Bukkit events through host.call. Results are read back
 * from the check level, the cancelled flag of the event, console lines, dispatched commands, staff
 * messages or webhook posts. Where a packet qualifies an event, the packet is received first, as
 * place does. Tick-based logic is advanced with host.tick, and checks that measure milliseconds
 * are given real sleeps.
 */
package pl.elrador.duckyanticheat;

import static com.github.retrooper.packetevents.protocol.player.InteractionHand.MAIN_HAND;
import static com.github.retrooper.packetevents.protocol.player.InteractionHand.OFF_HAND;
import static org.bukkit.Material.*;
import static org.junit.jupiter.api.Assertions.*;

import com.github.retrooper.packetevents.protocol.player.*;
import com.github.retrooper.packetevents.protocol.world.BlockFace;
import com.github.retrooper.packetevents.util.*;
import com.github.retrooper.packetevents.wrapper.play.client.*;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.block.*;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.inventory.*;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.WebhookReceiver;

/**
 * Every test runs its own server. The two tests that start a second server resolve subfolders of
 * the temporary root, so the configs and data of the two servers stay apart.
 */
class BlockCombatChecksTest {
    /**
     * JUnit gives each test method a fresh directory here and removes it afterwards;
     * TestServer.start uses it as the server root.
     */
    @TempDir
    Path root;

    /** A click on the top face of (x, y, z). */
    private static WrapperPlayClientPlayerBlockPlacement click(InteractionHand hand, int x, int y, int z, float cursorY) {
        // The cursor offset is measured inside the clicked block, and cursorY 1 puts it on the top
        // edge. The auto-trap test also sends 1.5, which lies beyond the block, as a mismatched
        // packet.
        return new WrapperPlayClientPlayerBlockPlacement(hand, new Vector3i(x, y, z), BlockFace.UP, new Vector3f(0.5f, cursorY, 0.5f), null);
    }

    /** Cobblestone at (x, y, z) against the block below, after the packet if any; true if cancelled. */
    private static boolean place(TestServer s, Player p, int x, int y, int z, WrapperPlayClientPlayerBlockPlacement packet) {
        // With a null packet only the event is fired, so a check that pairs placements with
        // packets sees a placement with nothing to match.
        if (packet != null) s.receive(p, packet);
        // The block is set to cobblestone before the event fires, so a check reading the world
        // during the event already sees the new block.
        Block placed = s.world.getBlockAt(x, y, z);
        placed.setType(COBBLESTONE);
        // The block placed against is the one directly below, which agrees with the UP face used
        // by click; the result is whether any listener cancelled the event.
        return s.host.call(new BlockPlaceEvent(placed, s.world.getBlockAt(x, y - 1, z), new ItemStack(COBBLESTONE), p, EquipmentSlot.HAND)).isCancelled();
    }

    /**
     * Clicks the top of the block below the target with the main hand, so the packet and the event
     * agree on position, face and hand.
     */
    private static boolean clickPlace(TestServer s, Player p, int x, int y, int z) {
        return place(s, p, x, y, z, click(MAIN_HAND, x, y - 1, z, 1f));
    }

    /**
     * Sends only the ATTACK interact packet. The damage event is fired separately through damage,
     * which lets a test move the victim between the two.
     */
    private static void hit(TestServer s, Player attacker, Player victim) {
        s.receive(attacker, new WrapperPlayClientInteractEntity(victim.getEntityId(),
                WrapperPlayClientInteractEntity.InteractAction.ATTACK, MAIN_HAND));
    }

    /**
     * Fires the damage event with no packet of its own; the result tells whether a check cancelled
     * the hit.
     */
    private static boolean damage(TestServer s, Player attacker, Player victim) {
        return s.host.call(new EntityDamageByEntityEvent(attacker, victim, 1.0)).isCancelled();
    }

    /**
     * Moves the player server side with setLocation at ground height 64, with no movement packet,
     * so the client never reports the new spot.
     */
    private static void put(TestServer s, Player p, double x, double z) {
        p.setLocation(new Location(s.world, x, 64, z));
    }

    /**
     * Fires BlockDamageEvent with the main-hand item, then runs between so that a test can pass
     * ticks, sleep, swap tools or abort the dig. It returns whether the following BlockBreakEvent
     * was cancelled. With insta true the damage event is marked as an instant break.
     */
    private static boolean dig(TestServer s, Player p, Block block, boolean insta, Runnable between) {
        s.host.call(new BlockDamageEvent(p, block, p.getInventory().getItemInMainHand(), insta));
        between.run();
        return s.host.call(new BlockBreakEvent(block, p)).isCancelled();
    }

    /**
     * Sends one on-ground movement packet at each player's current spot, so every checker has a
     * reported position before it acts.
     */
    private static void standStill(TestServer s, Player... players) {
        for (Player p : players) s.move(p, p.getLocation().getX(), 64, p.getLocation().getZ(), true);
    }

    /**
     * Counts the console lines containing text; used to count debug lines by their mode.
     */
    private static long lines(TestServer s, String text) {
        return s.host.console.stream().filter(l -> l.contains(text)).count();
    }

    /**
     * An interrupt is rethrown unchecked, so the helper can be called inside lambdas and loops
     * without a throws clause.
     */
    private static void sleep(long millis) {
        try { Thread.sleep(millis); } catch (InterruptedException e) { throw new IllegalStateException(e); }
    }

    @Test
    void reachAFlagsFarPlacingAndBreakingPastItsBuffer() throws Exception {
        try (TestServer s = TestServer.start(root)) {
            Player builder = s.join("Builder", 0.5, 0.5), creative = s.join("Creative", 0.5, -8.5), bypass = s.join("By", -8.5, 0.5);
            creative.setGameMode(GameMode.CREATIVE);
            bypass.permissions.add("duckyac.bypass.reach-a");
            standStill(s, builder, creative, bypass);
            // A tick passes after the standing packets and before any placement is judged.
            s.host.tick(1);

            assertFalse(clickPlace(s, builder, 2, 64, 0));   // 2.2 from the eye
            assertFalse(clickPlace(s, builder, 7, 64, 0));   // 6.7 > 4.8: buffer 1 of 2
            assertEquals(0, s.level(builder, "ReachA"));
            // A START_DIGGING packet for a block seven blocks out along z, followed by its break
            // event, is the second far action. The break is cancelled and the level rises to 1.
            s.receive(builder, new WrapperPlayClientPlayerDigging(DiggingAction.START_DIGGING, new Vector3i(0, 63, 7)));
            assertTrue(s.host.call(new BlockBreakEvent(s.world.getBlockAt(0, 63, 7), builder)).isCancelled());
            assertEquals(1, s.level(builder, "ReachA"));

            // Creative mode and the duckyac.bypass.reach-a permission each exempt a player. Three
            // placements seven blocks away are never cancelled, and the level stays 0.
            for (Player p : List.of(creative, bypass)) {
                for (int i = 0; i < 3; i++) assertFalse(clickPlace(s, p, p.getLocation().getBlockX() + 7, 64, p.getLocation().getBlockZ()));
                assertEquals(0, s.level(p, "ReachA"), p.getName());
            }
        }
    }

    @Test
    void reachBRewindsFallsBackAndPunishesUnlessAlertOnly() throws Exception {
        // The first server punishes, with alert-only false, after two alerts. The second keeps the
        // default alert-only and has max-alerts 1.
        try (TestServer s = TestServer.start(root.resolve("a"), "reach-b.alert-only", false, "reach-b.max-alerts", 2)) {
            // There are three pairs. Attacker and Victim test the rewind, Fair and Other the
            // opposite move, and Fallback and Far a hit with no attack packet. Far stands 4.5
            // blocks from Fallback along x.
            Player attacker = s.join("Attacker", 0.5, 0.5), victim = s.join("Victim", 5.5, 0.5);
            Player fair = s.join("Fair", 0.5, 8.5), other = s.join("Other", 1.5, 8.5);
            Player fallback = s.join("Fallback", -8.5, 0.5), far = s.join("Far", -4.0, 0.5);
            // Only the players that attack send a position. Victims are moved with put, so their
            // spot changes only on the server.
            standStill(s, attacker, fair, fallback);
            for (int i = 1; i <= 5; i++) {
                // Each round puts the victims back on their starting spot before the tick, so the
                // tick records them there.
                put(s, victim, 5.5, 0.5);
                put(s, other, 1.5, 8.5);
                s.host.tick(1);
                // Far (4.7 > 3.4) when the tick saw it, close at the damage: the rewind decides.
                hit(s, attacker, victim);
                put(s, victim, 1.5, 0.5);
                // The first three far hits pass. The fourth and fifth are cancelled.
                assertEquals(i >= 4, damage(s, attacker, victim), "attack " + i);
                // Close when the tick saw it, far at the damage: within reach.
                hit(s, fair, other);
                put(s, other, 6.5, 8.5);
                assertFalse(damage(s, fair, other));
                // No attack packet: the damage event alone (4.2 > 3.55).
                assertEquals(i >= 4, damage(s, fallback, far), "fallback " + i);
                // After round four, Attacker and Fallback each hold one report and Fair none.
                if (i == 4) assertEquals(List.of(1, 0, 1), List.of(s.level(attacker, "ReachB"), s.level(fair, "ReachB"), s.level(fallback, "ReachB")));
            }
            // The second report reaches max-alerts: command run, levels cleared.
            assertEquals(List.of("kick Attacker ReachB", "kick Fallback ReachB"), s.host.dispatched);
            // Punishment clears the level of the punished check, so Attacker is back at 0.
            assertEquals(0, s.level(attacker, "ReachB"));
        }
        try (TestServer s = TestServer.start(root.resolve("b"), "reach-b.max-alerts", 1)) {
            Player attacker = s.join("Attacker", 0.5, 0.5), victim = s.join("Victim", 5.5, 0.5);
            standStill(s, attacker);
            // The victim is never moved here and stays five blocks away, so every hit is far and
            // the fourth is the first one cancelled.
            for (int i = 1; i <= 4; i++) {
                s.host.tick(1);
                hit(s, attacker, victim);
                assertEquals(i == 4, damage(s, attacker, victim));
            }
            assertEquals(1, s.level(attacker, "ReachB"));
            assertTrue(s.host.dispatched.isEmpty(), "alert-only holds back the command");
            // After the victim quits, one tick is enough for the attacker's stored history of that
            // entity id to come back empty.
            s.host.quit(victim);
            s.host.tick(1);
            assertEquals(List.of(), s.plugin.getPlayerDataManager().get(attacker).entityHistory(victim.getEntityId()), "gone, forgotten");
        }
    }

    @Test
    void fastPlaceBFlagsRateAndSteadyRhythm() throws Exception {
        // max-per-second 3 limits the count of placements. min-samples, min-avg-gap and
        // min-std-dev judge how even the gaps between them are.
        try (TestServer s = TestServer.start(root, "fastplace-b.max-per-second", 3, "fastplace-b.min-samples", 3,
                "fastplace-b.min-avg-gap", 10.0, "fastplace-b.min-std-dev", 20.0)) {
            Player human = s.join("Human", 0.5, 0.5), robot = s.join("Robot", 0.5, 8.5);
            long[] humanGaps = {0, 10, 90, 0};   // the fourth within a second is one too many
            for (int i = 0; i < 4; i++) {
                sleep(humanGaps[i]);
                // Human places along z 0 to 3 and Robot along z 8 to 10 at x 2, so no two
                // placements share a block.
                assertEquals(i == 3, place(s, human, 2, 64, i, null), "human " + i);
            }
            for (int i = 0; i < 3; i++) {   // a steady 40 ms rhythm
                sleep(i == 0 ? 0 : 40);
                // Robot's two 40 ms gaps have no spread and are flagged on its third placement.
                // Human's gaps of 10 and 90 ms differ widely, so Human is caught only by the
                // count.
                assertEquals(i == 2, place(s, robot, 2, 64, 8 + i, null), "robot " + i);
            }
            assertEquals(List.of(1, 1), List.of(s.level(human, "FastPlaceB"), s.level(robot, "FastPlaceB")));
        }
    }

    @Test
    void autoTrapBFlagsPatternsAndMismatchedPackets() throws Exception {
        // FastPlaceB and ReachA are switched off, so these rapid placements are judged by
        // AutoTrapB alone. Debug with no throttle writes a console line for every detection, and
        // those lines are counted by mode.
        try (TestServer s = TestServer.start(root, "fastplace-b.enabled", false, "reach-a.enabled", false,
                "auto-trap-b.debug", true, "auto-trap-b.debug-throttle-ms", 0,
                "auto-trap-b.spoof-alert-threshold", 2, "auto-trap-b.packet-match-window-ms", 60)) {
            // Target stands at the origin, Second at (8.5, 8.5) and Third at (-7.5, -7.5). The
            // builder stands 3 blocks from Target and places round each of them.
            Player builder = s.join("Builder", 0.5, -2.5);
            s.join("Target", 0.5, 0.5);
            s.join("Second", 8.5, 8.5);
            s.join("Third", -7.5, -7.5);
            // Round the target: four sides with nothing above, then a block above.
            int[][] trap = {{1, 0, 0}, {-1, 0, 0}, {0, 0, 1}, {0, 0, -1}, {1, 0, 1}, {1, 1, 0}};
            // The first five placements pass, including the diagonal at (1, 64, 1). The sixth, at
            // y 65 once all four sides are closed, is cancelled.
            for (int i = 0; i < 6; i++) assertEquals(i == 5, clickPlace(s, builder, trap[i][0], 64 + trap[i][1], trap[i][2]), "trap " + i);
            // Round the second: three sides and a block above, then the fourth side.
            int[] order = {0, 1, 2, 4, 5, 3};
            // The same six offsets are placed in a different order: three sides, the diagonal, the
            // block at y 65, and the fourth side last. Only that closing side is cancelled.
            for (int i = 0; i < 6; i++) {
                int[] o = trap[order[i]];
                assertEquals(i == 5, clickPlace(s, builder, 8 + o[0], 64 + o[1], 8 + o[2]), "sides " + i);
            }
            assertEquals(2, s.level(builder, "AutoTrapB"));
            assertEquals(2, lines(s, "mode=Pattern"));

            // Round the third: two matching placements, then one with no packet or one that does not match.
            List<WrapperPlayClientPlayerBlockPlacement> faults = Arrays.asList(null, click(MAIN_HAND, -7, 63, -8, 1f),
                    click(MAIN_HAND, 5, 63, 5, 1f), click(OFF_HAND, -7, 63, -8, 1f), click(MAIN_HAND, -7, 63, -8, 1.5f));
            // Five rounds each place two sides round Third and then the block at (-7, 64, -8) with
            // one fault. The faults are no packet, a stale packet, a packet for another block, the
            // off hand, and a cursor at 1.5.
            for (int i = 0; i < faults.size(); i++) {
                assertFalse(clickPlace(s, builder, -9, 64, -8));
                assertFalse(clickPlace(s, builder, -8, 64, -7));
                // The matching packet arrives and then 100 ms pass, beyond the 60 ms window, so
                // the placement itself goes with no fresh packet.
                if (i == 1) {   // a matching packet older than packet-match-window-ms
                    s.receive(builder, faults.get(i));
                    Thread.sleep(100);
                }
                // Each faulty third placement is cancelled and adds one level, so the level climbs
                // from 3 to 7.
                assertTrue(place(s, builder, -7, 64, -8, i == 1 ? null : faults.get(i)), "fault " + i);
                assertEquals(3 + i, s.level(builder, "AutoTrapB"));
            }
            // One PacketSpoof line is written for each of the five faults.
            assertEquals(5, lines(s, "mode=PacketSpoof"));
            // Redstone dust is placed with its own item, which is no fault.
            assertFalse(clickPlace(s, builder, -9, 64, -8));
            assertFalse(clickPlace(s, builder, -8, 64, -7));
            // The event carries the REDSTONE item while the block becomes REDSTONE_WIRE. With a
            // correct main-hand click before it, the placement is not cancelled.
            s.receive(builder, click(MAIN_HAND, -7, 63, -8, 1f));
            Block dust = s.world.getBlockAt(-7, 64, -8);
            dust.setType(REDSTONE_WIRE);
            assertFalse(s.host.call(new BlockPlaceEvent(dust, s.world.getBlockAt(-7, 63, -8), new ItemStack(REDSTONE), builder, EquipmentSlot.HAND)).isCancelled());

            // A trap with no packets where nobody is within max-target-distance.
            for (int[] o : trap) assertFalse(place(s, builder, 8 + o[0], 64 + o[1], -8 + o[2], null));
            // The level is still 7 from the faults; the ring round (8, -8) added nothing.
            assertEquals(7, s.level(builder, "AutoTrapB"));
        }
    }

    @Test
    void fastBreakAFlagsBreakingTooSoon() throws Exception {
        // tick-tolerance 0 and millis-tolerance 250 let a break pass once either enough ticks or
        // enough milliseconds have passed. Against 300 ms, an 80 ms sleep with no ticks already
        // passes.
        try (TestServer s = TestServer.start(root, "fast-break-a.tick-tolerance", 0, "fast-break-a.millis-tolerance", 250)) {
            Player miner = s.join("Miner", 0.5, 0.5);
            miner.getInventory().setItemInMainHand(new ItemStack(DIAMOND_PICKAXE));
            Block stone = s.world.getBlockAt(1, 63, 0);
            Runnable none = () -> { };   // diamond pickaxe on stone: 6 ticks, 300 ms
            // With nothing between damage and break, no ticks and almost no time pass, so the
            // break is cancelled.
            assertTrue(dig(s, miner, stone, false, none));
            assertFalse(dig(s, miner, stone, false, () -> s.host.tick(6)), "enough ticks");
            assertFalse(dig(s, miner, stone, false, () -> sleep(80)), "enough milliseconds");
            assertFalse(dig(s, miner, stone, true, none), "insta-break");
            // Swapping the held tool between damage and break lets the break through unflagged.
            assertFalse(dig(s, miner, stone, false, () -> miner.getInventory().setItemInMainHand(new ItemStack(IRON_PICKAXE))), "tool change");
            assertFalse(dig(s, miner, stone, false, () -> s.host.call(new BlockDamageAbortEvent(miner, stone))), "aborted");
            miner.setGameMode(GameMode.CREATIVE);
            assertFalse(dig(s, miner, stone, false, none), "creative");
            // Only the first, unaided break raised the level.
            assertEquals(1, s.level(miner, "FastBreakA"));
        }
    }

    @Test
    void fastEatAAlertsPunishesAndDecays() throws Exception {
        // alert-vl 2 keeps the first violation quiet and max-alerts 3 punishes on the third alert.
        // vl-decay-seconds 1 works at 20 ticks per step, and the Discord webhook is pointed at the
        // local receiver.
        try (WebhookReceiver hook = new WebhookReceiver();
             TestServer s = TestServer.start(root, "fast-eat-a.min-ticks", 2, "fast-eat-a.min-millis", 30,
                     "fast-eat-a.alert-vl", 2, "fast-eat-a.max-alerts", 3, "fast-eat-a.vl-decay-seconds", 1,
                     "discord.enabled", true, "discord.webhook-url", hook.url())) {
            Player eater = s.join("Eater", 0.5, 0.5), staff = s.join("Staff", 8.5, 8.5);
            staff.permissions.add("duckyac.alerts");
            eater.getInventory().setItemInMainHand(new ItemStack(BREAD));
            // use is the client's use-item packet that starts a meal, and eat is the consume event
            // that ends it. Each pair is one meal.
            Runnable use = () -> s.receive(eater, new WrapperPlayClientUseItem(MAIN_HAND));
            Runnable eat = () -> s.host.call(new PlayerItemConsumeEvent(eater, new ItemStack(BREAD)));

            use.run(); s.host.tick(3); sleep(40); eat.run(); // normal pace
            use.run(); sleep(40); eat.run(); // too few ticks: vl 1, under alert-vl
            use.run(); s.host.tick(3); eat.run(); // too few millis: vl 2
            s.host.tick(20); // one decay: vl 1
            use.run(); eat.run(); // vl 2
            use.run(); eat.run(); // vl 3: punished, back to 0
            use.run(); eat.run(); // vl 1

            // Alerts go out at vl 2, 2 and 3. The two violations at vl 1, first and last, stay
            // under alert-vl.
            assertEquals(List.of("vl=2", "vl=2", "vl=3"), s.host.console.stream().filter(l -> l.contains("Eater failed FastEatA"))
                    .map(l -> l.substring(l.lastIndexOf("vl="))).toList());
            // Each alert reaches the player holding duckyac.alerts, and nothing is sent to the
            // eater.
            assertEquals(3, staff.messages.stream().filter(m -> m.contains("FastEatA")).count());
            assertTrue(eater.messages.isEmpty());
            assertEquals(List.of("kick Eater FastEatA"), s.host.dispatched);
            // Webhook posts arrive asynchronously, so the test waits up to five seconds for four
            // posts.
            for (int i = 0; i < 250 && hook.posts.size() < 4; i++) Thread.sleep(20);
            assertEquals(3, hook.posts.stream().filter(p -> p.contains("failed **FastEatA**")).count());
            // The post with the punishment shows the kick command with the player's name in place
            // of %player%.
            assertTrue(hook.posts.stream().anyMatch(p -> p.contains("`kick Eater FastEatA`")), "%player% filled");
        }
    }
}
