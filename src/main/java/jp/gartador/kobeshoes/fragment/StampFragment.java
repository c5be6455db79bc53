/*
 * Draws the stamp card screen: a background board for the current stamp type, one image and one
 * handwritten-style label per collected stamp, a count row, optional QR and NFC buttons, an
 * explanation image and a comment box, all stacked in a scrolling container. onCreateView inflates
 * the root once and starts this Runnable, which waits 800 ms off the main thread and then rebuilds
 * the container on the main thread. Stamp images come from bundled files or, for beacon, StampPlus
 * and QR stamps, from ImageAccessor; onImageLoaded caches them in BitmapCache and updateStampImage
 * places them into the slots already drawn. Each slot's position comes from the per-layout
 * coordinate tables set by applyLayoutType, so those tables must exist before any stamp view is
 * added. Completing the last slot's animation, NEC authorization results and NFC settings changes
 * all hand off to other screens through callback or activity navigation.
 */
package jp.gartador.kobeshoes.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.stamp12cm.echosdk.EchossLayout;
import com.stamp12cm.echosdk.EchossManager;

import java.io.File;
import java.util.ArrayList;

import cache.BitmapCache;
import dialog.NfcDialogManager;
import app.model.BeaconStampItems;
import app.model.LoginState2;
import app.model.QrStampItems;
import nfc.NfcTagParser;
import app.storage.AppPreferences;
import app.storage.ResourceUtil;
import jp.gartador.kobeshoes.R;
import jp.gartador.kobeshoes.RootActivityImpl;
import jp.gartador.kobeshoes.common.fragment.AbstractCommonFragment;
import jp.gartador.kobeshoes.common.method.AnalyticsTracker;
import jp.gartador.kobeshoes.common.method.BitmapScaler;
import jp.gartador.kobeshoes.fragment.necstamp.NECStampView;
import jp.gartador.kobeshoes.network.accessor.ImageAccessor;

/**
 * Runnable is started on a new Thread from onCreateView and from pull-to-refresh, ImageCallback
 * receives downloaded stamp images, and the NEC and NFC listener interfaces route stamp-device and
 * dialog events back here.
 */
public class StampFragment extends AbstractCommonFragment implements Runnable, ImageAccessor.ImageCallback, NECStampView.NecStampListener, NfcDialogManager.NfcDialogListener {
    /**
     * Extra top margin, in pixels, added to stamps and labels when the stamp type is not
     * "regular"; createStampViews sets it to touchX × 0.092 and setStampType to touchX × 0.093, so
     * with touchX 1000 it is 92 or 93, and 0 in regular mode.
     */
    double stampOffsetY;
    /**
     * Layout key read from couponStore for the current stamp type; a null or empty key is stored
     * as "5×5" by applyLayoutType.
     */
    String layoutType;
    /**
     * Found in fragment_stamp as R.id.necView; its device setup runs only when the session enables
     * NEC stamps, and the reference is dropped in onDestroy.
     */
    NECStampView necStampView;
    private NfcDialogManager nfcDialog;
    TextView stampCountView;
    /**
     * Taken from getActivity() in onCreate and set to null in onDestroy; the delayed runnables
     * check it for null before touching views.
     */
    RootActivityImpl activity;//メインアクティビティ
    Resources resources;
    LinearLayout stampContainer;
    SwipeRefreshLayout refreshLayout;
    RelativeLayout rootLayout;
    ImageAccessor apiAccessor;
    /**
     * Holds the stamp background plus every stamp and label view; the instance is kept across
     * clearContainer, so stamps already drawn survive a rebuild and are found again by tag.
     */
    FrameLayout stampBoard = null;
    ImageView explainImage;
    /**
     * Shows the couponStore comment for the current stamp type below the board; created once and
     * reused by later createStampViews calls.
     */
    TextView nameViewHolder = null;
    LinearLayout countLayout;
    LinearLayout unusedHolder = null;
    ImageView qrReaderButton = null;
    ImageView nfcButton = null;
    /**
     * Stamp type last applied; refreshStampsForType compares the requested type with it and
     * reapplies the layout and background only when they differ.
     */
    String stampMode = null;
    int layoutUnit;
    /**
     * Multiplier on the size of the normal stamp image; every stamp bitmap is scaled to normal
     * size × scale factor × stampScale.
     */
    double stampScale;
    /**
     * Horizontal offset of a label from its stamp's left edge, as a fraction of the scaled stamp
     * width; textYRatio does the same vertically with the height.
     */
    double textXRatio = 0;
    double textYRatio = 0;
    /**
     * Number of slots in the current layout; drawing loops stop at it and the slot stampCount − 1
     * is the one whose animation ends the card.
     */
    int stampCount;
    private float screenWidth = 0;
    /**
     * String ids already sent to ImageAccessor, checked before each request so one stamp id is
     * fetched at most once while this fragment lives.
     */
    ArrayList requestedStampIds = new ArrayList();
    /**
     * Number of stamps couponStore held at the last draw; refreshStampsForType starts adding new
     * views from this index unless asked to restart.
     */
    int loadedCount = 0;
    boolean necInitialized = false;
    boolean echossInitialized = false;
    /**
     * Limits the READ_PHONE_STATE request in onResume to once between onStart calls when no
     * rationale is to be shown; onStart resets it.
     */
    boolean nfcPermissionRequested = false;
    /**
     * Guards the last-slot animation listener so completion navigation fires only once per
     * refresh; refreshStampsForType clears it.
     */
    boolean animationDone = false;

    /**
     * Maps a beacon tag to its stamp id through the login store's beacon items; a tag without a
     * dot, or a beacon id with no matching item, gives -1.
     */
    private int findStampIdFromTag(String tag) {
        if (tag.indexOf(".") == -1) {
            return -1;
        }
        // The part after the first dot is the beacon id, so "beacon.12" looks up beacon 12; a
        // non-numeric part makes Integer.valueOf throw NumberFormatException.
        int id = Integer.valueOf(tag.split("\\.")[1]);
        for (BeaconStampItems.Item item : (ArrayList<BeaconStampItems.Item>) RootActivityImpl.loginStore.getBeaconItems()) {
            if (item.getBeaconId() == id) {
                return item.getStamp().getStampId();
            }
        }
        return -1;
    }

    /**
     * Maps a QR tag to a stamp id: "QR" takes the qrId stored on the stamp item at index, other
     * tags must carry a dot or comma followed by the qr id; -1 when neither fits or no session
     * entry matches.
     */
    private int findQrStampId(String tag, int index) {
        if (tag.indexOf(".") == -1 && tag.indexOf(",") == -1 &&
            !tag.equals("QR")) {
            return -1;
        }
        // Commas become dots before splitting, so "qr,7" and "qr.7" both yield qr id 7, which is
        // then matched against the session's QR entries.
        int id = tag.equals("QR")
            ? RootActivityImpl.couponStore.getStampItem(index).getQrId()
            : Integer.valueOf(tag.replace(",", ".").split("\\.")[1]);
        for (LoginState2.QrEntry item : (ArrayList<LoginState2.QrEntry>) RootActivityImpl.sessionHolder.getQrEntries()) {
            if (item.getQrId() == id) {
                return item.getStampId();
            }
        }
        return -1;
    }

    /**
     * Stores whether the NEC stamp view finished setup; a failure shows a blocking error alert,
     * and onNecAuthorizeResult later refuses to proceed while this flag is false.
     */
    @Override
    public void onNecInitResult(boolean result) {
        this.necInitialized = result;
        if (!result) {
            String title = getActivity().getString(R.string.dialog_error_title);
            String message = getActivity().getString(R.string.dialog_necstamp_init_error);
            String ok = getActivity().getString(R.string.dialog_button_ok);
            this.activity.showBlockingAlert(title, message, ok);
        }
    }

    /**
     * Handles an NEC stamp authorization: until initialization has succeeded it shows an
     * "initializing" notice and ignores the code; after that only code "0000" moves on, any other
     * code shows the authorize error.
     */
    @Override
    public void onNecAuthorizeResult(String code, boolean result) {
        String title = getActivity().getString(R.string.dialog_error_title);
        String message = getActivity().getString(R.string.dialog_necstamp_authorize_error);
        String ok = getActivity().getString(R.string.dialog_button_ok);
        if (!this.necInitialized) {
            String initTitle = getActivity().getString(R.string.dialog_confirm_title);
            String initMessage = getActivity().getString(R.string.dialog_necstamp_initializing);
            this.activity.showBlockingAlert(initTitle, initMessage, ok);
            return;
        }
        // "A001", "A002" and any unlisted code all lead to the same error alert; only the branch
        // order differs.
        if (code.equals("A001")) {
            this.activity.showBlockingAlert(title, message, ok);
        } else if (code.equals("A002")) {
            this.activity.showBlockingAlert(title, message, ok);
        } else if (code.equals("0000")) {
            // The boolean result from the device is passed on under "RESULT" to the
            // "nec_stamp_add" navigation target.
            Bundle params = new Bundle();
            params.putBoolean("RESULT", result);
            this.callback.navigate(this.fragmentTag, "nec_stamp_add", params);
        } else {
            this.activity.showBlockingAlert(title, message, ok);
        }
    }

    /**
     * Starts the Echoss library with automatic retries using the session's key; the flag stops a
     * second start once OnInit has fired.
     */
    private void initEchoss() {
        if (!this.echossInitialized) {
            // The trailing 3000L is the retry value passed to the library; onPause calls
            // stopEchossLibAutoRetry while initialization has not yet succeeded.
            EchossManager.initEchossLibAutoRetry(
                getActivity(),
                RootActivityImpl.sessionHolder.getEchossKey(),
                false,
                false,
                new EchossManager.OnEchossManagerListener() {
                    // Only a successful init sets the flag, so after an error the next onResume
                    // tries again.
                    public void OnInit(String type, String message) {
                        StampFragment.this.echossInitialized = true;
                    }

                    // A failed init only shows a short toast with the library's error type and
                    // message; echossInitialized stays false.
                    public void OnInitError(String errorType, String message) {
                        Toast.makeText(
                            StampFragment.this.getActivity(),
                            "Failed EchosSDK Initialization!\n[" + errorType + "] " + message,
                            Toast.LENGTH_SHORT
                        ).show();
                    }
                },
                3000L
            );
        }
    }

    /**
     * Adds the stamp image and its label for slot index to stampBoard and returns true only when
     * it started the animation of the last slot. The image source depends on the stamp tag;
     * network-backed stamps may add a view with no bitmap yet, to be filled by updateStampImage.
     */
    private boolean addStampView(int index, boolean animate) {
        Bitmap stampBitmap;
        // Positions must be loaded before computing margins; reloadLayout fills them from the
        // current stamp type.
        if (this.leftPositions == null || this.topPositions == null) {
            this.reloadLayout();
        }
        int column = this.leftPositions.length;
        // Fixed images for the "install" and "introduce" tags are loaded from the common stamp
        // folder and never requested over the network.
        if (RootActivityImpl.couponStore.getStampTag(index).equals("install")) {
            String path = AppPreferences.getInstance(this.activity.getApplicationContext()).getUrlCommonCommon() + "stamp/stamp_install.png";
            stampBitmap = ResourceUtil.loadBitmap(new File(path).getAbsolutePath());
        } else if (RootActivityImpl.couponStore.getStampTag(index).equals("introduce")) {
            String path = AppPreferences.getInstance(this.activity.getApplicationContext()).getUrlCommonCommon() + "stamp/stamp_friends.png";
            stampBitmap = ResourceUtil.loadBitmap(new File(path).getAbsolutePath());
        } else if (RootActivityImpl.couponStore.getStampTag(index).startsWith("beacon")) {
            if (BitmapCache.INSTANCE.get(RootActivityImpl.couponStore.getStampTag(index)) != null) {
                stampBitmap = BitmapCache.INSTANCE.get(RootActivityImpl.couponStore.getStampTag(index));
                if (stampBitmap == null) {
                    String path = AppPreferences.getInstance(this.activity.getApplicationContext()).getUrlCommonCommon() + "stamp/stamp_nomal.png";
                    stampBitmap = ResourceUtil.loadBitmap(new File(path).getAbsolutePath());
                }
            } else {
                // Without a cached image, a stamp id of 0 or below falls back to the normal stamp
                // image instead of a download.
                int stampId = this.findStampIdFromTag(RootActivityImpl.couponStore.getStampTag(index));
                if (stampId <= 0) {
                    String path = AppPreferences.getInstance(this.activity.getApplicationContext()).getUrlCommonCommon() + "stamp/stamp_nomal.png";
                    stampBitmap = ResourceUtil.loadBitmap(new File(path).getAbsolutePath());
                } else {
                    // Requests are keyed by stamp id, so two slots with the same stamp id produce
                    // one request; the beacon id sent along becomes the cache key suffix when the
                    // image returns.
                    if (!this.requestedStampIds.contains(String.valueOf(stampId))) {
                        this.requestedStampIds.add(String.valueOf(stampId));
                        int beaconId = Integer.valueOf(RootActivityImpl.couponStore.getStampTag(index).split("\\.")[1]);
                        this.apiAccessor.requestImage(
                            this.getActivity(),
                            String.valueOf(stampId),
                            String.valueOf(beaconId)
                        );
                    }
                    // Leaving the bitmap null keeps the slot empty and its label invisible until
                    // onImageLoaded fills it.
                    stampBitmap = null;
                }
            }
        } else if (RootActivityImpl.couponStore.getStampTag(index).equals("StampPlus")) {
            // StampPlus stamps share one cache key "StampPlus" and one stamp id from the session;
            // the tag itself is sent as the request key.
            if (BitmapCache.INSTANCE.get(RootActivityImpl.couponStore.getStampTag(index)) != null) {
                stampBitmap = BitmapCache.INSTANCE.get(RootActivityImpl.couponStore.getStampTag(index));
                if (stampBitmap == null) {
                    String path = AppPreferences.getInstance(this.activity.getApplicationContext()).getUrlCommonCommon() + "stamp/stamp_nomal.png";
                    stampBitmap = ResourceUtil.loadBitmap(new File(path).getAbsolutePath());
                }
            } else {
                // A StampPlus id of 0 or below means no image to fetch, so the normal image is
                // used.
                int stampId = RootActivityImpl.sessionHolder.getStampPlusId();
                if (stampId <= 0) {
                    String path = AppPreferences.getInstance(this.activity.getApplicationContext()).getUrlCommonCommon() + "stamp/stamp_nomal.png";
                    stampBitmap = ResourceUtil.loadBitmap(new File(path).getAbsolutePath());
                } else {
                    if (!this.requestedStampIds.contains(String.valueOf(stampId))) {
                        this.requestedStampIds.add(String.valueOf(stampId));
                        this.apiAccessor.requestImage(
                            this.getActivity(),
                            String.valueOf(stampId),
                            RootActivityImpl.couponStore.getStampTag(index)
                        );
                    }
                    stampBitmap = null;
                }
            }
        } else if (RootActivityImpl.couponStore.getStampTag(index).startsWith("qr") || RootActivityImpl.couponStore.getStampTag(index).equals("QR")) {
            // QR stamps may be cached either under their own tag or under "qr,<stampId>", so both
            // keys are checked.
            QrStampItems.StampItem qrItem = RootActivityImpl.couponStore.getStampItem(index);
            int qrStampId = this.findQrStampId(RootActivityImpl.couponStore.getStampTag(index), index);
            if (BitmapCache.INSTANCE.get(RootActivityImpl.couponStore.getStampTag(index)) != null ||
                BitmapCache.INSTANCE.get("qr," + String.valueOf(qrStampId)) != null) {
                // Items with a qrId above 0 read the "qr,<stampId>" key; others read the tag key,
                // falling back to the normal image if that entry is absent.
                stampBitmap = qrItem.getQrId() > 0
                    ? BitmapCache.INSTANCE.get("qr," + String.valueOf(qrStampId))
                    : BitmapCache.INSTANCE.get(RootActivityImpl.couponStore.getStampTag(index));
                if (stampBitmap == null) {
                    String path = AppPreferences.getInstance(this.activity.getApplicationContext()).getUrlCommonCommon() + "stamp/stamp_nomal.png";
                    stampBitmap = ResourceUtil.loadBitmap(new File(path).getAbsolutePath());
                }
            } else if (qrStampId <= 0) {
                // No resolvable QR stamp id, so the normal image stands in.
                String path = AppPreferences.getInstance(this.activity.getApplicationContext()).getUrlCommonCommon() + "stamp/stamp_nomal.png";
                stampBitmap = ResourceUtil.loadBitmap(new File(path).getAbsolutePath());
            } else {
                // As with beacons, one request per stamp id; the key "qr,<stampId>" is what
                // updateStampImage compares against when the image arrives.
                if (!this.requestedStampIds.contains(String.valueOf(qrStampId))) {
                    this.requestedStampIds.add(String.valueOf(qrStampId));
                    if (!RootActivityImpl.couponStore.getStampTag(index).equals("QR")) {
                        RootActivityImpl.couponStore.getStampTag(index).split(",");
                    }
                    this.apiAccessor.requestImage(
                        this.getActivity(),
                        String.valueOf(qrStampId),
                        "qr," + String.valueOf(qrStampId)
                    );
                }
                stampBitmap = null;
            }
        } else {
            // Any other tag gets the normal stamp image.
            String path = AppPreferences.getInstance(this.activity.getApplicationContext()).getUrlCommonCommon() + "stamp/stamp_nomal.png";
            stampBitmap = ResourceUtil.loadBitmap(new File(path).getAbsolutePath());
        }

        // Scaling only runs when the bitmap exists and either factor differs from 1; the normal
        // stamp image sets the target size.
        if (stampBitmap != null && (this.activity.getScaleFactor() != 1.0f || this.stampScale != 1.0d)) {
            String normalPath = AppPreferences.getInstance(this.activity.getApplicationContext()).getUrlCommonCommon() + "stamp/stamp_nomal.png";
            Bitmap normalBitmap = ResourceUtil.loadBitmap(new File(normalPath).getAbsolutePath());
            // With a 200 × 200 normal image, scale factor 1.5 and stampScale 0.5, the stamp is
            // scaled to 150 × 150.
            stampBitmap = BitmapScaler.scaleBitmap(
                stampBitmap,
                (double) normalBitmap.getWidth() * this.activity.getScaleFactor() * this.stampScale,
                (double) normalBitmap.getHeight() * this.activity.getScaleFactor() * this.stampScale
            );
        }

        // Product that turns the layout table coordinates into pixel margins; the same product is
        // used when images arrive later, so both placements agree.
        float shakeLevel = this.activity.getShakeLevel() * this.activity.getScaleFactor();
        ImageView stampView = new ImageView(this.getActivity());
        stampView.setBackgroundColor(0);
        // The "STAMP_" and "STAMP_TEXT_" tags are how run, updateStampImage and removeStampViews
        // find a slot's views again.
        stampView.setTag("STAMP_" + String.valueOf(index));
        if (stampBitmap != null) {
            stampView.setImageBitmap(stampBitmap);
        }

        // -2 is WRAP_CONTENT and gravity 48 is Gravity.TOP, so the margins alone position the view
        // from the board's top-left corner.
        FrameLayout.LayoutParams stampParams = new FrameLayout.LayoutParams(-2, -2);
        stampParams.gravity = 48;
        // Column is index % column count and row is index / column count; in the 5×5 table slot 7
        // uses left 310 and top 237, so with shakeLevel 1.5 the margins are 465 and 355 plus
        // stampOffsetY.
        stampParams.leftMargin = (int) ((double) shakeLevel * this.leftPositions[index % column]);
        stampParams.topMargin = (int) ((double) shakeLevel * this.topPositions[index / column] + this.stampOffsetY);
        stampView.setLayoutParams(stampParams);
        this.stampBoard.addView(stampView);

        // The label shows the stamp item's label text in the bundled MrDafoe font, sized by scale
        // factor over screen density.
        QrStampItems.StampItem qrItem = RootActivityImpl.couponStore.getStampItem(index);
        TextView nameView = new TextView(this.getActivity());
        nameView.setTag("STAMP_TEXT_" + String.valueOf(index));
        nameView.setTypeface(Typeface.createFromAsset(this.getActivity().getAssets(), "fonts/MrDafoe-Regular.ttf"));
        nameView.setTextColor(Color.rgb(63, 63, 63));
        nameView.setTextSize((int) (this.activity.getScaleFactor() * 13.0F / this.activity.density));
        nameView.setText(qrItem.getLabel());

        // The label sits inside the stamp: with shakeLevel 1, left 55, bitmap width 150 and
        // textXRatio 0.30 the left margin is 55 + 45 + 10 = 110.
        if (stampBitmap != null) {
            FrameLayout.LayoutParams textParams = new FrameLayout.LayoutParams(-2, -2);
            textParams.gravity = 48;
            textParams.leftMargin = (int) ((double) shakeLevel * this.leftPositions[index % column]
                + (double) ((int) ((double) stampBitmap.getWidth() * this.textXRatio))
                + 10.0D);
            textParams.topMargin = (int) (
                (double) shakeLevel * this.topPositions[index / column]
                    + (double) ((int) ((double) stampBitmap.getHeight() * this.textYRatio))
                    + (double) ((int) this.stampOffsetY)
            );
            nameView.setLayoutParams(textParams);
        } else {
            // With no bitmap the label stays hidden; updateStampImage makes it visible once the
            // image is in place.
            nameView.setVisibility(View.INVISIBLE);
        }
        this.stampBoard.addView(nameView);

        // Only animated additions can report the last slot, so unanimated calls always return
        // false.
        if (animate) {
            return this.playStampAnimation(stampView, index);
        }
        return false;
    }

    /**
     * Plays the stamp-add animation on a view; only for slot stampCount − 1 does it attach a
     * listener, mark the activity's key as handled and return true.
     */
    private boolean playStampAnimation(ImageView stampView, int index) {
        Animation animation = AnimationUtils.loadAnimation(this.getActivity(), R.anim.stamp_add_anim);
        if (index == this.stampCount - 1) {
            animation.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) {
                }

                // Completion navigation runs at most once until refreshStampsForType clears
                // animationDone.
                public void onAnimationEnd(Animation animation) {
                    if (!StampFragment.this.animationDone) {
                        StampFragment.this.animationDone = true;
                        if (StampFragment.this.activity.isNewMember) {
                            // New members are sent to the user-stamp request with their mobile
                            // number zero-padded to seven digits, so 1234 becomes "0001234";
                            // others go to "complete_stamp".
                            Bundle params = new Bundle();
                            params.putString(
                                "mobile_number",
                                String.format("%1$07d", RootActivityImpl.primaryTracker.getMobileNumber())
                            );
                            StampFragment.this.callback.navigate("", "request_teltalor_api_user_stamp", params);
                        } else {
                            StampFragment.this.callback.navigate(StampFragment.this.fragmentTag, "complete_stamp", null);
                        }
                    }
                }

                public void onAnimationRepeat(Animation animation) {
                }
            });
            stampView.startAnimation(animation);
            // Set when the last slot starts animating, before the listener fires.
            this.activity.isKeyHandled = true;
            return true;
        }
        // Earlier slots animate without any listener and report false.
        stampView.startAnimation(animation);
        return false;
    }

    /**
     * Only the 3×3 branch of applyLayoutType assigns this value.
     */
    double stampSpacing;
    /**
     * Base x of each column and base y of each row for the current layout; the array length of
     * leftPositions is the column count used for slot placement.
     */
    double[] leftPositions;
    double[] topPositions;
    /**
     * Reapplies the layout for the stamp type held by primaryTracker.
     */
    private void reloadLayout() {
        this.applyLayoutType(RootActivityImpl.primaryTracker.getStampType());
    }

    /**
     * Sets slot count, scale, label ratios and coordinate tables for a layout key. The keys use
     * the multiplication sign "×" and the fullwidth plus "＋", so they must match those characters
     * exactly; an unmatched key leaves every field as it was.
     */
    private void applyLayoutType(String type) {
        String testType = RootActivityImpl.couponStore.getLayoutType(type);
        this.layoutType = testType;

        // Missing or empty layout keys fall back to the 25-slot 5×5 grid.
        if (this.layoutType == null || this.layoutType.isEmpty() || this.layoutType.equals("") || this.layoutType.equals("5×5")) {
            this.stampCount = 25;
            this.textXRatio = 0.30;
            this.textYRatio = 0.75;
            this.stampScale = 0.50;
            this.layoutType = "5×5";
            this.leftPositions = new double[]{55, 180, 310, 435, 560};
            this.topPositions = new double[]{133, 237, 341, 445, 549};
        } else if (this.layoutType.equals("3×1")) {
            this.stampCount = 3;
            this.stampScale = 1.05f;
            this.textXRatio = 0.55;
            this.textYRatio = 0.90;
            this.leftPositions = new double[]{50, 260, 470};
            this.topPositions = new double[]{135};
        } else if (this.layoutType.equals("3×2")) {
            this.stampCount = 6;
            this.stampScale = 1.05f;
            this.textXRatio = 0.55;
            this.textYRatio = 0.90;
            this.leftPositions = new double[]{50, 260, 470};
            this.topPositions = new double[]{135, 350};
        } else if (this.layoutType.equals("3×3")) {
            this.stampCount = 9;
            this.stampScale = 0.80f;
            this.stampSpacing = 16;
            this.textXRatio = 0.55;
            this.textYRatio = 0.80;
            this.leftPositions = new double[]{70, 281, 492};
            this.topPositions = new double[]{130, 285, 440};
        } else if (this.layoutType.equals("4×4")) {
            this.stampCount = 16;
            this.stampScale = 0.65f;
            this.textXRatio = 0.45;
            this.textYRatio = 0.85;
            this.leftPositions = new double[]{55, 215, 375, 535};
            this.topPositions = new double[]{135, 270, 410, 547};
        } else if (this.layoutType.equals("3＋2")) {
            this.stampCount = 5;
            this.stampScale = 1.05f;
            this.textXRatio = 0.55;
            this.textYRatio = 0.90;
            this.leftPositions = new double[]{50, 260, 470};
            this.topPositions = new double[]{135, 350};
        } else if (this.layoutType.equals("5×2")) {
            // Ten slots placed with four columns, so slot 9 lands in column 1 of row 2 of the
            // three rows.
            this.stampCount = 10;
            this.stampScale = 0.75;
            this.textXRatio = 0.45;
            this.textYRatio = 0.85;
            this.leftPositions = new double[]{50, 205, 365, 525};
            this.topPositions = new double[]{135, 295, 455};
        } else if (this.layoutType.equals("5×4")) {
            this.stampCount = 20;
            this.textXRatio = 0.30;
            this.textYRatio = 0.75;
            this.stampScale = 0.50;
            this.leftPositions = new double[]{55, 180, 310, 435, 560};
            this.topPositions = new double[]{133, 237, 340, 443};
        } else if (this.layoutType.equals("5×8")) {
            this.stampCount = 40;
            this.textXRatio = 0.30;
            this.textYRatio = 0.75;
            this.stampScale = 0.50;
            this.leftPositions = new double[]{55, 180, 310, 435, 560};
            this.topPositions = new double[]{133, 237, 341, 445, 549, 653, 757, 861};
        } else if (this.layoutType.equals("5×6")) {
            this.stampCount = 30;
            this.textXRatio = 0.30;
            this.textYRatio = 0.75;
            this.stampScale = 0.50;
            this.leftPositions = new double[]{55, 180, 310, 435, 560};
            this.topPositions = new double[]{133, 237, 341, 445, 549, 653};
        } else if (this.layoutType.equals("5×10")) {
            this.stampCount = 50;
            this.textXRatio = 0.30;
            this.textYRatio = 0.75;
            this.stampScale = 0.50;
            this.leftPositions = new double[]{55, 180, 310, 435, 560};
            this.topPositions = new double[]{133, 237, 341, 445, 549, 653, 757, 861, 965, 1069};
        } else if (this.layoutType.equals("4×3＋1")) {
            // Thirteen slots in four columns, so slot 12 is alone in the fourth row.
            this.stampCount = 13;
            this.stampScale = 0.65f;
            this.textXRatio = 0.45;
            this.textYRatio = 0.85;
            this.leftPositions = new double[]{55, 215, 375, 535};
            this.topPositions = new double[]{135, 270, 410, 545};
        } else if (this.layoutType.equals("5×20")) {
            // One hundred slots in rows 104 apart, from 133 down to 2109.
            this.stampCount = 100;
            this.textXRatio = 0.30;
            this.textYRatio = 0.75;
            this.stampScale = 0.50;
            this.leftPositions = new double[]{55, 180, 310, 435, 560};
            this.topPositions = new double[]{133, 237, 341, 445, 549, 653, 757, 861, 965, 1069, 1173, 1277, 1381, 1485, 1589, 1693, 1797, 1901, 2005, 2109};
        }
    }

    /**
     * Places a newly arrived image into every drawn slot whose tag matches imageUrl, on the main
     * thread since the callback may run elsewhere. Slots at or beyond the read-stamp count animate
     * as new.
     */
    private void updateStampImage(Bitmap stampBitmap, String imageUrl) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            public void run() {
                float shakeLevel = StampFragment.this.activity.getShakeLevel() * StampFragment.this.activity.getScaleFactor();
                // The loop covers stamps couponStore holds, capped at the layout's slot count.
                int loadedCount = RootActivityImpl.couponStore.getStampCount();
                int totalCount = RootActivityImpl.primaryTracker.getReadStampCount();

                for (int index = 0; index < loadedCount && index < StampFragment.this.stampCount; index++) {
                    String beaconKey = "beacon." + imageUrl;
                    String tag = RootActivityImpl.couponStore.getStampTag(index);
                    int qrStampId = StampFragment.this.findQrStampId(tag, index);
                    String qrKey = new String("qr," + String.valueOf(qrStampId));
                    // A beacon slot matches "beacon." + imageUrl, StampPlus and QR-tagged slots
                    // match imageUrl itself, and QR slots also match "qr,<stampId>".
                    if (tag.equals(beaconKey) || tag.equals(imageUrl) || qrKey.equals(imageUrl)) {
                        if (StampFragment.this.leftPositions == null || StampFragment.this.topPositions == null) {
                            StampFragment.this.reloadLayout();
                        }
                        int column = StampFragment.this.leftPositions.length;

                        // The view must already exist from addStampView; it is looked up across
                        // the whole root layout by its slot tag.
                        ImageView stampView = StampFragment.this.rootLayout.findViewWithTag("STAMP_" + String.valueOf(index));
                        stampView.setImageBitmap(stampBitmap);
                        // Stamps the user has not yet seen, index at or above the read count,
                        // animate as they appear.
                        if (index >= totalCount) {
                            StampFragment.this.playStampAnimation(stampView, index);
                        }

                        StampFragment.this.stampMode = RootActivityImpl.primaryTracker.getStampType();
                        FrameLayout.LayoutParams stampParams = new FrameLayout.LayoutParams(-2, -2);
                        stampParams.gravity = 48;
                        // The regular branch nudges stamps by 4 px instead of applying
                        // stampOffsetY; other types use the same placement as addStampView.
                        if (StampFragment.this.stampMode == "regular") {
                            stampParams.leftMargin = (int) ((double) shakeLevel * StampFragment.this.leftPositions[index % column] + 4.0D);
                            stampParams.topMargin = (int) ((double) shakeLevel * StampFragment.this.topPositions[index / column] + 4.0D);
                        } else {
                            stampParams.leftMargin = (int) ((double) shakeLevel * StampFragment.this.leftPositions[index % column]);
                            stampParams.topMargin = (int) ((double) shakeLevel * StampFragment.this.topPositions[index / column]
                                    + StampFragment.this.stampOffsetY);
                        }
                        stampView.setLayoutParams(stampParams);
                        stampView.invalidate();

                        // The label is repositioned with the same ratios relative to the now-known
                        // bitmap size and made visible.
                        TextView nameView = StampFragment.this.rootLayout.findViewWithTag("STAMP_TEXT_" + String.valueOf(index));
                        FrameLayout.LayoutParams textParams = new FrameLayout.LayoutParams(-2, -2);
                        textParams.gravity = 48;
                        if (StampFragment.this.stampMode == "regular") {
                            textParams.leftMargin = (int) ((double) shakeLevel * StampFragment.this.leftPositions[index % column]
                                + (double) ((int) ((double) stampBitmap.getWidth() * StampFragment.this.textXRatio))
                                + 8.0D);
                            textParams.topMargin = (int) ((double) shakeLevel * StampFragment.this.topPositions[index / column]
                                + (double) ((int) ((double) stampBitmap.getHeight() * StampFragment.this.textYRatio))
                                + 4.0D);
                        } else {
                            // Outside the regular branch the label's left margin adds the
                            // truncated pixel offset without the extra 8 px.
                            textParams.leftMargin = (int) ((double) shakeLevel * StampFragment.this.leftPositions[index % column])
                                + (int) ((double) stampBitmap.getWidth() * StampFragment.this.textXRatio);
                            textParams.topMargin = (int) ((double) shakeLevel * StampFragment.this.topPositions[index / column]
                                + (double) ((int) ((double) stampBitmap.getHeight() * StampFragment.this.textYRatio))
                                + StampFragment.this.stampOffsetY);
                        }
                        nameView.setLayoutParams(textParams);
                        nameView.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }

    /**
     * Shows the member's mobile number on the board when the activity enables it; resetStampBoard
     * re-adds it after clearing.
     */
    TextView mobileNumberView;

    /**
     * Refreshes the comment box from couponStore for the current stamp type, if it has been
     * created.
     */
    private void updatePointText() {
        if (this.nameViewHolder != null) {
            String title = RootActivityImpl.couponStore.getComment(RootActivityImpl.primaryTracker.getStampType());
            this.nameViewHolder.setText(title);
        }
    }

    TextView countLabel;

    /**
     * A scanned QR value is converted to a QR code id and handed to the "NFCStamp" navigation as
     * "QRCODE_ID", with the progress indicator shown.
     */
    @Override
    public void onQrCodeScanned(String qrData) {
        String qrCode = NfcTagParser.toQrCodeId(this.getActivity(), qrData);
        Bundle params = new Bundle();
        params.putString("QRCODE_ID", qrCode);
        this.activity.showProgress(true);
        this.callback.navigate("NFCStamp", "nfc_stamp", params);
    }

    /**
     * Closes the NFC dialog first, then offers to open the system NFC settings; the positive
     * button starts them with request code 4951, which onActivityResult checks.
     */
    @Override
    public void showNfcSettingsDialog() {
        if (this.nfcDialog != null) {
            this.nfcDialog.dismiss();
        }

        String title = this.getResources().getString(R.string.dialog_open_setting_title);
        String message = this.getResources().getString(R.string.dialog_open_setting_message);
        String okButton = this.getResources().getString(R.string.dialog_open_setting_button_1);
        String cancelButton = this.getResources().getString(R.string.dialog_open_setting_button_2);

        AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(okButton, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // "android.settings.NFC_SETTINGS" is the platform action for the NFC settings
                // screen.
                Intent intent = new Intent("android.settings.NFC_SETTINGS");
                StampFragment.this.startActivityForResult(intent, 4951);
            }
        });
        builder.setNegativeButton(cancelButton, null);
        builder.create().show();
    }

    /**
     * Tells the user NFC is not available; the single button only closes the alert.
     */
    @Override
    public void showNfcDisabledDialog() {
        if (this.nfcDialog != null) {
            this.nfcDialog.dismiss();
        }

        String title = this.getResources().getString(R.string.dialog_notify_not_nfc_title);
        String message = this.getResources().getString(R.string.dialog_notify_not_nfc_message);
        String okButton = this.getResources().getString(R.string.dialog_open_setting_button_1);

        AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(okButton, null);
        builder.create().show();
    }

    /**
     * Receives a stamp image from ImageAccessor, caches it under the key addStampView reads,
     * scales it and places it. "maintenance" as the key switches to the maintenance screen
     * instead.
     */
    @Override
    public void onImageLoaded(Bitmap stampBitmap, String imageUrl) {
        if (imageUrl.equals("maintenance")) {
            this.activity.navigate(this.fragmentTag, "maintenance", null);
            return;
        }

        // A missing image is replaced by the normal stamp and not cached, so a later draw finds no
        // cache entry and requests again only if its id was not already requested.
        if (stampBitmap == null) {
            String path = AppPreferences.getInstance(this.activity.getApplicationContext()).getUrlCommonCommon() + "stamp/stamp_nomal.png";
            stampBitmap = ResourceUtil.loadBitmap(new File(path).getAbsolutePath());
        } else if (imageUrl.equals("StampPlus")) {
            BitmapCache.INSTANCE.put(imageUrl, stampBitmap);
        } else if (imageUrl.startsWith("qr,") || imageUrl.startsWith("QR")) {
            BitmapCache.INSTANCE.put(imageUrl, stampBitmap);
        } else {
            // Any other key is taken as a beacon id, giving the cache key "beacon.<id>" that
            // matches the beacon tag.
            BitmapCache.INSTANCE.put("beacon." + imageUrl, stampBitmap);
        }

        // The cached copy stays unscaled; only the copy placed on screen is resized.
        if (this.activity.getScaleFactor() != 1.0f || this.stampScale != 1.0d) {
            String normalPath = AppPreferences.getInstance(this.activity.getApplicationContext()).getUrlCommonCommon() + "stamp/stamp_nomal.png";
            Bitmap normalBitmap = ResourceUtil.loadBitmap(new File(normalPath).getAbsolutePath());
            stampBitmap = BitmapScaler.scaleBitmap(
                stampBitmap,
                (double) normalBitmap.getWidth() * this.activity.getScaleFactor() * this.stampScale,
                (double) normalBitmap.getHeight() * this.activity.getScaleFactor() * this.stampScale
            );
        }
        this.updateStampImage(stampBitmap, imageUrl);
    }

    /**
     * Rebuilds the scrolling container's children in order: board, count row, optional QR button,
     * optional NFC button, explanation image and comment box, then sets stampOffsetY and the
     * pull-to-refresh handler. run calls clearContainer first, because the kept board can only be
     * added to one parent.
     */
    public void createStampViews() {
        this.refreshLayout = rootLayout.findViewById(R.id.swipeRefreshLayout);
        this.stampContainer = this.refreshLayout.findViewById(R.id.scrollView1).findViewById(R.id.stamp_linear);
        // stampMode keeps the raw type, while the local mode falls back to "regular" for
        // background and offset choices.
        this.stampMode = RootActivityImpl.primaryTracker.getStampType();
        String mode = RootActivityImpl.primaryTracker.getStampType();
        if (mode == null || mode.isEmpty() || mode.length() == 0) {
            mode = "regular";
        }

        // The board background file depends on the stamp type and is read from the template
        // folder.
        String bgFileName = RootActivityImpl.couponStore.getBackgroundFile(mode);
        int dpi = this.getActivity().getResources().getDisplayMetrics().densityDpi;
        WindowManager wm = (WindowManager) this.getActivity().getSystemService("window");
        Display display = wm.getDefaultDisplay();
        android.graphics.Point size = new android.graphics.Point();
        display.getSize(size);
        this.screenWidth = size.x;

        String bgPath = AppPreferences.getInstance(this.activity.getApplicationContext()).getUrlTemplate() + bgFileName;
        Bitmap bgBitmap = ResourceUtil.loadBitmap(new File(bgPath).getAbsolutePath());
        // Images are drawn at their file size times the activity's scale factor, for example 1.5
        // turns a 720 px wide background into 1080 px.
        if (this.activity.getScaleFactor() != 1.0F) {
            bgBitmap = BitmapScaler.scaleBitmap(bgBitmap,
                    (double)bgBitmap.getWidth() * (double)this.activity.getScaleFactor(),
                    (double)bgBitmap.getHeight() * (double)this.activity.getScaleFactor());
        }

        int bgHeight = bgBitmap.getHeight();
        Drawable bgDrawable = new BitmapDrawable(this.getResources(), bgBitmap);
        float shakeLevel = this.activity.getShakeLevel() * this.activity.getScaleFactor();

        // The board is created once and only its background is replaced, so stamp views already on
        // it stay.
        if (this.stampBoard == null) {
            this.stampBoard = new FrameLayout(this.getActivity());
        }
        this.stampBoard.setBackground(bgDrawable);

        LinearLayout.LayoutParams boardParams = new LinearLayout.LayoutParams(-2, -2);
        boardParams.gravity = 49;
        // 49 is top and horizontally centered; with touchX 1080 the board starts 27 px down.
        boardParams.topMargin = (int) ((double) this.activity.getTouchX() * 0.025D);
        this.stampBoard.setLayoutParams(boardParams);

        if (this.activity.showMobileNumber) {
            this.mobileNumberView = new TextView(this.getActivity());
            // Seven-digit zero padding, as in the completion navigation, and hidden for guest
            // sessions.
            String mobileNumber = String.format("%1$07d", RootActivityImpl.primaryTracker.getMobileNumber());
            this.mobileNumberView.setText(mobileNumber);
            this.mobileNumberView.setTextColor(Color.BLACK);
            this.mobileNumberView.setTextSize(16.0F * this.activity.getScaleFactor() / this.activity.density);
            FrameLayout.LayoutParams numberParams = new FrameLayout.LayoutParams(-2, -2);
            numberParams.gravity = 48;
            numberParams.leftMargin = (int) ((double) shakeLevel * 530.0D);
            numberParams.topMargin = (int) (27.0F * shakeLevel);
            this.mobileNumberView.setLayoutParams(numberParams);
            this.stampBoard.addView(this.mobileNumberView);
            if (this.activity.isGuestSession) {
                this.mobileNumberView.setVisibility(View.GONE);
            }
        }
        this.stampContainer.addView(this.stampBoard);

        // The count row's height is a tenth of touchX, 108 px for 1080, and 8388613 aligns it to
        // the end side.
        this.countLayout = new LinearLayout(this.getActivity());
        this.countLayout.setOrientation(LinearLayout.HORIZONTAL);
        this.countLayout.setBackgroundResource(R.drawable.frame_border_stamp_black);
        LinearLayout.LayoutParams countParams = new LinearLayout.LayoutParams(-2, (int) ((double) this.activity.getTouchX() * 0.1D));
        countParams.gravity = 8388613;
        countParams.rightMargin = (int) ((double) this.activity.getTouchX() * 0.025D);
        countParams.topMargin = (int) (10.0F * this.activity.getScaleFactor());
        this.countLayout.setLayoutParams(countParams);

        TextView label = new TextView(this.getContext());
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(-2, -2);
        labelParams.leftMargin = (int) ((double) this.activity.getTouchX() * 0.02D);
        labelParams.gravity = 17;
        label.setLayoutParams(labelParams);
        label.setTextSize(14.0F * this.activity.getScaleFactor() / this.activity.density);
        label.setTypeface(Typeface.DEFAULT_BOLD);
        label.setTextColor(Color.rgb(255, 255, 255));
        label.setText(this.getResources().getString(R.string.stamp_count_text) + "  ");
        this.countLayout.addView(label);

        this.stampCountView = new TextView(this.getActivity());
        this.stampCountView.setTextSize(18.0F * this.activity.getScaleFactor() / this.activity.density);
        this.stampCountView.setTypeface(Typeface.DEFAULT_BOLD);
        this.stampCountView.setTextColor(Color.rgb(255, 255, 255));
        this.stampCountView.setGravity(16);
        LinearLayout.LayoutParams countViewParams = new LinearLayout.LayoutParams(-2, -2);
        countViewParams.rightMargin = (int) ((double) this.activity.getTouchX() * 0.02D);
        countViewParams.gravity = 17;
        this.stampCountView.setLayoutParams(countViewParams);
        this.countLayout.addView(this.stampCountView);
        this.stampContainer.addView(this.countLayout);
        // Must follow creation of stampCountView, which updateStampCount writes to.
        this.updateStampCount();

        // The QR reader button appears only when both the session and the second-launch cache
        // enable it.
        if (RootActivityImpl.sessionHolder.isQrStampEnabled() && RootActivityImpl.secondLaunchCache.isQrReaderEnabled()) {
            this.qrReaderButton = new ImageView(this.getActivity());
            String qrBtnPath = AppPreferences.getInstance(this.activity.getApplicationContext()).getUrlTemplate() + "qr/qrcode_reader_btn.png";
            Bitmap qrBtnBitmap = ResourceUtil.loadBitmap(new File(qrBtnPath).getAbsolutePath());
            if (this.activity.getScaleFactor() != 1.0F) {
                qrBtnBitmap = BitmapScaler.scaleBitmap(qrBtnBitmap,
                        (double)qrBtnBitmap.getWidth() * (double)this.activity.getScaleFactor(),
                        (double)qrBtnBitmap.getHeight() * (double)this.activity.getScaleFactor());
            }
            this.qrReaderButton.setImageBitmap(qrBtnBitmap);
            this.qrReaderButton.setBackground((Drawable) null);
            this.qrReaderButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            this.qrReaderButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    StampFragment.this.callback.navigate(StampFragment.this.fragmentTag, "move_qrcode", null);
                }
            });
            LinearLayout.LayoutParams qrBtnParams = new LinearLayout.LayoutParams(-2, -2);
            qrBtnParams.gravity = 1;
            qrBtnParams.leftMargin = (int) (30.0F * this.activity.getScaleFactor());
            qrBtnParams.rightMargin = (int) (30.0F * this.activity.getScaleFactor());
            qrBtnParams.topMargin = (int) (35.0F * this.activity.getScaleFactor());
            this.qrReaderButton.setLayoutParams(qrBtnParams);
            this.stampContainer.addView(this.qrReaderButton);
        }

        // The NFC button opens the NFC dialog through the activity; its top gap shrinks to 20 when
        // a QR button sits above it.
        if (RootActivityImpl.secondLaunchCache.isNfcStampEnabled()) {
            this.nfcButton = new ImageView(this.getActivity());
            String nfcBtnPath = AppPreferences.getInstance(this.activity.getApplicationContext()).getUrlTemplate() + "nfc/nfc_stamp_btn.png";
            Bitmap nfcBtnBitmap = ResourceUtil.loadBitmap(new File(nfcBtnPath).getAbsolutePath());
            if (this.activity.getScaleFactor() != 1.0F) {
                nfcBtnBitmap = BitmapScaler.scaleBitmap(nfcBtnBitmap,
                        (double)nfcBtnBitmap.getWidth() * (double)this.activity.getScaleFactor(),
                        (double)nfcBtnBitmap.getHeight() * (double)this.activity.getScaleFactor());
            }
            this.nfcButton.setImageBitmap(nfcBtnBitmap);
            this.nfcButton.setBackground((Drawable) null);
            this.nfcButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            this.nfcButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    StampFragment.this.activity.navigate(StampFragment.this.fragmentTag, "open_nfc_dialog", null);
                }
            });
            LinearLayout.LayoutParams nfcBtnParams = new LinearLayout.LayoutParams(-2, -2);
            nfcBtnParams.gravity = 1;
            nfcBtnParams.leftMargin = (int) (30.0F * this.activity.getScaleFactor());
            nfcBtnParams.rightMargin = (int) (30.0F * this.activity.getScaleFactor());
            if (RootActivityImpl.sessionHolder.isQrStampEnabled() && RootActivityImpl.secondLaunchCache.isQrReaderEnabled()) {
                nfcBtnParams.topMargin = (int) (20.0F * this.activity.getScaleFactor());
            } else {
                nfcBtnParams.topMargin = (int) (35.0F * this.activity.getScaleFactor());
            }
            this.nfcButton.setLayoutParams(nfcBtnParams);
            this.stampContainer.addView(this.nfcButton);
        }

        Bitmap explainBitmap;
        // Rank-up sessions show a different explanation image.
        if (RootActivityImpl.sessionHolder.isRankUpEnabled()) {
            String explainPath = AppPreferences.getInstance(this.activity.getApplicationContext()).getUrlTemplate() + "stamp/stamp_explain_rankup.png";
            explainBitmap = ResourceUtil.loadBitmap(new File(explainPath).getAbsolutePath());
        } else {
            String explainPath = AppPreferences.getInstance(this.activity.getApplicationContext()).getUrlTemplate() + "stamp/stamp_explain.png";
            explainBitmap = ResourceUtil.loadBitmap(new File(explainPath).getAbsolutePath());
        }

        if (this.activity.getScaleFactor() != 1.0F) {
            explainBitmap = BitmapScaler.scaleBitmap(explainBitmap,
                    (double)explainBitmap.getWidth() * (double)this.activity.getScaleFactor(),
                    (double)explainBitmap.getHeight() * (double)this.activity.getScaleFactor());
        }

        this.explainImage = new ImageView(this.getActivity());
        this.explainImage.setImageBitmap(explainBitmap);
        LinearLayout.LayoutParams explainParams = new LinearLayout.LayoutParams(-2, -2);
        explainParams.topMargin = (int) (30.0F * this.activity.getScaleFactor());
        this.explainImage.setLayoutParams(explainParams);
        this.stampContainer.addView(this.explainImage);

        // Comment box padding is 3.6 % of touchX on every side.
        int padding = (int)((double)this.activity.getTouchX() * 0.036D);
        if (this.nameViewHolder == null) {
            this.nameViewHolder = new TextView(this.getActivity());
        }
        this.nameViewHolder.setBackgroundResource(R.drawable.stamp_comment_bg);
        String mechName = RootActivityImpl.couponStore.getComment(RootActivityImpl.primaryTracker.getStampType());
        this.nameViewHolder.setText(mechName);
        this.nameViewHolder.setTextColor(Color.RED);
        // This text size is multiplied by the scale factor without dividing by density, unlike the
        // other labels here.
        this.nameViewHolder.setTextSize(16.0F * this.activity.getScaleFactor());
        this.nameViewHolder.setPadding(padding, padding, padding, padding);
        // The box width is 90.1 % of touchX; the large bottom margin leaves space below the last
        // item in the scroll view.
        LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(
                (int)((double)this.activity.getTouchX() * 0.901D), -2);
        nameParams.gravity = 49;
        nameParams.topMargin = (int)((double)this.activity.getTouchX() * 0.07D);
        nameParams.leftMargin = (int)(30.0F * this.activity.getScaleFactor());
        nameParams.rightMargin = (int)(30.0F * this.activity.getScaleFactor());
        nameParams.bottomMargin = (int)(230.0F * this.activity.getScaleFactor());
        this.nameViewHolder.setLayoutParams(nameParams);
        this.stampContainer.addView(this.nameViewHolder);

        // Computed after the board is built but before run adds stamps, so the first stamps
        // already use the right offset.
        if (mode.length() != 0 && !mode.equals("regular")) {
            this.stampOffsetY = (int)((double)this.activity.getTouchX() * 0.092D);
        } else {
            this.stampOffsetY = 0;
        }

        // Pull-to-refresh stays off until run finishes drawing and no last-slot animation is
        // running.
        this.refreshLayout.setEnabled(false);
        this.refreshLayout.setRefreshing(false);
        this.refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // After 100 ms it clears the container, asks the activity for "STAMP_REQUEST" and
                // starts this Runnable, which rebuilds the screen; it bails out if the fragment
                // has been destroyed meanwhile.
                StampFragment.this.refreshLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (StampFragment.this.activity == null || StampFragment.this.rootLayout == null) {
                            return;
                        }
                        StampFragment.this.activity.isDialogShowing = true;
                        StampFragment.this.activity.showProgress(true);
                        StampFragment.this.clearContainer();
                        StampFragment.this.activity.networkAccessor2.request("STAMP_REQUEST", StampFragment.this.activity, null, null);
                        StampFragment.this.activity.sendNoticeSetting("stamp");
                        (new Thread(StampFragment.this)).start();
                    }
                }, 100L);
            }
        });
        // Building ends by hiding the progress indicator shown during refresh.
        this.activity.isDialogShowing = false;
        this.activity.showProgress(false);
    }

    /** Dismisses the NFC dialog, if it shows. */
    public void dismissNfcDialog() {
        // Dismiss is only called while the dialog is attached to a fragment manager.
        if (this.nfcDialog != null && this.nfcDialog.isAdded()) {
            this.nfcDialog.dismiss();
        }
    }

    // Replaces any NFC dialog already present and shows it again
    public void openNfcDialog() {
        // Without a fragment manager nothing is shown; the removal and the new dialog go into one
        // transaction placed on the back stack.
        FragmentManager manager = this.getFragmentManager();
        if (manager != null) {
            FragmentTransaction transaction = this.getFragmentManager().beginTransaction();
            Fragment dialog = manager.findFragmentByTag("NFCDialog");
            if (dialog != null) {
                transaction.remove(dialog);
            }
            transaction.addToBackStack((String)null);
            this.nfcDialog.showDialog(transaction);
        }
    }

    /**
     * Removes everything from the scroll container, including the board; the board keeps its own
     * children.
     */
    public void clearContainer() {
        if (this.stampContainer != null) {
            this.stampContainer.removeAllViews();
        }
    }

    /**
     * Clears stamps and labels from the board but puts the mobile number view back.
     */
    public void resetStampBoard() {
        if (this.stampBoard != null) {
            this.stampBoard.removeAllViews();
            if (this.mobileNumberView != null) {
                this.stampBoard.addView(this.mobileNumberView);
            }
        }
    }

    /**
     * Handles the return from NFC settings started with code 4951; every result is passed to the
     * superclass afterwards.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 4951) {
            NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this.getActivity());
            // A missing adapter or NFC still off counts as disabled.
            if (nfcAdapter != null && nfcAdapter.isEnabled()) {
                Toast.makeText(this.getActivity(), "NFC was enabled", Toast.LENGTH_SHORT).show();
                Handler handler = new Handler(Looper.getMainLooper());
                // When NFC is on, the NFC dialog reopens after 500 ms, unless the fragment was
                // destroyed in between.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (StampFragment.this.activity == null) {
                            return;
                        }
                        StampFragment.this.activity.navigate(StampFragment.this.fragmentTag, "open_nfc_dialog", null);
                    }
                }, 500L);
            } else {
                Toast.makeText(this.getActivity(), "NFC was disabled", Toast.LENGTH_SHORT).show();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Sets the fragment tag, keeps the activity and resources, wires ImageAccessor's callback to
     * this fragment and creates the NFC dialog manager; onCreateView relies on these fields.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.fragmentTag = "StampFragment";
        this.activity = (RootActivityImpl)this.getActivity();
        this.resources = this.getActivity().getResources();
        this.apiAccessor = new ImageAccessor(this.getActivity());
        this.apiAccessor.setCallback(this);
        this.getResources().getDisplayMetrics();
        // layoutUnit is touchX truncated to int.
        this.layoutUnit = (int)this.activity.getTouchX();
        this.nfcDialog = NfcDialogManager.newInstance(this);
    }

    /**
     * The root view is kept across view re-creation. On return it is detached from its old parent
     * before being handed back, because a view may have only one parent. A fresh build happens
     * whenever no root view is kept.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A kept root is detached from its former parent before reuse; the NEC setup below runs
        // only on the first build.
        if (this.rootLayout != null) {
            ViewGroup parent = (ViewGroup)this.rootLayout.getParent();
            if (parent != null) {
                parent.removeView(this.rootLayout);
            }
        } else {
            // Inflated with a null parent and given the common wood background.
            this.rootLayout = (RelativeLayout)this.getActivity().getLayoutInflater().inflate(R.layout.fragment_stamp, null);
            String bgPath = AppPreferences.getInstance(this.activity.getApplicationContext()).getUrlCommonCommon() + "common/bg_wood.png";
            Bitmap bgBitmap = ResourceUtil.loadBitmap(new File(bgPath).getAbsolutePath());
            Drawable bgDrawable = new BitmapDrawable(this.resources, bgBitmap);
            this.rootLayout.setBackground(bgDrawable);
            // Loads the coordinate tables early so addStampView and updateStampImage have
            // positions.
            this.reloadLayout();
            this.necStampView = this.rootLayout.findViewById(R.id.necView);
            this.necStampView.setNecEnabled(RootActivityImpl.sessionHolder.isNecStampEnabled());
            // The Echoss layout needs display metrics before the NEC view's touch and effect
            // options and its own initialize; initialize's result sets necInitialized.
            if (RootActivityImpl.sessionHolder.isNecStampEnabled()) {
                DisplayMetrics metrics = new DisplayMetrics();
                this.getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
                ((EchossLayout)this.necStampView).init(metrics);
                this.necStampView.enableMultiTouch(false);
                this.necStampView.applyStampingEffect(true);
                this.necStampView.ignoreMultitouchZoomAction(false);
                this.necInitialized = this.necStampView.initialize(this.getActivity(), this);
            }
        }
        (new Thread(this)).start();

        // Each call starts a new thread running run, which rebuilds the screen about 800 ms later.
        return this.rootLayout;
    }

    /**
     * Releases views, backgrounds and the image accessor and nulls each field, so later posted
     * runnables see null and stop.
     */
    public void onDestroy() {
        if (this.rootLayout != null) {
            this.rootLayout.setBackground((Drawable) null);
            this.rootLayout.removeAllViews();
            this.rootLayout = null;
        }

        if (this.refreshLayout != null) {
            this.refreshLayout.setOnRefreshListener(null);
            this.refreshLayout.removeAllViews();
            this.refreshLayout = null;
        }

        // With activity null, run and the delayed refresh and NFC runnables return without
        // touching views.
        this.activity = null;
        this.resources = null;

        if (this.stampContainer != null) {
            this.stampContainer.setBackground((Drawable) null);
            this.stampContainer.removeAllViews();
            this.stampContainer = null;
        }

        if (this.apiAccessor != null) {
            this.apiAccessor.release();
            this.apiAccessor = null;
        }

        if (this.stampBoard != null) {
            this.stampBoard.setBackground((Drawable) null);
            this.stampBoard.removeAllViews();
            this.stampBoard = null;
        }

        if (this.explainImage != null) {
            this.explainImage.setImageDrawable((Drawable) null);
            this.explainImage.setBackground((Drawable) null);
            this.explainImage = null;
        }

        if (this.nameViewHolder != null) {
            this.nameViewHolder.setBackground((Drawable) null);
            this.nameViewHolder = null;
        }

        if (this.unusedHolder != null) {
            this.unusedHolder.setBackground((Drawable) null);
            this.unusedHolder.removeAllViews();
            this.unusedHolder = null;
        }

        if (this.qrReaderButton != null) {
            this.qrReaderButton.setImageDrawable((Drawable) null);
            this.qrReaderButton.setBackground((Drawable) null);
            this.qrReaderButton = null;
        }

        if (this.nfcButton != null) {
            this.nfcButton.setImageDrawable((Drawable) null);
            this.nfcButton.setBackground((Drawable) null);
            this.nfcButton = null;
        }

        if (this.countLabel != null) {
            this.countLabel.setBackground((Drawable) null);
            this.countLabel = null;
        }

        if (this.countLayout != null) {
            this.countLayout.setBackground((Drawable) null);
            this.countLayout.removeAllViews();
            this.countLayout = null;
        }

        if (this.stampCountView != null) {
            this.stampCountView.setBackground((Drawable) null);
            this.stampCountView = null;
        }

        // Dropping the list means requests from this instance cannot be deduplicated after
        // destruction.
        if (this.requestedStampIds != null) {
            this.requestedStampIds.clear();
            this.requestedStampIds = null;
        }

        if (this.necStampView != null) {
            this.necStampView = null;
        }

        if (this.nfcDialog != null) {
            this.nfcDialog = null;
        }

        if (this.mobileNumberView != null) {
            this.mobileNumberView.setBackground((Drawable) null);
            this.mobileNumberView = null;
        }

        super.onDestroy();
    }

    /**
     * Stops Echoss retries while initialization has not succeeded, and tells the activity the
     * stamp screen is no longer active.
     */
    public void onPause() {
        if (!this.echossInitialized) {
            EchossManager.stopEchossLibAutoRetry();
        }
        super.onPause();
        if (this.activity != null) {
            this.activity.isStampScreenActive = false;
        }
    }

    /**
     * Marks the stamp screen active, resets navigation buttons, registers the footer item,
     * requests READ_PHONE_STATE or starts Echoss for NEC stamps, and logs the screen view.
     */
    public void onResume() {
        super.onResume();
        if (this.activity != null) {
            this.activity.resetBusyFlag();
            this.activity.isStampScreenActive = true;
            this.activity.sendNoticeSetting("stamp");
            // Retry count handed to the activity for its calls.
            this.activity.callRetryCount = 2;

            // A navigation index of 0 or above shows that item's icon; below 0 shows the default
            // left button 0 or right button 2.
            if (this.activity.mainFragment != null) {
                if (this.leftNavigation >= 0) {
                    this.activity.mainFragment.updateNavIcon(this.leftNavigation, 0);
                    this.activity.mainFragment.setNavClickListener(this.leftNavigation, 0);
                } else {
                    this.activity.mainFragment.updateLeftButton(0);
                    this.activity.mainFragment.setLeftClickListener(0);
                }
                if (this.rightNavigation >= 0) {
                    this.activity.mainFragment.updateNavIcon(this.rightNavigation, 1);
                    this.activity.mainFragment.setNavClickListener(this.rightNavigation, 1);
                } else {
                    this.activity.mainFragment.updateRightButton(2);
                    this.activity.mainFragment.setRightClickListener(2);
                }
            }

            if (this.activity.mainFragment2 != null) {
                this.activity.addFooterItem("STAMP,", (Bundle) null);
                this.activity.setFragmentVisible(true);
            }

            if (RootActivityImpl.sessionHolder.isNecStampEnabled()) {
                // Before API 23 permissions are granted at install, so Echoss starts directly.
                if (Integer.valueOf(Build.VERSION.SDK_INT) >= 23) {
                    String[] permissions = new String[]{"android.permission.READ_PHONE_STATE"};
                    // 0 is PERMISSION_GRANTED; Echoss starts only once the permission is held, so
                    // after a grant the next onResume starts it.
                    if (ContextCompat.checkSelfPermission(this.getActivity(), "android.permission.READ_PHONE_STATE") != 0) {
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this.getActivity(), "android.permission.READ_PHONE_STATE")) {
                            FragmentActivity hostActivity = this.getActivity();
                            ActivityCompat.requestPermissions(hostActivity, permissions, 1002);
                        } else if (!this.nfcPermissionRequested) {
                            this.nfcPermissionRequested = true;
                            FragmentActivity hostActivity = this.getActivity();
                            ActivityCompat.requestPermissions(hostActivity, permissions, 1002);
                        }
                    } else {
                        this.initEchoss();
                    }
                } else {
                    this.initEchoss();
                }
            }

            // Reports the stamp screen name and this class name to Firebase Analytics.
            AnalyticsTracker.trackScreen(this.activity.getFirebaseAnalytics(), this.getString(R.string.ga_stamp), this.getClass().getName());
        }
    }

    /**
     * Resetting here lets the permission request in onResume happen again after the fragment
     * restarts.
     */
    public void onStart() {
        super.onStart();
        this.nfcPermissionRequested = false;
    }

    /**
     * Waits 800 ms on the background thread, then on the main thread rebuilds the container and
     * adds views for stamps not yet drawn. Any exception, such as an interrupted sleep, ends the
     * method without drawing.
     */
    public void run() {
        try {
            Thread.sleep(800L);
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                public void run() {
                    // The fragment may be destroyed during the wait; then nothing is drawn.
                    if (StampFragment.this.activity == null || StampFragment.this.rootLayout == null) {
                        return;
                    }
                    if (StampFragment.this.refreshLayout != null) {
                        StampFragment.this.refreshLayout.setEnabled(false);
                    }

                    StampFragment.this.activity.showProgress(false);
                    // Clearing first lets createStampViews re-add the kept board to the container.
                    StampFragment.this.clearContainer();
                    StampFragment.this.createStampViews();

                    // After a normal build both views exist, so this path only refreshes the
                    // comment and count.
                    if (StampFragment.this.nameViewHolder != null && StampFragment.this.stampBoard != null) {
                        String title = RootActivityImpl.couponStore.getComment(RootActivityImpl.primaryTracker.getStampType());
                        StampFragment.this.nameViewHolder.setText(title);
                        StampFragment.this.updateStampCount();
                    } else {
                        StampFragment.this.createStampViews();
                        StampFragment.this.stampMode = RootActivityImpl.primaryTracker.getStampType();
                        StampFragment.this.setStampType(RootActivityImpl.primaryTracker.getStampType());
                        StampFragment.this.removeStampViews();
                        StampFragment.this.updateStampCount();
                    }

                    StampFragment.this.activity.showProgress(false);
                    // loadedCount records how many stamps are now drawn, the starting point for
                    // refreshStampsForType.
                    int totalStampCount = RootActivityImpl.couponStore.getStampCount();
                    StampFragment.this.loadedCount = totalStampCount;
                    int savedCount = RootActivityImpl.primaryTracker.getReadStampCount();
                    boolean isLastStamp = false;

                    // Slots whose view already exists on the kept board are skipped. Last slot and
                    // unread slots animate: with 5 stamps, 3 read and 25 slots, slots 0 to 2
                    // appear still and 3 to 4 animate.
                    for (int i = 0; i < totalStampCount; i++) {
                        ImageView existingView = StampFragment.this.rootLayout.findViewWithTag("STAMP_" + String.valueOf(i));
                        if (existingView == null) {
                            // Extra stamps beyond the layout's slots are not drawn.
                            if (i >= StampFragment.this.stampCount) {
                                break;
                            }
                            if (i == StampFragment.this.stampCount - 1) {
                                isLastStamp = StampFragment.this.addStampView(i, true);
                            } else if (i >= savedCount) {
                                isLastStamp = StampFragment.this.addStampView(i, true);
                            } else {
                                isLastStamp = StampFragment.this.addStampView(i, false);
                            }
                        }
                    }

                    // A difference between held and read stamps asks the host to update the unread
                    // count.
                    if (totalStampCount != savedCount) {
                        StampFragment.this.callback.navigate(StampFragment.this.fragmentTag, "unread_stamp_update", null);
                    }

                    // isLastStamp reflects the last addStampView call made; while the last-slot
                    // animation runs, pull-to-refresh stays disabled.
                    if (!isLastStamp && StampFragment.this.refreshLayout != null) {
                        StampFragment.this.refreshLayout.setEnabled(true);
                    }

                    if (StampFragment.this.refreshLayout != null && StampFragment.this.refreshLayout.isRefreshing()) {
                        StampFragment.this.refreshLayout.setRefreshing(false);
                    }

                    // Signals the activity once drawing is done, when the main fragment is
                    // present.
                    if (StampFragment.this.activity != null && StampFragment.this.activity.mainFragment != null) {
                        StampFragment.this.activity.runInBackground(true);
                    }
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Needs stampCountView, which createStampViews creates.
     */
    public void updateStampCount() {
        String countText = RootActivityImpl.favoriteStore.getStampCountText();
        this.stampCountView.setText(countText);
    }

    /**
     * Looks up each slot's views by tag across the root layout; the label is removed only when its
     * stamp view was found.
     */
    public void removeStampViews() {
        for (int i = 0; i < this.stampCount; i++) {
            ImageView stampView = this.rootLayout.findViewWithTag("STAMP_" + String.valueOf(i));
            TextView nameView = this.rootLayout.findViewWithTag("STAMP_TEXT_" + String.valueOf(i));
            if (stampView != null) {
                this.stampContainer.removeView(stampView);
                this.stampContainer.removeView(nameView);
            }
        }
    }

    /**
     * Switches to another stamp type: layout tables, board background, comment text and
     * stampOffsetY. stampBoard and nameViewHolder must already exist.
     */
    public void setStampType(String mode) {
        this.applyLayoutType(mode);
        String bgFileName = RootActivityImpl.couponStore.getBackgroundFile(mode);
        String bgPath = AppPreferences.getInstance(this.activity.getApplicationContext()).getUrlTemplate() + bgFileName;
        Bitmap bgBitmap = ResourceUtil.loadBitmap(new File(bgPath).getAbsolutePath());
        if (this.activity.getScaleFactor() != 1.0F) {
            bgBitmap = BitmapScaler.scaleBitmap(bgBitmap,
                    (double)bgBitmap.getWidth() * (double)this.activity.getScaleFactor(),
                    (double)bgBitmap.getHeight() * (double)this.activity.getScaleFactor());
        }
        int bgHeight = bgBitmap.getHeight();
        Drawable bgDrawable = new BitmapDrawable(this.getResources(), bgBitmap);
        float shakeLevel = this.activity.getShakeLevel() * this.activity.getScaleFactor();
        this.stampBoard.setBackground(bgDrawable);
        String mechName = RootActivityImpl.couponStore.getComment(mode);
        this.nameViewHolder.setText(mechName);

        // With touchX 1080 the offset for non-regular types is 100 px.
        if (mode != null && mode.length() != 0 && !mode.equals("regular")) {
            this.stampOffsetY = (int)((double)this.activity.getTouchX() * 0.093D);
        } else {
            this.stampOffsetY = 0;
        }
    }

    /**
     * An unset or empty stamp type is treated as "regular".
     */
    public void refreshStamps(boolean restart) {
        if (RootActivityImpl.primaryTracker.getStampType() != null && (RootActivityImpl.primaryTracker.getStampType().length() != 0)) {
            refreshStampsForType(restart, RootActivityImpl.primaryTracker.getStampType());
        } else {
            refreshStampsForType(restart, "regular");
        }
    }

    /**
     * Adds views for stamps that arrived since the last draw, animating each, after reapplying the
     * layout if the type changed.
     */
    public void refreshStampsForType(boolean restart, String type) {
        // Clearing lets the last-slot animation trigger completion again.
        this.animationDone = false;
        if (this.refreshLayout != null) {
            this.refreshLayout.setEnabled(false);
        }

        if (!this.stampMode.equals(type)) {
            this.stampMode = type;
            this.setStampType(type);
        } else {
            this.updateStampCount();
        }

        int totalStampCount = RootActivityImpl.couponStore.getStampCount();
        int savedCount = RootActivityImpl.primaryTracker.getReadStampCount();
        // With loadedCount 3 and 5 stamps held, slots 3 and 4 are added; restart begins at slot 0
        // instead.
        int startIndex = restart ? 0 : this.loadedCount;
        boolean isLastStamp = false;

        // Stops at the layout's slot count even when more stamps are held.
        for (int i = startIndex; i < totalStampCount && i < this.stampCount; i++) {
            isLastStamp = this.addStampView(i, true);
        }

        if (totalStampCount != savedCount) {
            this.callback.navigate(this.fragmentTag, "unread_stamp_update", null);
        }

        // Stored after drawing so the next refresh starts after these stamps.
        this.loadedCount = totalStampCount;
        if (!isLastStamp && this.refreshLayout != null) {
            this.refreshLayout.setEnabled(true);
        }

        // The comment box is refreshed only when the session enables comment updates.
        if (RootActivityImpl.sessionHolder.isCommentUpdateEnabled()) {
            this.updatePointText();
        }
    }
}
