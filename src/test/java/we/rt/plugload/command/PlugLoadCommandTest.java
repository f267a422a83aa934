package we.rt.plugload.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import we.rt.plugload.StandInServerTest;
import we.rt.plugload.TestServer;

class PlugLoadCommandTest extends StandInServerTest {
    @BeforeEach
    void start() throws Exception {
        test = new TestServer(folder, "update-checker:\n  enabled: false\n");
        test.addPlugin("Hello", TestServer.HELLO_YML, TestServer.HELLO, 0);
        test.addPlugin("Broken", "", "throw new IllegalStateException(\"broken on purpose\");", 0);
        test.start();
    }

    @Test
    void listShowsEnabledDisabledAndUnloadedPlugins() throws Exception {
        // This jar is written after start, so it sits in the folder but is never loaded and shows
        // as unloaded.
        test.addPlugin("Later", "", "", 0);

        String list = test.run("pg list");

        assertTrue(list.contains("Enabled (2)\n- ENABLED Hello v1.0\n- ENABLED PlugLoad v1.0"), list);
        assertTrue(list.contains("Disabled (1)\n- DISABLED Broken v1.0"), list);
        assertTrue(list.contains("Unloaded jars (1)\n- UNLOADED Later (Later.jar)"), list);
        // The Hello alias still works, which shows that listing changed nothing.
        assertTrue(test.run("hi").contains("Hello, CONSOLE!"));
        assertTrue(test.run("nosuchcommand").contains("Unknown command. Type \"/help\" for help."));
    }

    @Test
    void onlyTheConsoleOpsAndAdminsMayUseIt() {
        // Bob joins without op and Alice with op.
        test.run("join Bob");
        test.run("join Alice op");
        Player bob = test.server.getPlayer("Bob");

        test.run("as Bob pg list");
        test.run("as Alice pg list");

        // A player without rights gets exactly one line, the refusal.
        assertEquals(List.of("PlugLoad » You need operator status or plugload.admin to use PlugLoad."), bob.received());
        assertTrue(test.server.getPlayer("Alice").received().contains("PlugLoad Plugin List"));
        // A player without rights is offered no completions either.
        assertTrue(test.server.getCommandMap().tabComplete(bob, "pg ").isEmpty());
    }

    @Test
    void tabCompletesSubcommandsAndPluginNames() throws Exception {
        test.addPlugin("Later", "", "", 0);

        // Both subcommands that start with l are offered.
        assertEquals("[list, load]", test.run("tab pg l"));
        // load offers only unloaded jars, while unload offers every loaded plugin, including the
        // disabled Broken and PlugLoad itself.
        assertEquals("[Later]", test.run("tab pg load "));
        assertEquals("[Broken, Hello, PlugLoad]", test.run("tab pg unload "));
    }

    @Test
    void unknownSubcommandsAndMissingNamesPointToTheRightUse() {
        assertTrue(test.run("pg frobnicate").contains("Unknown command. Use /pg help."));
        assertTrue(test.run("pg unload").contains("Usage: /pg unload"));
        // Without a subcommand, /pg shows the help.
        assertTrue(test.run("pg").contains("PlugLoad v1.0"));
    }
}
