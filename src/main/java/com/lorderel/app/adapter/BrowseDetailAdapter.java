/*
 * A ListView adapter showing one row per book with cover, rating, title, author, narrator, length,
 * publish date, series and genre; a tap opens "BrowseBookDescFragment" with the book model.
 * freeListType, fixed at construction, switches between a reduced row for the "public" list, with
 * narrator and published rows hidden, and the full row. It is forwarded on click only in the
 * "public" case. Rows are recycled through the convertView and ViewHolder pattern, so each
 * padding, visibility and text is set on every call instead of relying on inflated defaults. A
 * null list shows nothing.
 */
package com.lorderel.app.adapter;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.lorderel.app.BaseFragment;
import com.lorderel.app.Config;
import com.lorderel.app.R;
import com.lorderel.app.model.BrowseBookModel;
import com.lorderel.app.server.HTTPRequest;
import com.lorderel.app.util.Constants;
import com.lorderel.app.util.UnivImgCfg;
import com.lorderel.app.util.ViewUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class BrowseDetailAdapter extends BaseAdapter {

    /**
     * The default 10 is overwritten in the constructor by padding_mid; it becomes the top padding
     * of the first row only.
     */
    private int topMargin = 10;
    private Context context;
    private BaseFragment baseFragment;
    private ImageLoader imageLoader;
    private List<BrowseBookModel> lstBrowseBookModels;
    private String freeListType;

    public BrowseDetailAdapter(Context context, BaseFragment baseFragment, String freeListType) {
        this.context = context;
        this.baseFragment = baseFragment;
        imageLoader = ImageLoader.getInstance();
        this.freeListType = freeListType;
        topMargin = (int) context.getResources().getDimension(R.dimen.padding_mid);
    }

    public void setList(List<BrowseBookModel> lstBrowseBookModels) {
        this.lstBrowseBookModels = lstBrowseBookModels;
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return lstBrowseBookModels == null ? 0 : lstBrowseBookModels.size();
    }

    @Override
    public Object getItem(int i) {
        return lstBrowseBookModels.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Returns the index of the first element equal to item i, so equal items share the id of
        // the first occurrence; for distinct items this is simply i.
        return lstBrowseBookModels.indexOf(getItem(i));
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        View v = view;
        BrowseDetailAdapter.ViewHolder holder;
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with a null parent, so layout_ attributes on the row layout's root are not
            // applied through a parent.
            v = vi.inflate(R.layout.row_browse_detail, null);
            holder = new BrowseDetailAdapter.ViewHolder(v);
            v.setTag(holder);
        } else {
            holder = (BrowseDetailAdapter.ViewHolder) v.getTag();
        }

        // Only position 0 gets topMargin; other rows are explicitly reset to 0, since a recycled
        // view that once showed row 0 would otherwise keep the extra gap. Left, right and bottom
        // padding keep their current values.
        holder.rowBrowseLl.setPadding(holder.rowBrowseLl.getPaddingLeft(),
            (i == 0) ? topMargin : 0,
            holder.rowBrowseLl.getPaddingRight(),
            holder.rowBrowseLl.getPaddingBottom()
        );

        // Case-insensitive match; null or any other value shows the full row.
        if ("public".equalsIgnoreCase(freeListType)) {
            holder.narratorTr.setVisibility(View.GONE);
            holder.publishedTr.setVisibility(View.GONE);
        } else {
            holder.narratorTr.setVisibility(View.VISIBLE);
            holder.publishedTr.setVisibility(View.VISIBLE);
        }

        final BrowseBookModel browseBookModel = lstBrowseBookModels.get(i);
        // trim() on title, author, narrator, published, series and nowithinseries throws
        // NullPointerException on a null field, so the model must supply non-null strings.
        holder.titleTv.setText(browseBookModel.title.trim());
        holder.authorTv.setText(browseBookModel.author.trim());
        holder.narratorTv.setText(browseBookModel.narrator.trim());

        // The length row is hidden only when both abridged and unabridged lengths are empty; when
        // shown, the unabridged label and length win whenever hasUnabridged() is true.
        holder.lengthTr.setVisibility(browseBookModel.getAbrLength().length() > 0 || browseBookModel.getUbrLength().length() > 0 ? View.VISIBLE : View.GONE);
        holder.lengthTitleTv.setText(browseBookModel.hasUnabridged() ? R.string.Unabridged : R.string.Abridged);
        holder.lengthTv.setText(browseBookModel.hasUnabridged() ? browseBookModel.getUbrLength() : browseBookModel.getAbrLength());

        // The date is read as month/day/year and shown as full month name and year.
        holder.publishedTv.setText(Constants.changeDateFormat("MM/dd/yyyy", "MMMM yyyy", browseBookModel.published.trim()));

        // The series needs more than one character after trimming, so a one-character series is
        // hidden. The number is appended only when non-empty: series "Dune" with number "2" shows
        // "Dune #2", with an empty number just "Dune".
        if (browseBookModel.series.trim().length() > 1) {
            holder.seriesTr.setVisibility(View.VISIBLE);
            if (browseBookModel.nowithinseries.trim().length() < 1) {
                holder.seriesTv.setText(browseBookModel.series.trim());
            } else {
                holder.seriesTv.setText(browseBookModel.series.trim() + " #" + browseBookModel.nowithinseries.trim());
            }
        } else {
            holder.seriesTr.setVisibility(View.GONE);
        }

        // Hidden for null or empty displayGenre; the text is still set every time so a recycled
        // row never shows a stale genre.
        holder.genreTr.setVisibility(TextUtils.isEmpty(browseBookModel.displayGenre) ? View.GONE : View.VISIBLE);
        holder.genreTv.setText(browseBookModel.displayGenre);

        imageLoader.displayImage(HTTPRequest.getJacketUrl(browseBookModel.ean), holder.thumbnailIv,
                UnivImgCfg.getFullImgDp());
        // The rating arrives as a string and is parsed with ViewUtil.parseFloat before choosing
        // the rating image.
        holder.ratingIv.setImageResource(Config.getRatingImage(ViewUtil.parseFloat(browseBookModel.rating)));

        // A new listener per bind captures this position's model, so a recycled view opens the
        // book it currently shows.
        holder.rowBrowseLl.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Bundle bdl = new Bundle();
                bdl.putSerializable("BrowseBook", browseBookModel);
                // The key is added only for "public"; for any other list it is absent from the
                // Bundle.
                if ("public".equalsIgnoreCase(freeListType)) {
                    bdl.putString("freeListType", freeListType);
                }
                baseFragment.showFragment("BrowseBookDescFragment", bdl);
            }
        });

        return v;
    }

    /**
     * Caches the row's view lookups once per inflated view.
     */
    private class ViewHolder {

        private LinearLayout rowBrowseLl;
        private ImageView thumbnailIv;
        private ImageView ratingIv;
        private TextView titleTv;
        private TextView authorTv;
        private TextView narratorTv;
        private TextView lengthTitleTv;
        private TextView lengthTv;
        private TextView publishedTv;
        private TextView seriesTv;
        private TextView genreTv;

        private TableRow authorTr;
        private TableRow narratorTr;
        private TableRow lengthTr;
        private TableRow publishedTr;
        private TableRow seriesTr;
        private TableRow genreTr;

        public ViewHolder(View v) {
            // The ids must exist in row_browse_detail; a missing id leaves a null field that fails
            // on the next bind.
            rowBrowseLl = (LinearLayout) v.findViewById(R.id.row_my_library_ll);
            thumbnailIv = (ImageView) v.findViewById(R.id.thumb_library_iv);
            ratingIv = (ImageView) v.findViewById(R.id.rating_library_iv);
            titleTv = (TextView) v.findViewById(R.id.title_mylib_tv);
            authorTv = (TextView) v.findViewById(R.id.author_mylib_tv);
            narratorTv = (TextView) v.findViewById(R.id.narrator_mylib_tv);
            lengthTitleTv = (TextView) v.findViewById(R.id.length_title_mylib_tv);
            lengthTv = (TextView) v.findViewById(R.id.length_mylib_tv);
            publishedTv = (TextView) v.findViewById(R.id.published_mylib_tv);
            seriesTv = (TextView) v.findViewById(R.id.series_mylib_tv);
            genreTv = (TextView) v.findViewById(R.id.genre_mylib_tv);
            authorTr = (TableRow) v.findViewById(R.id.author_tr);
            narratorTr = (TableRow) v.findViewById(R.id.narrator_tr);
            lengthTr = (TableRow) v.findViewById(R.id.length_tr);
            publishedTr = (TableRow) v.findViewById(R.id.published_tr);
            seriesTr = (TableRow) v.findViewById(R.id.series_tr);
            genreTr = (TableRow) v.findViewById(R.id.genre_tr);
        }
    }

}
