/*
 * Builds the home screen: a banner pager that can slide on its own, optional page indicators, a
 * home photo, navigation buttons, a web area and a footer bar with web controls. onCreate copies
 * layout flags from the hosting activity and the static launch configuration into fields.
 * onCreateView inflates the layout once and starts a thread whose run() posts setupViews and
 * setupFooterButtons back to the main looper, so every view is built after the fragment is created
 * and on the UI thread. setupViews picks a guest-session path or a regular path, and the regular
 * path uses either fixed buttons or JSON-driven ones. onResume reapplies the top-bar and footer
 * state and reloads the web URL, and onDestroy releases the views, listeners and slide callbacks.
 */
package jp.gartador.kobeshoes.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.GeolocationPermissions;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;

import io.sentry.android.core.SentryLogcatAdapter;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.model.LayoutConfig;
import app.model.LoginState2;
import app.storage.AppPreferences;
import app.storage.ImagePickerIntent;
import app.storage.ResourceUtil;
import widget.DrawerItemView;

import jp.gartador.kobeshoes.R;
import jp.gartador.kobeshoes.RootActivityImpl;
import jp.gartador.kobeshoes.common.fragment.AbstractCommonFragment;
import jp.gartador.kobeshoes.common.method.AnalyticsTracker;
import jp.gartador.kobeshoes.common.method.BitmapScaler;
import jp.gartador.kobeshoes.common.method.ImagePagerAdapter2;
import jp.gartador.kobeshoes.common.method.PageControl;
import jp.gartador.kobeshoes.common.method.SlideScroller;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements Runnable so that onCreateView can hand it to a plain Thread, and implements the
 * page-control listener so taps on an indicator move the pager.
 */
@SuppressWarnings("deprecation")
public class TopFragment extends AbstractCommonFragment implements PageControl.PageControlListener, Runnable {

	/**
	 * Set in onCreate and dereferenced without a null check by nearly every setup method, so none
	 * of them may run before onCreate.
	 */
	RootActivityImpl activity;
	Resources resources;
	RelativeLayout rootLayout;

	/**
	 * Equal to shakeLevel × scaleFactor, the same product that other methods compute locally as
	 * heightFactor. For example, 1.5 × 2.0 gives 3.0, so a 620-unit offset becomes 1860 px.
	 */
	float screenScale;
	private float screenWidth = 0f;

	/**
	 * Stays null unless setupWebView runs, which happens only for web-first or plain web layouts.
	 * reloadWebView and onResume check it before loading.
	 */
	private TopWebView webView;
	/**
	 * The URL that loadWebUrl loads. loadWebUrl and appendMemberIdToUrl can append a members
	 * parameter to it, so it can differ from originalUrl.
	 */
	private String currentUrl;

	// Add page control
	private PageControl pageControl;
	
	/**
	 * Created in setupSlider. onPageControlSelected and the touch listener dereference it, so they
	 * depend on the slider having been built.
	 */
	private ViewPager viewPager = null;

	/**
	 * Holds one page per banner item, plus a repeated first page when looping with three or more
	 * items.
	 */
	private ImagePagerAdapter2 pagerAdapter;

    // Image Slider parameters
	int slideIndex;
	ImageView homePhotoView;
	Bitmap homeBitmap;
	ImageView backgroundImage;

    // Remember Auto Swipe
    int defaultSlideDelay;
    /**
     * Becomes true on the first auto-slide tick. The touch listener only treats a drag as a user
     * interruption while this is true.
     */
    boolean autoSliding = false;
    /**
     * Set by a drag during auto sliding and consumed on the following ACTION_UP, which restarts
     * the slide cycle.
     */
    boolean userTouched = false;
    boolean slideWrapped = false;
    /**
     * The number of banner items, without the extra loop page. startAutoSlide's two-item branch
     * and wrap arithmetic depend on it.
     */
    int slideCount;
    /**
     * Always slideCount + 1, recomputed on each tick. It is the adapter size when a loop copy
     * exists, so loopCount - 1 is the index of the repeated first image.
     */
    int loopCount;
    /**
     * The delay in ms for the next postDelayed. startAutoSlide recomputes it on every call: 550
     * when slideIndex is 0, otherwise the activity's default delay.
     */
    int slideDelay = 0;
    /**
     * Created with the no-argument constructor, so it uses the looper of the thread that
     * constructs the fragment. stopAutoSlide removes every callback and message on it.
     */
    final Handler slideHandler = new Handler();
    Runnable slideRunnable;
    /**
     * Installed into the ViewPager by reflection in setupSlider. It stays null if that fails, and
     * every duration change checks for null first.
     */
    SlideScroller slideScroller;

	// Navigation menus
	private DrawerItemView navButton1;
	/**
	 * navButton2, navButton4 and navButton5 are also used on the guest-session path, where they
	 * carry stamp, column and news images instead of the regular targets.
	 */
	private DrawerItemView navButton2;
	private DrawerItemView navButton3;
	private DrawerItemView navButton4;
	private DrawerItemView navButton5;
	
	/**
	 * These three buttons exist only for guest users; addNavigationButtons creates them and
	 * setupNavigationImages and setupNavigationClicks expect them to be non-null.
	 */
	private DrawerItemView arbeitButton;
	private DrawerItemView shainButton;
	private DrawerItemView nightButton;

	/**
	 * Created only on the guest-session path of addNavigationButtons.
	 */
	private DrawerItemView serviceButton;
	private DrawerItemView memberButton;
	
	/**
	 * A single Animation shared by every button. Each click replaces its listener before starting
	 * it, so only the most recently clicked button's action runs when the animation ends.
	 */
	Animation clickAnimation;

	/**
	 * Filled from the launch cache on each appendMemberIdToUrl call. A URL containing any one of
	 * the three keys gets the members parameter.
	 */
	private String memberUrlKeyA;
	private String memberUrlKeyB;
	private String memberUrlKeyC;

	/**
	 * A raw list of "buttonN" tags for the JSON-driven buttons that were actually added.
	 * setupNavigationClicks looks each tag up again with findViewWithTag.
	 */
	private List buttonTags;

	/**
	 * Copied from activity.isMycarMode in onCreate and passed to activity.runInBackground on every
	 * resume.
	 */
	private boolean showNavigation = true;
	private boolean topImageVisible = true;
	/**
	 * webFirst and buttonsFirst are overwritten from launch flags only when customLayout is on. A
	 * plain web layout forces buttonsFirst to false.
	 */
	private boolean webFirst = false;
	private boolean buttonsFirst = true;

	/**
	 * Copied from activity.pendingRestart and forced to true when the bottom bar is enabled. It
	 * decides whether vertical fractions are taken of the full touch height or of the height minus
	 * 200 × screenScale.
	 */
	private boolean fullHeightLayout = true;
	private boolean hasBottomBar = false;
	private boolean hasFooterBar = false;

	/**
	 * Fractions of the screen: the width ratio scales the slider width, the height ratio scales
	 * the 536-unit slider height, and the left and top ratios offset the image frame in custom
	 * layouts.
	 */
	private double contentWidthRatio = 1.00;
	private double contentHeightRatio = 1.00;
	private double contentLeftRatio = 0.0;
	private double contentTopRatio = 0.0;
	/**
	 * In custom layouts, wideMode adds 44 rather than 11 scaled units under the slider. Together
	 * with showTopBar it picks the base offset for JSON buttons.
	 */
	private boolean wideMode = true;
	private boolean showTopBar = true;

	/**
	 * Keeps the URL chosen in setupWebView before any members parameter is appended, so
	 * reloadWebView can start again from it.
	 */
	private String originalUrl = null;
	private boolean useWebLayout = false;
	private boolean useTokenAuth = false;
	/**
	 * Set by appendMemberIdToUrl when the URL contains a member key. From then on, loadWebUrl
	 * swaps in a different WebViewClient after loading.
	 */
	private boolean memberUrlMatched = false;

	/**
	 * Multipliers for the web view size and margins, applied to the touch width or to the height
	 * left after the reserved top area.
	 */
	private double webWidthRatio = 1.00;
	private double webHeightRatio = 1.00;
	private double webLeftRatio = 0.0;
	private double webTopRatio = 0.0;

	private boolean customLayout = false;

	final Handler uiHandler = new Handler();

	/**
	 * Moves the page-control highlight to the pager's current item. The four-argument callback is
	 * left empty.
	 */
	private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageScrollStateChanged(int arg0) {
			// When scrolling settles, the indicator is updated only for users who are not guests.
			// onPageSelected updates it in every case.
			if(arg0 == ViewPager.SCROLL_STATE_IDLE){
				if(!activity.isGuestUser && pageControl != null) {
					pageControl.setSelectedControl(viewPager.getCurrentItem());
				}
			}
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {}

		@Override
		public void onPageSelected(int position) {
			if(pageControl != null){
				pageControl.setSelectedControl(viewPager.getCurrentItem());
			}
		}
	};

	/**
	 * Sizes the banner frame, installs the custom scroller and fills the adapter from the
	 * session's banner items. When looping is enabled and there are at least two items, it also
	 * starts auto sliding and watches touches.
	 */
	private void setupSlider (){
		float shakeLevel = activity.getShakeLevel();
		float scaleFactor = activity.getScaleFactor();
		float heightFactor = shakeLevel * scaleFactor;
		float dipValue = 25;
		int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, getActivity().getResources().getDisplayMetrics());
		defaultSlideDelay = activity.defaultDelay;

		// The frame is looked up through the scroll view, so the layout must already be inflated.
		// That is why this runs from the posted runnable and not from onCreate.
		FrameLayout frame_layout = rootLayout.findViewById(R.id.scrollView1).findViewById(R.id.top_image);
		viewPager = frame_layout.findViewById(R.id.viewPager);
		viewPager.setBackground(null);

		// Replaces the ViewPager's private scroller field by reflection so that slide durations
		// can be set per page change. If the field is missing or not accessible, the pager keeps
		// its own scroller and slideScroller stays null.
		try {
			AccelerateInterpolator sInterpolator = new AccelerateInterpolator();
			Field mScroller;
			mScroller = ViewPager.class.getDeclaredField("mScroller");
			mScroller.setAccessible(true);
			slideScroller = new SlideScroller(viewPager.getContext(), sInterpolator);
			mScroller.set(viewPager, slideScroller);
		} catch (NoSuchFieldException | IllegalArgumentException | IllegalAccessException e) {
			// Ignore, VP will use default duration
		}

		// The default height is 580 scaled units; with heightFactor 2.0 it is 1160 px. The width
		// is the full touch width.
		int sliderHeight = (int) (580 * heightFactor);
		int sliderWidth = (int) activity.getTouchX();

		// Custom layouts scale the width by contentWidthRatio and rebuild the height. For example,
		// with heightFactor 2.0, contentHeightRatio 0.5 and wideMode: 536 × 2 × 0.5 + 44 × 2 = 624
		// px.
		if(RootActivityImpl.secondLaunchFlags.customLayout){
			sliderWidth *= contentWidthRatio;

			if(wideMode) {
				sliderHeight = (int) ((536 * heightFactor * contentHeightRatio) + (44 * heightFactor));
			} else {
				sliderHeight = (int) ((536 * heightFactor * contentHeightRatio) + (11 * heightFactor));
			}

		}

		LinearLayout.LayoutParams sliderParams = new LinearLayout.LayoutParams(sliderWidth, sliderHeight);

		// A guest session replaces the size with 96% of the width and a quarter of the touch
		// width. With touchX 1080 that gives 1036 × 270, and the bottom margin is 162 px.
		if(activity.isGuestSession){
			sliderWidth = (int)(sliderWidth * 0.96) ;
			int guestHeight = (int)(activity.getTouchX() * 0.25);
			sliderParams = new LinearLayout.LayoutParams(sliderWidth,guestHeight);
			sliderParams.topMargin = (int) (877*heightFactor);
			sliderParams.bottomMargin = (int)(activity.getTouchX() * 0.15);
			sliderParams.leftMargin = (int) (14*heightFactor);
		}

		frame_layout.setLayoutParams(sliderParams);

		// Only the size of the banner list is read here; the items themselves are read again
		// inside the loop below.
		slideCount = RootActivityImpl.sessionHolder.getBannerItems().size();

		// Any exception in adapter setup is swallowed before setVisibility runs, so the pager's
		// visibility is left unchanged.
		try {
			pagerAdapter = new ImagePagerAdapter2(getActivity());
			for(int i = 0; i < slideCount; ++i){
				LoginState2.BannerItem itemUrl = (LoginState2.BannerItem) RootActivityImpl.sessionHolder.getBannerItems().get(i);
				pagerAdapter.addItem(itemUrl.getImageUrl());
			}

			// check for one or two images only
			if(activity.loopEnabled && slideCount > 1) {
				// With three or more items, a copy of item 0 is appended. With three items the
				// adapter holds pages 0 to 3, and page 3 looks like page 0, so startAutoSlide can
				// jump back to 0 without animation and the wrap does not show.
				if(slideCount > 2) {
					// repeat the first image at the end for looping
					LoginState2.BannerItem itemUrl = (LoginState2.BannerItem) RootActivityImpl.sessionHolder.getBannerItems().get(0);
					pagerAdapter.addItem(itemUrl.getImageUrl());
				}
				viewPager.setAdapter(pagerAdapter);
				startAutoSlide(viewPager);
				// get user touch when autosliding
				viewPager.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						// detect user touch on slider
						if(event.getActionMasked() == MotionEvent.ACTION_MOVE) {
							// user swipe regardless of auto
							if (autoSliding) {
								// The first ACTION_MOVE while sliding stops all pending ticks.
								// Later moves do nothing because autoSliding is not reset here.
								userTouched = true;
								stopAutoSlide();
								return false;
							}
						}
						// swipe event when user touch slider
						if(event.getAction() == MotionEvent.ACTION_UP){
							if(userTouched){
								userTouched = false;
								if(slideScroller != null){
									// A 100 ms duration is set for the next programmatic move
									// after the user lets go. The next tick sets the duration
									// again.
									slideScroller.setDuration(100);
								}
								int currentPage = viewPager.getCurrentItem();
								// With three items, releasing on page 0 or 1 restarts normally.
								// Releasing on page 2 or on the copy at page 3 resets slideIndex
								// to 0, so the next tick heads back to the first slide.
								if(currentPage < slideCount - 1 ) {
									startAutoSlide(viewPager);
								}else{
                                    // detect at last page and adjust index
									slideWrapped = true;
									// startAutoSlide recomputes slideDelay before posting; since
									// slideIndex is now 0, the wait used is 550 ms.
									slideDelay = 100;
									slideIndex = 0;
									// for last and first switch
									startAutoSlide(viewPager);
								}
							}
						}
						return false;
					}
				});

			}else{
				// Without looping, no timer runs and only the page-change listener keeps the
				// indicator in step.
				viewPager.setAdapter(pagerAdapter);
				viewPager.setOnPageChangeListener(pageChangeListener);
			}
			viewPager.setVisibility(View.VISIBLE);

		}catch(Exception ex){
		}
	}

	/**
	 * Used only on the guest-session path. It places a photo in top_frame that shows a bundled
	 * image, or an image chosen by the user when one is stored. A tap opens the picker and a long
	 * press offers to remove the stored image.
	 */
	private void setupHomeImage(){
		float shakeLevel = activity.getShakeLevel();
		float scaleFactor = activity.getScaleFactor();
		float heightFactor = shakeLevel * scaleFactor;
		
		FrameLayout frame_layout = rootLayout.findViewById(R.id.scrollView1).findViewById(R.id.top_frame);
		// The frame spans the touch width and is 500 scaled units high. The photo inside is sized
		// from the bitmap below.
		FrameLayout.LayoutParams frame_layout_lp = new FrameLayout.LayoutParams((int)activity.getTouchX(), (int)(500 * heightFactor));
		frame_layout.setLayoutParams(frame_layout_lp);

		String imagePath = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "zuttoride/home_upload.png";
		File hit = new File(imagePath);
		// The bundled image is read from a file under the common URL path. If loadBitmap returns
		// null, the getHeight and getWidth calls below throw.
		homeBitmap = ResourceUtil.loadBitmap(hit.getAbsolutePath());

		// The image is rescaled only when the scale factor is not 1: its width becomes the touch
		// width and its height is multiplied by the factor, so 400 px at factor 1.5 becomes 600
		// px.
		if(activity.getScaleFactor() != 1.0f) {
			homeBitmap = BitmapScaler.scaleBitmap(homeBitmap, activity.getTouchX(), homeBitmap.getHeight() * activity.getScaleFactor());
		}

		homePhotoView = new ImageView(getActivity());
		homePhotoView.setImageBitmap(homeBitmap);
		homePhotoView.setScaleType(ImageView.ScaleType.CENTER_CROP);

		// A stored upload path is loaded through Glide, center-cropped, with the bundled bitmap as
		// the placeholder. An empty or null value leaves the bundled bitmap showing.
		String url = AppPreferences.getInstance(getContext()).getImageUpload();
        if(url != null && !url.equals("")) {
            Glide.with(this.getContext())
                    .load(url)
                    .skipMemoryCache(false)
                    .centerCrop()
                    .placeholder(new BitmapDrawable(getContext().getResources(), homeBitmap))
                    .into(homePhotoView);
        }

		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(homeBitmap.getWidth(), homeBitmap.getHeight());
		homePhotoView.setLayoutParams(lp);
		homePhotoView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = ImagePickerIntent.createIntent();
				// Request code 1 is what onActivityResult checks before reading the chosen image.
				startActivityForResult(intent, 1);
			}
		});
		homePhotoView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
                String image = AppPreferences.getInstance(getContext()).getImageUpload();
                // The confirm dialog opens only when a stored image exists. Choosing yes restores
                // the bundled bitmap and clears the stored path, so the next build uses the
                // bundled image again.
                if(!image.equals("")){
					String title = resources.getString(R.string.dialog_confirm_title);
					String message = resources.getString(R.string.dialog_confirm_delete);
					String positiveButton = resources.getString(R.string.dialog_button_yes);
					String negativeButton = resources.getString(R.string.dialog_button_cancel);
					new AlertDialog.Builder(getActivity())
							.setTitle(title)
							.setMessage(message)
							.setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) { 
									homePhotoView.setImageBitmap(homeBitmap);
									AppPreferences.getInstance(getActivity()).setImageUpload("");
								}
							})
							.setNegativeButton(negativeButton, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							}).show().setCancelable(false);
				}
				// Returning false leaves the long press unconsumed.
				return false;
			}
		});

		frame_layout.addView(homePhotoView);
	}

	/**
	 * Adds one indicator per banner item to top_image_frame, centered at the top. The loop copy
	 * page gets no indicator.
	 */
	private void setupPageControl(){

		LinearLayout frame_layout = (LinearLayout)rootLayout.findViewById(R.id.scrollView1).findViewById(R.id.top_image_frame);
		pageControl = new PageControl (getActivity());
		pageControl.setOnPageControlListener(this);

		int pageControlCount = RootActivityImpl.sessionHolder.getBannerItems().size();

		for (int i = 0; i < pageControlCount; ++i){
			pageControl.addControl();
		}
		LinearLayout.LayoutParams scrollViewLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT , LinearLayout.LayoutParams.WRAP_CONTENT);
		scrollViewLp.gravity = Gravity.CENTER_HORIZONTAL|Gravity.TOP;
		pageControl.setLayoutParams(scrollViewLp);
		frame_layout.addView(pageControl);
	}

	/**
	 * Chooses the start URL, creates the TopWebView with its clients and settings, loads the URL,
	 * then sizes and positions the view inside top_frame.
	 */
	private void setupWebView(){

        final String userType = RootActivityImpl.userStore.getUserType(RootActivityImpl.sessionHolder.getUserKey());

		// A forced URL wins. Next, a guest login or a "Payment" user type gets the member home
		// URL, and login type "1" or a temporary login takes the forced-URL value. Otherwise the
		// session login URL is used, falling back to the address store's default.
		if(RootActivityImpl.secondLaunchFlags.getForcedUrl() != null){
			currentUrl = RootActivityImpl.secondLaunchFlags.getForcedUrl();
        }else if (RootActivityImpl.sessionHolder.isGuestLogin() || userType.equals("Payment")) {
			currentUrl = RootActivityImpl.sessionHolder.getMemberHomeUrl();
		}else if (RootActivityImpl.sessionHolder.getLoginType().equals("1") || RootActivityImpl.sessionHolder.isTemporaryLogin()){
			currentUrl = RootActivityImpl.secondLaunchFlags.getForcedUrl();
		}else{
            if(RootActivityImpl.sessionHolder.hasLoginUrl()) {
                currentUrl = RootActivityImpl.sessionHolder.getLoginUrl();
                if (currentUrl.equals("") || currentUrl == null) {
                    currentUrl = RootActivityImpl.addressStore.getDefaultUrl();
                }
            }else{
                currentUrl = RootActivityImpl.addressStore.getDefaultUrl();
            }
		}
		// Saved before loadWebUrl can append parameters to currentUrl.
		originalUrl = currentUrl;

		FrameLayout frame_layout = rootLayout.findViewById(R.id.scrollView1).findViewById(R.id.top_frame);

		webView = new TopWebView(getActivity());
		
		// The shared field client tracks footer button states and routes non-web links. loadWebUrl
		// may replace it later.
		webView.setWebViewClient(webViewClient);
		// A WebChromeClient that asks the user through a dialog before granting geolocation to a
		// page.
		webView.setWebChromeClient(new WebChromeClient(){
			@Override
			public void onGeolocationPermissionsHidePrompt() {
				String title = getActivity().getResources().getString(R.string.dialog_error_title);
				String message = getActivity().getResources().getString(R.string.dialog_geolocation_error);
				String positiveButton = getActivity().getResources().getString(R.string.dialog_button_close);
				BitmapScaler.showAlert(getActivity(), title, message, positiveButton);
			}

			@Override
			public void onGeolocationPermissionsShowPrompt(final String origin,
					final GeolocationPermissions.Callback callback) {
				final String title = getActivity().getResources().getString(R.string.dialog_geolocation_title);
				final String message = getActivity().getResources().getString(R.string.dialog_geolocation_enabled);
				final String positiveButton = getActivity().getResources().getString(R.string.dialog_button_yes);
				final String negativeButton = getActivity().getResources().getString(R.string.dialog_button_no);
				new AlertDialog.Builder(getActivity())
				.setTitle(title)
				.setMessage(message)
					.setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Grants access for this origin without asking it to be remembered
							// (retain is false), so the prompt can appear again on later requests.
							callback.invoke(origin, true, false);
						}
					})
					.setNegativeButton(negativeButton, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Dismissing does not call the callback, so the page's geolocation
							// request is never answered.
							dialog.dismiss();
						}
					}).show().setCancelable(false);
			}
		});
		
		// The back key goes to web history only when the launch cache enables it. Otherwise the
		// default key handling applies.
		if(RootActivityImpl.secondLaunchCache.isBackKeyEnabled()) {
			webView.setOnKeyListener((v, keyCode, event) -> handleBackKey(v, keyCode, event));
		}

		webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		// update user agent
		String webViewAgent = webView.getSettings().getUserAgentString();
		// A fixed app token is appended to WebView's own user agent, separated by a space, so the
		// server can tell requests from this app.
		webView.getSettings().setUserAgentString(webViewAgent + " " + "PalletApp");

		//Zoom
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setDisplayZoomControls(false);
		// Below API 24 the geolocation database path is set to a private app directory, which is
		// created if missing.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
			File path = getActivity().getDir("localstorage",  Context.MODE_PRIVATE);
			if (!path.exists()) {
				path.mkdirs();
			}
			webView.getSettings().setGeolocationDatabasePath(path.getPath());
		}
		webView.getSettings().setGeolocationEnabled(true);

		loadWebUrl();
		
		webView.setScrollContainer(true);

		// adjust webView above footer
		float reservedHeight = 200 * screenScale;
		if(hasBottomBar) {
            int changeBarHeight = (int) activity.mainFragment2.getBottomBarHeight();

			int footerHeightFixed = 25;
			int footerPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) footerHeightFixed, resources.getDisplayMetrics());
			int footerHeightDynamic = 50;
			int footerPxDynamic = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) footerHeightDynamic, resources.getDisplayMetrics());

			reservedHeight = changeBarHeight + (footerPxDynamic - footerPx) + activity.mainFragment.getBarHeight()  ;

		}
		// adjust height, width and margin
		FrameLayout.LayoutParams webViewLP = new FrameLayout.LayoutParams((int)(activity.getTouchX() * webWidthRatio), (int)((activity.getTouchY() - reservedHeight) * webHeightRatio));
		webViewLP.gravity = Gravity.TOP;
		// When the layout style is not free and the top image is shown, the web view starts below
		// a 620-unit image area plus its ratio offset. Otherwise only the ratio offset is used,
		// measured against the reduced or full height depending on fullHeightLayout.
		if(LayoutConfig.getInstance(getActivity()).getLayoutStyle() != LayoutConfig.LayoutStyle.LAYOUT_STYLE_FREE
				&& topImageVisible) {
			webViewLP.topMargin = (int) (620 * screenScale) + (int)((activity.getTouchY() - 200 * screenScale) * webTopRatio);
		} else if(fullHeightLayout) {
			webViewLP.topMargin = (int)((activity.getTouchY() - 200 * screenScale) * webTopRatio);
		} else {
			webViewLP.topMargin = (int)(activity.getTouchY() * webTopRatio);
		}
		webViewLP.leftMargin = (int)(activity.getTouchX() * webLeftRatio);
		webView.setLayoutParams(webViewLP);
		frame_layout.addView(webView);
	}

    /**
     * Builds every view in an order the later steps rely on: buttons must be added before
     * setupNavigationImages and setupNavigationClicks dereference them. A guest session always
     * gets the fixed guest set. Other users get the slider and web view according to the layout
     * flags.
     */
    private void setupViews() {
		
		// The guest-session path builds the background, home photo, buttons and slider. It never
		// builds a web view or a footer, and it does not hide top_footer.
		if (activity.isGuestSession) {
			LinearLayout frame_layout_1 =  (LinearLayout) rootLayout.findViewById(R.id.scrollView1).findViewById(R.id.top_image_frame);
			FrameLayout.LayoutParams layout_1_lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			frame_layout_1.setLayoutParams(layout_1_lp);
			
			setupBackground();
			setupHomeImage();
			addNavigationButtons();
			setupNavigationImages();
			setupNavigationClicks();
			setupSlider();
		} else {
			LinearLayout imageFrame = (LinearLayout) rootLayout.findViewById(R.id.scrollView1).findViewById(R.id.top_image_frame);
			// The image frame is removed only when the top image is off in a custom or web layout.
			// Otherwise the slider is built and the frame is offset.
			if(!topImageVisible && (customLayout || useWebLayout)) {
				imageFrame.setVisibility(View.GONE);
			} else {
				setupSlider();
				if (showTopBar) {
					setupPageControl();
				}
				int leftMargin = 0;
				int topMargin = 0;
                // Left and top offsets apply only to custom layouts, and the top offset only when
                // the layout mode is "free". For example, touchY 1920, screenScale 1,
                // contentTopRatio 0.25 and fullHeightLayout give (1920 − 200) × 0.25 = 430 px.
                if(RootActivityImpl.secondLaunchFlags.customLayout) {
					leftMargin = (int) (activity.getTouchX() * contentLeftRatio);
					if(RootActivityImpl.secondLaunchFlags.layoutMode.equals("free")){
						// minus top bar height
						if(fullHeightLayout) {
							topMargin = (int) ((activity.getTouchY() - (screenScale * 200)) * contentTopRatio);
						} else {
							topMargin = (int) ((activity.getTouchY() * contentTopRatio));
						}
					}
				}
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
				params.topMargin = topMargin;
				params.leftMargin = leftMargin;

				imageFrame.setLayoutParams(params);
			}

			// A plain web layout gets the web view even when webFirst is false. Custom layouts
			// need webFirst set.
			if(webFirst || (!customLayout && useWebLayout)) {
				setupWebView();
			}

			setupBackground();

			// add buttons
			if(buttonsFirst || (!customLayout && !useWebLayout)) {
				addNavigationButtons();

				// setup buttons (images, click listeners)
				if (customLayout) {
					setupMenuButtons();
				} else {
					setupNavigationImages();
				}
				setupNavigationClicks();
			}
			
			//Setup footer
			if (hasBottomBar || hasFooterBar) {
				ImageButton bb1 = rootLayout.findViewById(R.id.top_footer_Button1);
				Bitmap bm1 = ResourceUtil.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "web/homepage_controll_back.png").getAbsolutePath());
				BitmapDrawable bmd1 = new BitmapDrawable(resources, bm1);
				Bitmap bm1_disabled = ResourceUtil.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "web/homepage_controll_back_disabled.png").getAbsolutePath());
				BitmapDrawable bmd1_disabled = new BitmapDrawable(resources, bm1_disabled);
				//set selector state_enabled -> enabled, -state_enabled -> disabled
				StateListDrawable states = new StateListDrawable();
				states.addState(new int[]{android.R.attr.state_enabled}, bmd1);
				states.addState(new int[]{-android.R.attr.state_enabled}, bmd1_disabled);
				bb1.setImageDrawable(states);

				ImageButton bb2 = rootLayout.findViewById(R.id.top_footer_Button2);
				Bitmap bm2 = ResourceUtil.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "web/homepage_controll_next.png").getAbsolutePath());
				BitmapDrawable bmd2 = new BitmapDrawable(resources, bm2);
				Bitmap bm2_disabled = ResourceUtil.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "web/homepage_controll_next_disabled.png").getAbsolutePath());
				BitmapDrawable bmd2_disabled = new BitmapDrawable(resources, bm2_disabled);
				//set selector state_enabled -> enabled, -state_enabled -> disabled
				StateListDrawable states2 = new StateListDrawable();
				states2.addState(new int[]{android.R.attr.state_enabled}, bmd2);
				states2.addState(new int[]{-android.R.attr.state_enabled}, bmd2_disabled);
				bb2.setImageDrawable(states2);

				ImageButton bb3 = rootLayout.findViewById(R.id.top_footer_Button3);
				Bitmap bm3 = ResourceUtil.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "web/homepage_controll_out.png").getAbsolutePath());
				BitmapDrawable bmd3 = new BitmapDrawable(resources, bm3);
				StateListDrawable states3 = new StateListDrawable();
				states3.addState(new int[]{android.R.attr.state_enabled}, bmd3);
				bb3.setImageDrawable(states3);

				ImageButton bb4 = rootLayout.findViewById(R.id.top_footer_Button4);
				Bitmap bm4 = ResourceUtil.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "web/homepage_controll_reload.png").getAbsolutePath());
				BitmapDrawable bmd4 = new BitmapDrawable(resources, bm4);
				StateListDrawable states4 = new StateListDrawable();
				states4.addState(new int[]{android.R.attr.state_enabled}, bmd4);
				bb4.setImageDrawable(states4);

				View elm = rootLayout.findViewById(R.id.top_footer);
				// With a bottom bar, the 50 dp footer sits above it, overlapping it by 15 dp. At
				// density 2 with a 120 px bar, the footer is 100 px high with a bottom margin of
				// 120 − 30 = 90 px.
				if (hasBottomBar) {
                    int changeBarHeight = (int) activity.mainFragment2.getBottomBarHeight();

					int fixedHeight = 15;
					int minus15Px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) fixedHeight, resources.getDisplayMetrics());
					int dynamicHeight = 50;
					int px50 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) dynamicHeight, resources.getDisplayMetrics());

					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, px50);
					params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    params.bottomMargin = changeBarHeight - minus15Px ;
					elm.setLayoutParams(params);
				} else {
					int phoneHeight = 50;
					int px50 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) phoneHeight, resources.getDisplayMetrics());
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, px50);
					params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					elm.setLayoutParams(params);
				}
			} else {
				// Without a footer flag the footer is hidden, but setupFooterButtons still
				// attaches its click listeners.
				LinearLayout footer = (LinearLayout) rootLayout.findViewById(R.id.top_footer);
				footer.setVisibility(View.GONE);
			}

		}
	}
	
	/**
	 * Acts only on back-key ACTION_DOWN. If the page has history it goes back and consumes the
	 * key. If not, it finishes the activity and returns false.
	 */
	private boolean handleBackKey(View v, int keyCode, KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			if ((keyCode == KeyEvent.KEYCODE_BACK)) {
	    		if(webView.canGoBack()){
					webView.goBack();
					return true;
				}else{
					activity.finish();
				}
	        }
		}
		return false;
	}
	
	/**
	 * Loads currentUrl in one of three ways: with client id and secret headers for the member home
	 * URL, with a token header for business logins using token auth, or plainly, after adding a
	 * member number when one is required. A null or empty URL returns without loading.
	 */
	private void loadWebUrl() {
		if(currentUrl == null || currentUrl.equals("")) return;
		String memberHomeUrl = RootActivityImpl.sessionHolder.getMemberHomeUrl();
		if(currentUrl.equals(memberHomeUrl)){
			String clientId = RootActivityImpl.sessionHolder.getClientId();
			String clientSecret = RootActivityImpl.sessionHolder.getClientSecret();
			Map<String, String> extraHeaders = new HashMap<>();
			extraHeaders.put("X-Pallet-Client-Id", clientId);
			extraHeaders.put("X-Pallet-Client-Secret", clientSecret);
			webView.loadUrl(currentUrl,extraHeaders);
		}else if (RootActivityImpl.sessionHolder.isBizLogin() && useTokenAuth) {
            // The token is read per app id. An empty token still goes into the header, and the URL
            // also gets the members parameter through appendMemberIdToUrl.
            String token = AppPreferences.getInstance(getContext()).getAuthToken(activity.appId);
            Map<String, String> extraHeaders = new HashMap<>();
            extraHeaders.put("X-BizPalletStore-Token", token);
			// An empty token appends the member id.
			if("".equals(token)){
			appendMemberIdToUrl();	
			}	
            webView.loadUrl(currentUrl, extraHeaders);	            
		}else{
			// check MemberNo requirement
			if(activity.memberNumberRequired){
				// With no stored member number, the URL only gets a parameter if it contains one
				// of the member keys. With a stored number, the parameter is always added.
				if(RootActivityImpl.primaryTracker.getMemberNumber().equals("")) {
					appendMemberIdToUrl();
				} else {
					//match memberNo length: 7
					String memberNumber = String.format("%1$07d", Integer.valueOf(RootActivityImpl.primaryTracker.getMemberNumber()));
					// The parameter is joined with "&", or with "?" when the URL has no query yet.
					if(!currentUrl.contains("&members") && !currentUrl.contains("?members")) {
						currentUrl = currentUrl + (currentUrl.contains("?") ? "&" : "?") + "members=" + memberNumber;
					}
				}
			}
			webView.loadUrl(currentUrl);	
			// Once a member key has matched, this replaces webViewClient. After the swap, the
			// footer back/forward updates, link routing and the certificate dialog defined in that
			// field no longer run for this view.
			if (memberUrlMatched){
				webView.setWebViewClient(new WebViewClient(){
				@Override
				public void onPageStarted(WebView view, String url, Bitmap icon) {
				String memberNumber = String.format("%1$07d", Integer.valueOf(RootActivityImpl.primaryTracker.getMemberNumber()));
					// match memberNo length: 7
					if(!url.contains("&members")) {
						// The parameter is added only to this method's local url before it is
						// passed to super.
						url = url + "&members=" + memberNumber;
					}
					super.onPageStarted(view, url, icon);
				   }
				});
			}
		}	
	}
	
	/**
	 * Handles page events for the TopWebView: it updates footer buttons when a page finishes and
	 * decides which links leave the app.
	 */
	private WebViewClient webViewClient= new WebViewClient() {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
		}

		// The back and forward footer buttons are enabled or disabled from the page's history
		// after every load. Their state-list drawables then show the matching image.
		@Override
		public void onPageFinished(WebView view, String url) {
			// disable revert Button
			if (view.canGoBack()) {
				ImageButton bb1 = rootLayout.findViewById(R.id.top_footer_Button1);
				bb1.setEnabled(true);
			}else{
				ImageButton bb1 = rootLayout.findViewById(R.id.top_footer_Button1);
				bb1.setEnabled(false);
			}
			// disable forward Button
			if (view.canGoForward()) {
				ImageButton bb2 = rootLayout.findViewById(R.id.top_footer_Button2);
				bb2.setEnabled(true);
			}else{
				ImageButton bb2 = rootLayout.findViewById(R.id.top_footer_Button2);
				bb2.setEnabled(false);
			}
			// Below API 19 the web view is brought to the front of its siblings after each load.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
				view.bringToFront();
			}
		}

		// http and https stay in the web view. intent: links are converted to an Intent, or send
		// the user to a store listing. Any other scheme is handed to ACTION_VIEW. Every case
		// except http and https returns true.
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (url.startsWith("http:") || url.startsWith("https:")) {
				// load web content internally
				return false;
			}

            if (url.startsWith("intent:")) {
                try {
                    // The intent link is launched only when the package checked here is installed.
                    // It is parsed with URI_INTENT_SCHEME, limited to browsable activities, and
                    // has its explicit component and selector cleared before starting in a new
                    // task.
                    if (isAppInstalled("jp.naver.line.android")){
                        Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                        // only let the link reach browsable activities of other apps
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        intent.setComponent(null);
                        intent.setSelector(null);
                        intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        try {
                            Activity activity = getActivity();
                            activity.startActivity(intent);
                        } catch (ActivityNotFoundException ex) {
                        }
                    }else {
                        // If the package is missing, a market: URI is tried first. If no activity
                        // handles it, an http store-listing URL is tried instead; an exception
                        // from that second attempt is not caught here.
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "jp.naver.line.android")));
                        } catch (ActivityNotFoundException anfe) { // not available in Play Store, so let's try generic URL
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + "jp.naver.line.android")));
                        }
                    }
                } catch (URISyntaxException e) {
                }
                return true;
            }
			// otherwise, try to load link in relevant app
			try{
				// Any exception from parsing or launching is swallowed, and the link is still
				// reported as handled, so the web view stays on its current page.
				Uri fileUri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, fileUri);
				view.getContext().startActivity(intent);
			}catch(Exception e){
			}
			return true;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description,
				String failingUrl) {
		}

		// Asks the user whether to continue after a certificate error. Continue proceeds with the
		// load; cancel aborts it and asks the activity to navigate back.
		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.ofuro_search_security_title);
			builder.setMessage(R.string.ofuro_search_security_warning);
			builder.setPositiveButton(R.string.ofuro_search_security_continue, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					handler.proceed();
				}
			});
			builder.setNegativeButton(R.string.ofuro_search_security_cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					handler.cancel();
					activity.navigate(fragmentTag, "page_back", null);
				}
			});
			AlertDialog dialog = builder.create();
			dialog.show();
		}
	};

	/**
	 * Creates the button views for the fixed layouts and adds them to top_frame in the order they
	 * are declared. Custom layouts return at once because setupMenuButtons creates their buttons.
	 */
	private void addNavigationButtons() {
		if(customLayout ) {
			return;
		}

		// These locals shadow the activity and rootLayout fields inside this method; rootLayout
		// here means the inner top_frame.
		RootActivityImpl activity = (RootActivityImpl)getActivity();
		FrameLayout rootLayout = (FrameLayout) this.rootLayout.findViewById(R.id.scrollView1).findViewById(R.id.top_frame);

		// A guest user is checked before a guest session, so when both flags are set only the
		// three guest-user buttons are created.
		if(activity.isGuestUser){
			arbeitButton = new DrawerItemView(getActivity());
			shainButton = new DrawerItemView(getActivity());
			nightButton = new DrawerItemView(getActivity());
			rootLayout.addView(arbeitButton);
			rootLayout.addView(shainButton);
			rootLayout.addView(nightButton);
		}else if (activity.isGuestSession){
			serviceButton = new DrawerItemView(getActivity());
			memberButton = new DrawerItemView(getActivity());
			// use another button for stamp and column
			navButton2 = new DrawerItemView(getActivity());
			navButton4 = new DrawerItemView(getActivity());
			navButton5 = new DrawerItemView(getActivity());

			rootLayout.addView(serviceButton);
			rootLayout.addView(memberButton);
			rootLayout.addView(navButton2);
			rootLayout.addView(navButton4);
			rootLayout.addView(navButton5);
		}else {
			navButton1 = new DrawerItemView(getActivity());
			navButton2 = new DrawerItemView(getActivity());
			navButton3 = new DrawerItemView(getActivity());
			navButton4 = new DrawerItemView(getActivity());
			navButton5 = new DrawerItemView(getActivity());

			rootLayout.addView(navButton1);
			rootLayout.addView(navButton2);
			rootLayout.addView(navButton3);
			rootLayout.addView(navButton4);
			rootLayout.addView(navButton5);
		}
	}
	
	// Load Images, Event Targets
	private void setupNavigationImages() {
		if(activity.isGuestUser) {
			float shakeLevel = activity.getShakeLevel();
			float scaleFactor = activity.getScaleFactor();
			float heightFactor = shakeLevel * scaleFactor;
			// for body image

			String bodyPath1 = AppPreferences.getInstance(activity.getApplicationContext()).getUrlTemplate() + "top_arbeit.png";
			File nb1File = new File(bodyPath1);
			Bitmap bm1 = ResourceUtil.loadBitmap(nb1File.getAbsolutePath());

			if(activity.getScaleFactor() != 1.0f) {
				// Guest-user images are stretched to the full touch width, and their height is
				// multiplied by the scale factor.
				bm1 = BitmapScaler.scaleBitmap(bm1, activity.getTouchX(), bm1.getHeight() * activity.getScaleFactor());
			}
			BitmapDrawable bmd1 = new BitmapDrawable(getResources(), bm1);
			arbeitButton.setBackgroundDrawable(bmd1);

			String bodyPath2 = AppPreferences.getInstance(activity.getApplicationContext()).getUrlTemplate() + "top_shain.png";
			File nb2File = new File(bodyPath2);
			Bitmap bm2 = ResourceUtil.loadBitmap(nb2File.getAbsolutePath());

			if(activity.getScaleFactor() != 1.0f) {
				bm2 = BitmapScaler.scaleBitmap(bm2, activity.getTouchX(), bm2.getHeight() * activity.getScaleFactor());
			}
			BitmapDrawable bmd2 = new BitmapDrawable(getResources(), bm2);
			shainButton.setBackgroundDrawable(bmd2);

			String bodyPath3 = AppPreferences.getInstance(activity.getApplicationContext()).getUrlTemplate() + "top_night.png";
			File nb3File = new File(bodyPath3);
			Bitmap bm3= ResourceUtil.loadBitmap(nb3File.getAbsolutePath());
			if(activity.getScaleFactor() != 1.0f) {
				bm3 = BitmapScaler.scaleBitmap(bm3, activity.getTouchX(), bm3.getHeight() * activity.getScaleFactor());
			}
			BitmapDrawable bmd3 = new BitmapDrawable(getResources(), bm3);			
			nightButton.setBackgroundDrawable(bmd3);

			float dipValue = 10;
			int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, getActivity().getResources().getDisplayMetrics());
			int buttonWidth = (int) activity.getTouchX();
			// Guest-user buttons are full width and touchX / 5.3 high: 1080 gives about 203 px.
			// They are stacked at 620, 760 and 900 scaled units from the top.
			int buttonHeight = (int) (activity.getTouchX()/5.3);

			FrameLayout.LayoutParams arbeitLp = new FrameLayout.LayoutParams(buttonWidth, buttonHeight);
			arbeitLp.gravity = Gravity.CENTER_HORIZONTAL;
			arbeitLp.topMargin = (int)(620*heightFactor);
			arbeitLp.bottomMargin = px;
			arbeitButton.setLayoutParams(arbeitLp);

			FrameLayout.LayoutParams shainLp = new FrameLayout.LayoutParams(buttonWidth, buttonHeight);
			shainLp.gravity = Gravity.CENTER_HORIZONTAL;
			shainLp.topMargin = (int)(760*heightFactor);
			shainLp.bottomMargin = px;
			shainButton.setLayoutParams(shainLp);

			FrameLayout.LayoutParams sLp = new FrameLayout.LayoutParams(buttonWidth, buttonHeight);
			sLp.gravity = Gravity.CENTER_HORIZONTAL;
			sLp.topMargin = (int)(900*heightFactor);
			sLp.bottomMargin = (int)(110*heightFactor);
			nightButton.setLayoutParams(sLp);

		}else if (activity.isGuestSession) {
			float shakeLevel = activity.getShakeLevel();
			float scaleFactor = activity.getScaleFactor();
			float heightFactor = shakeLevel * scaleFactor;

			String serivcePath = AppPreferences.getInstance(activity.getApplicationContext()).getUrlTemplate() + "top_btn_m-1_service.png";
			File serviceFile = new File(serivcePath);
			Bitmap serviceBm = ResourceUtil.loadBitmap(serviceFile.getAbsolutePath());

			// resize image button; adjust button size
			if(activity.getScaleFactor() != 1.0f) {
				// Guest-session images keep their aspect ratio: both sides are multiplied by the
				// scale factor, and each button's size is taken from its scaled bitmap.
				serviceBm = BitmapScaler.scaleBitmap(serviceBm, serviceBm.getWidth() * activity.getScaleFactor(), serviceBm.getHeight() * activity.getScaleFactor());
			}
			BitmapDrawable serviceBmd = new BitmapDrawable(getResources(), serviceBm);
			serviceButton.setBackgroundDrawable(serviceBmd);

			String memberPath = AppPreferences.getInstance(activity.getApplicationContext()).getUrlTemplate() + "top_btn_m-2_member.png";
			File memberFile = new File(memberPath);
			Bitmap memberBm= ResourceUtil.loadBitmap(memberFile.getAbsolutePath());
			if(activity.getScaleFactor() != 1.0f) {
				memberBm = BitmapScaler.scaleBitmap(memberBm, memberBm.getWidth() * activity.getScaleFactor(), memberBm.getHeight() * activity.getScaleFactor());
			}
			BitmapDrawable memberBmd = new BitmapDrawable(getResources(), memberBm);
			memberButton.setBackgroundDrawable(memberBmd);

			String stampPath = AppPreferences.getInstance(activity.getApplicationContext()).getUrlTemplate() + "top_btn_m-3_stamp.png";
			File stampFile = new File(stampPath);
			Bitmap stampBm= ResourceUtil.loadBitmap(stampFile.getAbsolutePath());
			if(activity.getScaleFactor() != 1.0f) {
				stampBm = BitmapScaler.scaleBitmap(stampBm, stampBm.getWidth() * activity.getScaleFactor(), stampBm.getHeight() * activity.getScaleFactor());
			}
			BitmapDrawable stampBmd = new BitmapDrawable(getResources(), stampBm);
			navButton2.setBackgroundDrawable(stampBmd);

			String columnPath = AppPreferences.getInstance(activity.getApplicationContext()).getUrlTemplate() + "top_btn_m-4_column.png";
			File columnFile = new File(columnPath);
			Bitmap columnBm= ResourceUtil.loadBitmap(columnFile.getAbsolutePath());
			if(activity.getScaleFactor() != 1.0f) {
				columnBm = BitmapScaler.scaleBitmap(columnBm, columnBm.getWidth() * activity.getScaleFactor(), columnBm.getHeight() * activity.getScaleFactor());
			}
			BitmapDrawable columnBmd = new BitmapDrawable(getResources(), columnBm);
			navButton4.setBackgroundDrawable(columnBmd);

			String newsPath = AppPreferences.getInstance(activity.getApplicationContext()).getUrlTemplate() + "top_btn_m-5_news.png";
			File newsFile = new File(newsPath);
			Bitmap newsBm= ResourceUtil.loadBitmap(newsFile.getAbsolutePath());
			if(activity.getScaleFactor() != 1.0f) {
				newsBm = BitmapScaler.scaleBitmap(newsBm, newsBm.getWidth() * activity.getScaleFactor(), newsBm.getHeight() * activity.getScaleFactor());
			}
			BitmapDrawable newsBmd = new BitmapDrawable(getResources(), newsBm);
			navButton5.setBackgroundDrawable(newsBmd);

			float dipValue = 1;
			// A 1 dp unit, so px × 16 gives 16 dp of space under the first row.
			int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, getActivity().getResources().getDisplayMetrics());

			FrameLayout.LayoutParams serviceLp = new FrameLayout.LayoutParams(serviceBm.getWidth(), serviceBm.getHeight());
			serviceLp.gravity = Gravity.TOP;
			serviceLp.topMargin = (int)(435*heightFactor);
			serviceLp.bottomMargin = px * 16;
			serviceButton.setLayoutParams(serviceLp);

			FrameLayout.LayoutParams serviceLp2 = new FrameLayout.LayoutParams(memberBm.getWidth(), memberBm.getHeight());
			serviceLp2.gravity = Gravity.TOP|Gravity.CENTER_HORIZONTAL;
			serviceLp2.topMargin = (int)(435*heightFactor);
			serviceLp2.rightMargin = (int)(activity.getTouchX() * 0.005) ;
			serviceLp2.bottomMargin = px * 16;
			memberButton.setLayoutParams(serviceLp2);

			FrameLayout.LayoutParams serviceLp3 = new FrameLayout.LayoutParams(stampBm.getWidth(), stampBm.getHeight());
			serviceLp3.gravity = Gravity.TOP|Gravity.RIGHT;
			serviceLp3.topMargin = (int)(435*heightFactor);
			navButton2.setLayoutParams(serviceLp3);
			// keep column and news with same spaces
			FrameLayout.LayoutParams serviceLp4 = new FrameLayout.LayoutParams(columnBm.getWidth(), columnBm.getHeight());
			serviceLp4.gravity = Gravity.TOP|Gravity.CENTER_HORIZONTAL;
			serviceLp4.rightMargin = (int)(activity.getTouchX() * 0.005) ;
			// The second row's top is 91.2% of the touch width (985 px for 1080), so its position
			// follows the width and not heightFactor.
			serviceLp4.topMargin = (int)(activity.getTouchX() * 0.912);
			navButton4.setLayoutParams(serviceLp4);

			FrameLayout.LayoutParams serviceLp5 = new FrameLayout.LayoutParams(newsBm.getWidth(), newsBm.getHeight());
			serviceLp5.gravity = Gravity.TOP|Gravity.RIGHT;
			serviceLp5.topMargin = (int)(activity.getTouchX() * 0.912);
			serviceLp5.bottomMargin = (int)(110*heightFactor) ;
			navButton5.setLayoutParams(serviceLp5);


		} else {
			float shakeLevel = activity.getShakeLevel();
			float scaleFactor = activity.getScaleFactor();

			float heightFactor = shakeLevel * scaleFactor;

			// Regular buttons get their targets from activity URLs; menuClickListener later
			// navigates with the clicked item.
			navButton1.setTarget(activity.apiEndpoint, DrawerItemView.NavigationType.NAVIGATION_TOP);
			navButton2.setTarget(activity.navUrl2, DrawerItemView.NavigationType.NAVIGATION_TOP);
			navButton3.setTarget(activity.navUrl3, DrawerItemView.NavigationType.NAVIGATION_TOP);
			navButton4.setTarget(activity.navUrl4, DrawerItemView.NavigationType.NAVIGATION_TOP);
			navButton5.setTarget(activity.navUrl5, DrawerItemView.NavigationType.NAVIGATION_TOP);

			float dipValue = 10;
			int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, getActivity().getResources().getDisplayMetrics());
			FrameLayout.LayoutParams nb1Lp;

			// 2 cells for upper row, 3 cells for lower row
			nb1Lp = new FrameLayout.LayoutParams((int) (activity.getTouchX()/2), (int) (activity.getTouchX()/6*2));
			nb1Lp.gravity = Gravity.TOP;
			nb1Lp.topMargin = (int)(620*heightFactor);
			nb1Lp.bottomMargin = px;
			navButton1.setLayoutParams(nb1Lp);

			FrameLayout.LayoutParams nb2Lp;
			nb2Lp = new FrameLayout.LayoutParams((int) (activity.getTouchX()/2), (int) (activity.getTouchX()/6*2));
			nb2Lp.gravity = Gravity.TOP|Gravity.RIGHT;
			nb2Lp.topMargin = (int)(620*heightFactor);
			nb2Lp.bottomMargin = px;
			navButton2.setLayoutParams(nb2Lp);
			// top cells end

			FrameLayout.LayoutParams nbL3Lp;
			// The cast binds before the division, so the width is integer division of the
			// truncated touch width. The height is truncated to (int)(touchX × 0.334) and then
			// scaled by 0.801: 1080 gives 360, then 288 px.
			nbL3Lp = new FrameLayout.LayoutParams((int) activity.getTouchX()/3, (int) ((int) (activity.getTouchX()*0.334)*0.801));
			nbL3Lp.gravity = Gravity.TOP|Gravity.LEFT;
			nbL3Lp.topMargin = (int)(850*heightFactor) + px/3;
			navButton3.setLayoutParams(nbL3Lp);

			FrameLayout.LayoutParams nbL4Lp;
			nbL4Lp = new FrameLayout.LayoutParams((int) activity.getTouchX()/3, (int) ((int) (activity.getTouchX()*0.334)*0.801));
			nbL4Lp.gravity = Gravity.TOP|Gravity.CENTER_HORIZONTAL;
			nbL4Lp.topMargin = (int)(850*heightFactor) + px/3;
			navButton4.setLayoutParams(nbL4Lp);

			FrameLayout.LayoutParams nbL5Lp;
			nbL5Lp = new FrameLayout.LayoutParams((int) activity.getTouchX()/3, (int) ((int) (activity.getTouchX()*0.334)*0.801));
			nbL5Lp.gravity = Gravity.TOP|Gravity.RIGHT;
			nbL5Lp.topMargin = (int)(850*heightFactor) + px/3;
			nbL5Lp.bottomMargin = (int)(110*heightFactor);
			// The last cell's bottom margin leaves room at the bottom. With a bottom bar the
			// margin is the bar height + 35 dp; with a footer it is 50 dp; otherwise it is 0 or
			// the bar height, depending on fullHeightLayout.
			if (hasBottomBar) {
                int changeBarHeight = (int) activity.mainFragment2.getBottomBarHeight();

				int fixedMargin_15 = 15;
				int px15 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) fixedMargin_15, resources.getDisplayMetrics());
				int fixedHeightFooter = 50;
				int px50 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) fixedHeightFooter, resources.getDisplayMetrics());
				nbL5Lp.bottomMargin = changeBarHeight + (px50 - px15);

			} else if(hasFooterBar){
				int fixedHeightFooter = 50;
				int px50 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) fixedHeightFooter, resources.getDisplayMetrics());
				nbL5Lp.bottomMargin = px50;
			} else {
				if(!fullHeightLayout) {
					nbL5Lp.bottomMargin = 0;
				} else {
					nbL5Lp.bottomMargin = (int) activity.mainFragment2.getBottomBarHeight();
				}
			}
			navButton5.setLayoutParams(nbL5Lp);
		}
	}

	/**
	 * Attaches click handlers. Each handler plays clickAnimation first and navigates from
	 * onAnimationEnd, so the action runs only after the animation finishes.
	 */
	private void setupNavigationClicks() {
		if(activity.isGuestUser) {

			arbeitButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					clickAnimation.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {
						}
						@Override
						public void onAnimationRepeat(Animation animation) {
						}
						@Override
						public void onAnimationEnd(Animation animation) {
							Bundle params = new Bundle();
							params.putString("MOVE_URL", activity.currentTab);
							// The tab value from the activity is passed as MOVE_URL to the
							// "move_web" navigation.
							callback.navigate(fragmentTag, "move_web", params);					}
					});
					// load page after the click animation
					view.startAnimation(clickAnimation);
				}
			});

			shainButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					clickAnimation.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {
						}
						@Override
						public void onAnimationRepeat(Animation animation) {
						}
						@Override
						public void onAnimationEnd(Animation animation) {
							// currentUrl changes before navigating, so a later loadWebUrl on this
							// fragment starts from the address store's default URL.
							setActiveUrl(RootActivityImpl.addressStore);
							Bundle params = new Bundle();
							params.putString("MOVE_URL", activity.shainUrl);
							callback.navigate(fragmentTag, "move_web", params);
						}
					});
					// load page after the click animation
					view.startAnimation(clickAnimation);
				}
			});

			nightButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					clickAnimation.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {
						}
						@Override
						public void onAnimationRepeat(Animation animation) {
						}
						@Override
						public void onAnimationEnd(Animation animation) {
							Bundle params = new Bundle();
							params.putString("MOVE_URL", activity.pendingUrlOpen);
							callback.navigate(fragmentTag, "move_web", params);
						}
					});
					// load page after the click animation
					view.startAnimation(clickAnimation);
				}
			});
			
			
		}else if (activity.isGuestSession){

			serviceButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					clickAnimation.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {
						}
						@Override
						public void onAnimationRepeat(Animation animation) {
						}
						@Override
						public void onAnimationEnd(Animation animation) {
							// clear the member session
							RootActivityImpl.memberSession.clearStoredData();
							callback.navigate(fragmentTag, "get_zuttoride_member_info", null);

							callback.navigate(fragmentTag, "move_loadservice", null);
						}
					});
					view.startAnimation(clickAnimation);
				}
			});


			memberButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					clickAnimation.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {
						}
						@Override
						public void onAnimationRepeat(Animation animation) {
						}
						@Override
						public void onAnimationEnd(Animation animation) {
							// clear the member session
							RootActivityImpl.memberSession.clearStoredData();
							callback.navigate(fragmentTag, "move_zuttoride_login", null);
						}
					});
					view.startAnimation(clickAnimation);
				}
			});
			
			navButton2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					clickAnimation.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {
						}
						@Override
						public void onAnimationRepeat(Animation animation) {
						}
						@Override
						public void onAnimationEnd(Animation animation) {
							callback.navigate(fragmentTag, "move_stamp", null);
						}
					});
					view.startAnimation(clickAnimation);
				}
			});

			navButton4.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					clickAnimation.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {
						}
						@Override
						public void onAnimationRepeat(Animation animation) {
						}
						@Override
						public void onAnimationEnd(Animation animation) {
							// column page
							Bundle params = new Bundle();
							// The column URL comes from a string resource, not from activity
							// fields.
							params.putString("MOVE_URL", resources.getString(R.string.zuttoride_column_url));
							callback.navigate(fragmentTag, "move_web", params);
						}
					});
					view.startAnimation(clickAnimation);
				}
			});

			navButton5.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					clickAnimation.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {
						}
						@Override
						public void onAnimationRepeat(Animation animation) {
						}
						@Override
						public void onAnimationEnd(Animation animation) {
							callback.navigate(fragmentTag, "move_news", null);
						}
					});
					view.startAnimation(clickAnimation);
				}
			});


		} else if(customLayout) {
			// attach click listeners with custom menu types
			FrameLayout rootLayout = (FrameLayout) this.rootLayout.findViewById(R.id.scrollView1).findViewById(R.id.top_frame);
			// Only tags of buttons that were actually added are stored, so findViewWithTag finds a
			// view for each of them inside top_frame.
			for (String buttonTag : (List<String>) (buttonTags)) {
				DrawerItemView button = rootLayout.findViewWithTag(buttonTag);
				button.setOnClickListener(menuClickListener);
			}
		} else {
			// The regular layout gives all five buttons the shared listener, which decides what to
			// do from each button's move type.
			navButton1.setOnClickListener(menuClickListener);
			navButton2.setOnClickListener(menuClickListener);
			navButton3.setOnClickListener(menuClickListener);
			navButton4.setOnClickListener(menuClickListener);
			navButton5.setOnClickListener(menuClickListener);
		}
	}

	/**
	 * Buttons whose move type is MOVE_NONE are ignored without animating. The rest animate and
	 * then navigate with the clicked DrawerItemView.
	 */
	private View.OnClickListener menuClickListener = new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				// show animation for moves
				final DrawerItemView item = (DrawerItemView) view;
				if(item != null && item.moveType == DrawerItemView.MoveType.MOVE_NONE) {
					return;
				}
				clickAnimation.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}
					@Override
					public void onAnimationRepeat(Animation animation) {
					}
					@Override
					public void onAnimationEnd(Animation animation) {
						callback.navigate(fragmentTag, item);
					}
				});
				view.startAnimation(clickAnimation);
			}
		};
	
	/**
	 * Creates one DrawerItemView per visible JSON entry "button1", "button2" and so on, positions
	 * each from its fractional coordinates, and then gives the lowest button a bottom margin so
	 * the content can scroll clear of the bars.
	 */
	private void setupMenuButtons() {

		FrameLayout rootLayout = (FrameLayout) this.rootLayout.findViewById(R.id.scrollView1).findViewById(R.id.top_frame);
		// clear previous menu tags
		if(buttonTags != null && buttonTags.size() > 0) {
			// The old tag list is emptied before a new list replaces it, so only tags from this
			// pass remain.
			buttonTags.clear();
		}
		buttonTags = new ArrayList<String>();

		try {
			// generate menu image buttons
			float dipValue = 10;
			int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, getActivity().getResources().getDisplayMetrics());

            JSONObject data = RootActivityImpl.secondLaunchFlags.buttonConfig;

			// iterate and add buttons; track last button's y-position
			int idx = 1;
			int lastTopMargin = 0;
			String lastButton = "";
			// The loop stops at the first missing index, so entries after a gap in the numbering
			// are ignored. Each entry must have type, x_position and y_position, or a
			// JSONException ends setup.
			while (data.has("button" + String.valueOf(idx))) {
				String buttonType = data.getJSONObject("button" + String.valueOf(idx)).getString("type");
				double xPos = data.getJSONObject("button" + String.valueOf(idx)).getDouble("x_position");
				double yPos = data.getJSONObject("button" + String.valueOf(idx)).getDouble("y_position");
				// A missing or null top_visible counts as visible; otherwise its boolean decides.
				// A hidden entry still uses up its index, so the tags of the later entries keep
				// their JSON numbers.
				boolean visibility = data.getJSONObject("button" + String.valueOf(idx)).isNull("top_visible");

				if(!visibility){
					visibility = data.getJSONObject("button" + String.valueOf(idx)).getBoolean("top_visible");
				}

				// remove from layout if not required
				if(!visibility) {
					idx ++;
					continue;
				}

                // Strips a ",false" or ",true" suffix so that only the type name reaches setTarget
                // and the substring checks below.
                if(buttonType.contains(",false")) {
                    buttonType = buttonType.replace(",false", "");
                }
                if(buttonType.contains(",true")) {
                    buttonType = buttonType.replace(",true", "");
                }

				// setup button layout and image
				DrawerItemView itemButton = new DrawerItemView(getActivity());

				itemButton.setTarget(buttonType, DrawerItemView.NavigationType.NAVIGATION_TOP);
				itemButton.setTag("button" + String.valueOf(idx));

				FrameLayout.LayoutParams itemLp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
				itemLp.gravity = Gravity.TOP;
				// When the layout style is not free and either the image or the web area comes
				// first, y is measured under those areas. Otherwise it is a fraction of the touch
				// height, reduced by 200 × screenScale when there is a bottom bar or full height.
				if(LayoutConfig.getInstance(getActivity()).getLayoutStyle() != LayoutConfig.LayoutStyle.LAYOUT_STYLE_FREE
						&& (topImageVisible || webFirst)) {
					if(topImageVisible && webFirst) {
						int basicTopYmsg = (int)(screenScale * 620) + (int)(activity.getTouchY());
						itemLp.topMargin = basicTopYmsg - (int)(screenScale * 200) + (int)(445 * screenScale * yPos);

					} else if(topImageVisible) {
						float heightFactor = screenScale;
						int basicTopY = 0;
						if (wideMode && showTopBar) {
							// Worked case with screenScale 2, contentHeightRatio 0.5, wideMode and
							// showTopBar: basicTopY = 536 × 2 × 0.5 + 74 × 2 = 684. A yPos of 0.1
							// at full height adds 445 × 2 × 0.1 = 89, giving a top margin of 773
							// px.
							basicTopY = (int)((536 * heightFactor * contentHeightRatio) + (74 * heightFactor));
						} else if(!wideMode && showTopBar || (wideMode && !showTopBar)) {
							basicTopY = (int)((536 * heightFactor * contentHeightRatio) + (33 * heightFactor));
						} else {
							basicTopY = (int)((536 * heightFactor * contentHeightRatio) + (11 * heightFactor));
						}
						if(fullHeightLayout){
							itemLp.topMargin = basicTopY + (int)(445 * screenScale * yPos);
						} else {
							itemLp.topMargin = basicTopY + (int)(645 * screenScale * yPos);
						}
					} else {
						int basicTopYmsg = (int)(activity.getTouchY());
						itemLp.topMargin = basicTopYmsg - (int)(screenScale * 200) + (int)(445 * screenScale * yPos);
					}

				} else {
					if(hasBottomBar){
						itemLp.topMargin = (int)((activity.getTouchY() - (screenScale * 200)) * yPos);
					} else if(fullHeightLayout){
						itemLp.topMargin = (int)((activity.getTouchY() - (screenScale * 200)) * yPos);
					} else{
						itemLp.topMargin = (int)(activity.getTouchY() * yPos);
					}
				}
				//set height for rectangles (ta-17)
				if(buttonType.contains("ta-17")){
					itemLp.height = (int)(2.8*px);
				}
				itemLp.leftMargin = (int)(activity.getTouchX() * xPos);
				//To keep min bottom margin
				itemLp.bottomMargin = px;

				// The same LayoutParams object is changed further below. The view keeps this
				// reference, so those later changes still take effect when the view is laid out.
				itemButton.setLayoutParams(itemLp);
				
				// For this app id, certain types get fixed positions. The checks are substring
				// matches: "r-10", "r-11" and "r-12" also contain "r-1", so their later blocks
				// override the "r-1" values.
				if (activity.appId.equals("1292")) {
					
					if(buttonType.contains("r-1")){
						itemLp.topMargin = (int)(10*screenScale);
						itemLp.height = (int)(3.2*px);
					}
					
					if(buttonType.contains("r-6")){
					
						itemLp.height = (int)(2.8*px);
						itemLp.topMargin = (int)(495*screenScale);
					}
					
					if(buttonType.contains("r-7") || buttonType.contains("r-8"))
					{
						itemLp.topMargin = (int)(560*screenScale);	
					}
					
					if(buttonType.contains("r-9"))
					{
						itemLp.height = (int)(2.8*px);
						itemLp.topMargin = (int)(770*screenScale);
					}
					
					if(buttonType.contains("r-10") || buttonType.contains("r-11"))
					{
						itemLp.height = FrameLayout.LayoutParams.WRAP_CONTENT;
						itemLp.topMargin = (int)(830*screenScale);
					}
					
					if(buttonType.contains("r-12")) {
						itemLp.height = FrameLayout.LayoutParams.WRAP_CONTENT;
						// Whether r-12 gets an offset of 80 or 70 scaled units depends on the
						// activity's drawerWidth and pageCount values, as compared here.
						if((activity.drawerWidth >= 1440 && activity.pageCount >= 520)|| (activity.drawerWidth >= 1080 && activity.pageCount <= 445) ){
							itemLp.topMargin = (int)(80*screenScale);
						}else{
							itemLp.topMargin = (int)(70*screenScale);
						}
					}
				}

				rootLayout.addView(itemButton);

				// Keeps the button with the largest top margin; when two are equal, the first one
				// is kept. Since the search starts at 0, a button whose top margin is 0 or less is
				// never picked.
				if(lastTopMargin < itemLp.topMargin) {
					lastTopMargin = itemLp.topMargin;
					lastButton = "button" + String.valueOf(idx);
				}

				buttonTags.add("button" + String.valueOf(idx));
				idx += 1;
			}

			// If no button qualified, the bottom margin is left as it is.
			if(lastButton.length() == 0) {
				return;
			}

			DrawerItemView itemButton = (DrawerItemView) rootLayout.findViewWithTag(lastButton);
			FrameLayout.LayoutParams newLp = (FrameLayout.LayoutParams) itemButton.getLayoutParams();

			// Uses the same three-way bottom-margin rule as the last regular cell, applied to the
			// lowest JSON button.
			if (hasBottomBar) {
				int changeBarHeight = (int) activity.mainFragment2.getBottomBarHeight();

				int fixedMargin_15 = 15;
				int px15 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) fixedMargin_15, resources.getDisplayMetrics());
				int fixedHeightFooter = 50;
				int px50 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) fixedHeightFooter, resources.getDisplayMetrics());
				newLp.bottomMargin = changeBarHeight + (px50 - px15);
			} else if(hasFooterBar){
				int fixedHeightFooter = 50;
				int px50 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) fixedHeightFooter, resources.getDisplayMetrics());

				newLp.bottomMargin = px50;
			} else {

				if(!fullHeightLayout) {
					newLp.bottomMargin = 0;
				} else {
					newLp.bottomMargin = (int) activity.mainFragment2.getBottomBarHeight();
				}
			}
			itemButton.setLayoutParams(newLp);

		} catch (JSONException e) {
		}
	}
	
	/**
	 * Wires the four footer buttons: web back, web forward, open the current page in an external
	 * viewer, and reload. Each handler uses the webView field when it is clicked.
	 */
	private void setupFooterButtons(){
		ImageButton ib1 = rootLayout.findViewById(R.id.top_footer_Button1);
		ib1.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				webView.goBack();
			}
		});

		ImageButton ib2 = rootLayout.findViewById(R.id.top_footer_Button2);
		ib2.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				webView.goForward();
            }
        });
		
		ImageButton ib3 = rootLayout.findViewById(R.id.top_footer_Button3);
		ib3.setOnClickListener (new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String targetWebsite = webView.getUrl();
                Uri webUrl = Uri.parse(targetWebsite);
                Intent it = new Intent(Intent.ACTION_VIEW, webUrl);
                startActivity(it);
            }
        });
		
		ImageButton ib4 = rootLayout.findViewById(R.id.top_footer_Button4);
		ib4.setOnClickListener (new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				webView.reload();
			}
        });
		
	}
	
	/**
	 * Sets the home background image from the common template path on the outer layout. It clears
	 * the scroll view's and frame's own backgrounds so the image shows through.
	 */
	private void setupBackground() {
		RootActivityImpl activity = (RootActivityImpl) getActivity();
		ScrollView scrollView = (ScrollView) rootLayout.findViewById(R.id.scrollView1);
		Bitmap bm=null;

		String bodyPath = AppPreferences.getInstance(activity.getApplicationContext()).getUrlTemplateCommon() + "home_bg.png";
		File nb1File = new File(bodyPath);
		bm = ResourceUtil.loadBitmap(nb1File.getAbsolutePath());
		
		BitmapDrawable bmd = new BitmapDrawable(getResources(), bm);
		FrameLayout frameLayout = (FrameLayout) scrollView.findViewById(R.id.top_frame);
		scrollView.setBackground(null);
		frameLayout.setBackground(null);
		rootLayout.setBackgroundDrawable(bmd);
	}
	
	/**
	 * A package counts as installed when getApplicationInfo finds it; NameNotFoundException means
	 * false.
	 */
	public boolean isAppInstalled(String packagename) {
		PackageManager pm = activity.getPackageManager();
		ApplicationInfo info;
		try {
		    info = pm.getApplicationInfo(packagename, 0 );
		} catch(PackageManager.NameNotFoundException e) {
		    info = null;
		}
		return info != null;
	}
	
	// The store's default page becomes the one the web area starts from.
	private void setActiveUrl(LoginState2 store) {
		currentUrl = store.getDefaultUrl();
	}

	/**
	 * Loading starts from originalUrl again, so a members parameter added earlier is dropped
	 * before loadWebUrl adds it afresh.
	 */
	public void reloadWebView(){
		if(webView == null){
			return;
		}
		if(originalUrl != null) {
			currentUrl = originalUrl;
		}
		loadWebUrl();
	}
	
	// Auto slide initiator
	public void startAutoSlide(final ViewPager viewPager){
		slideRunnable = new Runnable() {
			@Override
			public void run() {
				autoSliding = true;

				int currentPage = viewPager.getCurrentItem();
				loopCount = slideCount+1;

				// With two items there is no copy page. slideIndex goes 0, 1, and when it reaches
				// 2 it is reset to 0, so the pager animates back and forth between the two slides.
				if(slideCount == 2){
					// adjust switch issue
					if(slideIndex == slideCount){
						slideIndex = 0;
					}
				if(slideScroller != null){
					slideScroller.setDuration(500);
				}
					viewPager.setCurrentItem(slideIndex++,true);
					viewPager.setOnPageChangeListener(pageChangeListener);

				}else{
					// for 3 or more slider pages, follow the position the user swiped to
					if(currentPage > slideIndex && currentPage != loopCount - 1){
						slideIndex = currentPage + 1;
					}else if(currentPage < slideIndex-1){
						slideIndex = currentPage + 1;
					}

					// jump back without animation from the last page
					if(slideScroller == null) {
						// the pager keeps its default scroller
					} else if(currentPage == loopCount - 1) {
						// From the copy page (index 3 when there are three items) the move to page
						// 0 takes 0 ms. Because the copy looks like page 0, the loop appears
						// seamless.
						slideScroller.setDuration(0);
					}else{
						slideScroller.setDuration(500);
					}

					viewPager.setCurrentItem(slideIndex, true);
					viewPager.setOnPageChangeListener(pageChangeListener);
					slideIndex++;
					// should be only for last slider
					if(slideIndex >= loopCount ) {
						if(slideScroller != null) {
							slideScroller.setDuration(0);
						}
						slideIndex = 0;
					}
				}
				startAutoSlide(viewPager);
			}
		};

		if(slideIndex == 0) {
			// short wait on the first slide
			slideDelay = 550;
		}else{
			slideDelay = activity.defaultDelay;
		}
		slideHandler.postDelayed(slideRunnable, slideDelay);
	}

	// Auto slide stopper
	public void stopAutoSlide(){
		// Passing null removes every pending runnable and message on slideHandler, not only the
		// current slideRunnable.
		slideHandler.removeCallbacksAndMessages(null);
	}

	/**
	 * Indicator numbers start at 1, so selection 1 shows pager page 0.
	 */
	@Override
	public void onPageControlSelected(int arg0) {

		int selectedPage;
		selectedPage = arg0;
		// page control numbers start at 1
		viewPager.setCurrentItem(selectedPage-1);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * Handles the result of the photo picker started with request code 1. If data is null, for
	 * example after a cancel, the exception is caught and logged.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1) {
			try {
				// uri for file selection
				Uri selectedImage = data.getData();
				// When the content URI cannot be resolved to a file path, nothing changes. On
				// success the photo is shown at once and its path is stored for Glide on the next
				// build.
				String jpgFilePath = BitmapScaler.resolvePath(getContext(), selectedImage, getContext().getContentResolver());

				if (jpgFilePath == null) return;

				Bitmap bitmap = ResourceUtil.loadBitmap(jpgFilePath);
				homePhotoView.setImageBitmap(bitmap);
				AppPreferences.getInstance(getActivity()).setImageUpload(jpgFilePath);
			} catch (Exception e) {
				SentryLogcatAdapter.e(fragmentTag, "Exception occurred:" ,e);
			}
		}
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	/**
	 * Caches the activity and screen scale, resets activity flags, applies the top-bar buttons
	 * from the arguments, and copies the layout flags used by later setup into fields. It must run
	 * before onCreateView and the posted setup.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fragmentTag = "TopFragment";

		// refresh instances and layout
		activity = (RootActivityImpl) getActivity();
		resources = getActivity().getResources();
		screenWidth = activity.getTouchX();

		screenScale = activity.getShakeLevel()*activity.getScaleFactor();

		if(activity != null) {

			// setup activity
			activity.isFirstGuideShown = false;
			activity.resetBusyFlag();

			Bundle arguments = getArguments();
			// Add navigation handlers
			activity.callRetryCount = 0;
            // The left and right navigation ids from the arguments are kept in inherited fields;
            // onResume uses them again to choose the top-bar icons.
            if(arguments != null && activity.mainFragment != null) {
                leftNavigation = arguments.getInt("LEFT_NAVIGATION");
                activity.mainFragment.updateLeftButton(leftNavigation);
                activity.mainFragment.setLeftClickListener(leftNavigation);

                rightNavigation = arguments.getInt("RIGHT_NAVIGATION");
                activity.mainFragment.updateRightButton(rightNavigation);
                activity.mainFragment.setRightClickListener(rightNavigation);
            }

			// Set footer view
			if (activity.mainFragment2 != null && !activity.isFinishing()) {
				activity.setFragmentVisible(true);
			}

	        showNavigation = activity.isMycarMode;
			useWebLayout = activity.isLoading;
			fullHeightLayout = activity.pendingRestart;

	        // An enabled bottom bar forces fullHeightLayout on, whatever value the activity
	        // provided.
	        if (RootActivityImpl.secondLaunchCache.bottomBarEnabled) {
				fullHeightLayout = true;
				hasBottomBar = true;
			}
			if(RootActivityImpl.secondLaunchCache.footerBarEnabled){
				hasFooterBar = true;
			}

	        customLayout = RootActivityImpl.secondLaunchFlags.customLayout;
	        // Custom layouts take every visibility, order and ratio field from the launch flags. A
	        // plain web layout only turns off the top image and buttons-first.
	        if(customLayout) {
	            topImageVisible = RootActivityImpl.secondLaunchFlags.topImageVisible;
	            webFirst = RootActivityImpl.secondLaunchFlags.webFirst;
	            buttonsFirst = RootActivityImpl.secondLaunchFlags.buttonsFirst;

	            contentWidthRatio = RootActivityImpl.secondLaunchFlags.contentWidthRatio;
	            contentHeightRatio = RootActivityImpl.secondLaunchFlags.contentHeightRatio;
	            contentLeftRatio = RootActivityImpl.secondLaunchFlags.contentLeftRatio;
	            contentTopRatio = RootActivityImpl.secondLaunchFlags.contentTopRatio;

				wideMode = RootActivityImpl.secondLaunchFlags.wideMode;
	            showTopBar = RootActivityImpl.secondLaunchFlags.showTopBar;
				webWidthRatio = RootActivityImpl.secondLaunchFlags.webWidthRatio;
	            webHeightRatio = RootActivityImpl.secondLaunchFlags.webHeightRatio;
	            webLeftRatio = RootActivityImpl.secondLaunchFlags.webLeftRatio;
	            webTopRatio = RootActivityImpl.secondLaunchFlags.webTopRatio;
	        } else if(useWebLayout) {
	            // web layout does not have top image components
	            topImageVisible = false;
	            buttonsFirst = false;
	        }
		}

	}

	/**
	 * Returns the retained layout when one exists, detaching it from its old parent first.
	 * Otherwise it inflates a new layout and starts a thread whose run() posts the view setup to
	 * the main thread. If container is null it returns null before building anything.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		activity.initStorageDirs(activity.appId, AppPreferences.getInstance(getContext()).getLanguage(activity.appId));

		if (container == null) {
			return null;
		}

		if (rootLayout != null) {
			ViewGroup parent = (ViewGroup) rootLayout.getParent();
			if (parent != null) {
				parent.removeView(rootLayout);
			}
			return rootLayout;
		}

		// Views are built whenever no layout was retained.
		if (rootLayout == null) {
			rootLayout = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_top, null);
			clickAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.top_btn_anim);
			// Setup is deferred through run(). Until the posted runnable runs, the layout contains
			// only the inflated XML.
			new Thread(this).start();
		}

        // The popup flag is set only once, for a non-empty user id, and the startup check runs
        // only if the activity's isFirstGuideShown flag is set at this point.
        if (!AppPreferences.getInstance(activity).getUserId(activity.appId).isEmpty() && !AppPreferences.getInstance(activity).isOncePopup()) {
            AppPreferences.getInstance(activity).setOncePopup(true);
            if(activity.isFirstGuideShown) {
                activity.runStartupCheck();
            }
        }
		return rootLayout;
	}

	// release memory
	@Override
	public void onDestroy() {

		if (webView != null) {
			webView.stopLoading();
			webView.setWebViewClient(null);
			webView.setWebChromeClient(null);
			webView.destroy();
			webView = null;
		}

		if (webViewClient != null) {
			webViewClient = null;
		}

		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}

		if (homePhotoView != null) {
			homePhotoView.setOnClickListener(null);
			homePhotoView.setImageDrawable(null);
			homePhotoView.setBackgroundDrawable(null);
			homePhotoView = null;
		}
		if (homeBitmap != null) {
			homeBitmap.recycle();
			homeBitmap = null;
		}

		if (pageControl != null) {
			pageControl.release();
			pageControl = null;
		}

		if (navButton1 != null) {
			navButton1.setOnClickListener(null);
			navButton1.release();
			navButton1 = null;
		}

		if (navButton2 != null) {
			navButton2.setOnClickListener(null);
			navButton2.release();
			navButton2 = null;
		}

		if (navButton3 != null) {
			navButton3.setOnClickListener(null);
			navButton3.release();
			navButton3 = null;
		}

		if (navButton4 != null) {
			navButton4.setOnClickListener(null);
			navButton4.release();
			navButton4 = null;
		}

		if (navButton5 != null) {
			navButton5.setOnClickListener(null);
			navButton5.release();
			navButton5 = null;
		}

		if(menuClickListener != null) {
			menuClickListener = null;
		}

		if(arbeitButton != null){
			arbeitButton.setBackgroundDrawable(null);
			arbeitButton.release();
			arbeitButton = null;
		}
		if(nightButton != null){
			nightButton.setBackgroundDrawable(null);
			nightButton.release();
			nightButton = null;
		}
		if(shainButton != null){
			shainButton.setBackgroundDrawable(null);
			shainButton.release();
			shainButton = null;
		}

		if(serviceButton != null){
			serviceButton.setBackgroundDrawable(null);
			serviceButton.release();
			serviceButton = null;
		}
		
		if(memberButton != null){
			memberButton.setBackgroundDrawable(null);
			memberButton.release();
			memberButton = null;
		}

		if(slideScroller != null){
			slideScroller = null;
		}

		if(pagerAdapter != null){
			pagerAdapter.release();
			pagerAdapter = null;
		}

		if (viewPager != null) {
			viewPager.setOnTouchListener(null);
			viewPager.setOnPageChangeListener(null);
			viewPager.setAdapter(null);
			viewPager = null;
		}

		if (pageChangeListener != null) {
			pageChangeListener = null;
		}

		if(slideRunnable != null){
			// Removes only the latest runnable. stopAutoSlide is the method that clears every
			// pending tick.
			slideHandler.removeCallbacks(slideRunnable);
			slideRunnable = null;
		}

		if (rootLayout != null) {
			rootLayout.setBackgroundDrawable(null);
			rootLayout.setBackground(null);
			rootLayout.removeAllViews();
			rootLayout = null;
		}
		super.onDestroy();
		RootActivityImpl.isFirstLaunch = false;
	}

	// release view controls
	@Override
	public void onDestroyView() {
		activity.isEmpty = false;
		super.onDestroyView();

		if (rootLayout != null) {
			ViewGroup parent = (ViewGroup) rootLayout.getParent();
			if (parent != null){
				parent.removeView(rootLayout);
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	// track activity
	@Override
	public void onResume() {
		super.onResume();
		activity.initStorageDirs(activity.appId, AppPreferences.getInstance(getContext()).getLanguage(activity.appId));
		if(activity != null) {

            // rootLayout is dereferenced here without a check, so onResume relies on onCreateView
            // having set it.
            ScrollView scroll = (ScrollView)rootLayout.findViewById(R.id.scrollView1);
            scroll.fullScroll(ScrollView.FOCUS_UP);
			activity.isFirstGuideShown = false;
			activity.resetBusyFlag();

			activity.sendMemberCheck();

			activity.isEmpty = true;
			activity.pendingLaunch = false;
			activity.isAppRunning = false;
			activity.callRetryCount = 0;

			if(activity.mainFragment != null) {

				// navigation buttons from the fragment arguments
				if (this.leftNavigation >= 0) {
					activity.mainFragment.updateNavIcon(this.leftNavigation, 0);
					activity.mainFragment.setNavClickListener(this.leftNavigation, 0);
				} else {
					activity.mainFragment.updateLeftButton(0);
					activity.mainFragment.setLeftClickListener(0);
				}

				if (this.rightNavigation >= 0) {
				    if(activity.fromPush && !activity.pushHandled) {
						activity.mainFragment.updateNavIcon(this.rightNavigation, 1);
						activity.mainFragment.setNavClickListener(this.rightNavigation, 1);
					} else {
						activity.mainFragment.updateRightButton(4);
						activity.mainFragment.setRightClickListener(4);
					}
				} else {
					activity.mainFragment.updateRightButton(0);
					activity.mainFragment.setRightClickListener(0);

				}

				activity.runInBackground(showNavigation);
			}

			// Set footer view
			if (activity.mainFragment2 != null) {
                // With a footer bar the activity's footer fragment is hidden. Otherwise a "HOME,"
                // item is added and its visibility follows fullHeightLayout.
                if(hasFooterBar) {
                    activity.setFragmentVisible(false);
                } else {
                    activity.addFooterItem("HOME,", null);
					activity.setFragmentVisible(fullHeightLayout);
                }
			}

			activity.refreshPending = false;

			// Reload slider if necessary
			if(RootActivityImpl.secondLaunchCache.isReloadRequired() && activity.pendingRefresh) {
				activity.pendingRefresh = false;
				// pagerAdapter is null when the slider failed or was never built.
				if (pagerAdapter != null) {
					pagerAdapter.refresh();
				}
			}

			AnalyticsTracker.trackScreen(activity.getFirebaseAnalytics(), getString(R.string.ga_top), getClass().getName());
		}
		
		// Each resume reloads the web area, and the contains checks in loadWebUrl stop the members
		// parameter from being appended twice.
		if (webView != null) {
			loadWebUrl();
		}
	}

	// Not in use
	@Override
	public void onStart() {
		super.onStart();
	}

	// Not in use
	@Override
	public void onStop() {
		super.onStop();
	}
	
	/**
	 * Runs on the thread started by onCreateView. It only posts to the main looper, and the posted
	 * code builds the views there. The check skips setup when the fragment is detached or has no
	 * activity.
	 */
	@Override
	public void run() {

		try {
			// Use the looper to post back on ui to access the ui thread
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					if (!isDetached() && getActivity() != null) {
						setupViews();
						// Footer listeners are attached after setupViews, so the footer image
						// buttons already exist.
						setupFooterButtons();
						activity.showProgress(false);
						if (activity.isTransferDone) {
							List<String> args = Arrays.asList("1");
							showDialogAsync(getActivity(), args);
						}
					}
				}
			});

		} catch (Exception ex) {
		}
	}

	/**
	 * When currentUrl contains any of the three member keys from the launch cache, it marks the
	 * match and appends a seven-digit members parameter unless one is already there.
	 */
	public void appendMemberIdToUrl(){

		memberUrlKeyA = RootActivityImpl.secondLaunchCache.getMemberUrlKeyA();
		memberUrlKeyB = RootActivityImpl.secondLaunchCache.getMemberUrlKeyB();
		memberUrlKeyC = RootActivityImpl.secondLaunchCache.getMemberUrlKeyC();

		if(currentUrl.contains(memberUrlKeyA) ||
				currentUrl.contains(memberUrlKeyB) ||
				currentUrl.contains(memberUrlKeyC)) {

			// Once set, this flag is never cleared, so every later loadWebUrl also installs the
			// replacement client.
			memberUrlMatched = true;
			// match memberNo length: 7
			String memberNumber = String.format("%1$07d", Integer.valueOf(RootActivityImpl.primaryTracker.getMemberNumber()));

			// check URL parameters
			if(currentUrl.contains("?") && !currentUrl.contains("?members") && !currentUrl.contains("&members")){
				// member requirement on existing parameters
				currentUrl = currentUrl + "&members=" + memberNumber;
			} else if(!currentUrl.contains("?") && !currentUrl.contains("?members")){
				// add parameter and value at first
				currentUrl = currentUrl + "?members=" + memberNumber;
			}
		}
	}

	/**
	 * A WebView nested in the outer scroll view. It decides per touch whether the parent may
	 * intercept the gesture, so the page can scroll inside the scrolling screen. Being an inner
	 * class, it reads the fragment's webView field in its checks.
	 */
	public class TopWebView extends WebView {
		private float touchY;
		private float lastTouchY;

		public TopWebView(Context context) {
			super(context);
		}

		@Override
		protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
			super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
			// After every overscroll the parent is again told not to intercept.
			requestDisallowInterceptTouchEvent(true);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN: {
					// Each gesture starts with the web view claiming the touch stream.
					requestDisallowInterceptTouchEvent(true);
					break;
				}
				case MotionEvent.ACTION_MOVE: {
					lastTouchY = touchY;
					touchY = event.getY();

					// When y increases, the gesture is released to the parent only once the view's
					// scroll position plus its height has reached the content's vertical range.
					// Otherwise the web view keeps the gesture.
					if (touchY > lastTouchY) {
						// check scroll bottom
						if (webView.getScrollY() + getHeight() >= webView.computeVerticalScrollRange()) {
							requestDisallowInterceptTouchEvent(false);
						} else {
							requestDisallowInterceptTouchEvent(true);
						}
					} else {
						// When y does not increase, the parent may intercept only if the view's
						// vertical scale is 0 or less; otherwise the web view keeps the gesture.
						if (0 >= webView.getScaleY()) {
							requestDisallowInterceptTouchEvent(false);
						} else {
							requestDisallowInterceptTouchEvent(true);
						}
					}

					break;
				}
			}
			// The event is always passed to WebView, so its own scrolling and zooming still happen
			// whichever way interception was set.
			return super.onTouchEvent(event);
		}
	}
}
