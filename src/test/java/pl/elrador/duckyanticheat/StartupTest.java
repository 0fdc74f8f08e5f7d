/*
 * Boots the plug-in in a Host rooted at a JUnit temporary folder and checks its whole lifecycle:
 * load writes the default config.yml into the plug-in's data folder, the provider then hands out
 * an API reporting 34 checks and ready, and after stop the provider no longer has one.
 */
package pl.elrador.duckyanticheat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pl.elrador.duckyanticheat.api.DuckyAntiCheatProvider;
import standin.Host;

class StartupTest {
    @TempDir
    Path root;

    @Test
    void enablesThroughPluginYmlAndRegistersTheApiUntilDisabled() throws Exception {
        Host host = Host.start(root.toFile());
        host.createWorld("world");
        host.load();

        assertTrue(Files.exists(root.resolve("plugins/DuckyAntiCheat/config.yml")));
        // 34 is the built-in catalogue size, also asserted in
        // ViolationsApiTest.catalogueAndAliases, so adding a built-in check means updating both.
        assertEquals(34, DuckyAntiCheatProvider.require().getCheckCount());
        assertTrue(DuckyAntiCheatProvider.require().isApiReady());

        host.stop();
        assertFalse(DuckyAntiCheatProvider.isAvailable());
    }
}
