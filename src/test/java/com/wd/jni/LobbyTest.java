package com.wd.jni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.wd.stub.GameServerStub;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

/**
 * The lobby and fishing-room jobs, end to end: the example host runs as a child JVM with the native
 * stand-in, against the game server stand-in on 127.0.0.1.
 */
public class LobbyTest {
    /**
     * Each await gives up after 30 s and fails showing all output collected so far.
     */
    private static final long WAIT_MS = 30000;

    private GameServerStub server;
    private Process host;
    private Writer input;
    private final List<String> output = new ArrayList<String>();

    @After
    public void tearDown() {
        if (host != null) {
            host.destroyForcibly();
        }
        if (server != null) {
            server.stop();
        }
    }

    /** Ports above 32767, which a short would turn negative. */
    static GameServerStub startServer() {
        Random random = new Random();
        while (true) {
            // Dispatch gets 33000 to 59999 and the gateway the next port, at most 60000, so both
            // exceed 32767; a taken port makes the constructor throw and another random pair is
            // tried.
            int port = 33000 + random.nextInt(27000);
            try {
                return new GameServerStub(port, port + 1);
            } catch (IOException taken) {
                // try another pair
            }
        }
    }

    /** A child JVM with this one's class path and the given library path, its output merged, as UTF-8. */
    private static Process java(String libraryPath, String mainClass, String... args) throws IOException {
        // file.encoding is set to UTF-8 to match the UTF-8 reader and writer here, so Chinese
        // lines compare exactly.
        List<String> command = new ArrayList<String>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(), "-Dfile.encoding=UTF-8",
                "-Djava.library.path=" + libraryPath,
                "-cp", System.getProperty("java.class.path"), mainClass));
        command.addAll(Arrays.asList(args));
        return new ProcessBuilder(command).redirectErrorStream(true).start();
    }

    private void startHost(String account, String token, int port) throws IOException {
        start(java(System.getProperty("java.library.path"), "com.wd.stub.ExampleHost", "127.0.0.1", String.valueOf(port), "7", account, token));
    }

    private void start(Process process) throws IOException {
        host = process;
        input = new OutputStreamWriter(host.getOutputStream(), "UTF-8");
        final BufferedReader reader = new BufferedReader(new InputStreamReader(host.getInputStream(), "UTF-8"));
        // Each line is added under the output lock that await and printedBetween also take; as a
        // daemon the pump never keeps the test JVM alive.
        Thread pump = new Thread(() -> {
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    synchronized (output) {
                        output.add(line);
                    }
                }
            } catch (IOException ended) {
                // the host is gone
            }
        });
        pump.setDaemon(true);
        pump.start();
    }

    private void login(String account, String token) throws Exception {
        server = startServer();
        startHost(account, token, server.getDispatchPort());
    }

    private void type(String line) throws IOException {
        input.write(line + "\n");
        input.flush();
    }

    /** Waits until the host has printed the line `count` times; returns the index of the last. */
    private int await(String line, int count) throws InterruptedException {
        long end = System.currentTimeMillis() + WAIT_MS;
        while (System.currentTimeMillis() < end) {
            synchronized (output) {
                int seen = 0;
                for (int i = 0; i < output.size(); i++) {
                    // Matches are counted from the start of the output, so earlier occurrences
                    // count too and await(x, 2) means the second one ever printed.
                    if (output.get(i).equals(line) && ++seen == count) {
                        return i;
                    }
                }
            }
            Thread.sleep(20);
        }
        synchronized (output) {
            throw new AssertionError("no \"" + line + "\" x" + count + " in:\n" + String.join("\n", output));
        }
    }

    private int await(String line) throws InterruptedException {
        return await(line, 1);
    }

    private boolean printedBetween(String line, int from, int to) {
        synchronized (output) {
            // from is inclusive and to exclusive, so the awaited line sitting at index to is not
            // itself searched.
            return output.subList(from, to).contains(line);
        }
    }

    @Test
    public void connectReachesOnReady() throws Exception {
        login("acc", "tok");
        assertTrue(await("OnConnect") < await("OnReady"));
    }

    @Test
    public void sentDataComesBackThroughOnCommand() throws Exception {
        login("acc", "tok");
        await("OnReady");
        type("send 7 100 0 hello");
        // The gateway sends such frames back unchanged, so each send returns to the host as an
        // OnCommand line.
        await("send 7 100 0 hello -> true");
        await("OnCommand 100 7 5 hello");
        type("send0 7 5 world");
        await("send0 7 5 world -> true");
        await("OnCommand 7 0 5 world");
    }

    @Test
    public void serverMessagesReachOnOutPlay() throws Exception {
        login("acc", "tok");
        await("OnReady");
        // Messages 4 and 3 are echoed too, but surface as OnOutPlay with the send's second number
        // instead of OnCommand.
        type("send 4 9 0 y");
        await("OnOutPlay 9");
        type("send 3 100 0 x");
        await("OnOutPlay 100");
        // sub id 100 ended the login: a dropped gateway is not reconnected
        server.drop();
        await("OnDisconnect");
        await("lobbygs网关断开 不重连分派");
    }

    @Test
    public void emptyAccountIsDeniedByDispatch() throws Exception {
        login("", "tok");
        // An empty account draws dispatch reply code 2, reported as OnAccessDenied 2, and later
        // sends fail.
        await("OnAccessDenied 2");
        type("send 7 100 0 hello");
        await("send 7 100 0 hello -> false");
    }

    @Test
    public void emptyTokenIsDeniedByGateway() throws Exception {
        login("acc", "");
        // An empty token draws login reply code 5; between OnConnect and the refused send no
        // OnReady may appear.
        int connected = await("OnConnect");
        await("OnAccessDenied 5");
        type("send 7 100 0 hello");
        assertFalse(printedBetween("OnReady", connected, await("send 7 100 0 hello -> false")));
    }

    @Test
    public void droppedGatewayDispatchesAgain() throws Exception {
        login("acc", "tok");
        await("OnReady");
        server.drop();
        // After the gateway drops, the host goes through dispatch again, reaches OnReady a second
        // time and echoes over the new link.
        await("OnDisconnect");
        await("OnReady", 2);
        type("send 7 100 0 again");
        await("OnCommand 100 7 5 again");
    }

    @Test
    public void noServerFailsAndRetries() throws Exception {
        server = startServer();
        // Stopping the freshly bound server leaves a port with nothing listening, so the host must
        // fail, retry and fail a second time.
        int port = server.getDispatchPort();
        server.stop();
        startHost("acc", "tok", port);
        await("OnNetworkFail 0");
        await("OnReconnect");
        await("OnNetworkFail 0", 2);
    }

    @Test
    public void closeConAndCloseDoNotReconnect() throws Exception {
        login("acc", "tok");
        int ready = await("OnReady");
        // closecon 0 and close are deliberate: sends fail after each, and neither OnDisconnect nor
        // OnReconnect may appear from OnReady to the last refusal.
        type("closecon 0");
        type("send 7 100 0 a");
        await("send 7 100 0 a -> false");
        type("buyu 127.0.0.1 " + server.getDispatchPort());
        await("buyu[OnReady]");
        type("close");
        type("bsend 7 9 b");
        int closed = await("bsend 7 9 b -> false");
        assertFalse(printedBetween("OnDisconnect", ready, closed));
        assertFalse(printedBetween("OnReconnect", ready, closed));
    }

    @Test
    public void fishingRoomLogsInAndEchoes() throws Exception {
        login("acc", "tok");
        await("OnReady");
        // The fishing-room job logs in through the same dispatch server, and its echo prints as
        // buyu[OnCommand].
        type("buyu 127.0.0.1 " + server.getDispatchPort());
        await("buyu[OnReady]");
        type("bsend 7 9 hi");
        await("bsend 7 9 hi -> true");
        await("buyu[OnCommand]9 cmdid 7");
    }

    @Test
    public void mainRunsToItsEnd() throws Exception {
        Process main = java(System.getProperty("java.library.path"), "com.wd.jni.JniMgr");
        // All output is read before waitFor, so a full pipe cannot stall the child; it must then
        // exit with 0 within 60 s.
        String text = new String(main.getInputStream().readAllBytes(), "UTF-8");
        assertTrue(main.waitFor(60, TimeUnit.SECONDS));
        assertEquals(text, 0, main.exitValue());
        assertTrue(text, text.contains("init 0\n"));
    }

    @Test
    public void missingLibraryStillBuildsTheConnectors() throws Exception {
        // target/none serves as the library path and holds no library; JniMgr must still print the
        // line awaited below.
        start(java(new File("target", "none").getPath(), "com.wd.jni.JniMgr"));
        await("-------loadLibrary-----222-");
    }
}
