/*
 * Stands in for the app's servers, which cannot be had here: the word service (YingyuApi), the
 * phone-account service (PhoneAuthApi), the app-list config, the recommended-apps list, the
 * resource-update query with its package files, and WeChat's two OAuth calls. A JDK HttpServer,
 * state in memory, seeded from seed.json beside this file. It checks no request signatures.
 * Run: java -cp ... com.rentalia.yingyuword.server.YingyuServer [port]  (prints the port).
 */
package com.rentalia.yingyuword.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * Answers every path through handle: query and form fields are merged into one map, route
 * dispatches by path under the server's lock, and each reply is wrapped as status, message and
 * data JSON, or a 404 for an unknown path. All state is built in memory from seed.json when the
 * server is constructed and is lost on stop. The WeChat OAuth paths behave differently from
 * WeChat's own service in the ways noted below.
 */
public class YingyuServer implements HttpHandler {

    public static final String SEED = "stubs/server/com/rentalia/yingyuword/server/seed.json";

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final SecureRandom RANDOM = new SecureRandom();

    /** Paths that answer without a session; every other api/ path needs the kkauth cookie. */
    private static final Set<String> OPEN = new HashSet<>(Arrays.asList(
            "api/auth/loginByThird", "api/yingyuword/word", "api/yingyuword/chinese",
            "api/yingyuword/catelog", "api/yingyuword/catelogWords", "api/yingyuword/getPracticeWord",
            "api/yingyuword/getDailyWord", "api/yingyuword/config", "api/yingyuword/getActivity",
            "api/yingyuword/getDefaultCatelog", "api/config/get.do"));

    static class Word {
        int wordId;
        int unit;
        String word;
        String evo;
        String avo;
        List<Map<String, String>> trans;
        List<Map<String, String>> sentences;
    }

    static class User {
        int kkid;
        String third;
        String nickname;
        String avatar = "";
        int gender;
        String birthday;
        String city = "";
        /** The vocabulary-loop category (getDefaultCatelog) and the study category practice draws from (getMyCatelog). */
        int catelogId;
        int studyCatelogId;
        int balance;
        String wxOpenid;
        String wxNickname;
        /** type → wordId → time marked, oldest first. */
        final Map<Integer, LinkedHashMap<Integer, Long>> marks = new HashMap<>();
        final List<Map<String, Object>> transactions = new ArrayList<>();
        final List<Map<String, Object>> withdrawals = new ArrayList<>();
        int regStatus;
        int regMode;
        long regTime;
        int pendingMode;
        int pendingAmount;
        int periodGain;
        final List<Long> checkins = new ArrayList<>();
        final Set<Integer> dayWords = new HashSet<>();
        String day = "";
        String examDay = "";
    }

    /** A seeded account (seed.json "accounts"): its coin history, from which the balance is summed. */
    static class Account {
        String third;
        String nickname;
        String wxOpenid;
        List<Entry> transactions;
        List<Payout> withdrawals;
    }

    static class Entry {
        int type;
        String remark;
        long createdTime;
        int amount;
    }

    static class Payout {
        float yuan;
        String date;
        String status;
    }

    static class Order {
        String prepayId;
        User user;
        int mode;
        boolean paid;
    }

    private final HttpServer http;
    private final String base;
    private final JsonObject seed;
    private final List<Word> words = new ArrayList<>();
    private final Map<Integer, List<String>> categoryNames = new HashMap<>();
    private final Map<Integer, Set<Integer>> categoryUnits = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();

    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final Map<String, Integer> thirdAccounts = new HashMap<>();
    private final Map<String, Integer> sessions = new HashMap<>();
    private final Map<String, String> phonePasswords = new HashMap<>();
    private final Map<String, String> phoneTokens = new HashMap<>();
    private final Map<String, String> smsCodes = new HashMap<>();
    private final Set<String> wxCodes = new HashSet<>();
    private final Map<String, String> wxTokens = new HashMap<>();
    private final List<Order> orders = new ArrayList<>();
    private int nextKkid = 10001;
    private int nextUpload = 1;
    private String lastSmsCode;
    private String lastUpload;

    public static void main(String[] args) throws IOException {
        YingyuServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(server.port());
    }

    /** Starts on the loopback address; port 0 picks a free one. */
    public static YingyuServer start(int port) throws IOException {
        return new YingyuServer(port);
    }

    private YingyuServer(int port) throws IOException {
        try (Reader in = Files.newBufferedReader(Paths.get(SEED), StandardCharsets.UTF_8)) {
            seed = GSON.fromJson(in, JsonObject.class);
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        base = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        Collections.addAll(words, GSON.fromJson(seed.get("words"), Word[].class));
        for (Word w : words) {
            files.put("audio/" + w.wordId + "-uk.wav", wav(300 + w.word.hashCode() % 200, 400));
            files.put("audio/" + w.wordId + "-us.wav", wav(500 + w.word.hashCode() % 200, 400));
        }
        for (JsonElement g : seed.getAsJsonArray("grades")) {
            String grade = g.getAsJsonObject().get("gradeName").getAsString();
            for (JsonElement b : g.getAsJsonObject().getAsJsonArray("studyBooks")) {
                JsonObject book = b.getAsJsonObject();
                Set<Integer> bookUnits = new HashSet<>();
                for (JsonElement u : book.getAsJsonArray("studyUnits")) {
                    int unit = u.getAsJsonObject().get("id").getAsInt();
                    bookUnits.add(unit);
                    categoryUnits.put(unit, Collections.singleton(unit));
                    categoryNames.put(unit, Arrays.asList(grade, book.get("name").getAsString(),
                            u.getAsJsonObject().get("name").getAsString()));
                }
                categoryUnits.put(book.get("id").getAsInt(), bookUnits);
                categoryNames.put(book.get("id").getAsInt(), Arrays.asList(grade, book.get("name").getAsString()));
            }
        }
        JsonObject praise = seed.getAsJsonObject("praise");
        for (int i = 0; i < praise.getAsJsonArray("config").size(); i++) {
            JsonObject item = praise.getAsJsonArray("config").get(i).getAsJsonObject();
            files.put("praise/" + i + ".wav", wav(item.get("answer").getAsInt() == 1 ? 880 : 220, 600));
            item.addProperty("audio", base + "files/praise/" + i + ".wav");
        }
        int n = 0;
        for (JsonElement a : seed.getAsJsonArray("apps")) {
            files.put("icon/app" + n + ".png", png(0x3080c0 + n * 0x402000));
            a.getAsJsonObject().addProperty("iconUrl", base + "files/icon/app" + n++ + ".png");
        }
        for (JsonElement p : seed.getAsJsonArray("packages")) {
            JsonObject pkg = p.getAsJsonObject();
            StringBuilder list = new StringBuilder();
            ByteArrayOutputStream zip = new ByteArrayOutputStream();
            try (ZipOutputStream out = new ZipOutputStream(zip)) {
                for (Word w : words) {
                    list.append(w.word).append('\t').append(w.trans.get(0).get("cn")).append('\n');
                    if (pkg.has("content")) { // an audio package: each word's UK recording
                        out.putNextEntry(new ZipEntry(w.word + ".wav"));
                        out.write(files.get("audio/" + w.wordId + "-uk.wav"));
                    }
                }
                if (!pkg.has("content")) {
                    out.putNextEntry(new ZipEntry(pkg.get("resName").getAsString() + ".txt"));
                    out.write(list.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            files.put("pkg/" + pkg.get("resName").getAsString() + "-" + pkg.get("versionCode").getAsInt() + ".zip", zip.toByteArray());
        }
        for (Account a : GSON.fromJson(seed.get("accounts"), Account[].class)) {
            User user = new User();
            user.kkid = nextKkid++;
            user.third = a.third;
            user.nickname = a.nickname;
            user.wxOpenid = a.wxOpenid;
            user.wxNickname = wxNickname(a.wxOpenid);
            for (Entry e : a.transactions) {
                user.balance += e.type == 1 ? e.amount : -e.amount;
                user.transactions.add(obj("type", e.type, "remark", e.remark, "createdTime", e.createdTime, "amount", e.amount));
            }
            for (Payout w : a.withdrawals) {
                user.withdrawals.add(obj("nickname", user.wxNickname, "openid", user.wxOpenid, "yuan", w.yuan,
                        "date", w.date, "status", w.status));
            }
            users.put(user.kkid, user);
            thirdAccounts.put(user.third, user.kkid);
        }
        http.createContext("/", this);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The value for the yingyuword.server property, e.g. http://127.0.0.1:8999/ */
    public String baseUrl() {
        return base;
    }

    public void stop() {
        http.stop(0);
    }

    /** The code auth.do sent last (SMS is a device: the server prints it and keeps it here). */
    public synchronized String lastSmsCode() {
        return lastSmsCode;
    }

    /** The URL of the file uploadAvatar stored last (an avatar or a share poster), or null. */
    public synchronized String lastUpload() {
        return lastUpload;
    }

    /** Sets a value config/get.do answers, e.g. ("yingyuword/open_app_list", 0), as its admin would. */
    public synchronized void setConfig(String appKey, int value) {
        seed.getAsJsonObject("config").addProperty(appKey, value);
    }

    /**
     * Marks the newest unpaid word-bet order paid, as WeChat Pay's notice would; only a test calls
     * this. Returns false when no order waits.
     */
    public synchronized boolean markPaymentMade() {
        for (int i = orders.size() - 1; i >= 0; i--) {
            Order order = orders.get(i);
            if (!order.paid) {
                order.paid = true;
                order.user.regStatus = 1;
                order.user.regMode = order.mode;
                order.user.regTime = System.currentTimeMillis();
                return true;
            }
        }
        return false;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().substring(1);
            byte[] body = readAll(ex.getRequestBody());
            if (path.startsWith("files/")) {
                serveFile(ex, path.substring(6));
                return;
            }
            Map<String, String> p = new HashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), p);
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                parseForm(new String(body, StandardCharsets.UTF_8), p);
            }
            Object out;
            try {
                synchronized (this) {
                    out = route(ex, path, p, body);
                }
            } catch (NumberFormatException e) {
                out = fail(400, "参数错误");
            }
            if (out == null) {
                send(ex, 404, "text/plain", ("no such path: " + path).getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 200, "application/json; charset=utf-8", GSON.toJson(out).getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private Object route(HttpExchange ex, String path, Map<String, String> p, byte[] body) {
        User me = currentUser(ex);
        if (me == null && path.startsWith("api/") && !OPEN.contains(path)) {
            return fail(401, "请先登录");
        }
        switch (path) {
            // ---- accounts (YingyuApi) ----
            case "api/auth/loginByThird":
                return loginByThird(ex, p);
            case "api/auth/userinfo":
                return ok(obj("kkid", me.kkid, "nickname", me.nickname, "avatar", me.avatar,
                        "gender", me.gender, "birthday", me.birthday));
            case "api/auth/updateUserinfo":
                return updateUserinfo(me, p);
            case "api/auth/uploadAvatar":
                return uploadAvatar(ex, me, body);
            case "api/auth/cancel":
                users.remove(me.kkid);
                thirdAccounts.remove(me.third);
                sessions.values().removeAll(Collections.singleton(me.kkid));
                return ok(null);
            // ---- words ----
            case "api/yingyuword/getPracticeWord": {
                List<Word> left = new ArrayList<>();
                for (Word w : me == null ? words : wordsIn(me.studyCatelogId)) {
                    if (me == null || !marks(me, 2).containsKey(w.wordId)) {
                        left.add(w);
                    }
                }
                Collections.shuffle(left, RANDOM);
                return ok(wordList(left.subList(0, Math.min(10, left.size())), null));
            }
            case "api/yingyuword/getDailyWord":
                return ok(wordJson(words.get((int) (System.currentTimeMillis() / 86400000L % words.size())), null));
            case "api/yingyuword/word":
                return englishWord(p.get("k"));
            case "api/yingyuword/chinese":
                return chineseWord(p.get("k"));
            case "api/yingyuword/addMark": {
                Word w = word(num(p, "wordId"));
                int type = num(p, "type");
                if (w == null || type < 1 || type > 4) {
                    return fail(404, "单词或类型不存在");
                }
                marks(me, type).remove(w.wordId);
                marks(me, type).put(w.wordId, System.currentTimeMillis());
                return ok(null);
            }
            case "api/yingyuword/getMarkStatus":
                return ok(obj("status", marks(me, num(p, "type")).containsKey(num(p, "wordId")) ? 1 : 0));
            case "api/yingyuword/getMark": {
                List<Word> list = new ArrayList<>();
                LinkedHashMap<Integer, Long> marked = marks(me, num(p, "type"));
                for (Integer id : marked.keySet()) {
                    list.add(0, word(id));
                }
                return ok(obj("total", list.size(), "words",
                        wordList(page(list, num(p, "page"), num(p, "pagesize")), marked)));
            }
            case "api/yingyuword/delMark": {
                int[] ids;
                try {
                    ids = GSON.fromJson(p.get("wordIds"), int[].class);
                } catch (RuntimeException e) {
                    ids = null;
                }
                if (ids == null) {
                    return fail(400, "wordIds 应为 JSON 数组");
                }
                for (int id : ids) {
                    marks(me, num(p, "type")).remove(id);
                }
                return ok(null);
            }
            // ---- catalogue ----
            case "api/yingyuword/catelog":
                return ok(seed.get("grades"));
            case "api/yingyuword/catelogWords": {
                int id = p.containsKey("catelogId") ? num(p, "catelogId") : me == null ? 0 : me.catelogId;
                if (id != 0 && !categoryUnits.containsKey(id)) {
                    return fail(404, "分类不存在");
                }
                return ok(wordList(page(wordsIn(id), num(p, "page"), num(p, "pagesize")), null));
            }
            case "api/yingyuword/getDefaultCatelog": {
                int id = me == null ? 0 : me.catelogId;
                return ok(obj("catelogId", id, "wordCount", wordsIn(id).size(), "categoryNames", categoryNames.get(id)));
            }
            case "api/yingyuword/getMyCatelog":
                return ok(obj("catelogId", me.studyCatelogId, "categoryNames", categoryNames.get(me.studyCatelogId)));
            case "api/yingyuword/setDefaultCatelog":
            case "api/yingyuword/selectCatelog": {
                int id = num(p, "catelogId");
                if (!categoryUnits.containsKey(id)) {
                    return fail(404, "分类不存在");
                }
                if (path.endsWith("selectCatelog")) {
                    me.studyCatelogId = id;
                } else {
                    me.catelogId = id;
                }
                return ok(null);
            }
            case "api/yingyuword/config":
                return ok(seed.get("praise"));
            // ---- word bet ----
            case "api/yingyuword/getActivity":
                return activity(me);
            case "api/yingyuword/regActivity":
                return regActivity(me, num(p, "activityId"), num(p, "mode"));
            case "api/yingyuword/payActivity":
                return payActivity(me, num(p, "activityId"), num(p, "amount"), p.get("paytype"));
            case "api/yingyuword/reportStudyWord":
                return reportStudyWord(me, num(p, "id"));
            case "api/yingyuword/reportExamineResult":
                return reportExamineResult(me, num(p, "correct"), num(p, "error"));
            case "api/yingyuword/getCheckinList": {
                if (num(p, "activityId") != activityInfo().get("activityId").getAsInt()) {
                    return fail(404, "活动不存在");
                }
                List<Object> list = new ArrayList<>();
                for (Long time : me.checkins) {
                    list.add(obj("createdTime", time));
                }
                return ok(obj("checkins", list));
            }
            case "api/yingyuword/getActivityRanking": {
                List<User> ranked = ranking();
                List<Object> rows = new ArrayList<>();
                for (User u : page(ranked, num(p, "page"), num(p, "pagesize"))) {
                    rows.add(obj("nickname", u.nickname, "city", u.city, "amount", u.periodGain, "avatar", u.avatar));
                }
                return ok(obj("rankings", rows));
            }
            // ---- coins ----
            case "api/yingyuword/getBalance":
                return ok(obj("blance", me.balance));
            case "api/yingyuword/getTransaction": {
                List<Map<String, Object>> list = new ArrayList<>();
                for (Map<String, Object> t : me.transactions) {
                    if (t.get("type").equals(num(p, "type"))) {
                        list.add(0, t);
                    }
                }
                return ok(obj("transactions", page(list, num(p, "page"), num(p, "pagesize"))));
            }
            case "api/yingyuword/withdraw":
                return withdraw(me, num(p, "fee"));
            case "api/yingyuword/withdrawHistory": {
                List<Map<String, Object>> list = new ArrayList<>(me.withdrawals);
                Collections.reverse(list);
                return ok(obj("historys", list));
            }
            case "api/yingyuword/getWeixinOpenid":
                return me.wxOpenid == null ? fail(404, "未绑定微信")
                        : ok(obj("openid", me.wxOpenid, "nickname", me.wxNickname));
            case "api/yingyuword/bindWeixinOpenid": {
                String openid = p.get("openid");
                if (openid == null || !openid.equals(wxTokens.get(p.get("accessToken")))) {
                    return fail(403, "微信授权无效");
                }
                for (User u : users.values()) {
                    if (u != me && openid.equals(u.wxOpenid)) {
                        return fail(409, "该微信已绑定其他账号");
                    }
                }
                me.wxOpenid = openid;
                me.wxNickname = wxNickname(openid);
                return ok(obj("openid", me.wxOpenid, "nickname", me.wxNickname));
            }
            // ---- phone accounts (PhoneAuthApi) ----
            case "oauth/auth.do":
            case "oauth/auth_phone.do":
            case "oauth/reg_phone.do":
            case "oauth/alter_passwd.do":
            case "oauth/login_phone.do":
                return phone(path.substring(6, path.length() - 3), p);
            // ---- plain GETs ----
            case "api/config/get.do": {
                JsonElement value = seed.getAsJsonObject("config").get(p.get("app") + "/" + p.get("key"));
                return value == null ? fail(404, "no such config") : ok(obj("key", value));
            }
            case "appRecommend/list.do": {
                List<JsonElement> apps = new ArrayList<>();
                seed.getAsJsonArray("apps").forEach(apps::add);
                int from = Math.min(num(p, "startIndex"), apps.size());
                return ok(apps.subList(from, Math.min(apps.size(), from + num(p, "limit"))));
            }
            case "client/query.do":
                return updateQuery(p);
            // WeChat's endpoint also requires appid, secret and grant_type; this one reads only
            // code. A code works once, as on WeChat. The openid, however, is taken from the code's
            // SHA-1, so each fresh code yields a different openid. WeChat gives the same openid to
            // the same person for the same app.
            case "sns/oauth2/access_token": {
                String code = p.get("code");
                if (code == null || code.isEmpty() || !wxCodes.add(code)) {
                    return obj("errcode", 40029, "errmsg", "invalid code");
                }
                String openid = "o" + hex("SHA-1", code.getBytes(StandardCharsets.UTF_8)).substring(0, 27);
                String token = randomHex(16);
                // The reply below promises expires_in 7200, but a token stays in wxTokens until
                // the server stops. WeChat access tokens expire after that many seconds.
                wxTokens.put(token, openid);
                return obj("access_token", token, "expires_in", 7200, "refresh_token", randomHex(16),
                        "openid", openid, "scope", "snsapi_userinfo");
            }
            case "sns/userinfo": {
                String openid = p.get("openid");
                if (openid == null || !openid.equals(wxTokens.get(p.get("access_token")))) {
                    return obj("errcode", 40001, "errmsg", "invalid credential");
                }
                files.put("icon/" + openid + ".png", png(openid.hashCode() & 0xffffff));
                // WeChat's sns/userinfo also returns province, city, country and privilege. Here
                // sex is always 1, and the nickname is made from the openid's last four
                // characters.
                return obj("openid", openid, "nickname", wxNickname(openid), "sex", 1,
                        "headimgurl", base + "files/icon/" + openid + ".png");
            }
            default:
                return null;
        }
    }

    private Object loginByThird(HttpExchange ex, Map<String, String> p) {
        String type = p.get("thirdType");
        String id = p.get("thirdUserId");
        String token = p.get("accessToken");
        if ("kk".equals(type)) {
            id = phoneTokens.get(token);
        } else if ("weixin".equals(type)) {
            id = id != null && id.equals(wxTokens.get(token)) ? id : null;
        } else if (!("qq".equals(type) || "sina".equals(type)) || token == null || token.isEmpty()) {
            id = null;
        }
        if (id == null || id.isEmpty()) {
            return fail(403, "登录授权无效");
        }
        Integer kkid = thirdAccounts.get(type + ":" + id);
        User user = kkid == null ? null : users.get(kkid);
        if (user == null) {
            user = new User();
            user.kkid = nextKkid++;
            user.third = type + ":" + id;
            user.nickname = "kk".equals(type) ? id.substring(0, 3) + "****" + id.substring(7)
                    : "weixin".equals(type) ? wxNickname(id) : "用户" + user.kkid;
            users.put(user.kkid, user);
            thirdAccounts.put(user.third, user.kkid);
        }
        String session = randomHex(16);
        sessions.put(session, user.kkid);
        ex.getResponseHeaders().add("Set-Cookie", "kkauth=" + session + "; Path=/");
        return ok(obj("token", session));
    }

    private Object updateUserinfo(User me, Map<String, String> p) {
        if (p.containsKey("gender")) {
            int gender = num(p, "gender");
            if (gender != 1 && gender != 2) {
                return fail(400, "性别只能是 1 或 2");
            }
            me.gender = gender;
        } else if (p.containsKey("birthday")) {
            me.birthday = String.valueOf(Long.parseLong(p.get("birthday")));
        } else if (p.get("nickname") != null && !p.get("nickname").trim().isEmpty()) {
            me.nickname = p.get("nickname").trim();
        } else if (p.get("avatar") != null && !p.get("avatar").isEmpty()) {
            me.avatar = p.get("avatar");
        } else {
            return fail(400, "没有要修改的资料");
        }
        return ok(null);
    }

    /** Takes the multipart part named "avatar", stores it and answers the URL it is served at. */
    private Object uploadAvatar(HttpExchange ex, User me, byte[] body) {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        int at = type == null ? -1 : type.indexOf("boundary=");
        if (at >= 0) {
            String text = new String(body, StandardCharsets.ISO_8859_1);
            String boundary = "--" + type.substring(at + 9).replace("\"", "");
            for (String part : text.split(Pattern.quote(boundary))) {
                int headEnd = part.indexOf("\r\n\r\n");
                if (headEnd < 0 || !part.substring(0, headEnd).contains("name=\"avatar\"")) {
                    continue;
                }
                String data = part.substring(headEnd + 4, part.length() - 2);
                String name = "avatar/" + me.kkid + "-" + nextUpload++ + (data.startsWith("\u0089PNG") ? ".png" : ".jpg");
                files.put(name, data.getBytes(StandardCharsets.ISO_8859_1));
                lastUpload = base + "files/" + name;
                return ok(obj("avatar", lastUpload));
            }
        }
        return fail(400, "没有收到头像文件");
    }

    private Object englishWord(String k) {
        for (Word w : words) {
            if (w.word.equalsIgnoreCase(k == null ? "" : k.trim())) {
                List<Object> ext = new ArrayList<>();
                StringBuilder simple = new StringBuilder();
                for (Map<String, String> t : w.trans) {
                    List<String> samples = new ArrayList<>();
                    if (ext.isEmpty()) {
                        for (Map<String, String> s : w.sentences) {
                            samples.add(s.get("content") + "|" + s.get("cn"));
                        }
                    }
                    ext.add(obj("p", t.get("pos") + ".", "is", Collections.singletonList(obj("i", t.get("cn"), "s", samples))));
                    simple.append(simple.length() > 0 ? "\n" : "").append(t.get("pos")).append(".\t").append(t.get("cn"));
                }
                return ok(obj("word", w.word, "evo", w.evo, "avo", w.avo, "evoAudio", audio(w, "uk"),
                        "avoAudio", audio(w, "us"), "sampleExt", simple.toString(), "ext", GSON.toJson(ext)));
            }
        }
        return fail(404, "没有找到这个单词");
    }

    private Object chineseWord(String k) {
        Map<String, List<String>> found = new LinkedHashMap<>();
        for (Word w : words) {
            for (Map<String, String> t : w.trans) {
                if (k != null && !k.trim().isEmpty() && t.get("cn").contains(k.trim())) {
                    found.computeIfAbsent(t.get("cn"), c -> new ArrayList<>()).add(w.word);
                }
            }
        }
        if (found.isEmpty()) {
            return fail(404, "没有找到对应的单词");
        }
        List<Object> list = new ArrayList<>();
        for (Map.Entry<String, List<String>> e : found.entrySet()) {
            list.add(obj("cn", e.getKey(), "words", e.getValue()));
        }
        return ok(list);
    }

    private JsonObject activityInfo() {
        return seed.getAsJsonObject("activity");
    }

    private Object activity(User me) {
        JsonObject a = activityInfo();
        List<Object> notes = new ArrayList<>();
        for (JsonElement n : a.getAsJsonArray("notes")) {
            JsonObject note = n.getAsJsonObject();
            notes.add(obj("title", note.get("title"), "detail", note.get("detail"), "mode", note.get("mode")));
        }
        boolean checkedIn = me != null && !me.checkins.isEmpty() && day(me.checkins.get(me.checkins.size() - 1)).equals(today());
        return ok(obj("activityId", a.get("activityId"), "flag", a.get("flag"),
                "regStatus", me == null ? 0 : me.regStatus, "regMode", me == null ? 0 : me.regMode,
                "checkinStatus", checkedIn ? 1 : 0, "regTime", me == null ? 0 : me.regTime, "notes", notes));
    }

    private Object regActivity(User me, int activityId, int mode) {
        JsonObject a = activityInfo();
        if (activityId != a.get("activityId").getAsInt() || a.get("flag").getAsInt() != 1) {
            return fail(404, "活动不存在或已结束");
        }
        if (me.regStatus == 1) {
            return fail(409, "你已报名本期活动");
        }
        for (JsonElement n : a.getAsJsonArray("notes")) {
            if (n.getAsJsonObject().get("mode").getAsInt() == mode) {
                me.pendingMode = mode;
                me.pendingAmount = n.getAsJsonObject().get("amount").getAsInt();
                return ok(me.pendingAmount);
            }
        }
        return fail(400, "没有这种报名方式");
    }

    /** Opens an order for the registration; it stays unpaid until markPaymentMade. */
    private Object payActivity(User me, int activityId, int amount, String payType) {
        if (me.pendingAmount == 0 || activityId != activityInfo().get("activityId").getAsInt()) {
            return fail(404, "请先报名");
        }
        if (amount != me.pendingAmount || !"weixin".equals(payType)) {
            return fail(400, "金额或支付方式不对");
        }
        Order order = new Order();
        order.prepayId = "wx" + randomHex(14);
        order.user = me;
        order.mode = me.pendingMode;
        orders.add(order);
        String nonce = randomHex(16);
        String time = String.valueOf(System.currentTimeMillis() / 1000);
        String sign = hex("MD5", ("noncestr=" + nonce + "&package=Sign=WXPay&prepayid=" + order.prepayId
                + "&timestamp=" + time).getBytes(StandardCharsets.UTF_8)).toUpperCase();
        return ok(obj("prepayId", order.prepayId, "nonceStr", nonce, "timeStamp", time, "paySign", sign));
    }

    /** Check-in mode: the day's distinct studied words count up to checkinWords, then one check-in. */
    private Object reportStudyWord(User me, int wordId) {
        JsonObject a = activityInfo();
        if (me.regStatus != 1 || me.regMode != 1) {
            return fail(403, "你没有参加打卡活动");
        }
        if (word(wordId) == null) {
            return fail(404, "单词不存在");
        }
        if (!me.day.equals(today())) {
            me.day = today();
            me.dayWords.clear();
        }
        me.dayWords.add(wordId);
        boolean checkedIn = !me.checkins.isEmpty() && day(me.checkins.get(me.checkins.size() - 1)).equals(today());
        int need = a.get("checkinWords").getAsInt() - me.dayWords.size();
        if (checkedIn) {
            return ok(obj("gain", 0, "remainTips", "今日已完成打卡"));
        }
        if (need > 0) {
            return ok(obj("gain", 0, "remainTips", "再学习" + need + "个单词即可完成今日打卡"));
        }
        int gain = a.get("checkinGain").getAsInt();
        me.checkins.add(System.currentTimeMillis());
        credit(me, gain, "打卡奖励");
        return ok(obj("gain", gain, "remainTips", "打卡成功，获得" + gain + "J币"));
    }

    /** Exam mode: rate from the counts; a pass gains examGain once a day and counts as the check-in. */
    private Object reportExamineResult(User me, int correct, int error) {
        JsonObject a = activityInfo();
        if (me.regStatus != 1 || me.regMode != 2) {
            return fail(403, "你没有参加考试活动");
        }
        if (correct < 0 || error < 0 || correct + error == 0) {
            return fail(400, "没有答题记录");
        }
        float rate = correct * 100f / (correct + error);
        boolean pass = rate >= a.get("passRate").getAsFloat();
        int gain = 0;
        if (pass && !me.examDay.equals(today())) {
            me.examDay = today();
            gain = a.get("examGain").getAsInt();
            me.checkins.add(System.currentTimeMillis());
            credit(me, gain, "考试奖励");
        }
        return ok(obj("pass", pass ? 1 : 0, "correctRate", rate, "gain", gain, "periodGain", me.periodGain,
                "periodRank", ranking().indexOf(me) + 1,
                "tips", pass ? "恭喜你通过今天的考试" : "正确率未达到" + a.get("passRate").getAsInt() + "%，明天再来",
                "remainTips", "本期累计获得" + me.periodGain + "J币"));
    }

    private Object withdraw(User me, int fee) {
        if (me.wxOpenid == null) {
            return fail(403, "请先绑定微信");
        }
        int coins = fee / 10; // fee is in fen; 10 coins make one yuan
        if (fee <= 0 || fee % 10 != 0) {
            return fail(400, "提现金额不对");
        }
        if (coins > me.balance) {
            return fail(402, "余额不足");
        }
        me.balance -= coins;
        me.transactions.add(obj("type", 2, "remark", "提现", "createdTime", System.currentTimeMillis(), "amount", coins));
        me.withdrawals.add(obj("nickname", me.wxNickname, "openid", me.wxOpenid, "yuan", fee / 100f,
                "date", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()), "status", "处理中"));
        return ok(obj("blance", me.balance));
    }

    private Object updateQuery(Map<String, String> p) {
        for (JsonElement e : seed.getAsJsonArray("packages")) {
            JsonObject pkg = e.getAsJsonObject();
            if (!pkg.get("resName").getAsString().equals(p.get("resource"))) {
                continue;
            }
            if (num(p, "versionCode") >= pkg.get("versionCode").getAsInt()) {
                return fail(304, "已是最新版本");
            }
            String file = "pkg/" + pkg.get("resName").getAsString() + "-" + pkg.get("versionCode").getAsInt() + ".zip";
            byte[] zip = files.get(file);
            // What the catalogue states wins (a damaged package's md5 is not its file's).
            Map<String, Object> data = obj("downloadUrl", base + "files/" + file, "size", zip.length, "md5", hex("MD5", zip),
                    "patchUrl", "", "patchMd5", "");
            for (Map.Entry<String, JsonElement> field : pkg.entrySet()) {
                data.put(field.getKey(), field.getValue());
            }
            return ok(data);
        }
        return fail(404, "没有这个资源");
    }

    private Object phone(String op, Map<String, String> p) {
        String phone = p.get("phone") == null ? "" : p.get("phone");
        if (!phone.matches("1\\d{10}")) {
            return fail(-400, "手机号格式不正确");
        }
        boolean registered = phonePasswords.containsKey(phone);
        if (op.equals("auth")) {
            if ("0".equals(p.get("type")) && registered) {
                return fail(-802, "该手机号已注册");
            }
            if ("1".equals(p.get("type")) && !registered) {
                return fail(-404, "该手机号未注册");
            }
            lastSmsCode = String.format("%05d", RANDOM.nextInt(100000));
            smsCodes.put(phone, lastSmsCode);
            System.out.println("SMS to " + phone + ": " + lastSmsCode);
            return ok("true");
        }
        if (op.equals("auth_phone")) {
            if (!smsCodes.containsKey(phone)) {
                return fail(-601, "请先获取验证码");
            }
            return smsCodes.get(phone).equals(p.get("auth")) ? ok("true") : fail(-600, "验证码错误");
        }
        if (op.equals("login_phone")) {
            if (!registered) {
                return fail(-404, "该手机号未注册");
            }
            return phonePasswords.get(phone).equals(p.get("passwd")) ? ok(phoneToken(phone)) : fail(-401, "密码错误");
        }
        // reg_phone and alter_passwd: the code from auth.do, then the new password
        if (op.equals("reg_phone") && registered) {
            return fail(-801, "该手机号已注册");
        }
        if (op.equals("alter_passwd") && !registered) {
            return fail(-404, "该手机号未注册");
        }
        if (p.get("auth") == null || !p.get("auth").equals(smsCodes.get(phone))) {
            return fail(-401, "验证码错误");
        }
        if (p.get("passwd") == null || p.get("passwd").length() < 6) {
            return fail(-400, "密码至少6位");
        }
        smsCodes.remove(phone);
        phonePasswords.put(phone, p.get("passwd"));
        return ok(phoneToken(phone));
    }

    private String phoneToken(String phone) {
        String token = randomHex(16);
        phoneTokens.put(token, phone);
        return token;
    }

    // ---- helpers ----

    private User currentUser(HttpExchange ex) {
        String cookie = ex.getRequestHeaders().getFirst("Cookie");
        if (cookie != null) {
            for (String part : cookie.split(";")) {
                if (part.trim().startsWith("kkauth=")) {
                    Integer kkid = sessions.get(part.trim().substring(7));
                    return kkid == null ? null : users.get(kkid);
                }
            }
        }
        return null;
    }

    private LinkedHashMap<Integer, Long> marks(User me, int type) {
        return me.marks.computeIfAbsent(type, t -> new LinkedHashMap<>());
    }

    private void credit(User me, int gain, String remark) {
        me.balance += gain;
        me.periodGain += gain;
        me.transactions.add(obj("type", 1, "remark", remark, "createdTime", System.currentTimeMillis(), "amount", gain));
    }

    private List<User> ranking() {
        List<User> list = new ArrayList<>();
        for (User u : users.values()) {
            if (u.regStatus == 1) {
                list.add(u);
            }
        }
        list.sort((x, y) -> x.periodGain != y.periodGain ? y.periodGain - x.periodGain : Long.compare(x.regTime, y.regTime));
        return list;
    }

    private Word word(int id) {
        for (Word w : words) {
            if (w.wordId == id) {
                return w;
            }
        }
        return null;
    }

    private List<Word> wordsIn(int category) {
        List<Word> list = new ArrayList<>();
        for (Word w : words) {
            if (category == 0 || categoryUnits.get(category).contains(w.unit)) {
                list.add(w);
            }
        }
        return list;
    }

    private String audio(Word w, String accent) {
        return base + "files/audio/" + w.wordId + "-" + accent + ".wav";
    }

    private Map<String, Object> wordJson(Word w, Long time) {
        return obj("wordId", w.wordId, "word", w.word, "evo", w.evo, "avo", w.avo, "evoAudio", audio(w, "uk"),
                "avoAudio", audio(w, "us"), "trans", w.trans, "sentences", w.sentences, "time", time);
    }

    private List<Object> wordList(List<Word> list, Map<Integer, Long> times) {
        List<Object> out = new ArrayList<>();
        for (Word w : list) {
            out.add(wordJson(w, times == null ? null : times.get(w.wordId)));
        }
        return out;
    }

    private static <T> List<T> page(List<T> list, int page, int size) {
        int from = Math.max(0, (page - 1) * size);
        return from >= list.size() || size <= 0 ? new ArrayList<T>() : list.subList(from, Math.min(list.size(), from + size));
    }

    private static String wxNickname(String openid) {
        return "微信用户" + openid.substring(openid.length() - 4);
    }

    private static String today() {
        return day(System.currentTimeMillis());
    }

    private static String day(long time) {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date(time));
    }

    private static int num(Map<String, String> p, String key) {
        return Integer.parseInt(p.get(key) == null ? "" : p.get(key).trim());
    }

    private static Map<String, Object> ok(Object data) {
        return obj("status", 200, "message", "ok", "data", data);
    }

    private static Map<String, Object> fail(int status, String message) {
        return obj("status", status, "message", message);
    }

    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            map.put((String) kv[i], kv[i + 1]);
        }
        return map;
    }

    private static void parseForm(String form, Map<String, String> into) {
        if (form == null || form.isEmpty()) {
            return;
        }
        try {
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    into.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Files with an ETag (their SHA-1, as DownloadTask2 checks) and Range ("bytes=N-" or "N-M"). */
    private void serveFile(HttpExchange ex, String name) throws IOException {
        byte[] data;
        synchronized (this) {
            data = files.get(name);
        }
        if (data == null) {
            send(ex, 404, "text/plain", ("no such file: " + name).getBytes(StandardCharsets.UTF_8));
            return;
        }
        ex.getResponseHeaders().add("ETag", "\"" + hex("SHA-1", data) + "\"");
        ex.getResponseHeaders().add("Accept-Ranges", "bytes");
        String type = name.endsWith(".wav") ? "audio/wav" : name.endsWith(".png") ? "image/png"
                : name.endsWith(".jpg") ? "image/jpeg" : "application/zip";
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range == null || !range.startsWith("bytes=")) {
            send(ex, 200, type, data);
            return;
        }
        String[] span = range.substring(6).split("-", -1);
        int from = Integer.parseInt(span[0]);
        int to = span[1].isEmpty() ? data.length - 1 : Math.min(data.length - 1, Integer.parseInt(span[1]));
        if (from >= data.length || from > to) {
            ex.getResponseHeaders().add("Content-Range", "bytes */" + data.length);
            send(ex, 416, "text/plain", new byte[0]);
            return;
        }
        ex.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
        send(ex, 206, type, Arrays.copyOfRange(data, from, to + 1));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) != -1; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** A short fading tone, 8 kHz 8-bit mono. */
    private static byte[] wav(int hz, int ms) {
        int n = 8 * ms;
        ByteBuffer b = ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + n).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000)
                .putShort((short) 1).putShort((short) 8).put("data".getBytes(StandardCharsets.US_ASCII)).putInt(n);
        for (int i = 0; i < n; i++) {
            b.put((byte) (128 + 60 * Math.sin(2 * Math.PI * hz * i / 8000) * (n - i) / n));
        }
        return b.array();
    }

    /** A 48×48 square of one colour. */
    private static byte[] png(int rgb) {
        BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 48 * 48; i++) {
            image.setRGB(i % 48, i / 48, rgb);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    private static String hex(String algorithm, byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance(algorithm).digest(data)) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }
}
