/*
 * Stand-in for the app's backend (no such server can be had here): the in-memory state that the HTTP API
 * replacement (ApiServer) and the race server replacement (RaceServer) share, seeded from stubs/server/seed.json.
 * Every answer of both servers is computed from these lists.
 */
package server;

import com.google.gson.Gson;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class State {
    public static final String SEED = "stubs/server/seed.json";

    static class User {
        int user_id, height, sex = 1;
        String code, nickname, head_img, mobile = "", birthday = "";
    }

    static class Song {
        int song_id, song_duration, song_bpm;
        String song_title, song_author;
    }

    static class Run {
        int user_id, duration, bpm, days_ago;
        long time, calorie;
        float kilo;
    }

    static class Device {
        int user_id, bind_id;
        String device_mac, device_title;
        long time;
    }

    static class Room {
        int room_id, master_user_id, target, status = 1;// 1 waiting, 2 running, 3 over
        String game_mode;// kilo or min
        long create_time;
        final List<Integer> runners = new ArrayList<>();
        final Map<Integer, double[]> figures = new HashMap<>();// user_id -> kilo, calorie, speed
    }

    private static class Seed {
        List<Song> songs;
        List<String> devices;
        List<User> users;
        List<Run> runs;
    }

    static String base;// http://<host>:<http port>, the start of every file url
    static List<User> users;
    static List<Song> songs;
    static List<String> models;
    static List<Run> runs;
    static List<Device> devices;
    static List<Room> rooms;
    static Map<Integer, Set<Integer>> favors;// user_id -> song ids
    static Map<String, String> smsCodes;// mobile -> code

    static synchronized void load(String seedPath, String host, int httpPort) throws IOException {
        Seed seed = new Gson().fromJson(new String(Files.readAllBytes(Paths.get(seedPath)), StandardCharsets.UTF_8), Seed.class);
        base = "http://" + host + ":" + httpPort;
        songs = seed.songs;
        models = seed.devices;
        users = new ArrayList<>();
        for (User user : seed.users) {
            addUser(user);
        }
        for (int i = 0; i < songs.size(); i++) {
            songs.get(i).song_id = i + 1;
        }
        runs = seed.runs;
        for (Run run : runs) {
            run.time = System.currentTimeMillis() - run.days_ago * 86400000L;
        }
        devices = new ArrayList<>();
        rooms = new ArrayList<>();
        favors = new HashMap<>();
        smsCodes = new HashMap<>();
    }

    static User addUser(User user) {
        user.user_id = users.size() + 1;
        if (user.nickname == null) {
            user.nickname = "Runner " + user.user_id;
        }
        if (user.head_img == null) {
            user.head_img = file("head/default.png");
        }
        users.add(user);
        return user;
    }

    static String file(String name) {
        return base + "/files/" + name;
    }

    static User user(String id) {
        for (User user : users) {
            if (String.valueOf(user.user_id).equals(id)) {
                return user;
            }
        }
        return null;
    }

    static User user(int id) {
        return user(String.valueOf(id));
    }

    static Song song(String id) {
        for (Song song : songs) {
            if (String.valueOf(song.song_id).equals(id)) {
                return song;
            }
        }
        return null;
    }

    static Room room(String id) {
        for (Room room : rooms) {
            if (String.valueOf(room.room_id).equals(id)) {
                return room;
            }
        }
        return null;
    }

    /** The waiting or running room the user is in, or null. */
    static Room roomOf(int user_id) {
        for (Room room : rooms) {
            if (room.status != 3 && room.runners.contains(user_id)) {
                return room;
            }
        }
        return null;
    }

    static Set<Integer> favor(int user_id) {
        Set<Integer> set = favors.get(user_id);
        if (set == null) {
            set = new LinkedHashSet<>();
            favors.put(user_id, set);
        }
        return set;
    }

    static Map<String, Object> songMap(Song song) {
        return map("song_id", song.song_id, "song_title", song.song_title, "song_author", song.song_author,
                "song_cover", file("cover/" + song.song_id + ".png"), "song_link", file("song/" + song.song_id + ".wav"),
                "song_duration", song.song_duration, "song_bpm", song.song_bpm);
    }

    /** Totals of a user's runs since a time: km, seconds, kcal, average km/h, average bpm. */
    static double[] totals(int user_id, long since) {
        double[] t = new double[5];
        int bpmRuns = 0;
        for (Run run : runs) {
            if (run.user_id == user_id && run.time >= since) {
                t[0] += run.kilo;
                t[1] += run.duration;
                t[2] += run.calorie;
                if (run.bpm > 0) {
                    t[4] += run.bpm;
                    bpmRuns++;
                }
            }
        }
        t[3] = t[1] > 0 ? t[0] / (t[1] / 3600) : 0;
        t[4] = bpmRuns > 0 ? t[4] / bpmRuns : 0;
        return t;
    }

    /** 1 + the number of users whose total of that measure is higher. */
    static int rank(int user_id, int measure) {
        double mine = totals(user_id, 0)[measure];
        int rank = 1;
        for (User user : users) {
            if (totals(user.user_id, 0)[measure] > mine) {
                rank++;
            }
        }
        return rank;
    }

    static long weekStart() {
        LocalDate today = LocalDate.now();
        return today.minusDays(today.getDayOfWeek().getValue() - 1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    static double round(double value, int places) {
        double f = Math.pow(10, places);
        return Math.round(value * f) / f;
    }

    static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }
}
