/*
 * Exercises ConnectorMgr framing and helpers without native code: bytes go straight into the
 * recvBuffer of a Connector that never connects, readPacket runs, and the parsed packet is read
 * back. A frame opens with a 10-byte little-endian header of game id (short), total length (int)
 * and message id (int); frame() builds whole encrypted frames, header() bare headers for malformed
 * cases.
 */
package com.wd.jni;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.wd.buyu.JniConnectFace2;
import com.wd.buyu.JniMgr2;
import com.wd.nio.BufferPool;
import com.wd.nio.DataPacket;
import com.wd.nio.NioByteBuffer;
import com.wd.stub.GameServerStub;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.Pipe;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Arrays;

import org.junit.Test;

/**
 * The rules the network jobs rest on: framing, the key set, the buffer pool and SendData's checks.
 */
public class ConnectorMgrTest {
    private final ConnectorMgr mgr = new ConnectorMgr(new DispatchFace(), false, "test");
    /**
     * Port 0 and no connect: the tests use this Connector only for its receive buffer, read flag
     * and parsed packet.
     */
    private final Connector con = new Connector(mgr, 0, 7, "acc", "tok", "127.0.0.1", (short) 0, false, 0);

    private static byte[] frame(int msgId, int subId, String body) {
        DataPacket packet = new DataPacket(msgId, 256);
        packet.subId = subId;
        packet.setMsgId(msgId);
        packet.putBytes(body.getBytes());
        packet.encrypt();
        return packet.getRemainingBytes();
    }

    private static byte[] header(int gameId, int length, int msgId) {
        return ByteBuffer.allocate(10).order(ByteOrder.LITTLE_ENDIAN)
                .putShort((short) gameId).putInt(length).putInt(msgId).array();
    }

    /**
     * All reads are appended before one readPacket call, so several frames or the fragments of one
     * share the buffer; true means a whole packet was parsed.
     */
    private boolean receive(byte[]... reads) {
        for (byte[] read : reads) {
            con.recvBuffer.put(read);
        }
        con.setReadReady(true);
        return mgr.readPacket(con);
    }

    private void assertPacket(int msgId, int subId, String body) {
        assertEquals(msgId, con.getRecvPacket().msgId);
        assertEquals(subId, con.getRecvPacket().subId);
        assertEquals(body, new String(con.getRecvBytes()));
    }

    @Test
    public void readPacketSplitsAndJoinsReads() {
        assertTrue(receive(frame(7, 1, "one"), frame(8, 2, "two")));
        assertPacket(7, 1, "one");
        assertTrue(mgr.readPacket(con));
        assertPacket(8, 2, "two");
        assertFalse(mgr.readPacket(con));

        byte[] split = frame(9, 3, "split");
        // 12 bytes hold the 10-byte header but not the whole frame, so nothing is delivered until
        // the rest joins it in the buffer.
        assertFalse(receive(Arrays.copyOf(split, 12)));
        assertTrue(receive(Arrays.copyOfRange(split, 12, split.length)));
        assertPacket(9, 3, "split");
    }

    @Test
    public void readPacketDropsBadHeaders() {
        byte[] wrongGame = frame(7, 1, "x");
        // Bumping the first byte changes the little-endian game id; readPacket then discards the
        // whole buffer, the valid frame behind it included, which position 0 shows.
        wrongGame[0]++;
        assertFalse(receive(wrongGame, frame(7, 1, "lost")));
        assertEquals(0, con.recvBuffer.position());

        assertFalse(receive(header(GameData.gameId, 20000, 7)));
        assertEquals(0, con.recvBuffer.position());

        assertFalse(receive(header(GameData.gameId, 12, 7), new byte[2]));
        assertEquals(0, con.recvBuffer.position());

        assertFalse(receive(header(GameData.gameId, 4, 3)));
        assertEquals(0, con.recvBuffer.position());
    }

    @Test
    public void readPacketConsumesHeartbeatsAndShortMessage3() {
        // Message 2 with no body is consumed without being delivered but stamps lastRecvTime; the
        // frame behind it stays buffered for the next call.
        assertFalse(receive(header(GameData.gameId, 10, 2), frame(7, 1, "after")));
        assertTrue(con.lastRecvTime > 0);
        assertTrue(mgr.readPacket(con));
        assertPacket(7, 1, "after");

        assertTrue(receive(header(GameData.gameId, 10, 3)));
        assertEquals(3, con.getRecvPacket().msgId);
        assertEquals(0, con.getRecvPacket().getBuffer().remaining());
        assertEquals(0, con.getRecvBytes().length);
    }

    @Test
    public void fullReceiveBufferIsNotTakenForShutdown() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            BufferPool.getInstance().init(10, 1024);
            Connector link = mgr.addConnector(5, 7, "acc", "tok", "127.0.0.1", server.getLocalPort(), false, 0, null);
            Socket peer = server.accept();
            // With recvBuffer at capacity a read can take no bytes although the peer sent one; 300
            // ms of polling checks that this is not handled like a closed peer and the output
            // stays open.
            link.recvBuffer.position(link.recvBuffer.capacity());
            peer.getOutputStream().write(1);
            long end = System.currentTimeMillis() + 300;
            while (System.currentTimeMillis() < end) {
                mgr.poll();
            }
            assertFalse(link.channel.socket().isOutputShutdown());
            mgr.closeAll();
            peer.close();
        }
    }

    @Test
    public void dataPacketWireFormat() {
        DataPacket packet = new DataPacket(5, 64);
        packet.setMsgId(5);
        packet.putShortAt(14, (short) 0x0102);
        packet.putByteAt(17, (byte) 3);
        packet.putString("ab");
        packet.encrypt();
        byte[] wire = packet.getRemainingBytes();
        ByteBuffer header = ByteBuffer.wrap(wire).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(GameData.gameId, header.getShort());
        assertEquals(24, header.getInt());
        assertEquals(5, header.getInt());
        // Bytes 14 to 17 go out unmasked as set: 0x0102 little-endian gives 2,1, then 0, then 3.
        assertArrayEquals(new byte[] {2, 1, 0, 3}, Arrays.copyOfRange(wire, 14, 18));
        // From offset 18 each byte is XORed with msgId ^ 0xFF, here 5 ^ 0xFF = 0xFA; the string
        // goes out as an int length (2,0,0,0) then 'a','b', giving the six bytes below.
        byte mask = (byte) 0xFA;
        assertArrayEquals(new byte[] {(byte) (2 ^ mask), mask, mask, mask, (byte) ('a' ^ mask), (byte) ('b' ^ mask)},
                Arrays.copyOfRange(wire, 18, 24));
    }

    @Test
    public void selectedKeySetGrowsAndFlipsWithNullEnd() throws Exception {
        Pipe pipe = Pipe.open();
        pipe.source().configureBlocking(false);
        SelectionKey key = pipe.source().register(Selector.open(), SelectionKey.OP_READ);
        SelectedKeySet keys = new SelectedKeySet();
        for (int i = 0; i < 1024; i++) {
            keys.add(key);
        }
        // After 1024 adds the array is 2048 long with null at index 1024 marking the end, so
        // readers stop at the first null rather than at the array length.
        SelectionKey[] first = keys.flip();
        assertEquals(2048, first.length);
        assertSame(key, first[1023]);
        assertNull(first[1024]);

        // A flip resets the set: the next add lands at index 0 with null after it, and size() is 0
        // once flipped.
        keys.add(key);
        SelectionKey[] second = keys.flip();
        assertSame(key, second[0]);
        assertNull(second[1]);
        assertEquals(0, keys.size());
    }

    @Test
    public void bufferPoolRefusesSecondRelease() {
        BufferPool pool = new BufferPool();
        pool.init(1, 64);
        NioByteBuffer buffer = pool.acquire();
        assertTrue(buffer.release());
        // Only the first release succeeds; the pool's single buffer is then handed out again.
        assertFalse(buffer.release());
        assertSame(buffer, pool.acquire());
    }

    @Test
    public void sendDataNeedsReadyGateway() throws Exception {
        GameServerStub server = LobbyTest.startServer();
        try {
            BufferPool.getInstance().init(10, 1024);
            JniMgr2.loadLibrary(new ConnectorMgr(new JniConnectFace2(), false, "JniMgr2"));
            JniMgr2.Connect(7, "acc", "tok", "127.0.0.1", server.getDispatchPort(), false);
            // getDisCon(2) reports connected, yet SendData refuses; setting its active flag and
            // JniMgr2.ready by hand still gives false, so these fields alone do not allow a send.
            assertTrue(JniMgr2.getDisCon(2).connected);
            assertFalse(JniMgr2.SendData(7, 1, new byte[1]));

            JniMgr2.getDisCon(2).active = true;
            JniMgr2.ready = true;
            assertFalse(JniMgr2.SendData(7, 1, new byte[1]));
        } finally {
            JniMgr2.Close();
            server.stop();
        }
    }
}
