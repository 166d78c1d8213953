// Stand-in for Google's map web services as the app calls them: the directions, elevation and
// geocoding web services (XML output) and the Street View image service. Plain JDK HTTP server on
// 127.0.0.1; routes are straight segments, elevations come from a smooth terrain function, places
// come from gazetteer.tsv (class path), and Street View images are solid colours.
package com.obnonor.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

/**
 * Map web services stand-in. Answers are computed from the request: see the handler methods for
 * the rules each service follows.
 */
public final class MapsServiceStub {
    private static final String GAZETTEER_RESOURCE = "/gazetteer.tsv";
    private static final double EARTH_RADIUS_M = 6371000.0;
    /** Directions put a point at least this often along each straight segment. */
    private static final double STEP_M = 100.0;
    /** Longer walking routes are answered with ZERO_RESULTS. */
    private static final double MAX_ROUTE_M = 1000000.0;
    private static final double WALKING_SPEED_MPS = 5000.0 / 3600.0;
    private static final int MAX_SAMPLES = 100000;
    private static final int MAX_IMAGE_SIDE = 2048;

    private final HttpServer server;
    private final ExecutorService executor;
    private final List<Place> places;
    private final Map<String, AtomicInteger> requestCounts = new ConcurrentHashMap<>();

    /** One gazetteer row. */
    private static final class Place {
        final String name;
        final String county;
        final double lat;
        final double lng;

        Place(String name, String county, double lat, double lng) {
            this.name = name;
            this.county = county;
            this.lat = lat;
            this.lng = lng;
        }
    }

    private MapsServiceStub() throws IOException {
        places = loadGazetteer();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "maps-stub");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
    }

    /** Binds a free port on 127.0.0.1 and starts serving. */
    public static MapsServiceStub start() {
        if (System.getProperty("java.awt.headless") == null) {
            System.setProperty("java.awt.headless", "true");
        }
        try {
            MapsServiceStub stub = new MapsServiceStub();
            stub.server.start();
            return stub;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** "http://127.0.0.1:<port>", without a trailing slash. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
        try {
            executor.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** How many requests have been received for the path, e.g. "/maps/api/directions/xml". */
    public int requests(String path) {
        AtomicInteger n = requestCounts.get(path);
        return n == null ? 0 : n.get();
    }

    private static List<Place> loadGazetteer() throws IOException {
        InputStream in = MapsServiceStub.class.getResourceAsStream(GAZETTEER_RESOURCE);
        if (in == null) {
            throw new IOException(GAZETTEER_RESOURCE + " is not on the class path");
        }
        List<Place> list = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line = reader.readLine(); // header
            while ((line = reader.readLine()) != null) {
                if (line.isBlank()) {
                    continue;
                }
                String[] f = line.split("\t", -1);
                if (f.length < 4) {
                    throw new IOException("bad gazetteer line: " + line);
                }
                list.add(new Place(f[0].trim(), f[1].trim(),
                        Double.parseDouble(f[2].trim()), Double.parseDouble(f[3].trim())));
            }
        }
        if (list.isEmpty()) {
            throw new IOException(GAZETTEER_RESOURCE + " holds no places");
        }
        return Collections.unmodifiableList(list);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            requestCounts.computeIfAbsent(path, p -> new AtomicInteger()).incrementAndGet();
            String method = exchange.getRequestMethod().toUpperCase(Locale.ROOT);
            if (!method.equals("GET") && !method.equals("HEAD")) {
                exchange.getResponseHeaders().set("Allow", "GET, HEAD");
                send(exchange, 405, "text/plain; charset=UTF-8", bytes("Method not allowed"));
                return;
            }
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            switch (path) {
                case "/maps/api/directions/xml":
                    sendXml(exchange, directions(query));
                    break;
                case "/maps/api/elevation/xml":
                    sendXml(exchange, elevation(query));
                    break;
                case "/maps/api/geocode/xml":
                    sendXml(exchange, geocode(query));
                    break;
                case "/maps/api/streetview":
                    streetView(exchange, query);
                    break;
                default:
                    send(exchange, 404, "text/plain; charset=UTF-8", bytes("Not found"));
            }
        } catch (RuntimeException e) {
            send(exchange, 500, "text/plain; charset=UTF-8", bytes("Server error"));
        } finally {
            exchange.close();
        }
    }

    // ---- directions ------------------------------------------------------------------------

    /**
     * Route origin, waypoints in the order given, destination, as straight segments each split
     * into ceil(length / 100 m) equal parts. Missing origin or destination: INVALID_REQUEST; a
     * location that is neither "lat,lng" nor a gazetteer name: NOT_FOUND; a route over 1000 km:
     * ZERO_RESULTS.
     */
    private String directions(Map<String, String> query) {
        String origin = query.get("origin");
        String destination = query.get("destination");
        if (origin == null || origin.isBlank() || destination == null || destination.isBlank()) {
            return status("DirectionsResponse", "INVALID_REQUEST");
        }
        List<String> stopTexts = new ArrayList<>();
        stopTexts.add(origin);
        String waypoints = query.get("waypoints");
        if (waypoints != null && !waypoints.isBlank()) {
            for (String w : waypoints.split("\\|")) {
                w = w.trim();
                if (w.startsWith("optimize:")) {
                    continue; // the order given is kept
                }
                if (w.startsWith("via:")) {
                    w = w.substring(4);
                }
                if (!w.isEmpty()) {
                    stopTexts.add(w);
                }
            }
        }
        stopTexts.add(destination);

        List<double[]> stops = new ArrayList<>();
        for (String text : stopTexts) {
            double[] p = resolveLocation(text);
            if (p == null) {
                return status("DirectionsResponse", "NOT_FOUND");
            }
            stops.add(p);
        }

        double total = 0;
        for (int i = 1; i < stops.size(); i++) {
            total += distance(stops.get(i - 1), stops.get(i));
        }
        if (total > MAX_ROUTE_M) {
            return status("DirectionsResponse", "ZERO_RESULTS");
        }

        List<double[]> path = new ArrayList<>();
        path.add(stops.get(0));
        StringBuilder legs = new StringBuilder();
        for (int i = 1; i < stops.size(); i++) {
            double[] a = stops.get(i - 1);
            double[] b = stops.get(i);
            double length = distance(a, b);
            int parts = (int) Math.ceil(length / STEP_M);
            for (int k = 1; k <= parts; k++) {
                double t = (double) k / parts;
                path.add(new double[] {a[0] + (b[0] - a[0]) * t, a[1] + (b[1] - a[1]) * t});
            }
            long meters = Math.round(length);
            long seconds = Math.round(length / WALKING_SPEED_MPS);
            legs.append("<leg>")
                    .append("<duration><value>").append(seconds).append("</value><text>")
                    .append(Math.max(1, Math.round(seconds / 60.0))).append(" mins</text></duration>")
                    .append("<distance><value>").append(meters).append("</value><text>")
                    .append(String.format(Locale.US, "%.1f km", length / 1000.0)).append("</text></distance>")
                    .append("<start_location>").append(latLngXml(a)).append("</start_location>")
                    .append("<end_location>").append(latLngXml(b)).append("</end_location>")
                    .append("<start_address>").append(escape(describe(a))).append("</start_address>")
                    .append("<end_address>").append(escape(describe(b))).append("</end_address>")
                    .append("</leg>");
        }

        double south = 90, north = -90, west = 180, east = -180;
        for (double[] p : path) {
            south = Math.min(south, p[0]);
            north = Math.max(north, p[0]);
            west = Math.min(west, p[1]);
            east = Math.max(east, p[1]);
        }
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<DirectionsResponse><status>OK</status><route>"
                + "<summary>Straight segments</summary>"
                + legs
                + "<copyrights>Map data: test stand-in</copyrights>"
                + "<overview_polyline><points>" + escape(encodePolyline(path)) + "</points></overview_polyline>"
                + "<bounds><southwest>" + latLngXml(new double[] {south, west}) + "</southwest>"
                + "<northeast>" + latLngXml(new double[] {north, east}) + "</northeast></bounds>"
                + "</route></DirectionsResponse>";
    }

    // ---- elevation -------------------------------------------------------------------------

    /**
     * With path and samples: that many points spaced evenly by distance along the path (first and
     * last at its ends). With locations: one result per location. Paths and locations are
     * "enc:POLYLINE" or "lat,lng|lat,lng...".
     */
    private String elevation(Map<String, String> query) {
        String pathText = query.get("path");
        String locationsText = query.get("locations");
        List<double[]> points;
        if (pathText != null) {
            List<double[]> path = parsePointList(pathText);
            int samples;
            try {
                samples = Integer.parseInt(query.getOrDefault("samples", "").trim());
            } catch (NumberFormatException e) {
                return status("ElevationResponse", "INVALID_REQUEST");
            }
            if (path == null || path.isEmpty() || samples < 1 || samples > MAX_SAMPLES) {
                return status("ElevationResponse", "INVALID_REQUEST");
            }
            points = samplePath(path, samples);
        } else if (locationsText != null) {
            points = parsePointList(locationsText);
            if (points == null || points.isEmpty()) {
                return status("ElevationResponse", "INVALID_REQUEST");
            }
        } else {
            return status("ElevationResponse", "INVALID_REQUEST");
        }

        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
                .append("<ElevationResponse><status>OK</status>");
        for (double[] p : points) {
            xml.append("<result><location>").append(latLngXml(p)).append("</location>")
                    .append("<elevation>").append(String.format(Locale.US, "%.7f", terrain(p[0], p[1])))
                    .append("</elevation><resolution>4.7719760</resolution></result>");
        }
        return xml.append("</ElevationResponse>").toString();
    }

    /** Smooth terrain in metres. */
    private static double terrain(double lat, double lng) {
        return 40.0 + 25.0 * Math.sin(lat * 120.0) + 15.0 * Math.cos(lng * 90.0);
    }

    private static List<double[]> samplePath(List<double[]> path, int samples) {
        double[] cumulative = new double[path.size()];
        for (int i = 1; i < path.size(); i++) {
            cumulative[i] = cumulative[i - 1] + distance(path.get(i - 1), path.get(i));
        }
        double total = cumulative[path.size() - 1];
        List<double[]> out = new ArrayList<>(samples);
        int segment = 1;
        for (int s = 0; s < samples; s++) {
            if (samples == 1 || total == 0) {
                out.add(path.get(0).clone());
                continue;
            }
            double target = total * s / (samples - 1);
            if (s == samples - 1) {
                out.add(path.get(path.size() - 1).clone());
                continue;
            }
            while (segment < path.size() - 1 && cumulative[segment] < target) {
                segment++;
            }
            double[] a = path.get(segment - 1);
            double[] b = path.get(segment);
            double span = cumulative[segment] - cumulative[segment - 1];
            double t = span == 0 ? 0 : (target - cumulative[segment - 1]) / span;
            t = Math.max(0, Math.min(1, t));
            out.add(new double[] {a[0] + (b[0] - a[0]) * t, a[1] + (b[1] - a[1]) * t});
        }
        return out;
    }

    // ---- geocoding -------------------------------------------------------------------------

    /**
     * latlng: the nearest gazetteer place. address: the gazetteer places whose name or county
     * contains the text. Unusable input: INVALID_REQUEST; no match: ZERO_RESULTS.
     */
    private String geocode(Map<String, String> query) {
        String latlng = query.get("latlng");
        String address = query.get("address");
        List<Place> found = new ArrayList<>();
        if (latlng != null) {
            double[] p = parseLatLng(latlng);
            if (p == null) {
                return status("GeocodeResponse", "INVALID_REQUEST");
            }
            Place nearest = null;
            double best = Double.MAX_VALUE;
            for (Place place : places) {
                double d = distance(p, new double[] {place.lat, place.lng});
                if (d < best) {
                    best = d;
                    nearest = place;
                }
            }
            found.add(nearest);
        } else if (address != null && !address.isBlank()) {
            String needle = address.trim().toLowerCase(Locale.ROOT);
            for (Place place : places) {
                String hay = (place.name + ", " + place.county).toLowerCase(Locale.ROOT);
                if (hay.contains(needle) || needle.contains(place.name.toLowerCase(Locale.ROOT))) {
                    found.add(place);
                }
            }
            if (found.isEmpty()) {
                return status("GeocodeResponse", "ZERO_RESULTS");
            }
        } else {
            return status("GeocodeResponse", "INVALID_REQUEST");
        }

        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
                .append("<GeocodeResponse><status>OK</status>");
        for (Place place : found) {
            String name = escape(place.name);
            String county = escape(place.county);
            xml.append("<result><type>street_address</type>")
                    .append("<formatted_address>").append(name).append(", ").append(county).append("</formatted_address>")
                    .append("<address_component><long_name>").append(name).append("</long_name>")
                    .append("<short_name>").append(name).append("</short_name>")
                    .append("<type>locality</type><type>political</type></address_component>")
                    .append("<address_component><long_name>").append(county).append("</long_name>")
                    .append("<short_name>").append(county).append("</short_name>")
                    .append("<type>administrative_area_level_2</type><type>political</type></address_component>")
                    .append("<geometry><location>").append(latLngXml(new double[] {place.lat, place.lng}))
                    .append("</location></geometry></result>");
        }
        return xml.append("</GeocodeResponse>").toString();
    }

    // ---- street view -----------------------------------------------------------------------

    /**
     * A PNG of the requested size in one colour derived from the location (to 1e-5 degrees) and
     * the heading (to 0.01 degrees, modulo 360). Bad parameters get HTTP 400.
     */
    private void streetView(HttpExchange exchange, Map<String, String> query) throws IOException {
        String size = query.get("size");
        double[] location = query.get("location") == null ? null : resolveLocation(query.get("location"));
        int width;
        int height;
        double heading;
        try {
            String[] wh = size == null ? new String[0] : size.trim().toLowerCase(Locale.ROOT).split("x");
            if (wh.length != 2) {
                throw new NumberFormatException("size");
            }
            width = Integer.parseInt(wh[0]);
            height = Integer.parseInt(wh[1]);
            heading = Double.parseDouble(query.getOrDefault("heading", "0").trim());
        } catch (NumberFormatException e) {
            send(exchange, 400, "text/plain; charset=UTF-8", bytes("Invalid request"));
            return;
        }
        if (location == null || width < 1 || height < 1 || width > MAX_IMAGE_SIDE
                || height > MAX_IMAGE_SIDE || Double.isNaN(heading) || Double.isInfinite(heading)) {
            send(exchange, 400, "text/plain; charset=UTF-8", bytes("Invalid request"));
            return;
        }
        long headingKey = Math.round(((heading % 360.0) + 360.0) % 360.0 * 100.0) % 36000L;
        long h = mix(mix(mix(Math.round(location[0] * 1e5)) ^ Math.round(location[1] * 1e5)) ^ headingKey);
        Color colour = new Color((int) (h & 0xFFFFFF));

        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        try {
            g.setColor(colour);
            g.fillRect(0, 0, width, height);
        } finally {
            g.dispose();
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        send(exchange, 200, "image/png", png.toByteArray());
    }

    /** SplitMix64 finaliser. */
    private static long mix(long z) {
        z += 0x9E3779B97F4A7C15L;
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        return z ^ (z >>> 31);
    }

    // ---- polylines (Google's encoded polyline algorithm format, precision 1e5) -------------

    static String encodePolyline(List<double[]> points) {
        StringBuilder out = new StringBuilder();
        long prevLat = 0;
        long prevLng = 0;
        for (double[] p : points) {
            long lat = Math.round(p[0] * 1e5);
            long lng = Math.round(p[1] * 1e5);
            encodeValue(lat - prevLat, out);
            encodeValue(lng - prevLng, out);
            prevLat = lat;
            prevLng = lng;
        }
        return out.toString();
    }

    private static void encodeValue(long value, StringBuilder out) {
        long v = value < 0 ? ~(value << 1) : (value << 1);
        while (v >= 0x20) {
            out.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        out.append((char) (v + 63));
    }

    /** Decodes an encoded polyline; null when the text is malformed. */
    static List<double[]> decodePolyline(String encoded) {
        List<double[]> points = new ArrayList<>();
        int index = 0;
        long lat = 0;
        long lng = 0;
        while (index < encoded.length()) {
            long[] pair = new long[2];
            for (int k = 0; k < 2; k++) {
                long result = 0;
                int shift = 0;
                int b;
                do {
                    if (index >= encoded.length() || shift > 60) {
                        return null;
                    }
                    b = encoded.charAt(index++) - 63;
                    if (b < 0 || b > 63) {
                        return null;
                    }
                    result |= (long) (b & 0x1f) << shift;
                    shift += 5;
                } while (b >= 0x20);
                pair[k] = (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
            }
            lat += pair[0];
            lng += pair[1];
            points.add(new double[] {lat / 1e5, lng / 1e5});
        }
        return points;
    }

    // ---- helpers ---------------------------------------------------------------------------

    /** "enc:POLYLINE" or "lat,lng|lat,lng..."; null when any part is unusable. */
    private static List<double[]> parsePointList(String text) {
        text = text.trim();
        if (text.startsWith("enc:")) {
            List<double[]> points = decodePolyline(text.substring(4));
            if (points == null) {
                return null;
            }
            for (double[] p : points) {
                if (Math.abs(p[0]) > 90 || Math.abs(p[1]) > 180) {
                    return null;
                }
            }
            return points;
        }
        List<double[]> points = new ArrayList<>();
        for (String part : text.split("\\|")) {
            double[] p = parseLatLng(part);
            if (p == null) {
                return null;
            }
            points.add(p);
        }
        return points;
    }

    /** "lat,lng" in range, or the name of a gazetteer place. */
    private double[] resolveLocation(String text) {
        double[] p = parseLatLng(text);
        if (p != null) {
            return p;
        }
        String wanted = text.trim();
        for (Place place : places) {
            if (place.name.equalsIgnoreCase(wanted)
                    || (place.name + ", " + place.county).equalsIgnoreCase(wanted)) {
                return new double[] {place.lat, place.lng};
            }
        }
        return null;
    }

    private static double[] parseLatLng(String text) {
        String[] parts = text.split(",");
        if (parts.length != 2) {
            return null;
        }
        try {
            double lat = Double.parseDouble(parts[0].trim());
            double lng = Double.parseDouble(parts[1].trim());
            if (Double.isNaN(lat) || Double.isNaN(lng) || Math.abs(lat) > 90 || Math.abs(lng) > 180) {
                return null;
            }
            return new double[] {lat, lng};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Great-circle distance in metres. */
    private static double distance(double[] a, double[] b) {
        double lat1 = Math.toRadians(a[0]);
        double lat2 = Math.toRadians(b[0]);
        double dLat = lat2 - lat1;
        double dLng = Math.toRadians(b[1] - a[1]);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * EARTH_RADIUS_M * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    /** The nearest gazetteer place's "name, county" when within 2 km, else the coordinates. */
    private String describe(double[] p) {
        for (Place place : places) {
            if (distance(p, new double[] {place.lat, place.lng}) <= 2000) {
                return place.name + ", " + place.county;
            }
        }
        return String.format(Locale.US, "%.7f,%.7f", p[0], p[1]);
    }

    private static String latLngXml(double[] p) {
        return String.format(Locale.US, "<lat>%.7f</lat><lng>%.7f</lng>", p[0], p[1]);
    }

    private static String status(String root, String status) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<" + root + "><status>" + status
                + "</status></" + root + ">";
    }

    private static String escape(String s) {
        StringBuilder out = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&apos;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> values = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return values;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                values.putIfAbsent(URLDecoder.decode(name, StandardCharsets.UTF_8),
                        URLDecoder.decode(value, StandardCharsets.UTF_8));
            } catch (IllegalArgumentException e) {
                // A malformed escape drops only that pair.
            }
        }
        return values;
    }

    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    private static void sendXml(HttpExchange exchange, String xml) throws IOException {
        send(exchange, 200, "application/xml; charset=UTF-8", bytes(xml));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        boolean head = exchange.getRequestMethod().equalsIgnoreCase("HEAD");
        exchange.sendResponseHeaders(status, head ? -1 : body.length);
        if (!head) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
