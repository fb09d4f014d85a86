/*
 * Loads the user's wishlist from the server and shows it in a ListView through a WishListAdapter,
 * with an empty-list text when nothing can be shown. onCreateView wires the views and starts the
 * fetch. onResponse builds a new adapter for each successful fetch, and a remove-wishlist reply
 * triggers a full refetch. The adapter receives this fragment as its listener, and onDestroy lets
 * it release its media player before the fragment goes away.
 */
package com.lorderel.app;

import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.lorderel.app.adapter.WishListAdapter;
import com.lorderel.app.model.User;
import com.lorderel.app.model.WishListModel;
import com.lorderel.app.server.HTTPRequest;
import com.lorderel.app.server.NameValue;
import com.lorderel.app.server.URLConnector;
import com.lorderel.app.server.parser.WishListParser;
import com.lorderel.app.util.DialogUtil;

import java.util.ArrayList;
import java.util.List;

public class WishListFragment extends BaseFragment implements URLConnector.URLListener {
	private Context context;
	private ListView WishlistLv;
	private WishListAdapter wishListAdapter;
	private ArrayList<WishListModel> lstWishListModel;
	/**
	 * These fields are static and public, so every instance shares deviceId and user and other
	 * classes can read them; each onCreateView or fetch overwrites them.
	 */
	public static String deviceId;
	public static User user;
	private TextView emptyListTv;

	public static final String TAG = "WishListFragment";

	public static WishListFragment newInstance() {
		return new WishListFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_wishlist, container, false);
		context = view.getContext();
		user = new User(context);
		WishlistLv = (ListView) view.findViewById(R.id.wishlist_lv);
		emptyListTv = (TextView) view.findViewById(R.id.empty_list_tv);

		getABNActionBar(view).setTitle(R.string.wishlist, null).setLeft(R.drawable.back_icon, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popFragment();
			}
		});

		getWishList();

		return view;
	}

	@Override
	public void onDestroy() {
		if (null != wishListAdapter) {
			wishListAdapter.killMediaPlayer(null);
		}
		super.onDestroy();
	}

	private void getWishList() {
		HTTPRequest.RequestCode requestCode = HTTPRequest.RequestCode.REQ_CODE_GET_WISHLIST;
		List<NameValue> queryparams = HTTPRequest.getBaseQueryParams(requestCode);
		deviceId = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
		queryparams.add(new NameValue("device_id", deviceId));

		String authToken = user.authToken != null ? user.authToken : "";
		queryparams.add(new NameValue("auth_token", authToken));

		URLConnector urlConnector = new URLConnector(getActivity(), DialogUtil.createProgressDialog(getActivity(), 0));
		urlConnector.executeAsync(requestCode, "https://www.store.example/index.php", "get", false, queryparams, this);
	}

	@Override
	public void onResponse(HTTPRequest.RequestCode requestCode, String resp) {
		// Replies that land after the fragment is detached are dropped, so no view is touched.
		if (!isAdded()) {
			return;
		}
		switch (requestCode) {
			case REQ_CODE_GET_WISHLIST: {
				WishListParser wishListParser = new WishListParser();
				if (wishListParser.parse(resp)) {
					// A fresh adapter is created for each successful fetch, so reloading after a
					// removal replaces the old rows instead of appending to them.
					lstWishListModel = (ArrayList<WishListModel>) wishListParser.getWishListModels();
					wishListAdapter = new WishListAdapter(this, this);
					WishlistLv.setAdapter(wishListAdapter);
					wishListAdapter.setList(lstWishListModel);
				} else {
					DialogUtil.showOkDialog(context, R.string.wishlist, wishListParser.getErrors().toString());
				}
				// The empty text shows when no fetch has yet succeeded (the adapter is still null)
				// or when the list has zero rows. After a failed refetch, the previous adapter's
				// count still decides.
				emptyListTv.setVisibility((wishListAdapter == null || wishListAdapter.getCount() == 0) ? View.VISIBLE : View.GONE);
				break;
			}
			case REQ_CODE_REMOVE_WISHLIST:
				// The list is not edited locally but fetched again, so after a removal the rows
				// match the server.
				getWishList();
				break;
			default:
				break;
		}
	}

	@Override
	public void onCancel(boolean isAuthenticationDone) {
	}
}
