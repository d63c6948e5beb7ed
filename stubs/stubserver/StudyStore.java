/*
 * Stand-in for the study server, written for this project (not the real server).
 * In-memory state shared by the endpoint handlers; lost when the server stops.
 */
package stubserver;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class StudyStore {
    private static final SecureRandom RANDOM = new SecureRandom();

    private final String studyId;
    private final String clientSecret;
    private final Set<String> studyTokens = ConcurrentHashMap.newKeySet();

    public StudyStore(String studyId, String clientSecret) {
        this.studyId = studyId;
        this.clientSecret = clientSecret;
    }

    /**
     * Loads study.id and client.secret: the file named by system property stub.config if set,
     * else the class-path resource stubserver/study.properties, else
     * stubs/stubserver/study.properties relative to the working directory.
     */
    public static StudyStore fromConfig() {
        Properties p = new Properties();
        String path = System.getProperty("stub.config");
        try {
            InputStream in = path != null ? new FileInputStream(path)
                    : StudyServer.class.getResourceAsStream("study.properties");
            if (in == null) {
                File f = new File("stubs/stubserver/study.properties");
                if (!f.isFile()) {
                    throw new IllegalStateException("study.properties not found on the class path"
                            + " nor at " + f.getAbsolutePath() + "; set -Dstub.config=<file>");
                }
                in = new FileInputStream(f);
            }
            try {
                p.load(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read study config", e);
        }
        String id = p.getProperty("study.id");
        String secret = p.getProperty("client.secret");
        if (id == null || secret == null) {
            throw new IllegalStateException("study config needs study.id and client.secret");
        }
        return new StudyStore(id.trim(), secret.trim());
    }

    public String getStudyId() {
        return studyId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    /** The hash a client must send: lowercase hex SHA-256 of study id + client secret. */
    public String expectedHash() {
        return sha256Hex(studyId + clientSecret);
    }

    public String newStudyToken() {
        String token = randomToken();
        studyTokens.add(token);
        return token;
    }

    public boolean isStudyToken(String token) {
        return token != null && studyTokens.contains(token);
    }

    public static String randomToken() {
        byte[] b = new byte[20];
        RANDOM.nextBytes(b);
        return hex(b);
    }

    public static String sha256Hex(String s) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            return hex(md.digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        }
        return sb.toString();
    }
}
