// Stand-in for the account REST API (under /AMI/): login, register, password recovery and change, token refresh
// and the client's billing data, for the accounts in network.json plus those registered while the server runs.
// Access tokens are JWTs (HS256 with this stand-in's secret) carrying ClientID, exp and the name claim; every
// reply carries statusCode, which is also the HTTP status. Used by StandInServer and Ticketing.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Takes each request's path after /AMI/ to pick a handler, which fills the reply object and
 * returns the status that answer then writes into it and sends. Accounts are keyed by trimmed,
 * lower-cased email. add keeps each account's profile list and the id-indexed profile map in step,
 * so a token's ClientID finds its profile. session signs one access token per profile, all with
 * the same exp, plus a refresh token holding only the email as sub. profile and refreshToken both
 * check the signature through claims, but only profile also checks exp. Registered profiles get
 * ids counting up from 2001.
 */
class Accounts {

    static final String NAME_CLAIM = "http://schemas.xmlsoap.org/ws/2005/05/identity/claims/name";
    /** Lifetime of an access token, in seconds. */
    static final long TOKEN_LIFETIME = 3600;
    private static final byte[] SECRET = "move_me3 stand-in secret".getBytes(StandardCharsets.UTF_8);
    private static final Base64.Encoder B64 = Base64.getUrlEncoder().withoutPadding();

    record Profile(String id, String name, String nif, String address, String zipCode, Account account) {}

    static final class Account {
        final String email;
        volatile String password;
        final List<Profile> profiles = new ArrayList<>();

        Account(String email, String password) {
            this.email = email;
            this.password = password;
        }
    }

    private final StandInServer server;
    private final Map<String, Account> accounts = new ConcurrentHashMap<>();
    private final Map<String, Profile> profiles = new ConcurrentHashMap<>();
    private final AtomicInteger profileIds = new AtomicInteger(2000);

    Accounts(JsonObject data, StandInServer server) {
        this.server = server;
        for (JsonElement e : data.getAsJsonArray("accounts")) {
            JsonObject a = e.getAsJsonObject();
            Account account = new Account(text(a, "email"), text(a, "password"));
            for (JsonElement p : a.getAsJsonArray("profiles")) {
                JsonObject o = p.getAsJsonObject();
                add(account, new Profile(text(o, "id"), text(o, "name"), text(o, "nif"), text(o, "address"), text(o, "zipCode"), account));
            }
            accounts.put(key(account.email), account);
        }
    }

    private void add(Account account, Profile profile) {
        account.profiles.add(profile);
        profiles.put(profile.id, profile);
    }

    void answer(HttpExchange exchange) throws IOException {
        String op = exchange.getRequestURI().getPath().substring("/AMI/".length());
        JsonObject in = body(exchange);
        JsonObject out = new JsonObject();
        int status = switch (op) {
            case "user/login" -> login(in, out);
            case "user/register" -> register(in);
            case "user/resetPassword" -> recoverPassword(in);
            case "user/changePassword" -> changePassword(profile(exchange), in);
            case "user/refreshToken" -> refreshToken(in.has("Authorization") ? text(in, "Authorization")
                    : exchange.getRequestHeaders().getFirst("Authorization"), out);
            case "user/clientData" -> clientData(profile(exchange), out);
            default -> 404;
        };
        out.addProperty("statusCode", status);
        json(exchange, status, out);
    }

    private int login(JsonObject in, JsonObject out) {
        Account account = accounts.get(key(text(in, "Email")));
        if (account == null || !account.password.equals(text(in, "Password")))
            return 401;
        session(account, out);
        return 200;
    }

    private int register(JsonObject in) {
        String email = text(in, "Email").trim(), password = text(in, "Password");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") || password.isEmpty())
            return 400;
        Account account = new Account(email, password);
        if (accounts.putIfAbsent(key(email), account) != null)
            return 409;
        // The profile is named after the address until the client sets its data.
        String name = email.substring(0, email.indexOf('@')).replaceAll("[._+-]+", " ").trim();
        add(account, new Profile(String.valueOf(profileIds.incrementAndGet()), name.isEmpty() ? email : name, "", "", "", account));
        return 200;
    }

    private int recoverPassword(JsonObject in) {
        Account account = accounts.get(key(text(in, "email")));
        if (account == null)
            return 404;
        server.mail(account.email, "Recuperação da palavra-passe",
                "Recebemos um pedido de recuperação da palavra-passe da sua conta " + account.email + ".\n"
                        + "Para definir uma nova palavra-passe, entre na aplicação e altere-a nas definições.");
        return 200;
    }

    private int changePassword(Profile profile, JsonObject in) {
        if (profile == null)
            return 401;
        String password = text(in, "password");
        if (password.isEmpty())
            return 400;
        if (password.equals(profile.account.password))
            return 409;
        profile.account.password = password;
        return 200;
    }

    private int refreshToken(String bearer, JsonObject out) {
        JsonObject claims = claims(bearer);
        Account account = claims == null || !claims.has("sub") ? null : accounts.get(key(text(claims, "sub")));
        if (account == null)
            return 401;
        session(account, out);
        return 200;
    }

    private int clientData(Profile profile, JsonObject out) {
        if (profile == null)
            return 401;
        JsonObject client = new JsonObject();
        client.addProperty("name", profile.name);
        client.addProperty("email", profile.account.email);
        client.addProperty("nif", profile.nif);
        client.addProperty("address", profile.address);
        client.addProperty("zipCode", profile.zipCode);
        JsonArray data = new JsonArray();
        data.add(client);
        out.add("data", data);
        return 200;
    }

    /** One access token per profile of the account, the first profile's first, and a refresh token. */
    private void session(Account account, JsonObject out) {
        long exp = System.currentTimeMillis() / 1000 + TOKEN_LIFETIME;
        JsonArray tokens = new JsonArray();
        for (Profile p : account.profiles) {
            JsonObject claims = new JsonObject();
            claims.addProperty("ClientID", p.id);
            claims.addProperty(NAME_CLAIM, p.name);
            claims.addProperty("exp", exp);
            tokens.add(jwt(claims));
        }
        JsonObject refresh = new JsonObject();
        refresh.addProperty("sub", account.email);
        out.add("data", tokens);
        out.addProperty("refreshToken", jwt(refresh));
    }

    /** The profile of the request's unexpired bearer access token, or null. */
    Profile profile(HttpExchange exchange) {
        JsonObject claims = claims(exchange.getRequestHeaders().getFirst("Authorization"));
        if (claims == null || !claims.has("ClientID") || !claims.has("exp")
                || claims.get("exp").getAsLong() <= System.currentTimeMillis() / 1000)
            return null;
        return profiles.get(text(claims, "ClientID"));
    }

    private static String jwt(JsonObject claims) {
        String signed = B64.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + B64.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8));
        return signed + "." + B64.encodeToString(hmac(signed));
    }

    /** The claims of a "Bearer <jwt>" (or bare jwt) signed with this stand-in's secret, or null. */
    private static JsonObject claims(String bearer) {
        if (bearer == null)
            return null;
        String[] parts = bearer.replaceFirst("^Bearer\\s+", "").trim().split("\\.");
        if (parts.length != 3)
            return null;
        try {
            if (!MessageDigest.isEqual(hmac(parts[0] + "." + parts[1]), Base64.getUrlDecoder().decode(parts[2])))
                return null;
            return JsonParser.parseString(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static byte[] hmac(String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(SECRET, "HmacSHA256"));
            return mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String key(String email) {
        return email.trim().toLowerCase(Locale.ROOT);
    }

    static JsonObject body(HttpExchange exchange) throws IOException {
        String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        return text.isBlank() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
    }

    /** The value as text, "" when the key is missing or null. */
    static String text(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    static void json(HttpExchange exchange, int status, JsonElement body) throws IOException {
        StandInServer.send(exchange, status, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }
}
