/*
 * Stand-in for the app's web service, which can't be had here: a small HTTP server on 127.0.0.1
 * that serves the behelfe of one folder. Each behelf is a JSON file in the Behelf model's shape;
 * its resources lie in a folder named after its uid. The folder is read anew on every request.
 */
package webservice;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class WebServiceStub {

    private final File folder;
    private HttpServer server;

    public WebServiceStub(File folder) {
        this.folder = folder;
    }

    /** Starts on an ephemeral loopback port and returns the endpoint URL. */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/v1/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            JsonObject request = null;
            try {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                request = new Gson().fromJson(body, JsonObject.class);
            } catch (RuntimeException ignored) {
                // answered as invalid_request below
            }
            String cmd = request != null && request.has("cmd") ? request.get("cmd").getAsString() : "";
            switch (cmd) {
                case "check_access_code":
                case "get_behelf":
                    answerBehelf(exchange, cmd, findBehelf(text(request, "access_code")));
                    break;
                case "get_ressource":
                    File file = new File(new File(folder, text(request, "behelf_uid")), text(request, "name"));
                    if (file.isFile()) {
                        send(exchange, 200, Files.readAllBytes(file.toPath()));
                    } else {
                        send(exchange, 404, new byte[0]);
                    }
                    break;
                default:
                    JsonObject invalid = new JsonObject();
                    invalid.addProperty("result", "invalid_request");
                    invalid.addProperty("message", "unknown request");
                    send(exchange, 200, invalid.toString().getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            exchange.close();
        }
    }

    private void answerBehelf(HttpExchange exchange, String cmd, JsonObject behelf) throws IOException {
        JsonObject answer = new JsonObject();
        if (behelf == null) {
            answer.addProperty("result", "invalid_access_code");
            answer.addProperty("message", "Der Zugangscode ist nicht gültig.");
        } else {
            answer.addProperty("result", "ok");
            answer.add("last_update", behelf.get("lastUpdate"));
            if (cmd.equals("get_behelf")) {
                answer.add("behelf", behelf);
            }
        }
        send(exchange, 200, answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The behelf in the folder with a usergroup holding the code, or null. */
    private JsonObject findBehelf(String accessCode) throws IOException {
        File[] files = folder.listFiles((dir, name) -> name.endsWith(".json"));
        for (File file : files == null ? new File[0] : files) {
            JsonObject behelf = new Gson().fromJson(Files.readString(file.toPath()), JsonObject.class);
            JsonArray groups = behelf.has("usergroups") ? behelf.getAsJsonArray("usergroups") : new JsonArray();
            for (JsonElement group : groups) {
                if (accessCode.equals(text(group.getAsJsonObject(), "accesscode"))) {
                    return behelf;
                }
            }
        }
        return null;
    }

    private static String text(JsonObject object, String name) {
        JsonElement value = object.get(name);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
