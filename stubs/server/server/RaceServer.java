/*
 * Stand-in for the app's race server (no such server can be had here): socket.io on netty-socketio, speaking
 * Engine.IO 3 for the app's socket.io-client 1.0.0, over the rooms and users of the shared State.
 * In: join / kickout {user_id, game_room_id}, leave, datasave {room_id, user_id, user_kilo, user_calorie,
 * user_speed, and "start_<room_id>":1 from the master to start}.
 * Out: room_list [{user_id, master_user_id, head_img, nickname, top_duration}], kickout, game_user_list
 * {code:1, data:[{user_id, speed, kilo, calorie, head_img}]}, gameover {room_id}.
 */
package server;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketConfig;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import static server.State.map;

public class RaceServer {
    private static final int MAX_RUNNERS = 5;
    private static SocketIOServer server;
    private static ScheduledExecutorService timer;

    static void start(String host, int port) {
        Configuration config = new Configuration();
        config.setHostname(host);
        config.setPort(port);
        SocketConfig socketConfig = new SocketConfig();
        socketConfig.setReuseAddress(true);
        config.setSocketConfig(socketConfig);
        server = new SocketIOServer(config);
        server.addEventListener("join", Object.class, (client, data, ack) -> {
            synchronized (State.class) {
                join(client, data(data));
            }
        });
        server.addEventListener("kickout", Object.class, (client, data, ack) -> {
            synchronized (State.class) {
                kickout(client, data(data));
            }
        });
        server.addEventListener("leave", Object.class, (client, data, ack) -> {
            synchronized (State.class) {
                State.Room room = State.room(String.valueOf((Object) client.get("room_id")));
                Integer user_id = client.get("user_id");
                if (room != null && room.status != 3 && room.runners.contains(user_id)) {
                    leave(room, user_id);
                }
            }
        });
        server.addEventListener("datasave", Object.class, (client, data, ack) -> {
            synchronized (State.class) {
                datasave(client, data(data));
            }
        });
        timer = Executors.newSingleThreadScheduledExecutor();
        server.start();
    }

    static void stop() {
        if (server != null) {
            server.stop();
            timer.shutdownNow();
            server = null;
        }
    }

    /** The event's JSON object as a map (the app sends a JSON object, or a JSON text). */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> data(Object data) {
        if (data instanceof Map) {
            return (Map<String, Object>) data;
        }
        Map<String, Object> map = null;
        try {
            map = new Gson().fromJson(String.valueOf(data), Map.class);
        } catch (RuntimeException e) {
            // not JSON: no fields
        }
        return map != null ? map : map();
    }

    private static int num(Map<String, Object> data, String key) {
        return (int) dbl(data, key);
    }

    private static double dbl(Map<String, Object> data, String key) {
        try {
            return Double.parseDouble(String.valueOf(data.get(key)));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String channel(State.Room room) {
        return room == null ? "none" : "room_" + room.room_id;
    }

    /** Adds the user to a waiting room; answers why not, or null. */
    static String enter(State.Room room, int user_id) {
        if (room == null || room.status == 3) {
            return "No such race";
        } else if (room.runners.contains(user_id)) {
            return null;
        } else if (room.status == 2) {
            return "The race has started";
        } else if (room.runners.size() >= MAX_RUNNERS) {
            return "The race is full";
        } else if (State.roomOf(user_id) != null) {
            return "You are already in another race";
        }
        room.runners.add(user_id);
        return null;
    }

    private static void join(SocketIOClient client, Map<String, Object> data) {
        int user_id = num(data, "user_id");
        State.Room room = State.room(String.valueOf(num(data, "game_room_id")));
        if (State.user(user_id) == null || enter(room, user_id) != null) {
            client.sendEvent("kickout", map("user_id", user_id, "game_room_id", num(data, "game_room_id")));
            return;
        }
        client.set("user_id", user_id);
        client.set("room_id", room.room_id);
        client.joinRoom(channel(room));
        if (room.status == 1) {
            sendRoomList(room);
        } else {
            client.sendEvent("game_user_list", gameUserList(room));
        }
    }

    private static void kickout(SocketIOClient client, Map<String, Object> data) {
        int user_id = num(data, "user_id");
        State.Room room = State.room(String.valueOf(num(data, "game_room_id")));
        if (room == null || room.status != 1 || !Integer.valueOf(room.master_user_id).equals(client.get("user_id"))
                || user_id == room.master_user_id || !room.runners.contains(user_id)) {
            return;
        }
        room.runners.remove(Integer.valueOf(user_id));
        kick(room, user_id, true);
        sendRoomList(room);
    }

    /** Takes the user's clients out of the room, telling them "kickout" when asked. */
    private static void kick(State.Room room, int user_id, boolean tell) {
        if (server == null) {
            return;
        }
        for (SocketIOClient client : server.getRoomOperations(channel(room)).getClients()) {
            if (Integer.valueOf(user_id).equals(client.get("user_id"))) {
                if (tell) {
                    client.sendEvent("kickout", map("user_id", user_id, "game_room_id", room.room_id));
                }
                client.leaveRoom(channel(room));
                client.del("room_id");
            }
        }
    }

    /** The runner leaves; the master leaving a waiting room closes it for all. */
    static void leave(State.Room room, int user_id) {
        room.runners.remove(Integer.valueOf(user_id));
        room.figures.remove(user_id);
        kick(room, user_id, false);
        if (room.status == 1 && user_id == room.master_user_id) {
            room.status = 3;
            for (int other : room.runners) {
                kick(room, other, true);
            }
            room.runners.clear();
        } else if (room.status == 1) {
            sendRoomList(room);
        } else if (room.runners.isEmpty()) {
            room.status = 3;
        } else {
            sendToRoom(room, "game_user_list", gameUserList(room));
        }
    }

    private static void datasave(SocketIOClient client, Map<String, Object> data) {
        State.Room room = State.room(String.valueOf(num(data, "room_id")));
        int user_id = num(data, "user_id");
        if (room == null || !room.runners.contains(user_id)) {
            return;
        }
        // a runner that came straight to the race screen is in the room from its first figures on
        client.set("user_id", user_id);
        client.set("room_id", room.room_id);
        client.joinRoom(channel(room));
        if (dbl(data, "start_" + room.room_id) == 1) {
            if (room.status == 1 && user_id == room.master_user_id) {
                room.status = 2;
                for (int runner : room.runners) {
                    room.figures.put(runner, new double[3]);
                }
                if (room.game_mode.equals("min")) {
                    final State.Room race = room;
                    timer.schedule(() -> {
                        synchronized (State.class) {
                            if (race.status == 2) {
                                gameOver(race);
                            }
                        }
                    }, room.target * 60L, TimeUnit.SECONDS);
                }
                sendToRoom(room, "game_user_list", gameUserList(room));
            }
            return;
        }
        if (room.status != 2) {
            return;
        }
        room.figures.put(user_id, new double[]{dbl(data, "user_kilo"), dbl(data, "user_calorie"), dbl(data, "user_speed")});
        sendToRoom(room, "game_user_list", gameUserList(room));
        if (room.game_mode.equals("kilo") && dbl(data, "user_kilo") >= room.target) {
            gameOver(room);
        }
    }

    private static void gameOver(State.Room room) {
        room.status = 3;
        sendToRoom(room, "gameover", map("room_id", room.room_id));
    }

    static void sendRoomList(State.Room room) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (int runner : room.runners) {
            State.User user = State.user(runner);
            int top = 0;
            for (State.Run run : State.runs) {
                if (run.user_id == runner) {
                    top = Math.max(top, run.duration);
                }
            }
            list.add(map("user_id", runner, "master_user_id", room.master_user_id, "head_img", user.head_img,
                    "nickname", user.nickname, "top_duration", top));
        }
        sendToRoom(room, "room_list", list);
    }

    private static Map<String, Object> gameUserList(State.Room room) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (int runner : room.runners) {
            State.User user = State.user(runner);
            double[] f = room.figures.containsKey(runner) ? room.figures.get(runner) : new double[3];
            list.add(map("user_id", runner, "speed", State.round(f[2], 1), "kilo", State.round(f[0], 2),
                    "calorie", Math.round(f[1]), "head_img", user.head_img));
        }
        return map("code", 1, "msg", "ok", "data", list);
    }

    private static void sendToRoom(State.Room room, String event, Object data) {
        if (server != null) {
            server.getRoomOperations(channel(room)).sendEvent(event, data);
        }
    }
}
