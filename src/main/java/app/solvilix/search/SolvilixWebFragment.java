package app.solvilix.search;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;

import java.io.File;
import java.util.Objects;

import jp.gartador.kobeshoes.R;
import jp.gartador.kobeshoes.RootActivityImpl;
import jp.gartador.kobeshoes.common.fragment.AbstractCommonFragment;
import jp.gartador.kobeshoes.common.method.BitmapScaler;
import jp.gartador.kobeshoes.network.accessor.ImageAccessor;

import app.model.AppConfig;
import app.storage.ResourceUtil;
import app.storage.AppPreferences;

public class SolvilixWebFragment extends AbstractCommonFragment implements ImageAccessor.ImageCallback, Runnable {

	WebView webView;
	FrameLayout rootLayout;
	RootActivityImpl activity;
	Resources resources;
	ImageView centerImage;
	ImageAccessor accessor;
	String moveUrl;

	DisplayMetrics displayMetrics;

	public boolean backPending = false;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The page is WEB
		this.fragmentTag = "WebFragment";

		activity = (RootActivityImpl) getActivity();
		resources = getActivity().getResources();

		// Get the value of the parameter
		Bundle extras = getArguments();
		displayMetrics = getActivity().getResources().getDisplayMetrics();
		// Get the URL to move from this page
		if(extras.containsKey("MOVE_URL")){
			moveUrl = extras.getString("MOVE_URL");
		}

		//Processing is in progress display
		activity.showProgress(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// When saved state is present and this instance already holds a layout, nothing is inflated
		// and rootLayout is reused, so no new thread or accessor is started.
		if (savedInstanceState == null || rootLayout == null){
			rootLayout = (FrameLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_web_solvilix_search, null);

			// Main Activity
			activity = (RootActivityImpl) getActivity();
			resources = getActivity().getResources();

			// Image Accessor allows this class to receive the image loaded from the server
			accessor = new ImageAccessor(this.getActivity());
			accessor.setCallback(this);

			// Start a background thread to prepare the view
			new Thread(this).start();
		}

		return rootLayout;
	}

	/**
	 * The parameter is saved to the Instance
	 * @param outState the Bundle to be saved
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Do not clear content of webView
		super.onSaveInstanceState(outState);
	}

	/**
	 *Processing to release the heavy WebView after Fragment is stopped
	 */
	@Override
	public void onDestroy() {
		if (webView != null) {
			webView.stopLoading();
			// The clients are detached before destroy so no callback reaches this fragment after
			// it is gone.
			webView.setWebViewClient(null);
			webView.setWebChromeClient(null);
			webView.destroy();
			webView = null;
		}
		super.onDestroy();
	}
	/**
	 * Updates the header buttons when the page is shown
	 */
	@Override
	public void onResume() {
		super.onResume();
		// Reflect the changes to the UI
		if(activity != null){
			activity.resetBusyFlag();
			activity.callRetryCount = 0;
			activity.runInBackground(false);

			if(activity.mainFragment != null) {
				// Change header button
				activity.mainFragment.updateLeftButton(3);
				activity.mainFragment.setLeftClickListener(3);
				activity.mainFragment.updateRightButton(5);
				if(activity.isCouponMode){
					activity.mainFragment.updateRightButton(12);
				}
				activity.mainFragment.setRightClickListener(5);
			}

			if(activity.mainFragment2 != null){
				activity.setFragmentVisible(false);
			}
		}
	}

	/**
	 * Receive the loaded image and set it in ImageView
	 * @param bitmap Image returned from server
	 * @param imgURL URL of image
	 */
	@Override
	public void onImageLoaded(Bitmap bitmap, String imgURL) {

		Bitmap bmp;
		if(bitmap != null) {
			// Target edge is 44% of getTouchX(); the smaller ratio keeps the aspect and fits both
			// sides, e.g. touch 1000 gives 440, and a 880x220 image scales by 0.5 to 440x110.
			float width = (int)(activity.getTouchX() * 0.44);
			float ratiox = width / (float)bitmap.getWidth();
			float ratioy = width / (float)bitmap.getHeight();
			float ratio = Math.min (ratiox, ratioy);

			// A null bitmap leaves centerImage unchanged.
			bmp = BitmapScaler.scaleBitmap(bitmap, bitmap.getWidth() * ratio, bitmap.getHeight() * ratio);
			centerImage.setImageBitmap(bmp);
		}
	}

	/**
	 * The contents of the page are arranged
	 * Configure the WebView
	 */
	private void setupViews()
	{
		FrameLayout navigationFragment =(FrameLayout) rootLayout.findViewById(R.id.frame_navigation);
		ScrollView scrollWeb = (ScrollView) rootLayout.findViewById(R.id.web_scroll);

		// One dip in pixels, scaled by getScaleFactor() and divided by density; at density 2 and
		// scale 1 this gives 1, so the 7x margins below are 7 pixels.
		int leftMargin = (int)((1*TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, displayMetrics)) * activity.getScaleFactor() / activity.density);

		// Set the background for the header bar
		File bgFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() +
				"omiseapp/nav_bar_bg.png");
		// Coupon mode swaps in the ofurosearch header background instead of the omiseapp one.
		if(activity.isCouponMode){
			bgFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() +
					"ofurosearch/nav_bar_bg.png");

		}
		Bitmap bgBitmap = ResourceUtil.loadBitmap(bgFile.getAbsolutePath());
		// Resizing happens only when the scale factor differs from 1, so unscaled devices keep the
		// loaded bitmap as is.
		if (activity.getScaleFactor() != 1.0f) {
			bgBitmap = BitmapScaler.scaleBitmap(bgBitmap, bgBitmap.getWidth() * activity.getScaleFactor(), bgBitmap.getHeight() * activity.getScaleFactor());
		}
		// Background for the header bar
		navigationFragment.setBackground(new BitmapDrawable(this.getResources(), bgBitmap));

		String storageUrl = Objects.toString(activity.getExternalFilesDir(null));
        String appName = getResources().getString(R.string.app_name);
        String targetUrl = AppConfig.getInstance().getBaseUrl();

		// Loading the back button image
		// Create file for reading from file  
		File btnlFile = new File(AppPreferences.getInstance(getContext()).getUrlCommonCommon() +
				"omiseapp/nav_icon_back.png");
		Bitmap backBmp = ResourceUtil.loadBitmap(btnlFile.getAbsolutePath());
		if (activity.getScaleFactor() != 1.0f) {
			backBmp = BitmapScaler.scaleBitmap(backBmp, backBmp.getWidth() * activity.getScaleFactor(), backBmp.getHeight() * activity.getScaleFactor());
		}
		// Back Button
		ImageView backIcon = new ImageView(this.getActivity());
		backIcon.setImageBitmap(backBmp);

		FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		param.gravity = Gravity.CENTER_VERTICAL;
		param.leftMargin = 7 * leftMargin;
		backIcon.setLayoutParams(param);
		backIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Log information
				activity.navigate(fragmentTag, "page_back", null);
			}
		});

		navigationFragment.addView(backIcon);

        if (activity.isCouponMode){
            // Loading the back button image
            // Create file for reading from file
            File btnlImageFile = new File(activity.getCommonRootPath() + "ofurosearch/nav_icon_back.png");
            Bitmap bitmap = ResourceUtil.loadBitmap(btnlImageFile.getAbsolutePath());

            // Back Button
            ImageView backIconClearCoupon = new ImageView(this.getActivity());
            // The loaded image and the layout params below are applied to backIcon, while
            // backIconClearCoupon is added with no image and default params.
            backIcon.setImageBitmap(bitmap);  // Set the loaded image

            // Set this button to the middle (vertical) of the relative layout
            FrameLayout.LayoutParams paramLeft = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            paramLeft.gravity = Gravity.LEFT + Gravity.CENTER_VERTICAL;
            paramLeft.leftMargin = 7 * leftMargin;
            backIcon.setLayoutParams(paramLeft);

            // Setting the click listener
            backIconClearCoupon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// backPending lets the coupon back button log page_back only once for this
					// fragment instance.
					if (!backPending) {
						backPending = true;
						// Log information
						activity.navigate(fragmentTag, "page_back", null);
					}
				}
			});

            navigationFragment.addView(backIconClearCoupon);
        }


		// Loading images shown in the center of the page
		centerImage = new ImageView(this.getActivity());
		centerImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		// Box is 55% by 10% of getTouchX() times density; CENTER_INSIDE shrinks the image to fit
		// without cropping.
		FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(
				(int)(activity.getTouchX() * 0.55 * activity.density),
				(int)(activity.getTouchX() * 0.1 * activity.density)
		);
		p.gravity = Gravity.CENTER;
		centerImage.setLayoutParams(p);

		// Load the center image when an id is set
		// Get the resource ID
		String strId = AppPreferences.getInstance(getContext()).getImageSolvilix();
		int resId = 0;
		// getImageSolvilix() must be empty, null or a decimal integer; any other text makes
		// Integer.valueOf throw.
		if(strId != null && !strId.equals("")) {
			resId = Integer.valueOf(strId);
		}
		// Only a positive id triggers a load, and the same string is passed as both arguments; the
		// result arrives in onImageLoaded.
		if (resId > 0) {
			accessor.requestImage(getActivity(), strId, strId);
		}
		// Set the center icon
		navigationFragment.addView(centerImage);  

		  
		// Loading the background image of the header part
		bgBitmap = ResourceUtil.loadBitmap(bgFile.getAbsolutePath());
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N && activity.getScaleFactor() != 1.0f){
			bgBitmap = BitmapScaler.scaleBitmap(bgBitmap,
					bgBitmap.getWidth() * activity.getScaleFactor(),
					bgBitmap.getHeight() * activity.getScaleFactor()
					);
		}

		// Get the page in which WebView is inserted
		webView = (WebView)rootLayout.findViewById(R.id.webView1);
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		// The WebView starts just under the header bar, so the margin must match the height of the
		// background bitmap.
		layoutParams.topMargin = bgBitmap.getHeight();
		webView.setLayoutParams(layoutParams);  
		  
		// Set the WebClient, which handles communication between pages. 
		webView.setWebViewClient(webClient);
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
				final String message_title = getActivity().getResources().getString(R.string.dialog_geolocation_title);
				final String message = getActivity().getResources().getString(R.string.dialog_geolocation_enabled);
				final String message_ok = getActivity().getResources().getString(R.string.dialog_button_yes);
				final String message_cancel = getActivity().getResources().getString(R.string.dialog_button_no);
				// Ask the user with a dialog whether the page may use the location
				new AlertDialog.Builder(getActivity())
						.setTitle(message_title)
						.setMessage(message)
						.setPositiveButton(message_ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
														int which) {
										// origin can allow to use geolocation javascript API
										callback.invoke(origin, true, false);
									}
								})
						.setNegativeButton(message_cancel,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
														int which) {
										// origin cannot allow to use geolocation javascript API
										dialog.dismiss();
									}
								}).show().setCancelable(false);

			}

			@Override
			public void onGeolocationPermissionsHidePrompt() {

				final String message_title = getActivity().getResources().getString(R.string.dialog_error_title);
				final String message = getActivity().getResources().getString(R.string.dialog_geolocation_error);
				final String message_ok = getActivity().getResources().getString(R.string.dialog_button_close);


				BitmapScaler.showAlert(getActivity(), message_title, message, message_ok);
			}
		});

		// Change the rendering method of webView
		webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);

		// Enable JavaScript
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		// For Local Storage, Session Storage when written with JavScript on the screen
		webView.getSettings().setDomStorageEnabled(true);

		// Software layer rendering is applied to the WebView on every Android version.
		webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

		// Mark the User Agent so that the server can tell the app apart
		String userAgent = webView.getSettings().getUserAgentString();
		// The appended " PalletApp" token lets the server recognise requests from this app.
		String newUserAgent = userAgent + " PalletApp";
		webView.getSettings().setUserAgentString(newUserAgent);

		// Settings for pinch in and pinch out (zoom in and out)
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setDisplayZoomControls(false);

		// Geo Setting
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
			// Settings required for Geolocation usage on older versions
			File storage = getActivity().getDir("localstorage", 0);
			if (!storage.exists()) {
				storage.mkdirs();  // Create a folder there.
			}
			webView.getSettings().setGeolocationDatabasePath( storage.getPath() );
		}

		webView.getSettings().setGeolocationEnabled(true); // Geolocation Enable
		
		// Find the URL of the page and load the page
		if(moveUrl != null && !moveUrl.equals("")) webView.loadUrl(moveUrl);

		// Enable scrolling in WebView containers
		webView.setScrollContainer(true);
	}

	/**
	 * Prepares the views on the UI thread
	 */
	@Override
	public void run() {
        // Display settings on the UI thread
        try {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    setupViews();

                    // Layer erasing processing
                    activity.showProgress(false);
                }
            });
        } catch( Exception e ){
            // Errors while posting are ignored
        }
	}

	/**
	 * WebClient inner class
	 * It is used to control the screen transition inside the application
	 */
    private WebViewClient webClient = new WebViewClient(){
        /**
		 * SSL error handler
		 */
		@Override
		public void onReceivedSslError(WebView view,
									   final SslErrorHandler handler, SslError error) {

			// Alerts within the Dialog
			final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.ofuro_search_security_title);
			builder.setMessage(R.string.ofuro_search_security_warning);

			//Processing when the cancel button is pushed
			builder.setNegativeButton(R.string.ofuro_search_security_cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Call this API if SSL error occurs, do nothing to load the destination page
					handler.cancel();

					// Log information
					activity.navigate(fragmentTag, "page_back", null);
				}
			});
			android.app.AlertDialog dialog = builder.create();
			dialog.show();

		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			// URLs other than http and https are not loaded in the WebView
			if (!(url.startsWith("http:") || url.startsWith("https:"))) {
				return true;
			}

			return false;
		}
  };

}
