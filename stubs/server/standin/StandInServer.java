// Stand-in for the app's backend servers, on 127.0.0.1:35005: the transit SOAP service (POST /MOB, requests and
// replies encrypted as manager.Security does, with this stand-in's own RSA key pair in standin-key.pem), the
// provider logos (GET /logos/<file>), the account REST API (/AMI/), the ticketing API (/OPT/) and the checkout page
// (/checkout/<id>); beside it, the contact form's SMTP server (GreenMail on 127.0.0.1:3025). Tests and the start
// call start(); main runs it alone.
package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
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
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class StandInServer {

    public static final int PORT = 35005;
    public static final int MAIL_PORT = 3025;
    /** The account the contact form sends with. */
    public static final String MAIL_USER = "app.sender@mail.example", MAIL_PASSWORD = "YOUR_MAIL_APP_PASSWORD";
    private static final Pattern OPERATION = Pattern.compile("<(?:[\\w.-]+:)?Body\\b[^>]*>\\s*<(?:[\\w.-]+:)?([\\w.-]+)");
    private static final Pattern ARGUMENT = Pattern.compile("<(?:[\\w.-]+:)?encryptedJSON\\b[^>]*>(.*?)</(?:[\\w.-]+:)?encryptedJSON\\s*>", Pattern.DOTALL);
    private static final Pattern ENTITY = Pattern.compile("&(#x[0-9a-fA-F]+|#[0-9]+|lt|gt|amp|quot|apos);");
    private static StandInServer instance;

    /** The data file, for every part of the stand-in. */
    public final JsonObject data;
    private final RSAPrivateCrtKey key;
    private final Transit transit;
    private final Accounts accounts;
    private final Ticketing ticketing;
    /** Null when a copy of this class in another class loader (another Robolectric sandbox) already serves the port. */
    private HttpServer http;
    private GreenMail mail;

    private StandInServer() throws IOException, GeneralSecurityException {
        data = JsonParser.parseString(resource("network.json")).getAsJsonObject();
        String pem = resource("standin-key.pem").replaceAll("-----[A-Z ]+-----|\\s", "");
        key = (RSAPrivateCrtKey) KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem)));
        transit = new Transit(data);
        accounts = new Accounts(data, this);
        ticketing = new Ticketing(data, accounts, this);
    }

    /**
     * Starts the server and the mail server once per JVM and sets the app's settings to them: the key to this
     * server's public key, the ticketing addresses to this server, and JavaMail's SMTP settings to the mail server.
     */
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
                instance.handle("/AMI/", instance.accounts::answer);
                instance.handle("/OPT/", instance.ticketing::answer);
                instance.handle("/checkout/", instance.ticketing::checkout);
                instance.mail = new GreenMail(new ServerSetup(MAIL_PORT, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
                instance.mail.setUser(MAIL_USER, MAIL_PASSWORD);
                instance.mail.start();
                instance.http.start();
            } catch (BindException e) {
                instance.http = null;
            }
            System.setProperty("move_me3.rsaPublicKey", instance.publicKeyXml());
            String base = "http://127.0.0.1:" + PORT;
            System.setProperty("move_me3.amiURL", base + "/AMI/");
            System.setProperty("move_me3.optURL", base + "/OPT/");
            System.setProperty("move_me3.paymentsURL", base + "/checkout/");
            System.setProperty("move_me3.mailUser", MAIL_USER);
            System.setProperty("move_me3.mailPassword", MAIL_PASSWORD);
            System.setProperty("mail.smtp.host", "127.0.0.1");
            System.setProperty("mail.smtp.port", String.valueOf(MAIL_PORT));
            System.setProperty("mail.smtp.ssl.enable", "false");
            System.setProperty("mail.smtp.starttls.enable", "false");
            System.setProperty("mail.smtp.starttls.required", "false");
            System.setProperty("mail.smtp.socketFactory.port", String.valueOf(MAIL_PORT));
            System.setProperty("mail.smtp.socketFactory.class", "javax.net.SocketFactory");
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

    /** The mail server that received the mails sent to it; null in a copy that does not serve the port. */
    public GreenMail greenMail() {
        return mail;
    }

    /** The trip alerts the app has saved, by id. */
    public Map<Long, JsonObject> alerts() {
        return transit.alerts;
    }

    /** Sends a plain-text mail from the ticketing service through the mail server, when this copy runs it. */
    void mail(String to, String subject, String text) {
        if (mail != null)
            GreenMailUtil.sendTextEmail(to, "bilhetica@transit-operator.example", subject, text, mail.getSmtp().getServerSetup());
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

    static String escape(String text) {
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
        System.out.println("Stand-in backend on http://127.0.0.1:" + PORT + "/ (SOAP at /MOB, logos at /logos/, accounts at /AMI/, "
                + "ticketing at /OPT/, checkout at /checkout/), SMTP on 127.0.0.1:" + MAIL_PORT);
        System.out.println("move_me3.rsaPublicKey=" + server.publicKeyXml());
        Thread.currentThread().join();
    }
}
