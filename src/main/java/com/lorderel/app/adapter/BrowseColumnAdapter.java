/*
 * Renders a vertical list of browse categories, each row holding a title, a horizontal strip of
 * books run by its own BrowseRowAdapter, and a "see all" link. The static navigation helpers are
 * also used by BrowseRowAdapter's see-all cell. A tap on "see all" first tries the Fiction/Non
 * Fiction picker chosen by title, then falls back to showNextScreen, which either pushes a genre
 * picker or opens the detail screen directly. Any genre selection or direct jump ends in
 * showBrowseDetailScreen. All inner strips share one recycled view pool, and rows appear only
 * after setList, since a null list counts as zero items.
 */
package com.lorderel.app.adapter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorderel.app.BaseFragment;
import com.lorderel.app.FictionNonFictionFragment;
import com.lorderel.app.HomeActivity;
import com.lorderel.app.R;
import com.lorderel.app.model.BrowseMain;
import com.lorderel.app.model.Genre;
import com.lorderel.app.util.ItemSpaceDecorator;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class BrowseColumnAdapter extends RecyclerView.Adapter<BrowseColumnAdapter.ViewHolder> {

    /**
     * One pool for every row's inner RecyclerView, so book views scrolled out of one strip can be
     * reused by another; each ViewHolder attaches it in its constructor.
     */
    RecyclerView.RecycledViewPool sharedPool = new RecyclerView.RecycledViewPool();

    private List<BrowseMain> browseMains;
    private ImageLoader imageLoader;
    private BaseFragment baseFragment;

    public BrowseColumnAdapter(BaseFragment baseFragment) {
        this.baseFragment = baseFragment;
        imageLoader = ImageLoader.getInstance();
    }

    /**
     * Keeps the given list reference and redraws all rows; passing null empties the adapter
     * because getItemCount treats null as zero.
     */
    public void setList(List<BrowseMain> browseMains) {
        this.browseMains = browseMains;
        this.notifyDataSetChanged();
    }

    /**
     * Not an override of RecyclerView.Adapter; throws if no non-null list has been set.
     */
    public Object getItem(int i) {
        return browseMains.get(i);
    }

    /**
     * The position itself serves as the id.
     */
    public long getItemId(int i) {
        return i;
    }

    @Override
    public BrowseColumnAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_browse_col_item, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(BrowseColumnAdapter.ViewHolder holder, int position) {

        final BrowseMain browseMain = browseMains.get(position);
        holder.titleTv.setText(browseMain.title);

        // A fresh BrowseRowAdapter is set on every bind, so a recycled row never keeps the
        // previous category's books.
        holder.rowRecyclerView.setAdapter(new BrowseRowAdapter(baseFragment, imageLoader, browseMain));
        // The tag holds the bound position; the listener below captures browseMain directly rather
        // than reading it.
        holder.seeAllTv.setTag(position);
        holder.seeAllTv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Titles "Fiction" or "Non Fiction" push the picker and return true; any other
                // title returns false and falls through to showNextScreen.
                if (!showFictionNonFictionScreen(baseFragment, browseMain)) {
                    showNextScreen(baseFragment, browseMain);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return browseMains == null ? 0 : browseMains.size();
    }

    /**
     * If the category reports fiction or non-fiction content, a FictionNonFictionFragment is
     * pushed and the chosen genre's id and name are forwarded on selection; otherwise the detail
     * screen opens with null genre id and name. The cast assumes the fragment's activity is a
     * HomeActivity and throws otherwise.
     */
    public static void showNextScreen(final BaseFragment baseFragment, final BrowseMain browseMain) {
        if (browseMain.hasFiction() || browseMain.hasNonFiction()) {
            FictionNonFictionFragment fragment = FictionNonFictionFragment
                    .newInstance(browseMain);
            fragment.setFictionNonFictionListener(new FictionNonFictionFragment.FictionNonFictionListener() {

                @Override
                public void onSelection(Genre item) {
                    showBrowseDetailScreen(baseFragment, browseMain, item.id, item.name);
                }
            });
            ((HomeActivity) baseFragment.getActivity()).pushFragment(fragment, FictionNonFictionFragment.TAG);
        } else {
            showBrowseDetailScreen(baseFragment, browseMain, null, null);
        }
    }

    /**
     * The title match ignores case but not spacing, so "NON FICTION" matches while "Nonfiction"
     * does not. Unlike showNextScreen, each listener here calls putGenreInfo on the selected genre
     * with browseMain before navigating.
     */
    public static boolean showFictionNonFictionScreen(final BaseFragment baseFragment, final BrowseMain browseMain) {
        if ("Fiction".equalsIgnoreCase(browseMain.title)) {
            FictionNonFictionFragment fragment = FictionNonFictionFragment
                    .newInstance(browseMain, true);
            fragment.setFictionNonFictionListener(new FictionNonFictionFragment.FictionNonFictionListener() {

                @Override
                public void onSelection(Genre item) {
                    item.putGenreInfo(browseMain);
                    showBrowseDetailScreen(baseFragment, browseMain, item.id, item.name);
                }
            });

            ((HomeActivity) baseFragment.getActivity()).pushFragment(fragment, FictionNonFictionFragment.TAG);

            // True tells the caller the picker is already pushed, so it must not also run
            // showNextScreen.
            return true;

        } else if ("Non Fiction".equalsIgnoreCase(browseMain.title)) {

            FictionNonFictionFragment fragment = FictionNonFictionFragment
                    .newInstance(browseMain, false);
            fragment.setFictionNonFictionListener(new FictionNonFictionFragment.FictionNonFictionListener() {

                @Override
                public void onSelection(Genre item) {
                    item.putGenreInfo(browseMain);
                    showBrowseDetailScreen(baseFragment, browseMain, item.id, item.name);
                }
            });
            ((HomeActivity) baseFragment.getActivity()).pushFragment(fragment, FictionNonFictionFragment.TAG);
            return true;

        } else {
            return false;
        }
    }

    /**
     * Packs the category and optional genre into a Bundle under fixed keys for
     * "BrowseDetailFragment"; gid and gname are null when no genre was picked, and freeListType is
     * always an empty string on this path.
     */
    private static void showBrowseDetailScreen(final BaseFragment baseFragment, final BrowseMain browseMain, final String gid, final String gname) {

        Bundle bdl = new Bundle();
        bdl.putString("freeListType", "");
        bdl.putSerializable("browseMain", browseMain);
        bdl.putString("gid", gid);
        bdl.putString("gname", gname);
        baseFragment.showFragment("BrowseDetailFragment", bdl);

    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        private LinearLayout rowBrowseLl;
        private TextView titleTv;
        private TextView seeAllTv;
        private RecyclerView rowRecyclerView;

        public ViewHolder(View itemView) {
            super(itemView);
            rowBrowseLl = itemView.findViewById(R.id.row_browse_ll);
            titleTv = itemView.findViewById(R.id.title_browse_tv);
            seeAllTv = itemView.findViewById(R.id.see_all_tv);
            rowRecyclerView = itemView.findViewById(R.id.row_recycler_view);

            // Layout manager, spacing decoration and shared pool are set once per holder; doing
            // this in onBindViewHolder would stack a new decoration on every bind.
            LinearLayoutManager layoutManager = new LinearLayoutManager(baseFragment.getContext(), LinearLayoutManager.HORIZONTAL, false);
            rowRecyclerView.setLayoutManager(layoutManager);
            rowRecyclerView.addItemDecoration(new ItemSpaceDecorator(0, (int) baseFragment.getResources().getDimension(R.dimen.padding_large)));
            rowRecyclerView.setRecycledViewPool(sharedPool);

        }

    }
}
