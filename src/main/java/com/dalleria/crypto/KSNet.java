package com.dalleria.crypto;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/** A TCP connection to a server of the library (the CA's CMP port, the certificate relay). */
public class KSNet {
    private static final int CONNECT_TIMEOUT = 10000;
    private static final int READ_TIMEOUT = 30000;

    private final Socket socket;
    private final InputStream in;
    private final OutputStream out;

    public KSNet(String host, int port) throws KSNetException {
        Socket s = new Socket();
        try {
            s.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT);
            s.setSoTimeout(READ_TIMEOUT);
            socket = s;
            in = s.getInputStream();
            out = s.getOutputStream();
        } catch (IOException | IllegalArgumentException e) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
            throw new KSNetException("cannot connect to " + host + ":" + port + " (" + e.getMessage() + ")");
        }
    }

    public void write(byte[] data) throws IOException {
        out.write(data);
        out.flush();
    }

    /** Reads what has arrived, up to data.length bytes; the count, or -1 at the end of the stream. */
    public int read(byte[] data) throws IOException {
        return in.read(data);
    }

    /** Reads exactly data.length bytes; an EOFException when the stream ends before. */
    public void readFully(byte[] data) throws IOException {
        new DataInputStream(in).readFully(data);
    }

    public void close() throws KSNetException {
        try {
            socket.close();
        } catch (IOException e) {
            throw new KSNetException("cannot close (" + e.getMessage() + ")");
        }
    }
}
