// Stand-in for the sleep app's backend, which can't be had here: an HTTPS server on 127.0.0.1:443
// for server-n/-c/-d.example (stubs/hosts points those names here) that answers sleepapp.php's
// actions from backend.json and serves the sound files that the data names, as short WAV tones,
// and the images that it names (menu icons, sound images, category icons), as one-colour PNGs.
// Its key pair for the three names (target/stub.p12, also the tests' trust store) is made by the
// pom with keytool. The pom starts it for the tests: java -cp <gson> stubs/Backend.java [data] [keys]
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Backend {
    static final char[] PASSWORD = "changeit".toCharArray();
    static final Gson GSON = new Gson();
    static JsonObject data;
    static final AtomicInteger nextAid = new AtomicInteger(1000);

    public static void main(String[] args) throws Exception {
        data = GSON.fromJson(Files.readString(Path.of(args.length > 0 ? args[0] : "stubs/backend.json")), JsonObject.class);
        File keyStore = new File(args.length > 1 ? args[1] : "target/stub.p12");
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            store.load(in, PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", Backend::handle);
        server.start();
        System.out.println("backend stand-in listening on 127.0.0.1:443");
    }

    static void handle(HttpExchange exchange) throws java.io.IOException {
        try (exchange) {
            exchange.getRequestBody().readAllBytes();
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/sleepapp.php")) {
                Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
                Object reply = switch (query.getOrDefault("action", "")) {
                    case "accesscode" -> accessCode(query);
                    case "registration" -> registration(query);
                    case "calldata" -> callData(query);
                    default -> new Error(400, "Unbekannte Aktion");
                };
                send(exchange, reply instanceof Error error ? error.statusCode() : 200, "application/json",
                        GSON.toJson(reply).getBytes(StandardCharsets.UTF_8));
            } else if (names(path, "sounds.src")) {
                send(exchange, 200, "audio/wav", tone(path));
            } else if (names(path, "menu.icon", "sounds.image", "icons.icon")) {
                send(exchange, 200, "image/png", image(path));
            } else {
                send(exchange, 404, "application/json", GSON.toJson(new Error(404, "Nicht gefunden")).getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    record Error(int statusCode, String message) {}

    static Object accessCode(Map<String, String> query) {
        JsonElement entry = data.getAsJsonObject("codes").get(query.getOrDefault("code", ""));
        return entry != null ? entry : new Error(404, "Dieser Code ist nicht gültig");
    }

    static synchronized Object registration(Map<String, String> query) {
        for (String field : new String[] {"mid", "firstname", "lastname", "email", "mobile"}) {
            if (query.getOrDefault(field, "").isBlank()) return new Error(422, "Feld fehlt: " + field);
        }
        String aid = "A" + nextAid.getAndIncrement();
        JsonObject applicant = new JsonObject();
        applicant.addProperty("id", aid.substring(1));
        applicant.addProperty("token", UUID.randomUUID().toString());
        for (String field : new String[] {"mid", "firstname", "lastname", "email", "mobile", "refaid"}) {
            applicant.addProperty(field, query.get(field));
        }
        data.getAsJsonObject("applicants").add(aid, applicant);
        JsonObject reply = new JsonObject();
        reply.addProperty("token", applicant.get("token").getAsString());
        reply.addProperty("aid", aid);
        return reply;
    }

    static synchronized Object callData(Map<String, String> query) {
        JsonObject applicant = data.getAsJsonObject("applicants").getAsJsonObject(query.getOrDefault("aid", ""));
        if (applicant == null || !applicant.get("token").getAsString().equals(query.get("token"))) {
            return new Error(401, "Anmeldung abgelaufen");
        }
        JsonObject reply = new JsonObject();
        reply.add("applicant", applicant);
        for (String part : new String[] {"menu", "sounds", "icons", "config"}) reply.add(part, data.get(part));
        return reply;
    }

    /** Whether a field of the data, given as list.field (sounds.src), has this path in an item. */
    static boolean names(String path, String... fields) {
        for (String field : fields) {
            String[] listAndName = field.split("\\.");
            for (JsonElement item : data.getAsJsonArray(listAndName[0])) {
                JsonElement url = item.getAsJsonObject().get(listAndName[1]);
                if (url != null && url.getAsString().endsWith(path)) return true;
            }
        }
        return false;
    }

    /** A 64x64 PNG of one solid colour, its hue taken from the file name. */
    static byte[] image(String path) throws java.io.IOException {
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(64, 64, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics graphics = image.getGraphics();
        graphics.setColor(java.awt.Color.getHSBColor(Math.floorMod(path.hashCode(), 360) / 360f, 0.6f, 0.8f));
        graphics.fillRect(0, 0, 64, 64);
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    /** One second of a sine tone as 8 kHz 8-bit mono WAV, its pitch taken from the file name. */
    static byte[] tone(String path) {
        int rate = 8000, pitch = 220 + Math.floorMod(path.hashCode(), 440);
        java.nio.ByteBuffer wav = java.nio.ByteBuffer.allocate(44 + rate).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes()).putInt(36 + rate).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(rate).putInt(rate).putShort((short) 1).putShort((short) 8)
                .put("data".getBytes()).putInt(rate);
        for (int i = 0; i < rate; i++) wav.put((byte) (128 + 100 * Math.sin(2 * Math.PI * pitch * i / rate)));
        return wav.array();
    }

    static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return query;
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws java.io.IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
    }
}
