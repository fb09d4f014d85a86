/*
 * Supplies a RecyclerView with genre rows made up of headers, placeholder rows and selectable
 * genres, and reports taps on selectable rows to a FictionNonFictionListener. One of the setGenres
 * overloads fills genres, either from a caller's list or from BrowseMain, and copies it into
 * filteredGenres. Binding and item counts read only that copy. setSearch rebuilds the copy from
 * genres, so setGenres must run before setSearch.
 */
package com.lorderel.app.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorderel.app.FictionNonFictionFragment;
import com.lorderel.app.R;
import com.lorderel.app.model.BrowseMain;
import com.lorderel.app.model.Genre;

import java.util.ArrayList;
import java.util.List;

public class FictionNonFictionAdapter extends RecyclerView.Adapter<FictionNonFictionAdapter.ViewHolder> {
    private List<Genre> genres;
    private List<Genre> filteredGenres;
    private BrowseMain browseMain;
    private FictionNonFictionFragment.FictionNonFictionListener fictionNonFictionListener;

    public FictionNonFictionAdapter(FictionNonFictionFragment.FictionNonFictionListener fictionNonFictionListener, BrowseMain browseMain) {
        this.fictionNonFictionListener = fictionNonFictionListener;
        this.browseMain = browseMain;
    }

    /**
     * A null isFictionFormat ignores the other arguments and asks BrowseMain for its combined
     * list, or uses an empty list when there is no BrowseMain. Otherwise the given list is used as
     * it is and must be non-null, because the ArrayList copy below rejects null.
     */
    public void setGenres(Boolean isFictionFormat, List<Genre> genres, Boolean isHeaderRequired) {
        if (isFictionFormat != null) {
            // The extra row is added to the caller's own list, not to a copy, so calling again
            // with the same list and isHeaderRequired true adds a second one.
            if (genres != null && isHeaderRequired != null && isHeaderRequired) {
                if (isFictionFormat)//Fiction Format
                    genres.add(new Genre("Fiction", "See All Fiction Genres"));
                else
                    genres.add(new Genre("Non Fiction", "See All Nonfiction Genres"));
            }

            this.genres = genres;
            // filteredGenres is a separate list so that setSearch can clear and refill it while
            // genres keeps every row.
            this.filteredGenres = new ArrayList<>(this.genres);
        } else {
            this.genres = browseMain != null ? browseMain.buildGenreList() : new ArrayList<>();
            this.filteredGenres = new ArrayList<>(this.genres);
        }

        notifyDataSetChanged();
    }

    /**
     * Needs a non-null BrowseMain; the boolean picks which of its two builder methods supplies the
     * rows.
     */
    public void setGenres(boolean isFiction) {
        this.genres = isFiction ? browseMain.buildFictionGenreList() : browseMain.buildNonFictionGenreList();
        this.filteredGenres = new ArrayList<>(this.genres);
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_fiction_nonfiction, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final Genre genre = filteredGenres.get(position);
        boolean isHeader = genre.isHeader();
        holder.titleTv.setText(genre.name);
        // Rows marked noData get muted colours, no arrow and no click listener, so a recycled row
        // keeps neither from an earlier data row.
        if (genre.noData) {
            holder.titleTv.setTextColor(holder.titleTv.getContext().getResources().getColor(R.color.textColorSecondary));
            holder.titleTv.setBackgroundColor(holder.titleTv.getContext().getResources().getColor(R.color.white));
            holder.arrowIv.setVisibility(View.GONE);
            holder.itemView.setOnClickListener(null);
        } else {
            // Header rows show white text on the primary colour with no arrow and no listener.
            // Other rows show black text on white with an arrow and report their genre on tap.
            holder.titleTv.setTextColor(holder.titleTv.getContext().getResources().getColor(isHeader ? R.color.white : R.color.black));
            holder.titleTv.setBackgroundColor(holder.titleTv.getContext().getResources().getColor(isHeader ? R.color.colorPrimary : R.color.white));
            holder.arrowIv.setVisibility(isHeader ? View.GONE : View.VISIBLE);
            holder.itemView.setOnClickListener(isHeader ? null : new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (fictionNonFictionListener != null)
                        fictionNonFictionListener.onSelection(genre);
                }
            });
        }

    }

    @Override
    public int getItemCount() {
        return filteredGenres == null ? 0 : filteredGenres.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they shift whenever filtering changes the set of rows.
        return position;
    }

    public void setSearch(String filterString) {
        // Clearing the copy first makes each search start from the full genres list rather than
        // narrowing the previous result.
        filteredGenres.clear();
        if (TextUtils.isEmpty(filterString)) {
            filteredGenres.addAll(genres);
        } else {
            // Both sides are lowercased, so "DRA" and "dra" match the same names.
            filterString = filterString.toLowerCase();
            for (Genre genre : genres) {
                // Rows flagged as show-all or header survive every non-empty filter, which keeps
                // the section structure even when no genre in a section matches.
                if (genre.isShowAll() || genre.isHeader()) {
                    filteredGenres.add(genre);
                } else if (genre.name.toLowerCase().contains(filterString)) {
                    filteredGenres.add(genre);
                }
            }

            // If a header sits at index 2 after filtering, a placeholder row is inserted there.
            // One is also appended when the list ends with a header, meaning the last section kept
            // no matches. A top-genres list has no headers and may keep fewer than three rows.
            Genre top = filteredGenres.size() > 2 ? filteredGenres.get(2) : null;
            // Both checks use the list as it was before either insert. Example, with H1 and H2 as
            // header rows and the rest plain genres: [H1, Drama, Mystery, H2, Poetry] filtered by
            // "dra" gives [H1, Drama, H2]. Index 2 is H2, so a placeholder goes before it; last
            // was also H2, so another is appended, giving [H1, Drama, placeholder, H2,
            // placeholder].
            Genre last = filteredGenres.isEmpty() ? null : filteredGenres.get(filteredGenres.size() - 1);

            if (top != null && top.isHeader()) {
                filteredGenres.add(2, new Genre("-1", "No matching genres found!", true));
            }

            if (last != null && last.isHeader()) {
                filteredGenres.add(new Genre("-1", "No matching genres found!", true));
            }
        }

        notifyDataSetChanged();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private TextView titleTv;
        private ImageView arrowIv;

        public ViewHolder(View itemView) {
            super(itemView);
            titleTv = itemView.findViewById(R.id.title_tv);
            arrowIv = itemView.findViewById(R.id.arrow_iv);
        }
    }
}
