/*
 * Feeds a ListView with one row per Genres entry from the list given to setList, and turns a tap
 * on a row into a request to the owning fragment to show "BrowseDetailFragment". The BrowseMain
 * passed with the list is kept so each click can forward it together with the chosen genre. Until
 * setList runs, the adapter reports zero rows, so getView and the click handlers never see a null
 * list.
 */
package com.lorderel.app.adapter;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorderel.app.BaseFragment;
import com.lorderel.app.R;
import com.lorderel.app.model.BrowseMain;
import com.lorderel.app.model.Genres;

import java.util.List;

public class BrowseSubGenreAdapter extends BaseAdapter{
    private Context context;
    private List<Genres> lstGenres;
    private BaseFragment baseFragment;
    private BrowseMain browseMain;

    public BrowseSubGenreAdapter(Context context, BaseFragment baseFragment) {
        this.context = context;
        this.baseFragment = baseFragment;
    }

    /**
     * Replaces the genre list and the BrowseMain together, so a click always pairs a genre with
     * the BrowseMain it was listed under.
     */
    public void setList(BrowseMain browseMain, List<Genres> lstGenres) {
        this.browseMain = browseMain;
        this.lstGenres = lstGenres;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return lstGenres == null ? 0 : lstGenres.size();
    }

    @Override
    public Object getItem(int position) {
        return lstGenres.get(position);
    }

    @Override
    public long getItemId(int position) {
        // indexOf returns the index of the first equal element, so two equal entries report the
        // same id.
        return lstGenres.indexOf(getItem(position));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewHolder holder;
        // A recycled row keeps its ViewHolder in the view tag, so the findViewById lookups happen
        // once per inflated row.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.row_browse_search, null);
            holder = new ViewHolder();
            holder.rowBrowseLl = (LinearLayout) convertView.findViewById(R.id.row_browse_ll);
            holder.titleTv = (TextView) convertView.findViewById(R.id.fiction_title_tv);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final Genres genres = lstGenres.get(position);
        // trim drops surrounding spaces from the label; name must be non-null here.
        holder.titleTv.setText(genres.name.trim());

        // The listener is replaced on every bind, so a recycled row opens the genre it now shows,
        // not the one it held before.
        holder.rowBrowseLl.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle bundle = new Bundle();
                bundle.putSerializable("genres", genres);
                bundle.putSerializable("browseMain", browseMain);
                baseFragment.showFragment("BrowseDetailFragment", bundle);
            }
        });

        return convertView;
    }

    private class ViewHolder {
        LinearLayout rowBrowseLl;
        TextView titleTv;
    }
}
