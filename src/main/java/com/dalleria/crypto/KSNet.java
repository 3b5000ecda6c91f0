/*
 * Opens a TCP socket in the constructor with a 10-second connect timeout and a 30-second read
 * timeout, then offers blocking writes and exact-length reads until close. Closing the socket also
 * closes both streams.
 */
package com.dalleria.crypto;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/** A TCP connection to a server (the certificate relay, a CA), opened by the constructor. */
public class KSNet {
    private static final int CONNECT_TIMEOUT_MS = 10000;
    private static final int READ_TIMEOUT_MS = 30000;

    private final Socket socket;
    private final DataInputStream in;
    private final OutputStream out;

    /**
     * An out-of-range port raises IllegalArgumentException in InetSocketAddress. Both it and any
     * I/O failure become KSNetException -8714.
     */
    public KSNet(String host, int port) throws KSNetException {
        try {
            socket = new Socket();
            socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
            // A read that waits longer than 30 seconds throws SocketTimeoutException, which is an
            // IOException.
            socket.setSoTimeout(READ_TIMEOUT_MS);
            in = new DataInputStream(socket.getInputStream());
            out = socket.getOutputStream();
        } catch (IOException | IllegalArgumentException e) {
            throw new KSNetException(-8714, "cannot connect to " + host + ":" + port);
        }
    }

    public void write(byte[] data) throws IOException {
        // flush sends the bytes at once instead of leaving them buffered.
        out.write(data);
        out.flush();
    }

    /** Fills buffer from the connection. */
    public void read(byte[] buffer) throws IOException {
        // readFully blocks until buffer is full, and a peer that closes first makes it throw
        // EOFException.
        in.readFully(buffer);
    }

    public void readFully(byte[] buffer) throws IOException {
        in.readFully(buffer);
    }

    public void close() throws KSNetException {
        try {
            socket.close();
        } catch (IOException e) {
            throw new KSNetException(-8714, "cannot close");
        }
    }
}
