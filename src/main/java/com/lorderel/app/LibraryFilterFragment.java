/*
 * Lets the user pick a library sort order from a spinner and reports the choice to a listener. The
 * spinner entries come from the enum in declaration order, so a spinner position equals an enum
 * ordinal. The starting value and the listener are passed to newInstance and stored directly on
 * the instance. Apply reports the chosen value and closes the screen; Reset selects the first
 * entry, reports Date_Added and closes.
 */
package com.lorderel.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

/**
 * This class will display book filter options
 */

public class LibraryFilterFragment extends BaseFragment implements AdapterView.OnItemSelectedListener,
                                                                   View.OnClickListener {
    public static final String TAG = "LibraryFilterFragment";

    /**
     * Declaration order matters: getSortOptions, the initial setSelection by ordinal and the
     * switch in onItemSelected all depend on it. Reordering the constants means updating that
     * switch.
     */
    public enum LibSortBy {

        Date_Added("Date Added"),
        Recently_Played("Recently Played"),
        Past_30_Days("Past 30 Days"),
        Past_60_Days("Past 60 Days"),
        Past_90_Days("Past 90 Days"),
        Author("Author"),
        Title("Title");

        private String displayText;

        private LibSortBy(String displayText) {
            this.displayText = displayText;
        }
    }

    public static LibraryFilterFragment newInstance(FilterListener listener,
                                                    LibSortBy libSortBy) {
        LibraryFilterFragment fragment = new LibraryFilterFragment();
        // Stored on the fields rather than in the arguments Bundle.
        fragment.listener = listener;
        fragment.libSortBy = libSortBy;
        return fragment;
    }

    public interface FilterListener {
        void onFilter(LibSortBy libSortBy);
    }

    private FilterListener listener;
    private Spinner sortBySpn;
    private Button filterBtn;
    private LibSortBy libSortBy;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_library_filter, container, false);
        sortBySpn = (Spinner) view.findViewById(R.id.sort_by_spn);
        filterBtn = (Button) view.findViewById(R.id.apply_filter_btn);
        filterBtn.setOnClickListener(this);
        ArrayAdapter<String> sortByAdapter = new ArrayAdapter<>(getContext(),
                                                                android.R.layout.simple_spinner_item,
                                                                getSortOptions());
        sortByAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sortBySpn.setAdapter(sortByAdapter);
        sortBySpn.setOnItemSelectedListener(this);

        // With no starting value the spinner keeps its first entry. Example: Author has ordinal 5,
        // so "Author" is selected.
        if (libSortBy != null) {
            sortBySpn.setSelection(libSortBy.ordinal());
        }

        getABNActionBar(view).setTitle(R.string.search_options, null)
                             .setLeftText(R.string.cancel, new View.OnClickListener() {
                                 @Override
                                 public void onClick(View view) {
                                     popFragment();
                                 }
                             })
                             .setRightText(R.string.reset, new View.OnClickListener() {
                                 @Override
                                 public void onClick(View view) {
                                     resetFilter();
                                 }
                             });
        return view;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (parent.getId() == R.id.sort_by_spn) {
            // Maps the position back to a constant; positions 0 to 6 match the enum order.
            int pos = parent.getSelectedItemPosition();
            switch (pos) {
                case 0: // "Date Added"
                    libSortBy = LibSortBy.Date_Added;
                    break;
                case 1: // "Recently Played"
                    libSortBy = LibSortBy.Recently_Played;
                    break;
                case 2: // "Past 30 Days"
                    libSortBy = LibSortBy.Past_30_Days;
                    break;
                case 3: // "Past 60 Days"
                    libSortBy = LibSortBy.Past_60_Days;
                    break;
                case 4: // "Past 90 Days"
                    libSortBy = LibSortBy.Past_90_Days;
                    break;
                case 5: // "Author"
                    libSortBy = LibSortBy.Author;
                    break;
                case 6: // "Title"
                    libSortBy = LibSortBy.Title;
                    break;
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.apply_filter_btn) {
            // Passes whatever libSortBy holds at this moment, then closes the screen.
            notifyListener(libSortBy);
            popFragment();
        }
    }

    /**
     * Reset applies and closes at once; no Apply tap is needed.
     */
    private void resetFilter() {
        sortBySpn.setSelection(0);
        libSortBy = LibSortBy.Date_Added;
        notifyListener(libSortBy);
        popFragment();
    }

    /**
     * Builds labels of the same length and order as the enum values; for example, index 2 is "Past
     * 30 Days".
     */
    private String[] getSortOptions() {
        LibSortBy[] libSortBys = LibSortBy.values();
        String[] sortOptions = new String[libSortBys.length];

        for (int i = 0; i < sortOptions.length; i++) {
            sortOptions[i] = libSortBys[i].displayText;
        }
        return sortOptions;
    }

    private void notifyListener(LibSortBy libSortBy) {
        // With no listener, the choice is simply dropped.
        if (listener != null) {
            listener.onFilter(libSortBy);
        }
    }
}
