/*
 * Stand-in for the exercise server that VPLExerciseProxy talks to. It is not the real server:
 * it answers login/token.php, webservice/rest/server.php and the evaluation monitor socket as
 * ../shared/SERVER.md lists them, on this machine only, from the users, courses and programs in
 * data.json beside this file. Saved files, results and agreements live in memory. Evaluation
 * checks that each test case's regular expression is found in the submitted file it names.
 *
 * Start: stubs/server/start (settings -Dport=8443 -Dmonitor.port=8444 -Ddata=stubs/server/data.json
 * -Dcert.dir=target/stub-cert). At first start it makes a self-signed certificate for localhost in
 * cert.dir: server.p12 (its key), localhost.crt and keystore.jks (the certificate alone, store
 * password changeit) for the plug-in's Ixrilor/.certificate/ folder and -Djavax.net.ssl.trustStore.
 */
package server;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadLocalRandom;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.json.simple.parser.JSONParser;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class ExerciseServer {

    static final String STOREPASS = "changeit";

    final int port;
    final int monitorPort;
    final File dataFile;
    final File certDir;
    final long started = now();

    /** Keyed by "userid/cmid". */
    final Map<String, Map<String, String>> savedFiles = new HashMap<>();
    final Map<String, JSONObject> results = new HashMap<>();
    /** Results waiting behind a monitor socket, keyed by the 14-digit ticket. */
    final Map<String, JSONObject> tickets = new HashMap<>();
    /** "userid/courseid" of users who agreed to a timed course. */
    final Set<String> agreements = new HashSet<>();

    public ExerciseServer(int port, int monitorPort, File dataFile, File certDir) {
        this.port = port;
        this.monitorPort = monitorPort;
        this.dataFile = dataFile;
        this.certDir = certDir;
    }

    public static void main(String[] args) throws Exception {
        ExerciseServer server = new ExerciseServer(Integer.getInteger("port", 8443),
            Integer.getInteger("monitor.port", 8444), new File(System.getProperty("data", "stubs/server/data.json")),
            new File(System.getProperty("cert.dir", "target/stub-cert")));
        server.start();
        System.out.println("Exercise server stand-in on https://localhost:" + server.port + ", monitor socket on "
            + server.monitorPort + ", certificate in " + server.certDir.getAbsolutePath());
    }

    public void start() throws Exception {
        SSLContext ssl = sslContext();
        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.setExecutor(Executors.newCachedThreadPool());
        https.createContext("/login/token.php", handler(true));
        https.createContext("/webservice/rest/server.php", handler(false));
        https.start();

        WebSocketServer monitor = new WebSocketServer(new InetSocketAddress(InetAddress.getLoopbackAddress(), monitorPort)) {
            @Override
            public void onOpen(WebSocket socket, ClientHandshake handshake) {
                // The resource is "/<ticket>/monitor"
                JSONObject result;
                synchronized (ExerciseServer.this) {
                    result = tickets.get(handshake.getResourceDescriptor().split("/")[1]);
                }
                if (result == null) {
                    socket.close(1008, "Unknown evaluation");
                    return;
                }
                socket.send("Compiling ...");
                socket.send("Running the test cases ...");
                socket.send("retrieve:");
                socket.close();
            }

            @Override
            public void onMessage(WebSocket socket, String message) {
            }

            @Override
            public void onClose(WebSocket socket, int code, String reason, boolean remote) {
            }

            @Override
            public void onError(WebSocket socket, Exception ex) {
                ex.printStackTrace();
            }

            @Override
            public void onStart() {
            }
        };
        monitor.setReuseAddr(true);
        monitor.setWebSocketFactory(new DefaultSSLWebSocketServerFactory(ssl));
        monitor.start();
    }

    /** A failure the server answers as {"exception", "errorcode", "message"}. */
    static class Failure extends RuntimeException {
        final String errorcode;

        Failure(String errorcode, String message) {
            super(message);
            this.errorcode = errorcode;
        }
    }

    HttpHandler handler(boolean login) {
        return exchange -> {
            Object reply;
            try {
                Map<String, String> args = form(exchange);
                reply = login ? login(args) : call(args);
            } catch (Failure f) {
                reply = object("exception", f.errorcode.equals("invalidtoken") ? "moodle_exception"
                    : "invalid_parameter_exception", "errorcode", f.errorcode, "message", f.getMessage());
            } catch (Exception e) {
                reply = object("exception", "coding_exception", "errorcode", "codingerror", "message", e.toString());
            }
            // The answer here is always JSON, while Moodle's REST server answers XML unless
            // moodlewsrestformat=json is sent.
            byte[] body = JSONValue.toJSONString(reply).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        };
    }

    /**
     * Arguments are read only from the request body, while Moodle's REST server also takes them
     * from the query string.
     */
    static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> args = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                args.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return args;
    }

    /** The data file is read at every request, so edits (such as a timer's lock) show at once. */
    JSONObject data() throws Exception {
        try (FileReader reader = new FileReader(dataFile, StandardCharsets.UTF_8)) {
            return (JSONObject) new JSONParser().parse(reader);
        }
    }

    /**
     * Only username and password are checked, while Moodle's token.php also requires a service
     * name and fails without one.
     */
    JSONObject login(Map<String, String> args) throws Exception {
        for (Object item : (JSONArray) data().get("users")) {
            JSONObject user = (JSONObject) item;
            if (user.get("username").equals(args.get("username")) && user.get("password").equals(args.get("password"))) {
                return object("token", user.get("token"));
            }
        }
        return object("error", "Invalid login, please try again", "errorcode", "invalidlogin");
    }

    synchronized Object call(Map<String, String> args) throws Exception {
        JSONObject data = data();
        JSONObject user = null;
        for (Object item : (JSONArray) data.get("users")) {
            if (((JSONObject) item).get("token").equals(args.get("wstoken"))) {
                user = (JSONObject) item;
            }
        }
        if (user == null) {
            throw new Failure("invalidtoken", "Invalid token - token not found");
        }
        String courseid = args.get("courseid");
        String own = user.get("id") + "/" + args.get("id");
        String asked = args.get("userid") + "/" + args.get("cmid");
        JSONArray list = new JSONArray();
        switch (args.getOrDefault("wsfunction", "")) {
        case "core_webservice_get_site_info":
            // Only userid comes back, while Moodle's site info also carries the site and user
            // names and more.
            return object("userid", user.get("id"));
        case "core_enrol_get_users_courses":
            for (Object id : (JSONArray) find(data.get("users"), "id", args.get("userid")).get("courses")) {
                JSONObject course = find(data.get("courses"), "id", id);
                // Each course has only id and fullname, while Moodle's list also carries shortname
                // and other fields.
                list.add(object("id", course.get("id"), "fullname", course.get("fullname")));
            }
            return list;
        case "mod_vpl_get_sections":
            for (Object section : (JSONArray) find(data.get("courses"), "id", courseid).get("sections")) {
                list.add(object("id", ((JSONObject) section).get("id"), "name", ((JSONObject) section).get("name")));
            }
            return list;
        case "mod_vpl_activity_list":
        case "mod_vpl_sectionwise_activity":
        case "core_completion_get_activities_completion_status":
            for (Object section : (JSONArray) find(data.get("courses"), "id", courseid).get("sections")) {
                if (args.containsKey("sectionid") && !args.get("sectionid").equals(((JSONObject) section).get("id").toString())) {
                    continue;
                }
                for (Object cmid : (JSONArray) ((JSONObject) section).get("programs")) {
                    JSONObject result = results.get(args.get("userid") + "/" + cmid);
                    list.add(args.get("wsfunction").startsWith("core_")
                        ? object("cmid", cmid, "state", result == null ? 0 : result.get("state"))
                        : object("cmid", cmid, "name", find(data.get("programs"), "cmid", cmid).get("name")));
                }
            }
            // The statuses come without Moodle's warnings list, and each has only cmid and state.
            return args.get("wsfunction").startsWith("core_") ? object("statuses", list) : list;
        case "mod_vpl_get_score": {
            JSONObject result = results.get(asked);
            if (result == null) {
                return object("grade", "-1", "testcase", "");
            }
            return object("grade", String.valueOf(Math.round((Double) result.get("score"))), "testcase", result.get("html"));
        }
        case "mod_vpl_get_dategraded":
            return object("grade", results.containsKey(asked) ? results.get(asked).get("dategraded") : null);
        case "mod_vpl_info": {
            JSONObject program = find(data.get("programs"), "cmid", args.get("id"));
            return object("name", program.get("name"), "shortdescription", program.get("shortdescription"), "intro",
                program.get("intro"), "reqpassword", 0, "maxfiles", program.get("maxfiles"), "maxexetime",
                program.get("maxexetime"), "reqfiles", program.get("reqfiles"));
        }
        case "mod_vpl_open": {
            JSONObject program = find(data.get("programs"), "cmid", args.get("id"));
            if (!savedFiles.containsKey(own)) {
                return object("files", program.get("reqfiles"));
            }
            for (Map.Entry<String, String> file : savedFiles.get(own).entrySet()) {
                list.add(object("name", file.getKey(), "data", file.getValue()));
            }
            return object("files", list);
        }
        case "mod_vpl_save": {
            JSONObject program = find(data.get("programs"), "cmid", args.get("id"));
            Map<String, String> files = new LinkedHashMap<>();
            for (int i = 0; args.containsKey("files[" + i + "][name]"); i++) {
                files.put(args.get("files[" + i + "][name]"), args.getOrDefault("files[" + i + "][data]", ""));
            }
            if (files.isEmpty()) {
                throw new Failure("invalidparameter", "No files to save");
            }
            for (Object required : (JSONArray) program.get("reqfiles")) {
                String name = (String) ((JSONObject) required).get("name");
                if (file(files, name) == null) {
                    throw new Failure("invalidparameter", "Required file " + name + " is missing");
                }
            }
            savedFiles.put(own, files);
            return null;
        }
        case "mod_vpl_evaluate": {
            JSONObject program = find(data.get("programs"), "cmid", args.get("id"));
            JSONObject result = evaluate(program, savedFiles.getOrDefault(own, Map.of()));
            results.put(own, result);
            if (!Boolean.TRUE.equals(program.get("monitor"))) {
                return result;
            }
            String ticket = String.valueOf(ThreadLocalRandom.current().nextLong(10000000000000L, 100000000000000L));
            tickets.put(ticket, result);
            return object("monitorURL", "wss://localhost:" + monitorPort + "/" + ticket + "/monitor");
        }
        case "mod_vpl_get_result":
            if (!tickets.containsKey(args.get("password"))) {
                throw new Failure("invalidparameter", "No evaluation " + args.get("password"));
            }
            return tickets.get(args.get("password"));
        case "block_coursetimer_available": {
            JSONObject timer = timer(data, courseid);
            if (timer == null) {
                return object("available", false);
            }
            long start = started + (Long) timer.get("startsin");
            long close = start + (Long) timer.get("lasts");
            return object("available", true, "canstart", now() >= start && now() < close, "approved", true,
                "instruction", timer.get("instruction"), "instructionTimer", start - now());
        }
        case "block_coursetimer_iagree":
            agreements.add(args.get("userid") + "/" + courseid);
            return object("iagree", agreements.contains(args.get("userid") + "/" + courseid));
        case "block_coursetimer_enrolL_check": {
            JSONObject timer = timer(data, courseid);
            if (timer == null) {
                return object("enrolled", false);
            }
            long start = started + (Long) timer.get("startsin");
            return object("enrolled", true, "closetime", start + (Long) timer.get("lasts"), "currenttime", now());
        }
        case "block_coursetimer_userdata": {
            JSONObject timer = timer(data, courseid);
            return timer == null ? object("completed", 0, "lock", 0, "message", "")
                : object("completed", timer.get("completed"), "lock", timer.get("lock"), "message", timer.get("message"));
        }
        default:
            throw new Failure("invalidparameter", "Invalid parameter value detected");
        }
    }

    /**
     * Runs the program's test cases on the submitted files: grade = passed / total x maximum.
     */
    JSONObject evaluate(JSONObject program, Map<String, String> files) {
        StringBuilder compilation = new StringBuilder();
        for (Object required : (JSONArray) program.get("reqfiles")) {
            String name = (String) ((JSONObject) required).get("name");
            if (file(files, name) == null) {
                compilation.append("Required file ").append(name).append(" was not submitted\n");
            }
        }
        StringBuilder evaluation = new StringBuilder();
        JSONArray tests = (JSONArray) program.get("tests");
        int passed = 0;
        for (Object item : tests) {
            JSONObject test = (JSONObject) item;
            String content = file(files, (String) test.get("file"));
            boolean ok = content != null && Pattern.compile((String) test.get("pattern")).matcher(content).find();
            passed += ok ? 1 : 0;
            evaluation.append("-").append(test.get("name")).append(ok ? " (passed)\n" : " (failed)\n");
            if (!ok) {
                evaluation.append(">").append(test.get("file"))
                    .append(content == null ? " was not submitted\n" : " does not match " + test.get("pattern") + "\n");
            }
        }
        double maximum = ((Number) program.get("grade")).doubleValue();
        double score = maximum * passed / tests.size();
        DecimalFormat format = new DecimalFormat("0.##", DecimalFormatSymbols.getInstance(Locale.ROOT));
        String grade = "Proposed grade: " + format.format(score) + " / " + format.format(maximum);
        String html = "<h3>" + escape(grade) + "</h3><pre>" + escape(compilation + evaluation.toString()) + "</pre>";
        return object("compilation", compilation.toString(), "evaluation", evaluation.toString(), "grade", grade,
            "score", score, "html", html, "state", passed == tests.size() ? 2 : 1, "dategraded", now());
    }

    /** A submitted file by its name, with or without folders before it. */
    static String file(Map<String, String> files, String name) {
        for (Map.Entry<String, String> file : files.entrySet()) {
            if (file.getKey().equals(name) || file.getKey().endsWith("/" + name)) {
                return file.getValue();
            }
        }
        return null;
    }

    static JSONObject timer(JSONObject data, String courseid) {
        for (Object course : (JSONArray) data.get("courses")) {
            if (((JSONObject) course).get("id").toString().equals(courseid)) {
                return (JSONObject) ((JSONObject) course).get("timer");
            }
        }
        return null;
    }

    static JSONObject find(Object list, String key, Object value) {
        for (Object item : (JSONArray) list) {
            if (String.valueOf(((JSONObject) item).get(key)).equals(String.valueOf(value))) {
                return (JSONObject) item;
            }
        }
        throw new Failure("invalidparameter", "No " + key + " " + value);
    }

    static JSONObject object(Object... pairs) {
        JSONObject object = new JSONObject();
        for (int i = 0; i < pairs.length; i += 2) {
            object.put(pairs[i], pairs[i + 1]);
        }
        return object;
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    SSLContext sslContext() throws Exception {
        File keys = new File(certDir, "server.p12");
        if (!keys.exists()) {
            certDir.mkdirs();
            String crt = new File(certDir, "localhost.crt").getPath();
            keytool("-genkeypair", "-alias", "localhost", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=localhost", "-ext", "san=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12",
                "-keystore", keys.getPath(), "-storepass", STOREPASS);
            keytool("-exportcert", "-rfc", "-alias", "localhost", "-keystore", keys.getPath(), "-storepass", STOREPASS,
                "-file", crt);
            keytool("-importcert", "-noprompt", "-alias", "ixrilor", "-file", crt, "-storetype", "JKS", "-keystore",
                new File(certDir, "keystore.jks").getPath(), "-storepass", STOREPASS);
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keys)) {
            store.load(in, STOREPASS.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(store, STOREPASS.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        return ssl;
    }

    static void keytool(String... args) throws Exception {
        String[] command = new String[args.length + 1];
        command[0] = System.getProperty("java.home") + "/bin/keytool";
        System.arraycopy(args, 0, command, 1, args.length);
        Process process = new ProcessBuilder(command).inheritIO().start();
        if (process.waitFor() != 0) {
            throw new IOException("keytool failed: " + String.join(" ", command));
        }
    }
}
