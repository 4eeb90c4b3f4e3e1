// Stand-in for the ticketing API (under /OPT/) and the card checkout page (under /checkout/<payment id>): products,
// the profile's contracts, payment and trip history, invoice resending and payments, from network.json and the
// server's clock, for the profile of the request's bearer token. A payment is created pending; the checkout page
// is a billing stand-in that always answers unpaid, so the payment stays pending. Used by StandInServer.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.YearMonth;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

class Ticketing {

    /** A payment of a profile, in the shape the history reads. */
    record Transaction(String profile, JsonObject entry) {}

    private final ZoneId zone = ZoneId.systemDefault();
    private final JsonObject data;
    private final Accounts accounts;
    private final StandInServer server;
    private final Map<String, JsonObject> products = new LinkedHashMap<>();
    private final List<Transaction> transactions = new ArrayList<>();
    private final AtomicInteger transactionIds = new AtomicInteger(5000);

    Ticketing(JsonObject data, Accounts accounts, StandInServer server) {
        this.data = data;
        this.accounts = accounts;
        this.server = server;
        for (JsonElement e : data.getAsJsonArray("products"))
            products.put(Accounts.text(e.getAsJsonObject(), "productId"), e.getAsJsonObject());
        for (JsonElement e : data.getAsJsonArray("transactions")) {
            JsonObject t = e.getAsJsonObject();
            long date = seconds(t);
            JsonObject entry = entry(Accounts.text(t, "id"), products.get(Accounts.text(t, "productId")), t.get("quantity").getAsInt(),
                    date, t.get("status").getAsInt());
            if (t.has("mbEntity")) {
                entry.add("mbEntity", t.get("mbEntity"));
                entry.add("mbReference", t.get("mbReference"));
                entry.addProperty("mbLimitDateTimestamp", (date + 3 * 24 * 3600) * 1000);
            }
            entry.addProperty("canResendInvoice", t.has("canResendInvoice") && t.get("canResendInvoice").getAsBoolean());
            transactions.add(new Transaction(Accounts.text(t, "profile"), entry));
        }
    }

    void answer(HttpExchange exchange) throws IOException {
        String op = exchange.getRequestURI().getPath().substring("/OPT/".length());
        Accounts.Profile profile = accounts.profile(exchange);
        if (profile == null) {
            error(exchange, 401, "A sessão expirou. Inicie sessão novamente.");
            return;
        }
        JsonArray payload = new JsonArray();
        switch (op) {
            case "products" -> products.values().forEach(p -> payload.add(product(p, profile.id())));
            case "products/contracts" -> {
                for (JsonElement e : data.getAsJsonArray("contracts"))
                    if (Accounts.text(e.getAsJsonObject(), "profile").equals(profile.id()))
                        payload.add(contract(e.getAsJsonObject()));
            }
            case "transactions" -> {
                synchronized (transactions) {
                    transactions.stream().filter(t -> t.profile.equals(profile.id())).forEach(t -> payload.add(t.entry.deepCopy()));
                }
            }
            case "trips" -> {
                for (JsonElement e : data.getAsJsonArray("trips"))
                    if (Accounts.text(e.getAsJsonObject(), "profile").equals(profile.id()))
                        payload.add(trip(e.getAsJsonObject()));
            }
            case "payments" -> {
                pay(exchange, profile);
                return;
            }
            default -> {
                if (op.startsWith("transactions/resend/"))
                    resend(exchange, profile, op.substring("transactions/resend/".length()));
                else
                    error(exchange, 404, "Pedido desconhecido.");
                return;
            }
        }
        JsonObject out = new JsonObject();
        out.add("payload", payload);
        Accounts.json(exchange, 200, out);
    }

    /** Creates a pending card payment of the product for the profile and answers its id. */
    private void pay(HttpExchange exchange, Accounts.Profile profile) throws IOException {
        JsonObject in = Accounts.body(exchange);
        JsonObject product = products.get(Accounts.text(in, "productID"));
        if (product == null) {
            error(exchange, 400, "O produto escolhido não existe.");
            return;
        }
        int quantity;
        try {
            quantity = Integer.parseInt(Accounts.text(in, "quantity"));
        } catch (NumberFormatException e) {
            quantity = -1;
        }
        int min = product.get("minQuantity").getAsInt(), max = product.get("maxQuantity").getAsInt();
        if (quantity < min || quantity > max || (quantity - min) % product.get("incQuantity").getAsInt() != 0) {
            error(exchange, 400, "A quantidade pedida não é válida para este produto.");
            return;
        }
        String nif = Accounts.text(in, "nif");
        if (!nif.isEmpty() && !nif.matches("\\d{9}")) {
            error(exchange, 400, "O NIF deve ter 9 algarismos.");
            return;
        }
        String id = String.valueOf(transactionIds.incrementAndGet());
        synchronized (transactions) {
            transactions.add(new Transaction(profile.id(), entry(id, product, quantity, System.currentTimeMillis() / 1000, 4)));
        }
        JsonObject payload = new JsonObject();
        payload.addProperty("id", id);
        JsonObject out = new JsonObject();
        out.add("payload", payload);
        Accounts.json(exchange, 200, out);
    }

    private void resend(HttpExchange exchange, Accounts.Profile profile, String id) throws IOException {
        JsonObject entry = find(e -> e.profile.equals(profile.id()) && Accounts.text(e.entry, "id").equals(id));
        if (entry == null) {
            error(exchange, 404, "O pagamento não existe.");
        } else if (entry.get("status").getAsInt() != 2 || !entry.get("canResendInvoice").getAsBoolean()) {
            error(exchange, 409, "A fatura deste pagamento não pode ser enviada.");
        } else {
            server.mail(profile.account().email, "Fatura do pagamento " + id,
                    "Fatura do pagamento " + id + "\nProduto: " + Accounts.text(entry, "product") + "\nQuantidade: "
                            + entry.get("quantity").getAsInt() + "\nValor: " + String.format("%.2f €", entry.get("price").getAsDouble())
                            + "\nNIF: " + profile.nif() + "\nNome: " + profile.name());
            JsonObject payload = new JsonObject();
            payload.addProperty("id", id);
            JsonObject out = new JsonObject();
            out.add("payload", payload);
            Accounts.json(exchange, 200, out);
        }
    }

    /** The checkout page of a payment: it is never paid here. */
    void checkout(HttpExchange exchange) throws IOException {
        String id = exchange.getRequestURI().getPath().substring("/checkout/".length());
        JsonObject entry = find(e -> Accounts.text(e.entry, "paymentId").equals(id));
        String body = entry == null ? "<h1>Pagamento não encontrado</h1><p>Não existe nenhum pagamento com a referência "
                + StandInServer.escape(id) + ".</p>"
                : "<h1>Pagamento pendente</h1><p>Referência: " + StandInServer.escape(id) + "</p><p>" + StandInServer.escape(Accounts.text(entry, "product"))
                + " &times; " + entry.get("quantity").getAsInt() + ": " + String.format("%.2f €", entry.get("price").getAsDouble())
                + "</p><p>Este pagamento não foi efetuado: o pagamento por cartão não está disponível neste servidor.</p>";
        StandInServer.send(exchange, entry == null ? 404 : 200, "text/html; charset=utf-8",
                ("<!DOCTYPE html><html lang=\"pt\"><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                        + "<title>Pagamento</title></head><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    private JsonObject find(Predicate<Transaction> which) {
        synchronized (transactions) {
            return transactions.stream().filter(which).map(Transaction::entry).findFirst().orElse(null);
        }
    }

    /** The product as offered to the profile, with what the profile still holds of it and its validity. */
    private JsonObject product(JsonObject p, String profile) {
        JsonObject out = p.deepCopy();
        out.remove("validity");
        int held = 0;
        for (JsonElement e : data.getAsJsonArray("contracts")) {
            JsonObject c = e.getAsJsonObject();
            if (Accounts.text(c, "profile").equals(profile) && Accounts.text(c, "productId").equals(Accounts.text(p, "productId"))
                    && c.has("currentQuantity"))
                held += c.get("currentQuantity").getAsInt();
        }
        out.addProperty("currentQuantity", held);
        validity(out, Accounts.text(p, "validity"));
        return out;
    }

    /** A contract: its product's fields, its own over them, its validity and QR code; disabled once expired. */
    private JsonObject contract(JsonObject c) {
        JsonObject out = new JsonObject();
        JsonObject product = products.get(Accounts.text(c, "productId"));
        for (String key : new String[]{"classId", "tariff", "origin", "destination", "zone"})
            out.add(key, c.has(key) ? c.get(key) : product == null ? null : product.get(key));
        out.addProperty("currentQuantity", c.has("currentQuantity") ? c.get("currentQuantity").getAsInt() : 0);
        String validity = c.has("validity") ? Accounts.text(c, "validity") : "";
        validity(out, validity);
        out.addProperty("qrCode", "AVE|" + Accounts.text(c, "profile") + "|" + Accounts.text(c, "id") + "|" + out.get("fromTimestamp").getAsLong());
        out.addProperty("isDisabled", !validity.isEmpty() && out.get("toTimestamp").getAsLong() * 1000 < System.currentTimeMillis() ? 1 : 0);
        return out;
    }

    /** A validation of the profile: the product's class and tariff, the stop's name and the line's code. */
    private JsonObject trip(JsonObject t) {
        JsonObject product = products.get(Accounts.text(t, "productId"));
        JsonObject out = new JsonObject();
        out.add("classId", product.get("classId"));
        out.add("tariff", product.get("tariff"));
        out.addProperty("local", Accounts.text(find("stops", t.get("stop").getAsLong()), "name"));
        out.addProperty("line", Accounts.text(find("lines", t.get("line").getAsLong()), "code"));
        out.addProperty("date", seconds(t));
        return out;
    }

    private JsonObject find(String list, long id) {
        for (JsonElement e : data.getAsJsonArray(list))
            if (e.getAsJsonObject().get("id").getAsLong() == id)
                return e.getAsJsonObject();
        return new JsonObject();
    }

    private JsonObject entry(String id, JsonObject product, int quantity, long date, int status) {
        JsonObject entry = new JsonObject();
        entry.addProperty("id", id);
        entry.add("productClassId", product.get("classId"));
        entry.add("productId", product.get("productId"));
        entry.addProperty("paymentId", id);
        entry.add("product", product.get("tariff"));
        entry.addProperty("quantity", quantity);
        entry.addProperty("price", quantity * product.get("unitPrice").getAsDouble() / 100);
        entry.addProperty("date", date);
        entry.addProperty("status", status);
        entry.addProperty("canResendInvoice", false);
        return entry;
    }

    /** fromTimestamp and toTimestamp in seconds: "month" this calendar month, "lastMonth" the one before, "today" today. */
    private void validity(JsonObject out, String validity) {
        LocalDate today = LocalDate.now(zone);
        LocalDate from = switch (validity) {
            case "month" -> today.withDayOfMonth(1);
            case "lastMonth" -> today.minusMonths(1).withDayOfMonth(1);
            case "today" -> today;
            default -> null;
        };
        LocalDate to = from == null ? null : validity.equals("today") ? today : YearMonth.from(from).atEndOfMonth();
        out.addProperty("fromTimestamp", from == null ? 0 : from.atStartOfDay(zone).toEpochSecond());
        out.addProperty("toTimestamp", to == null ? 0 : to.atTime(LocalTime.MAX).atZone(zone).toEpochSecond());
    }

    /** "hoursAgo" as seconds since the epoch. */
    private static long seconds(JsonObject o) {
        return System.currentTimeMillis() / 1000 - o.get("hoursAgo").getAsLong() * 3600;
    }

    private static void error(HttpExchange exchange, int status, String message) throws IOException {
        JsonArray errors = new JsonArray();
        errors.add(message);
        JsonObject out = new JsonObject();
        out.add("errors", errors);
        Accounts.json(exchange, status, out);
    }
}
