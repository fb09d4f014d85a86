/*
 * Builds the name/value parameter lists that the app sends with each server call, and the cover
 * image URLs for books. Most builders start from getBaseQueryParams, which adds device details,
 * mobile and json flags, a "page" value from RequestCode.toString, and the build's version code.
 * They then append pairs for one endpoint, often an "action" that tells apart calls sharing one
 * page. The search, download, archive and delete-book builders assemble their lists by hand, so
 * their sets of keys and their order differ from the base. getJacketUrl turns a book id into a
 * cover path split into directories by the id's last three characters.
 */
package com.lorderel.app.server;

import android.os.Build;

import com.lorderel.app.BuildConfig;
import com.lorderel.app.Config;
import com.lorderel.app.model.User;
import com.lorderel.app.util.VersionCodeUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * All members are static, and each builder returns a new ArrayList. A caller can append more
 * pairs, such as ids or credentials, without affecting later calls.
 */
public class HTTPRequest {

    // URL PATHS
    public static final String LARGE_JACKETS_URL = "https://static.shop.example/jackets/xlarge/";
    /**
     * getJacketUrl uses this prefix when largeImage is false, and LARGE_JACKETS_URL when it is
     * true. Both end in a slash because the sharded path is appended directly.
     */
    public static final String JACKETS_URL = "https://static.shop.example/jackets/large/";
    public static final String SERVICE_BASE_URL = "https://www.shop.example/index.php";
    public static final String SEARCH_BASE_URL = "https://www.shop.example/solr.php";
    public static final String DOWNLOAD_BASE_URL = "https://media.shop.example/index.php";

    /**
     * Held in a static field, so one token is shared by every caller in the process. setAuthToken
     * replaces it with whatever it is given, null included.
     */
    private static String authtoken = null;

    public static void setAuthToken(String authToken) {
        authtoken = authToken;
    }

    /**
     * Names each kind of call on the client side. Several constants map to the same page string,
     * so the server sees only the page plus whatever extra pairs the builder adds, such as an
     * "action".
     */
    public enum RequestCode {
        REQ_CODE_LOGIN,
        REQ_CODE_SIGNUP,
        REQ_CODE_BROWSE,
        REQ_CODE_BROWSE_MAIN,
        REQ_CODE_SEARCH,
        REQ_CODE_MY_BOOKS,
        REQ_CODE_MY_BOOKS_SEARCH,
        REQ_CODE_MY_BOOK_GENRES,
        REQ_CODE_MY_BOOK_AUTHOR,
        REQ_CODE_BILLING_HISTORY,
        REQ_CODE_DOWNLOAD,
        REQ_CODE_DOWNLOAD_WEB,
        REQ_CODE_CHANGE_PWD,
        REQ_CODE_GET_USER,
        REQ_CODE_EDIT_ACC_DTLS,
        REQ_CODE_GET_FAQ_NOOK,
        REQ_CODE_GET_FAQ,
        REQ_CODE_WHAT_IS_ABN,
        REQ_CODE_FORGOT_PWD,
        REQ_CODE_BROWSE_DETAIL,
        REQ_CODE_CONTACT,
        REQ_CODE_SEARCH_GENRE,
        REQ_CODE_SEARCH_AUTHOR,
        REQ_CODE_SEARCH_TITLE,
        REQ_CODE_RATE_BOOK,
        REQ_CODE_ARCHIVE,
        REQ_CODE_FILTER,
        REQ_CODE_NEW_RENTAL,
        REQ_CODE_SET_BOOKMARK,
        REQ_CODE_GET_BOOKMARK,
        REQ_CODE_GET_CLUB_PLAN,
        REQ_CODE_ACTIVATE_CLUB_PLAN,
        REQ_CODE_ACTIVATE_50_OFF_CLUB_PLAN,
        REQ_CODE_ACTIVATE_FREE_MONTH_PLAN,
        REQ_CODE_EDIT_BILLING_INFO,
        REQ_CODE_LOGOUT,
        REQ_CODE_Delete_Account,
        REQ_CODE_GET_WISHLIST,
        REQ_CODE_ADD_WISHLIST,
        REQ_CODE_REMOVE_WISHLIST,
        REQ_CODE_SET_MANUAL_BOOKMARK,
        REQ_CODE_GET_MANUAL_BOOKMARK,
        REQ_CODE_GET_UPDATED_PRICING,
        REQ_CODE_MANAGE_LIBRARIES,
        REQ_CODE_NEW_EXTENSION,
        REQ_CODE_DELETE_BOOK,
        REQ_CODE_DELETE_BOOKMARK,
        REQ_CODE_NEW_RENTAL_ANDROID,
        REQ_CODE_REDEEM_GIFT;

        /**
         * A static helper taking the code as an argument, not an override of Enum.toString;
         * code.toString() would still give the constant name. Passing null throws
         * NullPointerException, because a switch on a null enum does.
         */
        public static String toString(RequestCode code) {
            switch (code) {
                case REQ_CODE_ACTIVATE_CLUB_PLAN:
                case REQ_CODE_ACTIVATE_50_OFF_CLUB_PLAN:
                case REQ_CODE_ACTIVATE_FREE_MONTH_PLAN:
                case REQ_CODE_GET_CLUB_PLAN:
                    // All four club codes share one page. The club builders below tell them apart
                    // only by their "action" value, and two of them share the same code as well.
                    return "manage_club_membership";

                case REQ_CODE_LOGIN:
                    // Login and REQ_CODE_GET_USER both resolve to "account_details", so these two
                    // requests differ only in the pairs added after the base list.
                    return "account_details";

                case REQ_CODE_SIGNUP:
                    return "signup";

                case REQ_CODE_BROWSE:
                case REQ_CODE_SEARCH_GENRE:
                    return "genres";

                case REQ_CODE_BROWSE_DETAIL:
                    return "book_details";

                case REQ_CODE_BROWSE_MAIN:
                    return "browsemain";

                case REQ_CODE_SEARCH:
                    return "search";

                case REQ_CODE_MY_BOOKS:
                case REQ_CODE_MY_BOOKS_SEARCH:
                    return "mybooks";

                case REQ_CODE_BILLING_HISTORY:
                    return "billing_history";

                case REQ_CODE_DOWNLOAD:
                    // Chosen on every call from Config.isLenderApp, so the download page can
                    // switch between the two names without any change here.
                    return Config.isLenderApp() ? "download_abl" : "download";

                case REQ_CODE_DOWNLOAD_WEB:
                    return "download_web";

                case REQ_CODE_CHANGE_PWD:
                    return "change_password";

                case REQ_CODE_GET_USER:
                    return "account_details";

                case REQ_CODE_EDIT_ACC_DTLS:
                    return "edit_account_details";

                case REQ_CODE_GET_FAQ_NOOK:
                    return "faq_nook";

                case REQ_CODE_GET_FAQ:
                    return "faq";

                case REQ_CODE_WHAT_IS_ABN:
                    return "learn_more";

                case REQ_CODE_FORGOT_PWD:
                    return "forgot_password";

                case REQ_CODE_CONTACT:
                    return "contact";

                case REQ_CODE_RATE_BOOK:
                    return "rate_book";

                case REQ_CODE_ARCHIVE:
                    return "archive_books";

                case REQ_CODE_FILTER:
                    return "genres"; // same as browse

                case REQ_CODE_NEW_RENTAL:
                    return "new_rental";

                case REQ_CODE_SET_BOOKMARK:
                case REQ_CODE_GET_BOOKMARK:
                    // Setting and getting a bookmark share this page; getBookmarkParams and
                    // getSetBookmarkParams separate them with action get_bookmark or set_bookmark.
                    return "add_bookmark";
                case REQ_CODE_EDIT_BILLING_INFO:
                    return "edit_billing_info";
                case REQ_CODE_LOGOUT:
                    return "logout";
                case REQ_CODE_Delete_Account:
                    return "close_account";
                case REQ_CODE_GET_WISHLIST:
                    return "wishlist";
                case REQ_CODE_ADD_WISHLIST:
                case REQ_CODE_REMOVE_WISHLIST:
                    // Adding and removing wishlist entries resolve to the same page, and no
                    // builder here adds anything to separate them.
                    return "managewishlist";
                case REQ_CODE_DELETE_BOOKMARK:
                case REQ_CODE_SET_MANUAL_BOOKMARK:
                case REQ_CODE_GET_MANUAL_BOOKMARK:
                    // The delete and manual bookmark codes also land on "add_bookmark", the same
                    // page as the automatic bookmark calls above.
                    return "add_bookmark";
                case REQ_CODE_GET_UPDATED_PRICING:
                    return "book_info";
                case REQ_CODE_MANAGE_LIBRARIES:
                    return "manage_libraries";
                case REQ_CODE_NEW_EXTENSION:
                    return "new_extension";
                case REQ_CODE_DELETE_BOOK:
                    return "delete_book";
                case REQ_CODE_NEW_RENTAL_ANDROID:
                    return "new_rental_android";
                case REQ_CODE_REDEEM_GIFT:
                    return "redeem_gift";
                default:
                    // Reached by constants that have no case above: REQ_CODE_MY_BOOK_GENRES,
                    // REQ_CODE_MY_BOOK_AUTHOR, REQ_CODE_SEARCH_AUTHOR and REQ_CODE_SEARCH_TITLE.
                    // For example, getBaseQueryParams(REQ_CODE_SEARCH_TITLE) would send
                    // page=unknown.
                    return "unknown";
            }

        }
    }

    private static final String VERSION = "v=" + android.os.Build.VERSION.RELEASE;
    private static final String HARDWARE = "hw=" + android.os.Build.HARDWARE;
    private static final String OS = "os=" + android.os.Build.VERSION.SDK_INT;
    /**
     * Computed once at class load. It yields "v=<release>&hw=<hardware>&os=<SDK_INT>", with os as
     * the bare SDK number, whereas the builders send os as "android-" plus the name from
     * VersionCodeUtil.
     */
    private static final String OS_INFO = VERSION + "&" + HARDWARE + "&" + OS;
    private static final String MOBILE = "mobile=1";

    /**
     * Adds pairs in a fixed order: v, hw, os, mobile=1, json=1, page, version. For
     * REQ_CODE_GET_FAQ the page pair is page=faq. Endpoint-specific pairs are always appended
     * after these seven.
     */
    public static List<NameValue> getBaseQueryParams(HTTPRequest.RequestCode code) {
        List<NameValue> queryParams = new ArrayList<NameValue>();
        queryParams.add(new NameValue("v", "" + android.os.Build.VERSION.RELEASE));
        queryParams.add(new NameValue("hw", android.os.Build.HARDWARE));
        queryParams.add(new NameValue("os", "android-" + VersionCodeUtil.getOSName(android.os.Build.VERSION.SDK_INT)));
        queryParams.add(new NameValue("mobile", "1"));
        queryParams.add(new NameValue("json", "1"));
        queryParams.add(new NameValue("page", RequestCode.toString(code)));
        // BuildConfig.VERSION_CODE is a compile-time int, sent as its decimal string.
        queryParams.add(new NameValue("version", Integer.toString(BuildConfig.VERSION_CODE)));
        return queryParams;
    }

    /**
     * Builds on the login code, so page is "account_details" even for a signup. Either branch
     * appends the user's pairs through putAllParams, so the result is the same whichever way
     * isSignup returns.
     */
    public static List<NameValue> getSignupQueryParams(User user) {

        List<NameValue> queryParams = getBaseQueryParams(RequestCode.REQ_CODE_LOGIN);

        if (user.isSignup()) {
            user.putAllParams(queryParams);
        } else {
            user.putAllParams(queryParams);
        }

        return queryParams;
    }

    public static List<NameValue> getBrowseQueryParams() {
        List<NameValue> queryParams = getBaseQueryParams(RequestCode.REQ_CODE_BROWSE);
        // Adds an "alloy" key with an empty value. The browse, browse detail, top genres, search,
        // genre and filter builders each add it directly after the base list.
        queryParams.add(new NameValue("alloy", ""));

        return queryParams;
    }

    public static List<NameValue> getBrowseDetailQueryParams() {
        List<NameValue> queryParams = getBaseQueryParams(RequestCode.REQ_CODE_BROWSE_DETAIL);
        queryParams.add(new NameValue("alloy", ""));

        return queryParams;
    }

    public static List<NameValue> getBrowseMainQueryParams() {
        List<NameValue> queryParams = getBaseQueryParams(RequestCode.REQ_CODE_BROWSE_MAIN);
        return queryParams;
    }

    /**
     * topGenres is a boxed Boolean, so null is allowed and is treated like false. male picks the
     * genreId value.
     */
    public static List<NameValue> getTopGenresParams(boolean male, Boolean topGenres) {

        List<NameValue> queryParams = getBaseQueryParams(RequestCode.REQ_CODE_BROWSE);
        queryParams.add(new NameValue("alloy", ""));

        // Checking for null before comparing avoids the NullPointerException that unboxing a null
        // Boolean would throw.
        if (topGenres != null && topGenres == true) {
            queryParams.add(new NameValue("topgenres", "1"));
        }

        // male true sends genreId=1 and false sends genreId=2. For example,
        // getTopGenresParams(false, true) ends with alloy=, topgenres=1, genreId=2.
        int intGenderID = (male == true) ? 1 : 2;
        queryParams.add(new NameValue("genreId", Integer.toString(intGenderID)));

        return queryParams;
    }

    public static List<NameValue> getNewRentalQueryParams() {

        List<NameValue> queryParams = getBaseQueryParams(RequestCode.REQ_CODE_NEW_RENTAL);
        // Page "new_rental" plus android=1. getNewRentalParams uses a separate code and page,
        // new_rental_android, and carries the rental details.
        queryParams.add(new NameValue("android", "1"));

        return queryParams;
    }

    public static List<NameValue> getUserQueryParams() {
        List<NameValue> queryParams = getBaseQueryParams(RequestCode.REQ_CODE_GET_USER);
        return queryParams;
    }

    public static List<NameValue> getRateBookParams() {
        List<NameValue> queryParams = getBaseQueryParams(RequestCode.REQ_CODE_RATE_BOOK);
        return queryParams;
    }

    public static List<NameValue> getClubPricingParams() {
        List<NameValue> queryParams = getBaseQueryParams(RequestCode.REQ_CODE_GET_CLUB_PLAN);
        queryParams.add(new NameValue("action", "get_pricing"));
        return queryParams;
    }

    public static List<NameValue> activateClubPricingParams() {
        // Activation and deactivateClubPricingParams both use REQ_CODE_ACTIVATE_CLUB_PLAN. They
        // send the same page and differ only in action, activate or deactivate.
        List<NameValue> queryParams = getBaseQueryParams(RequestCode.REQ_CODE_ACTIVATE_CLUB_PLAN);
        queryParams.add(new NameValue("action", "activate"));
        return queryParams;
    }

    public static List<NameValue> activate50OffClubPricingParams() {
        List<NameValue> queryParams = getBaseQueryParams(RequestCode.REQ_CODE_ACTIVATE_50_OFF_CLUB_PLAN);
        queryParams.add(new NameValue("action", "activate"));
        return queryParams;
    }

    public static List<NameValue> activateFreeMonthParams() {
        List<NameValue> queryParams = getBaseQueryParams(RequestCode.REQ_CODE_ACTIVATE_FREE_MONTH_PLAN);
        // Sends action=cancelpromo on the shared club page, unlike the other activate builders,
        // which send action=activate.
        queryParams.add(new NameValue("action", "cancelpromo"));
        return queryParams;
    }

    public static List<NameValue> deactivateClubPricingParams() {
        List<NameValue> queryParams = getBaseQueryParams(RequestCode.REQ_CODE_ACTIVATE_CLUB_PLAN);
        queryParams.add(new NameValue("action", "deactivate"));
        return queryParams;
    }

    public static List<NameValue> getEditBillingInfoParams() {
        List<NameValue> queryParams = getBaseQueryParams(RequestCode.REQ_CODE_EDIT_BILLING_INFO);
        return queryParams;
    }

    public static List<NameValue> getBookmarkParams() {
        List<NameValue> queryParams = getBaseQueryParams(RequestCode.REQ_CODE_GET_BOOKMARK);
        queryParams.add(new NameValue("action", "get_bookmark"));
        return queryParams;
    }

    public static List<NameValue> getSetBookmarkParams() {
        List<NameValue> queryParams = getBaseQueryParams(RequestCode.REQ_CODE_SET_BOOKMARK);
        queryParams.add(new NameValue("action", "set_bookmark"));
        return queryParams;
    }

    public static List<NameValue> getNookFaqQueryParams() {
        List<NameValue> queryParams = getBaseQueryParams(RequestCode.REQ_CODE_GET_FAQ_NOOK);
        return queryParams;
    }

    public static List<NameValue> getFaqQueryParams() {
        List<NameValue> queryParams = getBaseQueryParams(RequestCode.REQ_CODE_GET_FAQ);
        return queryParams;
    }

    public static List<NameValue> getRedeemGiftParams() {
        List<NameValue> queryParams = getBaseQueryParams(RequestCode.REQ_CODE_REDEEM_GIFT);
        return queryParams;
    }

    public static List<NameValue> getWhatIsABNQueryParams() {
        List<NameValue> queryParams = getBaseQueryParams(RequestCode.REQ_CODE_WHAT_IS_ABN);
        return queryParams;
    }

    public static List<NameValue> getSearchQueryParams() {
        List<NameValue> queryParams = getBaseQueryParams(RequestCode.REQ_CODE_SEARCH);
        queryParams.add(new NameValue("alloy", ""));
        return queryParams;
    }

    public static List<NameValue> getGenreQueryParams() {
        List<NameValue> queryParams = getBaseQueryParams(RequestCode.REQ_CODE_SEARCH_GENRE);
        queryParams.add(new NameValue("alloy", ""));
        return queryParams;
    }

    public static List<NameValue> getFilterQueryParams() {
        List<NameValue> queryParams = getBaseQueryParams(RequestCode.REQ_CODE_FILTER);
        queryParams.add(new NameValue("alloy", ""));
        return queryParams;
    }

    public static List<NameValue> getManualBookmark() {
        // Page "add_bookmark" with no action pair, so the caller must add whatever tells the
        // server this is a manual bookmark.
        List<NameValue> queryParams = getBaseQueryParams(RequestCode.REQ_CODE_SET_MANUAL_BOOKMARK);
        return queryParams;
    }

    /**
     * Reads user.authToken straight from the User, not from the static authtoken. The other values
     * are passed as given, with no null substitution, unlike getDeleteBookParams.
     */
    public static List<NameValue> getNewRentalParams(User user, String giftPurchaseId, String bookId, String key) {
        List<NameValue> queryParams = getBaseQueryParams(RequestCode.REQ_CODE_NEW_RENTAL_ANDROID);
        queryParams.add(new NameValue("auth_token", user.authToken));
        queryParams.add(new NameValue("gp_id", giftPurchaseId));
        queryParams.add(new NameValue("book_id", bookId));
        queryParams.add(new NameValue("key", key));
        return queryParams;
    }

    /**
     * Not built on the base list: there is no mobile, json or page pair, only the four device and
     * version pairs.
     */
    public static List<NameValue> getSearchParams() {
        List<NameValue> queryParams = new ArrayList<NameValue>();
        queryParams.add(new NameValue("v", "" + android.os.Build.VERSION.RELEASE));
        queryParams.add(new NameValue("hw", android.os.Build.HARDWARE));
        queryParams.add(new NameValue("os", "android-" + VersionCodeUtil.getOSName(android.os.Build.VERSION.SDK_INT)));
        queryParams.add(new NameValue("version", Integer.toString(BuildConfig.VERSION_CODE)));
        return queryParams;
    }

    /**
     * Built by hand with mobile first, so the key order differs from getBaseQueryParams. The page
     * comes from REQ_CODE_DOWNLOAD and therefore follows Config.isLenderApp. The rental, book and
     * chapter ids are inserted before version.
     */
    public static List<NameValue> getDownloadQueryParams(String rentalId, String bookId, String chapterId) {
        List<NameValue> queryParams = new ArrayList<NameValue>();
        queryParams.add(new NameValue("mobile", "1"));
        queryParams.add(new NameValue("v", "" + android.os.Build.VERSION.RELEASE));
        queryParams.add(new NameValue("os", "android-" + VersionCodeUtil.getOSName(android.os.Build.VERSION.SDK_INT)));
        queryParams.add(new NameValue("hw", android.os.Build.HARDWARE));
        queryParams.add(new NameValue("json", "1"));
        queryParams.add(new NameValue("page", RequestCode.toString(RequestCode.REQ_CODE_DOWNLOAD)));
        queryParams.add(new NameValue("rental_id", rentalId));
        queryParams.add(new NameValue("book_id", bookId));
        queryParams.add(new NameValue("chapter", chapterId));
        queryParams.add(new NameValue("version", Integer.toString(BuildConfig.VERSION_CODE)));
        return queryParams;
    }

    /**
     * The same hand-built layout as the download list, with page "archive_books" and a single "id"
     * pair for the item.
     */
    public static List<NameValue> getArchiveQueryParams(String id) {
        List<NameValue> queryParams = new ArrayList<NameValue>();
        queryParams.add(new NameValue("mobile", "1"));
        queryParams.add(new NameValue("v", "" + android.os.Build.VERSION.RELEASE));
        queryParams.add(new NameValue("os", "android-" + VersionCodeUtil.getOSName(android.os.Build.VERSION.SDK_INT)));
        queryParams.add(new NameValue("hw", android.os.Build.HARDWARE));
        queryParams.add(new NameValue("json", "1"));
        queryParams.add(new NameValue("page", RequestCode.toString(RequestCode.REQ_CODE_ARCHIVE)));
        queryParams.add(new NameValue("id", id));
        queryParams.add(new NameValue("version", Integer.toString(BuildConfig.VERSION_CODE)));
        return queryParams;
    }

    /**
     * Sends page "manage_libraries" as a literal with action delete_book, rather than going
     * through REQ_CODE_DELETE_BOOK, which RequestCode.toString would map to "delete_book".
     */
    public static List<NameValue> getDeleteBookParams(User user, String deviceId, String bookId) {
        List<NameValue> queryParams = new ArrayList<NameValue>();
        queryParams.add(new NameValue("mobile", "1"));
        queryParams.add(new NameValue("v", Build.VERSION.RELEASE));
        queryParams.add(new NameValue("os", "android-" + VersionCodeUtil.getOSName(android.os.Build.VERSION.SDK_INT)));
        queryParams.add(new NameValue("hw", Build.HARDWARE));
        queryParams.add(new NameValue("json", "1"));
        queryParams.add(new NameValue("page", "manage_libraries"));
        queryParams.add(new NameValue("action", "delete_book"));
        queryParams.add(new NameValue("id", bookId));
        queryParams.add(new NameValue("device_id", deviceId));
        // A null token becomes an empty string, so the auth_token key is always present in this
        // list.
        queryParams.add(new NameValue("auth_token", user.authToken != null ? user.authToken : ""));
        queryParams.add(new NameValue("version", Integer.toString(BuildConfig.VERSION_CODE)));
        return queryParams;
    }

    /**
     * Shorthand for the normal-size cover, the same as passing largeImage false.
     */
    public static String getJacketUrl(String bookId) {
        return HTTPRequest.getJacketUrl(bookId, false);
    }

    /**
     * The last three characters of the id become three nested directories. For bookId "123456",
     * whose length is 6, the substrings at indexes 3, 4 and 5 give "4/5/6/123456.jpg", appended to
     * the chosen prefix.
     */
    public static String getJacketUrl(String bookId, boolean largeImage) {

        String url;

        if(largeImage) {
            url = LARGE_JACKETS_URL;
        } else {
            url = JACKETS_URL;
        }

        // Null ids and ids of three characters or fewer, "123" included, get a placeholder image.
        // Each of these returns the same URL, fixed query string included.
        if (bookId == null || bookId.length() <= 3) {
            return url + "no-jacket.jpg?time=123";
        }

        int strLength = bookId.length();
        // Each substring takes exactly one character: third-from-last, then second-from-last, then
        // last. The full id is then repeated as the file name.
        return url + bookId.substring(strLength - 3, strLength - 2) + "/"
                + bookId.substring(strLength - 2, strLength - 1) + "/" + bookId.substring(strLength - 1, strLength) + "/"
                + bookId + ".jpg";
    }
}
