package station;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import okhttp3.HttpUrl;
import okhttp3.Protocol;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;

/**
 * Stand-ins for the station's servers, which can't be had here: the now-playing feed, the music
 * search with its artwork, the vote service, the published version, the IP lookup and, over TLS,
 * the song request form. They listen on this machine's loopback address: one server is the HTTP
 * proxy for every http host the app calls, routing on the Host header and the path; a second one
 * is the tunnelling proxy with TLS for the form host. They answer from their own data
 * (playlist.tsv and catalogue.tsv beside this package) and keep every form they receive.
 * {@link #useAsProxy()} is the setting that points the JVM, and so the app, at them.
 */
public final class StationServers {

    public static final String FEED_HOST = "feed.stationhost.example";
    public static final String SEARCH_HOST = "itunes.apple.com";
    public static final String LIKE_HOST = "api.likeservice.example";
    public static final String IP_HOST = "ip-api.com";
    public static final String FORM_HOST = "www.form-host.example";

    private static final Pattern ARTWORK = Pattern.compile("/artwork/(\\d+)/(\\d+)x(\\d+)bb\\.png");

    private final MockWebServer http = new MockWebServer();
    private final MockWebServer https = new MockWebServer();
    private final HeldCertificate formCertificate = new HeldCertificate.Builder()
            .addSubjectAlternativeName(FORM_HOST).build();
    private final List<String[]> playlist = read("playlist.tsv");
    private final List<String[]> catalogue = read("catalogue.tsv");

    private volatile String[] onAir = playlist.get(1);
    private volatile String publishedVersion;
    private volatile boolean formAnswers = true;
    private volatile boolean feedAnswers = true;
    /** The forms the vote service received, field by field. */
    public final List<Map<String, String>> votes = new CopyOnWriteArrayList<>();
    /** The forms the song request service received, field by field. */
    public final List<Map<String, String>> requests = new CopyOnWriteArrayList<>();
    /** The host and path of every request answered. */
    public final List<String> served = new CopyOnWriteArrayList<>();

    public StationServers() throws Exception {
        Logger.getLogger(MockWebServer.class.getName()).setLevel(Level.WARNING);
        http.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return answer(request);
            }
        });
        https.setProtocols(Collections.singletonList(Protocol.HTTP_1_1));
        https.useHttps(new HandshakeCertificates.Builder().heldCertificate(formCertificate)
                .build().sslSocketFactory(), true);
        https.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return "CONNECT".equals(request.getMethod()) ? new MockResponse() : answer(request);
            }

            @Override
            public MockResponse peek() {
                return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
            }
        });
        http.start(InetAddress.getLoopbackAddress(), 0);
        https.start(InetAddress.getLoopbackAddress(), 0);
    }

    /**
     * Points the JVM's http and https proxies at these servers and trusts the form host's
     * certificate through a trust store written under target/.
     */
    public void useAsProxy() throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setCertificateEntry(FORM_HOST, formCertificate.certificate());
        File file = new File("target", "station-truststore.p12");
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            store.store(out, "station".toCharArray());
        }
        System.setProperty("javax.net.ssl.trustStore", file.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", "station");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        System.setProperty("http.proxyHost", http.getHostName());
        System.setProperty("http.proxyPort", String.valueOf(http.getPort()));
        System.setProperty("https.proxyHost", https.getHostName());
        System.setProperty("https.proxyPort", String.valueOf(https.getPort()));
    }

    /**
     * Back to the first track on air, no version published, the form and the feed answering,
     * nothing kept.
     */
    public void reset() {
        onAir = playlist.get(1);
        publishedVersion = null;
        formAnswers = true;
        feedAnswers = true;
        votes.clear();
        requests.clear();
        served.clear();
    }

    /** Puts the playlist's track with this ID on air. */
    public void putOnAir(String id) {
        for (String[] track : playlist) {
            if (track[0].equals(id)) {
                onAir = track;
                return;
            }
        }
        throw new IllegalArgumentException("No track " + id + " in the playlist");
    }

    /** Publishes this version of the app; null publishes none, and the server does not answer. */
    public void publishVersion(String version) {
        publishedVersion = version;
    }

    /** Whether the song request form answers; when not, it drops the connection. */
    public void setFormAnswers(boolean answers) {
        formAnswers = answers;
    }

    /** Whether the now-playing feed answers; when not, it drops the connection. */
    public void setFeedAnswers(boolean answers) {
        feedAnswers = answers;
    }

    private MockResponse answer(RecordedRequest request) {
        String host = request.getHeader("Host").replaceFirst(":\\d+$", "");
        // A proxy is sent the whole URL, the tunnelled form host only its path.
        String target = request.getRequestLine().split(" ")[1];
        HttpUrl url = HttpUrl.get(target.startsWith("/") ? "https://" + host + target : target);
        String path = url.encodedPath();
        Matcher artwork = ARTWORK.matcher(path);
        served.add(host + path);
        if (host.equals(FEED_HOST) && !feedAnswers) {
            return new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST);
        } else if (host.equals(FEED_HOST)) {
            return new MockResponse().setBody("<musica>\n  <ID>" + onAir[0] + "</ID>\n  <album>"
                    + onAir[1] + "</album>\n  <singer>" + onAir[2] + "</singer>\n  <song>"
                    + onAir[3] + "</song>\n</musica>\n");
        } else if (host.equals(SEARCH_HOST) && path.equals("/search")) {
            return search(url.queryParameter("term"));
        } else if (host.equals(SEARCH_HOST) && artwork.matches()
                && Integer.parseInt(artwork.group(1)) < catalogue.size()) {
            return artwork(catalogue.get(Integer.parseInt(artwork.group(1)))[2],
                    Integer.parseInt(artwork.group(2)), Integer.parseInt(artwork.group(3)));
        } else if (host.equals(LIKE_HOST) && path.equals("/9.1/like.php")) {
            votes.add(form(request));
            return new MockResponse().setBody("ok");
        } else if (host.equals(LIKE_HOST) && path.equals("/9.1/versao.php")) {
            return publishedVersion == null
                    ? new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST)
                    : new MockResponse().setBody(publishedVersion);
        } else if (host.equals(IP_HOST) && path.equals("/json")) {
            // The servers listen on loopback only, so every caller reaches them from there.
            return new MockResponse().setBody("{\"status\":\"success\",\"query\":\""
                    + InetAddress.getLoopbackAddress().getHostAddress() + "\"}");
        } else if (host.equals(FORM_HOST) && path.equals("/contato_radio_salvar.php")) {
            if (!formAnswers) {
                return new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST);
            }
            requests.add(form(request));
            return new MockResponse().setBody("ok");
        }
        return new MockResponse().setResponseCode(404);
    }

    /** Answers the catalogue's entries whose artist and song are both in the term. */
    private MockResponse search(String term) {
        StringBuilder results = new StringBuilder();
        int count = 0;
        String wanted = term == null ? "" : term.toLowerCase(Locale.ROOT);
        // Only entries with both artist and song inside the term match, and each result has just
        // artist, track and one artwork URL; the iTunes Search API matches words more loosely and
        // returns many more fields.
        for (int i = 1; i < catalogue.size(); i++) {
            String[] entry = catalogue.get(i);
            if (wanted.contains(entry[0].toLowerCase(Locale.ROOT))
                    && wanted.contains(entry[1].toLowerCase(Locale.ROOT))) {
                results.append(count++ == 0 ? "" : ",").append("{\"artistName\":\"")
                        .append(entry[0]).append("\",\"trackName\":\"").append(entry[1])
                        .append("\",\"artworkUrl100\":\"http://").append(SEARCH_HOST)
                        .append("/artwork/").append(i).append("/100x100bb.png\"}");
            }
        }
        return new MockResponse().setHeader("Content-Type", "application/json")
                .setBody("{\"resultCount\":" + count + ",\"results\":[" + results + "]}");
    }

    /** A plain placeholder cover: the entry's colour over the whole size asked for. */
    private static MockResponse artwork(String colour, int width, int height) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.decode(colour).getRGB();
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", png);
        } catch (Exception e) {
            return new MockResponse().setResponseCode(500);
        }
        return new MockResponse().setHeader("Content-Type", "image/png")
                .setBody(new Buffer().write(png.toByteArray()));
    }

    private static Map<String, String> form(RecordedRequest request) {
        Map<String, String> fields = new LinkedHashMap<>();
        for (String pair : request.getBody().readUtf8().split("&")) {
            String[] parts = pair.split("=", 2);
            try {
                fields.put(URLDecoder.decode(parts[0], "UTF-8"),
                        parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
            } catch (Exception e) {
                fields.put(parts[0], parts.length > 1 ? parts[1] : "");
            }
        }
        return fields;
    }

    private static List<String[]> read(String name) {
        List<String[]> rows = new ArrayList<>();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                StationServers.class.getResourceAsStream(name), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                rows.add(line.split("\t", -1));
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read " + name, e);
        }
        return rows;
    }
}
