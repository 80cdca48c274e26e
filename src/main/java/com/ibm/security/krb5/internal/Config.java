package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.KrbException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The Kerberos configuration: the krb5.conf file that the system property
 * java.security.krb5.conf names, else /etc/krb5.conf. With no file, nothing
 * is set and the defaults apply.
 */
public class Config {

    private static Config instance;

    private final String fileName;

    /** Each value under its path of sections and keys, joined by dots. */
    private final Map<String, List<String>> values = new HashMap<>();

    /** The configuration of the file named now; it is read again when another file is named. */
    public static synchronized Config getInstance() throws KrbException {
        String file = System.getProperty("java.security.krb5.conf", "/etc/krb5.conf");
        if (instance == null || !instance.fileName.equals(file)) {
            instance = new Config(file);
        }
        return instance;
    }

    private Config(String fileName) throws KrbException {
        this.fileName = fileName;
        Path path = Paths.get(fileName);
        if (!Files.isRegularFile(path)) {
            return;
        }
        try {
            Deque<String> sections = new ArrayDeque<>();
            for (String raw : Files.readAllLines(path, StandardCharsets.UTF_8)) {
                String line = raw.trim();
                if (line.isEmpty() || line.startsWith("#") || line.startsWith(";")) {
                    continue;
                }
                if (line.startsWith("[") && line.endsWith("]")) {
                    sections.clear();
                    sections.add(line.substring(1, line.length() - 1).trim());
                } else if (line.startsWith("}")) {
                    sections.pollLast();
                } else if (line.indexOf('=') > 0) {
                    int equals = line.indexOf('=');
                    String key = line.substring(0, equals).trim();
                    String value = line.substring(equals + 1).trim();
                    sections.add(key);
                    if (!value.equals("{")) {
                        values.computeIfAbsent(String.join(".", sections),
                                k -> new ArrayList<>()).add(value);
                        sections.pollLast();
                    }
                }
            }
        } catch (IOException e) {
            throw (KrbException) new KrbException(fileName, 60).initCause(e);
        }
    }

    /** Every value under the path, such as ("realms", "EXAMPLE.COM", "kdc"). */
    public List<String> getAll(String... path) {
        return values.getOrDefault(String.join(".", path), Collections.emptyList());
    }

    /** The first value under the path, or null. */
    public String get(String... path) {
        List<String> all = getAll(path);
        return all.isEmpty() ? null : all.get(0);
    }

    public String getDefaultRealm() throws KrbException {
        String realm = get("libdefaults", "default_realm");
        if (realm == null) {
            throw new KrbException("default_realm", 60);
        }
        return realm;
    }

    /** True when libdefaults sets noaddresses to false: requests then carry this host's addresses. */
    public boolean useAddresses() {
        return "false".equalsIgnoreCase(get("libdefaults", "noaddresses"));
    }
}
