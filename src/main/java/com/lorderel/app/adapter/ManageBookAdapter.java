/*
 * Backs a list of the user's library books: each row shows download or archive status and carries
 * the actions for delete, show or hide, download or archive, and, in lender builds, extend, while
 * tapping the row opens the player. setList supplies the full list, and getFilter narrows a
 * separate filtered list that getCount, getItem and getView read. Network actions go through
 * URLConnector with a progress dialog, then update the model in place and redraw. Local status
 * writes through UserBookStatusData and ManageUserBookData finish in callbacks before the next
 * step runs. Download progress arrives through onMessageEvent, which stores the book and
 * percentage in fields that getView reads to build the status line.
 */
package com.lorderel.app.adapter;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorderel.app.ABDownloadService;
import com.lorderel.app.ABNApplication;
import com.lorderel.app.BaseFragment;
import com.lorderel.app.Config;
import com.lorderel.app.R;
import com.lorderel.app.dialog.OKCancelDialog;
import com.lorderel.app.localdata.ManageUserBookData;
import com.lorderel.app.localdata.UserBookStatusData;
import com.lorderel.app.model.LibraryModel;
import com.lorderel.app.model.User;
import com.lorderel.app.server.HTTPRequest;
import com.lorderel.app.server.NameValue;
import com.lorderel.app.server.URLConnector;
import com.lorderel.app.server.parser.DeleteBookParser;
import com.lorderel.app.server.parser.NewExtensionParser;
import com.lorderel.app.server.parser.ShowHideBookParser;
import com.lorderel.app.util.BookUtil;
import com.lorderel.app.util.DialogUtil;
import com.lorderel.app.util.FileUtility;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ManageBookAdapter extends BaseAdapter implements Filterable {
    /**
     * lstMyBookModels is the full list from setList; filteredModels is what rows show. Right after
     * setList both refer to the same list object, until a filter result replaces filteredModels.
     */
    private List<LibraryModel> lstMyBookModels, filteredModels;
    private bookGotArchivedListener bookGotArchivedListener;
    /**
     * The "#.00" pattern always prints two decimals and drops a lone leading zero, so 5 shows as
     * "5.00" and 0 shows as ".00".
     */
    DecimalFormat df = new DecimalFormat("#.00");
    private BaseFragment baseFragment;
    private User user;
    private Context context;
    /**
     * Only onMessageEvent sets these two fields. getView shows the percentage only on the row
     * whose model equals downloadLibraryModel.
     */
    private Integer downloadProgress = null;
    private LibraryModel downloadLibraryModel = null;
    /**
     * Supplied by the host and handed straight to the archive request in archiveBook, so the
     * archive response is handled outside this adapter.
     */
    private URLConnector.URLListener httpResponseListener;
    /**
     * Created on the first show or hide tap and reused for later ones.
     */
    private ShowHideBookParser showHideBookParser = null;

    /**
     * The User built from the fragment's context supplies the id and authToken used by every local
     * write and server request here.
     */
    public ManageBookAdapter(BaseFragment baseFragment, URLConnector.URLListener httpResponseListener) {
        this.baseFragment = baseFragment;
        this.context = baseFragment.getContext();
        this.httpResponseListener = httpResponseListener;
        user = new User(context);
    }

    /**
     * Implemented by the host; archiveBook calls it once the local archived status has been
     * written.
     */
    public interface bookGotArchivedListener {
        void onArchive(String book_id, String rental_id);
    }

    public void setArchivedListener(bookGotArchivedListener bookGotArchivedListener) {
        this.bookGotArchivedListener = bookGotArchivedListener;
    }

    /**
     * The list is stored as given, not copied, and any earlier filter result is discarded because
     * filteredModels is reset to the same list.
     */
    public void setList(List<LibraryModel> lstMyBookModels) {
        this.lstMyBookModels = lstMyBookModels;
        this.filteredModels = lstMyBookModels;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Before setList, or after a filter publishes null results, filteredModels is null and the
        // list shows no rows.
        return filteredModels == null ? 0 : filteredModels.size();
    }

    @Override
    public Object getItem(int position) {
        return filteredModels.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the item's index in filteredModels, which equals position unless the list
        // holds equal duplicates, because indexOf returns the first match.
        return filteredModels.indexOf(getItem(position));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.row_manage_books, null);
            holder = new ViewHolder();

            holder.titleTv = (TextView) convertView.findViewById(R.id.book_title_tv);
            holder.expiresTv = (TextView) convertView.findViewById(R.id.expires_tv);
            holder.statusTv = (TextView) convertView.findViewById(R.id.book_status_tv);
            holder.deleteTv = (TextView) convertView.findViewById(R.id.delete_tv);
            holder.showHideTv = (TextView) convertView.findViewById(R.id.show_hide_tv);
            holder.manageTv = (TextView) convertView.findViewById(R.id.manage_tv);
            holder.manageBookLl = (LinearLayout) convertView.findViewById(R.id.manage_book_ll);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final LibraryModel libraryModel = filteredModels.get(position);

        holder.titleTv.setText(libraryModel.book.title);

        // The per-book download folder, keyed by ean, serves as both the size source and the
        // chapter count.
        final File downloadFile = BookUtil.getDownloadFile(libraryModel.book.ean);
        // There are three states: downloaded shows the folder size, downloading shows chapter
        // progress, and neither shows "Archived" with a Download button.
        if (libraryModel.isBookDownloaded) {
            holder.manageTv.setText("Archive");
            if (downloadFile.exists()) {
                // dirSize returns bytes; whole megabytes are shown rounded down, so a 5.7 MB
                // folder shows as "5.00MB".
                Double size = Double.valueOf(dirSize(downloadFile) / (1024 * 1024));
                holder.statusTv.setText("Downloaded: " + df.format(size) + "MB");
            } else {
                holder.statusTv.setText("Downloaded: " + df.format(0) + "MB");
            }
        } else {
            if (libraryModel.isDownloading) {
                holder.manageTv.setText("Archive");
                final int totalChapters = libraryModel.chapters.size();
                // Each file in the folder counts as one downloaded chapter, so 3 files for 10
                // chapters reads "Downloading: 3/10".
                final int downloadedChapters = downloadFile.exists() ? downloadFile.listFiles().length : 0;

                // The percentage is added only when the latest event was for this model and lies
                // between 0 and 99. For example, 42 gives "Downloading: 3/10 - 42%", while 100 or
                // a negative value drops the percentage.
                if (downloadProgress != null && libraryModel.equals(downloadLibraryModel)) {
                    if (downloadProgress >= 0 && downloadProgress < 100) {
                        holder.statusTv.setText("Downloading: " + downloadedChapters
                                + "/" + totalChapters + " - " + downloadProgress + "%");
                    } else {
                        holder.statusTv.setText("Downloading: " + downloadedChapters + "/" + totalChapters);
                    }
                } else {
                    // With no progress event for this row, a book with no chapter list yet shows
                    // "Download pending".
                    if (totalChapters > 0) {
                        holder.statusTv.setText("Downloading: " + downloadedChapters + "/" + totalChapters);
                    } else {
                        holder.statusTv.setText("Download pending");
                    }
                }
            } else {
                holder.manageTv.setText("Download");
                holder.statusTv.setText("Archived");
            }
        }

        holder.deleteTv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeleteCancelDialog(libraryModel);
            }
        });

        // The current hidden flag picks the label and the red or gray background, and the same
        // flag is passed to showHide when the button is tapped.
        final boolean hidden = libraryModel.isHidden();
        holder.showHideTv.setText(hidden ? R.string.Show : R.string.Hide);
        holder.showHideTv.setBackgroundResource(hidden ? R.drawable.selector_red_button : R.drawable.selector_gray_button);
        holder.showHideTv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showHide(hidden, libraryModel);
            }
        });

        // Builds a fresh custom dialog on every tap, and its content depends on the model's flags
        // at tap time, not at bind time.
        final OnClickListener manageClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                final Dialog dialog = new Dialog(context);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                dialog.setContentView(R.layout.ok_cancel_dialog);

                TextView titleTv = (TextView) dialog.findViewById(R.id.title_tv);
                TextView messageTv = (TextView) dialog.findViewById(R.id.message_tv);
                Button okBtn = (Button) dialog.findViewById(R.id.ok_btn);
                Button cancelBtn = (Button) dialog.findViewById(R.id.cancel_btn);

                okBtn.setTag(dialog);

                cancelBtn.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                // A book that is neither downloaded nor downloading offers download; any other
                // state offers archive.
                if (!libraryModel.isBookDownloaded && !libraryModel.isDownloading) {
                    /*- Download audiobook -*/
                    titleTv.setText(R.string.download_audiobook);
                    messageTv.setText(R.string.download_audiobook_desc);
                    // OK disables itself and writes the status flags "n","y","n". Only in the
                    // write callback does it re-enable, start the download check, redraw and close
                    // the dialog.
                    okBtn.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            // Start downloading audiobook
                            v.setEnabled(false);
                            (new UserBookStatusData(new UserBookStatusData.UserBookStatusInsertUpdateListener() {
                                @Override
                                public void onUserBookStatusChange(long row_id) {
                                    v.setEnabled(true);
                                    startBookDownloading(libraryModel);
                                    notifyDataSetChanged();
                                    // Close dialog
                                    dialog.dismiss();
                                }
                            })).insertOrUpdateBookStatus(user.id, libraryModel.id, libraryModel.book_id,
                                    "n", "y", "n");
                        }
                    });
                } else {
                    /*- Archive audiobook - */
                    titleTv.setText(R.string.archive_audiobooks);
                    messageTv.setText(R.string.archived_audiobook_desc);
                    okBtn.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The stop request goes to the download service only while the app is
                            // in the foreground, but archiveBook runs either way.
                            dialog.dismiss();
                            Context context = ABNApplication.getContext();
                            if (ABNApplication.isAppForeground()) {
                                context.startService(ABDownloadService.getStopDownloadIntent(context, libraryModel));
                            }
                            archiveBook(libraryModel);
                        }
                    });
                }
                dialog.show();
                notifyDataSetChanged();
            }
        };

        holder.manageTv.setId(position);
        holder.manageTv.setOnClickListener(manageClickListener);

        // Tapping the row body opens the player, passing the serialized model under the key
        // "LibraryModel".
        holder.manageBookLl.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle bundle = new Bundle();
                bundle.putSerializable("LibraryModel", libraryModel);
                baseFragment.showFragment("PlayerFragment", bundle);
            }
        });

        // This block must come after the manage listener is set, because an expired rental in a
        // lender build replaces that label and listener with Extend. INVISIBLE hides the show or
        // hide button but keeps its space in the row.
        if (Config.isLenderApp()) {
            holder.expiresTv.setVisibility(View.VISIBLE);
            holder.showHideTv.setVisibility(View.INVISIBLE);
            holder.expiresTv.setText("Expiration Date: " + libraryModel.getExpiryDate(false));
            if (libraryModel.isExpired()) {
                holder.manageTv.setText(R.string.Extend);
                holder.manageTv.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showExtendCancelDialog(libraryModel);
                    }
                });
            }
        } else {
            holder.expiresTv.setVisibility(View.GONE);
            holder.showHideTv.setVisibility(View.VISIBLE);
        }
        return convertView;
    }

    @Override
    public Filter getFilter() {
        // Each call builds a new Filter; its published results replace filteredModels on the UI
        // side.
        return new Filter() {

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, Filter.FilterResults results) {
                // The cast holds because performFiltering always stores an ArrayList when the full
                // list exists. If the full list is null, values is null, filteredModels becomes
                // null and getCount returns 0.
                filteredModels = (ArrayList<LibraryModel>) results.values;
                notifyDataSetChanged();
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {

                FilterResults results = new Filter.FilterResults();

                ArrayList<LibraryModel> filteredResults = new ArrayList<>();
                if (filteredModels == null) {
                    filteredModels = lstMyBookModels;
                }
                // The match is a case-insensitive substring test on author, title or narrator, so
                // "smi" matches the author "Smith". An empty constraint copies the full list into
                // a new ArrayList, so filteredModels stops sharing the object with
                // lstMyBookModels.
                if (!TextUtils.isEmpty(constraint) && (lstMyBookModels != null)) {
                    String s = constraint.toString().toLowerCase();

                    for (LibraryModel _libraryModel : lstMyBookModels) {
                        if (_libraryModel.book.author.toLowerCase().contains(s) ||
                                _libraryModel.book.title.toLowerCase().contains(s) ||
                                _libraryModel.book.narrator.toLowerCase().contains(s)) {
                            filteredResults.add(_libraryModel);
                        }
                    }
                    results.values = filteredResults;
                } else if (lstMyBookModels != null) {
                    filteredResults.addAll(lstMyBookModels);
                    results.values = filteredResults;
                }
                return results;
            }
        };

    }

    private void showExtendCancelDialog(final LibraryModel libraryModel) {

        // The book's extension value is formatted into the confirmation text; extendLend runs only
        // when OK is tapped.
        String message = String.format(baseFragment.getString(R.string.Do_you_want_to_extend_), libraryModel.book.extension);

        OKCancelDialog dialog = new OKCancelDialog(baseFragment.getContext(), new OKCancelDialog.OKListener() {
            @Override
            public void onOKClick() {
                extendLend(libraryModel);
            }
        });
        dialog.show(R.string.Extend_Audiobook, message, R.string.Extend);
    }

    private void extendLend(final LibraryModel libraryModel) {
        // The request code goes in the URL query, while the auth token, device id and rental id go
        // in the post body. Null token and rental id are sent as empty strings.
        String url = "https://api.shop.example/index.php?" + URLConnector.toGetURLString(HTTPRequest
                .getBaseQueryParams(HTTPRequest.RequestCode.REQ_CODE_NEW_EXTENSION));

        List<NameValue> params = new ArrayList<>();

        // The device's ANDROID_ID serves as the device id, as it does for delete and archive.
        String deviceId = Settings.Secure.getString(baseFragment.getActivity().getContentResolver(),
                Settings.Secure.ANDROID_ID);
        params.add(new NameValue("auth_token", user.authToken != null ? user.authToken : ""));
        params.add(new NameValue("device_id", deviceId));
        params.add(new NameValue("rental_id", libraryModel.id != null ? libraryModel.id : ""));

        URLConnector connector = new URLConnector(baseFragment, DialogUtil.createProgressDialog(baseFragment.getContext(), 0));
        connector.executeAsync(HTTPRequest.RequestCode.REQ_CODE_NEW_EXTENSION, url, "post", false, params, new URLConnector.URLListener() {
            @Override
            public void onResponse(HTTPRequest.RequestCode requestCode, String response) {
                // A response that arrives after the fragment is no longer visible is ignored
                // without touching the model.
                if (!baseFragment.isVisible())
                    return;
                NewExtensionParser parser = new NewExtensionParser();
                // On success the new expiry date is stored on the model in place, and the redraw
                // rebinds the row from it. On failure a dialog appears only when the parser
                // reports a non-empty error.
                if (parser.parse(response)) {
                    libraryModel.expires = parser.getNewExpiryDate();
                    notifyDataSetChanged();
                } else {
                    if (parser.getError().length() > 0) {
                        DialogUtil.showOkDialog(baseFragment.getContext(), R.string.expiration_date, parser.getError());
                    }
                }
            }

            @Override
            public void onCancel(boolean isCanceledByMe) {

            }
        });
    }

    private void showDeleteCancelDialog(final LibraryModel libraryModel) {

        String message = String.format(baseFragment.getString(R.string.Book_delete_confirmation_message_), libraryModel.book.title);

        OKCancelDialog dialog = new OKCancelDialog(baseFragment.getContext(), new OKCancelDialog.OKListener() {
            @Override
            public void onOKClick() {
                deleteBook(libraryModel);
            }
        });
        dialog.show(R.string.Delete, message, R.string.Yes_Delete);
    }

    private void deleteBook(final LibraryModel libraryModel) {
        String deviceId = Settings.Secure.getString(baseFragment.getActivity().getContentResolver(),
                Settings.Secure.ANDROID_ID);

        // Unlike extend, the delete parameters all travel in the URL query, and the request body
        // is null.
        String url = "https://api.shop.example/index.php?" + URLConnector.toGetURLString(HTTPRequest
                .getDeleteBookParams(user, deviceId, (libraryModel.id != null ? libraryModel.id : "")));

        URLConnector connector = new URLConnector(baseFragment, DialogUtil.createProgressDialog(baseFragment.getContext(), 0));
        connector.executeAsync(HTTPRequest.RequestCode.REQ_CODE_DELETE_BOOK, url, "post", false, null, new URLConnector.URLListener() {
            @Override
            public void onResponse(HTTPRequest.RequestCode requestCode, String response) {
                if (!baseFragment.isVisible())
                    return;
                DeleteBookParser parser = new DeleteBookParser();
                // Success needs both a successful parse and an empty error. The book's local
                // folder is then deleted, the model is removed from each non-null list, and the
                // early return skips the error dialog.
                if (parser.parse(response)) {
                    if (parser.getError().length() == 0) {
                        File downloadFile = BookUtil.getDownloadFile(libraryModel.book.ean);
                        FileUtility.deleteRecursive(downloadFile);
                        if (lstMyBookModels != null) {
                            lstMyBookModels.remove(libraryModel);
                        }
                        if (filteredModels != null) {
                            filteredModels.remove(libraryModel);
                        }
                        notifyDataSetChanged();
                        return;
                    }
                }
                // Reached on a parse failure, or on a parse that still reported an error; the
                // dialog appears only if there is message text.
                if (parser.getError().length() > 0) {
                    DialogUtil.showOkDialog(baseFragment.getContext(), R.string.Delete, parser.getError());
                }
            }

            @Override
            public void onCancel(boolean isCanceledByMe) {

            }
        });
    }

    /**
     * Caches the row's child views so recycled rows skip the findViewById lookups.
     */
    private class ViewHolder {
        TextView titleTv, expiresTv, statusTv, deleteTv, showHideTv, manageTv;
        LinearLayout manageBookLl;
    }

    /**
     * Writes the status flags "n","n","y" first. In that callback it notifies the host, sends the
     * archive request, deletes the local folder and marks every saved chapter "n". Only after the
     * chapter write does it clear both download flags and redraw.
     */
    public void archiveBook(final LibraryModel libraryModel) {
        (new UserBookStatusData(new UserBookStatusData.UserBookStatusInsertUpdateListener() {
            @Override
            public void onUserBookStatusChange(long row_id) {
                bookGotArchivedListener.onArchive(libraryModel.book_id, libraryModel.id);

                String deviceId = Settings.Secure.getString(context.getContentResolver(),
                        Settings.Secure.ANDROID_ID);
                // The device id and auth token are appended to the archive parameters, which this
                // GET request sends to the base URL.
                List<NameValue> params = HTTPRequest.getArchiveQueryParams(libraryModel.id);
                params.add(new NameValue("device_id", deviceId));
                params.add(new NameValue("auth_token", user.authToken != null ? user.authToken : ""));

                String url = "https://api.shop.example/index.php";
                URLConnector connector = new URLConnector(baseFragment, DialogUtil.createProgressDialog(context, 0));
                connector.executeAsync(HTTPRequest.RequestCode.REQ_CODE_ARCHIVE, url, "get", false, params, httpResponseListener);

                File downloadFile = BookUtil.getDownloadFile(libraryModel.book.ean);
                FileUtility.deleteRecursive(downloadFile);

                (new ManageUserBookData(new ManageUserBookData.ChapterInsertedOrUpdateListener() {
                    @Override
                    public void onChapterInsertedOrUpdated(Map<String, Long> mapInsertedOrUpdatedRows) {
                        libraryModel.isBookDownloaded = false;
                        libraryModel.isDownloading = false;
                        notifyDataSetChanged();
                    }
                })).insertOrUpdateSavedChapter(user.id, libraryModel.id, libraryModel.book_id,
                        ManageUserBookData.toChapterArray(libraryModel.chapters), "n");
            }
        })).insertOrUpdateBookStatus(user.id, libraryModel.id, libraryModel.book_id,
                "n", "n", "y");
    }

    /**
     * A null model returns at once. Otherwise it first asks UserBookStatusData whether this book
     * counts as downloading for the user.
     */
    private void startBookDownloading(final LibraryModel libraryModel) {
        if (libraryModel == null) {
            return;
        }
        // Check if the selected audiobook is being downloaded
        (new UserBookStatusData(new UserBookStatusData.UserBookDownloadingListener() {
            @Override
            public void onUserBookDownloading(Map<LibraryModel, Boolean> mapIsDownloading) {
                // It proceeds only when the map marks this model true. It then flags the model as
                // downloading and redraws, rewrites the status flags, and starts the download
                // service only if the app is in the foreground.
                if (!mapIsDownloading.get(libraryModel)) {
                    return;
                }
                // Start downloading the selected book in the background process
                libraryModel.isDownloading = true;
                notifyDataSetChanged();

                (new UserBookStatusData(new UserBookStatusData.UserBookStatusInsertUpdateListener() {
                    public void onUserBookStatusChange(long numOfRows) {
                        Context context = ABNApplication.getContext();
                        if (ABNApplication.isAppForeground()) {
                            context.startService(ABDownloadService.getMainIntent(context, false, -1, libraryModel));
                        }
                    }
                })).insertOrUpdateBookStatus(user.id, libraryModel.id, libraryModel.book_id, "n", "y", "n");
            }
        })).isBookDownloading(user.id, libraryModel);
    }

    /**
     * Events are matched to a book in the full list, not the filtered one; an event for an unknown
     * book changes nothing.
     */
    public void onMessageEvent(ABDownloadService.DownloadResult event) {
        downloadLibraryModel = getLibraryModel(event.getLibraryId(), event.getLibraryBookId());
        if (downloadLibraryModel != null) {
            downloadProgress = event.getProgress();
            File downloadFile = BookUtil.getDownloadFile(downloadLibraryModel.book.ean);
            // A download counts as complete when the folder's file count equals the chapter count.
            // With 10 chapters, 10 files marks the book downloaded, while 9 keeps it downloading
            // and its percentage shown.
            boolean complete = (downloadFile.exists() &&
                    (downloadFile.listFiles().length == downloadLibraryModel.chapters.size()));
            downloadLibraryModel.isBookDownloaded = complete;
            downloadLibraryModel.isDownloading = !complete;
            notifyDataSetChanged();
        }
    }

    /**
     * show receives the row's current hidden flag. On success library becomes 1 if the book was
     * hidden and 2 otherwise; on failure the response data is shown in a dialog.
     */
    private void showHide(final boolean show, final LibraryModel libraryModel) {
        if (showHideBookParser == null) {
            showHideBookParser = new ShowHideBookParser();
        }
        showHideBookParser.showHideBook(baseFragment, user, libraryModel.id, show,
                new ShowHideBookParser.ResponseListener() {
                    @Override
                    public void onResponse(boolean success, Object data) {
                        if (success) {
                            libraryModel.library = show ? 1 : 2;
                            notifyDataSetChanged();
                        } else {
                            DialogUtil.showOkDialog(context, R.string.billing_history, data.toString());
                        }
                    }
                });
    }

    /**
     * A linear search over the full list that returns the first model whose rental id and book id
     * both match, or null.
     */
    private LibraryModel getLibraryModel(String libraryId, String libraryBookId) {
        if (lstMyBookModels != null) {
            for (LibraryModel libraryModel : lstMyBookModels) {
                if (libraryModel.id.equals(libraryId) && libraryModel.book_id.equals(libraryBookId)) {
                    return libraryModel;
                }
            }
        }
        return null;
    }

    /**
     * Adds up file lengths in bytes, recursing into subfolders; a missing folder gives 0.
     */
    private static long dirSize(File dir) {
        long result = 0;
        if (dir.exists()) {
            File[] fileList = dir.listFiles();
            for (int i = 0; i < fileList.length; i++) {
                // Recursive call if it's a directory
                if (fileList[i].isDirectory()) {
                    result += dirSize(fileList[i]);
                } else {
                    // Sum the file size in bytes
                    result += fileList[i].length();
                }
            }
            return result; // return the file size in bytes
        }
        return 0;
    }
}
