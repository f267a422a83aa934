package we.rt.plugload.manager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.Map;

import org.bukkit.plugin.Plugin;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import we.rt.plugload.StandInServerTest;
import we.rt.plugload.TestServer;

class PluginActionServiceTest extends StandInServerTest {
    @BeforeEach
    void start() throws Exception {
        test = new TestServer(folder, "update-checker:\n  enabled: false\n");
        test.addPlugin("Hello", TestServer.HELLO_YML, TestServer.HELLO, 0);
        // Fails to enable until its data folder exists, so it starts disabled and can be enabled later.
        test.addPlugin("Shy", "", "if (!getDataFolder().exists()) throw new IllegalStateException(\"no data folder\");", 0);
        test.start();
    }

    @Test
    void loadLoadsAJarDroppedInLaterAndEnablesIt() throws Exception {
        // Greeter's jar is written after startup, so load has to read it from disk. Replacing
        // hello with greet in HELLO registers a greet command.
        test.addPlugin("Greeter", "commands:\n  greet: {}\n", TestServer.HELLO.replace("hello", "greet"), 0);

        assertTrue(test.run("pg load Greeter").contains("Greeter was loaded."));
        assertTrue(test.plugin("Greeter").isEnabled());
        assertTrue(test.run("greet").contains("Hello, CONSOLE!"));
    }

    @Test
    void loadEnablesADisabledPluginInPlace() throws Exception {
        Plugin shy = test.plugin("Shy");
        // Without its data folder, Shy throws again and the same plugin object stays disabled.
        assertTrue(test.run("pg load Shy").contains("Shy could not be enabled. Check the console for its startup error."));
        assertFalse(shy.isEnabled());
        // Creating the folder removes the cause, so the next load enables the existing instance.
        Files.createDirectories(test.plugins.resolve("Shy"));

        // Names match regardless of case, so shy finds Shy.
        assertTrue(test.run("pg load shy").contains("Shy was enabled."));
        assertTrue(shy.isEnabled());
        // Loading a plugin that is already enabled changes nothing and says so.
        assertTrue(test.run("pg load Shy").contains("Shy is already loaded and enabled."));
    }

    @Test
    void unloadTakesThePluginItsCommandsAndPermissionsAway() {
        Plugin hello = test.plugin("Hello");

        assertTrue(test.run("pg unload Hello").contains("Hello was unloaded."));

        // A null resource lookup is taken as the sign that the jar's class loader was closed.
        assertNull(hello.getClass().getClassLoader().getResource("pHello/Main.class"), "the jar's class loader is closed");
        assertNull(test.plugin("Hello"));
        assertFalse(hello.isEnabled());
        // The command, its alias and the plugin-prefixed label must all be gone.
        for (String label : new String[] {"hello", "hi", "hello:hello"}) {
            assertTrue(test.run(label).contains("Unknown command."), label);
        }
        // The permission declared in plugin.yml is unregistered as well.
        assertNull(test.server.getPluginManager().getPermission("hello.use"));
        assertTrue(test.run("pg list").contains("- UNLOADED Hello (Hello.jar)"));
    }

    @Test
    void reloadLoadsAFreshInstanceFromTheSameJar() {
        Plugin before = test.plugin("Hello");

        assertTrue(test.run("pg reload hello").contains("Hello was reloaded."));

        // A different instance shows the plugin was unloaded and loaded again, not just disabled
        // and enabled.
        assertNotSame(before, test.plugin("Hello"));
        assertTrue(test.plugin("Hello").isEnabled());
        assertTrue(test.run("hi").contains("Hello, CONSOLE!"));
    }

    @Test
    void refusalsAndFailuresSaySoAndLeaveThePluginsAsTheyWere() throws Exception {
        // Hollow's plugin.yml names a main class that the jar does not contain, so loading fails.
        TestServer.writeJar(test.plugins.resolve("Hollow.jar"), Map.of("plugin.yml", "name: Hollow\nversion: '1'\nmain: gone.Main\n".getBytes()));

        assertTrue(test.run("pg unload PlugLoad").contains("PlugLoad cannot unload itself."));
        assertTrue(test.run("pg reload plugload").contains("PlugLoad cannot reload itself."));
        assertTrue(test.run("pg load Nowhere").contains("No unloaded plugin jar named 'Nowhere' was found in the plugins folder."));
        assertTrue(test.run("pg unload Nowhere").contains("No loaded plugin named 'Nowhere' was found."));
        assertTrue(test.run("pg load Hollow").contains("Could not load plugin from Hollow.jar. Details were written to the error log."));
        // After the unload, Shy is only a jar again, and its data folder still does not exist.
        // Loading therefore succeeds, but onEnable throws.
        test.run("pg unload Shy");
        assertTrue(test.run("pg load Shy").contains("Shy was loaded but could not be enabled."));
        // Reload reports both halves: the unload worked and the enable failed.
        assertTrue(test.run("pg reload Shy").contains("Reload partially completed: Shy was unloaded. Shy was loaded but could not be enabled."));
        assertFalse(test.plugin("Shy").isEnabled());
        // None of the refused or failed actions touched PlugLoad itself.
        assertTrue(test.plugin("PlugLoad").isEnabled());
        assertNull(test.plugin("Hollow"));
    }

    @Test
    void aBrokenPluginYmlIsLoggedOnceWithItsStackTrace() throws Exception {
        TestServer.writeJar(test.plugins.resolve("Broken.jar"), Map.of("plugin.yml", "name: [".getBytes()));

        // The folder is read twice, yet the failure must be logged only once.
        test.run("pg list");
        test.run("pg list");

        String log = Files.readString(test.plugins.resolve("PlugLoad/logs/errors.log"));
        // Splitting with limit -1 keeps trailing empty parts, so the number of parts minus one is
        // the number of occurrences. One occurrence gives 2 parts, hence 1.
        assertEquals(1, log.split("Could not read plugin metadata from Broken.jar", -1).length - 1, log);
        assertTrue(log.contains("org.bukkit.plugin.InvalidDescriptionException"));
        // The logged stack trace must include the method that read the candidate jar.
        assertTrue(log.contains("\tat we.rt.plugload.cache.PluginCache.readCandidate"));
    }
}
