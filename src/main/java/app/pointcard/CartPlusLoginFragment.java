/*
 * Builds and runs a membership-card login screen. The screen has a card image with e-mail and
 * password fields laid over it, a login button, help and sign-up links, and a tappable barcode of
 * the member number. onCreate shows the progress indicator. onCreateView inflates the root layout
 * once and starts a thread, which waits 400 ms and then posts buildLayout to the main thread. All
 * the dynamic views are created and added there. Most rows and links depend on the session type:
 * "3" and "2" each get their own images, limits and buttons. Taps either run a login request step
 * or navigate through the host activity.
 */
package app.pointcard;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;

import java.util.EnumMap;
import java.util.Map;

import jp.gartador.kobeshoes.R;
import jp.gartador.kobeshoes.fragment.PopupBarcodeFragment;
import jp.gartador.kobeshoes.RootActivityImpl;
import jp.gartador.kobeshoes.common.fragment.AbstractCommonFragment;
import jp.gartador.kobeshoes.common.method.BitmapScaler;
import jp.gartador.kobeshoes.network.accessor.ImageAccessor;

import app.storage.ResourceUtil;
import app.storage.AppPreferences;

/**
 * Fragment that draws its own content in code. Runnable is the delayed layout builder started from
 * onCreateView.
 */
public class CartPlusLoginFragment extends AbstractCommonFragment implements Runnable, ImageAccessor.ImageCallback{
	/**
	 * Host activity cast once in onCreate. It supplies progress control, scale factor, the
	 * getTouchX layout unit, the first-launch cache and navigation.
	 */
	RootActivityImpl activity;

	//ビュー
	RelativeLayout rootView;//対象レイアウト

	/**
	 * Set to a new popup instance on every barcode tap. It is stored only so the transaction can
	 * show it.
	 */
	PopupBarcodeFragment cartPlusDialog;

	/**
	 * Reassigned for each image button in the lower section. After buildLayout it refers only to
	 * the last button created, and each click listener is attached before the next reassignment.
	 */
	ImageView buttonImage;

	ImageView cardImage;
	/**
	 * Both input fields are null until buildLayout has run, which is why onResume checks them
	 * before clearing.
	 */
	EditText mailField;
	EditText passwordField;
	ImageView loginButtonImage;
	TextView forgotPasswordLabel;
	ImageView changeSettingsImage;
	ImageView newUserButtonImage;
	FrameLayout cardFrame;

	//リソース
	Resources resources;
	String pendingText="";
	/**
	 * Read once in onCreate. In buildLayout "0", "1", "2" and "3" select CODE_128, EAN_13, CODABAR
	 * and CODE_39. Any other value falls back to CODE_128 unless useEan13 is set.
	 */
	String barcodeType;

	LinearLayout contentLayout;

	public boolean		dataLoaded;



	/**
	 * fragmentTag is the source tag passed to every navigate call in this class. The progress
	 * indicator shown here stays up until the posted build step hides it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fragmentTag = "PointFragment";
		activity = (RootActivityImpl)getActivity();
		resources = getActivity().getResources();
		activity.showProgress(true);
		barcodeType = activity.firstLaunchCache.getBarcodeType();
	}

	/**
	 * Returns the cached root when one exists, so the layout and its listeners are built only once
	 * per fragment instance.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		//ルートレイアウトが作成済みなら再利用する
		if (rootView != null) {
			// A View can have only one parent, so the cached root is detached from its old
			// container before being returned. Otherwise the container adding it would throw
			// IllegalStateException.
			ViewGroup parent = (ViewGroup) rootView.getParent();
			if(parent != null) {
				parent.removeView(rootView);
			}
			return rootView;
		}
		// The build thread starts whenever there is no cached view, including after a restore with
		// a saved state.
		if( rootView == null ){
			//XMLを読み込む
			rootView = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_login_cart_plus, null);
			// Inflated with a null parent and given a fixed background before the delayed build
			// fills the scroll content.
			rootView.setBackgroundColor(Color.parseColor("#f2f0eb"));
			//レイアウト構築用スレッド開始
			new Thread(this).start();
		}
		return rootView;
	}

	/**
	 * Clearing and nulling the root makes the next onCreateView inflate and build from scratch. It
	 * also makes a still-pending build step bail out.
	 */
	@Override
	public void onDestroy() {
		if( rootView != null ){
			rootView.removeAllViews();
			rootView = null;
		}
		super.onDestroy();

	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * Runs on every return to the screen: resets the busy flag and retry count, restores the
	 * navigation buttons, and wipes any typed credentials.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (activity != null) {
			activity.resetBusyFlag();
			activity.callRetryCount = 2;//リトライ回数初期化
			if (activity.mainFragment != null) {
				// A negative index means no custom navigation icon, so the default left button (id
				// 0) or right button (id 2) is installed instead.
				if(leftNavigation >=0) {
					activity.mainFragment.updateNavIcon(leftNavigation, 0);
					activity.mainFragment.setNavClickListener(leftNavigation, 0);
				}
				else {
					activity.mainFragment.updateLeftButton(0);
					activity.mainFragment.setLeftClickListener(0);
				}
				if(rightNavigation >=0) {
					activity.mainFragment.updateNavIcon(rightNavigation, 1);
					activity.mainFragment.setNavClickListener(rightNavigation, 1);
				}
				else {
					activity.mainFragment.updateRightButton(2);
					activity.mainFragment.setRightClickListener(2);
				}
			}

			if (activity.mainFragment2 != null) {
				// Only when the second main fragment exists is an empty footer item added and the
				// fragment area made visible.
				activity.addFooterItem("", null);
				activity.setFragmentVisible(true);
			}

			//入力編集をクリア
			if(passwordField!=null & mailField!=null){
				passwordField.setText("");
				mailField.setText("");
			}
		}
	}

	/**
	 * Must run on the main thread with rootView non-null, as the posted runnable in run
	 * guarantees. Rows are appended to contentLayout top to bottom, so the order of the addView
	 * calls is the on-screen order.
	 */
	private void buildLayout() {
		activity.getShakeLevel();
		activity.getScaleFactor();

		Bitmap bufImage;

		// The vertical container inside the scroll view that receives every row built below.
		contentLayout = (LinearLayout) ((ScrollView)rootView.findViewById(R.id.scrollView1)).findViewById(R.id.point_frame);

		//会員証＋ログイン
		cardFrame = new FrameLayout(getActivity());
		BitmapFactory.Options opt = new BitmapFactory.Options();
		// With inScaled false, BitmapFactory keeps the image at its stored pixel size instead of
		// applying density scaling. The only resizing is the explicit scale-factor step.
		opt.inScaled = false;

		//会員カード
		if(RootActivityImpl.sessionHolder.getSessionType().equals("3")) {//cart+
			bufImage = ResourceUtil.loadBitmapWithOptions(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon()+"point/point_login_card_j.png", opt);
		}else if(RootActivityImpl.sessionHolder.getSessionType().equals("2")) {//members
			bufImage = ResourceUtil.loadBitmapWithOptions(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon()+"point/members_card_login_card.png", opt);
		}else{
			bufImage = null;
		}
		// Resizes by the activity scale factor. For example, a 600x400 image at factor 1.5 becomes
		// 900x600. At exactly 1.0 the loaded bitmap is used unchanged.
		if (activity.getScaleFactor() != 1.0f) {
			bufImage = BitmapScaler.scaleBitmap(bufImage, (bufImage.getWidth() * activity.getScaleFactor()),
					(bufImage.getHeight() * activity.getScaleFactor()));
		}
		cardImage = new ImageView(getActivity());
		cardImage.setImageBitmap(bufImage);
		// The card image is sized to the bitmap's pixel dimensions. The frame then uses it as the
		// backdrop for the fields and button positioned over it.
		FrameLayout.LayoutParams imgLayout = new FrameLayout.LayoutParams(
				bufImage.getWidth(), bufImage.getHeight());
		cardImage.setLayoutParams(imgLayout);
		imgLayout.gravity = Gravity.CENTER_HORIZONTAL;
		cardFrame.addView(cardImage);

		//メールアドレス/ID
		mailField = new EditText(getActivity());
		mailField.bringToFront();
		mailField.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		//フォントサイズ可変対応
		mailField.setTextSize((int)(13 * activity.getScaleFactor()));
		mailField.setMaxLines(1);//EditTextを1行表示に
		mailField.setHint("メールアドレス");
		mailField.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		mailField.setTextColor(Color.parseColor("#000000"));
		InputFilter[] mailFilter = new InputFilter[1];
		mailFilter[0] = new InputFilter.LengthFilter(50);//50文字まで
		mailField.setFilters(mailFilter);
		mailField.setBackground(null);
		// All offsets are fractions of getTouchX. At 1080 the mail field is 678 wide and 162 tall,
		// with top margin 202 and left margin 302.
		FrameLayout.LayoutParams mailLayout = new FrameLayout.LayoutParams((int)(((int)activity.getTouchX())*0.628),(int)(activity.getTouchX()*0.15));
		mailLayout.gravity = Gravity.TOP | Gravity.LEFT;
		mailLayout.topMargin = (int)(activity.getTouchX()*0.1875);
		mailLayout.leftMargin = (int)(activity.getTouchX()*0.28);

		mailField.setLayoutParams(mailLayout);
		cardFrame.addView(mailField);

		//パスワード
		passwordField = new EditText(getActivity());
		passwordField.bringToFront();
		passwordField.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		passwordField.setHint("パスワード");
		passwordField.setMaxLines(1);//EditTextを1行表示に
		//フォントサイズ可変対応
		passwordField.setTextSize((int)(13 * activity.getScaleFactor()));
		passwordField.setTextColor(Color.parseColor("#000000"));
		passwordField.setBackground(null);
		// Text class with the password variation, so typed characters are masked.
		passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			// Session type "2" allows up to 20 typed characters; every other type allows 15. The
			// login handler separately checks the "2" length range.
			if( RootActivityImpl.sessionHolder.getSessionType().equals("2") ){//members
			InputFilter[] passwordFilter = new InputFilter[1];
			passwordFilter[0] = new InputFilter.LengthFilter(20);//20文字まで
			passwordField.setFilters(passwordFilter);
		}else{
			InputFilter[] passwordFilter = new InputFilter[1];
			passwordFilter[0] = new InputFilter.LengthFilter(15);//15文字まで
			passwordField.setFilters(passwordFilter);
		}
		FrameLayout.LayoutParams passwordLayout = new FrameLayout.LayoutParams((int)(((int)activity.getTouchX())*0.628),(int)(activity.getTouchX()*0.15));
		passwordLayout.gravity = Gravity.TOP | Gravity.LEFT;
		// At getTouchX 1080 this top margin is 375. It sits below the mail field, which spans 202
		// to 364.
		passwordLayout.topMargin = (int)(activity.getTouchX()*0.34791666);
		passwordLayout.leftMargin = (int)(activity.getTouchX()*0.28);
		passwordField.setLayoutParams(passwordLayout);
		cardFrame.addView(passwordField);

		//ログイン
		if(RootActivityImpl.sessionHolder.getSessionType().equals("3")) {//cart+
			bufImage = ResourceUtil.loadBitmapWithOptions(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon()+"point/point_login_btn_j.png", opt);
		}else if(RootActivityImpl.sessionHolder.getSessionType().equals("2")) {//members
			bufImage = ResourceUtil.loadBitmapWithOptions(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon()+"point/members_card_login_btn.png", opt);
		}
		if (activity.getScaleFactor() != 1.0f) {
			bufImage = BitmapScaler.scaleBitmap(bufImage, (bufImage.getWidth() * activity.getScaleFactor()),
					(bufImage.getHeight() * activity.getScaleFactor()));
		}
		loginButtonImage = new ImageView(getActivity());
		loginButtonImage.setImageBitmap(bufImage);
		FrameLayout.LayoutParams loginLayout = new FrameLayout.LayoutParams(
				bufImage.getWidth(), bufImage.getHeight());
		loginLayout.gravity = Gravity.CENTER_HORIZONTAL|Gravity.TOP;
		// At getTouchX 1080 the login button starts 572 from the top of the card frame,
		// horizontally centred.
		loginLayout.topMargin = (int)(activity.getTouchX()*0.53);
		loginButtonImage.setLayoutParams(loginLayout);
		cardFrame.addView(loginButtonImage);

		// The card frame, with image, both fields and the login button, is the first row of the
		// content.
		contentLayout.addView(cardFrame);

		//ログイン処理をセット
		loginButtonImage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				String mailStr = String.valueOf(mailField.getText());        //メールアドレス
				String passwordStr = String.valueOf(passwordField.getText());//パスワード

				if(mailStr.equals("") && passwordStr.equals("")){
					String title = getString(R.string.dialog_error_title);
					String message = getString(R.string.card_plus_mail_name_null);
					String buttonName = getString(R.string.dialog_button_close);
					activity.showBlockingAlert(title, message, buttonName);
					return;
				}
				//メールアドレス 空白チェック
				if(mailStr.equals("")){
					String title = getString(R.string.dialog_error_title);
					String message = getString(R.string.card_plus_mail_null);
					String buttonName = getString(R.string.dialog_button_close);
					activity.showBlockingAlert(title, message, buttonName);
					return;
				}
				//パスワード 空白チェック
				if(passwordStr.equals("")){
					String title = getString(R.string.dialog_error_title);
					String message = getString(R.string.card_plus_name_null);
					String buttonName = getString(R.string.dialog_button_close);
					activity.showBlockingAlert(title, message, buttonName);
					return;
				}
				//「E-mail有効性チェック」には「RootActivityImpl#isValidEmail」使用
				if (!String.valueOf(activity.isValidEmail(String.valueOf(mailField.getText()))).equals("true")) {
					String title = getString(R.string.dialog_error_title);
					String message = getString(R.string.card_plus_chek_format_mail);
					String buttonName = getString(R.string.dialog_button_close);
					activity.showBlockingAlert(title, message, buttonName);
					return;
				}

				//パスワード桁数チェック（membersのみ）
				int passStrlen = passwordStr.length();

				// Only session type "2" enforces 6 to 15 characters inclusive. A 5-character
				// password fails with the first message and a 16-character one with the second.
				// Other types skip the range check.
				if(activity.sessionHolder.getSessionType().equals("2")) {//members
					if(passStrlen < 6){
						String title = getString(R.string.dialog_error_title);
						String buttonName = getString(R.string.dialog_button_close);
						String message = "パスワードは６文字以上で入力してください。";
						activity.showBlockingAlert(title, message, buttonName);
						return;
					}
					else if(passStrlen > 15){
						String title = getString(R.string.dialog_error_title);
						String buttonName = getString(R.string.dialog_button_close);
						String message = "パスワードは１５文字以下で入力してください。";
						activity.showBlockingAlert(title, message, buttonName);
						return;
					}
				}

				// The password travels under the key "name_kana" next to "mail_address". Whatever
				// reads this bundle must use those keys.
				Bundle data = new Bundle();
				data.putString("mail_address", mailStr);
				data.putString("name_kana", passwordStr);

				activity.showProgress(true);
				activity.runRequestStep("GET_CART_PLUS_REQUEST_START", null, data);
			}
		});

		// When the cache enables this feature, a white row with the new-user button is inserted
		// directly under the card.
		if( activity.firstLaunchCache.cartPlusEnabled ) {
			FrameLayout linkNewLayout = new FrameLayout(getActivity());
			linkNewLayout.setBackgroundColor(Color.rgb(255, 255, 255));

			//新規会員
			opt = new BitmapFactory.Options();
			opt.inScaled = false;
			bufImage = ResourceUtil.loadBitmapWithOptions(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "point/point_btn_jh_new_user.png", opt);

			if (activity.getScaleFactor() != 1.0f) {
				bufImage = BitmapScaler.scaleBitmap(bufImage, (bufImage.getWidth() * activity.getScaleFactor()),
						(bufImage.getHeight() * activity.getScaleFactor()));
			}
			newUserButtonImage = new ImageView(getActivity());
			newUserButtonImage.setImageBitmap(bufImage);
			FrameLayout.LayoutParams newUserLayout = new FrameLayout.LayoutParams(
					bufImage.getWidth(), bufImage.getHeight());
			newUserLayout.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
			newUserLayout.topMargin = (int) (activity.getTouchX() * 0.02);
			newUserButtonImage.setLayoutParams(newUserLayout);
			linkNewLayout.addView(newUserButtonImage);

			contentLayout.addView(linkNewLayout);

			newUserButtonImage.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					Bundle data = new Bundle();
					data.putString("MOVE_URL", activity.firstLaunchCache.newUserUrl);
					data.putString("ACCESS", "1");
					// Opens the configured URL through the fragment callback's web route, with
					// ACCESS set to "1", the same form used by the other link buttons.
					callback.navigate(fragmentTag, "move_web", data);
				}
			});

		}

		//会員証rootLayout下部「パスワードを～」を配置するLayout
		FrameLayout linkLayout = new FrameLayout(getActivity());
		FrameLayout.LayoutParams linkLayoutParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		linkLayoutParam.gravity = Gravity.CENTER;
		linkLayout.setBackgroundColor(Color.rgb(255, 255, 255));
		linkLayout.setLayoutParams(linkLayoutParam);

		//パスワードを忘れた方はこちら
		forgotPasswordLabel = new TextView(getActivity());
		//アンダーライン
		if( RootActivityImpl.sessionHolder.getSessionType().equals("3") ) {//cart+
			// Html.fromHtml with a u tag turns the label into underlined text. Session types other
			// than "3" and "2" leave the label without text.
			forgotPasswordLabel.setText(Html.fromHtml("<u>" + "ログインID・パスワードをお忘れの場合" + "</u>"));
		}else if( RootActivityImpl.sessionHolder.getSessionType().equals("2") ) {//members
			forgotPasswordLabel.setText(Html.fromHtml("<u>" + "パスワードを忘れた方はこちら" + "</u>"));
		}
		forgotPasswordLabel.setTextSize((int)(12 * activity.getScaleFactor()));

		forgotPasswordLabel.setTextColor(Color.rgb(61, 61, 61));
		forgotPasswordLabel.setPadding(0, (int)(activity.getTouchX()*0.04), 0, 0);
		FrameLayout.LayoutParams linkLayoutParam2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		linkLayoutParam2.gravity = Gravity.CENTER_HORIZONTAL;
		forgotPasswordLabel.setLayoutParams(linkLayoutParam2);

		linkLayout.addView(forgotPasswordLabel);

		// Chooses the help URL by session type at click time. For any type other than "3" or "2"
		// the tap does nothing.
		forgotPasswordLabel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if( RootActivityImpl.sessionHolder.getSessionType().equals("3") ) {//cart+
					Bundle data = new Bundle();
					data.putString("MOVE_URL", activity.firstLaunchCache.loginHelpUrl);
					data.putString("ACCESS", "1");
					callback.navigate(fragmentTag, "move_web", data);
				}else if( RootActivityImpl.sessionHolder.getSessionType().equals("2") ) {//members
					Bundle data = new Bundle();
					data.putString("MOVE_URL", activity.firstLaunchCache.getForgotPasswordUrl());
					data.putString("ACCESS", "1");
					callback.navigate(fragmentTag, "move_web", data);
				}
			}
		});

		//作成したlinkLayoutを会員証rootLayoutに入れる
		contentLayout.addView(linkLayout);

		//空白
		FrameLayout spaceLayout = new FrameLayout(getActivity());
		// White spacer whose height is 3% of getTouchX, for example 32 at 1080.
		LinearLayout.LayoutParams spaceLayoutParam = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int)(activity.getTouchX()*0.03));
		spaceLayout.setBackgroundColor(Color.parseColor("#ffffff"));
		spaceLayout.setLayoutParams(spaceLayoutParam);
		contentLayout.addView(spaceLayout);

		//区切り線
		FrameLayout line1Layout = new FrameLayout(getActivity());
		// A full-width row exactly one pixel tall acts as the grey divider.
		LinearLayout.LayoutParams lineLayoutParam = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 1);
		line1Layout.setBackgroundColor(Color.parseColor("#c8c7cc"));
		line1Layout.setLayoutParams(lineLayoutParam);
		contentLayout.addView(line1Layout);

		//バーコード表示
		FrameLayout barcodeLayout = new FrameLayout(getActivity());
		// Barcode row is getTouchX wide and a quarter of that tall. The barcode image inside it is
		// 0.15 of getTouchX tall.
		FrameLayout.LayoutParams barcodeLayoutParams = new FrameLayout.LayoutParams((int)(activity.getTouchX()),(int)(activity.getTouchX()*0.25));
		barcodeLayout.setLayoutParams(barcodeLayoutParams);
		barcodeLayout.setBackgroundColor(Color.WHITE);

		// The barcode content is the session prefix with every space removed, followed by the
		// tracker's member number. For example, prefix "12 34" and number "567" give "1234567".
		String userId = RootActivityImpl.sessionHolder.getBarcodePrefix().replaceAll(" ", "");	// ユーザID
		String trackerId = RootActivityImpl.primaryTracker.getMemberNumber();
		userId += trackerId;

		ImageView barcodeImage = new ImageView(getActivity());
		try {
			BarcodeFormat codeFormat;
			// useEan13 on the activity overrides barcodeType entirely.
			if(activity.useEan13) {
				codeFormat = BarcodeFormat.EAN_13;
			}
			else {
				switch (barcodeType) {
					case "0":
						codeFormat = BarcodeFormat.CODE_128;
						break;
					case "1":
						codeFormat = BarcodeFormat.EAN_13;
						break;
					case "2":
						codeFormat = BarcodeFormat.CODABAR;
						//コードの前後に開始・終了コード「A」を付加
						userId = addCodabarGuards(userId);
						break;
					case "3":
						codeFormat = BarcodeFormat.CODE_39;
						break;
					default:
						//タイプが設定されていない場合のデフォルトはCODE_128
						codeFormat = BarcodeFormat.CODE_128;
						break;
				}
			}
			// Requested at 1450x250 pixels. The bitmap is then shown in an ImageView of getTouchX
			// by 0.15 of getTouchX.
			Bitmap barcodeBitmap = encodeBarcode(userId, codeFormat, 1450, 250);

			// encodeBarcode returns null when the chosen format rejects the content, for instance
			// non-digits for EAN_13. That case is retried as CODE_128 so a barcode is still drawn.
			if(barcodeBitmap == null) {
				barcodeBitmap = encodeBarcode(userId, BarcodeFormat.CODE_128, 1450, 250);
			}

			barcodeImage.setImageBitmap(barcodeBitmap);

		} catch (WriterException e) {
			//バーコードの表示ができない場合
		}
		FrameLayout.LayoutParams barcodeImageParam = new FrameLayout.LayoutParams((int)(activity.getTouchX()),(int)(activity.getTouchX()*0.15));
		barcodeImageParam.gravity = Gravity.CENTER;
		barcodeImage.setLayoutParams(barcodeImageParam);

		barcodeLayout.addView(barcodeImage);

		// Tapping the barcode row opens a popup with TYPE "CART_PLUS_SYSTEM" in its arguments.
		barcodeLayout.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				//ダイアログ表示
				FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
				cartPlusDialog = PopupBarcodeFragment.newInstance();

				cartPlusDialog = PopupBarcodeFragment.newInstance();

				Bundle data = new Bundle();
				data.putString("TYPE", "CART_PLUS_SYSTEM");
				cartPlusDialog.setArguments(data);

				cartPlusDialog.show(ft, "Tag");

			}
		});

		contentLayout.addView(barcodeLayout);

		//区切り線
		FrameLayout line2Layout = new FrameLayout(getActivity());
		// Second divider, a fixed getTouchX wide and one pixel tall, closing the barcode section.
		FrameLayout.LayoutParams lineLayoutParam2 = new FrameLayout.LayoutParams((int)(activity.getTouchX()), 1);
		line2Layout.setBackgroundColor(Color.parseColor("#c8c7cc"));
		line2Layout.setLayoutParams(lineLayoutParam2);
		contentLayout.addView(line2Layout);

		// Session type "3" gets two side-by-side link buttons, a settings button, and, when
		// enabled, stamp and coupon buttons. Type "2" gets a single sign-up button.
		if( RootActivityImpl.sessionHolder.getSessionType().equals("3") ) {//cart+
			//使う
			FrameLayout linkLayout3 = new FrameLayout(getActivity());
			// "Use" and "about" share one row, one anchored top-left and the other top-right, with
			// equal 4.5% margins.
			bufImage = ResourceUtil.loadBitmapWithOptions(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "point/point_btn_use.png", opt);
			if (activity.getScaleFactor() != 1.0f) {
				bufImage = BitmapScaler.scaleBitmap(bufImage, (bufImage.getWidth() * activity.getScaleFactor()),
						(bufImage.getHeight() * activity.getScaleFactor()));
			}
			buttonImage = new ImageView(getActivity());
			buttonImage.setImageBitmap(bufImage);
			FrameLayout.LayoutParams useLayout = new FrameLayout.LayoutParams(
					bufImage.getWidth(), bufImage.getHeight());
			useLayout.gravity = Gravity.TOP | Gravity.LEFT;
			useLayout.topMargin = (int) (activity.getTouchX() * 0.045);
			useLayout.leftMargin = (int) (activity.getTouchX() * 0.045);
			useLayout.bottomMargin = (int) (activity.getTouchX() * 0.04);
			buttonImage.setLayoutParams(useLayout);
			linkLayout3.addView(buttonImage);

			contentLayout.addView(linkLayout3);

			buttonImage.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					Bundle data = new Bundle();
					data.putString("MOVE_URL", activity.firstLaunchCache.leftAboutUrl);
					data.putString("ACCESS", "1");
					callback.navigate(fragmentTag, "move_web", data);
				}
			});

			//概要ボタン（表示は拡大後の画像、サイズは元画像）
			bufImage = ResourceUtil.loadBitmapWithOptions(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "point/point_btn_about_j.png", opt);
			if (activity.getScaleFactor() != 1.0f) {
				bufImage = BitmapScaler.scaleBitmap(bufImage, (bufImage.getWidth() * activity.getScaleFactor()),
						(bufImage.getHeight() * activity.getScaleFactor()));
			}
			buttonImage = new ImageView(getActivity());
			buttonImage.setImageBitmap(bufImage);
			bufImage = ResourceUtil.loadBitmapWithOptions(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "point/point_btn_about_j.png", opt);
			FrameLayout.LayoutParams aboutTokaikasuLayout = new FrameLayout.LayoutParams(
					bufImage.getWidth(), bufImage.getHeight());
			aboutTokaikasuLayout.gravity = Gravity.TOP | Gravity.RIGHT;
			aboutTokaikasuLayout.topMargin = (int) (activity.getTouchX() * 0.045);
			aboutTokaikasuLayout.rightMargin = (int) (activity.getTouchX() * 0.045);
			aboutTokaikasuLayout.bottomMargin = (int) (activity.getTouchX() * 0.04);
			buttonImage.setLayoutParams(aboutTokaikasuLayout);
			linkLayout3.addView(buttonImage);

			buttonImage.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					Bundle data = new Bundle();
					data.putString("MOVE_URL", activity.firstLaunchCache.rightAboutUrl);
					data.putString("ACCESS", "1");
					callback.navigate(fragmentTag, "move_web", data);
				}
			});

			//前端末ID参照・変更ボタン
			FrameLayout linkLayout5 = new FrameLayout(getActivity());
			bufImage = ResourceUtil.loadBitmapWithOptions(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "point/point_btn_before-change.png", opt);
			if (activity.getScaleFactor() != 1.0f) {
				bufImage = BitmapScaler.scaleBitmap(bufImage, (bufImage.getWidth() * activity.getScaleFactor()),
						(bufImage.getHeight() * activity.getScaleFactor()));
			}
			changeSettingsImage = new ImageView(getActivity());
			changeSettingsImage.setImageBitmap(bufImage);
			FrameLayout.LayoutParams changeLayout = new FrameLayout.LayoutParams(
					bufImage.getWidth(), bufImage.getHeight());
			changeLayout.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
			changeSettingsImage.setLayoutParams(changeLayout);
			linkLayout5.addView(changeSettingsImage);
			contentLayout.addView(linkLayout5);

			changeSettingsImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					activity.navigate(fragmentTag, "move_settingtrans", null);
				}
			});

			// Stamp and coupon buttons appear only for session type "3" with the feature enabled.
			if( activity.firstLaunchCache.cartPlusEnabled ){
				//スタンプ表示
				FrameLayout linkLayout4 = new FrameLayout(getActivity());
				bufImage = ResourceUtil.loadBitmapWithOptions(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "point/point_btn_stamp.png", opt);
				if (activity.getScaleFactor() != 1.0f) {
					bufImage = BitmapScaler.scaleBitmap(bufImage, (bufImage.getWidth() * activity.getScaleFactor()),
							(bufImage.getHeight() * activity.getScaleFactor()));
				}
				buttonImage = new ImageView(getActivity());
				buttonImage.setImageBitmap(bufImage);
				FrameLayout.LayoutParams stampLayout = new FrameLayout.LayoutParams(
						bufImage.getWidth(), bufImage.getHeight());
				stampLayout.gravity = Gravity.TOP | Gravity.LEFT;
				stampLayout.topMargin = (int) (activity.getTouchX() * 0.04);
				stampLayout.leftMargin = (int) (activity.getTouchX() * 0.045);
				// The 20% bottom margin leaves extra space below the last row of this section.
				stampLayout.bottomMargin = (int) (activity.getTouchX() * 0.2);

				buttonImage.setLayoutParams(stampLayout);
				linkLayout4.addView(buttonImage);
				contentLayout.addView(linkLayout4);

				buttonImage.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						activity.navigate(fragmentTag, "move_stamp_cart_plus", null);
					}
				});

				//クーポン
				bufImage = ResourceUtil.loadBitmapWithOptions(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "point/point_btn_coupon.png", opt);
				if (activity.getScaleFactor() != 1.0f) {
					bufImage = BitmapScaler.scaleBitmap(bufImage, (bufImage.getWidth() * activity.getScaleFactor()),
							(bufImage.getHeight() * activity.getScaleFactor()));
				}
				buttonImage = new ImageView(getActivity());
				buttonImage.setImageBitmap(bufImage);
				FrameLayout.LayoutParams couponLayout = new FrameLayout.LayoutParams(
						bufImage.getWidth(), bufImage.getHeight());
				couponLayout.gravity = Gravity.TOP | Gravity.RIGHT;
				couponLayout.topMargin = (int) (activity.getTouchX() * 0.04);
				couponLayout.rightMargin = (int) (activity.getTouchX() * 0.045);
				couponLayout.bottomMargin = (int) (activity.getTouchX() * 0.2);
				buttonImage.setLayoutParams(couponLayout);
				// The coupon button joins the stamp row on the right side, so the row holds two
				// buttons.
				linkLayout4.addView(buttonImage);

				buttonImage.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						activity.navigate(fragmentTag, "move_coupon_cart_plus", null);
					}
				});
			}

		}
		else if( RootActivityImpl.sessionHolder.getSessionType().equals("2") ){
			//新規会員登録
			FrameLayout linkLayout2 = new FrameLayout(getActivity());
			// Session type "2" ends with a centred sign-up button that opens the sign-up URL from
			// the cache.
			bufImage = ResourceUtil.loadBitmapWithOptions(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "point/members_card_signup_btn.png", opt);
			if (activity.getScaleFactor() != 1.0f) {
				bufImage = BitmapScaler.scaleBitmap(bufImage, (bufImage.getWidth() * activity.getScaleFactor()),
						(bufImage.getHeight() * activity.getScaleFactor()));
			}
			ImageView signupButtonImage = new ImageView(getActivity());
			signupButtonImage.setImageBitmap(bufImage);
			FrameLayout.LayoutParams signupLayout = new FrameLayout.LayoutParams(
					bufImage.getWidth(), bufImage.getHeight());
			signupLayout.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
			signupLayout.topMargin = (int) (activity.getTouchX() * 0.04);
			signupButtonImage.setLayoutParams(signupLayout);
			linkLayout2.addView(signupButtonImage);

			contentLayout.addView(linkLayout2);

			signupButtonImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Bundle data = new Bundle();
					data.putString("MOVE_URL", activity.firstLaunchCache.getSignupUrl());
					data.putString("ACCESS", "1");
					callback.navigate(fragmentTag, "move_web", data);
				}
			});

		}
	}


	/**
	 * Required by ImageAccessor.ImageCallback. Loaded images are ignored here because every bitmap
	 * in this screen is loaded directly in buildLayout.
	 */
	@Override
	public void onImageLoaded(Bitmap bmp, String id) {
	}

	/**
	 * Runs on the thread started in onCreateView. The 400 ms pause happens off the main thread,
	 * and the build itself is posted to the main looper because views can be touched only there.
	 */
	@Override
	public void run() {
		//少し待ってからUIスレッドでレイアウトを構築する
		try {
			Thread.sleep(400);
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable() {
				@Override
				public void run() {
					// The fragment may have been destroyed or detached during the wait. In that
					// case the progress indicator is hidden and nothing is built.
					if( rootView == null || getActivity() == null ){
						activity.showProgress(false);
						return;
					}
					buildLayout();
					activity.showProgress(false);
					// After a successful build, background processing is switched on whenever the
					// main fragment exists.
					if( activity != null && activity.mainFragment != null ){
						activity.runInBackground(true);
					}
				}
			});
		} catch (Exception e) {
		}
    }

	/**
	 * Encodes contents with ZXing's MultiFormatWriter and converts the bit matrix to an opaque
	 * black-on-white ARGB bitmap. Returns null for null contents or when the format rejects the
	 * contents. A WriterException is passed to the caller.
	 */
	private Bitmap encodeBarcode(String contents, BarcodeFormat format, int width, int height) throws WriterException {
		if (contents == null) { return null; }
		Map<EncodeHintType, Object> hints = null;
		// A character-set hint is added only when the content needs UTF-8. Otherwise hints stay
		// null and the writer uses its default.
		String encoding = getEncodingHint(contents);
		if(encoding != null) {
			hints = new EnumMap<>(EncodeHintType.class);
			hints.put(EncodeHintType.CHARACTER_SET, encoding);
		}
		com.google.zxing.MultiFormatWriter writer = new com.google.zxing.MultiFormatWriter();
		com.google.zxing.common.BitMatrix result = null;
		try {
			// IllegalArgumentException is the writer's signal that the content does not fit the
			// format. It is turned into a null result the caller can retry.
			result = writer.encode(contents, format, width, height, hints);
		} catch (IllegalArgumentException iae) {
			//バーコードエラーの際
			return null;
		}
		// The bitmap takes the matrix's own dimensions rather than the requested 1450x250.
		int width2 = result.getWidth();
		int height2 = result.getHeight();
		int[] pixels = new int[width2 * height2];
		for (int y = 0; y < height2; y++) {
			int offset = y * width2;
			for (int x = 0; x < width2; x++) {
				// Each set module becomes opaque black (0xFF000000) and each clear one opaque
				// white (0xFFFFFFFF), so the barcode has no transparent pixels.
				pixels[offset + x] = result.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
			}
		}
		Bitmap bitmap = Bitmap.createBitmap(width2, height2, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, width2, 0, 0, width2, height2);
		return bitmap;
	}

	/**
	 * Returns "UTF-8" as soon as any character is above 255, outside ISO-8859-1, and null
	 * otherwise. For example, "AB12" gives null, while any string containing U+3042 gives "UTF-8".
	 */
	private static String getEncodingHint(CharSequence content) {
		for (int i = 0, length = content.length(); i < length; i++) {
			if (content.charAt(i) > 255) {
				// Has non-ISO-8859-1 characters
				return "UTF-8";
			}
		}
		return null;
	}

	//末尾・先頭がA～Dでなければ、開始・終了コード「A」を付加
	private String addCodabarGuards(String code) {
		// Codabar content must start and end with one of A, B, C or D, matched case-sensitively. A
		// missing end guard gets "A" appended and a missing start guard gets "A" prepended. For
		// example, "12345" becomes "A12345A", "A123" becomes "A123A", and "B9C" is unchanged.
		String[] startCodes = {"A", "B", "C", "D"};
		String[] endCodes = {"A", "B", "C", "D"};

		//終了コード
		String endCode = code.substring(code.length() - 1);
		if(!endCode.matches("^["+ TextUtils.join("", endCodes) +"]$")) {
			code = code + "A";
		}
		//開始コード
		String firstCode = code.substring(0,1);
		if(!firstCode.matches("^["+ TextUtils.join("", startCodes) +"]$")) {
			code = "A" + code;
		}

		return code;
	}

}
