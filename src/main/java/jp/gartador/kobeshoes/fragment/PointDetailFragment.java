/*
 * Shows a member's point card. On the first onCreateView it inflates the layout and starts the
 * fragment itself as a worker thread. That worker waits, then on the main thread either builds the
 * card or shows an error dialog, depending on activity.stockStore.statusCode. The card is built in
 * code inside a FrameLayout, stacked top to bottom: a background bitmap chosen by rank, the point
 * count, the date, an optional rank label, a separator, a ZXing barcode from the barcode prefix
 * and member number, a second separator, and two image buttons that open web pages. Every top
 * margin is derived from the background bitmap height and fixed fractions of activity.getTouchX(),
 * so each piece's position depends on the pieces above it. A swipe-to-refresh requests
 * "GET_POINT", polls until statusCode is non-null, and reruns the same worker to rebuild.
 */
package jp.gartador.kobeshoes.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.File;
import java.util.EnumMap;
import java.util.Map;

import app.storage.AppPreferences;
import app.storage.ResourceUtil;

import jp.gartador.kobeshoes.R;
import jp.gartador.kobeshoes.RootActivityImpl;
import jp.gartador.kobeshoes.common.fragment.AbstractCommonFragment;
import jp.gartador.kobeshoes.common.method.BitmapScaler;
import jp.gartador.kobeshoes.network.accessor.ImageAccessor;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;

import com.google.zxing.common.BitMatrix;

/**
 * Implements Runnable so the fragment instance is the worker that both onCreateView and the
 * refresh listener start; the ImageCallback method has an empty body.
 */
public class PointDetailFragment extends AbstractCommonFragment implements Runnable, ImageAccessor.ImageCallback{
    RootActivityImpl activity;
    RelativeLayout contentView;
    Resources resources;

    FrameLayout cardLayout;
    ImageView cardImage;

    FrameLayout contentLayout;
    ImageView actionButton;
    //バーコード情報
    String memberNumber;
    /**
     * Each date part is held with its localized year, month or day suffix appended, and dateText
     * is their concatenation; they are only assigned when all three parts exist.
     */
    String year;
    String month;
    String day;
    String dateText;
    /**
     * Starts empty and is never reset, so a rank string matching none of the four known values
     * keeps whatever label the last build set.
     */
    String rankLabel = "";

    /**
     * Read once in onCreate; showPointCard maps "0" to "3" to a barcode format and treats anything
     * else as Code 128.
     */
    String barcodeType;
    /**
     * Replaced with a new popup instance on every tap of the barcode band.
     */
    PopupBarcodeFragment pointSystemDialog;
    ScrollView scrollView;
    SwipeRefreshLayout refreshLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //現在のフラグメント名を設定
        fragmentTag ="PointDetailFragment";
        // The cast requires the host activity to be a RootActivityImpl, otherwise it throws
        // ClassCastException; the progress shown here is hidden again in the main-thread part of
        // run().
        activity = (RootActivityImpl)getActivity();
        resources = getActivity().getResources();
        //通信中インジケーター
        activity.showProgress(true);
        barcodeType = activity.firstLaunchCache.getBarcodeType();
    }

    @Override
    public void onDestroy()
    {
        // Clearing contentView also tells a worker that finishes later to only hide the progress
        // and not build the card.
        if (contentView != null)
        {
            contentView.removeAllViews();
            contentView = null;
        }
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        //既にビューがある場合は親から外して再利用
        if(contentView != null){
            // A reused view still attached to its old container must be detached first, because
            // Android throws IllegalStateException when a view with a parent is added again.
            ViewGroup parent = (ViewGroup)contentView.getParent();
            if(parent != null)
                parent.removeView(contentView);
        }else{
            //初期処理ブロック
            if(contentView == null) {
                contentView = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_point_detail, null);
                // The worker is started only when the view is first inflated, so returning to a
                // cached view does not reload the card.
                contentView.setBackgroundColor(Color.parseColor("#f2f0eb"));
                //通信スレッド
                new Thread(this).start();
            }
        }

        return contentView;
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Navigation buttons are re-applied on each resume; a negative leftNavigation or
        // rightNavigation falls back to the default left button 0 or right button 2.
        if(activity !=null) {
            activity.resetBusyFlag();
            activity.callRetryCount = 2;
            if (activity.mainFragment != null) {
                // 左ボタン (index 0)
                if (leftNavigation >= 0) {
                    activity.mainFragment.updateNavIcon(leftNavigation, 0);
                    activity.mainFragment.setNavClickListener(leftNavigation, 0);
                } else {
                    activity.mainFragment.updateLeftButton(0);
                    activity.mainFragment.setLeftClickListener(0);
                }

                // 右ボタン (index 1)
                if (rightNavigation >= 0) {
                    activity.mainFragment.updateNavIcon(rightNavigation, 1);
                    activity.mainFragment.setNavClickListener(rightNavigation, 1);
                } else {
                    activity.mainFragment.updateRightButton(2);
                    activity.mainFragment.setRightClickListener(2);
                }
            }
            if(activity.mainFragment2 != null){
                activity.mainFragment2.refresh();
                activity.setFragmentVisible(true);
            }
        }
    }

    //ポイントカードデータ呼び出し
    private void showPointCard(){
        // Used only for the bottom margin of the two action buttons, 150 times this product.
        float scale = activity.getShakeLevel() * activity.getScaleFactor();

        //パーツデータ読み込み
        refreshLayout = contentView.findViewById(R.id.refresh_point);
        // The lookups are nested: refresh_point contains scrollView1, which contains the
        // point_frame FrameLayout that receives every piece built below.
        scrollView = refreshLayout.findViewById(R.id.scrollView1);
        contentLayout = scrollView.findViewById(R.id.point_frame);
        // A refresh builds the card again, so the one built before is taken out first.
        contentLayout.removeAllViews();
        //カードレイアウト
        cardLayout = new FrameLayout(getActivity());
        //　背景
        File backFIle;
        // A null rank selects the plain background; any non-null rank, even an unrecognized one,
        // selects the rank-up background.
        if(activity.stockStore.getRank()==null)
            backFIle = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "point/point_card_bg.png");
        else
            backFIle = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "point/point_card_rankup.png");
        Bitmap back = ResourceUtil.loadBitmap(backFIle.getAbsolutePath());
        // Bitmaps are scaled only when the factor differs from 1; for example a 600x380 image with
        // factor 1.5 becomes 900x570.
        if (activity.getScaleFactor() != 1f)
        {
            back = BitmapScaler.scaleBitmap((Bitmap) back,  (back.getWidth()* activity.getScaleFactor()), (back.getHeight()* activity.getScaleFactor()));
        }
        cardImage = new ImageView(getActivity());
        cardImage.setImageBitmap(back);
        // The card image takes the bitmap's exact size, and back.getHeight() is reused below as
        // the top offset for everything under the card.
        FrameLayout.LayoutParams cardParams = new FrameLayout.LayoutParams(back.getWidth(),back.getHeight());
        cardImage.setLayoutParams(cardParams);
        cardLayout.addView(cardImage);

        //ポイント
        TextView pointView = new TextView(getActivity());
        pointView.setText(activity.stockStore.getPoint());
        // setTextSize with one argument is in scaled pixels (sp), so this is 80 sp times the scale
        // factor.
        pointView.setTextSize(80 * activity.getScaleFactor());//80
        pointView.setTextColor(Color.parseColor("#000000"));
        pointView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/OSP-DIN.ttf"));
        FrameLayout.LayoutParams pointParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,  FrameLayout.LayoutParams.WRAP_CONTENT);
        pointParams.gravity = Gravity.CENTER_HORIZONTAL;
        // With getTouchX() of 1080 the point text starts 259 pixels from the top of the card (1080
        // × 0.24 = 259.2, truncated).
        pointParams.topMargin = (int)(activity.getTouchX() *0.24);
        pointView.setLayoutParams(pointParams);
        cardLayout.addView(pointView);

        //日付
        TextView datePoint = new TextView(getActivity());
        // If any date part is null, the date view is still added but left empty.
        if(activity.stockStore.getYear() != null && activity.stockStore.getMonth() != null && activity.stockStore.getDay() != null){
            year=  activity.stockStore.getYear()+ resources.getString(R.string.date_year);
            month= activity.stockStore.getMonth()+ resources.getString(R.string.date_month);
            day= activity.stockStore.getDay()+ resources.getString(R.string.date_day);
            dateText = year + month + day;
            datePoint.setText(dateText);
        }
        datePoint.setTypeface(Typeface.SANS_SERIF);
        datePoint.setTextSize(10 * activity.getScaleFactor());//10
        datePoint.setTextColor(Color.parseColor("#FFFFFF"));
        FrameLayout.LayoutParams datePointParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,  FrameLayout.LayoutParams.WRAP_CONTENT);
        datePointParams.gravity = Gravity.RIGHT;//RIGHT
        // With getTouchX() of 1080 the date sits 216 pixels from the right edge and 613 from the
        // top.
        datePointParams.rightMargin = (int)(activity.getTouchX() *0.2);
        datePointParams.topMargin = (int)(activity.getTouchX() *0.568);
        datePoint.setLayoutParams(datePointParams);
        cardLayout.addView(datePoint);
        //ランク（レギュラー、シルバー、ゴールド、プレミアム）
        if(activity.stockStore.getRank() !=null) {
            // Matching is exact and case-sensitive, so "Gold" fits none of the branches.
            if(activity.stockStore.getRank().equals("regular"))
                rankLabel = resources.getString(R.string.regular_rankup);
            else if(activity.stockStore.getRank().equals("silver"))
                rankLabel = resources.getString(R.string.silver_rankup);
            else if(activity.stockStore.getRank().equals("gold"))
                rankLabel = resources.getString(R.string.gold_rankup);
            else if(activity.stockStore.getRank().equals("premium"))
                rankLabel = resources.getString(R.string.premium_rankup);

            TextView rankLabelView = new TextView(getActivity());
            rankLabelView.setText(rankLabel);
            rankLabelView.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
            rankLabelView.setTextSize(14 * activity.getScaleFactor());//14
            rankLabelView.setTextColor(Color.rgb(255, 255, 255));
            FrameLayout.LayoutParams rankLabelParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,  FrameLayout.LayoutParams.WRAP_CONTENT);
            rankLabelParams.gravity = Gravity.RIGHT;//RIGHT
            rankLabelParams.rightMargin =(int)(activity.getTouchX() *0.225);
            rankLabelParams.topMargin = (int)(activity.getTouchX() *0.638);
            rankLabelView.setLayoutParams(rankLabelParams);
            cardLayout.addView(rankLabelView);
        }

        contentLayout.addView(cardLayout);
        // 会員証とバーコードの間の線
        FrameLayout cardLine = new FrameLayout(getActivity());
        // A 1-pixel line as wide as getTouchX(), placed directly under the card by using the
        // background height as its top margin.
        FrameLayout.LayoutParams cardLineParams = new FrameLayout.LayoutParams((int) activity.getTouchX(), 1);
        cardLine.setBackgroundColor(Color.parseColor("#c8c7cc"));
        cardLineParams.topMargin = back.getHeight();
        cardLine.setLayoutParams(cardLineParams);
        contentLayout.addView(cardLine);
        //line
        FrameLayout barcodeLayout = new FrameLayout(getActivity());
        // The barcode band is a quarter of getTouchX() tall and starts 1 pixel below the card,
        // leaving room for the line above it.
        FrameLayout.LayoutParams barcodeLayoutParams = new FrameLayout.LayoutParams((int)activity.getTouchX(), (int)(activity.getTouchX() *0.25));
        barcodeLayoutParams.topMargin = back.getHeight() + 1;
        barcodeLayout.setLayoutParams(barcodeLayoutParams);
        barcodeLayout.setBackgroundColor(Color.WHITE);

        //メンバーナンバーバーコード（6桁の場合は先頭に0を付ける）
        memberNumber = activity.primaryTracker.getMemberNumber();
        // Six-digit member numbers get a leading zero, so "123456" becomes "0123456"; numbers of
        // any other length are used unchanged.
        if(memberNumber.length()==6)
            memberNumber = "0" + activity.primaryTracker.getMemberNumber();
        // Spaces are stripped from the prefix before it is joined with the member number; for
        // example "12 34" plus "0123456" gives "12340123456".
        String posBarcodeText =  activity.sessionHolder.getBarcodePrefix().replaceAll(" ", "") + memberNumber;

        String codeValue = posBarcodeText;
        BarcodeFormat actualFormat;

        ImageView barcode1 = new ImageView(getActivity());
        Bitmap barcodeBitmap;
        try {
            // The activity's useEan13 flag overrides barcodeType entirely.
            if (activity.useEan13) {
                actualFormat = BarcodeFormat.EAN_13;
            } else {
                switch (barcodeType) {
                    case "0": actualFormat = BarcodeFormat.CODE_128; break;
                    case "1": actualFormat = BarcodeFormat.EAN_13; break;
                    // Codabar content has to start and end with one of A to D, so the guards are
                    // added only in this branch.
                    case "2":
                        actualFormat = BarcodeFormat.CODABAR;
                        codeValue = addCodabarGuards(codeValue);
                        break;
                    case "3": actualFormat = BarcodeFormat.CODE_39; break;
                    default: actualFormat = BarcodeFormat.CODE_128; break;
                }
            }

            // 生成実行
            int width = 1450; int height = 250;
            barcodeBitmap = encodeBarcode(codeValue, actualFormat, width, height);

            // encodeBarcode returns null when the writer rejects the content, for example an
            // EAN-13 value with the wrong digit count; the same content, including any Codabar
            // guards, is then retried as Code 128. A WriterException skips both attempts and
            // leaves the image empty.
            if (barcodeBitmap != null) {
                barcode1.setImageBitmap(barcodeBitmap);
            } else {
                // 第一候補で失敗したらCode128でリトライ
                barcodeBitmap = encodeBarcode(codeValue, BarcodeFormat.CODE_128, width, height);
                if (barcodeBitmap != null) {
                    barcode1.setImageBitmap(barcodeBitmap);
                }
            }
        } catch (WriterException e) {
        }

        // The barcode image is 15% of getTouchX() tall, centered inside a band that is 25% tall.
        FrameLayout.LayoutParams barcodeParam = new FrameLayout.LayoutParams((int) activity.getTouchX(),((int) (activity.getTouchX() *0.15)));
        barcodeParam.gravity = Gravity.CENTER;
        barcode1.setLayoutParams(barcodeParam);
        barcodeLayout.addView(barcode1);

        //line tap
        barcodeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle args = new Bundle();
                final FragmentTransaction tr = getActivity().getSupportFragmentManager().beginTransaction();
                pointSystemDialog = PopupBarcodeFragment.newInstance();
                args.putString("TYPE", "POINT_SYSTEM");
                pointSystemDialog.setArguments(args);
                pointSystemDialog.show(tr, "Tag");
            }
        });
        contentLayout.addView(barcodeLayout);

        // ポイント履歴のボタンより上の水平線を作成して追加する
        FrameLayout linePrice = new FrameLayout(getActivity());
        FrameLayout.LayoutParams linePriceParams = new FrameLayout.LayoutParams((int) activity.getTouchX(), 1);
        // The second separator sits at the card height plus the 1-pixel line plus the band height.
        linePriceParams.topMargin = (int)(back.getHeight() + 1 + (activity.getTouchX() *0.25));
        linePrice.setBackgroundColor(Color.parseColor("#c8c7cc"));
        linePrice.setLayoutParams(linePriceParams);
        contentLayout.addView(linePrice);

        //action buttons
        ViewGroup actionLayout = new FrameLayout(getActivity());
        // The "about" button is placed at the top right of the action row.
        File aboutFIle = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "point/point_btn_about.png");
        Bitmap abButton = ResourceUtil.loadBitmap(aboutFIle.getAbsolutePath());
        if (activity.getScaleFactor() != 1f)
        {
            abButton = BitmapScaler.scaleBitmap((Bitmap) abButton,  (abButton.getWidth()* activity.getScaleFactor()), (abButton.getHeight()* activity.getScaleFactor()));
        }
        actionButton = new ImageView(getActivity());
        actionButton.setImageBitmap(abButton);
        FrameLayout.LayoutParams actionParams = new FrameLayout.LayoutParams(abButton.getWidth(),abButton.getHeight());
        actionParams.gravity = Gravity.TOP |  Gravity.RIGHT;
        // The 2 accounts for the two 1-pixel separators, and 3% of getTouchX() adds a gap under
        // the second one.
        actionParams.topMargin = (int)(back.getHeight() + 2 + (activity.getTouchX() *0.25) + (activity.getTouchX() *0.03) );
        actionParams.rightMargin = (int) (activity.getTouchX() *0.045);
        // The bottom margin leaves scrollable space below the buttons inside the ScrollView.
        actionParams.bottomMargin = (int)(scale * 150.0f);
        actionButton.setLayoutParams(actionParams);
        actionLayout.addView(actionButton);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle args = new Bundle();

                // Opens the page whose URL is held in activity.currentTag2 through the host's
                // "move_web" navigation.
                args.putString("MOVE_URL", activity.currentTag2);
                args.putString("ACCESS", "1");
                callback.navigate(fragmentTag, "move_web",args);
            }
        });

        FrameLayout.LayoutParams actionParams2;
        File hisFIle = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "point/point_btn_history.png");
        Bitmap hisButton = ResourceUtil.loadBitmap(hisFIle.getAbsolutePath());
        if (activity.getScaleFactor() != 1f)
        {
            hisButton = BitmapScaler.scaleBitmap((Bitmap) hisButton,  (hisButton.getWidth()* activity.getScaleFactor()), (hisButton.getHeight()* activity.getScaleFactor()));
        }
        // The actionButton field is reused, so after this line it refers to the history button,
        // not the about button.
        actionButton = new ImageView(getActivity());
        actionButton.setImageBitmap(hisButton);
        actionParams2 = new FrameLayout.LayoutParams(hisButton.getWidth(),hisButton.getHeight());
        actionParams2.gravity = Gravity.TOP |Gravity.LEFT;
        actionParams2.topMargin = (int)(back.getHeight() + 2 + (activity.getTouchX() *0.25) + (activity.getTouchX() *0.03) );
        actionParams2.leftMargin = (int)(activity.getTouchX() *0.045);
        actionParams2.bottomMargin = (int)(scale * 150.0f);
        actionButton.setLayoutParams(actionParams2);
        actionLayout.addView(actionButton);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle args = new Bundle();

                args.putString("MOVE_URL", activity.historyUrl);
                args.putString("ACCESS", "1");
                callback.navigate(fragmentTag, "move_web", args);
            }
        });

        contentLayout.addView(actionLayout);
        //刷新
        refreshLayout.setRefreshing(false);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The request is sent 2 seconds after the swipe, and the spinner is stopped
                // immediately after sending rather than when data arrives.
                refreshLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        //通信スレッド
                        activity.networkAccessor2.request("GET_POINT", activity,null, null);
                        refreshLayout.setRefreshing(false);
                        final Handler handler = new Handler(Looper.getMainLooper());
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The first check happens 800 ms after the request and then every
                                // 200 ms; once statusCode is non-null, the worker runs again and
                                // shows either a rebuilt card or the error dialog.
                                if(activity.stockStore.statusCode != null) {
                                    handler.removeCallbacks(this);
                                    new Thread(PointDetailFragment.this).start();
                                }
                                else
                                    handler.postDelayed(this, 200);
                            }
                        }, 800);
                    }
                }, 2000);
            }
        });
    }

    /**
     * Turns ZXing's BitMatrix into an ARGB_8888 bitmap with set modules black and the rest white.
     * It returns null for null content or when the writer throws IllegalArgumentException, while
     * WriterException propagates to the caller.
     */
    private  Bitmap encodeBarcode(String description, BarcodeFormat barcodeFormat,int desiredWidth, int desiredHeight) throws WriterException {
        // 基本的なnullチェック
        if (description == null) return null;

        // A character-set hint is passed only for content containing characters above 0xFF;
        // otherwise hintMap stays null.
        String encoding = needsUtf8Charset(description);

        Map<EncodeHintType, Object> hintMap = null;
        if (encoding != null) {
            hintMap = new EnumMap<>(EncodeHintType.class);
            hintMap.put(EncodeHintType.CHARACTER_SET, encoding);
        }

        MultiFormatWriter writer = new MultiFormatWriter();

        BitMatrix result;
        try {
            result = writer.encode(description, barcodeFormat, desiredWidth,
                    desiredHeight, hintMap);
        } catch (IllegalArgumentException iae) {
            return null;
        }

        int width = result.getWidth();
        int height = result.getHeight();
        // Pixels are stored row by row, so the pixel at (x, y) is at index y*width + x, matching
        // the stride given to setPixels.
        int[] pixels = new int[width * height];

        for (int y = 0; y < height; y++) {
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                pixels[offset + x] = result.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height,
                Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }
    /**
     * Returns "UTF-8" as soon as any character exceeds the Latin-1 range 0x00 to 0xFF, and null
     * otherwise, including for empty input.
     */
    private static String needsUtf8Charset(CharSequence contents) {
        int len = contents.length();
        for (int i = 0; i < len; i++) {
            if (contents.charAt(i) > 0xFF)
                return "UTF-8";
        }
        return null;
    }

    /**
     * The end is checked before the start, so "120123456" becomes "A120123456A", "1" becomes
     * "A1A", and "A123B" is left unchanged. An empty string makes substring throw
     * StringIndexOutOfBoundsException.
     */
    private String addCodabarGuards(String content) {
        String endChar = content.substring(content.length() - 1);
        if (!endChar.matches("^[A-D]$")) content += "A";
        String startChar = content.substring(0, 1);
        if (!startChar.matches("^[A-D]$")) content = "A" + content;
        return content;
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void run() {
        try {
            // The pause runs on the worker thread, and all view work is posted to the main looper
            // because views may only be changed on the UI thread.
            Thread.sleep(400);

            final Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // A null contentView means onDestroy has already run, so only the progress
                    // indicator is cleared.
                    if(contentView == null){
                        activity.showProgress(false);
                        return;
                    }

                    AlertDialog dialog;
                    AlertDialog.Builder builder;
                    String title =  resources.getString(R.string.dialog_error_title);
                    String message = "";
                    String button = resources.getString(R.string.dialog_button_close);
                    // statusCode must be non-null at this point, and the refresh path waits for
                    // that before starting this thread. "100" builds the card; the listed error
                    // codes choose a message, and any other code shows the dialog with an empty
                    // message.
                    if(activity.stockStore.statusCode.equals("100")){
                        //カード読み込み成功
                        showPointCard();
                        //通信中インジケーター
                        activity.showProgress(false);

                    }else{
                        //エラーメッセージ
                        if(activity.stockStore.statusCode.equals("111") || activity.stockStore.statusCode.equals("131"))
                            message = "認証エラー";
                        else if(activity.stockStore.statusCode.equals("112"))
                            message = "認証パラメータエラー";
                        else if(activity.stockStore.statusCode.equals("999"))
                            message = "エラー";
                        else if(activity.stockStore.statusCode.equals("1111"))
                            message = "サーバ疎通エラー";

                        // The error branch does not hide the progress indicator; closing the
                        // dialog navigates through "move_point".
                        builder = new AlertDialog.Builder(getContext());
                        dialog = builder
                                .setTitle(title)
                                .setMessage(message)
                                .setPositiveButton(button, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        //ポイント画面へ移動
                                        callback.navigate(fragmentTag, "move_point", null);
                                    }
                                }).show();
                        // Applied after show(), this still takes effect, so back presses and
                        // outside taps cannot dismiss the dialog and only the close button leaves
                        // it.
                        dialog.setCancelable(false);
                    }
                }});
        }catch (Exception e) {

        }
    }

    /**
     * Image load callbacks are accepted but not used here.
     */
    @Override
    public void onImageLoaded(Bitmap bitmap, String imagePath) {
        //イメージキャッシュ反映なし
    }
}
