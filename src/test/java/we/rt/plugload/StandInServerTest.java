package we.rt.plugload;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * Base of the tests that run PlugLoad in a stand-in server on a temporary folder; the server stops after each test.
 */
public abstract class StandInServerTest {
    @TempDir
    protected Path folder;
    protected TestServer test;

    @AfterEach
    void stopServer() {
        // Every test has to set test, or stopping fails with a NullPointerException.
        test.server.stop();
        // Clearing keeps a property set by one test from reaching the next.
        System.clearProperty("plugload.update-url");
        System.clearProperty("stand-in.bukkit-version");
    }
}
