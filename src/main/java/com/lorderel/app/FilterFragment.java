/*
 * Builds a search-options screen of five spinners and a date picker, turns each spinner choice
 * into a query string held in this fragment, and opens the browse-detail screen with those
 * strings. The browsing context (author, key, genre, browse data, free-list type) is read from the
 * arguments in onCreateView and copied unchanged into the outgoing bundle by doFilter and
 * resetFilter. Each spinner choice also records its position in a static Filter that every
 * instance shares, so the positions outlive any one instance until resetFilters clears them. The
 * spinners call onItemSelected, the apply button calls onClick, and the header's reset action
 * calls resetFilter and then resetFilters.
 */
package com.lorderel.app;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.Spinner;

import com.lorderel.app.model.BrowseMain;
import com.lorderel.app.model.Filter;
import com.lorderel.app.model.Genres;
import com.lorderel.app.util.Constants;

public class FilterFragment extends BaseFragment implements AdapterView.OnItemSelectedListener, View.OnClickListener {
	public static final String TAG = "FilterFragment";

	/**
	 * Shared by all instances and created lazily in onCreate, so it stays null until the first
	 * instance is created, and resetFilters does nothing before then.
	 */
	private static Filter filter;

	public FilterFragment() {

	}

	/**
	 * Clears the positions kept in the shared Filter and leaves the query strings of any live
	 * instance as they are.
	 */
	public static void resetFilters() {
		if (filter != null) {
			filter.reset();
		}
	}

	public static FilterFragment newInstance() {
		FilterFragment fragment = new FilterFragment();
		return fragment;
	}

	private Context context;
	private Spinner sortBySpn, abridgedSpn, ratingSpn, publishedSpn, fictionNonFictionSpn;
	/**
	 * These are the query strings sent to the next screen. An empty string means no constraint,
	 * and position 0 of each spinner maps to it. freeListType can become null if the arguments
	 * lack that key, because Bundle.getString returns null for a missing key.
	 */
	String sortBy = "", abrUnabr = "", rating = "", publishedBy = "", fictionNonFiction = "", freeListType = "";
	private Button filterBtn;
	private DatePicker datePicker;
	/**
	 * Both are read from the date picker only when the apply button is pressed, and until then
	 * both stay 0.
	 */
	private int month, year;
	private boolean isFromSearch = false;
	private String author, key, gname, gid;
	private Genres genres;
	private BrowseMain browseMain;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// An existing Filter is kept, which is what lets earlier spinner positions carry over to a
		// new instance of this screen.
		if (filter == null) {
			filter = new Filter();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View rootView = inflater.inflate(R.layout.fragment_filter, container, false);
		context = rootView.getContext();
		sortBySpn = (Spinner) rootView.findViewById(R.id.sort_by_spn);
		abridgedSpn = (Spinner) rootView.findViewById(R.id.abridged_unabridged_spn);
		ratingSpn = (Spinner) rootView.findViewById(R.id.rating_spn);
		publishedSpn = (Spinner) rootView.findViewById(R.id.published_spn);
		fictionNonFictionSpn = (Spinner) rootView.findViewById(R.id.fiction_nonfiction_spn);
		datePicker = (DatePicker) rootView.findViewById(R.id.date_picker);
		filterBtn = (Button) rootView.findViewById(R.id.apply_filter_btn);
		filterBtn.setOnClickListener(this);
		// With no arguments, the first getArguments() call throws, the catch swallows the
		// exception, and every context field keeps its default, so the screen still builds with
		// the standard sort list.
		try {
			author = getArguments().getString("author");
			key = getArguments().getString("key");
			isFromSearch = getArguments().getBoolean("isFromSearch", false);
			browseMain = (BrowseMain) getArguments().getSerializable("browseMain");
			gid = getArguments().getString("gid");
			gname = getArguments().getString("gname");
			genres = (Genres) getArguments().getSerializable("genres");
			freeListType = getArguments().getString("freeListType");
		} catch (Exception e) {
			e.printStackTrace();
		}

		ArrayAdapter<String> dataAdapter = null;
		// The literal comes first, so a null freeListType selects the standard list instead of
		// throwing. The array chosen here must match the position mapping in onItemSelected.
		if ("public".equalsIgnoreCase(freeListType)) {
			dataAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, Constants.sortByArrForFreeBooks);
		} else {
			dataAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, Constants.sortByArr);
		}

		// Specify the layout to use when the list of choices appears
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Apply the adapter to the spinner
		sortBySpn.setAdapter(dataAdapter);
		sortBySpn.setOnItemSelectedListener(this);

		// abridged unabridged spn
		dataAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, Constants.abridgedUnabridgedArr);
		// Specify the layout to use when the list of choices appears
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Apply the adapter to the spinner
		abridgedSpn.setAdapter(dataAdapter);
		abridgedSpn.setOnItemSelectedListener(this);

		// rating spn
		dataAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, Constants.ratingArr);
		// Specify the layout to use when the list of choices appears
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Apply the adapter to the spinner
		ratingSpn.setAdapter(dataAdapter);
		ratingSpn.setOnItemSelectedListener(this);

		// fiction non-fiction spn
		dataAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, Constants.fictionNonFictionArr);
		// Specify the layout to use when the list of choices appears
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Apply the adapter to the spinner
		fictionNonFictionSpn.setAdapter(dataAdapter);
		fictionNonFictionSpn.setOnItemSelectedListener(this);

		dataAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, Constants.publishedArr);
		// Specify the layout to use when the list of choices appears
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Apply the adapter to the spinner
		publishedSpn.setAdapter(dataAdapter);
		publishedSpn.setOnItemSelectedListener(this);

		// Cancel leaves without applying anything, and reset opens the browse-detail screen with
		// every filter string empty.
		getABNActionBar(rootView).setTitle(R.string.search_options, null).setLeftText(R.string.cancel, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popFragment();
			}
		}).setRightText(R.string.reset, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Both steps are needed: resetFilter sends empty query strings to the next screen,
				// while resetFilters clears the positions kept in the shared Filter.
				resetFilter();
				FilterFragment.resetFilters();
			}
		});

		// This runs only after every adapter and listener is attached, so each spinner already
		// holds its items when the shared Filter receives it.
		filter.setSelection(sortBySpn, abridgedSpn, ratingSpn, publishedSpn, fictionNonFictionSpn);

		return rootView;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// Dispatches on the spinner's view id and then reads that spinner's selected position,
		// which is the same item the position argument names.
		switch (parent.getId()) {
		case R.id.sort_by_spn:
			// Positions 1 to 5 depend on the list. With freeListType "public", position 3 gives
			// "author", and otherwise it gives "rating_average desc". Positions 6 to 8 give the
			// same string for both lists.
			switch (parent.getSelectedItemPosition()) {
			case 0:
				if ("public".equalsIgnoreCase(freeListType)) {
					sortBy = "";
				} else {
					sortBy = "";
				}

				break;

			case 1:
				if ("public".equalsIgnoreCase(freeListType)) {
					sortBy = "id desc, pubdate desc";
				} else {
					sortBy = "number_of_rentals desc,bestseller_rank desc";
				}

				break;

			case 2:
				if ("public".equalsIgnoreCase(freeListType)) {
					sortBy = "title";
				} else {
					sortBy = "pubdate desc";
				}

				break;

			case 3:
				if ("public".equalsIgnoreCase(freeListType)) {
					sortBy = "author";
				} else {
					sortBy = "rating_average desc";
				}
				break;

			case 4:
				if ("public".equalsIgnoreCase(freeListType)) {
					sortBy = "rating_average asc";
				} else {
					sortBy = "runtime desc";
				}
				break;

			case 5:
				if ("public".equalsIgnoreCase(freeListType)) {
					sortBy = "rating_average desc";
				} else {
					sortBy = "runtime asc";
				}
				break;

			case 6:
				sortBy = "price asc";
				break;

			case 7:
				sortBy = "price desc";
				break;

			case 8:
				sortBy = "title_exact asc";

				break;

			default:
				sortBy = "";
				break;
			}

			// The shared Filter receives the raw position, not the query string.
			filter.setSortBy(parent.getSelectedItemPosition());
			break;

		case R.id.abridged_unabridged_spn:

			int pos = parent.getSelectedItemPosition();
			// A position outside 0 to 2 leaves abrUnabr at its previous value. The rating,
			// published and fiction spinners below treat an unknown position the same way.
			switch (pos) {
			case 0:
				abrUnabr = "";
				break;

			case 1:
				abrUnabr = "UBR";
				break;

			case 2:
				abrUnabr = "ABR";
				break;

			default:
				break;
			}

			filter.setAbridged(parent.getSelectedItemPosition());
			break;

		case R.id.rating_spn:

			pos = parent.getSelectedItemPosition();
			// Positions 1 to 3 map to "4", "3" and "2", falling by one per step.
			switch (pos) {
			case 0:
				rating = "";
				break;

			case 1:
				rating = "4";
				break;

			case 2:
				rating = "3";
				break;

			case 3:
				rating = "2";
				break;

			default:
				break;
			}

			filter.setRating(parent.getSelectedItemPosition());
			break;

		case R.id.published_spn:
			pos = parent.getSelectedItemPosition();
			// "before" or "after" is sent as publishedBy, together with the month and year read
			// when apply is pressed.
			switch (pos) {
			case 0:
				publishedBy = "";
				break;

			case 1:
				publishedBy = "before";
				break;

			case 2:
				publishedBy = "after";
				break;

			default:
				break;
			}

			filter.setPublished(parent.getSelectedItemPosition());
			break;

		case R.id.fiction_nonfiction_spn:
			pos = parent.getSelectedItemPosition();
			switch (pos) {
			case 0:
				fictionNonFiction = "";
				break;

			case 1:
				fictionNonFiction = "fiction";
				break;

			case 2:
				fictionNonFiction = "nonfiction";
				break;

			default:
				break;
			}

			filter.setFictionNonFiction(parent.getSelectedItemPosition());
			break;
		default:
			break;
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.apply_filter_btn:
			// Clearing focus first commits a value still being typed into the picker's fields, so
			// the month and year read next include that value.
			datePicker.clearFocus();
			month = datePicker.getMonth() + 1; // DatePicker months are zero-based
			year = datePicker.getYear();

			// Month and year travel as strings, so March, read as 2 and stored as 3, arrives at
			// the next screen as "3".
			doFilter();
			break;

		default:
			break;
		}
	}

	/**
	 * Forwards the browsing context from the arguments unchanged, adds the current query strings
	 * and the date as strings, and sets isFromFilter to true.
	 */
	private void doFilter() {
		Bundle bundle = new Bundle();
		bundle.putBoolean("isFromSearch", isFromSearch);
		bundle.putSerializable("browseMain", browseMain);
		bundle.putString("gid", gid);
		bundle.putString("gname", gname);
		bundle.putSerializable("genres", genres);
		bundle.putString("author", author);
		bundle.putString("key", key);
		bundle.putString("sort", sortBy);
		bundle.putString("abr", abrUnabr);
		bundle.putString("rating", rating);
		bundle.putString("fictionNonFiction", fictionNonFiction);
		bundle.putString("publishedBy", publishedBy);
		bundle.putString("month", String.valueOf(month));
		bundle.putString("year", String.valueOf(year));
		bundle.putBoolean("isFromFilter", true);
		// freeListType is added only when it is non-null and non-empty, so for a standard list the
		// key is absent rather than empty.
		if (freeListType != null && !freeListType.isEmpty()) {
			bundle.putString("freeListType", freeListType);
		}
		showFragment("BrowseDetailFragment", bundle);

	}

	/**
	 * Builds the same bundle as doFilter but with every query string empty. Month and year still
	 * hold the values from the last apply, or 0 if apply was never pressed on this instance.
	 */
	private void resetFilter() {
		Bundle bundle = new Bundle();
		bundle.putBoolean("isFromSearch", isFromSearch);
		bundle.putSerializable("browseMain", browseMain);
		bundle.putString("gid", gid);
		bundle.putString("gname", gname);
		bundle.putSerializable("genres", genres);
		bundle.putString("author", author);
		bundle.putString("key", key);
		bundle.putString("sort", "");
		bundle.putString("abr", "");
		bundle.putString("rating", "");
		bundle.putString("fictionNonFiction", "");
		bundle.putString("publishedBy", "");
		bundle.putString("month", String.valueOf(month));
		bundle.putString("year", String.valueOf(year));
		bundle.putBoolean("isFromFilter", true);
		if (freeListType != null && !freeListType.isEmpty()) {
			bundle.putString("freeListType", freeListType);
		}
		showFragment("BrowseDetailFragment", bundle);
	}
}
