/*
 * Lists search results as single text rows, labelled by result type: genre, author, or otherwise
 * title. A tap hides the keyboard and opens "BrowseDetailFragment" with a Bundle whose keys depend
 * on that same type. Label and Bundle come from two parallel three-way tests, so a new result type
 * must be handled in both. setList swaps in the results; null shows none.
 */
package com.lorderel.app.adapter;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorderel.app.BaseFragment;
import com.lorderel.app.Config;
import com.lorderel.app.R;
import com.lorderel.app.model.BrowseSearchResultModel;
import com.lorderel.app.model.BrowseBookModel;

import java.util.List;

public class BrowseSearchResultAdapter extends BaseAdapter {

    private Context context;
    private BaseFragment baseFragment;
    private List<BrowseSearchResultModel> lstSearchResultModels;

    public BrowseSearchResultAdapter(Context context, BaseFragment baseFragment) {
        this.context = context;
        this.baseFragment = baseFragment;
    }

    public void setList(List<BrowseSearchResultModel> lstSearchResultModels) {
        this.lstSearchResultModels = lstSearchResultModels;
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return lstSearchResultModels == null ? 0 : lstSearchResultModels.size();
    }

    @Override
    public Object getItem(int i) {
        return lstSearchResultModels.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Index of the first equal element, so equal results share one id; for distinct results
        // this is i.
        return lstSearchResultModels.indexOf(getItem(i));
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        View v = view;
        ViewHolder holder;
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Holder fields are filled once here on inflation and reused when the view is
            // recycled.
            v = vi.inflate(R.layout.row_browse_search, null);
            holder = new ViewHolder();
            holder.titleTv = (TextView) v.findViewById(R.id.fiction_title_tv);
            holder.searchResultLl = (LinearLayout) v.findViewById(R.id.row_browse_ll);
            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
        }

        // Every branch below reads docs.get(0), so each result needs at least one doc or an
        // IndexOutOfBoundsException is thrown.
        final BrowseSearchResultModel searchResultModel = lstSearchResultModels.get(i);
        // type 1 is a genre result, type 2 an author result, anything else a title
        if (searchResultModel.type == BrowseSearchResultModel.GENRE_TYPE) {
            // The group value is capitalized and placed after a bold "Genre:" label, rendered
            // through Html.fromHtml.
            holder.titleTv.setText(Html.fromHtml("<strong>Genre:</strong> " + BrowseBookModel.capitalizeFirstCharacter(searchResultModel.groupValue)));
        } else if (searchResultModel.type == BrowseSearchResultModel.AUTHOR_TYPE) {
            holder.titleTv.setText(Html.fromHtml("<strong>Author:</strong> " + searchResultModel.docs.get(0).author));
        } else {
            // Title results show the first doc's title as plain text with no label.
            holder.titleTv.setText(searchResultModel.docs.get(0).title);
        }

        holder.searchResultLl.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The keyboard is hidden before navigating so it does not stay open over the next
                // screen.
                Config.hideKeyboard(context, v);
                Bundle bdl = new Bundle();
                // isFromSearch is always true; genre results add genreId and the capitalized
                // genreName, author results add author, and title results add the title under
                // "key".
                bdl.putBoolean("isFromSearch", true);
                if (searchResultModel.type == BrowseSearchResultModel.GENRE_TYPE) {
                    bdl.putString("genreId", searchResultModel.docs.get(0).genre_id);
                    bdl.putString("genreName", BrowseBookModel.capitalizeFirstCharacter(searchResultModel.groupValue));
                } else if (searchResultModel.type == BrowseSearchResultModel.AUTHOR_TYPE) {
                    bdl.putString("author", searchResultModel.docs.get(0).author);
                } else {
                    bdl.putString("key", searchResultModel.docs.get(0).title);
                }

                baseFragment.showFragment("BrowseDetailFragment", bdl);
            }
        });

        return v;
    }

    /**
     * Plain holder with no constructor; getView assigns both fields right after inflation.
     */
    private class ViewHolder {

        private LinearLayout searchResultLl;
        private TextView titleTv;
    }
}
