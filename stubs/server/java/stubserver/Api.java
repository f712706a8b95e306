/*
 * The app's REST API under http://localhost:18080/api/ (the paths ApiClient and its callers use).
 * POST access_tokens {username, password} issues a token (creating the user when the name is new); every
 * other call needs "Authorization: Bearer <token>". Lists are JSON arrays paged by page/per_page (20), with
 * X-List-Totalcount and, when more follow, Link: <...?page=N>; rel="next". POST/PUT/DELETE read a JSON body.
 * While /admin/status holds 403, 409 or 503, every call here is answered with that status.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import stubserver.Store.InformationMessage;
import stubserver.Store.Notification;
import stubserver.Store.Topic;
import stubserver.Store.User;
import stubserver.StubServer.Fail;
import stubserver.StubServer.Reply;
import stubserver.StubServer.Req;

/**
 * All handlers are static and read and change Store's shared state directly, with no locking shown
 * here. Errors leave by throwing Fail with an HTTP status, and successes return a Reply.
 */
final class Api {
    /**
     * Default page size, used when the request has no per_page parameter.
     */
    private static final int PER_PAGE = 20;

    private Api() {
    }

    /**
     * Only POST access_tokens is handled before authentication, so an unknown route called without
     * a valid token answers 401 rather than 404.
     */
    static Reply route(Req q, String[] segments) {
        // The status check comes before everything, so while it is set even logging in is refused.
        if (Store.status != 200) {
            return Reply.error(Store.status, "server status " + Store.status);
        }
        String method = q.method;
        String p0 = segments.length > 0 ? segments[0] : "";
        if (segments.length == 1 && p0.equals("access_tokens") && method.equals("POST")) {
            return accessToken(q.json());
        }
        User me = authenticate(q);
        String p1 = segments.length > 1 ? segments[1] : "";
        // The key joins the method, the first segment and the segment count: GET users/7/followers
        // gives "GET users/3", and PUT topics/finish/12 gives "PUT topics/3".
        switch (method + " " + p0 + "/" + segments.length) {
            case "GET users/1":
                return page(q, users(q), Store::userJson);
            case "GET users/2":
                switch (p1) {
                    case "search":
                        // Information users are left out, and a null nickname or comment counts as
                        // empty text, joined to the other field by a newline.
                        return page(q, search(Store.users.values().stream().filter(u -> !u.is_information),
                                q, u -> Objects.toString(u.nickname, "") + "\n" + Objects.toString(u.comment, "")), Store::userJson);
                    case "comments_ranking":
                        // The score is the number of topics the user has commented on, as
                        // Store.commentedTopics returns them.
                        return page(q, userRanking(u -> Store.commentedTopics(u).size()), Store::userJson);
                    case "followers_ranking":
                        return page(q, userRanking(u -> Store.followers(u).size()), Store::userJson);
                    default:
                        // The segment is tried first as a username and only then as a numeric id,
                        // so users/alice and users/7 both resolve, but a user whose name is "7"
                        // shadows id 7.
                        User u = Store.userByName(p1);
                        return Reply.json(200, Store.userJson(u != null ? u : Store.user(Req.id(p1))));
                }
            case "GET users/3":
                // The third segment picks the list, such as topics, followers or following.
                return userLinks(q, Store.user(Req.id(p1)), segments[2]);
            case "POST users/3":
            case "DELETE users/3":
                // POST adds to the follow or mute set and DELETE removes from it.
                return relation(me, Store.user(Req.id(p1)), segments[2], method.equals("POST"));
            case "GET me/1":
                return Reply.json(200, Store.userJson(me));
            case "PUT me/1":
                return updateMe(me, q.json());
            case "GET topics/1":
                return page(q, topics(q), Store::topicJson);
            case "GET topics/2":
                switch (p1) {
                    case "ranking":
                        return page(q, topicRanking(q), Store::topicJson);
                    case "search":
                        return page(q, search(Store.topics.values().stream().filter(t -> !t.is_information)
                                .sorted(newestFirst()), q, Api::topicText), Store::topicJson);
                    case "count_by_country":
                        return countByCountry(q);
                    default:
                        return Reply.json(200, Store.topicJson(Store.topic(Req.id(p1))));
                }
            case "POST topics/1":
                return postTopic(me, q.json());
            case "PUT topics/2":
                return updateTopic(me, Store.topic(Req.id(p1)), q.json());
            case "PUT topics/3":
                if (p1.equals("finish")) {
                    Topic t = ownTopic(me, segments[2]);
                    // Finishing can only end a topic sooner: min keeps an expiration that has
                    // already passed instead of moving it to now.
                    t.expirationAt = Math.min(t.expirationAt, System.currentTimeMillis());
                    return Reply.json(200, Store.topicJson(t));
                }
                break;
            case "DELETE topics/2":
                // ownTopic throws before anything is removed, so only the poster can delete. The
                // reply is the removed topic's JSON.
                return Reply.json(200, Store.topicJson(Store.topics.remove(ownTopic(me, p1).id)));
            case "GET information_topics/1": {
                long now = System.currentTimeMillis();
                // Information topics with a createdAt in the future stay hidden until that time
                // comes.
                return page(q, Store.topics.values().stream().filter(t -> t.is_information && t.createdAt <= now)
                        .sorted(newestFirst()).collect(Collectors.toList()), Store::topicJson);
            }
            case "GET information_topics/3":
                if (segments[2].equals("information_messages")) {
                    Topic t = Store.topic(Req.id(p1));
                    if (!t.is_information) {
                        throw new Fail(404, "topic " + t.id + " is not an information topic");
                    }
                    long now = System.currentTimeMillis();
                    // Messages come oldest first, and those scheduled for later are held back.
                    return page(q, t.messages.stream().filter(x -> x.createdAt <= now)
                            .sorted(Comparator.comparingLong((InformationMessage x) -> x.createdAt)).collect(Collectors.toList()),
                            x -> Store.messageJson(t, x));
                }
                break;
            case "GET categories/1":
                return page(q, master(q, Store.categories), Store::masterJson);
            case "GET word_translations/1":
                return page(q, master(q, Store.words), Store::masterJson);
            case "GET notifications/1":
                // Newest update first. Because reversed() covers the whole chain, equal times put
                // the higher id first.
                return page(q, Store.notifications.stream().filter(n -> n.receiver == me.id)
                        .sorted(Comparator.comparingLong((Notification n) -> n.updatedAt).thenComparingLong(n -> n.id).reversed())
                        .collect(Collectors.toList()), Store::notificationJson);
            case "POST notifications/1":
                return createNotification(me, q.json());
            case "PUT notification_settings/1": {
                JsonObject b = q.json();
                int type = Req.integer(b, "notify_type");
                // This uses the same 1 to 3 range as POST notifications.
                if (type < 1 || type > 3) {
                    throw new Fail(422, "notify_type must be 1, 2 or 3");
                }
                // notifications_off holds the disabled types, so enabling removes the type and
                // disabling adds it. Repeating either request changes nothing more.
                if (Req.bool(b, "enabled")) {
                    me.notifications_off.remove(type);
                } else {
                    me.notifications_off.add(type);
                }
                return Reply.json(200, Store.settingJson(me, type));
            }
            case "POST reports/1":
                return report(me, q.json());
            default:
                break;
        }
        // Reached from the default case and from the 3-segment cases whose last segment does not
        // match.
        throw new Fail(404, "no route for " + method + " " + q.path);
    }

    /**
     * The first login with a new username creates the account with that password (201), and later
     * logins must give the same password (200). Every success issues a fresh token, and earlier
     * tokens of the user are left in Store.tokens.
     */
    private static Reply accessToken(JsonObject b) {
        String username = Req.string(b, "username");
        String password = Req.string(b, "password");
        if (username == null || username.isEmpty() || password == null || password.isEmpty()) {
            throw new Fail(422, "username and password are required");
        }
        long now = System.currentTimeMillis();
        User u = Store.userByName(username);
        boolean created = u == null;
        if (created) {
            u = new User();
            u.id = Store.nextUserId++;
            u.username = username;
            u.password = password;
            u.createdAt = now;
            Store.users.put(u.id, u);
        } else if (!password.equals(u.password)) {
            throw new Fail(401, "wrong password");
        }
        u.loginAt = now;
        // A random UUID with its dashes stripped, giving 32 hex characters.
        String token = UUID.randomUUID().toString().replace("-", "");
        Store.tokens.put(token, u.id);
        JsonObject o = new JsonObject();
        o.addProperty("access_token", token);
        return Reply.json(created ? 201 : 200, o);
    }

    private static User authenticate(Req q) {
        String auth = q.header("Authorization");
        // "Bearer " is 7 characters long. A missing header, another scheme, an unknown token, or a
        // token whose user is no longer in Store.users all end in 401.
        Long id = auth != null && auth.startsWith("Bearer ") ? Store.tokens.get(auth.substring(7).trim()) : null;
        User u = id == null ? null : Store.users.get(id);
        if (u == null) {
            throw new Fail(401, "a valid access token is required");
        }
        return u;
    }

    /** One page of the list with the paging headers api/Response reads. */
    private static <E> Reply page(Req q, List<E> all, Function<E, JsonObject> view) {
        int perPage = q.intParam("per_page", PER_PAGE);
        int page = q.intParam("page", 1);
        if (perPage < 1 || page < 1) {
            throw new Fail(400, "page and per_page start at 1");
        }
        // The long multiplication keeps a huge page number from overflowing int. Example: 45 items
        // with per_page 20 and page 2 give from 20 and to 40, while page 3 gives 40 to 45. Page 4
        // clamps from to 45 and yields an empty array that still carries the total.
        int from = (int) Math.min((long) (page - 1) * perPage, all.size());
        int to = Math.min(from + perPage, all.size());
        JsonArray a = new JsonArray();
        all.subList(from, to).forEach(e -> a.add(view.apply(e)));
        Reply r = Reply.json(200, a);
        r.headers.put("X-List-Totalcount", Integer.toString(all.size()));
        // Link is only added while items remain after this page: it appears on page 2 of 45 (40 <
        // 45) and not on page 3.
        if (to < all.size()) {
            // q.path begins with /api/, and that prefix is stripped and then re-added after
            // BASE_URL.
            String path = q.path.substring("/api/".length());
            r.headers.put("Link", "<" + StubServer.BASE_URL + "api/" + path + "?page=" + (page + 1) + ">; rel=\"next\"");
        }
        return r;
    }

    private static <E> Comparator<E> newest(Function<E, Long> time) {
        // Sorts descending by the given time.
        return Comparator.comparing(time).reversed();
    }

    private static Comparator<Topic> newestFirst() {
        // Newest createdAt first. Because reversed() wraps both keys, topics created in the same
        // millisecond put the higher id first.
        return Comparator.comparingLong((Topic t) -> t.createdAt).thenComparingLong(t -> t.id).reversed();
    }

    /** users and users/: by emails (usernames), ids, country_code ("none" = any), sex; people=new|login order. */
    private static List<User> users(Req q) {
        // Information users are only excluded when neither emails nor ids is given, so an explicit
        // lookup can still return them. Emails are matched against username.
        Stream<User> st = Store.users.values().stream();
        List<String> emails = q.list("emails");
        List<String> ids = q.list("ids");
        if (emails != null) {
            st = st.filter(u -> emails.contains(u.username));
        }
        if (ids != null) {
            st = st.filter(u -> ids.contains(Long.toString(u.id)));
        }
        if (emails == null && ids == null) {
            st = st.filter(u -> !u.is_information);
        }
        String country = q.param("country_code");
        if (country != null && !country.equals("none")) {
            st = st.filter(u -> country.equalsIgnoreCase(u.country_code));
        }
        int sex = q.intParam("sex", 0);
        if (sex != 0) {
            st = st.filter(u -> u.sex == sex);
        }
        String people = q.param("people");
        // A missing people parameter sorts by creation time, newest first, and any value other
        // than new or login is a 400.
        if (people != null && !people.equals("new") && !people.equals("login")) {
            throw new Fail(400, "people must be new or login");
        }
        return st.sorted("login".equals(people) ? newest((User u) -> u.loginAt) : newest((User u) -> u.createdAt))
                .collect(Collectors.toList());
    }

    private static List<User> userRanking(Function<User, Integer> score) {
        // reversed() applies only to the score, so the highest score comes first and ties go to
        // the lower id. Scores 3 (id 9) and 3 (id 4) order as id 4, then id 9.
        return Store.users.values().stream().filter(u -> !u.is_information)
                .sorted(Comparator.comparing(score).reversed().thenComparingLong(u -> u.id))
                .collect(Collectors.toList());
    }

    /** Items whose text holds every word of keyword, ignoring case; no keyword finds nothing. */
    private static <E> List<E> search(Stream<E> items, Req q, Function<E, String> text) {
        String keyword = q.param("keyword");
        // A missing or blank keyword returns an empty list, not an error.
        if (keyword == null || keyword.isBlank()) {
            return List.of();
        }
        // The keyword is lower-cased with the ROOT locale and split on runs of whitespace. Every
        // word must occur as a substring, in any order, so "Cat dog" matches "hot dog and cat" and
        // also "category dogs".
        List<String> words = Arrays.asList(keyword.toLowerCase(Locale.ROOT).trim().split("\\s+"));
        return items.filter(e -> {
            String t = String.valueOf(text.apply(e)).toLowerCase(Locale.ROOT);
            return words.stream().allMatch(t::contains);
        }).collect(Collectors.toList());
    }

    private static String topicText(Topic t) {
        // Title, body and every translation's title and body are joined by newlines, so a search
        // can match a topic in any of its languages.
        StringBuilder sb = new StringBuilder(t.title).append('\n').append(t.body);
        t.translations.forEach(e -> sb.append('\n').append(Store.text(e.getAsJsonObject(), "title"))
                .append('\n').append(Store.text(e.getAsJsonObject(), "body")));
        return sb.toString();
    }

    private static Reply userLinks(Req q, User u, String rel) {
        switch (rel) {
            case "topics":
                return page(q, Store.postedTopics(u).stream().sorted(newestFirst()).collect(Collectors.toList()),
                        Store::topicJson);
            case "commented_topics":
                return page(q, Store.commentedTopics(u).stream().sorted(newestFirst()).collect(Collectors.toList()),
                        Store::topicJson);
            case "following":
                // Ids of users who are no longer in Store.users are dropped, and the list keeps
                // the order of the following set.
                return page(q, u.following.stream().map(Store.users::get).filter(x -> x != null)
                        .collect(Collectors.toList()), Store::userJson);
            case "followers":
                return page(q, Store.followers(u), Store::userJson);
            default:
                throw new Fail(404, "no route for users/" + u.id + "/" + rel);
        }
    }

    /** POST/DELETE users/<id>/follow|mute; answers the current user. */
    private static Reply relation(User me, User target, String rel, boolean add) {
        Set<Long> set;
        // The relation name is checked before the self test, so an unknown relation answers 404
        // even when the target is the caller.
        if (rel.equals("follow")) {
            set = me.following;
        } else if (rel.equals("mute")) {
            set = me.muting;
        } else {
            throw new Fail(404, "no route for users/" + target.id + "/" + rel);
        }
        if (target.id == me.id) {
            throw new Fail(422, "cannot " + rel + " yourself");
        }
        // Adding an id already present, or removing one that is absent, changes nothing but still
        // answers 201 or 200.
        if (add) {
            set.add(target.id);
        } else {
            set.remove(target.id);
        }
        return Reply.json(add ? 201 : 200, Store.userJson(me));
    }

    /** PUT me: sets the profile fields the app sends; other keys are ignored. */
    private static Reply updateMe(User me, JsonObject b) {
        for (String key : b.keySet()) {
            // Every value is read as a string first, and sex and time_zone are then read again as
            // integers.
            String v = Req.string(b, key);
            switch (key) {
                case "nickname":
                    me.nickname = v;
                    break;
                case "comment":
                    me.comment = v;
                    break;
                case "image_url":
                    me.image_url = v;
                    break;
                case "country_code":
                    me.country_code = v;
                    break;
                case "kii_user_uri":
                    me.kii_user_uri = v;
                    break;
                case "sex":
                    me.sex = Req.integer(b, key);
                    // Fields handled earlier in the loop are already set when this 422 is thrown.
                    if (me.sex < 0 || me.sex > 2) {
                        throw new Fail(422, "sex must be 0, 1 or 2");
                    }
                    break;
                case "time_zone":
                    me.time_zone = Req.integer(b, key);
                    break;
                default:
                    break;
            }
        }
        return Reply.json(200, Store.userJson(me));
    }

    /** topics: by ids, category_id (one or more), country_code of the poster; newest first. Without ids or
     * category_id (the "new" list) running information topics begun after information_read_at lead. */
    private static List<Topic> topics(Req q) {
        // Information topics never pass this first filter. For the plain list, the running ones
        // are put back ahead of the ordinary topics further down.
        Stream<Topic> st = Store.topics.values().stream().filter(t -> !t.is_information);
        List<String> ids = q.list("ids");
        List<String> categories = q.list("category_id");
        if (ids != null) {
            st = st.filter(t -> ids.contains(Long.toString(t.id)));
        }
        if (categories != null) {
            st = st.filter(t -> categories.contains(Long.toString(t.category_id)));
        }
        List<Topic> list = byCountry(st, q).sorted(newestFirst()).collect(Collectors.toList());
        if (ids == null && categories == null) {
            long now = System.currentTimeMillis();
            Long readAt = Store.paramDate("information_read_at", q.param("information_read_at"));
            List<Topic> info = Store.topics.values().stream()
                    .filter(t -> t.is_information && t.createdAt <= now && now < t.expirationAt
                            && (readAt == null || t.createdAt / 1000 * 1000 > readAt)) // the parameter has whole seconds
                    .sorted(newestFirst()).collect(Collectors.toList());
            // The information topics lead, each group sorted newest first on its own.
            info.addAll(list);
            list = info;
        }
        return list;
    }

    private static Stream<Topic> byCountry(Stream<Topic> st, Req q) {
        String country = q.param("country_code");
        // Only a missing parameter skips the filter, and unlike users() the value "none" has no
        // special meaning here. Topics whose poster is gone never match.
        if (country == null) {
            return st;
        }
        return st.filter(t -> {
            User u = Store.users.get(t.user_id);
            return u != null && country.equalsIgnoreCase(u.country_code);
        });
    }

    /** topics/ranking?kind=feature: running topics with the most comments first. */
    private static List<Topic> topicRanking(Req q) {
        // The only kind accepted is feature, and anything else, including a missing kind, is a
        // 400.
        if (!"feature".equals(q.param("kind"))) {
            throw new Fail(400, "kind must be feature");
        }
        long now = System.currentTimeMillis();
        // Only running topics (expiration still ahead) are ranked, most comment_num first, with
        // ties newest first.
        return byCountry(Store.topics.values().stream().filter(t -> !t.is_information && t.expirationAt > now), q)
                .sorted(Comparator.comparingInt((Topic t) -> t.comment_num).reversed().thenComparing(newestFirst()))
                .collect(Collectors.toList());
    }

    /** {"<poster's country>": count} over the topics, optionally of one category. */
    private static Reply countByCountry(Req q) {
        List<String> categories = q.list("category_id");
        JsonObject o = new JsonObject();
        Store.topics.values().stream()
                .filter(t -> !t.is_information && (categories == null || categories.contains(Long.toString(t.category_id))))
                .map(t -> Store.users.get(t.user_id)).filter(u -> u != null && u.country_code != null)
                .collect(Collectors.groupingBy(u -> u.country_code, java.util.TreeMap::new, Collectors.counting()))
                .forEach((cc, n) -> o.addProperty(cc, n.intValue()));
        return Reply.json(200, o);
    }

    private static Topic ownTopic(User me, String id) {
        Topic t = Store.topic(Req.id(id));
        // Someone else's topic or an information topic answers 404, not 403.
        if (t.user_id != me.id || t.is_information) {
            throw new Fail(404, "no topic " + id + " of yours");
        }
        return t;
    }

    private static Reply postTopic(User me, JsonObject b) {
        String title = Req.string(b, "title");
        String body = Req.string(b, "body");
        if (title == null || title.isBlank() || body == null || body.isBlank()) {
            throw new Fail(422, "title and body are required");
        }
        long categoryId = Req.number(b, "category_id");
        // category_id must equal the id of one of the category rows.
        if (Store.categories.stream().noneMatch(c -> c.get("id").getAsLong() == categoryId)) {
            throw new Fail(422, "no category " + categoryId);
        }
        Topic t = new Topic();
        t.id = Store.nextTopicId++;
        t.user_id = me.id;
        t.category_id = categoryId;
        t.title = title;
        t.body = body;
        t.resource_url = Req.string(b, "resource_url");
        t.youtube_id = Req.string(b, "youtube_id");
        t.language = Req.string(b, "language");
        // A topic sent without a language is treated as multi-language and gets machine-made
        // translations into every language.
        if (t.language == null) {
            t.translations = translations(title, body);
        }
        t.createdAt = System.currentTimeMillis();
        // The topic runs for 24 Store.HOUR units after creation, and updateTopic or finish can
        // change that later.
        t.expirationAt = t.createdAt + 24 * Store.HOUR;
        Store.topics.put(t.id, t);
        return Reply.json(201, Store.topicJson(t));
    }

    /** A multi-language topic in each language: the words of word_translations put into that language. */
    private static JsonArray translations(String title, String body) {
        // Word rows are ordered by their longest form in any language, longest first, so a phrase
        // such as "ice cream" is replaced before a shorter word inside it, such as "ice".
        List<JsonObject> words = Store.words.stream()
                .sorted(Comparator.comparingInt((JsonObject w) -> Arrays.stream(Store.LANGUAGES)
                        .mapToInt(l -> Store.text(w, "word_" + l).length()).max().orElse(0)).reversed())
                .collect(Collectors.toList());
        JsonArray a = new JsonArray();
        for (String lang : Store.LANGUAGES) {
            JsonObject o = new JsonObject();
            o.addProperty("language", lang);
            o.addProperty("title", translate(title, lang, words));
            o.addProperty("body", translate(body, lang, words));
            a.add(o);
        }
        return a;
    }

    /**
     * Each row turns the row's forms in every other language into its form in lang. Rows are
     * applied one after another, so later rows work on the already replaced text.
     */
    private static String translate(String text, String lang, List<JsonObject> words) {
        for (JsonObject w : words) {
            String to = Store.text(w, "word_" + lang);
            for (String from : Store.LANGUAGES) {
                String word = Store.text(w, "word_" + from);
                // Empty forms are skipped because String.replace with an empty target would insert
                // the replacement between every character.
                if (!from.equals(lang) && !word.isEmpty() && !to.isEmpty()) {
                    text = text.replace(word, to);
                }
            }
        }
        return text;
    }

    /** PUT topics/<id> {comment_num, expiration_at}: sent after a message in the room by any member. */
    private static Reply updateTopic(User me, Topic t, JsonObject b) {
        // comment_num is replaced only when the key is present.
        if (b.has("comment_num")) {
            t.comment_num = Req.integer(b, "comment_num");
        }
        Long expiration = Store.paramDate("expiration_at", Req.string(b, "expiration_at"));
        // The expiration only ever moves later, and an earlier or missing expiration_at leaves it
        // as it is.
        if (expiration != null && expiration > t.expirationAt) {
            t.expirationAt = expiration;
        }
        // The poster is never added to commenters, while anyone else who updates the topic is.
        if (t.user_id != me.id) {
            t.commenters.add(me.id);
        }
        return Reply.json(200, Store.topicJson(t));
    }

    /** categories / word_translations: enabled=1 drops disabled rows, updated_at keeps later changes. */
    private static List<JsonObject> master(Req q, List<JsonObject> rows) {
        Long since = Store.paramDate("updated_at", q.param("updated_at"));
        // Enabled accepts "1" or "true". Rows without an enabled key count as enabled.
        boolean enabledOnly = "1".equals(q.param("enabled")) || "true".equals(q.param("enabled"));
        return rows.stream()
                .filter(r -> !enabledOnly || !r.has("enabled") || r.get("enabled").getAsBoolean())
                .filter(r -> since == null || Store.paramDate("updated_at", Store.text(r, "updated_at")) > since)
                .sorted(Comparator.comparingLong((JsonObject r) -> r.get("id").getAsLong()))
                .collect(Collectors.toList());
    }

    /** POST notifications {notify_type, target_user_id[, topic_id]}: kept for the target user unless they
     * switched that type off or mute the sender. */
    private static Reply createNotification(User me, JsonObject b) {
        int type = Req.integer(b, "notify_type");
        if (type < 1 || type > 3) {
            throw new Fail(422, "notify_type must be 1, 2 or 3");
        }
        User target = Store.user(Req.number(b, "target_user_id"));
        Notification n = new Notification();
        n.id = Store.nextNotificationId++;
        n.type = type;
        n.receiver = target.id;
        n.sender = me.id;
        if (b.has("topic_id") && !b.get("topic_id").isJsonNull()) {
            n.topic = Store.topic(Req.number(b, "topic_id")).id;
        } else if (type != 1) {
            throw new Fail(422, "topic_id is required for notify_type " + type);
        }
        n.updatedAt = System.currentTimeMillis();
        // A dropped notification still uses up an id and is still answered with 201 and its JSON,
        // so the sender cannot tell it was not stored.
        if (Store.notificationOn(target, type) && !target.muting.contains(me.id)) {
            Store.notifications.add(n);
        }
        return Reply.json(201, Store.notificationJson(n));
    }

    /** POST reports {report_type, target_topic_id [+ target_message_id] | target_user_id}. */
    private static Reply report(User me, JsonObject b) {
        int type = Req.integer(b, "report_type");
        if (type < 0 || type > 2) {
            throw new Fail(422, "report_type must be 0, 1 or 2");
        }
        String key;
        User targetUser;
        // target_user_id wins when both targets are sent. For a topic, the target user is its
        // poster, which may be null if that user is gone.
        if (b.has("target_user_id")) {
            targetUser = Store.user(Req.number(b, "target_user_id"));
            key = "user " + targetUser.id;
        } else if (b.has("target_topic_id")) {
            Topic t = Store.topic(Req.number(b, "target_topic_id"));
            targetUser = Store.users.get(t.user_id);
            String message = Req.string(b, "target_message_id");
            // The key names what is reported, so reports of the same topic, message or user are
            // counted together across all reporters.
            key = message == null || message.isEmpty() ? "topic " + t.id : "message " + t.id + " " + message;
        } else {
            throw new Fail(422, "target_user_id or target_topic_id is required");
        }
        Store.reports.add(new String[]{Integer.toString(type), key, Long.toString(me.id)});
        // These are counts per report_type (0 to 2) over every report with this key, including the
        // one just added. Two earlier type-1 reports plus this type-0 report give [1, 2, 0] and a
        // report_count of 3.
        int[] byType = new int[3];
        for (String[] r : Store.reports) {
            if (r[1].equals(key)) {
                byType[Integer.parseInt(r[0])]++;
            }
        }
        JsonObject o = new JsonObject();
        // The id is the number of reports stored so far.
        o.addProperty("id", Store.reports.size());
        o.addProperty("status", 0);
        o.addProperty("report_count", Arrays.stream(byType).sum());
        JsonArray counts = new JsonArray();
        Arrays.stream(byType).forEach(counts::add);
        o.add("report_counts_by_type", counts);
        if (targetUser != null) {
            o.add("target_user", Store.userJson(targetUser));
        }
        return Reply.json(201, o);
    }
}
