/*
 * Stand-in for the retired playlist feed server (gdata.youtube.com) and its thumbnail host
 * (i.ytimg.com), which the app reads; for the tests and the start only, not part of the app.
 * It answers what the app asks and reads: a playlist as JSON-C from playlists.tsv beside it, at
 * most max-results videos, 404 for a playlist it doesn't hold; each video's player URL and
 * thumbnail URL built from its id; each thumbnail a PNG of one colour made from the video id.
 * HTTPS on 127.0.0.1:443; the pom's settings point both host names here and trust its certificate.
 */
package feed;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.codehaus.jackson.JsonEncoding;
import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerator;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.net.ssl.SSLContext;

public final class PlaylistFeedServer {
    public static final String DATA_FILE = "stubs/feed/playlists.tsv";
    private static final String FEED_PATH = "/feeds/api/playlists/";
    private static final String THUMBNAIL_PATH = "/vi/";
    private static final String THUMBNAIL_FILE = "/hqdefault.png";

    /** Playlist id to its videos, each {video id, title}, in the data file's order. */
    private final Map<String, List<String[]>> mPlaylists = new LinkedHashMap<String, List<String[]>>();
    private final Set<String> mVideoIds = new HashSet<String>();
    private HttpsServer mServer;

    /** Reads DATA_FILE, relative to the project's directory (where Maven runs). */
    public PlaylistFeedServer() throws IOException {
        for (String line : Files.readAllLines(Paths.get(DATA_FILE), StandardCharsets.UTF_8)) {
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] fields = line.split("\t");
            List<String[]> videos = mPlaylists.get(fields[0]);
            if (videos == null) {
                videos = new ArrayList<String[]>();
                mPlaylists.put(fields[0], videos);
            }
            videos.add(new String[] {fields[1], fields[2]});
            mVideoIds.add(fields[1]);
        }
    }

    public synchronized void start() throws IOException, GeneralSecurityException {
        mServer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        // The default context takes its key from javax.net.ssl.keyStore, set by the pom.
        mServer.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        mServer.createContext("/", exchange -> {
            try {
                answer(exchange);
            } finally {
                exchange.close();
            }
        });
        mServer.start();
    }

    public synchronized void stop() {
        if (mServer != null) {
            mServer.stop(0);
            mServer = null;
        }
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = null;
        String type = null;
        if (path.startsWith(FEED_PATH)) {
            String playlistId = path.substring(FEED_PATH.length());
            List<String[]> videos = mPlaylists.get(playlistId);
            if (videos != null) {
                // Only max-results is read from the query. Other parameters, such as alt or
                // start-index, which the real GData feed honoured, are ignored here.
                body = feed(playlistId, videos, maxResults(exchange.getRequestURI().getRawQuery()));
                type = "application/json; charset=UTF-8";
            }
        } else if (path.startsWith(THUMBNAIL_PATH) && path.endsWith(THUMBNAIL_FILE)) {
            String videoId = path.substring(THUMBNAIL_PATH.length(), path.length() - THUMBNAIL_FILE.length());
            if (mVideoIds.contains(videoId)) {
                body = thumbnail(videoId);
                type = "image/png";
            }
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /** The max-results query parameter, or no limit without it. */
    private static int maxResults(String query) {
        if (query != null) {
            for (String parameter : query.split("&")) {
                if (parameter.startsWith("max-results=")) {
                    return Integer.parseInt(parameter.substring("max-results=".length()));
                }
            }
        }
        return Integer.MAX_VALUE;
    }

    /** The JSON-C envelope: {"apiVersion", "data": {"id", "items": [{"id", "video": {...}}]}}. */
    private static byte[] feed(String playlistId, List<String[]> videos, int maxResults) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        JsonGenerator json = new JsonFactory().createJsonGenerator(bytes, JsonEncoding.UTF8);
        json.writeStartObject();
        json.writeStringField("apiVersion", "2.1");
        json.writeObjectFieldStart("data");
        json.writeStringField("id", playlistId);
        json.writeArrayFieldStart("items");
        for (String[] video : videos.subList(0, Math.min(maxResults, videos.size()))) {
            json.writeStartObject();
            json.writeStringField("id", playlistId + "." + video[0]);
            json.writeObjectFieldStart("video");
            json.writeStringField("title", video[1]);
            json.writeObjectFieldStart("player");
            json.writeStringField("default", "https://www.youtube.com/watch?v=" + video[0]);
            json.writeEndObject();
            json.writeObjectFieldStart("thumbnail");
            json.writeStringField("hqDefault", "https://i.ytimg.com" + THUMBNAIL_PATH + video[0] + THUMBNAIL_FILE);
            json.writeEndObject();
            json.writeEndObject();
            json.writeEndObject();
        }
        json.writeEndArray();
        json.writeEndObject();
        json.writeEndObject();
        json.close();
        return bytes.toByteArray();
    }

    /** A 120x90 PNG filled with a colour made from the video id. */
    private static byte[] thumbnail(String videoId) throws IOException {
        BufferedImage image = new BufferedImage(120, 90, BufferedImage.TYPE_INT_RGB);
        int rgb = videoId.hashCode() & 0xFFFFFF;
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }
}
