/*
 * Builds the settings screen in code and passes each user edit to the host as a named navigate
 * event. onCreate reads feature flags from RootActivityImpl's static settings and shows progress.
 * onCreateView inflates the root layout, creates the ImageAccessor and starts a thread; run()
 * waits 400 ms and then posts buildContent to the main thread, which fills one vertical
 * LinearLayout and hides the progress. Text, picker and switch edits are written to
 * RootActivityImpl.primaryTracker before callback.navigate forwards them in a Bundle. Downloaded
 * images come back through onImageLoaded, and onDestroy releases views and pickers and nulls
 * rootActivity, which the posted build checks first.
 */
package jp.gartador.kobeshoes.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import jp.gartador.kobeshoes.R;
import jp.gartador.kobeshoes.RootActivityImpl;
import jp.gartador.kobeshoes.common.fragment.AbstractCommonFragment;
import jp.gartador.kobeshoes.common.method.AnalyticsTracker;
import jp.gartador.kobeshoes.common.method.BitmapScaler;
import jp.gartador.kobeshoes.network.accessor.ImageAccessor;
import app.model.AppConfig;
import app.model.ShopCategory;
import app.model.ShopInfo;
import app.storage.AppPreferences;
import app.storage.ResourceUtil;
import widget.FavoriteFrame;
import widget.OptionPicker;

////////////////////////////////////////////////////////////////////////////
//　クラス名　 ： SettingFragment.java
//　説明　　　 ： 設定画面を表します。
////////////////////////////////////////////////////////////////////////////
public class SettingFragment extends AbstractCommonFragment
	implements ImageAccessor.ImageCallback, Runnable, FavoriteFrame.FavoriteChangeListener {

	/**
	 * Pickers stay INVISIBLE and are opened only through performClick from the matching text view;
	 * they are non-null only when buildContent built the attribute block, which is why onDestroy
	 * null-checks each one.
	 */
	OptionPicker agePicker;		// 年代
	OptionPicker workPicker;	// 仕事
	OptionPicker attr1Picker;	// 属性1
	ImageView bannerView;
	/**
	 * Holds the banner id read from app settings; onImageLoaded compares the returned url against
	 * it to route a download to the banner rather than the profile image.
	 */
	String bannerImageId;
	OptionPicker attr2Picker;	// 属性2
	int screenWidth;
	/**
	 * Pixel height of one favorite-history row, set in buildContent before any HistoryRow is built
	 * and used there for both the text height and the divider's top margin.
	 */
	int historyRowHeight;

	private TextView genderText;
	private TextView workText;
	private TextView ageText;
	private TextView attr1Text;
	private TextView attr2Text;
	private TextView birthdayText;
	private ImageView birthdayArrow;

	// 各項目が追加されたテーブル
	private TableLayout menuTable;

	RelativeLayout rootView;

	// 端末密度
	private DisplayMetrics displayMetrics;

	RootActivityImpl rootActivity;

	Resources res;

	// お気に入りshopinfo
	ShopInfo shopInfo;

	// 履歴
	TableLayout historyTable;

	ImageView profileImage;
	/**
	 * Mirrors the last value passed to setImageIndex, which also stores it in primaryTracker.
	 */
	int imageIndex;
	/**
	 * Set by setProfileImage and read back through getProfileImageUri; cleared in onDestroy.
	 */
	Uri profileUri;
	ImageView subImageView;
	ImageAccessor imageAccessor;
	/**
	 * Chosen in onCreate from app settings; when true the favorites section is a list of history
	 * rows, and onCreateView rebuilds the whole screen each time it is called again.
	 */
	boolean favoriteListEnabled;
	OptionPicker genderPicker;	// 性別

	private final int unsetValueA;
	private final int unsetValueB;

	boolean showAttributes;
	boolean favoriteFrameEnabled;
	boolean birthdayUnset;

	/**
	 * Each flag is set only by a tap on its text view and cleared by the first listener call after
	 * it, so selection events that the picker raises without a tap leave the stored value
	 * untouched.
	 */
	boolean genderSelecting;
	boolean ageSelecting;
	boolean workSelecting;
	boolean attr1Selecting;
	boolean attr2Selecting;
	boolean guideEnabled;

	/**
	 * The only flag defaulting to true; onCreate clears it when the app config turns transcoding
	 * off, and createNotifSection then omits both transcode rows.
	 */
	boolean transcodeEnabled;
	boolean firstOptionEnabled;
	boolean secondOptionEnabled;

	/**
	 * Filled in onCreate from stored preferences; buildContent compares it with "ja" to choose the
	 * banner, the work or age picker, and whether the how-to menu row appears.
	 */
	String languageCode;

	//  メインスクロール時のスクロール値
	int mainScrollY;

	/**
	 * Sets every flag to its default before onCreate overrides some of them from settings;
	 * languageCode starts as an empty string so the "ja" checks fail until it is loaded.
	 */
	public SettingFragment(){
		unsetValueA = -1;
		unsetValueB = -1;
		showAttributes = false;
		favoriteFrameEnabled = false;
		birthdayUnset = false;
		genderSelecting = false;
		ageSelecting = false;
		workSelecting = false;
		attr1Selecting = false;
		attr2Selecting = false;
		guideEnabled = false;
		transcodeEnabled = true;
		firstOptionEnabled = false;
		secondOptionEnabled = false;
		languageCode = "";
		mainScrollY = 0;
	}

	////////////////////////////////////////////////////////////////////////////////
	//　メソッド名　： createTableParams(int w,int margin)
	//　説明　　　　： テーブルパラメータを作成する。
	//　　　　　　　： w: 横幅の値（未使用）
	//　　　　　　　： margin: 余白値（未使用）
	//　戻り値　　　： TableLayout.LayoutParams: テーブル項目のレイアウト情報が返されます。
	/////////////////////////////////////////////////////////////////////////////////
	private TableLayout.LayoutParams createTableParams(int w, int margin){

		// Each history row gets its own params object filling the table in both directions.
		TableLayout.LayoutParams tableLayoutParams = new TableLayout.LayoutParams(
				TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT);
		return tableLayoutParams;
	}

	/**
	 * Builds the registration note shown under the member card when member registration is
	 * enabled; line spacing adds one full text size with a 0.4 multiplier.
	 */
	private TextView createNoteView(){
		TextView view = new TextView(getActivity());
		view.setTextSize(rootActivity.getScaleFactor() * 11.0f);
		view.setTextColor(Color.rgb(95, 95, 95));	//#5F5F5F
		view.setText(getResources().getString(R.string.register_note));
		view.setLineSpacing(view.getTextSize(), 0.4f);
		// Converts dp to pixels with the device density; at density 3.0, 10, 15 and 30 dp become
		// 30, 45 and 90 pixels for top, sides and bottom.
		int top = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, displayMetrics);
		int leftRight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, displayMetrics);
		int bottom = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, displayMetrics);
		FrameLayout.LayoutParams llp = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		llp.setMargins(leftRight, top, leftRight, bottom);
		view.setLayoutParams(llp);
		return view;
	}

	/**
	 * Builds the notification section: a bold header, the news switch row, and, when transcoding
	 * is enabled, two arrow rows that navigate to the transcode screens.
	 */
	private LinearLayout createNotifSection(){
		LinearLayout v = new LinearLayout(getActivity());
		v.setOrientation(LinearLayout.VERTICAL);
		// Row height is 50 dp scaled again by the activity's scale factor; at density 3.0 and
		// factor 1.2 this is 150 × 1.2 = 180 pixels.
		int rowHeight = (int)(TypedValue.applyDimension(
							TypedValue.COMPLEX_UNIT_DIP,
							(float)50,
							displayMetrics) * rootActivity.getScaleFactor());
		{
			String text = getResources().getString(R.string.setting_notif_tag);
			TextView txt = new TextView(getContext());
			txt.setTypeface(null, Typeface.BOLD);
			txt.setTextColor(Color.rgb(0x3f, 0x3f, 0x3f));
			txt.setTextSize(rootActivity.getScaleFactor() * 17.0f);
			txt.setText(text);
			int left = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, displayMetrics);
			int bottom = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, displayMetrics);
			LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			llp.setMargins(left, 0, 0, bottom);
			txt.setLayoutParams(llp);
			v.addView(txt);
		}

		{
			String text = getResources().getString(R.string.setting_notif_placeholder);
			// Mode 1 makes bind build the seek-bar switch instead of an arrow, and the grey label
			// color is applied after bind because bind sets its own red color.
			SwitchItem s = new SwitchItem(getActivity());
			s.bind(text, 1);
			s.label.setTextColor(Color.rgb(0xbb, 0xbb, 0xbb));
			int a = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, displayMetrics);
			// The switch row's bottom gap is 40 dp normally and 20 dp in simple mode.
			int b = rootActivity.simpleMode ? (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, displayMetrics) : a;
			LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, rowHeight);
			llp.bottomMargin = b;
			s.setLayoutParams(llp);
			v.addView(s);
		}

		{
			// When transcoding is disabled no rows are added, so the section ends with the switch.
			if(! transcodeEnabled){
				// 移動リンクなし。
			}else{
				{
					String text = getResources().getString(R.string.setting_transcode_change_tag);
					SwitchItem s = new SwitchItem(getActivity());
					s.bind(text, 0);
					s.label.setTextColor(Color.rgb(0x3e, 0x3e, 0x3e));
					s.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The arrow rows only raise navigate events; the target screens are
							// chosen by the host from the action string.
							callback.navigate(fragmentTag, "move_settingtrans", null);
						}
					});
					s.setLayoutParams(new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT, rowHeight));
					v.addView(s);
				}

				{
					String text = getResources().getString(R.string.setting_transcode_tag);
					SwitchItem s = new SwitchItem(getActivity());
					s.bind(text, 0);
					s.label.setTextColor(Color.rgb(0x3e, 0x3e, 0x3e));
					s.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							callback.navigate(fragmentTag, "move_transfer", null);
						}
					});
					s.setLayoutParams(new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT, rowHeight));
					v.addView(s);
				}
			}
		}

		return v;
	}

	/**
	 * Runs on the main thread from the runnable posted in run(); builds every section in order
	 * into a new LinearLayout and adds it to the inflated setting_frame at the end, so nothing
	 * appears until the whole tree is built.
	 */
	private void buildContent(){
		// Shared multiplier for the fixed pixel offsets below; both factors come from the
		// activity, so a value of 1.0 leaves the numbers as written.
		float ratio = rootActivity.getShakeLevel() * rootActivity.getScaleFactor();
		ScrollView sv = (ScrollView) rootView.findViewById(R.id.scrollView1);
		FrameLayout fl = (FrameLayout) sv.findViewById(R.id.setting_frame);

		LinearLayout ll = new LinearLayout(getActivity());
		ll.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
		ll.setOrientation(LinearLayout.VERTICAL);

		Bitmap iBitmap;

		// In app-number mode the screen skips the banner, profile and name fields and shows only a
		// number card from a different image.
		if(!rootActivity.appNumberMode){
			// The banner is shown unless the Japanese layout is active and the stored language is
			// "ja", and only when the activity enables banners.
			if ((!rootActivity.japanLayout || !languageCode.equals("ja")) && rootActivity.showBanner) {
				FrameLayout bannerFrame = new FrameLayout(getActivity());
				bannerFrame.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

				// 背景画像
				bannerView = new ImageView(getActivity());
				bannerView.setScaleType(ImageView.ScaleType.FIT_XY);

				bannerImageId = RootActivityImpl.appSettings.getBannerImageId();
				// A non-empty id is parsed as an integer; only a positive id is fetched through
				// ImageAccessor, with the id as both url and key, while zero or empty falls back
				// to the local banner file.
				int tmp = 0;
				if (bannerImageId != null && !bannerImageId.equals("")) {
					tmp = Integer.valueOf(bannerImageId);
				}

				if (tmp > 0) {
					imageAccessor.requestImage(rootActivity, bannerImageId, bannerImageId);
				} else {
					Bitmap bitmap = ResourceUtil.loadBitmap(
							new File(
									AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommon()
											+ "setting/setting_pic.png").getAbsolutePath());
					// Local images are drawn at their file size times the scale factor; an exact
					// factor of 1.0 skips the rescale.
					if (rootActivity.getScaleFactor() != 1.0f) {
						bitmap = BitmapScaler.scaleBitmap(bitmap,
								bitmap.getWidth() * rootActivity.getScaleFactor(),
								bitmap.getHeight() * rootActivity.getScaleFactor());
					}
					bannerView = new ImageView(getActivity());
					bannerView.setImageBitmap(bitmap);
				}

				// Banner height is 56.8% of the touch width whatever the image size, because
				// FIT_XY stretches it; a width of 1080 gives 613 pixels.
				FrameLayout.LayoutParams bannerParams = new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.MATCH_PARENT,
						(int) (rootActivity.getTouchX() * 0.568));
				bannerView.setLayoutParams(bannerParams);
				bannerFrame.addView(bannerView);

				// With profiles enabled the banner gets a tappable profile frame, a birthday
				// caption and, below it, the birthday row; without profiles only the bare banner
				// is added.
				if (rootActivity.profileEnabled) {
					Bitmap src = scaleBitmap(ResourceUtil.loadBitmap(
							new File(
									AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommonCommon()
											+ "setting/setting_profile_icon.png").getAbsolutePath()));

					FrameLayout profileFrame = new FrameLayout(getActivity());
					profileFrame.setBackground(new BitmapDrawable(getResources(), src));
					// Tapping the frame only raises setting_img_get; the chosen image comes back
					// later through setProfileImage.
					profileFrame.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// プロフィール変更
							callback.navigate(fragmentTag, "setting_img_get", null);
						}
					});

					// The frame takes the icon bitmap's own size, so its scale factor also decides
					// the profile image size inside it.
					FrameLayout.LayoutParams p1 = new FrameLayout.LayoutParams(src.getWidth(), src.getHeight());
					p1.gravity = Gravity.BOTTOM;
					p1.topMargin = (int) (345 * ratio);
					p1.leftMargin = (int) (17 * ratio);
					profileFrame.setLayoutParams(p1);

					profileImage = new ImageView(getActivity());
					int dp = (int) (2 * ratio);
					profileImage.setPadding(dp, dp, dp, dp);
					profileImage.setScaleType(ImageView.ScaleType.CENTER_CROP);

					// A positive stored image id starts a download whose result reaches
					// onImageLoaded and is posted into profileImage.
					if (RootActivityImpl.primaryTracker.getProfileImageId() > 0) {
						String url = String.valueOf(RootActivityImpl.primaryTracker.getProfileImageId());
						imageAccessor.requestImage(getActivity(), url, url);
					}

					profileImage.setLayoutParams(new FrameLayout.LayoutParams(
							FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
					profileFrame.addView(profileImage);
					bannerFrame.addView(profileFrame);

					{
						// The size is truncated to an int, so a factor of 1.25 gives 12 rather
						// than 12.5.
						int txtSize = (int) (rootActivity.getScaleFactor() * 10);
						String birthdayExplanation = res.getString(R.string.birthday_explain);
						TextView txt = new TextView(getActivity());
						txt.setTextSize(txtSize);
						txt.setLineSpacing(1.2f, 1.2f);
						txt.setTextColor(Color.parseColor("#767573"));
						txt.setTypeface(null, Typeface.BOLD);
						int p = (int) (25 * ratio);
						txt.setPadding(p, (int) (10 * ratio), p, 0);
						txt.setText(birthdayExplanation);
						FrameLayout.LayoutParams llp = new FrameLayout.LayoutParams(
								(int) (rootActivity.getTouchX() * 0.7),
								FrameLayout.LayoutParams.WRAP_CONTENT);
						llp.gravity = Gravity.TOP;
						llp.topMargin = (int) (424 * ratio);
						llp.leftMargin = (int) (226 * ratio);
						txt.setLayoutParams(llp);
						bannerFrame.addView(txt);
					}

					ll.addView(bannerFrame);

					{
						FrameLayout birthdayView = new FrameLayout(getActivity());
						LinearLayout.LayoutParams llp2 = new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.MATCH_PARENT,
								LinearLayout.LayoutParams.WRAP_CONTENT);
						llp2.gravity = Gravity.CENTER_HORIZONTAL;
						// Vertical gaps here are fractions of the touch width, so a width of 1080
						// gives a 32-pixel gap at 0.03.
						llp2.topMargin = (int) (rootActivity.getTouchX() * 0.03);
						birthdayView.setLayoutParams(llp2);

						Bitmap icon = scaleBitmap(ResourceUtil.loadBitmap(
								new File(
										AppPreferences
												.getInstance(getContext())
												.getUrlCommon() + "setting/section_1_birthday.png")
										.getAbsolutePath()));
						ImageView imgIcon = new ImageView(getActivity());
						FrameLayout.LayoutParams iconParam = new FrameLayout.LayoutParams(
								ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
						iconParam.gravity = Gravity.CENTER;
						imgIcon.setLayoutParams(iconParam);
						imgIcon.setImageBitmap(icon);
						birthdayView.addView(imgIcon);

						Bitmap icon2 = scaleBitmap(ResourceUtil.loadBitmap(
								new File(
										AppPreferences
												.getInstance(rootActivity.getApplicationContext())
												.getUrlCommonCommon() + "setting/setting_icon_arrow.png")
										.getAbsolutePath()));
						birthdayArrow = new ImageView(getActivity());
						birthdayArrow.setImageBitmap(icon2);

						FrameLayout.LayoutParams lparam = new FrameLayout.LayoutParams(
								FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
						lparam.rightMargin = (int) (rootActivity.getTouchX() * 0.05);
						lparam.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
						birthdayArrow.setLayoutParams(lparam);
						birthdayArrow.setVisibility(View.VISIBLE);
						birthdayView.addView(birthdayArrow);

						String placeholder = res.getString(R.string.birthday_hint);
						birthdayText = new TextView(getActivity());
						FrameLayout.LayoutParams llp3 = new FrameLayout.LayoutParams(
								FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
						llp3.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
						int lrPadding = (int) (rootActivity.getTouchX() * 0.09);
						birthdayText.setLayoutParams(llp3);
						birthdayText.setLines(1);
						birthdayText.setMaxLines(1);
						birthdayText.setHint(placeholder);
						birthdayText.setBackground(null);
						birthdayText.setPadding(0, 0, lrPadding, 0);
						birthdayText.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
						birthdayText.setTextColor(Color.rgb(0, 0, 0));
						birthdayText.setTextSize(rootActivity.getScaleFactor() * 12.0f);

						// A saved birthday is shown locked in large bold text with no arrow; an
						// empty one marks birthdayUnset and makes the calendar icon open the date
						// picker.
						String birthday = RootActivityImpl.primaryTracker.getBirthday();
						if (birthday != null && !birthday.equals("")) {
							// 生年月日は変更できなくする。
							if (Locale.getDefault().toString().contains("ja") != false
									|| Locale.getDefault().toString().equals("zh_TW") != false
									|| Locale.getDefault().toString().equals("yo") != false
									) {
								birthdayText.setText(RootActivityImpl.primaryTracker.getBirthday());
							} else if (Locale.getDefault().toString().contains("th") != false
									|| Locale.getDefault().toString().contains("vi") != false) {
								// For a stored "A/B/C", Thai and Vietnamese locales show "C/B/A"
								// and all other locales show "B/C/A".
								String[] bday = RootActivityImpl.primaryTracker.getBirthday().split("/");
								birthdayText.setText(bday[2] + "/" + bday[1] + "/" + bday[0]);
							} else {
								String[] bday = RootActivityImpl.primaryTracker.getBirthday().split("/");
								birthdayText.setText(bday[1] + "/" + bday[2] + "/" + bday[0]);
							}
							birthdayText.setTypeface(null, Typeface.BOLD);
							birthdayText.setTextSize(rootActivity.getScaleFactor() * 30.0f);
							birthdayText.setEnabled(false);
							birthdayArrow.setVisibility(View.GONE);
						} else {
							birthdayUnset = true; // 入力していなかったら
							//  生年月日の設定カレンダー
							imgIcon.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// カレンダーアイコンをクリック時
									if (RootActivityImpl.primaryTracker.getBirthday() == null || RootActivityImpl.primaryTracker.getBirthday().equals("")) {
										FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
										DatePickerFragment.newInstance().show(transaction, "Tag");
									}
								}
							});
						}
						birthdayView.addView(birthdayText);
						ll.addView(birthdayView);
					}
				} else {
					ll.addView(bannerFrame);
				}
			}

			// Right padding for values is 4% of the touch width, which is 43 pixels at 1080.
			int rightPadding = (int) (rootActivity.getTouchX() * 0.04);
			LinearLayout nameLayout = new LinearLayout(getActivity());
			LinearLayout.LayoutParams nameLayoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			nameLayoutParams.topMargin = (int) (rootActivity.getTouchX() * 0.03);
			nameLayout.setLayoutParams(nameLayoutParams);
			nameLayout.setOrientation(LinearLayout.VERTICAL);

			// Three layouts: mail input adds name, mail and member card; otherwise profile mode
			// adds name and member card; otherwise only the member card, with a bottom margin.
			if (RootActivityImpl.sessionHolder.mailInputEnabled) {
				// 名前を入力するところ。
				Bitmap bp1 = scaleBitmap(ResourceUtil.loadBitmap(new File(AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommon() + "setting/section_1_name.png").getAbsolutePath()));
				FrameLayout siteCardLayot = new FrameLayout(getActivity());
				siteCardLayot.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				siteCardLayot.setBackground(new BitmapDrawable(getResources(), bp1));

				// The name field exists only outside simple mode; the card holding it is added
				// only when member registration is enabled, although nameLayout itself is always
				// added.
				if (!rootActivity.simpleMode) {
					String placeholder = res.getString(R.string.username_not_selected);
					EditText editText = new EditText(getActivity());
					editText.setBackground(null);
					editText.setInputType(InputType.TYPE_CLASS_TEXT);
					editText.setTextSize(rootActivity.getScaleFactor() * 16.0f);
					editText.setHint(placeholder);
					editText.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
					//  1行に制限
					editText.setLines(1);
					editText.setPadding(0, 0, rightPadding, 0);

					String name = RootActivityImpl.primaryTracker.getUserName();
					if (name != null && !name.equals("")) {
						editText.setText(RootActivityImpl.primaryTracker.getUserName());
					}

					FrameLayout.LayoutParams layoutParamsPosition = new FrameLayout.LayoutParams(
							(int) (rootActivity.getTouchX() * 0.7),
							bp1.getHeight());
					layoutParamsPosition.gravity = Gravity.END;
					editText.setLayoutParams(layoutParamsPosition);

					// Handles only the Enter key-down: hides the keyboard, saves the text to
					// primaryTracker and raises update_name with the text under NAME; returning
					// true consumes the key.
					editText.setOnKeyListener(new View.OnKeyListener() {
						@Override
						public boolean onKey(View v, int keyCode, KeyEvent event) {
							// ActionがDOWN　かつ　KeyCodeがEnter
							if (event.getAction() == KeyEvent.ACTION_DOWN &&
									keyCode == KeyEvent.KEYCODE_ENTER) {
								InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
								imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

								String edit = editText.getText().toString();
								editText.setText(edit);
								RootActivityImpl.primaryTracker.setUserName(edit);

								Bundle b = new Bundle();
								b.putString("NAME", edit);
								callback.navigate(fragmentTag, "update_name", b);
								return true;
							}
							return false;
						}
					});
					siteCardLayot.addView(editText);
				}

				if (rootActivity.memberRegistrationEnabled) {
					nameLayout.addView(siteCardLayot);
				}
				ll.addView(nameLayout);

				// メールアドレスを入力するところ
				LinearLayout frameLayoutMail = new LinearLayout(getActivity());
				frameLayoutMail.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				frameLayoutMail.setOrientation(LinearLayout.VERTICAL);

				Bitmap bmp = scaleBitmap(ResourceUtil.loadBitmap(
						new File(
								AppPreferences
										.getInstance(rootActivity.getApplicationContext())
										.getUrlCommon() + "setting/section_1_mail_address.png")
								.getAbsolutePath()));

				FrameLayout frameLayout = new FrameLayout(getActivity());
				frameLayout.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				frameLayout.setBackground(new BitmapDrawable(getResources(), bmp));

				TextView textView = new TextView(getActivity());
				// This label's size is divided by the activity's fontScale, unlike the edit fields
				// beside it.
				textView.setTextSize(rootActivity.getScaleFactor() * 16.0f / rootActivity.fontScale);
				textView.setTextColor(Color.rgb(0xBB, 0xBB, 0xBB));
				textView.setTypeface(Typeface.DEFAULT_BOLD);
				textView.setText(RootActivityImpl.sessionHolder.getMailLabel());
				textView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);

				FrameLayout.LayoutParams param2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, bmp.getHeight());
				param2.leftMargin = (int) (rootActivity.getTouchX() * 0.04);
				param2.gravity = Gravity.START;
				textView.setLayoutParams(param2);
				frameLayout.addView(textView);

				String mailPlaceholder = res.getString(R.string.username_not_selected);
				EditText mailEditText = new EditText(getActivity());
				mailEditText.setBackground(null);
				mailEditText.setInputType(InputType.TYPE_CLASS_TEXT);
				mailEditText.setTextSize(rootActivity.getScaleFactor() * 16.0f);
				mailEditText.setHint(mailPlaceholder);
				mailEditText.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
				//  1行に制限
				mailEditText.setLines(1);
				mailEditText.setPadding(0, 0, rightPadding, 0);

				String mail = RootActivityImpl.primaryTracker.getMailAddress();
				if (mail != null && !mail.equals("")) {
					mailEditText.setText(mail);
				}

				FrameLayout.LayoutParams mailParams = new FrameLayout.LayoutParams(
						(int) (rootActivity.getTouchX() * 0.7),
						bmp.getHeight());
				mailParams.gravity = Gravity.END;
				mailEditText.setLayoutParams(mailParams);

				mailEditText.setOnKeyListener(new View.OnKeyListener() {
					@Override
					public boolean onKey(View v, int keyCode, KeyEvent event) {
						// ActionがDOWN　かつ　KeyCodeがEnter
						if (event.getAction() == KeyEvent.ACTION_DOWN &&
								keyCode == KeyEvent.KEYCODE_ENTER) {
							InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
							String edit = mailEditText.getText().toString();
							mailEditText.setText(edit);
							RootActivityImpl.primaryTracker.setMailAddress(edit);

							Bundle b = new Bundle();
							// The mail address is sent under the key NAME as well; the action name
							// update_mail_address is what tells it apart from a name change.
							b.putString("NAME", edit);
							callback.navigate(fragmentTag, "update_mail_address", b);
							return true;
						}
						return false;
					}
				});
				frameLayout.addView(mailEditText);
				frameLayoutMail.addView(frameLayout);
				ll.addView(frameLayoutMail);

				//会員証の表示
				iBitmap = scaleBitmap(ResourceUtil.loadBitmap(new File(AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommon() + "setting/section_1_member.png").getAbsolutePath()));
				FrameLayout siteCardLayot2 = new FrameLayout(getActivity());
				siteCardLayot2.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				siteCardLayot2.setBackground(new BitmapDrawable(getResources(), iBitmap));

				TextView tmp = new TextView(getActivity());
				tmp.setInputType(InputType.TYPE_CLASS_TEXT);
				tmp.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/OSP-DIN.ttf"));
				tmp.setTextSize(rootActivity.getScaleFactor() * 36.0f / rootActivity.fontScale);
				tmp.setTextColor(Color.BLACK);
				tmp.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
				tmp.setPadding(0, 0, rightPadding, 0);
				// Zero-pads the member number to seven digits, so 123 is shown as 0000123; a
				// longer number is shown in full.
				tmp.setText(String.format("%1$07d", Integer.valueOf(RootActivityImpl.primaryTracker.getMemberNumber())));

				FrameLayout.LayoutParams layoutParamsPosition = new FrameLayout.LayoutParams(
						(int)(rootActivity.getTouchX() * 0.7),
						iBitmap.getHeight());
				layoutParamsPosition.gravity = Gravity.END;
				tmp.setLayoutParams(layoutParamsPosition);
				siteCardLayot2.addView(tmp);

				// 会員番号の表示設定に従う
				if (res.getString(R.string.display_member_no).equals("1")) {
					siteCardLayot2.setVisibility(View.VISIBLE);
				} else {
					siteCardLayot2.setVisibility(View.GONE);
				}
				ll.addView(siteCardLayot2);

				if (rootActivity.memberRegistrationEnabled) {
					ll.addView(createNoteView());
				}
			} else if (rootActivity.profileEnabled) {
				// 名前を入力するところ。
				Bitmap bp1 = scaleBitmap(ResourceUtil.loadBitmap(new File(AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommon() + "setting/section_1_name.png").getAbsolutePath()));
				FrameLayout siteCardLayot = new FrameLayout(getActivity());
				siteCardLayot.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				siteCardLayot.setBackground(new BitmapDrawable(getResources(), bp1));

				if (!rootActivity.simpleMode) {
					String placeholder = res.getString(R.string.username_not_selected);
					EditText editText = new EditText(getActivity());
					editText.setBackground(null);
					editText.setInputType(InputType.TYPE_CLASS_TEXT);
					editText.setTextSize(rootActivity.getScaleFactor() * 16.0f);
					editText.setHint(placeholder);
					editText.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
					//  1行に制限
					editText.setLines(1);
					editText.setPadding(0, 0, rightPadding, 0);

					String name = RootActivityImpl.primaryTracker.getUserName();
					if (name != null && !name.equals("")) {
						editText.setText(RootActivityImpl.primaryTracker.getUserName());
					}

					FrameLayout.LayoutParams layoutParamsPosition = new FrameLayout.LayoutParams(
							(int) (rootActivity.getTouchX() * 0.7),
							bp1.getHeight());
					layoutParamsPosition.gravity = Gravity.END;
					editText.setLayoutParams(layoutParamsPosition);

					editText.setOnKeyListener(new View.OnKeyListener() {
						@Override
						public boolean onKey(View v, int keyCode, KeyEvent event) {
							// ActionがDOWN　かつ　KeyCodeがEnter
							if (event.getAction() == KeyEvent.ACTION_DOWN &&
									keyCode == KeyEvent.KEYCODE_ENTER) {
								InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
								imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

								String edit = editText.getText().toString();
								editText.setText(edit);
								RootActivityImpl.primaryTracker.setUserName(edit);

								Bundle b = new Bundle();
								b.putString("NAME", edit);
								callback.navigate(fragmentTag, "update_name", b);
								return true;
							}
							return false;
						}
					});
					siteCardLayot.addView(editText);
				}

				if (rootActivity.memberRegistrationEnabled) {
					nameLayout.addView(siteCardLayot);
				}
				ll.addView(nameLayout);

				//会員証の表示
				iBitmap = scaleBitmap(ResourceUtil.loadBitmap(new File(AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommon() + "setting/section_1_member.png").getAbsolutePath()));
				FrameLayout siteCardLayot2 = new FrameLayout(getActivity());
				siteCardLayot2.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				siteCardLayot2.setBackground(new BitmapDrawable(getResources(), iBitmap));

				TextView tmp = new TextView(getActivity());
				tmp.setInputType(InputType.TYPE_CLASS_TEXT);
				tmp.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/OSP-DIN.ttf"));
				tmp.setTextSize(rootActivity.getScaleFactor() * 36.0f / rootActivity.fontScale);
				tmp.setTextColor(Color.BLACK);
				tmp.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
				tmp.setPadding(0, 0, rightPadding, 0);
				tmp.setText(String.format("%1$07d", Integer.valueOf(RootActivityImpl.primaryTracker.getMemberNumber())));

				FrameLayout.LayoutParams layoutParamsPosition = new FrameLayout.LayoutParams(
						(int)(rootActivity.getTouchX() * 0.7),
						iBitmap.getHeight());
				layoutParamsPosition.gravity = Gravity.END;
				tmp.setLayoutParams(layoutParamsPosition);
				siteCardLayot2.addView(tmp);

				// 会員番号の表示設定に従う
				if (res.getString(R.string.display_member_no).equals("1")) {
					siteCardLayot2.setVisibility(View.VISIBLE);
				} else {
					siteCardLayot2.setVisibility(View.GONE);
				}
				ll.addView(siteCardLayot2);

				if (rootActivity.memberRegistrationEnabled) {
					ll.addView(createNoteView());
				}
			} else {
				//会員証の表示
				iBitmap = scaleBitmap(ResourceUtil.loadBitmap(new File(AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommon() + "setting/section_1_member.png").getAbsolutePath()));
				FrameLayout siteCardLayot2 = new FrameLayout(getActivity());
				LinearLayout.LayoutParams siteCardLayotParm = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				siteCardLayotParm.bottomMargin = (int)(rootActivity.getTouchX() * 0.05);
				siteCardLayot2.setLayoutParams(siteCardLayotParm);
				siteCardLayot2.setBackground(new BitmapDrawable(getResources(), iBitmap));

				TextView tmp = new TextView(getActivity());
				tmp.setInputType(InputType.TYPE_CLASS_TEXT);
				tmp.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/OSP-DIN.ttf"));
				tmp.setTextSize(rootActivity.getScaleFactor() * 36.0f / rootActivity.fontScale);
				tmp.setTextColor(Color.BLACK);
				tmp.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
				tmp.setPadding(0, 0, rightPadding, 0);
				tmp.setText(String.format("%1$07d", Integer.valueOf(RootActivityImpl.primaryTracker.getMemberNumber())));

				FrameLayout.LayoutParams layoutParamsPosition = new FrameLayout.LayoutParams(
						(int)(rootActivity.getTouchX() * 0.7),
						iBitmap.getHeight());
				layoutParamsPosition.gravity = Gravity.END;
				tmp.setLayoutParams(layoutParamsPosition);
				siteCardLayot2.addView(tmp);

				// 会員番号の表示設定に従う
				if (res.getString(R.string.display_member_no).equals("1")) {
					siteCardLayot2.setVisibility(View.VISIBLE);
				} else {
					siteCardLayot2.setVisibility(View.GONE);
				}
				ll.addView(siteCardLayot2);
			}
		} else {
			//会員証の表示
			iBitmap = scaleBitmap(ResourceUtil.loadBitmap(new File(AppPreferences.getInstance(getContext()).getUrlCommon() + "setting/list_app_number_zr.png").getAbsolutePath()));

			FrameLayout siteCardLayot2 = new FrameLayout(getActivity());
			// 余白を上につける
			LinearLayout.LayoutParams siteCardLayotParm = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			siteCardLayotParm.topMargin = (int)(rootActivity.getTouchX() * 0.05);
			siteCardLayot2.setLayoutParams(siteCardLayotParm);
			siteCardLayot2.setBackground(new BitmapDrawable(getResources(), iBitmap));

			TextView tmp = new TextView(getActivity());
			tmp.setInputType(InputType.TYPE_CLASS_TEXT);
			tmp.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/OSP-DIN.ttf"));
			// The number text here is not divided by fontScale and is placed by margin rather than
			// padding.
			tmp.setTextSize(rootActivity.getScaleFactor() * 36.0f);
			tmp.setTextColor(Color.BLACK);
			tmp.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
			tmp.setText(String.format("%1$07d", Integer.valueOf(RootActivityImpl.primaryTracker.getMemberNumber())));

			FrameLayout.LayoutParams layoutParamsPosition = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			layoutParamsPosition.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
			layoutParamsPosition.rightMargin = (int)(rootActivity.getTouchX() * 0.04);
			tmp.setLayoutParams(layoutParamsPosition);
			siteCardLayot2.addView(tmp);

			ll.addView(siteCardLayot2);
		}

		// 属性情報の表示
		if (rootActivity.attributeEnabled && showAttributes && rootActivity.isAttributeInputEnabled && !rootActivity.simpleMode) {
			// From here on iBitmap is the attribute background; each row's height is 22% of its
			// height, so a 400-pixel image gives 88-pixel rows.
			iBitmap = scaleBitmap(ResourceUtil.loadBitmap(
					new File(
							AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommon()
									+ "setting/attribute.png").getAbsolutePath()));

			LinearLayout myCarInfo2 = new LinearLayout(getActivity());
			myCarInfo2.setBackground(new BitmapDrawable(getResources(), iBitmap));

			LinearLayout.LayoutParams myCarParms_6 = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			// Without member registration the note view is absent, so the block gets its own top
			// gap instead.
			if (!rootActivity.memberRegistrationEnabled) {
				myCarParms_6.topMargin = (int)(rootActivity.getTouchX() * 0.05);
			}
			myCarInfo2.setLayoutParams(myCarParms_6);
			myCarInfo2.setOrientation(LinearLayout.VERTICAL);

			String placeholder = res.getString(R.string.username_not_selected);

			// 性別用
			FrameLayout bgFrame2 = new FrameLayout(getActivity());
			LinearLayout.LayoutParams E_params2 = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			E_params2.topMargin = (int) (rootActivity.getTouchX() * 0.072);
			bgFrame2.setLayoutParams(E_params2);
			bgFrame2.setBackground(null);

			String a = res.getString(R.string.dialog_attribute_title);
			String[] genders = res.getStringArray(R.array.array_gender_attr);
			ArrayList<String> genderItems = new ArrayList<String>(Arrays.asList(genders));
			genderPicker = BitmapScaler.newPicker(getActivity(), genderItems);
			genderPicker.set_title(a);
			genderPicker.set_cancelable(true);

			// Ignores calls unless a tap set genderSelecting; the flag is cleared before the
			// update, so a second delivery from the same pick returns early.
			AdapterView.OnItemSelectedListener genderListener = new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
					if (!genderSelecting) {
						return;
					}
					genderSelecting = false;
					String tmp = genderItems.get(pos);
					genderText.setText(tmp);
					RootActivityImpl.primaryTracker.setGender(tmp);

					Bundle b = new Bundle();
					b.putString("GENDER", tmp);
					callback.navigate(fragmentTag, "update_gender", b);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			};
			// The same listener is registered for both selection callbacks, and the selecting flag
			// keeps it from acting twice.
			genderPicker.setOnItemSelectedListener(genderListener);
			genderPicker.setOnItemSelectedEvenIfUnchangedListener(genderListener);
			genderPicker.setVisibility(View.INVISIBLE);

			genderText = new TextView(getActivity());
			genderText.setTextSize(rootActivity.getScaleFactor() * 16.0f);
			genderText.setTextColor(Color.BLACK);
			genderText.setHint(placeholder);
			genderText.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
			genderText.setPadding(20, 0, 0, 0);

			String gender = RootActivityImpl.primaryTracker.getGender();
			if (gender != null && !gender.equals("")) {
				genderText.setText(gender);
			}

			// Arming the flag before performClick is what lets the next selection count as a user
			// choice.
			genderText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					genderSelecting = true;
					genderPicker.performClick();
				}
			});

			// Value boxes are 54.7% of the touch width and right-aligned with a 4% margin; at 1080
			// that is 590 pixels wide and 43 from the edge.
			FrameLayout.LayoutParams genderParams = new FrameLayout.LayoutParams(
					(int) (rootActivity.getTouchX() * 0.547),
					(int) (iBitmap.getHeight() * 0.22));
			genderParams.gravity = Gravity.END;
			genderParams.rightMargin = (int) (rootActivity.getTouchX() * 0.04);
			genderText.setLayoutParams(genderParams);
			bgFrame2.addView(genderText);
			myCarInfo2.addView(bgFrame2);

			// The Japanese layout with language "ja" shows a work picker in the second row; every
			// other case shows an age picker there.
			if (rootActivity.japanLayout && languageCode.equals("ja")) {
				// 仕事用
				FrameLayout workFrame = new FrameLayout(getActivity());
				workFrame.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));
				workFrame.setBackground(null);

				String[] works = res.getStringArray(R.array.array_work);
				ArrayList<String> workItems = new ArrayList<String>(Arrays.asList(works));
				workPicker = BitmapScaler.newPicker(getActivity(), workItems);
				workPicker.set_title(a);
				workPicker.set_cancelable(true);

				AdapterView.OnItemSelectedListener workListener = new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
						if (!workSelecting) {
							return;
						}
						workSelecting = false;
						String tmp = workItems.get(pos);
						workText.setText(tmp);
						RootActivityImpl.primaryTracker.setWork(tmp);

						Bundle b = new Bundle();
						b.putString("WORK", tmp);
						callback.navigate(fragmentTag, "update_work", b);
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				};
				workPicker.setOnItemSelectedListener(workListener);
				workPicker.setOnItemSelectedEvenIfUnchangedListener(workListener);
				workPicker.setVisibility(View.INVISIBLE);

				workText = new TextView(getActivity());
				workText.setTextColor(Color.BLACK);
				workText.setTextSize(rootActivity.getScaleFactor() * 16.0f);
				workText.setHint(placeholder);
				workText.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
				workText.setPadding(20, 0, 0, 0);

				String work = RootActivityImpl.primaryTracker.getWork();
				if (work != null && !work.equals("")) {
					workText.setText(work);
				}

				workText.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						workSelecting = true;
						workPicker.performClick();
					}
				});

				FrameLayout.LayoutParams workParams = new FrameLayout.LayoutParams(
						(int) (rootActivity.getTouchX() * 0.547),
						(int) (iBitmap.getHeight() * 0.22));
				workParams.gravity = Gravity.END;
				workParams.rightMargin = (int) (rootActivity.getTouchX() * 0.04);
				workText.setLayoutParams(workParams);
				workFrame.addView(workText);
				myCarInfo2.addView(workFrame);
			} else {
				// 年代用
				FrameLayout bgFrame = new FrameLayout(getActivity());
				bgFrame.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));
				bgFrame.setBackground(null);

				String[] ages = res.getStringArray(R.array.array_age_attr);
				ArrayList<String> ageItems = new ArrayList<String>(Arrays.asList(ages));
				agePicker = BitmapScaler.newPicker(getActivity(), ageItems);
				agePicker.set_title(a);
				agePicker.set_cancelable(true);

				AdapterView.OnItemSelectedListener ageListener = new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
						if (!ageSelecting) {
							return;
						}
						ageSelecting = false;
						String tmp = ageItems.get(pos);
						ageText.setText(tmp);
						RootActivityImpl.primaryTracker.setAge(tmp);

						Bundle b = new Bundle();
						b.putString("AGE", tmp);
						callback.navigate(fragmentTag, "update_age", b);
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				};
				agePicker.setOnItemSelectedListener(ageListener);
				agePicker.setOnItemSelectedEvenIfUnchangedListener(ageListener);
				agePicker.setVisibility(View.INVISIBLE);

				ageText = new TextView(getActivity());
				ageText.setTextColor(Color.BLACK);
				ageText.setTextSize(rootActivity.getScaleFactor() * 16.0f);
				ageText.setHint(placeholder);
				ageText.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
				ageText.setPadding(20, 0, 0, 0);

				String age = RootActivityImpl.primaryTracker.getAge();
				if (age != null && !age.equals("")) {
					ageText.setText(age);
				}

				ageText.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						ageSelecting = true;
						agePicker.performClick();
					}
				});

				FrameLayout.LayoutParams ageParams = new FrameLayout.LayoutParams(
						(int) (rootActivity.getTouchX() * 0.547),
						(int) (iBitmap.getHeight() * 0.22));
				ageParams.gravity = Gravity.END;
				ageParams.rightMargin = (int) (rootActivity.getTouchX() * 0.04);
				ageText.setLayoutParams(ageParams);
				bgFrame.addView(ageText);
				myCarInfo2.addView(bgFrame);
			}

			// 属性情報　項目1
			{
				FrameLayout bgFrame = new FrameLayout(getActivity());
				bgFrame.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));
				bgFrame.setBackground(null);

				TextView label = new TextView(getActivity());
				label.setTextColor(Color.rgb(0xbb, 0xbb, 0xbb));
				label.setTextSize(rootActivity.getScaleFactor() * 16.0f);
				label.setGravity(Gravity.CENTER_VERTICAL);
				label.setLines(1);
				label.setText(RootActivityImpl.appSettings.getProperty1Title());

				FrameLayout.LayoutParams llp3 = new FrameLayout.LayoutParams(
						(int) (rootActivity.getTouchX() * 0.5),
						(int) (iBitmap.getHeight() * 0.22));
				llp3.gravity = Gravity.START;
				llp3.leftMargin = (int)(rootActivity.getTouchX() * 0.039);
				label.setLayoutParams(llp3);
				bgFrame.addView(label);

				// A null item list gives a picker with an empty list, so opening it offers nothing
				// to choose.
				if (RootActivityImpl.appSettings.getProperty1Items() != null) {
					attr1Picker = BitmapScaler.newPicker(getActivity(), RootActivityImpl.appSettings.getProperty1Items());
				} else {
					attr1Picker = BitmapScaler.newPicker(getActivity(), new ArrayList<>());
				}
				attr1Picker.set_title(a);
				attr1Picker.set_cancelable(true);

				AdapterView.OnItemSelectedListener lis = new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
						if (!attr1Selecting) {
							return;
						}
						attr1Selecting = false;
						// The chosen text is read from the settings list at pick time by position,
						// so the list must still match the one the picker was built with.
						String tmp = (String) RootActivityImpl.appSettings.getProperty1Items().get(pos);
						attr1Text.setText(tmp);
						RootActivityImpl.primaryTracker.setProperty1(tmp);

						Bundle b = new Bundle();
						b.putString("ATTR1", tmp);
						callback.navigate(fragmentTag, "update_attr1", b);
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				};
				attr1Picker.setOnItemSelectedListener(lis);
				attr1Picker.setOnItemSelectedEvenIfUnchangedListener(lis);
				attr1Picker.setVisibility(View.INVISIBLE);

				attr1Text = new TextView(getActivity());
				attr1Text.setTextColor(Color.BLACK);
				// This size is truncated to an int while the attribute-2 value below keeps the
				// fraction.
				attr1Text.setTextSize((int) (rootActivity.getScaleFactor() * 16.0f));
				attr1Text.setHint(placeholder);
				attr1Text.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
				attr1Text.setPadding(20, 0, 0, 0);

				String tmp2 = RootActivityImpl.primaryTracker.getProperty1();
				if (tmp2 != null && !tmp2.equals("")) {
					attr1Text.setText(tmp2);
				}

				attr1Text.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						attr1Selecting = true;
						attr1Picker.performClick();
					}
				});

				FrameLayout.LayoutParams llp4 = new FrameLayout.LayoutParams(
						(int) (rootActivity.getTouchX() * 0.547),
						(int) (iBitmap.getHeight() * 0.22));
				llp4.gravity = Gravity.END;
				llp4.rightMargin = (int)(rootActivity.getTouchX() * 0.04);
				attr1Text.setLayoutParams(llp4);
				bgFrame.addView(attr1Text);
				myCarInfo2.addView(bgFrame);
			}

			// 属性情報　項目2
			{
				FrameLayout bgFrame = new FrameLayout(getActivity());
				bgFrame.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));
				bgFrame.setBackground(null);

				TextView label = new TextView(getActivity());
				label.setTextColor(Color.rgb(0xbb, 0xbb, 0xbb));
				label.setTextSize((int) (rootActivity.getScaleFactor() * 16.0f));
				label.setGravity(Gravity.CENTER_VERTICAL);
				label.setLines(1);
				label.setText(RootActivityImpl.appSettings.getProperty2Title());

				FrameLayout.LayoutParams llp3 = new FrameLayout.LayoutParams(
						(int) (rootActivity.getTouchX() * 0.5),
						(int) (iBitmap.getHeight() * 0.22));
				llp3.gravity = Gravity.START;
				llp3.leftMargin = (int)(rootActivity.getTouchX() * 0.039);
				label.setLayoutParams(llp3);
				bgFrame.addView(label);

				if (RootActivityImpl.appSettings.getProperty2Items() != null) {
					attr2Picker = BitmapScaler.newPicker(getActivity(), RootActivityImpl.appSettings.getProperty2Items());
				} else {
					attr2Picker = BitmapScaler.newPicker(getActivity(), new ArrayList<>());
				}
				attr2Picker.set_title(a);
				attr2Picker.set_cancelable(true);

				AdapterView.OnItemSelectedListener lis = new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
						if (!attr2Selecting) {
							return;
						}
						attr2Selecting = false;
						String tmp = (String) RootActivityImpl.appSettings.getProperty2Items().get(pos);
						attr2Text.setText(tmp);
						RootActivityImpl.primaryTracker.setProperty2(tmp);

						Bundle b = new Bundle();
						b.putString("ATTR2", tmp);
						callback.navigate(fragmentTag, "update_attr2", b);
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				};
				attr2Picker.setOnItemSelectedListener(lis);
				attr2Picker.setOnItemSelectedEvenIfUnchangedListener(lis);
				attr2Picker.setVisibility(View.INVISIBLE);

				attr2Text = new TextView(getActivity());
				attr2Text.setTextSize(rootActivity.getScaleFactor() * 16.0f);
				attr2Text.setTextColor(Color.BLACK);
				attr2Text.setHint(placeholder);
				attr2Text.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
				attr2Text.setPadding(20, 0, 0, 0);

				String tmp3 = RootActivityImpl.primaryTracker.getProperty2();
				if (tmp3 != null && !tmp3.equals("")) {
					attr2Text.setText(tmp3);
				}

				attr2Text.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						attr2Selecting = true;
						attr2Picker.performClick();
					}
				});

				FrameLayout.LayoutParams llp4 = new FrameLayout.LayoutParams(
						(int) (rootActivity.getTouchX() * 0.547),
						(int) (iBitmap.getHeight() * 0.22));
				llp4.gravity = Gravity.END;
				llp4.rightMargin = (int)(rootActivity.getTouchX() * 0.04);
				attr2Text.setLayoutParams(llp4);
				bgFrame.addView(attr2Text);
				myCarInfo2.addView(bgFrame);
			}
			ll.addView(myCarInfo2);
		}

		// お気に入り機能が有効か
		if (rootActivity.favoriteEnabled) {
			if (favoriteListEnabled) {
				ImageView titleimg = new ImageView(getActivity());
				titleimg.setImageBitmap(scaleBitmap(ResourceUtil.loadBitmap(
						new File(
								AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommon()
										+ "setting/setting_attribute_favtitle.png").getAbsolutePath())));
				LinearLayout.LayoutParams p1 = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				p1.gravity = Gravity.START;
				p1.topMargin = (int)(rootActivity.getTouchX() * 0.1);
				titleimg.setLayoutParams(p1);
				ll.addView(titleimg);

				ImageView im = new ImageView(getActivity());
				Bitmap bmp1 = scaleBitmap(ResourceUtil.loadBitmap(
						new File(
								AppPreferences.getInstance(rootActivity).getUrlCommon() + "multi/multi_setting.png").getAbsolutePath()));
				// Row height is the button image height times the scale factor; a 150-pixel image
				// at factor 1.5 gives 225 pixels.
				historyRowHeight = (int) (bmp1.getHeight() * rootActivity.getScaleFactor());
				im.setImageBitmap(bmp1);
				LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				im.setLayoutParams(p);
				p.topMargin = (int) (rootActivity.getTouchX() * 0.02);
				ll.addView(im);

				// The add-favorite button goes through rootActivity.navigate with memberToShop
				// false rather than through callback.
				im.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Bundle b = new Bundle();
						b.putBoolean("memberToShop", false);
						rootActivity.navigate(fragmentTag, "move_category", b);
					}
				});

				ArrayList<ShopCategory> item = RootActivityImpl.shopCategory.getShopList();
				historyTable = new TableLayout(getActivity());
				// Walks the favorite ids from last to first, so the last stored id becomes the top
				// row; each id is matched against every category and each match adds one row.
				if (RootActivityImpl.primaryTracker.getFavoriteIds() != null && RootActivityImpl.primaryTracker.getFavoriteIds().size() != 0) {
					for (int i = RootActivityImpl.primaryTracker.getFavoriteIds().size() - 1; i >= 0; i--) {
						for (int j = 0; j < item.size(); j++) {
							if (((ShopCategory) item.get(j)).getId() == ((Integer) RootActivityImpl.primaryTracker.getFavoriteIds().get(i)).intValue()) {
								HistoryRow row = new HistoryRow(getActivity());
								historyTable.addView(row.buildRow(j), createTableParams(-1, -1));
							}
						}
					}
				}
				historyTable.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				ll.addView(historyTable);

				final File imgFile = new File(
						AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommonCommon()
								+ "setting/setting_table_history_cell.png");
				BitmapFactory.Options opt = new BitmapFactory.Options();
				opt.inJustDecodeBounds = true;
				ResourceUtil.loadBitmapWithOptions(imgFile.getAbsolutePath(), opt);

				ImageView txtImage = new ImageView(getActivity());
				txtImage.setImageBitmap(scaleBitmap(ResourceUtil.loadBitmap(
						new File(
								AppPreferences.getInstance(rootActivity).getUrlCommon() + "setting/setting_attribute_favtxt.png").getAbsolutePath())));
				LinearLayout.LayoutParams p3 = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				p3.topMargin = (int) (rootActivity.getTouchX() * 0.02);
				txtImage.setLayoutParams(p3);
				ll.addView(txtImage);
			} else if (favoriteFrameEnabled) {
				FavoriteFrame fav = new FavoriteFrame(getActivity());
				fav.init(rootActivity, false);
				// Registers this fragment so onFavoriteChanged can forward the frame's changes to
				// the host.
				fav.setOnFavoriteChangeFrameCallbackListener(this);
				LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(iBitmap.getWidth(), fav.frameHeight);
				p.topMargin = (int)(rootActivity.getTouchX() * 0.05);
				fav.setLayoutParams(p);
				ll.addView(fav);
			}
		}

		{
			// The notification section's own params are replaced here to add a top gap of 8% of
			// the touch width.
			View view = createNotifSection();
			LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			llp.topMargin = (int)(rootActivity.getTouchX() * 0.08);
			view.setLayoutParams(llp);
			ll.addView(view);
		}

		// バージョン表示
		{
			TextView textView = new TextView(getActivity());
			textView.setTextSize(rootActivity.getScaleFactor() * 16.0f);
			textView.setTextColor(Color.BLACK);
			textView.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
			textView.setPadding(0, 20, 40, 20);
			textView.setText(BitmapScaler.getVersionName());
			ll.addView(textView);
		}

		// The menu table is built in a fixed order; the counters below track where configured link
		// rows are inserted.
		List<AppConfig.MenuEntry> appCd = RootActivityImpl.appConfig.menuEntries;
		menuTable = new TableLayout(getActivity());
		{
			MenuRow row = new MenuRow(getActivity());
			row.setOnClickListener(onclickListener_faq);
			menuTable.addView(row.buildItem("setting/setting_icon_faq.png", getString(R.string.setting_table_faq), true, false));
		}
		int index_addMenuIdx;

		// The first counter counts fixed rows before license: 1 with only FAQ, 2 with FAQ and
		// how-to, then one more for each of guide, rule and privacy.
		if (rootActivity.japanLayout && languageCode.equals("ja")) {
			index_addMenuIdx = 1;
		} else {
			MenuRow row = new MenuRow(getActivity());
			row.setOnClickListener(onclickListener_howto);
			menuTable.addView(row.buildItem("setting/setting_icon_howto.png", getString(R.string.setting_howto_app), false, true));
			index_addMenuIdx = 2;
		}

		if (guideEnabled) {
			MenuRow row = new MenuRow(getActivity());
			row.setOnClickListener(onclickListener_guide);
			menuTable.addView(row.buildItem("setting/setting_icon_guide.png", getString(R.string.app_guide), false, true));
			index_addMenuIdx++;
		}

		if (rootActivity.ruleEnabled) {
			MenuRow row = new MenuRow(getActivity());
			row.setOnClickListener(onclickListener_rule);
			menuTable.addView(row.buildItem("setting/setting_icon_rules.png", getString(R.string.setting_rule), false, true));
			index_addMenuIdx++;
		}

		if (rootActivity.privacyEnabled) {
			MenuRow row = new MenuRow(getActivity());
			row.setOnClickListener(onclickListener_privacy);
			menuTable.addView(row.buildItem("setting/setting_icon_privacy.png", getString(R.string.setting_privacy), false, true));
			index_addMenuIdx++;
		}

		{
			MenuRow row = new MenuRow(getActivity());
			row.setOnClickListener(onclickListener_license);
			menuTable.addView(row.buildItem("setting/setting_icon_license.png", getString(R.string.app_license), false, true));
		}
		// Adds one for the license row and one more below for contact; e.g. non-Japanese with
		// guide and rule on and contact on gives 2, 4, 5 and finally 6.
		int index_addMenuIdx2 = index_addMenuIdx + 1;

		if (RootActivityImpl.appConfig.contactEnabled) {
			MenuRow row = new MenuRow(getActivity());
			row.setOnClickListener(onclickListener_contact);
			menuTable.addView(row.buildItem("setting/setting_icon_contact.png", getString(R.string.app_contact), false, true));
			index_addMenuIdx2++;
		}

		// 一覧に存在するリンク項目を指定位置（固定項目の後ろまで）に挿入
		for (int i = 0; i < appCd.size(); i++) {
			AppConfig.MenuEntry app = (AppConfig.MenuEntry) appCd.get(i);
			if (app.visible) {
				TableRow iewCell = new MenuRow(getActivity()).buildLinkRow(app);
				int idx = Math.min(app.position + index_addMenuIdx2, index_addMenuIdx2);
				menuTable.addView(iewCell, idx);
				index_addMenuIdx2++;
			}
		}

		// The account row is appended after the inserted links, so it stays last with the bottom
		// background.
		if (RootActivityImpl.appConfig.isAccountDeleteEnabled()) {
			MenuRow row = new MenuRow(getActivity());
			row.setOnClickListener(onclickListener_account_delete);
			menuTable.addView(row.buildItem("setting/setting_icon_exit.png", getString(R.string.setting_app_cancel_account), false, false));
		}

		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// A bottom margin of 20% of the touch width keeps the last row clear of the screen edge.
		llp.bottomMargin = (int)(rootActivity.getTouchX() * 0.2);
		menuTable.setLayoutParams(llp);
		ll.addView(menuTable);
		fl.addView(ll);
	}

	/**
	 * In simple mode the FAQ always opens simpleFaqUrl; otherwise a non-empty session FAQ URL
	 * opens in the web view with SETTING set, and an empty or null one falls back to move_faq.
	 */
	View.OnClickListener onclickListener_faq = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (rootActivity.simpleMode) {
				Bundle b = new Bundle();
				b.putString("MOVE_URL", rootActivity.simpleFaqUrl);
				b.putString("ACCESS", "1");
				callback.navigate(fragmentTag, "move_web", b);
			} else {
				String faqUrl = RootActivityImpl.sessionHolder.faqUrl;
				if (faqUrl != null && faqUrl.length() > 0) {
					Bundle b = new Bundle();
					b.putString("MOVE_URL", RootActivityImpl.sessionHolder.faqUrl);
					b.putString("ACCESS", "1");
					b.putString("SETTING", "1");
					callback.navigate(fragmentTag, "move_web", b);
				} else {
					//デフォルトに飛ぶ
					callback.navigate(fragmentTag, "move_faq", null);
				}
			}
		}
	};

	/**
	 * A non-empty session how-to URL opens in the web view; an empty or null one raises
	 * move_howto.
	 */
	View.OnClickListener onclickListener_howto = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String howtoUrl = RootActivityImpl.sessionHolder.howtoUrl;
			if (howtoUrl != null && howtoUrl.length() > 0) {
				Bundle b = new Bundle();
				b.putString("MOVE_URL", RootActivityImpl.sessionHolder.howtoUrl);
				b.putString("ACCESS", "1");
				b.putString("SETTING", "1");
				callback.navigate(fragmentTag, "move_web", b);
			} else {
				callback.navigate(fragmentTag, "move_howto", null);
			}
		}
	};

	/**
	 * The use_new_ui string must parse as an integer; 0 selects the old guide, any other number
	 * the introduction guide flagged as how-to-use.
	 */
	View.OnClickListener onclickListener_guide = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (Integer.parseInt(getString(R.string.use_new_ui)) == 0) {
				callback.navigate(fragmentTag, "move_guide", null);
			} else {
				Bundle bundle = new Bundle();
				bundle.putBoolean("IS_HOW_TO_USE", true);
				callback.navigate(fragmentTag, "move_introduction_guide", bundle);
			}
		}
	};

	View.OnClickListener onclickListener_rule = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			callback.navigate(fragmentTag, "move_rule", null);
		}
	};

	View.OnClickListener onclickListener_privacy = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			callback.navigate(fragmentTag, "move_privacy", null);
		}
	};

	View.OnClickListener onclickListener_license = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			callback.navigate(fragmentTag, "move_license", null);
		}
	};

	/**
	 * When both contact and my-car mail are enabled the request goes straight to rootActivity with
	 * an empty JSON object; otherwise move_contact is raised.
	 */
	View.OnClickListener onclickListener_contact = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (RootActivityImpl.appConfig.contactEnabled && RootActivityImpl.appConfig.myCarMailEnabled) {
				rootActivity.navigate(fragmentTag, "MYCAR_UPDATE_MAIL", "{}");
				return;
			}
			callback.navigate(fragmentTag, "move_contact", null);
		}
	};

	View.OnClickListener onclickListener_account_delete = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			callback.navigate(fragmentTag, "move_user_account_delete", null);
		}
	};

	/**
	 * Returns src itself when the factor is exactly 1.0; otherwise a new bitmap, e.g. 200×100 at
	 * factor 1.5 becomes 300×150.
	 */
	private Bitmap scaleBitmap(Bitmap src) {
		return rootActivity.getScaleFactor() != 1.0f
				? BitmapScaler.scaleBitmap(src, src.getWidth() * rootActivity.getScaleFactor(), src.getHeight() * rootActivity.getScaleFactor())
				: src;
	}

	/**
	 * Needs buildContent to have built the birthday row; locks the field like a saved birthday,
	 * but hides the arrow with INVISIBLE, which keeps its layout space.
	 */
	public void setBirthday(String birthday){
		birthdayText.setText(birthday);
		birthdayText.setTextColor(Color.BLACK);
		birthdayText.setTypeface(null, Typeface.BOLD);
		birthdayText.setTextSize(rootActivity.getScaleFactor() * 30.0f);
		birthdayText.setEnabled(false);
		birthdayArrow.setVisibility(View.INVISIBLE);
	}

	public void setProfileImage(Bitmap bitmap, Uri uri) {
		// 画面サイズに収まるよう縮小する
		if (bitmap.getWidth() > rootActivity.getTouchX()) {
			// The screen width is a float, so r is the fraction that fits: 1080 / 2160 gives 0.5.
			float r = rootActivity.getTouchX() / bitmap.getWidth();
			bitmap = BitmapScaler.scaleBitmap(bitmap,
					bitmap.getWidth() * r,
					bitmap.getHeight() * r);
		}
		// Width is fitted first, then height; e.g. a bitmap 3840 high after the width step, with a
		// touch height of 1920, gets r = 0.5 and becomes 1920 high.
		if (bitmap.getHeight() > rootActivity.getTouchY()) {
			float r = rootActivity.getTouchY() / bitmap.getHeight();
			bitmap = BitmapScaler.scaleBitmap(bitmap,
					bitmap.getWidth() * r,
					bitmap.getHeight() * r);
		}

		// The image is shown before the host hears about it; setting_img_regist then lets the host
		// read the uri back through getProfileImageUri.
		profileImage.setImageBitmap(bitmap);
		profileImage.invalidate();

		profileUri = uri;
		callback.navigate(fragmentTag, "setting_img_regist", null);
	}

	/**
	 * Stores the index in primaryTracker as well as in this fragment.
	 */
	public void setImageIndex(int i){
		RootActivityImpl.primaryTracker.setImageIndex(i);
		imageIndex = i;
	}

	public Uri getProfileImageUri() {
		return profileUri != null ? profileUri : null;
	}

	/**
	 * "maintenance" as the url means the accessor hit maintenance, which is forwarded before any
	 * null check on the bitmap.
	 */
	@Override
	public void onImageLoaded(Bitmap bitmap, String url){
		if (url.equals("maintenance")) {            //メンテナンス中時
			callback.navigate(fragmentTag, "maintenance", null);
			return;
		}

		if (bitmap == null) {
			return;
		}

		if (bannerImageId == url && bannerView != null) {
			bannerView.setImageBitmap(bitmap);
			return;
		}

		// Every other result is treated as the profile image, scaled by the factor and set on the
		// main thread.
		final Bitmap b = BitmapScaler.scaleBitmap(
				bitmap,
				bitmap.getWidth() * rootActivity.getScaleFactor(),
				bitmap.getHeight() * rootActivity.getScaleFactor());

		new Handler(Looper.getMainLooper()).post(new Runnable(){
			@Override
			public void run() {
				// The null check covers a view released by onDestroy before the posted runnable
				// runs.
				if (profileImage != null) {
					profileImage.setImageBitmap(b);
				}
			}
		});
	}

	/**
	 * Passes the frame's bundle to the host unchanged as FAVORITE_CHANGE.
	 */
	@Override
	public void onFavoriteChanged(Bundle bundle) {
		callback.navigate(fragmentTag, "FAVORITE_CHANGE", bundle);
	}

	/**
	 * Must run before onCreateView and buildContent, because it sets rootActivity, res,
	 * displayMetrics and the flags they read.
	 */
	@Override
	public void onCreate(Bundle b) {
		super.onCreate(b);
		fragmentTag = "SettingFragment";
		rootActivity = (RootActivityImpl) getActivity();
		res = getActivity().getResources();
		displayMetrics = getActivity().getResources().getDisplayMetrics();

		// Without app settings the attribute, favorite and guide flags keep their false defaults.
		if (RootActivityImpl.appSettings != null) {
			showAttributes = RootActivityImpl.appSettings.isAttrMode();
			favoriteFrameEnabled = RootActivityImpl.appSettings.isFavoriteEnabled();
			favoriteListEnabled = RootActivityImpl.appSettings.isFavoriteListMode();
			guideEnabled = RootActivityImpl.appSettings.isGuideEnabled();
		}

		if (!RootActivityImpl.appConfig.isTranscodeEnabled()) {
			transcodeEnabled = false;
		}
		if (RootActivityImpl.appConfig.firstOption) {
			firstOptionEnabled = true;
		}
		if (RootActivityImpl.appConfig.secondOption) {
			secondOptionEnabled = true;
		}

		// The progress indicator started here is turned off in the runnable posted by run() after
		// buildContent.
		rootActivity.showProgress(true);

		screenWidth = this.getResources().getDisplayMetrics().widthPixels;

		languageCode = AppPreferences.getInstance(rootActivity).getLanguage(rootActivity.appId);
	}

	/**
	 * A second call reuses rootView after detaching it from its old parent; only in favorite-list
	 * mode is it re-inflated and rebuilt, so the list reflects current favorites.
	 */
	@Override
	public View onCreateView(LayoutInflater i, ViewGroup c, Bundle b) {
		if (rootView != null) {
			ViewGroup v = (ViewGroup) rootView.getParent();
			if (v != null) {
				v.removeView(rootView);
			}
			if (favoriteListEnabled) {
				rootView.removeAllViews();
				rootView = null;
				rootView = (RelativeLayout) getActivity().getLayoutInflater().inflate(
						R.layout.fragment_setting,
						c,
						false);
				rootView.setBackgroundColor(Color.parseColor("#f3f0ea"));
				Thread thr = new Thread(this);
				thr.start();
				imageAccessor = new ImageAccessor(getActivity());
				imageAccessor.setCallback(this);
			}
			return rootView;
		}

		// A fresh view is built only when there is no saved state.
		if (b == null) {
			rootView = (RelativeLayout) getActivity().getLayoutInflater().inflate(
					R.layout.fragment_setting,
					null);
			rootView.setBackgroundColor(Color.parseColor("#f3f0ea"));
			imageAccessor = new ImageAccessor(getActivity());
			imageAccessor.setCallback(this);
			Thread th = new Thread(this);
			th.start();
		}
		return rootView;
	}

	/**
	 * Releases views, pickers and the image accessor and nulls rootActivity and rootView, so a
	 * build posted by run() after this point returns without touching the UI.
	 */
	@Override
	public void onDestroy(){
		if (rootView != null) {
			rootView.setBackground(null);
			rootView.removeAllViews();
			rootView = null;
		}

		// Flags the activity that settings closed before rootActivity is dropped; it must come
		// before rootActivity is set to null.
		rootActivity.settingClosed = true;
		displayMetrics = null;
		rootActivity = null;
		res = null;

		if (shopInfo != null) {
			shopInfo.release();
			shopInfo = null;
		}

		if (historyTable != null) {
			historyTable.setBackground(null);
			historyTable.removeAllViews();
			historyTable = null;
		}

		if (profileImage != null) {
			profileImage.setImageDrawable(null);
			profileImage.setBackground(null);
			profileImage = null;
		}

		profileUri = null;

		if (subImageView != null) {
			subImageView.setImageDrawable(null);
			subImageView.setBackground(null);
			subImageView = null;
		}

		if (imageAccessor != null) {
			imageAccessor.release();
			imageAccessor = null;
		}

		if (genderPicker != null) {
			genderPicker.release();
			genderPicker = null;
		}

		if (agePicker != null) {
			agePicker.release();
			agePicker = null;
		}

		if (workPicker != null) {
			workPicker.release();
			workPicker = null;
		}

		if (attr1Picker != null) {
			attr1Picker.release();
			attr1Picker = null;
		}

		if (attr2Picker != null) {
			attr2Picker.release();
			attr2Picker = null;
		}

		if (bannerView != null) {
			bannerView.setImageDrawable(null);
			bannerView.setBackground(null);
			bannerView = null;
		}

		if (genderText != null) {
			genderText.setBackground(null);
			genderText.setOnClickListener(null);
			genderText = null;
		}

		if (workText != null) {
			workText.setBackground(null);
			workText.setOnClickListener(null);
			workText = null;
		}

		if (ageText != null) {
			ageText.setBackground(null);
			ageText.setOnClickListener(null);
			ageText = null;
		}

		if (attr1Text != null) {
			attr1Text.setBackground(null);
			attr1Text.setOnClickListener(null);
			attr1Text = null;
		}

		if (attr2Text != null) {
			attr2Text.setBackground(null);
			attr2Text.setOnClickListener(null);
			attr2Text = null;
		}

		if (birthdayText != null) {
			birthdayText.setBackground(null);
			birthdayText.setOnClickListener(null);
			birthdayText = null;
		}

		if (birthdayArrow != null) {
			birthdayArrow.setImageDrawable(null);
			birthdayArrow.setBackground(null);
			birthdayArrow = null;
		}

		super.onDestroy();
	}

	@Override
	public void onResume(){
		super.onResume();

		// rootActivity is null after onDestroy, so the whole refresh is skipped then.
		if (rootActivity != null) {
			rootActivity.resetBusyFlag();

			// Marks settings as the current screen with the value 10 used by the activity.
			rootActivity.currentScreen = 10;

			if (rootActivity.mainFragment != null) {
				// A non-negative navigation value uses that icon in slot 0 or 1; otherwise the
				// plain left button 0 or right button 2 is set.
				if (leftNavigation >= 0) {
					rootActivity.mainFragment.updateNavIcon(leftNavigation, 0);
					rootActivity.mainFragment.setNavClickListener(leftNavigation, 0);
				} else {
					rootActivity.mainFragment.updateLeftButton(0);
					rootActivity.mainFragment.setLeftClickListener(0);
				}

				if (rightNavigation >= 0) {
					rootActivity.mainFragment.updateNavIcon(rightNavigation, 1);
					rootActivity.mainFragment.setNavClickListener(rightNavigation, 1);
				} else {
					rootActivity.mainFragment.updateRightButton(2);
					rootActivity.mainFragment.setRightClickListener(2);
				}
			}
			if (rootActivity.mainFragment2 != null) {
				rootActivity.addFooterItem("SETTING,", null);
				rootActivity.setHeaderVisible(true);
			}

			AnalyticsTracker.trackScreen(rootActivity.getFirebaseAnalytics(), getString(R.string.ga_setting), this.getClass().getName());
		}
	}

	/**
	 * Runs on the thread started in onCreateView; the 400 ms sleep defers the build, and any
	 * exception, including an interrupt during the sleep, ends the method quietly.
	 */
	@Override
	public void run() {
		try {
			Thread.sleep(400);

			new Handler(Looper.getMainLooper()).post(new Runnable(){
				@Override
				public void run() {
					// Skips the build if the fragment was destroyed during the wait.
					if (rootActivity == null || rootView == null) {
						return;
					}
					buildContent();

					// プログレスバーを消す
					rootActivity.showProgress(false);
					if (rootActivity != null) {
						if (rootActivity.mainFragment != null) {
							rootActivity.setFragmentVisible(true);
						}
					}
				}
			});
		} catch (Exception e) {
		}
	}

	/**
	 * One favorite row: the shop name over a full-width divider, with the row itself returned for
	 * the table.
	 */
	private class HistoryRow extends TableRow {
		Bitmap iImage;

		public HistoryRow(Context context){
			super(context);
		}

		/**
		 * num is an index into the shop category list, not a shop id.
		 */
		private TableRow buildRow(int num){
			float ratio = rootActivity.getShakeLevel() * rootActivity.getScaleFactor();

			FrameLayout flW = new FrameLayout(getActivity());

			// 店舗名を表示
			TextView txt0 = new TextView(getActivity());
			// The name box is the full touch width and historyRowHeight tall; long names are cut
			// with an ellipsis on one line.
			FrameLayout.LayoutParams lparam = new FrameLayout.LayoutParams(
					(int) rootActivity.getTouchX(),
					historyRowHeight
			);

			txt0.setEllipsize(TextUtils.TruncateAt.END);
			txt0.setLayoutParams(lparam);
			txt0.setSingleLine();
			txt0.setBackgroundColor(Color.parseColor("#FFFFFF"));

			txt0.setGravity(Gravity.CENTER_VERTICAL);
			int left = (int)(rootActivity.getTouchX() * 0.045);
			int top = (int)(10 * ratio);
			int right = (int)(15 * ratio);
			int bottom = top;

			txt0.setPadding(left, top, right, bottom);
			txt0.setTextColor(Color.rgb(0xBB, 0xBB, 0xBB));
			txt0.setTextSize(rootActivity.getScaleFactor() * 14.0f);
			txt0.setText(((ShopCategory) RootActivityImpl.shopCategory.getShopList().get(num)).getShopName());
			flW.addView(txt0);

			iImage = ResourceUtil.loadBitmap(
					new File(
							AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommonCommon()
									+ "common/common_line.png").getAbsolutePath());

			// The divider is stretched to the full touch width and its height scaled by the
			// factor.
			if (rootActivity.getScaleFactor() != 1.0f) {
				iImage = BitmapScaler.scaleBitmap(iImage,
						rootActivity.getTouchX(),
						iImage.getHeight() * rootActivity.getScaleFactor());
			}

			ImageView rImg = new ImageView(getActivity());
			rImg.setImageBitmap(iImage);
			rImg.setScaleType(ImageView.ScaleType.FIT_XY);

			// The divider is ratio × 2 pixels tall and starts at historyRowHeight, so it sits just
			// below the name.
			FrameLayout.LayoutParams bottomParam = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT,
					(int)(ratio * 2)
			);
			bottomParam.gravity = Gravity.LEFT | Gravity.TOP;
			bottomParam.topMargin = historyRowHeight;

			rImg.setLayoutParams(bottomParam);

			flW.addView(rImg);
			this.addView(flW);

			return this;
		}
	}

	/**
	 * One menu table row; buildItem is for fixed entries and buildLinkRow for configured links,
	 * and each returns the row itself.
	 */
	private class MenuRow extends TableRow {
		public MenuRow(Context context){
			super(context);
		}

		/**
		 * top picks the top background; otherwise center picks the middle one and false picks the
		 * bottom one. The icon path is relative to the common-common folder.
		 */
		private TableRow buildItem(String img, String Str, boolean top, boolean center){

			float ratio = rootActivity.getShakeLevel() * rootActivity.getScaleFactor();

			Bitmap bitmap1 = ResourceUtil.loadBitmap(
					new File(
							AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommonCommon()
									+ "setting/stting_cell_bg_top.png").getAbsolutePath());
			BitmapDrawable back1 = new BitmapDrawable(getResources(), bitmap1);
			Bitmap bitmap2 = ResourceUtil.loadBitmap(
					new File(
							AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommonCommon()
									+ "setting/stting_cell_bg_center.png").getAbsolutePath());
			BitmapDrawable back2 = new BitmapDrawable(getResources(), bitmap2);
			Bitmap bitmap3 = ResourceUtil.loadBitmap(
					new File(
							AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommonCommon()
									+ "setting/stting_cell_bg_bottom.png").getAbsolutePath());
			BitmapDrawable back3 = new BitmapDrawable(getResources(), bitmap3);

			final File imgFile = new File(
					AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommonCommon()
							+ img);

			if (top) {
				this.setBackground(back1);
			} else {
				if (center) {
					this.setBackground(back2);
				} else {
					this.setBackground(back3);
				}
			}

			// Icon padding is 20 × ratio pixels on each side; with ratio 1.5 that is 30.
			int viewP = (int)(20 * ratio);

			ImageView iconView = new ImageView(getActivity());
			iconView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			Bitmap originalImagBitmap = ResourceUtil.loadBitmap(imgFile.getAbsolutePath());

			iconView.setImageBitmap(rootActivity.getScaleFactor() != 1.0f
					? BitmapScaler.scaleBitmap(originalImagBitmap,
							originalImagBitmap.getWidth() * rootActivity.getScaleFactor(),
							originalImagBitmap.getHeight() * rootActivity.getScaleFactor())
					: originalImagBitmap);
			iconView.setPadding(viewP, viewP, viewP, viewP);

			TextView textView = new TextView(getActivity());
			textView.setTextSize((int)(rootActivity.getScaleFactor() * 15));
			textView.setTypeface(null, Typeface.BOLD);
			// テキストの縦方向のセンタリング
			textView.setGravity(Gravity.CENTER_VERTICAL);
			textView.setTextColor(Color.parseColor("#5b5b5a"));
			textView.setMaxLines(1);
			textView.setText(Str);

			TableRow.LayoutParams layout = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.MATCH_PARENT);
			layout.gravity = Gravity.CENTER_VERTICAL;
			this.addView(iconView, layout);
			// A new params object is needed because the icon's params carry a gravity and the
			// text's a left margin.
			layout = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.MATCH_PARENT);
			layout.leftMargin = (int)(ratio * 30);
			this.addView(textView, layout);

			return this;
		}

		/**
		 * Always uses the middle background; the icon file is setting/ plus the entry's iconName
		 * plus .png, and a tap opens the entry's url in the web view.
		 */
		private TableRow buildLinkRow(AppConfig.MenuEntry appMenu){
			float ratio = rootActivity.getShakeLevel() * rootActivity.getScaleFactor();

			Bitmap bitmap2 = ResourceUtil.loadBitmap(
					new File(
							AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommonCommon()
									+ "setting/stting_cell_bg_center.png").getAbsolutePath());
			BitmapDrawable back2 = new BitmapDrawable(getResources(), bitmap2);

			final File imgFile = new File(
					AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommonCommon()
							+ "setting/" + appMenu.iconName + ".png");

			this.setBackground(back2);

			String title = appMenu.title;

			int viewP = (int)(20 * ratio);

			ImageView iconView = new ImageView(getActivity());
			iconView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			Bitmap originalImagBitmap = ResourceUtil.loadBitmap(imgFile.getAbsolutePath());

			iconView.setImageBitmap(rootActivity.getScaleFactor() != 1.0f
					? BitmapScaler.scaleBitmap(originalImagBitmap,
							originalImagBitmap.getWidth() * rootActivity.getScaleFactor(),
							originalImagBitmap.getHeight() * rootActivity.getScaleFactor())
					: originalImagBitmap);
			iconView.setPadding(viewP, viewP, viewP, viewP);

			TextView textView = new TextView(getActivity());
			textView.setTextSize((int)(rootActivity.getScaleFactor() * 15));
			textView.setTypeface(null, Typeface.BOLD);
			// テキストの縦方向のセンタリング
			textView.setGravity(Gravity.CENTER_VERTICAL);
			textView.setTextColor(Color.parseColor("#5b5b5a"));
			textView.setMaxLines(1);
			textView.setText(title);

			TableRow.LayoutParams layout = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.MATCH_PARENT);
			layout.gravity = Gravity.CENTER_VERTICAL;
			this.addView(iconView, layout);
			layout = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.MATCH_PARENT);
			layout.leftMargin = (int)(ratio * 30);
			this.addView(textView, layout);

			OnClickListener onclickListener = new OnClickListener() {
				@Override
				public void onClick(View v) {
					Bundle b = new Bundle();
					b.putString("MOVE_URL", appMenu.url);
					b.putString("ACCESS", "1");
					callback.navigate(fragmentTag, "move_web", b);
				}
			};
			this.setOnClickListener(onclickListener);

			return this;
		}
	}

	////////////////////////////////////////////////////////////////////////////
	//　クラス名　 ： SwitchItem
	//　説明　　　 ： 設定項目の1行（矢印付きリンクまたはスイッチ）を表します。
	////////////////////////////////////////////////////////////////////////////
	public class SwitchItem extends FrameLayout {
		/**
		 * Created in bind; callers recolor it after bind, which first sets red.
		 */
		private TextView label;
		private SeekBar seekBar;

		/**
		 * Two switch backgrounds chosen by the news-publish state; both are created only in switch
		 * mode.
		 */
		private Drawable onDrawable;
		private Drawable offDrawable;

		public SwitchItem(Context context){
			super(context);
		}

		/**
		 * Must be called once after construction; mode 0 adds a right arrow and any other mode
		 * adds the news seek-bar switch.
		 */
		public void bind(String text, int mode){
			float ratio = rootActivity.getShakeLevel() * rootActivity.getScaleFactor();

			this.setBackgroundResource(R.drawable.favorite_table_bg);
			label = new TextView(getContext());
			label.setTypeface(null, Typeface.BOLD);
			label.setTextColor(Color.rgb(0xEF, 0x3B, 0x32));
			label.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			label.setTextSize(rootActivity.getScaleFactor() * 14.0f);
			label.setText(text);

			FrameLayout.LayoutParams llparam = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
			llparam.leftMargin = (int)(rootActivity.getTouchX() * 0.039);

			label.setLayoutParams(llparam);

			this.addView(label);

			if (mode == 0) {
				Bitmap bmpArrow = ResourceUtil.loadBitmap(
						new File(
								AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommonCommon()
										+ "shop/infoIcon_arrow.png").getAbsolutePath());
				ImageView iconArrow = new ImageView(getActivity());
				iconArrow.setImageBitmap(bmpArrow);

				TypedValue.applyDimension(
						TypedValue.COMPLEX_UNIT_DIP,
						15,
						displayMetrics);

				FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
				param.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
				param.rightMargin = (int)(ratio * 25);
				iconArrow.setLayoutParams(param);

				this.addView(iconArrow);
			} else {
				Bitmap bmp = ResourceUtil.loadBitmap(
						new File(
								AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommonCommon()
										+ "setting/setting_switch_bg.png").getAbsolutePath());
				if (rootActivity.getScaleFactor() != 1.0f) {
					bmp = BitmapScaler.scaleBitmap(bmp,
							bmp.getWidth() * rootActivity.getScaleFactor(),
							bmp.getHeight() * rootActivity.getScaleFactor());
				}
				onDrawable = new BitmapDrawable(getResources(), bmp);

				seekBar = new SeekBar(SettingFragment.this.getActivity());
				// The thumb is a square 11.5% of the touch width, 124 pixels at 1080.
				int sizeThumb = (int)(rootActivity.getTouchX() * 0.115);// つまみ画像サイズ
				Bitmap bmpThumb = ResourceUtil.loadBitmap(
						new File(
								AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommonCommon()
										+ "setting/setting_switch_thumb.png").getAbsolutePath());
				Bitmap bF = BitmapScaler.scaleBitmap(bmpThumb, sizeThumb, sizeThumb);
				Drawable mDrawable = new BitmapDrawable(getResources(), bF);
				Drawable thum = mDrawable;
				seekBar.setThumb(thum);			// つまみ
				seekBar.setBackground(onDrawable);			// 背景
				// No progress drawable, so the background alone shows on or off and the thumb
				// position shows the value.
				seekBar.setProgressDrawable(null);	// 進捗
				seekBar.setPadding(5, 2, 5, 6);
				seekBar.setThumbOffset(10);

				// 背景の設定
				Bitmap bmp3 = ResourceUtil.loadBitmap(
						new File(
								AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommonCommon()
										+ "setting/setting_switch_bg_off.png").getAbsolutePath());

				offDrawable = new BitmapDrawable(getResources(), bmp3);
				// 現在の配信設定に合わせて初期状態を設定
				if (RootActivityImpl.primaryTracker.isNewsPublish() == true) {
					seekBar.setProgress(seekBar.getMax());
					seekBar.setBackground(onDrawable);
				} else {
					seekBar.setProgress(0);
					seekBar.setBackground(offDrawable);
				}

				seekBar.setOnSeekBarChangeListener(
						new SeekBar.OnSeekBarChangeListener() {
							@Override
							public void onStopTrackingTouch(SeekBar seekBar) {
								Bundle b = new Bundle();

								// On release the bar snaps to an end: below half of max means off,
								// otherwise on; with the default max of 100, 49 gives off and 50
								// gives on.
								if (seekBar.getProgress() < seekBar.getMax() / 2.0) {
									// チェックを外す
									RootActivityImpl.primaryTracker.setNewsPublish(false);
									seekBar.setProgress(0);
									b.putInt("NEWS_PUBLISH", 0);
									seekBar.setBackground(offDrawable);

								} else {
									RootActivityImpl.primaryTracker.setNewsPublish(true);
									seekBar.setProgress(seekBar.getMax());
									b.putInt("NEWS_PUBLISH", 1);
									seekBar.setBackground(onDrawable);
								}
								// Each release raises PUBLISH_UPDATE with NEWS_PUBLISH 0 or 1,
								// even if the state did not change.
								callback.navigate(fragmentTag, "PUBLISH_UPDATE", b);
							}

							@Override
							public void onStartTrackingTouch(SeekBar seekBar) {
							}

							@Override
							public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
							}
						});
				// The bar takes the on-background image's size, right-aligned with a 25 × ratio
				// margin.
				FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(bmp.getWidth(), bmp.getHeight());
				param.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
				param.leftMargin = (int)(450 * ratio);
				param.rightMargin = (int)(ratio * 25);
				seekBar.setLayoutParams(param);

				this.addView(seekBar);
			}
		}
	}
}
