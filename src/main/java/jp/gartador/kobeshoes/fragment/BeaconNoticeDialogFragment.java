/*
 * Shows a notice dialog for either a beacon stamp item or a news promo, chosen from the NEWS_UUID
 * and NEWS_ID arguments. onCreate builds the Dialog itself, matches the arguments against the
 * login store's beacon items or the notification store's news items, and then calls buildLayout,
 * which fills the layout with an image, a title, a body, an optional description and a close
 * button. onCreateDialog only hands back that prebuilt dialog, so it depends on onCreate having
 * run. The image arrives later through onImageLoaded, which scales it and sets it on the shared
 * imageView field. Link taps in the body and description reach onLinkClick.
 */
package jp.gartador.kobeshoes.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.io.File;
import java.util.ArrayList;

import app.model.BeaconPromo;
import app.model.BeaconStampItems;
import app.storage.AppPreferences;
import app.storage.ResourceUtil;
import jp.gartador.kobeshoes.R;
import jp.gartador.kobeshoes.RootActivityImpl;
import jp.gartador.kobeshoes.common.method.BitmapScaler;
import jp.gartador.kobeshoes.common.method.LinkClickHandler;
import jp.gartador.kobeshoes.network.accessor.ImageAccessor;

public class BeaconNoticeDialogFragment extends DialogFragment implements ImageAccessor.ImageCallback, LinkClickHandler.LinkClickListener {

    /**
     * Hosting activity, cast in onCreate; it supplies the scale factor, the touch X width,
     * navigation and the close notification.
     */
    private RootActivityImpl activity;
    /**
     * Passed as the source name to every navigate call.
     */
    private String tag = "SNSDialogFragment";
    private Dialog dialog;
    private FrameLayout frame;
    Resources resources;

    ImageAccessor imageFetcher;
    ImageView imageView;

    private final int unsetValue = -1;
    private final int unsetCode = -1;

    /**
     * Stored by setListener; DialogCallback declares no methods.
     */
    private DialogCallback listener = null;

    String newsId;
    String newsUuid;

    /**
     * At most one of these two is set; buildLayout checks selectedNotice first, then
     * selectedPromo, and leaves title and image empty when neither was found.
     */
    BeaconStampItems.Item selectedNotice = null;
    BeaconPromo selectedPromo = null;
    /**
     * Set in buildLayout to 200dp converted to pixels.
     */
    int imageSize = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (RootActivityImpl) getActivity();
        resources = getActivity().getResources();

        imageFetcher = new ImageAccessor(getActivity());
        imageFetcher.setCallback(this);

        dialog = new Dialog(getActivity());
        // requestFeature must come before setContentView, so the no-title request is made first.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        // Transparent window background, so only the bordered card built in buildLayout is
        // visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.fragment_ibeacon_dialog);

        // The selections are looked up from the arguments on every creation, including recreation.
        Bundle bundle = getArguments();
        // A NEWS_UUID of "-1" selects the promo path below. NEWS_ID is parsed up front, so a
        // non-numeric value throws NumberFormatException even on the beacon path.
        newsUuid = bundle.getString("NEWS_UUID");
        newsId = bundle.getString("NEWS_ID");
        int nid = Integer.parseInt(newsId);

        if (!newsUuid.equals("-1")) {
            ArrayList<BeaconStampItems.Item> items = RootActivityImpl.loginStore.getBeaconItems();
            for (BeaconStampItems.Item beacon : items) {
                // Items with an empty UUID are skipped. The match key is the UUID followed by its
                // suffix, so UUID "ABC" with suffix "01" matches NEWS_UUID "ABC01".
                if (!beacon.getUuid().isEmpty() && beacon.getUuid().length() != 0) {
                    String code = beacon.getUuid() + beacon.getUuidSuffix();
                    if (code.equals(newsUuid)) {
                        selectedNotice = beacon;
                        // The first matching item wins.
                        break;
                    }
                }
            }

            // With no match the dialog is dismissed and buildLayout never runs.
            if (selectedNotice == null) {
                dismiss();
                return;
            }

            // BEACON_ID is added to the argument bundle itself, which is then passed on. The
            // navigation happens only when savedInstanceState is null, so a recreated fragment
            // does not navigate a second time.
            bundle.putInt("BEACON_ID", selectedNotice.getBeaconId());
            if (savedInstanceState == null) {
                activity.navigate(tag, "beacon_notice", bundle);
            }

        } else {
            // Both IDs are "-1", so there is nothing to show.
            if (newsId.equals("-1")) {
                dismiss();
                return;
            }

            ArrayList<BeaconPromo> items = RootActivityImpl.notificationStore.getNewsItems();
            // The loop has no break, so when several items share the ID the last one is kept. With
            // no match, selectedPromo stays null.
            for (BeaconPromo item : items) {
                if (item.getNewsId() == nid) {
                    selectedPromo = item;
                }
            }
        }
        buildLayout();
    }

    // The dialog is built in onCreate()
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The same instance is returned on each call, with its content already added by
        // buildLayout.
        return dialog;
    }

    /**
     * Builds a vertical card and adds it, then a close button, to the frame inside the scroll
     * view. The image view is added empty and filled in by onImageLoaded.
     */
    public void buildLayout() {
        // Shake level times scale factor. It is used only as a multiplier for vertical margins,
        // for example a top margin of 80 times padding.
        float padding = activity.getShakeLevel() * activity.getScaleFactor();

        frame = (FrameLayout) dialog.findViewById(R.id.beacon_dialog_frame);

        ScrollView scroll = dialog.findViewById(R.id.scrollView1);
        // This local variable shadows the frame field for the rest of the method, so the card and
        // the close button both go into ibeacon_ad_frame.
        FrameLayout frame = scroll.findViewById(R.id.ibeacon_ad_frame);

        LinearLayout content = new LinearLayout(getActivity());
        content.setBackgroundColor(Color.WHITE);
        // This replaces the white color set on the line above with the frame_border drawable.
        content.setBackgroundResource(R.drawable.frame_border);
        content.setOrientation(LinearLayout.VERTICAL);

        // Sizes in pixels
        int szdialog_border = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getActivity().getResources().getDisplayMetrics());
        imageSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200, getActivity().getResources().getDisplayMetrics());
        int szdialog_margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getActivity().getResources().getDisplayMetrics());
        // Not converted from dp. It is 12 times the scale factor and is passed to setTextSize as
        // sp; for example, a scale factor of 1.5 gives 18.
        int szdialog_linesize = (int) (12 * activity.getScaleFactor());

        imageView = new ImageView(getActivity());
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        imageView.setBackgroundColor(Color.WHITE);

        String storeId;

        // An image is requested only for a positive image ID. The ID is turned into a string and
        // passed as both arguments.
        if (selectedNotice != null) {
            if (selectedNotice.getNews().getImageId() > 0) {
                storeId = String.valueOf(selectedNotice.getNews().getImageId());
                imageFetcher.requestImage(this.getActivity(), storeId, storeId);
            }
        } else {
            if (selectedPromo != null) {
                if (selectedPromo.getImageId() > 0) {
                    storeId = String.valueOf(selectedPromo.getImageId());
                    imageFetcher.requestImage(this.getActivity(), storeId, storeId);
                }
            }
        }

        // A square of 84% of the touch X width; a width of 1000 gives 840 by 840.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams((int) (activity.getTouchX() * 0.84), (int) (activity.getTouchX() * 0.84));
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        layoutParams.setMargins(szdialog_margin, szdialog_margin, szdialog_margin, szdialog_margin);
        imageView.setLayoutParams(layoutParams);
        content.addView(imageView);

        // The content of the title
        TextView titleView;
        titleView = new TextView(getActivity());


        // The int cast truncates, so a scale factor of 1.3 gives 22 sp rather than 22.1.
        titleView.setTextSize((int) (17 * activity.getScaleFactor()));


        // Set the style of the text bold
        titleView.setTypeface(null, Typeface.BOLD);
        titleView.setTextColor(Color.rgb(68, 68, 68));


        if (selectedNotice != null) {
            titleView.setText(selectedNotice.getNews().getTitle());
        } else {
            if (selectedPromo != null) {
                titleView.setText(selectedPromo.getTitle());
            }
        }

        LinearLayout.LayoutParams layoutTitle = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutTitle.setMargins(szdialog_margin, 0, szdialog_margin, 0);
        titleView.setLayoutParams(layoutTitle);

        content.addView(titleView);

        // The content of the text
        TextView textView = new TextView(getActivity());
        textView.setTextSize(szdialog_linesize);
        textView.setMaxLines(Integer.MAX_VALUE);
        textView.setEllipsize(null);
        // Adds 1.3 px to each line and then multiplies the line height by 1.3.
        textView.setLineSpacing(1.3f, 1.3f);
        textView.setTextColor(Color.rgb(91, 91, 91));

        String text = null;

        if (selectedNotice != null) {
            text = selectedNotice.getNews().getBody();
        } else {
            if (selectedPromo != null) {
                text = selectedPromo.getBody();
            }
        }

        textView.setText(activity.toLinkedText(text));
        // The handler from getInstance gets this fragment as its listener and becomes the movement
        // method, so taps on links in the body reach onLinkClick.
        LinkClickHandler h = (LinkClickHandler) LinkClickHandler.getInstance();
        h.setLinkClickListener(this);
        textView.setMovementMethod(h);

        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layout.setMargins(szdialog_margin, szdialog_margin, szdialog_margin, 0);
        textView.setLayoutParams(layout);

        textView.setLinksClickable(true);
        content.addView(textView);

        // The content of the text (description)
        TextView textDescription = new TextView(getActivity());
        textDescription.setTextSize(szdialog_linesize);
        textDescription.setMaxLines(Integer.MAX_VALUE);
        textDescription.setEllipsize(null);
        textDescription.setTextColor(Color.rgb(91, 91, 91));
        textDescription.setAutoLinkMask(Linkify.WEB_URLS);

        // Detail and note are joined with a newline after the detail: detail "A" and note "B" give
        // "A\nB", while a note alone gives just "B".
        String description = "";

        if (selectedNotice != null) {
            if (!selectedNotice.getNews().getDetail().equals("")) {
                description = description + selectedNotice.getNews().getDetail() + "\n";
            }

            if (!selectedNotice.getNews().getNote().equals("")) {
                description = description + selectedNotice.getNews().getNote();
            }
        } else {
            if (selectedPromo != null) {

                if (!selectedPromo.getDetail().equals("")) {
                    description = description + selectedPromo.getDetail() + "\n";
                }

                if (!selectedPromo.getNote().equals("")) {
                    description = description + selectedPromo.getNote();
                }
            }
        }

        // An empty description leaves the view out of the card entirely.
        if (!description.equals("")) {
            textDescription.setText(description);

            LinearLayout.LayoutParams layoutDesc = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutDesc.setMargins(szdialog_margin, 2 * szdialog_margin, szdialog_margin, 2 * szdialog_margin);
            textDescription.setLayoutParams(layoutDesc);

            content.addView(textDescription);
        }

        // The movement method is set even when the description view was not added.
        LinkClickHandler h2 = (LinkClickHandler) LinkClickHandler.getInstance();
        h2.setLinkClickListener(this);
        textDescription.setMovementMethod(h2);

        // 60dp of bottom padding leaves room under the last text.
        content.setPadding(0, 0, 0, BitmapScaler.dpToPx(getActivity(), 60));
        // The card is 90% of the touch X width, centered at the top. Its side margins are 20 times
        // the scale factor plus the 5dp border.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) (activity.getTouchX() * 0.9), FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        params.topMargin = (int) (80 * padding);
        params.leftMargin = (int) (20 * activity.getScaleFactor()) + szdialog_border;
        params.rightMargin = (int) (20 * activity.getScaleFactor()) + szdialog_border;
        params.bottomMargin = (int) (23 * padding);
        content.setLayoutParams(params);

        frame.addView(content);

        // Insert the close button
        String closeIcon = "beacon/pop_close.png";
        // The icon path is the common directory from AppPreferences followed by the relative icon
        // name.
        File file = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + closeIcon);
        Bitmap bitmap = ResourceUtil.loadBitmap(file.getAbsolutePath());
        // The close icon is scaled only off scale 1, and only when the file loaded.
        if (bitmap != null && activity.getScaleFactor() != 1) {
            bitmap = BitmapScaler.scaleBitmap(bitmap, bitmap.getWidth() * activity.getScaleFactor(), bitmap.getHeight() * activity.getScaleFactor());
        }
        // If the file did not load, bitmap is null and the button shows no image.
        ImageButton close = new ImageButton(getActivity());
        close.setImageBitmap(bitmap);
        close.setBackground(null);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Processing when the close button is pressed
                dismiss();
                // The activity is told only after the dialog is dismissed.
                if (activity != null) {
                    activity.onBeaconDialogClosed();
                }
            }
        });
        FrameLayout.LayoutParams pclose = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        pclose.gravity = Gravity.RIGHT;
        // The card's top margin is 80 times padding, so this 55 times padding places the button at
        // the right edge, above the card's top.
        pclose.topMargin = (int) (55 * padding);
        close.setLayoutParams(pclose);

        frame.addView(close);
    }


    public void setListener(DialogCallback l){
        listener = l;
    }

    public interface DialogCallback {
    }

    @Override
    public void onImageLoaded(Bitmap bitmap, String code) {
        // The code "maintenance" navigates to the maintenance screen instead of showing an image.
        if (code.equals("maintenance")) {
            activity.navigate(tag, "maintenance", null);
        } else {

            if (bitmap == null) {
                return;
            }

            // Scales the bitmap so its width is 86% of the touch X width. A touch X of 1000 and a
            // bitmap width of 430 give mag 2.0, so the result is 860 wide and twice as tall.
            int viewWidth = (int) (activity.getTouchX() * 0.86);
            float mag = (float) viewWidth / bitmap.getWidth();

            // mag is zero only when the truncated view width is zero.
            if (mag != 0) {
                bitmap = BitmapScaler.scaleBitmap(bitmap, bitmap.getWidth() * mag, bitmap.getHeight() * mag);
            }

            if (imageView != null){
               imageView.setImageBitmap(bitmap);
            }

        }
    }

    /**
     * Called when a link is clicked
     */
    @Override
    public void onLinkClick(TextView view, Uri link) {
        // The activity is told the dialog closed before the link is handled.
        activity.onBeaconDialogClosed();
        String url = link.toString();

        if(url.contains("www.youtube")) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
        } else {
            Bundle bundle = new Bundle();
            bundle.putString("MOVE_URL", link.toString());
            bundle.putString("ACCESS", "1");
            activity.navigate(tag, "move_web", bundle);
        }
    }

}
