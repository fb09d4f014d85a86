/*
 * Fills one horizontal strip of a browse category: one cell per book in browseMain.booksList, then
 * a single trailing "see all" cell. The view type is derived from position alone. Book cells open
 * "BrowseBookDescFragment" by book id, while the last cell delegates to
 * BrowseColumnAdapter.showNextScreen. The category is fixed at construction; BrowseColumnAdapter
 * builds a new instance on each bind rather than updating this one.
 */
package com.lorderel.app.adapter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorderel.app.BaseFragment;
import com.lorderel.app.Config;
import com.lorderel.app.R;
import com.lorderel.app.model.Book;
import com.lorderel.app.model.BrowseMain;
import com.lorderel.app.server.HTTPRequest;
import com.lorderel.app.util.UnivImgCfg;
import com.nostra13.universalimageloader.core.ImageLoader;

public class BrowseRowAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final int VIEW_TYPE_BOOK = 0;
    private final int VIEW_TYPE_SEE_ALL = 1;

    private BrowseMain browseMain;
    private ImageLoader imageLoader;
    private BaseFragment baseFragment;
    private int rowWidth = 0;

    public BrowseRowAdapter(BaseFragment baseFragment, ImageLoader imageLoader, BrowseMain browseMainModel) {
        this.baseFragment = baseFragment;
        this.imageLoader = imageLoader;
        this.browseMain = browseMainModel;
        rowWidth = (int) baseFragment.getResources().getDimension(R.dimen.browse_img_width);
        this.notifyDataSetChanged();
    }

    /**
     * A null booksList counts as empty, so the strip still has exactly the see-all cell.
     */
    private int getBooksCount() {
        return browseMain.booksList == null ? 0 : browseMain.booksList.size();
    }

    @Override
    public int getItemCount() {
        // Always one more than the book count: three books give four items, positions 0 to 2 for
        // books and 3 for see all.
        return getBooksCount() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // Only the position equal to the book count is see all; with no books, position 0 is see
        // all.
        return position == getBooksCount() ? VIEW_TYPE_SEE_ALL : VIEW_TYPE_BOOK;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_SEE_ALL) {

            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_browse_seeall_item, parent, false);
            return new SeeAllViewHolder(v);

        } else {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_browse_item, parent, false);
            return new ItemViewHolder(v);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        if (getItemViewType(position) == VIEW_TYPE_SEE_ALL) {

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    BrowseColumnAdapter.showNextScreen(baseFragment, browseMain);
                }
            });

        } else {

            // Reached only for position below getBooksCount, so the index is in range.
            final Book book = browseMain.booksList.get(position);

            ItemViewHolder itemHolder = (ItemViewHolder) holder;
            imageLoader.displayImage(HTTPRequest.getJacketUrl(book.ean), itemHolder.browseIv, UnivImgCfg.getFullImgDp());
            itemHolder.titleTv.setText(book.title);
            itemHolder.authorTv.setText(book.author);
            // rating_average is passed straight to Config.getRatingImage, while
            // BrowseDetailAdapter parses a string rating first.
            itemHolder.ratingIv.setImageResource(Config.getRatingImage(book.rating_average));

            itemHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Bundle bdl = new Bundle();
                    bdl.putString("bookId", book.id);
                    // An empty freeListType keeps this path out of the "public" list handling used
                    // by BrowseDetailAdapter.
                    bdl.putString("freeListType", "");
                    baseFragment.showFragment("BrowseBookDescFragment", bdl);
                }
            });

        }
    }

    public class ItemViewHolder extends RecyclerView.ViewHolder {

        private ImageView browseIv;
        private TextView titleTv;
        private TextView authorTv;
        private ImageView ratingIv;

        public ItemViewHolder(View itemView) {
            super(itemView);
            browseIv = itemView.findViewById(R.id.browse_iv);
            titleTv = itemView.findViewById(R.id.title_tv);
            authorTv = itemView.findViewById(R.id.author_tv);
            ratingIv = itemView.findViewById(R.id.rating_iv);
        }
    }

    /**
     * Holds no view references; the whole item view is the click target set in onBindViewHolder.
     */
    public class SeeAllViewHolder extends RecyclerView.ViewHolder {

        public SeeAllViewHolder(View itemView) {
            super(itemView);
        }
    }

}
