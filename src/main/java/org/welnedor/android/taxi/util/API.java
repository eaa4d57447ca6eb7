/*
 * Builds absolute URL strings for the version 4 REST endpoints and sends no request itself. Each
 * method either appends a fixed path to API_V4 or passes a path template with numbered
 * placeholders to v4. v4 adds the base and fills the placeholders through format. Numbers are
 * turned into strings before formatting, so MessageFormat never applies its own number formatting.
 */
package org.welnedor.android.taxi.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.Locale;

public class API {

    /**
     * Shared prefix for every endpoint in this class. The paths below all start with a slash, so
     * this value must not end with one.
     */
    public static final String API_V4 = "https://api.example/api/v4";

    /**
     * Fills {0}, {1} and so on, in order, from args using MessageFormat with Locale.ROOT, and
     * inserts String arguments verbatim. A placeholder with no matching argument stays as literal
     * text, so v4("/task/{0}") with no args yields "/task/{0}". A single quote in a template
     * starts quoted text, so templates must not contain apostrophes.
     */
    public static String format(String s, String... args) {
        MessageFormat form = new MessageFormat(s, Locale.ROOT);
        return form.format(args);
    }

    /**
     * The base is added before formatting, so it is parsed as part of the pattern too. It contains
     * no braces or quotes, so it passes through unchanged.
     */
    private static String v4(String subPath, String... args) {
        return format(API_V4 + subPath, args);
    }

    /**
     * Paths without placeholders are concatenated directly and skip MessageFormat.
     */
    public static String serverStatus() {
        return API_V4 + "/server_status";
    }
    public static String appConfig() {
        return API_V4 + "/app_config";
    }
    /**
     * Coordinates go through Double.toString because a Number argument would use a default
     * NumberFormat. That format rounds to three fraction digits, so lat 25.04781 would become
     * 25.048 instead of staying 25.04781.
     */
    public static String driverNearby(double lat, double lng) {
        return v4("/driver/nearby_v2?lat={0}&lng={1}", Double.toString(lat), Double.toString(lng));
    }
    public static String searchDriver(String name) {
        try {
            // The name is form-encoded as UTF-8 before it goes into the query. A space becomes '+'
            // and non-ASCII characters become percent escapes.
            return v4("/driver/search?name={0}", URLEncoder.encode(name, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this checked exception does not occur in
            // practice. It is rethrown unchecked to satisfy the compiler.
            throw new RuntimeException(e);
        }
    }
    public static String routesEstimate(
            double fromLat, double fromLng,
            double toLat, double toLng) {
        // The commas stay literal. For example, (25.0, 121.5) to (25.1, 121.6) gives
        // from=25.0,121.5&to=25.1,121.6.
        return v4("/routes_estimate?from={0},{1}&to={2},{3}",
                Double.toString(fromLat), Double.toString(fromLng),
                Double.toString(toLat), Double.toString(toLng));
    }
    public static String task(String taskId) {
        // Identifiers in path templates are inserted as given, without URL encoding, so they must
        // already be path-safe.
        return v4("/task/{0}", taskId);
    }
    public static String driverRefund(String driverId, String paymentId) {
        return v4("/driver/{0}/payment/{1}/refund", driverId, paymentId);
    }

    /**
     * In the block that follows, most paths start with /user/{0} and take the user id as the first
     * argument.
     */
    public static String userAppConfig() {
        return API_V4 + "/user/version";
    }
    public static String userToken() {
        return API_V4 + "/user/token";
    }
    public static String userRegister() {
        return API_V4 + "/user";
    }
    public static String userProfile(String uid) {
        return v4("/user/{0}", uid);
    }
    public static String userBind(String uid) {
        return v4("/user/{0}/bind", uid);
    }
    public static String userUnbind(String uid, String bindId) {
        return v4("/user/{0}/bind/{1}", uid, bindId);
    }
    public static String userPick(String taskId, String applicationId) {
        return v4("/task/{0}/acceptance/{1}/pick", taskId, applicationId);
    }
    public static String userStatistics(String uid) {
        return v4("/user/{0}/statistics", uid);
    }
    public static String userAddFavDriver(String uid) {
        // This collection path has no driver id. userDelFavDriver and checkUserFavDriver both
        // append the driver id and build identical URLs for the same arguments.
        return v4("/user/{0}/favorites", uid);
    }
    public static String userDelFavDriver(String uid, String did) {
        return v4("/user/{0}/favorites/{1}", uid, did);
    }
    public static String userTask(String uid, String taskId) {
        return v4("/user/{0}/task/{1}", uid, taskId);
    }
    public static String checkUserFavDriver(String uid, String driverId) {
        return v4("/user/{0}/favorites/{1}", uid, driverId);
    }
    public static String userCreditCard(String uid) {
        return v4("/user/{0}/card", uid);
    }
    public static String userCreditCardAuth(String uid) {
        return v4("/user/{0}/card/add", uid);
    }
    public static String userIssue(String uid) {
        return v4("/user/{0}/issue", uid);
    }
    public static String userCreditCardAuthForeground(String uid, String lng) {
        // The second argument goes into the query unencoded, unlike the value in searchDriver.
        return v4("/user/{0}/card/add_foreground?lng={1}", uid, lng);
    }
    /**
     * Although these payment methods are named for the user, their single argument is a task id or
     * a driver id, not a user id.
     */
    public static String userCreditCardAuthAndPay(String taskId) {
        return v4("/task/{0}/pay_and_binding", taskId);
    }
    public static String userDirectPay(String driverId) {
        return v4("/driver/{0}/pay", driverId);
    }
    public static String userDirectGooglePay(String driverId) {
        return v4("/driver/{0}/pay_google", driverId);
    }
    public static String userCreditCardAuthAndDirectPay(String driverId) {
        return v4("/driver/{0}/pay_and_binding", driverId);
    }
    public static String userPay(String taskId) {
        return v4("/task/{0}/pay", taskId);
    }
    public static String userGooglePay(String taskId) {
        return v4("/task/{0}/pay_google", taskId);
    }
    public static String unBlockUserBlacklist(String uid, String blockedId) {
        return v4("/user/{0}/blacklist/{1}", uid, blockedId);
    }
    public static String userBlacklist(String uid) {
        return v4("/user/{0}/blacklist", uid);
    }
    public static String userArchiveTask(String uid, String taskId) {
        return v4("/user/{0}/task/{1}/archive", uid, taskId);
    }

    /**
     * Driver endpoints follow, mostly under /driver/{0} with the driver id first.
     */
    public static String driverAppConfig() {
        return API_V4 + "/driver/version";
    }
    public static String driverArchiveTask(String did, String taskId) {
        return v4("/driver/{0}/task/{1}/archive", did, taskId);
    }
    public static String driverComment(String taskId) {
        return v4("/task/{0}/driver_comment", taskId);
    }
    public static String userComment(String taskId) {
        return v4("/task/{0}/user_comment", taskId);
    }
    public static String driverRegister() {
        return API_V4 + "/driver";
    }
    public static String driverProfile(String did) {
        return v4("/driver/{0}", did);
    }
    public static String referralCode(String code) {
        return v4("/driver/referral_code/{0}", code);
    }
    public static String driverBind(String uid) {
        return v4("/driver/{0}/bind",uid);
    }
    public static String driverUnbind(String uid, String bindId) {
        return v4("/driver/{0}/bind/{1}",uid, bindId);
    }

    public static String driverStoreSignUp(String driverId) {
        return v4("/driver/{0}/store/signup",driverId);
    }
    public static String driverStoreEnable(String driverId) {
        return v4("/driver/{0}/store/enable",driverId);
    }
    public static String driverStoreDisable(String driverId) {
        return v4("/driver/{0}/store/disable",driverId);
    }
    public static String driverTask(String driverId, String taskId) {
        return v4("/driver/{0}/task/{1}",driverId,taskId);
    }
    public static String driverAck(String taskId, String driverId) {
        // The four acceptance endpoints share /task/{taskId}/acceptance/driver/{driverId}/ and
        // differ only in the last segment. Here the task id comes before the driver id.
        return v4("/task/{0}/acceptance/driver/{1}/ack",taskId, driverId);
    }
    public static String driverShowTaskAck(String taskId, String driverId) {
        return v4("/task/{0}/acceptance/driver/{1}/show",taskId, driverId);
    }
    public static String driverReject(String taskId, String driverId) {
        return v4("/task/{0}/acceptance/driver/{1}/reject",taskId, driverId);
    }
    public static String driverApply(String taskId, String driverId) {
        return v4("/task/{0}/acceptance/driver/{1}/apply",taskId, driverId);
    }
    public static String fileUpload(String fileId) {
        return v4("/file/upload/{0}", fileId);
    }
    public static String driverStoreExpireDate(String driverId) {
        return v4("/driver/{0}/store/expire_at", driverId);
    }
    public static String driverStoreInfo(String driverId) {
        return v4("/driver/{0}/store", driverId);
    }

    public static String driverTaxiCoin(String driverId) {
        return v4("/driver/{0}/taxi_coin", driverId);
    }
    public static String driverDonateTaxiCoin(String driverId) {
        return v4("/driver/{0}/pay/taxi_coin", driverId);
    }

    public static String driverDonateStoreCode(String driverId) {
        return v4("/driver/{0}/donate/cvs", driverId);
    }

    public static String driverPrivateProfile(String driverId) {
        // The fixed segment "private" comes before the id, unlike the /driver/{0} path in
        // driverProfile.
        return v4("/driver/private/{0}", driverId);
    }
    public static String driverMessageTemplate(String driverId) {
        return v4("/driver/{0}/message_template", driverId);
    }
    public static String driverMessageTemplateEdit(String driverId, String templateId) {
        return v4("/driver/{0}/message_template/{1}", driverId, templateId);
    }
    public static String featureGroupComment(String featureGroupId) {
        return v4("/feature_group/{0}/comments", featureGroupId);
    }
    public static String driverBlacklist(String driverId) {
        return v4("/driver/{0}/blacklist", driverId);
    }
    public static String driverSubscriptionAmount(String driverId) {
        return v4("/driver/{0}/subscription_amount", driverId);
    }
    public static String driverPaymentHistory(String driverId, int page) {
        // The page number is turned into a string first so MessageFormat does not group its
        // digits: page 1000 yields page=1000, not page=1,000.
        return v4("/driver/{0}/payment/transactions?page={1}", driverId, Integer.toString(page));
    }
    public static String validateSmsAOTP() {
        return v4("/validation/sms/aotp");
    }
    public static String validateSmsSend() {
        return v4("/validation/sms/send");
    }
    public static String validateSmsSend2() {
        return v4("/validation/sms/send_v2");
    }
    public static String validateSmsVerify() {
        return v4("/validation/sms/verify");
    }
    public static String sysMsgLastUpdateTime(String driverId) {
        return v4("/driver/{0}/sys_message/latest_update_time", driverId);
    }
    public static String featuresThreshold() {
        return v4("/features_threshold");
    }
    public static String driverStatistics(String driverId) {
        return v4("/driver/{0}/statistics_v2", driverId);
    }
    public static String driverPayNewEBPay(String driverId) {
        return v4("/driver/{0}/pay/newebpay", driverId);
    }
    public static String driverPayLinePay(String driverId) {
        return v4("/driver/{0}/donate/line", driverId);
    }
    public static String driverPayLinePayConfirm(String driverId) {
        return v4("/driver/{0}/donate/line/confirm", driverId);
    }
    public static String driverPayLinePaySubscription(String driverId) {
        return v4("/driver/{0}/line_subscription/init", driverId);
    }

    public static String driverPayLinePayStatus(String driverId) {
        return v4("/driver/{0}/donate/line/status", driverId);
    }
    public static String driverBlockUserNotification(String driverId) {
        return v4("/driver/{0}/block_task_notification", driverId);
    }
    public static String driverToken() {
        return API_V4 + "/driver/token";
    }
    public static String driverAcceptTaskList(String driverId) {
        return v4("/driver/{0}/task/accept", driverId);
    }
}
