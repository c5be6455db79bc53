/*
 * Builds the points screen. onCreate shows a progress indicator, and onCreateView inflates the
 * layout once and starts a worker thread that waits briefly and then posts buildPointView to the
 * main thread. buildPointView fills the scrolling frame with rows: a login card with mail and name
 * fields and a login button, a tappable barcode row, and buttons that open web pages through the
 * inherited navigation callback. The barcode text is the session prefix with spaces removed plus
 * the member number. It is encoded with ZXing in a format chosen from app settings and painted
 * into a bitmap pixel by pixel.
 */
package jp.gartador.kobeshoes.fragment;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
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

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.io.File;
import java.util.EnumMap;
import java.util.Map;

import jp.gartador.kobeshoes.R;
import jp.gartador.kobeshoes.RootActivityImpl;
import jp.gartador.kobeshoes.common.fragment.AbstractCommonFragment;
import jp.gartador.kobeshoes.common.method.AnalyticsTracker;
import jp.gartador.kobeshoes.common.method.BitmapScaler;
import jp.gartador.kobeshoes.network.accessor.ImageAccessor;

import app.storage.AppPreferences;
import app.storage.ResourceUtil;

/**
 * run is the worker-thread entry started from onCreateView; the ImageCallback method is
 * implemented with an empty body.
 */
public class PointFragment extends AbstractCommonFragment implements Runnable, ImageAccessor.ImageCallback {
    Resources resources;
    RootActivityImpl activity;

    /**
     * Read once in onCreate from app settings and matched against "0" to "3" in buildPointView;
     * any other value, and every value when activity.useEan13 is true, bypasses that mapping.
     */
    String barcodeType;
    RelativeLayout rootView;

    ImageView loginButton;
    ImageView newUserButton;
    ImageView loginCard;

    LinearLayout pointFrame;
    FrameLayout cardLayout;

    EditText mailInput;
    EditText nameInput;

    String text ="";
    /**
     * Guards the barcode row's tap handler so a popup is opened only while this is false; this
     * class only ever sets it to true, and it is public so it can be reset from outside.
     */
    public boolean dialogShown = false;
    PopupBarcodeFragment infoDialog;
    ImageView aboutButton;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fragmentTag = "PointFragment";
        // getActivity must be a RootActivityImpl here or the cast throws; the same instance is
        // used by every later step, including the posted build job.
        activity = (RootActivityImpl) getActivity();
        resources = getActivity().getResources();
        // The progress indicator turned on here is turned off in the job that run posts, after
        // buildPointView has filled the view.
        activity.showProgress(true);
        barcodeType = RootActivityImpl.appSettings.getBarcodeType();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A retained rootView is detached from its old parent before being returned again, because
        // a view can have only one parent. A new view and build thread are created whenever there
        // is no rootView, with or without saved state.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        } else {
            if (rootView == null) {
                rootView = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_point, null);
                rootView.setBackgroundColor(Color.parseColor("#f2f0eb"));
                // The thread is started only after rootView is assigned, so the posted job sees a
                // non-null rootView; the view is returned empty and filled when that job runs on
                // the main thread.
                new Thread(this).start();
                return rootView;
            }
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        // Clearing rootView makes the next onCreateView inflate a fresh layout and start a new
        // build, and makes a still-pending build job skip buildPointView.
        if (rootView != null) {
            rootView.removeAllViews();
            rootView = null;
        }
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Negative leftNavigation or rightNavigation values fall back to fixed buttons (index 0 on
        // the left, 2 on the right); zero or more selects a navigation icon slot, 0 for the left
        // side and 1 for the right.
        if (activity != null) {
            activity.resetBusyFlag();
            activity.callRetryCount = 2;
            if (activity.mainFragment != null) {
                if (leftNavigation >= 0) {
                    activity.mainFragment.updateNavIcon(leftNavigation, 0);
                    activity.mainFragment.setNavClickListener(leftNavigation,0);
                } else {
                    activity.mainFragment.updateLeftButton(0);
                    activity.mainFragment.setLeftClickListener(0);
                }
                if (rightNavigation >= 0) {
                    activity.mainFragment.updateNavIcon(rightNavigation, 1);
                    activity.mainFragment.setNavClickListener(rightNavigation,1);
                } else {
                    activity.mainFragment.updateRightButton (2);
                    activity.mainFragment.setRightClickListener(2);
                }
            }
            if (activity.mainFragment2 != null) {
                activity.addFooterItem("POINT,", null);
                activity.setFragmentVisible(true);
            }
            AnalyticsTracker.trackScreen(activity.getFirebaseAnalytics(), getString(R.string.ga_point), this.getClass().getName());
        }
    }


    @Override
    public void onPause() {
        super.onPause();
    }


    @Override
    public void run() {
        try {
            // The 400 ms wait happens on the worker thread so the UI thread is not blocked; if the
            // sleep is interrupted the catch block returns without posting, and buildPointView
            // does not run.
            Thread.sleep(400);
            // A Handler on the main looper is used because views may only be created and changed
            // on the UI thread.
            Handler mainHandler = new Handler(Looper.getMainLooper());
            Runnable myRunnable = new Runnable() {
                @Override
                public void run() {
                    if (rootView != null) {
                        buildPointView();
                    }
                    activity.showProgress(false);
                    if (activity != null) {
                        if (activity.mainFragment != null) {
                            activity.runInBackground(true);
                        }
                    }

                }
            };
            mainHandler.post(myRunnable);

        } catch (Exception e) {

        }
    }

    //Pointをbuildするための関数
    private void buildPointView() {
        // Used only for the bottom margins of the about and history buttons: shake level 1 and
        // scale factor 1.5 give 1.5 * 150 = 225 pixels.
        float adjustFactor = activity.getShakeLevel() * activity.getScaleFactor();

        ScrollView scrollView = (ScrollView) rootView.findViewById(R.id.scrollView1);//スクロールを行うために最初に定義
        pointFrame = (LinearLayout) scrollView.findViewById(R.id.point_frame);//スクロールのパーツとして定義


        //ログインカードの部分
        cardLayout = new FrameLayout(getActivity());
        // Images are read from the common URL prefix plus a relative path; with a scale factor
        // other than 1 they are resized, e.g. 600x400 at 0.5 becomes 300x200, and the layout
        // params take the scaled size so the ImageView matches the bitmap.
        File loginCardFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "point/point_login_card.png");
        Bitmap loginCardBitmap = ResourceUtil.loadBitmap(loginCardFile.getAbsolutePath());
        if (activity.getScaleFactor() != 1.0F) {
            loginCardBitmap = BitmapScaler.scaleBitmap(loginCardBitmap,
                    loginCardBitmap.getWidth() * activity.getScaleFactor(),
                    loginCardBitmap.getHeight() * activity.getScaleFactor());
        }
        loginCard = new ImageView(getActivity());
        loginCard.setImageBitmap(loginCardBitmap);
        FrameLayout.LayoutParams cardParms = new FrameLayout.LayoutParams(
                loginCardBitmap.getWidth(),
                loginCardBitmap.getHeight());
        loginCard.setLayoutParams(cardParms);
        cardLayout.addView(loginCard);


        //mailアドレス入力欄
        mailInput = new EditText(getActivity());
        mailInput.bringToFront();
        mailInput.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        // The size is truncated to an int: factor 1.5 gives 33, factor 0.9 gives 19 rather than
        // 19.8.
        mailInput.setTextSize((int) (activity.getScaleFactor() * 22));
        mailInput.setMaxLines(1);
        mailInput.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        mailInput.setTextColor(Color.parseColor("#000000"));
        mailInput.setBackground(null);
        // Field size and position are fractions of getTouchX and getTouchY: with 1080 and 1920 the
        // field is 594x162, its top margin is 202 (202.5 truncated) and its right margin is 153.
        FrameLayout.LayoutParams mailInputParms = new FrameLayout.LayoutParams(
                (int) ((int) activity.getTouchX() * 0.55),
                (int) (activity.getTouchX() * (0.15)));
        mailInputParms.gravity = Gravity.TOP | Gravity.RIGHT;
        mailInputParms.topMargin = (int) (activity.getTouchX() * (0.1875));
        mailInputParms.rightMargin = (int) (activity.getTouchY() * (0.08));
        mailInput.setLayoutParams(mailInputParms);
        cardLayout.addView(mailInput);


        //nameKana入力欄
        nameInput = new EditText(getActivity());
        nameInput.bringToFront();
        nameInput.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        nameInput.setMaxLines(1);
        nameInput.setTextSize((int) (activity.getScaleFactor() * 22));
        nameInput.setTextColor(Color.parseColor("#000000"));
        nameInput.setBackground(null);
        FrameLayout.LayoutParams nameInputParms = new FrameLayout.LayoutParams(
                (int) ((int) activity.getTouchX() * 0.55),
                (int) (activity.getTouchX() * (0.15)));
        nameInputParms.gravity = Gravity.TOP | Gravity.RIGHT;
        // With getTouchX 1080 this top margin is 375, just below the mail field, which ends at 202
        // + 162 = 364.
        nameInputParms.topMargin = (int) (activity.getTouchX() * (0.34791666));
        nameInputParms.rightMargin = (int) (activity.getTouchY() * (0.08));
        nameInput.setLayoutParams(nameInputParms);
        cardLayout.addView(nameInput);

        //ログインのボタンを表示する場所
        File loginButtonFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "point/point_login_btn.png");
        Bitmap loginButtonBitmap = ResourceUtil.loadBitmap(loginButtonFile.getAbsolutePath());
        if (activity.getScaleFactor() != 1.0F) {
            loginButtonBitmap = BitmapScaler.scaleBitmap(loginButtonBitmap,
                    loginButtonBitmap.getWidth() * activity.getScaleFactor(),
                    loginButtonBitmap.getHeight() * activity.getScaleFactor());
        }
        loginButton = new ImageView(getActivity());
        loginButton.setImageBitmap(loginButtonBitmap);

        //ログインボタンのレイアウトパラメーターはここで設定
        FrameLayout.LayoutParams loginButtonParms = new FrameLayout.LayoutParams(
                loginButtonBitmap.getWidth(),
                loginButtonBitmap.getHeight());
        loginButtonParms.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;

        // With getTouchX 1080 the login button starts 572 pixels from the top of the card, below
        // both input fields.
        loginButtonParms.topMargin = (int) (activity.getTouchX() * (0.53));
        loginButton.setLayoutParams(loginButtonParms);
        cardLayout.addView(loginButton);
        // Rows appear in pointFrame in the order of these addView calls: login card, divider,
        // barcode row, divider, new-user button, then the about and history row.
        pointFrame.addView(cardLayout);

        //ログインボタンが実際に押された場合
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Bundle params = new Bundle();
                // String.valueOf gives "" for an empty field. Both-empty is tested first so one
                // combined message is shown; then each single empty field, then the mail format
                // through activity.isValidEmail. Text made only of spaces is not "" and passes the
                // empty checks. The request step runs only when every check passes, with the
                // progress indicator shown.
                String mail = String.valueOf(mailInput.getText());
                String name = String.valueOf(nameInput.getText());
                if ((mail.equals("")) && (name.equals(""))) {
                    //入力確認２　mailAdress//入力確認３　nameKana//両方ともNullである場合のエラー出力
                    String title = getString(R.string.dialog_error_title);
                    String message = getString(R.string.point_mail_name_null);
                    String buttonCaption = getString(R.string.dialog_button_close);
                    activity.showBlockingAlert(title, message, buttonCaption);
                } else if (mail.equals("")) {
                    //入力確認２　mailAdress//入力確認３　nameKana//片方のみNullな場合のエラー出力
                    String title = getString(R.string.dialog_error_title);
                    String message = getString(R.string.point_mail_null);
                    String buttonCaption = getString(R.string.dialog_button_close);
                    activity.showBlockingAlert(title, message, buttonCaption);
                } else if (name.equals("")) {
                    //入力確認２　mailAdress//入力確認３　nameKana//片方のみNullな場合のエラー出力//
                    String title = getString(R.string.dialog_error_title);
                    String message = getString(R.string.point_name_null);
                    String buttonCaption = getString(R.string.dialog_button_close);
                    activity.showBlockingAlert(title, message, buttonCaption);
                } else if (!activity.isValidEmail(mail)) {

                    //mailAdress//入力確認の設定
                    String title = getString(R.string.dialog_error_title);
                    String message = getString(R.string.point_chek_format_mail);
                    String buttonCaption = getString(R.string.dialog_button_close);
                    activity.showBlockingAlert(title, message, buttonCaption);
                } else {
                    params.putString("mail_address",mail);
                    params.putString("name_kana", name);
                    activity.showProgress(true);
                    activity.runRequestStep("GET_POINT_REQUEST_START", null, params);
                }
            }
        });

//1つ目のSpaceを開ける
        FrameLayout space1 = new FrameLayout(getActivity());
        // A one-pixel-high strip as wide as getTouchX, used as a divider line between rows.
        FrameLayout.LayoutParams space1Parms = new FrameLayout.LayoutParams(
                (int) ((activity.getTouchX())), 1);
        //区切り線を入れるための色付けの部分
        space1.setBackgroundColor(Color.parseColor("#c8c7cc"));
        space1.setLayoutParams(space1Parms);
        pointFrame.addView(space1);

        FrameLayout line1Card = new FrameLayout(getActivity());
        // The row is a quarter of getTouchX high and the barcode image inside it 15%: with 1080
        // the row is 270 high and the image 162, centered.
        FrameLayout.LayoutParams line1CardParms = new FrameLayout.LayoutParams(
                (int) ((activity.getTouchX())),
                (int) (activity.getTouchX() * (0.25)));
        line1Card.setLayoutParams(line1CardParms);
        line1Card.setBackgroundColor(Color.WHITE);

        //Barcodeを作成する
        String
                barcode = RootActivityImpl.sessionHolder.getBarcodePrefix().replaceAll(" ", "") + RootActivityImpl.primaryTracker.getMemberNumber();
        ImageView barcodeView = new ImageView(getActivity());
        try {
            // These are the sizes requested from the encoder; for one-dimensional formats ZXing
            // returns a matrix at least this wide, and the bitmap is then fitted into the
            // ImageView by its layout params.
            final int WIDTH = 1450;
            final int HEIGHT = 250;
            final BarcodeFormat FORMAT;
            // useEan13 overrides barcodeType entirely when true.
            if(activity.useEan13 == true) {
                FORMAT = BarcodeFormat.EAN_13;
            } else {
                switch (barcodeType) {
                    case "0":
                        FORMAT = BarcodeFormat.CODE_128;
                        break;
                    case "1":
                        FORMAT = BarcodeFormat.EAN_13;
                        break;
                    case "2":
                        FORMAT = BarcodeFormat.CODABAR;
                        // Only the Codabar case gets start and stop characters added; the other
                        // formats encode the text as it is.
                        barcode = padCodabar(barcode);
                        break;
                    case "3":
                        FORMAT = BarcodeFormat.CODE_39;
                        break;
                    default:
                        FORMAT = BarcodeFormat.CODE_128;
                        break;
                }
            }

            Bitmap mapBitmap = null;
            mapBitmap = createBarcodeBitmap(barcode, FORMAT, WIDTH, HEIGHT);
            // createBarcodeBitmap returns null when the chosen format rejects the text, for
            // example EAN-13 with letters or a wrong length, so CODE_128 is tried instead. If that
            // also returns null the view gets a null bitmap and stays blank. A WriterException
            // skips setImageBitmap and leaves the view unset.
            if (mapBitmap == null) {
                // バーコード生成エラー
                mapBitmap = createBarcodeBitmap(barcode,BarcodeFormat.CODE_128,WIDTH, HEIGHT);
            }
            barcodeView.setImageBitmap(mapBitmap);
        } catch(WriterException e) {

        }

        FrameLayout.LayoutParams barcodeParms = new FrameLayout.LayoutParams(
                (int) activity.getTouchX(),
                (int) (activity.getTouchX() * 0.15));
        barcodeParms.gravity = Gravity.CENTER;
        barcodeView.setLayoutParams(barcodeParms);
        line1Card.addView(barcodeView);

        // A tap opens PopupBarcodeFragment with TYPE "POINT_SYSTEM" through a new transaction;
        // dialogShown keeps repeated taps from stacking popups.
        line1Card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(dialogShown == false) {
                    androidx.fragment.app.FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                    infoDialog = PopupBarcodeFragment.newInstance();
                    Bundle args = new Bundle();
                    args.putString("TYPE", "POINT_SYSTEM");
                    infoDialog.setArguments(args);
                    infoDialog.show(ft, "Tag");
                    dialogShown = true;
                }
            }
        });
        pointFrame.addView(line1Card);


            FrameLayout space2 = new FrameLayout(getActivity());
            FrameLayout.LayoutParams space2Parms = new FrameLayout.LayoutParams(
                    (int) ((activity.getTouchX())), 1);
            space2.setBackgroundColor(Color.parseColor("#c8c7cc"));
            space2.setLayoutParams(space2Parms);
            pointFrame.addView(space2);

            FrameLayout newUserBack = new FrameLayout(getActivity());
            // These options, with inScaled off, are passed to ResourceUtil.loadBitmapWithOptions;
            // this image is the only one here loaded with decode options.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inScaled = false;

            Bitmap newUserBitmap = null;
            String newUserButtonPath =
                    AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "point/point_btn_new-user.png";
            newUserBitmap = ResourceUtil.loadBitmapWithOptions(newUserButtonPath, options);
            if (activity.getScaleFactor() != 1.0F) {
                newUserBitmap = BitmapScaler.scaleBitmap(newUserBitmap,
                        newUserBitmap.getWidth() * activity.getScaleFactor(),
                        newUserBitmap.getHeight() * activity.getScaleFactor());
            }
            newUserButton = new ImageView(getActivity());
            newUserButton.setImageBitmap(newUserBitmap);

            FrameLayout.LayoutParams newUserButtonParms = new FrameLayout.LayoutParams(
                    newUserBitmap.getWidth(),
                    newUserBitmap.getHeight());
            newUserButtonParms.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
            newUserButtonParms.topMargin = (int) (activity.getTouchX() * (0.05));
            newUserButton.setLayoutParams(newUserButtonParms);
            newUserBack.addView(newUserButton);
            pointFrame.addView(newUserBack);
            // Both this button and the two below call the inherited callback with action
            // "move_web" and ACCESS "1"; they differ only in MOVE_URL, here activity.lastScreen,
            // then activity.currentTag2 and activity.historyUrl.
            newUserButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle extras = new Bundle();
                    extras.putString("MOVE_URL", activity.lastScreen);
                    extras.putString("ACCESS", "1");
                    callback.navigate(fragmentTag, "move_web", extras);
                }
            });

            // lastBack holds two buttons on one row: about at the top right and history at the top
            // left, each inset by 4.5% of getTouchX; their bottom margins leave space at the end
            // of the scroll.
            FrameLayout lastBack = new FrameLayout(getActivity());
            File lastButtonFile = null;

            lastButtonFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "point/point_btn_about.png");

            Bitmap lastButtonBitmap = null;
            lastButtonBitmap = ResourceUtil.loadBitmap(lastButtonFile.getAbsolutePath());
            if (activity.getScaleFactor() != 1.0F) {
                lastButtonBitmap = BitmapScaler.scaleBitmap(lastButtonBitmap,
                        lastButtonBitmap.getWidth() * activity.getScaleFactor(),
                        lastButtonBitmap.getHeight() * activity.getScaleFactor());
            }
            aboutButton = new ImageView(getActivity());
            aboutButton.setImageBitmap(lastButtonBitmap);

            FrameLayout.LayoutParams lastButtonParms = new FrameLayout.LayoutParams(
                    lastButtonBitmap.getWidth(), lastButtonBitmap.getHeight());
            lastButtonParms.gravity = Gravity.TOP | Gravity.RIGHT;
            lastButtonParms.topMargin = (int) (activity.getTouchX() * (0.03));
            lastButtonParms.rightMargin = (int) (activity.getTouchX() * (0.045));
            lastButtonParms.bottomMargin = (int)(adjustFactor * 150);
            aboutButton.setLayoutParams(lastButtonParms);
            lastBack.addView(aboutButton);
            pointFrame.addView(lastBack);

        aboutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle extras = new Bundle();
                extras.putString("MOVE_URL", activity.currentTag2);
                extras.putString("ACCESS", "1");
                callback.navigate(fragmentTag, "move_web", extras);
            }
        });


        // 履歴ボタンはaboutボタンと同じ行に置く
        File historyButtonFile = null;

        historyButtonFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "point/point_btn_history.png");

        Bitmap historyButtonBitmap = null;
        historyButtonBitmap = ResourceUtil.loadBitmap(historyButtonFile.getAbsolutePath());
        if (activity.getScaleFactor() != 1.0F) {
            historyButtonBitmap = BitmapScaler.scaleBitmap(historyButtonBitmap,
                    historyButtonBitmap.getWidth() * activity.getScaleFactor(),
                    historyButtonBitmap.getHeight() * activity.getScaleFactor());
        }
        // The aboutButton field is reassigned to the history image. The about listener was already
        // attached to the first ImageView, so it stays there, and the listener set below goes to
        // the history image. After the build the field refers to the history button.
        aboutButton = new ImageView(getActivity());
        aboutButton.setImageBitmap(historyButtonBitmap);

        FrameLayout.LayoutParams historyButtonParms = new FrameLayout.LayoutParams(
                historyButtonBitmap.getWidth(), historyButtonBitmap.getHeight());
        historyButtonParms.gravity = Gravity.TOP | Gravity.LEFT;
        historyButtonParms.topMargin = (int) (activity.getTouchX() * (0.03));
        historyButtonParms.leftMargin = (int) (activity.getTouchX() * (0.045));
        historyButtonParms.bottomMargin = (int)(adjustFactor * 150);
        aboutButton.setLayoutParams(historyButtonParms);
        lastBack.addView(aboutButton);

//ポイント履歴の確認ページをwebViewで開く
        aboutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle extras = new Bundle();
                extras.putString("MOVE_URL", activity.historyUrl);
                extras.putString("ACCESS", "1");
                callback.navigate(fragmentTag, "move_web", extras);
            }
        });
    }


    /**
     * Returns null when barcode is null or the writer rejects the content with
     * IllegalArgumentException; a WriterException is thrown to the caller. Pixels are filled row
     * by row at index y * markW + x: with markW 1450, pixel (3, 2) is index 2903. Set bits become
     * black and the rest white in an ARGB_8888 bitmap.
     */
    private Bitmap createBarcodeBitmap(String barcode, BarcodeFormat format, int width, int height) throws WriterException {
        if (barcode == null) {
            return null;
        }
        // Latin-1外の文字を含む場合はUTF-8にする
        String charset = charsetFor(barcode);
        Map<EncodeHintType, Object> hints;
        // A character-set hint is passed only when charsetFor finds a character above 255;
        // otherwise hints is null and ZXing uses its own default.
        if (charset != null) {
            hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, charset);
        }
        else {
            hints = null;
        }

        MultiFormatWriter writer = new MultiFormatWriter();
        BitMatrix result;
        try {
            result = writer.encode(barcode, format, width, height, hints);
        }
        catch (IllegalArgumentException iae) {
            return null;
        }

        int markW = result.getWidth();
        int markH = result.getHeight();
        int[] colors = new int[markW * markH];
        for (int y = 0; y < markH; y++) {
            int offset = y * markW;
            for (int x = 0; x < markW; x++) {
                colors[offset + x] = result.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(markW, markH, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(colors, 0, markW, 0, 0, markW, markH);
        return bitmap;
    }

    /**
     * Returns "UTF-8" at the first char whose code is above 255, and null when every char fits in
     * one byte or the text is empty.
     */
    private static String charsetFor(final CharSequence contens) {
        for (int i = 0; i < contens.length(); i++) {
            char ch = contens.charAt(i);
            if (ch > 255) {
                return "UTF-8";
            }
        }
        return null;
    }

    /**
     * Adds "A" at the end if the last char is not an uppercase A to D, then "A" at the front if
     * the first is not. "12345" becomes "A12345A", "A123B" is unchanged, and "1" becomes "A1A".
     * Lowercase letters count as data. The text must have at least one character, or substring
     * throws.
     */
    private String padCodabar(String barcode) {
        String trailingMark = barcode.substring(barcode.length() - 1);
        if (!trailingMark.matches("^[A-D]$")) {
            barcode = barcode + "A";
        }
        String topMark = barcode.substring(0, 1);
        if (!topMark.matches("^[A-D]$")) {
            barcode = "A" + barcode;
        }
        return barcode;
    }

    @Override
    public void onImageLoaded(Bitmap bmp, String imgUrl) {

    }
}
