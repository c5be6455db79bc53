/*
 * Shows the detail screen for one news item. onCreate reads the id, date and category from the
 * arguments and picks the matching item out of the news or favorite list held by RootActivityImpl;
 * on a first creation it also sends the open and retention reports. onCreateView inflates the root
 * layout, and buildLayout then fills a white card with the title, date, a divider, an image pager
 * with an optional dot indicator, the body and the link text. The gesture listener moves the pager
 * between that card and an overlay frame, using the frame's visibility as the mode flag. Link taps
 * leave through the callback as "move_web" navigation.
 */
package jp.gartador.kobeshoes.fragment;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;

import app.model.NewsRepository;
import app.storage.AppPreferences;
import app.storage.ResourceUtil;
import jp.gartador.kobeshoes.R;
import jp.gartador.kobeshoes.RootActivityImpl;
import jp.gartador.kobeshoes.common.custom_layout.ZoomLinearLayout;
import jp.gartador.kobeshoes.common.fragment.AbstractCommonFragment;
import jp.gartador.kobeshoes.common.method.AnalyticsTracker;
import jp.gartador.kobeshoes.common.method.BitmapScaler;
import jp.gartador.kobeshoes.common.method.ImagePager;
import jp.gartador.kobeshoes.common.method.ImagePagerAdapter2;
import jp.gartador.kobeshoes.common.method.LinkClickHandler;
import jp.gartador.kobeshoes.common.method.PageControl;
import jp.gartador.kobeshoes.omiseapp.data.repository.TrackingRepository;

public class NewsFragment extends AbstractCommonFragment implements LinkClickHandler.LinkClickListener, PageControl.PageControlListener {

    /**
     * Filled from the arguments in onCreate, then replaced by the item's own date in buildLayout.
     */
    String newsDate;
    int newsId;
    /**
     * Set to 1 unless the arguments say otherwise; a value of 2 makes onCreate search the favorite
     * list instead of the news list.
     */
    int category;

    RootActivityImpl rootActivity;
    Resources resources;
    DisplayMetrics metrics;

    RelativeLayout rootLayout;

    FrameLayout imageFrame;
    LinearLayout contentLayout;

    /**
     * Created in buildLayout and then moved between contentLayout and imageFrame by the gesture
     * listener, so it has no fixed parent.
     */
    ImagePager imagePager = null;
    /**
     * Stays null unless the item has at least two images, so every use outside buildLayout checks
     * for null first.
     */
    PageControl pageControl = null;

    /**
     * Assigned in onCreate by matching the item id against the chosen list; it stays null when
     * newsId is -1 or when no item matches.
     */
    NewsRepository.NewsItem newsItem = null;

    /**
     * Computed once in buildLayout and reused by onDoubleTap, so the pager gets the same height
     * when it returns to the card.
     */
    int imageHeight = 0;

    ImageView backgroundView;

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrollStateChanged(int arg0) {
            // Do nothing.
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
            // Do nothing.
        }

        @Override
        public void onPageSelected(int pageIndex) {
            // Tells the adapter about the page change and then moves the highlighted dot to the
            // pager's current position.
            ImagePagerAdapter2 adapter = (ImagePagerAdapter2) imagePager.getAdapter();
            adapter.onPageChanged();
            pageControl.setSelectedControl(imagePager.getCurrentItem());

        }
    };

    /**
     * The pager uses this listener, and so does the zoom layout inflated on wide devices, so a
     * double tap in either place returns the pager to the card.
     */
    private GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDoubleTap(MotionEvent event) {
            // An invisible imageFrame means the pager already sits in the card, so there is
            // nothing to move back.
            if (imageFrame.getVisibility() == View.INVISIBLE) {
                return super.onDoubleTap(event);
            }
            ImagePagerAdapter2 adapter = ((ImagePagerAdapter2) imagePager
                    .getAdapter());
            adapter.pauseImages();
            adapter.setTouchEnabled(false);
            // 15 dp converted to pixels; for example, a density of 2 gives a margin of 30 px.
            int margin = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 15,
                    getActivity().getResources().getDisplayMetrics());
            // 86% of getTouchX() wide and imageHeight tall, the same size buildLayout gave it, so
            // the card looks as it did at first.
            LinearLayout.LayoutParams pagerParams = new LinearLayout.LayoutParams(
                    (int) (rootActivity.getTouchX() * 0.86),
                    imageHeight);
            pagerParams.gravity = Gravity.CENTER_HORIZONTAL;
            pagerParams.setMargins(margin, margin, margin, margin);
            imagePager.setBackgroundColor(Color.rgb(220, 217, 212));
            // On wide devices the frame holds only the inflated zoom layout, so all of it is
            // cleared. Otherwise the frame holds the pager, and the page control is removed
            // separately below.
            if (RootActivityImpl.deviceConfig.isWide()) {
                imageFrame.removeAllViews();
            } else {
                imageFrame.removeView(imagePager);
            }
            // Index 3 puts the pager back after the title, the subtitle and the divider (0 to 2),
            // and index 4 puts the indicator right after it, which is the order buildLayout used.
            contentLayout.addView(imagePager, 3, pagerParams);
            if (pageControl != null) {
                LinearLayout.LayoutParams guidParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                guidParams.gravity = Gravity.CENTER_HORIZONTAL;
                guidParams.setMargins(margin, margin / 10, margin, margin / 4);
                pageControl.setLayoutParams(guidParams);
                // The dots are drawn dark again, matching the card, after the overlay switched
                // them to white.
                pageControl.setPageControlSelectedColor(Color.DKGRAY);
                imageFrame.removeView(pageControl);
                contentLayout.addView(pageControl, 4, guidParams);
            }

            // Hiding the frame records that the pager is docked; both tap handlers read this
            // state.
            imageFrame.setVisibility(View.INVISIBLE);

            return super.onDoubleTap(event);
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent event) {
            return super.onDoubleTapEvent(event);
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            // A visible imageFrame means the overlay is already showing, so a single tap does
            // nothing.
            if (imageFrame.getVisibility() == View.VISIBLE) {
                return super.onSingleTapConfirmed(event);
            }
            ImagePagerAdapter2 adapter = ((ImagePagerAdapter2) imagePager
                    .getAdapter());
            // These calls undo onDoubleTap: the images resume, zoom is prepared and touch is
            // enabled again.
            adapter.resumeImages();
            adapter.prepareZoom();
            adapter.setTouchEnabled(true);
            // On wide devices the pager leaves the card and is not put into the frame. The frame
            // instead shows a zoomable copy of the current image.
            if (RootActivityImpl.deviceConfig.isWide()) {
                imagePager.setBackgroundColor(Color.TRANSPARENT);

                contentLayout.removeView(imagePager);
                if (pageControl != null) {
                    contentLayout.removeView(pageControl);
                }
                imageFrame.setVisibility(View.VISIBLE);
                LayoutInflater inflater = getLayoutInflater();
                // Because imageFrame is passed as the root, the layout is attached to it and v is
                // imageFrame itself, so the lookups below search the whole frame.
                View v = inflater.inflate(R.layout.news_zoom_layout, imageFrame);

                ZoomLinearLayout zoomLayout = (ZoomLinearLayout) v.findViewById(R.id.zoom_linear_layout);
                if (zoomLayout != null) {
                    zoomLayout.setupGestureDetector(getActivity(), gestureListener);
                    // Every touch on the zoom layout is consumed and reported to the activity as
                    // user interaction.
                    zoomLayout.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            rootActivity.onUserInteraction();
                            return true;
                        }
                    });
                }
                ImageView zoomImage = (ImageView) v.findViewById(R.id.zoom_imageView);
                if (zoomImage != null) {
                    // Copies the drawable of the page the pager is on, so the zoom view opens on
                    // the image the user was viewing.
                    zoomImage.setImageDrawable(adapter.getImageAt(imagePager.getCurrentItem()).getDrawable());
                }

            } else {
                int margin = (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 15,
                        getActivity().getResources().getDisplayMetrics());
                // The pager fills the overlay frame; the page control, if any, sits over its
                // bottom centre with a bottom margin of 15 dp.
                FrameLayout.LayoutParams pagerParams = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
                imagePager.setLayoutParams(pagerParams);
                imagePager.setBackgroundColor(Color.TRANSPARENT);

                contentLayout.removeView(imagePager);
                imageFrame.addView(imagePager);
                if (pageControl != null) {
                    FrameLayout.LayoutParams guidParams = new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                    guidParams.gravity = Gravity.BOTTOM | Gravity.CENTER;
                    guidParams.setMargins(0, 0, 0, margin);
                    pageControl.setLayoutParams(guidParams);
                    pageControl.setPageControlSelectedColor(Color.WHITE);
                    contentLayout.removeView(pageControl);
                    imageFrame.addView(pageControl);
                }
                imageFrame.setVisibility(View.VISIBLE);
                // Raises the frame above its siblings in rootLayout so the overlay is drawn on top
                // of the scrolling card.
                imageFrame.bringToFront();

            }
            return super.onSingleTapConfirmed(event);
        }

    };
    /**
     * Null until buildLayout runs, which is why onStart and onStop check it.
     */
    private ImagePagerAdapter2 adapter;

    /**
     * Builds the card in a fixed order: title, date, divider, pager, optional dots, dotted line,
     * body, then optional link text. onDoubleTap relies on this order when it re-inserts the pager
     * at index 3. The method needs newsItem, rootLayout and the activity fields set in onCreate
     * and onCreateView.
     */
    private void buildLayout() {
        ScrollView sv = (ScrollView) rootLayout.findViewById(R.id.scrollView1);
        FrameLayout detailFrame = (FrameLayout) sv.findViewById(R.id.news_detail_frame);

        imageFrame = (FrameLayout) rootLayout.findViewById(R.id.news_image_frame);

        // Vertical spacing factor. For example, a shake level of 1 and a scale factor of 1.5 give
        // 1.5, so the divider's top margin becomes 15 px and the card's margins become 34 px.
        float multi = rootActivity.getShakeLevel() * rootActivity.getScaleFactor();

        float padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, metrics);
        // When rootActivity.density equals the display density, the dp conversion cancels out and
        // this becomes 5 × scale factor; for example, a scale factor of 1.5 gives 7.5.
        padding = padding / rootActivity.density * rootActivity.getScaleFactor();

        float titleFont = 17;
        float subFont = 12;
        int imageModePadding = 15;
        imageHeight = 200;
        // The same cancelling applies here, so at a scale factor of 1.5 the height is 200 × 1.5 =
        // 300 and the padding is 15 × 1.5 = 22.
        imageHeight = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, imageHeight, metrics) / rootActivity.density * rootActivity.getScaleFactor());
        imageModePadding = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, imageModePadding, metrics) / rootActivity.density * rootActivity.getScaleFactor());

        contentLayout = new LinearLayout(getActivity());
        contentLayout.setBackgroundColor(Color.WHITE);
        contentLayout.setBackgroundResource(R.drawable.frame_border);
        contentLayout.setOrientation(LinearLayout.VERTICAL);

        // NewsItem details
        TextView title = new TextView(getActivity());
        TextView body = new TextView(getActivity());
        TextView link = new TextView(getActivity());

        // The cast drops any fraction, so 17 × 1.3 = 22.1 becomes 22 before it is applied.
        titleFont = (int) (rootActivity.getScaleFactor() * titleFont);
        title.setTextSize(titleFont);
        title.setTypeface(null, Typeface.BOLD);
        title.setTextColor(Color.rgb(68, 68, 68));
        title.setText(newsItem.getTitle());
        LinearLayout.LayoutParams lParam = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lParam.setMargins((int) imageModePadding, (int) imageModePadding, (int) imageModePadding, 0);
        title.setLayoutParams(lParam);
        contentLayout.addView(title);

        TextView subtitle = new TextView(getActivity());
        subFont = (int) (rootActivity.getScaleFactor() * subFont);
        subtitle.setTextSize(subFont);
        subtitle.setTypeface(null, Typeface.BOLD);
        subtitle.setEllipsize(TextUtils.TruncateAt.END);
        subtitle.setTextColor(Color.rgb(152, 149, 134));
        newsDate = newsItem.getDate();
        subtitle.setText(newsDate);
        lParam = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lParam.setMargins((int) imageModePadding, (int) imageModePadding / 3, (int) imageModePadding, 0);
        subtitle.setLayoutParams(lParam);
        contentLayout.addView(subtitle);

        AppPreferences pre = AppPreferences.getInstance(rootActivity.getApplicationContext());
        // The divider bitmap is read from a file under the common storage path, not from app
        // resources.
        Bitmap line = (ResourceUtil.loadBitmap(new File(pre.getUrlCommonCommon() + "common/common_line.png").getAbsolutePath()));
        // Rescaled to getTouchX() wide, with its height multiplied by the scale factor, whenever
        // the scale is not 1.
        if (rootActivity.getScaleFactor() != 1) {
            line = (BitmapScaler.scaleBitmap(line, rootActivity.getTouchX(), line.getHeight() * rootActivity.getScaleFactor()));
        }

        ImageView lineImage = new ImageView(getActivity());
        ImageView dotLine = new ImageView(getActivity());
        lineImage.setImageBitmap(null);
        // The bitmap is only attached when it has not been recycled; otherwise the view stays
        // empty.
        if (!line.isRecycled()) {
            lineImage.setImageBitmap(line);
            lineImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }

        lParam = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 1);
        lParam.topMargin = (int) (10 * multi);
        lineImage.setLayoutParams(lParam);
        contentLayout.addView(lineImage);


        adapter = new ImagePagerAdapter2(
                getActivity(), ImagePagerAdapter2.PagerMode.DETAIL);
        imagePager = new ImagePager(getActivity());
        imagePager.setBackgroundColor(Color.rgb(220, 217, 212));

        // A limit of 4 keeps every page alive, because an item has at most four images.
        imagePager.setOffscreenPageLimit(4);
        // Only image ids above zero count as images. For example, ids 12, 0, 7 and 0 give a count
        // of 2; then 12 and 7 are added in that order, so the pager has two pages and shows dots.
        int counter = 0;
        if (newsItem.getImageId1() > 0) {
            counter++;
        }
        if (newsItem.getImageId2() > 0) {
            counter++;
        }
        if (newsItem.getImageId3() > 0) {
            counter++;
        }
        if (newsItem.getImageId4() > 0) {
            counter++;
        }
        // The adapter gets its count before any image is added.
        adapter.setCount(counter);

        if (newsItem.getImageId1() > 0) {
            adapter.addImage(newsItem.getImageId1());
        }
        if (newsItem.getImageId2() > 0) {
            adapter.addImage(newsItem.getImageId2());
        }
        if (newsItem.getImageId3() > 0) {
            adapter.addImage(newsItem.getImageId3());
        }
        if (newsItem.getImageId4() > 0) {
            adapter.addImage(newsItem.getImageId4());
        }
        // The adapter is only refreshed when there is at least one image to load.
        if (counter > 0) {
            adapter.refresh();
        }
        imagePager.setAdapter(adapter);
        imagePager.setOnPageChangeListener(pageChangeListener);
        // Added without layout params; the params set just below take effect through
        // setLayoutParams.
        contentLayout.addView(imagePager);
        LinearLayout.LayoutParams pagerParams = new LinearLayout.LayoutParams(
                (int) (rootActivity.getTouchX() * 0.86),
                imageHeight);
        pagerParams.gravity = Gravity.CENTER_HORIZONTAL;
        pagerParams.setMargins(imageModePadding, (int) imageModePadding, (int) imageModePadding, imageModePadding / 2);
        imagePager.setLayoutParams(pagerParams);
        // Tap gestures are only wired when there is an image to zoom.
        if (counter > 0) {
            imagePager.setupGesture(getActivity(), gestureListener);
        }

        // The indicator is only built for two or more images, with one dot added per image.
        if (counter > 1) {
            pageControl = new PageControl(getActivity());
            pageControl.setOnPageControlListener(this);
            pageControl.setPageControlColor(Color.LTGRAY);
            pageControl.setPageControlSelectedColor(Color.DKGRAY);
            for (int i = 0; i < counter; i++) {
                pageControl.addControl();
            }
            LinearLayout.LayoutParams guidParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            guidParams.gravity = Gravity.CENTER_HORIZONTAL;
            guidParams.setMargins(imageModePadding, imageModePadding / 10, imageModePadding, imageModePadding / 4);
            pageControl.setLayoutParams(guidParams);
            contentLayout.addView(pageControl);

        }

        line = (ResourceUtil.loadBitmap(new File(pre.getUrlCommonCommon() + "common/common_dot_line.png").getAbsolutePath()));
        if (rootActivity.getScaleFactor() != 1) {
            line = (BitmapScaler.scaleBitmap(line, rootActivity.getTouchX(), line.getHeight() * rootActivity.getScaleFactor()));
        }
        dotLine.setImageBitmap(null);
        if (!line.isRecycled()) {
            dotLine.setImageBitmap(line);
        }
        // The dotted line's row is exactly as tall as its scaled bitmap.
        contentLayout.addView(dotLine, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, line.getHeight()));



        body.setTextSize((int) (rootActivity.getScaleFactor() * 12));
        body.setMaxLines(Integer.MAX_VALUE);
        body.setEllipsize(null);
        body.setLineSpacing(1.3f, 1.3f);
        body.setTextColor(Color.rgb(91, 91, 91));
        // Any body that contains "http" goes through toLinkedText so its URLs become links; other
        // bodies are set as plain text.
        if ((newsItem.getBody().contains("https")) || (newsItem.getBody().contains("http"))) {
            String l1 = newsItem.getBody();
            body.setText(rootActivity.toLinkedText(l1));
        } else {
            body.setText(newsItem.getBody());
        }

        lParam = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lParam.setMargins((int) imageModePadding, (int) imageModePadding, (int) imageModePadding, 0);
        body.setLayoutParams(lParam);
        body.setLinksClickable(true);
        contentLayout.addView(body);

        LinkClickHandler bodyClickHandler = (LinkClickHandler) LinkClickHandler.getInstance();
        bodyClickHandler.setLinkClickListener(this);
        // Taps on links in the body are handed to onLinkClick through this movement method.
        body.setMovementMethod(bodyClickHandler);

        link.setTextSize((int) (rootActivity.getScaleFactor() * 12));
        link.setMaxLines(Integer.MAX_VALUE);
        link.setEllipsize(null);
        link.setTextColor(Color.rgb(91, 91, 91));
        // Builds the link text. A non-empty subtitle is followed by a newline. If there is a URL,
        // the newlines become <br> and an anchor showing the URL is appended, so subtitle "Sale"
        // and URL U give "Sale<br><a href=\"U\">U</a>" parsed as HTML.
        String l1 = "";
        if (!newsItem.getSubtitle().equals("")) {
            l1 = l1 + newsItem.getSubtitle() + "\n";
        }
        CharSequence s_code = "";
        if (!newsItem.getLinkUrl().equals("")) {
            l1 = l1.replace("\n", "<br>");
            l1 = l1 + "<a href=\"" + newsItem.getLinkUrl() + "\">" + newsItem.getLinkUrl() + "</a>";
            s_code = Html.fromHtml(l1);
        }

        // The link view is only added when there is a subtitle or a URL. Without a URL the
        // subtitle is shown as plain text, and Linkify turns any web addresses in it into links.
        if (!l1.equals("")) {
            if (s_code.length() != 0) {
                link.setText(s_code);
            } else {
                link.setAutoLinkMask(Linkify.WEB_URLS);
                link.setText(l1);
            }

            lParam = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lParam.setMargins((int) imageModePadding, (int) imageModePadding * 2, (int) imageModePadding, (int) imageModePadding * 2);
            link.setLayoutParams(lParam);
            contentLayout.addView(link);
        }

        LinkClickHandler linkClickHandler = (LinkClickHandler) LinkClickHandler.getInstance();
        linkClickHandler.setLinkClickListener(this);
        link.setMovementMethod(linkClickHandler);


        int bottom_ads_height = BitmapScaler.dpToPx(getActivity(), 60);
        // Leaves 60 dp of padding at the bottom of the card.
        contentLayout.setPadding(0, 0, 0, bottom_ads_height);

        // The card is 95% of getTouchX() wide and centred at the top of the scroll frame.
        FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(
                (int) (rootActivity.getTouchX() * 0.95),
                FrameLayout.LayoutParams.WRAP_CONTENT);
        frameParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        frameParams.topMargin = (int) (multi * 23);
        frameParams.leftMargin = (int) padding;
        frameParams.rightMargin = (int) padding;
        frameParams.bottomMargin = (int) (multi * 23);
        contentLayout.setLayoutParams(frameParams);
        detailFrame.addView(contentLayout);
    }

    /**
     * The report runs on a new single-thread executor, and onReported is then posted back to the
     * main thread.
     */
    private void reportInBackground() {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        Executors.newSingleThreadExecutor().execute(() -> reportRetention(mainHandler));
    }

    private void reportRetention(Handler mainHandler) {
        // The user id is read from preferences by the activity's appId, and the report is sent
        // with the news id as a string.
        String userId = AppPreferences.getInstance(getContext()).getUserId(rootActivity.appId);
        TrackingRepository.INSTANCE.reportNewsRetention(getContext(), rootActivity.appId, userId, String.valueOf(newsId));
        mainHandler.post(() -> onReported());
    }

    private static void onReported() {
    }

    @Override
    public void onPageControlSelected(int index) {
        // The pager is given index − 1; for example, a control index of 2 selects page 1.
        imagePager.setCurrentItem(index - 1);
    }

    /**
     * Sends the item id to the host under "news_unread_update". onCreateView calls this each time
     * it builds the view.
     */
    public void sendUnreadUpdate() {
        Bundle bundle = new Bundle();
        bundle.putInt("NEWS_ID", newsId);
        callback.navigate(fragmentTag, "news_unread_update", bundle);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every navigate call made by this fragment is sent under this tag.
        this.fragmentTag = "NewsDetailFragment";
        // Arguments, activity references and the news item are set up on every creation, including
        // a restore. The open and report calls are made only on a first creation.
        // Fetch arguments
        Bundle arguments = getArguments();
        newsDate = arguments.getString("NEWS_DATE");
        newsId = arguments.getInt("NEWS_ID");

        // Defaults to 1 when the arguments carry no NEWS_CATEGORY.
        category = 1;
        if (arguments.containsKey("NEWS_CATEGORY")) {
            category = arguments.getInt("NEWS_CATEGORY");
        }

        rootActivity = (RootActivityImpl) getActivity();

        resources = getActivity().getResources();
        metrics = resources.getDisplayMetrics();

        if (savedInstanceState == null) {
            AppPreferences pref = AppPreferences.getInstance(getContext());
            // On a first creation the stored news id for this app is cleared, and "open_news" is
            // sent only when the tracker reports that this id is being opened for the first time.
            pref.setNewsId(rootActivity.appId, null);

            if (RootActivityImpl.primaryTracker.isFirstOpen(this.newsId)) {
                callback.navigate(this.fragmentTag, "open_news", arguments);
            }
        }

        // An id of -1 means no item, so there is no lookup or report and newsItem stays null.
        if (newsId != -1) {
            if (savedInstanceState == null) {
                rootActivity.sendItemSetting("news", String.valueOf(newsId));
            }

            // Get NewsItem details
            List<NewsRepository.NewsItem> news = RootActivityImpl.colorStore.getNewsList();

            if (category == 2) {
                news = RootActivityImpl.colorStore.getFavoriteList();
            }
            // Linear search that stops at the first item with a matching id.
            for (NewsRepository.NewsItem item : news) {
                if (item.getId() == newsId) {
                    newsItem = item;
                    break;
                }
            }
            if (savedInstanceState == null) {
                reportInBackground();
            }

        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When restoring with rootLayout still held, the existing view is returned unchanged and
        // the card is not rebuilt.
        if (savedInstanceState == null || rootLayout == null) {
            // Inflated with a null parent, so the fragment's own layout params are used. On a
            // restore it is built whenever rootLayout is not kept.
            rootLayout = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_news_detail, null);

            // background
            AppPreferences pre = AppPreferences.getInstance(rootActivity.getApplicationContext());
            // The wood background is loaded from a file under the common storage path and set as
            // the root layout's background.
            Bitmap bg = (ResourceUtil.loadBitmap(new File(pre.getUrlCommonCommon() + "/common/bg_wood.png").getAbsolutePath()));
            BitmapDrawable ob = new BitmapDrawable(resources, bg);
            rootLayout.setBackground(ob);

            sendUnreadUpdate();
            buildLayout();

            String[] array = {"5"};
            List<String> mCategoryIds = Arrays.asList(array);
            // Passes a one-entry category id list to showDialogAsync.
            showDialogAsync(getActivity(), mCategoryIds);

        }

        return rootLayout;
    }

    @Override
    public void onDestroy() {

        // Clears the background drawable, using the older setter below API 16, and drops the
        // reference.
        if (backgroundView != null) {
            int currentapiVersion = Integer.valueOf(Build.VERSION.SDK_INT); //OSのバージョンを取得
            if (currentapiVersion < 16) {
                backgroundView.setBackgroundDrawable(null);
            } else {
                backgroundView.setBackground(null);
            }
            backgroundView = null;
        }
        if (rootLayout != null) {
            // Removing all children and clearing rootLayout makes the next onCreateView inflate a
            // new layout; a garbage collection is then requested before the superclass runs.
            rootLayout.removeAllViews();
            rootLayout = null;
        }

        System.gc();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (rootActivity != null) {
            // Each time the screen resumes, the activity's retry count is reset to 5 and its busy
            // flag is cleared. Then the header buttons are switched to modes 1 and 2, and the
            // screen view is logged.
            rootActivity.callRetryCount = 5;
            rootActivity.resetBusyFlag();

            if (rootActivity.mainFragment != null) {
                rootActivity.mainFragment.updateLeftButton(1);
                rootActivity.mainFragment.setLeftClickListener(1);
                rootActivity.mainFragment.updateRightButton(2);
                rootActivity.mainFragment.setRightClickListener(2);

            }
            //メイン２の表示も解除しておく
            if (rootActivity.mainFragment2 != null) {
                rootActivity.setFragmentVisible(false);
            }

            AnalyticsTracker.trackScreen(rootActivity.getFirebaseAnalytics(), getString(R.string.ga_news_detail), this.getClass().getName());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (adapter != null) {
            // Lets the adapter run again after onStop paused it.
            adapter.paused = false;
        }
    }


    @Override
    public void onStop() {
        super.onStop();
        if (adapter != null) {
            // Stops the adapter's timers and marks it paused while the fragment is not visible.
            adapter.stopTimers();
            adapter.paused = true;
        }
    }

    @Override
    public void onLinkClick(TextView textView, Uri uri) {
        // The tapped URL is sent to the host under "move_web", with ACCESS set to "1".
        Bundle bundle = new Bundle();
        bundle.putString("MOVE_URL", uri.toString());
        bundle.putString("ACCESS", "1");
        callback.navigate(this.fragmentTag, "move_web", bundle);
    }
}
