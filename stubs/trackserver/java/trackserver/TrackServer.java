/*
 * Replacement of the track's web server, written for this project so that the app can be run and
 * tested on this machine (the real one can't be had). It serves the app's protocol from a data
 * file: the key of the day, the AES-wrapped replies, the newest race, the last races, one car's
 * races, the weather, the MQTT settings and the device registration. A race POSTed to /race is
 * added to the races and published on the MQTT topic through the broker (Debian's mosquitto,
 * which startBroker sets up with the data file's user and secret).
 *
 *   java trackserver.TrackServer DATAFILE [PORT]
 */
package trackserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class TrackServer {
    public static final int PORT = 8765;
    private static final int LAST_RACES = 10;
    /** Live-feed name, list name; %s is the lane ("left"/"right" on the left, "Left"/"Right" on the right). */
    private static final String[][] LIVE_NAMES = {
            {"%sCarId", "carNumber%s"}, {"%stree", "treeSetup"}, {"%sDialin", "dialIn%s"},
            {"%sReaction", "reaction%s"}, {"%s60Foot", "feet60%s"}, {"%s330Foot", "feet330%s"},
            {"%s18ET", "feet660%s"}, {"%s18MPH", "mph660%s"}, {"%s1000FT", "feet1000%s"},
            {"%s14ET", "feet1320%s"}, {"%s14MPH", "mph1320%s"}, {"%sDiff", "diff%s"}};

    public final JsonObject data;
    /** Shifts the server's clock, and so its day and key. */
    public volatile long clockOffsetSeconds = 0;
    /** Device tokens kept by the registration URL, by MQTT user. */
    public final Map<String, List<String>> devices = new ConcurrentHashMap<String, List<String>>();
    private final HttpServer http;
    private final String base;
    private MqttClient mqtt;

    public TrackServer(JsonObject data, int port) throws IOException {
        this.data = data;
        this.base = "http://localhost:" + port;
        sortRaces();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/trackmanager", exchange -> {
            JsonObject reply = new JsonObject();
            reply.addProperty("trackname", text("trackname"));
            reply.addProperty("trackmanager", text("trackmanager"));
            reply.addProperty("localtimezone", String.valueOf(now()));
            reply.addProperty("footernote", text("footernote"));
            send(exchange, 200, reply.toString());
        });
        http.createContext("/trackurls", exchange -> {
            JsonObject urls = new JsonObject();
            urls.addProperty("lastsinglerace", base + "/lastsinglerace");
            urls.addProperty("lastrace", base + "/lastrace");
            urls.addProperty("carlastrace", base + "/carlastrace/");
            urls.addProperty("streamingUrl", text("streamingUrl"));
            urls.addProperty("trackingUrl", base + "/tracking");
            urls.addProperty("weatherUrl", base + "/weather");
            urls.addProperty("androidRegistrationUrl", base + "/register");
            sendEncrypted(exchange, urls);
        });
        http.createContext("/lastsinglerace", exchange -> sendEncrypted(exchange, races(null, 1)));
        http.createContext("/lastrace", exchange -> sendEncrypted(exchange, races(null, LAST_RACES)));
        http.createContext("/carlastrace/", exchange ->
                sendEncrypted(exchange, races(exchange.getRequestURI().getPath().substring("/carlastrace/".length()), Integer.MAX_VALUE)));
        http.createContext("/weather", exchange -> {
            JsonArray readings = new JsonArray();
            readings.add(data.get("weather"));
            sendEncrypted(exchange, readings);
        });
        http.createContext("/tracking", exchange -> {
            JsonObject mqttSettings = data.getAsJsonObject("mqtt");
            JsonObject tracking = new JsonObject();
            tracking.add("nameinfo", mqttSettings.get("user"));
            tracking.add("activemqsecret", mqttSettings.get("secret"));
            tracking.add("secureUrl", mqttSettings.get("url"));
            tracking.add("urltopic", mqttSettings.get("topic"));
            sendEncrypted(exchange, tracking);
        });
        http.createContext("/register", this::register);
        http.createContext("/race", this::addRace);
    }

    public static JsonObject load(String file) throws IOException {
        return JsonParser.parseString(new String(Files.readAllBytes(new File(file).toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    public void start() {
        http.start();
    }

    public void stop() {
        http.stop(0);
        try {
            if (mqtt != null) {
                mqtt.disconnect();
                mqtt.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    long now() {
        return System.currentTimeMillis() / 1000 + clockOffsetSeconds;
    }

    /** The key of the day, built as the app builds it from the track manager reply. */
    public String key() {
        return String.format("%s%02d%s", text("trackname"), (now() / 86400) % 100, text("trackmanager")).substring(0, 16);
    }

    private String text(String name) {
        return data.get(name).getAsString();
    }

    String encrypt(String plain) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key().getBytes(StandardCharsets.UTF_8), "AES"));
        return Base64.getEncoder().encodeToString(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
    }

    private String wrap(JsonElement reply) throws IOException {
        try {
            JsonObject wrapped = new JsonObject();
            wrapped.addProperty("json", encrypt(reply.toString()));
            return wrapped.toString();
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /** The newest races first, at most limit of them; with a car number, only those it ran in. */
    private synchronized JsonArray races(String carNumber, int limit) {
        JsonArray found = new JsonArray();
        for (JsonElement race : data.getAsJsonArray("races")) {
            JsonObject r = race.getAsJsonObject();
            if (found.size() < limit && (carNumber == null || carNumber.equals(r.get("carNumberLeft").getAsString())
                    || carNumber.equals(r.get("carNumberRight").getAsString()))) {
                found.add(r);
            }
        }
        return found;
    }

    private synchronized void sortRaces() {
        List<JsonElement> races = new ArrayList<JsonElement>();
        data.getAsJsonArray("races").forEach(races::add);
        races.sort((a, b) -> Long.compare(b.getAsJsonObject().get("raceDate").getAsLong(), a.getAsJsonObject().get("raceDate").getAsLong()));
        JsonArray sorted = new JsonArray();
        races.forEach(sorted::add);
        data.add("races", sorted);
    }

    private void register(HttpExchange exchange) throws IOException {
        JsonObject request = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
        JsonObject mqttSettings = data.getAsJsonObject("mqtt");
        String user = request.get("raceusername").getAsString();
        if (user.equals(mqttSettings.get("user").getAsString())
                && request.get("racepassword").getAsString().equals(mqttSettings.get("secret").getAsString())) {
            String device = request.get("deviceid").getAsString();
            devices.computeIfAbsent(user, u -> new ArrayList<String>()).add(device);
            System.out.println("registered device " + device + " for " + user);
            send(exchange, 200, "{}");
        } else {
            System.out.println("refused the registration of " + user + ": wrong user or secret");
            send(exchange, 403, "{}");
        }
    }

    /** A race in the list format: kept with the others and published on the topic in the live-feed format. */
    private void addRace(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            send(exchange, 405, "{}");
            return;
        }
        JsonObject race = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
        synchronized (this) {
            data.getAsJsonArray("races").add(race);
            sortRaces();
        }
        JsonObject live = new JsonObject();
        live.add("raceDate", race.get("raceDate"));
        live.add("WINNER", race.get("winner"));
        for (String[] names : LIVE_NAMES) {
            live.add(String.format(names[0], "left"), race.get(String.format(names[1], "Left")));
            live.add(String.format(names[0], "right"), race.get(String.format(names[1], "Right")));
        }
        try {
            publish(wrap(live));
            System.out.println("race " + race.get("raceDate") + " added and published");
            send(exchange, 200, "{}");
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 502, "{}");
        }
    }

    private synchronized void publish(String payload) throws Exception {
        JsonObject mqttSettings = data.getAsJsonObject("mqtt");
        if (mqtt == null || !mqtt.isConnected()) {
            mqtt = new MqttClient(mqttSettings.get("url").getAsString(), "trackserver-" + UUID.randomUUID(), new MemoryPersistence());
            MqttConnectOptions options = new MqttConnectOptions();
            options.setUserName(mqttSettings.get("user").getAsString());
            options.setPassword(mqttSettings.get("secret").getAsString().toCharArray());
            mqtt.connect(options);
        }
        mqtt.publish(mqttSettings.get("topic").getAsString(), payload.getBytes(StandardCharsets.UTF_8), 1, false);
    }

    private void sendEncrypted(HttpExchange exchange, JsonElement reply) throws IOException {
        send(exchange, 200, wrap(reply));
    }

    private static void send(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * Starts Debian's mosquitto on the data file's broker port, on localhost only, with a password
     * file holding the data file's user and secret and no anonymous access, and waits until it
     * takes connections.
     */
    public static Process startBroker(JsonObject data, File dir) throws Exception {
        JsonObject mqttSettings = data.getAsJsonObject("mqtt");
        int port = URI.create(mqttSettings.get("url").getAsString()).getPort();
        // mosquitto started as root reads its files as the user mosquitto
        dir.setReadable(true, false);
        dir.setExecutable(true, false);
        File passwords = new File(dir, "passwords");
        File config = new File(dir, "mosquitto.conf");
        Process passwd = new ProcessBuilder("mosquitto_passwd", "-b", "-c", passwords.getPath(),
                mqttSettings.get("user").getAsString(), mqttSettings.get("secret").getAsString()).inheritIO().start();
        if (passwd.waitFor() != 0) {
            throw new IOException("mosquitto_passwd failed");
        }
        Files.write(config.toPath(), ("listener " + port + " 127.0.0.1\nallow_anonymous false\npassword_file "
                + passwords.getAbsolutePath() + "\npersistence false\n").getBytes(StandardCharsets.UTF_8));
        Process broker = new ProcessBuilder("/usr/sbin/mosquitto", "-c", config.getPath())
                .redirectErrorStream(true).redirectOutput(new File(dir, "mosquitto.log")).start();
        for (int i = 0; i < 100; i++) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return broker;
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
        broker.destroy();
        throw new IOException("mosquitto did not start on port " + port + ", see " + new File(dir, "mosquitto.log"));
    }

    public static void main(String[] args) throws Exception {
        JsonObject data = load(args[0]);
        int port = args.length > 1 ? Integer.parseInt(args[1]) : PORT;
        File dir = Files.createTempDirectory("track-broker").toFile();
        final Process broker = startBroker(data, dir);
        Runtime.getRuntime().addShutdownHook(new Thread(broker::destroy));
        new TrackServer(data, port).start();
        System.out.println("track server on http://localhost:" + port + ", broker on " + data.getAsJsonObject("mqtt").get("url").getAsString());
    }
}
