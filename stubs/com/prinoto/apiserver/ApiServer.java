// Stand-in for the app's remote API server, used by the tests and the start command. It keeps all
// its state in memory and listens on loopback only. The protocol is the one that the app's own com.prinoto.api classes call.
package com.prinoto.apiserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * All state is in the public fields below; read or change it while holding the server's lock
 * ({@code synchronized (server) {...}}), as the request handlers do.
 */
public class ApiServer {
    public static class LangRec { public String name_eng, name_local; }

    public static class SignupRec {
        public boolean enabled;
        public Map<String, String> availableLangs, ageRanges;
        public int bioMaxLength;
    }

    public static class CompanyRec {
        public int id;
        public String name, primaryColor, status;
        public Integer logoMediaID, invertedLogoMediaID;
        public Date creation;
    }

    /** type "S" or "VI", lang a code of {@link #languages}, gender "M", "F" or null. */
    public static class UserRec {
        public int id;
        public String firstname, lastname, email, password, type, status, lang, gender, bio, timezone, ageGroup, settings;
        public Integer profilePictureMediaID;
        public CompanyRec company;
        public Date creation;
    }

    public static class UploadRec {
        public int id, ownerId;
        public String contentType;
        public byte[] data;
    }

    /** imageIds holds the main image first; replying, skipped and politeness (rater -> 1..3) are keyed by user id. */
    public static class RequestRec {
        public int id, authorId;
        public Integer recipientId, audioId, timeTaken;
        public List<Integer> imageIds;
        public String textMsg, status = "OK";
        public Date creation = new Date();
        public final Set<Integer> replying = new HashSet<>(), skipped = new HashSet<>();
        public final Map<Integer, Integer> politeness = new HashMap<>();
    }

    public static class ReplyRec {
        public int id, requestId, authorId, pointsDelta = 10, rating;
        public Integer audioId, timeTaken;
        public String textMsg, status = "OK";
        public boolean received;
        public Date creation = new Date();
    }

    public static class SessionRec { public int userId; public String description; }

    /** targetType is "request" or "reply". */
    public static class ReportRec { public int reporterId, targetId; public String targetType, msg; }

    public static class LogRec { public Integer userId; public String version, message; }

    static class Seed {
        SignupRec signup;
        Map<String, LangRec> languages;
        int requestsLimit;
        List<UserRec> users;
    }

    static final class ApiError extends RuntimeException {
        final String id;

        ApiError(String id, String message) {
            super(message);
            this.id = id;
        }

        int status() {
            switch (id) {
                case BAD_REQUEST: return 400;
                case NOT_AUTHENTICATED: case WRONG_CREDENTIALS: return 401;
                case FORBIDDEN: case SIGNUP_DISABLED: return 403;
                case NOT_FOUND: return 404;
                case USER_EXISTS: case ALREADY_REPORTED: return 409;
                case EXCEEDED_LIMIT: return 429;
                default: return 500;
            }
        }
    }

    static final String BAD_REQUEST = "APIErrorBadRequest", NOT_AUTHENTICATED = "APIErrorNotAuthenticated",
            WRONG_CREDENTIALS = "APIErrorWrongCredentials", FORBIDDEN = "APIErrorForbidden",
            SIGNUP_DISABLED = "APIErrorSignupDisabled", NOT_FOUND = "APIErrorNotFound",
            USER_EXISTS = "APIErrorUserAlreadyExists", ALREADY_REPORTED = "APIErrorAbuseAlreadyReported",
            EXCEEDED_LIMIT = "APIErrorExceededRequestsLimit";

    private static final String PREFIX = "/api/v1";
    private static final Set<String> PUBLIC_CALLS = new HashSet<>(Arrays.asList("GET /languages", "GET /signup",
            "POST /auth/login", "POST /auth/signup", "POST /auth/resendActivation", "GET /uploads/#",
            "GET /uploads/#/thumbnail", "POST /app/Android/error", "POST /app/Android/log"));

    public final SignupRec signup;
    public final Map<String, LangRec> languages;
    public int requestsLimit;
    public final Map<Integer, UserRec> users = new LinkedHashMap<>();
    public final Map<Integer, UploadRec> uploads = new LinkedHashMap<>();
    public final Map<Integer, RequestRec> requests = new LinkedHashMap<>();
    public final Map<Integer, ReplyRec> replies = new LinkedHashMap<>();
    /** Session token -> session. */
    public final Map<String, SessionRec> sessions = new HashMap<>();
    /** Activation token -> id of the NEW user it activates. */
    public final Map<String, Integer> activations = new HashMap<>();
    /** User id -> push tokens. */
    public final Map<Integer, Set<String>> pushTokens = new HashMap<>();
    /** Blocking user id -> blocked user ids. */
    public final Map<Integer, Set<Integer>> blocks = new HashMap<>();
    public final List<ReportRec> reports = new ArrayList<>();
    public final List<LogRec> logs = new ArrayList<>(), errors = new ArrayList<>();

    private final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private int nextId = 1;
    private HttpServer server;
    private ExecutorService executor;
    private int port;

    public ApiServer(String seedPath) {
        Seed seed;
        try (Reader reader = new InputStreamReader(new FileInputStream(seedPath), UTF_8)) {
            seed = new Gson().fromJson(reader, Seed.class);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        signup = seed.signup;
        languages = seed.languages;
        requestsLimit = seed.requestsLimit;
        Date now = new Date();
        for (UserRec user : seed.users) {
            user.creation = now;
            if (user.company != null) user.company.creation = now;
            users.put(user.id, user);
            nextId = Math.max(nextId, user.id + 1);
        }
    }

    /** Binds 127.0.0.1 (port 0: any free port) and returns the port. */
    public synchronized int start(int port) {
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        executor = Executors.newFixedThreadPool(4);
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        this.port = server.getAddress().getPort();
        return this.port;
    }

    public synchronized void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public String getBaseURL() {
        return "http://127.0.0.1:" + port + PREFIX;
    }

    public synchronized UserRec userByEmail(String email) {
        for (UserRec user : users.values()) if (email != null && user.email.equalsIgnoreCase(email.trim())) return user;
        return null;
    }

    /** Opens a session for the user and returns its token, as a login does. */
    public synchronized String openSession(int userId, String description) {
        SessionRec session = new SessionRec();
        session.userId = userId;
        session.description = description;
        String token = UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, session);
        return token;
    }

    static void check(boolean ok, String errorID, String message) {
        if (!ok) throw new ApiError(errorID, message);
    }

    // ---- HTTP ----

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String contentType = "application/json; charset=utf-8";
        byte[] out = null;
        try {
            Body body = Body.read(exchange);
            synchronized (this) {
                Object result = route(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                        exchange.getRequestHeaders().getFirst("Authorization"), body);
                if (result == null) {
                    status = 204;
                } else if (result instanceof UploadRec) {
                    contentType = ((UploadRec) result).contentType;
                    out = ((UploadRec) result).data;
                } else {
                    out = gson.toJson(result).getBytes(UTF_8);
                }
            }
        } catch (RuntimeException e) {
            ApiError error = e instanceof ApiError ? (ApiError) e : new ApiError("APIErrorUnknown", String.valueOf(e));
            if (!(e instanceof ApiError)) e.printStackTrace();
            status = error.status();
            out = gson.toJson(map("error", error.id, "message", error.getMessage())).getBytes(UTF_8);
        }
        if (out != null) exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, out == null || out.length == 0 ? -1 : out.length);
        if (out != null && out.length > 0) {
            try (OutputStream stream = exchange.getResponseBody()) {
                stream.write(out);
            }
        }
        exchange.close();
    }

    /**
     * Matches "METHOD /path" with numeric segments replaced by '#' (their values in ids). Returns a
     * JSON-able object, an UploadRec to serve as is, or null for 204.
     */
    private Object route(String method, String path, String authorization, Body in) {
        check(path.startsWith(PREFIX + "/"), NOT_FOUND, "No such call");
        List<Integer> ids = new ArrayList<>();
        StringBuilder key = new StringBuilder(method);
        key.append(' ');
        for (String segment : path.substring(PREFIX.length() + 1).split("/")) {
            if (segment.isEmpty()) continue;
            if (segment.matches("\\d{1,9}")) {
                ids.add(Integer.valueOf(segment));
                segment = "#";
            }
            key.append('/').append(segment);
        }
        String call = key.toString();
        if (call.startsWith("GET /auth/activate/") && call.indexOf('/', 19) < 0) return activate(call.substring(19));

        String token = authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7).trim() : null;
        SessionRec session = token == null ? null : sessions.get(token);
        UserRec me = session == null ? null : users.get(session.userId);
        check(me != null || PUBLIC_CALLS.contains(call), NOT_AUTHENTICATED, "Not signed in");
        int id = ids.isEmpty() ? 0 : ids.get(0);

        switch (call) {
            case "GET /languages": {
                Map<String, Object> platform = new LinkedHashMap<>();
                languages.forEach((code, lang) -> platform.put(code, lang.name_local));
                return map("platform", platform);
            }
            case "GET /signup":
                return map("enabled", signup.enabled, "availableLangs", signup.availableLangs,
                        "ageRanges", signup.ageRanges, "bioMaxLength", signup.bioMaxLength);
            case "POST /auth/login": return login(in);
            case "POST /auth/logout": sessions.remove(token); return map();
            case "POST /auth/signup": return signup(in);
            case "POST /auth/resendActivation": {
                UserRec user = userByEmail(in.required("email"));
                check(user != null, NOT_FOUND, "No account with this email");
                check("NEW".equals(user.status), BAD_REQUEST, "The account is already active");
                sendActivation(user);
                return map();
            }
            case "GET /me": return userJson(me, me);
            case "POST /me/pushToken":
                pushTokens.computeIfAbsent(me.id, k -> new HashSet<>()).add(in.required("token"));
                return map();
            case "DELETE /me/pushToken":
                pushTokens.getOrDefault(me.id, new HashSet<>()).remove(in.required("token"));
                return map();
            case "POST /me/profilePicture": {
                UploadRec upload = store(me, in.part("image_bin"));
                if (me.profilePictureMediaID != null) uploads.remove(me.profilePictureMediaID);
                me.profilePictureMediaID = upload.id;
                return map("profilePictureMediaID", upload.id, "profilePictureURL", mediaURL(upload.id));
            }
            case "DELETE /me/profilePicture":
                if (me.profilePictureMediaID != null) uploads.remove(me.profilePictureMediaID);
                me.profilePictureMediaID = null;
                return map();
            case "PUT /me/details": return updateDetails(me, in);
            case "POST /uploads/image": return map("imageID", store(me, in.part("image_bin")).id);
            case "POST /uploads/audio": return map("audioID", store(me, in.part("audio_bin")).id);
            case "GET /uploads/#": case "GET /uploads/#/thumbnail": return upload(id);
            case "DELETE /uploads/#": {
                check(upload(id).ownerId == me.id, FORBIDDEN, "Not your upload");
                uploads.remove(id);
                if (Objects.equals(me.profilePictureMediaID, id)) me.profilePictureMediaID = null;
                return map();
            }
            case "POST /requests": return createRequest(me, in);
            case "GET /requests/forMe": return requestForMe(me);
            case "GET /requests/byMe":
                return map("requests", requests.values().stream()
                        .filter(r -> r.authorId == me.id)
                        .sorted(Comparator.comparingInt((RequestRec r) -> r.id).reversed())
                        .map(r -> requestJson(r, me, true)).collect(Collectors.toList()));
            case "GET /requests/#": {
                RequestRec request = request(id);
                check(request.authorId == me.id || isSighted(me), FORBIDDEN, "Not your request");
                return requestJson(request, me, true);
            }
            case "DELETE /requests/#": return setStatus(ownRequest(me, id), "CANCELED");
            case "POST /requests/#/reply": return createReply(me, request(id), in);
            case "POST /requests/#/beginReplying": sightedOn(me, id).replying.add(me.id); return map();
            case "POST /requests/#/cantreply": sightedOn(me, id).skipped.add(me.id); return map();
            case "POST /requests/#/solved": case "DELETE /requests/#/solved": {
                RequestRec request = ownRequest(me, id);
                check(!"CANCELED".equals(request.status), BAD_REQUEST, "The request was deleted");
                // Only a solved request opens again; an expired (UNSOLVED) or reported one keeps its status.
                return setStatus(request, method.equals("POST") ? "SOLVED" : "SOLVED".equals(request.status) ? "OK" : request.status);
            }
            case "POST /requests/#/reportAbuse": request(id); return report(me, "request", id, in.field("msg"));
            case "POST /requests/#/rate": {
                RequestRec request = sightedOn(me, id);
                request.politeness.put(me.id, rating(in, 3));
                return map();
            }
            case "GET /replies/byMe":
                return map("replies", replies.values().stream()
                        .filter(r -> r.authorId == me.id)
                        .sorted(Comparator.comparingInt((ReplyRec r) -> r.id).reversed())
                        .map(r -> replyJson(r, me, true)).collect(Collectors.toList()));
            case "GET /replies/#": {
                ReplyRec reply = reply(id);
                check(reply.authorId == me.id || request(reply.requestId).authorId == me.id, FORBIDDEN, "Not your reply");
                return replyJson(reply, me, true);
            }
            case "POST /replies/#/rating": {
                ReplyRec reply = replyToOwnRequest(me, id);
                reply.rating = rating(in, 5);
                reply.pointsDelta = 10 + 2 * reply.rating;
                return map();
            }
            case "POST /replies/#/reportAbuse": reply(id); return report(me, "reply", id, in.field("msg"));
            case "POST /replies/#/received": replyToOwnRequest(me, id).received = true; return map();
            case "DELETE /replies/#": {
                ReplyRec reply = reply(id);
                check(reply.authorId == me.id, FORBIDDEN, "Not your reply");
                reply.status = "CANCELED";
                return map("status", reply.status);
            }
            case "POST /users/#/block":
                check(user(id).id != me.id, BAD_REQUEST, "You cannot block yourself");
                blocks.computeIfAbsent(me.id, k -> new HashSet<>()).add(id);
                return map();
            case "POST /app/Android/error": case "POST /app/Android/log": {
                LogRec log = new LogRec();
                log.userId = me == null ? null : me.id;
                log.version = in.field("version");
                log.message = in.field("message");
                (call.endsWith("error") ? errors : logs).add(log);
                return map();
            }
            default:
                throw new ApiError(NOT_FOUND, "No such call: " + call);
        }
    }

    // ---- Calls ----

    private Object login(Body in) {
        UserRec user = userByEmail(in.field("email"));
        check(user != null && user.password.equals(in.field("password")), WRONG_CREDENTIALS, "Wrong email or password");
        return map("token", openSession(user.id, in.field("description")), "user", userJson(user, user));
    }

    private Object signup(Body in) {
        check(signup.enabled, SIGNUP_DISABLED, "Sign-up is disabled");
        UserRec user = new UserRec();
        user.firstname = in.required("firstname");
        user.lastname = in.required("lastname");
        user.email = in.required("email").trim();
        user.password = in.required("password");
        user.type = in.required("type");
        check(user.type.equals("S") || user.type.equals("VI"), BAD_REQUEST, "type must be S or VI");
        user.lang = in.field("lang") == null ? "en" : in.field("lang");
        check(signup.availableLangs.containsKey(user.lang), BAD_REQUEST, "Unknown lang " + user.lang);
        user.ageGroup = in.field("ageGroup");
        check(user.ageGroup == null || signup.ageRanges.containsKey(user.ageGroup), BAD_REQUEST, "Unknown ageGroup");
        user.bio = checkedBio(in.field("bio"));
        user.settings = in.field("settings");
        check(user.settings == null || isJsonObject(user.settings), BAD_REQUEST, "settings must be a JSON object");
        check(userByEmail(user.email) == null, USER_EXISTS, "An account with this email already exists");
        user.id = nextId++;
        user.status = "NEW";
        user.creation = new Date();
        users.put(user.id, user);
        sendActivation(user);
        return map("user", userJson(user, user));
    }

    private void sendActivation(UserRec user) {
        String token = UUID.randomUUID().toString().replace("-", "");
        activations.put(token, user.id);
        System.out.println("Activation link for " + user.email + ": " + getBaseURL() + "/auth/activate/" + token);
    }

    private Object activate(String token) {
        Integer userId = activations.remove(token);
        check(userId != null && "NEW".equals(users.get(userId).status), NOT_FOUND, "Unknown activation token");
        users.get(userId).status = "OK";
        return map("status", "OK");
    }

    private Object updateDetails(UserRec me, Body in) {
        String gender = in.field("gender"), lang = in.field("lang"), bio = checkedBio(in.field("bio"));
        check(gender == null || gender.equals("M") || gender.equals("F"), BAD_REQUEST, "gender must be M or F");
        check(lang == null || languages.containsKey(lang), BAD_REQUEST, "Unknown lang " + lang);
        if (gender != null) me.gender = gender;
        if (lang != null) me.lang = lang;
        if (bio != null) me.bio = bio;
        return map();
    }

    private String checkedBio(String bio) {
        check(bio == null || bio.length() <= signup.bioMaxLength, BAD_REQUEST, "bio is too long");
        return bio;
    }

    private Object createRequest(UserRec me, Body in) {
        check("VI".equals(me.type), FORBIDDEN, "Only visually impaired users can send requests");
        String list = in.required("imageIDs").trim();
        check(list.startsWith("[") && list.endsWith("]"), BAD_REQUEST, "imageIDs must look like [3,8]");
        List<Integer> imageIds = new ArrayList<>();
        for (String item : list.substring(1, list.length() - 1).split(",")) imageIds.add(ownUpload(me, Body.toInt(item, "imageIDs")));
        Integer audioId = in.integer("audioID");
        if (audioId != null) ownUpload(me, audioId);
        String text = in.field("textMsg");
        check(audioId != null || (text != null && !text.isEmpty()), BAD_REQUEST, "audioID or textMsg is required");
        Integer recipient = in.integer("recipient");
        check(recipient == null || users.containsKey(recipient), BAD_REQUEST, "Unknown recipient");
        long open = requests.values().stream().filter(r -> r.authorId == me.id && "OK".equals(r.status)).count();
        check(open < requestsLimit, EXCEEDED_LIMIT, "Too many open requests");

        RequestRec request = new RequestRec();
        request.id = nextId++;
        request.authorId = me.id;
        request.imageIds = imageIds;
        request.audioId = audioId;
        request.textMsg = text == null ? "" : text;
        request.timeTaken = in.integer("timeTaken");
        request.recipientId = recipient;
        requests.put(request.id, request);
        return requestJson(request, me, true);
    }

    private Object requestForMe(UserRec me) {
        check(isSighted(me), FORBIDDEN, "Only sighted users answer requests");
        for (RequestRec r : requests.values()) {
            if ((r.status.equals("OK") || r.status.equals("UNSOLVED")) && r.authorId != me.id
                    && (r.recipientId == null || r.recipientId == me.id)
                    && !r.skipped.contains(me.id) && !blockedBy(me.id, r.authorId)
                    && replies.values().stream().noneMatch(x -> x.requestId == r.id && x.authorId == me.id)
                    && reports.stream().noneMatch(p -> p.reporterId == me.id && p.targetType.equals("request") && p.targetId == r.id))
                return requestJson(r, me, true);
        }
        return null;
    }

    private Object createReply(UserRec me, RequestRec request, Body in) {
        check(isSighted(me), FORBIDDEN, "Only sighted users reply");
        check(!"CANCELED".equals(request.status), BAD_REQUEST, "The request was deleted");
        Integer audioId = in.integer("audioID");
        if (audioId != null) ownUpload(me, audioId);
        String text = in.field("textMsg");
        check(audioId != null || (text != null && !text.isEmpty()), BAD_REQUEST, "audioID or textMsg is required");
        ReplyRec reply = new ReplyRec();
        reply.id = nextId++;
        reply.requestId = request.id;
        reply.authorId = me.id;
        reply.audioId = audioId;
        reply.textMsg = text == null ? "" : text;
        reply.timeTaken = in.integer("timeTaken");
        replies.put(reply.id, reply);
        return replyJson(reply, me, false);
    }

    private Object report(UserRec me, String targetType, int targetId, String msg) {
        check(reports.stream().noneMatch(p -> p.reporterId == me.id && p.targetType.equals(targetType) && p.targetId == targetId),
                ALREADY_REPORTED, "Already reported");
        ReportRec report = new ReportRec();
        report.reporterId = me.id;
        report.targetType = targetType;
        report.targetId = targetId;
        report.msg = msg;
        reports.add(report);
        return map();
    }

    private Object setStatus(RequestRec request, String status) {
        request.status = status;
        return map("status", status);
    }

    private int rating(Body in, int max) {
        Integer rating = in.integer("rating");
        check(rating != null && rating >= 1 && rating <= max, BAD_REQUEST, "rating must be 1.." + max);
        return rating;
    }

    private UploadRec store(UserRec owner, Body.Part part) {
        UploadRec upload = new UploadRec();
        upload.id = nextId++;
        upload.ownerId = owner.id;
        upload.contentType = part.contentType;
        upload.data = part.data;
        uploads.put(upload.id, upload);
        return upload;
    }

    // ---- Lookups and checks ----

    private UserRec user(int id) {
        UserRec user = users.get(id);
        check(user != null, NOT_FOUND, "No user " + id);
        return user;
    }

    private UploadRec upload(int id) {
        UploadRec upload = uploads.get(id);
        check(upload != null, NOT_FOUND, "No upload " + id);
        return upload;
    }

    private RequestRec request(int id) {
        RequestRec request = requests.get(id);
        check(request != null, NOT_FOUND, "No request " + id);
        return request;
    }

    private ReplyRec reply(int id) {
        ReplyRec reply = replies.get(id);
        check(reply != null, NOT_FOUND, "No reply " + id);
        return reply;
    }

    private int ownUpload(UserRec me, int id) {
        UploadRec upload = uploads.get(id);
        check(upload != null, BAD_REQUEST, "No upload " + id);
        check(upload.ownerId == me.id, FORBIDDEN, "Upload " + id + " is not yours");
        return id;
    }

    private RequestRec ownRequest(UserRec me, int id) {
        RequestRec request = request(id);
        check(request.authorId == me.id, FORBIDDEN, "Not your request");
        return request;
    }

    private RequestRec sightedOn(UserRec me, int id) {
        RequestRec request = request(id);
        check(isSighted(me), FORBIDDEN, "Only sighted users answer requests");
        return request;
    }

    private ReplyRec replyToOwnRequest(UserRec me, int id) {
        ReplyRec reply = reply(id);
        check(request(reply.requestId).authorId == me.id, FORBIDDEN, "Not a reply to your request");
        return reply;
    }

    private static boolean isSighted(UserRec user) {
        return "S".equals(user.type);
    }

    private boolean blockedBy(int blocker, int blocked) {
        return blocks.getOrDefault(blocker, new HashSet<>()).contains(blocked);
    }

    private static boolean isJsonObject(String text) {
        try {
            return JsonParser.parseString(text).isJsonObject();
        } catch (JsonParseException e) {
            return false;
        }
    }

    // ---- JSON ----

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }

    private static String iso(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return date == null ? null : format.format(date);
    }

    private String mediaURL(Integer id) {
        return id == null ? null : getBaseURL() + "/uploads/" + id;
    }

    private List<ReplyRec> liveRepliesTo(RequestRec request) {
        return replies.values().stream().filter(r -> r.requestId == request.id && !"CANCELED".equals(r.status))
                .collect(Collectors.toList());
    }

    private Map<String, Object> userJson(UserRec user, UserRec viewer) {
        List<ReplyRec> written = replies.values().stream()
                .filter(r -> r.authorId == user.id && !"CANCELED".equals(r.status)).collect(Collectors.toList());
        List<ReplyRec> received = replies.values().stream()
                .filter(r -> !"CANCELED".equals(r.status) && requests.get(r.requestId).authorId == user.id)
                .collect(Collectors.toList());
        LangRec lang = languages.getOrDefault(user.lang, new LangRec());
        CompanyRec company = user.company;
        return map("id", user.id, "firstname", user.firstname, "lastname", user.lastname, "type", user.type,
                "lang", map("code", user.lang, "name_eng", lang.name_eng, "name_local", lang.name_local),
                "email", user.email, "gender", user.gender, "creation", iso(user.creation),
                "profilePictureMediaID", user.profilePictureMediaID, "profilePictureURL", mediaURL(user.profilePictureMediaID),
                "bio", user.bio, "status", user.status, "timezone", user.timezone,
                "requestsCount", requests.values().stream().filter(r -> r.authorId == user.id && !"CANCELED".equals(r.status)).count(),
                "unreadReplies", received.stream().filter(r -> !r.received).count(),
                "repliesCount", isSighted(user) ? written.size() : received.size(),
                "blockedByMe", blockedBy(viewer.id, user.id),
                "points", written.stream().mapToInt(r -> r.pointsDelta).sum(),
                "BSBCompany", company == null ? null : map("id", company.id, "name", company.name,
                        "primaryColor", company.primaryColor, "logoURL", mediaURL(company.logoMediaID),
                        "invertedLogoURL", mediaURL(company.invertedLogoMediaID), "creation", iso(company.creation),
                        "status", company.status));
    }

    private Map<String, Object> requestJson(RequestRec request, UserRec viewer, boolean withReplies) {
        List<ReplyRec> live = liveRepliesTo(request);
        List<Integer> more = request.imageIds.subList(1, request.imageIds.size());
        long replying = request.replying.stream().filter(u -> !request.skipped.contains(u)
                && replies.values().stream().noneMatch(r -> r.requestId == request.id && r.authorId == u)).count();
        Map<String, Object> json = map("id", request.id, "imageID", request.imageIds.get(0),
                "imageURL", mediaURL(request.imageIds.get(0)), "imageThumbnailURL", mediaURL(request.imageIds.get(0)) + "/thumbnail",
                "additionalImagesIDs", more, "additionalImagesURLs", more.stream().map(this::mediaURL).collect(Collectors.toList()),
                "audioID", request.audioId, "audioURL", mediaURL(request.audioId), "textMsg", request.textMsg,
                "creation", iso(request.creation), "status", request.status, "author", userJson(users.get(request.authorId), viewer),
                "recipient", request.recipientId == null ? null : userJson(users.get(request.recipientId), viewer),
                "replyFormatRequirements", "Both", "replyingCount", replying, "repliesCount", live.size());
        if (withReplies) json.put("replies", live.stream().map(r -> replyJson(r, viewer, false)).collect(Collectors.toList()));
        return json;
    }

    private Map<String, Object> replyJson(ReplyRec reply, UserRec viewer, boolean withRequest) {
        Map<String, Object> json = map("id", reply.id, "audioID", reply.audioId, "audioURL", mediaURL(reply.audioId),
                "textMsg", reply.textMsg, "creation", iso(reply.creation), "status", reply.status,
                "received", reply.received, "rating", reply.rating, "pointsDelta", reply.pointsDelta,
                "author", userJson(users.get(reply.authorId), viewer));
        if (withRequest) json.put("request", requestJson(requests.get(reply.requestId), viewer, false));
        return json;
    }
}
