/*
 * Stand-in for the app's HTTP API (no such server can be had here): every call is a multipart POST told apart by
 * its api_name field (the login by its path, /App/Base/callWechat), answered {"code":..,"msg":..,"data":..} from
 * the shared State; GET /files/... serves the generated logo, heads, covers and songs and the uploaded heads.
 */
package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import static server.State.map;
import static server.State.round;

public class ApiServer {
    private static final int PAGE_SIZE = 10;
    private static final Pattern NAME = Pattern.compile("(?<![a-z])name=\"([^\"]*)\"");
    private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");
    private static final Set<String> USER_CALLS = new HashSet<>(Arrays.asList("getUser", "userSet", "updateHeadimg",
            "bindMobile", "myFavor", "isFavor", "musicFavorSet", "addGameRecord", "kiloList", "timeList", "calorieList",
            "dateInfo", "deviceConnectedHistory", "bindDevice", "addGameRoom", "enterGameRoom", "backGameRoom",
            "getUserGameStatus"));
    private static final Gson gson = new GsonBuilder().serializeNulls().create();
    private static final Random random = new Random();
    static final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private static HttpServer server;

    /** An uploaded file part. */
    private static class Part {
        String filename;
        byte[] data;
    }

    static void start(String host, int port) throws IOException {
        files.clear();
        files.put("logo.png", png(new Color(0x0076FF), Color.WHITE));
        files.put("head/default.png", png(new Color(0xBBBBBB), new Color(0x2A3454)));
        for (State.Song song : State.songs) {
            files.put("cover/" + song.song_id + ".png", png(Color.getHSBColor(song.song_id / 8f, 0.6f, 0.9f), new Color(0x2A3454)));
            files.put("song/" + song.song_id + ".wav", wav(song.song_bpm, 10));
        }
        server = HttpServer.create(new InetSocketAddress(host, port), 0);
        server.createContext("/", ApiServer::handle);
        server.start();
    }

    static void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String type = "application/json; charset=utf-8";
        int status = 200;
        byte[] body;
        try {
            if (path.startsWith("/files/")) {
                body = files.get(path.substring(7));
                type = path.endsWith(".wav") ? "audio/wav" : path.endsWith(".png") ? "image/png" : "image/jpeg";
                if (body == null) {
                    status = 404;
                    body = new byte[0];
                }
            } else {
                Map<String, Object> form = parseForm(exchange);
                Map<String, Object> answer;
                synchronized (State.class) {
                    answer = path.endsWith("/callWechat") ? callWechat(form) : call(form);
                }
                System.out.println("[api] " + path + " " + form.keySet() + " " + form.get("api_name") + " -> " + answer.get("code"));
                body = gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    /** Reads a multipart/form-data body: text fields as String, file fields as Part. */
    private static Map<String, Object> parseForm(HttpExchange exchange) throws IOException {
        Map<String, Object> form = new HashMap<>();
        byte[] body = readAll(exchange.getRequestBody());
        String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        int b = contentType.indexOf("boundary=");
        if (b < 0) {
            return form;
        }
        String boundary = "--" + contentType.substring(b + 9).split(";")[0].replace("\"", "").trim();
        String text = new String(body, StandardCharsets.ISO_8859_1);// one char a byte, so indexes match
        int pos = text.indexOf(boundary);
        while (pos >= 0 && !text.startsWith("--", pos + boundary.length())) {
            int headEnd = text.indexOf("\r\n\r\n", pos);
            int next = headEnd < 0 ? -1 : text.indexOf("\r\n" + boundary, headEnd);
            if (next < 0) {
                break;
            }
            String head = text.substring(pos, headEnd);
            byte[] value = Arrays.copyOfRange(body, headEnd + 4, next);
            Matcher name = NAME.matcher(head);
            Matcher filename = FILENAME.matcher(head);
            if (name.find()) {
                if (filename.find()) {
                    Part part = new Part();
                    part.filename = filename.group(1);
                    part.data = value;
                    form.put(name.group(1), part);
                } else {
                    form.put(name.group(1), new String(value, StandardCharsets.UTF_8));
                }
            }
            pos = next + 2;
        }
        return form;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static String str(Map<String, Object> form, String key) {
        Object value = form.get(key);
        return value instanceof String ? ((String) value).trim() : "";
    }

    private static double num(Map<String, Object> form, String key, double absent) {
        try {
            return Double.parseDouble(str(form, key));
        } catch (NumberFormatException e) {
            return absent;
        }
    }

    private static int page(Map<String, Object> form) {
        return Math.max(1, (int) num(form, "page", 1));
    }

    private static <T> List<T> page(List<T> list, int page) {
        int from = Math.min(list.size(), (page - 1) * PAGE_SIZE);
        return new ArrayList<>(list.subList(from, Math.min(list.size(), from + PAGE_SIZE)));
    }

    static Map<String, Object> answer(int code, String msg, Object data) {
        return map("code", code, "msg", msg, "data", data);
    }

    private static Map<String, Object> callWechat(Map<String, Object> form) {
        // A WeChat sign-in code is a one-time code that a server trades with WeChat for the
        // account's identity. Here nothing is asked of WeChat, and the code string itself keys the
        // user. So the same account comes back only when the same code is sent again, and any new
        // code makes a new user.
        String code = str(form, "code");
        if (code.isEmpty()) {
            return answer(0, "Missing WeChat code", null);
        }
        State.User user = null;
        for (State.User u : State.users) {
            if (code.equals(u.code)) {
                user = u;
            }
        }
        if (user == null) {
            user = new State.User();
            user.code = code;
            State.addUser(user);
        }
        return answer(1, "Signed in", map("user_id", user.user_id));
    }

    private static Map<String, Object> call(Map<String, Object> form) {
        String api = str(form, "api_name");
        switch (api) {
            case "sendSms":
                String mobile = str(form, "mobile");
                if (!mobile.matches("\\+?\\d{5,15}")) {
                    return answer(0, "Invalid phone number", null);
                }
                // No text message goes out. The six-digit code is only printed to this server's
                // standard output, and bindMobile accepts it once before removing it.
                String code = String.format("%06d", random.nextInt(1000000));
                State.smsCodes.put(mobile, code);
                System.out.println("[sms] verification code for " + mobile + ": " + code);
                return answer(1, "Code sent", null);
            case "getMusic":
                List<Map<String, Object>> songs = new ArrayList<>();
                int seconds = 0;
                for (State.Song song : State.songs) {
                    if (num(form, "min", 0) > 0 && seconds >= num(form, "min", 0) * 60) {
                        break;
                    }
                    songs.add(State.songMap(song));
                    seconds += song.song_duration;
                }
                return answer(1, "ok", songs);
            case "weekList":
                return weekList(page(form));
            case "waitGameRoomList":
                List<Map<String, Object>> waiting = new ArrayList<>();
                for (int i = State.rooms.size() - 1; i >= 0; i--) {
                    if (State.rooms.get(i).status == 1) {
                        waiting.add(roomMap(State.rooms.get(i)));
                    }
                }
                return answer(1, "ok", page(waiting, page(form)));
            case "deviceList":
                List<Map<String, Object>> models = new ArrayList<>();
                for (int i = 0; i < State.models.size(); i++) {
                    models.add(map("device_id", i + 1, "device_title", State.models.get(i)));
                }
                return answer(1, "ok", models);
            case "getLogo":
                return answer(1, "ok", State.file("logo.png"));
        }
        if (!USER_CALLS.contains(api)) {
            return answer(0, "Unknown api_name: " + api, null);
        }
        String id = str(form, "user_id").isEmpty() ? str(form, "userid") : str(form, "user_id");
        State.User user = State.user(id);
        if (user == null) {
            return answer(666666, "Unknown user, please sign in again", null);
        }
        switch (api) {
            case "getUser":
                return answer(1, "ok", map("user_id", user.user_id, "nickname", user.nickname, "head_img", user.head_img,
                        "mobile", user.mobile, "height", user.height, "sex", user.sex, "birthday", user.birthday));
            case "userSet":
                if (!str(form, "nickname").isEmpty()) {
                    user.nickname = str(form, "nickname");
                }
                if (!str(form, "head_img").isEmpty()) {
                    user.head_img = str(form, "head_img");
                }
                if (form.containsKey("birthday")) {
                    user.birthday = str(form, "birthday");
                }
                user.height = (int) num(form, "height", user.height);
                user.sex = (int) num(form, "sex", user.sex);
                return answer(1, "Profile saved", null);
            case "updateHeadimg":
                if (!(form.get("imgfile") instanceof Part)) {
                    return answer(0, "No image received", null);
                }
                Part part = (Part) form.get("imgfile");
                String name = "head/" + user.user_id + "_" + System.currentTimeMillis()
                        + (part.filename.toLowerCase().endsWith(".png") ? ".png" : ".jpg");
                files.put(name, part.data);
                return answer(1, "Head uploaded", map("pic_url", State.file(name)));
            case "bindMobile":
                String kept = State.smsCodes.get(str(form, "mobile"));
                if (kept == null || !kept.equals(str(form, "code"))) {
                    return answer(0, "Wrong verification code", null);
                }
                State.smsCodes.remove(str(form, "mobile"));
                user.mobile = str(form, "mobile");
                return answer(1, "Phone bound", map("user_id", user.user_id));
            case "myFavor":
                List<Map<String, Object>> favorList = new ArrayList<>();
                for (int songId : State.favor(user.user_id)) {
                    favorList.add(State.songMap(State.song(String.valueOf(songId))));
                }
                return answer(1, "ok", map("favor_list", favorList));
            case "isFavor":
            case "musicFavorSet":
                State.Song song = State.song(str(form, "song_id"));
                if (song == null) {
                    return answer(0, "No such song", null);
                }
                Set<Integer> favor = State.favor(user.user_id);
                if (api.equals("isFavor")) {
                    return favor.contains(song.song_id) ? answer(1, "In favourites", null) : answer(2, "Not in favourites", null);
                } else if (str(form, "type").equals("1")) {
                    favor.add(song.song_id);
                    return answer(1, "Added to favourites", null);
                } else if (str(form, "type").equals("2")) {
                    favor.remove(song.song_id);
                    return answer(1, "Removed from favourites", null);
                }
                return answer(0, "Unknown type", null);
            case "addGameRecord":
                State.Run run = new State.Run();
                run.user_id = user.user_id;
                run.time = System.currentTimeMillis();
                run.duration = (int) (num(form, "duration", 0) / 1000);
                run.kilo = (float) num(form, "kilometer", 0);
                run.calorie = (long) num(form, "calorie", 0);
                run.bpm = (int) num(form, "bpm", 0);
                State.runs.add(run);
                return answer(1, "Run saved", map("record_id", State.runs.size()));
            case "kiloList":
            case "timeList":
            case "calorieList":
                double[] t = State.totals(user.user_id, 0);
                return answer(1, "ok", map("totalKilo", String.format(Locale.US, "%.2f", t[0]),
                        "totalTime", hms(t[1]), "totalCalorie", String.valueOf((long) t[2]),
                        "objectiveKilo", String.valueOf(next(t[0], 10)), "objectiveTime", hms(next(t[1], 36000)),
                        "objectiveCalo", String.valueOf(next(t[2], 1000)), "coin", String.valueOf((long) t[0]),
                        "level", map("kilo_rank", "" + State.rank(user.user_id, 0), "time_rank", "" + State.rank(user.user_id, 1),
                                "calorie_rank", "" + State.rank(user.user_id, 2), "speed_rank", "" + State.rank(user.user_id, 3),
                                "bpm_rank", "" + State.rank(user.user_id, 4))));
            case "dateInfo":
                return dateInfo(user, str(form, "type"), str(form, "date"));
            case "deviceConnectedHistory":
                List<Map<String, Object>> history = new ArrayList<>();
                for (int i = State.devices.size() - 1; i >= 0; i--) {
                    State.Device device = State.devices.get(i);
                    if (device.user_id == user.user_id) {
                        history.add(map("device_mac", device.device_mac, "device_title", device.device_title,
                                "bind_id", device.bind_id, "connect_time", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(device.time))));
                    }
                }
                return answer(1, "ok", history);
            case "bindDevice":
                return bindDevice(user, form);
            case "addGameRoom":
                String mode = str(form, "game_mode");
                int target = (int) num(form, "target", 0);
                if (!mode.equals("kilo") && !mode.equals("min") || target <= 0) {
                    return answer(0, "Unknown race mode or target", null);
                }
                if (State.roomOf(user.user_id) != null) {
                    return answer(0, "You are already in a race", null);
                }
                State.Room room = new State.Room();
                room.room_id = State.rooms.size() + 1;
                room.master_user_id = user.user_id;
                room.game_mode = mode;
                room.target = target;
                room.create_time = System.currentTimeMillis();
                room.runners.add(user.user_id);
                State.rooms.add(room);
                return answer(1, "Race created", map("room_id", room.room_id));
            case "enterGameRoom":
                State.Room enter = State.room(str(form, "game_room_id"));
                String refused = RaceServer.enter(enter, user.user_id);
                if (refused != null) {
                    return answer(0, refused, null);
                }
                RaceServer.sendRoomList(enter);
                return answer(1, "Joined the race", roomMap(enter));
            case "backGameRoom":
                State.Room back = State.room(str(form, "game_room_id"));
                if (back == null || back.status == 3 || !back.runners.contains(user.user_id)) {
                    return answer(0, "You are not in this race", null);
                }
                RaceServer.leave(back, user.user_id);
                return answer(1, "Left the race", null);
            case "getUserGameStatus":
                State.Room mine = State.roomOf(user.user_id);
                if (mine == null) {
                    return answer(0, "Not in a race", null);
                }
                return mine.status == 1 ? answer(1, "Waiting for the race to start", roomMap(mine))
                        : answer(2, "The race is on", roomMap(mine));
        }
        return answer(0, "Unknown api_name: " + api, null);
    }

    /** This week's runners (from Monday on), ranked by distance and by average speed. */
    private static Map<String, Object> weekList(int page) {
        final long since = State.weekStart();
        List<Map<String, Object>> runners = new ArrayList<>();
        for (State.User user : State.users) {
            double[] t = State.totals(user.user_id, since);
            if (t[1] > 0 || t[0] > 0) {
                runners.add(map("user_id", user.user_id, "head_img", user.head_img, "nickname", user.nickname,
                        "weekkilo", round(t[0], 2), "weekspeed", round(t[3], 2)));
            }
        }
        List<Map<String, Object>> kilo = new ArrayList<>(runners);
        kilo.sort(Collections.reverseOrder(Comparator.comparingDouble(m -> (Double) m.get("weekkilo"))));
        List<Map<String, Object>> speed = new ArrayList<>(runners);
        speed.sort(Collections.reverseOrder(Comparator.comparingDouble(m -> (Double) m.get("weekspeed"))));
        LocalDate monday = new Date(since).toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
        DateTimeFormatter format = DateTimeFormatter.ofPattern("yyyy.MM.dd");
        return answer(1, "ok", map("date", monday.format(format) + "-" + monday.plusDays(6).format(format),
                "kilo", page(kilo, page), "speed", page(speed, page)));
    }

    /** One column a day (last 7 days), a month (last 12) or a year (last 5) of km, minutes or kcal. */
    private static Map<String, Object> dateInfo(State.User user, String type, String date) {
        int measure = type.equals("kilometer") ? 0 : type.equals("duration") ? 1 : type.equals("calorie") ? 2 : -1;
        int count = date.equals("day") ? 7 : date.equals("month") ? 12 : date.equals("year") ? 5 : 0;
        if (measure < 0 || count == 0) {
            return answer(0, "Unknown type or date", null);
        }
        List<Map<String, Object>> columns = new ArrayList<>();
        LocalDate today = LocalDate.now();
        for (int i = count - 1; i >= 0; i--) {
            LocalDate from = date.equals("day") ? today.minusDays(i)
                    : date.equals("month") ? today.withDayOfMonth(1).minusMonths(i) : today.withDayOfYear(1).minusYears(i);
            LocalDate to = date.equals("day") ? from.plusDays(1) : date.equals("month") ? from.plusMonths(1) : from.plusYears(1);
            long start = from.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
            long end = to.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
            double value = 0;
            for (State.Run run : State.runs) {
                if (run.user_id == user.user_id && run.time >= start && run.time < end) {
                    value += measure == 0 ? run.kilo : measure == 1 ? run.duration / 60.0 : run.calorie;
                }
            }
            String name = from.format(DateTimeFormatter.ofPattern(date.equals("day") ? "MM-dd" : date.equals("month") ? "MMM" : "yyyy", Locale.ENGLISH));
            columns.add(map("name", name, "value", round(value, measure == 0 ? 2 : measure == 1 ? 1 : 0),
                    "unit", measure == 0 ? "km" : measure == 1 ? "min" : "kcal"));
        }
        return answer(1, "ok", columns);
    }

    /** Records the user's treadmill; a mac keeps the bind id it got first. action 1 binds, any other unbinds. */
    private static Map<String, Object> bindDevice(State.User user, Map<String, Object> form) {
        String mac = str(form, "device_mac");
        if (mac.isEmpty()) {
            return answer(0, "Missing device address", null);
        }
        int bindId = 0;
        State.Device mine = null;
        for (State.Device device : State.devices) {
            if (device.device_mac.equals(mac)) {
                bindId = device.bind_id;
                if (device.user_id == user.user_id) {
                    mine = device;
                }
            }
        }
        if (bindId == 0) {
            for (State.Device device : State.devices) {
                bindId = Math.max(bindId, device.bind_id);
            }
            bindId++;
        }
        State.devices.remove(mine);
        if (!str(form, "action").equals("1")) {
            return answer(1, "Device unbound", map("bind_id", bindId));
        }
        State.Device device = new State.Device();
        device.user_id = user.user_id;
        device.bind_id = bindId;
        device.device_mac = mac;
        device.device_title = str(form, "device_title");
        device.time = System.currentTimeMillis();
        State.devices.add(device);
        return answer(1, "Device bound", map("bind_id", bindId));
    }

    static Map<String, Object> roomMap(State.Room room) {
        State.User master = State.user(room.master_user_id);
        return map("room_id", room.room_id, "game_mode", room.game_mode, "target", room.target,
                "master_user_id", room.master_user_id, "nickname", master.nickname, "head_img", master.head_img,
                "user_num", room.runners.size(), "create_time", new SimpleDateFormat("HH:mm").format(new Date(room.create_time)));
    }

    private static String hms(double seconds) {
        long s = (long) seconds;
        return String.format("%02d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
    }

    /** The next multiple of step above value: the target. */
    private static long next(double value, long step) {
        return ((long) (value / step) + 1) * step;
    }

    /** A plain placeholder picture: a disc on a solid square. */
    private static byte[] png(Color background, Color disc) {
        BufferedImage image = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(background);
        g.fillRect(0, 0, 200, 200);
        g.setColor(disc);
        g.fillOval(60, 60, 80, 80);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /** A placeholder song: 8 kHz 8-bit mono WAV with a short beep on each beat of bpm. */
    private static byte[] wav(int bpm, int seconds) {
        int rate = 8000;
        int n = rate * seconds;
        ByteBuffer b = ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + n).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(rate).putInt(rate).putShort((short) 1).putShort((short) 8).put("data".getBytes()).putInt(n);
        int beat = rate * 60 / bpm;
        for (int i = 0; i < n; i++) {
            double v = i % beat < rate / 20 ? 0.5 * Math.sin(2 * Math.PI * 880 * i / rate) : 0;
            b.put((byte) (128 + (int) (v * 127)));
        }
        return b.array();
    }
}
