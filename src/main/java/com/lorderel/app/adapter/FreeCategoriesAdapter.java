/*
 * Lists free categories in a ListView and routes a tap either straight to the browse detail screen
 * or first through a fiction/nonfiction genre picker. showNextScreen chooses the route from the
 * category. When a picker is needed, it writes the category's genre names into the shared
 * BrowseMain, pushes FictionNonFictionFragment on the HomeActivity and waits for that fragment's
 * listener. Both routes end in showBrowseDetailScreen, which packs BrowseMain and the category id
 * into a Bundle for "BrowseDetailFragment".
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
import com.lorderel.app.FictionNonFictionFragment;
import com.lorderel.app.HomeActivity;
import com.lorderel.app.R;
import com.lorderel.app.model.BrowseMain;
import com.lorderel.app.model.FreeCategoryModel;
import com.lorderel.app.model.Genre;

import java.util.List;

public class FreeCategoriesAdapter extends BaseAdapter {
    private Context context;
    private BrowseMain browseMain;
    private List<FreeCategoryModel> lstFreeCategoryModels;
    private BaseFragment baseFragment;

    public FreeCategoriesAdapter(Context context, BrowseMain browseMain, BaseFragment baseFragment) {
        this.context = context;
        this.browseMain = browseMain;
        this.baseFragment = baseFragment;
    }

    /**
     * Until this runs, getCount is zero, so getView never reads a null list.
     */
    public void setList(List<FreeCategoryModel> lstFreeCategoryModels) {
        this.lstFreeCategoryModels = lstFreeCategoryModels;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return lstFreeCategoryModels == null ? 0 : lstFreeCategoryModels.size();
    }

    @Override
    public Object getItem(int position) {
        return lstFreeCategoryModels.get(position);
    }

    @Override
    public long getItemId(int position) {
        return lstFreeCategoryModels.indexOf(getItem(position));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.row_browse_search, null);
            holder = new ViewHolder();
            holder.rowBrowseLl = (LinearLayout) convertView.findViewById(R.id.row_browse_ll);
            holder.titleTv = (TextView) convertView.findViewById(R.id.fiction_title_tv);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final FreeCategoryModel freeCategoryModel = lstFreeCategoryModels.get(position);
        holder.titleTv.setText(freeCategoryModel.name.trim());
        holder.rowBrowseLl.setId(position);
        // The listener captures the model for this bind, so a recycled row always opens the
        // category it currently shows.
        holder.rowBrowseLl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showNextScreen(freeCategoryModel);
            }
        });

        return convertView;
    }

    /**
     * Can also be called without a tap, since it needs only the model.
     */
    public void showNextScreen(final FreeCategoryModel freeCategoryModel) {
        if (freeCategoryModel.hasFiction() || freeCategoryModel.hasNonFiction()) {
            // These assignments change the BrowseMain shared with this adapter and passed on to
            // later screens, so the last category opened decides which genre names those screens
            // see.
            browseMain.genreNames = freeCategoryModel.genreNames;
            browseMain.genreNamesFiction = freeCategoryModel.genreNamesFiction;
            FictionNonFictionFragment fragment = FictionNonFictionFragment.newInstance(browseMain);
            fragment.setFictionNonFictionListener(new FictionNonFictionFragment.FictionNonFictionListener() {
                @Override
                public void onSelection(Genre genre) {
                    showBrowseDetailScreen(freeCategoryModel, genre.id, genre.name);
                }
            });
            ((HomeActivity) baseFragment.getActivity()).pushFragment(fragment, FictionNonFictionFragment.TAG);
        } else {
            // Categories with neither kind of genre skip the picker, and gid and gname stay null.
            showBrowseDetailScreen(freeCategoryModel, null, null);
        }
    }

    /**
     * Opens the browse detail screen for the category, optionally narrowed to a genre.
     */
    private void showBrowseDetailScreen(FreeCategoryModel freeCategoryModel, String gid, String gname) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("browseMain", browseMain);
        bundle.putString("freeListType", freeCategoryModel.id);

        // putString stores null values too, so the keys are present even when no genre was picked.
        bundle.putString("gid", gid);
        bundle.putString("gname", gname);
        baseFragment.showFragment("BrowseDetailFragment", bundle);
    }

    private class ViewHolder {
        LinearLayout rowBrowseLl;
        TextView titleTv;
    }
}
