/*
 * Builds the member point-card screen: a card image chosen by the member's rank with the point
 * total drawn on it, a barcode of the stored member ID, two image buttons and a note text.
 * onCreate caches the activity, resources and barcode type, and shows the progress indicator.
 * onCreateView inflates the root layout and starts this object as a background thread. run waits
 * 400 ms and then posts addPointCardViews to the main thread, so every view is added there after
 * the root has been returned. onDestroy clears and nulls rootLayout, which makes a still-pending
 * post skip the build.
 */
package app.fenledex.login;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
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

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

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
import jp.gartador.kobeshoes.common.method.BitmapScaler;
import jp.gartador.kobeshoes.fragment.PopupBarcodeFragment;

import app.storage.AppPreferences;
import app.storage.ResourceUtil;

/**
 * A simple {@link Fragment} subclass.
 */
public class PointCardFragment extends AbstractCommonFragment implements Runnable {

    /**
     * Host activity, cached in onCreate; it supplies the getTouchX() sizes, the scale factor, the
     * app id and navigation used while building views.
     */
    RootActivityImpl activity;
    Resources resources;

    /**
     * Inflated root view. It is kept across view recreation and returned again by onCreateView
     * when saved state exists, and it is null after onDestroy.
     */
    RelativeLayout rootLayout;

    /**
     * Barcode type code read in onCreate. addPointCardViews maps "0" to "3" onto a barcode format,
     * and any other value keeps CODE_128.
     */
    String cardType;

    /**
     * Most recently shown enlarged-barcode popup, replaced on each tap of the barcode area.
     */
    PopupBarcodeFragment idDialog;

    // Encodes the contents as a black and white barcode bitmap
    private Bitmap createBarcode(String contents, BarcodeFormat displayCode, int width, int height) throws WriterException {
        // Opaque ARGB colours for set and unset matrix cells.
        int WHITE = 0xFFFFFFFF;
        int BLACK = 0xFF000000;

        Bitmap myBitmap;
        int [] pixels ;

        // A null ID yields no bitmap, which the caller treats like an encoding failure and retries
        // with CODE_128.
        if (contents == null) return null;

        Map<EncodeHintType, Object> hints = null;
        // Hints stay null for text within Latin-1, so the writer uses its default character set;
        // only wider text adds a CHARACTER_SET hint.
        String encoding = containsWideChars(contents);

        if (encoding != null) {
            hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, encoding);
        }

        BitMatrix result;

        // The writer throws IllegalArgumentException for contents the format rejects, for example
        // letters in an EAN-13 request. That case becomes a null return, while a WriterException
        // still propagates to the caller.
        try {
            result = new MultiFormatWriter().encode(contents, displayCode, width, height, hints);
        } catch (IllegalArgumentException iae) {
            return null;
        }

        // The matrix size can differ from the requested width and height, so the bitmap is sized
        // from the matrix itself.
        int getWidth  = result.getWidth();
        int getHeight = result.getHeight();

        pixels = new int[getWidth * getHeight];

        // Row-major fill: cell (x, y) goes to index y * width + x. With a width of 3, cell (1, 1)
        // lands at index 4.
        for (int y = 0; y < getHeight; y++) {
            int offset = y * getWidth;
            for (int x = 0; x < getWidth; x++) {
                pixels[offset + x] = result.get(x, y) ? BLACK : WHITE;
            }
        }

        myBitmap = Bitmap.createBitmap(getWidth, getHeight, Bitmap.Config.ARGB_8888);
        // The stride equals the row width because the array holds the rows back to back with no
        // padding.
        myBitmap.setPixels(pixels, 0, getWidth, 0, 0, getWidth, getHeight);

        return myBitmap;
    }

    // Returns "UTF-8" when the text has characters beyond Latin-1 (e.g. Japanese)
    private static String containsWideChars(CharSequence chars) {
        for (int offset = 0; offset < chars.length(); offset++) {
            char c = chars.charAt(offset);
            // The first char above 0xFF decides the result at once. "AB12" returns null, and "Aé"
            // also returns null because é is 0xE9.
            if (c > 0xFF) {
                return "UTF-8";
            }
        }
        return null;
    }

    /**
     * Adds the start/stop letter A at each end that is not already one of A-D, checking the two
     * ends separately. "12345" becomes "A12345A", "123B" becomes "A123B", and "B123C" is
     * unchanged. The ID must be non-empty, since both substrings read one character.
     */
    private String toCodabarText(String strID) {
        String strLastText = strID.substring(strID.length()-1);
        String strFirstText = strID.substring(0,1);

        if (!strLastText.matches("^[A-D]$"))  strID = strID + "A";
        if (!strFirstText.matches("^[A-D]$")) strID = "A" + strID;

        return strID;
    }

    /**
     * Fills point_card_linear from top to bottom: card frame, separator, barcode frame, separator,
     * history button, app-data button and note text. It must run on the main thread after
     * rootLayout is inflated. The uploadManager kind, the total point value and the stored ID must
     * be non-null, and the total must parse as an int.
     */
    public void addPointCardViews() {
        // Please refer to fragment_point_card_fenledex.xml
        ScrollView sv = (ScrollView) rootLayout.findViewById(R.id.scrollView1);
        LinearLayout pointLinear = (LinearLayout) sv.findViewById(R.id.point_card_linear);

        // Start adding Point Card View
        FrameLayout frame = new FrameLayout(getActivity());
        frame.setBackgroundColor(Color.rgb(219, 234, 241));
        // The card area spans the full width and is 0.7 of getTouchX() tall, so getTouchX() = 1080
        // gives 756 pixels. The later sizes and margins are fractions of the same value.
        LinearLayout.LayoutParams frameP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) ((float) activity.getTouchX() * 0.7));
        frameP.gravity = Gravity.TOP;
        frame.setLayoutParams(frameP);

        String strRank = RootActivityImpl.uploadManager.getKind();

        // Get suitable file names for the Bitmap according to rank of customer
        String strFileNamePath = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "fenledex/point_card_regular.png";
        // Kinds "2" to "6" select the family, silver, gold, platinum and diamond images, and any
        // other kind keeps the regular image. For kind "4" the path ends in
        // fenledex/point_card_gold.png.
        if (strRank.equals("2")) strFileNamePath = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "fenledex/point_card_family.png";
        else if (strRank.equals("3")) strFileNamePath = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "fenledex/point_card_silver.png";
        else if (strRank.equals("4")) strFileNamePath = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "fenledex/point_card_gold.png";
        else if (strRank.equals("5")) strFileNamePath = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "fenledex/point_card_platinum.png";
        else if (strRank.equals("6")) strFileNamePath = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "fenledex/point_card_diamond.png";

        File imgFile = new File(strFileNamePath);
        Bitmap cardLayoutBitmap = ResourceUtil.loadBitmap(imgFile.getAbsolutePath());

        // Scaling is skipped at a factor of exactly 1.0. At 1.5, a 600×360 image becomes 900×540.
        if (activity.getScaleFactor() != 1.0f)
            cardLayoutBitmap = BitmapScaler.scaleBitmap(cardLayoutBitmap, cardLayoutBitmap.getWidth() * activity.getScaleFactor(), cardLayoutBitmap.getHeight() * activity.getScaleFactor());

        BitmapDrawable bD = new BitmapDrawable(getResources(), cardLayoutBitmap);

        // Add sign_layout FRAME LAYOUT
        FrameLayout signLayout = new FrameLayout(getActivity());

        // The card image is the background of a wrap-content frame, so the frame takes the
        // drawable's size and the point text sits over the image.
        signLayout.setBackground(bD);

        FrameLayout.LayoutParams signLayoutP = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        signLayoutP.gravity = Gravity.CENTER;
        signLayout.setLayoutParams(signLayoutP);

        // Format the points with thousands separators
        String strAmount = String.format("%,d", Integer.parseInt(RootActivityImpl.uploadManager.getTotalPoint()));

        // TextView involved in point card
        TextView tv = new TextView(getActivity());
        // strAmount uses the default locale's digit grouping, so 1234567 shows as "1,234,567" in
        // an English locale.
        tv.setText(strAmount);
        // Text size follows the same scale factor as the images: 50 × 1.5 = 75 at a factor of 1.5.
        tv.setTextSize(50.0f * activity.getScaleFactor());
        tv.setTextColor(Color.rgb(34, 34, 34));
        tv.setTypeface(Typeface.DEFAULT_BOLD);
        tv.setMaxLines(1);

        // Diamond cards, kind "6", get white text instead of the dark gray set above.
        if (strRank.equals("6")) tv.setTextColor(Color.rgb(255, 255, 255));

        FrameLayout.LayoutParams pTv = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        pTv.gravity = Gravity.RIGHT | Gravity.BOTTOM;
        // The right and bottom margins are 14% and 5% of getTouchX(), 151 and 54 pixels at 1080,
        // which puts the total in the card's lower right.
        pTv.rightMargin = (int) ((float) activity.getTouchX() * 0.14);
        pTv.bottomMargin = (int) ((float) activity.getTouchX() * 0.05);

        tv.setLayoutParams(pTv);

        signLayout.addView(tv);

        frame.addView(signLayout);

        pointLinear.addView(frame);

        // Gray separator line
        View line = new FrameLayout(getActivity());
        // One-pixel-high separator as wide as getTouchX().
        FrameLayout.LayoutParams pC = new FrameLayout.LayoutParams((int) activity.getTouchX(), 1);
        line.setBackgroundColor(Color.rgb(200, 200, 200));
        line.setLayoutParams(pC);
        pointLinear.addView(line);

        // Frame holding the barcode
        FrameLayout barcodeFrameLayout = new FrameLayout(getActivity());
        // The barcode area is 0.26 of getTouchX() tall, and the barcode image inside it is 0.15.
        LinearLayout.LayoutParams cardFrame = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) ((float) activity.getTouchX() * 0.26));
        barcodeFrameLayout.setLayoutParams(cardFrame);
        barcodeFrameLayout.setBackgroundColor(Color.WHITE);

        // Member ID shown as the barcode
        String test_01 = AppPreferences.getInstance(getContext()).getStoredString("fenledex_id_" + activity.appId);

        Bitmap bitmap = null;
        // CODE_128 is the default for any cardType outside "0" to "3".
        BarcodeFormat ConfigType = BarcodeFormat.CODE_128;

        // Choose the barcode format from the configured card type
        switch (cardType) {
            case "0": ConfigType = BarcodeFormat.CODE_128;  break;
            case "1": ConfigType = BarcodeFormat.EAN_13;    break;
            case "2":
                ConfigType = BarcodeFormat.CODABAR;
                // Codabar needs one of A-D as its first and last character
                test_01 = toCodabarText(test_01);

                break;
            case "3": ConfigType=BarcodeFormat.CODE_39;     break;
        }

        ImageView barcodeImage = new ImageView(getActivity());
        try {
            // Encodes at a requested 1450×250. The ImageView below then fits the bitmap into its
            // own width and height.
            bitmap = createBarcode(test_01, ConfigType, 1450, 250);

            // A null result comes from a null ID or from a format that rejects the ID. If CODE_128
            // also returns null, the image is cleared with a null bitmap. A WriterException skips
            // setImageBitmap and leaves the image empty.
            if (bitmap == null) {
                // Fall back to CODE_128 when the configured format cannot encode the ID
                bitmap = createBarcode(test_01, BarcodeFormat.CODE_128, 1450, 250);
            }

            barcodeImage.setImageBitmap(bitmap);
        } catch (WriterException e) {
        }

        FrameLayout.LayoutParams barcodeImageP = new FrameLayout.LayoutParams((int) activity.getTouchX(), (int) ((float) activity.getTouchX() * 0.15));
        barcodeImageP.gravity = Gravity.CENTER;
        barcodeImage.setLayoutParams(barcodeImageP);
        barcodeFrameLayout.addView(barcodeImage);

        // Tapping the barcode opens a larger barcode popup; the "FENLEDEX" type argument tells that
        // popup which ID to show.
        barcodeFrameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fm = getActivity().getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();

                // A new popup is created on each tap and shown through a new transaction under the
                // tag "Tag".
                idDialog = PopupBarcodeFragment.newInstance();
                Bundle bun = new Bundle();

                bun.putString("TYPE", "FENLEDEX");

                idDialog.setArguments(bun);
                idDialog.show(ft, "Tag");
            }
        });

        pointLinear.addView(barcodeFrameLayout);

        // Gray separator line
        line = new FrameLayout(getActivity());
        pC = new FrameLayout.LayoutParams((int) activity.getTouchX(), 1);
        line.setBackgroundColor(Color.rgb(200, 200, 200));
        line.setLayoutParams(pC);
        pointLinear.addView(line);

        // History button, loaded and scaled like the card image; it reuses the cardLayoutBitmap
        // variable.
        cardLayoutBitmap = ResourceUtil.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "fenledex/point_btn_history.png").getAbsolutePath());
        if (activity.getScaleFactor() != 1.0f)
            cardLayoutBitmap = BitmapScaler.scaleBitmap(cardLayoutBitmap, cardLayoutBitmap.getWidth() * activity.getScaleFactor(), cardLayoutBitmap.getHeight() * activity.getScaleFactor());

        ImageView test = new ImageView(getActivity());
        test.setImageBitmap(cardLayoutBitmap);

        LinearLayout.LayoutParams imgP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        imgP.gravity = Gravity.CENTER_HORIZONTAL;
        imgP.topMargin = (int) ((float) activity.getTouchX() * 0.03);

        test.setLayoutParams(imgP);

        test.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle hideHeaderBundle = new Bundle();
                hideHeaderBundle.putString("type_fenledex", "GET_HISTORY");
                // Navigates through the inherited callback with type_fenledex set to GET_HISTORY,
                // whereas the app-data button calls activity.navigate directly.
                callback.navigate(fragmentTag, "request_fenledex_get_point", hideHeaderBundle);
            }
        });

        pointLinear.addView(test);

        cardLayoutBitmap = ResourceUtil.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "fenledex/point_btn_appdata.png").getAbsolutePath());
        if (activity.getScaleFactor() != 1.0f)
            cardLayoutBitmap = BitmapScaler.scaleBitmap(cardLayoutBitmap, cardLayoutBitmap.getWidth() * activity.getScaleFactor(), cardLayoutBitmap.getHeight() * activity.getScaleFactor());

        test = new ImageView(getActivity());
        test.setImageBitmap(cardLayoutBitmap);

        imgP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        imgP.gravity = Gravity.CENTER_HORIZONTAL;
        imgP.topMargin = (int) ((float) activity.getTouchX() * 0.06);

        test.setLayoutParams(imgP);

        test.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the move_settingtrans destination with an empty argument.
                activity.navigate(fragmentTag, "move_settingtrans", "");
            }
        });

        pointLinear.addView(test);


        TextView tvApp = new TextView(getActivity());
        tvApp.setText(resources.getString(R.string.point_card_note));
        tvApp.setTextSize(11.0f * activity.getScaleFactor());
        tvApp.setTextColor(Color.rgb(32, 32, 32));
        // The note block is 90% of getTouchX() wide and centred horizontally.
        LinearLayout.LayoutParams tvAppP = new LinearLayout.LayoutParams((int) ((float) activity.getTouchX() * 0.9), LinearLayout.LayoutParams.WRAP_CONTENT);
        tvAppP.gravity = Gravity.CENTER_HORIZONTAL;
        tvAppP.topMargin = (int) ((float) activity.getTouchX() * 0.05);
        tvAppP.topMargin = (int) ((float) activity.getTouchX() * 0.02);
        tvApp.setLayoutParams(tvAppP);

        pointLinear.addView(tvApp);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Tag passed as the source whenever this fragment navigates.
        fragmentTag = "PointCardFenledexFragment";

        // Fields are set on every create, including a recreate with saved state; the progress
        // indicator is shown only on first creation.
        activity = (RootActivityImpl) getActivity();
        resources = getActivity().getResources();

        // Read on every create, so addPointCardViews sees the current barcode type.
        cardType = RootActivityImpl.firstLaunchCache.getBarcodeType();

        // Progress is shown only on first creation; run hides it after the build.
        if (savedInstanceState == null) {
            activity.showProgress(true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        if (savedInstanceState == null || rootLayout == null) {
            // Inflated without a parent. onDestroyView detaches it from later parents so the same
            // view can be returned again.
            rootLayout = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_point_card_fenledex, null);
            rootLayout.setBackgroundColor(Color.rgb(255, 255, 255));

            // Starts run() on a new thread each time a layout is inflated.
            new Thread(this).start();
        }

        return rootLayout;
    }

    @Override
    public void onDestroy() {
        if(rootLayout != null){
            rootLayout.removeAllViews();
            rootLayout = null;
        }

        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        activity.isEmpty = false;

        super.onDestroyView();
        if (rootLayout != null) {
            // Detaching the retained root from its old parent lets onCreateView return it again,
            // because a view that still has a parent cannot be attached to a new one.
            ViewGroup parent = (ViewGroup) rootLayout.getParent();
            if (parent != null) {
                parent.removeView(rootLayout);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        if(activity != null){
            // Each resume resets the busy flag, sets the retry count to 1 and clears the pending
            // event name and value.
            activity.resetBusyFlag();

            activity.callRetryCount = 1;
            activity.pendingEventName = "";
            activity.pendingEventValue = "";

            // Header buttons are set to left mode 0 and right mode 2, with matching listeners,
            // only when the main fragment exists.
            if (activity.mainFragment != null){
                activity.mainFragment.updateLeftButton(0);
                activity.mainFragment.setLeftClickListener(0);

                activity.mainFragment.updateRightButton(2);
                activity.mainFragment.setRightClickListener(2);
            }

            // When the second main fragment exists, it is refreshed and setFragmentVisible(false)
            // is called.
            if (activity.mainFragment2 != null) {
                activity.mainFragment2.refresh();
                activity.setFragmentVisible(false);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void run() {
        try {
            // The 400 ms pause runs on the worker thread. An interrupt or any other exception
            // drops the post, so no views are built and the progress indicator stays shown.
            Thread.sleep(400);
            // Build the views on the main thread after a short delay
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // rootLayout is null once onDestroy has run, so a late post builds no views
                    // for a destroyed fragment.
                    if (rootLayout != null) addPointCardViews();

                    activity.showProgress(false);

                    // runInBackground(true) is called only when both the activity and its main
                    // fragment exist.
                    if (activity != null && activity.mainFragment != null) {
                        activity.runInBackground(true);
                    }
                }
            });
        } catch (Exception e) {
        }
    }
}
