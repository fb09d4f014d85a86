/*
 * Provides a type-ahead search screen. Each edit of the header's search field runs three parallel
 * server queries, by author, title and genre, and lists the merged matches. The header listener
 * clears the list, cancels the batch still running and starts a new SearchRequests; once all three
 * queries have answered, its callback passes the merged list to updateItems. Submitting the text
 * instead resets the filters and opens BrowseDetailFragment with the text as its key. onResume
 * moves focus to the search field and raises the keyboard, and the back and cancel buttons hide
 * the keyboard and pop the fragment.
 */
package com.lorderel.app;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;
import android.widget.TextView;

import com.lorderel.app.adapter.BrowseSearchResultAdapter;
import com.lorderel.app.model.BrowseSearchResultModel;
import com.lorderel.app.model.User;
import com.lorderel.app.server.HTTPRequest;
import com.lorderel.app.server.NameValue;
import com.lorderel.app.server.URLConnector;
import com.lorderel.app.server.parser.SearchResultParser;
import com.lorderel.app.util.DialogUtil;

import java.util.ArrayList;
import java.util.List;

public class BrowseSearchFragment extends BaseFragment {

    public final static String TAG = "BrowseSearchFragment";
    private ListView browseSearchLv;
    private BrowseSearchResultAdapter searchResultAdapter;
    /**
     * This list is created once and cleared on every edit. The adapter is pointed back at it
     * before each search, while a finished search hands the adapter a list of its own.
     */
    private List<BrowseSearchResultModel> lstSearchResultModels = new ArrayList<>();
    private TextView searchEmptyTv;
    private User user;
    private SearchRequests searchRequests;

    public static BrowseSearchFragment newInstance() {
        return new BrowseSearchFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle args) {
        View view = inflater.inflate(R.layout.fragment_browse_search, container, false);
        user = new User(getContext());
        browseSearchLv = view.findViewById(R.id.browse_search_lv);
        searchEmptyTv = view.findViewById(R.id.search_empty_tv);

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the search field's keyboard before leaving; both the back and the cancel
                // button use this listener.
                Config.hideKeyboard(getContext(), getHeader().getSearchEt());
                popFragment();
            }
        };
        getABNActionBar(view).setTitle(R.string.search, null)
                .setLeft(R.drawable.back_icon, onClickListener)
                .showSearchViews(R.string.search, new Header.SearchListener(){
                    @Override
                    public void onSearch(String s, boolean isSubmitted) {
                        // Text events are ignored while the fragment is not visible.
                        if(!isVisible())
                            return;
                        if(isSubmitted){
                            // Filters are reset before the detail screen opens for the submitted
                            // text, which is flagged there by isFromSearch.
                            FilterFragment.resetFilters();
                            Bundle b = new Bundle();
                            b.putBoolean("isFromSearch", true);
                            b.putString("key", s);
                            showFragment("BrowseDetailFragment", b);
                        } else {
                            // Each edit first empties the displayed list, so matches for the
                            // previous text are removed while the new queries run.
                            lstSearchResultModels.clear();
                            searchResultAdapter.setList(lstSearchResultModels);
                            if (s.length() > 0) {
                                // For example, typing "dune" shows "Result: dune" in the empty
                                // view until matches arrive.
                                searchEmptyTv.setText("Result: " + s);
                                // The previous batch's three connectors are asked to cancel before
                                // a new batch replaces it.
                                if (searchRequests != null) searchRequests.cancel();
                                searchRequests = new SearchRequests(BrowseSearchFragment.this, user, new SearchRequests.SearchListener() {
                                    @Override
                                    public void onResult(List<BrowseSearchResultModel> searchResultModels, String errorsString) {
                                        // Results can arrive after the fragment has gone, so they
                                        // are applied only while it is attached.
                                        if(isAdded()) {
                                            updateItems(searchResultModels);
                                        }
                                    }
                                });
                                searchRequests.search(s);
                            } else {
                                searchEmptyTv.setText(R.string.search_empty_view);
                            }
                        }
                    }
                },R.string.cancel, onClickListener);

        searchResultAdapter = new BrowseSearchResultAdapter(getContext(), this);
        browseSearchLv.setAdapter(searchResultAdapter);
        searchResultAdapter.setList(lstSearchResultModels);
        // The empty view appears while the adapter has no items and holds either the hint text or
        // the "Result:" line.
        browseSearchLv.setEmptyView(searchEmptyTv);
        return view;
    }

    @Override
    public void onResume() {
        // Focus is cleared and then requested again from a posted task, so the focus and keyboard
        // requests run after onResume has returned.
        super.onResume();
        (getHeader().getSearchEt()).clearFocus();
        (getHeader().getSearchEt()).post(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                (getHeader().getSearchEt()).requestFocus();
                imm.showSoftInput(getHeader().getSearchEt(), InputMethodManager.SHOW_IMPLICIT);
            }
        });
    }

    private void updateItems(List<BrowseSearchResultModel> lstModels) {
        // Logs the merged count and then points the adapter at the new list.
        Log.d(TAG, "updateItems count=" + lstModels.size());
        searchResultAdapter.setList(lstModels);
        // With no matches the empty view is made invisible, so neither the hint nor the "Result:"
        // text is shown.
        if (lstModels.size() == 0)
            searchEmptyTv.setVisibility(View.INVISIBLE);
    }

    /**
     * Runs one batch of the three search queries for a single text and reports back when all of
     * them have answered. Its shared state is a countdown plus three result lists, which the
     * responses fill in whatever order they arrive.
     */
    private static class SearchRequests implements URLConnector.URLListener {

        /**
         * There is one request for each query kind: author, title and genre.
         */
        private final int MAX_REQUESTS = 3;
        private User user;
        private BaseFragment baseFragment;
        private URLConnector authorURLConnector;
        private URLConnector titleURLConnector;
        private URLConnector genreURLConnector;
        /**
         * Counts down from 3 as responses arrive; reaching zero triggers the merged callback.
         */
        private int remainingRequests = MAX_REQUESTS;
        /**
         * Each list stays null until its query parses, so a failed query adds nothing to the
         * merge.
         */
        private List<BrowseSearchResultModel> authors, titles, genres;
        /**
         * Gathers the error text from every failed parse, joined without separators.
         */
        private StringBuilder stringBuilder;
        private SearchListener searchListener;

        private SearchRequests(final BaseFragment baseFragment, User user, SearchListener searchListener) {
            this.user = user;
            this.baseFragment = baseFragment;
            this.searchListener = searchListener;
            stringBuilder = new StringBuilder();
        }

        /**
         * Resets the countdown before sending. The three requests start at once and may finish in
         * any order.
         */
        public SearchRequests search(CharSequence s) {
            remainingRequests = MAX_REQUESTS;
            getAuthorSearchResult(s);
            getTitleSearchResult(s);
            getGenreSearchResult(s);
            return this;
        }

        /**
         * Cancels only connectors that have already been created; the result lists and the
         * countdown are left unchanged.
         */
        public void cancel() {
            if (null != authorURLConnector) authorURLConnector.cancelRequest();
            if (null != titleURLConnector) titleURLConnector.cancelRequest();
            if (null != genreURLConnector) genreURLConnector.cancelRequest();
        }

        private void getAuthorSearchResult(CharSequence s) {
            // Running the same query kind again on this object first cancels its own earlier
            // connection.
            if (null != authorURLConnector) authorURLConnector.cancelRequest();
            // The search parameters go in the query string, while the token, device id and query
            // text follow in the POST body.
            String searchUrl = "https://www.shop.example/solr.php" + "?" + URLConnector.toGetURLString(HTTPRequest.getSearchParams());
            String deviceId = Settings.Secure.getString(baseFragment.getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
            List<NameValue> nameValues = new ArrayList<>();
            nameValues.add(new NameValue("auth_token", user.authToken != null ? user.authToken : ""));
            nameValues.add(new NameValue("device_id", deviceId));
            // The text is percent-encoded and wrapped in %22 quotes. For example, "jane
            // doe" gives author_autosuggest:%22jane%20doe%22. Results are grouped by author_exact
            // with at most 7 rows.
            nameValues.add(new NameValue("query", "q=author_autosuggest:%22" + Uri.encode(s.toString()) + "%22&group=true&group.field=author_exact&rows=7&defType=edismax"));
            // Each query has its own connector and its own progress dialog.
            authorURLConnector = new URLConnector(baseFragment.getActivity(), DialogUtil.createProgressDialog(baseFragment.getActivity(), 0));
            authorURLConnector.executeAsync(HTTPRequest.RequestCode.REQ_CODE_SEARCH_AUTHOR, searchUrl, "post", true, nameValues, this);
        }

        private void getTitleSearchResult(CharSequence s) {
            if (null != titleURLConnector) titleURLConnector.cancelRequest();
            String searchUrl = "https://www.shop.example/solr.php" + "?" + URLConnector.toGetURLString(HTTPRequest.getSearchParams());
            String deviceId = Settings.Secure.getString(baseFragment.getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
            List<NameValue> nameValues = new ArrayList<>();
            nameValues.add(new NameValue("auth_token", user.authToken != null ? user.authToken : ""));
            nameValues.add(new NameValue("device_id", deviceId));
            // This has the same form as the author query but uses the title fields. For example,
            // "dune" gives title_autosuggest:%22dune%22, grouped by title_exact with 7 rows.
            nameValues.add(new NameValue("query", "q=title_autosuggest:%22" + Uri.encode(s.toString()) + "%22&group=true&group.field=title_exact&rows=7&defType=edismax"));
            titleURLConnector = new URLConnector(baseFragment.getActivity(), DialogUtil.createProgressDialog(baseFragment.getActivity(), 0));
            titleURLConnector.executeAsync(HTTPRequest.RequestCode.REQ_CODE_SEARCH_TITLE, searchUrl, "post", true, nameValues, this);
        }

        private void getGenreSearchResult(CharSequence s) {
            if (null != genreURLConnector) genreURLConnector.cancelRequest();
            String searchUrl = "https://www.shop.example/solr.php" + "?" + URLConnector.toGetURLString(HTTPRequest.getSearchParams());
            String deviceId = Settings.Secure.getString(baseFragment.getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
            List<NameValue> nameValues = new ArrayList<>();
            nameValues.add(new NameValue("auth_token", user.authToken != null ? user.authToken : ""));
            nameValues.add(new NameValue("device_id", deviceId));
            // Unlike the other two queries, this one also limits each group to one entry with
            // group.limit=1 and asks for JSON with wt=json.
            nameValues.add(new NameValue("query", "q=longname_autosuggest:%22" + Uri.encode(s.toString()) + "%22&group=true&group.field=longname_exact&group.limit=1&rows=7&wt=json&defType=edismax"));
            genreURLConnector = new URLConnector(baseFragment.getActivity(), DialogUtil.createProgressDialog(baseFragment.getActivity(), 0));
            genreURLConnector.executeAsync(HTTPRequest.RequestCode.REQ_CODE_SEARCH_GENRE, searchUrl, "post", true, nameValues, this);
        }

        @Override
        public void onResponse(HTTPRequest.RequestCode requestCode, String response) {
            switch (requestCode) {
                case REQ_CODE_SEARCH_AUTHOR:
                    // Every known response counts down whether or not it parses, so a failing
                    // query still lets the batch complete.
                    remainingRequests--;
                    SearchResultParser searchResultParser = new SearchResultParser();
                    if (searchResultParser.parseAuthor(response)) {
                        authors = searchResultParser.getResultModels();
                    } else {
                        for (String error : searchResultParser.getErrors())
                            stringBuilder.append(error);
                    }
                    break;
                case REQ_CODE_SEARCH_TITLE:
                    remainingRequests--;
                    searchResultParser = new SearchResultParser();
                    if (searchResultParser.parseTitle(response)) {
                        titles = searchResultParser.getResultModels();
                    } else {
                        for (String error : searchResultParser.getErrors())
                            stringBuilder.append(error);
                    }
                    break;
                case REQ_CODE_SEARCH_GENRE:
                    remainingRequests--;
                    searchResultParser = new SearchResultParser();
                    if (searchResultParser.parseGenre(response)) {
                        genres = searchResultParser.getResultModels();
                    } else {
                        for (String error : searchResultParser.getErrors())
                            stringBuilder.append(error);
                    }
                    break;
            }
            // Once all three queries have answered, the lists are merged in a fixed order
            // regardless of arrival order: titles, then authors, then genres. For example, 2
            // titles, 1 author and a failed genre query give 3 items with the titles first, plus a
            // non-empty error string.
            if (remainingRequests <= 0) {
                if (null != searchListener) {
                    List<BrowseSearchResultModel> lstSearchResultModels = new ArrayList<>();
                    if (null != titles) {
                        lstSearchResultModels.addAll(titles);
                    }
                    if (null != authors) {
                        lstSearchResultModels.addAll(authors);
                    }
                    if (null != genres) {
                        lstSearchResultModels.addAll(genres);
                    }
                    searchListener.onResult(lstSearchResultModels, stringBuilder.toString());
                }
            }
        }

        @Override
        public void onCancel(boolean isCancel) {

        }

        /**
         * Receives the merged list together with the collected error text.
         */
        public interface SearchListener {
            void onResult(List<BrowseSearchResultModel> lstSearchResultModels, String errorsString);
        }
    }
}
