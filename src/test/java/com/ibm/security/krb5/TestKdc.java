package com.ibm.security.krb5;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;

/**
 * Apache Kerby's KDC, started once for all tests on a free loopback port,
 * with alice (password "secret") and bob (exported to a keytab); the
 * krb5.conf made for it is what java.security.krb5.conf names.
 */
public class TestKdc {

    public static final String REALM = "EXAMPLE.COM";
    public static final String PASSWORD = "secret";

    private static Path dir;

    /** Starts the KDC the first time; each call points the configuration at it. */
    public static synchronized Path start() throws Exception {
        if (dir == null) {
            Path work = Files.createTempDirectory("kdc");
            int port;
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
            SimpleKdcServer kdc = new SimpleKdcServer();
            kdc.setWorkDir(work.toFile());
            kdc.setKdcHost("localhost");
            kdc.setKdcRealm(REALM);
            kdc.setKdcTcpPort(port);
            kdc.setAllowUdp(false);
            kdc.init();
            kdc.start();
            kdc.createPrincipal("alice", PASSWORD);
            kdc.createPrincipal("host/server", PASSWORD);
            kdc.createAndExportPrincipals(work.resolve("bob.keytab").toFile(), "bob");
            Files.writeString(work.resolve("krb5.conf"), "[libdefaults]\n"
                    + "  default_realm = " + REALM + "\n"
                    + "  allow_weak_crypto = true\n"
                    + "[realms]\n"
                    + "  " + REALM + " = {\n"
                    + "    kdc = localhost:" + port + "\n"
                    + "  }\n");
            dir = work;
        }
        System.setProperty("java.security.krb5.conf", dir.resolve("krb5.conf").toString());
        return dir;
    }

    public static File keytab() {
        return dir.resolve("bob.keytab").toFile();
    }

    public static PrincipalName name(String name) throws Exception {
        return new PrincipalName(name + "@" + REALM, PrincipalName.KRB_NT_PRINCIPAL);
    }
}
