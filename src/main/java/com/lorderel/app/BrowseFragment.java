/*
 * Shows the browse screen: a vertical list of audiobook rows loaded from the shop server, with a
 * header search button that opens BrowseSearchFragment. The rows are kept in browseMains for the
 * life of the fragment instance. onCreate clears the field, so a new instance always fetches,
 * while a view rebuilt for the same instance reuses the cached rows without a request. Fetching
 * goes through URLConnector with the inline progress bar as its loader. onResponse then filters
 * the parsed rows and installs a new adapter.
 */
package com.lorderel.app;

import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorderel.app.adapter.BrowseColumnAdapter;
import com.lorderel.app.model.BrowseMain;
import com.lorderel.app.model.User;
import com.lorderel.app.server.HTTPRequest;
import com.lorderel.app.server.NameValue;
import com.lorderel.app.server.URLConnector;
import com.lorderel.app.server.parser.BrowseMainParser;
import com.lorderel.app.server.parser.GenresParser;
import com.lorderel.app.util.DialogUtil;
import com.lorderel.app.util.ItemSpaceDecorator;

import java.util.ArrayList;
import java.util.List;

public class BrowseFragment extends BaseFragment implements URLConnector.URLListener{
    public final static String TAG = "BrowseFragment";

    private Context context;
    private RecyclerView browseRv;
    private BrowseColumnAdapter browseAdapter;
    private User user;
    private ProgressBar loadingPb;
    private List<BrowseMain> browseMains;

    public static BrowseFragment newInstance() {
        BrowseFragment fragment = new BrowseFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Clearing the field here rather than in onCreateView is what lets the cached rows survive
        // view recreation.
        browseMains = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_browse, container, false);
        context = view.getContext();
        user = new User(context);
        getABNActionBar(view).setTitle(R.string.Browse_Audiobooks, null).setRight(R.drawable.search_icon, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFragment(BrowseSearchFragment.TAG);
            }
        });
        browseRv =  view.findViewById(R.id.browse_rv);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
        browseRv.setLayoutManager(mLayoutManager);
        // The space between rows is the corner radius dimension, cast to whole pixels.
        browseRv.addItemDecoration(new ItemSpaceDecorator((int) getResources().getDimension(R.dimen.corner_radius), 0));
        // Item measurements are not cached, so rows are measured again on each layout pass.
        browseRv.getLayoutManager().setMeasurementCacheEnabled(false);
        loadingPb = view.findViewById(R.id.loading_pb);

        InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides any open soft keyboard, using the container's window token.
        inputManager.hideSoftInputFromWindow(container.getWindowToken(), 0);

        if(isAdded()){
            // An empty cached list is treated the same as no list, so a previous response with no
            // qualifying rows leads to a new fetch.
            if(browseMains == null || browseMains.isEmpty()) {
                browseMainInServer();
            } else {
                // With cached rows no request runs, so the loader is hidden here directly.
                loadingPb.setVisibility(View.GONE);
                browseAdapter = new BrowseColumnAdapter(this);
                browseAdapter.setList(browseMains);
                browseRv.setAdapter(browseAdapter);
            }
        }
        return view;
    }

    private void browseMainInServer(){
        // Device id and token are appended to the browse parameters, which are sent with POST so
        // that the token stays out of the URL.
        List<NameValue> nameValues = HTTPRequest.getBrowseMainQueryParams();
        String deviceId = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
        nameValues.add(new NameValue("device_id", deviceId));
        nameValues.add(new NameValue("auth_token", user.authToken != null ? user.authToken  : ""));

        // No dialog is passed here; instead, the connector is given the inline progress bar as its
        // loader.
        URLConnector urlConnector = new URLConnector(getActivity(), null);
        urlConnector.setLoader(loadingPb);
        urlConnector.executeAsync(HTTPRequest.RequestCode.REQ_CODE_BROWSE_MAIN, "https://www.shop.example/index.php", "post", false, nameValues, this);
    }

    @Override
    public void onResponse( HTTPRequest.RequestCode requestCode, String response){

        // Views and the context are used only while the fragment is attached, so a late response
        // is dropped.
        if (!isAdded()) {
            return;
        }
        String errorsString = "";
        switch (requestCode) {
            case REQ_CODE_BROWSE:
                GenresParser genresParser = new GenresParser();
                if(genresParser.parse(response)){
                    genresParser.getGenresList();
                    browseAdapter = new BrowseColumnAdapter(this);
                    browseRv.setAdapter(browseAdapter);
                }else {
                    for (String error : genresParser.getErrors()) {
                        errorsString += error;
                    }
                    DialogUtil.showOkDialog(context, R.string.browse, errorsString.trim());
                }
                break;
            case REQ_CODE_BROWSE_MAIN:
                BrowseMainParser browseMainParser = new BrowseMainParser();
                if(browseMainParser.parse(response)){
                    browseMains = new ArrayList<>();
                    List<BrowseMain> browseMainList = browseMainParser.getBrowseMains();
                    for (BrowseMain browseMain : browseMainList) {
                        // Rows with fewer than three books are left out. For example, parsed rows
                        // with 5, 2 and 3 books keep only the first and third.
                        if (browseMain.booksList.size() >= 3)
                            browseMains.add(browseMain);
                    }
                    // A new adapter is set rather than updating the old one. browseMains now holds
                    // the filtered rows for any later view recreation.
                    browseAdapter = new BrowseColumnAdapter(this);
                    browseAdapter.setList(browseMains);
                    browseRv.setAdapter(browseAdapter);
                }else {
                    // Parser errors are joined without separators, trimmed and shown in an OK
                    // dialog under the browse title.
                    for (String error : browseMainParser.getErrors()) {
                        errorsString += error;
                    }
                    DialogUtil.showOkDialog(context, R.string.browse, errorsString.trim());
                }
                break;
        }
    }
    @Override
    public void onCancel( boolean isCancel) {

    }
}
