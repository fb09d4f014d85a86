/*
 * Backs a list of the user's library books: it keeps a source list, and a shown list built from it
 * by a sort, a day range or a text search. Each book is bound to a row with play, detail and
 * hide/archive or extend buttons. setList and filterDownloadedBooks replace the source and call
 * filterResults, which rebuilds the shown list; the Filter from getFilter writes the shown list
 * directly. Row buttons open dialogs whose choices chain asynchronous steps (local status writes,
 * server requests, download service starts), each run from the previous step's callback. Download
 * results come in through onMessageEvent, which checks the files on disk again.
 */
package com.lorderel.app.adapter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorderel.app.ABDownloadService;
import com.lorderel.app.ABNApplication;
import com.lorderel.app.BaseFragment;
import com.lorderel.app.Config;
import com.lorderel.app.LibraryFilterFragment;
import com.lorderel.app.R;
import com.lorderel.app.dialog.BookDetailDialog;
import com.lorderel.app.dialog.OKCancelDialog;
import com.lorderel.app.localdata.ManageUserBookData;
import com.lorderel.app.localdata.UserBookStatusData;
import com.lorderel.app.model.LibraryModel;
import com.lorderel.app.model.RentalBook;
import com.lorderel.app.model.User;
import com.lorderel.app.server.HTTPRequest;
import com.lorderel.app.server.NameValue;
import com.lorderel.app.server.URLConnector;
import com.lorderel.app.server.parser.BaseParser;
import com.lorderel.app.server.parser.NewExtensionParser;
import com.lorderel.app.server.parser.ShowHideBookParser;
import com.lorderel.app.util.BookUtil;
import com.lorderel.app.util.Constants;
import com.lorderel.app.util.DialogUtil;
import com.lorderel.app.util.FileUtility;
import com.lorderel.app.util.UnivImgCfg;
import com.lorderel.app.util.ViewUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Adapter whose rows are drawn from lstMyBookModels, while lstOriginal is the unfiltered source
 * that every sort and search starts from.
 */
public class MyLibraryAdapter extends BaseAdapter implements Filterable{


    /**
     * Shared image loader singleton, used to load each row's cover from the book's ean.
     */
    public ImageLoader imageLoader;
    private BaseFragment baseFragment;
    /**
     * The list the rows show; getCount treats null as zero rows, and a text search whose
     * constraint is null leaves it null.
     */
    private List<LibraryModel> lstMyBookModels;
    private User user;
    private FilterListener filterListener;
    /**
     * Source list set by setList, narrowed by filterDownloadedBooks and shrunk by removeLibrary;
     * sorts and searches read it but do not reorder it.
     */
    private List<LibraryModel> lstOriginal;

    /**
     * Last sort applied by filterResults; an empty source keeps the earlier value, and null is
     * replaced by Date_Added before use.
     */
    private LibraryFilterFragment.LibSortBy libSortBy;
    /**
     * Top padding of the first row only; the starting 10 is replaced in the constructor by the
     * padding_mid dimension, converted to whole pixels.
     */
    private int topMargin = 10;


    /**
     * Keeps the fragment for its context, resources and navigation, the user for ids and auth
     * token, and the listener that receives search and empty-list results.
     */
    public MyLibraryAdapter(BaseFragment baseFragment, User user, FilterListener filterListener){

        this.baseFragment = baseFragment;
        this.user = user;
        this.filterListener = filterListener;

        imageLoader = ImageLoader.getInstance();
        topMargin = (int) baseFragment.getResources().getDimension(R.dimen.padding_mid);
    }

    /**
     * The given list is stored by reference, not copied, then reshown with the current sort; a
     * null or empty list takes the empty path of filterResults.
     */
    public void setList(List<LibraryModel> lstMyBookModels) {

        this.lstOriginal = lstMyBookModels;
        filterResults(libSortBy);
    }

    /**
     * Keeps only books whose isBookDownloaded flag is set, and makes that subset the new source,
     * so books left out return only through a later setList.
     */
    public void filterDownloadedBooks(){

        List<LibraryModel> lst = new ArrayList<>();

        if(lstOriginal != null)
            for(LibraryModel model : lstOriginal){
                if(model.isBookDownloaded)
                    lst.add(model);
            }

        // From here sorts and searches see only the downloaded books.
        lstOriginal = lst;

        // The shown list is emptied here too, to keep old rows from staying visible.
        if(lst.isEmpty() && lstMyBookModels != null) {
            lstMyBookModels.clear();
        }

        // Reapplies the current sort to the narrowed source.
        filterResults(libSortBy);
    }

    @Override
    public int getCount() {
        return lstMyBookModels == null? 0 : lstMyBookModels.size();
    }

    @Override
    public Object getItem(int i) {
        // Index into the shown list; an index past its end throws, so callers stay below getCount.
        return lstMyBookModels.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Looks the item up again by equality, so the id equals the position unless an equal model
        // sits earlier in the list, in which case the earlier index is returned.
        return lstMyBookModels.indexOf(getItem(i));
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        LayoutInflater vi = (LayoutInflater) baseFragment.getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

        ViewHolder viewHolder;

        if (view == null) {
            view = vi.inflate(R.layout.row_my_library, null);
            viewHolder = new ViewHolder(view);
            view.setTag(viewHolder);
        } else
            viewHolder = (ViewHolder) view.getTag();

        // Only position 0 gets the top padding; other rows get 0 so that a recycled first row does
        // not keep its extra space.
        int marginTop = i == 0 ? topMargin : 0;
        viewHolder.rowMyLibraryLl.setPadding(viewHolder.rowMyLibraryLl.getPaddingLeft(), marginTop,
                viewHolder.rowMyLibraryLl.getPaddingRight(), viewHolder.rowMyLibraryLl.getPaddingBottom());

        final LibraryModel bookModel = lstMyBookModels.get(i);
        viewHolder.titleTv.setText(bookModel.book.title);
        final RentalBook book = bookModel.book;

        // The downloaded label follows isBookDownloaded, and the progress bar follows
        // isDownloading.
        viewHolder.downloadStatusTv.setVisibility(bookModel.isBookDownloaded ? View.VISIBLE : View.GONE);

        if(bookModel.isDownloading){

            // Progress is counted in chapters: with 12 chapters and 5 downloaded, the bar shows 5
            // of 12.
            viewHolder.downloadPb.setMax(bookModel.getChaptersCount());
            viewHolder.downloadPb.setProgress(bookModel.getDownloadedChaptersCount());
            viewHolder.downloadPb.setVisibility(View.VISIBLE);
        } else
            viewHolder.downloadPb.setVisibility(View.GONE);

        // A saved bookmark turns the button into a gray Resume, otherwise it is a red Play; both
        // open the player.
        viewHolder.playResumeBtn.setText(bookModel.isBookmarkExists() ? R.string.Resume : R.string.Play);
        viewHolder.playResumeBtn.setBackgroundResource(bookModel.isBookmarkExists() ? R.drawable.selector_gray_button : R.drawable.selector_red_button);

        viewHolder.playResumeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Bundle bundle = new Bundle();
                // Unlike the row click, this adds PlaybackResume set to true, so the player is
                // asked to resume.
                bundle.putSerializable("LibraryModel", bookModel);
                bundle.putBoolean("PlaybackResume", true);
                baseFragment.showFragment("PlayerFragment", bundle);
            }
        });

        // When Config.isLenderApp() is true the second button shows the expiry and extends the
        // rental; otherwise it opens the hide/archive or hide/download menu.
        if(Config.isLenderApp()){

            // The extend button appears only once the book's download has started, and its
            // listener is cleared when hidden, so a recycled row does not keep an old book's
            // action.
            if(bookModel.isDownloadStarted()) {
                viewHolder.hideArchiveBtn.setVisibility(View.VISIBLE);
                viewHolder.hideArchiveBtn.setText("EXP: "+bookModel.getExpiryDate(true)+" / Extend");
                viewHolder.hideArchiveBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showExtendCancelDialog(bookModel);
                    }
                });
            } else {
                viewHolder.hideArchiveBtn.setVisibility(View.GONE);
                viewHolder.hideArchiveBtn.setOnClickListener(null);
            }

        } else {

            // Archivable books get the three-choice archive menu; the others get the two-choice
            // download menu.
            if(bookModel.isArchivable()){

                viewHolder.hideArchiveBtn.setText(R.string.Hide_Archive);
                viewHolder.hideArchiveBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        showHideArchiveDialog(bookModel);
                    }
                });

            } else {

                viewHolder.hideArchiveBtn.setText(R.string.Hide_Download);
                viewHolder.hideArchiveBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        showHideDownloadDialog(bookModel);
                    }
                });
            }
        }

        viewHolder.bookDetailBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The dialog is shown before setDetails is called with the book.
                BookDetailDialog bookDetailDialog = new BookDetailDialog(baseFragment.getContext());
                bookDetailDialog.show();
                bookDetailDialog.setDetails(book);
            }
        });

        // The cover URL comes from the book's ean, with the loader's full-image display options.
        imageLoader.displayImage(HTTPRequest.getJacketUrl(bookModel.book.ean), viewHolder.thumbnailIv, UnivImgCfg.getFullImgDp());
        // rating_average is parsed to a float to pick the rating image, though ViewHolder hides
        // this view when the row is created.
        viewHolder.ratingIv.setImageResource(Config.getRatingImage(ViewUtil.parseFloat(bookModel.book.rating_average)));

        // One listener for both the row and the cover; it opens the player without the resume
        // flag.
        View.OnClickListener viewListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Bundle bundle = new Bundle();
                bundle.putSerializable("LibraryModel", bookModel);
                baseFragment.showFragment("PlayerFragment", bundle);
            }
        };

        viewHolder.rowMyLibraryLl.setOnClickListener(viewListener);
        viewHolder.thumbnailIv.setOnClickListener(viewListener);

        return view;
    }

    @Override
    public Filter getFilter() {

        return new Filter() {

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {

                FilterResults results = new FilterResults();
                ArrayList<LibraryModel> filteredResults = new ArrayList<>();

                // A null constraint leaves results.values null, so publishResults sets the shown
                // list to null and the list shows zero rows.
                if (constraint != null) {

                    if (lstOriginal != null && lstOriginal.size() > 0) {

                        for (final LibraryModel model : lstOriginal) {

                            // Case-insensitive substring match on author, title or narrator:
                            // "king" matches an author "Stephen King" and a title "The King's
                            // Road". An empty constraint matches every book.
                            if (model.book.author.toLowerCase().contains(constraint.toString().toLowerCase())
                                    || model.book.title.toLowerCase().contains(constraint.toString().toLowerCase())
                                    || model.book.narrator.toLowerCase().contains(constraint.toString().toLowerCase()))
                                filteredResults.add(model);
                        }
                    }

                    results.values = filteredResults;
                }

                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {

                // Replaces the shown list with the search result and passes that same list to the
                // listener.
                lstMyBookModels = (ArrayList<LibraryModel>) results.values;
                notifyDataSetChanged();

                if (filterListener != null)
                    filterListener.onResult(lstMyBookModels);
            }
        };
    }

    /**
     * Finds the finished or updated book in the shown list by library id and book id; a book not
     * shown at that moment is ignored.
     */
    public void onMessageEvent(ABDownloadService.DownloadResult result){

        LibraryModel model = getLibraryModel(result.getLibraryId(), result.getLibraryBookId());
        if(model != null){
            File file = BookUtil.getDownloadFile(model.book.ean);
            // The book counts as downloaded when its folder holds exactly one file per chapter: 12
            // chapters and 12 files means downloaded, 11 files means still downloading. A missing
            // folder stops the check before listFiles is called.
            model.isBookDownloaded = file.exists() && file.listFiles().length == model.chapters.size();
            model.isDownloading = !model.isBookDownloaded;
            notifyDataSetChanged();
        }
    }

    /**
     * Linear search needing both ids to match; the first match is returned, and null when the
     * shown list is null or holds no match.
     */
    private LibraryModel getLibraryModel(String library_id, String library_book_id){

        if(lstMyBookModels != null)
            for(LibraryModel model : lstMyBookModels){

                if(model.id.equals(library_id) && model.book_id.equals(library_book_id))
                    return model;
            }

        return null;
    }

    /**
     * Receives the shown list after a text search, or the source list when filterResults finds it
     * null or empty.
     */
    public interface FilterListener {

        void onResult(List<LibraryModel> results);
    }

    /**
     * Created on first use by showHide and then reused for every later hide request.
     */
    private ShowHideBookParser showHideBookParser = null;

    /**
     * Carries a yes or no result through the chained dialog, database and server callbacks.
     */
    public interface ResponseListener {

        void onResponse(boolean isOk);
    }

    /**
     * Both the shown list and lstOriginal lose the book, so a later filterResults leaves it out.
     */
    private void removeLibrary(LibraryModel model){

        // Removal goes by equals, the first equal element from each list.
        lstMyBookModels.remove(model);
        lstOriginal.remove(model);
        notifyDataSetChanged();
    }

    /**
     * Menu for archivable books, with one option per index of Constants.hideArchiveArr. Index 0
     * hides the book, 1 archives it, and 2 archives and then hides it.
     */
    private void showHideArchiveDialog(final LibraryModel libraryModel){

        final AlertDialog.Builder builder = new AlertDialog.Builder(baseFragment.getContext());
        builder.setTitle(R.string.Hide_Archive);
        builder.setItems(Constants.hideArchiveArr, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                switch (which){

                    case 0:
                        // The model's current hidden flag is passed as doHide; on success the row
                        // is removed from both lists.
                        showHide(libraryModel.isHidden(), libraryModel, new ResponseListener() {
                            @Override
                            public void onResponse(boolean isOk) {

                                if(isOk){
                                    removeLibrary(libraryModel);
                                }
                            }
                        });
                        break;

                    case 1:

                        // Archiving needs confirmation first; cancelling reports false and nothing
                        // else happens.
                        showConfirmationDialog(true, new ResponseListener() {
                            @Override
                            public void onResponse(boolean isOk) {

                                if(isOk) {

                                    Context context = ABNApplication.getContext();

                                    // Stopping a running download needs a service start, which is
                                    // sent only while the app is in the foreground.
                                    if (ABNApplication.isAppForeground())
                                        context.startService(ABDownloadService.getStopDownloadIntent(context, libraryModel));

                                    archiveBook(libraryModel, new ResponseListener() {
                                        @Override
                                        public void onResponse(boolean isOk) {

                                            if (isOk) {

                                                // The files are kept as removed, so the row stays
                                                // but loses its downloaded and progress marks.
                                                libraryModel.isBookDownloaded = false;
                                                libraryModel.isDownloading = false;
                                                notifyDataSetChanged();
                                            }
                                        }
                                    });
                                }
                            }
                        });
                        break;

                    case 2:

                        showConfirmationDialog(true, new ResponseListener() {
                            @Override
                            public void onResponse(boolean isOk) {

                                if(isOk){

                                    Context context = ABNApplication.getContext();
                                    if (ABNApplication.isAppForeground())
                                        context.startService(ABDownloadService.getStopDownloadIntent(context, libraryModel));

                                    // Hiding starts only after the archive reports success, so a
                                    // refused archive leaves the book visible and not hidden.
                                    archiveBook(libraryModel, new ResponseListener() {
                                        @Override
                                        public void onResponse(boolean isOk) {

                                            if (isOk) {
                                                libraryModel.isBookDownloaded = false;
                                                libraryModel.isDownloading = false;
                                                showHide(libraryModel.isHidden(), libraryModel, new ResponseListener() {
                                                    @Override
                                                    public void onResponse(boolean isOk) {

                                                        if (isOk) {
                                                            removeLibrary(libraryModel);
                                                        }
                                                    }
                                                });

                                            }
                                        }
                                    });
                                }
                            }
                        });
                        break;

                }

                // The menu closes right after a choice, while its hide or archive steps keep
                // running through their callbacks.
                dialog.dismiss();
            }
        });

        builder.create().show();
    }

    /**
     * Menu for books that are not archivable: index 0 hides the book as in the archive menu, and 1
     * downloads it after a confirmation.
     */
    private void showHideDownloadDialog(final LibraryModel libraryModel){

        final AlertDialog.Builder builder = new AlertDialog.Builder(baseFragment.getContext());
        builder.setTitle(R.string.Hide_Download);
        builder.setItems(Constants.hideDownloadArr, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                switch (which){

                    case 0:
                        showHide(libraryModel.isHidden(), libraryModel, new ResponseListener() {
                            @Override
                            public void onResponse(boolean isOk) {

                                if(isOk){
                                    removeLibrary(libraryModel);
                                }
                            }
                        });
                        break;

                    case 1:

                        showConfirmationDialog(false, new ResponseListener() {
                            @Override
                            public void onResponse(boolean isOk) {

                                if(isOk) {

                                    // The book status is written locally first, and the download
                                    // starts from that write's callback.
                                    new UserBookStatusData(new UserBookStatusData.UserBookStatusInsertUpdateListener() {
                                        @Override
                                        public void onUserBookStatusChange(long insertedID) {

                                            startBookDownloading(libraryModel);
                                            notifyDataSetChanged();
                                        }
                                    }).insertOrUpdateBookStatus(user.id, libraryModel.id, libraryModel.book_id, "n", "y", "n");
                                }
                            }
                        });

                        break;
                }

                dialog.dismiss();
            }
        });

        builder.create().show();
    }

    /**
     * The message is formatted with the book's extension value and, on OK, calls extendLend;
     * cancelling does nothing.
     */
    private void showExtendCancelDialog(final LibraryModel libraryModel){


        String message = String.format(baseFragment.getString(R.string.Do_you_want_to_extend_), libraryModel.book.extension);

        new OKCancelDialog(baseFragment.getContext(), new OKCancelDialog.OKListener() {
            @Override
            public void onOKClick() {
                extendLend(libraryModel);
            }
        }).show(R.string.Extend_Audiobook, message, R.string.Extend);
    }

    /**
     * Asks the server for a rental extension, posting the auth token, the device's ANDROID_ID and
     * the rental id; a null token or id is sent as an empty string.
     */
    private void extendLend(final LibraryModel libraryModel){

        String url = "https://www.books-app.example/index.php?" + URLConnector.toGetURLString(HTTPRequest.getBaseQueryParams(HTTPRequest.RequestCode.REQ_CODE_NEW_EXTENSION));
        List<NameValue> lstNV = new ArrayList<>();

        String android_id = Settings.Secure.getString(baseFragment.getActivity().getContentResolver(),
                Settings.Secure.ANDROID_ID);

        lstNV.add(new NameValue("auth_token", user.authToken != null ? user.authToken : ""));
        lstNV.add(new NameValue("device_id", android_id));
        lstNV.add(new NameValue("rental_id", libraryModel.id != null ? libraryModel.id : ""));

        URLConnector urlConnector = new URLConnector(baseFragment, DialogUtil.createProgressDialog(baseFragment.getContext(), 0));
        urlConnector.executeAsync(HTTPRequest.RequestCode.REQ_CODE_NEW_EXTENSION, url, "post", false, lstNV, new URLConnector.URLListener() {
            @Override
            public void onResponse(HTTPRequest.RequestCode requestCode, String xml) {

                // A response that arrives after the fragment is no longer visible is dropped, so
                // no dialog or refresh runs against a closed screen.
                if(!baseFragment.isVisible()) return;

                NewExtensionParser parser = new NewExtensionParser();

                // On success the new expiry date replaces expires and the row shows it; on failure
                // an error dialog is shown only when the parser has an error text.
                if(parser.parse(xml)){

                    libraryModel.expires = parser.getNewExpiryDate();
                    notifyDataSetChanged();

                } else if(parser.getError().length() > 0){
                    DialogUtil.showOkDialog(baseFragment.getContext(), R.string.expiration_date, parser.getError());
                }
            }

            @Override
            public void onCancel(boolean isNetWork) {

            }
        });
    }

    /**
     * Shows a borderless confirmation dialog whose title and message depend on isArchive. Both
     * buttons close the dialog before calling the listener, OK with true and Cancel with false.
     */
    private void showConfirmationDialog(boolean isArchive, final ResponseListener responseListener){

        final Dialog dialog = new Dialog(baseFragment.getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The transparent window background lets the layout's own shape show without the default
        // dialog frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.setContentView(R.layout.ok_cancel_dialog);

        TextView titleTv = (TextView) dialog.findViewById(R.id.title_tv);
        TextView messageTv = (TextView) dialog.findViewById(R.id.message_tv);

        final Button okBtn = (Button) dialog.findViewById(R.id.ok_btn);
        Button cancelBtn = (Button) dialog.findViewById(R.id.cancel_btn);

        okBtn.setTag(dialog);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                dialog.dismiss();
                responseListener.onResponse(false);
            }
        });

        titleTv.setText(isArchive ? R.string.archive_audiobooks : R.string.download_audiobook);
        messageTv.setText(isArchive ? R.string.archived_audiobook_desc : R.string.download_audiobook_desc);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                dialog.dismiss();
                responseListener.onResponse(true);
            }
        });

        dialog.show();
    }

    /**
     * Sends the hide request through the shared parser. On success the model's hidden state is set
     * and true is reported; on failure the server's message is shown and false is reported.
     */
    private void showHide(boolean doHide, final LibraryModel model, final ResponseListener responseListener){

        if(showHideBookParser == null)
            showHideBookParser = new ShowHideBookParser();

        showHideBookParser.showHideBook(baseFragment, user, model.id, doHide, new ShowHideBookParser.ResponseListener() {
            @Override
            public void onResponse(boolean isSuccessful, Object result) {

                if(isSuccessful) {

                    model.setHidden();
                    responseListener.onResponse(true);

                } else {
                    DialogUtil.showOkDialog(baseFragment.getContext(), R.string.billing_history, result.toString());
                    responseListener.onResponse(false);
                }
            }
        });
    }

    /**
     * Archives a book in three steps, each run from the callback of the one before: write the
     * local status with the last flag "y", send the archive request, then mark every chapter as
     * not saved. The listener gets true only after the chapters are written.
     */
    public void archiveBook(final LibraryModel libraryModel, final ResponseListener responseListener){

        new UserBookStatusData(new UserBookStatusData.UserBookStatusInsertUpdateListener() {
            @Override
            public void onUserBookStatusChange(long insertedID) {

                    Context context = baseFragment.getContext();

                    String android_id = Settings.Secure.getString(context.getContentResolver(),
                            Settings.Secure.ANDROID_ID);

                    // The archive query gets the device's ANDROID_ID and the auth token added to
                    // it; a null token becomes an empty string.
                    List<NameValue> lstNV = HTTPRequest.getArchiveQueryParams(libraryModel.id);
                    lstNV.add(new NameValue("device_id", android_id));
                    lstNV.add(new NameValue("auth_token", user.authToken != null ? user.authToken : ""));

                    URLConnector urlConnector = new URLConnector(baseFragment, DialogUtil.createProgressDialog(context, 0));
                    urlConnector.executeAsync(HTTPRequest.RequestCode.REQ_CODE_ARCHIVE, "https://www.books-app.example/index.php", "get", false, lstNV,
                            new URLConnector.URLListener() {
                                @Override
                                public void onResponse(HTTPRequest.RequestCode requestCode, String xml) {

                                    // A refusal from the server is shown and reported as false,
                                    // and the files stay. Otherwise, offline too, the book folder
                                    // is deleted and every chapter's saved flag is set to "n". The
                                    // model flags are cleared and true is reported only after that
                                    // database write.
                                    BaseParser parser = new BaseParser();
                                    if (!parser.parse(xml) && !parser.getErrors().contains(URLConnector.OFFLINE_MSG)) {
                                        DialogUtil.showOkDialog(context, R.string.archive_audiobooks, TextUtils.join(" ", parser.getErrors()));
                                        responseListener.onResponse(false);
                                        return;
                                    }
                                    FileUtility.deleteRecursive(BookUtil.getDownloadFile(libraryModel.book.ean));

                                    new ManageUserBookData(new ManageUserBookData.ChapterInsertedOrUpdateListener() {
                                        @Override
                                        public void onChapterInsertedOrUpdated(Map<String, Long> map) {

                                            libraryModel.isBookDownloaded = false;
                                            libraryModel.isDownloading = false;
                                            responseListener.onResponse(true);
                                        }
                                    }).insertOrUpdateSavedChapter(user.id, libraryModel.id, libraryModel.book_id, ManageUserBookData.toChapterArray(libraryModel.chapters), "n");
                                }

                                @Override
                                public void onCancel(boolean isNetWork) {

                                }
                            });
            }
        }).insertOrUpdateBookStatus(user.id, libraryModel.id, libraryModel.book_id, "n", "n", "y");
    }

    /**
     * Starts a download only for a model with a chapter list, after the local check says it should
     * start. The row is marked downloading before the status write and the service start.
     */
    private void startBookDownloading(final LibraryModel libraryModel){

        if(libraryModel == null || libraryModel.chapters == null) return;

        new UserBookStatusData(new UserBookStatusData.UserBookDownloadingListener() {
            @Override
            public void onUserBookDownloading(Map<LibraryModel, Boolean> map) {

                // Start the download only when the status check reports true for this book
                boolean shouldStart = map.get(libraryModel);
                if(!shouldStart) return;

                // The progress bar appears at once, even before the service has started.
                libraryModel.isDownloading = true;
                notifyDataSetChanged();

                // The status is written as downloading, and the download service is started from
                // that write's callback, only while the app is in the foreground.
                new UserBookStatusData(new UserBookStatusData.UserBookStatusInsertUpdateListener() {
                    @Override
                    public void onUserBookStatusChange(long insertedID) {

                        Context context = ABNApplication.getContext();
                        if (ABNApplication.isAppForeground())
                            context.startService(ABDownloadService.getMainIntent(context, false, -1, libraryModel));
                    }
                }).insertOrUpdateBookStatus(user.id, libraryModel.id, libraryModel.book_id, "n", "y", "n");
            }
        }).isBookDownloading(user.id, libraryModel);
    }

    /**
     * Holds the row's views, found once when the row is inflated, so getView does not look them up
     * again for each bind.
     */
    private class ViewHolder{

        ImageView thumbnailIv;
        ImageView ratingIv;
        TextView titleTv;
        TextView downloadStatusTv;
        ProgressBar downloadPb;
        Button playResumeBtn;
        Button hideArchiveBtn;
        Button bookDetailBtn;
        LinearLayout rowMyLibraryLl;

        public ViewHolder(View view) {

            rowMyLibraryLl = (LinearLayout) view.findViewById(R.id.row_my_library_ll);
            thumbnailIv = (ImageView) view.findViewById(R.id.thumb_library_iv);
            ratingIv = (ImageView) view.findViewById(R.id.rating_library_iv);
            // The rating image is hidden once here, and getView never makes it visible again.
            ratingIv.setVisibility(View.GONE);
            titleTv = (TextView) view.findViewById(R.id.title_mylib_tv);
            downloadStatusTv = (TextView) view.findViewById(R.id.download_status_tv);
            downloadPb = (ProgressBar) view.findViewById(R.id.download_pb);
            playResumeBtn = (Button) view.findViewById(R.id.play_resume_btn);
            hideArchiveBtn = (Button) view.findViewById(R.id.hide_archive_btn);
            bookDetailBtn = (Button) view.findViewById(R.id.book_detail_btn);
        }
    }

    public LibraryFilterFragment.LibSortBy getLibSortBy() {
        return libSortBy;
    }

    /**
     * Rebuilds the shown list from lstOriginal by the given sort and refreshes the view. Only the
     * empty path calls filterListener.
     */
    public void filterResults(LibraryFilterFragment.LibSortBy value){

        // An empty or null source empties the shown list and returns before libSortBy is stored,
        // so the previous sort choice stays in effect. The listener receives that empty or null list.
        if(lstOriginal == null || lstOriginal.size() == 0){

            lstMyBookModels = new ArrayList<>();
            notifyDataSetChanged();
            if (filterListener != null)
                filterListener.onResult(lstOriginal);

            return;
        }

        libSortBy = value;

        // A null sort falls back to Date_Added, and that value is stored as libSortBy.
        if(libSortBy == null)
            libSortBy = LibraryFilterFragment.LibSortBy.Date_Added;

        // Sorts without a day cut-off pass Integer.MAX_VALUE, which every int days value meets, so
        // only the Past_ cases drop books.
        switch (libSortBy) {

            case Date_Added:

                // The shown list is a copy of lstOriginal.
                lstMyBookModels = new ArrayList<>(lstOriginal);
                notifyDataSetChanged();

                break;

            case Recently_Played:
                // Latest bookmark first; books with equal timestamps keep their source order, as
                // Collections.sort is stable.
                applyFilter(new BookmarkTimeComparator(), Integer.MAX_VALUE);
                break;

            case Past_30_Days:
                // Keeps books with days up to 30, ordered from smallest days up: days 5, 31 and 45
                // leave only 5, and with 60 they give 5, 31, 45.
                applyFilter(new DaysComparator(), 30);
                break;

            case Past_60_Days:
                applyFilter(new DaysComparator(), 60);
                break;

            case Past_90_Days:
                applyFilter(new DaysComparator(), 90);
                break;

            case Title:
                applyFilter(new TitleComparator(), Integer.MAX_VALUE);
                break;

            case Author:
                applyFilter(new AuthorComparator(), Integer.MAX_VALUE);
                break;

            // Any other enum value leaves the shown list unchanged.
            default:
                break;
        }
    }

    /**
     * Copies the books whose days value is at most DAYS into a new shown list, sorts it with the
     * comparator, and refreshes the view; lstOriginal keeps its order.
     */
    private void applyFilter(Comparator<LibraryModel> sorter, int DAYS){

        lstMyBookModels = new ArrayList<>();
        for(LibraryModel model : lstOriginal){
            if(model.days <= DAYS){
                lstMyBookModels.add(model);
            }
        }

        Collections.sort(lstMyBookModels, sorter);
        notifyDataSetChanged();
    }

    /******************************************************
     * DaysComparator
     ******************************************************
     */
    private static class DaysComparator implements Comparator<LibraryModel> {
        /**
         * Ascending by days; a null on either side compares as equal.
         */
        @Override
        public int compare(LibraryModel item1, LibraryModel item2) {
            if(item1 != null && item2 != null){
                if(item1.days < item2.days) {
                    return -1;
                }
                else if(item1.days > item2.days) {
                    return 1;
                }
                else {
                    return 0;
                }
            }
            else {
                return 0;
            }
        }
    }

    /******************************************************
     * TitleComparator
     ******************************************************
     */
    private static class TitleComparator implements Comparator<LibraryModel> {
        /**
         * Case-insensitive title order by lower-cased compareTo, which compares UTF-16 code
         * values; a null model, book or title on either side compares as equal.
         */
        @Override
        public int compare(LibraryModel item1, LibraryModel item2) {
            String strItem1;
            String strItem2;

            if(item1 != null && item1.book != null &&
                    item1.book.title != null &&
                    item2 != null &&
                    item2.book != null &&
                    item2.book.title != null){

                strItem1 = item1.book.title.toLowerCase();
                strItem2 = item2.book.title.toLowerCase();

                return strItem1.compareTo(strItem2);
            }
            else {
                return 0;
            }
        }
    }

    /******************************************************
     * AuthorComparator
     ******************************************************
     */
    private static class AuthorComparator implements Comparator<LibraryModel> {
        /**
         * The same case-insensitive order as TitleComparator, applied to the author.
         */
        @Override
        public int compare(LibraryModel item1, LibraryModel item2) {
            String strItem1;
            String strItem2;

            if(item1 != null && item1.book != null &&
                    item1.book.author != null &&
                    item2 != null &&
                    item2.book != null &&
                    item2.book.author != null){

                strItem1 = item1.book.author.toLowerCase();
                strItem2 = item2.book.author.toLowerCase();

                return strItem1.compareTo(strItem2);
            }
            else {
                return 0;
            }
        }
    }

    /******************************************************
     * BookmarkTimeComparator
     ******************************************************
     */
    private static class BookmarkTimeComparator implements Comparator<LibraryModel> {
        /**
         * Descending by latest bookmark time: timestamps 100 and 200 put the 200 book first. A
         * null model on either side compares as equal.
         */
        @Override
        public int compare(LibraryModel item1, LibraryModel item2) {

            if(item1 != null && item2 != null){
                if(item1.getLatestBookmarkTimestamp() < item2.getLatestBookmarkTimestamp()) {
                    return 1;
                }
                else if(item1.getLatestBookmarkTimestamp() > item2.getLatestBookmarkTimestamp()) {
                    return -1;
                }
                else {
                    return 0;
                }
            }
            else {
                return 0;
            }
        }
    }

}
