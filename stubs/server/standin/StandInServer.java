// Stand-in for the app's backend servers, on 127.0.0.1:35005: the transit SOAP service (POST /MOB, requests and
// replies encrypted as manager.Security does, with this stand-in's own RSA key pair in standin-key.pem) and the
// provider logos (GET /logos/<file>). Tests and the start call start(); main runs it alone.
package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class StandInServer {

    public static final int PORT = 35005;
    private static final Pattern OPERATION = Pattern.compile("<(?:[\\w.-]+:)?Body\\b[^>]*>\\s*<(?:[\\w.-]+:)?([\\w.-]+)");
    private static final Pattern ARGUMENT = Pattern.compile("<(?:[\\w.-]+:)?encryptedJSON\\b[^>]*>(.*?)</(?:[\\w.-]+:)?encryptedJSON\\s*>", Pattern.DOTALL);
    private static final Pattern ENTITY = Pattern.compile("&(#x[0-9a-fA-F]+|#[0-9]+|lt|gt|amp|quot|apos);");
    private static StandInServer instance;

    /** The data file, for every part of the stand-in. */
    public final JsonObject data;
    private final RSAPrivateCrtKey key;
    private final Transit transit;
    /** Null when a copy of this class in another class loader (another Robolectric sandbox) already serves the port. */
    private HttpServer http;

    private StandInServer() throws IOException, GeneralSecurityException {
        data = JsonParser.parseString(resource("network.json")).getAsJsonObject();
        String pem = resource("standin-key.pem").replaceAll("-----[A-Z ]+-----|\\s", "");
        key = (RSAPrivateCrtKey) KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem)));
        transit = new Transit(data);
    }

    /** Starts the server once per JVM and sets the app's key setting to this server's public key. */
    public static synchronized StandInServer start() throws IOException {
        if (instance == null) {
            try {
                instance = new StandInServer();
            } catch (GeneralSecurityException e) {
                throw new IOException(e);
            }
            try {
                instance.http = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 50);
                instance.http.setExecutor(Executors.newCachedThreadPool(r -> {
                    Thread t = new Thread(r, "stand-in");
                    t.setDaemon(true);
                    return t;
                }));
                instance.handle("/MOB", instance::soap);
                instance.handle("/logos/", instance::logo);
                instance.http.start();
            } catch (BindException e) {
                instance.http = null;
            }
            System.setProperty("move_me3.rsaPublicKey", instance.publicKeyXml());
        }
        return instance;
    }

    /** Adds a handler for every request under path. */
    public void handle(String path, HttpHandler handler) {
        if (http != null)
            http.createContext(path, exchange -> {
                try {
                    handler.handle(exchange);
                } catch (Exception e) {
                    e.printStackTrace();
                    exchange.sendResponseHeaders(500, -1);
                } finally {
                    exchange.close();
                }
            });
    }

    /** The public key in the RSAKeyValue form manager.Security reads. */
    public String publicKeyXml() {
        return "<RSAKeyValue><Modulus>" + unsigned(key.getModulus()) + "</Modulus><Exponent>"
                + unsigned(key.getPublicExponent()) + "</Exponent></RSAKeyValue>";
    }

    public static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
    }

    private void soap(HttpExchange exchange) throws IOException {
        String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String body;
        int status = 200;
        try {
            Matcher operation = OPERATION.matcher(request);
            Matcher argument = ARGUMENT.matcher(request);
            if (!operation.find() || !argument.find())
                throw new IllegalArgumentException("no operation or no encryptedJSON");
            String name = operation.group(1).trim();
            JsonObject outer = JsonParser.parseString(unescape(argument.group(1))).getAsJsonObject();
            String[] parts = outer.get("encryptedMessage").getAsString().split("\\|");
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.DECRYPT_MODE, key);
            byte[] aesKey = rsa.doFinal(Base64.getDecoder().decode(parts[0]));
            byte[] iv = rsa.doFinal(Base64.getDecoder().decode(parts[1]));
            String inner = new String(aes(Cipher.DECRYPT_MODE, aesKey, iv, Base64.getDecoder().decode(parts[2])), StandardCharsets.UTF_8);
            String answer = transit.answer(name, JsonParser.parseString(inner).getAsJsonObject());
            JsonObject reply = new JsonObject();
            reply.addProperty("encryptedMessage", Base64.getEncoder().encodeToString(aes(Cipher.ENCRYPT_MODE, aesKey, iv, answer.getBytes(StandardCharsets.UTF_8))));
            body = "<" + name + "Response xmlns=\"http://tempuri.org/\"><" + name + "Result>" + escape(reply.toString())
                    + "</" + name + "Result></" + name + "Response>";
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            body = "<s:Fault><faultcode>s:Server</faultcode><faultstring>" + escape(String.valueOf(e)) + "</faultstring></s:Fault>";
        }
        send(exchange, status, "text/xml; charset=utf-8", ("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>"
                + body + "</s:Body></s:Envelope>").getBytes(StandardCharsets.UTF_8));
    }

    private void logo(HttpExchange exchange) throws IOException {
        byte[] png = transit.logo(exchange.getRequestURI().getPath().substring("/logos/".length()));
        if (png == null)
            exchange.sendResponseHeaders(404, -1);
        else
            send(exchange, 200, "image/png", png);
    }

    private static byte[] aes(int mode, byte[] key, byte[] iv, byte[] input) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher.doFinal(input);
    }

    private static String unsigned(BigInteger n) {
        byte[] bytes = n.toByteArray();
        return Base64.getEncoder().encodeToString(bytes[0] == 0 ? Arrays.copyOfRange(bytes, 1, bytes.length) : bytes);
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String unescape(String xml) {
        Matcher m = ENTITY.matcher(xml);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            String e = m.group(1);
            String c = e.startsWith("#x") ? Character.toString(Integer.parseInt(e.substring(2), 16))
                    : e.startsWith("#") ? Character.toString(Integer.parseInt(e.substring(1)))
                    : switch (e) { case "lt" -> "<"; case "gt" -> ">"; case "amp" -> "&"; case "quot" -> "\""; default -> "'"; };
            m.appendReplacement(out, Matcher.quoteReplacement(c));
        }
        return m.appendTail(out).toString();
    }

    private static String resource(String name) throws IOException {
        try (InputStream in = StandInServer.class.getResourceAsStream(name)) {
            if (in == null)
                throw new IOException("stand-in resource missing: " + name);
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = start();
        System.out.println("Stand-in backend on http://127.0.0.1:" + PORT + "/ (SOAP at /MOB, logos at /logos/)");
        System.out.println("move_me3.rsaPublicKey=" + server.publicKeyXml());
        Thread.currentThread().join();
    }
}
