/*
 * Builds and shows a full-screen dialog holding a barcode over a background image picked by the
 * "TYPE" argument. onCreate sets up the Dialog window, reads the popup type and the barcode type
 * code, and then calls buildPopupLayout. buildPopupLayout adds, all in code, a translucent white
 * layer, the popup image inside a padded frame, a barcode bitmap drawn with ZXing, its text and a
 * close button. onCreateDialog returns the dialog built in onCreate, so onCreate must run first.
 * onDestroy clears dialog flags on the activity's member and point fragments, and the close button
 * clears the cache manager flag and passes false to BitmapScaler.setPopupShowing.
 */
package jp.gartador.kobeshoes.fragment;

import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.io.File;
import java.util.EnumMap;
import java.util.Map;

import app.storage.AppPreferences;
import app.storage.ResourceUtil;
import jp.gartador.kobeshoes.R;
import jp.gartador.kobeshoes.RootActivityImpl;
import jp.gartador.kobeshoes.common.method.BitmapScaler;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

public class PopupBarcodeFragment extends DialogFragment {
    /**
     * Created in onCreate and returned unchanged by onCreateDialog; the close listener dismisses
     * this same instance.
     */
    private Dialog dialog;

    Resources resources;
    private RootActivityImpl activity;
    /**
     * Member number zero-padded to at least seven digits, set in buildPopupLayout.
     */
    String barcodeValue;
    /**
     * Code read from firstLaunchCache: "1" selects EAN-13, "2" Codabar, "3" Code 39, and any other
     * value Code 128.
     */
    String barcodeType;
    int screenWidth;
    int pending = 0;

    /**
     * Holds the "TYPE" argument; buildPopupLayout calls popupType.equals on it, so that argument
     * must be present.
     */
    String popupType = "";

    /**
     * No arguments are set here; the caller must call setArguments with "TYPE" (and optionally
     * "MEMBERSHIP_NUMBER") before showing, since onCreate reads getArguments without a null check.
     */
    public static PopupBarcodeFragment newInstance() {
        PopupBarcodeFragment fragment = new PopupBarcodeFragment();
        return fragment;
    }

    /**
     * Adds Codabar start/stop characters: first "A" is appended when the last character is not
     * A-D, then "A" is prepended when the first is not. Example: "1234" becomes "1234A", then
     * "A1234A"; "B99" becomes "B99A" and keeps its B. Lowercase a-d do not count as guards. The
     * value must be non-empty, because substring on "" throws.
     */
    private String addCodabarGuards(String value) {
        // Asegurar que termina con A–D
        if (!value.substring(value.length() - 1).matches("^[A-D]$")) {
            value = value + "A";
        }
        // Asegurar que empieza con A–D
        if (!value.substring(0, 1).matches("^[A-D]$")) {
            value = "A" + value;
        }
        return value;
    }

    /**
     * Runs the same two checks as addCodabarGuards and returns the guarded string; the argument is
     * left as it was, since Java strings are immutable.
     */
    private String ensureCodabarGuards(String value) {
        // Asegurar que termina con A–D
        if (!value.substring(value.length() - 1).matches("^[A-D]$")) {
            value = value + "A";
        }
        // Asegurar que empieza con A–D
        if (!value.substring(0, 1).matches("^[A-D]$")) {
            value = "A" + value;
        }
        return value;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The host activity must be a RootActivityImpl, or this cast throws ClassCastException.
        activity = (RootActivityImpl) getActivity();
        resources = getActivity().getResources();

        dialog = new Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        // requestFeature has to come before setContentView below; Android throws if a window
        // feature is requested after content is set.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Lets the dialog appear over the lock screen, dismisses the keyguard, turns the screen on
        // and keeps it on while the window is shown.
        dialog.getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
        );
        // A transparent window background means only the views added in buildPopupLayout are
        // painted.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_point_layout);

        screenWidth = getResources().getDisplayMetrics().widthPixels;

        // Marks the popup as showing; the close button passes false to the same call.
        BitmapScaler.setPopupShowing(activity, true);

        Bundle data = getArguments();
        // getArguments must carry "TYPE". The accepted values are "POINT_SYSTEM", "MEMBER" and
        // "FENLEDEX", and any other value uses the point_popup_none image and its layout.
        popupType = data.getString("TYPE");
        // Read from a static cache; it must not be null, because buildPopupLayout switches on it
        // and a switch on a null String throws.
        barcodeType = RootActivityImpl.firstLaunchCache.getBarcodeType();
        // Called last, because it needs the content view from setContentView and the popupType
        // just read.
        buildPopupLayout();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // DialogFragment shows this prebuilt dialog rather than creating its own.
        return dialog;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Each fragment is reset only when the activity holds it, and the card adapter is touched
        // only when BitmapScaler.isValid accepts it.
        if (activity.memberFragment != null) {
            activity.memberFragment.dialogShowing = false;
            if (BitmapScaler.isValid(activity.memberFragment.getCardAdapter())) {
                activity.memberFragment.getCardAdapter().setDialogShown(false);
            }
        }
        if (activity.pointFragment != null) {
            activity.pointFragment.dialogShown = false;
        }
    }

    /**
     * Returns null for null contents or when ZXing rejects the contents for the format with
     * IllegalArgumentException, such as letters for EAN-13; the caller uses that null to fall back
     * to Code 128.
     */
    private Bitmap encodeBarcode(String contents,
                                 BarcodeFormat format, int img_width, int img_height) throws WriterException {
        if (contents == null) {
            return null;
        }
        String charset = charsetFor(contents);
        Map<EncodeHintType, Object> hints = null;
        if (charset != null) {
            hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, charset);
        }
        MultiFormatWriter writer = new MultiFormatWriter();
        BitMatrix result;
        try {
            result = writer.encode(contents, format, img_width,
                    img_height);
        } catch (IllegalArgumentException iae) {
            // Unsupported format
            return null;
        }
        // Pixels are row-major: module (j, i) goes to index i * width + j, so with width 300,
        // column 5 of row 2 is index 605. The bitmap takes the matrix size, which may differ from
        // img_width.
        int[] pixels = new int[result.getWidth() * result.getHeight()];
        int width = result.getWidth();
        int height = result.getHeight();
        for (int i = 0; i < height; i++) {
            int offset = i * width;
            for (int j = 0; j < width; j++) {
                pixels[offset + j] = result.get(j, i) ? Color.BLACK
                        : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height,

                Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    /**
     * Returns "UTF-8" as soon as any character is above 0xff, else null: "A1" gives null, while
     * any CJK character gives "UTF-8".
     */
    private static String charsetFor(CharSequence contents) {
        for (int x = 0; x < contents.length(); x++) {
            if (contents.charAt(x) > 0xff) {
                return "UTF-8";
            }
        }
        return null;
    }

    private void buildPopupLayout() {

        // Both views come from dialog_point_layout, set as content in onCreate.
        ScrollView sView = (ScrollView) dialog.findViewById(R.id.scrollView1);
        FrameLayout dialogFrame = (FrameLayout) sView.findViewById(R.id.layout_dialog_frame);

        //添加透明背景层
        RelativeLayout rl = new RelativeLayout(getActivity());
        // The layer is sized from getTouchX by getTouchY; alpha 0xcc (204 of 255) makes it about
        // 80% opaque white.
        RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams((int) activity.getTouchX(), (int) activity.getTouchY());
        rl.setLayoutParams(rlParams);
        rl.setBackgroundColor(Color.argb(0xcc, 0xff, 0xff, 0xff));
        dialogFrame.addView(rl);

        //添加dialog图片
        ImageView popupTop = null;

        FrameLayout popupLayout = new FrameLayout(getActivity());
        Bitmap popupBitmap;
        File barcodeImageFile = null;
        // POINT_SYSTEM and the fallback read from getUrlCommonCommon, while MEMBER and FENLEDEX
        // read from getUrlCommon.
        if (popupType.equals("POINT_SYSTEM")) {
            barcodeImageFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "point/point_popup.png");

        } else if (popupType.equals("MEMBER")) {//会员
            barcodeImageFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "member/member_popup.png");

        } else if (popupType.equals("FENLEDEX")) {
            barcodeImageFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "fenledex/point_popup_barcode.png");

        } else {
            barcodeImageFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "point/point_popup_none.png");
        }
        String imagePath = barcodeImageFile.getAbsolutePath();
        // getWidth is called on this bitmap with no null check, so the image file must load.
        popupBitmap = ResourceUtil.loadBitmap(imagePath);

        // Scaling is skipped only when the factor is exactly 1.
        if (activity.getScaleFactor() != 1f) {
            popupBitmap = BitmapScaler.scaleBitmap(popupBitmap,
                    popupBitmap.getWidth() * activity.getScaleFactor(),
                    popupBitmap.getHeight() * activity.getScaleFactor());
        }

        popupTop = new ImageView(getActivity());
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(popupBitmap.getWidth(), popupBitmap.getHeight());
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        popupTop.setLayoutParams(layoutParams);
        popupTop.setImageBitmap(popupBitmap);
        // The frame adds scaled padding to the image: a 600x400 MEMBER image at factor 1.5 gives
        // 645x460.
        if (popupType.equals("POINT_SYSTEM") || popupType.equals("MEMBER")) {
            layoutParams = new FrameLayout.LayoutParams(
                    (int) (popupBitmap.getWidth() + 30 * activity.getScaleFactor()), (int) (popupBitmap.getHeight() + 40 * activity.getScaleFactor()));
        } else if (popupType.equals("FENLEDEX")) {
            layoutParams = new FrameLayout.LayoutParams(
                    (int) (popupBitmap.getWidth() + 50 * activity.getScaleFactor()), (int) (popupBitmap.getHeight() + 50 * activity.getScaleFactor()));
        } else {
            layoutParams = new FrameLayout.LayoutParams(
                    (int) (popupBitmap.getWidth() + 100 * activity.getScaleFactor()), (int) (popupBitmap.getHeight() + 50 * activity.getScaleFactor()));

        }
        layoutParams.gravity = Gravity.CENTER;
        popupLayout.setLayoutParams(layoutParams);
        popupLayout.addView(popupTop);

        //添加条码
        barcodeValue = String.format("%1$07d", Integer.parseInt(RootActivityImpl.primaryTracker.getMemberNumber()));
        String displayValue = barcodeValue;
        if (popupType.equals("FENLEDEX")) {
            // FENLEDEX shows and encodes the stored per-app id instead of the padded member number.
            // barcodeValue itself is not used after this point.
            displayValue = AppPreferences.getInstance(getContext()).getStoredString("fenledex_id_"+activity.appId);
        } else if (getArguments().getString("MEMBERSHIP_NUMBER") != null) {
            // A membership card's popup shows that card's number.
            displayValue = getArguments().getString("MEMBERSHIP_NUMBER");
        }
        String barcodeType = this.barcodeType;
        BarcodeFormat barcodeFormatCodabar = BarcodeFormat.AZTEC;
        switch (barcodeType) {
            case "0":
                barcodeFormatCodabar = BarcodeFormat.AZTEC;
                break;
            case "1":
                barcodeFormatCodabar = BarcodeFormat.AZTEC;
                break;
            case "2":
                ensureCodabarGuards(displayValue);
                barcodeFormatCodabar = BarcodeFormat.AZTEC;
                break;
            case "3":
                barcodeFormatCodabar = BarcodeFormat.AZTEC;
                break;
            default:
                barcodeFormatCodabar = BarcodeFormat.AZTEC;
                break;
        }

        // barcodeToShow is what gets encoded, and displayValue is what is printed; they differ
        // only for Codabar, where "1234" is encoded as "A1234A".
        String barcodeToShow = displayValue;
        BarcodeFormat fmt;

        if (this.barcodeType.equals("2")) { // 2 = CODABAR (NW-7)
            fmt = BarcodeFormat.CODABAR;
            barcodeToShow = addCodabarGuards(barcodeToShow);
        } else if (this.barcodeType.equals("1")) {
            fmt = BarcodeFormat.EAN_13;
        } else if (this.barcodeType.equals("3")) {
            // CODE_39 (NO CODE_93). Soporta A-Z, 0-9, espacios y algunos símbolos.
            fmt = BarcodeFormat.CODE_39;
        } else {
            // Para "0", "4" o cualquier cosa distinta, por defecto CODE_128 de ZXing
            fmt = BarcodeFormat.CODE_128;
        }

        // Requested barcode size is a fraction of getTouchX: at 1080, POINT_SYSTEM asks for
        // 648x194 and every other type for 918x237.
        int barW = 0, barH = 0;
        ImageView barcode = new ImageView(getActivity());
        if (popupType.equals("POINT_SYSTEM")) {
            barW = (int)(activity.getTouchX() * 0.60);
            barH = (int)(activity.getTouchX() * 0.18);
        } else {
            barW = (int)(activity.getTouchX() * 0.85);
            barH = (int)(activity.getTouchX() * 0.22);
        }

        Bitmap barcodeBitmap = null;
        try {
            barcodeBitmap = encodeBarcode(barcodeToShow, fmt, barW, barH);
            // The fallback encodes displayValue without the Codabar guards as Code 128. If it also
            // returns null, the image view gets a null bitmap and stays empty; a WriterException
            // skips setImageBitmap, so the view is left without an image.
            if (barcodeBitmap == null) {
                // Si usabas EAN-13 inválido, cae a CODE_128 para que se vea algo
                barcodeBitmap = encodeBarcode(displayValue, BarcodeFormat.CODE_128, barW, barH);
            }
            barcode.setImageBitmap(barcodeBitmap);
        } catch (WriterException e) {
        }

        // WRAP_CONTENT is used when no bitmap was made, since there are no bitmap dimensions to
        // copy.
        FrameLayout.LayoutParams layoutParams_Barcode = barcodeBitmap != null
                ? new FrameLayout.LayoutParams(barcodeBitmap.getWidth(), barcodeBitmap.getHeight())
                : new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);

        // POINT_SYSTEM and MEMBER sit centred with a 0.1 * getTouchX top margin, FENLEDEX uses
        // 0.05, and other types are only centred horizontally at 0.14.
        if (popupType.equals("POINT_SYSTEM") || popupType.equals("MEMBER")) {
            layoutParams_Barcode.gravity = Gravity.CENTER;
            layoutParams_Barcode.topMargin = (int) (activity.getTouchX() * 0.1);
        } else if (popupType.equals("FENLEDEX")) {
            layoutParams_Barcode.gravity = Gravity.CENTER;
            layoutParams_Barcode.topMargin = (int) (activity.getTouchX() * 0.05);
        } else {
            layoutParams_Barcode.gravity = Gravity.CENTER_HORIZONTAL;
            layoutParams_Barcode.topMargin = (int) (activity.getTouchX() * 0.14);
        }
        barcode.setLayoutParams(layoutParams_Barcode);
        popupLayout.addView(barcode);

        //添加条码对应数字
        TextView barcodeText = new TextView(getActivity());
        barcodeText.setTextColor(Color.parseColor("#000000"));
        barcodeText.setText(displayValue);

        // The size is in sp and scaled, so factor 1.5 gives 39 sp, or 27 sp for FENLEDEX.
        if (!popupType.equals("POINT_SYSTEM")) {
            // Sizes are set in sp and multiplied by the scale factor. FENLEDEX overrides 26 with 18
            // to fit its longer id, and POINT_SYSTEM keeps the default size.
            barcodeText.setTextSize(26 * activity.getScaleFactor());
            barcodeText.setTextScaleX(1.2f);
            if (popupType.equals("FENLEDEX")) {
                barcodeText.setTextSize(18 * activity.getScaleFactor());
            }
        }

        FrameLayout.LayoutParams textLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // The three named types centre the text with a 0.26 * getTouchX margin; any other type
        // puts it at 0.41, below the lower barcode.
        if (popupType.equals("POINT_SYSTEM") || popupType.equals("MEMBER") || popupType.equals("FENLEDEX")) {
            textLayoutParams.gravity = Gravity.CENTER;
            textLayoutParams.topMargin = (int) (activity.getTouchX() * 0.26);
        }
        else {
            textLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
            textLayoutParams.topMargin = (int) (activity.getTouchX() * 0.41);
        }
        barcodeText.setLayoutParams(textLayoutParams);
        popupLayout.addView(barcodeText);

        //添加关闭按钮
        Bitmap closeBitmap;
        // The close image comes from the beacon folder and, like the popup image, is dereferenced
        // without a null check, so it must load.
        File closeFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "beacon/pop_close.png");
        imagePath = closeFile.getAbsolutePath();
        closeBitmap = ResourceUtil.loadBitmap(imagePath);

        if (activity.getScaleFactor() != 1f) {
            closeBitmap = BitmapScaler.scaleBitmap(closeBitmap,
                    closeBitmap.getWidth() * activity.getScaleFactor(),
                    closeBitmap.getHeight() * activity.getScaleFactor());
        }

        ImageView close = new ImageView(getActivity());
        close.setImageBitmap(closeBitmap);
        FrameLayout.LayoutParams layoutParams_Close = new FrameLayout.LayoutParams(closeBitmap.getWidth(), closeBitmap.getHeight());
        // Pinned to the frame's right edge, with a 10-unit margin times the scale factor.
        layoutParams_Close.gravity = Gravity.RIGHT;
        layoutParams_Close.rightMargin = (int) (10 * activity.getScaleFactor());

        close.setLayoutParams(layoutParams_Close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the cache manager flag when there is one, dismisses the dialog, then
                // reports the popup as no longer showing; the fragment flags are reset in
                // onDestroy.
                if (activity.cacheManager != null) {
                    activity.cacheManager.dialogShowing = false;
                }
                dialog.dismiss();
                BitmapScaler.setPopupShowing(activity, false);
            }
        });

        popupLayout.addView(close);
        // Added after the translucent layer, so FrameLayout draws the popup above it.
        dialogFrame.addView(popupLayout);
    }


}
