/*
 * Checks the confirmation step for risky live actions. A risky pg load or unload only prints its
 * reasons and waits, and pg yes then runs it once. A pending action belongs to the sender who
 * asked and expires after safety.confirm-timeout-seconds. Every test starts Base and Addon, which
 * requires Base.
 */
package we.rt.plugload.safety;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;


import org.junit.jupiter.api.Test;

import we.rt.plugload.StandInServerTest;
import we.rt.plugload.TestServer;

class RiskyActionTest extends StandInServerTest {
    private void start(String safety) throws Exception {
        // The safety argument is appended as indented keys under safety:.
        test = new TestServer(folder, "update-checker:\n  enabled: false\nsafety:\n" + safety);
        test.addPlugin("Base", "", "", 0);
        test.addPlugin("Addon", "depend: [Base]\n", "", 0);
        test.start();
    }

    @Test
    void aRiskyLoadWaitsForYesAndYesRunsItOnce() throws Exception {
        start("  confirm-timeout-seconds: 30\n");
        // The Lib ending alone makes this load risky, since the plugin has no dependencies and no
        // padding.
        test.addPlugin("ChatLib", "", "", 0);

        String prompt = test.run("pg load ChatLib");

        assertTrue(prompt.contains("Risky live action pending\nAction: load ChatLib"), prompt);
        assertTrue(prompt.contains("! The plugin name looks like a core, API, hook, or library plugin."), prompt);
        // Nothing is loaded before the confirmation.
        assertNull(test.plugin("ChatLib"));
        assertTrue(test.run("pg yes").contains("ChatLib was loaded."));
        assertTrue(test.plugin("ChatLib").isEnabled());
        // The first yes used up the pending action.
        assertTrue(test.run("pg yes").contains("There is no pending PlugLoad action to confirm."));
    }

    @Test
    void declaredDependenciesDependentsAndLargeJarsAreReasons() throws Exception {
        start("  large-plugin-size-threshold-mb: 1\n");
        test.addPlugin("Extra", "depend: [Base]\nsoftdepend: [Addon]\n", "", 0);
        // 1,048,576 random bytes barely compress, so this jar ends at or above the 1 MB threshold
        // set for this test.
        test.addPlugin("Heavy", "", "", 1024 * 1024);

        String load = test.run("pg load Extra");
        String unload = test.run("pg unload Base");
        String heavy = test.run("pg load Heavy");

        assertTrue(load.contains("! The plugin declares required dependencies: Base."), load);
        assertTrue(load.contains("! The plugin declares soft dependencies: Addon."), load);
        // Unloading Base is risky because the loaded Addon requires it.
        assertTrue(unload.contains("! Addon depends on Base."), unload);
        assertTrue(heavy.contains("! The plugin jar is large (1 MB)."), heavy);
        // Each action only prompted, and with no yes given Base stays enabled.
        assertTrue(test.plugin("Base").isEnabled());
    }

    @Test
    void aConfirmationBelongsToItsSenderAndExpires() throws Exception {
        start("  confirm-timeout-seconds: 1\n");
        test.run("join Alice op");
        test.run("as Alice pg unload Base");

        // A yes from the console does not confirm Alice's pending unload.
        assertTrue(test.run("pg yes").contains("There is no pending PlugLoad action to confirm."));
        // This waits past the one-second timeout, so even Alice's own yes finds nothing.
        Thread.sleep(1100);
        test.run("as Alice pg yes");

        assertTrue(test.server.getPlayer("Alice").received().contains("PlugLoad » There is no pending PlugLoad action to confirm."));
        assertTrue(test.plugin("Base").isEnabled());
        assertFalse(test.console().contains("Base was unloaded."));
    }
}
