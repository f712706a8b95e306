/*
 * The stub server's in-memory state, loaded from the seed file by reset(), and the JSON views of it in the
 * field names the app's models read with Gson (users.User, topics.Topic, dialog.notification.Notification,
 * settings.NotificationSetting, chat.InformationMessage). Seed times are hours relative to the reset.
 * Callers hold the Store.class lock.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

final class Store {
    static final long HOUR = 3600_000L;
    static final String[] LANGUAGES = {"en", "ja", "ko"};
    private static final DateTimeFormatter JSON_DATE =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
    private static final DateTimeFormatter PARAM_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /** A user; following and muting hold user ids, notifications_off the notify types switched off. */
    static final class User {
        long id;
        String username;
        String password;
        String nickname;
        String comment;
        String image_url;
        String country_code;
        String kii_user_uri;
        int sex;
        int time_zone;
        boolean is_information;
        double created_hours_ago;
        double login_hours_ago;
        LinkedHashSet<Long> following = new LinkedHashSet<>();
        LinkedHashSet<Long> muting = new LinkedHashSet<>();
        LinkedHashSet<Integer> notifications_off = new LinkedHashSet<>();
        transient long createdAt;
        transient long loginAt;
    }

    /** A topic, or an information topic (is_information, with messages; begin/end are created/expires). */
    static final class Topic {
        long id;
        long user_id;
        long category_id;
        String title;
        String body;
        String resource_url;
        String youtube_id;
        String language;
        JsonArray translations = new JsonArray();
        int comment_num;
        LinkedHashSet<Long> commenters = new LinkedHashSet<>();
        boolean is_information;
        double created_hours_ago;
        double expires_in_hours;
        List<InformationMessage> messages = new ArrayList<>();
        transient long createdAt;
        transient long expirationAt;
    }

    /** An information message; its user is the information topic's user. */
    static final class InformationMessage {
        long id;
        int message_type;
        String stamp_id;
        String resource_url;
        String text_en;
        String text_ja;
        String text_ko;
        double created_hours_ago;
        transient long createdAt;
    }

    /** A notification kept for the receiver; sender is shown to the receiver as target_user. */
    static final class Notification {
        long id;
        int type;
        long receiver;
        long sender;
        Long topic;
        long updatedAt;
    }

    private static final class Seed {
        List<User> users = new ArrayList<>();
        List<Topic> topics = new ArrayList<>();
        List<JsonObject> categories = new ArrayList<>();
        List<JsonObject> word_translations = new ArrayList<>();
        List<JsonObject> videos = new ArrayList<>();
        List<JsonObject> images = new ArrayList<>();
    }

    static int status;
    static Map<Long, User> users;
    static Map<Long, Topic> topics;
    static List<Notification> notifications;
    /** {report_type, target key, reporter id} */
    static List<String[]> reports;
    static List<JsonObject> categories;
    static List<JsonObject> words;
    static List<JsonObject> videos;
    static List<JsonObject> images;
    static Map<String, Long> tokens;
    static Map<String, byte[]> uploads;
    static Map<String, String> uploadTypes;
    static List<JsonObject> adlog;
    static long nextUserId;
    static long nextTopicId;
    static long nextNotificationId;

    private Store() {
    }

    static void reset() {
        String file = System.getProperty("stubserver.seed", "stubs/server/seed.json");
        Seed seed;
        try (Reader in = Files.newBufferedReader(Paths.get(file), StandardCharsets.UTF_8)) {
            seed = StubServer.GSON.fromJson(in, Seed.class);
        } catch (IOException e) {
            throw new IllegalStateException("StubServer: cannot read seed " + Paths.get(file).toAbsolutePath()
                    + " (set -Dstubserver.seed)", e);
        }
        long now = System.currentTimeMillis();
        status = 200;
        users = new LinkedHashMap<>();
        for (User u : seed.users) {
            u.createdAt = now - (long) (u.created_hours_ago * HOUR);
            u.loginAt = now - (long) (u.login_hours_ago * HOUR);
            users.put(u.id, u);
        }
        topics = new LinkedHashMap<>();
        for (Topic t : seed.topics) {
            t.createdAt = now - (long) (t.created_hours_ago * HOUR);
            t.expirationAt = now + (long) (t.expires_in_hours * HOUR);
            for (InformationMessage m : t.messages) {
                m.createdAt = now - (long) (m.created_hours_ago * HOUR);
            }
            topics.put(t.id, t);
        }
        notifications = new ArrayList<>();
        reports = new ArrayList<>();
        categories = seed.categories;
        words = seed.word_translations;
        videos = seed.videos;
        images = seed.images;
        tokens = new HashMap<>();
        uploads = new HashMap<>();
        uploadTypes = new HashMap<>();
        adlog = new ArrayList<>();
        nextUserId = users.keySet().stream().mapToLong(Long::longValue).max().orElse(0) + 1;
        nextTopicId = topics.keySet().stream().mapToLong(Long::longValue).max().orElse(0) + 1;
        nextNotificationId = 1;
    }

    static User user(long id) {
        User u = users.get(id);
        if (u == null) {
            throw new StubServer.Fail(404, "no such user " + id);
        }
        return u;
    }

    static Topic topic(long id) {
        Topic t = topics.get(id);
        if (t == null) {
            throw new StubServer.Fail(404, "no such topic " + id);
        }
        return t;
    }

    static User userByName(String username) {
        for (User u : users.values()) {
            if (u.username.equals(username)) {
                return u;
            }
        }
        return null;
    }

    static List<User> followers(User u) {
        return users.values().stream().filter(o -> o.following.contains(u.id)).collect(Collectors.toList());
    }

    static List<Topic> postedTopics(User u) {
        return topics.values().stream().filter(t -> !t.is_information && t.user_id == u.id).collect(Collectors.toList());
    }

    static List<Topic> commentedTopics(User u) {
        return topics.values().stream().filter(t -> t.commenters.contains(u.id)).collect(Collectors.toList());
    }

    static boolean notificationOn(User u, int type) {
        return !u.notifications_off.contains(type);
    }

    /** {rgb, width, height} of a catalogue image or a video thumbnail (youtube/<id>/<size>.jpg), or null. */
    static int[] generatedImage(String path) {
        for (JsonObject i : images) {
            if (i.get("path").getAsString().equals(path)) {
                return new int[]{Integer.parseInt(i.get("color").getAsString().substring(1), 16),
                        i.get("width").getAsInt(), i.get("height").getAsInt()};
            }
        }
        String[] p = path.split("/");
        if (p.length == 3 && p[0].equals("youtube")) {
            for (JsonObject v : videos) {
                if (v.get("id").getAsString().equals(p[1])) {
                    int rgb = Integer.parseInt(v.get("color").getAsString().substring(1), 16);
                    switch (p[2]) {
                        case "default.jpg":
                            return new int[]{rgb, 120, 90};
                        case "high.jpg":
                            return new int[]{rgb, 480, 360};
                        case "maxres.jpg":
                            return new int[]{rgb, 1280, 720};
                        default:
                            return null;
                    }
                }
            }
        }
        return null;
    }

    static String date(long millis) {
        return JSON_DATE.format(Instant.ofEpochMilli(millis));
    }

    /** Parses the app's "yyyy-MM-dd HH:mm:ss" UTC form; null stays null. */
    static Long paramDate(String name, String value) {
        if (value == null) {
            return null;
        }
        try {
            return LocalDateTime.parse(value, PARAM_DATE).toInstant(ZoneOffset.UTC).toEpochMilli();
        } catch (DateTimeParseException e) {
            throw new StubServer.Fail(400, name + " must be yyyy-MM-dd HH:mm:ss");
        }
    }

    private static void put(JsonObject o, String key, String value) {
        if (value != null) {
            o.addProperty(key, value);
        }
    }

    private static JsonArray ids(Iterable<Long> ids) {
        JsonArray a = new JsonArray();
        ids.forEach(id -> a.add(Long.toString(id)));
        return a;
    }

    static JsonObject userJson(User u) {
        JsonObject o = new JsonObject();
        o.addProperty("id", u.id);
        put(o, "email", u.username);
        put(o, "nickname", u.nickname);
        put(o, "kii_user_uri", u.kii_user_uri);
        put(o, "comment", u.comment);
        put(o, "image_url", u.image_url);
        put(o, "country_code", u.country_code);
        o.addProperty("sex", u.sex);
        o.addProperty("time_zone", u.time_zone);
        o.addProperty("is_information", u.is_information);
        List<User> followers = followers(u);
        o.addProperty("topics_count", postedTopics(u).size());
        o.addProperty("topics_comment_count", commentedTopics(u).size());
        o.addProperty("following_count", u.following.size());
        o.addProperty("followers_count", followers.size());
        o.addProperty("is_need_private_message_notification", notificationOn(u, 1));
        JsonObject links = new JsonObject();
        for (String rel : new String[]{"topics", "following", "followers", "commented_topics"}) {
            JsonObject link = new JsonObject();
            link.addProperty("href", "users/" + u.id + "/" + rel);
            links.add(rel, link);
        }
        o.add("_links", links);
        o.add("following_ids", ids(u.following));
        Set<Long> followerIds = followers.stream().map(f -> f.id).collect(Collectors.toSet());
        o.add("each_following_ids", ids(u.following.stream().filter(followerIds::contains).collect(Collectors.toList())));
        JsonArray settings = new JsonArray();
        for (int type = 1; type <= 3; type++) {
            settings.add(settingJson(u, type));
        }
        o.add("notification_settings", settings);
        o.add("muting_ids", ids(u.muting));
        JsonArray mutingNames = new JsonArray();
        u.muting.stream().map(users::get).filter(m -> m != null).forEach(m -> mutingNames.add(m.username));
        o.add("muting_usernames", mutingNames);
        o.add("muter_ids", ids(users.values().stream().filter(m -> m.muting.contains(u.id)).map(m -> m.id)
                .collect(Collectors.toList())));
        return o;
    }

    static JsonObject settingJson(User u, int type) {
        JsonObject s = new JsonObject();
        s.addProperty("id", u.id * 10 + type);
        s.addProperty("notify_type", type);
        s.addProperty("is_on", notificationOn(u, type));
        return s;
    }

    static JsonObject topicJson(Topic t) {
        JsonObject o = new JsonObject();
        o.addProperty("id", t.id);
        put(o, "title", t.title);
        put(o, "body", t.body);
        put(o, "resource_url", t.resource_url);
        User owner = users.get(t.user_id);
        if (owner != null) {
            o.add("user", userJson(owner));
        }
        o.addProperty("category_id", t.category_id);
        put(o, "language", t.language);
        put(o, "youtube_id", t.youtube_id);
        o.addProperty("comment_num", t.is_information ? t.messages.size() : t.comment_num);
        o.addProperty("is_information", t.is_information);
        o.addProperty("share_html_url", StubServer.BASE_URL + "share/topics/" + t.id);
        o.add("translations", t.translations);
        o.addProperty("created_at", date(t.createdAt));
        o.addProperty("expiration_at", date(t.expirationAt));
        if (t.is_information) {
            o.addProperty("begin_at", date(t.createdAt));
            o.addProperty("end_at", date(t.expirationAt));
        }
        return o;
    }

    static JsonObject messageJson(Topic t, InformationMessage m) {
        JsonObject o = new JsonObject();
        o.addProperty("id", m.id);
        User owner = users.get(t.user_id);
        if (owner != null) {
            o.add("user", userJson(owner));
        }
        o.addProperty("message_type", m.message_type);
        put(o, "stamp_id", m.stamp_id);
        put(o, "resource_url", m.resource_url);
        put(o, "text_en", m.text_en);
        put(o, "text_ja", m.text_ja);
        put(o, "text_ko", m.text_ko);
        o.addProperty("created_at", date(m.createdAt));
        o.addProperty("updated_at", date(m.createdAt));
        return o;
    }

    static JsonObject notificationJson(Notification n) {
        JsonObject o = new JsonObject();
        o.addProperty("id", n.id);
        o.addProperty("notify_type", n.type);
        User sender = users.get(n.sender);
        if (sender != null) {
            o.add("target_user", userJson(sender));
        }
        Topic topic = n.topic == null ? null : topics.get(n.topic);
        if (topic != null) {
            o.add("target_topic", topicJson(topic));
        }
        o.addProperty("updated_at", date(n.updatedAt));
        return o;
    }

    /** A master data row without the server-only keys (updated_at, enabled). */
    static JsonObject masterJson(JsonObject row) {
        JsonObject o = row.deepCopy();
        o.remove("updated_at");
        o.remove("enabled");
        return o;
    }

    static String text(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }
}
