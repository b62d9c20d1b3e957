/*
 * Stand-in for the app's REST backend, which can't be had. It serves every endpoint that
 * com.health.creen.utils.APIInterface declares, under /api/, from an in-memory store seeded from
 * stubs/data/seed.json, and computes each answer from what is sent and what it holds. Stored and
 * uploaded images are served under /files/. The mail a password reset would send is printed to
 * System.out. users/club answers "unpaid" to everyone: it is the club's purchase check.
 *
 * Settings (system properties): stubserver.host (default 127.0.0.1), stubserver.port (default 8080,
 * 0 = any free port), stubserver.data (default stubs/data).
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class BackendServer {
    static final int PAGE_SIZE = 10;
    private static final List<String> PUBLIC =
            Arrays.asList("login", "register", "forget", "check_code", "newpassword", "users/getall", "categories");

    // The store; field names are those of seed.json.
    static class User {
        int id;
        String name, email, password, mobile, address, gender, about, country_code, profile;
    }

    static class Comment {
        int id, user_id;
        String comment, created_at;
    }

    static class Blog {
        int id, user_id, category_id, seen;
        String title, content, created_at;
        List<String> images = new ArrayList<>();
        Set<Integer> likes = new LinkedHashSet<>();
        List<Comment> comments = new ArrayList<>();
    }

    static class Category {
        int id;
        String nameEn, nameAr, icon;
    }

    static class Channel {
        String title, url;
    }

    static class Seed {
        List<User> users;
        List<Category> categories;
        List<Blog> blogs;
        List<int[]> follows;
        Channel channel;
    }

    /** What a request carried: its form fields, its file parts and the caller its token names. */
    static class Request {
        final Map<String, String> fields = new HashMap<>();
        final List<FilePart> files = new ArrayList<>();
        User caller;
        String token;

        String get(String name) {
            String value = fields.get(name);
            return value == null ? "" : value;
        }

        int getInt(String name) {
            try {
                return Integer.parseInt(get(name).trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }
    }

    static class FilePart {
        String name, filename;
        byte[] bytes;
    }

    static class Answer {
        final int status;
        final JsonObject body;

        Answer(int status, JsonObject body) {
            this.status = status;
            this.body = body;
        }
    }

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final SecureRandom random = new SecureRandom();
    private final HttpServer http;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final String base;
    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final Map<Integer, Blog> blogs = new LinkedHashMap<>();
    private final List<Category> categories;
    private final Channel channel;
    private final Map<Integer, Set<Integer>> following = new HashMap<>(); // follower -> followed
    private final Map<String, Integer> tokens = new HashMap<>();
    private final Map<String, String> resetCodes = new HashMap<>(); // email -> code
    private final Map<String, byte[]> files = new HashMap<>();
    private int nextId = 1000;

    private BackendServer(int port) throws IOException {
        Path data = Paths.get(System.getProperty("stubserver.data", "stubs/data"));
        Seed seed;
        try (Reader reader = Files.newBufferedReader(data.resolve("seed.json"), StandardCharsets.UTF_8)) {
            seed = gson.fromJson(reader, Seed.class);
        }
        for (User u : seed.users) users.put(u.id, u);
        for (Blog b : seed.blogs) {
            for (Comment c : b.comments) c.id = nextId++;
            blogs.put(b.id, b);
        }
        for (int[] f : seed.follows) following.computeIfAbsent(f[0], k -> new LinkedHashSet<>()).add(f[1]);
        categories = seed.categories;
        channel = seed.channel;
        try (Stream<Path> images = Files.list(data.resolve("images"))) {
            for (Path p : images.collect(Collectors.toList())) files.put(p.getFileName().toString(), Files.readAllBytes(p));
        }

        String host = System.getProperty("stubserver.host", "127.0.0.1");
        http = HttpServer.create(new InetSocketAddress(host, port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(executor);
        http.start();
        base = "http://" + host + ":" + http.getAddress().getPort();
    }

    /** Starts a server on the given port (0 = any free port). */
    public static BackendServer start(int port) throws IOException {
        return new BackendServer(port);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The base URL the app's ApiClient takes (system property creen.api.url). */
    public String apiUrl() {
        return base + "/api/";
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        BackendServer server = start(Integer.getInteger("stubserver.port", 8080));
        System.out.println("Backend stand-in listening at " + server.apiUrl());
        Thread.currentThread().join();
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        try {
            if (path.startsWith("/files/")) {
                byte[] bytes;
                synchronized (this) {
                    bytes = files.get(path.substring("/files/".length()));
                }
                if (bytes == null) {
                    send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                } else {
                    String ext = path.substring(path.lastIndexOf('.') + 1);
                    send(ex, 200, ext.equals("png") || ext.equals("gif") || ext.equals("webp") ? "image/" + ext : "image/jpeg", bytes);
                }
                return;
            }
            Answer answer;
            if (!path.startsWith("/api/")) {
                answer = error(404, "no such endpoint");
            } else {
                Request req = read(ex);
                synchronized (this) {
                    answer = route(path.substring("/api/".length()), req, ex.getRequestHeaders().getFirst("Authorization"));
                }
            }
            System.out.println(ex.getRequestMethod() + " " + path + " -> " + answer.status);
            send(ex, answer.status, "application/json; charset=utf-8", gson.toJson(answer.body).getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "application/json; charset=utf-8", gson.toJson(error(500, String.valueOf(e)).body).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Answer route(String endpoint, Request req, String authorization) {
        if (authorization != null && authorization.startsWith("Bearer ")) {
            req.token = authorization.substring("Bearer ".length()).trim();
            Integer id = tokens.get(req.token);
            req.caller = id == null ? null : users.get(id);
        }
        if (req.caller == null && !PUBLIC.contains(endpoint)) return error(401, "Unauthenticated.");
        User me = req.caller;
        switch (endpoint) {
            case "login": {
                User u = byEmail(req.get("email"));
                if (u == null || !u.password.equals(req.get("password"))) return error(401, "These credentials do not match our records.");
                return ok(userJson(u, u, newToken(u)), "logged in");
            }
            case "register": {
                for (String f : new String[]{"name", "mobile", "email", "password"}) {
                    if (req.get(f).trim().isEmpty()) return error(401, "The " + f + " field is required.");
                }
                if (byEmail(req.get("email")) != null) return error(401, "The email has already been taken.");
                User u = new User();
                u.id = nextId++;
                u.password = req.get("password");
                fill(u, req);
                // Mobiles are kept with the country's prefix, as the seed's are ("eg": "+2").
                if ("eg".equals(u.country_code) && !u.mobile.startsWith("+")) u.mobile = "+2" + u.mobile;
                users.put(u.id, u);
                return ok(userJson(u, u, newToken(u)), "registered");
            }
            case "forget": {
                User u = byEmail(req.get("email"));
                if (u == null) return error(400, "We can't find a user with that email address.");
                String code = String.format("%04d", random.nextInt(10000));
                resetCodes.put(u.email, code);
                System.out.println("MAIL to " + u.email + ": your Creen password reset code is " + code);
                return ok(new JsonPrimitive("code sent to " + u.email), "code sent");
            }
            case "check_code": {
                User u = byEmail(req.get("email"));
                if (u == null || !req.get("code").equals(resetCodes.get(u.email))) return error(401, "The code is not valid.");
                return ok(new JsonPrimitive("code valid"), "code valid");
            }
            case "newpassword": {
                User u = byEmail(req.get("email"));
                if (u == null || !req.get("code").equals(resetCodes.get(u.email)) || req.get("password").isEmpty()) {
                    return error(400, "The email or code is not valid.");
                }
                resetCodes.remove(u.email);
                u.password = req.get("password");
                return ok(new JsonPrimitive("password changed"), "password changed");
            }
            case "profile/update": {
                User other = byEmail(req.get("email"));
                if (other != null && other != me) return error(401, "The email has already been taken.");
                fill(me, req);
                if (!req.get("password").isEmpty()) me.password = req.get("password");
                for (FilePart part : req.files) {
                    if (part.name.equals("profile")) me.profile = store(part);
                }
                return ok(userJson(me, me, req.token), "profile updated");
            }
            case "profile": {
                User u = req.getInt("user_id") == 0 ? me : users.get(req.getInt("user_id"));
                if (u == null) return error(404, "user not found");
                JsonObject profile = userJson(u, me, null);
                profile.addProperty("followers_count", followersOf(u.id).size());
                profile.addProperty("following_count", following(u.id).size());
                profile.addProperty("blogs_count", blogs.values().stream().filter(b -> b.user_id == u.id).count());
                return ok(profile, "profile");
            }
            case "users/getall": {
                JsonArray list = new JsonArray();
                for (User u : users.values()) list.add(userJson(u, me, null));
                return ok(list, "users");
            }
            case "users/club":
                // The purchase check: nobody has bought the club here.
                return ok(new JsonPrimitive("unpaid"), "not subscribed to the club");
            case "channel": {
                JsonObject c = new JsonObject();
                c.addProperty("title", channel.title);
                c.addProperty("url", channel.url);
                return ok(c, "channel");
            }
            case "categories": {
                JsonArray list = new JsonArray();
                for (Category c : categories) {
                    JsonObject o = new JsonObject();
                    o.addProperty("id", c.id);
                    o.addProperty("nameEn", c.nameEn);
                    o.addProperty("nameAr", c.nameAr);
                    o.addProperty("icon", url(c.icon));
                    list.add(o);
                }
                return ok(list, "categories");
            }
            case "blogs":
                return ok(page(new ArrayList<>(blogs.values()), req.getInt("offset"), me), "blogs");
            case "blogs/user": {
                int userId = req.getInt("user_id");
                return ok(page(blogs.values().stream().filter(b -> b.user_id == userId).collect(Collectors.toList()),
                        req.getInt("offset"), me), "blogs");
            }
            case "blogs/category": {
                int categoryId = req.getInt("category_id");
                return ok(page(blogs.values().stream().filter(b -> b.category_id == categoryId).collect(Collectors.toList()),
                        -1, me), "blogs");
            }
            case "blogs/view": {
                Blog b = blogs.get(req.getInt("id"));
                if (b == null) return error(404, "blog not found");
                b.seen++;
                return ok(blogJson(b, me), "blog");
            }
            case "blogs/create": {
                if (categories.stream().noneMatch(c -> c.id == req.getInt("category_id"))) return error(400, "unknown category");
                Blog b = new Blog();
                b.id = nextId++;
                b.user_id = me.id;
                b.created_at = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
                edit(b, req);
                blogs.put(b.id, b);
                return ok(blogJson(b, me), "blog created");
            }
            case "blogs/update": {
                Blog b = blogs.get(req.getInt("blog_id"));
                if (b == null) return error(404, "blog not found");
                if (b.user_id != me.id) return error(401, "Only the writer can edit this blog.");
                if (categories.stream().noneMatch(c -> c.id == req.getInt("category_id"))) return error(400, "unknown category");
                edit(b, req);
                return ok(blogJson(b, me), "blog updated");
            }
            case "blogs/delete": {
                Blog b = blogs.get(req.getInt("blog_id"));
                if (b == null) return error(404, "blog not found");
                if (b.user_id != me.id) return error(401, "Only the writer can delete this blog.");
                blogs.remove(b.id);
                return ok(JsonNull.INSTANCE, "blog deleted");
            }
            case "comments/create": {
                Blog b = blogs.get(req.getInt("blog_id"));
                if (b == null) return error(404, "blog not found");
                if (req.get("comment").isEmpty()) return error(400, "The comment field is required.");
                Comment c = new Comment();
                c.id = nextId++;
                c.user_id = me.id;
                c.comment = req.get("comment");
                c.created_at = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
                b.comments.add(c);
                return ok(new JsonPrimitive(c.comment), "comment added");
            }
            case "likes/create": {
                Blog b = blogs.get(req.getInt("blog_id"));
                if (b == null) return error(404, "blog not found");
                boolean like = req.getInt("like") == 1;
                if (like) b.likes.add(me.id);
                else b.likes.remove(me.id);
                return ok(new JsonPrimitive(String.valueOf(b.likes.size())), like ? "like added" : "like removed");
            }
            case "followers/follow": {
                User u = users.get(req.getInt("user_id"));
                if (u == null) return error(404, "user not found");
                following.computeIfAbsent(me.id, k -> new LinkedHashSet<>()).add(u.id);
                JsonObject follow = new JsonObject();
                follow.add("user_followers", userJson(me, me, null));
                return ok(follow, "followed");
            }
            case "followers/unfollow": {
                User u = users.get(req.getInt("user_id"));
                if (u == null) return error(404, "user not found");
                following(me.id).remove(u.id);
                return ok(userJson(u, me, null), "unfollowed");
            }
            case "followers/myfollowers":
                return ok(userRows(followersOf(listOwner(req, me)), "user_followers", me), "followers");
            case "followers/myfollowing":
                return ok(userRows(following(listOwner(req, me)), "user_following", me), "following");
            default:
                return error(404, "no such endpoint");
        }
    }

    // Store helpers

    private User byEmail(String email) {
        for (User u : users.values()) {
            if (u.email.equalsIgnoreCase(email.trim())) return u;
        }
        return null;
    }

    private String newToken(User u) {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) token.append(String.format("%02x", b));
        tokens.put(token.toString(), u.id);
        return token.toString();
    }

    /** The account fields the request carries; those it leaves out keep their values. */
    private static void fill(User u, Request req) {
        u.name = req.fields.getOrDefault("name", u.name);
        u.mobile = req.fields.getOrDefault("mobile", u.mobile);
        u.email = req.fields.getOrDefault("email", u.email).trim();
        u.address = req.fields.getOrDefault("address", u.address);
        u.gender = req.fields.getOrDefault("gender", u.gender);
        u.about = req.fields.getOrDefault("about", u.about);
        u.country_code = req.fields.getOrDefault("country_code", u.country_code);
    }

    /** Title, content and category from the request; the images sent replace the blog's images. */
    private void edit(Blog b, Request req) {
        b.title = req.get("title");
        b.content = req.get("content");
        b.category_id = req.getInt("category_id");
        List<String> sent = new ArrayList<>();
        for (FilePart part : req.files) sent.add(store(part));
        if (!sent.isEmpty()) b.images = sent;
    }

    private Set<Integer> following(int userId) {
        return following.computeIfAbsent(userId, k -> new LinkedHashSet<>());
    }

    private List<Integer> followersOf(int userId) {
        List<Integer> ids = new ArrayList<>();
        for (Map.Entry<Integer, Set<Integer>> e : following.entrySet()) {
            if (e.getValue().contains(userId) && users.containsKey(e.getKey())) ids.add(e.getKey());
        }
        return ids;
    }

    private String store(FilePart part) {
        String ext = part.filename.contains(".") ? part.filename.substring(part.filename.lastIndexOf('.')).toLowerCase() : ".jpg";
        String name = "upload" + (nextId++) + (ext.matches("\\.[a-z0-9]{1,5}") ? ext : ".jpg");
        files.put(name, part.bytes);
        return name;
    }

    private String url(String file) {
        return file == null ? null : base + "/files/" + file;
    }

    // Answers, in the shapes the app's models read

    private static Answer ok(JsonElement data, String message) {
        JsonObject body = new JsonObject();
        body.add("data", data);
        body.addProperty("message", message);
        return new Answer(200, body);
    }

    private static Answer error(int status, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("message", message);
        JsonObject body = new JsonObject();
        body.add("error", error);
        return new Answer(status, body);
    }

    /** A user as the viewer sees them; the token only goes to its own holder. */
    private JsonObject userJson(User u, User viewer, String token) {
        JsonObject o = new JsonObject();
        o.addProperty("id", u.id);
        o.addProperty("name", u.name);
        o.addProperty("email", u.email);
        o.addProperty("mobile", u.mobile);
        o.addProperty("address", u.address);
        o.addProperty("gender", u.gender);
        o.addProperty("about", u.about);
        o.addProperty("country_code", u.country_code);
        o.addProperty("profile", url(u.profile));
        o.addProperty("is_follow", viewer != null && following(viewer.id).contains(u.id));
        if (token != null) o.addProperty("api_token", token);
        return o;
    }

    private JsonObject blogJson(Blog b, User viewer) {
        JsonObject o = new JsonObject();
        o.addProperty("id", b.id);
        o.addProperty("user_id", b.user_id);
        o.addProperty("category_id", b.category_id);
        o.addProperty("title", b.title);
        o.addProperty("content", b.content);
        o.addProperty("created_at", b.created_at);
        o.addProperty("seen", b.seen);
        o.addProperty("image", b.images.isEmpty() ? null : url(b.images.get(0)));
        JsonArray images = new JsonArray();
        for (String file : b.images) {
            JsonObject image = new JsonObject();
            image.addProperty("url", url(file));
            images.add(image);
        }
        o.add("images", images);
        o.add("user", userJson(users.get(b.user_id), viewer, null));
        o.addProperty("likes_count", b.likes.size());
        o.addProperty("comments_count", b.comments.size());
        o.addProperty("isLiked", viewer != null && b.likes.contains(viewer.id));
        JsonArray likes = new JsonArray();
        for (int userId : b.likes) {
            JsonObject like = new JsonObject();
            like.addProperty("blog_id", b.id);
            like.addProperty("user_id", userId);
            likes.add(like);
        }
        o.add("likesModels", likes);
        JsonArray comments = new JsonArray();
        for (Comment c : b.comments) {
            JsonObject comment = new JsonObject();
            comment.addProperty("id", c.id);
            comment.addProperty("blog_id", b.id);
            comment.addProperty("user_id", c.user_id);
            comment.addProperty("comment", c.comment);
            comment.addProperty("created_at", c.created_at);
            comment.add("user", userJson(users.get(c.user_id), viewer, null));
            comments.add(comment);
        }
        o.add("commentsModels", comments);
        return o;
    }

    /** user_id 0 on the follow lists means the caller. */
    private static int listOwner(Request req, User me) {
        return req.getInt("user_id") == 0 ? me.id : req.getInt("user_id");
    }

    /** One row a user, the user under key, with is_follow as me sees it. */
    private JsonArray userRows(Iterable<Integer> ids, String key, User me) {
        JsonArray list = new JsonArray();
        for (int id : ids) {
            JsonObject row = new JsonObject();
            row.add(key, userJson(users.get(id), me, null));
            list.add(row);
        }
        return list;
    }

    /**
     * Newest first; page -1 means all of them, else PAGE_SIZE blogs of that page, counted from 1
     * with 0 also the first: the app asks for 0 first, then 2, 3, ... as the list scrolls.
     */
    private JsonArray page(List<Blog> list, int page, User viewer) {
        list.sort(Comparator.comparing((Blog b) -> b.created_at).thenComparingInt(b -> b.id).reversed());
        int from = page < 0 ? 0 : Math.min(list.size(), Math.max(page - 1, 0) * PAGE_SIZE);
        int to = page < 0 ? list.size() : Math.min(list.size(), from + PAGE_SIZE);
        JsonArray out = new JsonArray();
        for (Blog b : list.subList(from, to)) out.add(blogJson(b, viewer));
        return out;
    }

    // Request bodies: form-urlencoded and multipart/form-data

    private static Request read(HttpExchange ex) throws IOException {
        Request req = new Request();
        byte[] body = readAll(ex.getRequestBody());
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        String query = ex.getRequestURI().getRawQuery();
        if (query != null) parseForm(query, req.fields);
        if (type.startsWith("application/x-www-form-urlencoded")) {
            parseForm(new String(body, StandardCharsets.UTF_8), req.fields);
        } else if (type.startsWith("multipart/form-data")) {
            parseMultipart(body, type.substring(type.indexOf("boundary=") + "boundary=".length()).replace("\"", ""), req);
        }
        return req;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static void parseForm(String form, Map<String, String> fields) {
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            fields.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    /** Each part: "--boundary" CRLF headers CRLF CRLF content CRLF; the last boundary ends in "--". */
    private static void parseMultipart(byte[] body, String boundary, Request req) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] nextDelimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int end = indexOf(body, nextDelimiter, headersEnd);
            if (headersEnd < 0 || end < 0) break;
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(body, headersEnd + 4, end);
            String name = headerParam(headers, "name");
            String filename = headerParam(headers, "filename");
            if (filename != null) {
                FilePart part = new FilePart();
                part.name = name;
                part.filename = filename;
                part.bytes = content;
                req.files.add(part);
            } else if (name != null) {
                req.fields.put(name, new String(content, StandardCharsets.UTF_8));
            }
            pos = end + 2;
        }
    }

    private static String headerParam(String headers, String param) {
        Matcher m = Pattern.compile("[; ]" + param + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        if (from < 0) return -1;
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }
}
