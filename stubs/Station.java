/*
 * Stand-in for the station's servers, which these machines can't reach: the live stream at
 * https://stream.zeno.fm/... and the metadata feed at https://api.zeno.fm/mounts/metadata/subscribe/...
 * One HTTPS server on 127.0.0.1:443 (the JVM's hosts file, stubs/hosts, points both names here).
 *
 *   java stubs/Station.java <titles file> <keystore.p12> <seconds per title>
 *
 * The titles ("Artist - Song" lines of the file) take turns on the air, each for the given
 * seconds. The feed sends the one on the air as a server-sent event each time it changes, with
 * keepalive comments between. The stream is endless PCM WAV (a soft tone), sent as fast as the
 * listener takes it (Robolectric's audio track plays at once); with `Icy-MetaData: 1` it carries,
 * every icy-metaint bytes, the title on the air when that audio plays, counted from the request.
 * The TLS key (password "station") is made with keytool on the first start and kept in the file.
 * Plain sockets, not the JDK's HttpServer, so that headers go out in lower case as on the real
 * servers ("icy-metaint").
 */
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.List;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Station {
    static final char[] PASSWORD = "station".toCharArray();
    static final int RATE = 8000, BYTES_PER_SECOND = RATE * 2, METAINT = 8000;

    static List<String> titles;
    static long secondsPerTitle;
    static final long startMs = System.currentTimeMillis();

    public static void main(String[] args) throws Exception {
        titles = Files.readAllLines(Path.of(args[0])).stream().map(String::trim).filter(s -> !s.isEmpty()).toList();
        secondsPerTitle = Long.parseLong(args[2]);
        Path keystore = Path.of(args[1]);
        if (!Files.exists(keystore)) makeKey(keystore);

        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keystore.toFile())) { ks.load(in, PASSWORD); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);

        ServerSocket server = tls.getServerSocketFactory().createServerSocket(443, 16, InetAddress.getByName("127.0.0.1"));
        System.out.println("Station on the air: https://127.0.0.1:443 (" + titles.size() + " titles)");
        while (true) {
            Socket socket = server.accept();
            new Thread(() -> serve(socket)).start();
        }
    }

    static void makeKey(Path keystore) throws Exception {
        Files.createDirectories(keystore.toAbsolutePath().getParent());
        String keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
        int rc = new ProcessBuilder(keytool, "-genkeypair", "-alias", "station", "-keyalg", "RSA",
            "-keysize", "2048", "-validity", "30", "-dname", "CN=stream.zeno.fm",
            "-ext", "SAN=dns:stream.zeno.fm,dns:api.zeno.fm", "-storetype", "PKCS12",
            "-keystore", keystore.toString(), "-storepass", new String(PASSWORD))
            .inheritIO().start().waitFor();
        if (rc != 0) throw new IOException("keytool failed: " + rc);
    }

    /** One request: the feed's path gets the feed, any other path the stream. */
    static void serve(Socket socket) {
        try (socket; OutputStream out = socket.getOutputStream()) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
            String request = in.readLine();
            boolean icy = false;
            for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                icy |= line.toLowerCase().replace(" ", "").equals("icy-metadata:1");
            }
            if (request == null) return;
            if (request.split(" ")[1].startsWith("/mounts/metadata/subscribe/")) feed(out);
            else stream(out, icy);
        } catch (Exception e) {
            // the listener went away
        }
    }

    static void head(OutputStream out, String... headers) throws IOException {
        StringBuilder head = new StringBuilder("HTTP/1.1 200 OK\r\nConnection: close\r\n");
        for (String h : headers) head.append(h).append("\r\n");
        out.write(head.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
    }

    /** The title on the air at the given wall-clock time. */
    static String titleAt(long ms) {
        long turn = Math.max(0, ms - startMs) / 1000 / secondsPerTitle;
        return titles.get((int) (turn % titles.size()));
    }

    static void feed(OutputStream out) throws Exception {
        head(out, "Content-Type: text/event-stream", "Cache-Control: no-cache");
        String sent = null;
        for (int tick = 0; ; tick++) {
            String title = titleAt(System.currentTimeMillis());
            if (!title.equals(sent)) {
                String json = title.replace("\\", "\\\\").replace("\"", "\\\"");
                out.write(("data: {\"streamTitle\":\"" + json + "\"}\n\n").getBytes(StandardCharsets.UTF_8));
                sent = title;
            } else if (tick % 10 == 0) {
                out.write(": keepalive\n\n".getBytes(StandardCharsets.UTF_8));
            }
            out.flush();
            Thread.sleep(200);
        }
    }

    static void stream(OutputStream out, boolean icy) throws Exception {
        if (icy) head(out, "Content-Type: audio/wav", "icy-metaint: " + METAINT);
        else head(out, "Content-Type: audio/wav");
        long connectedMs = System.currentTimeMillis();
        out.write(wavHeader());
        long sent = 0; // audio bytes sent
        int sinceMeta = 44;
        byte[] audio = tone();
        while (true) {
            for (int off = 0; off < audio.length; ) {
                int n = icy ? Math.min(audio.length - off, METAINT - sinceMeta) : audio.length - off;
                out.write(audio, off, n);
                off += n;
                sent += n;
                sinceMeta += n;
                if (icy && sinceMeta == METAINT) {
                    out.write(icyBlock(titleAt(connectedMs + sent * 1000 / BYTES_PER_SECOND)));
                    sinceMeta = 0;
                }
            }
        }
    }

    /** One second of a soft 440 Hz tone: a whole number of cycles, so it repeats without a seam. */
    static byte[] tone() {
        byte[] audio = new byte[BYTES_PER_SECOND];
        for (int i = 0; i < audio.length; i += 2) {
            short s = (short) (3000 * Math.sin(2 * Math.PI * 440 * (i / 2) / RATE));
            audio[i] = (byte) s;
            audio[i + 1] = (byte) (s >> 8);
        }
        return audio;
    }

    /** One ICY metadata block: its length in 16-byte units, then the padded text. */
    static byte[] icyBlock(String title) {
        byte[] text = ("StreamTitle='" + title.replace("'", "") + "';").getBytes(StandardCharsets.UTF_8);
        int units = Math.min(255, (text.length + 15) / 16);
        byte[] block = new byte[1 + units * 16];
        block[0] = (byte) units;
        System.arraycopy(text, 0, block, 1, Math.min(text.length, units * 16));
        return block;
    }

    /** RIFF/WAVE header for 16-bit mono PCM with the largest sizes a WAV can state: endless. */
    static byte[] wavHeader() {
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(-1).put("WAVE".getBytes());
        b.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
            .putInt(RATE).putInt(BYTES_PER_SECOND).putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes()).putInt(-1 - 36);
        return b.array();
    }
}
