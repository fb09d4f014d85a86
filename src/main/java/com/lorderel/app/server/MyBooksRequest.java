/*
 * Fetches the user's book library, genres, authors and filtered book pages from the bookstore
 * server, and reads a locally cached library copy when the device is offline. Each get method
 * returns early once the APIContext is finished, adds the user's auth token and the device's
 * ANDROID_ID to the parameters, and starts an async URLConnector call with this object as
 * listener. onResponse picks a parser by request code and passes the result to the one
 * MyBooksResponseListener. The listener and the Pagination are fields, so each new call that sets
 * them replaces the ones from an earlier call.
 */
package com.lorderel.app.server;

import android.provider.Settings;
import android.util.Log;
import android.view.View;

import com.lorderel.app.APIContext;
import com.lorderel.app.NetworkChangeReceiver;
import com.lorderel.app.R;
import com.lorderel.app.localdata.UserLibraryData;
import com.lorderel.app.model.Author;
import com.lorderel.app.model.Genre;
import com.lorderel.app.model.LibraryModel;
import com.lorderel.app.model.User;
import com.lorderel.app.server.parser.LibraryBookParser;
import com.lorderel.app.util.DialogUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MyBooksRequest implements URLConnector.URLListener {

    private APIContext apiContext;
    /**
     * Shared by every request type, so whichever listener was set last receives the books, genres
     * and authors results alike.
     */
    private MyBooksResponseListener responseListener;
    /**
     * Set only by getMyBooks, but read by every REQ_CODE_MY_BOOKS_SEARCH response, including those
     * started by getGenreBooks and getAuthorBooks.
     */
    private Pagination pagination;
    private User user;

    public MyBooksRequest(User _user, APIContext context) {
        this.user = _user;
        this.apiContext = context;
    }

    public void setResponseListener(MyBooksResponseListener listener) {
        responseListener = listener;
    }

    /**
     * Offline, this reads the cached JSON for user.email and sends the parsed list to the
     * listener. Online, the REQ_CODE_MY_BOOKS response only refreshes that cache in onResponse and
     * does not call the listener.
     */
    public void getMyLibrary(View loaderLayout) {
        // Skips all work once the context reports finished, so no request or dialog is started for
        // a closed screen.
        if (apiContext.isFinished()) {
            return;
        }

        if (!NetworkChangeReceiver.isConnected()) {

            UserLibraryData db = new UserLibraryData(new UserLibraryData.UserLibraryGetListener() {

                @Override
                public void onUserLibraryGet(String json) {

                    List<LibraryModel> libraryModels = parseMyLibraryResponse(json);

                    processResponse(libraryModels);

                }

            });

            // The listener above runs only when UserLibraryData calls it back, so
            // setResponseListener must be called before this for the result to reach anyone.
            db.getMyLibrary(user.email);

        } else {

            String getURL = URLConnector.toGetURLString(HTTPRequest.getBaseQueryParams(HTTPRequest.RequestCode.REQ_CODE_MY_BOOKS));
            // The base query parameters go into the URL query string, while auth_token and
            // device_id go into the POST body list below.
            String url = "https://www.bookstore.example/index.php?" + getURL;

            List<NameValue> params = new ArrayList<>();

            String deviceId = Settings.Secure.getString(apiContext.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);

            // A null token is sent as an empty string.
            params.add(new NameValue("auth_token", user.authToken != null ? user.authToken : ""));
            params.add(new NameValue("device_id", deviceId));

            URLConnector connector = new URLConnector(apiContext.getContext(), null);
            connector.setLoader(loaderLayout);
            // The method is "post", and the boolean is true only when no loader view was given.
            connector.executeAsync(HTTPRequest.RequestCode.REQ_CODE_MY_BOOKS, url, "post", loaderLayout == null, params, this);
        }

    }

    /**
     * Saves the pagination and listener before sending, so the response can record the page size
     * and be delivered. It uses REQ_CODE_MY_BOOKS_SEARCH, which onResponse routes through the
     * pagination and listener branch rather than the cache branch.
     */
    public void getMyBooks(View loaderLayout,Pagination _pagination,MyBooksResponseListener _responseListener) {

        if (apiContext.isFinished()) {
            return;
        }

        pagination = _pagination;
        responseListener = _responseListener;

        String getURL = URLConnector.toGetURLString(HTTPRequest.getBaseQueryParams(HTTPRequest.RequestCode.REQ_CODE_MY_BOOKS));
        String url = "https://www.bookstore.example/index.php?" + getURL;

        List<NameValue> params = new ArrayList<>();

        String deviceId = Settings.Secure.getString(apiContext.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);

        params.add(new NameValue("auth_token", user.authToken != null ? user.authToken : ""));
        params.add(new NameValue("device_id", deviceId));
        params.add(new NameValue("manageAudiobooks", "1"));
        // search, start and rows are sent as strings. With a fresh Pagination after two nextPage
        // calls they are "", "20" and "10".
        params.add(new NameValue("search", pagination.getSearch()));
        params.add(new NameValue("start", pagination.getStart()));
        params.add(new NameValue("rows", pagination.getRows()));


        // Logs only the paging state so the auth token stays out of the log
        Log.i("search","getMyBooks="+pagination.toString());
        URLConnector connector = new URLConnector(apiContext.getContext(), null);
        connector.setLoader(loaderLayout);
        connector.executeAsync(HTTPRequest.RequestCode.REQ_CODE_MY_BOOKS_SEARCH, url, "post", loaderLayout == null, params, this);

    }


    /**
     * Unlike the POST calls, this puts every parameter, including the token and device id, into
     * the GET URL, and passes the same list to the connector as well.
     */
    public void getBookGenres(View loaderLayout) {

        if (apiContext.isFinished()) {
            return;
        }

        String deviceId = Settings.Secure.getString(apiContext.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);

        List<NameValue> params = HTTPRequest.getBaseQueryParams(HTTPRequest.RequestCode.REQ_CODE_MY_BOOKS);
        params.add(new NameValue("auth_token", user.authToken != null ? user.authToken : ""));
        params.add(new NameValue("device_id", deviceId));
        // action=genres selects the genre list, and its response is read from response.genres in
        // parseBookGenres.
        params.add(new NameValue("action", "genres"));

        String url = "https://www.bookstore.example/index.php?" + URLConnector.toGetURLString(params);

        URLConnector connector = new URLConnector(apiContext.getContext(), null);
        connector.setLoader(loaderLayout);
        connector.executeAsync(HTTPRequest.RequestCode.REQ_CODE_MY_BOOK_GENRES, url, "get", false, params, this);
    }

    /**
     * Same request shape as getBookGenres, with action=authors, and the reply is read from
     * response.authors.
     */
    public void getBookAuthor(View loaderLayout) {

        if (apiContext.isFinished()) {
            return;
        }

        String deviceId = Settings.Secure.getString(apiContext.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);

        List<NameValue> params = HTTPRequest.getBaseQueryParams(HTTPRequest.RequestCode.REQ_CODE_MY_BOOKS);
        params.add(new NameValue("auth_token", user.authToken != null ? user.authToken : ""));
        params.add(new NameValue("device_id", deviceId));
        params.add(new NameValue("action", "authors"));

        String url = "https://www.bookstore.example/index.php?" + URLConnector.toGetURLString(params);

        URLConnector connector = new URLConnector(apiContext.getContext(), null);
        connector.setLoader(loaderLayout);
        connector.executeAsync(HTTPRequest.RequestCode.REQ_CODE_MY_BOOK_AUTHOR, url, "get", false, params, this);
    }

    /**
     * There is no action parameter; the genreId filter alone narrows the book list.
     */
    public void getGenreBooks(String genreId, View loaderLayout){

        if (apiContext.isFinished()) {
            return;
        }

        String deviceId = Settings.Secure.getString(apiContext.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);

        List<NameValue> params = HTTPRequest.getBaseQueryParams(HTTPRequest.RequestCode.REQ_CODE_MY_BOOKS);
        params.add(new NameValue("auth_token", user.authToken != null ? user.authToken : ""));
        params.add(new NameValue("device_id", deviceId));
        params.add(new NameValue("genreId", genreId));



        String url = "https://www.bookstore.example/index.php?" + URLConnector.toGetURLString(params);

        URLConnector connector = new URLConnector(apiContext.getContext(), null);
        connector.setLoader(loaderLayout);
        // The result comes back as REQ_CODE_MY_BOOKS_SEARCH, so it is parsed as library books. If
        // getMyBooks stored a pagination earlier, this response also updates that pagination's
        // received count.
        connector.executeAsync(HTTPRequest.RequestCode.REQ_CODE_MY_BOOKS_SEARCH, url, "get", false, params, this);
    }

    public void getAuthorBooks(String authorId, View loaderLayout){

        if (apiContext.isFinished()) {
            return;
        }

        String deviceId = Settings.Secure.getString(apiContext.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);

        List<NameValue> params = HTTPRequest.getBaseQueryParams(HTTPRequest.RequestCode.REQ_CODE_MY_BOOKS);
        params.add(new NameValue("auth_token", user.authToken != null ? user.authToken : ""));
        params.add(new NameValue("device_id", deviceId));
        params.add(new NameValue("authorId", authorId));



        String url = "https://www.bookstore.example/index.php?" + URLConnector.toGetURLString(params);

        URLConnector connector = new URLConnector(apiContext.getContext(), null);
        connector.setLoader(loaderLayout);
        connector.executeAsync(HTTPRequest.RequestCode.REQ_CODE_MY_BOOKS_SEARCH, url, "get", false, params, this);
    }

    /**
     * Cancellation is ignored, so no listener is told.
     */
    @Override
    public void onCancel(boolean showToast) {

    }

    @Override
    public void onResponse(HTTPRequest.RequestCode requestCode, final String json) {

        Log.i("search","getMyBooks="+json);
        // Responses that arrive after the context is finished are dropped without parsing or
        // notifying.
        if (apiContext.isFinished()) {
            return;
        }

        switch (requestCode) {

            case REQ_CODE_MY_BOOKS:

                List<LibraryModel> libraryModels = parseMyLibraryResponse(json);

                // The cache is overwritten only when parsing gave at least one book, so a failed
                // or empty reply keeps the earlier offline copy.
                if (libraryModels != null && !libraryModels.isEmpty()) {

                    UserLibraryData db = new UserLibraryData();
                    db.insertOrUpdateUserLibrary(user.email, json);

                }

                break;

            case REQ_CODE_MY_BOOKS_SEARCH:

                libraryModels = parseMyLibraryResponse(json);

                if(pagination != null) {
                    // A null list from a failed parse counts as zero items, which makes
                    // hasNextPage return false.
                    pagination.setPage(libraryModels);
                }
                processResponse(libraryModels);
                break;

            case REQ_CODE_MY_BOOK_GENRES:
               List<Genre> genres = parseBookGenres(json);
               processGenreResponse(genres);

                break;
            case REQ_CODE_MY_BOOK_AUTHOR:
                List<Author> authors = parseBookAuthors(json);
                processAuthorResponse(authors);
                break;


        }

    }

    /**
     * On success returns the parser's models. On failure it joins every parser error with no
     * separator, trims the result, shows it in an OK dialog and returns null, so callers and
     * listeners must accept null.
     */
    private List<LibraryModel> parseMyLibraryResponse(String json) {

        LibraryBookParser parser = new LibraryBookParser();

        if (parser.parse(json)) {

            return parser.getLibraryModels();

        } else {

            String errors = "";

            for (String e : parser.getErrors()) {
                errors += e;
            }

            DialogUtil.showOkDialog(apiContext.getContext(), R.string.my_library, errors.trim());

        }

        return null;
    }

    /**
     * Returns null for null input, malformed JSON or a missing "response" object. The genres array
     * is read with optJSONArray, so Genre.getGenres can receive null when that key is missing.
     */
    public List<Genre> parseBookGenres(String json){

        JSONObject jsonObj;

        try {
            if(json != null){
                jsonObj = new JSONObject(json);
                jsonObj = jsonObj.optJSONObject("response");
                if (jsonObj != null) {
                  return Genre.getGenres(jsonObj.optJSONArray("genres"));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Mirrors parseBookGenres with the "authors" array, returning null in the same three cases.
     */
    public List<Author> parseBookAuthors(String json){

        JSONObject jsonObj;

        try {
            if(json != null){
                jsonObj = new JSONObject(json);
                jsonObj = jsonObj.optJSONObject("response");
                if (jsonObj != null) {
                    return Author.getAuthors(jsonObj.optJSONArray("authors"));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Forwards null or empty lists unchanged; with no listener set, the result is discarded.
     */
    private void processResponse(List<LibraryModel> libraryModels) {

        if (responseListener != null) {
            responseListener.onResponse(libraryModels);
        }

    }

    private void processGenreResponse(List<Genre> genres){
        if(responseListener != null)
            responseListener.onGenreResponse(genres);
    }

    private void processAuthorResponse(List<Author> authors){
        if(responseListener != null)
            responseListener.onAuthorResponse(authors);
    }

    /**
     * Each callback may receive null when parsing failed.
     */
    public interface MyBooksResponseListener {
        void onResponse(List<LibraryModel> libraryModels);
        void onGenreResponse(List<Genre> genres);
        void onAuthorResponse(List<Author> authors);
    }

}
