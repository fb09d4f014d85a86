/*
 * Runs the screen where a signed-in user buys or rents one audiobook through Play Store billing,
 * then registers the purchase with the shop server. onCreateView fills in the book details from
 * its arguments. onResume either sends a signed-out user to sign-in or starts a chain of server
 * requests. The responses all come back through onResponse, which switches on the request code to
 * reveal the membership choice and refresh the prices. The submit button starts the billing flow,
 * and a successful purchase either activates club pricing first or goes straight to confirming the
 * rental, which ends in a success dialog that leads to the library.
 */
package com.lorderel.app;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.style.StrikethroughSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.lorderel.app.handler.PlayStoreBilling;
import com.lorderel.app.handler.PlayStoreBillingListener;
import com.lorderel.app.model.BrowseBookModel;
import com.lorderel.app.model.ClubPricingModel;
import com.lorderel.app.model.User;
import com.lorderel.app.server.HTTPRequest;
import com.lorderel.app.server.HTTPRequest.RequestCode;
import com.lorderel.app.server.NameValue;
import com.lorderel.app.server.URLConnector;
import com.lorderel.app.server.parser.BaseParser;
import com.lorderel.app.server.parser.ClubPricingParser;
import com.lorderel.app.server.parser.UserParser;
import com.lorderel.app.util.Constants;
import com.lorderel.app.util.DialogUtil;
import com.lorderel.app.util.UnivImgCfg;
import com.lorderel.app.util.ViewUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click, spinner and network listener, so each request it fires reports back to
 * onResponse, which tells them apart by request code.
 */
public class BillingInfoFragment extends BaseFragment implements OnClickListener, OnItemSelectedListener, URLConnector.URLListener {
	
	public static final String TAG = "BillingInfoFragment";
	
	/**
	 * Taken from the inflated root view and used afterwards for dialogs, adapters and device-ID
	 * lookups.
	 */
	private Context context;
	
	private ImageLoader imageLoader;
	/**
	 * Replaced by the parsed server copy when a user-details response arrives.
	 */
	private User user;
	/**
	 * The book being bought; the pricing refresh overwrites its price fields in place.
	 */
	private BrowseBookModel browseBook;
	/**
	 * Set only when the club-plan request succeeds; its membership_status drives which options and
	 * price markings are shown.
	 */
	private ClubPricingModel clubPricingModel;
	/**
	 * Selects the abridged (abr) prices and IDs when true and the ubr ones when false, everywhere
	 * in this class.
	 */
	private boolean isAbr = false;
	/**
	 * Stays false until the membership radio group is bound, then follows the selected radio
	 * button.
	 */
	private boolean isClubPricing = false;
	
	private LinearLayout paymentDetailLl;
	private LinearLayout memberPlanDetailLl;
	private ImageView thumbnailIv;
	private ImageView ratingIv;
	private TextView titleTv;
	private TextView authorTv;
	private TextView narratorTv;
	private TextView abridgedTv;
	private TextView publishedTv;
	private TextView audioTv;
	private TextView seriesTv;
	private TextView priceTv;
	private TextView saleTv;
	private TextView clubPriceTv;
	private TextView clubPricingDetailsTv;
	private TextView moreDetailsTv;
	private RadioGroup purchasebookRG;
	private RadioButton activateMembershipRb, deactivateMembershipRb;
	private Spinner expMonthSpn, expYearSpn;
	private EditText zipEt, creditCardEt, cardVerificationEt;
	private Button submitBtn;
	
	/**
	 * Card form values; expMonth and expYear are filled by the spinner callbacks, and the rest by
	 * validation.
	 */
	String zip ;
	String creditCard;
	String bookId;
	String cvv;
	String expMonth;
	String expYear;
	/**
	 * HTML labels for the two membership radio buttons, built in onCreateView and also reused as
	 * the purchase type when outcomes are logged.
	 */
	String activateMembership ;
	String deactivateMembership;
	
	String cc_rc;
	
	private PlayStoreBilling playStoreBilling;
	/**
	 * Kept from a successful billing callback so the club-activation response can still confirm
	 * the rental afterwards.
	 */
	private Purchase mPurchase;
	
	/**
	 * Returns the instance of this fragment.
	 */
	public static BillingInfoFragment newInstance(){
		BillingInfoFragment fragment = new BillingInfoFragment();
		return fragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View rootView = inflater.inflate(R.layout.fragment_billing_info, container, false);
		context = rootView.getContext();
		
		user = new User(context);
		imageLoader = ImageLoader.getInstance();
		
		Bundle args = getArguments();
		// Expects the arguments Bundle to hold a serialized BrowseBookModel under "BrowseBook" and
		// a boolean under "isAbr".
		browseBook  = (BrowseBookModel) args.getSerializable("BrowseBook");
		
		isAbr = args.getBoolean("isAbr");
		
		// BrowseBook object not found.
		if(browseBook == null) return rootView;

		// Billing is set up only once a book is known, because the purchase callbacks read
		// browseBook and the club state.
		setupBilling();

		paymentDetailLl = (LinearLayout) rootView.findViewById(R.id.payment_detail_ll);
		memberPlanDetailLl = (LinearLayout) rootView.findViewById(R.id.member_plan_detail_ll);
		
		thumbnailIv = (ImageView) rootView.findViewById(R.id.thumb_billinfo_iv);
		ratingIv = (ImageView) rootView.findViewById(R.id.rating_billinfo_iv);
		titleTv = (TextView) rootView.findViewById(R.id.title_billinfo_tv);
		authorTv = (TextView) rootView.findViewById(R.id.author_billinfo_tv);
		narratorTv = (TextView) rootView.findViewById(R.id.narrator_billinfo_tv);
		abridgedTv = (TextView) rootView.findViewById(R.id.abriadged_billinfo_tv);
		publishedTv = (TextView) rootView.findViewById(R.id.published_billinfo_tv);
		audioTv = (TextView) rootView.findViewById(R.id.audio_billinfo_tv);
		seriesTv = (TextView) rootView.findViewById(R.id.series_billinfo_tv);
		priceTv = (TextView) rootView.findViewById(R.id.price_billinfo_tv);
		saleTv = (TextView) rootView.findViewById(R.id.sale_billinfo_tv);
		clubPriceTv = (TextView) rootView.findViewById(R.id.club_billinfo_tv);
		moreDetailsTv = (TextView) rootView.findViewById(R.id.more_details_tv);
		clubPricingDetailsTv = (TextView) rootView.findViewById(R.id.club_pricing_details);
		submitBtn = (Button) rootView.findViewById(R.id.submit_biil_info_et);
		submitBtn.setOnClickListener(this);
		moreDetailsTv.setOnClickListener(this);
		String club_pricing = "More details about club pricing";
		
		// Underlining makes the toggle text look like a link; tapping it shows or hides the club
		// pricing details.
		moreDetailsTv.setText(Html.fromHtml("<u>" + club_pricing + "</u>"));
		titleTv.setText(browseBook.title);
		authorTv.setText("Author: " + browseBook.author);
		narratorTv.setText("Narrator: " + browseBook.narrator);
		abridgedTv.setText(browseBook.ubrLength);
		if(!isAbr){
			abridgedTv.setText(browseBook.ubrLength);
		}else{
			abridgedTv.setText(browseBook.abrLength);
		}
		
		// Reformats the published date from numeric month/day/year into the month name followed by
		// the year.
		publishedTv.setText("Published: " + Constants.changeDateFormat("MM/dd/yyyy", "MMMM yyyy", browseBook.published));
		audioTv.setText(browseBook.imprintAudio);
		seriesTv.setText(browseBook.series);
		String jacketUrl = HTTPRequest.getJacketUrl(browseBook.ean);
		imageLoader.displayImage(jacketUrl, thumbnailIv, UnivImgCfg.getFullImgDp());
		// Set rating icon
		int rtImg = Config.getRatingImage(ViewUtil.parseFloat(browseBook.rating));
		ratingIv.setImageResource(rtImg);
		
		// The title shows Rent for the lender build and Purchase otherwise; the left back icon
		// pops this fragment.
		getABNActionBar(rootView).setTitle(Config.isLenderApp() ? R.string.Rent_Audiobook :R.string.Purchase_Audiobook, null).setLeft(R.drawable.back_icon, new OnClickListener() {
			@Override
			public void onClick(View view) {
				popFragment();
			}
		});
		
		if(isAbr){
			 // The club price is shown in bold dark red to set it apart from the regular price on
			 // the opposite label.
			 activateMembership = this.getResources().getString(R.string.activate_club_pricing) + "<font color=#940000> <b> $" + browseBook.abrMemprice + " <b></font>";
			 deactivateMembership = this.getResources().getString(R.string.do_not_activate) + "<b> $" + browseBook.abrPrice + " </b>" ;
		}else{
			 activateMembership = this.getResources().getString(R.string.activate_club_pricing) + "<font color=#940000> <b> $" + browseBook.ubrMemprice + " <b></font>";
			 deactivateMembership = this.getResources().getString(R.string.do_not_activate) + "<b> $" + browseBook.ubrPrice + " </b>" ;
		}
		return rootView;
	}

	private void setupBilling() {
		// The listener runs on billing results; its success branch repeats the test in onClick, so
		// the route chosen when the purchase started is the one followed once it succeeds.
		playStoreBilling = new PlayStoreBilling(requireContext(), new PlayStoreBillingListener() {
			@Override
			public void onProductsFetched(List<ProductDetails> productDetailsList) {
				Log.d("BookDetail", "onProductsFetched productDetailsList=" + productDetailsList);
			}

			@Override
			public void onPurchaseSuccess(Purchase purchase) {
				mPurchase = purchase;
				// A club-pricing purchase by a non-member activates the plan first; that response
				// then calls confirmNewRental with activateClub set to true.
				if(isClubPricing && ViewUtil.parseInt(clubPricingModel.membership_status) < 1){
					SubmitforClubPurchase();
				} else {
					confirmNewRental(purchase, false);
				}
			}

			@Override
			public void onPurchaseError(String error) {
				// Falls back to a generic message when the billing error text is null or empty.
				showErrorDialog(TextUtils.isEmpty(error) ? "Failed to purchase book." : error);
			}

			@Override
			public void onPurchaseAcknowledged() {
			}
		});
	}

	/**
	 * Registers a completed Play purchase with the server, sending the order ID, the purchase
	 * token, the book ID and this device's ID.
	 */
	private void confirmNewRental(Purchase purchase, Boolean activateClub) {
		// ANDROID_ID identifies the device to the server; every request in this class sends it.
		String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		String orderId = purchase.getOrderId();
		String productId = browseBook.id;
		List<NameValue> qParams = HTTPRequest.getNewRentalParams(user, orderId, productId, purchase.getPurchaseToken());

		qParams.add(new NameValue("device_id", deviceId));
		// Boxed Boolean; both callers pass a literal, so it is never null here.
		if(activateClub) {
			qParams.add(new NameValue("activateClub", "1"));
		}
		qParams.add(new NameValue("device_id", deviceId));

		// The parameters go into the URL query string and are also passed as the POST body list.
		String url = "https://www.bookshop.example/index.php?" + URLConnector.toGetURLString(qParams);
		URLConnector urlConn = new URLConnector(getActivity(), DialogUtil.createProgressDialog(getActivity(), 0));
		// Fire request to the new rental API with the purchase details.
		urlConn.executeAsync(HTTPRequest.RequestCode.REQ_CODE_NEW_RENTAL_ANDROID, url, "post", false, qParams, this);
	}

	/**
	 * Looks up the cached ProductDetails for the given ID and starts the Play purchase UI on the
	 * hosting activity.
	 */
	private void findProductAndLaunchBillingFlow(String productId) {
		ProductDetails productDetails = playStoreBilling.getProductDetails(productId);
		playStoreBilling.launchBillingFlow(requireActivity(), productDetails);
	}

	@Override
	public void onCancel(boolean cancelled){}
	
	@Override
	public void onResume(){
		super.onResume();
		
		// A signed-out user is sent to sign-in on the account tab, carrying the book and edition
		// so the purchase can be resumed; isFromPurchase marks where the flow came from.
		if(user.isEmpty()){
			Bundle args = new Bundle();
			args.putSerializable("BrowseBook", browseBook);
			args.putBoolean("isFromPurchase", true);
			args.putBoolean("isAbr", isAbr);
			
			setCurrentTab(HomeActivity.TAB_INDEX_ACCOUNT);
			showFragment("SignInFragment", args);
		}else{

			// The lender build hides the membership choice and fetches user details and pricing
			// directly; the other build first fetches the club plan, whose response starts those
			// same two requests.
			if(Config.isLenderApp()){
				View view = getView();
				view.findViewById(R.id.purchase_book_rg).setVisibility(View.GONE);
				GetUserDetails();
				GetUpdatedPricing();
			}else{
				GetClubPricingDetails();
			}
		}
	}
	
	/**
	 * Asks the server for current prices of this book; the response overwrites the price fields of
	 * browseBook and then redraws the price labels.
	 */
	private void GetUpdatedPricing() {
		List<NameValue> qParams = HTTPRequest.getBaseQueryParams(RequestCode.REQ_CODE_GET_UPDATED_PRICING);
		String deviceId = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
		qParams.add(new NameValue("device_id", deviceId));
		qParams.add(new NameValue("id", browseBook.id));
		// A missing auth token is sent as an empty string rather than being left out.
		qParams.add(new NameValue("auth_token", user.authToken != null ? user.authToken : ""));
		
		String url = "https://www.bookshop.example/index.php";
		URLConnector urlConn = new URLConnector(getActivity(), DialogUtil.createProgressDialog(getActivity(), 0));
		urlConn.executeAsync(RequestCode.REQ_CODE_GET_UPDATED_PRICING, url, "get", false, qParams, this);
	}
	
	
	/**
	 * Fetches the user's club membership state; a successful response fills clubPricingModel
	 * before any code that reads membership_status can run.
	 */
	private void GetClubPricingDetails(){
		List<NameValue> qParams = HTTPRequest.getClubPricingParams();

		String deviceId = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
		qParams.add(new NameValue("device_id", deviceId));
		qParams.add(new NameValue("auth_token", user.authToken != null ? user.authToken : ""));
		
		String url = "https://www.bookshop.example/index.php";
		URLConnector urlConn = new URLConnector(getActivity(), DialogUtil.createProgressDialog(getActivity(), 0));
		urlConn.executeAsync(RequestCode.REQ_CODE_GET_CLUB_PLAN, url, "get", false, qParams, this);
	}
	
	/**
	 * Binds the card form; both spinners report to onItemSelected, which turns the selected
	 * position into expMonth or expYear.
	 */
	private void bindPaymentControl(){
		expMonthSpn = (Spinner) getView().findViewById(R.id.exp_month_biil_info_spn);
		expYearSpn = (Spinner) getView().findViewById(R.id.exp_year_biil_info_spn);
		zipEt = (EditText) getView().findViewById(R.id.zip_biil_info_et);
		creditCardEt = (EditText) getView().findViewById(R.id.credit_card_biil_info_et);
		cardVerificationEt = (EditText) getView().findViewById(R.id.card_verification_biil_info_et);
		
		ArrayAdapter<String> expMonthAd = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, Constants.expMonthArr);
		expMonthAd.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		expMonthSpn.setAdapter(expMonthAd);
		expMonthSpn.setOnItemSelectedListener(this);
		
		// The year list comes from Constants for a span of 15 years; position 0 is treated as
		// "nothing chosen".
		ArrayAdapter<String> expYearAd = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, Constants.getExpiryYears(15));
		expYearAd.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		expYearSpn.setAdapter(expYearAd);
		expYearSpn.setOnItemSelectedListener(this);
	}
	
	/**
	 * Binds the two membership radio buttons and defaults the choice to club pricing, matching the
	 * activate option.
	 */
	private void bindMembershipRadioControl(){
		activateMembershipRb = (RadioButton) getView().findViewById(R.id.activate_club_rb);
	    deactivateMembershipRb = (RadioButton) getView().findViewById(R.id.dont_activate_rb);
		purchasebookRG = (RadioGroup) getView().findViewById(R.id.purchase_book_rg);
		
		isClubPricing = true;
		purchasebookRG.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			public void onCheckedChanged(RadioGroup group, int checkedId) {
								// find which radio button is selected
				switch (checkedId) {
				case R.id.activate_club_rb:
					isClubPricing = true;
					break;

				case R.id.dont_activate_rb:
					isClubPricing = false;
					break;
				}
			}

		});
		// Html.fromHtml renders the bold and coloured price markup built in onCreateView.
		activateMembershipRb.setText(Html.fromHtml(activateMembership));
		deactivateMembershipRb.setText(Html.fromHtml(deactivateMembership));
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.submit_biil_info_et:
					// A non-member who chose club pricing buys the member-priced product; everyone
					// else buys the regular edition price. In the lender build isClubPricing stays
					// false, so clubPricingModel is never read here.
					if(isClubPricing && ViewUtil.parseInt(clubPricingModel.membership_status) < 1){
						if(isAbr){
							findProductAndLaunchBillingFlow(browseBook.abrMemprice);
						}else{
							findProductAndLaunchBillingFlow(browseBook.ubrMemprice);
						}
					}else{
						if(isAbr){
							findProductAndLaunchBillingFlow(browseBook.abrPrice);
						}else{
							findProductAndLaunchBillingFlow(browseBook.ubrPrice);
						}
					}
				break;
			case R.id.more_details_tv:
				// Toggles the club pricing details between hidden (GONE) and shown.
				if(clubPricingDetailsTv.getVisibility() == View.GONE){
					clubPricingDetailsTv.setVisibility(View.VISIBLE);
				}else{
					clubPricingDetailsTv.setVisibility(View.GONE);
				}
				break;
			default:
				break;
		}
	}
	
	/**
	 * Checks the card form only when the stored cc_rc is at most one character long and the form
	 * is bound; otherwise it returns true. Every field is checked before returning, so all the
	 * empty fields show an "Invalid" error at once.
	 */
	private boolean isValidated() {
		if(user.cc_rc.length() <=1 && zipEt != null){
			if(!isVisible()) return false;
			zip = zipEt.getText().toString().trim();
			creditCard = creditCardEt.getText().toString().trim();
			bookId = browseBook.id;
			cvv = cardVerificationEt.getText().toString().trim();
			boolean isValid = true;
			
			if(zip.length() < 1) {
				zipEt.setError("Invalid");
				isValid = false;
			} else {
				zipEt.setError(null);
			}
			
			if(creditCard.length() < 1) {
				creditCardEt.setError("Invalid");
				isValid = false;
			} else {
				creditCardEt.setError(null);
			}
			
			// Spinners hold no error of their own, so the error goes on the TextView of the
			// selected item.
			if(TextUtils.isEmpty(expMonth)) {
				TextView tv = (TextView)expMonthSpn.getSelectedView();
				tv.setError("Invalid");
				isValid = false;
			}
			
			if(TextUtils.isEmpty(expYear)) {
				TextView tv = (TextView)expYearSpn.getSelectedView();
				tv.setError("Invalid");
				isValid = false;
			}
			
			if(cvv.length() < 1){
				cardVerificationEt.setError("Invalid");
				isValid = false;
			}else{
				cardVerificationEt.setError(null);
			}
			if(!isValid) {
				return false;
			}
		}  
		
		return true;
	}
	
	
	/**
	 * Fetches the account; the response replaces user, stores it, and decides which payment and
	 * membership sections to show.
	 */
	private void GetUserDetails(){
		List<NameValue> qParams = HTTPRequest.getUserQueryParams();

		String deviceId = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
		qParams.add(new NameValue("device_id", deviceId));
		qParams.add(new NameValue("auth_token", user.authToken != null ? user.authToken : ""));
		
		String url = "https://www.bookshop.example/index.php";
		URLConnector urlConn = new URLConnector(getActivity(), DialogUtil.createProgressDialog(getActivity(), 0));
		urlConn.executeAsync(RequestCode.REQ_CODE_GET_USER, url, "get", false, qParams, this);
	}
	
	private void SubmitforPurchase(){
	}
	/**
	 * Activates club pricing for this book's edition. The activation parameters go in the URL,
	 * while the POST body carries cc_rc, the device ID, the auth token and the edition's book_id.
	 */
	private void SubmitforClubPurchase(){
		List<NameValue> qParams = HTTPRequest.activateClubPricingParams();
		
		String deviceId = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
		String url = "https://www.bookshop.example/index.php?" + URLConnector.toGetURLString(qParams);
		
		List<NameValue> qParams1 = new ArrayList<NameValue>();
		qParams1.add(new NameValue("cc_rc", user.cc_rc));
		qParams1.add(new NameValue("device_id", deviceId));
		qParams1.add(new NameValue("auth_token", user.authToken));
		// Sends abrId or ubrId to match the edition the user is buying.
		if(isAbr){
			qParams1.add(new NameValue("book_id", browseBook.abrId));
		}else{
			qParams1.add(new NameValue("book_id", browseBook.ubrId));
		}
		
		URLConnector urlConn = new URLConnector(getActivity(), DialogUtil.createProgressDialog(getActivity(), 0));
		urlConn.executeAsync(HTTPRequest.RequestCode.REQ_CODE_ACTIVATE_CLUB_PLAN, url, "post", false, qParams1, this);
		
	}
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		
		switch(parent.getId()){
		case R.id.exp_month_biil_info_spn:
			
			// Position 0 is a placeholder, so position minus one maps 0 to "" and 1..12 to
			// "01".."12"; for example, position 3 gives case 2 and "03". Any other position leaves
			// expMonth as it was.
			switch(parent.getSelectedItemPosition() - 1){
				case -1: expMonth = ""; break;
				case 0: expMonth = "01"; break;
				case 1: expMonth = "02"; break;
				case 2: expMonth = "03"; break;
				case 3: expMonth = "04"; break;
				case 4: expMonth = "05"; break;
				case 5: expMonth = "06"; break;
				case 6: expMonth = "07"; break;
				case 7: expMonth = "08"; break;
				case 8: expMonth = "09"; break;
				case 9: expMonth = "10"; break;
				case 10: expMonth = "11"; break;
				case 11: expMonth = "12"; break;
				default: break;
			}
			break;
			
		case R.id.exp_year_biil_info_spn:
			// Position 0 is the placeholder and clears expYear; any other position takes the
			// selected item's text as the year.
			if(parent.getSelectedItemPosition() - 1 == -1) {
				expYear = "";
			} else {
				expYear = parent.getSelectedItem().toString();
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {}

	@Override
	public void onResponse(RequestCode reqCode, String response) {
		// Responses can arrive after the fragment is detached; without this check the resource and
		// context calls below would fail.
		if(!isAdded()) return;
		
		// The label of the current membership choice is passed as the purchase type when purchase
		// outcomes are logged.
		String activateMembership_type = null;
		if(isClubPricing){
			activateMembership_type = activateMembership;
		}else{
			activateMembership_type = deactivateMembership;
		}
		
		JSONObject jsonObject = null;
		
		String errStr = "";
		
		switch(reqCode){
		case REQ_CODE_GET_USER:
			UserParser userParser = new UserParser();
			// On success the new user is stored before any UI decisions, so other screens see the
			// same account.
			if(userParser.parse(response)){
				user = userParser.getUser();
				user.persist(getActivity());

				if (Config.isLenderApp()) {
					// In the lender build the payment section is hidden when the user has no
					// cc_rc, and the club UI is skipped entirely.
					if (TextUtils.isEmpty(user.cc_rc)) {
						paymentDetailLl.setVisibility(View.GONE);
					}
					return;
				}

				// Display Club-pricing-details
				clubPricingDetailsTv.setText(Html.fromHtml(user.clubPricingDetails));
				
				// Status 0 shows the plan choice and hides the payment section when no cc_rc is
				// stored; status 1 changes nothing; a negative status shows the plan choice only.
				if(ViewUtil.parseInt(clubPricingModel.membership_status) == 0){					
					memberPlanDetailLl.setVisibility(View.VISIBLE);
					if(user.cc_rc.length() < 1){
						paymentDetailLl.setVisibility(View.GONE);
					}
					bindMembershipRadioControl();
					
				}else if(ViewUtil.parseInt(clubPricingModel.membership_status) == 1){
					
				}else if(ViewUtil.parseInt(clubPricingModel.membership_status) < 0){
					memberPlanDetailLl.setVisibility(View.VISIBLE);
					bindMembershipRadioControl();
				}
			}else{
				// Server errors are joined with no separator and trimmed before they are shown.
				for(String error : userParser.getErrors()){
					errStr = errStr + error;
				}
				DialogUtil.showOkDialog(context, R.string.edit_account_dtls, errStr.trim());
			}
			break;
			
		case REQ_CODE_NEW_RENTAL:
			BaseParser newRentalParser = new BaseParser();
			if(newRentalParser.parse(response)){
				showSuccessDialog();
				// Logs the rental outcome together with the chosen membership label; the failure
				// branch logs the same event as false.
				FabricLogManager.logPurchase(FabricLogManager.ITEM_NAME_NEW_RENTAL, activateMembership_type, true);
			}else{
				String error = this.getResources().getString(R.string.purchase_book_error) + "\n";
				for(String errorString : newRentalParser.getErrors()){
					error = error + errorString;
				}
				DialogUtil.showOkDialog(context, R.string.Error, error.trim());
				FabricLogManager.logPurchase(FabricLogManager.ITEM_NAME_NEW_RENTAL, activateMembership_type, false);
			}
			break;
			
		case REQ_CODE_ACTIVATE_CLUB_PLAN:
			BaseParser activateClubParser = new BaseParser();
			if(activateClubParser.parse(response)){
				// Refreshes the user so the new membership state is loaded, then confirms the held
				// Play purchase with activateClub set.
				GetUserDetails();

				if(mPurchase != null) confirmNewRental(mPurchase, true);
				FabricLogManager.logPurchase(FabricLogManager.ITEM_NAME_ACTIVATE_CLUB_PLAN, activateMembership_type, true);
			}else{
				String error = this.getResources().getString(R.string.purchase_book_error) + "\n";
				for(String errorString : activateClubParser.getErrors()){
					error = error + errorString;
				}
				DialogUtil.showOkDialog(context, R.string.purchase_book, error.trim());
				FabricLogManager.logPurchase(FabricLogManager.ITEM_NAME_ACTIVATE_CLUB_PLAN, activateMembership_type, false);
			}
			break;
			
		case REQ_CODE_GET_CLUB_PLAN:
			ClubPricingParser clubPricingParser = new ClubPricingParser();
			if (clubPricingParser.parse(response)) {
				clubPricingModel = clubPricingParser.getClubPricingModel();
				// Fires both requests only after clubPricingModel is set, because their handlers
				// read membership_status.
				GetUserDetails();
				GetUpdatedPricing();
			} else{
				for (String error : clubPricingParser.getErrors()) {
					errStr = errStr + error;
				}
				DialogUtil.showOkDialog(context, R.string.Error, errStr.trim());
			}
			break;

		case REQ_CODE_GET_UPDATED_PRICING :
			BaseParser clubPricingUpdatedParser = new BaseParser();
			if (clubPricingUpdatedParser.parse(response)) {
				try {
					// A malformed body leaves jsonObject null; the fields are then left alone, but
					// the labels are still redrawn.
					jsonObject = new JSONObject(clubPricingUpdatedParser.getResponse());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				if (jsonObject != null) {
					// optString yields "" for any missing key, so an absent price becomes an empty
					// string, not null.
					browseBook.price = jsonObject.optString("price");
					browseBook.abrPrice = jsonObject.optString("abr_price");
					browseBook.abrMemprice 	= jsonObject.optString("abr_memprice");
					browseBook.ubrPrice 	= jsonObject.optString("ubr_price");
					browseBook.ubrMemprice 	= jsonObject.optString("ubr_memprice");
					browseBook.ubr_retail 	= jsonObject.optString("ubr_retail");
					browseBook.abr_retail 	= jsonObject.optString("abr_retail");
					browseBook.memPrice 	= jsonObject.optString("memprice");
					// The lender build never loads clubPricingModel, so the status is copied only
					// when the model exists.
					if(clubPricingModel != null) {
						clubPricingModel.membership_status 	= jsonObject.optString("membership_status");
					}
				}

			}
			// Runs even when parsing fails, so the labels always reflect whatever values
			// browseBook holds.
			showPriceLabel();
			break;
		case REQ_CODE_NEW_RENTAL_ANDROID:
			BaseParser baseParser = new BaseParser();
			if (baseParser.parse(response)) {
				showSuccessDialog();
			}else{
				for(String error : baseParser.getErrors()){
					errStr = errStr + error;
				}
				DialogUtil.showOkDialog(context, R.string.Error, errStr.trim());
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * The lender build shows only the rent price. Otherwise it shows the list, club and sale
	 * prices for the chosen edition. In that build this runs only after the club plan has loaded,
	 * so clubPricingModel is set.
	 */
	private void showPriceLabel(){
		if(Config.isLenderApp()) {
			priceTv.setText("Rent: $" + browseBook.rentPrice);
			clubPriceTv.setVisibility(View.GONE);
			saleTv.setVisibility(View.GONE);
		} else {
			if(isAbr){
				priceTv.setText("List: $" + browseBook.abr_retail ,TextView.BufferType.SPANNABLE);
				clubPriceTv.setText("Club: $" + browseBook.abrMemprice);
				saleTv.setText("Sale: $" + browseBook.abrPrice);

                // Strikes through the list price when it is above the sale price. The span starts
                // at offset 6, just after "List: ", so "List: $19.99" (length 12) marks "$19.99".
                if(ViewUtil.parseFloat(browseBook.abr_retail) > ViewUtil.parseFloat(browseBook.abrPrice)){
                    ((Spannable) priceTv.getText()).setSpan(new StrikethroughSpan(), 6, priceTv.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    saleTv.setVisibility(View.VISIBLE);

                }

			}else{
				priceTv.setText("List: $" + browseBook.ubr_retail ,TextView.BufferType.SPANNABLE);
				clubPriceTv.setText("Club: $" + browseBook.ubrMemprice);
				saleTv.setText("Sale: $" + browseBook.ubrPrice);

                if(ViewUtil.parseFloat(browseBook.ubr_retail) > ViewUtil.parseFloat(browseBook.ubrPrice)){
                    ((Spannable) priceTv.getText()).setSpan(new StrikethroughSpan(), 6, priceTv.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    saleTv.setVisibility(View.VISIBLE);
                }
			}
			// Members get the list price struck through in any case, and the sale line is hidden.
			if(ViewUtil.parseInt(clubPricingModel.membership_status) > 0){
				((Spannable) priceTv.getText()).setSpan(new StrikethroughSpan(), 6, priceTv.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				saleTv.setVisibility(View.GONE);
			}

			priceTv.setVisibility(View.GONE);
		}
	}
	
	private void showSuccessDialog(){
		// Shows a titleless success dialog on a transparent background; pressing OK opens the
		// library and closes it.
		final Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setContentView(R.layout.ok_dialog);
		
		TextView titleTv = (TextView) dialog.findViewById(R.id.title_tv);
		titleTv.setText(R.string.purchase_book_successful);
		
		TextView messageTv = (TextView) dialog.findViewById(R.id.message_tv);
		// The title goes through Html.fromHtml, so any markup in it is rendered rather than shown
		// as text.
		messageTv.setText(Html.fromHtml(browseBook.title + " has been added to your library."));
		
		Button okBtn = (Button) dialog.findViewById(R.id.ok_btn);
		okBtn.setTag(dialog);
		okBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showFragment("MyLibraryFragment");
				dialog.dismiss();
			}
		});
		
		dialog.show();
	}
	
	/**
	 * Holds the error dialog currently shown, so a new error can replace it.
	 */
	private Dialog errDialog = null;

	private void showErrorDialog(final String error) {
		// Closes any earlier error dialog first, so only one is on screen at a time.
		dismissErrorDialog();

		errDialog = new Dialog(context);
		errDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		errDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		errDialog.setContentView(R.layout.ok_dialog);

		TextView titleTv = errDialog.findViewById(R.id.title_tv);
		titleTv.setText(R.string.Error);

		TextView messageTv = errDialog.findViewById(R.id.message_tv);
		messageTv.setText(error);

		Button okBtn = errDialog.findViewById(R.id.ok_btn);
		okBtn.setTag(errDialog);
		okBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismissErrorDialog();
			}
		});

		errDialog.show();
	}

	private void dismissErrorDialog() {
		// The reference is cleared only when the dialog was still showing.
		if (errDialog != null && errDialog.isShowing()) {
			errDialog.dismiss();
			errDialog = null;
		}
	}

}
