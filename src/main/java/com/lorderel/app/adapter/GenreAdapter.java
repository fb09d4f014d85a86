/*
 * Feeds a ListView with Genre rows from setGenres and reports taps on non-header rows to a
 * FictionNonFictionListener. Rows reuse the row_fiction_nonfiction layout, and a ViewHolder stored
 * in the view tag saves view lookups on recycled rows. Binding sets only the text and the click
 * listener, so colours and the arrow stay as inflated.
 */
package com.lorderel.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorderel.app.FictionNonFictionFragment;
import com.lorderel.app.R;
import com.lorderel.app.model.Genre;

import java.util.List;

public class GenreAdapter extends BaseAdapter {
    private Context context;
    private FictionNonFictionFragment.FictionNonFictionListener fictionNonFictionListener;
    private List<Genre> genres;

    public GenreAdapter(Context context, FictionNonFictionFragment.FictionNonFictionListener fictionNonFictionListener) {
        this.context = context;
        this.fictionNonFictionListener = fictionNonFictionListener;
    }

    /**
     * The list is kept by reference, so later changes the caller makes to it appear only after
     * another notifyDataSetChanged.
     */
    public void setGenres(List<Genre> genres) {
        this.genres = genres;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return genres == null ? 0 : genres.size();
    }

    @Override
    public Object getItem(int position) {
        return genres.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.row_fiction_nonfiction, null);
            holder = new ViewHolder(convertView);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final Genre genre = genres.get(position);
        boolean isHeader = genre.isHeader();
        holder.titleTv.setText(genre.name);
        // Header rows get a null listener, which also clears any listener a recycled row kept from
        // an earlier genre row.
        holder.itemView.setOnClickListener(isHeader ? null : new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fictionNonFictionListener != null)
                    fictionNonFictionListener.onSelection(genre);
            }
        });

        return convertView;
    }

    public class ViewHolder {
        private TextView titleTv;
        private ImageView arrowIv;
        /**
         * The row's root view is kept so the click listener can cover the whole row.
         */
        private View itemView;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
            titleTv = itemView.findViewById(R.id.title_tv);
            arrowIv = itemView.findViewById(R.id.arrow_iv);
        }
    }
}
