/*
 * Builds a point or member card screen in code inside an inflated layout: a card image, a barcode,
 * divider lines and rows of image buttons. Which rows appear depends on the session type that the
 * activity's session holder reports ("3" or "2"). onCreateView inflates the root once and starts a
 * thread on this fragment's own run(), which waits 400 ms and then posts buildLayout to the main
 * thread, but only when the sync manager's status code is "200" and no refresh is pending.
 * setJapanCardPath and setMembersCardPath write the shared cardImagePath and displayMode fields,
 * which both buildLayout and refreshCardViews read. Pull-to-refresh sets the refreshing flag and
 * asks the activity for fresh account data. refreshCardViews writes the synced values into the
 * views already built and clears that flag.
 */
package app.pointcard;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import dialog.MaintenanceDateDialog;

import java.util.EnumMap;
import java.util.Locale;

import jp.gartador.kobeshoes.R;
import jp.gartador.kobeshoes.fragment.PopupBarcodeFragment;
import jp.gartador.kobeshoes.RootActivityImpl;
import jp.gartador.kobeshoes.common.fragment.AbstractCommonFragment;
import jp.gartador.kobeshoes.common.method.BitmapScaler;
import jp.gartador.kobeshoes.network.accessor.ImageAccessor;

import app.storage.AppPreferences;
import app.storage.ResourceUtil;

/**
 * Implements Runnable so that the fragment itself is the body of the thread started in
 * onCreateView. The ImageAccessor callback, onImageLoaded, has an empty body.
 */
public class PointFragment extends AbstractCommonFragment implements Runnable, ImageAccessor.ImageCallback {
    /**
     * Host activity, cast in onCreate. Every build step reads its sync manager, session holder,
     * launch caches, scale factor and getTouchX width.
     */
    RootActivityImpl activity;
    Resources resources;
    /**
     * A new popup instance is created on each tap of the barcode frame and replaces the previous
     * reference.
     */
    PopupBarcodeFragment cartDialog;

    RelativeLayout rootView;
    LinearLayout contentLayout;

    public boolean loading = false;
    /**
     * Card number from the sync manager, replaced by "1" when null or empty. onDestroyView resets
     * it to "".
     */
    String memberNumber = "";

    /**
     * The owner, use, lsc, stamp and change rows are created only on the session type "3" path of
     * buildLayout. stampLayout is created only when stamps are enabled. refreshCardViews toggles
     * these rows later, so it needs them to exist.
     */
    FrameLayout useLayout, stampLayout, lscLayout, ownerLayout, changeLayout,cardContainer;
    LinearLayout infoLayout;

    /**
     * Set to true when a pull-to-refresh sends a request and cleared at the end of
     * refreshCardViews. While it is true, run() skips buildLayout and further pulls send no
     * request.
     */
    public boolean refreshing = false;
    SwipeRefreshLayout refreshLayout;

    ImageView ownerView,buttonView,changeView,cardView;
    /**
     * Full URL of the card background, made of the common base URL and a file under "point/". It
     * is set by one of the two path setters.
     */
    String cardImagePath;
    /**
     * Both path setters assign "A", so in the shown flow the mode "A" branches decide which rows
     * are visible.
     */
    String displayMode = "A";
    MaintenanceDateDialog helper;
    /**
     * Read from the first-launch cache in onCreate. buildLayout uses it to pick the barcode format
     * when the activity's useEan13 flag is false.
     */
    String barcodeType;
    TextView pointText, nameText,firstLineText,secondLineText,thirdLineText;

    /**
     * Puts the number into the file name unchanged, with no zero padding. For example, "1" gives
     * <common base>point/point_card_j_1.png.
     */
    private void setJapanCardPath(String number) {
        String filename;
        filename = String.format("point_card_j_%s.png", number);

        cardImagePath =
                AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() +
                        "point/" + filename;
        displayMode = "A";
    }

    /**
     * Parses the number so that leading zeros are dropped, then pads single digits to two. For
     * example, "7" and "007" both give members_card_07.png, and "12" gives members_card_12.png.
     * Null, "" or "0" fall back to members_card_01.png. Text that is not numeric makes
     * Integer.parseInt throw NumberFormatException.
     */
    private void setMembersCardPath(String number) {
        String filename, code;
        int membersNumber;

        if (number != null && !number.equals("") && !number.equals("0")) {
            // 画像番号
            membersNumber = Integer.parseInt(number);

            filename = "point/members_card_" + membersNumber + ".png";
            // Only values below 10 get a leading zero. Three-digit numbers stay unpadded, so "123"
            // gives members_card_123.png.
            if (membersNumber <  10) {
                filename = "point/members_card_0" + membersNumber + ".png";
            }
            code = filename;

        } else {
            // 番号が取れない場合
            code = "point/members_card_01.png";
        }

        // The result is the common base URL followed by the relative path built above.
        cardImagePath =
                AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + code;

        displayMode = "A";
    }

    /**
     * Adds every view to contentLayout in a fixed top-to-bottom order: card container, divider,
     * barcode frame, divider, then the session-specific rows, and finally the refresh listener. It
     * must run on the main thread after rootView is inflated. run() posts it there.
     */
    private void buildLayout() {
        activity.getShakeLevel();
        activity.getScaleFactor();

        // The refresh layout, scroll view and content frame come from the inflated
        // fragment_details_cart_plus layout. contentLayout is the vertical target for all the
        // built views.
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.refresh_point_cart);
        ScrollView scrollView = refreshLayout.findViewById(R.id.scrollView1);
        contentLayout = scrollView.findViewById(R.id.point_frame);

        // A FrameLayout stacks its children, so the point and name texts added later are drawn
        // over the card image.
        cardContainer = new FrameLayout(getActivity());
        cardContainer.setBackgroundColor(Color.parseColor("#ffffff"));

        // 背景
        memberNumber = activity.syncManager.getCardNumber();
        // With the fallback "1", the members path becomes members_card_01.png and the type "3"
        // path becomes point_card_j_1.png.
        if (memberNumber == null || memberNumber.equals("")) {
            memberNumber = "1";
        }

        // For any other session type, neither setter runs and cardImagePath keeps whatever value
        // it already had.
        if (activity.sessionHolder.getSessionType().equals("3")) {
            setJapanCardPath(memberNumber);
        } else if (activity.sessionHolder.getSessionType().equals("2")) {
            // 会員用の場合
            setMembersCardPath(memberNumber);
        }

        Bitmap TestBitmap;
        String   TestfileImg;

        TestfileImg = cardImagePath;

        // inScaled=false stops BitmapFactory from scaling for screen density, so the scale factor
        // applied below is the only resize.
        BitmapFactory.Options testoptions = new BitmapFactory.Options();
        testoptions.inScaled = false;
        TestBitmap = ResourceUtil.loadBitmapWithOptions( TestfileImg , testoptions);

        cardView = new ImageView(getActivity());
        if (TestBitmap != null) {
            // Scales both sides by the activity's factor. With a factor of 2.0, a 500×300 card
            // becomes 1000×600. The layout params then take the scaled size, so the view matches
            // the bitmap exactly.
            if (activity.getScaleFactor() != 1) {
                TestBitmap = BitmapScaler.scaleBitmap(TestBitmap,  (TestBitmap.getWidth() * activity.getScaleFactor()),  (TestBitmap.getHeight() * activity.getScaleFactor()) );
            }

            cardView.setImageBitmap(TestBitmap);

            FrameLayout.LayoutParams tdashLayoutParams =
                    new FrameLayout.LayoutParams(TestBitmap.getWidth(), TestBitmap.getHeight());
            tdashLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
            cardView.setLayoutParams(tdashLayoutParams);
            cardContainer.addView(cardView);
            contentLayout.addView(cardContainer);

        } else {
            // When the session's card image cannot be loaded, the generic members_card_01.png from
            // the same base URL is shown instead. This image is not scaled by the factor.
            String filename;

            filename = "point/members_card_01.png";
            String fallbackPath =
                    AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + filename;

            TestBitmap = ResourceUtil.loadBitmapWithOptions( fallbackPath , testoptions);
            cardView.setImageBitmap(TestBitmap);

            FrameLayout.LayoutParams tdashLayoutParams =
                    new FrameLayout.LayoutParams(TestBitmap.getWidth(), TestBitmap.getHeight());
            tdashLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
            cardView.setLayoutParams(tdashLayoutParams);

            cardContainer.setBackgroundColor(Color.rgb(0xff, 0xff, 0xff));

            cardContainer.addView(cardView);
            contentLayout.addView(cardContainer);
        }

        // Only session type "3" draws the point balance and the member name over the card.
        if (activity.sessionHolder.getSessionType().equals("3")) {
            // ポイント
            pointText = new TextView(getActivity());
            pointText.bringToFront();                       //前面に表示
            pointText.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL);
            // The text size is 55 times the scale factor, truncated to an int. A factor of 1.5
            // gives 82.
            int point_base = (int)(55f * activity.getScaleFactor());
            pointText.setTextSize(point_base);

            pointText.setMaxLines(Integer.valueOf(1));   // 1行まで表示
            // A point string longer than eight characters shows as blank. Otherwise it is parsed
            // and grouped with US commas, so "1234567" becomes "1,234,567".
            if (activity.syncManager.getPoint().length() > 8){
                pointText.setText("");
            }else {
                String format = String.format(Locale.US, "%,d", Integer.valueOf(activity.syncManager.getPoint()));
                pointText.setText(format);        // 文字の設定
            }
            Typeface pointWid = Typeface.createFromAsset(getActivity().getAssets(), "fonts/OSP-DIN.ttf");
            pointText.setTypeface(pointWid);

            pointText.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            //ポイント文字色
            if (pointText != null) {
                pointText.setTextColor(Color.rgb(255, 255, 255));
            }
            pointText.setBackground(null);
            FrameLayout.LayoutParams pointLayoutParams;
            // The text box is 55% of getTouchX wide and 15% tall. With getTouchX at 1080 it is
            // 594×162, with a 378 top margin (35%) and a 151 right margin (14%), anchored top-end.
            pointLayoutParams =
                    new FrameLayout.LayoutParams((int) ((int) activity.getTouchX() * 0.55), (int)(activity.getTouchX() * 0.15));
            pointLayoutParams.gravity = Gravity.TOP | Gravity.END;
            // This is an exact float comparison: only a value of exactly 1440 uses 36%, giving a
            // 518 top margin instead of 504.
            if(activity.getTouchX() == 1440.0F)
                pointLayoutParams.topMargin = (int)(activity.getTouchX() * 0.36);
            else
                pointLayoutParams.topMargin = (int)(activity.getTouchX() * 0.35);
            pointLayoutParams.rightMargin = (int)(activity.getTouchX() * 0.14);
            pointText.setLayoutParams(pointLayoutParams);
            cardContainer.addView(pointText);

            //　名前
            nameText = new TextView(getActivity());
            nameText.bringToFront();                   //前面に表示
            nameText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            nameText.setText(activity.syncManager.getName());
            nameText.setMaxLines(Integer.valueOf(1));   // 1行まで表示

            point_base = (int)(14f *activity.getScaleFactor());
            nameText.setTextSize(point_base);

            nameText.setTypeface(Typeface.SANS_SERIF);
            //name文字色
            if (nameText != null) {
                nameText.setTextColor(Color.rgb(255, 255, 255));
            }
            nameText.setBackground(null);
            // The name box has the same size as the point box but sits lower and further right. At
            // 1080, the right margin is 86 (8%) and the top margin is 550 (51%).
            FrameLayout.LayoutParams nameLayoutParams =
                    new FrameLayout.LayoutParams( (int)((int)activity.getTouchX() * 0.55), (int)(activity.getTouchX() * 0.15));
            nameLayoutParams.gravity = Gravity.TOP | Gravity.END;
            nameLayoutParams.rightMargin = (int)(activity.getTouchX() * 0.08);
            nameLayoutParams.topMargin = (int)(activity.getTouchX() * 0.51);
            nameText.setLayoutParams(nameLayoutParams);
            cardContainer.addView(nameText);
        }

        // 区切り線
        FrameLayout lineFrame = new FrameLayout(getActivity());
        // A one-pixel divider as wide as getTouchX.
        FrameLayout.LayoutParams lineFrameLayoutParams =
                new FrameLayout.LayoutParams((int) activity.getTouchX(), 1);
        lineFrame.setBackgroundColor(Color.parseColor("#c8c7cc"));
        lineFrame.setLayoutParams(lineFrameLayoutParams);
        contentLayout.addView(lineFrame);

        FrameLayout topFrame = new FrameLayout(getActivity());
        // The barcode frame is 25% of getTouchX tall, which is 270 at a width of 1080.
        topFrame.setLayoutParams(new FrameLayout.LayoutParams(
                (int) activity.getTouchX(),
                (int) (activity.getTouchX() * 0.25)
        ));
        topFrame.setBackgroundColor(Color.WHITE);

        // The prefix has its spaces removed and is joined to the barcode number. Java string
        // concatenation turns a null number into the text "null", so the result is empty only when
        // both parts are empty strings.
        String code = RootActivityImpl.sessionHolder.getBarcodePrefix().replaceAll(" ", "") + RootActivityImpl.syncManager.getBarcodeNumber();
        // 会員の場合
        if (activity.sessionHolder.getSessionType().equals("2") &&
                TextUtils.isEmpty(code) ) {
            // Zero-pads the numeric user id to seven digits, so "42" becomes "0000042". The id
            // must parse as an int.
            code = String.format("%1$07d", Integer.parseInt(RootActivityImpl.primaryTracker.getUserId()));
        }

        ImageView tophoto = new ImageView(getActivity());

        Bitmap bitmap = null;
        try {
            BarcodeFormat encodeType;
            // The activity's useEan13 flag overrides barcodeType. Otherwise "0" and any unmatched
            // value give CODE_128, "1" gives EAN_13, "2" gives CODABAR and "3" gives CODE_39.
            if (activity.useEan13 == true) {
                encodeType = BarcodeFormat.EAN_13;
            } else {
                switch (barcodeType) {
                    case "2":
                        encodeType = BarcodeFormat.CODABAR;
                        // Codabar needs start and stop characters from A to D, so the code is
                        // padded before it is encoded.
                        code = padCodabarCode(code);
                        break;
                    case "1":
                        encodeType = BarcodeFormat.EAN_13;
                        break;
                    case "0":
                        encodeType = BarcodeFormat.CODE_128;
                        break;
                    case "3":
                        encodeType = BarcodeFormat.CODE_39;
                        break;
                    default:
                        encodeType = BarcodeFormat.CODE_128;
                }
            }
            // The bitmap is requested at a fixed 1450×250. The ImageView below is sized from
            // getTouchX and scales the bitmap to fit.
            int width = 1450;
            int height = 250;
            bitmap = createBarcodeBitmap(code, encodeType, width, height);
            // createBarcodeBitmap returns null when the writer rejects the contents for the chosen
            // format, for example text that is not numeric for EAN_13. The same code is then tried
            // as CODE_128. If that also fails, the view gets a null bitmap and shows nothing.
            if (bitmap == null) {
                bitmap = createBarcodeBitmap(code, BarcodeFormat.CODE_128, width, height);
            }
            tophoto.setImageBitmap(bitmap);
        } catch (WriterException e) {
        }

        // The barcode view is getTouchX wide and 15% tall, centred in the 25% frame. At 1080, a
        // 162-pixel-high barcode sits in a 270-pixel frame.
        FrameLayout.LayoutParams tdashLayoutParams =
                new FrameLayout.LayoutParams((int) activity.getTouchX(), (int) (activity.getTouchX() * 0.15));
        tdashLayoutParams.gravity = Gravity.CENTER;
        tophoto.setLayoutParams(tdashLayoutParams);

        topFrame.addView(tophoto);

        // バーコードタッチ時の処理
        topFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                FragmentTransaction fragmentManager = getActivity().getSupportFragmentManager().beginTransaction();
                PopupBarcodeFragment.newInstance();
                cartDialog = PopupBarcodeFragment.newInstance();

                Bundle args = new Bundle();

                args.putString("TYPE", "CART_PLUS_SYSTEM");
                cartDialog.setArguments(args);
                cartDialog.show(fragmentManager, "Tag");
            }
        });
        contentLayout.addView(topFrame);

        // 区切り線
        lineFrame = new FrameLayout(getActivity());
        lineFrameLayoutParams =
                new FrameLayout.LayoutParams( (int)activity.getTouchX(), 1);
        lineFrame.setBackgroundColor(Color.parseColor("#c8c7cc"));
        lineFrame.setLayoutParams(lineFrameLayoutParams);
        contentLayout.addView(lineFrame);

        // Session type "3" adds the owner row, the use/about row, the change button, the optional
        // stamp/coupon row and the lsc/maintenance row. displayMode then decides which of them are
        // visible.
        if (activity.sessionHolder.getSessionType().equals("3")) {
            // オーナーボタン
            ownerLayout = new FrameLayout(getActivity());
            String filename = "point/point_btn_owner.png";
            String ownerUrl =
                    AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + filename;

            Bitmap bmp = ResourceUtil.loadBitmapWithOptions( ownerUrl , testoptions);
            if (activity.getScaleFactor() != 1) {
                bmp = BitmapScaler.scaleBitmap(bmp,  (bmp.getWidth() * activity.getScaleFactor()),  (bmp.getHeight() * activity.getScaleFactor()) );
            }

            ownerView = new ImageView(getActivity());
            ownerView.setImageBitmap(bmp);

            FrameLayout.LayoutParams bmpLayoutParams =
                    new FrameLayout.LayoutParams(bmp.getWidth(), bmp.getHeight());
            bmpLayoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            // Margins of 4% of getTouchX (43 at 1080) space the owner button above and below.
            bmpLayoutParams.topMargin = (int) (activity.getTouchX() * 0.04);
            bmpLayoutParams.bottomMargin = (int) (activity.getTouchX() * 0.04);
            ownerView.setLayoutParams(bmpLayoutParams);

            ownerLayout.addView(ownerView);
            contentLayout.addView(ownerLayout);

            // The owner page URL is checked once, when the view is built. The listener chosen here
            // stays in place even if the URL changes later. With no URL, a tap removes the stored
            // cart token for this appId and navigates to the login route.
            if(activity.firstLaunchCache.ownerPageUrl == null || activity.firstLaunchCache.ownerPageUrl.equals("")){
                ownerView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AppPreferences.getInstance(PointFragment.this.getContext()).removeTokenCartPlus(activity.appId);
                        activity.navigate(fragmentTag, "move_login_cart_plus", null);
                    }
                });
            }else{
                ownerView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Bundle args = new Bundle();
                        args.putString("MOVE_URL", activity.firstLaunchCache.ownerPageUrl);

                        args.putString("ACCESS", "1");

                        callback.navigate(fragmentTag, "move_web", args);
                    }
                });
            }

            // One FrameLayout holds two buttons: "use" anchored top-start and "about" anchored
            // top-right. Both have a 4.5% side inset.
            useLayout = new FrameLayout(getActivity());
            filename = "point/point_btn_use.png";
            String useUrl =
                    AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + filename;

            bmp = ResourceUtil.loadBitmapWithOptions( useUrl , testoptions);
            if (activity.getScaleFactor() != 1) {
                bmp = BitmapScaler.scaleBitmap(bmp,  (bmp.getWidth() * activity.getScaleFactor()),  (bmp.getHeight() * activity.getScaleFactor()) );
            }

            buttonView = new ImageView(getActivity());
            buttonView.setImageBitmap(bmp);

            bmpLayoutParams =
                    new FrameLayout.LayoutParams(bmp.getWidth(), bmp.getHeight());
            bmpLayoutParams.gravity = Gravity.START | Gravity.TOP;

            bmpLayoutParams.topMargin = (int)(activity.getTouchX() * 0.04);
            bmpLayoutParams.leftMargin = (int)(activity.getTouchX() * 0.045);
            bmpLayoutParams.bottomMargin = (int)(activity.getTouchX() * 0.04);
            buttonView.setLayoutParams(bmpLayoutParams);

            useLayout.addView(buttonView);
            contentLayout.addView(useLayout);

            buttonView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle args = new Bundle();

                    // Unlike the owner check, the use page URL is read from the cache at tap time.
                    args.putString("MOVE_URL", activity.firstLaunchCache.usePageUrl);
                    args.putString("ACCESS", "1");

                    callback.navigate(fragmentTag, "move_web", args);
                }
            });

            filename = "point/point_btn_about_j.png";
            String aboutUrl =
                    AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + filename;

            bmp = ResourceUtil.loadBitmapWithOptions( aboutUrl , testoptions);

            if (activity.getScaleFactor() != 1) {
                bmp = BitmapScaler.scaleBitmap(bmp,  (bmp.getWidth() * activity.getScaleFactor()),  (bmp.getHeight() * activity.getScaleFactor()) );
            }

            buttonView = new ImageView(getActivity());
            buttonView.setImageBitmap(bmp);

            bmpLayoutParams =
                    new FrameLayout.LayoutParams(bmp.getWidth(), bmp.getHeight());
            bmpLayoutParams.gravity = Gravity.TOP | Gravity.RIGHT;

            bmpLayoutParams.topMargin = (int)(activity.getTouchX() * 0.04);
            bmpLayoutParams.rightMargin = (int)(activity.getTouchX() * 0.045);
            bmpLayoutParams.bottomMargin = (int)(activity.getTouchX() * 0.04);
            buttonView.setLayoutParams(bmpLayoutParams);

            buttonView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle args = new Bundle();

                    // The about page URL is also read at tap time.
                    args.putString("MOVE_URL", activity.firstLaunchCache.aboutPageUrl);
                    args.putString("ACCESS", "1");

                    callback.navigate(fragmentTag, "move_web", args);
                }
            });

            useLayout.addView(buttonView);

            // In mode "A", the owner row is hidden and the use/about row is shown. Otherwise the
            // reverse applies. refreshCardViews repeats this same rule.
            if ( displayMode.equalsIgnoreCase("A")) {
                ownerLayout.setVisibility(View.GONE);
                useLayout.setVisibility(View.VISIBLE);
            } else {
                ownerLayout.setVisibility(View.VISIBLE);
                useLayout.setVisibility(View.GONE);
            }

            // The change button row is centred under the other rows. Its bottom padding is set
            // from displayMode and stampEnabled.
            changeLayout = new FrameLayout(getActivity());
            filename = "point/point_btn_before-change.png";
            String alertImageUrl =
                    AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + filename;

            bmp = ResourceUtil.loadBitmapWithOptions( alertImageUrl , testoptions);
            if (activity.getScaleFactor() != 1) {
                bmp = BitmapScaler.scaleBitmap(bmp,  (bmp.getWidth() * activity.getScaleFactor()),  (bmp.getHeight() * activity.getScaleFactor()) );
            }

            changeView = new ImageView(getActivity());
            changeView.setImageBitmap(bmp);

            bmpLayoutParams =
                    new FrameLayout.LayoutParams(bmp.getWidth(), bmp.getHeight());
            bmpLayoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;

            if ( displayMode.equalsIgnoreCase("A")) {
                // When stamps are disabled in mode "A", no stamp row follows. A 20% bottom padding
                // (216 at 1080) then gives the same space below that the stamp buttons' bottom
                // margin would add.
                if (activity.firstLaunchCache.stampEnabled == false) {
                    changeLayout.setPadding(0, 0, 0, (int)(activity.getTouchX() * 0.20));
                }
            } else {
                changeLayout.setPadding(0, 0, 0,0 );
            }

            changeView.setLayoutParams(bmpLayoutParams);

            changeLayout.addView(changeView);
            contentLayout.addView(changeLayout);

            changeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.navigate(fragmentTag, "move_settingtrans", null);
                }
            });

            // stampLayout is created only here. Every later visibility change checks stampEnabled
            // first, so it never touches a row that was never created.
            if (activity.firstLaunchCache.stampEnabled == true) {
                stampLayout = new FrameLayout(getActivity());

                filename = "point/point_btn_stamp.png";
                String stampUrl =
                        AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + filename;
                bmp = ResourceUtil.loadBitmapWithOptions( stampUrl , testoptions);
                if (activity.getScaleFactor() != 1) {
                    bmp = BitmapScaler.scaleBitmap(bmp, (bmp.getWidth() * activity.getScaleFactor()), (bmp.getHeight() * activity.getScaleFactor()));
                }

                buttonView = new ImageView(getActivity());
                buttonView.setImageBitmap(bmp);

                bmpLayoutParams =
                        new FrameLayout.LayoutParams(bmp.getWidth(), bmp.getHeight());
                bmpLayoutParams.gravity = Gravity.START | Gravity.TOP;

                bmpLayoutParams.topMargin = (int)(activity.getTouchX() * 0.04);
                bmpLayoutParams.leftMargin = (int)(activity.getTouchX() * 0.045);
                // A 20% bottom margin leaves room below this row, which sits last in content order
                // when lsc is hidden.
                bmpLayoutParams.bottomMargin = (int)(activity.getTouchX() * 0.2);
                buttonView.setLayoutParams(bmpLayoutParams);

                stampLayout.addView(buttonView);

                buttonView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity.navigate(fragmentTag, "move_stamp_cart_plus", null);
                    }
                });
                // クーポン
                filename = "point/point_btn_coupon.png";
                String couponUrl =
                        AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + filename;
                bmp = ResourceUtil.loadBitmapWithOptions( couponUrl , testoptions);
                if (activity.getScaleFactor() != 1) {
                    bmp = BitmapScaler.scaleBitmap(bmp, (bmp.getWidth() * activity.getScaleFactor()), (bmp.getHeight() * activity.getScaleFactor()));
                }

                buttonView = new ImageView(getActivity());
                buttonView.setImageBitmap(bmp);

                bmpLayoutParams =
                        new FrameLayout.LayoutParams(bmp.getWidth(), bmp.getHeight());
                bmpLayoutParams.gravity = Gravity.END | Gravity.TOP;

                bmpLayoutParams.topMargin = (int)(activity.getTouchX() * 0.04);
                bmpLayoutParams.rightMargin = (int)(activity.getTouchX() * 0.045);
                bmpLayoutParams.bottomMargin = (int)(activity.getTouchX() * 0.2);
                buttonView.setLayoutParams(bmpLayoutParams);

                stampLayout.addView(buttonView);
                contentLayout.addView(stampLayout);

                buttonView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity.navigate(fragmentTag, "move_coupon_cart_plus", null);
                    }
                });
            }

            // The lsc row holds the lsc button at start and the maintenance button at end. It is
            // added after the stamp row and shown only outside mode "A".
            lscLayout = new FrameLayout(getActivity());

            filename = "point/point_btn_lsc.png";
            String lscUrl =
                    AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + filename;
            bmp = ResourceUtil.loadBitmapWithOptions( lscUrl , testoptions);
            if (activity.getScaleFactor() != 1) {
                bmp = BitmapScaler.scaleBitmap(bmp, (bmp.getWidth() * activity.getScaleFactor()), (bmp.getHeight() * activity.getScaleFactor()));
            }
            buttonView = new ImageView(getActivity());
            buttonView.setImageBitmap(bmp);

            bmpLayoutParams =
                    new FrameLayout.LayoutParams(bmp.getWidth(), bmp.getHeight());
            bmpLayoutParams.gravity = Gravity.START | Gravity.TOP;

            bmpLayoutParams.topMargin = (int)(activity.getTouchX() * 0.04);
            bmpLayoutParams.leftMargin = (int)(activity.getTouchX() * 0.045);
            bmpLayoutParams.bottomMargin = (int)(activity.getTouchX() * 0.2);
            buttonView.setLayoutParams(bmpLayoutParams);

            lscLayout.addView(buttonView);

            buttonView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle args = new Bundle();

                    // The lsc page URL is read from the cache when the button is tapped.
                    args.putString("MOVE_URL", activity.firstLaunchCache.lscPageUrl);
                    args.putString("ACCESS", "1");

                    callback.navigate(fragmentTag, "move_web", args);
                }
            });

            filename = "point/point_btn_after-mainte.png";
            String mainteUrl =
                    AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + filename;
            bmp = ResourceUtil.loadBitmapWithOptions( mainteUrl , testoptions);
            if (activity.getScaleFactor() != 1) {
                bmp = BitmapScaler.scaleBitmap(bmp, (bmp.getWidth() * activity.getScaleFactor()), (bmp.getHeight() * activity.getScaleFactor()));
            }
            buttonView = new ImageView(getActivity());
            buttonView.setImageBitmap(bmp);

            bmpLayoutParams =
                    new FrameLayout.LayoutParams(bmp.getWidth(), bmp.getHeight());
            bmpLayoutParams.gravity = Gravity.END | Gravity.TOP;

            bmpLayoutParams.topMargin = (int)(activity.getTouchX() * 0.04);
            bmpLayoutParams.rightMargin = (int)(activity.getTouchX() * 0.045);
            bmpLayoutParams.bottomMargin = (int)(activity.getTouchX() * 0.2);
            buttonView.setLayoutParams(bmpLayoutParams);

            lscLayout.addView(buttonView);
            contentLayout.addView(lscLayout);

            buttonView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle args = new Bundle();

                    // The maintenance page URL is also read at tap time.
                    args.putString("MOVE_URL", activity.firstLaunchCache.maintenancePageUrl);
                    args.putString("ACCESS", "1");

                    callback.navigate(fragmentTag, "move_web", args);
                }
            });

            // Mode "A" hides the lsc row and shows the stamp row if one exists. Other modes do the
            // opposite. So at most one of these two rows is visible.
            if( displayMode.equalsIgnoreCase("A")) {
                lscLayout.setVisibility(View.GONE);
                if (activity.firstLaunchCache.stampEnabled == true) {
                    stampLayout.setVisibility(View.VISIBLE);
                }
            } else {
                lscLayout.setVisibility(View.VISIBLE);
                if (activity.firstLaunchCache.stampEnabled == true) {
                    stampLayout.setVisibility(View.GONE);
                }
            }
        } else if (activity.sessionHolder.getSessionType().equals("2")) {
            // Session type "2" may add a centred info button. Its URL comes from the second-launch
            // cache at tap time, and a tap does nothing when that URL is empty.
            if (RootActivityImpl.secondLaunchCache.infoButtonEnabled == true) {
                ViewGroup memberFrame = new FrameLayout(getActivity());
                String filename = "point/members-card_info_btn.png";
                String infoUrl =
                        AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + filename;
                Bitmap bmp = ResourceUtil.loadBitmapWithOptions( infoUrl , testoptions);
                if (activity.getScaleFactor() != 1) {
                    bmp = BitmapScaler.scaleBitmap(bmp,  (bmp.getWidth() * activity.getScaleFactor()),  (bmp.getHeight() * activity.getScaleFactor()) );
                }

                ImageView infoView = new ImageView(getActivity());
                infoView.setImageBitmap(bmp);

                FrameLayout.LayoutParams bmpLayoutParams =
                        new FrameLayout.LayoutParams(bmp.getWidth(), bmp.getHeight());
                bmpLayoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;

                bmpLayoutParams.topMargin = (int)(activity.getTouchX() * 0.04);
                infoView.setLayoutParams(bmpLayoutParams);

                memberFrame.addView(infoView);
                contentLayout.addView(memberFrame);

                infoView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        String isMove = RootActivityImpl.secondLaunchCache.getInfoUrl();
                        if (!android.text.TextUtils.isEmpty(isMove) ){
                            Bundle args = new Bundle();

                            args.putString("MOVE_URL", isMove);
                            args.putString("ACCESS", "1");

                            callback.navigate(fragmentTag, "move_web", args);

                        }

                    }
                });

            }

            // Three one-line texts from the sync manager are stacked vertically and truncated with
            // an ellipsis at the end. Each uses a text size of 14 times the scale factor.
            if (activity.firstLaunchCache.isMemberInfoEnabled()) {

                infoLayout = new LinearLayout(getActivity());
                infoLayout.setOrientation(LinearLayout.VERTICAL );

                FrameLayout.LayoutParams topLayoutParams =
                        new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                topLayoutParams.gravity = Gravity.LEFT;
                // Side margins are 6% and the top margin is 4% of getTouchX. At 1080 these are 64
                // and 43.
                topLayoutParams.leftMargin = (int)(activity.getTouchX() * 0.06);
                topLayoutParams.rightMargin = (int)(activity.getTouchX() * 0.06);
                topLayoutParams.topMargin = (int)(activity.getTouchX() * 0.04);

                infoLayout.setLayoutParams(topLayoutParams);

                firstLineText = new TextView(getActivity());
                firstLineText.setGravity(Gravity.LEFT);
                firstLineText.setText(activity.syncManager.getInfoLine1());

                firstLineText.setMaxLines(Integer.valueOf(1));   // 1行まで表示
                firstLineText.setEllipsize(TextUtils.TruncateAt.END);
                int point_base = (int) (14f * activity.getScaleFactor());
                firstLineText.setTextSize(point_base);

                firstLineText.setTypeface(Typeface.SANS_SERIF);

                firstLineText.setTextColor(Color.rgb(0, 0, 0));
                infoLayout.addView(firstLineText);

                secondLineText = new TextView(getActivity());
                secondLineText.setGravity(Gravity.LEFT);
                secondLineText.setText(activity.syncManager.getInfoLine2());

                secondLineText.setMaxLines(Integer.valueOf(1));   // 1行まで表示
                secondLineText.setEllipsize(TextUtils.TruncateAt.END);
                point_base = (int) (14f * activity.getScaleFactor());
                secondLineText.setTextSize(point_base);

                secondLineText.setTypeface(Typeface.SANS_SERIF);

                secondLineText.setTextColor(Color.rgb(0, 0, 0));

                FrameLayout.LayoutParams line2LayoutParams =
                        new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                line2LayoutParams.gravity = Gravity.LEFT;
                // The second and third lines are separated by a 1% top margin, which is 10 at
                // 1080.
                line2LayoutParams.topMargin = (int)(activity.getTouchX() * 0.01);
                secondLineText.setLayoutParams(line2LayoutParams);
                infoLayout.addView(secondLineText);

                thirdLineText = new TextView(getActivity());
                thirdLineText.setGravity(Gravity.LEFT);
                thirdLineText.setText(activity.syncManager.getInfoLine3());

                thirdLineText.setMaxLines(Integer.valueOf(1));   // 1行まで表示
                thirdLineText.setEllipsize(TextUtils.TruncateAt.END);
                point_base = (int) (14f * activity.getScaleFactor());
                thirdLineText.setTextSize(point_base);

                thirdLineText.setTypeface(Typeface.SANS_SERIF);

                thirdLineText.setTextColor(Color.rgb(0, 0, 0));
                FrameLayout.LayoutParams line3LayoutParams =
                        new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                line3LayoutParams.gravity = Gravity.LEFT;
                line3LayoutParams.topMargin = (int)(activity.getTouchX() * 0.01);
                thirdLineText.setLayoutParams(line3LayoutParams);
                infoLayout.addView(thirdLineText);

                contentLayout.addView(infoLayout);
            }

        }

        // The spinner starts off. A pull waits 2000 ms and then sends one request only if none is
        // pending. Type "3" asks for an account update, and other types ask for account info.
        // refreshing stays true until refreshCardViews clears it.
        refreshLayout.setRefreshing(false);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!refreshing) {
                            refreshing = true;
                            if (activity.sessionHolder.getSessionType().equals("3")) {
                                activity.requestAccountUpdate();
                            } else {
                                activity.requestAccountInfo();
                            }
                        }
                    }
                }, 2000);
            }
        });

    }

    /**
     * バーコードのビットマップを生成する。生成できない場合は null を返す。
     */
    private static Bitmap createBarcodeBitmap(CharSequence contents, BarcodeFormat format,
                                              int desiredWidth, int desiredHeight) throws WriterException {
        // Null contents return null before the writer is reached.
        if (contents == null) {
            return null;
        }
        String contentsToEncode = contents.toString();

        // A character-set hint is passed only for contents with characters above Latin-1.
        // Otherwise the hints stay null and ZXing uses its defaults.
        String encoding = needsUtf8Encoding(contents);
        EnumMap<EncodeHintType,String> hints = null;
        if (encoding != null) {
            hints = new EnumMap<EncodeHintType,String>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, encoding);
        }

        MultiFormatWriter writer = new MultiFormatWriter();
        BitMatrix result = null;
        try {
            // An IllegalArgumentException from the writer becomes a null result. A WriterException
            // propagates to the caller.
            result = writer.encode(contentsToEncode, format, desiredWidth, desiredHeight, hints);
        } catch (IllegalArgumentException iae) {
            return null;
        }
        // Each matrix cell becomes one opaque pixel in row-major order at index y*width+x. Set
        // cells are black and the rest white. For example, cell (3,2) in a 1450-wide matrix goes
        // to index 2903.
        int width = result.getWidth();
        int height = result.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                pixels[offset + x] = result.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    /**
     * バーコードに Latin-1 外の文字が含まれるかチェック
     *
     *
     * @param contents The contents to check.
     * @return {@code "UTF-8"} if a character outside Latin-1 is present, or null if no encoding is needed.
     */
    private static String needsUtf8Encoding(CharSequence contents) {

        // The scan stops at the first character above 0xFF. 'é' (0xE9) does not trigger UTF-8, but
        // a CJK character does.
        for (int i = 0; i < contents.length(); i++) {
            char c = contents.charAt(i);
            if (c > 0xFF) {
                return "UTF-8";
            }
        }
        return null;
    }

    /**
     *   Codabar 用に、先頭と末尾が A〜D でない場合は A を追加する
     *
     * @param code - the original string.
     * @return 先頭・末尾に A を補ったコード.
     */
    private String padCodabarCode(String code) {
        // The end is checked before the start, so both sides can gain an "A". For example, "12345"
        // becomes "A12345A", "A123" becomes "A123A" and "123B" becomes "A123B". Only uppercase A–D
        // count. The code must not be empty, because substring(length-1) needs at least one
        // character.
        String tmpCode = code;
        String subCode = tmpCode.substring(tmpCode.length() - 1);
        if (!subCode.matches("^[A-D]$")) {
            tmpCode += "A";
        }
        subCode = tmpCode.substring(0, 1);
        if (!subCode.matches("^[A-D]$")) {
            tmpCode = "A" + tmpCode;
        }
        return tmpCode;
    }

    /**
     * Runs before onCreateView. It caches the activity, shows the progress indicator (run() hides
     * it once the layout is built) and reads barcodeType, which buildLayout needs.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The tag identifies this fragment in the navigate calls made from its button listeners.
        fragmentTag = "PointFragment";

        activity = (RootActivityImpl) getActivity();
        resources = getActivity().getResources();

        activity.showProgress(true);

        barcodeType = activity.firstLaunchCache.getBarcodeType();

        helper    = new MaintenanceDateDialog(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // An existing root is detached from its old parent and returned as it is, so the views
        // built earlier are kept. Without the removal, attaching it to the new container would
        // fail because a view can have only one parent.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null)
                parent.removeView(rootView);
            return rootView;
        }

        // The layout is built whenever there is no rootView, including after a state restore.
        if (rootView == null) {

            // The layout is inflated without a parent and given its background colour. Building
            // the content is deferred to the thread below.
            rootView = (RelativeLayout) getActivity().getLayoutInflater().inflate(
                    R.layout.fragment_details_cart_plus, null);
            rootView.setBackgroundColor(Color.parseColor("#f2f0eb"));

            // The thread only sleeps and then posts to the main looper. All view work still
            // happens on the main thread.
            Thread thread = new Thread(this);
            thread.start();

        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        // Clearing the children and dropping rootView makes the next onCreateView inflate and
        // build from scratch.
        if(rootView != null) {
            rootView.removeAllViews();
            rootView = null;
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // rootView survives onDestroyView, so a recreated view reuses it. Only the member number
        // is reset.
        memberNumber = "";
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resets the activity's busy flag and sets its retry count to 2. It then sets up the
        // navigation bar: a non-negative leftNavigation or rightNavigation puts that icon and
        // click handler in slot 0 or 1. Otherwise the left button gets 0 and the right button gets
        // 2.
        if(activity != null){
            activity.resetBusyFlag();
            activity.callRetryCount = 2;
            if (activity.mainFragment != null) {
                if( leftNavigation >= 0 ) {
                    activity.mainFragment.updateNavIcon( leftNavigation , 0 );
                    activity.mainFragment.setNavClickListener(leftNavigation , 0);
                } else {
                    activity.mainFragment.updateLeftButton(0);
                    activity.mainFragment.setLeftClickListener(0);
                }

                if( rightNavigation >= 0 ) {
                    activity.mainFragment.updateNavIcon( rightNavigation , 1 );
                    activity.mainFragment.setNavClickListener( rightNavigation  , 1);
                } else {
                    activity.mainFragment.updateRightButton(2);
                    activity.mainFragment.setRightClickListener(2);
                }
            }
            // When the second main fragment exists, it is refreshed and marked visible.
            if (activity.mainFragment2 != null) {
                (activity.mainFragment2).refresh();
                activity.setFragmentVisible(true);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onImageLoaded(Bitmap bitmap, String url) {

    }

    @Override
    public void run() {
        try {
            // A 400 ms pause before the build is posted. An exception during the sleep, including
            // an interrupt, is swallowed and nothing is posted.
            Thread.sleep(400);
            // メインスレッドで画面を構築する
            Handler mHandler = new Handler(Looper.getMainLooper());

            mHandler.post(new Runnable() {

                public void run() {
                    // With status "200" and no pending refresh, the layout is built if the root
                    // still exists and the progress indicator is hidden. Any other status hands
                    // off to runInBackground(true) when mainFragment is present.
                    if(activity.syncManager.statusCode.equals("200")) {
                        if (!refreshing) {
                            if (rootView != null) buildLayout();
                            activity.showProgress(false);
                        }
                    } else {
                        if ( activity != null ){
                            if ( activity.mainFragment != null ){
                                activity.runInBackground(true);
                            }
                        }
                    }
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Requires that buildLayout has already run. For session type "3" it dereferences
     * changeLayout, ownerLayout, useLayout and lscLayout, and it always uses refreshLayout. It
     * recomputes the card path, reloads the image and rewrites the point and name texts, then
     * reapplies the same padding and visibility rules as buildLayout.
     */
    public void refreshCardViews() {

        memberNumber = activity.syncManager.getCardNumber();
        if (memberNumber == null || memberNumber.equals("")) {
            memberNumber = "1";
        }

        if (activity.sessionHolder.getSessionType().equals("3")) {
            setJapanCardPath(memberNumber);
        } else if (activity.sessionHolder.getSessionType().equals("2")) {
            setMembersCardPath(memberNumber);
        }

        //背景更新
        Bitmap TestBitmap;
        BitmapFactory.Options  testoptions = new BitmapFactory.Options();
        testoptions.inScaled = false;

        TestBitmap = ResourceUtil.loadBitmapWithOptions( cardImagePath , testoptions);

        // Unlike buildLayout, there is no fallback image here. A failed load passes null to
        // setImageBitmap, which clears the card.
        if (TestBitmap != null && activity.getScaleFactor() != 1) {
            TestBitmap = BitmapScaler.scaleBitmap(TestBitmap,  (TestBitmap.getWidth() * activity.getScaleFactor()),  (TestBitmap.getHeight() * activity.getScaleFactor()) );
        }

        if(cardView != null)
            cardView.setImageBitmap(TestBitmap);

        if (activity.sessionHolder.getSessionType().equals("3")) {

            if(pointText != null){
                //ポイント数値更新
                if (activity.syncManager.getPoint().length() > 8){
                    pointText.setText("");
                }else {
                    String format = String.format(Locale.US, "%,d", Integer.valueOf(activity.syncManager.getPoint()));
                    pointText.setText(format);        // 文字の設定
                }
            }

            //ポイント文字色
            if (pointText != null) {
                pointText.setTextColor(Color.rgb(255, 255, 255));
            }

            //　名前
            if(nameText != null)
                nameText.setText(activity.syncManager.getName());

            //名前文字色
            if (nameText != null) {
                nameText.setTextColor(Color.rgb(255, 255, 255));
            }

            if (activity.sessionHolder.getSessionType().equals("3")) {
                if ( displayMode.equalsIgnoreCase("A")) {
                    if (activity.firstLaunchCache.stampEnabled == false) {
                        changeLayout.setPadding(0, 0, 0, (int) (activity.getTouchX() * 0.20));
                    }
                } else {
                    changeLayout.setPadding(0, 0, 0, 0);
                }
            }

            // These visibility rules mirror buildLayout, so a refresh keeps the same rows shown.
            if ( displayMode.equalsIgnoreCase("A")) {
                ownerLayout.setVisibility(View.GONE);
                useLayout.setVisibility(View.VISIBLE);
            } else {
                ownerLayout.setVisibility(View.VISIBLE);
                useLayout.setVisibility(View.GONE);
            }

            if( displayMode.equalsIgnoreCase("A")) {
                lscLayout.setVisibility(View.GONE);
                if (activity.firstLaunchCache.stampEnabled == true) {
                    stampLayout.setVisibility(View.VISIBLE);
                }
            } else {
                lscLayout.setVisibility(View.VISIBLE);
                if (activity.firstLaunchCache.stampEnabled == true) {
                    stampLayout.setVisibility(View.GONE);
                }
            }
        }

        // Ends the refresh cycle. The spinner stops and clearing refreshing lets the next pull
        // send a request and lets run() build again.
        refreshLayout.setRefreshing(false);
        refreshing = false;

    }

}
