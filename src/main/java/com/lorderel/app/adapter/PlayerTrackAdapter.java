/*
 * Binds the chapters of one rented book to a track list, highlighting the playing row and showing
 * each chapter's download state. That state lives in chapterDownloaded, keyed by chapter name, and
 * is filled from two sources. retrieveDownloadStatus merges stored status from ManageUserBookData,
 * and onMessageEvent records results pushed from ABDownloadService; the event results win because
 * the merge never overwrites an entry. startTrackDownloading flags a chapter and writes its status
 * through UserBookStatusData, and only then starts the service. Tapping a row queries
 * ManageUserBookData again and gives the PlayClickListener either a redownload-or-play choice or a
 * download-or-stream choice.
 */
package com.lorderel.app.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorderel.app.ABDownloadService;
import com.lorderel.app.ABNApplication;
import com.lorderel.app.BaseFragment;
import com.lorderel.app.PlayerFragment;
import com.lorderel.app.R;
import com.lorderel.app.localdata.ManageUserBookData;
import com.lorderel.app.localdata.UserBookStatusData;
import com.lorderel.app.model.ChapterModel;
import com.lorderel.app.model.LibraryModel;
import com.lorderel.app.model.User;
import com.lorderel.app.server.URLConnector;
import com.lorderel.app.util.BookUtil;
import com.lorderel.app.util.DialogUtil;
import com.lorderel.app.util.ViewUtil;
import com.lorderel.app.widget.DonutProgress;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PlayerTrackAdapter extends BaseAdapter {

    private Context context;
    private List<ChapterModel> lstChapters;
    /**
     * One progress value is shared by every row, and only rows flagged isDownloading display it. A
     * playingIndex of -1 means no row is highlighted.
     */
    private int progress = 0, playingIndex = -1;
    /**
     * A missing key means the status is not yet known; canPlayBookLocally treats missing and false
     * alike as not playable.
     */
    private Map<String, Boolean> chapterDownloaded = new HashMap<>();
    private PlayClickListener playClickListener;
    private String bookId, rentalId, ean;
    private User user;
    private URLConnector httpConnector;
    private LibraryModel libraryModel;
    private int blackColor,  redColor;

    public PlayerTrackAdapter(Context context, BaseFragment baseFragment, PlayClickListener playClickListener, LibraryModel _libraryModel) {
        this.context = context;
        this.playClickListener = playClickListener;
        libraryModel = _libraryModel;
        // libraryModel must be non-null because its fields are read here. A missing book leaves
        // ean empty, and that empty value then goes into the download file paths.
        rentalId = libraryModel.id;
        bookId = libraryModel.book_id;
        ean = libraryModel.book != null ? libraryModel.book.ean : "";
        user = new User(context);
        httpConnector = new URLConnector(baseFragment,DialogUtil.createProgressDialog(context, 0));
        blackColor = context.getResources().getColor(R.color.black);
        redColor = context.getResources().getColor(R.color.colorPrimary);
    }

    public void setList(List<ChapterModel> lstChapters) {
        this.lstChapters = lstChapters;
        notifyDataSetChanged();
    }

    /**
     * Any negative index clears the highlight, since getView marks a row only when playingIndex >=
     * 0.
     */
    public void setPlayingIndex(int playingIndex) {
        this.playingIndex = playingIndex;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return lstChapters == null ? 0 : lstChapters.size();
    }

    @Override
    public Object getItem(int i) {
        return lstChapters.get(i);
    }

    @Override
    public long getItemId(int i) {
        return lstChapters.indexOf(getItem(i));
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.row_player_track, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final ChapterModel chapterModel = lstChapters.get(position);
        boolean isPlaying = playingIndex >= 0 && playingIndex == position;

        holder.trackTv.setText("Track " + String.valueOf(position + 1));
        holder.iconIv.setVisibility(View.VISIBLE);
        holder.progressDp.setVisibility(View.GONE);

        // The downloaded state is applied first and the downloading state after it. So a chapter
        // that is marked downloaded and is being downloaded again shows the progress ring and
        // "downloading" instead of the play icon.
        if (canPlayBookLocally(position)) {
            holder.downloadingTv.setText(R.string.Download_Complete);
            holder.iconIv.setImageResource(R.drawable.red_play_icon);
        } else {
            holder.downloadingTv.setText("");
            holder.iconIv.setVisibility(View.GONE);
        }

        if (chapterModel.isDownloading) {
            holder.downloadingTv.setText(R.string.downloading);
            holder.iconIv.setVisibility(View.GONE);
            holder.progressDp.setVisibility(View.VISIBLE);
            holder.progressDp.setProgress(progress);
        }

        // Every highlight property is set in both branches because recycled rows would otherwise
        // keep another position's colors and typeface.
        holder.playingNowTv.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        holder.trackTv.setTextColor(isPlaying ? Color.WHITE : blackColor);
        holder.trackTv.setTypeface(null, isPlaying ? Typeface.BOLD : Typeface.NORMAL);
        holder.downloadingTv.setTextColor(isPlaying ? Color.WHITE : blackColor);
        holder.trackRowLl.setBackgroundColor(isPlaying ? redColor : Color.WHITE);

        View.OnClickListener trackClickListener = new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // A tap on the row already playing is ignored. The tapped view is disabled until
                // the asynchronous status check answers, which blocks repeat taps, and it is
                // re-enabled only inside that callback.
                if (position == playingIndex) return;
                v.setEnabled(false);

                new ManageUserBookData(new ManageUserBookData.ChapterDownloadListener() {
                    @Override
                    public void onChapterDownloaded(Map<String, Boolean> chapterDownloaded) {
                        if (playClickListener != null) {
                            File mp3DownloadFile = BookUtil.getMP3DownloadFile(ean, lstChapters.get(position).chapter);
                            File zipDownloadFile = BookUtil.getZipDownloadFile(ean, lstChapters.get(position).chapter);

                            // The map here is the callback's parameter, which shadows the field,
                            // so the choice uses fresh status rather than the adapter's cache.
                            // Redownload-or-play is offered only when an mp3 or zip file exists
                            // and that status is true. For example, a file on disk whose status is
                            // false still gets download-or-stream.
                            if ((mp3DownloadFile.exists() || zipDownloadFile.exists()) && chapterDownloaded.get(lstChapters.get(position).chapter)) {
                                playClickListener.showRedownloadOrPlayDialog(mp3DownloadFile, position);
                            } else {
                                playClickListener.showDownloadOrStreamDialog(mp3DownloadFile, position);
                            }
                        }

                        v.setEnabled(true);
                    }
                }).isChapterDownloaded(user.id, rentalId, bookId, lstChapters.get(position).chapter);
            }
        };

        holder.trackRowLl.setOnClickListener(trackClickListener);
        holder.iconIv.setOnClickListener(trackClickListener);

        return convertView;
    }

    public void startTrackDownloading(ChapterModel chapterModel, final String chapterIndex, final boolean runInBg, boolean isPrivateRelease) {
        // The flag is set and the rows refreshed at once, so the progress ring shows before the
        // status write finishes.
        chapterModel.isDownloading = true;
        notifyDataSetChanged();

        UserBookStatusData bookStatusData = new UserBookStatusData(new UserBookStatusData.UserBookStatusInsertUpdateListener() {
            @Override
            public void onUserBookStatusChange( long changedId ) {
                Context context = ABNApplication.getContext() ;
                boolean isForeground = ABNApplication.isAppForeground();
                //if isForeground then Proceed for Download
                //else ignore
                if ( !isForeground ) return;
                // The service starts only after the status write reports back, and only while the
                // app is in the foreground. Otherwise nothing starts, and the row keeps its
                // downloading look until an onMessageEvent for this book recomputes the flags.
                httpConnector.displayLoader( runInBg, true);
                // chapterIndex arrives as a string and is parsed into the int that the service
                // intent takes.
                context.startService(ABDownloadService.getMainIntent(context, false, ViewUtil.parseInt(chapterIndex), libraryModel));
            }
        });

        bookStatusData.insertOrUpdateBookStatus(user.id, rentalId, bookId, "n", "y", "n");
    }

    public void onMessageEvent(ABDownloadService.DownloadResult result) {
        // Events for other books are dropped; they are matched on book_id.
        if (!result.getLibraryBookId().equals( libraryModel.book_id )) return;

        progress = result.getProgress();

        // Every chapter's flag is recomputed. Only chapters whose chapterId matches the event keep
        // it, and only while the event reports downloading. For example, a final event with
        // isDownloading false clears the ring on all rows.
        if (getCount() > 0) {
            for (ChapterModel chapterModel : lstChapters)
                chapterModel.isDownloading = chapterModel.chapterId.equals(result.getChapterId()) && result.isDownloading();
        }

        // Only exactly 100 counts as finished: the loader is hidden and the chapter is marked
        // downloaded. If PlayerFragment.fileToBePlay is this chapter's mp3 file, it is cleared
        // before onPlayClicked, so the pending play fires once, at the event's chapter index.
        if (progress == 100) {
            httpConnector.displayLoader(false,false);
            chapterDownloaded.put(result.getChapter(), true);

            File fileToDownload = BookUtil.getMP3DownloadFile(ean, result.getChapter());

            if (PlayerFragment.fileToBePlay != null && PlayerFragment.fileToBePlay.equals(fileToDownload) && playClickListener != null) {
                PlayerFragment.fileToBePlay = null;
                playClickListener.onPlayClicked(result.getChapterIndex());
            }
        } else {
            // Any other progress value, such as 99, marks the chapter not downloaded until a 100
            // arrives.
            chapterDownloaded.put(result.getChapter(), false);
        }

        notifyDataSetChanged();
    }

    public void retrieveDownloadStatus() {
        // The array is sized from getCount, so a null list sends an empty chapter query.
        String[] chapter = new String[getCount()];
        for (int i = 0; i < getCount(); i++)
            chapter[i] = lstChapters.get(i).chapter;

        ManageUserBookData manageUserBookData = new ManageUserBookData(new ManageUserBookData.ChapterDownloadListener() {
            @Override
            public void onChapterDownloaded(Map<String, Boolean> _chapterDownloaded) {
                if (_chapterDownloaded != null) {
                    for (Map.Entry<String, Boolean> entry : _chapterDownloaded.entrySet()) {
                        // Stored status fills only chapters with no entry yet, so results already
                        // recorded by onMessageEvent are kept.
                        if (chapterDownloaded.get(entry.getKey()) == null)
                            chapterDownloaded.put(entry.getKey(), entry.getValue());
                    }
                }

                notifyDataSetChanged();
            }
        });

        manageUserBookData.isChapterDownloaded(user.id, rentalId, bookId, chapter);
    }

    private boolean canPlayBookLocally(int position) {
        String chapter = lstChapters.get(position).chapter;
        // The null check comes first so a missing entry is never unboxed; a missing entry counts
        // as not downloaded.
        return chapterDownloaded.get(chapter) != null && chapterDownloaded.get(chapter);
    }

    /**
     * Looks up the row's views once per inflated row, so rebinding a recycled row skips
     * findViewById.
     */
    private class ViewHolder {
        private RelativeLayout trackRowLl;
        private TextView downloadingTv;
        private TextView trackTv;
        private TextView playingNowTv;
        private DonutProgress progressDp;
        private ImageView iconIv;

        public ViewHolder(View convertView) {
            trackRowLl = convertView.findViewById(R.id.row_player_track_ll);
            downloadingTv = convertView.findViewById(R.id.track_dwnlding_tv);
            trackTv = convertView.findViewById(R.id.track_tv);
            playingNowTv = convertView.findViewById(R.id.playing_now_tv);
            progressDp = convertView.findViewById(R.id.progress_dp);
            iconIv = convertView.findViewById(R.id.icon_iv);
        }
    }

    /**
     * Callbacks for playing a track and for choosing how to get it
     */
    public interface PlayClickListener {

        /**
         * Invoke playing activity on click
         *
         * @param positionInList Position of the track in the list
         */
        public void onPlayClicked(int positionInList);

        /**
         * Offers to download the track again or to play it
         *
         * @param positionInList Position of the track in the list
         */
        public void showRedownloadOrPlayDialog(File fileToDownload, int positionInList);

        /**
         * Offers to download or to stream the track
         *
         * @param positionInList Position of the track in the list
         */
        public void showDownloadOrStreamDialog(File fileToDownload, int positionInList);

    }
}
