/*
 * Feeds a list view with manual bookmarks, one row each showing the trimmed description, the track
 * id prefixed with "Track: " and the marked position formatted as a timer. Rows whose model
 * reports isRemovable get a delete control that opens an OK/Cancel confirmation. Confirming only
 * hands the model to the BookmarkDeleteListener; the row leaves the list only when removeBookmark
 * is called. setList keeps the caller's list by reference, so removeBookmark changes that same
 * list.
 */
package com.lorderel.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorderel.app.R;
import com.lorderel.app.dialog.OKCancelDialog;
import com.lorderel.app.model.ManualBookmarkModel;
import com.lorderel.app.util.PlayerUtil;
import com.lorderel.app.util.ViewUtil;

import java.util.List;

public class ManualBookmarkAdapter extends BaseAdapter {

    private Context context;
    private List<ManualBookmarkModel> lstBookmarks;
    private BookmarkDeleteListener deleteListener;

    public ManualBookmarkAdapter(Context context) {
        this.context = context;
    }

    public void setDeleteListener( BookmarkDeleteListener _deleteListener ) {
        deleteListener = _deleteListener;
    }

    public void setList(List<ManualBookmarkModel> lstBookmarks) {
        this.lstBookmarks = lstBookmarks;
        notifyDataSetChanged();
    }

    /**
     * Removes the first element equal to the model, refreshes the rows and returns how many
     * bookmarks remain. With a null list or null model nothing changes and 0 is returned. A model
     * not in the list still triggers a refresh and returns the unchanged size.
     */
    public int removeBookmark( ManualBookmarkModel manualBookmarkModel ) {
        int count = 0;
        if ( lstBookmarks != null && manualBookmarkModel != null ) {
            lstBookmarks.remove( manualBookmarkModel );
            notifyDataSetChanged();
            count = lstBookmarks.size();
        }

        return count;
    }

    @Override
    public int getCount() {
        return lstBookmarks == null ? 0 : lstBookmarks.size();
    }

    @Override
    public Object getItem(int i) {
        return lstBookmarks.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is the index of the first element equal to the one at i, so two equal bookmarks
        // share the lower index as their id.
        return lstBookmarks.indexOf(getItem(i));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // New rows are inflated and tagged with their ViewHolder once, so recycled rows skip
        // findViewById.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.row_manual_bookmark, null);
            holder = new ViewHolder();
            holder.bookmarkDescTv = convertView.findViewById(R.id.bookmark_desc_tv);
            holder.bookmarkTrackTv = convertView.findViewById(R.id.bookmark_track_tv);
            holder.bookmarkDurationTv = convertView.findViewById(R.id.bookmark_duration_tv);
            holder.bookmarkDeleteTv = convertView.findViewById(R.id.bookmark_delete_tv);
            convertView.setTag(holder);
        }else{
            holder = (ViewHolder) convertView.getTag();
        }

        final ManualBookmarkModel manualBookmarkModel = lstBookmarks.get(position);

        holder.bookmarkDescTv.setText(manualBookmarkModel.description.trim());

        holder.bookmarkTrackTv.setText("Track: "+manualBookmarkModel.track_id.trim());

        holder.bookmarkDurationTv.setText(PlayerUtil.milliSecondsToTimer(ViewUtil.parseLong(manualBookmarkModel.marked)));

        // Visibility is set on every bind because a recycled row may still show the previous
        // bookmark's delete state.
        holder.bookmarkDeleteTv.setVisibility( manualBookmarkModel.isRemovable() ? View.VISIBLE : View.GONE);

        holder.bookmarkDeleteTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               showDeleteBookmarkDialog( manualBookmarkModel );
            }
        });

        return convertView;
    }

    private void showDeleteBookmarkDialog( final ManualBookmarkModel manualBookmarkModel ) {
        // The bookmark description fills the placeholder in the localized confirmation format
        // string.
        String confirmMessage = String.format(context.getString(R.string.Bookmark_delete_confirmation_message_),manualBookmarkModel.description);

        OKCancelDialog okCancelDialog = new OKCancelDialog(context, new OKCancelDialog.OKListener() {
            @Override
            public void onOKClick() {
                // With no listener set, confirming does nothing.
                if ( deleteListener != null )
                    deleteListener.onDelete(manualBookmarkModel);
            }
        });

        okCancelDialog.show(R.string.Delete, confirmMessage, R.string.Delete);
    }

    private class ViewHolder{
        private TextView bookmarkDescTv,bookmarkTrackTv,bookmarkDurationTv, bookmarkDeleteTv;
    }

    public interface BookmarkDeleteListener{
        public void onDelete( ManualBookmarkModel manualBookmarkModel );
    }
}
