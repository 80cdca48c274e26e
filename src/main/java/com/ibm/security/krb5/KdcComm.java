/*
 * Looks up the "kdc" entries of a realm in the Kerberos configuration and tries them in the order
 * listed. Each attempt opens a TCP connection, sends the message behind a 4-byte big-endian
 * length, and reads a reply framed the same way. The first complete reply is returned. If every
 * KDC fails, the last IOException is thrown.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.Config;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.List;

/**
 * Sends a message to the KDCs of a realm that the configuration names
 * (kdc = host[:port], port 88 by default), one after another, over TCP
 * (RFC 4120 7.2.2), until one answers.
 */
public class KdcComm {

    /**
     * In milliseconds, so 30 seconds; it bounds both the connect and each blocking read.
     */
    private static final int TIMEOUT = 30_000;

    private final String realm;

    public KdcComm(String realm) {
        this.realm = realm;
    }

    /** Returns the KDC's reply. */
    public byte[] send(byte[] message) throws IOException, KrbException {
        List<String> kdcs = Config.getInstance().getAll("realms", realm, "kdc");
        if (kdcs.isEmpty()) {
            throw new KrbException("no KDC for " + realm, 60);
        }
        IOException failure = null;
        for (String kdc : kdcs) {
            // The last colon separates the port, so "kdc1:750" gives host "kdc1" and port 750,
            // while "kdc1" alone uses port 88.
            int colon = kdc.lastIndexOf(':');
            String host = colon < 0 ? kdc : kdc.substring(0, colon);
            int port = colon < 0 ? 88 : Integer.parseInt(kdc.substring(colon + 1));
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(host, port), TIMEOUT);
                socket.setSoTimeout(TIMEOUT);
                DataOutputStream out = new DataOutputStream(socket.getOutputStream());
                out.writeInt(message.length);
                out.write(message);
                out.flush();
                DataInputStream in = new DataInputStream(socket.getInputStream());
                int length = in.readInt();
                // A negative length makes the IOException below be caught like a network failure,
                // so the next KDC is tried.
                if (length < 0) {
                    throw new IOException("Bad reply length from " + kdc);
                }
                byte[] reply = new byte[length];
                in.readFully(reply);
                return reply;
            } catch (IOException e) {
                failure = e;
            }
        }
        // This is never null here: the list is not empty, and each pass either returns or records
        // its exception.
        throw failure;
    }
}
