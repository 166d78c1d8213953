// Stand-in for the fitness service's web API that the app signs in to and saves workouts with:
// its sign-in (token) part, user profile, workout statistics, workout creation and the run-record
// store. Plain JDK HTTP server on 127.0.0.1; answers are computed from the accounts in
// accounts.tsv (class path) and from what the app has sent since start().
package com.obnonor.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fitness service stand-in. The access token travels as the access_token query parameter; an
 * unknown or missing token gets {"api_sts":"fail"} from every endpoint except the token one.
 */
public final class FitnessServiceStub {
    private static final String ACCOUNTS_RESOURCE = "/accounts.tsv";
    private static final String FAIL = "{\"api_sts\":\"fail\"}";
    private static final String SUCCESS = "{\"api_sts\":\"success\"}";
    private static final DateTimeFormatter WORKOUT_TIME =
            DateTimeFormatter.ofPattern("uuuuMMddHHmmss").withResolverStyle(ResolverStyle.STRICT);
    private static final DateTimeFormatter BIRTHDAY =
            DateTimeFormatter.ofPattern("uuuu-MM-dd").withResolverStyle(ResolverStyle.STRICT);
    private static final Pattern LIST_PATH =
            Pattern.compile("/runonearth/roe_workout/list/(\\d+)/complete/(\\d+)/json");
    private static final Pattern WORKOUT_ID =
            Pattern.compile("\"workoutId\"\\s*:\\s*\"?(-?\\d+)\"?");
    private static final String[] PROFILE_FIELDS =
            {"name", "birthday", "gender", "height", "weight", "measurement"};

    private final HttpServer server;
    private final ExecutorService executor;
    private final Map<String, String> passwords = new ConcurrentHashMap<>();
    private final Map<String, Map<String, String>> profiles = new ConcurrentHashMap<>();
    private final Map<String, List<Map<String, String>>> workouts = new ConcurrentHashMap<>();
    /** Per account: record text keyed by workout id (or arrival number), in order of arrival. */
    private final Map<String, Map<String, String>> records = new ConcurrentHashMap<>();
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final AtomicInteger nextWorkoutId = new AtomicInteger(1);
    private final AtomicInteger arrivals = new AtomicInteger();

    private FitnessServiceStub() throws IOException {
        loadAccounts();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "fitness-stub");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
    }

    /** Binds a free port on 127.0.0.1 and starts serving. */
    public static FitnessServiceStub start() {
        try {
            FitnessServiceStub stub = new FitnessServiceStub();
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

    /** A snapshot of the account's current profile, values as last stored; null for an unknown account. */
    public Map<String, String> profile(String account) {
        Map<String, String> p = profiles.get(key(account));
        return p == null ? null : Collections.unmodifiableMap(new LinkedHashMap<>(p));
    }

    /**
     * The account's saved workouts in order of creation: the form fields as sent plus "id" and
     * "duration" (seconds).
     */
    public List<Map<String, String>> workouts(String account) {
        List<Map<String, String>> list = workouts.get(key(account));
        return list == null ? Collections.emptyList() : Collections.unmodifiableList(new ArrayList<>(list));
    }

    /** The account's run-record texts in order of arrival (a re-upload for an id replaces it in place). */
    public List<String> records(String account) {
        Map<String, String> map = records.get(key(account));
        if (map == null) {
            return Collections.emptyList();
        }
        synchronized (map) {
            return Collections.unmodifiableList(new ArrayList<>(map.values()));
        }
    }

    private void loadAccounts() throws IOException {
        InputStream in = FitnessServiceStub.class.getResourceAsStream(ACCOUNTS_RESOURCE);
        if (in == null) {
            throw new IOException(ACCOUNTS_RESOURCE + " is not on the class path");
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line = reader.readLine(); // header
            while ((line = reader.readLine()) != null) {
                if (line.isBlank()) {
                    continue;
                }
                String[] f = line.split("\t", -1);
                if (f.length < 8) {
                    throw new IOException("bad account line: " + line);
                }
                String account = key(f[0]);
                passwords.put(account, f[1]);
                Map<String, String> p = new ConcurrentHashMap<>();
                for (int i = 0; i < PROFILE_FIELDS.length; i++) {
                    p.put(PROFILE_FIELDS[i], f[i + 2].trim());
                }
                profiles.put(account, p);
                workouts.put(account, new CopyOnWriteArrayList<>());
                records.put(account, Collections.synchronizedMap(new LinkedHashMap<>()));
            }
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod().toUpperCase(Locale.ROOT);
            Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
            Matcher list = LIST_PATH.matcher(path);
            switch (path) {
                case "/v3.1/oauth/token":
                    if (expect(exchange, method, "POST")) {
                        reply(exchange, 200, token(parseForm(readBody(exchange))));
                    }
                    return;
                case "/v3.1/userprofile/profile/json":
                    if (expect(exchange, method, "GET")) {
                        reply(exchange, 200, getProfile(account(query)));
                    }
                    return;
                case "/v3.1/userprofile/update/json":
                    if (expect(exchange, method, "POST")) {
                        reply(exchange, 200, updateProfile(account(query), parseForm(readBody(exchange))));
                    }
                    return;
                case "/v3.1/workouthistory/stat_person_byapp/json":
                    if (expect(exchange, method, "GET")) {
                        reply(exchange, 200, statistics(account(query)));
                    }
                    return;
                case "/v3.1/workout/create/json":
                    if (expect(exchange, method, "PUT")) {
                        reply(exchange, 200, createWorkout(account(query), parseForm(readBody(exchange))));
                    }
                    return;
                case "/runonearth/roe_workout/create/json":
                    if (expect(exchange, method, "PUT")) {
                        reply(exchange, 200, createRecord(account(query), parseForm(readBody(exchange))));
                    }
                    return;
                default:
                    if (list.matches()) {
                        if (expect(exchange, method, "GET")) {
                            reply(exchange, 200, listRecords(account(query), list.group(1), list.group(2)));
                        }
                        return;
                    }
                    reply(exchange, 404, FAIL);
            }
        } catch (RuntimeException e) {
            reply(exchange, 500, FAIL);
        } finally {
            exchange.close();
        }
    }

    private String token(Map<String, String> form) {
        String account = key(form.get("username"));
        String password = passwords.get(account);
        if (password == null || !password.equals(form.get("password"))) {
            return FAIL;
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, account);
        return "{\"api_sts\":\"success\",\"access_token\":" + quote(token) + "}";
    }

    private String getProfile(String account) {
        if (account == null) {
            return FAIL;
        }
        Map<String, String> p = profiles.get(account);
        return "{\"api_sts\":\"success\""
                + ",\"name\":" + quote(p.getOrDefault("name", ""))
                + ",\"birthday\":" + quote(p.getOrDefault("birthday", ""))
                + ",\"gender\":" + quote(p.getOrDefault("gender", ""))
                + ",\"height\":" + quote(twoDecimals(p.get("height")))
                + ",\"weight\":" + quote(twoDecimals(p.get("weight")))
                + ",\"measurement\":" + quote(p.getOrDefault("measurement", "0"))
                + "}";
    }

    /** Stores the sent fields; a field that does not fit its format fails the whole update. */
    private String updateProfile(String account, Map<String, String> form) {
        if (account == null) {
            return FAIL;
        }
        Map<String, String> update = new LinkedHashMap<>();
        for (String field : PROFILE_FIELDS) {
            String value = form.get(field);
            if (value == null) {
                continue;
            }
            value = value.trim();
            if (!validProfileValue(field, value)) {
                return FAIL;
            }
            update.put(field, value);
        }
        profiles.get(account).putAll(update);
        return SUCCESS;
    }

    private static boolean validProfileValue(String field, String value) {
        switch (field) {
            case "birthday":
                try {
                    BIRTHDAY.parse(value);
                    return true;
                } catch (DateTimeParseException e) {
                    return false;
                }
            case "gender":
                return value.equals("M") || value.equals("F");
            case "height":
            case "weight":
                return number(value) != null && number(value).signum() >= 0;
            case "measurement":
                return value.equals("0") || value.equals("1");
            default:
                return true;
        }
    }

    private String statistics(String account) {
        if (account == null) {
            return FAIL;
        }
        long duration = 0;
        BigDecimal distance = BigDecimal.ZERO;
        BigDecimal calorie = BigDecimal.ZERO;
        for (Map<String, String> w : workouts.get(account)) {
            duration += Long.parseLong(w.get("duration"));
            distance = distance.add(orZero(number(w.get("distance"))));
            calorie = calorie.add(orZero(number(w.get("calorie"))));
        }
        return "{\"api_sts\":\"success\""
                + ",\"duration\":" + quote(Long.toString(duration))
                + ",\"distance\":" + quote(plain(distance))
                + ",\"calorie\":" + quote(plain(calorie))
                + "}";
    }

    private String createWorkout(String account, Map<String, String> form) {
        if (account == null) {
            return FAIL;
        }
        LocalDateTime start;
        LocalDateTime end;
        try {
            start = LocalDateTime.parse(form.getOrDefault("start_time", ""), WORKOUT_TIME);
            end = LocalDateTime.parse(form.getOrDefault("end_time", ""), WORKOUT_TIME);
        } catch (DateTimeParseException e) {
            return FAIL;
        }
        if (number(form.get("distance")) == null || number(form.get("calorie")) == null) {
            return FAIL;
        }
        int id = nextWorkoutId.getAndIncrement();
        Map<String, String> w = new LinkedHashMap<>();
        w.put("id", Integer.toString(id));
        for (String field : new String[] {"start_time", "end_time", "distance", "calorie",
                "timezone", "machine_type", "max_speed", "avg_speed"}) {
            w.put(field, form.getOrDefault(field, ""));
        }
        w.put("duration", Long.toString(Duration.between(start, end).getSeconds()));
        workouts.get(account).add(Collections.unmodifiableMap(w));
        return "{\"api_sts\":\"success\",\"id\":" + id + "}";
    }

    private String createRecord(String account, Map<String, String> form) {
        if (account == null) {
            return FAIL;
        }
        String data = form.get("data");
        if (data == null) {
            return FAIL;
        }
        data = data.trim();
        if (!data.startsWith("{") || !data.endsWith("}")) {
            return FAIL;
        }
        Matcher m = WORKOUT_ID.matcher(data);
        String key = m.find() ? "id:" + m.group(1) : "arrival:" + arrivals.incrementAndGet();
        records.get(account).put(key, data);
        return SUCCESS;
    }

    /** All of the account's records are on page 1; later pages are empty. */
    private String listRecords(String account, String page, String complete) {
        if (account == null) {
            return FAIL;
        }
        List<String> all = records(account);
        List<String> shown = Integer.parseInt(page) == 1 ? all : Collections.<String>emptyList();
        StringBuilder json = new StringBuilder("{\"api_sts\":\"success\"")
                .append(",\"page\":").append(quote(page))
                .append(",\"complete\":").append(quote(complete))
                .append(",\"total\":").append(quote(Integer.toString(all.size())));
        for (int i = 0; i < shown.size(); i++) {
            json.append(',').append(quote(Integer.toString(i))).append(':').append(shown.get(i));
        }
        return json.append('}').toString();
    }

    private String account(Map<String, String> query) {
        String token = query.get("access_token");
        return token == null ? null : tokens.get(token);
    }

    private static String key(String account) {
        return account == null ? "" : account.trim().toLowerCase(Locale.ROOT);
    }

    private static boolean expect(HttpExchange exchange, String method, String wanted) throws IOException {
        if (method.equals(wanted)) {
            return true;
        }
        exchange.getResponseHeaders().set("Allow", wanted);
        reply(exchange, 405, FAIL);
        return false;
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String readBody(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            in.transferTo(buffer);
            return buffer.toString(StandardCharsets.UTF_8);
        }
    }

    /** Decodes name=value pairs joined by &amp; (query strings and form bodies); the first value wins. */
    private static Map<String, String> parseForm(String raw) {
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

    private static BigDecimal number(String text) {
        if (text == null) {
            return null;
        }
        try {
            return new BigDecimal(text.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static BigDecimal orZero(BigDecimal n) {
        return n == null ? BigDecimal.ZERO : n;
    }

    private static String plain(BigDecimal n) {
        return n.signum() == 0 ? "0" : n.stripTrailingZeros().toPlainString();
    }

    private static String twoDecimals(String text) {
        BigDecimal n = number(text);
        return n == null ? "0.00" : String.format(Locale.US, "%.2f", n);
    }

    /** A JSON string literal. */
    private static String quote(String s) {
        StringBuilder out = new StringBuilder(s.length() + 2).append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': out.append("\\\""); break;
                case '\\': out.append("\\\\"); break;
                case '\n': out.append("\\n"); break;
                case '\r': out.append("\\r"); break;
                case '\t': out.append("\\t"); break;
                case '\b': out.append("\\b"); break;
                case '\f': out.append("\\f"); break;
                default:
                    if (c < 0x20 || c == '\u2028' || c == '\u2029') {
                        out.append(String.format("\\u%04x", (int) c));
                    } else {
                        out.append(c);
                    }
            }
        }
        return out.append('"').toString();
    }
}
