/*
 * The HTTPS hosts the app's code names, answered from the seed's local catalogues (chosen by the Host header):
 *  - www.googleapis.com /youtube/v3/search (q, maxResults, pageToken -> nextPageToken) and /youtube/v3/videos (id),
 *    in the JSON shape youtube.YouTubeClient reads;
 *  - www.google.co.jp /search?tbm=isch&q=...: a result page with one line per image,
 *    <a href="/imgres?imgurl=<encoded image URL>&amp;..."><img data-src="<thumbnail URL>"></a>, as
 *    search.image.SearchImageClient's patterns read it;
 *  - adlog.example POST api/log/user/info, api/analytics (a-suiro): each JSON post is recorded (GET /admin/adlog).
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import stubserver.StubServer.Fail;
import stubserver.StubServer.Reply;
import stubserver.StubServer.Req;

final class Outside {
    private Outside() {
    }

    static Reply route(Req q) {
        String host = q.header("Host");
        host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
        switch (host + " " + q.method + " " + q.path) {
            case "www.googleapis.com GET /youtube/v3/search":
                return youtubeSearch(q);
            case "www.googleapis.com GET /youtube/v3/videos":
                return youtubeVideos(q);
            case "www.google.co.jp GET /search":
                return imageSearch(q);
            default:
                break;
        }
        if (host.equals("adlog.example") && q.method.equals("POST") && q.path.startsWith("/api/")) {
            JsonObject entry = new JsonObject();
            entry.addProperty("path", q.path.substring(1));
            entry.add("body", q.json());
            Store.adlog.add(entry);
            JsonObject o = new JsonObject();
            o.addProperty("status", "ok");
            return Reply.json(200, o);
        }
        throw new Fail(404, "no route for " + q.method + " https://" + host + q.path);
    }

    /** Catalogue entries whose text holds every word of q, ignoring case; an empty q matches all. */
    private static List<JsonObject> match(List<JsonObject> items, String q, String... keys) {
        List<String> words = q == null || q.isBlank() ? List.of()
                : Arrays.asList(q.toLowerCase(Locale.ROOT).trim().split("\\s+"));
        return items.stream().filter(i -> {
            String text = Arrays.stream(keys).map(k -> Store.text(i, k)).collect(Collectors.joining(" "))
                    .toLowerCase(Locale.ROOT);
            return words.stream().allMatch(text::contains);
        }).collect(Collectors.toList());
    }

    private static JsonObject thumbnail(String videoId, String size, int w, int h) {
        JsonObject t = new JsonObject();
        t.addProperty("url", StubServer.BASE_URL + "images/youtube/" + videoId + "/" + size + ".jpg");
        t.addProperty("width", w);
        t.addProperty("height", h);
        return t;
    }

    private static JsonObject snippet(JsonObject v, boolean details) {
        String id = v.get("id").getAsString();
        JsonObject s = new JsonObject();
        s.addProperty("publishedAt", Store.text(v, "published_at"));
        s.addProperty("channelTitle", Store.text(v, "channel"));
        s.addProperty("title", Store.text(v, "title"));
        s.addProperty("description", Store.text(v, "description"));
        JsonObject thumbs = new JsonObject();
        // The real API also sends a medium thumbnail, and standard among video details; only
        // default, high and, for details, maxres are built here.
        thumbs.add("default", thumbnail(id, "default", 120, 90));
        thumbs.add("high", thumbnail(id, "high", 480, 360));
        if (details) {
            thumbs.add("maxres", thumbnail(id, "maxres", 1280, 720));
            JsonObject localized = new JsonObject();
            localized.addProperty("title", Store.text(v, "title"));
            localized.addProperty("description", Store.text(v, "description"));
            s.add("localized", localized);
        }
        s.add("thumbnails", thumbs);
        return s;
    }

    /** Page tokens are "P<offset>". */
    private static Reply youtubeSearch(Req q) {
        // Unlike the YouTube Data API, which requires part and a key and ranks videos, channels
        // and playlists by relevance, this ignores part and key and returns only catalogue videos,
        // in catalogue order, that hold every query word.
        List<JsonObject> found = match(Store.videos, q.param("q"), "title", "description", "tags");
        int max = Math.max(0, Math.min(50, q.intParam("maxResults", 5)));
        String token = q.param("pageToken");
        int from;
        try {
            from = token == null ? 0 : Integer.parseInt(token.substring(1));
        } catch (NumberFormatException | IndexOutOfBoundsException e) {
            from = -1;
        }
        if (from < 0 || from > found.size() || (token != null && !token.startsWith("P"))) {
            // Failures reach the client as {"error": message}, where the YouTube Data API sends an
            // error object with code, message and errors.
            throw new Fail(400, "invalid pageToken");
        }
        int to = Math.min(found.size(), from + max);
        JsonArray items = new JsonArray();
        for (JsonObject v : found.subList(from, to)) {
            JsonObject id = new JsonObject();
            id.addProperty("kind", "youtube#video");
            id.addProperty("videoId", v.get("id").getAsString());
            JsonObject item = new JsonObject();
            item.addProperty("kind", "youtube#searchResult");
            item.add("id", id);
            item.add("snippet", snippet(v, false));
            items.add(item);
        }
        JsonObject o = new JsonObject();
        o.addProperty("kind", "youtube#searchListResponse");
        if (to < found.size()) {
            // Real page tokens are opaque strings; these name the next offset.
            o.addProperty("nextPageToken", "P" + to);
        }
        if (from > 0) {
            o.addProperty("prevPageToken", "P" + Math.max(0, from - max));
        }
        JsonObject pageInfo = new JsonObject();
        pageInfo.addProperty("totalResults", found.size());
        pageInfo.addProperty("resultsPerPage", max);
        o.add("pageInfo", pageInfo);
        o.add("items", items);
        return Reply.json(200, o);
    }

    private static Reply youtubeVideos(Req q) {
        // The real endpoint returns only the parts asked for; here part is ignored and snippet and
        // contentDetails always come back.
        List<String> ids = q.list("id");
        if (ids == null) {
            throw new Fail(400, "id is required");
        }
        JsonArray items = new JsonArray();
        for (String id : ids) {
            for (JsonObject v : Store.videos) {
                if (v.get("id").getAsString().equals(id)) {
                    JsonObject details = new JsonObject();
                    details.addProperty("duration", Store.text(v, "duration"));
                    JsonObject item = new JsonObject();
                    item.addProperty("kind", "youtube#video");
                    item.addProperty("id", id);
                    item.add("snippet", snippet(v, true));
                    item.add("contentDetails", details);
                    items.add(item);
                }
            }
        }
        JsonObject o = new JsonObject();
        o.addProperty("kind", "youtube#videoListResponse");
        JsonObject pageInfo = new JsonObject();
        pageInfo.addProperty("totalResults", items.size());
        pageInfo.addProperty("resultsPerPage", items.size());
        o.add("pageInfo", pageInfo);
        o.add("items", items);
        return Reply.json(200, o);
    }

    private static Reply imageSearch(Req q) {
        String query = q.param("q");
        StringBuilder html = new StringBuilder("<!doctype html>\n<html><head><meta charset=\"utf-8\"><title>")
                .append(esc(query == null ? "" : query)).append(" - Google Search</title></head><body>\n<div id=\"search\">\n");
        if ("isch".equals(q.param("tbm")) && query != null) {
            for (JsonObject i : match(Store.images, query, "title", "keywords")) {
                String url = StubServer.BASE_URL + "images/" + i.get("path").getAsString();
                html.append("<div class=\"rg_di\"><a class=\"rg_l\" href=\"/imgres?imgurl=").append(enc(url))
                        .append("&amp;imgrefurl=").append(enc(StubServer.BASE_URL + "images/"))
                        .append("&amp;h=").append(i.get("height").getAsInt())
                        .append("&amp;w=").append(i.get("width").getAsInt())
                        .append("\"><img class=\"rg_i\" alt=\"").append(esc(Store.text(i, "title")))
                        .append("\" data-src=\"").append(StubServer.BASE_URL).append("images/thumbs/")
                        .append(i.get("path").getAsString()).append("\"></a></div>\n");
            }
        }
        html.append("</div>\n</body></html>\n");
        return new Reply(200, "text/html; charset=utf-8", html.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
