// Stand-in for the app's API server (not the real backend).
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HexFormat;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/** Files the stand-in makes: its TLS certificate, key archives and flag icons. */
final class Artifacts {
    static final String KEY_STORE = "server.p12";
    static final String TRUST_STORE = "truststore.jks";
    private static final String ALIAS = "stubserver";
    private static final char[] PASSWORD = "changeit".toCharArray();

    private Artifacts() {
    }

    /**
     * Creates (once) a self-signed localhost certificate in stateDir with the JDK's keytool, writes a
     * trust store holding it next to it, and returns the server's TLS context.
     */
    static SSLContext tls(Path stateDir) throws IOException, InterruptedException, GeneralSecurityException {
        Files.createDirectories(stateDir);
        Path keyStoreFile = stateDir.resolve(KEY_STORE);
        Path trustStoreFile = stateDir.resolve(TRUST_STORE);
        boolean newKey = !Files.exists(keyStoreFile);
        if (newKey) {
            Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-alias", ALIAS, "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
                    "-keystore", keyStoreFile.toString(), "-storetype", "PKCS12",
                    "-storepass", new String(PASSWORD), "-keypass", new String(PASSWORD))
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            if (keytool.waitFor() != 0)
                throw new IOException("keytool failed for " + keyStoreFile);
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keyStoreFile)) {
            keyStore.load(in, PASSWORD);
        }
        if (newKey || !Files.exists(trustStoreFile)) {
            // JKS keeps trusted certificates unencrypted, so the file works without a trust store password.
            KeyStore trustStore = KeyStore.getInstance("JKS");
            trustStore.load(null, null);
            trustStore.setCertificateEntry(ALIAS, keyStore.getCertificate(ALIAS));
            try (OutputStream out = Files.newOutputStream(trustStoreFile)) {
                trustStore.store(out, PASSWORD);
            }
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    /** The zip the app unpacks into its files directory: a client config for the server and its keys. */
    static byte[] keyArchive(String token, ApiServer.Server server) throws IOException {
        String seed = token + "/" + server.code();
        String config = "# " + server.name() + "\n"
                + "client\ndev tun\nproto " + server.proto() + "\n"
                + "remote " + server.host() + " " + server.port() + "\n"
                + "resolv-retry infinite\nnobind\npersist-key\npersist-tun\nremote-cert-tls server\n"
                + "ca ca-cert.pem\ncert client_1.cert\nkey client_1.key\ntls-auth ta.key 1\n"
                + "cipher AES-256-GCM\nverb 3\n";
        StringBuilder staticKey = new StringBuilder("-----BEGIN OpenVPN Static key V1-----\n");
        String hex = HexFormat.of().formatHex(derive("ta", seed, 256));
        for (int i = 0; i < hex.length(); i += 32)
            staticKey.append(hex, i, i + 32).append('\n');
        staticKey.append("-----END OpenVPN Static key V1-----\n");

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            put(zip, "config-tls.ovpn", config);
            put(zip, "ca-cert.pem", pem("CERTIFICATE", derive("ca", server.code(), 768)));
            put(zip, "client_1.cert", pem("CERTIFICATE", derive("cert", seed, 768)));
            put(zip, "client_1.key", pem("PRIVATE KEY", derive("key", seed, 1216)));
            put(zip, "ta.key", staticKey.toString());
        }
        return bytes.toByteArray();
    }

    private static void put(ZipOutputStream zip, String name, String text) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(text.getBytes(StandardCharsets.US_ASCII));
        zip.closeEntry();
    }

    private static String pem(String label, byte[] der) {
        return "-----BEGIN " + label + "-----\n"
                + Base64.getMimeEncoder(64, new byte[] {'\n'}).encodeToString(der)
                + "\n-----END " + label + "-----\n";
    }

    /** length bytes derived from label and seed by chained SHA-256. */
    private static byte[] derive(String label, String seed, int length) {
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            byte[] out = new byte[length];
            for (int i = 0; i < length; i += 32) {
                byte[] block = sha.digest((label + ":" + seed + ":" + i).getBytes(StandardCharsets.UTF_8));
                System.arraycopy(block, 0, out, i, Math.min(32, length - i));
            }
            return out;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A size x size PNG of one colour (0xRRGGBB). */
    static byte[] png(int rgb, int size) throws IOException {
        byte[] row = new byte[1 + size * 3];
        for (int x = 0; x < size; x++) {
            row[1 + 3 * x] = (byte) (rgb >> 16);
            row[2 + 3 * x] = (byte) (rgb >> 8);
            row[3 + 3 * x] = (byte) rgb;
        }
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(pixels)) {
            for (int y = 0; y < size; y++)
                z.write(row);
        }
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream h = new DataOutputStream(header);
        h.writeInt(size);
        h.writeInt(size);
        h.write(new byte[] {8, 2, 0, 0, 0}); // 8-bit RGB, no interlace

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(png, "IHDR", header.toByteArray());
        chunk(png, "IDAT", pixels.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream png, String type, byte[] data) throws IOException {
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(data);
        DataOutputStream out = new DataOutputStream(png);
        out.writeInt(data.length);
        out.write(name);
        out.write(data);
        out.writeInt((int) crc.getValue());
    }
}
