/*
 * Turns violation reports and punishment commands into Discord messages and posts each one as a
 * JSON body with a content field. send reads discord.enabled and discord.webhook-url from the live
 * plugin config on every call, so a config reload switches the hook on or off without a new
 * instance. The request runs asynchronously, and its result reaches only the log.
 */
package pl.elrador.duckyanticheat.utils;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import pl.elrador.duckyanticheat.Main;

/**
 * Posts alerts and punishments to a Discord webhook off the main thread; a failure is only logged.
 */
public final class DiscordHook {

    private final Main plugin;
    /**
     * One client is built with the hook and reused for every request.
     */
    private final HttpClient client = HttpClient.newHttpClient();

    public DiscordHook(Main plugin) {
        this.plugin = plugin;
    }

    public void sendViolationAlert(String playerName, String checkType, int violationLevel) {
        send("**" + playerName + "** failed **" + checkType + "** (VL " + violationLevel + ")");
    }

    public void sendPunishmentCommand(String playerName, String command) {
        // Fills %player% the same way ViolationAlerts.executePunishment does, so the message shows
        // the command as it is dispatched.
        send("Punishment for **" + playerName + "**: `" + command.replace("%player%", playerName) + "`");
    }

    private void send(String content) {
        // A missing discord.enabled key counts as off, so nothing is sent until the key is set to
        // true.
        if (!plugin.getConfig().getBoolean("discord.enabled", false)) {
            return;
        }

        String url = plugin.getConfig().getString("discord.webhook-url", "");
        try {
            // URI.create throws IllegalArgumentException for a malformed URL, and newBuilder
            // throws it for a scheme other than http or https; the catch below turns both into a
            // log line.
            HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString("{\"content\": \"" + escape(content) + "\"}"))
                    .build();
            // sendAsync returns at once, so the calling thread, which may be the server thread,
            // never waits on the network; whenComplete runs later on whichever thread completes
            // the request.
            client.sendAsync(request, HttpResponse.BodyHandlers.discarding())
                    .whenComplete((response, error) -> {
                        if (error != null) {
                            plugin.getLogger().warning("[DuckyAC] Discord webhook failed: " + error.getMessage());
                        } else if (response.statusCode() >= 300) {
                            plugin.getLogger().warning("[DuckyAC] Discord webhook answered " + response.statusCode());
                        }
                    });
        } catch (IllegalArgumentException e) {
            plugin.getLogger().warning("[DuckyAC] Discord webhook URL is invalid: " + url);
        }
    }

    private static String escape(String text) {
        StringBuilder builder = new StringBuilder();
        for (char character : text.toCharArray()) {
            switch (character) {
                case '"' -> builder.append("\\\"");
                case '\\' -> builder.append("\\\\");
                case '\n' -> builder.append("\\n");
                default -> {
                    if (character < 0x20) {
                        builder.append(String.format("\\u%04x", (int) character));
                    } else {
                        builder.append(character);
                    }
                }
            }
        }
        return builder.toString();
    }
}
