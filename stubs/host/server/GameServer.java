/*
 * Stand-in for the game's server: a small HTTP server (the JDK's com.sun.net.httpserver) on a
 * loopback port, serving every path the app's WebService builds and answering in the XML that
 * XMLHandler and XMLMapHandler read. Users, sessions (the "sessionid" cookie), two-player games,
 * helper counts, nudges and uploaded single-player scores are kept in memory; questions come from
 * questions.xml beside this file. Run on its own: java server.GameServer <port>; in-process:
 * GameServer.startInProcess(), which also points the app at it (system property api.base.url).
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class GameServer implements HttpHandler {

    // Game.GameState ids: QUESTION1_ROUND1 = 2 ... QUESTION3_ROUND4 = 13, FINAL_ROUND = 14, GAME_OVER = 15.
    static final int FIRST = 2, LAST = 13, FINAL = 14, OVER = 15;
    // Question.QuestionType ids.
    static final int MULTIPLE_CHOICE = 0, FREE_TEXT = 1, FINAL_ROUND = 2, SINGLE_PLAYER = 3;

    static final class User {
        int id, hints = 20, reveals = 20, score, trophies;  // the app's practice: "20 of each Pointer"
        String email, password, name, fb;
    }

    /** A bank question, as questions.xml holds it. */
    static final class Q {
        int type;
        String id, category, text, extra;
        long changed;  // when it was loaded or deleted (questions/delete)
        boolean deleted;
        List<String> clues, answers, accepts;
        List<Integer> scores = new ArrayList<>();
    }

    /** A question as played in one game: what was answered, and the helpers used on it. */
    static final class Play {
        final Q q;
        final int type;
        final List<String> answers = new ArrayList<>();
        final List<Integer> match = new ArrayList<>(), index = new ArrayList<>();
        final int[] hint = {-1, -1}, reveal = {-1, -1};

        Play(Q q, int type) {
            this.q = q;
            this.type = type;
        }

        /** Score of the k-th answer: multiple choice scores its slot when right, free text its match; else 100. */
        int score(int k) {
            if (type == MULTIPLE_CHOICE)
                return match.get(k) == 1 ? q.scores.get(index.get(k)) : 100;
            return match.get(k) >= 0 ? q.scores.get(match.get(k)) : 100;
        }

        /** Answers 0 and 3 are player 1's, 1 and 2 player 2's (Question.getPlayerTotalScore). */
        int total(int player) {
            int t = 0;
            for (int k = 0; k < answers.size(); k++)
                if ((k == 0 || k == 3) == (player == 1))
                    t += score(k);
            return t;
        }
    }

    static final class G {
        int id, type, state = FIRST;  // type: Game.GameType, 0 single player, 1 with friends
        User p1, p2, winner;
        boolean deleted;
        final Play[] plays = new Play[4];  // question1..3, final_round_question
    }

    static final class Fail extends RuntimeException {
        final int status;

        Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final Map<String, User> sessions = new HashMap<>();
    private final Map<Integer, G> games = new LinkedHashMap<>();
    private final List<Q> bank = new ArrayList<>();
    private final List<String> nudges = new ArrayList<>(), mails = new ArrayList<>(), uploads = new ArrayList<>();
    private final Random random = new Random();
    private final long bankLoaded = System.currentTimeMillis();
    private int nextId = 1;

    private static String base;
    /** Method and URI of every request, as an access log has them. */
    public static final List<String> accessLog = Collections.synchronizedList(new ArrayList<>());

    /**
     * Starts the server once per class loader on a free loopback port and sets the system property
     * api.base.url to it; call before the app's WebService class is first loaded. Its threads do
     * not keep the JVM alive.
     */
    public static synchronized String startInProcess() {
        if (base == null) {
            try {
                HttpServer http = create(0);
                Thread t = new Thread(http::start);  // the dispatcher thread inherits daemon status
                t.setDaemon(true);
                t.start();
                t.join();
                base = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
            } catch (Exception e) {
                throw new IllegalStateException("game server stand-in did not start", e);
            }
            System.setProperty("api.base.url", base);
        }
        return base;
    }

    /** Test-facing: a GET on this server (path as WebService builds it after BASE_URL), with an optional session. */
    public static String get(String pathAndQuery, String sessionId) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(startInProcess() + pathAndQuery).openConnection();
        if (sessionId != null)
            c.setRequestProperty("Cookie", "sessionid=" + sessionId);
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    public static void main(String[] args) throws Exception {
        HttpServer http = create(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        http.start();
        System.out.println("Game server stand-in on http://127.0.0.1:" + http.getAddress().getPort() + "/");
    }

    private static HttpServer create(int port) throws Exception {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", new GameServer());
        return http;
    }

    GameServer() throws Exception {
        InputStream in = GameServer.class.getResourceAsStream("questions.xml");
        NodeList list = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
                .getDocumentElement().getElementsByTagName("question");
        for (int i = 0; i < list.getLength(); i++) {
            Element e = (Element) list.item(i);
            Q q = new Q();
            q.id = text(e, "id");
            q.type = number(text(e, "type"));
            q.category = text(e, "category");
            q.text = text(e, "text");
            q.extra = text(e, "extra_text");
            q.clues = split(text(e, "questions"));
            q.answers = split(text(e, "answers"));
            q.accepts = split(text(e, "accepts"));
            for (String s : split(text(e, "scores")))
                q.scores.add(Integer.parseInt(s.trim()));
            q.changed = bankLoaded;
            bank.add(q);
        }
        in.close();
    }

    private static String text(Element e, String tag) {
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
            if (tag.equals(n.getNodeName()))
                return n.getTextContent().trim();
        return "";
    }

    private static List<String> split(String s) {
        return s.isEmpty() ? new ArrayList<>() : Arrays.asList(s.split("\\|;", -1));
    }

    @Override
    public synchronized void handle(HttpExchange ex) throws IOException {
        URI uri = ex.getRequestURI();
        // BASE_URL + "/questions/questions" has a double slash: HttpClient sends it as one, and
        // repeated slashes count as one here too.
        String path = uri.getRawPath().replaceAll("/+", "/").replaceAll("^/|/$", "");
        Map<String, String> p = new HashMap<>();
        accessLog.add(ex.getRequestMethod() + " " + uri);  // what a server's access log keeps: not the body
        // Parameters come in the query, or in a POST's form body (credentials do).
        String form = uri.getRawQuery() + "&" + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String kv : form.split("&")) {  // a missing query reads "null": no parameter
            int eq = kv.indexOf('=');
            if (eq > 0)
                p.put(kv.substring(0, eq), URLDecoder.decode(kv.substring(eq + 1), "UTF-8"));
        }
        int status = 200;
        String body;
        try {
            body = route(path, p, sessions.get(cookie(ex)));
        } catch (Fail f) {
            status = f.status;
            body = "<response><error>" + esc(f.getMessage()) + "</error></response>";
        } catch (RuntimeException e) {
            status = 400;
            body = "<response><error>" + esc(e.toString()) + "</error></response>";
        }
        byte[] bytes = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String cookie(HttpExchange ex) {
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", Collections.emptyList()))
            for (String part : header.split("[;,]")) {
                String[] kv = part.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals("sessionid"))
                    return kv[1].replace("\"", "");
            }
        return null;
    }

    private String route(String path, Map<String, String> p, User me) {
        if (path.equals("questions/questions"))
            return bankXml(0);
        if (path.startsWith("questions/updatedQuestions/"))  // seconds: the questions changed since then
            return bankXml(Long.parseLong(path.substring(27)) * 1000);
        if (path.equals("questions/delete")) {  // the bank's editors delete a question; updates then send it marked deleted
            for (Q q : bank)
                if (q.id.equals(p.get("id"))) {
                    q.deleted = true;
                    q.changed = System.currentTimeMillis();
                }
            return "<response><success>1</success></response>";
        }
        switch (path) {
            case "api/login": {
                User u = find(p.get("username"), null);
                if (u == null || u.password == null || !u.password.equals(p.get("password")))
                    return "<response><error>Wrong email or password</error></response>";
                return login(u);
            }
            case "api/register": {
                String email = p.getOrDefault("email", "").trim(), password = p.getOrDefault("password", "");
                if (!email.contains("@") || password.isEmpty())
                    return "<response><error>Please enter an email address and a password</error></response>";
                if (find(email, null) != null)
                    return "<response><error>That email address is already registered</error></response>";
                User u = newUser((p.getOrDefault("first_name", "") + " " + p.getOrDefault("last_name", "")).trim());
                u.email = email;
                u.password = password;
                if (u.name.isEmpty())
                    u.name = email.substring(0, email.indexOf('@'));
                return login(u);
            }
            case "api/facebook_login": {
                String fb = p.get("username"), email = p.getOrDefault("email", "");
                if (fb == null || fb.isEmpty())
                    throw new Fail(400, "No Facebook id");
                User u = find(null, fb);
                if (u == null && !email.isEmpty())
                    u = find(email, null);
                if (u == null) {
                    u = newUser("Player");
                    u.email = email.isEmpty() ? null : email;
                }
                if (u.password == null && !p.getOrDefault("display_name", "").isEmpty())
                    u.name = p.get("display_name");  // a Facebook account goes by its Facebook name
                u.fb = fb;
                return login(u);
            }
            case "api/forgotten_password": {
                User u = find(p.get("email"), null);
                if (u == null)
                    throw new Fail(404, "No account with that email address");
                mails.add(u.email);
                System.out.println("[game server] password reset mail for " + u.email);
                return "<response><success>1</success></response>";
            }
        }
        if (me == null)
            throw new Fail(401, "Not logged in");
        switch (path) {
            case "api/profile":
                return profileXml(user(p.get("userId")));
            case "single_player/upload_score":
                return upload(me, p);
            case "api/global_leaderboard":
                return leaderboard(new ArrayList<>(users.values()));
            case "api/facebook_leaderboard": {
                List<String> ids = Arrays.asList(p.getOrDefault("facebook_ids", "").split(","));
                List<User> list = new ArrayList<>();
                for (User u : users.values())
                    if (u == me || ids.contains(u.fb))
                        list.add(u);
                return leaderboard(list);
            }
            case "api/player_by_email":
                return playerXml("player", find(p.get("email"), null));
            case "api/random_player": {
                List<User> others = new ArrayList<>();
                for (User u : users.values())
                    if (u != me)
                        others.add(u);
                return playerXml("player", others.isEmpty() ? null : others.get(random.nextInt(others.size())));
            }
            case "api/games": {
                StringBuilder b = new StringBuilder("<games>");
                for (G g : games.values())
                    if (g.type == 1 && g.state != OVER && (g.p1 == me || g.p2 == me))
                        b.append(gameXml(g));
                return b.append("</games>").toString();
            }
            case "api/finished_games": {
                StringBuilder b = new StringBuilder("<games>");
                for (String id : p.getOrDefault("ids", "").split(",")) {
                    G g = games.get(number(id));
                    if (g != null && (g.p1 == me || g.p2 == me))
                        b.append(gameXml(g));
                }
                return b.append("</games>").toString();
            }
            case "api/create_game": {
                User u = find(p.get("user2"), null);
                for (User o : users.values())
                    if (u == null && o.name.equalsIgnoreCase(p.getOrDefault("user2", "")))
                        u = o;
                return newGame(me, u);
            }
            case "api/create_game_by_id":
                return newGame(me, user(p.get("user2Id")));
            case "api/create_game_by_facebook_id": {
                String fb = p.getOrDefault("user2Id", "");
                User u = find(null, fb);
                if (u == null && !fb.isEmpty()) {  // a friend not yet signed up: they find the game once they sign in
                    u = newUser("Friend " + fb);
                    u.fb = fb;
                }
                return newGame(me, u);
            }
            case "api/answer_multiple_question":
                return answer(me, p, MULTIPLE_CHOICE);
            case "api/answer_question":
                return answer(me, p, FREE_TEXT);
            case "api/use_helper":
                return useHelper(me, game(me, p), p.get("type"));
            case "api/get_helpers":
                return helpersXml(me, "");
            case "api/add_helpers": {
                String type = p.getOrDefault("type", ""), n = p.getOrDefault("number", "");
                if (!md5(type + n + "<HELPERS_SALT>" + p.get("timestamp")).equals(p.get("hash")) || number(n) <= 0)
                    throw new Fail(400, "Bad purchase");
                if (type.equals("hint"))
                    me.hints += number(n);
                else if (type.equals("reveal"))
                    me.reveals += number(n);
                else
                    throw new Fail(400, "No such helper");
                return helpersXml(me, "<success>1</success>");
            }
            case "api/delete_game": {
                G g = game(me, p);
                if (g.state == OVER)
                    throw new Fail(400, "Game is over");
                g.deleted = true;
                g.state = OVER;
                return "<games>" + gameXml(g) + "</games>";
            }
            case "api/nudge": {
                G g = game(me, p);
                if (g.type != 1 || g.state == OVER || turn(g) == me)
                    throw new Fail(400, "Nothing to nudge");
                User other = g.p1 == me ? g.p2 : g.p1;
                nudges.add(g.id + ":" + me.id + ">" + other.id);
                System.out.println("[game server] " + me.name + " nudged " + other.name + " in game " + g.id);
                return "<response><success>1</success></response>";
            }
            case "api/categories": {
                StringBuilder b = new StringBuilder("<categories>");
                List<String> names = categories();
                for (int i = 0; i < names.size(); i++)
                    b.append("<category><id>").append(i + 1).append("</id><name>").append(esc(names.get(i)))
                            .append("</name></category>");
                return b.append("</categories>").toString();
            }
            case "api/create_single_player_game": {
                G g = new G();
                g.id = nextId++;
                g.p1 = me;
                List<Q> free = pick(FREE_TEXT, 3, null);
                for (int i = 0; i < 3; i++)
                    g.plays[i] = new Play(free.get(i), SINGLE_PLAYER);
                games.put(g.id, g);
                return "<games>" + gameXml(g) + "</games>";
            }
            case "api/answer_single_player": {
                G g = game(me, p);
                int i = number(p.get("index"));
                if (g.type != 0 || g.state > LAST)
                    throw new Fail(400, "Not in a question round");
                Play pl = g.plays[(g.state - FIRST) / 4];
                if (i < 0 || i >= pl.q.answers.size())
                    throw new Fail(400, "No such answer");
                pl.answers.add(pl.q.answers.get(i));
                pl.match.add(i);
                g.state += 4;  // one answer per question, then the final round
                return "<games>" + gameXml(g) + "</games>";
            }
            case "api/choose_category": {
                G g = game(me, p);
                int c = number(p.get("category_id")) - 1;
                if (g.type != 0 || g.state != FINAL || g.plays[3] != null || c < 0 || c >= categories().size())
                    throw new Fail(400, "No category to choose");
                List<Q> qs = pick(FREE_TEXT, 1, categories().get(c));
                if (qs.isEmpty())
                    throw new Fail(404, "No question in that category");
                g.plays[3] = new Play(qs.get(0), FINAL_ROUND);
                return "<games>" + gameXml(g) + "</games>";
            }
            case "api/answer_final_round": {
                G g = game(me, p);
                if (g.type != 0 || g.state != FINAL || g.plays[3] == null)
                    throw new Fail(400, "Not in the final round");
                for (int i = 1; i <= 3; i++)
                    freeText(g.plays[3], p.getOrDefault("answer" + i, ""));
                g.state = OVER;
                return "<games>" + gameXml(g) + "</games>";
            }
        }
        throw new Fail(404, "No such path: " + path);
    }

    // ---- users and sessions

    private User newUser(String name) {
        User u = new User();
        u.id = nextId++;
        u.name = name;
        users.put(u.id, u);
        return u;
    }

    /** By email (case-insensitive) or, when email is null, by Facebook id. */
    private User find(String email, String fb) {
        for (User u : users.values())
            if (email != null ? email.equalsIgnoreCase(u.email) : fb != null && fb.equals(u.fb))
                return u;
        return null;
    }

    private User user(String id) {
        User u = users.get(number(id));
        if (u == null)
            throw new Fail(404, "No such player");
        return u;
    }

    private String login(User u) {
        String session = UUID.randomUUID().toString().replace("-", "");
        sessions.put(session, u);
        return "<response><success>1</success><session_id>" + session + "</session_id>" + fields(u) + "<score>" + u.score
                + "</score><trophies>" + u.trophies + "</trophies></response>";
    }

    private static String fields(User u) {
        return "<userId>" + u.id + "</userId><userProfileId>" + u.id + "</userProfileId><username>" + esc(u.name)
                + "</username>";
    }

    private String playerXml(String tag, User u) {
        if (u == null)
            throw new Fail(404, "No such player");
        return "<" + tag + ">" + fields(u) + "</" + tag + ">";
    }

    private String helpersXml(User u, String extra) {
        return "<helpers>" + extra + "<helper_hint_count>" + u.hints + "</helper_hint_count><helper_reveal_count>"
                + u.reveals + "</helper_reveal_count></helpers>";
    }

    private String leaderboard(List<User> list) {
        list.sort((a, b) -> a.score != b.score ? b.score - a.score : b.trophies - a.trophies);
        StringBuilder b = new StringBuilder("<players>");
        for (User u : list)
            b.append("<player>").append(fields(u)).append("<score>").append(u.score).append("</score><trophies>")
                    .append(u.trophies).append("</trophies></player>");
        return b.append("</players>").toString();
    }

    private String profileXml(User u) {
        int played = 0, won = 0, lost = 0, drawn = 0;
        List<User> previous = new ArrayList<>();
        List<G> all = new ArrayList<>(games.values());
        Collections.reverse(all);  // most recent opponent first
        for (G g : all) {
            if (g.type != 1 || (g.p1 != u && g.p2 != u))
                continue;
            User other = g.p1 == u ? g.p2 : g.p1;
            if (!previous.contains(other))
                previous.add(other);
            if (g.state == OVER && !g.deleted) {
                played++;
                if (g.winner == null)
                    drawn++;
                else if (g.winner == u)
                    won++;
                else
                    lost++;
            }
        }
        StringBuilder b = new StringBuilder("<user>").append(fields(u)).append("<score>").append(u.score)
                .append("</score><trophies>").append(u.trophies).append("</trophies><games_count>").append(played)
                .append("</games_count><won_count>").append(won).append("</won_count><lost_count>").append(lost)
                .append("</lost_count><draw_count>").append(drawn).append("</draw_count><previous_players>");
        for (User o : previous)
            b.append(playerXml("previous_player", o));
        return b.append("</previous_players></user>").toString();
    }

    /** Single-player scores: a finished final round earns a trophy, a won one the jackpot (as the app counts them). */
    private String upload(User me, Map<String, String> p) {
        String won = p.get("won"), pointless = p.getOrDefault("pointless_answers", "0"),
                completed = p.getOrDefault("completed_questions", "0");
        String hash = md5("<LEADERBOARD_SALT>" + p.get("question1_id") + p.get("question2_id") + p.get("question3_id")
                + pointless + completed + (won != null ? won : ""));
        if (!hash.equals(p.get("hash")))
            throw new Fail(400, "Bad score");
        if (number(completed) == 4)
            me.trophies++;
        if ("1".equals(won))
            me.score += 1000 + 250 * number(pointless);
        uploads.add(me.id + ":" + p.get("question1_id") + "," + p.get("question2_id") + "," + p.get("question3_id")
                + ":" + pointless + ":" + completed + ":" + won);
        return profileXml(me);
    }

    // ---- two-player games

    private String newGame(User me, User other) {
        if (other == null)
            throw new Fail(404, "No such player");
        if (other == me)
            throw new Fail(400, "You cannot play yourself");
        G g = new G();
        g.id = nextId++;
        g.type = 1;
        g.p1 = me;
        g.p2 = other;
        List<Q> mc = pick(MULTIPLE_CHOICE, 2, null);
        g.plays[0] = new Play(mc.get(0), MULTIPLE_CHOICE);
        g.plays[1] = new Play(mc.get(1), MULTIPLE_CHOICE);
        // Question 3 is free text: after the game the app shows it in FreeTextQuestionActivity.
        g.plays[2] = new Play(pick(FREE_TEXT, 1, null).get(0), FREE_TEXT);
        games.put(g.id, g);
        return "<games>" + gameXml(g) + "</games>";
    }

    private List<Q> pick(int type, int n, String category) {
        List<Q> list = new ArrayList<>();
        for (Q q : bank)
            if (q.type == type && (category == null || category.equals(q.category)))
                list.add(q);
        Collections.shuffle(list, random);
        if (list.size() < n)
            throw new Fail(500, "Question bank too small");
        return list.subList(0, n);
    }

    private List<String> categories() {
        List<String> names = new ArrayList<>();
        for (Q q : bank)
            if (q.type == FREE_TEXT && !names.contains(q.category))
                names.add(q.category);
        return names;
    }

    private G game(User me, Map<String, String> p) {
        G g = games.get(number(p.get("game_id")));
        if (g == null || (g.p1 != me && g.p2 != me))
            throw new Fail(404, "No such game");
        return g;
    }

    /** Game.isNextPlayer: player 1 plays rounds 1 and 4, player 2 rounds 2 and 3. */
    private static User turn(G g) {
        int round = (g.state - FIRST) % 4 + 1;
        return round == 1 || round == 4 ? g.p1 : g.p2;
    }

    private Play current(User me, G g, int type) {
        if (g.type != 1 || g.state < FIRST || g.state > LAST)
            throw new Fail(400, "Game is over");
        if (turn(g) != me)
            throw new Fail(400, "Not your turn");
        Play pl = g.plays[(g.state - FIRST) / 4];
        if (type >= 0 && pl.type != type)
            throw new Fail(400, "Wrong kind of answer for this question");
        return pl;
    }

    private String answer(User me, Map<String, String> p, int type) {
        G g = game(me, p);
        Play pl = current(me, g, type);
        String a = p.getOrDefault("answer", "").replace("|;", "").trim();
        if (a.isEmpty())
            throw new Fail(400, "No answer");
        if (type == MULTIPLE_CHOICE) {
            int slot = number(p.get("index")), board = (g.state - FIRST) % 4 < 2 ? 0 : 4;  // rounds 1-2: slots 0-3
            if (slot < board || slot >= board + 4 || slot >= pl.q.answers.size() || pl.index.contains(slot))
                throw new Fail(400, "That answer is not open");
            pl.answers.add(a);
            pl.index.add(slot);
            pl.match.add(matches(a, pl.q, slot) ? 1 : 0);
        } else {
            freeText(pl, a);
        }
        if (g.state == LAST) {
            g.state = OVER;
            int[] won = new int[3];
            for (int i = 0; i < 3; i++) {
                int t1 = g.plays[i].total(1), t2 = g.plays[i].total(2);
                won[t1 < t2 ? 1 : t1 > t2 ? 2 : 0]++;
            }
            g.winner = won[1] > won[2] ? g.p1 : won[2] > won[1] ? g.p2 : null;
        } else {
            g.state++;
        }
        return "<games>" + gameXml(g) + "</games>";
    }

    /** Matches against answers not yet given in this question, as the app's final round does; no match scores 100. */
    private static void freeText(Play pl, String a) {
        int found = -1;
        for (int i = 0; i < pl.q.answers.size() && found < 0; i++)
            if (!pl.match.contains(i) && matches(a, pl.q, i))
                found = i;
        pl.answers.add(a.isEmpty() ? "-" : a);
        pl.match.add(found);
    }

    /** The app's rule: lower case, letters and digits only; accepts hold alternatives split by "/" or "|". */
    private static boolean matches(String a, Q q, int i) {
        String n = norm(a);
        if (n.isEmpty())
            return false;
        if (n.equals(norm(q.answers.get(i))))
            return true;
        for (String s : (i < q.accepts.size() ? q.accepts.get(i) : "").split("[/|]"))
            if (!norm(s).isEmpty() && norm(s).equals(n))
                return true;
        return false;
    }

    private static String norm(String s) {
        return s.toLowerCase().replaceAll("[^a-z0-9]", "");
    }

    /** A hint shows the lowest-scoring open answer, a reveal the highest (the app's practice wording). */
    private String useHelper(User me, G g, String type) {
        Play pl = current(me, g, -1);
        int who = me == g.p1 ? 0 : 1;
        boolean hint = "hint".equals(type);
        if (!hint && !"reveal".equals(type))
            throw new Fail(400, "No such helper");
        if ((hint ? me.hints : me.reveals) <= 0 || (hint ? pl.hint : pl.reveal)[who] >= 0)
            throw new Fail(400, "No helper left to use");
        int other = (hint ? pl.reveal : pl.hint)[who], best = -1;
        int from = 0, to = pl.q.answers.size();
        if (pl.type == MULTIPLE_CHOICE) {  // the board in play: slots 0-3 in rounds 1-2, 4-7 in rounds 3-4
            from = (g.state - FIRST) % 4 < 2 ? 0 : 4;
            to = Math.min(to, from + 4);
        }
        for (int i = from; i < to; i++) {
            boolean open = pl.type == MULTIPLE_CHOICE ? !pl.index.contains(i) : !pl.match.contains(i);
            int s = pl.q.scores.get(i);
            if (open && i != other && s < 100
                    && (best < 0 || (hint ? s < pl.q.scores.get(best) : s > pl.q.scores.get(best))))
                best = i;
        }
        if (best < 0)
            throw new Fail(400, "No answer left to help with");
        (hint ? pl.hint : pl.reveal)[who] = best;
        if (hint)
            me.hints--;
        else
            me.reveals--;
        return "<games>" + gameXml(g) + "</games>";
    }

    // ---- XML

    private String gameXml(G g) {
        StringBuilder b = new StringBuilder("<game><id>").append(g.id).append("</id><type>").append(g.type)
                .append("</type><state>").append(g.state).append("</state>");
        if (g.p2 != null) {  // games won against each other, over all their finished games
            int t1 = 0, t2 = 0;
            for (G o : games.values())
                if (o.winner != null && !o.deleted && (o.p1 == g.p1 && o.p2 == g.p2 || o.p1 == g.p2 && o.p2 == g.p1)) {
                    if (o.winner == g.p1)
                        t1++;
                    else
                        t2++;
                }
            b.append("<player1_tally>").append(t1).append("</player1_tally><player2_tally>").append(t2)
                    .append("</player2_tally>");
        }
        b.append(playerXml("player1", g.p1)).append(g.p2 != null ? playerXml("player2", g.p2) : "");
        String[] tags = {"question1", "question2", "question3", "final_round_question"};
        for (int i = 0; i < 4; i++) {
            Play pl = g.plays[i];
            if (pl == null)
                continue;
            b.append('<').append(tags[i]).append('>').append(questionXml(pl.q, pl.type));
            el(b, "userAnswers", String.join("|;", pl.answers));
            el(b, "userAnswerMatch", join(pl.match));
            el(b, "indexes", join(pl.index));
            el(b, "player1_hint_index", "" + pl.hint[0]);
            el(b, "player2_hint_index", "" + pl.hint[1]);
            el(b, "player1_reveal_index", "" + pl.reveal[0]);
            el(b, "player2_reveal_index", "" + pl.reveal[1]);
            b.append("</").append(tags[i]).append('>');
        }
        return b.append("</game>").toString();
    }

    private static String questionXml(Q q, int type) {
        StringBuilder b = new StringBuilder();
        el(b, "id", q.id);
        el(b, "type", "" + type);
        el(b, "category", q.category);
        el(b, "text", q.text);
        el(b, "extra_text", q.extra);
        if (!q.clues.isEmpty())
            el(b, "questions", String.join("|;", q.clues));
        el(b, "answers", String.join("|;", q.answers));
        el(b, "scores", join(q.scores));
        el(b, "accepts", String.join("|;", q.accepts));
        if (q.deleted)
            el(b, "deleted", "1");
        return b.toString();
    }

    private String bankXml(long since) {
        StringBuilder b = new StringBuilder("<questions>");
        for (Q q : bank)
            if (q.changed > since)
                b.append("<question>").append(questionXml(q, q.type)).append("</question>");
        return b.append("</questions>").toString();
    }

    private static void el(StringBuilder b, String tag, String text) {
        b.append('<').append(tag).append('>').append(esc(text)).append("</").append(tag).append('>');
    }

    private static String join(List<Integer> list) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < list.size(); i++)
            b.append(i > 0 ? "|;" : "").append(list.get(i));
        return b.toString();
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static int number(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return -1;
        }
    }

    /** As WebService.md5: hex MD5 of the string's bytes. */
    private static String md5(String s) {
        try {
            StringBuilder b = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes()))
                b.append(String.format("%02x", x));
            return b.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
