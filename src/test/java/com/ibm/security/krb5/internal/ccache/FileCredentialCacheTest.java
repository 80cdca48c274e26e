/*
 * Checks the file credential cache against a cache file that MIT's kinit wrote and against tickets
 * that TestKdc issues. It covers reading, writing at each format version, merging credentials, the
 * default path and bad input. FileCredentialCache.open gives null where load throws IOException,
 * so the error cases test both. Caches made through CredentialCacheFactory go into the static
 * CredentialCacheBase.cache, which destroy clears. The default-path test changes user.home for a
 * while.
 */
package com.ibm.security.krb5.internal.ccache;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.ibm.security.krb5.KrbAsReqBuilder;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.TestKdc;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.LoginOptions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileCredentialCacheTest {

    /**
     * JUnit gives each test a fresh empty directory, so files written here never meet those of
     * another test.
     */
    @TempDir
    Path dir;

    /** A cache that MIT's kinit and kvno wrote (version 0x0504): a TGT and a host/server ticket. */
    static String mitCache() throws Exception {
        // Resolves the resource beside this class to a file path, which open needs. The test that
        // writes copies the file first, so the resource itself is never rewritten.
        return Paths.get(FileCredentialCacheTest.class.getResource("mit.cc").toURI()).toString();
    }

    static Credential withEnd(Credential c, long end) {
        // Copies the credential with only endTime replaced, given in milliseconds; a smaller end
        // makes an older copy of the same ticket.
        return new Credential(c.clientName, c.serverName, c.key, c.authTime, c.startTime,
                new KerberosTime(end), c.renewTill, c.isEncInSKey, c.flags, c.caddr,
                c.authorizationData, c.ticket, c.secondTicket);
    }

    @Test
    void readsACacheThatMitWrote() throws Exception {
        FileCredentialCache cc = FileCredentialCache.open(null, mitCache());
        assertEquals(0x0504, cc.version);
        assertEquals(0, cc.header.timeOffset);
        assertEquals("alice@EXAMPLE.COM", cc.getPrincipal().toString());
        assertEquals(2, cc.getCredentials().length);
        Credential tgt = cc.getTgt();
        assertEquals("krbtgt/EXAMPLE.COM@EXAMPLE.COM", tgt.serverName.toString());
        assertEquals(tgt.serverName.toString(), tgt.ticket.sname.toString());
        assertEquals(17, tgt.key.getEType());
        assertEquals(16, tgt.key.getBytes().length);
        // 86400_000 ms is 24 hours, the TGT lifetime in the MIT file.
        assertEquals(86400_000L, tgt.endTime.getTime() - tgt.authTime.getTime());

        PrincipalName host = TestKdc.name("host/server");
        Credential service = cc.findCredential(host);
        assertEquals(host.toString(), service.ticket.sname.toString());
        assertTrue(service.flags.get(8) && !service.flags.get(1)); // renewable, not forwardable
        LoginOptions ops = new LoginOptions();
        // With no options set, nothing matches. Setting bit 8, which the ticket has, finds it.
        // Adding bit 1, which it lacks, loses it again.
        assertNull(cc.findCredential(ops, host));
        ops.set(8, true);
        assertSame(service, cc.findCredential(ops, host));
        ops.set(1, true);
        assertNull(cc.findCredential(ops, host));
        assertNull(cc.findCredential(TestKdc.name("host/other")));
    }

    @Test
    void writesACacheThatReadsBack() throws Exception {
        // Starts the shared KDC and sets java.security.krb5.conf to point at it, which the AS
        // exchange below needs.
        TestKdc.start();
        Credential tgt = new KrbAsReqBuilder(TestKdc.name("alice"),
                TestKdc.PASSWORD.toCharArray()).action().getCCreds();
        File file = dir.resolve("new.cc").toFile();
        CredentialCacheBase cc = CredentialCacheFactory.forFile(tgt.clientName, file);
        // forFile also records the cache in the static CredentialCacheBase.cache, which destroy
        // clears later.
        assertSame(cc, CredentialCacheBase.cache);
        // a cache opened later at another path leaves this one's file alone
        Path copy = dir.resolve("mit.cc");
        Files.copy(Paths.get(mitCache()), copy);
        FileCredentialCache mit = FileCredentialCache.open(null, copy.toString());
        cc.addCredential(tgt);
        cc.addCredential(withEnd(tgt, tgt.endTime.getTime() - 1000)); // older: dropped
        cc.write();
        FileCredentialCache read = FileCredentialCache.open(TestKdc.name("alice"), file.getPath());
        // A cache made here is written at version 0x0503, not at the 0x0504 of MIT's file.
        assertEquals(0x0503, read.version);
        Credential back = read.getTgt();
        // Only one credential is left, since the older duplicate was dropped.
        assertEquals(1, read.getCredentials().length);
        assertArrayEquals(tgt.key.getBytes(), back.key.getBytes());
        assertArrayEquals(tgt.ticket.asn1Encode(), back.ticket.asn1Encode());
        // Times are compared to the second, so lost milliseconds don't fail the test.
        assertEquals(tgt.endTime.getTime() / 1000, back.endTime.getTime() / 1000);
        assertArrayEquals(tgt.flags.toBooleanArray(), back.flags.toBooleanArray());
        cc.destroy();
        // destroy deletes the file and empties the static cache slot.
        assertFalse(file.exists());
        assertNull(CredentialCacheBase.cache);

        // MIT's file (0x0504): the newer TGT replaces MIT's, the service ticket stays
        mit.addCredential(tgt);
        mit.write();
        // Reopened from disk, so the checks see what write put in the file.
        mit = FileCredentialCache.open(null, copy.toString());
        assertEquals(2, mit.getCredentials().length);
        assertArrayEquals(tgt.key.getBytes(), mit.getTgt().key.getBytes());
        assertNotNull(mit.findCredential(TestKdc.name("host/server")));
    }

    @Test
    void everyVersionReadsBackAndTheDefaultPath() throws Exception {
        Credential c = FileCredentialCache.open(null, mitCache()).findCredential(
                TestKdc.name("host/server"));
        // Each version from 0x0501 to 0x0504 writes one credential through CacheWriter and must
        // read back at that same version.
        for (int v = 0x0501; v <= 0x0504; v++) {
            File f = dir.resolve("v" + v).toFile();
            // try-with-resources closes the stream before open reads the file.
            try (CacheWriter w = new CacheWriter(new FileOutputStream(f), v)) {
                w.writePrincipal(c.clientName);
                w.writeCredential(c);
            }
            FileCredentialCache cc = FileCredentialCache.open(c.clientName, f.getPath());
            assertEquals(v, cc.version);
            Credential back = cc.getCredentials()[0];
            assertEquals(c.serverName.toString(), back.serverName.toString());
            assertArrayEquals(c.key.getBytes(), back.key.getBytes());
            assertEquals(c.renewTill.getTime(), back.renewTill.getTime());
        }

        // Skipped when KRB5CCNAME is set, since the default path checked here assumes it is unset.
        assumeTrue(System.getenv("KRB5CCNAME") == null);
        String home = System.getProperty("user.home");
        System.setProperty("user.home", dir.toString());
        try {
            // With user.home at the temp directory, the default path is that directory plus the
            // user name.
            assertEquals(dir.resolve(System.getProperty("user.name")).toString(),
                    FileCredentialCache.getDefaultPath());
            // forPrincipal fills CredentialCacheBase.cache, which the next line writes to the
            // default path.
            CredentialCacheFactory.forPrincipal(c.clientName).addCredential(c);
            CredentialCacheBase.cache.write();
            assertEquals(c.serverName.toString(), FileCredentialCache.openDefault().getCredentials()[0].serverName.toString());
        } finally {
            // Restores user.home so that later tests see the real home directory.
            System.setProperty("user.home", home);
        }
    }

    @Test
    void errorPaths() throws Exception {
        File bad = dir.resolve("bad").toFile();
        // A four-byte file, which load rejects with IOException and open turns into null.
        Files.write(bad.toPath(), new byte[] {5, 5, 0, 0});
        assertThrows(IOException.class, () -> new FileCredentialCache().load(bad.getPath()));
        assertNull(FileCredentialCache.open(null, bad.getPath()));

        FileCredentialCache bob = new FileCredentialCache();
        // A cache bound to bob refuses MIT's file, whose principal is alice.
        bob.principal = TestKdc.name("bob");
        assertThrows(IOException.class, () -> bob.load(mitCache()));
        assertNull(FileCredentialCache.open(TestKdc.name("bob"), mitCache()));

        byte[] mit = Files.readAllBytes(Paths.get(mitCache()));
        // MIT's file cut short by 10 bytes must also make load throw.
        Files.write(bad.toPath(), java.util.Arrays.copyOf(mit, mit.length - 10));
        assertThrows(IOException.class, () -> new FileCredentialCache().load(bad.getPath()));

        // A missing file and a missing directory both give null rather than an exception.
        assertNull(FileCredentialCache.open(null, dir.resolve("none").toString()));
        assertNull(FileCredentialCache.open(null, dir.resolve("no/such/dir").toString()));
    }
}
