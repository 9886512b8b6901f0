// Stand-in for the mineskin.org upload service, which can't be reached from here: a small HTTP server on this
// machine that takes the multipart PNG upload SkinUtil sends and answers a textures value and signature computed
// from the uploaded bytes (the value names a skin URL made from the PNG's hash, signed with this run's RSA key).
// Start: mvn -q compile exec:java -Dexec.mainClass=standin.MineskinStandIn -Dexec.args=PORT
package standin;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.concurrent.atomic.AtomicInteger;

public final class MineskinStandIn {
    private static final byte[] PNG_SIGNATURE = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'};

    /** How many uploads were answered with a texture. */
    public final AtomicInteger uploads = new AtomicInteger();

    private final HttpServer http;
    private final KeyPair keys;

    /** Listens on the loopback address; port 0 takes a free one. */
    public MineskinStandIn(int port) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keys = generator.generateKeyPair();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/generate/upload", this::upload);
        http.start();
    }

    /** The address to give SkinUtil as -Dmineskin.upload. */
    public String uploadAddress() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/generate/upload";
    }

    public void stop() { http.stop(0); }

    private void upload(HttpExchange exchange) throws IOException {
        try {
            String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
            byte[] png = filePart(exchange.getRequestBody().readAllBytes(), type.substring(type.indexOf("boundary=") + 9));
            if (!"POST".equals(exchange.getRequestMethod()) || png == null
                    || !Arrays.equals(PNG_SIGNATURE, Arrays.copyOf(png, PNG_SIGNATURE.length))) {
                answer(exchange, 400, "{\"error\":\"The 'file' part must hold a PNG image\"}");
                return;
            }
            String hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(png));
            String textures = "{\"timestamp\":" + System.currentTimeMillis() + ",\"profileName\":\"StalkerSkin\","
                    + "\"textures\":{\"SKIN\":{\"url\":\"http://textures.minecraft.net/texture/" + hash + "\"}}}";
            String value = Base64.getEncoder().encodeToString(textures.getBytes(StandardCharsets.UTF_8));
            Signature signer = Signature.getInstance("SHA1withRSA");
            signer.initSign(keys.getPrivate());
            signer.update(value.getBytes(StandardCharsets.UTF_8));
            JsonObject texture = new JsonObject();
            texture.addProperty("value", value);
            texture.addProperty("signature", Base64.getEncoder().encodeToString(signer.sign()));
            JsonObject data = new JsonObject();
            data.add("texture", texture);
            JsonObject root = new JsonObject();
            root.add("data", data);
            System.out.println("[mineskin stand-in] upload " + uploads.incrementAndGet() + ": " + png.length + " bytes, skin " + hash);
            answer(exchange, 200, root.toString());
        } catch (Exception e) {
            answer(exchange, 500, "{\"error\":\"" + e.getMessage() + "\"}");
        }
    }

    /** The bytes of the multipart part named "file", or null. */
    private static byte[] filePart(byte[] body, String boundary) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int name = text.indexOf("name=\"file\"");
        if (name < 0) return null;
        int start = text.indexOf("\r\n\r\n", name) + 4;
        int end = text.indexOf("\r\n--" + boundary, start);
        return start < 4 || end < 0 ? null : Arrays.copyOfRange(body, start, end);
    }

    private static void answer(HttpExchange exchange, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
    }

    public static void main(String[] args) throws Exception {
        MineskinStandIn standIn = new MineskinStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("[mineskin stand-in] listening: start the server with -Dmineskin.upload=" + standIn.uploadAddress());
        Thread.currentThread().join();
    }
}
