/*
 * Stand-in for the certificate relay server that RSKSWICRProtocol talks to (TCP port 10500; its host
 * is a hidden string, "" here, which reaches this machine). A small TCP server on 127.0.0.1 speaking the
 * messages of KSICRProtocolTools: R1 registers an importing device's 12-digit number, S1/S2 (an
 * export from a PC or another device) leave the encrypted certificate and key under a registered
 * number, and R2 hands them to the device that registered it, once. It never decrypts them. Codes:
 * SC101 registered, SC301 kept, SC201/SC203 handed over (SC203 with a key-management pair),
 * NL201 nothing under the number yet, NL202/NL301 unknown number, PT202 unknown message.
 */
package server;

import com.dalleria.crypto.KSICRProtocolTools;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CertRelayServer {
    private static final byte[] NOTHING = new byte[0];

    private final KSICRProtocolTools codec = new KSICRProtocolTools();
    /** number -> the encrypted certificate and key left under it (NOTHING while none). */
    private final Map<String, byte[]> kept = new ConcurrentHashMap<String, byte[]>();
    private final Map<String, Boolean> withKm = new ConcurrentHashMap<String, Boolean>();
    private final ServerSocket server;

    private CertRelayServer(int port) throws IOException {
        server = new ServerSocket(port, 16, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this::serve, "cert-relay");
        thread.setDaemon(true);
        thread.start();
    }

    /** Starts the relay on 127.0.0.1:port. */
    public static CertRelayServer start(int port) throws IOException {
        return new CertRelayServer(port);
    }

    public void stop() throws IOException {
        server.close();
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                byte[] header = new byte[44];
                in.readFully(header);
                byte[] body = new byte[codec.pickLengthWithoutIndexLength(header)];
                in.readFully(body);
                socket.getOutputStream().write(answer(header, body));
            } catch (Exception e) {
                // a broken exchange ends that connection only
            }
        }
    }

    private byte[] answer(byte[] header, byte[] body) {
        String type = codec.pickTypeToString(header);
        String number = codec.pickNumberToString(header);
        byte[] index = java.util.Arrays.copyOfRange(header, 4, 44);
        if (type.equals("R1")) {
            kept.put(number, NOTHING);
            return reply(type, index, "SC101", "registered");
        }
        if (type.equals("S1") || type.equals("S2")) {
            if (!kept.containsKey(number))
                return reply(type, index, "NL301", "unknown number");
            boolean s2 = type.equals("S2");
            withKm.put(number, s2 && (Integer.parseInt(new String(codec.field(body, 1), StandardCharsets.US_ASCII)) & 1) != 0);
            kept.put(number, codec.field(body, s2 ? 3 : 0));
            return reply(type, index, "SC301", "kept");
        }
        if (type.equals("R2")) {
            byte[] data = kept.get(number);
            if (data == null)
                return reply(type, index, "NL202", "unknown number");
            if (data == NOTHING)
                return reply(type, index, "NL201", "nothing under this number yet");
            kept.remove(number);
            String code = Boolean.TRUE.equals(withKm.remove(number)) ? "SC203" : "SC201";
            return codec.frame(type, index, codec.fields(code.getBytes(StandardCharsets.US_ASCII),
                    "handed over".getBytes(StandardCharsets.UTF_8), data));
        }
        return reply(type, index, "PT202", "unknown message");
    }

    private byte[] reply(String type, byte[] index, String code, String message) {
        return codec.frame(type.length() == 2 ? type : "R1", index,
                codec.fields(code.getBytes(StandardCharsets.US_ASCII), message.getBytes(StandardCharsets.UTF_8)));
    }
}
