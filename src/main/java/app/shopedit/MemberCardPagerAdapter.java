/*
 * Builds one page per member card for a horizontal pager. For each position, instantiateItem
 * inflates a layout, picks a card image by the member rank, and may add a member icon loaded
 * through Glide with a Basic auth header. It can also add an editable name field, an app-name
 * label, a ZXing barcode and the card number text. The "initial position" from getInitialPosition
 * is the primary card and is handled apart from the others: its number comes from the tracker,
 * padded to seven digits, and its name edits go to settings, while other cards use their own
 * stored numbers and names. Built pages are kept in cachedViews by position until destroyItem
 * drops them. dialogShown blocks a second barcode popup until the caller clears it with
 * setDialogShown.
 */
package app.shopedit;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputType;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Map;

import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;

import jp.gartador.kobeshoes.R;
import jp.gartador.kobeshoes.RootActivityImpl;
import jp.gartador.kobeshoes.common.method.BaseAdapter2;
import jp.gartador.kobeshoes.common.method.BitmapScaler;
import jp.gartador.kobeshoes.common.method.ViewPager;
import jp.gartador.kobeshoes.fragment.MemberCardFragment;
import jp.gartador.kobeshoes.fragment.PopupBarcodeFragment;

import app.model.AppConfig;
import app.model.MemberCard;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;

import com.google.zxing.common.BitMatrix;

import app.storage.AppPreferences;
import app.storage.ResourceUtil;

/**
 * Pager adapter whose pages are built entirely in instantiateItem from the MemberCard list and
 * from static settings held on RootActivityImpl.
 */
public class MemberCardPagerAdapter extends BaseAdapter2 {

    private Context context;
    private LayoutInflater inflater;

    /**
     * Raw list whose entries are cast to MemberCard wherever they are read; its size is the page
     * count.
     */
    private ArrayList members;
    /**
     * Host activity, cast from the constructor's context; it supplies layout sizes (getTouchX,
     * getScaleFactor, density), mode flags and navigation.
     */
    RootActivityImpl activity;
    PopupBarcodeFragment barcodeDialog;

    /**
     * Card of the page currently being built, overwritten by every instantiateItem call; later
     * steps of that same call read it.
     */
    MemberCard memberInfo;
    Bitmap iconBitmap;

    Resources resources;
    DisplayMetrics displayMetrics;

    /**
     * Barcode type code from app settings: "0" is CODE_128, "1" EAN_13, "2" CODABAR and "3"
     * CODE_39; any other value leaves CODE_128.
     */
    String barcodeType = "0";   // デフォルトはCode128
    /**
     * Set once a barcode popup has been shown; while true, taps on a barcode frame do nothing.
     */
    public boolean dialogShown = false;

    String memberRank;
    /**
     * Live page views keyed by position: added at the end of instantiateItem and removed in
     * destroyItem.
     */
    SparseArray cachedViews = new SparseArray();

    String memberName = "";
    String memberId = "";
    /**
     * Tracker member number padded to seven digits, recomputed on every instantiateItem call.
     */
    String displayNumber;

    /**
     * The context must be a RootActivityImpl, or the cast throws ClassCastException. Resources and
     * display metrics are captured once here.
     */
    public MemberCardPagerAdapter(Context context, ArrayList members) {
        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.members = members;
        this.activity = (RootActivityImpl)context;
        this.resources = context.getResources();
        this.displayMetrics = activity.getResources().getDisplayMetrics();
    }

    /**
     * Removes a trailing check digit from 8- and 13-character codes; other lengths are returned
     * unchanged. For 13 characters it also deletes indices 1 to 5, so "4901234567894" becomes
     * "490123456789" and then "4456789". For 8 characters, "12345670" becomes "1234567".
     */
    private String stripCheckDigit(String digit){

        if( digit.length() == 8 ){
            // EAN8
            digit = digit.substring(0, digit.length()-1);
        } else if( digit.length() == 13 ){
            // EAN13
            digit = digit.substring(0, digit.length()-1);
            StringBuilder sb = new StringBuilder(digit);
            sb.delete(1, 6);
            digit = sb.toString();
        }

        return digit;
    }

    /**
     * Renders a value as an ARGB bitmap in the given format. It returns null for a null value or
     * when ZXing rejects the format or contents with IllegalArgumentException. WriterException is
     * passed on to the caller.
     */
    private Bitmap encodeBarcode(String value, BarcodeFormat format,
                                 int width, int height) throws WriterException {
        if (value == null) {
            return null;
        }

        // Text outside Latin-1 needs an explicit UTF-8 hint.
        String enc = chooseCharset(value);
        // Hints stay null when every character is at most 255, so ZXing keeps its default
        // encoding.
        Map<EncodeHintType, Object> hints = null;
        if (enc != null) {
            hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, enc);
        }

        MultiFormatWriter writer = new MultiFormatWriter();
        BitMatrix result;
        try {
            result = writer.encode(value, format, width, height, hints);

        } catch (IllegalArgumentException iae) {
            // Format or contents not supported
            return null;
        }

        // -1 is opaque white; 0x00FFFFFF is white with zero alpha, which makes the gaps between
        // bars see-through when the white-background setting is off.
        int _color = -1;
        if (RootActivityImpl.appSetting.isBarcodeBackgroundWhite()) {
            _color = -1; // 0xFFFFFFFF
        } else {
            _color = 0x00FFFFFF;
        }

        // The bitmap is sized from the returned matrix, not from the requested width and height.
        int width2 = result.getWidth();
        int height2 = result.getHeight();
        // Pixels are stored row by row at index y*width+x; with width 1450, module (3,2) goes to
        // index 2903.
        int[] pixels = new int[width2 * height2];
        for (int y = 0; y < height2; y++) {
            int offset = y * width2;
            for (int x = 0; x < width2; x++) {
                pixels[offset + x] = result.get(x, y) ? 0xFF000000 : _color;
            }
        }

        Bitmap bitmap = Bitmap.createBitmap(width2, height2, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width2, 0, 0, width2, height2);
        return bitmap;
    }

    /**
     * Returns the index of the primary card. In normal order with more than one card it is the
     * last index, for example 2 for three cards. With reversed order, a single card or an empty
     * list it is 0.
     */
    private int getInitialPosition() {
        if ( !this.activity.reversedOrder && 1 < members.size()) {
            return members.size() - 1;
        }

        return 0;
    }

    /**
     * Returns "UTF-8" at the first character whose code exceeds 255, otherwise null. For example,
     * "ABC" gives null, while any kanji gives "UTF-8".
     */
    private static String chooseCharset(CharSequence value) {
        for (int c = 0; c < value.length(); c++) {
            if (255 < value.charAt(c)) {
                return "UTF-8";
            }
        }

        return null;
    }

    /**
     * Removes the page and its cache entry together so cachedViews holds only attached pages.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        View view = (View)object;
        ((ViewPager) container).removeView(view);
        cachedViews.remove(position);
    }

    @Override
    public int getCount() {
        return this.members.size();
    }

    @Override
    public int getItemPosition(Object object) {
        // -2: the position is no longer valid, so pages are always re-created
        return -2;
    }

    /**
     * Each page takes the full pager width.
     */
    @Override
    public float getPageWidth(int position) {
        return 1f;
    }

   @Override
    public Object instantiateItem(ViewGroup container, int position) {

        // The layout is inflated anew on every call, so its tag starts empty and a fresh
        // ViewHolder is always built; the tag is then set to the position Integer, not to the
        // holder.
        View view = this.inflater.inflate(R.layout.page_list_member_card_new, container, false);

        ViewHolder holder = (ViewHolder) view.getTag();
        if( holder == null) {
            holder = new ViewHolder(view);
            view.setTag(position);
        }

        // The primary position is recomputed per page because the list size or order flag may
        // change between calls.
        memberInfo = (MemberCard) this.members.get(position);
        final int initialPosition = this.getInitialPosition();

        memberRank = RootActivityImpl.primaryTracker .getMemberRank();

        barcodeType = RootActivityImpl.appSettings.getBarcodeType();

        Bitmap memberCardBitmap;

        // The regular card image is the default. The ranks bronze, silver, gold, platinum, add1,
        // add2 and add3 pick their own files, and any other rank keeps regular.
        String path = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "member/member-card_regular_2.png";

        if(memberRank.equals("bronze")){
            path = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "member/member-card_bronze_2.png";
        }else  if(memberRank.equals("silver")){
            path = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "member/member-card_silver_2.png";
        } else  if(memberRank.equals("gold")){
            path = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "member/member-card_gold_2.png";
        } else  if(memberRank.equals("platinum")){
            path = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "member/member-card_platinum_2.png";
        } else  if(memberRank.equals("add1")){
            path = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "member/member-card_additional1_2.png";
        } else  if(memberRank.equals("add2")){
            path = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "member/member-card_additional2_2.png";
        } else  if(memberRank.equals("add3")){
            path = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "member/member-card_additional3_2.png";
        }

        // The image is read from a local file path built from the common URL prefix plus the file
        // name.
        Bitmap image = ResourceUtil.loadBitmap(new File(path).getAbsolutePath());

        // Scales the card by the activity factor; for example, 600x380 at 1.5 becomes 900x570.
        if (activity.getScaleFactor() != 1.0f) {
            float width = image.getWidth() * activity.getScaleFactor();
            float height = image.getHeight() * activity.getScaleFactor();

            image = BitmapScaler.scaleBitmap(image, width, height);
        }

        int w = image.getWidth();
        int h = image.getHeight();

        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;

        // The design card drawable is decoded without density scaling (inScaled false) and then
        // stretched to the rank image's w and h, so both card kinds get the same size.
        if (RootActivityImpl.primaryTracker.isDesignCard()) {
            memberCardBitmap = BitmapScaler.scaleBitmap(
                    BitmapFactory.decodeResource(resources, R.drawable.member_design_card, options), w, h);
        } else {
            memberCardBitmap = image;
        }

        // ******************************
        // "frame_card" の設定
        // ******************************
        FrameLayout.LayoutParams frameCardParams = new FrameLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        holder.frameCard.setLayoutParams(frameCardParams);

        // ******************************
        // "member_card" の設定
        // ******************************
        FrameLayout.LayoutParams memeberCardParams = new FrameLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        memeberCardParams.gravity = Gravity.CENTER_HORIZONTAL;
        // Offsets are fractions of getTouchX; at 1080 this top margin is 21 (21.6 truncated).
        memeberCardParams.topMargin = (int) (activity.getTouchX() * 0.02);
        holder.memberCard.setLayoutParams(memeberCardParams);

        RoundedBitmapDrawable roundedCardDrawable = RoundedBitmapDrawableFactory.create(resources, memberCardBitmap);
        if (RootActivityImpl.primaryTracker.isDesignCard()) {
            // Corners are rounded only for the design card. At 1080 the radius is 29 (1080*0.027);
            // at 540 or less the larger ratio applies, so 540 gives 18.
            int radius = (int) (activity.getTouchX() * 0.027);
            if ( activity.getTouchX() <= 540f ){
                radius = (int) (activity.getTouchX() * 0.034);
            }

            roundedCardDrawable.setCornerRadius(radius);
        }

        // **********************************
        // "img_card" ImageView の設定
        // **********************************
        holder.cardImage.setImageDrawable(roundedCardDrawable);

        // The card ImageView is sized to the exact pixel size of the chosen bitmap.
        FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(
                memberCardBitmap.getWidth(), memberCardBitmap.getHeight());

        params2.gravity = Gravity.CENTER_HORIZONTAL;
        holder.cardImage.setLayoutParams(params2);

        // ******************************
        // "icon_member" の設定
        // ******************************
        if (false == RootActivityImpl.primaryTracker.isDesignCard() && position == initialPosition) {
            // ********************
            // dummy icon（白）
            // ********************

            iconBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_dmb);

            // In back-blocked mode with none of the four special modes set, the icon comes from
            // the ranking id. A non-zero id loads it from the API; zero shows the scaled dummy
            // icon.
            if (activity.isBackBlocked) {
                if (!activity.isCommonOnly && !activity.isAppleCar && !activity.isCouponMode  && !activity.ralmeVexEnabled) {
                    String urlIcon = String.valueOf(RootActivityImpl.rankingStore.getRankingId());

                    if (activity.getScaleFactor() != 1.0f) {
                        float width = iconBitmap.getWidth() * activity.getScaleFactor();
                        float height = iconBitmap.getHeight() * activity.getScaleFactor();

                        iconBitmap = BitmapScaler.scaleBitmap(iconBitmap, width, height);
                    }

                    int iconWidth, iconHeight;
                    iconWidth = iconBitmap.getWidth();
                    iconHeight = iconBitmap.getHeight();

                    // 0 means no ranking icon and selects the local dummy bitmap below.
                    int id =0;
                    if( urlIcon != null && !urlIcon.equals("") ){
                        id = RootActivityImpl.rankingStore.getRankingId();
                    }

                    String filePath;
                    if (id != 0) {
                        // ********************
                        // 認証情報
                        // ********************
                        String user_id = AppConfig.getInstance().getBasicAuthUser();
                        String password = AppConfig.getInstance().getBasicAuthPassword();

                        String credentials = user_id + ":" + password;

                        // Basic auth value: "user:password" in Base64 without line breaks;
                        // getBytes uses the platform default charset.
                        String encrStr = Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
                        // The icon is requested at 20% of getTouchX, so 216 px square at 1080.
                        int targetIconSize = (int) (activity.getTouchX() * 0.2);

                        // ********************
                        // ベースURL
                        // ********************
                        String baseUrl = AppConfig.getInstance().getApiHost() + AppConfig.getInstance().getApiPath();

                        // Icon URL is API host + API path + "id/" + the ranking id.
                        filePath = baseUrl + "id/" + urlIcon;

                        LazyHeaders.Builder headerBuilder = new LazyHeaders.Builder().addHeader("Authorization", "Basic " + encrStr);
                        GlideUrl headerUrl = new GlideUrl(filePath, headerBuilder.build());

                        // skipMemoryCache(true) makes Glide fetch again rather than reuse a cached
                        // copy for the same URL; override sets the decoded size.
                        RequestBuilder<Drawable> requestBuilder = Glide.with(context).load(headerUrl).skipMemoryCache(true).override(targetIconSize, targetIconSize);
                        requestBuilder.into(holder.memberIcon);

                    } else {
                        holder.memberIcon.setImageBitmap(iconBitmap);
                    }

                } else if (!RootActivityImpl.iconSetting.getIconUrl().equals("")) {
                    ((BitmapDrawable) resources.getDrawable(R.drawable.icon_dmb)).getBitmap();
                    // Reached when back-blocked and any special mode is on, with a non-empty icon
                    // URL. That URL is loaded with the same Basic header at 18% of getTouchX (194
                    // px at 1080).
                    int targetIconSize = (int) (activity.getTouchX() * 0.18);
                    String encrStr = Base64.encodeToString((AppConfig.getInstance().getBasicAuthUser() + ":" + AppConfig.getInstance().getBasicAuthPassword()).getBytes(), Base64.NO_WRAP);
                    activity.getTouchX();
                    String iconUrl = RootActivityImpl.iconSetting.getIconUrl();

                    LazyHeaders.Builder headerBuilder = new LazyHeaders.Builder().addHeader("Authorization", "Basic " + encrStr);
                    GlideUrl headerUrl = new GlideUrl(iconUrl, headerBuilder.build());

                    Glide.with(activity.getApplicationContext()).load(headerUrl).skipMemoryCache(true).override(targetIconSize, targetIconSize).into(holder.memberIcon);
                }

            } else if (activity.placeholderEnabled) {
                // Outside back-blocked mode, the unscaled dummy icon is shown only if placeholders
                // are enabled.
                holder.memberIcon.setImageBitmap(iconBitmap);
            }

            // The icon box is a square 18% of getTouchX, pinned right; at 1080 it is 194x194 with
            // a 129 top margin and a 64 right margin.
            FrameLayout.LayoutParams params3 = new FrameLayout.LayoutParams(
                    (int) (activity.getTouchX() * 0.18), (int) (activity.getTouchX() * 0.18));

            params3.gravity = Gravity.RIGHT;
            params3.topMargin = (int) (activity.getTouchX() * 0.12);
            params3.rightMargin = (int) (activity.getTouchX() * 0.06);
            holder.memberIcon.setLayoutParams(params3);
        }

        if( activity.nameInputEnabled) {
            String pathInputName = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "member/member-input_name.png";

            Bitmap memberNameImage = ResourceUtil.loadBitmap(new File(pathInputName).getAbsolutePath());
            // When the name-input image loads, it is wrapped in a row 1.4 times its height.
            // Otherwise the image is loaded again and used as the frame background, and its width
            // and height are read only when that second load succeeds.
            if(memberNameImage != null ){
                if(activity.getScaleFactor() != 1.0f){
                    float width = memberNameImage.getWidth() * activity.getScaleFactor();
                    float height = memberNameImage.getHeight() * activity.getScaleFactor();
                    memberNameImage = BitmapScaler.scaleBitmap(memberNameImage, width, height);
                }

                LinearLayout memberNameLayout = new LinearLayout(activity.getApplicationContext());
                // The row is 1.4 times the image height, so an 80 px image gives a 112 px row.
                memberNameLayout.setLayoutParams(new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,(int)(1.4f * memberNameImage.getHeight())));
                memberNameLayout.setBackgroundColor(Color.TRANSPARENT);
                memberNameLayout.setGravity(Gravity.CENTER);

                Drawable d =new BitmapDrawable(resources,memberNameImage);
                ImageView txtMemberName = new ImageView(activity.getApplicationContext());
                txtMemberName.setImageDrawable(d);
                txtMemberName.setLayoutParams(new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
                memberNameLayout.addView(txtMemberName);
                holder.inputNameFrame.addView(memberNameLayout);
            } else {
                String nameDisplayPath = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "member/member-input_name.png";
                Bitmap memberNameDisplayImage = ResourceUtil.loadBitmap(new File(nameDisplayPath).getAbsolutePath());

                if(memberNameDisplayImage != null && activity.getScaleFactor() != 1.0f){
                    float width = memberNameDisplayImage.getWidth() * activity.getScaleFactor();
                    float height = memberNameDisplayImage.getHeight() * activity.getScaleFactor();
                    memberNameDisplayImage = BitmapScaler.scaleBitmap(memberNameDisplayImage, width, height);
                }
                Drawable d =new BitmapDrawable(resources,memberNameDisplayImage);
                holder.inputNameFrame.setBackground(d);
            }

            FrameLayout.LayoutParams paramsInputName = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            // The name frame sits 38% of getTouchX down the card, 410 at 1080.
            paramsInputName.topMargin = (int) (activity.getTouchX() * 0.38);
            holder.inputNameFrame.setLayoutParams(paramsInputName);

            final EditText txtName = new EditText(activity.getApplicationContext());
            txtName.setInputType(InputType.TYPE_CLASS_TEXT);
            // Text size scales with the activity factor, for example 14 becomes 21 at 1.5.
            txtName.setTextSize(14.0f * activity.getScaleFactor());
            txtName.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            txtName.setLines(1);
            txtName.setBackground(null);
            txtName.setTextColor(Color.rgb(0x22, 0x22, 0x22));
            // Starts with the tracker's user name; pages other than the primary one replace it
            // with their own card name.
            txtName.setText(RootActivityImpl.primaryTracker .getUserName());

            if (position != initialPosition) {
                txtName.setText(((MemberCard) this.members.get(position)).getCardName());
            }

            // Only ENTER on key-down is handled and consumed, returning true; all other keys
            // return false and reach the EditText's normal handling.
            txtName.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if(event.getAction() == KeyEvent.ACTION_DOWN && keyCode ==  KeyEvent.KEYCODE_ENTER) {
                        InputMethodManager inputManager = (InputMethodManager)activity.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);

                        String name = txtName.getText().toString();
                        txtName.setText(name);

                        // An extra card reports its index as position+1 in normal order or as
                        // position when reversed. With three cards in normal order, the extra
                        // cards at 0 and 1 report "1" and "2".
                        if (position != initialPosition) {
                            Bundle params = new Bundle();

                            int index;
                            if (activity.reversedOrder) {
                                index = position;
                            } else {
                                index = position + 1;
                            }

                            params.putString("position", String.valueOf(index));
                            params.putString("number", ((MemberCard) members.get(position)).getCardNumber());
                            params.putString("member_id", ((MemberCard) members.get(position)).getMemberId());
                            params.putString("shop_id", ((MemberCard) members.get(position)).getShopId());
                            params.putString("name", name);

                            activity.navigate("CustomMemberAdapter", "update_membership_name", params);

                        } else {
                            // A primary-card edit updates the tracker first, then sends
                            // update_name to settings, then asks the member fragment to refresh
                            // its cards.
                            RootActivityImpl.primaryTracker .setUserName(name);

                            Bundle params = new Bundle();
                            params.putString("NAME", name);
                            activity.navigate("SettingFragment", "update_name", params);

                            activity.memberFragment.refreshCards();
                        }

                        return true;
                    }

                    return false;
                }
            });

            FrameLayout.LayoutParams paramsName = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.WRAP_CONTENT);
            // The text starts 20% of getTouchX from the left (216 at 1080), leaving room for the
            // name image.
            paramsName.leftMargin = (int)(activity.getTouchX() * 0.2);
            paramsName.gravity = Gravity.CENTER_VERTICAL;

            txtName.setLayoutParams(paramsName);
            holder.inputNameFrame.addView(txtName);
        }

        // ****************
        // "txt_app_name" の設定
        // ****************
        if (position != initialPosition) {
            // The app name label is filled only on non-primary pages: 87% of getTouchX wide, 58%
            // down and 6% in, so 939 wide, 626 down and 64 in at 1080.
            holder.appNameText.setText(this.memberInfo.getAppName());
            holder.appNameText.setTextColor(Color.rgb(0x3F, 0x3F, 0x3F));
            holder.appNameText.setTextSize(11.0f * activity.getScaleFactor());

            FrameLayout.LayoutParams appNameParams = new FrameLayout.LayoutParams((int)(activity.getTouchX() * 0.87), FrameLayout.LayoutParams.WRAP_CONTENT);
            appNameParams.topMargin = (int) (activity.getTouchX() * 0.58);
            appNameParams.leftMargin = (int) (activity.getTouchX() * 0.06);
            holder.appNameText.setLayoutParams(appNameParams);
        }

        // ******************************
        // "frame_barcode" の設定
        // ******************************
        FrameLayout.LayoutParams frameBarcodeParams = new FrameLayout.LayoutParams((int) (activity.getTouchX()), (int) (activity.getTouchX() * 0.35));
        // The barcode frame is as wide as getTouchX and 35% of it tall, placed 65% down; at 1080
        // that is 1080x378 at top 702.
        frameBarcodeParams.topMargin = (int) (activity.getTouchX() * 0.65);
        holder.barcodeFrame.setLayoutParams(frameBarcodeParams);

        // Without the white-background setting, the frame keeps the background from the layout.
        if (RootActivityImpl.appSetting.isBarcodeBackgroundWhite()) {
            holder.barcodeFrame.setBackgroundColor(0xFFFFFFFF);
        }

        // Only the string value "1" enables the popup; it is read once per page and captured by
        // the click listener.
        String open_dialog_barcode_flg = resources.getString(R.string.open_dialog_barcode_flg);
        // ******************************
        // "frame_barcode" の設定
        // ******************************

        holder.barcodeFrame.
                setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (false == open_dialog_barcode_flg.equals("1")) {
                    return;
                }
                // A tap opens the popup only on non-primary pages or when the white background is
                // on, and only if no popup is already marked shown.
                if ((position != initialPosition) || RootActivityImpl.appSetting.isBarcodeBackgroundWhite())  {
                    if (!dialogShown) {
                        // The number comes from the pager's current item, the visible card, rather
                        // than from this page's position.
                        int pos = activity.memberFragment.cardPager.getCurrentItem();
                        String number = ((MemberCard) members.get(pos)).getCardNumber();

                        FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
                        Bundle args = new Bundle();
                        args.putString("TYPE", "MEMBER");

                        if (position == initialPosition) {
                            // The primary number is padded to seven digits, so "1234" becomes
                            // "0001234"; Integer.parseInt throws NumberFormatException for
                            // non-numeric text.
                            args.putString("MEMBERSHIP_NUMBER", String.format("%1$07d", Integer.parseInt(number)));
                        } else {
                            args.putString("MEMBERSHIP_NUMBER", number);
                        }

                        args.putInt("POSITION", pos);
                        // Tells the popup which index is the primary card.
                        args.putInt("MEMBERSHIP_POSITION", initialPosition);

                        barcodeDialog = PopupBarcodeFragment.newInstance();
                        barcodeDialog.setArguments(args);
                        barcodeDialog.show(ft, "Tag");
                        // Stays true until setDialogShown(false) is called, so later taps are
                        // ignored until then.
                        dialogShown = true;
                    }
                }
            }
        });

        // ******************************
        // "img_barcode"
        // ******************************

        displayNumber = String.format("%1$07d", Integer.parseInt(RootActivityImpl.primaryTracker .getMemberNumber()));
        // The primary page encodes the padded tracker number, for example "42" becomes "0000042";
        // other pages encode their stored card number.
        String code = position == initialPosition ? displayNumber: memberInfo.getCardNumber();

        // The barcode image is 90% of getTouchX wide and centred.
        FrameLayout.LayoutParams paramsBarcode = new FrameLayout.LayoutParams((int)(activity.getTouchX() * 0.9), FrameLayout.LayoutParams.MATCH_PARENT);
        paramsBarcode.gravity = Gravity.CENTER_HORIZONTAL;

        holder.barcodeImage.setLayoutParams(paramsBarcode);

        // encodeText differs from code only when CODABAR is chosen and the text is converted by
        // toCodabarText.
        BarcodeFormat format = BarcodeFormat.CODE_128;
        // text actually encoded; differs from code only for CODABAR
        String encodeText = code;

        // For this app id the format follows the code length (13 gives EAN_13, 8 gives EAN_8, any
        // other length CODABAR); other apps follow barcodeType.
        if (activity.appId.equals(resources.getString(R.string.app_id_kur_and_hotel_honban))) {
            if (code.length() == 13) {
                format = BarcodeFormat.EAN_13;

            } else if (code.length() == 8) {
                format = BarcodeFormat.EAN_8;

            } else {
                format = BarcodeFormat.CODABAR;
                encodeText = MemberCardFragment.toCodabarText(code);
            }

        } else {
            if (barcodeType.equals("0")) {
                // CODE128
                format = BarcodeFormat.CODE_128;

            } else if (barcodeType.equals("2")) {
                // CODABAR
                format = BarcodeFormat.CODABAR;
                encodeText = MemberCardFragment.toCodabarText(code);

            } else if (barcodeType.equals("1")) {
                // EAN13
                format = BarcodeFormat.EAN_13;

            } else if(barcodeType.equals("3")) {
                // CODE39
                format = BarcodeFormat.CODE_39;
            }
        }

        try {
            // The bitmap is always requested at 1450x250 whatever the screen size. If ZXing
            // rejects the contents for the chosen format, null comes back and the raw code is
            // retried as CODE_128.
            Bitmap bitmap = encodeBarcode(encodeText, format, 1450, 250);
            if(bitmap == null){
                // 対応するフォーマットが不明の場合は、CODE128にする. nullがセットされると真っ白な表示になる
                bitmap = encodeBarcode(code, BarcodeFormat.CODE_128, 1450, 250);
            }

            // With a white background every page shows its barcode; otherwise only non-primary
            // pages set the image.
            if(RootActivityImpl.appSetting.isBarcodeBackgroundWhite()){
                holder.barcodeImage.setImageBitmap(bitmap);
            } else {
                if (position != initialPosition) {
                    holder.barcodeImage.setImageBitmap(bitmap);
                }
            }

        } catch (WriterException e) {
            // Ignore
        }
        // ******************************
        // "img_barcode"
        // ******************************

        // ******************************
        // username_identify
        // ******************************
        holder.userIdLayout.setOrientation(LinearLayout.HORIZONTAL);

        // One params object is shared by the row and by both text views; the bottom margin is 0.6%
        // of getTouchX, 6 at 1080.
        FrameLayout.LayoutParams paramUID = new FrameLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        paramUID.gravity = Gravity.BOTTOM | Gravity.CENTER;
        paramUID.bottomMargin = (int)(activity.getTouchX() * 0.006);

        holder.userIdLayout.setLayoutParams(paramUID);

        TextView txt_no = new TextView(activity.getApplicationContext());
        txt_no.setText("NO.");

        // Size in sp is the base size times the scale factor, divided by density; scale 1.5 with
        // density 3 gives 14*1.5/3 = 7.
        float fontSize = (14.f * activity.getScaleFactor()) / activity.density;
        txt_no.setTextSize(fontSize);
        txt_no.setGravity(Gravity.BOTTOM);
        txt_no.setTextColor(Color.rgb(14, 14, 14));
        txt_no.setLayoutParams(paramUID);

        // The "NO." label follows the barcode rule: always with a white background, otherwise only
        // on non-primary pages.
        if( RootActivityImpl.appSetting.isBarcodeBackgroundWhite()) {
            holder.userIdLayout.addView(txt_no);
        } else {
            if (position != initialPosition) {
                holder.userIdLayout.addView(txt_no);
            }
        }

        TextView number = new TextView(activity.getApplicationContext());
        if (position == initialPosition) {
            // The primary page shows this card's own number padded to seven digits.
            number.setText(String.format("%1$07d", Integer.parseInt(memberInfo.getCardNumber())));

        }else{

            // Extra cards show the encoded code; for this app id the check digit is stripped
            // first.
            String cardnumber = code;
            if (activity.appId.equals(resources.getString(R.string.app_id_kur_and_hotel_honban))) {
               cardnumber = stripCheckDigit(cardnumber);
            }

            final int maxDigit = 16;

            // Numbers longer than 16 characters are cut to 16 followed by "...", so a 20-digit
            // number shows 16 digits and the ellipsis.
            if(memberInfo.getCardNumber().length() > maxDigit) {
                // 17文字目から"..."に
                cardnumber = cardnumber.substring(0, maxDigit) + "..." ;
            }
            number.setText(cardnumber);
        }

        // The number uses a base size of 26, so 13 sp at scale 1.5 and density 3.
        fontSize = (26.0f * activity.getScaleFactor()) / activity.density;
        number.setTextSize(fontSize);

        number.setTextColor(Color.rgb(14, 14, 14));
        number.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        number.setMaxLines(1);
        number.setLayoutParams(paramUID);

        if( RootActivityImpl.appSetting.isBarcodeBackgroundWhite()) {
            holder.userIdLayout.addView(number);
        }else{
            if (position != initialPosition) {
                holder.userIdLayout.addView(number);
            }
        }
        // ******************************
        // username_identify
        // ******************************

        container.addView(view);
        // Cached so the page can be found by position until destroyItem removes it.
        cachedViews.put(position, view);

        return view;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Identity check, since instantiateItem returns the page view itself as the key object.
        return view == object;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    /**
     * Clearing the flag lets the next barcode tap open a new popup.
     */
    public void setDialogShown(boolean dialogShown) {
        this.dialogShown = dialogShown;
    }

    // *****************
    // ViewHolder
    // *****************
    class ViewHolder {

        FrameLayout frameCard;
        FrameLayout memberCard;
        ImageView cardImage;
        ImageView memberIcon;
        FrameLayout inputNameFrame;
        ImageView borderImage;

        TextView appNameText;
        FrameLayout barcodeFrame;
        ImageView barcodeImage;
        LinearLayout userIdLayout;

        /**
         * Looks up each child once by id. A missing id leaves that field null, and a view of
         * another type throws ClassCastException on the cast.
         */
        ViewHolder(View view) {
            frameCard = (FrameLayout) view.findViewById(R.id.frame_card);
            memberCard = (FrameLayout) view.findViewById(R.id.member_card);
            cardImage = (ImageView) view.findViewById(R.id.img_card);
            memberIcon = (ImageView) view.findViewById(R.id.icon_member);
            inputNameFrame = (FrameLayout) view.findViewById(R.id.frame_input_name);

            borderImage = (ImageView) view.findViewById(R.id.img_border);

            appNameText = (TextView) view.findViewById(R.id.txt_app_name);
            barcodeFrame = (FrameLayout) view.findViewById(R.id.frame_barcode);
            barcodeImage = (ImageView) view.findViewById(R.id.img_barcode);

            userIdLayout = (LinearLayout) view.findViewById(R.id.frame_user_id);
        }
    }
    // *****************
    // ViewHolder
    // *****************


} // MemberCardPagerAdapter
