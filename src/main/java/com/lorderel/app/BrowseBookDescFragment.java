/*
 * Shows one book's detail page and lets the user play an audio sample, add the book to a wish list
 * or buy one of its editions. onCreateView reads the arguments and starts a detail request. Every
 * server call here goes through URLConnector with this fragment as listener, and onResponse routes
 * each reply by its request code. A detail reply replaces browseBook and drives updateBookDetails,
 * which ends in updatePricing; for a signed-in user outside the lender app that chains a club-plan
 * request, then an updated-pricing request, before fillPricing writes the price rows. One
 * MediaPlayer per view, released in onDestroyView, streams the sample, with isPlaying and
 * isSampleAttached tracking its state.
 */
package com.lorderel.app;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.lorderel.app.handler.PlayStoreBilling;
import com.lorderel.app.handler.PlayStoreBillingListener;
import com.lorderel.app.model.BrowseBookModel;
import com.lorderel.app.model.ClubPricingModel;
import com.lorderel.app.model.User;
import com.lorderel.app.server.HTTPRequest;
import com.lorderel.app.server.NameValue;
import com.lorderel.app.server.URLConnector;
import com.lorderel.app.server.parser.BaseParser;
import com.lorderel.app.server.parser.BrowseBookParser;
import com.lorderel.app.server.parser.ClubPricingParser;
import com.lorderel.app.util.Constants;
import com.lorderel.app.util.DialogUtil;
import com.lorderel.app.util.UnivImgCfg;
import com.lorderel.app.util.ViewUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as click listener for its own buttons, completion listener for the sample player and
 * URLListener for every request it sends, so all of its callbacks arrive on this one object.
 */
public class BrowseBookDescFragment extends BaseFragment
    implements View.OnClickListener, MediaPlayer.OnCompletionListener, URLConnector.URLListener {

    public static final String TAG = "BrowseBookDescFragment";

    private Context context;
    private User user;
    private ImageLoader imageLoader;

    private TextView titleTv, authorTv, narratorTv, unabridgedTv, abridgedTv, pubDateTv,
        publisherTv, seriesTv, genreTv, synopsisTv, unabridgedTxtTv, abridgedTxtTv,
        seriesTitleTv;
    private Button addWishListBtn, playSampleBtn, buyUnabrBtn, buyAbrBtn;
    private LinearLayout buyUnabrLl, buyAbrLl;
    private ImageView bookJacketIv, ratingIv;
    /**
     * isPlaying follows the Play/Stop label. isSampleAttached is true once playSample has been
     * started on the current player, so later presses only resume it.
     */
    private boolean isPlaying = false, isSampleAttached = false;
    private MediaPlayer mediaPlayer;
    private Dialog pd;
    private View narratorTitleView, pubDateTitleView, publisherTitleView, browseDescGenreTr;
    private TextView buyUnabrTv, buyAbrTv, abrRetailTv, unabrRetailTv, buyClubUnabrTv, buyClubAbrTv;

    /**
     * Stays null until updateBookDetails runs for a detail reply, and is rebuilt from
     * browseBook.id each time.
     */
    private String sampleURL;
    /**
     * First comes from the arguments, then is replaced by the first book of the detail reply, so
     * later edits such as updated prices apply to the fetched copy.
     */
    private BrowseBookModel browseBook;
    private PlayStoreBilling playStoreBilling;
    /**
     * Set from the arguments when a sign-in was started by submitForPurchase; when true,
     * onCreateView resumes that purchase at once.
     */
    private boolean initiateFreeBookPurchase = false;
    /**
     * Null until a club-plan reply parses, and it stays null in the lender app and for signed-out
     * users; findProductAndLaunchBillingFlow and the updated-pricing reply read it.
     */
    private ClubPricingModel clubPricingModel;
    /**
     * Holds the one error dialog that showErrorDialog tracks, so a new error replaces the old one
     * and onDestroyView can close it.
     */
    private Dialog errDialog = null;
    /**
     * "public" (any case) makes a priced book go through submitForPurchase instead of billing; the
     * detail reply sets it again from isFree.
     */
    private String freeListType;
    /**
     * Edition of the most recent buy press, passed to BillingInfoFragment; true for abridged.
     */
    private boolean isAbr;

    /**
     * Sets no arguments, and onCreateView reads getArguments() without a null check, so the caller
     * must set them (bookId or BrowseBook) before the fragment is shown.
     */
    public static BrowseBookDescFragment newInstance() {
        BrowseBookDescFragment fragment = new BrowseBookDescFragment();
        return fragment;
    }

    /**
     * Turns a JSON array into its strings in order. A null array gives an empty list, never null,
     * and an element that getString rejects is logged and skipped, so ["a", "b"] gives [a, b].
     */
    public static List<String> getStringList(JSONArray array) {
        List<String> list = new ArrayList<String>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                try {
                    String str = array.getString(i);
                    list.add(str);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return list;
    }

    /**
     * Binds the views, hides the price and buy rows until data arrives, starts the detail request
     * and makes a fresh sample player for this view.
     */
    @Override
    public View onCreateView(
        LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_browse_book_desc, container, false);
        context = view.getContext();

        user = new User(context);
        imageLoader = ImageLoader.getInstance();

        Bundle args = getArguments();
        String bookId = args.getString("bookId");
        browseBook = (BrowseBookModel) args.getSerializable("BrowseBook");
        freeListType = args.getString("freeListType");
        // The flag defaults to false, so only an argument bundle that sets it can start a purchase
        // from here.
        initiateFreeBookPurchase = args.getBoolean("initiateFreeBookPurchase", false);
        // Runs before any view is bound; submitForPurchase only needs browseBook from the
        // arguments, user and the activity, and its reply is handled later in onResponse.
        if (initiateFreeBookPurchase) {
            submitForPurchase();
        }

        titleTv = (TextView) view.findViewById(R.id.browse_desc_title_tv);
        authorTv = (TextView) view.findViewById(R.id.browse_desc_author_tv);
        narratorTv = (TextView) view.findViewById(R.id.browse_desc_narrator_tv);
        unabridgedTxtTv = (TextView) view.findViewById(R.id.browse_desc_unabridged_txt_tv);
        unabridgedTv = (TextView) view.findViewById(R.id.browse_desc_unabridged_tv);
        abridgedTxtTv = (TextView) view.findViewById(R.id.browse_desc_abridged_txt_tv);
        abridgedTv = (TextView) view.findViewById(R.id.browse_desc_abridged_tv);
        pubDateTv = (TextView) view.findViewById(R.id.browse_desc_pub_date_tv);
        publisherTv = (TextView) view.findViewById(R.id.browse_desc_publisher_tv);
        seriesTv = (TextView) view.findViewById(R.id.browse_desc_series_tv);
        seriesTitleTv = (TextView) view.findViewById(R.id.browse_desc_series_bold_tv);
        genreTv = (TextView) view.findViewById(R.id.browse_desc_genre_tv);
        synopsisTv = (TextView) view.findViewById(R.id.browse_desc_synopsis_tv);
        buyUnabrTv = (TextView) view.findViewById(R.id.browse_desc_buy_unabr_tv);
        buyAbrTv = (TextView) view.findViewById(R.id.browse_desc_buy_abr_tv);
        abrRetailTv = (TextView) view.findViewById(R.id.browse_desc_buy_abr_retail_tv);
        unabrRetailTv = (TextView) view.findViewById(R.id.browse_desc_buy_unabr_retail_tv);
        buyClubUnabrTv = (TextView) view.findViewById(R.id.browse_desc_buy_club_unabr_tv);
        buyClubAbrTv = (TextView) view.findViewById(R.id.browse_desc_buy_club_abr_tv);
        addWishListBtn = (Button) view.findViewById(R.id.browse_desc_add_wishlist_btn);
        buyUnabrLl = (LinearLayout) view.findViewById(R.id.browse_desc_buy_unabr_ll);
        buyAbrLl = (LinearLayout) view.findViewById(R.id.browse_desc_buy_abr_ll);
        bookJacketIv = (ImageView) view.findViewById(R.id.browse_desc_book_iv);
        ratingIv = (ImageView) view.findViewById(R.id.browse_desc_rating_iv);
        playSampleBtn = (Button) view.findViewById(R.id.play_sample_btn);
        buyAbrBtn = (Button) view.findViewById(R.id.browse_desc_buy_abr_btn);
        buyUnabrBtn = (Button) view.findViewById(R.id.browse_desc_buy_unabr_btn);
        narratorTitleView = view.findViewById(R.id.browse_desc_narrator_title);
        pubDateTitleView = view.findViewById(R.id.browse_desc_pub_date_title);
        publisherTitleView = view.findViewById(R.id.browse_desc_publisher_title);
        browseDescGenreTr = view.findViewById(R.id.browse_desc_genre_tr);

        // Retail labels stay hidden on this page; nothing below shows them again.
        abrRetailTv.setVisibility(View.GONE);
        unabrRetailTv.setVisibility(View.GONE);

        buyAbrBtn.setOnClickListener(this);
        buyUnabrBtn.setOnClickListener(this);
        playSampleBtn.setOnClickListener(this);
        addWishListBtn.setOnClickListener(this);

        // The buy rows stay hidden until updateBookDetails decides from the published state and
        // the edition ids.
        buyAbrLl.setVisibility(View.GONE);
        buyUnabrLl.setVisibility(View.GONE);

        // Get book data
        if (TextUtils.isEmpty(bookId)) bookId = browseBook.id;
        // bookId falls back to the id of the BrowseBook argument when empty, so one of the two
        // arguments must be present. The reply arrives after onCreateView returns, under
        // REQ_CODE_BROWSE_DETAIL.
        getBookDetail(bookId);

        getABNActionBar(view)
            .setTitle(R.string.Book_Details, null)
            .setLeft(R.drawable.back_icon, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popFragment();
                }
            });

        // Shared with playSample, which shows it in onPreExecute and dismisses it when loading
        // ends.
        pd = DialogUtil.createProgressDialog(context, 0);

        // A view made again (on coming back to this page) gets a new, unprepared player, so the
        // sample starts over from Play Sample.
        isPlaying = false;
        isSampleAttached = false;
        // playSample releases this player and builds another before the first use; the replacement
        // gets only the completion listener, and pd is then dismissed in onPostExecute.
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(final MediaPlayer mp) {
                pd.dismiss();
            }
        });

        return view;
    }

    /**
     * On a successful Play purchase the server is told through confirmNewRental. An empty error
     * message is replaced by a default text before the error dialog opens.
     */
    private void setupBilling() {
        playStoreBilling = new PlayStoreBilling(requireContext(), new PlayStoreBillingListener() {
            @Override
            public void onProductsFetched(List<ProductDetails> productDetailsList) {
                Log.d("BookDetail", "onProductsFetched productDetailsList=" + productDetailsList);
            }

            @Override
            public void onPurchaseSuccess(Purchase purchase) {
                confirmNewRental(purchase);
            }

            @Override
            public void onPurchaseAcknowledged() {
            }

            @Override
            public void onPurchaseError(String errorMessage) {
                String msg = TextUtils.isEmpty(errorMessage) ? "Failed to purchase book." : errorMessage;
                showErrorDialog(msg);
            }
        });
    }

    /**
     * Fills every field from browseBook and does nothing while browseBook is null. It runs again
     * on each detail reply, which also sets the visibilities afresh.
     */
    private void updateBookDetails() {
        if (browseBook == null) return;
        sampleURL = "https://media.bookshop.example/index.php?mobile=1&droidv2=1&alloy=1.1&alloy=1.0&json=1&page=download&action=sample&id="
            + browseBook.id;

        titleTv.setText(browseBook.title);
        authorTv.setText(browseBook.author);
        narratorTv.setText(browseBook.narrator);
        // published is read as month/day/year and shown with the month name spelled out, through
        // Constants.changeDateFormat.
        pubDateTv.setText(
            Constants.changeDateFormat(
                "MM/dd/yyyy", "MMMM dd, yyyy", browseBook.published));

        publisherTv.setText(browseBook.imprintAudio);
        genreTv.setText(BrowseBookModel.capitalizeFirstCharacter(browseBook.genre));
        // The series row shows only when the trimmed series has at least two characters. With
        // series "Dune" and number "2" it reads "Dune #2"; with an empty number it reads "Dune".
        if (browseBook.series.trim().length() > 1) {
            seriesTitleTv.setVisibility(View.VISIBLE);
            seriesTv.setVisibility(View.VISIBLE);

            if (browseBook.nowithinseries.trim().length() < 1) {
                seriesTv.setText(browseBook.series.trim());
            } else {
                seriesTv.setText(
                    browseBook.series.trim() + " #" + browseBook.nowithinseries.trim());
            }

        } else {
            seriesTitleTv.setVisibility(View.GONE);
            seriesTv.setVisibility(View.GONE);
        }
        imageLoader.displayImage(
            HTTPRequest.getJacketUrl(browseBook.ean, true),
            bookJacketIv,
            UnivImgCfg.getFullImgDp());

        // rating is parsed to a float by ViewUtil and mapped to a drawable by
        // Config.getRatingImage.
        ratingIv.setImageResource(Config.getRatingImage(ViewUtil.parseFloat(browseBook.rating)));

        // Titles whose EAN starts with "971" hide narrator, publication date and publisher
        if (browseBook.ean.startsWith("971")) {
            narratorTitleView.setVisibility(View.GONE);
            narratorTv.setVisibility(View.GONE);
            pubDateTitleView.setVisibility(View.GONE);
            pubDateTv.setVisibility(View.GONE);
            publisherTitleView.setVisibility(View.GONE);
            publisherTv.setVisibility(View.GONE);
        }

        synopsisTv.setText(Html.fromHtml(browseBook.synopsis));
        // Unpublished books show no buy rows at all. For published ones each row shows only when
        // its edition id parses to a positive integer: with abrId "0" and ubrId "123" only the
        // unabridged row appears.
        if (browseBook.isBookPublished()) {
            boolean hasAbr = ViewUtil.parseInt(browseBook.abrId) > 0;
            boolean hasUbr = ViewUtil.parseInt(browseBook.ubrId) > 0;
            buyAbrLl.setVisibility(hasAbr ? View.VISIBLE : View.GONE);
            buyUnabrLl.setVisibility(hasUbr ? View.VISIBLE : View.GONE);
            // When only one edition is offered, both buttons read Buy; with both editions the
            // labels stay as the layout has them.
            if (!hasAbr || !hasUbr) {
                buyUnabrBtn.setText(R.string.Buy);
                buyAbrBtn.setText(R.string.Buy);
            }
        } else {
            buyAbrLl.setVisibility(View.GONE);
            buyUnabrLl.setVisibility(View.GONE);
        }

        // Each length label and its value are hidden together when the length string is empty, so
        // no row shows a title without a value.
        String unabr = browseBook.getUbrLength();
        unabridgedTv.setText(unabr);
        unabridgedTxtTv.setVisibility(unabr.length() == 0 ? View.GONE : View.VISIBLE);
        unabridgedTv.setVisibility(unabr.length() == 0 ? View.GONE : View.VISIBLE);
        String abr = browseBook.getAbrLength();
        abridgedTv.setText(abr);
        abridgedTxtTv.setVisibility(abr.length() == 0 ? View.GONE : View.VISIBLE);
        abridgedTv.setVisibility(abr.length() == 0 ? View.GONE : View.VISIBLE);
        // Called last, so the prices are written once the rows they belong to have been set up.
        updatePricing();
    }

    /**
     * Chooses where prices come from. The lender app and signed-out users get fillPricing at once,
     * from the detail data. Signed-in users get a club-plan request whose reply requests updated
     * pricing, and that reply calls fillPricing.
     */
    private void updatePricing() {
        if (Config.isLenderApp()) {
            // Do not call any membership service.
            fillPricing();

        } else {
            // Check if user is club member
            if (!user.isEmpty()) {
                getClubPricingDetails();

            } else {
                fillPricing();
            }
        }
    }

    /**
     * Dispatches the four buttons; each buy branch records the edition in isAbr before anything
     * else, so the billing page receives the right one.
     */
    @Override
    public void onClick(View v) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("BrowseBook", browseBook);
        switch (v.getId()) {
            case R.id.play_sample_btn:
                // The first press (and the first after a sample failed to load) prepares the player
                // from sampleURL. Later presses only resume the paused player, because setting a
                // data source again on an initialized MediaPlayer throws IllegalStateException.
                if (!isPlaying) {
                    isPlaying = true;
                    playSampleBtn.setText("Stop Sample");
                    if (!isSampleAttached) {
                        playSample();
                        isSampleAttached = true;
                    } else {
                        mediaPlayer.start();
                    }

                } else {
                    // Pause keeps the prepared player, so the next press resumes where it stopped
                    // instead of streaming again.
                    isPlaying = false;
                    playSampleBtn.setText("Play Sample");
                    mediaPlayer.pause();
                }
                break;
            // Order of checks: already purchased opens the library dialog; signed out goes to
            // sign-in; price "0.00" or a public free list submits a server-side rental; anything
            // else goes to billing with the club check on.
            case R.id.browse_desc_buy_abr_btn:
                isAbr = true;
                if (browseBook != null && browseBook.isPurchased()) {
                    showAddedToLibraryDialog("You have already purchased " + browseBook.title);

                } else {
                    if (user.isEmpty()) {
                        // do sign-in
                        doSignIn(false);

                    } else {
                        if (browseBook.price.equalsIgnoreCase("0.00")) {
                            submitForPurchase();
                        } else {
                            if ("public".equalsIgnoreCase(freeListType)) {
                                // Since this is the public free list, give user the book for free.
                                submitForPurchase();
                            } else {
                                findProductAndLaunchBillingFlow(browseBook.price, true);
                            }
                        }
                    }
                }
                break;

            // Same checks as the abridged button, with isAbr false; both buttons read
            // browseBook.price for the free test and for billing.
            case R.id.browse_desc_buy_unabr_btn:
                isAbr = false;
                if (browseBook != null && browseBook.isPurchased()) {
                    showAddedToLibraryDialog("You have already purchased " + browseBook.title);

                } else {
                    if (user.isEmpty()) {
                        // do sign-in
                        doSignIn(false);
                    } else {
                        if (browseBook.price.equalsIgnoreCase("0.00")) {
                            submitForPurchase();
                        } else {
                            if ("public".equalsIgnoreCase(freeListType)) {
                                // Since this is the public free list, give user the book for free.
                                submitForPurchase();
                            } else {
                                findProductAndLaunchBillingFlow(browseBook.price, true);
                            }
                        }
                    }
                }
                break;

            // Signed-out users are sent to sign-in first; the reply to addWishList comes back
            // under REQ_CODE_ADD_WISHLIST.
            case R.id.browse_desc_add_wishlist_btn:
                if (user.isEmpty()) {
                    // do sign-in
                    doSignIn(false);
                } else {
                    addWishList();
                }
                break;
        }
    }

    /**
     * Passes the book, a flag marking this page as the origin and the pending-purchase flag under
     * the same keys onCreateView reads. freeListType is forwarded only when it is "public", then
     * the account tab is selected before SignInFragment is shown.
     */
    private void doSignIn(boolean initiateFreeBookPurchase) {
        Bundle args = new Bundle();
        args.putSerializable("BrowseBook", browseBook);
        args.putBoolean("isFromBookDescPage", true);
        args.putBoolean("initiateFreeBookPurchase", initiateFreeBookPurchase);
        if ("public".equalsIgnoreCase(freeListType)) {
            args.putString("freeListType", freeListType);
        }
        setCurrentTab(HomeActivity.TAB_INDEX_ACCOUNT);
        showFragment("SignInFragment", args);
    }

    /**
     * Claims the book through the server without Play billing. A signed-out user is sent to
     * sign-in with the pending-purchase flag set, so the purchase can resume in onCreateView.
     * Otherwise the rental query goes in the URL and the user and device details go in a POST
     * form; book_id is taken from ubrId.
     */
    private void submitForPurchase() {
        if (user.isEmpty()) {
            // do sign-in
            doSignIn(true);

        } else {
            // Perform server-side transaction.
            List<NameValue> reqParams = HTTPRequest.getNewRentalQueryParams();
            // ANDROID_ID ties the request to this device; getActivity() must be attached, which
            // holds when called from onCreateView or a click.
            String deviceId =
                Settings.Secure.getString(
                    getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
            String URL =
                "https://www.bookshop.example/index.php?" + URLConnector.toGetURLString(reqParams);
            List<NameValue> formParams = new ArrayList<NameValue>();
            formParams.add(new NameValue("cc_rc", user.cc_rc));
            formParams.add(new NameValue("device_id", deviceId));
            formParams.add(new NameValue("auth_token", user.authToken));
            formParams.add(new NameValue("book_id", browseBook.ubrId));

            URLConnector reqTask =
                new URLConnector(getActivity(), DialogUtil.createProgressDialog(getActivity(), 0));
            reqTask.executeAsync(
                HTTPRequest.RequestCode.REQ_CODE_NEW_RENTAL,
                URL,
                "post",
                false,
                formParams,
                BrowseBookDescFragment.this);
        }
    }

    /**
     * Sends a GET with action "add". A null browseBook sends an empty id and a null auth token
     * sends an empty string, so the request still goes out and the server answers with its own
     * errors.
     */
    private void addWishList() {
        List<NameValue> reqParams =
            HTTPRequest.getBaseQueryParams(HTTPRequest.RequestCode.REQ_CODE_ADD_WISHLIST);
        String deviceId =
            Settings.Secure.getString(
                getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
        reqParams.add(new NameValue("action", "add"));
        reqParams.add(new NameValue("id", (browseBook == null) ? "" : browseBook.id));
        reqParams.add(new NameValue("device_id", deviceId));
        reqParams.add(new NameValue("auth_token", user.authToken != null ? user.authToken : ""));

        URLConnector reqTask =
            new URLConnector(getActivity(), DialogUtil.createProgressDialog(getActivity(), 0));
        reqTask.executeAsync(
            HTTPRequest.RequestCode.REQ_CODE_ADD_WISHLIST,
            "https://www.bookshop.example/index.php",
            "get",
            false,
            reqParams,
            BrowseBookDescFragment.this);
    }

    /**
     * The reply is parsed in onResponse under REQ_CODE_BROWSE_DETAIL; an empty auth token is sent
     * when the user has none.
     */
    private void getBookDetail(String bookId) {
        List<NameValue> reqParams = HTTPRequest.getBrowseDetailQueryParams();
        String deviceId =
            Settings.Secure.getString(
                getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
        reqParams.add(new NameValue("id", bookId));
        reqParams.add(new NameValue("device_id", deviceId));
        reqParams.add(new NameValue("auth_token", user.authToken != null ? user.authToken : ""));

        URLConnector reqTask =
            new URLConnector(getActivity(), DialogUtil.createProgressDialog(getActivity(), 0));
        reqTask.executeAsync(
            HTTPRequest.RequestCode.REQ_CODE_BROWSE_DETAIL,
            "https://www.bookshop.example/index.php",
            "get",
            false,
            reqParams,
            this);
    }

    /**
     * Only the flag and label are reset; isSampleAttached stays true, so the next press calls
     * start() on the completed player, which plays it again from the beginning.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        isPlaying = false;
        playSampleBtn.setText("Play Sample");
    }

    /**
     * Releasing here frees the player and closes any error dialog with the view. onCreateView
     * makes a new player when the view is built again.
     */
    @Override
    public void onDestroyView() {
        // Release the media player
        killMediaPlayer();
        dismissErrorDialog();
        super.onDestroyView();
    }

    /**
     * The field keeps the released player; onCreateView and playSample both replace it before it
     * is used again. Any exception from release is logged and ignored.
     */
    private void killMediaPlayer() {
        if (mediaPlayer != null) {
            try {
                mediaPlayer.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * prepare() blocks while the sample streams over the network, so it runs off the main thread.
     * The progress dialog covers the wait and is dismissed in onPostExecute, which also puts the
     * button back to Play Sample when the sample could not be loaded, so the next press tries again.
     */
    public void playSample() {
        AsyncTask<Void, Void, Boolean> task =
            new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected void onPreExecute() {
                    // A new player is needed because setDataSource only works on an idle one; the
                    // completion listener must be attached again so the label resets when the
                    // sample ends.
                    mediaPlayer.release();
                    mediaPlayer = new MediaPlayer();
                    mediaPlayer.setOnCompletionListener(BrowseBookDescFragment.this);
                    // Shown on the main thread before the blocking prepare starts on the worker
                    // thread.
                    pd.show();
                }

                @Override
                protected Boolean doInBackground(Void... params) {
                    // An IOException dismisses the dialog and logs; any other exception, such as
                    // an IllegalStateException from the player, is printed. Both cases fall
                    // through to return false.
                    try {
                        try {
                            mediaPlayer.setDataSource(sampleURL);
                            mediaPlayer.prepare();
                            mediaPlayer.start();
                            return true;
                        } catch (IOException e) {
                            pd.dismiss();
                            Log.e("AudioFileError", "Could not open file for playback.", e);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return false;
                }

                @Override
                protected void onPostExecute(Boolean started) {
                    // Dismissed again here on success or failure, so the dialog never outlives the
                    // load.
                    pd.dismiss();
                    // On failure both flags are cleared, so the next press goes through playSample
                    // again rather than calling start() on an unprepared player.
                    if (!started) {
                        isPlaying = false;
                        isSampleAttached = false;
                        playSampleBtn.setText("Play Sample");
                    }
                }
            };
        task.execute((Void[]) null);
    }

    /**
     * Asks for the user's club plan; the reply under REQ_CODE_GET_CLUB_PLAN either stores
     * clubPricingModel and requests updated pricing, or shows the joined errors.
     */
    private void getClubPricingDetails() {
        List<NameValue> reqParams = HTTPRequest.getClubPricingParams();
        String deviceId =
            Settings.Secure.getString(
                getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
        reqParams.add(new NameValue("device_id", deviceId));
        reqParams.add(new NameValue("auth_token", user.authToken != null ? user.authToken : ""));

        URLConnector reqTask =
            new URLConnector(getActivity(), DialogUtil.createProgressDialog(getActivity(), 0));
        reqTask.executeAsync(
            HTTPRequest.RequestCode.REQ_CODE_GET_CLUB_PLAN,
            "https://www.bookshop.example/index.php",
            "get",
            true,
            reqParams,
            this);
    }

    /**
     * Needs a non-null browseBook for its id; the only caller checks that first. The reply updates
     * the book's prices and membership status.
     */
    private void getUpdatedPricing() {
        List<NameValue> reqParams =
            HTTPRequest.getBaseQueryParams(HTTPRequest.RequestCode.REQ_CODE_GET_UPDATED_PRICING);
        String deviceId =
            Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        reqParams.add(new NameValue("device_id", deviceId));
        reqParams.add(new NameValue("id", browseBook.id));
        reqParams.add(new NameValue("auth_token", user.authToken != null ? user.authToken : ""));
        URLConnector reqTask =
            new URLConnector(getActivity(), DialogUtil.createProgressDialog(getActivity(), 0));
        reqTask.executeAsync(
            HTTPRequest.RequestCode.REQ_CODE_GET_UPDATED_PRICING,
            "https://www.bookshop.example/index.php",
            "get",
            true,
            reqParams,
            this);
    }

    /**
     * Reports a completed Play purchase to the server with its order id, purchase token and the
     * book id. The same parameters go both in the URL and as the POST form, and the reply comes
     * back under REQ_CODE_NEW_RENTAL_ANDROID.
     */
    private void confirmNewRental(Purchase purchase) {
        String deviceId =
            Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        List<NameValue> reqParams =
            HTTPRequest.getNewRentalParams(
                user, purchase.getOrderId(), browseBook.id, purchase.getPurchaseToken());
        reqParams.add(new NameValue("device_id", deviceId));
        String reqFullURL = "https://www.bookshop.example/index.php?" + URLConnector.toGetURLString(reqParams);
        URLConnector reqTask =
            new URLConnector(getActivity(), DialogUtil.createProgressDialog(getActivity(), 0));
        reqTask.executeAsync(
            HTTPRequest.RequestCode.REQ_CODE_NEW_RENTAL_ANDROID,
            reqFullURL,
            "post",
            false,
            reqParams,
            this);
    }

    /**
     * Replies that arrive after the fragment is detached are dropped, so no dialog or view is
     * touched without a host. errMsg joins server errors with no separator and then trims: ["Bad
     * token.", "Try again."] becomes "Bad token.Try again.".
     */
    @Override
    public void onResponse(HTTPRequest.RequestCode requestCode, String urlResponse) {
        if (!isAdded()) return;

        String errMsg = "";
        switch (requestCode) {
            case REQ_CODE_ADD_WISHLIST:
                // A null reply is ignored without a message, and a reply that is not a JSON object
                // is only logged.
                if (urlResponse != null) {
                    try {
                        JSONObject jsonObj = new JSONObject(urlResponse);
                        List<String> errList =
                            BrowseBookDescFragment.getStringList(jsonObj.optJSONArray("err"));

                        // Any entry under "err" means failure; its joined text goes into the same
                        // wish-list dialog that reports success.
                        if (errList != null && errList.size() > 0) {
                            for (String err : errList) {
                                errMsg += err;
                            }
                            errMsg = errMsg.trim();
                            showWishListDialog(errMsg);

                        } else {
                            showWishListDialog(browseBook.title.trim() + " has been added to your Wish List");
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                break;

            // Reply to the server-side rental from submitForPurchase: success opens the library
            // dialog, failure an OK dialog with the joined errors.
            case REQ_CODE_NEW_RENTAL:
                BaseParser baseParser = new BaseParser();
                if (baseParser.parse(urlResponse)) {
                    showSuccessDialog();
                } else {
                    List<String> errList = baseParser.getErrors();
                    for (String err : errList) {
                        errMsg += err;
                    }

                    DialogUtil.showOkDialog(context, R.string.Error, errMsg.trim());
                }
                break;

            // On success, updated pricing is requested only when a book is loaded. On failure the
            // error dialog shows and fillPricing is not reached, so the price texts keep what the
            // layout had.
            case REQ_CODE_GET_CLUB_PLAN:
                ClubPricingParser clubPricingParser = new ClubPricingParser();
                if (clubPricingParser.parse(urlResponse)) {
                    clubPricingModel = clubPricingParser.getClubPricingModel();

                    // Get updated pricing for viewing book
                    if (browseBook != null) {
                        getUpdatedPricing();
                    }

                } else {
                    List<String> errList = clubPricingParser.getErrors();
                    for (String err : errList) {
                        errMsg += err;
                    }
                    DialogUtil.showOkDialog(context, R.string.Error, errMsg.trim());
                }

                break;

            // On a good reply the book's price fields and the membership status are overwritten.
            // fillPricing runs whether or not the reply parsed, so a failed reply leaves the
            // detail prices on screen.
            case REQ_CODE_GET_UPDATED_PRICING:
                JSONObject data = null;
                BaseParser parser = new BaseParser();
                if (parser.parse(urlResponse)) {
                    try {
                        data = new JSONObject(parser.getResponse());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    browseBook.price = data.optString("price");
                    browseBook.abrPrice = data.optString("abr_price");
                    browseBook.abrMemprice = data.optString("abr_memprice");
                    browseBook.ubrPrice = data.optString("ubr_price");
                    browseBook.ubrMemprice = data.optString("ubr_memprice");
                    browseBook.ubr_retail = data.optString("ubr_retail");
                    browseBook.abr_retail = data.optString("abr_retail");
                    browseBook.memPrice = data.optString("memprice");
                    clubPricingModel.membership_status = data.optString("membership_status");
                }
                fillPricing();
                int isClubMember = ViewUtil.parseInt(clubPricingModel.membership_status);
                break;

            // Only the first book of the reply is used; an empty list leaves the page unchanged.
            // freeListType is set again from isFree, replacing the value from the arguments, and
            // updateBookDetails then refreshes every field.
            case REQ_CODE_BROWSE_DETAIL:
                BrowseBookParser bookParser = new BrowseBookParser();
                if (bookParser.parse(urlResponse)) {
                    List<BrowseBookModel> books = bookParser.getBrowseBookList();
                    if (books.size() > 0) {
                        browseBook = books.get(0);
                        if (browseBook != null && browseBook.isFree()) {
                            freeListType = "public";
                        } else {
                            freeListType = "";
                        }

                        updateBookDetails();
                    }
                } else {
                    List<String> errList = bookParser.getErrors();
                    for (String err : errList) {
                        errMsg += err;
                    }
                    DialogUtil.showOkDialog(context, R.string.Error, errMsg.trim());
                }
                break;

            // Reply to confirmNewRental, handled the same way as the server-side rental.
            case REQ_CODE_NEW_RENTAL_ANDROID:
                baseParser = new BaseParser();
                if (baseParser.parse(urlResponse)) {
                    showSuccessDialog();
                } else {
                    List<String> errList = baseParser.getErrors();
                    for (String err : errList) {
                        errMsg += err;
                    }

                    DialogUtil.showOkDialog(context, R.string.Error, errMsg.trim());
                }
                break;
        }
    }

    /**
     * The lender app shows the rent price on both rows and hides club prices. Otherwise each row
     * shows its edition's price beside its club price, e.g. "Price: $9.99" and "Club: $7.49"; the
     * unabridged row shows browseBook.price.
     */
    private void fillPricing() {
        if (browseBook == null) return;

        // The lender app shows the rent price on both rows, hides both club prices and relabels
        // both length rows with R.string.length.
        if (Config.isLenderApp()) {
            buyAbrTv.setText("Rent: $" + browseBook.rentPrice);
            buyUnabrTv.setText("Rent: $" + browseBook.rentPrice);
            buyClubAbrTv.setVisibility(View.GONE);
            buyClubUnabrTv.setVisibility(View.GONE);
            unabridgedTxtTv.setText(R.string.length);
            abridgedTxtTv.setText(R.string.length);
        } else {
            buyAbrTv.setText("Price: $" + browseBook.abrPrice);
            buyUnabrTv.setText("Price: $" + browseBook.price);
            buyClubAbrTv.setText("Club: $" + browseBook.abrMemprice);
            buyClubUnabrTv.setText("Club: $" + browseBook.ubrMemprice);
        }
    }

    /**
     * OK closes the dialog only; the other button closes it and opens WishListFragment on the
     * account tab.
     */
    private void showWishListDialog(String msg) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.ok_cancel_dialog);

        TextView title = (TextView) dialog.findViewById(R.id.title_tv);
        TextView message = (TextView) dialog.findViewById(R.id.message_tv);
        Button okBtn = (Button) dialog.findViewById(R.id.ok_btn);
        Button cancelBtn = (Button) dialog.findViewById(R.id.cancel_btn);

        title.setText(R.string.add_to_wishlist);
        okBtn.setTag(dialog);
        message.setText(msg);
        okBtn.setText(R.string.view_wishlist);
        cancelBtn.setText(R.string.OK);
        cancelBtn.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

        okBtn.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    setCurrentTab(HomeActivity.TAB_INDEX_ACCOUNT);
                    showFragment("WishListFragment");
                }
            });

        dialog.show();
    }

    /**
     * OK closes the dialog only; the other button closes it and opens MyLibraryFragment on the
     * library tab.
     */
    private void showAddedToLibraryDialog(String msg) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.ok_cancel_dialog);

        TextView title = (TextView) dialog.findViewById(R.id.title_tv);
        TextView message = (TextView) dialog.findViewById(R.id.message_tv);
        Button okBtn = (Button) dialog.findViewById(R.id.ok_btn);
        Button cancelBtn = (Button) dialog.findViewById(R.id.cancel_btn);

        title.setText(R.string.add_to_wishlist);
        okBtn.setTag(dialog);
        message.setText(msg);
        okBtn.setText(R.string.my_library);
        cancelBtn.setText(R.string.OK);
        cancelBtn.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

        okBtn.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    setCurrentTab(HomeActivity.TAB_INDEX_MY_LIBRARY);
                    showFragment("MyLibraryFragment");
                }
            });

        dialog.show();
    }

    /**
     * The title is passed through Html.fromHtml, so markup or entities in it are rendered, not
     * shown raw. OK opens the library tab before closing the dialog.
     */
    private void showSuccessDialog() {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.ok_dialog);

        TextView title = (TextView) dialog.findViewById(R.id.title_tv);
        TextView message = (TextView) dialog.findViewById(R.id.message_tv);
        Button okBtn = (Button) dialog.findViewById(R.id.ok_btn);

        title.setText(R.string.purchase_book_successful);
        okBtn.setTag(dialog);
        String msg = browseBook.title + " has been added to your library.";
        message.setText(Html.fromHtml(msg));

        okBtn.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setCurrentTab(HomeActivity.TAB_INDEX_MY_LIBRARY);
                    showFragment("MyLibraryFragment");
                    dialog.dismiss();
                }
            });

        dialog.show();
    }

    /**
     * Active club members get a dialog instead of billing. Passing checkClubMember as false skips
     * that check and opens BillingInfoFragment with the book and the edition chosen.
     */
    private void findProductAndLaunchBillingFlow(
        final String price, boolean checkClubMember) {

        // With clubPricingModel still null (lender app, signed out, or the club reply not yet
        // back), the club check passes through to BillingInfoFragment.
        if (checkClubMember
            && clubPricingModel != null
            && clubPricingModel.isClubMember()) {
            showClubPricingDialog(price);

        } else {
            Bundle args = new Bundle();
            args.putSerializable("BrowseBook", browseBook);
            args.putBoolean("isAbr", isAbr);
            showFragment("BillingInfoFragment", args);
        }
    }

    /**
     * The buy-anyway button is hidden, so the dialog only offers closing; its listener would
     * reopen the flow with the club check off.
     */
    private void showClubPricingDialog(final String price) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.ok_cancel_dialog);

        TextView title = (TextView) dialog.findViewById(R.id.title_tv);
        TextView message = (TextView) dialog.findViewById(R.id.message_tv);
        Button okBtn = (Button) dialog.findViewById(R.id.ok_btn);
        Button cancelBtn = (Button) dialog.findViewById(R.id.cancel_btn);

        title.setText(R.string.active_club_member);
        message.setText(
            "Club members need to make purchases through our website Bookshop.example to get the Club Price.");
        okBtn.setVisibility(View.GONE);
        okBtn.setText(R.string.buy_anyway);
        okBtn.setTag(dialog);
        okBtn.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    findProductAndLaunchBillingFlow(price, false);
                }
            });

        cancelBtn.setText(R.string.ok);
        cancelBtn.setTag(dialog);
        cancelBtn.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

        dialog.show();
    }

    /**
     * Any earlier error dialog is closed first, so errDialog always refers to the one on screen.
     */
    private void showErrorDialog(String errorMessage) {
        dismissErrorDialog();

        errDialog = new Dialog(context);
        errDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        errDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        errDialog.setContentView(R.layout.ok_dialog);

        TextView title = (TextView) errDialog.findViewById(R.id.title_tv);
        TextView message = (TextView) errDialog.findViewById(R.id.message_tv);
        Button okBtn = (Button) errDialog.findViewById(R.id.ok_btn);

        title.setText(R.string.Error);
        okBtn.setTag(errDialog);
        message.setText(errorMessage);

        okBtn.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissErrorDialog();
                }
            });

        errDialog.show();
    }

    /**
     * The field is cleared only when a showing dialog is dismissed here.
     */
    private void dismissErrorDialog() {
        if (errDialog != null && errDialog.isShowing()) {
            errDialog.dismiss();
            errDialog = null;
        }
    }

    /**
     * Request cancellations need no handling on this page, so the callback is empty.
     */
    @Override
    public void onCancel(boolean userCanceled) {}
}
