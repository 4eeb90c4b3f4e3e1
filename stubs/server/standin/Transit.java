// Stand-in for the transit SOAP service's operations: answers each operation the app's models call from the
// network in network.json and the server's clock, in the shapes the models parse. Used by StandInServer.
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.text.Normalizer;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;

class Transit {

    record Provider(long id, String name, String transportType, int logo, String fareName, double base, double perKm) {}
    record Stop(long id, String code, String name, Provider provider, double lat, double lon, int type, String description) {}
    record Route(String direction, List<Stop> stops, int[] minutes) {}
    record Line(long id, String code, String name, String returnName, Provider provider, int[] vehicles, Map<String, Route> routes) {}
    record Sched(int id, Line line, String dayType) {}
    /** note is the id of the timetable note on this departure, or null. */
    record Trip(int id, Sched sched, Route route, int departure, String note, int vehicle) {}
    record Point(String name, double lat, double lon, Stop stop) {}
    /** rank orders the options, best first: the arrival for a start time, the departure reversed for an arrival time. */
    record Option(long arrival, Run run, int in, int out, double walkIn, double walkOut, long rank) {}

    /** One run of a trip on the day that starts at dayStart (epoch ms). */
    record Run(Trip trip, long dayStart) {
        long at(int i) {
            return dayStart + (trip.departure + trip.route.minutes[i]) * 60000L;
        }
    }

    private static final Gson GSON = new Gson();
    private static final long DAY = 24 * 3600000L;
    private final ZoneId zone = ZoneId.systemDefault();
    private final Map<Long, Provider> providers = new LinkedHashMap<>();
    private final Map<Long, Stop> stops = new LinkedHashMap<>();
    private final List<Stop> pois = new ArrayList<>();
    private final Map<Long, Line> lines = new LinkedHashMap<>();
    private final List<Sched> scheds = new ArrayList<>();
    private final Map<Integer, Trip> trips = new LinkedHashMap<>();
    private final Set<String> holidays = new HashSet<>();
    private final JsonObject data;
    private final AtomicInteger tickets = new AtomicInteger(1000);
    private final AtomicLong alertIds = new AtomicLong();
    final Map<Long, JsonObject> alerts = new ConcurrentHashMap<>();
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();

    Transit(JsonObject data) {
        this.data = data;
        for (JsonElement e : data.getAsJsonArray("providers")) {
            JsonObject p = e.getAsJsonObject();
            JsonObject fare = p.getAsJsonObject("fare");
            providers.put(p.get("id").getAsLong(), new Provider(p.get("id").getAsLong(), str(p, "name"), str(p, "transportType"),
                    p.get("logo").getAsInt(), str(fare, "name"), fare.get("base").getAsDouble(), fare.get("perKm").getAsDouble()));
        }
        for (JsonElement e : data.getAsJsonArray("stops")) {
            Stop s = stop(e.getAsJsonObject(), 1);
            stops.put(s.id, s);
        }
        for (JsonElement e : data.getAsJsonArray("pois"))
            pois.add(stop(e.getAsJsonObject(), e.getAsJsonObject().get("type").getAsInt()));
        for (JsonElement e : data.getAsJsonArray("lines")) {
            JsonObject l = e.getAsJsonObject();
            Map<String, Route> routes = new LinkedHashMap<>();
            for (String direction : new String[]{"G", "R"}) {
                JsonObject r = l.getAsJsonObject(direction);
                List<Stop> list = new ArrayList<>();
                r.getAsJsonArray("stops").forEach(id -> list.add(stops.get(id.getAsLong())));
                routes.put(direction, new Route(direction, list, GSON.fromJson(r.get("minutes"), int[].class)));
            }
            lines.put(l.get("id").getAsLong(), new Line(l.get("id").getAsLong(), str(l, "code"), str(l, "name"), str(l, "returnName"),
                    providers.get(l.get("provider").getAsLong()), GSON.fromJson(l.get("vehicles"), int[].class), routes));
        }
        for (JsonElement e : data.getAsJsonArray("scheds")) {
            JsonObject s = e.getAsJsonObject();
            Sched sched = new Sched(s.get("id").getAsInt(), lines.get(s.get("line").getAsLong()), str(s, "dayType"));
            scheds.add(sched);
            for (Route route : sched.line.routes.values()) {
                // "06:30-22:30/30" gives a departure every 30 minutes; "07:50 a" one departure with note a.
                Map<Integer, String> departures = new TreeMap<>();
                for (JsonElement d : s.getAsJsonArray(route.direction)) {
                    String[] parts = d.getAsString().split(" ");
                    String[] range = parts[0].split("[-/]");
                    int first = minutes(range[0]);
                    int last = range.length > 1 ? minutes(range[1]) : first;
                    int every = range.length > 2 ? Integer.parseInt(range[2]) : 1;
                    for (int m = first; m <= last; m += every)
                        departures.put(m, parts.length > 1 ? parts[1] : null);
                }
                int index = 0;
                for (Map.Entry<Integer, String> d : departures.entrySet()) {
                    int id = sched.id * 1000 + (route.direction.equals("R") ? 500 : 0) + index;
                    int[] vehicles = sched.line.vehicles;
                    trips.put(id, new Trip(id, sched, route, d.getKey(), d.getValue(), vehicles[index++ % vehicles.length]));
                }
            }
        }
        data.getAsJsonArray("holidays").forEach(h -> holidays.add(h.getAsString()));
    }

    private Stop stop(JsonObject s, int type) {
        return new Stop(s.get("id").getAsLong(), str(s, "code"), str(s, "name"), providers.get(s.get("provider").getAsLong()),
                s.get("lat").getAsDouble(), s.get("lon").getAsDouble(), type, s.has("description") ? str(s, "description") : "");
    }

    /** The decrypted reply text to the operation op with the decrypted request in. */
    String answer(String op, JsonObject in) {
        long now = System.currentTimeMillis();
        switch (op) {
            case "GetStartMessages": {
                // A new ticket for an app that has none yet; an app keeps the one it was given.
                String ticket = in.has("ticket") ? str(in, "ticket") : "-1";
                return obj("ticket", ticket.matches("[1-9][0-9]*") ? ticket : String.valueOf(tickets.incrementAndGet())).toString();
            }
            case "GetWarningMessages": {
                JsonArray out = new JsonArray();
                for (JsonElement e : data.getAsJsonArray("messages")) {
                    JsonObject m = e.getAsJsonObject();
                    long start = date(str(m, "start")), end = date(str(m, "end")) + DAY;
                    if (start <= now && now < end)
                        out.add(obj("Id", m.get("id"), "Provider", m.get("provider"), "Line", m.get("line"), "Stop", m.get("stop"),
                                "Platforms", new JsonArray(), "Text", m.get("text"), "StartDate", dotNet(start), "EndDate", dotNet(end),
                                "CreationDate", dotNet(date(str(m, "created"))), "Version", m.get("version"), "Type", m.get("type"),
                                "CreatedBy", m.get("createdBy"), "CoordX", m.get("lat"), "CoordY", m.get("lon"), "Radius", m.get("radius"),
                                "HttpLink", m.get("link")));
                }
                return out.toString();
            }
            case "GetUpdatedStopIds": {
                JsonArray out = new JsonArray();
                byProviderCodes(str(in, "stops")).forEach((provider, codes) -> stops.values().stream()
                        .filter(s -> s.provider.name.equalsIgnoreCase(provider) && codes.contains(s.code)).forEach(s -> out.add(place(s))));
                return out.toString();
            }
            case "GetUpdatedLineIds": {
                JsonArray out = new JsonArray();
                byProviderCodes(str(in, "lines")).forEach((provider, codes) -> lines.values().stream()
                        .filter(l -> l.provider.name.equalsIgnoreCase(provider) && codes.contains(l.code)).forEach(l -> out.add(line(l))));
                return out.toString();
            }
            case "GetNearStops":
            case "GetNearPois": {
                double lat = in.get("latitude").getAsDouble(), lon = in.get("longitude").getAsDouble(), radius = in.get("radius").getAsDouble();
                JsonArray out = new JsonArray();
                (op.equals("GetNearStops") ? stops.values() : pois).stream()
                        .filter(s -> distance(lat, lon, s.lat, s.lon) <= radius)
                        .sorted(Comparator.comparingDouble(s -> distance(lat, lon, s.lat, s.lon)))
                        .forEach(s -> out.add(place(s)));
                return out.toString();
            }
            case "GetStopsAndPoisByWord": {
                String[] words = normalize(str(in, "word")).trim().split("\\s+");
                JsonArray out = new JsonArray();
                List<Stop> all = new ArrayList<>(stops.values());
                all.addAll(pois);
                for (Stop s : all) {
                    String text = normalize(s.name + " " + s.code);
                    boolean match = true;
                    for (String w : words)
                        match &= text.contains(w);
                    if (match)
                        out.add(place(s));
                }
                return out.toString();
            }
            case "GetStopTimes": {
                // The next three departures of each line and direction from the stop within a day; none at a terminus.
                Stop stop = stops.get(in.get("stopId").getAsLong());
                Map<Route, List<Run>> next = new LinkedHashMap<>();
                for (Trip t : trips.values()) {
                    int i = t.route.stops.indexOf(stop);
                    if (i < 0 || i == t.route.stops.size() - 1)
                        continue;
                    Run run = next(t, now, i);
                    if (run != null && run.at(i) < now + DAY)
                        next.computeIfAbsent(t.route, k -> new ArrayList<>()).add(run);
                }
                List<JsonObject> out = new ArrayList<>();
                next.forEach((route, runs) -> {
                    int i = route.stops.indexOf(stop);
                    runs.sort(Comparator.comparingLong(r -> r.at(i)));
                    runs.stream().limit(3).forEach(r -> out.add(passing(r, i, now)));
                });
                return keyed(out).toString();
            }
            case "GetEstimatedTrip": {
                // The stops still ahead of the next run of the line, in the direction, that reaches the stop.
                Line line = lines.get(in.get("line").getAsLong());
                Stop stop = stops.get(in.get("stopId").getAsLong());
                Run best = null;
                for (Trip t : trips.values()) {
                    int i = t.route.stops.indexOf(stop);
                    if (t.sched.line != line || !t.route.direction.equals(str(in, "direction")) || i < 0)
                        continue;
                    Run run = next(t, now, i);
                    if (run != null && (best == null || run.at(i) < best.at(best.trip.route.stops.indexOf(stop))))
                        best = run;
                }
                List<JsonObject> out = new ArrayList<>();
                for (int i = 0; best != null && i < best.trip.route.stops.size(); i++)
                    if (best.at(i) >= now)
                        out.add(passing(best, i, now));
                return keyed(out).toString();
            }
            case "GetTrip": {
                Trip trip = trips.get(Integer.parseInt(str(in, "trip").trim()));
                JsonArray out = new JsonArray();
                if (trip != null)
                    out.add(trip(trip, now));
                return out.toString();
            }
            case "GetTripsByLine": {
                Line line = lines.get(in.get("line").getAsLong());
                Set<String> ids = new HashSet<>(List.of(str(in, "scheds").split(",")));
                JsonArray out = new JsonArray();
                for (Trip t : trips.values())
                    if (t.sched.line == line && t.route.direction.equals(str(in, "direction")) && ids.contains(String.valueOf(t.sched.id)))
                        out.add(trip(t, now));
                return out.toString();
            }
            case "GetPathsByLine": {
                Route route = lines.get(in.get("line").getAsLong()).routes.get(str(in, "direction"));
                JsonArray places = new JsonArray();
                double length = 0;
                for (int i = 0; i < route.stops.size(); i++) {
                    places.add(place(route.stops.get(i)));
                    if (i > 0)
                        length += distance(route.stops.get(i - 1), route.stops.get(i));
                }
                // CO2 spared against the same way by car, in grams: about 100 g a kilometre.
                JsonArray out = new JsonArray();
                out.add(obj("CO2", Math.round(length / 10), "Direction", route.direction, "Places", places));
                return out.toString();
            }
            case "GetLinesByProvider": {
                List<JsonObject> out = new ArrayList<>();
                lines.values().stream().filter(l -> l.provider.name.equalsIgnoreCase(str(in, "provider"))).forEach(l -> out.add(line(l)));
                return keyed(out).toString();
            }
            case "GetProvidersWithTransportType": {
                List<JsonObject> out = new ArrayList<>();
                providers.values().forEach(p -> out.add(obj("Name", p.name, "TransportType", p.transportType)));
                return keyed(out).toString();
            }
            case "GetLogos": {
                int latest = in.get("latestUpdate").getAsInt();
                JsonArray out = new JsonArray();
                providers.values().stream().filter(p -> p.logo > latest).forEach(p -> out.add(logoName(p)));
                return out.toString();
            }
            case "GetSchedsByLine":
            case "GetSchedsByLineGroupByDayType":
                return scheds(in.get("line").getAsLong(), s -> true).toString();
            case "GetSchedsByLineAndDate": {
                String dayType = dayType(Instant.ofEpochMilli(in.get("date").getAsLong()).atZone(zone).toLocalDate());
                return scheds(in.get("line").getAsLong(), s -> s.dayType.equals(dayType)).toString();
            }
            case "CalculateTrip":
                return plans(JsonParser.parseString(str(in, "request")).getAsJsonObject(), now).toString();
            case "GetVehicle":
                return vehicle(trips.get(Integer.parseInt(str(in, "tripIdentifier").trim())), now);
            case "SetNotificationToken": {
                if (in.has("previousToken"))
                    tokens.remove(str(in, "previousToken"));
                tokens.add(str(in, "newToken"));
                return "1";
            }
            case "SetNotification": {
                JsonObject alert = JsonParser.parseString(str(in, "notification")).getAsJsonObject();
                long id = alertIds.incrementAndGet();
                alert.addProperty("id", id);
                alerts.put(id, alert);
                return String.valueOf(id);
            }
            case "DeleteNotification": {
                long id = JsonParser.parseString(str(in, "notification")).getAsJsonObject().get("id").getAsLong();
                return alerts.remove(id) != null ? "1" : "0";
            }
            default:
                throw new IllegalArgumentException("unknown operation " + op);
        }
    }

    /** A provider's logo file, beside network.json: a PNG of one square. */
    byte[] logo(String fileName) throws IOException {
        for (Provider p : providers.values())
            if (logoName(p).equals(fileName))
                try (InputStream in = Transit.class.getResourceAsStream(fileName)) {
                    return in.readAllBytes();
                }
        return null;
    }

    private static String logoName(Provider p) {
        return p.logo + "_" + p.name + ".png";
    }

    /** The first run of the trip, from yesterday on, that reaches stop i at or after the time from. */
    private Run next(Trip trip, long from, int i) {
        LocalDate today = Instant.ofEpochMilli(from).atZone(zone).toLocalDate();
        for (LocalDate day = today.minusDays(1); day.isBefore(today.plusDays(9)); day = day.plusDays(1)) {
            Run run = new Run(trip, day.atStartOfDay(zone).toInstant().toEpochMilli());
            if (dayType(day).equals(trip.sched.dayType) && run.at(i) >= from)
                return run;
        }
        return null;
    }

    /** The last run of the trip, up to tomorrow, that reaches stop j at or before the time by. */
    private Run last(Trip trip, long by, int j) {
        LocalDate today = Instant.ofEpochMilli(by).atZone(zone).toLocalDate();
        for (LocalDate day = today.plusDays(1); day.isAfter(today.minusDays(9)); day = day.minusDays(1)) {
            Run run = new Run(trip, day.atStartOfDay(zone).toInstant().toEpochMilli());
            if (dayType(day).equals(trip.sched.dayType) && run.at(j) <= by)
                return run;
        }
        return null;
    }

    private String dayType(LocalDate day) {
        if (holidays.contains(String.format("%02d-%02d", day.getMonthValue(), day.getDayOfMonth())) || day.getDayOfWeek() == DayOfWeek.SUNDAY)
            return "DF";
        return day.getDayOfWeek() == DayOfWeek.SATURDAY ? "S" : "23456";
    }

    private JsonObject scheds(long lineId, Predicate<Sched> filter) {
        JsonObject out = new JsonObject();
        for (Sched s : scheds)
            if (s.line.id == lineId && filter.test(s)) {
                if (!out.has(s.dayType))
                    out.add(s.dayType, new JsonArray());
                out.getAsJsonArray(s.dayType).add(s.id);
            }
        return out;
    }

    /** The trip's run that has not ended yet, with every passing. */
    private JsonObject trip(Trip t, long now) {
        Run run = next(t, now, t.route.stops.size() - 1);
        JsonArray passings = new JsonArray();
        for (int i = 0; i < t.route.stops.size(); i++)
            passings.add(passing(run, i, now));
        return obj("DayType", t.sched.dayType, "Passings", passings);
    }

    private JsonObject passing(Run run, int i, long now) {
        Trip t = run.trip;
        Stop stop = t.route.stops.get(i), last = t.route.stops.get(t.route.stops.size() - 1);
        JsonArray exceptions = new JsonArray();
        if (t.note != null)
            exceptions.add(obj("Identifier", t.note, "Text", data.getAsJsonObject("notes").get(t.note)));
        // Live (minutes to go) from the trip's start until the vehicle passes this stop; the timetable otherwise.
        boolean running = run.at(0) <= now && now <= run.at(i);
        return obj("Id", t.id, "Destination", last.name, "DestinationId", String.valueOf(last.id), "StopCode", stop.code,
                "StopId", stop.id, "Name", stop.name, "LineId", t.sched.line.id, "LineCode", t.sched.line.code,
                "NrVehicle", t.vehicle, "TimeStamp", t.departure + t.route.minutes[i], "Duration", minutes(run.at(i) - now),
                "Direction", t.route.direction.equals("G") ? 1 : 2, "X", String.valueOf(stop.lat), "Y", String.valueOf(stop.lon),
                "Order", i + 1, "GPSStop", false, "IsRT", running, "Exceptions", exceptions, "VehicleTrip", String.valueOf(t.id));
    }

    /** The vehicle of the trip's current or next run, between the two stops the clock puts it. */
    private String vehicle(Trip t, long now) {
        if (t == null)
            return "null";
        Run run = next(t, now, t.route.stops.size() - 1);
        List<Stop> s = t.route.stops;
        double lat = s.get(0).lat, lon = s.get(0).lon;
        for (int i = 0; i + 1 < s.size(); i++)
            if (now >= run.at(i)) {
                double f = Math.min(1, (now - run.at(i)) / (double) (run.at(i + 1) - run.at(i)));
                lat = s.get(i).lat + f * (s.get(i + 1).lat - s.get(i).lat);
                lon = s.get(i).lon + f * (s.get(i + 1).lon - s.get(i).lon);
            }
        return obj("Number", t.vehicle, "LineCode", t.sched.line.code, "Direction", t.route.direction.equals("G") ? 1 : 2,
                "TripIdentifier", String.valueOf(t.id), "Latitude", lat, "Longitude", lon).toString();
    }

    /**
     * Plans from the request's first place to its last along one line that serves a stop near each, in that order:
     * for each line and direction the run that arrives first after the start time, or with an end time the run that
     * leaves last and still arrives by it, walking to and from it; a walk alone when the two are within the walking
     * radius. Soonest arrival first, or with an end time latest departure first.
     */
    private JsonArray plans(JsonObject request, long now) {
        JsonArray route = request.getAsJsonArray("route");
        JsonObject from = route.get(0).getAsJsonObject().getAsJsonObject("in");
        JsonObject to = route.get(route.size() - 1).getAsJsonObject().getAsJsonObject("out");
        Point origin = point(from), destination = point(to);
        Long startTime = millis(request.get("startTime")), by = millis(request.get("endTime"));
        long start = startTime == null ? now : startTime;
        double speed = positive(request, "WalkSpeed", 1);
        double radius = positive(request, "MaximumRadius", 2000);
        Set<String> allowed = new HashSet<>();
        if (request.has("Providers"))
            request.getAsJsonArray("Providers").forEach(p -> allowed.add(p.getAsString().toLowerCase()));

        List<Option> found = new ArrayList<>();
        for (Line line : lines.values()) {
            if (!allowed.isEmpty() && !allowed.contains(line.provider.name.toLowerCase()))
                continue;
            for (Route r : line.routes.values()) {
                Option best = null;
                for (int i = 0; i < r.stops.size(); i++)
                    for (int j = i + 1; j < r.stops.size(); j++) {
                        double walkIn = distance(origin.lat, origin.lon, r.stops.get(i).lat, r.stops.get(i).lon);
                        double walkOut = distance(r.stops.get(j).lat, r.stops.get(j).lon, destination.lat, destination.lon);
                        if (walkIn > radius || walkOut > radius)
                            continue;
                        for (Trip t : trips.values()) {
                            Run run = t.route != r ? null
                                    : by == null ? next(t, start + walkMs(walkIn, speed), i) : last(t, by - walkMs(walkOut, speed), j);
                            if (run == null)
                                continue;
                            long arrival = run.at(j) + walkMs(walkOut, speed);
                            long rank = by == null ? arrival : walkMs(walkIn, speed) - run.at(i);
                            if (best == null || rank < best.rank || rank == best.rank && walkIn + walkOut < best.walkIn + best.walkOut)
                                best = new Option(arrival, run, i, j, walkIn, walkOut, rank);
                        }
                    }
                if (best != null)
                    found.add(best);
            }
        }
        double direct = distance(origin.lat, origin.lon, destination.lat, destination.lon);
        if (direct <= radius) {
            long arrival = by == null ? start + walkMs(direct, speed) : by;
            found.add(new Option(arrival, null, 0, 0, direct, 0, by == null ? arrival : walkMs(direct, speed) - arrival));
        }
        found.sort(Comparator.comparingLong(Option::rank));

        JsonArray out = new JsonArray();
        for (Option f : found.subList(0, Math.min((int) positive(request, "maxResultTrips", 3), found.size()))) {
            JsonArray legs = new JsonArray();
            if (f.run == null) {
                long leave = f.arrival - walkMs(f.walkIn, speed);
                legs.add(walk(origin, destination, leave, f.walkIn, speed, leave, 1));
                out.add(obj("Name", "A pé", "DepartureTime", dotNet(leave), "ArrivalTime", dotNet(f.arrival), "StartPlace", from,
                        "EndPlace", to, "Changes", 0, "SubTrips", legs, "TotalDistance", Math.round(f.walkIn), "Price", 0,
                        "FareTickets", new JsonArray()));
                continue;
            }
            Trip t = f.run.trip;
            Stop in = t.route.stops.get(f.in), off = t.route.stops.get(f.out);
            long departure = f.run.at(f.in) - walkMs(f.walkIn, speed);
            if (f.walkIn >= 10)
                legs.add(walk(origin, new Point(in.name, in.lat, in.lon, in), departure, f.walkIn, speed, departure, legs.size() + 1));
            JsonArray passings = new JsonArray();
            double ride = 0;
            for (int k = f.in; k <= f.out; k++) {
                JsonObject p = passing(f.run, k, departure);
                p.addProperty("IsRT", false);
                passings.add(p);
                if (k > f.in)
                    ride += distance(t.route.stops.get(k - 1), t.route.stops.get(k));
            }
            Provider provider = t.sched.line.provider;
            double price = Math.round((provider.base + provider.perKm * ride / 1000) * 100) / 100.0;
            legs.add(obj("Id", t.id, "TramId", 0, "InfoPubId", 0, "LineCode", t.sched.line.code, "Provider", provider.name,
                    "StayMinutes", 0, "Order", legs.size() + 1, "DepartureTime", dotNet(f.run.at(f.in)), "ArrivalTime", dotNet(f.run.at(f.out)),
                    "Passings", passings, "MeanOfTransp", "1", "distance", Math.round(ride)));
            if (f.walkOut >= 10)
                legs.add(walk(new Point(off.name, off.lat, off.lon, off), destination, f.run.at(f.out), f.walkOut, speed, departure, legs.size() + 1));
            JsonArray tickets = new JsonArray();
            tickets.add(obj("Name", provider.fareName, "NrChanges", 0, "From", in.id, "To", off.id, "Distance", Math.round(ride),
                    "Duration", Math.round(minutes(f.run.at(f.out) - f.run.at(f.in))), "Price", price,
                    "Currency", obj("Name", "Euro", "Symbol", "€")));
            JsonArray fares = new JsonArray();
            fares.add(obj("Tickets", tickets));
            out.add(obj("Name", "Linha " + t.sched.line.code + " - " + t.route.stops.get(t.route.stops.size() - 1).name,
                    "DepartureTime", dotNet(departure), "ArrivalTime", dotNet(f.arrival), "StartPlace", from, "EndPlace", to,
                    "Changes", 0, "SubTrips", legs, "TotalDistance", Math.round(f.walkIn + ride + f.walkOut), "Price", price, "FareTickets", fares));
        }
        return out;
    }

    /** A walking leg from a to b, leaving at leave; its passings count minutes from the plan's start. */
    private static JsonObject walk(Point a, Point b, long leave, double metres, double speed, long planStart, int order) {
        long arrive = leave + walkMs(metres, speed);
        JsonArray passings = new JsonArray();
        for (Point p : new Point[]{a, b}) {
            JsonObject passing = obj("Name", p.name, "X", String.valueOf(p.lat), "Y", String.valueOf(p.lon),
                    "Duration", minutes((p == a ? leave : arrive) - planStart));
            if (p.stop != null) {
                passing.addProperty("StopId", p.stop.id);
                passing.addProperty("StopCode", p.stop.code);
            }
            passings.add(passing);
        }
        return obj("Id", 0, "TramId", 0, "InfoPubId", 0, "LineCode", "null", "Provider", "", "StayMinutes", 0, "Order", order,
                "DepartureTime", dotNet(leave), "ArrivalTime", dotNet(arrive), "Passings", passings, "MeanOfTransp", "0",
                "distance", Math.round(metres));
    }

    /** A place of the request, as the app writes it (Place.toJSONObject). */
    private static Point point(JsonObject place) {
        return new Point(place.has("name") ? str(place, "name") : "", place.get("coordX").getAsDouble(), place.get("coordY").getAsDouble(), null);
    }

    /** A request date, "/Date(ms)/", as ms; null when absent. */
    private static Long millis(JsonElement date) {
        return date == null || date.isJsonNull() ? null : Long.parseLong(date.getAsString().replaceAll("\\D*\\((-?\\d+).*", "$1"));
    }

    private static double positive(JsonObject o, String key, double otherwise) {
        return o.has(key) && o.get(key).getAsDouble() > 0 ? o.get(key).getAsDouble() : otherwise;
    }

    private JsonObject place(Stop s) {
        return obj("Id", s.id, "Name", s.name, "Code", s.code, "Type", String.valueOf(s.type), "CoordX", s.lat, "CoordY", s.lon,
                "Provider", s.provider.name, "Description", s.description);
    }

    private static JsonObject line(Line l) {
        return obj("Id", l.id, "Name", l.name, "Code", l.code, "Directions", new ArrayList<>(l.routes.keySet()), "ReturnName", l.returnName);
    }

    /** "\"Provider A:c1,c2§Provider B:c3\"" as provider → codes. */
    private static Map<String, Set<String>> byProviderCodes(String text) {
        Map<String, Set<String>> out = new HashMap<>();
        for (String entry : text.replace("\"", "").split("§"))
            if (entry.contains(":"))
                out.put(entry.substring(0, entry.indexOf(':')), new HashSet<>(List.of(entry.substring(entry.indexOf(':') + 1).split(","))));
        return out;
    }

    /** An object whose keys are the JSON texts of the items. */
    private static JsonObject keyed(Collection<JsonObject> items) {
        JsonObject out = new JsonObject();
        items.forEach(item -> out.addProperty(item.toString(), ""));
        return out;
    }

    private static JsonObject obj(Object... keysAndValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < keysAndValues.length; i += 2)
            o.add((String) keysAndValues[i], keysAndValues[i + 1] instanceof JsonElement e ? e : GSON.toJsonTree(keysAndValues[i + 1]));
        return o;
    }

    private static String str(JsonObject o, String key) {
        return o.get(key).getAsString();
    }

    private long date(String isoDate) {
        return LocalDate.parse(isoDate).atStartOfDay(zone).toInstant().toEpochMilli();
    }

    private static String dotNet(long millis) {
        return "/Date(" + millis + ")/";
    }

    private static int minutes(String hhmm) {
        return Integer.parseInt(hhmm.substring(0, 2)) * 60 + Integer.parseInt(hhmm.substring(3, 5));
    }

    /** Milliseconds as minutes with one decimal. */
    private static double minutes(long millis) {
        return Math.round(millis / 6000.0) / 10.0;
    }

    private static long walkMs(double metres, double speed) {
        return Math.round(metres / speed * 1000);
    }

    private static String normalize(String text) {
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase();
    }

    private static double distance(Stop a, Stop b) {
        return distance(a.lat, a.lon, b.lat, b.lon);
    }

    /** Metres between two points (haversine). */
    static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }
}
