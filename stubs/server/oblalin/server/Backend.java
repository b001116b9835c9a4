package oblalin.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Stand-in for the app's backend server, which can't be had here: serves every path the app calls
 * under /oblalin/ on one port, keeps what the app sends in memory, and takes what only an
 * administrator creates on the real backend from the data folder beside it: each data/*.json holds
 * tables (name: [rows]) and settings, data/files/ the files served under their path.
 */
public class Backend {

    /** One path's handler: returns a JSONObject, a String (HTML) or a Reply. */
    public interface Handler {
        Object handle(Request request) throws Exception;
    }

    /** What the app sent: form, query and multipart fields, uploaded files, the raw body. */
    public static class Request {
        public final Map<String, String> params = new HashMap<>();
        public final Map<String, byte[]> files = new HashMap<>();
        public byte[] body = new byte[0];
        /** The Host header: the address the app was pointed at. */
        public String host = "";

        public String get(String name) {
            String value = params.get(name);
            return value == null ? "" : value;
        }

        public String text() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    /** A reply that is no JSON: a file's bytes with their type, or a status. */
    public static class Reply {
        public final int status;
        public final String type;
        public final byte[] bytes;

        public Reply(int status, String type, byte[] bytes) {
            this.status = status;
            this.type = type;
            this.bytes = bytes;
        }
    }

    public final Map<String, Handler> routes = new HashMap<>();
    public final Map<String, List<JSONObject>> tables = new HashMap<>();
    /** Files served under their path below /oblalin/ (e.g. image/maopao/x/a.jpg), uploads included. */
    public final Map<String, byte[]> files = Collections.synchronizedMap(new HashMap<String, byte[]>());
    /** Everything the data files hold, tables and settings. */
    public final JSONObject data = new JSONObject(true);
    public final File dataDir;
    private final Map<String, Integer> ids = new HashMap<>();
    private HttpServer server;

    public Backend(File dataDir) throws IOException {
        this.dataDir = dataDir.getAbsoluteFile();
        File[] dataFiles = this.dataDir.listFiles((dir, name) -> name.endsWith(".json"));
        for (File file : dataFiles) {
            data.putAll(JSON.parseObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)));
        }
        readFiles(new File(this.dataDir, "files"), "");
        for (String name : data.keySet()) {
            Object value = data.get(name);
            if (value instanceof JSONArray) {
                for (Object row : (JSONArray) value) {
                    insert(name, (JSONObject) row);
                }
            }
        }
        Users.register(this);
        Posts.register(this);
        Shop.register(this);
    }

    private void readFiles(File dir, String prefix) throws IOException {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                readFiles(child, prefix + child.getName() + "/");
            } else {
                files.put(prefix + child.getName(), Files.readAllBytes(child.toPath()));
            }
        }
    }

    public void on(String path, Handler handler) {
        routes.put(path, handler);
    }

    /** The rows of a table, made empty on first use. */
    public synchronized List<JSONObject> table(String name) {
        List<JSONObject> rows = tables.get(name);
        if (rows == null) {
            rows = Collections.synchronizedList(new ArrayList<JSONObject>());
            tables.put(name, rows);
        }
        return rows;
    }

    /** Adds a row, giving it the next id of its table unless it has one. */
    public synchronized JSONObject insert(String name, JSONObject row) {
        int next = ids.containsKey(name) ? ids.get(name) : 0;
        if (row.containsKey("id")) {
            next = Math.max(next, row.getIntValue("id"));
        } else {
            next++;
            row.put("id", next);
        }
        ids.put(name, next);
        table(name).add(row);
        return row;
    }

    /** The row of a table with this id, or null. */
    public JSONObject find(String name, String id) {
        return first(name, "id", id);
    }

    /** The first row of a table whose field has this value (compared as text), or null. */
    public JSONObject first(String name, String field, String value) {
        synchronized (table(name)) {
            for (JSONObject row : table(name)) {
                if (value.equals(row.getString(field))) {
                    return row;
                }
            }
        }
        return null;
    }

    /**
     * One page of rows as {"total", "rows"}: sorted by the request's sort and order, page 1-based
     * (0 is read as the first), rows 10 when not sent.
     */
    public static JSONObject page(List<JSONObject> rows, Request request) {
        List<JSONObject> list = new ArrayList<>(rows);
        final String sort = request.get("sort");
        if (!sort.isEmpty()) {
            final int sign = "desc".equals(request.get("order")) ? -1 : 1;
            Collections.sort(list, (a, b) -> sign * String.valueOf(a.get(sort)).compareTo(String.valueOf(b.get(sort))));
        }
        int size = request.get("rows").isEmpty() ? 10 : Integer.parseInt(request.get("rows"));
        int page = request.get("page").isEmpty() ? 1 : Math.max(1, Integer.parseInt(request.get("page")));
        int from = Math.min(list.size(), (page - 1) * size);
        int to = Math.min(list.size(), from + size);
        JSONObject result = new JSONObject(true);
        result.put("total", list.size());
        result.put("rows", new JSONArray(new ArrayList<Object>(list.subList(from, to))));
        return result;
    }

    /** The names of the files under image/<type>/<folder>/, joined as the app splits picture lists. */
    public String pictures(String type, String folder) {
        String prefix = "image/" + type + "/" + folder + "/";
        StringBuilder names = new StringBuilder();
        synchronized (files) {
            for (String path : new java.util.TreeSet<>(files.keySet())) {
                if (path.startsWith(prefix) && path.indexOf('/', prefix.length()) < 0) {
                    names.append(names.length() == 0 ? "" : "!@#!!!").append(path.substring(prefix.length()));
                }
            }
        }
        return names.toString();
    }

    /** The time now as the app reads dates: yyyy-MM-dd HH:mm:ss. */
    public static String now() {
        return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date());
    }

    public static JSONObject result(boolean success, String msg) {
        JSONObject result = new JSONObject(true);
        result.put("success", success);
        result.put("msg", msg);
        return result;
    }

    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/oblalin/", this::serve);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        Request request = new Request();
        String path = exchange.getRequestURI().getPath().substring("/oblalin/".length());
        request.host = exchange.getRequestHeaders().getFirst("Host");
        readFields(request, exchange.getRequestURI().getRawQuery());
        request.body = readAll(exchange.getRequestBody());
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("multipart/form-data")) {
            readMultipart(request, type.substring(type.indexOf("boundary=") + 9));
        } else if (type == null || type.startsWith("application/x-www-form-urlencoded")) {
            readFields(request, request.text());
        }
        Object answer;
        try {
            Handler handler = routes.get(path);
            if (handler == null) {
                for (Map.Entry<String, Handler> route : routes.entrySet()) {
                    if (route.getKey().endsWith("/") && path.startsWith(route.getKey())) {
                        request.params.put("path", path.substring(route.getKey().length()));
                        handler = route.getValue();
                    }
                }
            }
            byte[] file = files.get(path);
            if (handler != null) {
                answer = handler.handle(request);
            } else if (file != null) {
                answer = new Reply(200, type(path), file);
            } else {
                answer = new Reply(404, "text/plain", "not found".getBytes());
            }
        } catch (Exception e) {
            e.printStackTrace();
            answer = new Reply(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
        Reply reply;
        if (answer instanceof Reply) {
            reply = (Reply) answer;
        } else if (answer instanceof String) {
            reply = new Reply(200, "text/html; charset=utf-8", ((String) answer).getBytes(StandardCharsets.UTF_8));
        } else {
            reply = new Reply(200, "application/json; charset=utf-8", JSON.toJSONString(answer).getBytes(StandardCharsets.UTF_8));
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        exchange.sendResponseHeaders(reply.status, reply.bytes.length == 0 ? -1 : reply.bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.bytes);
        }
    }

    private static String type(String path) {
        String guess = java.net.URLConnection.guessContentTypeFromName(path);
        return guess == null ? "application/octet-stream" : guess;
    }

    private static void readFields(Request request, String text) throws IOException {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                request.params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
    }

    /** Multipart fields go to params, file parts to files under their field name. */
    private static void readMultipart(Request request, String boundary) {
        String body = new String(request.body, StandardCharsets.ISO_8859_1);
        for (String part : body.split("--" + boundary.replace("\"", ""))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) {
                continue;
            }
            String head = part.substring(0, split);
            String content = part.substring(split + 4, Math.max(split + 4, part.length() - 2));
            int name = head.indexOf("name=\"");
            if (name < 0) {
                continue;
            }
            String field = head.substring(name + 6, head.indexOf('"', name + 6));
            byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
            if (head.contains("filename=\"")) {
                request.files.put(field, bytes);
            } else {
                request.params.put(field, new String(bytes, StandardCharsets.UTF_8));
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** Starts the server: port from the first argument or -Doblalin.port (8001), data from -Doblalin.data. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("oblalin.port", 8001);
        Backend backend = new Backend(new File(System.getProperty("oblalin.data", "stubs/server/data")));
        System.out.println("backend stand-in on http://127.0.0.1:" + backend.start(port) + "/oblalin/");
    }
}
