package ga.play7games.pterodactylanticrash;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import org.bukkit.Bukkit;
import org.bukkit.StandInServer;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PterodactylAntiCrashTest {

    @TempDir
    Path folder;
    private final MockWebServer panel = new MockWebServer();
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final PrintStream console = System.out;
    private StandInServer server;

    /**
     * Builds a reply shaped like the panel's resources response, with only
     * attributes.resources.memory_bytes set.
     */
    private static MockResponse memory(long bytes) {
        return new MockResponse().setBody("{\"attributes\":{\"resources\":{\"memory_bytes\":" + bytes + "}}}");
    }

    @BeforeEach
    void setUp() {
        System.setOut(new PrintStream(out, true, UTF_8));
    }

    @AfterEach
    void tearDown() throws Exception {
        System.setOut(console);
        panel.shutdown();
    }

    private JavaPlugin start() throws Exception {
        server = new StandInServer();
        return server.load(getClass().getClassLoader(), folder);
    }

    private void startWithPanel() throws Exception {
        // The first start writes the default config.yml. The second start builds a fresh server
        // and plug-in that read the saved values, and Bukkit then points at the new server, so
        // tasks the first plug-in scheduled are never ticked.
        FileConfiguration config = start().getConfig();
        config.set("apiUrl", "http://localhost:" + panel.getPort());
        config.set("serverId", "abc");
        config.set("apiKey", "secret");
        config.save();
        start();
    }

    private String run(int ticks, String... lines) {
        // Clearing first makes the result hold only what these lines and ticks print. Output from
        // background checks that arrives after return stays in out until the next run clears it.
        out.reset();
        Arrays.stream(lines).forEach(server::dispatch);
        for (int i = 0; i < ticks; i++) {
            Bukkit.getScheduler().tick();
        }
        return out.toString(UTF_8);
    }

    @Test
    void enableWritesDefaultConfigAndChecksNothingWithDefaultUrl() throws Exception {
        start();
        assertEquals(Files.readString(Path.of("src/main/resources/config.yml")), Files.readString(folder.resolve("plugins/PterodactylAntiCrash/config.yml")));
        assertEquals("[PterodactylAntiCrash] WARNING: The API URL has not yet been set, no connection to Pterodactyl can be established.\n",
                out.toString(UTF_8));
        // 400 ticks are 20 seconds of server time at 20 ticks a second, and none of them prints
        // anything.
        assertEquals("", run(400));
    }

    @Test
    void ramBelowThresholdWaitsAndAtThresholdCountsDownKicksAndShutsDown() throws Exception {
        // 1610612736 bytes is exactly 1536 MiB (1536 × 1048576). Each reply is held 200 ms, so
        // checks finish on their own threads after the tick that started them.
        for (int i = 0; i < 25; i++) {
            panel.enqueue(memory(1610612736L).setHeadersDelay(200, MILLISECONDS));
        }
        startWithPanel();
        run(0, "op alex", "@alex pteroram");
        assertEquals("", run(400));
        Thread.sleep(1000);
        // The sleep lets the delayed replies arrive. The three requests are the pteroram call plus
        // the checks started in 400 ticks, all below the default threshold of 4096, so nothing was
        // printed.
        assertEquals(3, panel.getRequestCount());

        run(0, "@alex pterosetram 1536");
        assertEquals("", run(1));
        Thread.sleep(1000);
        StringBuilder expected = new StringBuilder("[PterodactylAntiCrash] WARNING: Server RAM usage exceeds threshold. Restarting server...\n");
        for (String time : "3 minute,1 minute,30 second,10 second,9 second,8 second,7 second,6 second,5 second,4 second,3 second,2 second,1 second".split(",")) {
            expected.append("§cThe server restarts in " + time + "(s)!\n[alex] §cThe server restarts in " + time + "(s)!\n");
        }
        String kick = "§cThe server is restarting. Please rejoin in a minute.";
        expected.append("§cThe server is restarting now!\n[alex] §cThe server is restarting now!\n[alex] " + kick + "\nalex was kicked: " + kick + "\n");
        // The warning printed during the sleep is read before run resets the buffer, because Java
        // evaluates the left operand first. 3600 ticks cover the 3-minute countdown, and its
        // messages go to the console and to alex.
        assertEquals(expected.toString(), out.toString(UTF_8) + run(3600));
        assertFalse(server.running);
        Thread.sleep(1000);
    }

    @Test
    void pteroramShowsTruncatedMegabytesOrFailure() throws Exception {
        // 1610612735 bytes is one byte under 1536 MiB, so the shown 1535 MB proves truncation
        // rather than rounding. The 401 reply answers the second pteroram.
        panel.enqueue(memory(1610612735L));
        panel.enqueue(new MockResponse().setResponseCode(401));
        startWithPanel();
        assertEquals("§aRAM usage: §e1535 MB\n", run(0, "pteroram"));
        RecordedRequest request = panel.takeRequest();
        assertEquals("/api/client/servers/abc/resources", request.getPath());
        assertEquals("Bearer secret", request.getHeader("Authorization"));
        assertEquals("[PterodactylAntiCrash] WARNING: Failed to get RAM usage: 401 Client Error\n§cFailed to retrieve RAM usage.\n", run(0, "pteroram"));
    }

    @Test
    void pteroconfigShowsSettingsToConsoleOnly() throws Exception {
        startWithPanel();
        String url = "http://localhost:" + panel.getPort();
        assertEquals("Threshold: 4096\nAPI KEY: ********\nAPI URL: " + url + "\nServer ID: abc\nRequest URL: " + url
                + "/api/client/servers/abc/resources\n", run(0, "pteroconfig"));
        // alex is an operator, so the console check refuses him; sam was never opped, so the
        // permission check refuses him instead.
        assertEquals("[alex] §cThis command can only be executed from the console!\n", run(0, "op alex", "@alex pteroconfig"));
        assertEquals("[sam] §cYou do not have permission to use this command.\n", run(0, "@sam pteroconfig"));
    }

    @Test
    void pterosetramSetsAndSavesThresholdForPlayersOnly() throws Exception {
        start();
        assertEquals("[alex] §aThreshold updated to: 2048\n", run(0, "op alex", "@alex pterosetram 2048"));
        assertTrue(Files.readString(folder.resolve("plugins/PterodactylAntiCrash/config.yml")).contains("threshold: 2048\n"));
        assertEquals("[alex] Usage: /pterosetram <value>\n", run(0, "@alex pterosetram"));
        assertEquals("[alex] §cInvalid threshold value! Please provide a valid value.\n", run(0, "@alex pterosetram lots"));
        assertEquals("Only players can use this command!\n", run(0, "pterosetram 2048"));
    }
}
