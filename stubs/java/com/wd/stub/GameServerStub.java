package com.wd.stub;

import com.wd.nio.DataPacket;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the game's dispatch and gateway servers, on 127.0.0.1 only. Dispatch answers
 * message 11 with the gateway's address; the gateway answers the login (message 1) and sends every
 * other packet back unchanged. Replies are framed with the project's own DataPacket.
 * Run: GameServerStub dispatchPort gatewayPort; a typed line "drop" closes the gateway
 * connections, end of input stops it.
 */
public class GameServerStub {
    public static final int SERVER_ID = 1;

    private final ServerSocket dispatch;
    private final ServerSocket gateway;
    private final Set<Socket> gatewayConnections = ConcurrentHashMap.newKeySet();
    private final Set<Socket> dispatchConnections = ConcurrentHashMap.newKeySet();

    public GameServerStub(int dispatchPort, int gatewayPort) throws IOException {
        InetAddress local = InetAddress.getByName("127.0.0.1");
        this.dispatch = new ServerSocket(dispatchPort, 50, local);
        this.gateway = new ServerSocket(gatewayPort, 50, local);
        accept(this.dispatch, this.dispatchConnections, false);
        accept(this.gateway, this.gatewayConnections, true);
    }

    private void accept(ServerSocket server, Set<Socket> connections, boolean isGateway) {
        daemon(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    connections.add(socket);
                    daemon(() -> serve(socket, connections, isGateway));
                } catch (IOException e) {
                    return;
                }
            }
        });
    }

    private static void daemon(Runnable run) {
        Thread thread = new Thread(run);
        thread.setDaemon(true);
        thread.start();
    }

    private void serve(Socket socket, Set<Socket> connections, boolean isGateway) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            byte[] head = new byte[10];
            while (true) {
                in.readFully(head);
                ByteBuffer header = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN);
                header.getShort();
                int length = header.getInt();
                int msgId = header.getInt();
                byte[] frame = Arrays.copyOf(head, Math.max(length, 10));
                in.readFully(frame, 10, frame.length - 10);
                if (!isGateway) {
                    if (msgId == 11) {
                        out.write(dispatchReply(body(frame, msgId)));
                    }
                } else if (msgId == 1) {
                    out.write(loginReply(body(frame, msgId)));
                } else {
                    out.write(frame);
                }
            }
        } catch (IOException e) {
            // the peer closed, or drop() or stop() did
        } finally {
            connections.remove(socket);
        }
    }

    /** The body after the 18-byte header, unmasked and ready to read. */
    private static DataPacket body(byte[] frame, int msgId) {
        DataPacket packet = new DataPacket(msgId, frame.length);
        byte mask = (byte) (msgId ^ 0xFF);
        for (int i = 18; i < frame.length; i++) {
            packet.putByte((byte) (frame[i] ^ mask));
        }
        packet.markReadable();
        return packet;
    }

    /** Request: byte, byte, account, token. */
    private byte[] dispatchReply(DataPacket request) {
        request.getByte();
        request.getByte();
        String account = request.getString();
        DataPacket reply = new DataPacket(11, 1024);
        reply.setMsgId(11);
        if (account.isEmpty()) {
            reply.putByte((byte) 2);
            reply.putString("no such account");
        } else {
            reply.putByte((byte) 1);
            reply.putString("ok");
            reply.putInt(0);
            reply.putString("127.0.0.1");
            reply.putInt(this.gateway.getLocalPort());
            reply.putInt(SERVER_ID);
        }
        reply.encrypt();
        return reply.getRemainingBytes();
    }

    /** Request: byte, short, user id, account, token, server id, int. */
    private static byte[] loginReply(DataPacket request) {
        request.getByte();
        request.getBuffer().getShort();
        request.getInt();
        request.getString();
        String token = request.getString();
        DataPacket reply = new DataPacket(1, 64);
        reply.setMsgId(1);
        reply.putByte((byte) (token.isEmpty() ? 5 : 1));
        reply.encrypt();
        return reply.getRemainingBytes();
    }

    public int getDispatchPort() {
        return this.dispatch.getLocalPort();
    }

    public int getGatewayPort() {
        return this.gateway.getLocalPort();
    }

    /** Closes every open gateway connection. */
    public void drop() {
        close(this.gatewayConnections);
    }

    public void stop() {
        try {
            this.dispatch.close();
            this.gateway.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        close(this.dispatchConnections);
        close(this.gatewayConnections);
    }

    private static void close(Set<Socket> connections) {
        for (Socket socket : connections) {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static void main(String[] args) throws IOException {
        GameServerStub server = new GameServerStub(Integer.parseInt(args[0]), Integer.parseInt(args[1]));
        System.out.println("dispatch listening on 127.0.0.1:" + server.getDispatchPort()
                + ", gateway on 127.0.0.1:" + server.getGatewayPort());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            if ("drop".equals(line.trim())) {
                server.drop();
                System.out.println("dropped the gateway connections");
            }
        }
        server.stop();
    }
}
