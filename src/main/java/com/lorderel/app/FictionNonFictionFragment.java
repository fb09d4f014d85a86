/*
 * Shows a list of genres for one browse section, first letting the user pick fiction or
 * non-fiction and then listing that side's genres from the server. The BrowseMain and an optional
 * fiction choice travel in the fragment arguments and are restored in onCreate. onViewCreated
 * builds the adapter with a listener that either starts a genre request for the picked side or
 * passes any other genre to the listener set from outside. onResponse feeds the parsed genres back
 * to the adapter. The fiction and includeTopGenres fields carry each request's settings from
 * getTopGenresList to onResponse.
 */
package com.lorderel.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorderel.app.adapter.FictionNonFictionAdapter;
import com.lorderel.app.model.Author;
import com.lorderel.app.model.BrowseMain;
import com.lorderel.app.model.Genre;
import com.lorderel.app.server.HTTPRequest;
import com.lorderel.app.server.NameValue;
import com.lorderel.app.server.URLConnector;
import com.lorderel.app.server.parser.GenresListParser;
import com.lorderel.app.util.DialogUtil;

import java.util.List;

public class FictionNonFictionFragment extends BaseFragment implements URLConnector.URLListener {

    public static final String TAG = "FictionNonFictionFragment";
    private FictionNonFictionAdapter fictionNonFictionAdapter;
    private BrowseMain browseMain;
    /**
     * Boxed so that null can mean no side chosen yet; includeTopGenres stays null until the first
     * request.
     */
    private Boolean fiction, includeTopGenres;
    private FictionNonFictionListener fictionNonFictionListener;

    public static FictionNonFictionFragment newInstance(BrowseMain browseMain) {
        // Leaves fiction null, so onViewCreated hands the adapter no genres instead of starting a
        // request.
        return newInstance(browseMain, null);
    }

    /**
     * Values go in the arguments Bundle, so a fragment that the system rebuilds gets them back in
     * onCreate. A null fiction is left out of the Bundle.
     */
    public static FictionNonFictionFragment newInstance(BrowseMain browseMain, Boolean fiction) {
        FictionNonFictionFragment fragment = new FictionNonFictionFragment();
        Bundle args = new Bundle();
        args.putSerializable("browseMain", browseMain);
        if (fiction != null) {
            args.putBoolean("fiction", fiction);
        }
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        browseMain = (BrowseMain) getArguments().getSerializable("browseMain");
        // getBoolean alone returns false for a missing key, so containsKey keeps an absent choice
        // as null.
        fiction = getArguments().containsKey("fiction") ? getArguments().getBoolean("fiction") : null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_fiction_nonfiction, container, false);
        // Falls back to the app name when no BrowseMain was passed.
        getABNActionBar(view)
                .setTitle(browseMain == null ? getString(R.string.app_name) : browseMain.title)
                .setLeft(R.drawable.back_icon, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        popFragment();
                    }
                })
                .setRight(R.drawable.search_icon, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The adapter used here is created in onViewCreated, which runs before any
                        // click. Each search text goes straight to the adapter, and cancelling
                        // passes null to the adapter's search.
                        getHeader().showSearchViews(R.string.search, new Header.SearchListener() {
                                    @Override
                                    public void onSearch(String text, boolean isSubmitted) {
                                        fictionNonFictionAdapter.setSearch(text);
                                    }
                                },
                                R.string.cancel, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        fictionNonFictionAdapter.setSearch(null);
                                    }
                                });
                    }
                });
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.generic_rv);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity().getApplicationContext()));
        fictionNonFictionAdapter = new FictionNonFictionAdapter(new FictionNonFictionListener() {
            @Override
            public void onSelection(Genre genre) {
                // The Fiction and Non Fiction rows are matched by genre id, ignoring case, and
                // reload this list for that side without top genres. Any other genre goes to the
                // outside listener and is dropped if none is set.
                if ("Fiction".equalsIgnoreCase(genre.id)) {
                    getTopGenresList(true, false);
                } else if ("Non Fiction".equalsIgnoreCase(genre.id)) {
                    getTopGenresList(false, false);
                } else if (fictionNonFictionListener != null) {
                    fictionNonFictionListener.onSelection(genre);
                }
            }
        }, browseMain);
        recyclerView.setAdapter(fictionNonFictionAdapter);
        // A side given in the arguments is loaded at once with top genres included; otherwise the
        // adapter starts with no side and no genres.
        if (fiction != null) {
            getTopGenresList(fiction, true);
        } else {
            fictionNonFictionAdapter.setGenres(null, null, false);
        }
    }

    /**
     * onSelection reads this field at the moment a genre is picked, so a listener set after the
     * list appears still receives later picks.
     */
    public void setFictionNonFictionListener(FictionNonFictionListener listener) {
        fictionNonFictionListener = listener;
    }

    private void getTopGenresList(boolean isFiction, Boolean isIncludeTopGenres) {
        // Kept so that onResponse can pass the same side and flag to the adapter. A second request
        // sent before the first returns overwrites them.
        fiction = isFiction;
        includeTopGenres = isIncludeTopGenres;
        List<NameValue> params = HTTPRequest.getTopGenresParams(isFiction, isIncludeTopGenres);
        URLConnector connector = new URLConnector(getActivity(), DialogUtil.createProgressDialog(getActivity(), 0));
        // The reply reaches onResponse under REQ_CODE_BROWSE.
        connector.executeAsync(HTTPRequest.RequestCode.REQ_CODE_BROWSE, "https://www.listen-app.example/index.php", "get", false, params, this);
    }

    @Override
    public void onResponse(HTTPRequest.RequestCode requestCode, String response) {
        if (!isAdded()) {
            return;
        }

        switch (requestCode) {
            case REQ_CODE_BROWSE:
                GenresListParser parser = new GenresListParser();
                if (parser.parse(response)) {
                    // Uses fiction and includeTopGenres as the latest getTopGenresList call left
                    // them.
                    fictionNonFictionAdapter.setGenres(fiction, parser.getGenreModels(), includeTopGenres);
                } else {
                    // The error list is shown in its toString form, for example "[No genres]",
                    // under the wishlist title.
                    DialogUtil.showOkDialog(getContext(), R.string.wishlist, parser.getErrors().toString());
                }
                break;
            default:
                break;
        }
    }

    /**
     * A cancelled request leaves the list as it was.
     */
    @Override
    public void onCancel(boolean success) {

    }

    public interface FictionNonFictionListenerAuthor {
        void onSelection(Author author);

    }

    public interface FictionNonFictionListener {
        void onSelection(Genre genre);
    }
}
