/*
 * Shows the member card screen: a header with the member's name, then either a swipeable pager of
 * stored cards or a single card with a QR image, an editable card name and one or two ZXing
 * barcodes, followed by scan, timeline and delete buttons. onCreate captures the activity and
 * settings, onCreateView inflates the root and starts this class as a worker Runnable, and run
 * waits briefly before posting buildCardView to the main thread; reload repeats that rebuild.
 * Views are stacked inside a FrameLayout by adding each section at a topMargin equal to the
 * running contentHeight, with most sizes taken as fractions of activity.getTouchX(). State is
 * shared through RootActivityImpl's static holders, the cards list handed to the pager adapter,
 * and currentPage, which the page listener sets and the delete dialog reads.
 */
package jp.gartador.kobeshoes.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.io.File;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Map;

import app.shopedit.MemberCardPagerAdapter;
import app.model.AppConfig;
import app.model.MemberCard;
import app.storage.AppPreferences;
import app.storage.ResourceUtil;

import jp.gartador.kobeshoes.R;
import jp.gartador.kobeshoes.RootActivityImpl;
import jp.gartador.kobeshoes.common.fragment.AbstractCommonFragment;
import jp.gartador.kobeshoes.common.method.AnalyticsTracker;
import jp.gartador.kobeshoes.common.method.BitmapScaler;
import jp.gartador.kobeshoes.common.method.ViewPager;
import jp.gartador.kobeshoes.network.accessor.ImageAccessor;

public class MemberCardFragment extends AbstractCommonFragment implements Runnable, ImageAccessor.ImageCallback {
    RelativeLayout rootView;
    DisplayMetrics displayMetrics;
    Resources resources;
    LinearLayout contentLayout;
    /**
     * Defaults to true in the constructor; onCreate replaces it with the launch cache's scan flag,
     * and buildCardView narrows it further in multi-card mode.
     */
    boolean showScanButton;
    /**
     * Set true only by readOpenBarcodeFlag and never set back to false in this class; the scan
     * button uses it to choose between two navigation targets.
     */
    boolean openInputBarcode = false;
    EditText nameEdit;
    PopupBarcodeFragment cardDialog;
    public MemberCardPagerAdapter cardAdapter;
    FrameLayout cardContainer;
    String membershipNumber;
    String cardRank;
    /**
     * Running vertical offset in pixels for the single-card layout: each section is placed at
     * topMargin = contentHeight and then adds its own height, because FrameLayout children would
     * otherwise overlap at the top.
     */
    double contentHeight;
    String memberNumberText;
    /**
     * String code from the first launch cache: "0" CODE_128, "1" EAN_13, "2" CODABAR, "3" CODE_39;
     * any other value leaves the default CODE_128 in buildCardView.
     */
    String barcodeType;
    /**
     * Raw list of MemberCard objects; the same list instance is given to MemberCardPagerAdapter,
     * so fillCards and refreshCards change what the pager shows in place.
     */
    public ArrayList cards;
    ImageAccessor networkAccessor;
    RootActivityImpl activity;
    /**
     * Page index last applied by updatePageState; the delete dialog reads it to pick which card to
     * delete.
     */
    int currentPage;
    PopupBarcodeFragment barcodeDialog;
    /**
     * Blocks a second barcode popup while true; within this class it is set back to false only in
     * the constructor.
     */
    public boolean dialogShowing;

    /**
     * Receives the image requested through networkAccessor in the single-card QR path and fits it
     * into a square box of 30% of getTouchX(), keeping its aspect ratio; a null bitmap leaves
     * memberBarcode as it was.
     */
    @Override
    public void onImageLoaded(Bitmap bitmap, String textData){
        if (bitmap != null) {
            // The box side is truncated to an int first; with getTouchX() 1080 it is 324, so a
            // 200×100 image gets scaleX 1.62, scaleY 3.24, and the smaller 1.62 gives a 324×162
            // result.
            float width = (int) (activity.getTouchX() * 0.3);
            float height = width;
            float scaleX =  width/ bitmap.getWidth();
            float scaleY = height / bitmap.getHeight();
            float scale = Math.min(scaleX, scaleY); // xとyの小さい方に合わせる
            Bitmap retImg = BitmapScaler.scaleBitmap(bitmap, bitmap.getWidth() * scale, bitmap.getHeight() * scale);
            memberBarcode.setImageBitmap(retImg);
        }
    }

    /**
     * Rebuilds cards from the tracker's list and makes sure the member's own card is present,
     * creating it from the tracker, activity and session data when the list is empty or its first
     * entry has a different number.
     */
    private void fillCards(){
        cards.clear();
        cards.addAll(RootActivityImpl.primaryTracker.getCards());
        // Only index 0 is compared with the member number, so a matching card at a later position
        // does not stop a new one from being added.
        if (cards.size() == 0 || !((MemberCard)cards.get(0)).getCardNumber().equals(RootActivityImpl.primaryTracker.getMemberNumber())) {
            int index = 0;
            // Front insertion keeps index 0; appending moves index to the new last slot so the
            // setters below fill the card just added.
            if (activity.addCardAtFront) {
                cards.add(0, new MemberCard());

            } else {
                cards.add(new MemberCard());

                index = cards.size() - 1;
            }
            ((MemberCard)cards.get(index)).setCardNumber(RootActivityImpl.primaryTracker.getMemberNumber());
            ((MemberCard)cards.get(index)).setCardName(activity.memberCardName);
            ((MemberCard)cards.get(index)).setShopName(RootActivityImpl.sessionHolder.getShopName());
            ((MemberCard)cards.get(index)).setDisplayNumber(RootActivityImpl.primaryTracker.getMemberNumber());
        }
    }

    // position of the member's own card in the pager
    private int getMemberCardIndex() {
        // With a single card, with front insertion, or when the tracker list already starts with
        // the member's card, it is at 0. Otherwise it is the last entry, where fillCards appends it.
        if (!activity.addCardAtFront && 1 < cards.size()
                && !((MemberCard)cards.get(0)).getCardNumber().equals(RootActivityImpl.primaryTracker.getMemberNumber())) {
            return cards.size() - 1;
        }
        return 0;
    }

    /**
     * Starts with an empty card list, no dialog open and the scan button on; the real scan setting
     * arrives in onCreate.
     */
    public MemberCardFragment()
    {
        this.cards = new ArrayList();
        this.dialogShowing = false;


        this.openInputBarcode = false;
        this.showScanButton = true;
    }

    public MemberCardPagerAdapter getCardAdapter(){
        return this.cardAdapter;
    }
    /**
     * Each time the screen returns to the foreground the activity's busy, retry and pending-event
     * state is reset, the shared header and footer modes are set, the second fragment is reset and
     * hidden, and the member id list is reloaded before the screen view is tracked.
     */
    @Override
    public void onResume() {
        super.onResume();
        // activity is assigned in onCreate, so this guard only matters if onResume runs without
        // it.
        if (activity != null) {
            activity.resetBusyFlag();
            activity.callRetryCount = 1;
            activity.pendingEventName = "";
            activity.pendingEventValue = "";
            if (activity.mainFragment != null) {
                if (activity.mainFragment != null) {
                    activity.mainFragment.setHeaderLeftMode(0);
                    activity.mainFragment.setHeaderRightMode(0);
                    activity.mainFragment.setFooterLeftMode(2);
                    activity.mainFragment.setFooterRightMode(2);
                }
                activity.runInBackground(true);
            }
            // A second main fragment, when present, is reset and the activity's fragment
            // visibility is turned off so this screen is the one shown.
            if (activity.mainFragment2 != null) {
                activity.mainFragment2.resetView();
                activity.setFragmentVisible(false);
            }
            loadMemberIdList();

            // Analytics
            AnalyticsTracker.trackScreen(activity.getFirebaseAnalytics(), getString(R.string.ga_member), getClass().getName());
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();

    }
    /**
     * The activity, resources, display metrics and barcode settings are captured on every
     * creation, including a restore; the progress and pending flag are set only on a fresh start.
     */
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // This tag is passed with every navigate call from this screen; the delete confirmation
        // passes the same literal directly.
        fragmentTag = "MemberCardNewFragment";
        this.activity = ((RootActivityImpl)getActivity());
        this.resources = this.getActivity().getResources();
        this.displayMetrics = this.resources.getDisplayMetrics();
        // The barcode type and scan flag are read once per creation, so later changes in the
        // launch caches show only after the fragment is recreated.
        this.barcodeType = RootActivityImpl.firstLaunchCache.getBarcodeType();
        this.showScanButton = RootActivityImpl.secondLaunchCache.scanEnabled;
        if (savedInstanceState == null)
        {
            activity.showProgress(true);
            activity.isFragmentPending=true;
        }

    }

    /**
     * Removing the children and dropping rootView forces the next onCreateView to inflate and
     * build a fresh view instead of reusing this one.
     */
    public void onDestroy(){
        if (this.rootView != null) {
            this.rootView.removeAllViews();
            this.rootView = null;
        }
        super.onDestroy();
    }

    /**
     * The retained rootView is detached from its old parent so it can be returned again from
     * onCreateView; a view that still has a parent cannot be added to a new container.
     */
    public void onDestroyView() {
        this.activity.isEmpty = false;
        super.onDestroyView();
        if (this.rootView != null) {
            ViewGroup parent = (ViewGroup)this.rootView.getParent();
            if (parent != null) parent.removeView(this.rootView);
        }
    }

    /**
     * When there is saved state and a retained rootView, the old view is returned without starting
     * a rebuild.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        if (savedInstanceState == null || this.rootView == null)
        {
            // Inflated with a null parent; the container supplied by the fragment manager attaches
            // it after this method returns.
            this.rootView = ((RelativeLayout)this.getActivity().getLayoutInflater().inflate(R.layout.fragment_member_card_new, null));
            // A new ImageAccessor is made per inflation, with this fragment as its callback so
            // onImageLoaded receives the result.
            this.networkAccessor = new ImageAccessor(this.getActivity());
            this.networkAccessor.setCallback(this);
            rootView.setBackgroundColor(Color.rgb(243, 240, 235));
            // The card view is built asynchronously when there is no saved state or no root view;
            // otherwise rootView is returned as previously set.
            new Thread(this).start();
        }
        return this.rootView;
    }

    /**
     * deleteButton is created in every buildCardView call, even when it is never added to the
     * layout, so updatePageState can always set its visibility.
     */
    ImageView scanButton;
    public ImageView timelineButton;
    ImageView deleteButton;
    public ViewPager cardPager;

    /**
     * Replaces activity.memberIdList with a fresh copy of the tracker's member ids and clears the
     * stored member-id preference to an empty string; a null tracker list leaves the new list
     * empty.
     */
    public void loadMemberIdList(){
        activity.memberIdList = new ArrayList();
        AppPreferences.getInstance(getContext()).setMemberIds("");
        if (RootActivityImpl.primaryTracker.getMemberIds() != null){
            int count_id = RootActivityImpl.primaryTracker.getMemberIds().size();
            int i=0;
            for (i=0; i<count_id; i++){
                // Each entry is cast to Integer, so a list holding another type fails here with
                // ClassCastException.
                activity.memberIdList.add((Integer)RootActivityImpl.primaryTracker.getMemberIds().get(i));
            }
        }
    }
    /**
     * Needs a view built earlier, since cardContainer is assigned only in buildCardView; it clears
     * every child and lets the worker thread build the whole screen again.
     */
    public void reload(){
        cardContainer.removeAllViews();
        activity.showProgress(true);
        loadMemberIdList();
        Thread t = new Thread(this);
        t.start();
    }

    public void refreshCards(){
        // Card data is copied from the tracker's list onto the local list at an offset of 1 when
        // fillCards put the member's own card at index 0 in front of the tracker's cards. The
        // loop stops at whichever list ends first, so a length mismatch
        // leaves the extra entries untouched rather than throwing.
        int index = (getMemberCardIndex() == 0 && cards.size() > RootActivityImpl.primaryTracker.getCards().size()) ? 1 : 0;

        for (int i = 0; i < RootActivityImpl.primaryTracker.getCards().size() && i + index < cards.size(); i++) {
            ((MemberCard)cards.get(i + index)).setCardData(((MemberCard)RootActivityImpl.primaryTracker.getCards().get(i)).getCardData());
        }
        // The card objects were changed in place, so the adapter has to be told before the pager
        // redraws them.
        cardAdapter.notifyDataSetChanged();
        activity.showProgress(false);
    }


    /**
     * Runs on the worker thread started by onCreateView or reload; only the wait happens off the
     * main thread, and all view work is posted to the main looper.
     */
    public void run()
    {
        try
        {
            // If the sleep is interrupted, the exception is caught below, the post never happens,
            // and the view is not built for that run.
            Thread.sleep(400L);
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable()
            {
                public void run()
                {
                    // rootView can be cleared by onDestroy during the wait, in which case only the
                    // progress indicator is turned off.
                    if (rootView != null) buildCardView();
                    activity.showProgress(false);
                    if (activity != null && activity.mainFragment != null) {
                        activity.runInBackground(true);
                    }
                }
            });
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Shows the delete button on every page except the member's own card and, unless the layout is
     * fixed, moves the button area to 0.86 × getTouchX() below the top on that card and 1.25 ×
     * getTouchX() on others, e.g. 928 or 1350 px when getTouchX() is 1080.
     */
    private void updatePageState(ViewPager pagerView, int page){
        int index        = getMemberCardIndex();
        boolean isActive = (page == index);

        deleteButton.setVisibility((isActive) ? View.GONE : View.VISIBLE);
        int top = 0;

        // contentLayout is still null when buildCardView calls this on the first build, so only
        // the button visibility and currentPage change then.
        if (false == RootActivityImpl.secondLaunchCache.isFixedLayout() && null != contentLayout) {
            top = (int) ((isActive) ? activity.getTouchX() * 0.86 : activity.getTouchX() * 1.25);

            FrameLayout.LayoutParams param
                    = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            param.topMargin = top;
            contentLayout.setLayoutParams(param);
        }
        currentPage = page;
    }
    /**
     * Adds Codabar start/stop characters: "A" is appended when the last character is not A–D, then
     * prepended when the first is not, so "0012345" becomes "A0012345A" and "B123" becomes
     * "B123A"; the match is case-sensitive and an empty string throws from substring.
     */
    public static String toCodabarText(String text) {
        if (!text.substring(text.length() - 1).matches("^[A-D]$")) {
            text += "A";
        }
        if (!text.substring(0, 1).matches("^[A-D]$")) {
            text = "A" + text;
        }
        return text;
    }
    /**
     * Returns "UTF-8" as soon as any character is above 255, otherwise null, so plain digits like
     * "0012345" need no character-set hint.
     */
    private static String pickEncoding(CharSequence token) {
        int seq = 0;
        while (seq < token.length()) {
            if (token.charAt(seq++) <= 255) continue;
            return "UTF-8";
        }
        return null;
    }
    /**
     * Returns null for null text or for contents the chosen format rejects with
     * IllegalArgumentException (EAN-13, for example, takes only 12 or 13 digits), which lets
     * callers retry with CODE_128; a WriterException is passed up.
     */
    private Bitmap encodeBarcode(String text, BarcodeFormat format, int width, int height) throws WriterException {
        Map<EncodeHintType, String> hintsMap = null;
        if (text == null) {
            return null;
        }
        String encoding = MemberCardFragment.pickEncoding(text);
        if (encoding != null) {
            // The hint map stays null for Latin-1 text, and the writer's default character set is
            // used.
            hintsMap = new EnumMap<EncodeHintType, String>(EncodeHintType.class);
            hintsMap.put(EncodeHintType.CHARACTER_SET, encoding);
        }
        MultiFormatWriter writer = new MultiFormatWriter();
        BitMatrix result = null;
        try {
            result = writer.encode(text, format, width, height, hintsMap);
        } catch (IllegalArgumentException illegalArgToken) {
            return null;
        }
        // The matrix's own size is used rather than the requested one, since ZXing can return a
        // different size when the code needs more room.
        int w = result.getWidth();
        int h = result.getHeight();
        int[] pixels = new int[w * h];
        int y = 0;
        while (y < h) {
            int offset = y * w;
            int x = 0;
            while (x < w) {
                // Pixels are stored row by row at y * w + x; MEASURED_STATE_MASK is 0xFF000000,
                // opaque black, and -1 is 0xFFFFFFFF, opaque white.
                pixels[offset + x] = result.get(x, y) ? ViewCompat.MEASURED_STATE_MASK : -1;
                ++x;
            }
            ++y;
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }

    /**
     * Must run on the main thread after rootView is inflated; it appends the header, then either
     * the pager or the single-card sections, then the button column, all to cardContainer.
     */
    public void buildCardView()
    {
        ScrollView scrollView1 = (ScrollView)rootView.findViewById(R.id.scrollView1);
        cardContainer = (FrameLayout)scrollView1.findViewById(R.id.member_card_frame);

        // The membership number drives the second barcode section and the button column's offset,
        // and must not be null because equals is called on it later.
        this.membershipNumber = RootActivityImpl.primaryTracker.getMembershipNumber();
        readOpenBarcodeFlag();

        Bitmap bitmap;

        //titleImage
        File fileMainImage = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "member/member_title.png");
        bitmap = ResourceUtil.loadBitmap(fileMainImage.getAbsolutePath());
        // Every loaded image goes through the same rule: scaled by the activity's scale factor in
        // both directions unless that factor is exactly 1.
        if (activity.getScaleFactor() != 1.0f) {
            bitmap = BitmapScaler.scaleBitmap(bitmap, bitmap.getWidth() * activity.getScaleFactor(), bitmap.getHeight() * activity.getScaleFactor());
        }
        BitmapDrawable panelBackground = new BitmapDrawable(getResources(), bitmap);

        FrameLayout head = new FrameLayout(getActivity());
        head.setBackground(panelBackground);
        head.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, bitmap.getHeight()));

        // The header's height is the first value of the running offset, so the single card is
        // placed directly below it.
        contentHeight = bitmap.getHeight();
        cardRank = RootActivityImpl.primaryTracker.getMemberRank();
        String memberName = RootActivityImpl.primaryTracker.getMemberName();
        // For this one currentUrl value the member name is blanked, leaving an empty title.
        if(RootActivityImpl.currentUrl.equals("yo") == true)
        {
            memberName = "";
        }
        int textSize    = 20;
        // 20 dp converted to pixels; at density 3 that is 60 px, and with scale factor 1 and
        // fontScale 1 the name keeps a 60 px right margin.
        float margin      = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, textSize, displayMetrics);
        int offsetRight = (int)(margin * activity.getScaleFactor() / activity.fontScale);
        TextView titleText = new TextView(getActivity());
        titleText.setText(memberName);
        titleText.setGravity(Gravity.RIGHT);
        titleText.setMaxLines(1);
        titleText.setEllipsize(TextUtils.TruncateAt.END);
        titleText.setTextColor(Color.rgb(0xff, 0xff, 0xff));
        titleText.setTextSize(activity.getScaleFactor() * 16 / activity.fontScale);
        FrameLayout.LayoutParams nameParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        nameParam.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;

        nameParam.rightMargin = offsetRight;
        // The left margin of half the width keeps the name on the right half, where long names are
        // cut with an ellipsis on a single line.
        nameParam.leftMargin = (int)(activity.getTouchX() / 2);
        titleText.setLayoutParams(nameParam);

        head.addView(titleText);
        cardContainer.addView(head);

        deleteButton = new ImageView(getActivity());

        if (activity.multiCardMode) {
            fillCards();

            if(RootActivityImpl.secondLaunchCache.scanEnabled)
            {
                // With scanning enabled the button is shown unless the list holds exactly five
                // cards; otherwise it is always hidden.
                showScanButton = cards.size() != 5;
            }
            else
            {
                showScanButton = false;
            }
            cardPager = new ViewPager (getActivity());
            // The pager is 1.35 × getTouchX() tall and starts 0.18 × getTouchX() down, e.g. 1458
            // and 194 px when getTouchX() is 1080.
            int height = (int)(activity.getTouchX() * 1.35);

            FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, height);
            param.topMargin = (int)(activity.getTouchX() * 0.18);
            cardPager.setLayoutParams(param);
            cardAdapter = new MemberCardPagerAdapter(getActivity(), cards);
            cardPager.setAdapter(cardAdapter);
            // The offscreen limit equals the card count, so every page stays built while swiping.
            cardPager.setOffscreenPageLimit(cards.size());
            cardPager.initPages();
            cardPager.setCurrentItemInCenter(cardPager.getCurrentItem());

            int pageMargin = (int)(activity.getTouchX() * 0.085);

            // A negative page margin makes neighbouring pages overlap; with getTouchX() 1080 the
            // overlap is 91 px.
            cardPager.setPageMargin(-pageMargin);
            cardPager.setPadding(0, 0, 0, 0);
            final ScrollView finalScrollView = scrollView1;
            // Chooses which view keeps a drag: a move of more than 30 px that is more vertical
            // than horizontal lets the scroll view's parent take it, any other move keeps it with
            // the pager, and lifting the finger releases both; returning false lets the pager
            // still get every event.
            cardPager.setOnTouchListener(new View.OnTouchListener() {

                int lastX = 0;
                int lastY = 0;
                int threshold = 30;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // タッチしている位置取得

                    int action = event.getAction();
                    switch (action) {
                        case MotionEvent.ACTION_DOWN:
                            // タッチした瞬間
                            lastX = (int) event.getRawX();
                            lastY = (int) event.getRawY();
                            break;
                        case MotionEvent.ACTION_MOVE:
                            // タッチしたまま動かす
                            int diffX = Math.abs((int) event.getRawX() - lastX);
                            int diffY = Math.abs((int) event.getRawY() - lastY);
                            // From the touch-down point, a 10 px horizontal and 40 px vertical
                            // move counts as vertical, while a 50 px horizontal and 20 px vertical
                            // move stays with the pager.
                            if (diffY > diffX && diffY > threshold) {
                                cardPager.getParent().requestDisallowInterceptTouchEvent(false);
                                finalScrollView.getParent().requestDisallowInterceptTouchEvent(true);
                            }
                            else {
                                cardPager.getParent().requestDisallowInterceptTouchEvent(true);
                                finalScrollView.getParent().requestDisallowInterceptTouchEvent(false);
                            }

                            break;
                        case MotionEvent.ACTION_UP:
                            // タッチを離した
                            finalScrollView.getParent().requestDisallowInterceptTouchEvent(false);
                            cardPager.getParent().requestDisallowInterceptTouchEvent(false);
                            break;
                    }
                    return false;
                }
            });

            cardPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int i, float v, int i1) {
                }

                @Override
                public void onPageSelected(final int i) {
                    MemberCardFragment.this.updatePageState(cardPager, i);
                }

                @Override
                public void onPageScrollStateChanged(int i) {
                }
            });
            cardContainer.addView(cardPager);
            // The starting page comes from the activity, and updatePageState is applied directly
            // so the delete button, margin and currentPage match it without waiting for a
            // page-selection event.
            cardPager.setCurrentItem(activity.currentCardIndex);
            updatePageState(cardPager, cardPager.getCurrentItem());
        }

        else
        {
            //Member card
            String knownPillFileName = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "member/member-card_regular.png";

            // The rank picks one of several card images from the common folder; any other rank
            // value, including an empty one, keeps the regular image.
            if(cardRank.equals("bronze"))
            {
                knownPillFileName = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "member/member-card_bronze.png";
            }else if(cardRank.equals("silver"))
            {
                knownPillFileName = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "member/member-card_silver.png";
            }else if(cardRank.equals("gold"))
            {
                knownPillFileName = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "member/member-card_gold.png";
            }else if(cardRank.equals("platinum"))
            {
                knownPillFileName = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "member/member-card_platinum.png";
            }else if(cardRank.equals("add1"))
            {
                knownPillFileName = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "member/member-card_additional1_2.png";
            }else if(cardRank.equals("add2"))
            {
                knownPillFileName = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "member/member-card_additional2_2.png";
            }else if(cardRank.equals("add3"))
            {
                knownPillFileName = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "member/member-card_additional3_2.png";
            }

            bitmap = ResourceUtil.loadBitmap(new File(knownPillFileName).getAbsolutePath());

            if (activity.getScaleFactor() != 1.0f) {
                bitmap = BitmapScaler.scaleBitmap(bitmap, bitmap.getWidth() * activity.getScaleFactor(), bitmap.getHeight() * activity.getScaleFactor());
            }

            BitmapDrawable cardFrame = new BitmapDrawable(getResources(), bitmap);
            FrameLayout cardFrameLayout = new FrameLayout(getActivity());
            cardFrameLayout.setBackground(cardFrame);
            FrameLayout.LayoutParams cardParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            cardParam.gravity = Gravity.CENTER_HORIZONTAL;
            cardParam.topMargin = (int) contentHeight;
            cardFrameLayout.setLayoutParams(cardParam);

            // The card image's height is added only after it is placed, so the following line sits
            // right under it.
            contentHeight += bitmap.getHeight();

            textSize = 38;
            // 38 dp in pixels divided by fontScale; at density 3 and fontScale 1 the QR image
            // keeps 114 px from the card's right edge.
            int iconOffsetX = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, textSize, displayMetrics) / activity.fontScale);
            memberBarcode = new ImageView(getActivity());

            // バーコード表示
            if (activity.showMemberQr) {
                if (!activity.remoteQrMode && !activity.authQrMode && !activity.customerQrMode) {
                    // request the barcode image for the customer id; the result arrives in onBarcodeReady
                    String customerId = String.valueOf(RootActivityImpl.customerStore.getCustomerId());
                    // Only a positive customer id starts the request; otherwise the image view
                    // stays empty.
                    if ((customerId != null && !customerId.equals("") ? RootActivityImpl.customerStore.getCustomerId() : 0) > 0) {
                        networkAccessor.requestImage(activity, customerId, customerId);
                    }
                } else if (!RootActivityImpl.upperLimitStore.getBarcodeUrl().equals("")) {
                    Bitmap bitmapLeftMemberBarcode = ((BitmapDrawable) getResources().getDrawable(R.drawable.member_qr_default)).getBitmap();
                    int barcodeWidth = 0;
                    int barcodeHeight = 0;

                    barcodeWidth = (int) (activity.getTouchX() * 0.2);
                    barcodeHeight = (int) (activity.getTouchX() * 0.2);


                    // The Basic credential is the configured user and password joined by a colon
                    // and Base64-encoded without line breaks, sent as the Authorization header on
                    // the image request.
                    String credential = Base64.encodeToString((AppConfig.getInstance().getBasicAuthUser() + ":" + AppConfig.getInstance().getBasicAuthPassword()).getBytes(), Base64.NO_WRAP);
                    String url = RootActivityImpl.upperLimitStore.getBarcodeUrl();

                    LazyHeaders.Builder hb = new LazyHeaders.Builder();
                    hb.addHeader("Authorization", "Basic " + credential);

                    GlideUrl gu = new GlideUrl(url, hb.build());

                    // skipMemoryCache makes Glide fetch the image again instead of reusing a copy
                    // in its memory cache, and override asks for the 0.2 × getTouchX() square the
                    // view uses.
                    RequestBuilder drc = (RequestBuilder) Glide.with(
                            activity.getApplicationContext()
                    ).load(gu)
                            .skipMemoryCache(true);

                    RequestBuilder rs = (RequestBuilder) drc.override(barcodeWidth, barcodeHeight);

                    rs.into(memberBarcode);
                }
            } else {
                Bitmap bitmapLeftMemberBarcode = BitmapFactory.decodeResource(getResources(), R.drawable.member_qr_default);


                if (activity.getScaleFactor() != 1.0f) {
                    bitmapLeftMemberBarcode = BitmapScaler.scaleBitmap(bitmapLeftMemberBarcode, bitmapLeftMemberBarcode.getWidth() * activity.getScaleFactor(), bitmapLeftMemberBarcode.getHeight() * activity.getScaleFactor());
                }
                memberBarcode.setImageBitmap(bitmapLeftMemberBarcode);
            }

            // The QR view is a square of 0.2 × getTouchX(), right-aligned and 0.15 × getTouchX()
            // down inside the card.
            int barcodeHeight = (int) (activity.getTouchX() * 0.2);
            int barcodeMargin = (int)(activity.getTouchX() * 0.15);
            FrameLayout.LayoutParams memberBarcodeItemProperty = new FrameLayout.LayoutParams(
                    ((int) (activity.getTouchX() * 0.2)),
                    (barcodeHeight)
            );
            memberBarcodeItemProperty.gravity = Gravity.RIGHT;
            memberBarcodeItemProperty.rightMargin = iconOffsetX;
            memberBarcodeItemProperty.topMargin   = barcodeMargin;
            memberBarcode.setLayoutParams(memberBarcodeItemProperty);
            cardFrameLayout.addView(memberBarcode);

            FrameLayout barcodeFrameLayout = new FrameLayout(getActivity());
            // The name field's frame is 0.925 × getTouchX() wide and 0.06 × getTouchY() tall,
            // placed 0.431 × getTouchX() down the card.
            FrameLayout.LayoutParams barcodeLayoutParam = new FrameLayout.LayoutParams(
                    (int)(activity.getTouchX() * 0.925),
                    (int)(activity.getTouchY() * 0.06)
            );
            barcodeLayoutParam.gravity = Gravity.TOP;
            barcodeLayoutParam.leftMargin = (int)(activity.getTouchX() * 0.0357);
            barcodeLayoutParam.topMargin = (int)(activity.getTouchX() * 0.431);
            barcodeFrameLayout.setLayoutParams(barcodeLayoutParam);

            //input field
            nameEdit = new EditText(getActivity());
            nameEdit.setInputType(InputType.TYPE_CLASS_TEXT);
            nameEdit.setTextSize(activity.getScaleFactor() * 18 / activity.fontScale);
            nameEdit.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            nameEdit.setLines(1);
            nameEdit.setBackground(null);

            // A stored custom name is shown only when it is non-null and non-empty; otherwise the
            // field starts blank.
            if(RootActivityImpl.primaryTracker.getCustomName() != null && RootActivityImpl.primaryTracker.getCustomName().equals("") != true)
                nameEdit.setText(RootActivityImpl.primaryTracker.getCustomName());

            nameEdit.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Only the key-down of Enter is handled, so the matching key-up does not save
                    // a second time; returning true consumes the key so no newline is inserted.
                    if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                            (keyCode == KeyEvent.KEYCODE_ENTER)) {

                        // エンターキー押した時に、ソフトキーボードをクローズ
                        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);

                        SpannableStringBuilder editable = (SpannableStringBuilder)nameEdit.getText();
                        String name = nameEdit.getText().toString();
                        nameEdit.setText(name);
                        // The new name is stored on the tracker first and then passed under "NAME"
                        // in the update_name navigation so the activity can act on it.
                        RootActivityImpl.primaryTracker.setCustomName(name);
                        Bundle bundle = new Bundle();
                        bundle.putString("NAME", name);
                        callback.navigate(fragmentTag, "update_name", bundle);
                        return true;
                    }
                    return false;
                }
            });

            FrameLayout.LayoutParams editParam = new FrameLayout.LayoutParams((int)(activity.getTouchX() * 0.925), (int)(activity.getTouchY() * 0.08));
            editParam.gravity = Gravity.CENTER_VERTICAL;
            editParam.leftMargin = (int)(activity.getTouchX() * 0.2);
            // Only a width of exactly 480 px gets this extra top offset of 1% of the width.
            if(activity.getTouchX() ==  480)
            {
                editParam.topMargin = (int)(activity.getTouchX() * 0.01);
            }
            nameEdit.setLayoutParams(editParam);
            barcodeFrameLayout.addView(nameEdit);
            cardFrameLayout.addView(barcodeFrameLayout);
            cardContainer.addView(cardFrameLayout);

            // line
            File fileLineImage = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "common/common_line.png");
            bitmap = ResourceUtil.loadBitmap(fileLineImage.getAbsolutePath());
            if (activity.getScaleFactor() != 1.0f) {
                bitmap = BitmapScaler.scaleBitmap(bitmap, activity.getTouchX(), bitmap.getHeight());
            }
            FrameLayout.LayoutParams lineParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 2);
            ImageView im = new ImageView(getActivity());
            im.setImageBitmap(bitmap);
            lineParam.topMargin = (int) contentHeight;
            im.setLayoutParams(lineParam);
            im.setScaleType(ImageView.ScaleType.FIT_XY);
            cardContainer.addView(im);
            contentHeight += 2;

            // membership number
            FrameLayout cardNumberLayout = new FrameLayout(getActivity());

            // The number panel is a white block 0.35 × getTouchX() tall, e.g. 378 px when
            // getTouchX() is 1080.
            FrameLayout.LayoutParams numberLayoutParam = new FrameLayout.LayoutParams((int) activity.getTouchX(), (int) (activity.getTouchX() * 0.35));
            numberLayoutParam.topMargin = (int) contentHeight;
            cardNumberLayout.setLayoutParams(numberLayoutParam);
            cardNumberLayout.setBackgroundColor(Color.WHITE);

            contentHeight += activity.getTouchX() * 0.35;

            //barcode
            int barcodeMainWidth = 1450;
            int barcodeMainHeight = 250;
            // The member number is zero-padded to seven digits, so "12345" becomes "0012345"; a
            // value that is not a valid int makes parseInt throw NumberFormatException, which is
            // not caught here.
            memberNumberText = String.format("%1$07d", Integer.parseInt(RootActivityImpl.primaryTracker.getMemberNumber()));
            String memberNumberForBarcode = memberNumberText;
            ImageView barcodeImageView = new ImageView(getActivity());
            Bitmap barcode = null;
            try
            {
                BarcodeFormat codeFormat = BarcodeFormat.CODE_128;
                // useEan13 takes precedence over barcodeType; only the Codabar choice changes the
                // text, wrapping it with start and stop characters.
                if (activity.useEan13)
                {
                    codeFormat = BarcodeFormat.EAN_13;
                }
                else
                {
                    switch (barcodeType)
                    {
                        case "0":
                            codeFormat = BarcodeFormat.CODE_128;
                            break;
                        case "1":
                            codeFormat = BarcodeFormat.EAN_13;
                            break;
                        case "2":
                            codeFormat = BarcodeFormat.CODABAR;
                            memberNumberForBarcode = toCodabarText(memberNumberForBarcode);
                            break;
                        case "3":
                            codeFormat = BarcodeFormat.CODE_39;
                            break;
                    }
                }

                barcode = this.encodeBarcode(memberNumberForBarcode, codeFormat, barcodeMainWidth, barcodeMainHeight);
                // If the chosen format rejects the text, it is encoded again as CODE_128; a
                // WriterException leaves the image view empty.
                if (barcode == null) {
                    barcode = this.encodeBarcode(memberNumberForBarcode, BarcodeFormat.CODE_128, barcodeMainWidth, barcodeMainHeight);
                }
                barcodeImageView.setImageBitmap(barcode);
            }
            catch (WriterException localWriterException1) {
            }
            FrameLayout.LayoutParams barcodeParam = new FrameLayout.LayoutParams((int) activity.getTouchX(), (int)(activity.getTouchX() * 0.15));
            barcodeParam.gravity = Gravity.CENTER_HORIZONTAL;
            barcodeParam.topMargin = (int)(activity.getTouchX() * 0.055);
            barcodeImageView.setLayoutParams(barcodeParam);

            cardNumberLayout.addView(barcodeImageView);

            // Tapping the panel opens the barcode popup with TYPE "MEMBER"; dialogShowing keeps a
            // second tap from opening another while it is true.
            cardNumberLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (!dialogShowing) {
                        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                        cardDialog = PopupBarcodeFragment.newInstance();
                        Bundle bundle = new Bundle();
                        bundle.putString("TYPE", "MEMBER");
                        cardDialog.setArguments(bundle);
                        cardDialog.show(ft, "Tag");
                        dialogShowing = true;
                    }
                }
            });

            LinearLayout numberLayout = new LinearLayout(getActivity());
            numberLayout.setOrientation(LinearLayout.HORIZONTAL);
            numberLayout.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);

            FrameLayout.LayoutParams numberParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            numberParam.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
            // The number row sits 0.21 × getTouchX() down inside the panel, below the barcode
            // placed 0.055 × getTouchX() down.
            numberParam.topMargin = (int) (activity.getTouchX() * 0.21);
            numberLayout.setLayoutParams(numberParam);

            TextView noText = new TextView(getActivity());
            noText.setText("NO. ");
            noText.setGravity(Gravity.BOTTOM);
            noText.setTextSize(activity.getScaleFactor() * 14 / activity.fontScale);
            noText.setTextColor(Color.rgb(0x0e, 0x0e, 0x0e));

            numberLayout.addView(noText);

            TextView memberNumberTextView = new TextView(getActivity());
            memberNumberTextView.setText(memberNumberText);

            memberNumberTextView.setTextSize(activity.getScaleFactor() * 26 / activity.fontScale);
            memberNumberTextView.setTextColor(Color.rgb(0x0e, 0x0e, 0x0e));
            memberNumberTextView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            memberNumberTextView.setMaxLines(1);
            numberLayout.addView(memberNumberTextView);

            cardNumberLayout.addView(numberLayout);
            cardContainer.addView(cardNumberLayout);

            bitmap = ResourceUtil.loadBitmap(fileLineImage.getAbsolutePath());
            if (activity.getScaleFactor() != 1.0f) {
                bitmap = BitmapScaler.scaleBitmap(bitmap, activity.getTouchX(), bitmap.getHeight());
            }
            lineParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 2);
            im = new ImageView(getActivity());
            im.setImageBitmap(bitmap);
            lineParam.topMargin = (int) contentHeight;
            im.setLayoutParams(lineParam);
            im.setScaleType(ImageView.ScaleType.FIT_XY);
            cardContainer.addView(im);
            contentHeight += 2;

            //membership number
            if (!this.membershipNumber.equals("")) {

                FrameLayout spaceLayout = new FrameLayout(getActivity());
                FrameLayout.LayoutParams spaceLayoutParam = new FrameLayout.LayoutParams((int) activity.getTouchX(), (int) (activity.getTouchX() * 0.06));
                spaceLayoutParam.gravity = Gravity.TOP;
                spaceLayoutParam.topMargin = (int) contentHeight;
                spaceLayout.setLayoutParams(spaceLayoutParam);
                cardContainer.addView(spaceLayout);
                contentHeight += activity.getTouchX() * 0.06;

                Bitmap mImageBitmap = ResourceUtil.loadBitmap(fileLineImage.getAbsolutePath());
                if (activity.getScaleFactor() != 1.0f) {
                    mImageBitmap = BitmapScaler.scaleBitmap(mImageBitmap, activity.getTouchX(), mImageBitmap.getHeight());
                }
                lineParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 2);
                im = new ImageView(getActivity());
                im.setImageBitmap(mImageBitmap);
                lineParam.topMargin = (int) contentHeight;
                im.setLayoutParams(lineParam);
                im.setScaleType(ImageView.ScaleType.FIT_XY);
                cardContainer.addView(im);
                contentHeight += 2;

                cardNumberLayout = new FrameLayout(getActivity());

                numberLayoutParam = new FrameLayout.LayoutParams((int) activity.getTouchX(), (int) (activity.getTouchX() * 0.35));
                numberLayoutParam.gravity = Gravity.TOP;
                numberLayoutParam.topMargin = (int) contentHeight;
                cardNumberLayout.setLayoutParams(numberLayoutParam);
                cardNumberLayout.setBackgroundColor(Color.WHITE);

                contentHeight += activity.getTouchX() * 0.35;

                barcodeImageView = new ImageView(getActivity());
                try {
                    BarcodeFormat codeFormat = BarcodeFormat.CODE_128;
                    // The membership number is encoded as it is, without the seven-digit padding
                    // used for the member number, using the same format rules and CODE_128
                    // fallback.
                    String membershipNumberForBarcode = this.membershipNumber;
                    if (activity.useEan13) {
                        codeFormat = BarcodeFormat.EAN_13;
                    } else {
                        switch (barcodeType) {
                            case "0":
                                codeFormat = BarcodeFormat.CODE_128;
                                break;
                            case "1":
                                codeFormat = BarcodeFormat.EAN_13;
                                break;
                            case "2":
                                codeFormat = BarcodeFormat.CODABAR;
                                membershipNumberForBarcode = toCodabarText(membershipNumberForBarcode);
                                break;
                            case "3":
                                codeFormat = BarcodeFormat.CODE_39;
                                break;
                        }
                    }
                    barcode = this.encodeBarcode(membershipNumberForBarcode, codeFormat, barcodeMainWidth, barcodeMainHeight);
                    if (barcode == null) {
                        barcode = this.encodeBarcode(membershipNumberForBarcode, BarcodeFormat.CODE_128, barcodeMainWidth, barcodeMainHeight);
                    }
                    barcodeImageView.setImageBitmap(barcode);
                } catch (WriterException localWriterException2) {

                }

                barcodeParam = new FrameLayout.LayoutParams((int) activity.getTouchX(), (int) (activity.getTouchX() * 0.15));
                barcodeParam.gravity = Gravity.CENTER_HORIZONTAL;
                barcodeParam.topMargin = (int) (activity.getTouchX() * 0.055);
                barcodeImageView.setLayoutParams(barcodeParam);

                cardNumberLayout.addView(barcodeImageView);

                cardNumberLayout.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (!dialogShowing) {
                            // Here the flag is set before the popup is built, and the popup also
                            // gets the membership number and POSITION 1 so it can tell this panel
                            // from the first one.
                            dialogShowing = true;
                            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                            barcodeDialog = PopupBarcodeFragment.newInstance();
                            Bundle bundle = new Bundle();
                            bundle.putString("TYPE", "MEMBER");
                            bundle.putString("MEMBERSHIP_NUMBER", membershipNumber);
                            bundle.putInt("POSITION", 1);
                            barcodeDialog.setArguments(bundle);
                            barcodeDialog.show(ft, "Tag");
                        }
                    }
                });

                numberLayout = new LinearLayout(getActivity());
                numberLayout.setOrientation(LinearLayout.HORIZONTAL);
                numberLayout.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);

                numberParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                numberParam.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
                numberParam.topMargin = (int) (activity.getTouchX() * 0.21);
                numberLayout.setLayoutParams(numberParam);

                noText = new TextView(getActivity());
                noText.setText("NO. ");
                // These sizes use dip units divided by fontScale, unlike the first panel, whose
                // sizes are multiplied by the scale factor.
                noText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14 / activity.fontScale);
                noText.setGravity(Gravity.BOTTOM);
                noText.setTextColor(Color.rgb(0x0e, 0x0e, 0x0e));

                numberLayout.addView(noText);

                memberNumberTextView = new TextView(getActivity());
                memberNumberTextView.setText(this.membershipNumber);
                memberNumberTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 26 / activity.fontScale);
                memberNumberTextView.setTextColor(Color.rgb(0x0e, 0x0e, 0x0e));
                memberNumberTextView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                memberNumberTextView.setMaxLines(1);
                numberLayout.addView(memberNumberTextView);

                cardNumberLayout.addView(numberLayout);
                cardContainer.addView(cardNumberLayout);

                bitmap = ResourceUtil.loadBitmap(fileLineImage.getAbsolutePath());
                if (activity.getScaleFactor() != 1.0f) {
                    bitmap = BitmapScaler.scaleBitmap(bitmap, activity.getTouchX(), bitmap.getHeight());
                }
                lineParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 2);
                im = new ImageView(getActivity());
                im.setImageBitmap(bitmap);
                lineParam.topMargin = (int) contentHeight;
                im.setLayoutParams(lineParam);
                im.setScaleType(ImageView.ScaleType.FIT_XY);
                cardContainer.addView(im);
                contentHeight += 2;

            }
        }



        // The button column's top margin defaults to 1.25 × getTouchX(); in single-card mode it is
        // 1.6 × getTouchX() when a membership number panel exists and 1.2 × getTouchX() otherwise,
        // e.g. 1728 or 1296 px when getTouchX() is 1080.
        contentLayout = new LinearLayout(getActivity());
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setBackgroundColor(Color.rgb(242, 240, 235));
        FrameLayout.LayoutParams contentLayoutParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        contentLayoutParam.topMargin = (int)(activity.getTouchX() * 1.25);
        if(activity.multiCardMode != true) {
            if (!this.membershipNumber.equals(""))
            {
                contentLayoutParam.topMargin = (int) (activity.getTouchX() * 1.6);
            }
            else
            {
                contentLayoutParam.topMargin = (int) (activity.getTouchX() * 1.2);
            }
        }
        if(activity.multiCardMode && RootActivityImpl.secondLaunchCache.isFixedLayout() != true)
        {
            // This repeats the rule in updatePageState so the first layout matches the page
            // already selected. A fixed layout or single-card mode keeps the mode-based margin
            // chosen just above.
            if(currentPage == getMemberCardIndex()) {
                contentLayoutParam.topMargin = (int) (activity.getTouchX() * 0.86);
            } else {
                contentLayoutParam.topMargin = (int) (activity.getTouchX() * 1.25);
            }
        }
        contentLayout.setLayoutParams(contentLayoutParam);

        //scan
        if(showScanButton)
        {
            File fileArray = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "member/member_btn-scan.png");
            Bitmap mBitmap = ResourceUtil.loadBitmap(fileArray.getAbsolutePath());
            if (activity.getScaleFactor() != 1.0f) {
                mBitmap = BitmapScaler.scaleBitmap(mBitmap, mBitmap.getWidth() * activity.getScaleFactor(), mBitmap.getHeight() * activity.getScaleFactor());
            }
            scanButton = new ImageView(getActivity());
            scanButton.setImageBitmap(mBitmap);

            LinearLayout.LayoutParams scanParam = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, mBitmap.getHeight());
            scanParam.gravity = Gravity.CENTER_HORIZONTAL;

            scanParam.bottomMargin = (int) (activity.getTouchX() * 0.05);
            scanButton.setLayoutParams(scanParam);

            scanButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    activity.resetBusyFlag();
                    if(activity.useEan13 != true && openInputBarcode){
                        activity.navigate(fragmentTag, "move_member_barcode", null);
                    } else {
                        activity.navigate(fragmentTag, "move_barcode", null);
                    }
                }
            });

            contentLayout.addView(scanButton);
        }
        // In single-card mode, a non-empty membership number hides the scan button after it has
        // been added.
        if ((activity.multiCardMode != true) && (RootActivityImpl.primaryTracker.getMembershipNumber() != null)){
            if(RootActivityImpl.primaryTracker.getMembershipNumber().length() > 0 && scanButton != null){
                scanButton.setVisibility(View.GONE);
            }
        }
        // The timeline button follows the same image and layout rules as the scan button and
        // navigates to update_timeline.
        if(RootActivityImpl.secondLaunchCache.timelineEnabled) {
            //timeline
            File fileArray = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "member/member_timeline.png");
            Bitmap mBitmap = ResourceUtil.loadBitmap(fileArray.getAbsolutePath());
            if (activity.getScaleFactor() != 1.0f) {
                mBitmap = BitmapScaler.scaleBitmap(mBitmap, mBitmap.getWidth() * activity.getScaleFactor(), mBitmap.getHeight() * activity.getScaleFactor());
            }
            timelineButton = new ImageView(getActivity());
            timelineButton.setImageBitmap(mBitmap);

            LinearLayout.LayoutParams timelineParam = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, mBitmap.getHeight());
            timelineParam.gravity = Gravity.CENTER_HORIZONTAL;
            timelineParam.bottomMargin = (int) (activity.getTouchX() * 0.05);
            timelineButton.setLayoutParams(timelineParam);

            timelineButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    activity.resetBusyFlag();
                    activity.navigate(fragmentTag, "update_timeline", null);
                }
            });

            contentLayout.addView(timelineButton);
        }

        // The delete button appears only in multi-card mode when the launch cache allows deletion;
        // inScaled false decodes the file at its stored pixel size before the scale factor is
        // applied.
        if(RootActivityImpl.secondLaunchCache.deleteCardEnabled && activity.multiCardMode) {
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inScaled = false;
            Bitmap mBitmap = ResourceUtil.loadBitmapWithOptions(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "member/member_btn-delete_card.png", opt);
            if (activity.getScaleFactor() != 1.0f) {
                mBitmap = BitmapScaler.scaleBitmap(mBitmap, mBitmap.getWidth() * activity.getScaleFactor(), mBitmap.getHeight() * activity.getScaleFactor());
            }
            deleteButton.setImageBitmap(mBitmap);

            LinearLayout.LayoutParams deleteParam = new LinearLayout.LayoutParams(mBitmap.getWidth(), mBitmap.getHeight());
            deleteParam.gravity = Gravity.CENTER_HORIZONTAL;
            deleteParam.bottomMargin = (int)(activity.getTouchX() * 0.05);
            deleteButton.setLayoutParams(deleteParam);

            deleteButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (!dialogShowing) {
                        final String title = resources.getString(R.string.dialog_confirm_title);
                        final String message = resources.getString(R.string.dialog_confirm_member);
                        final String btn1 = resources.getString(R.string.dialog_button_delete);
                        final String btn2 = resources.getString(R.string.dialog_button_cancel);
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                        alertDialog.setTitle(title);
                        alertDialog.setMessage(message);

                        alertDialog.setNegativeButton(btn2, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        alertDialog.setPositiveButton(btn1, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The card to delete is taken from the activity's memberFragment
                                // at currentPage, and its number is sent with the
                                // delete_membership_number navigation while progress is shown.
                                int selected = currentPage;
                                String number = ((MemberCard) activity.memberFragment.cards.get(selected)).getCardNumber();
                                activity.navigate("MemberCardNewFragment", "delete_membership_number", number);
                                activity.showProgress(true);
                                dialog.dismiss();
                                BitmapScaler.setWaiting(activity,false);
                            }
                        });
                        AlertDialog dialog = alertDialog.create();
                        // dialogボタンの幅が均等になる様に調整する
                        dialog.setOnShowListener(new DialogInterface.OnShowListener(){
                            @Override
                            public void onShow(DialogInterface dialog) {
                                AlertDialog d = (AlertDialog) dialog;

                                Button btnPositive = d.getButton(AlertDialog.BUTTON_POSITIVE);
                                if (null != btnPositive) {
                                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)btnPositive.getLayoutParams();
                                    layoutParams.weight = 1;
                                    btnPositive.setLayoutParams(layoutParams);
                                    btnPositive.setSingleLine();
                                }
                                Button btnNeutral = d.getButton(AlertDialog.BUTTON_NEUTRAL);
                                if (null != btnNeutral) {
                                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)btnNeutral.getLayoutParams();
                                    layoutParams.weight = 1;
                                    btnNeutral.setLayoutParams(layoutParams);
                                    btnNeutral.setSingleLine();
                                }
                                Button btnNegative = d.getButton(AlertDialog.BUTTON_NEGATIVE);
                                if (null != btnNegative) {
                                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)btnNegative.getLayoutParams();
                                    layoutParams.weight = 1;
                                    btnNegative.setLayoutParams(layoutParams);
                                    btnNegative.setSingleLine();
                                }
                            }
                        });
                        // Not cancelable, so the back key or a touch outside does not close it;
                        // the user must choose delete or cancel.
                        dialog.setCancelable(false);
                        dialog.show();
                    }
                }
            });
            contentLayout.addView(deleteButton);
        }

        cardContainer.addView(contentLayout);

        // The busy flag is cleared only after every view has been added.
        activity.resetBusyFlag();
    }


    /**
     * Only the resource string "1" turns the flag on; any other value leaves it as it was.
     */
    private void readOpenBarcodeFlag(){

        String flg = this.activity.getResources().getString(R.string.open_input_barcode_flg);
        if ("1".equals(flg))
            openInputBarcode = true;
        return;
    }

    /**
     * Assigned only in the single-card branch of buildCardView; onImageLoaded writes the fetched
     * image into it.
     */
    ImageView memberBarcode;
}
