/*
 * Shows one screen of a browse flow: depending on its arguments it lists sub-genres, free-book
 * categories, or a paged list of books from a browse, genre, text search or filter query.
 * onCreateView reads every argument, picks the adapter, sets the header and sends the first
 * request, and a scroll listener sends later pages through the same request method. Each request
 * method builds POST name-value pairs and hands them to URLConnector with this fragment as
 * listener. onResponse then parses the answer by request code and fills the adapter. pageOffset,
 * fetchedAll and myBookList hold the paging state that the scroll listener, the request methods
 * and onResponse all read and write.
 */
package com.lorderel.app;

import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lorderel.app.adapter.BrowseDetailAdapter;
import com.lorderel.app.adapter.BrowseSubGenreAdapter;
import com.lorderel.app.adapter.FreeCategoriesAdapter;
import com.lorderel.app.model.BrowseBookModel;
import com.lorderel.app.model.BrowseMain;
import com.lorderel.app.model.FreeCategoryModel;
import com.lorderel.app.model.Genres;
import com.lorderel.app.model.User;
import com.lorderel.app.server.HTTPRequest;
import com.lorderel.app.server.NameValue;
import com.lorderel.app.server.URLConnector;
import com.lorderel.app.server.parser.BrowseBookParser;
import com.lorderel.app.server.parser.FreeBookParser;
import com.lorderel.app.server.parser.GenresParser;
import com.lorderel.app.util.DialogUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Receives server answers through URLConnector.URLListener, so each request passes this fragment
 * as its listener and the answer comes back in onResponse.
 */
public class BrowseDetailFragment extends BaseFragment implements URLConnector.URLListener {

	public static final String TAG = "BrowseDetailFragment";
	private Context context;
	private ListView browseDetailLv;
	private LinearLayout bottomLoaderLl;
	private BrowseDetailAdapter browseDetailAdapter;
	private User user;
	private BrowseMain browseMain;
	private Genres genres;
	private String gid, gname;
	private String genreId, genreName;
	private List<Genres> lstGenres;
	private BrowseSubGenreAdapter subGenreAdapter;
	private List<FreeCategoryModel> lstFreeCategoryModels;
	private FreeCategoriesAdapter freeCategoriesAdapter;
	private String freeListType;
	/**
	 * Set in onResponse when the free-category answer jumps straight to the next screen; when the
	 * view is built again on return, the fragment pops itself instead of showing this level.
	 */
	private boolean needToPop = false;
	/**
	 * Books gathered over all loaded pages; the request methods compare its size with pageOffset
	 * times the page size to decide whether a page is already held.
	 */
	private List<BrowseBookModel> myBookList = new ArrayList<BrowseBookModel>();
	/**
	 * Zero-based page index; each paged request sends start as pageOffset times Config.PAGE_SIZE.
	 */
	private int pageOffset = 0;
	private TextView emptyListTv;
	/**
	 * Starts true so reaching the list end loads nothing until an answer with a full page sets it
	 * false; it is also set true before each next-page request so repeated scroll events send only
	 * one.
	 */
	private boolean fetchedAll = true;
	private boolean isFromSearch = false;
	private boolean isFromFilter = false;

	private String author;
	private String key;
	// Filter Data
	private String sort;
	/**
	 * The filter requests call equals on sort, abr, fictionNonFiction, publishedBy and rating, so
	 * when isFromFilter is set these must arrive as strings, empty when unused.
	 */
	private String fictionNonFiction, abr, rating;
	private String month, year, publishedBy;

	
	public static BrowseDetailFragment newInstance() {
		BrowseDetailFragment fragment = new BrowseDetailFragment();
		return fragment;
	}
	
	public BrowseDetailFragment() {
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_browse_detail, container, false);

		// Runs before any view lookup, so a fragment marked to pop returns an unbound view and
		// leaves at once.
		if (needToPop) {
			popFragment();
			return rootView;
		}
		context = rootView.getContext();
		user = new User(context);
		browseDetailLv = (ListView) rootView.findViewById(R.id.browse_detail_lv);
		bottomLoaderLl = (LinearLayout) rootView.findViewById(R.id.bottom_loader_ll);
		emptyListTv = (TextView) rootView.findViewById(R.id.empty_list_tv);
		emptyListTv.setVisibility(View.GONE);
		getABNActionBar(rootView).setTitle(R.string.browse, null).setLeft(R.drawable.back_icon, backListener).setRight(R.drawable.search_icon, searchClickListener);
		Config.hideKeyboard(context, container);
		
		// getArguments must not be null here; each key is optional and reads as null or false when
		// absent.
		Bundle bundle = getArguments();
		browseMain = (BrowseMain) bundle.getSerializable("browseMain");
		genres = (Genres) bundle.getSerializable("genres");
		gid = bundle.getString("gid");
		gname = bundle.getString("gname");
		isFromSearch = bundle.getBoolean("isFromSearch", false);
		genreId = bundle.getString("genreId");
		genreName = bundle.getString("genreName");
		author = bundle.getString("author");
		key = bundle.getString("key");
		sort = bundle.getString("sort");
		fictionNonFiction = bundle.getString("fictionNonFiction");
		abr = bundle.getString("abr");
		rating = bundle.getString("rating");
		month = bundle.getString("month");
		year = bundle.getString("year");
		publishedBy = bundle.getString("publishedBy");
		isFromFilter = bundle.getBoolean("isFromFilter", false);
		freeListType = bundle.getString("freeListType");
		// Turned into an empty string so later isEmpty checks need no null test.
		if (freeListType == null) {
			freeListType = "";
		}
		
		if (isAdded()) {
			if (!isFromSearch) {
				if (browseMain != null) {
					// Sub-genre case: the top entry has sub-genres and either no genre was picked
					// or the picked genre has its own. getBrowseDetail,
					// getFilterResultWithoutSearch and onResponse test the same condition, so all
					// four must change together.
					if (browseMain.hasSubgenre == 1 && (genres == null || genres.hasSubgenre == 1)) {
						subGenreAdapter = new BrowseSubGenreAdapter(context,
								this);
						browseDetailLv.setAdapter(subGenreAdapter);
						// Fields outlive the view while the fragment instance lives, so when the
						// view is rebuilt from the back stack the sub-genres already fetched show
						// at once; on first creation lstGenres is still null until the answer
						// arrives.
						subGenreAdapter.setList(browseMain, lstGenres);
					} else if (browseMain.id.equalsIgnoreCase("free")
							&& freeListType.isEmpty()) {
						freeCategoriesAdapter = new FreeCategoriesAdapter(context,
								browseMain, this);
						browseDetailLv.setAdapter(freeCategoriesAdapter);
						freeCategoriesAdapter.setList(lstFreeCategoryModels);
					} else {
						browseDetailAdapter = new BrowseDetailAdapter(context, this, freeListType);
						browseDetailLv.setAdapter(browseDetailAdapter);
						browseDetailAdapter.setList(myBookList);
					}
				}
				if (isFromFilter) {
					getHeader().setTitle("Filtered Results");
					attachHeaderActions();
					getFilterResultWithoutSearch(false);
				} else {
					// An entry titled "show all" (any case) uses its trimmed longname as the
					// header instead.
					getHeader().setTitle(("show all".equalsIgnoreCase(browseMain.title) ? browseMain.longname.trim() : browseMain.title));		
					attachHeaderActions();		
					getBrowseDetail(false);
				}
			} else {
				browseDetailAdapter = new BrowseDetailAdapter(context, this, freeListType);
				browseDetailLv.setAdapter(browseDetailAdapter);
				browseDetailAdapter.setList(myBookList);
				if (isFromFilter) {
					getHeader().setTitle("Filtered Results");
					attachHeaderActions();
					getFilterResult(false);
				} else {
					getHeader().setTitle("Search Results");
					attachHeaderActions();		
					// A genre picked from search suggestions is loaded as a genre listing;
					// otherwise the author and key text search runs.
					if (genreId != null && genreId.length() > 0) {
						getBrowseResult(false);
					} else {
						getSearchResult(true);
					}
				}
			}
		}

		// onScroll records whether the last row is on screen; when scrolling then stops and more
		// pages may exist, the next page is asked for with the same branch choice onCreateView
		// used.
		browseDetailLv.setOnScrollListener(new AbsListView.OnScrollListener() {

			boolean bReachedListEnd = false;

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == SCROLL_STATE_IDLE) {
					if (bReachedListEnd) {
						Log.i("ScrollStateChanged",
								"Reached to list bottom. loading next page...");
						if (!fetchedAll) {
							// pageOffset moves on before the call because each request method
							// builds start from it.
							fetchedAll = true;
							pageOffset++;
							bottomLoaderLl.setVisibility(View.VISIBLE);
							if (!isFromSearch) {
								if (isFromFilter) {
									getFilterResultWithoutSearch(true);
								} else {
									getBrowseDetail(true);
								}
							} else {
								if (isFromFilter) {
									getFilterResult(true);
								} else {
									if (genreId != null && genreId.length() > 0) {
										getBrowseResult(true);
									} else {
										getSearchResult(true);
									}
								}
							}
						}
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// With first visible 30, 10 visible and 40 in total, 30 + 10 == 40 marks the end;
				// an empty list gives 0 + 0 == 0 and also counts as the end.
				bReachedListEnd = (firstVisibleItem + visibleItemCount) == totalItemCount;
			}
		});

		return rootView;
	}

	// SET HEADER ACTIONS
	private void attachHeaderActions() {
		// Called again after each title change so the back, search and filter buttons stay set on
		// the header.
		getHeader()
		.setLeft(R.drawable.back_icon, backListener)
		.setRight(R.drawable.search_icon, searchClickListener)
		.setExtraRight(R.drawable.filter_icon, filterShortClickListener);
	}

	// BACK BUTTON ACTION
	private View.OnClickListener backListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			popFragment();
		}
	};

	// GO TO SEARCH PAGE
	private View.OnClickListener searchClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			showFragment("BrowseSearchFragment");
		}
	};

	// GO TO FILTER SHORT PAGE
	private View.OnClickListener filterShortClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {

			// Passes the current search, free list type and genre context on to the filter screen
			// so it can build its query from the same starting point.
			Bundle bundle = new Bundle();
			bundle.putString("author", author);
			bundle.putString("key", key);
			bundle.putBoolean("isFromSearch", isFromSearch);
			if (freeListType != null && !freeListType.isEmpty()) {
				bundle.putString("freeListType", freeListType);
			}
			bundle.putSerializable("browseMain",browseMain);
			bundle.putSerializable("genres",genres);
			// A genre chosen from search suggestions arrives as genreId; the filter sends it as gid.
			bundle.putString("gid", gid != null ? gid : genreId);
			bundle.putString("gname", gname);
			showFragment("FilterFragment", bundle);
		}
	};

	private void isLoadedAlready(int visibleThreshold,
			int currentPage) {
	}

	/**
	 * Sends either the sub-genre listing for the current entry or one page of its books, depending
	 * on the shared sub-genre condition; the answer comes back as REQ_CODE_BROWSE.
	 */
	private void getBrowseDetail(boolean bLoadMore) {

		String actionURL = "https://www.listening-shop.example/index.php?"
				+ URLConnector.toGetURLString(HTTPRequest
						.getBrowseQueryParams());

		List<NameValue> nameValuePairs = new ArrayList<NameValue>();
		String deviceId = Settings.Secure
				.getString(getActivity().getContentResolver(),
						Settings.Secure.ANDROID_ID);
		nameValuePairs.add(new NameValue("device_id", deviceId));
		nameValuePairs.add(new NameValue("auth_token",
				user.authToken != null ? user.authToken : ""));
		// Kept as a reference after being added so the branches below can overwrite its value in
		// place without reordering the list.
		NameValue nvGenreId = new NameValue("genreId", browseMain.id);
		nameValuePairs.add(nvGenreId);
		NameValue nvGeneral = new NameValue("general",
				String.valueOf(browseMain.general));
		nameValuePairs.add(nvGeneral);
		if (freeListType != null && !freeListType.isEmpty()) {
			nameValuePairs.add(new NameValue("list", freeListType));
		}

		// Sub-genre request: it describes the picked genre when that genre has sub-genres, else
		// the top entry, and sends no paging fields.
		if (browseMain.hasSubgenre == 1
				&& (genres == null || genres.hasSubgenre == 1)) {
			if (genres != null && genres.hasSubgenre == 1) {
				nvGenreId.setValue(genres.id);
				nameValuePairs.add(new NameValue("id", this.genres.id));
				nameValuePairs.add(new NameValue("numbooks", String.valueOf(this.genres.numbooks)));
				nameValuePairs.add(new NameValue("longname", this.genres.longname));
				nameValuePairs.add(new NameValue("name", this.genres.name));
				nameValuePairs.add(new NameValue("callback", ""));
				nameValuePairs.add(new NameValue("has_subgenre", String.valueOf(this.genres.hasSubgenre)));
				nameValuePairs.add(new NameValue("bisac_subj", this.genres.bisacSubj));
				nameValuePairs.add(new NameValue("genre_id", this.genres.genre_id));
			} else {
				nameValuePairs.add(new NameValue("id", this.browseMain.id));
				nameValuePairs.add(new NameValue("numbooks", String.valueOf(this.browseMain.numbooks)));
				nameValuePairs.add(new NameValue("longname", this.browseMain.longname));
				nameValuePairs.add(new NameValue("name", this.browseMain.title));
				nameValuePairs.add(new NameValue("callback", ""));
				nameValuePairs.add(new NameValue("has_subgenre", String.valueOf(this.browseMain.hasSubgenre)));
				nameValuePairs.add(new NameValue("bisac_subj", this.browseMain.bisacSubj));
				nameValuePairs.add(new NameValue("genre_id", this.browseMain.genreId));
			}
		} else {
			if (this.genres != null) {
				nvGenreId.setValue(genres.id);
				nameValuePairs.add(new NameValue("alloy", ""));
				nvGeneral.setValue(String.valueOf(genres.general));
			}
			// Book-page request: a picked genre replaces the top entry's genreId and general
			// values.
			nameValuePairs.add(new NameValue("rows", String.valueOf(Config.PAGE_SIZE)));

			// This page is already loaded, so skip the request
			if (pageOffset * Config.PAGE_SIZE < myBookList.size()) {
				return;
			}

			// With a page size of 20 and pageOffset 2, start is 40, so the server returns books 41
			// to 60.
			nameValuePairs.add(new NameValue("start", String.valueOf(pageOffset * Config.PAGE_SIZE)));

			// A "show all" entry at either level asks for all books of the parent with action
			// showbooks.
			if ("show all".equalsIgnoreCase(browseMain.title) || (genres != null && "show all".equalsIgnoreCase(genres.name))) {
				nameValuePairs.add(new NameValue("action", "showbooks"));
			}			

			// gid is only sent when it holds text, so a null or empty gid leaves the field out.
			if (!TextUtils.isEmpty(gid)) {
				nameValuePairs.add(new NameValue("gid", gid));
			}
		}

		// Runs asynchronously with a progress dialog; bLoadMore goes along with the request and
		// comes back in onCancel if it is cancelled.
		new URLConnector(getActivity(), DialogUtil.createProgressDialog(
				getActivity(), 0)).executeAsync(
				HTTPRequest.RequestCode.REQ_CODE_BROWSE, actionURL, "post", bLoadMore,
				nameValuePairs, BrowseDetailFragment.this);
	}

	/**
	 * Text search by author and key, paged the same way as book browsing; the answer is handled
	 * under REQ_CODE_SEARCH.
	 */
	private void getSearchResult(boolean bLoadMore) {
		String actionURL = "https://www.listening-shop.example/index.php?"
				+ URLConnector.toGetURLString(HTTPRequest
						.getSearchQueryParams());

		List<NameValue> nameValuePairs = new ArrayList<NameValue>();
		String deviceId = Settings.Secure
				.getString(getActivity().getContentResolver(),
						Settings.Secure.ANDROID_ID);
		nameValuePairs.add(new NameValue("a", author));	
		nameValuePairs.add(new NameValue("auth_token", user.authToken != null ? user.authToken : ""));
		nameValuePairs.add(new NameValue("device_id", deviceId));
		nameValuePairs.add(new NameValue("k", key));
		nameValuePairs.add(new NameValue("rows", String.valueOf(Config.PAGE_SIZE)));
		// This page is already loaded, so skip the request
		if (pageOffset * Config.PAGE_SIZE < myBookList.size()) {
			return;
		}
		nameValuePairs.add(new NameValue("start", String.valueOf(pageOffset * Config.PAGE_SIZE)));
		// Rating is fixed at "0" for a plain search, while the filter requests send the chosen
		// rating.
		nameValuePairs.add(new NameValue("r", "0"));

		if (!TextUtils.isEmpty(gid)) {
			nameValuePairs.add(new NameValue("gid", gid));
		}

		new URLConnector(getActivity(), DialogUtil.createProgressDialog(
				getActivity(), 0)).executeAsync(
				HTTPRequest.RequestCode.REQ_CODE_SEARCH, actionURL, "post", bLoadMore,
				nameValuePairs, BrowseDetailFragment.this);

	}

	/**
	 * Search with filter values: each empty filter string leaves its field out, an empty rating is
	 * sent as "0", and a non-empty publishedBy also sends year and month.
	 */
	private void getFilterResult(boolean bLoadMore) {
		String actionURL = "https://www.listening-shop.example/index.php?"
				+ URLConnector.toGetURLString(HTTPRequest
						.getSearchQueryParams());

		List<NameValue> nameValuePairs = new ArrayList<NameValue>();
		String deviceId = Settings.Secure
				.getString(getActivity().getContentResolver(),
						Settings.Secure.ANDROID_ID);
		nameValuePairs.add(new NameValue("a", author));
		nameValuePairs.add(new NameValue("n",""));
		nameValuePairs.add(new NameValue("auth_token", user.authToken != null ? user.authToken : ""));
		nameValuePairs.add(new NameValue("device_id", deviceId));
		nameValuePairs.add(new NameValue("k", key));
		nameValuePairs.add(new NameValue("rows", String.valueOf(Config.PAGE_SIZE)));
		// This page is already loaded, so skip the request
		if (pageOffset * Config.PAGE_SIZE < myBookList.size()) {
			return;
		}
		nameValuePairs.add(new NameValue("start", String.valueOf(pageOffset * Config.PAGE_SIZE)));
		nameValuePairs.add(new NameValue("r", rating.equals("") ? "0" : rating));
		if (freeListType != null && !freeListType.isEmpty()) {
			nameValuePairs.add(new NameValue("list", freeListType));
		}
		if (!sort.equals("")) {
			nameValuePairs.add(new NameValue("sort",sort));
		}
		if (!abr.equals("")) {
			nameValuePairs.add(new NameValue("abr",abr));
		}
		if (!fictionNonFiction.equals("")) {
			nameValuePairs.add(new NameValue("fg",fictionNonFiction));
		}
		if (!publishedBy.equals("")) {
			nameValuePairs.add(new NameValue("pt",publishedBy));
			nameValuePairs.add(new NameValue("py", year));
			nameValuePairs.add(new NameValue("pm", month));
		}
		
		if (!TextUtils.isEmpty(gid)) {
			nameValuePairs.add(new NameValue("gid", gid));
		}
		
		new URLConnector(getActivity(), DialogUtil.createProgressDialog(
				getActivity(), 0)).executeAsync(
				HTTPRequest.RequestCode.REQ_CODE_SEARCH, actionURL, "post", bLoadMore,
				nameValuePairs, BrowseDetailFragment.this);
	}

	/**
	 * Browse listing with filter values, sent with the filter query parameters but answered under
	 * REQ_CODE_SEARCH, so the search case of onResponse handles its books.
	 */
	private void getFilterResultWithoutSearch(boolean bLoadMore) {
		String actionURL = "https://www.listening-shop.example/index.php?"
				+ URLConnector.toGetURLString(HTTPRequest
						.getFilterQueryParams());

		List<NameValue> nameValuePairs = new ArrayList<NameValue>();
		String deviceId = Settings.Secure.getString(getActivity().getContentResolver(),
				Settings.Secure.ANDROID_ID);

		// Kept as a reference so it can be switched to the picked genre's value after the rest of
		// the list is built.
		NameValue nvGeneral = new NameValue("general", String
				.valueOf(browseMain.general));
		nameValuePairs.add(nvGeneral);

		if ("show all".equalsIgnoreCase(browseMain.title)
				|| (genres != null && "show all".equalsIgnoreCase(genres.name))) {
			nameValuePairs.add(new NameValue("action", "showbooks"));
		}

		nameValuePairs.add(new NameValue("a", author));
		nameValuePairs.add(new NameValue("n",""));
		nameValuePairs.add(new NameValue("auth_token", user.authToken != null ? user.authToken : ""));
		nameValuePairs.add(new NameValue("device_id", deviceId));
		nameValuePairs.add(new NameValue("k", key));
		nameValuePairs.add(new NameValue("rows", String.valueOf(Config.PAGE_SIZE)));
		// A later page that is already loaded is not asked again. The first page is, because its
		// answer also puts back the book list where onCreateView set up sub-genres.
		if (pageOffset > 0 && pageOffset * Config.PAGE_SIZE < myBookList.size()) {
			return;
		}
		nameValuePairs.add(new NameValue("start", String.valueOf(pageOffset * Config.PAGE_SIZE)));
		nameValuePairs.add(new NameValue("r", rating.equals("") ? "0" : rating));
		NameValue nvGenreId = new NameValue("genreId", browseMain.id);
		nameValuePairs.add(nvGenreId);
		if (freeListType != null && !freeListType.isEmpty()) {
			nameValuePairs.add(new NameValue("list", freeListType));
		}
		if (!sort.equals("")) {
			nameValuePairs.add(new NameValue("sort",sort));
		}
		if (!abr.equals("")) {
			nameValuePairs.add(new NameValue("abr",abr));
		}
		if (!fictionNonFiction.equals("")) {
			nameValuePairs.add(new NameValue("fg",fictionNonFiction));
		}
		if (!publishedBy.equals("")) {
			nameValuePairs.add(new NameValue("pt",publishedBy));
			nameValuePairs.add(new NameValue("py", year));
			nameValuePairs.add(new NameValue("pm", month));
		}
		if (!TextUtils.isEmpty(gid)) {
			nameValuePairs.add(new NameValue("gid", gid));
		}

		// In the sub-genre case genreId and general keep the top entry's values; otherwise a
		// picked genre overwrites both, as getBrowseDetail does.
		if (browseMain.hasSubgenre == 1
				&& (genres == null || genres.hasSubgenre == 1)) {
		} else if (genres != null) {
			nvGenreId.setValue(genres.id);
			nvGeneral.setValue(String.valueOf(genres.general));
		}

		new URLConnector(getActivity(), DialogUtil.createProgressDialog(
				getActivity(), 0)).executeAsync(
				HTTPRequest.RequestCode.REQ_CODE_SEARCH, actionURL, "post", bLoadMore,
				nameValuePairs, BrowseDetailFragment.this);
	}

	/**
	 * Lists the books of a genre chosen from search suggestions; genreId is sent both as general
	 * and as genreId, and the answer comes back as REQ_CODE_SEARCH_GENRE.
	 */
	private void getBrowseResult(boolean bLoadMore) {
		String actionURL = "https://www.listening-shop.example/index.php?"
				+ URLConnector.toGetURLString(HTTPRequest
						.getGenreQueryParams());

		List<NameValue> nameValuePairs = new ArrayList<NameValue>();
		String deviceId = Settings.Secure
				.getString(getActivity().getContentResolver(),
						Settings.Secure.ANDROID_ID);

		nameValuePairs.add(new NameValue("auth_token", user.authToken != null ? user.authToken : ""));
		nameValuePairs.add(new NameValue("device_id", deviceId));
		nameValuePairs.add(new NameValue("general", genreId));
		nameValuePairs.add(new NameValue("genreId", genreId));
		nameValuePairs.add(new NameValue("rows", String.valueOf(Config.PAGE_SIZE)));
		// This page is already loaded, so skip the request
		if (pageOffset * Config.PAGE_SIZE < myBookList.size()) {
			return;
		}
		nameValuePairs.add(new NameValue("start", String.valueOf(pageOffset * Config.PAGE_SIZE)));
		
		new URLConnector(getActivity(), DialogUtil.createProgressDialog(
				getActivity(), 0)).executeAsync(
				HTTPRequest.RequestCode.REQ_CODE_SEARCH_GENRE, actionURL, "post", bLoadMore,
				nameValuePairs, BrowseDetailFragment.this);
	}

	/**
	 * Dispatches each answer by its request code and updates the list that onCreateView set up for
	 * that mode.
	 */
	@Override
	public void onResponse(HTTPRequest.RequestCode requestCode, String response) {
		// An answer can arrive after the fragment is detached; touching views or context then
		// would fail, so it is dropped.
		if (!isAdded()) {
			return;
		}
		// Hidden for every answer, whether it ends a first load or a next page.
		bottomLoaderLl.setVisibility(View.GONE);
		switch (requestCode) {
		case REQ_CODE_BROWSE:
			// Free categories only where onCreateView chose them: a free entry that still has
			// sub-genres got the sub-genre adapter and the sub-genre request.
			if (browseMain.id.equalsIgnoreCase("free")
					&& freeListType.isEmpty()
					&& !(browseMain.hasSubgenre == 1 && (genres == null || genres.hasSubgenre == 1))) {

				FreeBookParser freeBookParser = new FreeBookParser();
				if (freeBookParser.parse(response)) {
					getHeader().setTitle(browseMain.title);
					attachHeaderActions();
					List<FreeCategoryModel> freeCategoryList = freeBookParser.getFreeCategoryList();
					// A single category that is public domain, or two where the second is public
					// domain, skips the category list: the first category opens directly and this
					// screen is marked to pop on return. For example, a list of one normal
					// category followed by a public-domain one opens the normal category.
					if ((freeCategoryList.size() == 1 && freeCategoryList
							.get(0).isPublicDomain())
							|| (freeCategoryList.size() == 2 && freeCategoryList
									.get(1).isPublicDomain())) {
						needToPop = true;
						freeCategoriesAdapter.showNextScreen(freeCategoryList
								.get(0));
					} else {
						freeCategoriesAdapter.setList(freeCategoryList);
					}
				} else {
					// Parser errors are joined without separators and shown in one dialog; the
					// list keeps what it had.
					StringBuilder sb = new StringBuilder();
					for (String error : freeBookParser.getErrors()) {
						sb.append(error);
					}
					DialogUtil.showOkDialog(context, R.string.browse, sb
							.toString().trim());
				}
			} else if (browseMain.hasSubgenre == 1
					&& (genres == null || genres.hasSubgenre == 1)) {
				GenresParser genresParser = new GenresParser();
				if (genresParser.parse(response)) {
					lstGenres = genresParser.getGenresList();
					// A "Show All" row is put first, pointing at the top entry or the picked
					// genre, with the parser's total book count.
					if (genres == null) {
						lstGenres.add(0, new Genres(browseMain.id, "Show All",
								browseMain.title, genresParser.totalBooks, 0));
					} else {
						lstGenres.add(0, new Genres(genres.id, "Show All",
								genres.name, genresParser.totalBooks, 0));
					}
					subGenreAdapter.setList(browseMain,lstGenres);
				} else {
					StringBuilder sb = new StringBuilder();
					for (String error : genresParser.getErrors()) {
						sb.append(error);
					}
					DialogUtil.showOkDialog(context, R.string.browse, sb
							.toString().trim());
				}
			} else {
				// Page 0 starts from an empty list so a fresh load replaces books rather than
				// adding them twice.
				if (pageOffset == 0) {
					myBookList.clear();
					browseDetailAdapter.setList(myBookList);
				}
				BrowseBookParser parser = new BrowseBookParser();
				if (parser.parse(response)) {
					if (genres != null) {
						getHeader().setTitle(("show all".equalsIgnoreCase(genres.name) ? genres.longname : genres.name).trim());						
					} else {
						getHeader().setTitle(("show all".equalsIgnoreCase(browseMain.title) ? browseMain.longname : browseMain.title).trim());						
					}			
					attachHeaderActions();
					List<BrowseBookModel> bookList = parser.getBrowseBookList();
					// A short page ends paging: with a page size of 20, an answer of 13 books sets
					// fetchedAll so reaching the end loads nothing more, while 20 books leave it
					// open.
					if (bookList.size() < Config.PAGE_SIZE) {
						fetchedAll = true;
					} else {
						fetchedAll = false;
					}
					myBookList.addAll(bookList);
					browseDetailAdapter.setList(myBookList);
				} else {
					StringBuilder sb = new StringBuilder();
					for (String error : parser.getErrors()) {
						sb.append(error);
					}
					DialogUtil.showOkDialog(context, R.string.browse, sb
							.toString().trim());
				}
			}
			break;
		case REQ_CODE_SEARCH:
			// The adapter is replaced on page 0 because filter-without-search answers also land
			// here while the sub-genre or free-category adapter may be on the list.
			if (pageOffset == 0) {
				myBookList.clear();
				browseDetailAdapter = new BrowseDetailAdapter(context, this, freeListType);
				browseDetailLv.setAdapter(browseDetailAdapter);
				browseDetailAdapter.setList(myBookList);
			}
			BrowseBookParser parser = new BrowseBookParser();
			if (parser.parse(response)) {
				if (isFromFilter) {
					getHeader().setTitle("Filtered Results");
					attachHeaderActions();
				} else {
					getHeader().setTitle("Results");
					attachHeaderActions();
				}				
				List<BrowseBookModel> bookList = parser.getBrowseBookList();
				if (bookList.size() < Config.PAGE_SIZE) {
					fetchedAll = true;										
				} else {
					fetchedAll = false;
				}
				myBookList.addAll(bookList);
				browseDetailAdapter.setList(myBookList);
				// Only this case shows the empty label, when neither the first page nor later ones
				// held any book.
				emptyListTv.setVisibility(browseDetailAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
			} else {
				StringBuilder sb = new StringBuilder();
				for (String error : parser.getErrors()) {
					sb.append(error);
				}
				DialogUtil.showOkDialog(context, R.string.browse, sb
						.toString().trim());
			}
			break;
			case REQ_CODE_SEARCH_GENRE:
				if (pageOffset == 0) {
					myBookList.clear();
					browseDetailAdapter.setList(myBookList);
				}
				BrowseBookParser genreParser = new BrowseBookParser();
				if (genreParser.parse(response)) {
					// Falls back to "Search Results" when no genre name was passed in the
					// arguments.
					getHeader().setTitle(genreName == null ? "Search Results" : genreName);
					attachHeaderActions();
					List<BrowseBookModel> bookList = genreParser.getBrowseBookList();
					if (bookList.size() < Config.PAGE_SIZE) {
						fetchedAll = true;
					} else {
						fetchedAll = false;
					}
					myBookList.addAll(bookList);
					browseDetailAdapter.setList(myBookList);
				} else {
					StringBuilder sb = new StringBuilder();
					for (String error : genreParser.getErrors()) {
						sb.append(error);
					}
					DialogUtil.showOkDialog(context, R.string.browse, sb
							.toString().trim());
				}
				break;
		}
	}

	@Override
	public void onCancel(boolean bLoadMore) {

	}
}
