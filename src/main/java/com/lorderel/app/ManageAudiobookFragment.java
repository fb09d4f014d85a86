/*
 * Shows the user's audiobooks in a paged list that loads more rows when scrolled to the bottom and
 * can be filtered by a search from the header. One shared Pagination holds the page and search
 * state. Each page fetched through MyBooksRequest reaches responseListener, and addLibraries looks
 * up each book's download state before appending the page to the adapter's list. A changed search
 * clears the gathered rows and starts a fresh request. While the fragment is started, download
 * results from the event bus go to the adapter, and archiving the book now playing stops the
 * shared player.
 */
package com.lorderel.app;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorderel.app.adapter.ManageBookAdapter;
import com.lorderel.app.localdata.UserBookStatusData;
import com.lorderel.app.model.Author;
import com.lorderel.app.model.Genre;
import com.lorderel.app.model.LibraryModel;
import com.lorderel.app.model.User;
import com.lorderel.app.server.HTTPRequest;
import com.lorderel.app.server.MyBooksRequest;
import com.lorderel.app.server.Pagination;
import com.lorderel.app.server.URLConnector;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ManageAudiobookFragment extends BaseFragment implements URLConnector.URLListener, ManageBookAdapter.bookGotArchivedListener {

    public final static  String TAG = "ManageAudiobookFragment";
    private ListView manageBookLv;
    /**
     * Serves two roles. It is true once the last page has arrived, and the scroll listener also
     * sets it early so that reaching the end again starts no second request while one is pending.
     * addLibraries recomputes it from the pagination after each page.
     */
    private boolean fetchedAll = false;
    /**
     * A loader row added below the list and shown only while a later page loads; the first page
     * uses loadingPb instead.
     */
    private View footerView;

    private ProgressBar loadingPb;
    private User user;
    private TextView emptyListTv;

    private ManageBookAdapter manageBookAdapter;
    /**
     * Rows gathered across every page of the current search; initRequests creates the list and
     * clearSearchData empties it.
     */
    private List<LibraryModel> libraryModels;

    private Pagination pagination;
    private MyBooksRequest myBooksRequest;
    private Context context;


    public static ManageAudiobookFragment newInstance() {
        return new ManageAudiobookFragment();
    }

    public ManageAudiobookFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_manage_audiobook, container, false);
        context = view.getContext();
        user = new User(context);

        //binding layout

        manageBookLv = (ListView) view.findViewById(R.id.manage_book_lv);
        loadingPb = (ProgressBar) view.findViewById(R.id.loading_pb);
        emptyListTv = (TextView) view.findViewById(R.id.empty_list_tv);

        LayoutInflater inflater2 = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        footerView = inflater2.inflate(R.layout.footer_loader, null, false);
        footerView.setVisibility(View.GONE);
        manageBookLv.addFooterView(footerView);
        getABNActionBar(view).setTitle(R.string.manage_audiobooks, null).setLeft(R.drawable.back_icon, new View.OnClickListener()
        {
            public void onClick(View v)
            {
                popFragment();
            }
        }).setRight(R.drawable.search_icon, new View.OnClickListener()
        {
            public void onClick(View v)
            {
                getHeader().showSearchViews(R.string.search, new Header.SearchListener()
                {
                    public void onSearch(String searchText, boolean submit)
                    {
                        // A single character is ignored. An empty string still goes through and
                        // runs a request when it changes the search.
                        if (searchText.length() == 1) {

                            return;
                        }
                        emptyListTv.setVisibility(View.INVISIBLE);
                        pagination.setSearch(searchText);

                        // A changed search drops the rows gathered so far and starts again from
                        // the new pagination state. The same search keeps the rows it has.
                        if(pagination.isSearchTextChanged()) {

                            clearSearchData();
                        } else {
                            return;
                        }

                        createMyBookRequest();
                    }
                }, R.string.cancel, null);
            }
        });

        //Adapter set
        manageBookAdapter = new ManageBookAdapter(this, this);
        // Archive events from the rows reach onArchive below.
        manageBookAdapter.setArchivedListener(this);
        manageBookLv.setAdapter(manageBookAdapter);
        manageBookAdapter.setList(libraryModels);

        //pagination
        manageBookLv.setOnScrollListener(new AbsListView.OnScrollListener() {
            // Updated on every scroll event and read when scrolling stops, so a page is requested
            // only once the list comes to rest at its end.
            boolean bReachedListEnd = false;

            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {

                if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && bReachedListEnd) {

                    Log.i("ScrollStateChanged", "Reached to list bottom. loading next page...");


                   if (!fetchedAll) {

                       // Set before the page check so further idle events at the bottom do nothing
                       // until addLibraries resets it; when there is no next page it stays true
                       // and paging stops.
                       fetchedAll = true;
                       if(pagination.hasNextPage()) {

                           pagination.nextPage();
                           footerView.setVisibility(View.VISIBLE);
                           // Passes null instead of loadingPb, so later pages show only the footer
                           // loader.
                           myBooksRequest.getMyBooks(null, pagination, responseListener);

                       }
                   }
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // Compares against an item count that includes the footer row; for example, 10 as
                // the first position plus 5 visible out of 15 items gives 15, so the end is
                // reached.
                bReachedListEnd = (firstVisibleItem+visibleItemCount==totalItemCount);
            }
        });
        // Must run after the adapter is created, since clearSearchData notifies manageBookAdapter.
        initRequests();
        return view;
    }

    /**
     * Starts from a new Pagination and an empty list, then fetches the first page with the spinner
     * shown.
     */
    private void initRequests() {

        libraryModels = new ArrayList<>();
        pagination = new Pagination();
        clearSearchData();

        createMyBookRequest();
    }

    /**
     * Allows paging again, empties the shown rows, and clears the listener on the previous request
     * object before createMyBookRequest replaces it.
     */
    private void clearSearchData() {
        fetchedAll = false;
        libraryModels.clear();
        manageBookAdapter.notifyDataSetChanged();
        if(myBooksRequest != null) {
            myBooksRequest.setResponseListener(null);
        }


    }

    private void createMyBookRequest() {

        // A new request object is built for each fetch from initRequests or a search; the scroll
        // listener's later pages go through whichever one was made last.
        myBooksRequest = new MyBooksRequest(user,this);
        myBooksRequest.getMyBooks(loadingPb, pagination, responseListener);
    }

    private final MyBooksRequest.MyBooksResponseListener responseListener= new MyBooksRequest.MyBooksResponseListener() {
        @Override
        public void onResponse(List<LibraryModel> libraryModels) {
            addLibraries(libraryModels);
            // Here libraryModels is the page just received, not the field. The empty message
            // appears only when the first page has no rows, as with a search that matches nothing.
            emptyListTv.setVisibility(pagination.isFirstPage() && (libraryModels == null || libraryModels.size() == 0) ? View.VISIBLE : View.GONE);
        }

        @Override
        public void onAuthorResponse(List<Author> authorList) {

        }

        @Override
        public void onGenreResponse(List<Genre> genreList) {

        }
    };
    public void onCancel(boolean userInitiated)
    {

    }

    public void onResponse(HTTPRequest.RequestCode code, String responseData)
    {
        // Responses that arrive after the fragment is detached are dropped.
        if (!isAdded()) {
            return;
        }

        switch(code) {
            case REQ_CODE_ARCHIVE:

                break;
        }
    }

    private void addLibraries(final List<LibraryModel> libraries) {


        // Download state is looked up in two steps, downloaded first and then downloading inside
        // its callback, so both maps are ready before any row is marked.
        new UserBookStatusData(new UserBookStatusData.UserBookDownloadedListener() {
            @Override
            public void onUserBookDownloaded(final Map<LibraryModel, Boolean> userBookDownloaded) {

                new UserBookStatusData(new UserBookStatusData.UserBookDownloadingListener() {
                    @Override
                    public void onUserBookDownloading(Map<LibraryModel, Boolean> userBookDownloading) {


                        // Nothing is appended once the fragment is finished or when no page was
                        // given.
                        if(isFinished() ||  libraries == null) {

                            return;
                        }

                        loadingPb.setVisibility(View.GONE);
                        footerView.setVisibility(View.GONE);

                        final ArrayList<LibraryModel> downloadingBooks = new ArrayList<LibraryModel>();

                        for (LibraryModel libraryModel : libraries) {


                            // Downloaded takes priority over downloading. Only books in the
                            // downloading branch are collected for the download service.
                            if (userBookDownloaded.get(libraryModel)) {

                                libraryModel.isBookDownloaded = true;
                                libraryModel.isDownloading = false;
                            } else if(userBookDownloading.get(libraryModel)){

                                libraryModel.isBookDownloaded = false;
                                libraryModel.isDownloading = true;
                                downloadingBooks.add(libraryModel);

                            } else {

                                libraryModel.isBookDownloaded = false;
                                libraryModel.isDownloading = false;
                            }

                        }

                        // The page is appended to the gathered rows, and the paging flag is reset
                        // so scrolling can request the next page when one exists.
                        libraryModels.addAll(libraries);
                        manageBookAdapter.setList(libraryModels);
                        fetchedAll = !pagination.hasNextPage();

                        if (downloadingBooks.size() > 0) {

                            Context context = ABNApplication.getContext();
                            // The download service is started with the application context, and
                            // only while the app is in the foreground.
                            if (ABNApplication.isAppForeground()) {

                                context.startService(ABDownloadService.getAddLibraryIntent(context, downloadingBooks));
                            }
                        }

                    }


                }).isBookDownloading(user.id, libraries);

            }
        }).isBookDownloaded(user.id,libraries);
    }

    @Override
    public void onArchive(String BookId, String RentalId) {

        // Matches both the book and the rental, ignoring case, against what HomeActivity records
        // as playing; archiving any other book leaves playback alone.
        if(BookId.equalsIgnoreCase(HomeActivity.playingBookId) && RentalId.equalsIgnoreCase(HomeActivity.playingRentalId)) {

            HomeActivity.mp.reset();
            HomeActivity.isSourceAttached = false;

            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // cancelAll removes every notification this app has posted, not only the player's.
            nm.cancelAll();
        }

    }

    @Override
    public void onStart() {

        super.onStart();
        // Registration lasts from onStart to onStop, so download results are received only while
        // the fragment is started.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {

        super.onStop();
        EventBus.getDefault().unregister(this);
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ABDownloadService.DownloadResult downloadResult) {

        // Skips events that arrive before onCreateView has created the adapter.
        if(manageBookAdapter != null) {

            manageBookAdapter.onMessageEvent(downloadResult);

        }
    }
}
