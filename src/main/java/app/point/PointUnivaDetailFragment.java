/*
 * Builds a point card screen: a card image with the card number, expiry text and point balance, a
 * barcode of the member number, two image buttons that open web pages, and swipe-to-refresh.
 * onCreateView inflates the layout once and starts a thread on this object's run, which waits 400
 * ms and then posts buildto to the main thread. buildto only runs if the view still exists, the
 * cached settings status is "200" and no refresh is in progress. buildto creates every child view
 * in code and wires the listeners. A swipe sets refreshing and asks the activity to reload config,
 * and refreshCardImage later rewrites the card texts and clears that flag.
 */
package app.point;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import io.sentry.android.core.SentryLogcatAdapter;

import java.io.File;
import java.util.EnumMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.gartador.kobeshoes.R;
import jp.gartador.kobeshoes.RootActivityImpl;
import jp.gartador.kobeshoes.common.fragment.AbstractCommonFragment;
import jp.gartador.kobeshoes.common.method.BitmapScaler;
import jp.gartador.kobeshoes.fragment.PopupBarcodeFragment;
import jp.gartador.kobeshoes.network.accessor.ImageAccessor;

import app.model.AppConfig;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;

import com.google.zxing.common.BitMatrix;

import app.storage.AppPreferences;
import app.storage.ResourceUtil;

public class PointUnivaDetailFragment extends jp.gartador.kobeshoes.common.fragment.AbstractCommonFragment implements Runnable, ImageAccessor.ImageCallback {

	/**
	 * Passed to the main fragment's right button setters when no right navigation index is set.
	 */
	static final int TYPE_BOTH = 2;
	RootActivityImpl activity = null;
	Resources resources = null;
	RelativeLayout rootView = null;
	PopupBarcodeFragment infoDialog = null;
	ImageView cardImage = null;
	FrameLayout cardFrame = null;
	LinearLayout pointFrame = null;
	/**
	 * Text put in the expiry and point labels when the member ID is empty.
	 */
	String emptyText = "";
	TextView expiryLabel = null;
	TextView pointsView = null;
	TextView cardNumberView = null;
	ImageView menuButton = null;
	ScrollView scrollView = null;
	/**
	 * Set after the barcode popup is opened; a barcode tap opens a popup only while this is false.
	 */
	public boolean pointDialogShown = false;
	/**
	 * True from the delayed swipe handler until refreshCardImage; while true, run skips buildto
	 * and further swipes send no new config request.
	 */
	public boolean refreshing = false;
	String monthValue = null;
	String yearValue = null;
	String expiryText = null;
	SwipeRefreshLayout refreshLayout = null;
	/**
	 * Read in onCreate and switched on in buildto to pick the barcode format, so it has to be
	 * non-null by then unless activity.useEan13 is set.
	 */
	String barcodeType = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fragmentTag = "PointUnivaDetailFragment";
		activity = (RootActivityImpl) getActivity();
		resources = getActivity().getResources();
		// The progress indicator stays up until the posted buildto in run succeeds.
		activity.showProgress(true);
		barcodeType = RootActivityImpl.firstLaunchCache.getBarcodeType();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		// Inflate the layout for this fragment
		if (rootView != null) {

			// rootViewが未nullの場合は再セットする
			ViewParent parentViewGroup = rootView.getParent();
			// The kept rootView is detached from its old parent first, because Android throws
			// IllegalStateException when a view that already has a parent is added to another
			// container.
			if (parentViewGroup != null) {
				((ViewGroup) parentViewGroup).removeView(rootView);
			}

			// Returning here also means no second thread is started, so buildto does not add a
			// second set of views.
			return rootView;
		}

		// The layout is inflated and buildto is scheduled whenever no view exists yet, including
		// when restoring from saved state.
		if (rootView == null) {
			// XMLの解析とレイアウトの設定
			rootView = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_point_univa_detail, null);
			rootView.setBackgroundColor(Color.parseColor("#f2f0eb"));

			// The wait runs on a separate thread so the 400 ms sleep does not block the UI thread.
			Thread t = new Thread(this);
			t.start();
		}

		return rootView;
	}

	@Override
	public void onDestroy() {
		if (rootView != null) {
			// rootViewがnullでない場合はビューを破棄する
			((ViewGroup) rootView).removeAllViews();
			// Clearing rootView makes the next onCreateView inflate a fresh layout. It also makes
			// the check in run's posted task skip buildto if the fragment is destroyed during the
			// wait.
			rootView = null;
		}

		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

		// リセット
		if (activity != null) {
			activity.resetBusyFlag();
			// リトライ回数を指定
			activity.callRetryCount = 2;

			// A navigation index of 0 or more shows that navigation icon in slot 0 (left) or 1
			// (right); a negative index falls back to the plain left button or the TYPE_BOTH right
			// button.
			if (activity.mainFragment != null) {
				if (leftNavigation >= 0) {
					// 左ナビボタンの画像を設定
					activity.mainFragment.updateNavIcon(leftNavigation, 0);
					activity.mainFragment.setNavClickListener(leftNavigation, 0);
				} else {
					// 左ボタンの画像を設定
					activity.mainFragment.updateLeftButton(0);
					activity.mainFragment.setLeftClickListener(0);
				}

				if (rightNavigation >= 0) {
					// 右ナビボタンを設定
					activity.mainFragment.updateNavIcon(rightNavigation, 1);
					activity.mainFragment.setNavClickListener(rightNavigation, 1);
				} else {
					// 右ボタンの画像を設定
					activity.mainFragment.updateRightButton(PointUnivaDetailFragment.TYPE_BOTH);
					activity.mainFragment.setRightClickListener(PointUnivaDetailFragment.TYPE_BOTH);
				}
			}

			if (activity.mainFragment2 != null) {
				activity.mainFragment2.refresh();
				activity.setFragmentVisible(true);
			}
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void run() {
		try {
			Thread.sleep(400);

			// The views may only be touched on the main thread, so the build step is posted to the
			// main looper instead of being called from this worker thread.
			Handler mainHandler = new Handler(Looper.getMainLooper());
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					// 正常にキャッシュデータが取得できた場合のみ画面を表示
					if (rootView != null && RootActivityImpl.settingsStore.statusCode.equals("200") && !refreshing) {
						buildto();
						activity.showProgress(false);
					}
				}
			});
		} catch (Exception e) {
			// If the sleep is interrupted or posting fails, the error is logged and buildto is not
			// scheduled.
			SentryLogcatAdapter.e(fragmentTag, "Exception occurred:", e);
		}
	}

	/**
	 * Appends the card, a separator, the barcode and both buttons to pointFrame. Each call adds
	 * another full set, so later data updates go through refreshCardImage instead.
	 */
	private void buildto() {
		activity.getShakeLevel();
		activity.getScaleFactor();

		refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.refresh_point);
		scrollView = (ScrollView) refreshLayout.findViewById(R.id.scrollView1);

		// pointFrameを子要素より格納
		pointFrame = (LinearLayout) scrollView.findViewById(R.id.point_frame);
		// Bottom padding equals the bottom bar height, so the last button can scroll clear of the
		// bar.
		pointFrame.setPadding(0,0,0,(int)activity.mainFragment2.getBottomBarHeight());

		// カードを描写
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inScaled = false;


		cardFrame = new FrameLayout(getActivity());
		LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		cardFrame.setLayoutParams(params1);
		File point_frame_file = null;
		// An empty member ID selects the no-frame background; refreshCardImage applies the same
		// rule.
		if (RootActivityImpl.settingsStore.getMemberId().equals("")) {
			point_frame_file = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "point/point_card_bg_un_noframe.png");
		}else{
			point_frame_file = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "point/point_card_bg_un.png");
		}
		Bitmap bitmap = ResourceUtil.loadBitmap(point_frame_file.getAbsolutePath());
		if (activity.getScaleFactor() != 1.0f) {
			bitmap = BitmapScaler.scaleBitmap(bitmap, bitmap.getWidth() * activity.getScaleFactor(), bitmap.getHeight() * activity.getScaleFactor());
		}
		cardImage = new ImageView(getActivity());
		cardImage.setImageBitmap(bitmap);
		// The ImageView is sized exactly to the bitmap, so the text margins below, which are
		// measured from the frame's top and sides, land on the image.
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(bitmap.getWidth(), bitmap.getHeight());
		cardImage.setLayoutParams(lp);
		cardFrame.addView(cardImage);

		// キャッシュデータの描写
		cardNumberView = new TextView(getActivity());
		cardNumberView.setText(RootActivityImpl.settingsStore.getCardNumber());
		// #フォントの変更
		cardNumberView.setTextSize(80 * activity.getScaleFactor() );//fontSize
		cardNumberView.setTextColor(Color.parseColor("#000000"));//color
		cardNumberView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/OSP-DIN.ttf") );//font

		FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params2.gravity = Gravity.CENTER_HORIZONTAL;
		// The margin is a fraction of getTouchX, truncated to an int: for 1080 it is 259 px.
		params2.topMargin = (int)(activity.getTouchX() * 0.24);//marginTop
		cardNumberView.setLayoutParams(params2);
		cardFrame.addView(cardNumberView);


		// キャッシュデータの描写
		expiryLabel = new TextView(getActivity());
		expiryLabel.setTypeface(Typeface.SANS_SERIF);
		expiryLabel.setTextSize(10 * activity.getScaleFactor() );
		expiryLabel.setTextColor(Color.rgb(255, 255, 255));

		FrameLayout.LayoutParams params3 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params3.gravity = Gravity.LEFT;//alignX
		params3.leftMargin = (int)(activity.getTouchX() * 0.15);
		// Expiry and point labels share the same top margin (0.568 of getTouchX) and sit on one
		// row, inset from the left and right by 0.15 of it. For 1080 that is 613 px down and 162
		// px in.
		params3.topMargin = (int) (activity.getTouchX() * 0.568);//marginTop
		expiryLabel.setLayoutParams(params3);
		cardFrame.addView(expiryLabel);

		// キャッシュデータの描写
		pointsView = new TextView(getActivity());
		pointsView.setTypeface(Typeface.SANS_SERIF);
		pointsView.setTextSize(10 * activity.getScaleFactor() );
		pointsView.setTextColor(Color.rgb(255, 255, 255));
		FrameLayout.LayoutParams params4 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params4.gravity = Gravity.RIGHT;//alignX
		params4.rightMargin = (int)(activity.getTouchX() * 0.15);//marginRight
		params4.topMargin = (int) (activity.getTouchX() * 0.568);//marginTop
		pointsView.setLayoutParams(params4);
		cardFrame.addView(pointsView);

		// For a member, the expiry text is set only when year, month and day are all non-null,
		// although only year and month are shown; the points always get a "P" suffix, so 120
		// becomes "120P".
		if (!(RootActivityImpl.settingsStore.getMemberId().equals(""))) {

			// 有効期限
			if (RootActivityImpl.settingsStore.getExpireYear() != null &&
					RootActivityImpl.settingsStore.getExpireMonth() != null &&
					RootActivityImpl.settingsStore.getExpireDay() != null) {
				yearValue = RootActivityImpl.settingsStore.getExpireYear() + resources.getString(R.string.date_year);
				monthValue = RootActivityImpl.settingsStore.getExpireMonth() + resources.getString(R.string.date_month);

				expiryText = yearValue  + monthValue + "末で無効となるポイント";

				expiryLabel.setText(expiryText);
			}
			// ポイント
			pointsView.setText(RootActivityImpl.settingsStore.getPoint() + "P");
		}
		else
		{
			expiryLabel.setText(emptyText);
			pointsView.setText(emptyText);
		}

		pointFrame.addView(cardFrame);


		// カードの下にラインを追加
		FrameLayout lineFrame2 = new FrameLayout(getActivity());
		// A 1 px high separator as wide as getTouchX.
		LinearLayout.LayoutParams lineFrameParams2 = new LinearLayout.LayoutParams((int)activity.getTouchX(), 1);
		lineFrame2.setBackgroundColor(Color.parseColor("#c8c7cc"));
		lineFrameParams2.topMargin = (int)(activity.getTouchX() * 0.001);
		lineFrame2.setLayoutParams(lineFrameParams2);
		pointFrame.addView(lineFrame2);


		// ボタン類
		LinearLayout exchangeFrame = new LinearLayout(getActivity());
		exchangeFrame.setOrientation(LinearLayout.VERTICAL);
		exchangeFrame.setGravity(Gravity.CENTER);
		pointFrame.addView(exchangeFrame);

		// バーコードを表示する
		LinearLayout barcodeFrame = new LinearLayout(getActivity());
		// The white strip is 0.25 of getTouchX tall, and the barcode image inside it is 0.15 tall.
		LinearLayout.LayoutParams params49 = new LinearLayout.LayoutParams((int)activity.getTouchX(), (int)(activity.getTouchX() * 0.25));
		params49.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
		barcodeFrame.setLayoutParams(params49);
		barcodeFrame.setBackgroundColor(Color.WHITE);

		// キャッシュデータを取得
		String barcode = RootActivityImpl.sessionHolder.getBarcodePrefix().replaceAll(" ", "") + RootActivityImpl.primaryTracker.getMemberNumber();
		ImageView bcodeImage = new ImageView(getActivity());
		try {
			BarcodeFormat barcodeFormat = null;
			// useEan13 overrides barcodeType. Otherwise "0" and any unknown value give CODE_128,
			// "1" gives EAN_13, "2" gives padded CODABAR and "3" gives CODE_39.
			if (activity.useEan13) {
				barcodeFormat = BarcodeFormat.EAN_13;
			} else {
				switch (barcodeType) {
					case "0":
						barcodeFormat = BarcodeFormat.CODE_128;
						break;
					case "1":
						barcodeFormat = BarcodeFormat.EAN_13;
						break;
					case "2":
						barcode = padCodabarContent(barcode);
						barcodeFormat = BarcodeFormat.CODABAR;
						break;
					case "3":
						barcodeFormat = BarcodeFormat.CODE_39;
						break;
					default:
						barcodeFormat = BarcodeFormat.CODE_128;
						break;
				}
			}
			// encodeBarcode returns null when the writer rejects the content for this format. The
			// retry then uses CODE_128 with the same string, including any Codabar letters added
			// above.
			Bitmap qrBitmap = encodeBarcode(barcode, barcodeFormat, 1450, 250);
			if (qrBitmap == null) {
				qrBitmap = encodeBarcode(barcode, BarcodeFormat.CODE_128, 1450, 250);
			}
			bcodeImage.setImageBitmap(qrBitmap);
		} catch (WriterException e) {}
		// The view fits the 1450x250 bitmap into getTouchX by 0.15 of getTouchX.
		LinearLayout.LayoutParams params31 = new LinearLayout.LayoutParams((int)activity.getTouchX(), (int)(activity.getTouchX() * 0.15));
		params31.gravity = Gravity.CENTER;//alignX
		bcodeImage.setLayoutParams(params31);
		barcodeFrame.addView(bcodeImage);

		// タップ処理を追加
		bcodeImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// The flag stops repeated taps from stacking more popups.
				if (!pointDialogShown) {
					FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
					infoDialog = PopupBarcodeFragment.newInstance();
					// 引数渡し
					Bundle bundle = new Bundle();
					// The popup is told it was opened from the point screen via TYPE
					// "POINT_SYSTEM".
					bundle.putString("TYPE", "POINT_SYSTEM");
					infoDialog.setArguments(bundle);
					infoDialog.show(fragmentTransaction, "Tag");
					pointDialogShown = true;
				}
			}
		});
		exchangeFrame.addView(barcodeFrame);

		// 区切り線
		FrameLayout lineFrame = new FrameLayout(getActivity());
		LinearLayout.LayoutParams lineFrameParams = new LinearLayout.LayoutParams((int)activity.getTouchX(), 1);
		lineFrame.setBackgroundColor(Color.parseColor("#c8c7cc"));
		lineFrame.setLayoutParams(lineFrameParams);
		exchangeFrame.addView(lineFrame);

		// ボタン描写
		File img_file = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "point/point_btn_history_2.png");
		Bitmap bitmap2 = ResourceUtil.loadBitmap(img_file.getAbsolutePath());
		// 画面の大きさに合わせて画像サイズを変更する
		if (activity.getScaleFactor() != 1.0f) {
			bitmap2 = BitmapScaler.scaleBitmap(bitmap2, bitmap2.getWidth() * activity.getScaleFactor(), bitmap2.getHeight() * activity.getScaleFactor());
		}
		menuButton = new ImageView(getActivity());
		menuButton.setImageBitmap(bitmap2);

		LinearLayout.LayoutParams params5 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params5.topMargin = (int)(activity.getTouchX() * 0.018);//marginTop
		menuButton.setLayoutParams(params5);
		exchangeFrame.addView(menuButton);
		menuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The history button passes activity.historyUrl plus ACCESS "1"; the exchange
				// button below passes only MOVE_URL.
				Bundle params = new Bundle();
				// htmlの指定
				params.putString("MOVE_URL", activity.historyUrl);
				// 履歴ボタンの場合
				params.putString("ACCESS", "1");
				callback.navigate(fragmentTag, "move_web", params);
			}
		});

		// 交換ボタン描写
		File img_file2 = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "point/point_btn_exchange.png");
		Bitmap bitmap3 = ResourceUtil.loadBitmap(img_file2.getAbsolutePath());
		// 画面の大きさに合わせて画像サイズを変更する
		if (activity.getScaleFactor() != 1.0f) {
			bitmap3 = BitmapScaler.scaleBitmap(bitmap3, bitmap3.getWidth() * activity.getScaleFactor(), bitmap3.getHeight() * activity.getScaleFactor());
		}
		// menuButton is reassigned, so after buildto the field refers to the exchange button.
		menuButton = new ImageView(getActivity());
		menuButton.setImageBitmap(bitmap3);

		LinearLayout.LayoutParams params6 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params6.topMargin = (int)(activity.getTouchX() * 0.032);//marginTop
		menuButton.setLayoutParams(params6);
		exchangeFrame.addView(menuButton);
		menuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle params = new Bundle();
				// htmlの指定
				params.putString("MOVE_URL",AppConfig.getInstance().getPointExchangeUrl());
				callback.navigate(fragmentTag, "move_web", params);
			}
		});


		// ローダー設定
		refreshLayout.setRefreshing(false);
		// A swipe waits 2000 ms before requesting config. The spinner keeps turning until
		// refreshCardImage stops it.
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh() {
				refreshLayout.postDelayed(new Runnable() {

					@Override
					public void run() {

						// The flag keeps overlapping swipes from sending several config requests
						// at once.
						if (!refreshing) {
							refreshing = true;

							// アプリ設定情報の再取得
							activity.requestAppConfig();
						}
					}
				}, 2000);
			}
		});
	}

	/**
	 * The pattern matches a single letter A–D. A missing stop letter gets "A" appended first, then
	 * a missing start letter gets "A" prepended. For example, "12345" becomes "12345A" and then
	 * "A12345A", while "B123C" is unchanged. Content must be non-empty for the substring calls.
	 */
	private String padCodabarContent(String content) {
		Pattern digit = Pattern.compile("^[A-D]$");
		String postfix = content.substring(content.length() - 1);
		Matcher matcher = digit.matcher(postfix);
		if ( !matcher.find() ) {
			content += "A";
		}

		String prefix = content.substring(0, 1);
		matcher = digit.matcher(prefix);
		if ( !matcher.find() ) {
			content = "A" + content;
		}

		return content;
	}

	/**
	 * Returns null for a null barcode or when the writer throws IllegalArgumentException.
	 * Otherwise each matrix cell becomes a black or white ARGB pixel. The bitmap takes the
	 * matrix's own width and height, which the writer chooses from the requested size.
	 */
	private Bitmap encodeBarcode(String barcode, BarcodeFormat format, int width, int height)
			throws WriterException {

		if (barcode == null) {
			return null;
		}

		String contentsToEncode = barcode;

		// A character-set hint is added only when some character is above 0xFF; otherwise hints
		// stay null and the writer uses its defaults.
		String encoding = encodingHint(contentsToEncode);
		Map<EncodeHintType, Object> hints = null;
		if (encoding != null) {
			hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
			hints.put(EncodeHintType.CHARACTER_SET, encoding);
		}

		MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
		BitMatrix matrix = null;
		try {
			matrix = multiFormatWriter.encode(contentsToEncode, format,
					width, height, hints);
		} catch (IllegalArgumentException iae) {
			// Unsupported format
			return null;
		}

		int w = matrix.getWidth();
		int h = matrix.getHeight();
		int[] pixels = new int[w * h];
		for (int y = 0; y < h; y++) {
			// Pixels are stored row by row: cell (x, y) goes to y*w + x, so with w = 1450, cell
			// (3, 2) lands at index 2903.
			int offset = y * w;
			for (int x = 0; x < w; x++) {
				pixels[offset + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
			}
		}

		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
		return bitmap;
	}

	/**
	 * Returns "UTF-8" at the first character above 0xFF, and null for empty input or input made
	 * only of characters up to 0xFF.
	 */
	private static String encodingHint(CharSequence contents) {
		for (int i = 0; i < contents.length(); i++) {
			if (contents.charAt(i) > 0xFF) {
				return "UTF-8";
			}
		}

		return null;
	}

	@Override
	public void onImageLoaded(Bitmap bitmap, String url) {

	}

	/**
	 * Updates the views buildto made in place, without adding new ones, after fresh settings
	 * arrive. It re-picks the card background and texts by the same member-ID rules as buildto.
	 */
	public void refreshCardImage() {
		// カードを描写
		File point_frame_file = null;
		if (RootActivityImpl.settingsStore.getMemberId().equals("")) {
			point_frame_file = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "point/point_card_bg_un_noframe.png");
		}else{
			point_frame_file = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "point/point_card_bg_un.png");
		}
		Bitmap bitmap = ResourceUtil.loadBitmap(point_frame_file.getAbsolutePath());
		if (activity.getScaleFactor() != 1.0f) {
			bitmap = BitmapScaler.scaleBitmap(bitmap, bitmap.getWidth() * activity.getScaleFactor(), bitmap.getHeight() * activity.getScaleFactor());
		}
		// The view fields are null-checked because this can be called before buildto has created
		// them.
		if (cardImage != null) {
			cardImage.setImageBitmap(bitmap);
		}

		// キャッシュデータの描写
		if (!(RootActivityImpl.settingsStore.getMemberId().equals(""))) {
			// 有効期限
			if (RootActivityImpl.settingsStore.getExpireYear() != null &&
					RootActivityImpl.settingsStore.getExpireMonth() != null &&
					RootActivityImpl.settingsStore.getExpireDay() != null) {
				yearValue = RootActivityImpl.settingsStore.getExpireYear() + resources.getString(R.string.date_year);
				monthValue = RootActivityImpl.settingsStore.getExpireMonth() + resources.getString(R.string.date_month);

				expiryText = yearValue  + monthValue + "末で無効となるポイント";

				if (expiryLabel != null) {
					expiryLabel.setText(expiryText);
				}
			}
			// ポイント
			if (pointsView != null) {
				pointsView.setText(RootActivityImpl.settingsStore.getPoint() + "P");
			}
		}
		else
		{
			if (pointsView != null) {
				pointsView.setText(emptyText);
			}
			if (expiryLabel != null) {
				expiryLabel.setText(emptyText);
			}
		}
		if (cardNumberView != null) {
			cardNumberView.setText(RootActivityImpl.settingsStore.getCardNumber());
		}
		// Stops the swipe spinner and clears the flag set in onRefresh, so the next swipe can
		// request config again.
		refreshLayout.setRefreshing(false);
		refreshing = false;
	}

}
