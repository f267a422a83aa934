package we.rt.plugload;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class PlugLoadPluginTest extends StandInServerTest {
    @Test
    void startsInTheStandInServerWritesItsConfigAndAnswersPg() throws Exception {
        // Nothing listens on port 1, so the default-enabled update check fails here without leaving the machine.
        System.setProperty("plugload.update-url", "http://127.0.0.1:1/");
        test = new TestServer(folder, null).start();

        assertTrue(test.plugin("PlugLoad").isEnabled());
        assertTrue(test.console().contains("PlugLoad 1.0 enabled. Live plugin management is available through /pg."));
        // With the default config, bStats must start and write its own config, which is checked
        // below.
        assertFalse(test.console().contains("Could not start bStats metrics."));
        assertFalse(test.console().contains("This PlugLoad build targets Minecraft Java Edition"));
        assertTrue(Files.isRegularFile(test.plugins.resolve("PlugLoad/config.yml")));
        assertTrue(Files.isRegularFile(test.plugins.resolve("bStats/config.yml")));
        // /pg and its longer label /plugload both reach the same help.
        assertTrue(test.run("pg help").contains("PlugLoad v1.0"));
        assertTrue(test.run("plugload help").contains("/pg yes - Confirm a risky action within 30 seconds."));
    }

    @Test
    void warnsWhenTheServerIsOutsideTheTargetVersionLine() throws Exception {
        // 26.10 begins with 26.1 but reports a different version, so the warning must still
        // appear.
        System.setProperty("stand-in.bukkit-version", "26.10-R0.1-SNAPSHOT");
        test = new TestServer(folder, "update-checker:\n  enabled: false\n").start();

        assertTrue(test.plugin("PlugLoad").isEnabled());
        assertTrue(test.console().contains("This PlugLoad build targets Minecraft Java Edition 26.1"
                + " and matching subversions only. Current server reports 26.10."));
    }

    @Test
    void reloadPlugLoadConfigTakesUpAChangedPrefixAndErrorLogFile() throws Exception {
        test = new TestServer(folder, "update-checker:\n  enabled: false\n").start();
        // The new config moves the error log to other/failures.log, resolved against PlugLoad's
        // data folder.
        Files.writeString(test.plugins.resolve("PlugLoad/config.yml"), "messages:\n  prefix: '[Changed]'\n"
                + "logs:\n  error-log-file: other/failures.log\nupdate-checker:\n  enabled: false\n");

        ((PlugLoadPlugin) test.plugin("PlugLoad")).reloadPlugLoadConfig();
        // The plugin.yml in this jar cannot be parsed. The failure it causes later must land in
        // the new log file and not in the default logs/errors.log.
        TestServer.writeJar(test.plugins.resolve("Broken.jar"), java.util.Map.of("plugin.yml", "name: [".getBytes()));

        assertTrue(test.run("pg nothing").contains("[Changed] Unknown command."));
        assertTrue(Files.readString(test.plugins.resolve("PlugLoad/other/failures.log")).contains("Broken.jar"));
        assertFalse(Files.exists(test.plugins.resolve("PlugLoad/logs/errors.log")));
    }
}
