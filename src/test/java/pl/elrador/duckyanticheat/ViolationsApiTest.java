/*
 * Drives the public API end to end against a running plug-in, with a fresh TestServer per test in
 * its own temporary folder. Some tests call the API directly (reports, punishments, queries,
 * external checks); others send packets the way a client would, where a look with pitch 95 raises
 * BadPacketsA. OtherPlugin records the API's Bukkit events as strings so order and content can be
 * asserted together, and WebhookReceiver collects the Discord posts. Mid-test config changes go
 * through writeConfig followed by the duckyac-debug reload console command.
 */
package pl.elrador.duckyanticheat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPlayerFlying;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pl.elrador.duckyanticheat.api.CheckCategory;
import pl.elrador.duckyanticheat.api.CheckInfo;
import pl.elrador.duckyanticheat.api.DuckyAntiCheatAPI;
import pl.elrador.duckyanticheat.api.event.DuckyPunishmentEvent;
import pl.elrador.duckyanticheat.api.event.DuckyViolationEvent;
import standin.WebhookReceiver;

class ViolationsApiTest {
    @TempDir
    Path root;

    /** Another plug-in listening to the API's events. */
    public static final class OtherPlugin extends JavaPlugin implements Listener {
        /**
         * Thread-safe list, so it stays consistent even if an event arrives on another thread
         * while the test reads it.
         */
        final List<String> seen = new CopyOnWriteArrayList<>();

        @EventHandler
        public void onViolation(DuckyViolationEvent event) {
            // Records the level carried by the event, the running total: reports of 1 and then 2
            // show up as levels 1 and 3.
            seen.add("violation " + event.getPlayerName() + " " + event.getCheckId() + " " + event.getViolationLevel());
        }

        @EventHandler
        public void onPunishment(DuckyPunishmentEvent event) {
            seen.add("punishment " + event.getCheckId() + " " + event.getCommand());
        }
    }

    /**
     * Registers the listener with the host's plugin manager, using the same object as its owning
     * plugin, without loading it through plugin.yml; only events fired after this call are seen.
     */
    private static OtherPlugin listen(TestServer server) {
        OtherPlugin other = new OtherPlugin();
        server.host.pluginManager.registerEvents(other, other);
        return other;
    }

    @Test
    void reportAlertsStaffAndConsoleAndFiresTheEvent() throws Exception {
        try (TestServer server = TestServer.start(root)) {
            OtherPlugin other = listen(server);
            Player cheater = server.join("Cheater", 0.5, 0.5);
            Player staff = server.join("Staff", 3.5, 0.5);
            Player bystander = server.join("Bystander", 6.5, 0.5);
            staff.permissions.add("duckyac.alerts");

            // Two spellings of one check ("Reach A", "reach-a") add to the same level, and the
            // alert shows it as ReachA; the return is the new level, 1 and then 1+2=3.
            assertEquals(1, server.api().reportViolation(cheater, "Reach A"));
            assertEquals(3, server.api().reportViolation(cheater, "reach-a", 2));

            // Only the holder of duckyac.alerts gets the alert, and its latest message carries the
            // latest level, 3.
            assertTrue(staff.messages.getLast().contains("ReachA") && staff.messages.getLast().contains("Cheater")
                    && staff.messages.getLast().contains("vl=3"), staff.messages.toString());
            assertTrue(bystander.messages.isEmpty());
            assertTrue(server.host.console.contains("[DuckyAC] Cheater failed ReachA vl=3"));
            // Each report fires its own event, so both levels appear, not just the final one.
            assertEquals(List.of("violation Cheater ReachA 1", "violation Cheater ReachA 3"), other.seen);
        }
    }

    @Test
    void levelStartsAgainAfterTheAlertTimeout() throws Exception {
        // With a 1 s timeout the level counts 1, 2, then after 1.1 s without a report starts again
        // at 1 instead of reaching 3.
        try (TestServer server = TestServer.start(root, "alert-timeout-seconds", 1)) {
            Player cheater = server.join("Cheater", 0.5, 0.5);
            server.api().reportViolation(cheater, "ReachB");
            assertEquals(2, server.api().reportViolation(cheater, "ReachB"));
            Thread.sleep(1100);
            assertEquals(1, server.api().reportViolation(cheater, "ReachB"));
            assertEquals(1, server.api().getAlertTimeoutSeconds());
        }
    }

    @Test
    void punishmentRunsTheConsoleCommandAndFiresTheEvent() throws Exception {
        // The configured command has %player%, which becomes the player's name when dispatched.
        try (TestServer server = TestServer.start(root, "reach-a.command", "ban %player% reach")) {
            OtherPlugin other = listen(server);
            Player cheater = server.join("Cheater", 0.5, 0.5);
            DuckyAntiCheatAPI api = server.api();

            // punish returns true only when a command runs: the configured one, or one passed in
            // for a spaced name like "Timer C"; a blank command, an unknown check and a check with
            // no command give false.
            assertTrue(api.punish(cheater, "ReachA"));
            assertTrue(api.punish(cheater, "Timer C", "kick %player% timer"));
            assertFalse(api.punish(cheater, "ReachA", "  "));
            assertFalse(api.punish(cheater, "NoSuchCheck", "kick %player%"));
            assertFalse(api.punish(cheater, "FlyA"), "no command configured");

            // host.dispatched lists console commands in order, so the three false calls above
            // dispatched nothing.
            assertEquals(List.of("ban Cheater reach", "kick Cheater timer"), server.host.dispatched);
            assertEquals(List.of("punishment ReachA ban Cheater reach", "punishment TimerC kick Cheater timer"), other.seen);
        }
    }

    @Test
    void discordReceivesAlertsAndPunishmentsOnlyWhenEnabled() throws Exception {
        // badpackets-a gets max-alerts 1 and a kick command, so one flagged look yields two posts,
        // an alert and the kick, which the wait below counts on.
        try (WebhookReceiver discord = new WebhookReceiver();
             TestServer server = TestServer.start(root, "discord.enabled", true, "discord.webhook-url", discord.url(),
                     "badpackets-a.max-alerts", 1, "badpackets-a.command", "kick %player% \"bad\"")) {
            Player cheater = server.join("Cheater", 0.5, 0.5);
            server.look(cheater, 0f, 95f);
            waitFor(() -> discord.posts.size() >= 2);
            assertTrue(discord.posts.stream().anyMatch(p -> p.startsWith("{\"content\": ") && p.contains("BadPacketsA")
                    && p.contains("Cheater")), discord.posts.toString());
            // The quotes of the command arrive escaped as \" inside the JSON body.
            assertTrue(discord.posts.stream().anyMatch(p -> p.contains("kick Cheater \\\"bad\\\"")), discord.posts.toString());

            // The URL is repeated because writeConfig starts from the bundled config; only enabled
            // changes.
            server.writeConfig("discord.enabled", false, "discord.webhook-url", discord.url());
            server.host.dispatch(server.host.consoleSender, "duckyac-debug reload");
            int before = discord.posts.size();
            server.api().reportViolation(cheater, "ReachA");
            // Nothing should arrive, so a fixed 200 ms pause stands in for waiting; the count must
            // be unchanged.
            Thread.sleep(200);
            assertEquals(before, discord.posts.size());
        }
    }

    @Test
    void unreachableWebhookIsLoggedAndTheCheckGoesOn() throws Exception {
        // Port 1 on localhost normally refuses connections, so each post fails; the report still
        // returns 1, the packet check still flags, and the failure only shows up in the console.
        try (TestServer server = TestServer.start(root, "discord.enabled", true,
                "discord.webhook-url", "http://127.0.0.1:1/webhook")) {
            Player cheater = server.join("Cheater", 0.5, 0.5);
            assertEquals(1, server.api().reportViolation(cheater, "ReachA"));
            server.look(cheater, 0f, 95f);
            assertEquals(1, server.level(cheater, "BadPacketsA"));
            waitFor(() -> server.host.console.stream().anyMatch(line -> line.contains("Discord webhook failed")));
        }
    }

    @Test
    void catalogueAndAliases() throws Exception {
        try (TestServer server = TestServer.start(root, "fastplace-b.enabled", false)) {
            DuckyAntiCheatAPI api = server.api();
            // 34 built-in checks; FastPlaceB disabled in config is still in getChecks but missing
            // from the 33 enabled ones.
            assertEquals(34, api.getChecks().size());
            assertEquals(api.getCheckCount(), api.getCheckIds().size());
            // The filter keeps ids starting with NoSlow that sort below NoSlowDownC, and toList
            // keeps stream order, so this also fixes A before B in the MOVEMENT listing.
            assertEquals(List.of("NoSlowDownA", "NoSlowDownB"), api.getChecks(CheckCategory.MOVEMENT).stream()
                    .map(CheckInfo::getId).filter(id -> id.compareTo("NoSlowDownC") < 0 && id.startsWith("NoSlow")).toList());
            assertEquals(List.of("FastPlaceB"), api.getDisabledChecks().stream().map(CheckInfo::getId).toList());
            assertEquals(33, api.getEnabledChecks().size());
            assertEquals(6, api.getChecksByCategory().get(CheckCategory.PLACE).size());
            // Spaces, hyphens, underscores and case are all ignored when resolving an alias.
            for (String alias : List.of("Reach A", "ReachA", "reach-a", "REACH_A")) {
                assertEquals("ReachA", api.resolveCheckId(alias).orElseThrow(), alias);
            }
            // An unknown name resolves to empty, and isKnownCheck(null) answers false rather than
            // throwing.
            assertTrue(api.resolveCheckId("Reach C").isEmpty());
            assertFalse(api.isKnownCheck(null));
        }
    }

    @Test
    void settingsComeFromConfigWithDefaultsForMissingOrUnparsableValues() throws Exception {
        // base-range is set to the text "far", which cannot parse as a double, so getCheckDouble
        // returns the caller's fallback 9.0; tolerance and command keep their bundled values.
        try (TestServer server = TestServer.start(root, "reach-a.base-range", "far", "reach-a.debug", true,
                "reach-a.max-alerts", 3)) {
            DuckyAntiCheatAPI api = server.api();
            Map<String, Object> settings = api.getCheckSettings("reach-a");
            assertEquals(3, settings.get("max-alerts"));
            assertEquals(0.3, api.getCheckDouble("ReachA", "tolerance", 9.0));
            assertEquals(9.0, api.getCheckDouble("ReachA", "base-range", 9.0));
            assertEquals(7, api.getCheckInt("ReachA", "missing", 7));
            assertEquals(3L, api.getCheckLong("ReachA", "max-alerts", 0L));
            assertEquals("kick %player% ReachA", api.getCheckString("ReachA", "command", ""));
            assertTrue(api.getCheckBoolean("ReachA", "debug", false));
            assertTrue(api.isCheckDebugEnabled("ReachA"));
            assertEquals(3, api.getMaxAlerts("ReachA"));
            assertTrue(api.shouldCheckCancelEvent("ReachA"));
            assertTrue(api.getCheckSetting("ReachA", "missing").isEmpty());
            assertTrue(api.getCheckSettings("NoSuchCheck").isEmpty());
        }
    }

    @Test
    void isCheckEnabledFollowsConfigAfterReload() throws Exception {
        try (TestServer server = TestServer.start(root)) {
            assertTrue(server.api().isCheckEnabled("TimerC"));
            server.writeConfig("timer-c.enabled", false);
            // The file on disk changed, but the API answers from the loaded config until the
            // reload command runs.
            assertTrue(server.api().isCheckEnabled("TimerC"), "unchanged until reloaded");
            server.host.dispatch(server.host.consoleSender, "duckyac-debug reload");
            assertFalse(server.api().isCheckEnabled("TimerC"));
        }
    }

    @Test
    void violationQueriesReportsAndClears() throws Exception {
        try (TestServer server = TestServer.start(root)) {
            DuckyAntiCheatAPI api = server.api();
            Player alice = server.join("Alice", 0.5, 0.5);
            Player bob = server.join("Bob", 3.5, 0.5);

            // An unknown check and an amount of 0 both return 0 and record nothing.
            assertEquals(0, api.reportViolation(alice, "NoSuchCheck"));
            assertEquals(0, api.reportViolation(alice, "ReachA", 0));
            assertFalse(api.hasViolations(alice));
            api.reportViolation(alice, "ReachA", 2);
            api.reportViolation(alice, "TimerC", 5);
            api.reportViolation(bob, "FastBreakA", 3);

            assertEquals(2, api.getViolationLevel("Alice", "reach-a"));
            assertEquals(2, api.getViolationLevel("ALICE", "ReachA"), "names ignore case");
            assertTrue(api.getLastViolationTimeMillis(alice, "ReachA") > 0);
            assertEquals(Map.of("ReachA", 2, "TimerC", 5), api.getViolations(alice));
            // One entry per player with violations, Alice and Bob.
            assertEquals(2, api.getAllViolations().size());
            // Alice's total is ReachA 2 + TimerC 5 = 7.
            assertEquals(7, api.getTotalViolationLevel(alice));
            assertEquals("TimerC", api.getHighestViolation(alice).orElseThrow().getCheckId());
            // Across all players TimerC 5 beats FastBreakA 3 and ReachA 2; the top two drop
            // ReachA, and the snapshot holds one entry per player-check pair, 3.
            assertEquals("TimerC", api.getHighestViolation().orElseThrow().getCheckId());
            assertEquals(List.of("TimerC", "FastBreakA"), api.getTopViolations(2).stream().map(v -> v.getCheckId()).toList());
            assertEquals(3, api.getViolationSnapshot().size());
            assertEquals(2, api.getPlayerProfile("Alice").getViolationLevel("ReachA"));

            // Clearing also accepts a lower-case player name and a spaced check name.
            api.clearViolation("alice", "Timer C");
            assertEquals(Map.of("ReachA", 2), api.getViolations(alice));
            api.clearViolations(alice);
            assertFalse(api.hasViolations(alice));
            api.clearAllViolations();
            assertTrue(api.getViolationSnapshot().isEmpty());
        }
    }

    @Test
    void externalChecksRegisterWithoutAliasCollisions() throws Exception {
        try (TestServer server = TestServer.start(root)) {
            DuckyAntiCheatAPI api = server.api();
            // The config path given here becomes an extra alias, and "speed-x" resolves as well.
            assertTrue(api.registerExternalCheck("SpeedX", "Speed X", CheckCategory.MOVEMENT, "speed-x-settings"));
            assertEquals("SpeedX", api.resolveCheckId("speed-x-settings").orElseThrow());
            assertEquals("speed-x-settings", api.getCheck("SpeedX").orElseThrow().getConfigPath());
            assertTrue(api.isExternalCheck("speed-x"));
            assertEquals(35, api.getCheckCount());
            // Registration fails when the display name or id collides with an existing alias,
            // built-in or external, or when the id is blank.
            assertFalse(api.registerExternalCheck("ReachA2", "Reach A", null, ""), "built-in alias");
            assertFalse(api.registerExternalCheck("Speed_X", "Other", null, ""), "existing alias");
            assertFalse(api.registerExternalCheck(" ", "Blank", null, ""));

            Player alice = server.join("Alice", 0.5, 0.5);
            assertEquals(1, api.reportViolation(alice, "Speed X"));
            // Unregistering ignores case, fails once the check is gone, and never removes a
            // built-in check.
            assertTrue(api.unregisterExternalCheck("SPEEDX"));
            assertFalse(api.unregisterExternalCheck("SpeedX"));
            assertFalse(api.unregisterExternalCheck("ReachA"), "built-in checks stay");
        }
    }

    @Test
    void bypassPermissionsAndTheTpsGateSkipChecks() throws Exception {
        try (TestServer server = TestServer.start(root, "timer-c.min-tps", 25.0)) {
            Player all = server.join("All", 0.5, 0.5);
            Player one = server.join("One", 3.5, 0.5);
            Player plain = server.join("Plain", 6.5, 0.5);
            all.permissions.add("duckyac.bypass");
            one.permissions.add("duckyac.bypass.badpackets-a");
            for (Player player : List.of(all, one, plain)) server.look(player, 0f, 95f);

            // duckyac.bypass skips all checks and makes hasBypass true;
            // duckyac.bypass.badpackets-a only skips that check, so One stays at 0 while hasBypass
            // is false.
            assertTrue(server.api().hasBypass(all));
            assertFalse(server.api().hasBypass(one));
            assertEquals(0, server.level(all, "BadPacketsA"));
            assertEquals(0, server.level(one, "BadPacketsA"));
            assertEquals(1, server.level(plain, "BadPacketsA"));

            // TimerC asks for 25 TPS, more than a server runs: it stays silent while the global gate is open.
            server.writeConfig("timer-c.min-tps", 25.0, "timer-c.grace-ms", 0);
            server.host.dispatch(server.host.consoleSender, "duckyac-debug reload");
            // Thirty position packets sent back to back, 0.01 block apart, with no grace period.
            for (int i = 0; i < 30; i++) server.move(plain, 0.5, 64, 0.5 + i * 0.01, true);
            assertEquals(0, server.level(plain, "TimerC"));
            // Only grace-ms is written, so timer-c.min-tps goes back to the bundled value and the
            // same burst now raises TimerC.
            server.writeConfig("timer-c.grace-ms", 0);
            server.host.dispatch(server.host.consoleSender, "duckyac-debug reload");
            for (int i = 0; i < 30; i++) server.move(plain, 0.5, 64, 0.5 + i * 0.01, true);
            assertTrue(server.level(plain, "TimerC") > 0);
        }
    }

    /**
     * Polls up to 100 times 50 ms apart, about 5 s, then checks once more so a late success still
     * passes and a timeout fails with the message.
     */
    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue(condition.getAsBoolean(), "condition not met in time");
    }
}
