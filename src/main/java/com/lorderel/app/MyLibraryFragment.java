/*
 * Shows the signed-in user's purchased books in a list with five tabs: All, Most Recent, Genre,
 * Author and Downloaded. The list view's adapter is swapped for each tab. The All tab posts a
 * my-books request through URLConnector; onResponse parses the reply with LibraryBookParser and
 * stores the raw text in UserLibraryData under the user's email. The Most Recent, Downloaded and
 * offline paths re-parse that stored text, and the Genre and Author tabs query MyBooksRequest.
 * Each book list passes through DownloadedBooksProcessor before it is shown, and each async
 * callback returns early once isFinished() is true. Shared state is the last parsed list, the
 * manualRefresh flag and a map of bookmark times fed by EventBus, which delivers events only
 * between onStart and onStop. Signed-out users get a sign-in dialog instead of a request.
 */
package com.lorderel.app;

import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorderel.app.adapter.AuthorAdapter;
import com.lorderel.app.adapter.GenreAdapter;
import com.lorderel.app.adapter.MyLibraryAdapter;
import com.lorderel.app.dialog.ThreeOptionsDialog;
import com.lorderel.app.localdata.UserLibraryData;
import com.lorderel.app.model.Author;
import com.lorderel.app.model.EventMessage;
import com.lorderel.app.model.Genre;
import com.lorderel.app.model.LibraryModel;
import com.lorderel.app.model.User;
import com.lorderel.app.server.HTTPRequest;
import com.lorderel.app.server.MyBooksRequest;
import com.lorderel.app.server.NameValue;
import com.lorderel.app.server.URLConnector;
import com.lorderel.app.server.parser.LibraryBookParser;
import com.lorderel.app.util.DialogUtil;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The Fragment class to show the user's purchased library.
 *
 * <p> If the user is logged in, the library is loaded from the server via {@link URLConnector}
 * and the response is stored in {@link UserLibraryData} for future offline use. If the user is
 * not logged in, a sign in option is shown.
 *
 * @see LibraryFilterFragment
 */
public class MyLibraryFragment extends BaseFragment implements URLConnector.URLListener,
  LibraryFilterFragment.FilterListener {

  /** A "public static final String TAG" that identifies {@link MyLibraryFragment} class */
  public static final String TAG = "MyLibraryFragment";

  // The context of the fragment
  private Context context;
  // The list view that contains all the purchased books.
  private ListView myLibraryLv;
  // The adapter for {@link #myLibraryLv}.
  private MyLibraryAdapter myLibraryAdapter;
  // The top tab layout
  private TabLayout topTl;
  // The adapter for genre selections
  private GenreAdapter genreAdapter;
  /**
   * Created lazily by loadBookGenres or loadBookAuthor, whichever runs first. Its single response
   * listener then serves genre lists, author lists and book lists for both tabs.
   */
  private MyBooksRequest genereRequest;
  /**
   * Rebuilt each time the Author tab loads; onAuthorResponse fills it.
   */
  private AuthorAdapter authorAdapter;
  // The progress bar
  private ProgressBar loadingPb;
  /**
   * Shown by the library adapter's filter callback when filtering leaves zero rows. It is separate
   * from library_empty_tv, which the list view uses as its empty view.
   */
  private TextView emptyListTv;
  // The full list of all purchased books
  private List<LibraryModel> lstLibraries;
  // The user instance
  private User user;
  // Flag to check if the user had requested a manual refresh
  private boolean manualRefresh = false;

  /**
   * Shared by the header's Manage / Sign in button. A signed-out user goes to sign-in, and a
   * signed-in user goes to the manage screen.
   */
  private View.OnClickListener buttonClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      // An empty User is treated as signed out throughout this class.
      if (user.isEmpty()) {
        Bundle params = new Bundle();
        params.putBoolean("isFromLibrary", true);
        // The tab switches first so that the sign-in screen opens under the account tab, flagged
        // as coming from the library.
        setCurrentTab(HomeActivity.TAB_INDEX_ACCOUNT);
        showFragment("SignInFragment", params);
      } else {
        showFragment("ManageAudiobookFragment");
      }
    }
  };

  // Map to store the CurrentBookmarkTime of a book
  private Map<String, Long> recentPlaybackTime = new HashMap<>();

  /*
   * lifecycle callbacks
   */

  /**
   * Returns a new instance of {@link MyLibraryFragment}
   */
  public static MyLibraryFragment newInstance() {
    return new MyLibraryFragment();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // attachToRoot is false because the fragment framework attaches the returned view itself.
    View view = inflater.inflate(R.layout.fragment_my_library, container, false);
    context = view.getContext();
    // Built from the view's context; isEmpty() on it picks the signed-in or guest path below.
    user = new User(context);
    myLibraryLv = (ListView) view.findViewById(R.id.my_library_lv);
    loadingPb = (ProgressBar) view.findViewById(R.id.loading_pb);
    loadingPb.setVisibility(View.GONE);
    emptyListTv = (TextView) view.findViewById(R.id.empty_list_tv);
    emptyListTv.setVisibility(View.INVISIBLE);

    // Must run before setUpMyLibraryAdapter, which sets topTl's visibility and would otherwise
    // find topTl unset.
    setupTopTabs(view);
    getABNActionBar(view).setTitle(R.string.my_library, null);
    setUpMyLibraryAdapter();

    // Signed in: the library is fetched and the empty-view text is cleared so no message shows
    // before rows arrive.
    if (!user.isEmpty()) {
      getLibrary();
      ((TextView)view.findViewById(R.id.library_empty_tv)).setText("");
      setUpHeader();
    } else {
      // Guest: no request is made. The header offers sign-in and a three-option dialog opens at
      // once.
      loadingPb.setVisibility(View.GONE);
      getHeader().setLeftText(R.string.sign_in, buttonClickListener);
      ThreeOptionsDialog dlg = new ThreeOptionsDialog(getActivity());
      dlg.setText(R.string.Select_the_option, R.string.sign_in, R.string.sign_up, R.string.cancel);
      dlg.setOnItemSelectionListener(new ThreeOptionsDialog.OnItemSelectionListener() {
        @Override
        public void onItemSelected(int selectedItemIndex) {
          // Index 0 opens sign-in and index 1 opens sign-up; any other index, such as cancel,
          // navigates nowhere.
          if(selectedItemIndex==0) { // Sign in
            Bundle params = new Bundle();
            params.putBoolean("isFromLibrary", true);
            showFragment("SignInFragment", params);
          } else if (selectedItemIndex==1) { // Sign up
            Bundle params = new Bundle();
            params.putBoolean("isFromLibrary", true);
            showFragment("SignUpFragment", params);
          }
        }
      });

      dlg.show();

    }
    // The list view shows library_empty_tv whenever its current adapter reports zero rows.
    myLibraryLv.setEmptyView(view.findViewById(R.id.library_empty_tv));

    return view;
  }

  /*
   * private methods
   */

  private void setUpHeader() {
    setUpHeader(false);
  }

  /**
   * With isNestedView true, only the title and the Manage button are set. With false, the search,
   * filter and refresh icons are also installed.
   */
  private void setUpHeader(boolean isNestedView) {
    getHeader().setTitle(R.string.my_library, null)
      .setLeftText(R.string.manage, buttonClickListener);
    if (!isNestedView) {
      getHeader()
        .setRight(R.drawable.search_icon, new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            getHeader().showSearchViews(R.string.search, new Header.SearchListener() {
              @Override
              public void onSearch(String key, boolean click) {
                // Search only filters the library adapter; the genre and author adapters are not
                // searched.
                myLibraryAdapter.getFilter().filter(key);
              }
            }, R.string.cancel, null);
          }
        }).setMiddleRight(R.drawable.filter_icon, new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // addFragment belongs to HomeActivity, so the filter screen opens only when hosted
          // there, with the adapter's current sort preselected.
          if (getActivity() instanceof HomeActivity) {
            LibraryFilterFragment.LibSortBy defaultLibSortBy = null;
            if (myLibraryAdapter != null) {
              defaultLibSortBy = myLibraryAdapter.getLibSortBy();
            }
            ((HomeActivity) getActivity()).addFragment(
              LibraryFilterFragment.newInstance(MyLibraryFragment.this, defaultLibSortBy),
              "LibraryFilterFragment");
          }
        }
      }).setExtraRight(R.drawable.ic_refresh_white, new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          // Refresh reloads according to the selected tab. Only tab 0 sets manualRefresh, which
          // makes getLibrary skip showing the cached list and the inline loader. Tab 4 has no
          // branch here.
          if(topTl.getSelectedTabPosition() == 0) {
            manualRefresh = true;
            getLibrary();
          } else if (topTl.getSelectedTabPosition() == 1) {
            manualRefresh = false;
            loadMostRecentLibraries();
          } else if (topTl.getSelectedTabPosition() == 2) {
            manualRefresh = false;
            loadBookGenres();
          } else if (topTl.getSelectedTabPosition() == 3) {
            manualRefresh = false;
            loadBookAuthor();
          }
        }
      });
    }
  }

  /**
   * Header for one genre's books. Back restores the plain header and puts the genre list adapter
   * back.
   */
  private void setUpGenreHeader(String name) {
    topTl.setVisibility(View.VISIBLE);
    // The back icon takes the left slot in place of Manage.
    getHeader().setTitle(name).setLeft(R.drawable.back_icon, new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        setUpHeader(true);
        topTl.setVisibility(View.VISIBLE);
        myLibraryLv.setAdapter(genreAdapter);
      }
    });
  }

  private void setUpAuthorHeader(String name) {
    topTl.setVisibility(View.VISIBLE);
    getHeader().setTitle(name).setLeft(R.drawable.back_icon, new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        setUpHeader(true);
        topTl.setVisibility(View.VISIBLE);
        myLibraryLv.setAdapter(authorAdapter);
      }
    });
  }

  /**
   * A new adapter on each call drops the previous list, sort and filter state.
   */
  private void setUpMyLibraryAdapter() {
    topTl.setVisibility(user.isEmpty() ? View.GONE : View.VISIBLE);
    emptyListTv.setVisibility(View.GONE);
    myLibraryAdapter = new MyLibraryAdapter(this, user,
      new MyLibraryAdapter.FilterListener() {
        @Override
        public void onResult(List<LibraryModel> list) {
          // Counted after filtering, so a search with no matches shows the empty text.
          emptyListTv.setVisibility((myLibraryAdapter.getCount() == 0 ? View.VISIBLE : View.GONE));
        }
      });
    myLibraryLv.setAdapter(myLibraryAdapter);
  }

  private void setUpGenreAdapter() {
    topTl.setVisibility(View.VISIBLE);
    emptyListTv.setVisibility(View.GONE);
    genreAdapter =
      new GenreAdapter(context, new FictionNonFictionFragment.FictionNonFictionListener() {
        @Override
        public void onSelection(Genre genre) {
          setUpGenreHeader(genre.name);
          genereRequest.getGenreBooks(genre.id, loadingPb);
        }
      });
    myLibraryLv.setAdapter(genreAdapter);
  }

  private void setUpAuthorAdapter() {
    topTl.setVisibility(View.VISIBLE);
    emptyListTv.setVisibility(View.GONE);
    authorAdapter =
      new AuthorAdapter(context, new FictionNonFictionFragment.FictionNonFictionListenerAuthor() {
        @Override
        public void onSelection(Author author) {
          setUpAuthorHeader(author.name);
          genereRequest.getAuthorBooks(author.id, loadingPb);
        }
      });
    myLibraryLv.setAdapter(authorAdapter);
  }

  /**
   * Tab positions 0 to 4, in this order, are what onTabSelected and the refresh button branch on.
   */
  private void setupTopTabs(View view) {
    topTl = (TabLayout) view.findViewById(R.id.top_tl);
    topTl.addTab(topTl.newTab().setText("All"));
    topTl.addTab(topTl.newTab().setText("Most Recent"));
    topTl.addTab(topTl.newTab().setText("Genre"));
    topTl.addTab(topTl.newTab().setText("Author"));
    topTl.addTab(topTl.newTab().setText("Downloaded"));
    topTl.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
      @Override
      public void onTabSelected(TabLayout.Tab tab) {
        // The old rows are cleared first so that the previous tab's rows don't stay visible while
        // the new tab loads.
        if (myLibraryAdapter != null) {
          myLibraryAdapter.setList(new ArrayList<LibraryModel>());
        }

        if (tab.getPosition() == 1) {
          loadMostRecentLibraries();
        } else if (tab.getPosition() == 2) {
          loadBookGenres();
        } else if (tab.getPosition() == 3) {
          loadBookAuthor();
        } else if (tab.getPosition() == 4) {
          loadDownloadedLibraries();
        } else {
          // tab-position = 0
          loadLocalMyLibraries();
          manualRefresh = true;
          getLibrary();
        }
        Log.d(TAG, "setupTopTabs.onTabSelected position=" + tab.getPosition());
      }

      @Override
      public void onTabUnselected(TabLayout.Tab tab) {

      }

      @Override
      public void onTabReselected(TabLayout.Tab tab) {

      }
    });
    // The tabs are hidden for guests.
    topTl.setVisibility(user.isEmpty() ? View.GONE : View.VISIBLE);
  }

  /**
   * Reads the stored raw response for this email and parses it into lstLibraries.
   */
  private void loadLocalMyLibraries() {
    setUpHeader();
    setUpMyLibraryAdapter();
    UserLibraryData userLibraryData = new UserLibraryData(
      new UserLibraryData.UserLibraryGetListener() {
        @Override
        public void onUserLibraryGet(String response) {
          // false: the adapter gets the list only after download status is applied, with no
          // auto-download.
          parseMyLibraryResponse(response, false);
          updateDownloadStatus(lstLibraries, false);
        }
      });
    userLibraryData.getMyLibrary(user.email);
  }

  /**
   * Same cached read, then the adapter is narrowed to downloaded books once download status is
   * known.
   */
  private void loadDownloadedLibraries() {
    setUpHeader(true);
    setUpMyLibraryAdapter();
    UserLibraryData userLibraryData = new UserLibraryData(
      new UserLibraryData.UserLibraryGetListener() {
        @Override
        public void onUserLibraryGet(String response) {
          parseMyLibraryResponse(response, false);
          DownloadedBooksProcessor.updateDownloadStatus(user, lstLibraries,
            new DownloadedBooksProcessor.ProcessorListener() {
              @Override
              public void onProcess(List<LibraryModel> list) {
                if (isFinished()) {
                  return;
                }

                myLibraryAdapter.setList(list);
                myLibraryAdapter.filterDownloadedBooks();
              }
            });
        }
      });
    userLibraryData.getMyLibrary(user.email);
  }

  /**
   * Bookmark times recorded from EventBus are merged in, then the list is sorted by LibraryModel's
   * natural order and cut to the first 12. For example, 20 owned books show 12 rows.
   */
  private void loadMostRecentLibraries() {
    setUpHeader(true);
    setUpMyLibraryAdapter();
    UserLibraryData userLibraryData = new UserLibraryData(
      new UserLibraryData.UserLibraryGetListener() {
        @Override
        public void onUserLibraryGet(String response) {
          parseMyLibraryResponse(response, false);
          DownloadedBooksProcessor.updateDownloadStatus(user, lstLibraries,
            new DownloadedBooksProcessor.ProcessorListener() {
              @Override
              public void onProcess(List<LibraryModel> list) {
                if (isFinished()) {
                  return;
                }
                if (list != null) {
                  // A time recorded this session replaces the cached bookmark time for the
                  // matching id; ids not in the map keep theirs.
                  if (!recentPlaybackTime.isEmpty()) {
                    for (LibraryModel item: list) {
                      if (recentPlaybackTime.get(item.id) != null) {
                        item.currentBookmarkTime = recentPlaybackTime.get(item.id);
                      }
                    }
                  }
                  // Relies on LibraryModel being Comparable; the order comes from its compareTo.
                  Collections.sort(list);
                  if (list.size() > 12) {
                    // subList returns a view of the sorted list rather than a new list.
                    list = list.subList(0, 12);
                  }
                }
                myLibraryAdapter.setList(list);
              }
            });
        }
      });
    userLibraryData.getMyLibrary(user.email);
  }

  private void loadBookGenres() {
    setUpHeader(true);
    setUpGenreAdapter();
    // The listener is attached once, so later calls reuse the same request object and callbacks.
    if (genereRequest == null) {
      genereRequest = new MyBooksRequest(user, MyLibraryFragment.this);
      genereRequest.setResponseListener(new MyBooksRequest.MyBooksResponseListener() {
        @Override
        public void onResponse(List<LibraryModel> libraries) {
          DownloadedBooksProcessor.updateDownloadStatus(user, libraries,
            new DownloadedBooksProcessor.ProcessorListener() {
            @Override
            public void onProcess(List<LibraryModel> list) {
              if (isFinished()) {
                return;
              }

              // Books for a chosen genre or author replace the genre or author rows with a fresh
              // library adapter. The tabs are hidden until back is pressed.
              setUpMyLibraryAdapter();
              topTl.setVisibility(View.GONE);
              myLibraryAdapter.setList(list);
            }
          });
        }

        @Override
        public void onGenreResponse(List<Genre> genres) {
          // Reached after getBookGenres; fills the adapter built in setUpGenreAdapter.
          genreAdapter.setGenres(genres);
        }

        @Override
        public void onAuthorResponse(List<Author> authors) {
          authorAdapter.setAuthors(authors);
        }
      });
    }
    // loadingPb is passed so the request can show progress inline.
    genereRequest.getBookGenres(loadingPb);
  }

  private void loadBookAuthor() {
    setUpHeader(true);
    setUpAuthorAdapter();
    if (genereRequest == null) {
      genereRequest = new MyBooksRequest(user, MyLibraryFragment.this);
      genereRequest.setResponseListener(new MyBooksRequest.MyBooksResponseListener() {
        @Override
        public void onResponse(List<LibraryModel> libraries) {
          DownloadedBooksProcessor.updateDownloadStatus(user, libraries,
            new DownloadedBooksProcessor.ProcessorListener() {
            @Override
            public void onProcess(List<LibraryModel> list) {
              if (isFinished()) {
                return;
              }

              setUpMyLibraryAdapter();
              topTl.setVisibility(View.GONE);
              myLibraryAdapter.setList(list);
            }
          });
        }

        @Override
        public void onGenreResponse(List<Genre> genres) {
          genreAdapter.setGenres(genres);
        }

        @Override
        public void onAuthorResponse(List<Author> authors) {
          authorAdapter.setAuthors(authors);
        }
      });
    }
    // The matching author request; its reply reaches onAuthorResponse in the shared listener.
    genereRequest.getBookAuthor(loadingPb);
  }

  private void getLibrary() {
    // When offline, the stored copy is shown and no request is made.
    if (!NetworkChangeReceiver.isConnected()) {
      loadLocalMyLibraries();
    } else {
      String currentUrl = "https://www.bookstore.example/index.php?" + URLConnector.toGetURLString(
        HTTPRequest.getBaseQueryParams(HTTPRequest.RequestCode.REQ_CODE_MY_BOOKS));
      List<NameValue> params = new ArrayList<>();
      String deviceId = Settings.Secure.getString(getActivity().getContentResolver(),
        Settings.Secure.ANDROID_ID);
      // A null token is sent as an empty string, so the parameter is always present beside
      // device_id (Settings.Secure.ANDROID_ID).
      params.add(new NameValue("auth_token", user.authToken != null ? user.authToken : ""));
      params.add(new NameValue("device_id", deviceId));
      URLConnector con = new URLConnector(getActivity(),
        DialogUtil.createProgressDialog(getActivity(), 0));
      // Only when this isn't a manual refresh and a parsed list already exists is that list shown
      // at once and passed to executeAsync. On the first open lstLibraries is null, so this stays
      // false.
      boolean loadListFirst = false;
      if (!manualRefresh) {
        loadListFirst = lstLibraries != null && lstLibraries.size() > 0;
        if (loadListFirst) {
          myLibraryAdapter.setList(lstLibraries);
        }
        // Without a manual refresh, the inline progress bar acts as the loader.
        con.setLoader(loadingPb);
      }
      con.executeAsync(HTTPRequest.RequestCode.REQ_CODE_MY_BOOKS, currentUrl, "post",
        loadListFirst, params, this);
    }
  }

  /*
   * overridden methods
   */

  @Override
  public void onFilter(LibraryFilterFragment.LibSortBy sortBy) {
    // Re-sorts the current rows with the chosen order from the filter screen.
    if (myLibraryAdapter != null) {
      myLibraryAdapter.filterResults(sortBy);
    }

    // Zero rows after sorting shows a no-match message in the list's empty view.
    if (myLibraryAdapter.getCount() == 0) {
      ((TextView)getView().findViewById(R.id.library_empty_tv)).setText("No matching books found");
    }
  }

  @Override
  public void onCancel(boolean isUserCanceled) {
  }

  @Override
  public void onResponse(HTTPRequest.RequestCode requestCode, String response) {
    // Replies that arrive after the fragment is finished are ignored.
    if (isFinished()) {
      return;
    }
    switch (requestCode) {
      case REQ_CODE_MY_BOOKS:
        // Clearing the flag lets a later automatic getLibrary show the cached list first again.
        manualRefresh = false;
        loadingPb.setVisibility(View.GONE);
        // The raw text is cached only if it parsed, so a failed reply never overwrites the stored
        // copy.
        boolean parsedSuccess = parseMyLibraryResponse(response, true);
        if (parsedSuccess) {
          UserLibraryData udb = new UserLibraryData();
          udb.insertOrUpdateUserLibrary(user.email, response);
        }
        break;
      default:
        break;
    }
  }

  /**
   * Returns true when parsing succeeds. On success lstLibraries is replaced; with setListAdapter
   * true, the adapter shows it at once and a non-empty list also gets download status and resumed
   * downloads.
   */
  private boolean parseMyLibraryResponse(String response, boolean setListAdapter) {
    if (isFinished()) {
      return false;
    }

    LibraryBookParser parser = new LibraryBookParser();
    boolean parsed = parser.parse(response);
    if (parsed) {
      lstLibraries = parser.getLibraryModels();

      if (setListAdapter) {
        myLibraryAdapter.setList(lstLibraries);
      }

      // An empty parsed list clears the empty-view text, and no download status is applied to it.
      if (lstLibraries.size() < 1 && getView() != null) {
        ((TextView) getView().findViewById(R.id.library_empty_tv)).setText("");
      } else if (setListAdapter) {
        updateDownloadStatus(lstLibraries, true);
      }
    } else {
      String error = "";
      // Error strings are joined with no separator; trim only removes outer whitespace.
      for (String str : parser.getErrors()) {
        error += str;
      }
      // A parser error containing the offline text falls back to the stored copy; any other error
      // is shown in a dialog.
      if (error.contains("You are offline!")) {
        loadLocalMyLibraries();
      } else {
        DialogUtil.showOkDialog(context, R.string.my_library, error.trim());
      }
      return false;
    }
    return true;
  }

  /**
   * Applies per-book download state and puts the result in the adapter. With startDownloading
   * true, unfinished downloads are also resumed.
   */
  private void updateDownloadStatus(List<LibraryModel> libraries,
                                             final boolean startDownloading) {
    DownloadedBooksProcessor.updateDownloadStatus(user, libraries,
      new DownloadedBooksProcessor.ProcessorListener() {
        @Override
        public void onProcess(List<LibraryModel> list) {
          if (isFinished()) {
            return;
          }

          myLibraryAdapter.setList(list);
          if (startDownloading) {
            startDownloadIfDownloading(list);
          }
        }
      });
  }

  /**
   * Collects books flagged as downloading but not yet downloaded. They go to the download service
   * as one batch, and nothing starts if the batch is empty.
   */
  private void startDownloadIfDownloading(List<LibraryModel> libraries) {
    ArrayList<LibraryModel> downloadBooks = new ArrayList<>();
    for (LibraryModel item: libraries) {
      if (item.isDownloading && !item.isBookDownloaded) {
        downloadBooks.add(item);
      }
    }
    if (downloadBooks.size() > 0) {
      getActivity().startService(ABDownloadService.getAddLibraryIntent(getContext(), downloadBooks));
    }
  }

  /**
   * On a back-press event the list reloads only if a bookmark time was recorded. Tab 1 re-sorts
   * from the cache, and tab 0 refetches as a manual refresh.
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onMessageEvent(EventMessage message) {
    if (message.backPressed) {
      if (!recentPlaybackTime.isEmpty()) {
        if(topTl.getSelectedTabPosition() == 1) {
          loadMostRecentLibraries();
        } else if(topTl.getSelectedTabPosition() == 0) {
          manualRefresh = true;
          getLibrary();
        }
      }
    }
  }

  /**
   * Keeps the latest bookmark time per book id; a later event for the same id overwrites it.
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onMessageEvent(LibraryModel book) {
    recentPlaybackTime.put(book.id, book.currentBookmarkTime);
  }

  /**
   * Download progress is forwarded to the adapter.
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onMessageEvent(ABDownloadService.DownloadResult result) {
    if (myLibraryAdapter != null) {
      myLibraryAdapter.onMessageEvent(result);
    }
  }

  @Override
  public void onStart() {
    super.onStart();
    // Registered here and unregistered in onStop, so events arrive only while the fragment is
    // started.
    EventBus.getDefault().register(this);
  }

  @Override
  public void onStop() {
    super.onStop();
    EventBus.getDefault().unregister(this);
  }
}
