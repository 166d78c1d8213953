// Stand-in for the fitness service's web API that the app signs in to and saves workouts with:
// its sign-in (token) part, the user profile, workout statistics, workouts and the run records.
// Accounts come from accounts.tsv (class path); everything else from what the app has sent.
package com.obnonor.stubs;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Fitness service stand-in. The access token travels as the access_token parameter; an unknown
 * or missing token gets {"api_sts":"fail"} everywhere.
 */
public final class FitnessServiceStub extends StubServer {
    private static final String[] PROFILE_FIELDS = {"name", "birthday", "gender", "height", "weight", "measurement"};

    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, Map<String, String>> profiles = new HashMap<>();
    private final Map<String, List<Map<String, String>>> workouts = new HashMap<>();
    /** Per account, each run record's text under its workout id, in order of arrival. */
    private final Map<String, Map<String, String>> records = new HashMap<>();
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final AtomicInteger nextWorkoutId = new AtomicInteger(1);

    private FitnessServiceStub() {
        for (String[] row : table("/accounts.tsv")) {
            passwords.put(row[0], row[1]);
            Map<String, String> profile = new ConcurrentHashMap<>();
            for (int i = 0; i < PROFILE_FIELDS.length; i++) {
                profile.put(PROFILE_FIELDS[i], row[i + 2]);
            }
            profiles.put(row[0], profile);
            workouts.put(row[0], new CopyOnWriteArrayList<>());
            records.put(row[0], Collections.synchronizedMap(new LinkedHashMap<>()));
        }
    }

    /** Binds a free port on 127.0.0.1 and starts serving. */
    public static FitnessServiceStub start() {
        return new FitnessServiceStub();
    }

    /** The account's profile as last stored. */
    public Map<String, String> profile(String account) {
        return new HashMap<>(profiles.get(account));
    }

    /** The account's workouts: the fields as sent, plus "id" and "duration" (seconds). */
    public List<Map<String, String>> workouts(String account) {
        return new ArrayList<>(workouts.get(account));
    }

    /** The account's run-record texts in order of arrival. */
    public List<String> records(String account) {
        synchronized (records.get(account)) {
            return new ArrayList<>(records.get(account).values());
        }
    }

    @Override
    protected byte[] answer(String path, Map<String, String> params) throws Exception {
        JSONObject reply = new JSONObject().put("api_sts", "success");
        if (path.equals("/v3.1/oauth/token")) {
            if (!params.getOrDefault("password", "").equals(passwords.get(params.get("username")))) {
                return fail();
            }
            String token = UUID.randomUUID().toString();
            tokens.put(token, params.get("username"));
            return bytes(reply.put("access_token", token));
        }
        String account = tokens.get(params.getOrDefault("access_token", ""));
        if (account == null) {
            return fail();
        }
        Map<String, String> profile = profiles.get(account);
        switch (path) {
            case "/v3.1/userprofile/profile/json":
                for (String field : PROFILE_FIELDS) {
                    reply.put(field, profile.get(field));
                }
                reply.put("height", String.format(Locale.US, "%.2f", Double.parseDouble(profile.get("height"))));
                reply.put("weight", String.format(Locale.US, "%.2f", Double.parseDouble(profile.get("weight"))));
                break;
            case "/v3.1/userprofile/update/json":
                for (String field : PROFILE_FIELDS) {
                    if (params.containsKey(field)) {
                        profile.put(field, params.get(field));
                    }
                }
                break;
            case "/v3.1/workouthistory/stat_person_byapp/json":
                long duration = 0;
                double distance = 0;
                double calorie = 0;
                for (Map<String, String> workout : workouts.get(account)) {
                    duration += Long.parseLong(workout.get("duration"));
                    distance += Double.parseDouble(workout.get("distance"));
                    calorie += Double.parseDouble(workout.get("calorie"));
                }
                reply.put("duration", Long.toString(duration)).put("distance", Double.toString(distance))
                        .put("calorie", Double.toString(calorie));
                break;
            case "/v3.1/workout/create/json":
                SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
                Map<String, String> workout = new HashMap<>(params);
                workout.remove("access_token");
                workout.put("duration", Long.toString((format.parse(params.get("end_time")).getTime()
                        - format.parse(params.get("start_time")).getTime()) / 1000));
                int id = nextWorkoutId.getAndIncrement();
                workout.put("id", Integer.toString(id));
                workouts.get(account).add(workout);
                reply.put("id", id);
                break;
            case "/runonearth/roe_workout/create/json":
                String data = params.get("data");
                records.get(account).put(new JSONObject(data).getJSONObject("result").optString("workoutId"), data);
                break;
            case "/runonearth/roe_workout/list/1/complete/0/json":
                List<String> list = records(account);
                reply.put("page", "1").put("complete", "0").put("total", Integer.toString(list.size()));
                for (int i = 0; i < list.size(); i++) {
                    reply.put(Integer.toString(i), new JSONObject(list.get(i)));
                }
                break;
            default:
                return null;
        }
        return bytes(reply);
    }

    private static byte[] fail() {
        return "{\"api_sts\":\"fail\"}".getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] bytes(JSONObject reply) {
        return reply.toString().getBytes(StandardCharsets.UTF_8);
    }
}
