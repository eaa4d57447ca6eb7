// Stand-in for the app's backend (a replacement server for tests and the start command).
// The endpoints and all in-memory state; BackendServer serializes calls on one instance.
package org.welnedor.stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import org.welnedor.stub.server.BackendServer.ApiError;
import org.welnedor.stub.server.BackendServer.Html;
import org.welnedor.stub.server.BackendServer.Raw;
import org.welnedor.stub.server.BackendServer.Req;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Keeps every account, task, payment, push and file only in these in-memory maps and lists, so all
 * of it is lost when the process ends, whereas a real backend keeps it. Pushes, SMS codes and
 * payment outcomes are held or decided here rather than handed to outside services.
 */
final class Api {
    static final Set<String> ACTIVE = Set.of("accept", "user_pick_accept", "fcfw_accept", "arrived");
    static final Set<String> FINAL = Set.of("complete", "cancel", "reject");
    static final Set<String> PRIVATE_KEYS = Set.of("email", "id_card_no", "id_card_front", "id_card_back", "license_id", "real_name");
    static final String[] USER_FIELDS = {"name", "email", "preference", "version", "phone"};
    static final String[] DRIVER_FIELDS = {"name", "email", "phone", "plate", "model", "intro", "tag", "version", "seats",
        "license_id", "real_name", "license_date", "photo", "car_photo", "id_card_front", "id_card_back", "id_card_no", "car_color",
        "available", "offline", "visible", "searchable", "notify_realtime", "notify_reservation", "notify_range", "notify_reservation_range"};
    static final long MIN = 60_000L, DAY = 24 * 60 * MIN, ONLINE_WINDOW = 30 * MIN;

    // settings
    String apiKey = System.getProperty("stub.api.key", "YOUR_FINDTAXI_API_KEY");
    String webKey = System.getProperty("stub.web.key", "YOUR_API_KEY");
    String smsInbound = System.getProperty("stub.sms.number", "+886900000000");
    boolean paymentsAccepted, threeD;
    int forceUpdate, notifyUpdate, referralCoins = 100;
    final JsonObject thresholds = jo("inapp_payment", 300, "customize_ringtone", 300, "show_liked", 300, "hero_image", 1000, "favorite_comment", 500,
        "message_template", 500);

    // state
    private long seq = 1000;
    private final SecureRandom random = new SecureRandom();
    final Map<String, List<Map<String, String>>> outbox = new HashMap<>();
    final Map<String, String> smsCodes = new HashMap<>();
    final Map<String, Integer> coins = new HashMap<>();
    private final Map<String, String[]> tokens = new HashMap<>();
    private final Map<String, JsonObject> users = new LinkedHashMap<>(), drivers = new LinkedHashMap<>(), instances = new HashMap<>(),
        tasks = new LinkedHashMap<>(), locs = new HashMap<>(), cards = new HashMap<>(), stores = new HashMap<>(), subs = new HashMap<>(),
        lineTx = new HashMap<>(), groups = new LinkedHashMap<>(), smsPending = new HashMap<>(), aotp = new HashMap<>(), files = new HashMap<>();
    private final Map<String, byte[]> fileData = new HashMap<>();
    private final Map<String, Set<String>> verified = new HashMap<>();
    private final Map<String, Long> seen = new HashMap<>();
    private final Map<String, Integer> datagrams = new HashMap<>();
    private final Map<String, Map<String, JsonObject>> rows = new HashMap<>();
    private final Map<String, JsonArray> addresses = new HashMap<>();
    private final Map<String, List<JsonObject>> wallets = new HashMap<>();
    private final List<JsonObject> messages = new ArrayList<>(), driverComments = new ArrayList<>(), userComments = new ArrayList<>(),
        favorites = new ArrayList<>(), userBlacklist = new ArrayList<>(), driverBlacklist = new ArrayList<>(), blocks = new ArrayList<>(),
        issues = new ArrayList<>(), reports = new ArrayList<>(), scores = new ArrayList<>(), payments = new ArrayList<>(),
        donations = new ArrayList<>(), sysMessages = new ArrayList<>(), templates = new ArrayList<>(), groupComments = new ArrayList<>();

    interface Handler { Object run(Req r); }

    record Route(String method, Pattern pattern, char auth, int groups, Handler h) {}

    private final List<Route> routes = new ArrayList<>();

    Api() { routes(); }

    // ---------------------------------------------------------------- routing

    /** Path prefixes "4:" and "5:" stand for /api/v4 and /api/v5; {} is one path segment. Auth: N none, K key, A key+token, U/D key+user/driver token, W web page key, F key (upload). */
    private void on(String method, String path, char auth, Handler h) {
        String p = path.startsWith("4:") ? "/api/v4" + path.substring(2) : path.startsWith("5:") ? "/api/v5" + path.substring(2) : path;
        Pattern pat = Pattern.compile(Pattern.quote(p).replace("{}", "\\E([^/]+)\\Q") + "/?");
        routes.add(new Route(method, pat, auth, pat.matcher("").groupCount(), h));
    }

    Object dispatch(Req r) {
        Route best = null;
        Matcher bm = null;
        boolean pathMatched = false;
        for (Route rt : routes) {
            Matcher m = rt.pattern.matcher(r.path);
            if (!m.matches()) continue;
            pathMatched = true;
            if (rt.method.equals(r.method) && (best == null || rt.groups < best.groups)) { best = rt; bm = m; }
        }
        if (best == null) {
            throw pathMatched ? err(405, "METHOD_NOT_ALLOWED", r.method + " is not allowed on " + r.path)
                : err(404, "NOT_FOUND", "no endpoint " + r.method + " " + r.path);
        }
        r.args = new String[bm.groupCount()];
        for (int i = 0; i < r.args.length; i++) r.args[i] = bm.group(i + 1);
        auth(r, best.auth);
        return best.h.run(r);
    }

    private void auth(Req r, char a) {
        String h = r.header("Authorization");
        if (h != null && h.startsWith("Bearer ")) {
            String[] t = tokens.get(h.substring(7).trim());
            if (t != null) { r.role = t[0]; r.who = t[1]; }
        }
        if (a == 'N') return;
        String key = r.header("x-findtaxi-api-key");
        if (!(apiKey.equals(key) || (a == 'W' && webKey.equals(key)))) throw err(403, "INVALID_API_KEY", "missing or wrong x-findtaxi-api-key");
        if (a == 'A' && r.who == null) throw err(401, "INVALID_TOKEN", "a valid Bearer token is required");
        if (a == 'U' && !"user".equals(r.role)) throw err(401, "INVALID_TOKEN", "a passenger token is required");
        if (a == 'D' && !"driver".equals(r.role)) throw err(401, "INVALID_TOKEN", "a driver token is required");
    }

    private void routes() {
        // config and device
        on("GET", "4:/server_status", 'K', r -> jo("status", 0, "title", "", "message", ""));
        on("GET", "4:/user/version", 'K', r -> jo("force_update", forceUpdate, "notify_update", notifyUpdate));
        on("GET", "4:/driver/version", 'K', r -> jo("force_update", forceUpdate, "notify_update", notifyUpdate));
        on("GET", "4:/app_config", 'K', r -> jo("force_update", forceUpdate, "notify_update", notifyUpdate, "features_threshold", thresholds.deepCopy()));
        on("GET", "4:/routes_estimate", 'K', this::routesEstimate);
        on("GET", "4:/features_threshold", 'K', r -> thresholds.deepCopy());
        on("GET", "4:/driver/{}/feature_checker", 'A', this::featureChecker);
        on("POST", "4:/instance", 'K', this::instance);
        // accounts
        on("POST", "5:/user/login", 'K', r -> login(r, "user"));
        on("POST", "5:/driver/login", 'K', r -> login(r, "driver"));
        on("GET", "5:/user", 'U', r -> userView(user(r.who)));
        on("GET", "5:/driver", 'D', r -> driverView(driver(r.who), true));
        on("POST", "5:/user/signup", 'U', this::userSignup);
        on("POST", "5:/driver/signup", 'D', this::driverSignup);
        // passenger
        on("GET", "4:/user/{}", 'A', r -> userView(user(r.arg(0))));
        on("PUT", "4:/user/{}", 'A', this::userUpdate);
        on("POST", "4:/user/{}/bind", 'A', r -> bind(user(r.arg(0)), r));
        on("DELETE", "4:/user/{}/bind/{}", 'A', r -> unbind(user(r.arg(0)), r.arg(1)));
        on("GET", "4:/user/{}/statistics", 'A', this::userStatistics);
        on("GET", "4:/user/{}/task/ongoing/count", 'A', r -> jo("count", userTasks(r.arg(0), t -> !FINAL.contains(str(t, "last_status"))).size()));
        on("GET", "4:/user/{}/task/history", 'A', r -> page(views(userTasks(r.arg(0), t -> !bool(t, "_archived_user"))), r.q("page"), 30));
        on("GET", "4:/user/{}/task/history/{}", 'A', r -> views(userTasks(r.arg(0), t -> r.arg(1).equals(str(t, "_driver")))));
        on("GET", "4:/user/{}/task/{}", 'A', r -> taskView(userTask(r.arg(0), r.arg(1))));
        on("POST", "4:/user/{}/task/{}/archive", 'A', r -> archive(userTask(r.arg(0), r.arg(1)), "_archived_user"));
        on("POST", "4:/user/{}/task/{}/note", 'A', r -> note(userTask(r.arg(0), r.arg(1)), "user_extra", r.obj()));
        on("POST", "4:/user/{}/task/{}/message", 'A', r -> message(userTask(r.arg(0), r.arg(1)), "user", r.obj()));
        on("GET", "4:/user/{}/favorites", 'A', this::userFavorites);
        on("POST", "4:/user/{}/favorites", 'A', r -> addFavorite(r.arg(0), need(r.obj(), "driver")));
        on("GET", "4:/user/{}/favorites/nearby_count", 'A', this::favNearbyCount);
        on("GET", "4:/user/{}/favorites/{}", 'A', r -> arr(favorites.stream().filter(f -> is(f, "user", r.arg(0)) && is(f, "driver", r.arg(1))).map(this::favView)));
        on("DELETE", "4:/user/{}/favorites/{}", 'A', this::delFavorite);
        on("GET", "4:/user/{}/addresses", 'A', r -> { user(r.arg(0)); return addresses.getOrDefault(r.arg(0), new JsonArray()).deepCopy(); });
        on("POST", "4:/user/{}/addresses", 'A', this::setAddresses);
        on("GET", "4:/user/{}/blacklist", 'A', r -> arr(userBlacklist.stream().filter(b -> is(b, "user", r.arg(0)))
            .map(b -> with(pub(b), "driver", brief(drivers.get(str(b, "driver")), str(b, "driver"))))));
        on("POST", "4:/user/{}/blacklist", 'A', r -> blacklist(userBlacklist, r.arg(0), "user", "driver", r.obj()));
        on("DELETE", "4:/user/{}/blacklist/{}", 'A', r -> unblacklist(userBlacklist, "user", r.arg(0), "driver", r.arg(1)));
        on("POST", "4:/user/{}/issue", 'A', this::userIssue);
        on("POST", "/api/user/{}/report", 'N', r -> report("user", r.arg(0), r.obj()));
        on("GET", "/api/user/{}/comment", 'N', r -> arr(userComments.stream().filter(c -> is(c, "user", r.arg(0)))
            .sorted(byTime("time")).map(c -> with(pub(c), "name", name(drivers.get(str(c, "driver"))), "driver", brief(drivers.get(str(c, "driver")), str(c, "driver"))))));
        on("POST", "4:/user/{}/score", 'A', r -> score(r.arg(0), null, r.obj()));
        on("POST", "4:/user/{}/score/{}", 'A', r -> score(r.arg(0), r.arg(1), r.obj()));
        on("GET", "4:/user/{}/card", 'A', r -> { user(r.arg(0)); JsonObject c = cards.get(r.arg(0)); return c == null ? new JsonObject() : pub(c); });
        on("POST", "4:/user/{}/card/add", 'A', r -> addUserCard(user(r.arg(0)), r.obj()));
        on("GET", "4:/user/{}/card/add_foreground", 'W', r -> cardPage(user(r.arg(0)), "Add a credit card", null));
        on("POST", "4:/user/{}/card/add_foreground", 'N', this::cardPagePost);
        on("POST", "4:/user/{}/card/remove", 'A', r -> { user(r.arg(0)); if (cards.remove(r.arg(0)) == null) throw notFound("card of " + r.arg(0)); return jo("result", "success"); });
        on("GET", "4:/user/{}/payment", 'A', r -> arr(payments.stream().filter(p -> is(p, "user", r.arg(0)) && isShown(p)).sorted(byTime("create_at")).map(this::paymentView)));
        // driver
        on("GET", "4:/driver/nearby_v2", 'K', this::nearby);
        on("GET", "4:/driver/nearby", 'K', this::nearby);
        on("GET", "4:/driver/nearby_count", 'A', this::nearbyCount);
        on("GET", "4:/driver/search", 'K', this::search);
        on("GET", "4:/driver/referral_code/{}", 'A', r -> {
            JsonObject d = byReferral(r.arg(0));
            if (d == null) throw notFound("referral code " + r.arg(0));
            return jo("referral_code", r.arg(0), "driver", driverView(d, false));
        });
        on("GET", "4:/driver/private/{}", 'A', r -> driverView(driver(r.arg(0)), true));
        on("GET", "4:/driver/{}", 'K', r -> driverView(driver(r.arg(0)), false));
        on("PUT", "4:/driver/{}", 'A', r -> driverView(driverUpdate(driver(r.arg(0)), r.obj()), true));
        on("POST", "4:/driver/{}/bind", 'A', r -> bind(driver(r.arg(0)), r));
        on("DELETE", "4:/driver/{}/bind/{}", 'A', r -> unbind(driver(r.arg(0)), r.arg(1)));
        on("GET", "4:/driver/{}/location", 'A', r -> {
            JsonObject l = locs.get(r.arg(0));
            if (l == null) throw notFound("location of driver " + r.arg(0));
            return l.deepCopy();
        });
        on("GET", "4:/driver/{}/statistics_v2", 'A', this::driverStatistics);
        on("GET", "4:/driver/{}/comment", 'K', r -> page(driverCommentList(r.arg(0)), r.q("page"), 10));
        on("POST", "4:/driver/{}/comment/{}/favorite", 'A', r -> favComment(r.arg(0), r.arg(1), true));
        on("DELETE", "4:/driver/{}/comment/{}/favorite", 'A', r -> favComment(r.arg(0), r.arg(1), false));
        on("GET", "4:/driver/{}/favorites", 'A', r -> arr(favorites.stream().filter(f -> is(f, "driver", r.arg(0))).sorted(byTime("create_at"))
            .map(f -> jo("user", userBrief(str(f, "user")), "create_at", f.get("create_at"), "driver_allow", f.get("driver_allow")))));
        on("POST", "4:/driver/{}/favorites/{}/allow", 'A', r -> allowFav(r.arg(0), r.arg(1), true));
        on("POST", "4:/driver/{}/favorites/{}/disallow", 'A', r -> allowFav(r.arg(0), r.arg(1), false));
        on("GET", "4:/driver/{}/blacklist", 'A', r -> arr(driverBlacklist.stream().filter(b -> is(b, "driver", r.arg(0)))
            .map(b -> with(pub(b), "user", userBrief(str(b, "user"))))));
        on("POST", "4:/driver/{}/blacklist", 'A', r -> blacklist(driverBlacklist, r.arg(0), "driver", "user", r.obj()));
        on("DELETE", "/api/driver/{}/blacklist/{}", 'N', r -> unblacklist(driverBlacklist, "driver", r.arg(0), "user", r.arg(1)));
        on("POST", "4:/driver/{}/block_task_notification", 'A', this::blockNotification);
        on("POST", "/api/driver/{}/report", 'N', r -> report("driver", r.arg(0), r.obj()));
        on("GET", "4:/driver/{}/sys_message", 'A', r -> arr(sysMessages.stream().filter(m -> is(m, "driver", r.arg(0))).sorted(byTime("create_at")).map(Api::pub)));
        on("GET", "4:/driver/{}/sys_message/latest_update_time", 'A', r -> jo("time",
            sysMessages.stream().filter(m -> is(m, "driver", r.arg(0))).mapToLong(m -> m.get("create_at").getAsLong()).max().orElse(0)));
        on("GET", "4:/driver/{}/message_template", 'A', r -> arr(templates.stream().filter(m -> is(m, "driver", r.arg(0))).map(Api::pub)));
        on("POST", "4:/driver/{}/message_template", 'A', r -> {
            driver(r.arg(0));
            JsonObject m = jo("id", nid("mt"), "driver", r.arg(0), "message", need(r.obj(), "message"), "default", false, "create_at", now());
            templates.add(m);
            return pub(m);
        });
        on("POST", "4:/driver/{}/message_template/{}", 'A', r -> {
            JsonObject m = template(r.arg(0), r.arg(1));
            m.addProperty("message", need(r.obj(), "message"));
            return pub(m);
        });
        on("DELETE", "4:/driver/{}/message_template/{}", 'A', r -> { templates.remove(template(r.arg(0), r.arg(1))); return jo("result", "success", "id", r.arg(1)); });
        // tasks
        on("POST", "/speedy_task", 'N', r -> book(r.obj(), false));
        on("POST", "4:/task/favorite", 'A', r -> book(r.obj(), true));
        on("POST", "/task", 'N', r -> bookSpecified(r.obj()));
        on("GET", "4:/task/{}", 'A', r -> taskView(task(r.arg(0))));
        on("POST", "/task/{}/status", 'N', r -> changeStatus(task(r.arg(0)), r.obj()));
        on("GET", "4:/task/{}/acceptance", 'A', r -> arr(rowsOf(task(r.arg(0))).values().stream().filter(a -> !has(a, "driver_cancel_at")).map(this::rowView)));
        on("GET", "4:/task/{}/acceptance/{}", 'A', r -> { // a driver who only saw the task in the open list has a blank row
            JsonObject t = task(r.arg(0)), a = rowsOf(t).get(r.arg(1));
            return rowView(a != null ? a : blankRow(t, r.arg(1)));
        });
        on("POST", "4:/task/{}/acceptance/{}/pick", 'A', r -> pick(task(r.arg(0)), r.arg(1)));
        on("POST", "4:/task/{}/acceptance/{}/cancel", 'A', r -> cancelApply(task(r.arg(0)), r.arg(1)));
        on("POST", "4:/task/{}/acceptance/driver/{}/ack", 'A', r -> mark(r, "ack_at"));
        on("POST", "4:/task/{}/acceptance/driver/{}/show", 'A', r -> mark(r, "show_at"));
        on("POST", "4:/task/{}/acceptance/driver/{}/apply", 'A', r -> apply(task(r.arg(0)), driver(r.arg(1)), r.obj()));
        on("POST", "4:/task/{}/acceptance/driver/{}/reject", 'A', r -> mark(r, "driver_reject_at"));
        on("GET", "4:/task/{}/message", 'A', r -> { task(r.arg(0)); return arr(messages.stream().filter(m -> is(m, "task", r.arg(0))).map(Api::pub)); });
        on("POST", "4:/driver/{}/task/{}/message", 'A', r -> message(driverTask(r.arg(0), r.arg(1)), "driver", r.obj()));
        on("GET", "4:/driver/{}/task/open", 'A', this::openTasks);
        on("GET", "4:/driver/{}/task/accept", 'A', r -> {
            driver(r.arg(0));
            return views(tasks.values().stream().filter(t -> "new".equals(str(t, "last_status"))).filter(t -> {
                JsonObject a = rowsOf(t).get(r.arg(0));
                return a != null && has(a, "driver_accept_at") && !has(a, "driver_cancel_at");
            }).collect(Collectors.toList()));
        });
        on("GET", "4:/driver/{}/task/ongoing", 'A', r -> views(driverTasks(r.arg(0), t -> ACTIVE.contains(str(t, "last_status")))));
        on("GET", "4:/driver/{}/task/history", 'A', r -> page(views(driverTasks(r.arg(0),
            t -> FINAL.contains(str(t, "last_status")) && !bool(t, "_archived_driver"))), r.q("page"), 30));
        on("GET", "4:/driver/{}/task/{}", 'A', r -> taskView(driverTask(r.arg(0), r.arg(1))));
        on("POST", "4:/driver/{}/task/{}/archive", 'A', r -> archive(driverTask(r.arg(0), r.arg(1)), "_archived_driver"));
        on("POST", "4:/driver/{}/task/{}/note", 'A', r -> note(driverTask(r.arg(0), r.arg(1)), "driver_extra", r.obj()));
        // comments and feature groups
        on("POST", "4:/task/{}/driver_comment", 'A', r -> comment(task(r.arg(0)), null, true, r.obj()));
        on("PUT", "4:/task/{}/driver_comment/{}", 'A', r -> comment(task(r.arg(0)), r.arg(1), true, r.obj()));
        on("POST", "4:/task/{}/driver_comment/{}/reply", 'A', this::reply);
        on("POST", "4:/task/{}/user_comment", 'A', r -> comment(task(r.arg(0)), null, false, r.obj()));
        on("POST", "4:/task/{}/user_comment/{}", 'A', r -> comment(task(r.arg(0)), r.arg(1), false, r.obj()));
        on("GET", "4:/feature_group", 'K', this::featureGroups);
        on("GET", "4:/feature_group/{}/drivers", 'K', this::groupDrivers);
        on("GET", "4:/feature_group/{}/comments", 'K', r -> { group(r.arg(0)); return page(arr(groupComments.stream().filter(c -> is(c, "group", r.arg(0)))
            .sorted(byTime("time")).map(c -> with(pub(c), "user", userBrief(str(c, "user"))))), r.q("page"), 10); });
        on("POST", "4:/feature_group/{}/comments", 'A', this::groupComment);
        // payments
        on("POST", "4:/task/{}/pay", 'A', r -> pay(task(r.arg(0)), null, r.obj(), "card"));
        on("POST", "4:/task/{}/pay_google", 'A', r -> pay(task(r.arg(0)), null, r.obj(), "google_pay"));
        on("POST", "4:/task/{}/pay_and_binding", 'A', r -> pay(task(r.arg(0)), null, r.obj(), "card_binding"));
        on("POST", "4:/driver/{}/pay", 'A', r -> pay(null, driver(r.arg(0)), r.obj(), "card"));
        on("POST", "4:/driver/{}/pay_google", 'A', r -> pay(null, driver(r.arg(0)), r.obj(), "google_pay"));
        on("POST", "4:/driver/{}/pay_and_binding", 'A', r -> pay(null, driver(r.arg(0)), r.obj(), "card_binding"));
        on("GET", "4:/payment/{}/3d", 'W', this::threeDPage);
        on("GET", "4:/task/{}/payment", 'A', r -> { task(r.arg(0)); return arr(payments.stream().filter(p -> is(p, "task", r.arg(0)) && isShown(p)).map(this::paymentView)); });
        on("POST", "4:/driver/{}/payment/{}/refund", 'A', this::refund);
        on("GET", "4:/driver/{}/payment/transactions", 'A', r -> page(arr(payments.stream().filter(p -> is(p, "driver", r.arg(0)) && isShown(p))
            .sorted(byTime("create_at")).map(p -> with(paymentView(p), "user", userBrief(str(p, "user"))))), r.q("page"), 30));
        // store
        on("GET", "4:/driver/{}/store", 'A', r -> pub(store(r.arg(0))));
        on("POST", "4:/driver/{}/store/signup", 'A', this::storeSignup);
        on("POST", "4:/driver/{}/store/enable", 'A', r -> storeEnable(r.arg(0), true));
        on("POST", "4:/driver/{}/store/disable", 'A', r -> storeEnable(r.arg(0), false));
        on("GET", "4:/driver/{}/store/expire_at", 'A', r -> { driver(r.arg(0)); return jo("expire_at", storeExpireAt(r.arg(0))); });
        // donations, subscription, wallet, taxi coin
        on("GET", "4:/driver/{}/donate", 'A', r -> arr(donations.stream().filter(d -> is(d, "driver", r.arg(0)) && is(d, "status", "success"))
            .sorted(byTime("create_at")).map(Api::pub)));
        on("POST", "4:/driver/{}/donate", 'A', r -> cardDonate(driver(r.arg(0)), r.obj(), false));
        on("GET", "4:/driver/{}/donate/pending", 'A', r -> arr(donations.stream().filter(d -> is(d, "driver", r.arg(0)) && is(d, "status", "pending")
            && d.get("expire_at").getAsLong() > now()).map(Api::pendingView)));
        on("POST", "4:/driver/{}/donate/atm", 'A', r -> pendingDonation(driver(r.arg(0)), r.obj(), "atm"));
        on("POST", "4:/driver/{}/donate/barcode", 'A', r -> pendingDonation(driver(r.arg(0)), r.obj(), "barcode"));
        on("POST", "4:/driver/{}/donate/cvs", 'A', r -> pendingDonation(driver(r.arg(0)), r.obj(), "cvs"));
        on("POST", "4:/driver/{}/donate/line", 'A', r -> lineInit(driver(r.arg(0)), r.obj(), "donate"));
        on("POST", "4:/driver/{}/line_subscription/init", 'A', r -> lineInit(driver(r.arg(0)), r.obj(), "subscription"));
        on("GET", "4:/driver/{}/donate/line/status", 'A', r -> lineStatus(r.arg(0), r.q("id")));
        on("POST", "4:/driver/{}/donate/line/confirm", 'A', r -> lineStatus(r.arg(0), r.q("id") != null ? r.q("id") : str(r.obj(), "id")));
        on("GET", "4:/line_pay/{}", 'N', r -> {
            JsonObject tx = lineTx.get(r.arg(0));
            if (tx == null) throw notFound("transaction " + r.arg(0));
            return new Html(page("LINE Pay", "<p>Transaction " + esc(r.arg(0)) + ": " + tx.get("amount") + " TWD, " + esc(str(tx, "status")) + "</p>"));
        });
        on("POST", "4:/driver/{}/pay/newebpay", 'A', r -> newebpay(driver(r.arg(0)), r.obj()));
        on("GET", "4:/driver/{}/subscription", 'A', r -> { driver(r.arg(0)); JsonObject s = subs.get(r.arg(0)); return s == null ? new JsonObject() : pub(s); });
        on("POST", "4:/driver/{}/subscription", 'A', r -> cardDonate(driver(r.arg(0)), r.obj(), true));
        on("POST", "4:/driver/{}/subscription_amount", 'A', r -> {
            JsonObject s = subs.get(driver(r.arg(0)).get("id").getAsString());
            if (s == null) throw notFound("subscription of " + r.arg(0));
            s.addProperty("amount", amount(r.obj()));
            return pub(s);
        });
        on("GET", "4:/driver/{}/wallet", 'A', r -> { driver(r.arg(0)); return arr(wallets.getOrDefault(r.arg(0), List.of()).stream().map(Api::pub)); });
        on("POST", "4:/driver/{}/wallet/{}/remove", 'A', r -> {
            JsonObject c = walletCard(r.arg(0), r.arg(1));
            wallets.get(r.arg(0)).remove(c);
            return jo("result", "success", "id", r.arg(1));
        });
        on("GET", "4:/driver/{}/wallet/add", 'W', r -> cardPage(driver(r.arg(0)), "Add a card to the wallet", null));
        on("POST", "4:/driver/{}/wallet/add", 'N', this::walletPagePost);
        on("GET", "4:/driver/{}/taxi_coin", 'A', r -> { driver(r.arg(0)); return jo("taxi_coin", coins.getOrDefault(r.arg(0), 0)); });
        on("POST", "4:/driver/{}/pay/taxi_coin", 'A', this::payTaxiCoin);
        // phone validation and files
        on("POST", "4:/validation/sms/send_v2", 'A', r -> smsSend(r.obj(), true));
        on("POST", "4:/validation/sms/send", 'A', r -> smsSend(r.obj(), false));
        on("POST", "4:/validation/sms/verify", 'A', this::smsVerify);
        on("POST", "4:/validation/sms/aotp", 'A', this::smsAotp);
        on("POST", "4:/file/upload/{}", 'F', this::upload);
        on("POST", "/file/upload/{}", 'N', this::upload);
        on("GET", "/files/{}", 'N', r -> {
            JsonObject f = files.get(r.arg(0));
            if (f == null) throw notFound("file " + r.arg(0));
            return new Raw(fileData.get(r.arg(0)), str(f, "content_type"));
        });
        // older screens
        on("GET", "/comment/driver/{}", 'N', r -> driverCommentList(r.arg(0)));
        on("GET", "/driver", 'N', this::legacyDrivers);
        on("PUT", "/driver/{}", 'N', r -> {
            JsonObject b = r.obj(), d = driver(r.arg(0)), u = new JsonObject();
            for (String k : new String[]{"available", "visible"}) if (b.has(k)) u.add(k, b.get(k));
            return driverView(driverUpdate(d, u), true);
        });
    }

    // ---------------------------------------------------------------- accounts

    private Object login(Req r, String role) {
        JsonObject b = r.obj();
        String provider = need(b, "provider"), raw = need(b, "id"), ptoken = str(b, "token");
        if (!provider.equals("fb") && !provider.equals("google")) throw err(400, "INVALID_PROVIDER", "provider must be fb or google");
        // Only checks that a provider token is present; it is never verified with the provider. So
        // any non-blank token logs in, e.g. provider google with id 42 gives the account google_42
        // and a fresh token that lives only in the tokens map.
        if (ptoken == null || ptoken.isBlank()) throw err(401, "INVALID_PROVIDER_TOKEN", "the provider token is missing");
        String id = provider + "_" + raw, token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, new String[]{role, id});
        boolean registered = (role.equals("user") ? users : drivers).containsKey(id);
        return jo("token", token, "id", id, "role", role, "registered", registered);
    }

    private Object userSignup(Req r) {
        JsonObject b = r.obj();
        String name = need(b, "name");
        JsonObject u = users.get(r.who);
        if (u == null) {
            u = jo("id", r.who, "name", name, "email", null, "phone", null, "version", null, "validation_phone", false, "preference", null,
                "referral_code", null, "create_at", now());
            users.put(r.who, u);
        }
        for (String k : USER_FIELDS) if (b.has(k)) u.add(k, b.get(k));
        touchPhone("user", u);
        u.addProperty("update_at", now());
        return userView(u);
    }

    private Object driverSignup(Req r) {
        JsonObject b = r.obj();
        need(b, "name");
        JsonObject d = drivers.get(r.who);
        if (d == null) {
            long n = ++seq;
            d = jo("id", r.who, "unique_id", "D" + n, "referral_code", Long.toString(n * 7919L, 36).toUpperCase(), "tag", new JsonArray(),
                "photo", jo("photo", null, "album", new JsonArray(), "license", null), "seats", 4, "available", true, "offline", false,
                "visible", true, "searchable", true, "notify_realtime", true, "notify_reservation", true, "notify_range", 10,
                "notify_reservation_range", 30, "validation_phone", false, "validation_license", false, "create_at", now());
            drivers.put(r.who, d);
        }
        return driverView(driverUpdate(d, b), true);
    }

    private JsonObject driverUpdate(JsonObject d, JsonObject b) {
        if (b.has("notify_range") || b.has("notify_reservation_range")) {
            for (String k : new String[]{"notify_range", "notify_reservation_range"}) {
                Double v = dbl(b, k);
                if (b.has(k) && (v == null || v < 1 || v > 50)) throw err(400, "INVALID_RANGE", k + " must be 1..50 km");
            }
        }
        if (b.has("tag") && !b.get("tag").isJsonArray() && !b.get("tag").isJsonNull()) throw err(400, "INVALID_TAG", "tag must be an array");
        for (String k : DRIVER_FIELDS) if (b.has(k)) d.add(k, b.get(k).deepCopy());
        if (b.has("fcm_token")) d.add("_fcm_token", b.get("fcm_token"));
        if (d.get("tag") == null || d.get("tag").isJsonNull()) d.add("tag", new JsonArray());
        JsonObject photo = sub(d, "photo");
        d.addProperty("validation_license", photo != null && str(photo, "license") != null && str(d, "license_id") != null);
        touchPhone("driver", d);
        d.addProperty("update_at", now());
        return d;
    }

    /** validation_phone is true only for a phone verified by SMS for this account. */
    private void touchPhone(String role, JsonObject p) {
        String phone = str(p, "phone");
        p.addProperty("validation_phone", phone != null && verified.getOrDefault(role + ":" + str(p, "id"), Set.of()).contains(phone));
    }

    private Object userUpdate(Req r) {
        JsonObject u = user(r.arg(0)), b = r.obj();
        if (b.has("referral_code") && !b.get("referral_code").isJsonNull()) {
            String code = b.get("referral_code").getAsString();
            JsonObject d = byReferral(code);
            if (d == null) throw notFound("referral code " + code);
            if (str(u, "_referrer") != null) throw err(409, "ALREADY_REFERRED", "a referral code was already entered");
            String did = str(d, "id");
            if (did.equals(str(u, "id"))) throw err(400, "DRIVER_AND_USER_IS_THE_SAME", "one's own referral code");
            u.addProperty("referral_code", code);
            u.addProperty("_referrer", did);
            coins.merge(did, referralCoins, Integer::sum);
            push(did, jo("type", "REFERRAL_USER_NOTICE", "msg", name(u) + " joined with your referral code (+" + referralCoins + " taxi coins)",
                "user", jo("id", str(u, "id"), "name", name(u)), "time", now()));
            if (bool(b, "favorite") && findFav(str(u, "id"), did) == null) addFavorite(str(u, "id"), did);
        }
        for (String k : USER_FIELDS) if (b.has(k)) u.add(k, b.get(k));
        if (b.has("fcm_token")) u.add("_fcm_token", b.get("fcm_token"));
        touchPhone("user", u);
        u.addProperty("update_at", now());
        return userView(u);
    }

    private Object bind(JsonObject p, Req r) {
        String inst = need(r.obj(), "instance");
        JsonArray list = p.has("_instances") ? p.getAsJsonArray("_instances") : new JsonArray();
        if (!list.contains(new JsonPrimitive(inst))) list.add(inst);
        p.add("_instances", list);
        return jo("id", str(p, "id"), "instance", inst, "registered", instances.containsKey(inst), "instances", list.deepCopy());
    }

    private Object unbind(JsonObject p, String inst) {
        JsonArray list = p.has("_instances") ? p.getAsJsonArray("_instances") : new JsonArray();
        if (!list.remove(new JsonPrimitive(inst))) throw notFound("binding " + inst);
        return jo("id", str(p, "id"), "instance", inst, "instances", list.deepCopy());
    }

    private Object instance(Req r) {
        JsonObject b = r.obj();
        String id = need(b, "id");
        JsonObject i = b.deepCopy();
        i.addProperty("update_at", now());
        JsonObject old = instances.put(id, i);
        i.addProperty("create_at", old == null ? now() : old.get("create_at").getAsLong());
        return i.deepCopy();
    }

    // ---------------------------------------------------------------- views

    JsonObject user(String uid) {
        JsonObject u = users.get(uid);
        if (u == null) throw err(404, "PROFILE_NOT_FOUND", "user " + uid + " is not registered (RECORD_NOT_FOUND)");
        return u;
    }

    JsonObject driver(String did) {
        JsonObject d = drivers.get(did);
        if (d == null) throw err(404, "PROFILE_NOT_FOUND", "driver " + did + " is not registered (RECORD_NOT_FOUND)");
        return d;
    }

    private JsonObject task(String tid) {
        JsonObject t = tasks.get(tid);
        if (t == null) throw notFound("task " + tid);
        return t;
    }

    private JsonObject userTask(String uid, String tid) {
        JsonObject t = task(tid);
        if (!uid.equals(str(t, "_user"))) throw notFound("task " + tid + " of user " + uid);
        return t;
    }

    private JsonObject driverTask(String did, String tid) {
        JsonObject t = task(tid);
        if (!did.equals(str(t, "_driver"))) throw notFound("task " + tid + " of driver " + did);
        return t;
    }

    private JsonObject userView(JsonObject u) {
        String uid = str(u, "id");
        JsonObject v = pub(u);
        v.addProperty("creditcard", cards.containsKey(uid));
        rank(v, userComments.stream().filter(c -> is(c, "user", uid)).collect(Collectors.toList()), "");
        v.addProperty("no_show_count", reports.stream().filter(x -> is(x, "target", "user") && is(x, "user", uid) && is(x, "category", "no_show")).count());
        v.addProperty("blacklist_count", driverBlacklist.stream().filter(b -> is(b, "user", uid)).count());
        v.addProperty("favorite_count", favorites.stream().filter(f -> is(f, "user", uid)).count());
        return v;
    }

    private JsonElement userBrief(String uid) {
        JsonObject u = users.get(uid);
        if (u == null) return uid == null ? JsonNull.INSTANCE : jo("id", uid, "name", null);
        JsonObject full = userView(u), v = new JsonObject();
        for (String k : new String[]{"id", "name", "phone", "version", "preference", "avg_rank", "rank_count", "no_show_count", "blacklist_count"}) v.add(k, full.get(k));
        return v;
    }

    private static JsonElement brief(JsonObject p, String id) {
        return id == null ? JsonNull.INSTANCE : jo("id", id, "name", name(p), "plate", p == null ? null : p.get("plate"), "phone", p == null ? null : p.get("phone"));
    }

    private JsonObject driverView(JsonObject d, boolean priv) {
        String did = str(d, "id");
        JsonObject v = pub(d);
        if (!priv) PRIVATE_KEYS.forEach(v::remove);
        // Every driver carries loc, as the app expects: one never located has the app's own no-fix point
        // (DriverServiceDaemon.getJail), as of its registration.
        JsonObject loc = locs.getOrDefault(did, jo("lat", -90, "lng", 0, "time", d.get("create_at")));
        v.add("loc", jo("lat", loc.get("lat"), "lng", loc.get("lng"), "time", loc.get("time")));
        v.addProperty("update_at", Math.max(d.get("update_at").getAsLong(), seen.getOrDefault(did, 0L)));
        List<JsonObject> cs = driverComments.stream().filter(c -> is(c, "driver", did)).collect(Collectors.toList());
        rank(v, cs, "");
        Map<String, JsonObject> latest = new LinkedHashMap<>();
        cs.stream().sorted(Comparator.comparingLong(c -> c.get("time").getAsLong())).forEach(c -> latest.put(str(c, "user"), c));
        rank(v, new ArrayList<>(latest.values()), "_unique");
        rank(v, latest.values().stream().filter(c -> c.get("time").getAsLong() > now() - 30 * DAY).collect(Collectors.toList()), "_unique_30");
        v.addProperty("fav_count", favorites.stream().filter(f -> is(f, "driver", did)).count());
        long blacklisted = userBlacklist.stream().filter(b -> is(b, "driver", did)).count();
        v.addProperty("blacklist_count", blacklisted);
        v.addProperty("no_show_count", reports.stream().filter(x -> is(x, "target", "driver") && is(x, "driver", did) && is(x, "category", "no_show")).count());
        List<JsonObject> mine = tasks.values().stream().filter(t -> is(t, "_driver", did)).collect(Collectors.toList());
        long done = mine.stream().filter(t -> FINAL.contains(str(t, "last_status"))).count();
        long complete = mine.stream().filter(t -> is(t, "last_status", "complete")).count();
        long served = mine.stream().map(t -> str(t, "_user")).distinct().count();
        v.add("cmpl_ratio", done == 0 ? JsonNull.INSTANCE : new JsonPrimitive((double) complete / done));
        v.add("block_ratio", served == 0 ? JsonNull.INSTANCE : new JsonPrimitive(Math.min(1.0, (double) blacklisted / served)));
        int sum = donationSum(did);
        JsonObject vip = jo("sum", sum);
        for (String k : thresholds.keySet()) vip.addProperty(k, sum >= thresholds.get(k).getAsInt());
        vip.addProperty("inapp_payment", sum >= thresholds.get("inapp_payment").getAsInt() && storeReady(did));
        v.add("vip_feature", vip);
        String fc = str(d, "_favorite_comment");
        JsonObject favorite = fc == null ? null : commentView(find(driverComments, fc));
        if (favorite != null) favorite.add("user", favorite.getAsJsonObject("user").get("name")); // the profile screens read its user as the name
        v.add("favorite_comment", favorite);
        JsonObject g = groups.values().stream().filter(x -> x.getAsJsonArray("_members").contains(new JsonPrimitive(did))).findFirst().orElse(null);
        v.addProperty("partner", g != null);
        if (g != null) v.add("taxiline", jo("id", g.get("id"), "name", g.get("name"))); // absent when none: the lists read has("taxiline") as one
        return v;
    }

    private static void rank(JsonObject v, List<JsonObject> cs, String suffix) {
        double avg = cs.stream().mapToDouble(c -> c.get("rank").getAsDouble()).average().orElse(0);
        v.addProperty("avg_rank" + suffix, Math.round(avg * 100) / 100.0);
        v.addProperty("rank_count" + suffix, cs.size());
    }

    private JsonObject taskView(JsonObject t) {
        String tid = str(t, "id");
        JsonObject v = pub(t);
        v.add("user", userBrief(str(t, "_user")));
        String did = str(t, "_driver");
        if (did != null) v.add("driver", drivers.containsKey(did) ? driverView(drivers.get(did), false) : jo("id", did)); // absent until one is assigned: has("driver") means assigned
        v.addProperty("acceptance_count", rowsOf(t).values().stream().filter(a -> has(a, "driver_accept_at") && !has(a, "driver_cancel_at")).count());
        v.addProperty("message_count", messages.stream().filter(m -> is(m, "task", tid)).count());
        JsonArray st = t.getAsJsonArray("status");
        v.add("last_status_info", st.get(st.size() - 1).deepCopy());
        String dc = str(t, "_driver_comment"), uc = str(t, "_user_comment");
        v.add("driver_comment", dc == null ? JsonNull.INSTANCE : commentView(find(driverComments, dc)));
        v.add("user_comment", uc == null ? JsonNull.INSTANCE : commentView(find(userComments, uc)));
        return v;
    }

    private JsonArray views(List<JsonObject> ts) {
        JsonArray a = new JsonArray();
        ts.stream().sorted(byTime("create_at")).forEach(t -> a.add(taskView(t)));
        return a;
    }

    private List<JsonObject> userTasks(String uid, Predicate<JsonObject> p) {
        user(uid);
        return tasks.values().stream().filter(t -> is(t, "_user", uid)).filter(p).collect(Collectors.toList());
    }

    private List<JsonObject> driverTasks(String did, Predicate<JsonObject> p) {
        driver(did);
        return tasks.values().stream().filter(t -> is(t, "_driver", did)).filter(p).collect(Collectors.toList());
    }

    // ---------------------------------------------------------------- location and nearby

    String location(String payload) {
        JsonObject o;
        try {
            o = JsonParser.parseString(payload).getAsJsonObject();
        } catch (RuntimeException e) {
            return "ERR not a JSON object";
        }
        String did = str(o, "id");
        if (did == null) return "ERR no id";
        int n = datagrams.merge(did, 1, Integer::sum);
        seen.put(did, now());
        JsonObject l = sub(o, "loc");
        Double lat = dbl(l, "lat"), lng = dbl(l, "lng");
        if (l != null && !bool(l, "error") && lat != null && lng != null && lat > -90 && lat <= 90) {
            JsonObject loc = jo("lat", lat, "lng", lng, "time", l.has("time") ? l.get("time") : new JsonPrimitive(now()));
            for (String k : new String[]{"accuracy", "speed", "keepAlive"}) if (l.has(k)) loc.add(k, l.get(k));
            locs.put(did, loc);
        }
        JsonObject d = drivers.get(did);
        if (d != null && o.has("instance")) d.add("_instance", o.get("instance"));
        return "ACK " + n;
    }

    private Double distM(String did, double lat, double lng) {
        JsonObject l = locs.get(did);
        return l == null ? null : dist(lat, lng, l.get("lat").getAsDouble(), l.get("lng").getAsDouble());
    }

    private boolean online(JsonObject d) {
        String did = str(d, "id");
        return bool(d, "available") && !bool(d, "offline") && locs.containsKey(did) && now() - seen.getOrDefault(did, 0L) <= ONLINE_WINDOW;
    }

    private boolean blocked(String uid, String did) {
        return uid != null && (uid.equals(did)
            || userBlacklist.stream().anyMatch(b -> is(b, "user", uid) && is(b, "driver", did))
            || driverBlacklist.stream().anyMatch(b -> is(b, "user", uid) && is(b, "driver", did))
            || blocks.stream().anyMatch(b -> is(b, "user", uid) && is(b, "driver", did) && (b.get("until").isJsonNull() || b.get("until").getAsLong() > now())));
    }

    /** Whether a driver fits a task's requirements (seats, tag, feature group, in-app payment, blocks). */
    private boolean fits(JsonObject d, JsonObject t) {
        String did = str(d, "id");
        if (blocked(str(t, "_user"), did)) return false;
        Double seats = dbl(t, "seats"), dseats = dbl(d, "seats");
        if (seats != null && (dseats == null ? 4 : dseats) < seats) return false;
        String tag = str(t, "tag");
        boolean inapp = driverView(d, false).getAsJsonObject("vip_feature").get("inapp_payment").getAsBoolean();
        if (tag != null && !tag.isEmpty() && !(tag.equals("credit-card") ? inapp : d.getAsJsonArray("tag").contains(new JsonPrimitive(tag)))) return false;
        String line = str(t, "taxiline");
        if (line != null && !line.isEmpty()) {
            JsonObject g = groups.get(line);
            if (g == null || !g.getAsJsonArray("_members").contains(new JsonPrimitive(did))) return false;
        }
        return !bool(t, "taxi_pay") || inapp;
    }

    private double driverRangeKm(JsonObject d, boolean reservation) {
        Double r = dbl(d, reservation ? "notify_reservation_range" : "notify_range");
        return r == null ? (reservation ? 30 : 10) : r;
    }

    /** Drivers a new booking is pushed to: online, in the task's and their own range, accepting that kind of booking. */
    private boolean notifiable(JsonObject d, JsonObject t, double km) {
        boolean res = bool(t, "reservation");
        JsonObject loc = sub(t, "pick_up") == null ? null : sub(sub(t, "pick_up"), "loc");
        if (loc == null || !online(d) || !bool(d, res ? "notify_reservation" : "notify_realtime") || !fits(d, t)) return false;
        Double m = distM(str(d, "id"), dbl(loc, "lat"), dbl(loc, "lng"));
        return m != null && m <= 1000 * Math.min(km, driverRangeKm(d, res));
    }

    private double[] latLng(Req r) {
        try {
            return new double[]{Double.parseDouble(r.q("lat")), Double.parseDouble(r.q("lng"))};
        } catch (RuntimeException e) {
            throw err(400, "INVALID_LOCATION", "lat and lng are required numbers");
        }
    }

    private Object nearby(Req r) {
        double[] p = latLng(r);
        String tag = r.q("tag");
        String uid = "user".equals(r.role) ? r.who : null;
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject d : drivers.values()) {
            Double m = distM(str(d, "id"), p[0], p[1]);
            if (m == null || m > 10_000 || d.get("visible") != null && !bool(d, "visible") || blocked(uid, str(d, "id"))) continue;
            if (tag != null && !tag.isEmpty() && !d.getAsJsonArray("tag").contains(new JsonPrimitive(tag))) continue;
            JsonObject v = driverView(d, false);
            v.addProperty("distance", Math.round(m));
            out.add(v);
        }
        out.sort(Comparator.comparingDouble(v -> v.get("distance").getAsDouble()));
        return arr(out.stream());
    }

    private JsonObject counts(Iterable<JsonObject> ds, JsonObject t) {
        JsonObject loc = t.getAsJsonObject("pick_up").getAsJsonObject("loc");
        JsonObject c = jo("2", 0, "5", 0, "10", 0);
        for (JsonObject d : ds) {
            for (int km : new int[]{2, 5, 10}) {
                if (notifiable(d, t, km)) c.addProperty(String.valueOf(km), c.get(String.valueOf(km)).getAsInt() + 1);
            }
        }
        return c;
    }

    private JsonObject probeTask(Req r, String uid) {
        double[] p = latLng(r);
        JsonObject t = jo("_user", uid, "pick_up", jo("loc", jo("lat", p[0], "lng", p[1])), "tag", r.q("tag"), "taxiline", r.q("taxiline"),
            "taxi_pay", "true".equals(r.q("taxi_pay")), "reservation", "true".equals(r.q("reservation")));
        if (r.q("seats") != null) t.addProperty("seats", Double.parseDouble(r.q("seats")));
        return t;
    }

    private Object nearbyCount(Req r) {
        String uid = r.q("user") != null ? r.q("user") : "user".equals(r.role) ? r.who : null;
        return counts(drivers.values(), probeTask(r, uid));
    }

    private Object favNearbyCount(Req r) {
        String uid = r.arg(0);
        user(uid);
        List<JsonObject> favs = favorites.stream().filter(f -> is(f, "user", uid) && bool(f, "driver_allow"))
            .map(f -> drivers.get(str(f, "driver"))).filter(d -> d != null).collect(Collectors.toList());
        return counts(favs, probeTask(r, uid));
    }

    private Object search(Req r) {
        String q = r.q("name");
        if (q == null || q.isBlank()) throw err(400, "MISSING_FIELD", "name is required");
        String needle = q.trim().toLowerCase();
        double[] p = r.q("lat") != null && r.q("lng") != null ? latLng(r) : null;
        return arr(drivers.values().stream().filter(d -> d.get("searchable") == null || bool(d, "searchable"))
            .filter(d -> (name(d) + " " + str(d, "plate") + " " + str(d, "unique_id")).toLowerCase().contains(needle)).map(d -> {
                JsonObject v = driverView(d, false);
                Double m = p == null ? null : distM(str(d, "id"), p[0], p[1]);
                if (m != null) v.addProperty("distance", Math.round(m));
                return v;
            }));
    }

    private Object legacyDrivers(Req r) {
        String line = r.q("taxiline");
        double[] p = r.q("lat") != null && r.q("lng") != null ? latLng(r) : null;
        return arr(drivers.values().stream().filter(d -> line == null || line.isEmpty()
                || groups.containsKey(line) && groups.get(line).getAsJsonArray("_members").contains(new JsonPrimitive(str(d, "id"))))
            .filter(d -> p == null || distM(str(d, "id"), p[0], p[1]) != null && distM(str(d, "id"), p[0], p[1]) <= 10_000)
            .map(d -> driverView(d, false)));
    }

    private Object routesEstimate(Req r) {
        double[] a, b;
        try {
            a = pair(r.q("from"));
            b = pair(r.q("to"));
        } catch (RuntimeException e) {
            throw err(400, "INVALID_REQUEST", "from and to must be lat,lng");
        }
        double straight = dist(a[0], a[1], b[0], b[1]);
        if (straight < 1 || straight > 500_000) return jo("error", jo("code", "ZERO_RESULTS", "message", "no route between these points"));
        long meters = Math.round(straight * 1.3);
        return jo("distance", meters, "duration", Math.round(meters / (30 / 3.6)), "from", jo("lat", a[0], "lng", a[1]), "to", jo("lat", b[0], "lng", b[1]));
    }

    private static double[] pair(String s) {
        String[] p = s.split(",");
        return new double[]{Double.parseDouble(p[0].trim()), Double.parseDouble(p[1].trim())};
    }

    // ---------------------------------------------------------------- tasks

    private JsonObject newTask(JsonObject b, String type) {
        String uid = need(b, "user");
        user(uid);
        JsonObject pu = sub(b, "pick_up"), loc = pu == null ? null : sub(pu, "loc");
        if (dbl(loc, "lat") == null || dbl(loc, "lng") == null) throw err(400, "INVALID_PICK_UP", "pick_up.loc.lat and pick_up.loc.lng are required");
        if (dbl(pu, "time") == null) pu.addProperty("time", now());
        JsonObject t = b.deepCopy();
        t.remove("user");
        t.remove("driver");
        for (String k : new ArrayList<>(t.keySet())) if (k.startsWith("_")) t.remove(k);
        long n = now();
        t.addProperty("id", nid("t"));
        t.addProperty("type", type);
        t.addProperty("reservation", bool(b, "reservation"));
        if (dbl(b, "create_at") == null) t.addProperty("create_at", n);
        t.addProperty("update_at", n);
        String pref = str(b, "payment_preference");
        t.addProperty("taxi_pay", "taxi_pay".equals(pref) || "taxi_pay_first".equals(pref));
        t.addProperty("total_amount", 0);
        t.add("acceptance", JsonNull.INSTANCE);
        t.add("status", new JsonArray());
        t.addProperty("_user", uid);
        addStatus(t, "user", "new", null);
        tasks.put(str(t, "id"), t);
        return t;
    }

    private Object book(JsonObject b, boolean favOnly) {
        String type = str(b, "type") == null ? "USER_PICK" : str(b, "type");
        if (!type.equals("USER_PICK") && !type.equals("FCFW")) throw err(400, "INVALID_TYPE", "type must be USER_PICK or FCFW");
        JsonObject t = newTask(b, type);
        String uid = str(t, "_user");
        Double range = dbl(b, "range");
        int n = 0;
        for (JsonObject d : drivers.values()) {
            String did = str(d, "id");
            if (favOnly && findFav(uid, did) == null || favOnly && !bool(findFav(uid, did), "driver_allow")) continue;
            if (!notifiable(d, t, range == null ? 10 : range)) continue;
            rowsOf(t).put(did, jo("id", did, "task", str(t, "id"), "driver", did, "notified_at", now(), "query_type", "push", "ack_at", null,
                "show_at", null, "driver_accept_at", null, "driver_reject_at", null, "driver_cancel_at", null, "estimate_time", null,
                "quoted_price", null, "extra", null));
            push(did, speedy("SPEEDY_NEW", t));
            n++;
        }
        return jo("drivers", n, "task", taskView(t));
    }

    private Object bookSpecified(JsonObject b) {
        String did = need(b, "driver");
        JsonObject d = driver(did);
        if (blocked(str(b, "user"), did)) throw err(403, "DRIVER_UNAVAILABLE", "this driver does not take bookings from this passenger");
        JsonObject t = newTask(b, "SPECIFIED");
        t.addProperty("_driver", str(d, "id"));
        JsonArray st = t.getAsJsonArray("status");
        push(did, statusPush(t, st.get(0).getAsJsonObject()));
        return taskView(t);
    }

    private JsonObject addStatus(JsonObject t, String role, String status, String msg) {
        JsonObject e = jo("role", role, "time", now(), "status", status, "msg", msg == null || msg.isEmpty() ? null : msg);
        t.getAsJsonArray("status").add(e);
        t.addProperty("last_status", status);
        t.addProperty("update_at", now());
        return e;
    }

    private Object changeStatus(JsonObject t, JsonObject b) {
        String role = need(b, "role"), st = need(b, "status"), last = str(t, "last_status"), type = str(t, "type");
        if (!role.equals("user") && !role.equals("driver")) throw err(400, "INVALID_ROLE", "role must be user or driver");
        if (FINAL.contains(last)) throw err(409, "TASK_CLOSED", "the task is already " + last);
        boolean assigned = ACTIVE.contains(last), ok;
        if (role.equals("user")) {
            ok = st.equals("cancel") || st.equals("complete") && assigned;
        } else {
            ok = str(t, "_driver") != null && switch (st) {
                case "accept", "reject" -> type.equals("SPECIFIED") && last.equals("new");
                case "arrived" -> assigned && !last.equals("arrived");
                case "complete" -> last.equals("arrived");
                case "cancel" -> assigned;
                default -> false;
            };
        }
        if (!ok) throw err(409, "INVALID_STATUS_CHANGE", role + " cannot set " + st + " when the task is " + last);
        JsonObject e = addStatus(t, role, st, str(b, "msg"));
        String did = str(t, "_driver");
        if (role.equals("driver")) {
            push(str(t, "_user"), statusPush(t, e));
        } else if (did != null) {
            push(did, statusPush(t, e));
        } else if (st.equals("cancel")) {
            rowsOf(t).values().stream().filter(a -> !has(a, "driver_reject_at") && !has(a, "driver_cancel_at"))
                .forEach(a -> push(str(a, "driver"), with(speedy("SPEEDY_APPLY_FAIL", t), "cancel", true)));
        }
        return taskView(t);
    }

    private Map<String, JsonObject> rowsOf(JsonObject t) {
        return rows.computeIfAbsent(str(t, "id"), k -> new LinkedHashMap<>());
    }

    private JsonObject row(JsonObject t, String did) {
        JsonObject a = rowsOf(t).get(did);
        if (a == null) throw notFound("acceptance " + did + " of task " + str(t, "id"));
        return a;
    }

    private JsonObject openRow(JsonObject t, String did) {
        return rowsOf(t).computeIfAbsent(did, k -> blankRow(t, did));
    }

    private JsonObject blankRow(JsonObject t, String did) {
        driver(did);
        return jo("id", did, "task", str(t, "id"), "driver", did, "notified_at", null, "query_type", "open",
            "ack_at", null, "show_at", null, "driver_accept_at", null, "driver_reject_at", null, "driver_cancel_at", null,
            "estimate_time", null, "quoted_price", null, "extra", null);
    }

    private JsonObject rowView(JsonObject a) {
        JsonObject v = pub(a);
        String did = str(a, "driver");
        JsonObject d = drivers.get(did), t = tasks.get(str(a, "task"));
        v.add("driver", d == null ? new JsonPrimitive(did) : driverView(d, false));
        if (locs.containsKey(did)) v.add("loc", locs.get(did).deepCopy());
        v.add("car_color", d == null ? JsonNull.INSTANCE : d.get("car_color"));
        JsonObject ploc = sub(sub(t, "pick_up"), "loc");
        Double m = ploc == null ? null : distM(did, dbl(ploc, "lat"), dbl(ploc, "lng"));
        v.add("distance", m == null ? JsonNull.INSTANCE : new JsonPrimitive(Math.round(m)));
        return v;
    }

    private Object mark(Req r, String field) {
        JsonObject t = task(r.arg(0)), a = openRow(t, r.arg(1));
        if (field.equals("driver_reject_at") && has(a, "driver_accept_at") && !has(a, "driver_cancel_at")) {
            throw err(409, "ALREADY_APPLIED", "withdraw the application instead");
        }
        a.addProperty(field, now());
        return with(rowView(a), "result", "success");
    }

    private Object apply(JsonObject t, JsonObject d, JsonObject b) {
        String did = str(d, "id"), last = str(t, "last_status"), type = str(t, "type");
        if (type.equals("SPECIFIED")) throw err(400, "WRONG_TASK_TYPE", "a specified booking is answered through its status");
        if (blocked(str(t, "_user"), did)) throw err(403, "BLOCKED", "this passenger and driver are blocked from each other");
        JsonObject a = openRow(t, did);
        if (last.equals("cancel")) return jo("result", "user_cancel");
        if (!last.equals("new") || str(t, "_driver") != null) return jo("result", type.equals("FCFW") ? "lose" : "task_closed");
        boolean again = has(a, "driver_accept_at") && !has(a, "driver_cancel_at");
        a.addProperty("driver_accept_at", now());
        a.add("driver_cancel_at", JsonNull.INSTANCE);
        a.add("driver_reject_at", JsonNull.INSTANCE);
        for (String k : new String[]{"estimate_time", "quoted_price", "extra"}) a.add(k, b.has(k) ? b.get(k) : JsonNull.INSTANCE);
        String uid = str(t, "_user");
        if (type.equals("FCFW")) {
            assign(t, a);
            addStatus(t, "driver", "fcfw_accept", null);
            push(uid, with(speedy("SPEEDY_FCFW_ACCEPTED", t), "driver", brief(d, did)));
            failOthers(t, did);
            return jo("result", "win", "task", taskView(t));
        }
        if (!again) push(uid, with(speedy("SPEEDY_USER_PICK_APPLY", t), "driver", brief(d, did)));
        return jo("result", again ? "duplicated" : "success", "acceptance", rowView(a));
    }

    private void assign(JsonObject t, JsonObject a) {
        t.addProperty("_driver", str(a, "driver"));
        t.add("acceptance", jo("estimate_time", a.get("estimate_time"), "quoted_price", a.get("quoted_price"), "extra", a.get("extra")));
        t.add("quoted_price", a.get("quoted_price"));
    }

    private void failOthers(JsonObject t, String winner) {
        rowsOf(t).values().stream().filter(x -> !is(x, "driver", winner) && !has(x, "driver_reject_at") && !has(x, "driver_cancel_at"))
            .forEach(x -> push(str(x, "driver"), with(speedy("SPEEDY_APPLY_FAIL", t), "cancel", false)));
    }

    private Object pick(JsonObject t, String aid) {
        JsonObject a = row(t, aid);
        String last = str(t, "last_status");
        if (!str(t, "type").equals("USER_PICK")) throw err(400, "WRONG_TASK_TYPE", "only USER_PICK tasks are picked");
        if (last.equals("cancel")) throw err(409, "TASK_CANCELED", "the task was cancelled");
        if (!last.equals("new") || str(t, "_driver") != null) throw err(409, "TASK_CLOSED", "a driver was already picked");
        if (has(a, "driver_cancel_at")) throw err(409, "DRIVER_CANCELED", "the driver withdrew this offer");
        if (!has(a, "driver_accept_at")) throw err(409, "NOT_APPLIED", "this driver has not applied");
        assign(t, a);
        a.addProperty("user_pick_at", now());
        addStatus(t, "user", "user_pick_accept", null);
        push(aid, speedy("SPEEDY_APPLY_SUCCESS", t));
        failOthers(t, aid);
        return jo("result", "success", "task", taskView(t));
    }

    private Object cancelApply(JsonObject t, String did) {
        JsonObject a = rowsOf(t).get(did);
        String result;
        if (a == null || !has(a, "driver_accept_at")) result = "not_applied";
        else if (did.equals(str(t, "_driver"))) result = "user_accepted";
        else if (has(a, "driver_cancel_at")) result = "duplicated";
        else {
            a.addProperty("driver_cancel_at", now());
            result = "success";
        }
        return jo("result", result);
    }

    private Object openTasks(Req r) {
        String did = r.arg(0);
        JsonObject d = driver(did);
        double[] p = r.q("lat") != null && r.q("lng") != null ? latLng(r) : null;
        JsonObject l = locs.get(did);
        if (p == null && l != null) p = new double[]{l.get("lat").getAsDouble(), l.get("lng").getAsDouble()};
        JsonArray out = new JsonArray();
        for (JsonObject t : tasks.values().stream().sorted(byTime("create_at")).collect(Collectors.toList())) {
            if (!"new".equals(str(t, "last_status"))) continue;
            JsonObject a = rowsOf(t).get(did);
            if (a != null && (has(a, "driver_accept_at") || has(a, "driver_reject_at") || has(a, "driver_cancel_at"))) continue;
            if (str(t, "type").equals("SPECIFIED")) {
                if (!did.equals(str(t, "_driver"))) continue;
            } else {
                JsonObject loc = t.getAsJsonObject("pick_up").getAsJsonObject("loc");
                if (p == null || !fits(d, t)) continue;
                if (dist(p[0], p[1], dbl(loc, "lat"), dbl(loc, "lng")) > 1000 * driverRangeKm(d, bool(t, "reservation"))) continue;
            }
            out.add(with(taskView(t), "query_type", a == null ? "open" : str(a, "query_type")));
        }
        return out;
    }

    private Object archive(JsonObject t, String flag) {
        if (!FINAL.contains(str(t, "last_status"))) throw err(409, "TASK_NOT_FINISHED", "only finished tasks can be archived");
        t.addProperty(flag, true);
        return jo("result", "success", "id", str(t, "id"));
    }

    private Object note(JsonObject t, String field, JsonObject b) {
        JsonObject x = jo("note", str(b, "note"), "fare", b.has("fare") ? b.get("fare") : JsonNull.INSTANCE, "update_at", now());
        t.add(field, x);
        return x.deepCopy();
    }

    private Object message(JsonObject t, String side, JsonObject b) {
        String text = need(b, "message"), tid = str(t, "id"), uid = str(t, "_user"), did = str(t, "_driver");
        if (did == null) throw err(409, "NO_DRIVER", "the task has no driver yet");
        JsonObject u = users.get(uid), d = drivers.get(did);
        JsonObject m = jo("id", nid("m"), "task", tid, "message", text, "create_at", now(),
            "user", side.equals("user") ? jo("id", uid, "name", name(u)) : null, "driver", side.equals("driver") ? jo("id", did, "name", name(d)) : null);
        messages.add(m);
        JsonObject payload = side.equals("user") ? jo("type", "MESSAGE", "task", tid, "user_name", name(u), "user", uid, "message", text)
            : jo("type", "MESSAGE", "task", tid, "driver_name", name(d), "driver", did, "message", text);
        push(side.equals("user") ? did : uid, jo("type", "SYSTEM_MESSAGE", "msg", text, "payload", payload, "time", now()));
        return pub(m);
    }

    // ---------------------------------------------------------------- pushes

    void adminPush(String to, String type, String msg) { push(to, jo("type", type, "msg", msg, "time", now())); }

    String record(String kind, String id) {
        Map<String, JsonObject> m = switch (kind) {
            case "user" -> users; case "driver" -> drivers; case "instance" -> instances; case "location" -> locs;
            case "store" -> stores; case "subscription" -> subs;
            default -> throw new IllegalArgumentException(kind);
        };
        JsonObject o = m.get(id);
        return o == null ? null : o.toString();
    }

    /**
     * Nothing is sent to a device: each push is queued as a data map in outbox under the
     * recipient's id, where a reader must fetch it, and a null recipient is dropped.
     */
    private void push(String to, JsonObject data) {
        if (to == null) return;
        Map<String, String> m = new LinkedHashMap<>();
        m.put("data", data.toString());
        outbox.computeIfAbsent(to, k -> new ArrayList<>()).add(m);
    }

    private JsonObject speedy(String type, JsonObject t) {
        JsonObject rd = sub(t, "reservation_detail");
        return jo("type", type, "task", str(t, "id"), "reservation", bool(t, "reservation"), "airport", rd != null && bool(rd, "airport"),
            "user", jo("name", name(users.get(str(t, "_user")))), "pick_up_time", t.getAsJsonObject("pick_up").get("time"), "time", now());
    }

    private JsonObject statusPush(JsonObject t, JsonObject e) {
        JsonObject u = users.get(str(t, "_user"));
        String did = str(t, "_driver");
        JsonElement pt = t.getAsJsonObject("pick_up").get("time");
        JsonObject task = jo("id", str(t, "id"), "driver", did == null ? null : brief(drivers.get(did), did),
            "user", jo("name", name(u), "phone", u == null ? null : u.get("phone")), "pick_up", jo("time", pt), "pick_up_time", pt, "note", t.get("note"));
        return jo("role", e.get("role"), "status", e.get("status"), "msg", e.get("msg"), "task", task, "time", e.get("time"));
    }

    // ---------------------------------------------------------------- people: favourites, blacklists, reports

    private JsonObject findFav(String uid, String did) {
        return favorites.stream().filter(f -> is(f, "user", uid) && is(f, "driver", did)).findFirst().orElse(null);
    }

    private JsonObject favView(JsonObject f) {
        JsonObject d = drivers.get(str(f, "driver"));
        return jo("driver", d == null ? jo("id", str(f, "driver")) : driverView(d, false), "create_at", f.get("create_at"), "driver_allow", f.get("driver_allow"));
    }

    private Object userFavorites(Req r) {
        user(r.arg(0));
        return arr(favorites.stream().filter(f -> is(f, "user", r.arg(0))).sorted(byTime("create_at")).map(this::favView));
    }

    private Object addFavorite(String uid, String did) {
        user(uid);
        driver(did);
        if (uid.equals(did)) throw err(400, "DRIVER_AND_USER_IS_THE_SAME", "one cannot favour oneself");
        if (findFav(uid, did) != null) throw err(409, "ID_IS_UNIQUE", "driver " + did + " is already a favourite");
        JsonObject f = jo("user", uid, "driver", did, "create_at", now(), "driver_allow", true);
        favorites.add(f);
        return favView(f);
    }

    private Object delFavorite(Req r) {
        JsonObject f = findFav(r.arg(0), r.arg(1));
        if (f == null) throw notFound("favourite " + r.arg(1) + " of " + r.arg(0));
        favorites.remove(f);
        return jo("result", "success", "driver", r.arg(1));
    }

    private Object allowFav(String did, String uid, boolean allow) {
        JsonObject f = findFav(uid, did);
        if (f == null) throw notFound("favourite " + did + " of " + uid);
        f.addProperty("driver_allow", allow);
        return jo("result", "success", "user", uid, "driver_allow", allow);
    }

    private Object setAddresses(Req r) {
        user(r.arg(0));
        JsonElement e = r.json();
        if (!e.isJsonArray()) throw err(400, "INVALID_JSON", "the address list must be a JSON array");
        for (JsonElement x : e.getAsJsonArray()) {
            if (!x.isJsonObject() || str(x.getAsJsonObject(), "text") == null && str(x.getAsJsonObject(), "name") == null) {
                throw err(400, "INVALID_ADDRESS", "each address needs name or text");
            }
        }
        addresses.put(r.arg(0), e.getAsJsonArray().deepCopy());
        return jo("result", "success", "count", e.getAsJsonArray().size());
    }

    private Object blacklist(List<JsonObject> list, String owner, String ownerKey, String otherKey, JsonObject b) {
        if (ownerKey.equals("user")) user(owner); else driver(owner);
        String other = need(b, otherKey);
        list.removeIf(x -> is(x, ownerKey, owner) && is(x, otherKey, other));
        JsonObject x = jo(ownerKey, owner, otherKey, other, "description", str(b, "description"), "task", b.get("task"), "create_at", now());
        list.add(x);
        return pub(x);
    }

    private Object unblacklist(List<JsonObject> list, String ownerKey, String owner, String otherKey, String other) {
        if (!list.removeIf(x -> is(x, ownerKey, owner) && is(x, otherKey, other))) throw notFound(otherKey + " " + other + " in the blacklist of " + owner);
        return jo("result", "success", otherKey, other);
    }

    private Object blockNotification(Req r) {
        driver(r.arg(0));
        JsonObject b = r.obj();
        Double min = dbl(b, "duration");
        JsonObject x = jo("driver", r.arg(0), "user", need(b, "user"), "description", str(b, "description"), "task", b.get("task"),
            "create_at", now(), "until", min == null ? null : now() + Math.round(min * MIN));
        blocks.add(x);
        return pub(x);
    }

    private Object userIssue(Req r) {
        user(r.arg(0));
        JsonObject b = r.obj(), x = jo("id", nid("i"), "user", r.arg(0), "driver", need(b, "driver"), "description", str(b, "description"),
            "task", b.get("task"), "create_at", now());
        issues.add(x);
        return pub(x);
    }

    private Object report(String target, String id, JsonObject b) {
        if (target.equals("user")) user(id); else driver(id);
        JsonObject x = jo("id", nid("rp"), "target", target, "user", target.equals("user") ? id : str(b, "user"),
            "driver", target.equals("driver") ? id : str(b, "driver"), "description", str(b, "description"), "task", b.get("task"),
            "category", str(b, "category") == null ? "other" : str(b, "category"), "create_at", now());
        reports.add(x);
        return pub(x);
    }

    String issuesOf(String uid) { return arr(issues.stream().filter(s -> is(s, "user", uid)).map(Api::pub)).toString(); }

    String scoresOf(String uid) { return arr(scores.stream().filter(s -> is(s, "user", uid)).map(Api::pub)).toString(); }

    private Object score(String uid, String sid, JsonObject b) {
        user(uid);
        JsonObject s;
        if (sid == null) {
            s = jo("id", nid("s"), "user", uid, "create_at", now());
            scores.add(s);
        } else {
            s = scores.stream().filter(x -> is(x, "id", sid) && is(x, "user", uid)).findFirst().orElseThrow(() -> notFound("score " + sid));
        }
        Double v = dbl(b, "score");
        if (b.has("score") && (v == null || v < 0 || v > 10)) throw err(400, "INVALID_SCORE", "score must be 0..10");
        for (String k : new String[]{"score", "reason", "feedback", "os", "version", "share", "review"}) if (b.has(k)) s.add(k, b.get(k));
        s.addProperty("update_at", now());
        return pub(s);
    }

    private Object userStatistics(Req r) {
        JsonObject v = userView(user(r.arg(0)));
        return jo("avg_rank", v.get("avg_rank"), "rank_count", v.get("rank_count"),
            "task_complete_count", tasks.values().stream().filter(t -> is(t, "_user", r.arg(0)) && is(t, "last_status", "complete")).count(),
            "favorite_count", v.get("favorite_count"), "addresses", addresses.getOrDefault(r.arg(0), new JsonArray()).size());
    }

    private Object driverStatistics(Req r) {
        String did = r.arg(0);
        JsonObject d = driver(did);
        long since = now() - DAY;
        List<JsonObject> mine = rows.values().stream().map(m -> m.get(did)).filter(a -> a != null).collect(Collectors.toList());
        return jo("task_24h_notify_count", count(mine, "notified_at", since), "task_24h_accept_count", count(mine, "driver_accept_at", since),
            "task_24h_user_accept_count", count(mine, "user_pick_at", since), "task_notify_count", count(mine, "notified_at", 0),
            "task_accept_count", count(mine, "driver_accept_at", 0), "task_user_accept_count", count(mine, "user_pick_at", 0),
            "task_complete_count", tasks.values().stream().filter(t -> is(t, "_driver", did) && is(t, "last_status", "complete")).count(),
            "referral_user_count", users.values().stream().filter(u -> is(u, "_referrer", did)).count(),
            "favorite_count", favorites.stream().filter(f -> is(f, "driver", did)).count(), "create_at", d.get("create_at"));
    }

    private static long count(List<JsonObject> rs, String field, long since) {
        return rs.stream().filter(a -> has(a, field) && a.get(field).getAsLong() >= since).count();
    }

    private JsonObject byReferral(String code) {
        return drivers.values().stream().filter(d -> code.equalsIgnoreCase(String.valueOf(str(d, "referral_code")))).findFirst().orElse(null);
    }

    private JsonObject template(String did, String id) {
        return templates.stream().filter(m -> is(m, "driver", did) && is(m, "id", id)).findFirst().orElseThrow(() -> notFound("template " + id));
    }

    // ---------------------------------------------------------------- comments and feature groups

    private JsonObject commentView(JsonObject c) {
        if (c == null) return null;
        JsonObject v = pub(c);
        JsonObject u = users.get(str(c, "user"));
        v.add("user", jo("id", str(c, "user"), "name", name(u)));
        return v;
    }

    private JsonArray driverCommentList(String did) {
        driver(did);
        return arr(driverComments.stream().filter(c -> is(c, "driver", did)).sorted(byTime("time")).map(this::commentView));
    }

    private Object comment(JsonObject t, String cid, boolean aboutDriver, JsonObject b) {
        String uid = str(t, "_user"), did = str(t, "_driver"), tid = str(t, "id");
        if (did == null) throw err(409, "NO_DRIVER", "the task has no driver");
        if (aboutDriver && uid.equals(did)) throw err(400, "DRIVER_AND_USER_IS_THE_SAME", "one cannot rate oneself");
        if (!FINAL.contains(str(t, "last_status"))) throw err(409, "TASK_NOT_FINISHED", "comments come after the ride");
        Double rank = dbl(b, "rank");
        if (rank == null || rank < 1 || rank > 5) throw err(400, "INVALID_RANK", "rank must be 1..5");
        List<JsonObject> list = aboutDriver ? driverComments : userComments;
        String field = aboutDriver ? "_driver_comment" : "_user_comment";
        JsonObject c = cid != null ? find(list, cid) : str(t, field) != null ? find(list, str(t, field)) : null;
        if (cid != null && (c == null || !is(c, "task", tid))) throw notFound("comment " + cid + " of task " + tid);
        if (c == null) {
            c = jo("id", nid("c"), "task", tid, "user", uid, "driver", did, "reply_comment", null, "reply_time", null);
            list.add(c);
            t.addProperty(field, str(c, "id"));
        }
        c.addProperty("rank", rank);
        c.addProperty("comment", str(b, "comment"));
        c.addProperty("time", now());
        if (!aboutDriver) { // the app shows USER_COMMENT to the passenger (the ratings the passenger received)
            push(uid, jo("type", "SYSTEM_MESSAGE", "msg", str(b, "comment"), "time", now(),
                "payload", jo("type", "USER_COMMENT", "task", tid, "driver_name", name(drivers.get(did)), "message", str(b, "comment"), "rank", rank)));
        }
        return commentView(c);
    }

    private Object reply(Req r) {
        JsonObject t = task(r.arg(0)), c = find(driverComments, r.arg(1)), b = r.obj();
        if (c == null || !is(c, "task", str(t, "id"))) throw notFound("comment " + r.arg(1));
        c.addProperty("reply_comment", need(b, "reply_comment"));
        c.add("reply_time", dbl(b, "reply_time") == null ? new JsonPrimitive(now()) : b.get("reply_time"));
        return commentView(c);
    }

    private Object favComment(String did, String cid, boolean set) {
        JsonObject d = driver(did), c = find(driverComments, cid);
        if (c == null || !is(c, "driver", did)) throw notFound("comment " + cid + " of driver " + did);
        if (set) d.addProperty("_favorite_comment", cid);
        else if (cid.equals(str(d, "_favorite_comment"))) d.remove("_favorite_comment");
        else throw notFound("favourite comment " + cid);
        return jo("result", "success", "favorite_comment", set ? commentView(c) : null);
    }

    void addFeatureGroup(String id, String name, double lat, double lng, String... driverIds) {
        JsonArray m = new JsonArray();
        for (String d : driverIds) m.add(d);
        groups.put(id, jo("id", id, "name", name, "unique_id", id, "loc", jo("lat", lat, "lng", lng), "photo", jo("photo", null, "album", new JsonArray()),
            "_members", m, "create_at", now()));
    }

    private JsonObject group(String gid) {
        JsonObject g = groups.get(gid);
        if (g == null) throw notFound("feature group " + gid);
        return g;
    }

    private JsonObject groupView(JsonObject g) {
        JsonObject v = pub(g);
        rank(v, groupComments.stream().filter(c -> is(c, "group", str(g, "id"))).collect(Collectors.toList()), "");
        v.addProperty("member_count", g.getAsJsonArray("_members").size());
        return v;
    }

    private Object featureGroups(Req r) {
        double[] p = r.q("lat") != null && r.q("lng") != null ? latLng(r) : null;
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject g : groups.values()) {
            JsonObject v = groupView(g), l = g.getAsJsonObject("loc");
            if (p != null) v.addProperty("distance", Math.round(dist(p[0], p[1], dbl(l, "lat"), dbl(l, "lng"))));
            out.add(v);
        }
        if (p != null) out.sort(Comparator.comparingDouble(v -> v.get("distance").getAsDouble()));
        return arr(out.stream());
    }

    private Object groupDrivers(Req r) {
        JsonObject g = group(r.arg(0)), l = g.getAsJsonObject("loc");
        List<JsonObject> ds = new ArrayList<>();
        for (JsonElement e : g.getAsJsonArray("_members")) if (drivers.containsKey(e.getAsString())) ds.add(drivers.get(e.getAsString()));
        ds.sort(Comparator.comparing((JsonObject d) -> !online(d)).thenComparingDouble(d -> {
            Double m = distM(str(d, "id"), dbl(l, "lat"), dbl(l, "lng"));
            return m == null ? Double.MAX_VALUE : m;
        }));
        return arr(ds.stream().map(d -> driverView(d, false)));
    }

    private Object groupComment(Req r) {
        group(r.arg(0));
        JsonObject b = r.obj();
        String uid = need(b, "user");
        user(uid);
        Double rank = dbl(b, "rank");
        if (rank == null || rank < 1 || rank > 5) throw err(400, "INVALID_RANK", "rank must be 1..5");
        JsonObject c = jo("id", nid("gc"), "group", r.arg(0), "user", uid, "rank", rank, "comment", str(b, "comment"), "time", now(),
            "reply_comment", null, "reply_time", null);
        groupComments.add(c);
        return with(pub(c), "user", userBrief(uid));
    }

    // ---------------------------------------------------------------- billing stand-in

    private static ApiError declined(String what) {
        return err(400, "PAYMENT_DECLINED", what + " was declined by the payment gateway")
            .with("spgateway_error", jo("status", "PAYMENT_DECLINED", "message", what + " was declined"));
    }

    private static int amount(JsonObject b) {
        Double a = dbl(b, "amount");
        if (a == null || a <= 0 || a != Math.floor(a)) throw err(400, "INVALID_AMOUNT", "amount must be a positive whole number");
        return a.intValue();
    }

    /** A checked card number as the screens show it: the first six digits (the brand) and the last four, the rest starred. */
    private static String mask(String number) {
        return number.substring(0, 6) + "*".repeat(number.length() - 10) + number.substring(number.length() - 4);
    }

    /** Validates card fields; returns the expiry (end of the month, ms). */
    private static long checkCard(JsonObject b) {
        String n = str(b, "creditcard"), exp = str(b, "exp"), cvc = str(b, "cvc");
        if (n == null || !n.replace(" ", "").matches("\\d{12,19}")) throw invalidCard("creditcard must be 12-19 digits");
        if (exp == null || !exp.matches("\\d{4}")) throw invalidCard("exp must be YYMM");
        if (cvc == null || !cvc.matches("\\d{3,4}")) throw invalidCard("cvc must be 3-4 digits");
        int yy = Integer.parseInt(exp.substring(0, 2)), mm = Integer.parseInt(exp.substring(2));
        if (mm < 1 || mm > 12) throw invalidCard("exp month must be 01-12");
        long end = java.time.YearMonth.of(2000 + yy, mm).plusMonths(1).atDay(1).atStartOfDay(java.time.ZoneOffset.UTC).toInstant().toEpochMilli() - 1;
        if (end < now()) throw invalidCard("the card has expired");
        return end;
    }

    private static ApiError invalidCard(String msg) {
        return err(400, "INVALID_CARD", msg).with("spgateway_error", jo("status", "INVALID_CARD", "message", msg));
    }

    private JsonObject addUserCard(JsonObject u, JsonObject b) {
        long life = checkCard(b);
        // No gateway is contacted: after the format and expiry checks in checkCard, the
        // paymentsAccepted flag alone decides. Only the masked number (first six and last four
        // digits) is kept, with the expiry as token_life.
        if (!paymentsAccepted) throw declined("Card authorization");
        String num = str(b, "creditcard").replace(" ", "");
        JsonObject c = jo("creditcard", mask(num), "token_life", life, "email", str(b, "email"), "create_at", now());
        cards.put(str(u, "id"), c);
        return pub(c);
    }

    private boolean storeReady(String did) {
        JsonObject s = stores.get(did);
        if (s != null && is(s, "status", "pending") && paymentsAccepted) s.addProperty("status", "success");
        return s != null && is(s, "status", "success") && bool(s, "is_enable");
    }

    private Object pay(JsonObject t, JsonObject d, JsonObject b, String channel) {
        int amount = amount(b);
        String did = t != null ? str(t, "_driver") : str(d, "id");
        String uid = t != null ? str(t, "_user") : need(b, "user");
        if (did == null) throw err(409, "NO_DRIVER", "the task has no driver");
        JsonObject u = user(uid);
        if (!storeReady(did)) throw err(409, "STORE_NOT_AVAILABLE", "driver " + did + " does not take in-app payments");
        // The Google Pay token is only checked for being non-blank; it is never sent anywhere to
        // be charged.
        if (channel.equals("google_pay") && need(b, "token").isBlank()) throw err(400, "MISSING_FIELD", "token is required");
        if (channel.equals("card_binding")) addUserCard(u, b);
        else if (channel.equals("card") && !cards.containsKey(uid)) throw err(400, "NO_CARD", "no credit card is bound");
        JsonObject p = jo("id", nid("p"), "task", t == null ? null : str(t, "id"), "driver", did, "user", uid, "amount", amount, "create_at", now(),
            "status", "pending", "refund_at", null, "channel", channel.equals("google_pay") ? "google_pay" : "card",
            "merchant_order_no", "MO" + seq);
        payments.add(p);
        // Whether 3-D Secure is needed comes from the threeD flag, not from the card's issuer. The
        // payment then stays pending_3d until its 3d page is opened, and that page settles or
        // fails it by paymentsAccepted.
        if (threeD && !channel.equals("google_pay")) {
            p.addProperty("status", "pending_3d");
            throw err(400, "3D_REQUIRED", "3-D Secure verification is required")
                .with("payment_url", new JsonPrimitive("https://api.example/api/v4/payment/" + str(p, "id") + "/3d"));
        }
        if (!paymentsAccepted) {
            p.addProperty("status", "failed");
            throw declined("The payment");
        }
        settlePayment(p);
        return paymentView(p);
    }

    private void settlePayment(JsonObject p) {
        p.addProperty("status", "success");
        String tid = str(p, "task");
        JsonObject t = tid == null ? null : tasks.get(tid);
        String uname = name(users.get(str(p, "user")));
        if (t != null) {
            t.addProperty("total_amount", t.get("total_amount").getAsInt() + p.get("amount").getAsInt());
            t.addProperty("taxi_pay", true);
        }
        String type = t == null ? "HAIL_PAYMENT_SUCCESS" : "PAYMENT_SUCCESS";
        push(str(p, "driver"), jo("type", type, "msg", uname + " paid " + p.get("amount").getAsInt(), "time", now(),
            "payload", jo("task", tid, "type", type, "user_name", uname, "amount", p.get("amount")), "user", jo("name", uname), "amount", p.get("amount"),
            "task", t == null ? null : jo("id", tid, "user", jo("name", uname), "amount", p.get("amount"))));
    }

    private Object threeDPage(Req r) {
        JsonObject p = find(payments, r.arg(0));
        if (p == null || !is(p, "status", "pending_3d")) throw notFound("pending 3-D Secure payment " + r.arg(0));
        if (paymentsAccepted) {
            settlePayment(p);
            return new Html(page("3-D Secure", "<p>Paid.</p>" + js("Android.onSuccess", paymentView(p).toString())));
        }
        p.addProperty("status", "failed");
        return new Html(page("3-D Secure", "<p>Declined.</p>" + js("Android.onError", declined("The payment").body().toString())));
    }

    private boolean isShown(JsonObject p) {
        return is(p, "status", "success") || is(p, "status", "refunded");
    }

    private JsonObject paymentView(JsonObject p) {
        JsonObject v = pub(p);
        v.addProperty("name", name(users.get(str(p, "user"))));
        return v;
    }

    private Object refund(Req r) {
        driver(r.arg(0));
        JsonObject p = find(payments, r.arg(1));
        if (p == null || !is(p, "driver", r.arg(0))) throw notFound("payment " + r.arg(1));
        if (!is(p, "status", "success")) {
            throw err(400, "NOT_REFUNDABLE", "payment " + r.arg(1) + " is " + str(p, "status"))
                .with("spgateway_error", jo("status", "NOT_REFUNDABLE", "message", "the payment is " + str(p, "status")));
        }
        p.addProperty("status", "refunded");
        p.addProperty("refund_at", now());
        JsonObject t = str(p, "task") == null ? null : tasks.get(str(p, "task"));
        if (t != null) t.addProperty("total_amount", t.get("total_amount").getAsInt() - p.get("amount").getAsInt());
        String dname = name(drivers.get(r.arg(0)));
        push(str(p, "user"), jo("type", "SYSTEM_MESSAGE", "msg", dname + " refunded " + p.get("amount").getAsInt(), "time", now(),
            "payload", jo("type", "REFUND", "task", str(p, "task"), "driver_name", dname, "driver", dname, "amount", p.get("amount"),
                "message", dname + " refunded " + p.get("amount").getAsInt())));
        return paymentView(p);
    }

    private Html cardPage(JsonObject owner, String title, String result) {
        return new Html(page(title, result != null ? result
            : "<form method='post'><input name='email' placeholder='email'><input name='creditcard' placeholder='card number'>"
              + "<input name='exp' placeholder='YYMM'><input name='cvc' placeholder='CVC'><button type='submit'>OK</button></form>"
              + "<p>" + esc(name(owner)) + "</p>"));
    }

    private Object cardPagePost(Req r) {
        JsonObject u = user(r.arg(0)), b = formJson(r);
        try {
            JsonObject c = addUserCard(u, b);
            return cardPage(u, "Card added", js("Android.onSuccess", jo("token_life", c.get("token_life")).toString()));
        } catch (ApiError e) {
            JsonObject sp = e.extra.has("spgateway_error") ? e.extra.getAsJsonObject("spgateway_error") : jo("status", e.code, "message", e.getMessage());
            return cardPage(u, "Card not added", js("Android.onError", jo("error", jo("spgateway_error", sp)).toString()));
        }
    }

    private Object walletPagePost(Req r) {
        JsonObject d = driver(r.arg(0)), b = formJson(r);
        try {
            checkCard(b);
            if (!paymentsAccepted) throw declined("Card authorization");
            String n = str(b, "creditcard").replace(" ", "");
            JsonObject c = jo("id", nid("w"), "ldsply", mask(n), "exp", str(b, "exp"), "create_at", now());
            wallets.computeIfAbsent(r.arg(0), k -> new ArrayList<>()).add(c);
            return cardPage(d, "Card added", js("Android.onSuccess", jo("card", pub(c)).toString()));
        } catch (ApiError e) {
            return cardPage(d, "Card not added", js("Android.onError", jo("code", e.code, "message", e.getMessage()).toString()));
        }
    }

    private static JsonObject formJson(Req r) {
        JsonObject b = new JsonObject();
        r.form().forEach(b::addProperty);
        return b;
    }

    private JsonObject walletCard(String did, String wid) {
        driver(did);
        return wallets.getOrDefault(did, List.of()).stream().filter(c -> is(c, "id", wid)).findFirst().orElseThrow(() -> notFound("card " + wid));
    }

    // ---------------------------------------------------------------- store, donations, subscription, coins

    private JsonObject store(String did) {
        driver(did);
        storeReady(did);
        JsonObject s = stores.get(did);
        if (s == null) throw err(404, "RECORD_NOT_FOUND", "driver " + did + " has no store (RECORD_NOT_FOUND)");
        return s;
    }

    private Object storeSignup(Req r) {
        String did = r.arg(0);
        driver(did);
        JsonObject b = r.obj();
        for (String k : new String[]{"login_account", "member_name", "bank_code", "bank_account"}) need(b, k);
        JsonObject old = stores.get(did), s = b.deepCopy();
        s.addProperty("merchant_id", old != null ? str(old, "merchant_id") : "MS" + (++seq));
        s.addProperty("status", "pending");
        s.addProperty("is_enable", false);
        s.addProperty("create_at", old != null ? old.get("create_at").getAsLong() : now());
        s.addProperty("update_at", now());
        stores.put(did, s);
        return pub(store(did));
    }

    private Object storeEnable(String did, boolean on) {
        JsonObject s = store(did);
        if (!is(s, "status", "success")) throw err(409, "STORE_NOT_READY", "the store is " + str(s, "status"));
        s.addProperty("is_enable", on);
        return pub(s);
    }

    /** When the last-30-day total falls below the in-app payment threshold, or null when it is below now. */
    private JsonElement storeExpireAt(String did) {
        int th = thresholds.get("inapp_payment").getAsInt(), sum = 0;
        for (JsonObject d : recentDonations(did).sorted(byTime("create_at").reversed()).collect(Collectors.toList())) {
            sum += d.get("amount").getAsInt();
            if (sum >= th) return new JsonPrimitive(d.get("create_at").getAsLong() + 30 * DAY);
        }
        return JsonNull.INSTANCE;
    }

    /** Donations unlock features for 30 days: the total of the last 30 days. */
    private int donationSum(String did) {
        return recentDonations(did).mapToInt(d -> d.get("amount").getAsInt()).sum();
    }

    private java.util.stream.Stream<JsonObject> recentDonations(String did) {
        return donations.stream().filter(d -> is(d, "driver", did) && is(d, "status", "success") && d.get("create_at").getAsLong() > now() - 30 * DAY);
    }

    private JsonObject donation(String did, int amount, String channel, String status) {
        JsonObject d = jo("id", nid("dn"), "driver", did, "amount", amount, "channel", channel, "status", status, "create_at", now());
        donations.add(d);
        if (status.equals("success")) sysMessage(did, "DONATE", "Thank you for your donation of " + amount + " (" + channel + ")", false);
        return d;
    }

    void sysMessage(String did, String type, String message, boolean pushIt) {
        sysMessages.add(jo("id", nid("sm"), "driver", did, "type", type, "message", message, "create_at", now()));
        if (pushIt) push(did, jo("type", "DRIVER_SYSTEM_MESSAGE", "msg", message, "time", now()));
    }

    private Object cardDonate(JsonObject d, JsonObject b, boolean subscribe) {
        String did = str(d, "id");
        int amount = amount(b);
        JsonObject card = walletCard(did, need(b, "card_id"));
        if (!paymentsAccepted) throw declined("The card payment");
        JsonObject dn = donation(did, amount, "esun", "success");
        if (!subscribe) return pub(dn);
        JsonObject s = jo("amount", amount, "card_id", str(card, "id"), "ldsply", str(card, "ldsply"), "channel", "card", "create_at", now(),
            "next_charge_at", now() + 30 * DAY);
        subs.put(did, s);
        return pub(s);
    }

    private Object pendingDonation(JsonObject d, JsonObject b, String channel) {
        int amount = amount(b);
        JsonObject dn = donation(str(d, "id"), amount, channel, "pending");
        dn.addProperty("expire_at", now() + 3 * DAY);
        // The account number and barcodes are built from a hash of the driver and donation ids
        // plus the amount's last digit, not issued by a bank or store. Such a donation becomes
        // success only when settlePending is called before expire_at, never through a real payment
        // notice.
        String digits = String.format("%014d", Math.abs((str(d, "id") + str(dn, "id")).hashCode()) * 10L + amount % 10);
        switch (channel) {
            case "atm" -> dn.add("atm", jo("BankCode", "812", "VACCNo", digits));
            case "barcode" -> dn.add("barcode", jo("Barcode_1", "B1" + digits.substring(0, 7), "Barcode_2", "B2" + digits.substring(7),
                "Barcode_3", String.format("B3%09d", amount + storeFee(channel))));
            default -> dn.addProperty("cvs_code", "CVS" + digits);
        }
        return pendingView(dn);
    }

    /** The store's fee on top of a barcode (20) or store-code (28) donation. */
    private static int storeFee(String channel) {
        return channel.equals("barcode") ? 20 : channel.equals("cvs") ? 28 : 0;
    }

    /** A pending donation as its code screens read it: amount is what is paid at the store, the donation plus the fee. */
    private static JsonObject pendingView(JsonObject dn) {
        return with(pub(dn), "amount", dn.get("amount").getAsInt() + storeFee(str(dn, "channel")));
    }

    int settlePending(String did) {
        int n = 0;
        for (JsonObject d : donations) {
            if (is(d, "driver", did) && is(d, "status", "pending") && d.get("expire_at").getAsLong() > now()) {
                d.addProperty("status", "success");
                d.addProperty("create_at", now());
                sysMessage(did, "DONATE", "Thank you for your donation of " + d.get("amount").getAsInt() + " (" + str(d, "channel") + ")", false);
                n++;
            }
        }
        return n;
    }

    private Object lineInit(JsonObject d, JsonObject b, String kind) {
        int amount = amount(b);
        String id = nid("lp");
        lineTx.put(id, jo("id", id, "driver", str(d, "id"), "amount", amount, "kind", kind, "status", "pending", "create_at", now()));
        String url = "https://app.example/api/v4/line_pay/" + id;
        return jo("transaction", jo("id", id, "amount", amount, "info", jo("paymentUrl", jo("app", url, "web", url))));
    }

    private Object lineStatus(String did, String id) {
        driver(did);
        JsonObject tx = id == null ? null : lineTx.get(id);
        if (tx == null || !is(tx, "driver", did)) throw notFound("transaction " + id);
        if (is(tx, "status", "pending")) {
            // No LINE Pay request is made: the first status or confirm call decides the outcome by
            // paymentsAccepted, and every later call returns the stored status.
            boolean ok = paymentsAccepted;
            tx.addProperty("status", ok ? "success" : "failure");
            if (ok) {
                donation(did, tx.get("amount").getAsInt(), "line_pay", "success");
                if (is(tx, "kind", "subscription")) {
                    subs.put(did, jo("amount", tx.get("amount"), "card_id", null, "channel", "line_pay", "create_at", now(), "next_charge_at", now() + 30 * DAY));
                }
            }
        }
        boolean ok = is(tx, "status", "success");
        return jo("status", str(tx, "status"), "transaction", jo("id", id, "amount", tx.get("amount")),
            "message", ok ? "paid" : "the LINE Pay payment was declined");
    }

    private Object newebpay(JsonObject d, JsonObject b) {
        int amount = amount(b);
        // Settles at once by paymentsAccepted, with no NewebPay redirect or callback.
        if (!paymentsAccepted) throw declined("The NewebPay payment");
        return pub(donation(str(d, "id"), amount, "newebpay", "success"));
    }

    private Object payTaxiCoin(Req r) {
        String did = r.arg(0);
        driver(did);
        JsonObject b = r.obj();
        int amount = amount(b), have = coins.getOrDefault(did, 0);
        if (amount > have) throw err(400, "INSUFFICIENT_TAXI_COIN", "only " + have + " taxi coins");
        coins.put(did, have - amount);
        JsonObject dn = donation(did, amount, "taxi_coin", "success");
        return with(pub(dn), "taxi_coin", have - amount);
    }

    // ---------------------------------------------------------------- SMS

    private static String smsKey(JsonObject b) {
        String uid = str(b, "user_id"), did = str(b, "driver_id");
        if (uid == null && did == null) throw err(400, "MISSING_FIELD", "user_id or driver_id is required");
        return uid != null ? "user:" + uid : "driver:" + did;
    }

    private static String phone(JsonObject b) {
        String p = need(b, "phone").replaceAll("[\\s-]", "");
        if (!p.matches("\\+?\\d{8,15}")) throw err(400, "INVALID_PHONE", "not a phone number: " + p);
        return p;
    }

    private Object smsSend(JsonObject b, boolean captcha) {
        String key = smsKey(b), phone = phone(b);
        if (captcha && (str(b, "token") == null || str(b, "token").isBlank())) throw err(400, "RECAPTCHA_FAILED", "the reCAPTCHA token is missing");
        // The code is never texted. It is kept in smsPending for ten minutes and in smsCodes by
        // phone number, where it can be read back, and the reCAPTCHA token is only checked for
        // being non-blank, never verified with Google.
        String code = String.format("%06d", random.nextInt(1_000_000));
        smsPending.put(key, jo("phone", phone, "code", code, "expire_at", now() + 10 * MIN));
        smsCodes.put(phone, code);
        return jo("result", "sent", "phone", phone, "expire_at", now() + 10 * MIN);
    }

    private Object smsVerify(Req r) {
        JsonObject b = r.obj();
        String key = smsKey(b), text = need(b, "message");
        JsonObject p = smsPending.get(key);
        Matcher m = Pattern.compile("\\d{6}").matcher(text);
        boolean ok = p != null && p.get("expire_at").getAsLong() > now();
        boolean match = false;
        while (ok && !match && m.find()) match = m.group().equals(str(p, "code"));
        if (!match) throw err(400, "INVALID_CODE", "the code is wrong or expired");
        smsPending.remove(key);
        return validated(key, str(p, "phone"));
    }

    private JsonObject validated(String key, String phone) {
        verified.computeIfAbsent(key, k -> new LinkedHashSet<>()).add(phone);
        String[] k = key.split(":", 2);
        JsonObject prof = (k[0].equals("user") ? users : drivers).get(k[1]);
        if (prof != null) {
            prof.addProperty("phone", phone);
            prof.addProperty("validation_phone", true);
        }
        return jo("result", "success", "phone", phone, "validation_phone", true);
    }

    private Object smsAotp(Req r) {
        JsonObject b = r.obj();
        String uid = need(b, "user_id"), phone = phone(b);
        // Nothing is sent or received here: the phone should text this code to smsInbound, but the
        // number is validated only when receiveSms is called with that text before the 30 minutes
        // run out.
        String code = "AOTP" + String.format("%06d", random.nextInt(1_000_000));
        aotp.put(phone, jo("user_id", uid, "code", code, "expire_at", now() + 30 * MIN));
        return jo("phone", smsInbound, "code", code);
    }

    boolean receiveSms(String from, String text) {
        String phone = from.replaceAll("[\\s-]", "");
        JsonObject a = aotp.get(phone);
        if (a == null || text == null || !text.contains(str(a, "code")) || a.get("expire_at").getAsLong() < now()) return false;
        aotp.remove(phone);
        String uid = str(a, "user_id");
        validated("user:" + uid, phone);
        push(uid, jo("type", "PASS_AOTP_VALIDATION", "user_id", uid, "phone", phone, "time", now()));
        return true;
    }

    // ---------------------------------------------------------------- uploads

    private Object upload(Req r) {
        String ct = r.header("Content-Type");
        Matcher bm = ct == null ? null : Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(ct);
        if (bm == null || !bm.find()) throw err(400, "MISSING_FILE", "a multipart/form-data body with a part named file is required");
        byte[] body = r.body, delim = ("--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length + 2, next = indexOf(body, delim, start);
            if (next < 0) break;
            int hEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (hEnd < 0 || hEnd > next) break;
            String head = new String(body, start, hEnd - start, StandardCharsets.UTF_8);
            Matcher nm = Pattern.compile("(?i)content-disposition:[^\\r\\n]*\\bname=\"([^\"]*)\"").matcher(head);
            if (nm.find() && nm.group(1).equals("file")) {
                byte[] data = java.util.Arrays.copyOfRange(body, hEnd + 4, Math.max(hEnd + 4, next - 2));
                Matcher fm = Pattern.compile("filename=\"([^\"]*)\"").matcher(head), tm = Pattern.compile("(?i)content-type:\\s*([^\\r\\n]+)").matcher(head);
                String fname = fm.find() ? fm.group(1) : r.arg(0), type = tm.find() ? tm.group(1).trim() : "application/octet-stream";
                String md5 = md5(data), ext = fname.contains(".") ? fname.substring(fname.lastIndexOf('.')).replaceAll("[^.A-Za-z0-9]", "") : "";
                String id = md5 + ext;
                files.put(id, jo("id", id, "name", fname, "content_type", type, "size", data.length, "md5", md5, "requested", r.arg(0), "create_at", now()));
                fileData.put(id, data);
                return jo("url", "https://files.example/files/" + id, "md5", md5, "size", data.length, "name", fname, "md5_matches", md5.equalsIgnoreCase(r.arg(0)));
            }
            pos = next;
        }
        throw err(400, "MISSING_FILE", "no part named file");
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static String md5(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(data)) sb.append(String.format("%02x", x));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private Object featureChecker(Req r) {
        driver(r.arg(0));
        String f = r.q("feature");
        if (f == null || !thresholds.has(f)) throw err(400, "UNKNOWN_FEATURE", "feature must be one of " + thresholds.keySet());
        int sum = donationSum(r.arg(0)), th = thresholds.get(f).getAsInt();
        return jo("feature", f, "available", sum >= th, "threshold", th, "sum", sum);
    }

    // ---------------------------------------------------------------- helpers

    private String nid(String prefix) { return prefix + (++seq); }

    static volatile long clockOffset;

    /**
     * Adds clockOffset to the system clock, so the server's time can be moved away from wall time;
     * every expiry, the online window and each 30-day window read this clock.
     */
    static long now() { return System.currentTimeMillis() + clockOffset; }

    static ApiError err(int status, String code, String message) { return ApiError.of(status, code, message); }

    static ApiError notFound(String what) { return err(404, "RECORD_NOT_FOUND", what + " not found"); }

    static JsonElement el(Object v) {
        if (v == null) return JsonNull.INSTANCE;
        if (v instanceof JsonElement) return (JsonElement) v;
        if (v instanceof Number) return new JsonPrimitive((Number) v);
        if (v instanceof Boolean) return new JsonPrimitive((Boolean) v);
        return new JsonPrimitive(String.valueOf(v));
    }

    static JsonObject jo(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) o.add((String) kv[i], el(kv[i + 1]));
        return o;
    }

    static JsonObject with(JsonObject o, Object... kv) {
        for (int i = 0; i < kv.length; i += 2) o.add((String) kv[i], el(kv[i + 1]));
        return o;
    }

    static JsonArray arr(java.util.stream.Stream<? extends JsonElement> s) {
        JsonArray a = new JsonArray();
        s.forEach(a::add);
        return a;
    }

    static JsonObject pub(JsonObject o) {
        JsonObject v = new JsonObject();
        for (Map.Entry<String, JsonElement> e : o.entrySet()) if (!e.getKey().startsWith("_")) v.add(e.getKey(), e.getValue().deepCopy());
        return v;
    }

    static String str(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static Double dbl(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        if (e == null || !e.isJsonPrimitive()) return null;
        try {
            return e.getAsDouble();
        } catch (RuntimeException x) {
            return null;
        }
    }

    static boolean bool(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e != null && e.isJsonPrimitive() && (e.getAsJsonPrimitive().isBoolean() ? e.getAsBoolean() : "true".equalsIgnoreCase(e.getAsString()));
    }

    static JsonObject sub(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
    }

    static boolean has(JsonObject o, String k) { return o.get(k) != null && !o.get(k).isJsonNull(); }

    static boolean is(JsonObject o, String k, String v) { return v != null && v.equals(str(o, k)); }

    static String need(JsonObject o, String k) {
        String v = str(o, k);
        if (v == null || v.isEmpty()) throw err(400, "MISSING_FIELD", k + " is required");
        return v;
    }

    static String name(JsonObject p) { return p == null ? null : str(p, "name"); }

    static JsonObject find(List<JsonObject> list, String id) {
        return list.stream().filter(x -> is(x, "id", id)).findFirst().orElse(null);
    }

    static Comparator<JsonObject> byTime(String k) {
        return Comparator.comparingLong((JsonObject o) -> dbl(o, k) == null ? 0L : dbl(o, k).longValue()).reversed();
    }

    static JsonArray page(JsonArray all, String page, int size) {
        if (page == null) return all;
        int p;
        try {
            p = Integer.parseInt(page);
        } catch (NumberFormatException e) {
            throw err(400, "INVALID_PAGE", "page must be a number");
        }
        JsonArray out = new JsonArray();
        for (int i = p * size; i < Math.min(all.size(), (p + 1) * size) && p >= 0; i++) out.add(all.get(i));
        return out;
    }

    static double dist(double la1, double lo1, double la2, double lo2) {
        double p1 = Math.toRadians(la1), p2 = Math.toRadians(la2), dp = p2 - p1, dl = Math.toRadians(lo2 - lo1);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 6_371_000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    static String esc(String s) { return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&#39;"); }

    static String js(String fn, String arg) {
        return "<script>if (window.Android) " + fn + "('" + arg.replace("\\", "\\\\").replace("'", "\\'").replace("</", "<\\/") + "');</script>";
    }

    static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset='utf-8'><title>" + esc(title) + "</title></head><body><h1>" + esc(title) + "</h1>" + body + "</body></html>";
    }
}
