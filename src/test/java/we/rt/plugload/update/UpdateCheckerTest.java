/*
 * Tests the startup update check against a version list served by the JDK's HTTP server on the
 * loopback address. The plugload.update-url property points the checker at that server. The served
 * list puts a settable newest version first and 1.0 second. A request counter shows whether the
 * checker asked at all. The tests cover the admin's join message, silence when 1.0 is newest, no
 * request when the check is disabled, and logging when the list cannot be reached.
 */
package we.rt.plugload.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import we.rt.plugload.StandInServerTest;
import we.rt.plugload.TestServer;

/**
 * The update check against a version list served on this machine.
 */
class UpdateCheckerTest extends StandInServerTest {
    HttpServer versions;
    /**
     * This counter is incremented on the HTTP server's handler thread and read by the test thread,
     * hence atomic.
     */
    final AtomicInteger requests = new AtomicInteger();
    /**
     * The field is volatile because a test sets it and the handler thread reads it.
     */
    volatile String newest = "1.1";

    @BeforeEach
    void serveVersionList() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build the URL.
        versions = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        versions.createContext("/versions", exchange -> {
            requests.incrementAndGet();
            byte[] body = ("[{\"version_number\":\"" + newest + "\",\"name\":\"PlugLoad " + newest + "\"},"
                    + "{\"version_number\":\"1.0\",\"name\":\"PlugLoad 1.0\"}]").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        versions.start();
        System.setProperty("plugload.update-url", "http://127.0.0.1:" + versions.getAddress().getPort() + "/versions");
    }

    @AfterEach
    void stopVersionList() {
        versions.stop(0);
    }

    private void start(boolean enabled) throws Exception {
        test = new TestServer(folder, "update-checker:\n  enabled: " + enabled + "\n").start();
    }

    @Test
    void anAdminWhoJoinsIsToldOfANewerVersionAndOthersAreNot() throws Exception {
        start(true);
        // The check runs async, so the test polls up to 100 times at 50 ms, about five seconds,
        // for the console line logged when an update is stored.
        for (int wait = 0; wait < 100 && !test.console().contains("PlugLoad 1.1 is available"); wait++) {
            Thread.sleep(50);
        }
        test.run("join Alice op");
        test.run("join Bob");
        test.server.stop();

        // Alice, an operator, gets the warning and then the link, whose line here shows its text,
        // a dash and the URL.
        assertEquals(List.of("PlugLoad » PlugLoad 1.1 is available. This server runs 1.0.",
                "PlugLoad » Open PlugLoad 1.1 - https://modrinth.com/plugin/plugload/version/1.1"),
                test.server.getPlayer("Alice").received());
        // Bob joined without op or the admin permission, so he receives nothing.
        assertEquals(List.of(), test.server.getPlayer("Bob").received());
    }

    @Test
    void nothingIsAnnouncedWhenTheNewestVersionIsRunning() throws Exception {
        // With 1.0 first in the list, the running version is already the newest.
        newest = "1.0";
        start(true);
        test.server.stop();

        // Exactly one request shows the check ran, and the missing version-page URL shows no
        // update was stored.
        assertEquals(1, requests.get());
        assertFalse(test.console().contains("https://modrinth.com/plugin/plugload/version/"));
    }

    @Test
    void aDisabledCheckAsksNothing() throws Exception {
        start(false);
        test.server.stop();

        // With the check disabled, checkOnStartup returns before scheduling, so the server is
        // never asked.
        assertEquals(0, requests.get());
    }

    @Test
    void aFailedCheckIsLoggedAndPlugLoadCarriesOn() throws Exception {
        // The list server is stopped before PlugLoad starts, so the connection fails and the
        // checker's catch logs it.
        versions.stop(0);
        start(true);
        test.server.stop();

        assertTrue(test.console().contains("PlugLoad 1.0 enabled."));
        assertTrue(Files.readString(test.plugins.resolve("PlugLoad/logs/errors.log")).contains("Could not check for PlugLoad updates"));
    }
}
