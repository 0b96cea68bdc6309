/*
 * Stand-in for the image-recognition REST service that core.api.SearchService talks to (it cannot
 * be had here). JDK only. It binds 127.0.0.1 and answers:
 *   POST /search/image   multipart part "q" (a JPEG): the trigger whose picture is nearest to the
 *                        uploaded pixels (8x8 colour grid fingerprint, within a threshold);
 *   GET  /search/barcode ?q=: the trigger with that barcode;
 *   POST /log/match      form trigger_id, frame: a JSON boolean array, [true] for a known trigger;
 *   GET  /triggers/NAME  the catalogue picture a result's matched_url names.
 * Results use core.model.SearchResult's JSON keys; no match is a 404 with an ApiError body
 * (code, message). Requests without IQ-APP-ID get a 401. A request without the session cookie
 * gets one (Set-Cookie iq_session). The catalogue (catalogue.tsv and the pictures) lies beside this
 * file: stubs/recognition, or the folder in -Drecognition.catalogue or the second argument.
 * Usage: java recognition.RecognitionServer PORT [CATALOGUE_DIR]
 */
package recognition;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public final class RecognitionServer {

    /** Mean absolute difference (0..255) of two fingerprints below which pictures match. */
    static final double THRESHOLD = 24;
    static final int GRID = 8;
    static final String SESSION = "iq_session";

    /** One line of catalogue.tsv. */
    public static final class Trigger {
        public final String id;
        public final int type;
        public final int frame;
        public final File image;
        public final String barcode;
        public final String title;
        public final String payload;
        final double[] fingerprint;

        Trigger(File dir, String line) throws IOException {
            String[] f = line.split("\t");
            id = f[0];
            type = Integer.parseInt(f[1]);
            frame = Integer.parseInt(f[2]);
            image = new File(dir, f[3]);
            barcode = f[4];
            title = f[5];
            payload = f[6];
            fingerprint = fingerprint(ImageIO.read(image));
        }
    }

    private final HttpServer server;
    private final List<Trigger> triggers = new ArrayList<>();
    private final List<String> loggedMatches = Collections.synchronizedList(new ArrayList<String>());
    private volatile Headers lastHeaders = new Headers();

    private RecognitionServer(int port, File dir) throws IOException {
        for (String line : Files.readAllLines(new File(dir, "catalogue.tsv").toPath(), StandardCharsets.UTF_8)) {
            if (!line.isEmpty() && !line.startsWith("#")) {
                triggers.add(new Trigger(dir, line));
            }
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "recognition-server");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
    }

    /** Starts a server on the port (0 = a free one) with the catalogue in stubs/recognition. */
    public static RecognitionServer start(int port) {
        return start(port, new File(System.getProperty("recognition.catalogue", "stubs/recognition")));
    }

    public static RecognitionServer start(int port, File catalogueDir) {
        try {
            return new RecognitionServer(port, catalogueDir);
        } catch (IOException e) {
            throw new IllegalStateException("recognition stand-in failed to start: " + e, e);
        }
    }

    public static void main(String[] args) {
        RecognitionServer server = args.length > 1
                ? start(Integer.parseInt(args[0]), new File(args[1])) : start(Integer.parseInt(args[0]));
        System.out.println("recognition stand-in at " + server.url() + " with " + server.triggers().size() + " triggers");
    }

    /** The URL to give AIQKit.init as api_url (Retrofit's endpoint), e.g. http://127.0.0.1:PORT */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public List<Trigger> triggers() {
        return Collections.unmodifiableList(triggers);
    }

    /** "trigger_id/frame" of each POST /log/match received, oldest first. */
    public List<String> loggedMatches() {
        return new ArrayList<>(loggedMatches);
    }

    /** The headers of the latest request (look-ups ignore case). */
    public Headers lastHeaders() {
        return lastHeaders;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            lastHeaders = exchange.getRequestHeaders();
            String cookies = String.valueOf(exchange.getRequestHeaders().get("Cookie"));
            if (!cookies.contains(SESSION + "=")) {
                exchange.getResponseHeaders().add("Set-Cookie", SESSION + "=" + UUID.randomUUID() + "; Path=/");
            }
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (method.equals("GET") && path.startsWith("/triggers/")) {
                for (Trigger trigger : triggers) {
                    if (path.equals("/triggers/" + trigger.image.getName())) {
                        send(exchange, 200, "image/png", Files.readAllBytes(trigger.image.toPath()));
                        return;
                    }
                }
                error(exchange, 404, "E_NOT_FOUND", "no such picture");
                return;
            }
            String appId = exchange.getRequestHeaders().getFirst("IQ-APP-ID");
            if (appId == null || appId.isEmpty()) {
                error(exchange, 401, "E_NOT_AUTHED", "IQ-APP-ID header missing");
            } else if (method.equals("POST") && path.equals("/search/image")) {
                searchImage(exchange, body);
            } else if (method.equals("GET") && path.equals("/search/barcode")) {
                String code = query(exchange.getRequestURI().getRawQuery()).get("q");
                for (Trigger trigger : triggers) {
                    if (trigger.barcode.equals(code)) {
                        found(exchange, trigger);
                        return;
                    }
                }
                error(exchange, 404, "E_NOT_FOUND", "no trigger has barcode " + code);
            } else if (method.equals("POST") && path.equals("/log/match")) {
                Map<String, String> form = query(new String(body, StandardCharsets.UTF_8));
                String id = form.get("trigger_id");
                loggedMatches.add(id + "/" + form.get("frame"));
                boolean known = false;
                for (Trigger trigger : triggers) {
                    known |= trigger.id.equals(id);
                }
                send(exchange, 200, "application/json", ("[" + known + "]").getBytes(StandardCharsets.UTF_8));
            } else {
                error(exchange, 404, "E_NOT_FOUND", "no route " + method + " " + path);
            }
        } catch (RuntimeException e) {
            error(exchange, 500, "CLIENT_E_UNKNOWN", String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    private void searchImage(HttpExchange exchange, byte[] body) throws IOException {
        byte[] jpeg = part(exchange.getRequestHeaders().getFirst("Content-Type"), body, "q");
        BufferedImage image = jpeg == null ? null : ImageIO.read(new ByteArrayInputStream(jpeg));
        if (image == null) {
            error(exchange, 400, "NOT_IMAGE", "multipart part q holds no readable image");
            return;
        }
        double[] print = fingerprint(image);
        Trigger best = null;
        double bestDistance = Double.MAX_VALUE;
        for (Trigger trigger : triggers) {
            double distance = distance(print, trigger.fingerprint);
            if (distance < bestDistance) {
                best = trigger;
                bestDistance = distance;
            }
        }
        if (best != null && bestDistance <= THRESHOLD) {
            found(exchange, best);
        } else {
            error(exchange, 404, "E_NOT_FOUND", "no trigger matches the image");
        }
    }

    private void found(HttpExchange exchange, Trigger t) throws IOException {
        String json = "{\"trigger_id\":" + quote(t.id) + ",\"trigger_type\":\"" + t.type + "\",\"frame\":" + t.frame
                + ",\"searchbar_title\":" + quote(t.title) + ",\"payload\":" + quote(t.payload)
                + ",\"matched_url\":" + quote(url() + "/triggers/" + t.image.getName()) + "}";
        send(exchange, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    private static void error(HttpExchange exchange, int status, String code, String message) throws IOException {
        String json = "{\"code\":" + quote(code) + ",\"message\":" + quote(message) + "}";
        send(exchange, status, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] data) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    /** Mean colour of each cell of a GRID x GRID split of the picture, r g b per cell. */
    static double[] fingerprint(BufferedImage image) {
        int w = image.getWidth();
        int h = image.getHeight();
        double[] sums = new double[GRID * GRID * 3];
        int[] counts = new int[GRID * GRID];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int rgb = image.getRGB(x, y);
                int cell = (y * GRID / h) * GRID + x * GRID / w;
                sums[cell * 3] += (rgb >> 16) & 0xff;
                sums[cell * 3 + 1] += (rgb >> 8) & 0xff;
                sums[cell * 3 + 2] += rgb & 0xff;
                counts[cell]++;
            }
        }
        for (int i = 0; i < sums.length; i++) {
            sums[i] /= Math.max(1, counts[i / 3]);
        }
        return sums;
    }

    static double distance(double[] a, double[] b) {
        double sum = 0;
        for (int i = 0; i < a.length; i++) {
            sum += Math.abs(a[i] - b[i]);
        }
        return sum / a.length;
    }

    /** The body of the named part of a multipart/form-data body, or null. */
    private static byte[] part(String contentType, byte[] body, String name) {
        if (contentType == null || !contentType.startsWith("multipart/") || !contentType.contains("boundary=")) {
            return null;
        }
        String boundary = contentType.substring(contentType.indexOf("boundary=") + 9).split(";")[0].replace("\"", "");
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), start + delimiter.length);
            if (headersEnd < 0 || next < 0) {
                return null;
            }
            String headers = new String(body, start, headersEnd - start, StandardCharsets.ISO_8859_1);
            if (headers.contains("name=\"" + name + "\"")) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                out.write(body, headersEnd + 4, next - headersEnd - 4);
                return out.toByteArray();
            }
            start = next + 2;
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return map;
    }

    private static String quote(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                b.append('\\').append(c);
            } else if (c < 0x20) {
                b.append(String.format("\\u%04x", (int) c));
            } else {
                b.append(c);
            }
        }
        return b.append('"').toString();
    }
}
