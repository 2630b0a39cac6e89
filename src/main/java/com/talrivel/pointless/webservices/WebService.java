/*
 * Wraps the game server's HTTP API for the app. Each public call builds a URL from BASE_URL and
 * its arguments, sends it through Apache HttpClient using shared settings, and turns the XML reply
 * into model objects or a string map through XMLHandler or XMLMapHandler. One instance, reached
 * through getInstance, holds the connection parameters and an HttpContext that carries the session
 * cookie from MyApplication.profile into every request. A 401 or 403 reply opens LoginActivity
 * unless the current profile is anonymous. Most failures are caught and turn into null, an empty
 * list or map, false or a toast, and static helpers hash strings with MD5 and read or resize
 * images.
 */
package com.talrivel.pointless.webservices;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Looper;
import android.util.Xml;
import android.widget.Toast;

import com.talrivel.pointless.MyApplication;
import com.talrivel.pointless.activities.LoginActivity;
import com.talrivel.pointless.model.Answer;
import com.talrivel.pointless.model.Category;
import com.talrivel.pointless.model.Game;
import com.talrivel.pointless.model.Question;
import com.talrivel.pointless.model.ShopProduct;
import com.talrivel.pointless.model.UserProfile;
import com.talrivel.pointless.utils.UserInterfaceUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SimpleTimeZone;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.BasicHttpProcessor;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.RequestConnControl;
import org.apache.http.protocol.RequestContent;
import org.apache.http.protocol.RequestExpectContinue;
import org.apache.http.protocol.RequestTargetHost;
import org.apache.http.protocol.RequestUserAgent;

/**
 * Single shared client for the server API. The constructor fixes the time zones and timeouts once,
 * and setup applies the rest each time getInstance is called.
 */
public class WebService {

    /**
     * Created on the first getInstance call and returned by every later one.
     */
    private static WebService instance = null;

    /**
     * Passed to every DefaultHttpClient this class creates, so the 30-second timeouts and the
     * protocol settings from setup apply to all requests.
     */
    private HttpParams httpParams = new BasicHttpParams();

    BasicHttpProcessor httpproc = new BasicHttpProcessor();
    /**
     * Passed to every execute call. setupAuthentication stores a cookie store holding the session
     * cookie here, and when no profile exists it leaves whatever store an earlier call put there.
     */
    private HttpContext httpContext = new BasicHttpContext();

    /**
     * Root of every endpoint, read once when the class loads. The api.base.url system property
     * overrides the default.
     */
    private static String BASE_URL = System.getProperty("api.base.url", "http://api.quizshow.example/");
    /**
     * Host part of BASE_URL, for example "api.quizshow.example" for the default. It serves as the
     * session cookie's domain, so the cookie matches requests sent to that host.
     */
    private static String COOKIE_URL = URI.create(BASE_URL).getHost();

    /**
     * The constructor sets its calendar to GMT, so a formatted or parsed date does not shift with
     * the device's time zone.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Pattern with a numeric zone offset. setup makes it lenient, so out-of-range fields roll over
     * instead of failing the parse.
     */
    private SimpleDateFormat twitterUserDateFormat = new SimpleDateFormat("EEE MMM dd HH:mm:ss ZZZZZ yyyy");
    private SimpleDateFormat twitterSearchDateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss ZZZZZ");

    /**
     * Private so that instances come only from getInstance. All three formats get their own GMT
     * calendar, and both timeouts go into the shared params.
     */
    private WebService() {
        dateFormat.setCalendar(Calendar.getInstance(new SimpleTimeZone(0, "GMT")));
        twitterUserDateFormat.setCalendar(Calendar.getInstance(new SimpleTimeZone(0, "GMT")));
        twitterSearchDateFormat.setCalendar(Calendar.getInstance(new SimpleTimeZone(0, "GMT")));

        // set timeout variables
        HttpConnectionParams.setConnectionTimeout(httpParams, 30000);
        // Connection timeout is the wait to connect, and socket timeout is the longest gap while
        // waiting for data. Both are in milliseconds, so 30000 means 30 seconds.
        HttpConnectionParams.setSoTimeout(httpParams, 30000);
    }

    /**
     * Sends a single-player score as a GET and returns the profile the server answers with. When
     * that profile is the current user's, its score and trophies are copied into
     * MyApplication.profile. Any exception, including a game whose questions are null, is caught
     * and gives null.
     */
    public UserProfile uploadScore(Activity activity, Game game) {
        UserProfile userProfileFetch = null;
        try {
            int pointlessAnswers = game.getSinglePlayerPointlessAnswers();
            int completedQuestions = game.singlePlayerCompletedQuestions();
            // The hash covers the salt, the three question ids, the pointless-answer count and the
            // completed-question count, in that order; the game id and final question id are sent
            // but not hashed. For example, ids 5, 6 and 7 with 2 pointless answers and 3 completed
            // questions hash the salt followed by "56723".
            String hash = WebService
                    .md5("<LEADERBOARD_SALT>"
                            + game.getQuestion1().getMyid()
                            + game.getQuestion2().getMyid()
                            + game.getQuestion3().getMyid()
                            + pointlessAnswers
                            + completedQuestions);
            String url = BASE_URL + "/single_player/upload_score?";
            // A game with no id yet sends an empty id parameter.
            url += "id=" + (game.getMyid() != null ? game.getMyid() : "");
            url += "&question1_id=" + game.getQuestion1().getMyid();
            url += "&question2_id=" + game.getQuestion2().getMyid();
            url += "&question3_id=" + game.getQuestion3().getMyid();
            url += "&final_question_id=" + game.getFinalRoundQuestion().getMyid();
            url += "&pointless_answers=" + pointlessAnswers;
            url += "&completed_questions=" + completedQuestions;
            url += "&hash=" + hash;

            // Returns null after a network error or a login redirect. Xml.parse then throws, the
            // catch below handles it, and the method returns null.
            InputStream inputStream = getInputStreamUsingHttpClient(url, activity);
            XMLHandler xmlHandler = new XMLHandler();
            Xml.parse(inputStream, Xml.Encoding.UTF_8, xmlHandler);
            userProfileFetch = xmlHandler.getUserProfileFetch();

            checkUserProfileForYourScore(userProfileFetch);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return userProfileFetch;
    }

    /**
     * List.toString gives "[a, b]", and the replacements reduce it to "a,b". An empty list gives
     * an empty ids value. Ids go into the URL unencoded, and any "[", "]" or ", " inside an id is
     * altered too. Returns an empty list on failure.
     */
    public List<Game> getFinishedMultiPlayerGames(Activity activity, List<String> gameIds) {
        String gameIdsString = gameIds.toString().replace("[", "").replace("]", "").replace(", ", ",");
        List<Game> games = new ArrayList<Game>();
        try {
            String url = BASE_URL + "api/finished_games?ids=" + gameIdsString;
            InputStream inputStream = getInputStreamUsingHttpClient(url, activity);

            XMLHandler xmlHandler = new XMLHandler();
            Xml.parse(inputStream, Xml.Encoding.UTF_8, xmlHandler);

            games = xmlHandler.getGames();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return games;
    }

    /**
     * With no date, downloads every question. With a date, asks for questions changed since one
     * day before it: 200,000,000 ms becomes 200,000 s, and subtracting 86400 gives 113,600 in the
     * path. Returns an empty list on failure.
     */
    public List<Question> getQuestions(Context activity, Date updatedSinceDate) {
        List<Question> questions = new ArrayList<Question>();
        try {
            String url;
            if (updatedSinceDate == null) {
                url = BASE_URL + "/questions/questions";
            } else {
                long questionsUpdatedTime = (updatedSinceDate.getTime() / 1000) - 86400;
                url = BASE_URL + "/questions/updatedQuestions/" + questionsUpdatedTime;
            }
            InputStream inputStream = getInputStreamUsingHttpClient(url, activity);
            XMLHandler xmlHandler = new XMLHandler();
            Xml.parse(inputStream, Xml.Encoding.UTF_8, xmlHandler);
            questions = xmlHandler.getQuestions();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return questions;
    }

    /**
     * Runs setup on every call, not only when the instance is first created.
     */
    public static WebService getInstance() {
        if (instance == null) {
            instance = new WebService();
        }
        instance.setup();
        return instance;
    }

    /**
     * Puts HTTP/1.1, a UTF-8 content charset, a fixed user agent and no Expect: 100-continue into
     * the shared params. It then adds request interceptors to httpproc and makes both date formats
     * lenient.
     */
    public void setup() {
        // Set the protocol version
        HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
        // Set the character set
        HttpProtocolParams.setContentCharset(httpParams, HTTP.UTF_8);
        // Set the user-agent
        HttpProtocolParams.setUserAgent(httpParams, "HttpComponents/1.1");
        // Disable Expect-Continue
        HttpProtocolParams.setUseExpectContinue(httpParams, false);

        // Now for the HttpProcessor:
        // The protocol interceptors
        httpproc.addInterceptor(new RequestContent());
        httpproc.addInterceptor(new RequestTargetHost());
        httpproc.addInterceptor(new RequestConnControl());
        httpproc.addInterceptor(new RequestUserAgent());
        httpproc.addInterceptor(new RequestExpectContinue());

        twitterUserDateFormat.setLenient(true);
        twitterSearchDateFormat.setLenient(true);
    }

    /**
     * Toasts must be shown on the UI thread, so the message is posted to the main looper. This
     * lets network threads call the method. A null context shows nothing.
     */
    public static void showErrorMessage(final Context activity) {
        if (activity != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    Toast.makeText(activity, "Sorry, connection error.", Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Gives each new client a fresh cookie store. With a profile, that store holds a "sessionid"
     * cookie for host COOKIE_URL and path "/". A second store with the same cookie goes into the
     * shared httpContext used for every execute call. Without a profile, the client store stays
     * empty.
     */
    private void setupAuthentication(DefaultHttpClient httpclient) {
        CookieStore store = new BasicCookieStore();
        if (MyApplication.profile != null) {
            BasicCookieStore contextStore = new BasicCookieStore();
            BasicClientCookie basicClientCookie = new BasicClientCookie("sessionid", MyApplication.profile.getSessionid());
            basicClientCookie.setDomain(COOKIE_URL);
            contextStore.addCookie(basicClientCookie);

            httpContext.setAttribute(ClientContext.COOKIE_STORE, contextStore);

            BasicClientCookie cookie = new BasicClientCookie("sessionid", MyApplication.profile.getSessionid());
            cookie.setDomain(COOKIE_URL);
            cookie.setPath("/");
            store.addCookie(cookie);
        }
        httpclient.setCookieStore(store);
    }

    /**
     * Returns the server's reply as a map, or an empty map on failure. The hash string puts the
     * salt between the count and the timestamp, unlike the URL order. For example, type "pass",
     * count 3 and timestamp 100 hash "pass3", then the salt, then "100".
     */
    public Map<String, String> addHelpers(Context activity, ShopProduct shopProduct) {
        Map<String, String> map = new HashMap<String, String>();
        try {
            String stringToHash = shopProduct.getType() + shopProduct.getCount() + "<HELPERS_SALT>" + shopProduct.getTimestamp();

            String url = BASE_URL + "api/add_helpers?type=" + shopProduct.getType()
                    + "&number=" + shopProduct.getCount() + "&timestamp=" + shopProduct.getTimestamp()
                    + "&hash=" + md5(stringToHash);

            InputStream inputStream = getInputStreamUsingHttpClient(url, activity);
            XMLMapHandler xmlHandler = new XMLMapHandler();
            Xml.parse(inputStream, Xml.Encoding.UTF_8, xmlHandler);

            map = xmlHandler.getMap();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return map;
    }

    /**
     * Fetches the current user's helper data as a key/value map, or an empty map on failure.
     */
    public Map<String, String> getHelpers(Activity activity) {
        Map<String, String> map = new HashMap<String, String>();
        try {
            String url = BASE_URL + "api/get_helpers";
            InputStream inputStream = getInputStreamUsingHttpClient(url, activity);
            XMLMapHandler xmlHandler = new XMLMapHandler();
            Xml.parse(inputStream, Xml.Encoding.UTF_8, xmlHandler);

            map = xmlHandler.getMap();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return map;
    }

    /**
     * Returns the updated game, or null when the reply holds no game or the request fails.
     */
    public Game useHelperForGame(Activity activity, Game game, String type) {
        String url = BASE_URL + "api/use_helper?game_id=" + game.getMyid() + "&type=" + type;
        return getGameFromUrl(activity, url);
    }

    /**
     * Same flow as useHelperForGame. The result is whatever game the server sends back, or null.
     */
    public Game deleteGame(Activity activity, Game game) {
        String url = BASE_URL + "api/delete_game?game_id=" + game.getMyid();
        return getGameFromUrl(activity, url);
    }

    /**
     * Joins ids the same way as getFinishedMultiPlayerGames. If the current user appears in the
     * result, their score and trophies are updated from it. Returns an empty list on failure.
     */
    public List<UserProfile> getFacebookLeaderboard(Activity activity, List<String> facebookIds) {
        List<UserProfile> userProfiles = new ArrayList<UserProfile>();
        try {
            String facebookIdsString = facebookIds.toString().replace("[", "").replace("]", "").replace(", ", ",");

            String url = BASE_URL + "api/facebook_leaderboard?facebook_ids=" + facebookIdsString;
            InputStream inputStream = getInputStreamUsingHttpClient(url, activity);

            XMLHandler xmlHandler = new XMLHandler();
            Xml.parse(inputStream, Xml.Encoding.UTF_8, xmlHandler);
            userProfiles = xmlHandler.getUserProfiles();

            checkUserProfilesForYourScores(userProfiles);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return userProfiles;
    }

    /**
     * Returns the parsed profiles, or an empty list on failure. Unlike the id-based leaderboard,
     * it does not update the current user's score.
     */
    public List<UserProfile> getGlobalLeaderboard(Activity activity) {
        List<UserProfile> userProfiles = new ArrayList<UserProfile>();
        try {
            String url = BASE_URL + "api/global_leaderboard";
            InputStream inputStream = getInputStreamUsingHttpClient(url, activity);
            XMLHandler xmlHandler = new XMLHandler();
            Xml.parse(inputStream, Xml.Encoding.UTF_8, xmlHandler);
            userProfiles = xmlHandler.getUserProfiles();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return userProfiles;
    }

    public List<Game> getGames(Activity activity) {
        List<Game> games = new ArrayList<Game>();
        try {
            String url = BASE_URL + "api/games";
            InputStream inputStream = getInputStreamUsingHttpClient(url, activity);
            XMLHandler xmlHandler = new XMLHandler();
            Xml.parse(inputStream, Xml.Encoding.UTF_8, xmlHandler);
            games = xmlHandler.getGames();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return games;
    }

    /**
     * Needs at least three answers, and fewer throws an IndexOutOfBoundsException that is not
     * caught here. Each answer loses every "|;" sequence and is encoded with the one-argument
     * URLEncoder.encode, which uses the platform default charset.
     */
    public Game answerFinalRound(Activity activity, Game game, List<String> answers) {
        String answer1 = URLEncoder.encode(answers.get(0).replace("|;", ""));
        String answer2 = URLEncoder.encode(answers.get(1).replace("|;", ""));
        String answer3 = URLEncoder.encode(answers.get(2).replace("|;", ""));
        String url = BASE_URL + "api/answer_final_round?game_id=" + game.getMyid() + "&answer1=" + answer1 + "&answer2=" + answer2 + "&answer3=" + answer3;
        return getGameFromUrl(activity, url);
    }

    public List<Category> getCategories(Activity activity) {
        List<Category> categories = new ArrayList<Category>();
        try {
            String url = BASE_URL + "api/categories";
            InputStream inputStream = getInputStreamUsingHttpClient(url, activity);

            XMLHandler xmlHandler = new XMLHandler();
            Xml.parse(inputStream, Xml.Encoding.UTF_8, xmlHandler);
            categories = xmlHandler.getCategories();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return categories;
    }

    /**
     * Sends the game and category ids and returns the game the server replies with, or null.
     */
    public Game chooseCategory(Activity activity, Game game, Category category) {
        String url = BASE_URL + "api/choose_category?game_id=" + game.getMyid() + "&category_id=" + category.getMyid();
        return getGameFromUrl(activity, url);
    }

    /**
     * Returns the updated game, or null. The index is sent as given, with no range check.
     */
    public Game answerSinglePlayer(Activity activity, Game game, int index) {
        String url = BASE_URL + "api/answer_single_player?game_id=" + game.getMyid() + "&index=" + index;
        return getGameFromUrl(activity, url);
    }

    /**
     * Removes "|;" sequences through a regex with the pipe escaped, then encodes as UTF-8. Any
     * exception is swallowed and gives null.
     */
    public Game answerFreeTextWithGame(Activity activity, Game game, String answer) {
        Game gameResult = null;
        String cleanString = answer.replaceAll("\\|;", "");
        try {
            String url = BASE_URL + "api/answer_question?game_id=" + game.getMyid();
            url += "&answer=" + URLEncoder.encode(cleanString, "UTF-8");
            gameResult = getGameFromUrl(activity, url);
        } catch (Exception e) {
        }
        return gameResult;
    }

    /**
     * Sends both the cleaned answer text and its index. Returns null on failure and prints the
     * stack trace.
     */
    public Game answerMultipleChoiceWithGame(Activity activity, Game game, String answer, int answerIndex) {
        Game gameResult = null;
        String cleanString = answer.replaceAll("\\|;", "");
        try {
            String url = BASE_URL + "api/answer_multiple_question?game_id=" + game.getMyid();
            url += "&answer=" + URLEncoder.encode(cleanString, "UTF-8");
            url += "&index=" + answerIndex;
            gameResult = getGameFromUrl(activity, url);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return gameResult;
    }

    public Game createSinglePlayerGame(Activity activity) {
        String url = BASE_URL + "api/create_single_player_game";
        return getGameFromUrl(activity, url);
    }

    /**
     * Logs the analytics event before the request, so it is recorded even when creation fails.
     * Failures give null without a trace.
     */
    public Game createGameWithPlayer(Activity activity, String name) {
        UserInterfaceUtils.logEvent("Start 2P Game");
        Game gameResult = null;
        try {
            String url = BASE_URL + "api/create_game?user2=" + URLEncoder.encode(name, "UTF-8");
            gameResult = getGameFromUrl(activity, url);
        } catch (Exception e) {
        }

        return gameResult;
    }

    /**
     * Same as createGameWithPlayer, but the opponent is given by id and sent as user2Id.
     */
    public Game createGameWithPlayerId(Activity activity, String playerId) {
        UserInterfaceUtils.logEvent("Start 2P Game");
        Game gameResult = null;
        try {
            String url = BASE_URL + "api/create_game_by_id?user2Id=" + URLEncoder.encode(playerId, "UTF-8");
            gameResult = getGameFromUrl(activity, url);
        } catch (Exception e) {
        }

        return gameResult;
    }

    /**
     * Same as createGameWithPlayerId, sent to a different endpoint with the id as user2Id.
     */
    public Game createGameWithFacebookId(Activity activity, String facebookId) {
        UserInterfaceUtils.logEvent("Start 2P Game");
        Game gameResult = null;
        try {
            String url = BASE_URL + "api/create_game_by_facebook_id?user2Id=" + URLEncoder.encode(facebookId, "UTF-8");
            gameResult = getGameFromUrl(activity, url);
        } catch (Exception e) {
        }

        return gameResult;
    }

    /**
     * Shared by every call that returns one game. It keeps only the first parsed game and returns
     * null when the parse fails or finds none.
     */
    private Game getGameFromUrl(Activity activity, String url) {
        List<Game> games = null;
        try {
            InputStream inputStream = getInputStreamUsingHttpClient(url, activity);
            XMLHandler xmlHandler = new XMLHandler();
            Xml.parse(inputStream, Xml.Encoding.UTF_8, xmlHandler);
            games = xmlHandler.getGames();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return games != null && games.size() > 0 ? games.get(0) : null;
    }

    /**
     * Sends all four fields as a URL-encoded POST form, so they stay out of the URL. A null
     * argument makes encode throw, which gives an empty map.
     */
    public Map<String, String> registerUser(Activity activity, String email, String password, String forename, String surname) {
        Map<String, String> map = new HashMap<String, String>();
        try {
            String emailEncoded = URLEncoder.encode(email, "UTF-8");
            String passwordEncoded = URLEncoder.encode(password, "UTF-8");
            String forenameEncoded = URLEncoder.encode(forename, "UTF-8");
            String surnameEncoded = URLEncoder.encode(surname, "UTF-8");

            String url = BASE_URL + "api/register";
            String form = "email=" + emailEncoded + "&password=" + passwordEncoded + "&first_name=" + forenameEncoded + "&last_name=" + surnameEncoded;
            InputStream inputStream = getInputStreamUsingHttpClient(url, form, activity);
            XMLMapHandler xmlHandler = new XMLMapHandler();
            Xml.parse(inputStream, Xml.Encoding.UTF_8, xmlHandler);

            map = xmlHandler.getMap();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return map;
    }

    /**
     * Credentials go in the POST body. The map holds whatever fields the server's reply contains,
     * or nothing on failure.
     */
    public Map<String, String> loginUser(Activity activity, String username, String password) {
        Map<String, String> map = new HashMap<String, String>();
        try {
            String url = BASE_URL + "api/login";
            String form = "username=" + URLEncoder.encode(username, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8");
            InputStream inputStream = getInputStreamUsingHttpClient(url, form, activity);
            XMLMapHandler xmlHandler = new XMLMapHandler();
            Xml.parse(inputStream, Xml.Encoding.UTF_8, xmlHandler);

            map = xmlHandler.getMap();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return map;
    }

    /**
     * The userId goes into the query unencoded. If the returned profile is the current user's,
     * their score and trophies are refreshed from it.
     */
    public UserProfile getProfile(Activity activity, String userId) {
        UserProfile userProfileFetch = null;
        try {
            String url = BASE_URL + "api/profile?userId=" + userId;
            InputStream inputStream = getInputStreamUsingHttpClient(url, activity);

            XMLHandler xmlHandler = new XMLHandler();
            Xml.parse(inputStream, Xml.Encoding.UTF_8, xmlHandler);
            userProfileFetch = xmlHandler.getUserProfileFetch();

            checkUserProfileForYourScore(userProfileFetch);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return userProfileFetch;
    }

    /**
     * True only when the reply is HTTP 200 and is not treated as a logout.
     */
    public boolean nudge(Activity activity, Game game) {
        String url = BASE_URL + "api/nudge?game_id=" + game.getMyid();
        return loadUrl(url, activity);
    }

    /**
     * A game counts as won when the final round has exactly three user answer matches and any of
     * the first three answer objects scored 0. For example, scores 12, 0 and 40 give won true,
     * sent as "1". Unlike uploadScore, the won flag is part of the hash. Null questions throw here
     * because there is no try block.
     */
    public boolean uploadSinglePlayerGame(Context activity, Game game) {
        int pointlessAnswers = game.getSinglePlayerPointlessAnswers();
        int completedQuestions = game.singlePlayerCompletedQuestions();
        boolean won = false;
        if (game.getFinalRoundQuestion() != null && game.getFinalRoundQuestion().getUserAnswerMatchArray() != null && game.getFinalRoundQuestion().getUserAnswerMatchArray().size() == 3) {
            List<Answer> answers = game.getFinalRoundQuestion().getAnswerObjects();
            boolean answerOne = answers.get(0).getScore() == 0;
            boolean answerTwo = answers.get(1).getScore() == 0;
            boolean answerThree = answers.get(2).getScore() == 0;
            won = answerOne || answerTwo || answerThree;
        }

        String stringToHash = "<LEADERBOARD_SALT>" + game.getQuestion1().getMyid() + game.getQuestion2().getMyid() + game.getQuestion3().getMyid() + pointlessAnswers + completedQuestions + (won ? "1" : "0");

        // Only the final question id may be missing; it is then sent as an empty value.
        String url = BASE_URL + "single_player/upload_score?";
        url += "question1_id=" + game.getQuestion1().getMyid();
        url += "&question2_id=" + game.getQuestion2().getMyid();
        url += "&question3_id=" + game.getQuestion3().getMyid();
        url += "&final_question_id=" + (game.getFinalRoundQuestion() != null ? game.getFinalRoundQuestion().getMyid() : "");
        url += "&completed_questions=" + completedQuestions;
        url += "&pointless_answers=" + pointlessAnswers;
        url += "&won=" + (won ? "1" : "0");
        url += "&hash=" + WebService.md5(stringToHash);

        return loadUrl(url, activity);
    }

    /**
     * Returns the matching player's fields, or an empty map when the request or parse fails.
     */
    public Map<String, String> getUserByEmail(Activity activity, String email) {
        Map<String, String> user = new HashMap<String, String>();
        try {
            String url = BASE_URL + "api/player_by_email?email=" + URLEncoder.encode(email, "UTF-8");
            InputStream inputStream = getInputStreamUsingHttpClient(url, activity);
            XMLMapHandler xmlHandler = new XMLMapHandler();
            Xml.parse(inputStream, Xml.Encoding.UTF_8, xmlHandler);
            user = xmlHandler.getMap();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return user;
    }

    /**
     * Same parsing as getUserByEmail, with no arguments sent.
     */
    public Map<String, String> getRandomUser(Activity activity) {
        Map<String, String> user = new HashMap<String, String>();
        try {
            String url = BASE_URL + "api/random_player";
            InputStream inputStream = getInputStreamUsingHttpClient(url, activity);
            XMLMapHandler xmlHandler = new XMLMapHandler();
            Xml.parse(inputStream, Xml.Encoding.UTF_8, xmlHandler);
            user = xmlHandler.getMap();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return user;
    }

    /**
     * Encodes every field except facebookId, which goes into the username field as given. All
     * fields travel in the POST body.
     */
    public Map<String, String> loginWithFacebookEmail(Activity activity, String email, String name, String password, String facebookId, String facebookToken) {
        Map<String, String> map = new HashMap<String, String>();
        try {
            String emailEncoded = URLEncoder.encode(email, "UTF-8");
            String nameEncoded = URLEncoder.encode(name, "UTF-8");
            String passwordEncoded = URLEncoder.encode(password, "UTF-8");
            String facebookTokenEncoded = URLEncoder.encode(facebookToken, "UTF-8");

            String url = BASE_URL + "api/facebook_login";
            String form = "email=" + emailEncoded + "&display_name=" + nameEncoded + "&username=" + facebookId + "&password=" + passwordEncoded + "&facebook_token=" + facebookTokenEncoded;
            InputStream inputStream = getInputStreamUsingHttpClient(url, form, activity);
            XMLMapHandler xmlHandler = new XMLMapHandler();
            Xml.parse(inputStream, Xml.Encoding.UTF_8, xmlHandler);

            map = xmlHandler.getMap();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return map;
    }

    /**
     * True when the server answers 200. The email is encoded with the platform default charset.
     */
    public boolean forgottenPassword(Activity activity, String email) {
        String url = BASE_URL + "api/forgotten_password?email=" + URLEncoder.encode(email);
        return loadUrl(url, activity);
    }

    /**
     * Uses a plain URLConnection instead of HttpClient, so it sends no session cookie, uses none
     * of the shared timeouts and has no login redirect. Any exception is swallowed, and whatever
     * the handler collected is returned.
     */
    private Map<String, String> getMapResults(String url) {
        XMLMapHandler xmlHandler = new XMLMapHandler();
        try {
            InputStream inputStream = getInputStream(url);
            Xml.parse(inputStream, Xml.Encoding.UTF_8, xmlHandler);

        } catch (Exception e) {
        }
        return xmlHandler.getMap();
    }

    /**
     * Reads a whole file into an array sized from file.length(). The length is cast to int, so the
     * file must fit in an int-sized array.
     */
    public static byte[] getBytesFromFile(File file) throws IOException {
        InputStream is = new FileInputStream(file);

        // Get the size of the file
        long length = file.length();

        // You cannot create an array using a long type.
        // It needs to be an int type.
        byte[] bytes = new byte[(int) length];

        // Read in the bytes
        int offset = 0;
        // The loop is needed because read may return fewer bytes than asked for. Each pass
        // continues from the current offset.
        int numRead = 0;
        while (offset < bytes.length
                && (numRead = is.read(bytes, offset, bytes.length - offset)) >= 0) {
            offset += numRead;
        }

        // Ensure all the bytes have been read in
        if (offset < bytes.length) {
            is.close();
            throw new IOException("Could not completely read file " + file.getName());
        }

        // Close the input stream and return bytes
        is.close();
        return bytes;
    }

    /**
     * A null form makes the overload below send a GET.
     */
    private InputStream getInputStreamUsingHttpClient(String url, Context activity) {
        return getInputStreamUsingHttpClient(url, null, activity);
    }

    /** With a form, a POST that carries it in its body, so that credentials stay out of the URL. */
    private InputStream getInputStreamUsingHttpClient(String url, String form, Context activity) {
        InputStream rawInputStream = null;

        HttpRequestBase request;
        if (form == null) {
            request = new HttpGet(url);
        } else {
            HttpPost post = new HttpPost(url);
            post.setEntity(new StringEntity(form, ContentType.APPLICATION_FORM_URLENCODED));
            request = post;
        }
        // A new client for each request, built from the shared params and given the current
        // session cookie before execute.
        DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);
        setupAuthentication(httpClient);
        try {
            // The shared httpContext goes with every request, so the cookie store placed in it by
            // setupAuthentication is used.
            HttpResponse response = httpClient.execute(request, httpContext);

            // After a login redirect, the stream stays null and the caller's parse fails.
            // Otherwise the body stream is handed to the caller unread, and the caller consumes
            // it.
            if (!checkInvalidLoggedOutResponse(activity, response)) {
                HttpEntity entity = response.getEntity();
                rawInputStream = entity.getContent();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Network errors show a toast, and null is returned.
            showErrorMessage(activity);
        }

        return rawInputStream;
    }

    /**
     * Redirects to LoginActivity on 401 or 403 when no profile is loaded or the profile is not
     * anonymous. An anonymous profile getting 403 is not redirected, and its response is handled
     * as usual.
     */
    private boolean checkInvalidLoggedOutResponse(Context activity, HttpResponse response) {
        boolean loggedOut = false;
        final int statusCode = response.getStatusLine().getStatusCode();
        if ((MyApplication.profile == null || !MyApplication.profile.isAnonymous()) && (statusCode == 401 || statusCode == 403)) {
            Intent intent = new Intent(activity, LoginActivity.class);
            activity.startActivity(intent);
            loggedOut = true;
        }
        return loggedOut;
    }

    /**
     * Only the status code matters; the body is never read. Exceptions give false without a toast.
     */
    private boolean loadUrl(String url, Context activity) {
        boolean successfulPost = false;
        HttpGet request = new HttpGet(url);
        DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);
        setupAuthentication(httpClient);
        try {
            HttpResponse response = httpClient.execute(request, httpContext);
            if (!checkInvalidLoggedOutResponse(activity, response)) {

                if (response.getStatusLine().getStatusCode() == 200) {
                    successfulPost = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return successfulPost;
    }

    /**
     * Returns the body as text, or null after a login redirect or a network error, which also
     * shows a toast.
     */
    public String requestString(Activity activity, String url) {
        String string = null;
        HttpGet request = new HttpGet(url);
        DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);
        setupAuthentication(httpClient);
        try {
            HttpResponse response = httpClient.execute(request, httpContext);
            if (!checkInvalidLoggedOutResponse(activity, response)) {
                string = requestString(response);
            }
        } catch (Exception e) {
            e.printStackTrace();
            showErrorMessage(activity);
        }
        return string;
    }

    /**
     * Joins lines with no separator, so "a\nb" becomes "ab". The reader uses the platform default
     * charset. If reading fails partway, the initial "Error" is returned.
     */
    public String requestString(HttpResponse response) {
        String string = "Error";
        try {
            InputStream inputStream = response.getEntity().getContent();
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(inputStream)
            );
            StringBuilder str = new StringBuilder();
            String line = null;
            while ((line = in.readLine()) != null) {
                str.append(line);
            }
            inputStream.close();
            string = str.toString();
        } catch (Exception e) {
        }

        return string;
    }

    /**
     * Opens the URL with default URLConnection settings, so none of the HttpClient timeouts apply.
     * Returns null on failure.
     */
    private InputStream getInputStream(String url) {
        InputStream inputStream = null;
        try {
            URL urlURL = new URL(url);
            URLConnection urlConnection = urlURL.openConnection();

            inputStream = urlConnection.getInputStream();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return inputStream;
    }

    public static Bitmap resizeBitmap(String bitmapPath) {
        // Uses a sample size of 4 if the full-size decode runs out of memory.
        return resizeBitmap(bitmapPath, 4);
    }

    /**
     * Tries a full-resolution decode first. On OutOfMemoryError it retries, keeping one pixel in
     * every bitmapFactorySampleSize along each axis. Returns null when the file cannot be decoded.
     */
    public static Bitmap resizeBitmap(String bitmapPath, int bitmapFactorySampleSize) {
        Bitmap photo = null;
        try {
            photo = BitmapFactory.decodeFile(bitmapPath);
        } catch (OutOfMemoryError e) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = bitmapFactorySampleSize;
            photo = BitmapFactory.decodeFile(bitmapPath, options);
        }
        if (photo == null) {
            return null;
        }

        int width = photo.getWidth();
        int height = photo.getHeight();
        int newWidth = 640;
        int newHeight = 640;

        // calculate the scale
        if (width > newWidth || height > newHeight) {
            if (width >= height) {
                newWidth = 640;
                double ratio = (double) newWidth / (double) width;
                newHeight = (int) (ratio * height);
            } else if (height > width) {
                newHeight = 640;
                double ratio = (double) newHeight / (double) height;
                newWidth = (int) (ratio * width);
            }
        }


        // Smaller images keep the 640x640 target, so each axis is scaled on its own. For example,
        // 320x200 gets factors 2.0 and 3.2.
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;


        // create a matrix for the manipulation
        Matrix matrix = new Matrix();
        // resize the bit map
        matrix.postScale(scaleWidth, scaleHeight);

        // rotate the Bitmap
        matrix.postRotate(90);


        // The matrix also rotates the bitmap by 90 degrees, so the output's width and height are
        // swapped; a 640x480 result comes out 480x640. The final true enables filtering while
        // scaling.
        return Bitmap.createBitmap(photo, 0, 0, width, height, matrix, true);
    }

    /**
     * Returns the 32-character lowercase hex MD5 of the string, or an empty string if MD5 is
     * unavailable. getBytes uses the platform default charset, so non-ASCII input hashes according
     * to that charset.
     */
    public static final String md5(final String s) {
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest
                    .getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++) {
                // Masking with 0xFF reads the byte as unsigned, so -1 becomes "ff". Single digits
                // are zero-padded, so 10 becomes "0a" and every byte gives two characters.
                String h = Integer.toHexString(0xFF & messageDigest[i]);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Copies score and trophies into MyApplication.profile only when both profiles exist and their
     * user ids match. Any other profile, or a null, leaves the current one unchanged.
     */
    private void checkUserProfileForYourScore(UserProfile userProfile) {
        try {
            if (MyApplication.profile != null && userProfile != null && userProfile.getUserId() != null && userProfile.getUserId().equals(MyApplication.profile.getUserId())) {
                MyApplication.profile.setScore(userProfile.getScore());
                MyApplication.profile.setTrophies(userProfile.getTrophies());

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks each profile in turn. A null list throws inside the try, which catches it and changes
     * nothing.
     */
    private void checkUserProfilesForYourScores(List<UserProfile> userProfiles) {
        try {
            for (UserProfile userProfile : userProfiles) {
                checkUserProfileForYourScore(userProfile);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
