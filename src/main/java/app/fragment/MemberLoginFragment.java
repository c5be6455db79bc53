/*
 * Builds a member login form in code on top of an inflated scroll layout, then passes the entered
 * mobile number and user name to the navigation callback. onCreate reads two argument flags and
 * shows the activity's progress indicator. onCreateView inflates the root layout and starts a
 * thread whose run method waits 700 ms and then posts buildLoginView to the main looper, which
 * builds the views and hides the progress indicator. Sizes and margins are fractions of
 * activity.getTouchX(), and images are loaded from files and scaled by the activity's scale
 * factor. onDestroy nulls activity and rootLayout, and the posted task checks both before it
 * builds anything.
 */
package app.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import io.sentry.android.core.SentryLogcatAdapter;

import java.io.File;

import jp.gartador.kobeshoes.R;
import jp.gartador.kobeshoes.RootActivityImpl;
import jp.gartador.kobeshoes.common.fragment.AbstractCommonFragment;
import jp.gartador.kobeshoes.common.method.BitmapScaler;
import jp.gartador.kobeshoes.fragment.NavigationFragment;
import jp.gartador.kobeshoes.network.accessor.ImageAccessor;

import app.model.AccountList;

import app.storage.ResourceUtil;
import app.storage.AppPreferences;

/**
 * Serves as its own image callback and as the Runnable that delays building the form; each newly
 * inflated layout gets one build.
 */
public class MemberLoginFragment extends AbstractCommonFragment implements ImageAccessor.ImageCallback,Runnable{
    Resources resources;
    public RootActivityImpl activity;
    public ImageAccessor accessor;
    ImageView logoView;
    public RelativeLayout rootLayout;
    /**
     * Set from the ICON_MENU argument; onResume uses it to choose left-button mode 0 instead of 1.
     */
    boolean iconMenu = false;
    /**
     * First filled from stored tokens while the form is built, then replaced on each click with
     * the token stored for the typed mobile number; a non-empty value locks the user field at
     * build time and blocks navigation on click.
     */
    public String savedLogin="";
    /**
     * Read from the IS_MY_BIKE_LOGIN argument and forwarded in the navigation bundle only in the
     * second brand branch.
     */
    boolean isMyBikeLogin=false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fragmentTag		= "MemberLoginFragment";
        // The cast assumes the host activity is a RootActivityImpl; every later call on activity
        // depends on it.
        activity		= (RootActivityImpl)getActivity();
        // Kept for reading dialog strings in the click handler; onDestroy sets it back to null.
        resources		= getActivity().getResources();
        Bundle bundle = getArguments();
        if(bundle!=null) {
            iconMenu = bundle.getBoolean("ICON_MENU", false);
            isMyBikeLogin =bundle.getBoolean("IS_MY_BIKE_LOGIN",false);
        }
        // The indicator stays visible until the posted build task turns it off, once the form
        // exists.
        activity.showProgress(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout, image accessor and build thread are created on a first creation; when
        // state is restored, they are created only if this instance holds no layout yet.
        if (savedInstanceState == null || rootLayout == null){
            // Inflating with a null parent means the root element's own layout_ attributes from
            // the XML are not applied as layout params.
            rootLayout = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_zuttoride_member_login,null);
            rootLayout.setBackgroundColor(Color.rgb(255, 255, 255));
            accessor = new ImageAccessor(getActivity());
            accessor.setCallback(this);
            // Every inflation starts a new thread; it only sleeps and posts work, so no view is
            // touched off the main thread.
            new Thread(this).start();
        }
        return rootLayout;
    }

    @Override
    public void onDestroy() {
        // Nulling rootLayout and activity here lets a build task still queued on the main looper
        // see the nulls and return without building.
        if(rootLayout!=null){
            rootLayout.setBackground(null);
            rootLayout.removeAllViews();
            rootLayout = null;
        }

        activity=null;
        resources=null;
        // The accessor is released before the reference is dropped, since this fragment is
        // registered as its callback.
        if(accessor!=null) {
            accessor.release();
            accessor = null;
        }

        if(logoView != null){
            logoView.setImageDrawable(null);
            logoView.setBackground(null);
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
        if(activity != null){
            // The left button uses mode 0 when opened from the icon menu and mode 1 otherwise; the
            // right button always uses mode 2, and each listener is given the same mode as its
            // button.
            activity.resetBusyFlag();
            if(activity.mainFragment != null){
            	 if(iconMenu){
             		activity.mainFragment.updateLeftButton(0);
    	 			activity.mainFragment.setLeftClickListener(0); 
             	}else{
            		activity.mainFragment.updateLeftButton(1);
            		activity.mainFragment.setLeftClickListener(1);
            	}
            	activity.mainFragment.updateRightButton(2);
	 			activity.mainFragment.setRightClickListener(2);
            }
            if(activity.mainFragment2 != null){
                    // When a second main fragment exists, the activity is told to make its
                    // fragment area visible.
                    activity.setFragmentVisible(true);
            }
        }
    }

    @Override
    public void onImageLoaded(Bitmap result, String url) {
    }

    @Override
    public void run() {
        try {
            // The 700 ms pause runs on the worker thread, so the main thread keeps drawing the
            // progress indicator in the meantime.
            Thread.sleep(700);
            // UIスレッドを取得
            Handler handler = new Handler(Looper.getMainLooper());
            // A Handler on the main looper moves view creation onto the UI thread, where views
            // must be built.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // onDestroy may run during the pause; both checks keep buildLoginView from
                    // running against a released fragment.
                    if (activity == null || rootLayout == null) {
                        return;
                    }
                    buildLoginView();
                    activity.showProgress(false);
                    // Background mode is requested only when a main fragment exists and the
                    // ralmeVexEnabled flag is false.
                    if (activity != null && activity.mainFragment != null) {
                        if (!activity.ralmeVexEnabled)
                            activity.runInBackground(true);
                    }
                }
            });

        } catch (Exception e) {
            // Exceptions, including an interrupted sleep, are only logged through Sentry under the
            // fragment tag; in that case nothing is posted, so the form is not built and the
            // progress indicator stays shown.
            SentryLogcatAdapter.e(fragmentTag, "Exception occurred:", e);
        }
    }

    /**
     * Runs on the main thread and fills the inner linear layout of scrollView1. It adds a header
     * image, then one white frame holding the title texts, a login frame with two input fields, a
     * note and a button, and an info frame with notices and link texts. Brand choices check the
     * first flag, then the second, then fall back to a default branch.
     */
    public void buildLoginView() {

        activity.getShakeLevel();
        activity.getScaleFactor();

        // root - scroll
        ScrollView scrollView = (ScrollView)rootLayout.findViewById(R.id.scrollView1);
        // root - scroll - zuttoridelogin
        LinearLayout zuttoridelogin = (LinearLayout)scrollView.findViewById(R.id.zuttoride_login_frame);
        // The linear layout gets FrameLayout params with full width and wrapped height, so it
        // grows with the views added below.
        FrameLayout.LayoutParams zuttoridelogin_params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        zuttoridelogin.setLayoutParams(zuttoridelogin_params);

        File imgFile;
        Bitmap bitmap;
        ImageView imageView;
        FrameLayout.LayoutParams layoutParams;
        ViewGroup.LayoutParams layoutparams;

        // member_bar.png
        imgFile = new File(activity.getUserCommonDirPath() + "zuttoride" +"/" + "member_bar.png");
        bitmap = ResourceUtil.loadBitmap(imgFile.getAbsolutePath());
        if (activity.getScaleFactor() != 1.0f) {
            // Scaling example: with a scale factor of 1.5, a 400×100 bitmap becomes 600×150; at
            // exactly 1.0 the loaded bitmap is used unchanged.
            bitmap = BitmapScaler.scaleBitmap(bitmap, bitmap.getWidth()*activity.getScaleFactor(), bitmap.getHeight()*activity.getScaleFactor());
        }

        imageView = new ImageView(getActivity());
        imageView.setImageBitmap(bitmap);
        // The header view is as wide as getTouchX() and as tall as the scaled bitmap, so its
        // height follows the scale factor.
        layoutParams = new FrameLayout.LayoutParams((int)activity.getTouchX(), bitmap.getHeight());
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        imageView.setLayoutParams(layoutParams);

        // The header goes into the linear layout first, so it stays above the white frame that is
        // added at the very end.
        zuttoridelogin.addView(imageView);

        // root - scroll - *
        FrameLayout framelayout = new FrameLayout(getActivity());
        // This white frame collects the titles, the login frame and the info frame before it is
        // attached.
        framelayout.setBackgroundColor(Color.WHITE);
        layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        framelayout.setLayoutParams(layoutParams);

        TextView txt = new TextView(getActivity());
        if(activity.isUmediaMember)  {
            txt.setText(R.string.title_umedia_motors_login);
        }else if(activity.isSuzukiWorld) {
            txt.setText(R.string.title_suzuki_world_login);
        }else{
            txt.setText(R.string.title_zuttoride_login);
        }

        txt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        txt.setTextColor(Color.rgb(57, 57, 57));
        layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        // Margins are fractions of getTouchX(); with a value of 1080, the title sits 54 px below
        // the frame top.
        layoutParams.topMargin = (int)(0.05*activity.getTouchX());
        txt.setLayoutParams(layoutParams);
        framelayout.addView(txt);

        TextView txt1 = new TextView(getActivity());
        txt1.setText(R.string.body_zuttoride_login);

        txt1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        txt1.setTextColor(Color.rgb(57, 57, 57));
        layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        // The 0.08 margin is only a starting value. When the body text is added (every branch
        // except the first), the same params object is changed to 0.10, which gives 108 px at
        // 1080. The first branch never shows this text.
        layoutParams.topMargin = (int)(0.08*activity.getTouchX());
        txt1.setLayoutParams(layoutParams);
        if(!activity.isUmediaMember) {
            layoutParams.topMargin = (int)(0.10*activity.getTouchX());
            framelayout.addView(txt1);
        }

        // root - scroll - * - *
        FrameLayout frameLogin = new FrameLayout(getActivity());
        layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The login frame sits 0.15 of getTouchX() down in the first branch (162 px at 1080) and
        // 0.19 in the others (205 px), which leaves room for the body text above it.
        layoutParams.topMargin = (int)(0.15*activity.getTouchX());
        if(!activity.isUmediaMember) {
            layoutParams.topMargin = (int) (0.19 * activity.getTouchX());
        }
        frameLogin.setLayoutParams(layoutParams);

        // root - scroll - * - *- member_login-box.png
        imgFile = new File(activity.getUserCommonDirPath() + "zuttoride" +"/" + "member_login-box.png");
        bitmap = ResourceUtil.loadBitmap(imgFile.getAbsolutePath());
        if (activity.getScaleFactor() != 1.0f) {
            bitmap = BitmapScaler.scaleBitmap(bitmap, bitmap.getWidth()*activity.getScaleFactor(), bitmap.getHeight()*activity.getScaleFactor());
        }
        imageView = new ImageView(getActivity());
        imageView.setImageBitmap(bitmap);
        layoutParams = new FrameLayout.LayoutParams((int)activity.getTouchX(), bitmap.getHeight());
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        imageView.setLayoutParams(layoutParams);
        // frameLogin is a FrameLayout, so its children overlap and their vertical order comes only
        // from topMargins: inputs at 0.14 and 0.30, the note at 0.47 and the button at 0.53 of
        // getTouchX().
        frameLogin.addView(imageView);

        // root - scroll - * - *-  member_login-input.png
        Bitmap logBitmap = ResourceUtil.loadBitmap(new File(activity.getCommonRootPath() + "zuttoride" +"/" + "member_login-input.png").getAbsolutePath());
        Bitmap scaledLogBitmap;
        if(activity.getScaleFactor()!=1.0f) {
            scaledLogBitmap = BitmapScaler.scaleBitmap(logBitmap, logBitmap.getWidth() * activity.getScaleFactor(), logBitmap.getHeight() * activity.getScaleFactor());
        }else{
            scaledLogBitmap=logBitmap;
        }
        // One Drawable instance backs both input frames, and each frame is sized to the scaled
        // bitmap so the field lines up with its image.
        Drawable tmpLog = new BitmapDrawable(getResources(), scaledLogBitmap);
        FrameLayout logframe = new FrameLayout(getActivity());
        logframe.setBackground(tmpLog);
        layoutParams = new FrameLayout.LayoutParams(scaledLogBitmap.getWidth(), scaledLogBitmap.getHeight());
        layoutParams.topMargin = (int)(0.14*activity.getTouchX());
        layoutParams.gravity=Gravity.CENTER_HORIZONTAL;
        logframe.setLayoutParams(layoutParams);

        // root - scroll - * - * -* -editText
        final EditText mobileEdit = new EditText(getActivity());
        mobileEdit.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);

        // The first branch has its own hint; the second also sets a plain text input type; the
        // others keep EditText's default input type.
        if(activity.isUmediaMember) {
            mobileEdit.setHint(R.string.mobile_member_login_umedia);
        }else if(activity.isSuzukiWorld){
            mobileEdit.setHint(R.string.mobile_member_login);
            mobileEdit.setInputType(InputType.TYPE_CLASS_TEXT);
        }else{
            mobileEdit.setHint(R.string.mobile_member_login);
        }

        mobileEdit.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        mobileEdit.setHintTextColor(Color.rgb(151, 151, 151));
        mobileEdit.setBackground(null);
        mobileEdit.setMaxLines(1);
        layoutparams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        ((FrameLayout.LayoutParams) layoutparams).gravity = Gravity.CENTER_VERTICAL;
        ((FrameLayout.LayoutParams) layoutparams).topMargin = (int)(0.005*activity.getTouchX());
        // The second branch indents the field by 0.01 of getTouchX() and the others by 0.04, which
        // is 10 px versus 43 px at 1080 after truncation to int.
        if(activity.isSuzukiWorld){
            ((FrameLayout.LayoutParams) layoutparams).leftMargin = (int)(0.01*activity.getTouchX());
        }else {
            ((FrameLayout.LayoutParams) layoutparams).leftMargin = (int) (0.04 * activity.getTouchX());
        }
        mobileEdit.setLayoutParams(layoutparams);
        mobileEdit.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only Enter on key down is consumed here, hiding the keyboard; every other key
                // returns false, so normal typing goes through.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_ENTER:
                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                            Editable editable = mobileEdit.getText();
                            String mobileText = editable.toString();
                            mobileEdit.setText(mobileText);
                            return true;
                    }
                }
                return false;
            }
        });
        logframe.addView(mobileEdit);
        frameLogin.addView(logframe);

        // root - scroll - * - * -* +logframe2
        FrameLayout logframe2 = new FrameLayout(getActivity());
        logframe2.setBackground(tmpLog);
        layoutParams = new FrameLayout.LayoutParams(scaledLogBitmap.getWidth(), scaledLogBitmap.getHeight());
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        layoutParams.topMargin = (int)(0.30*activity.getTouchX());
        logframe2.setLayoutParams(layoutParams);

        // root - scroll - * - * -* +logframe2-editText2
        final EditText userLoginEdit = new EditText(getActivity());
        userLoginEdit.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);

        if(activity.isUmediaMember) {
            userLoginEdit.setHint(R.string.user_name_umedia_motors_login);
        }else if(activity.isSuzukiWorld){
            userLoginEdit.setHint(R.string.suzuki_world_user_name_login);
            userLoginEdit.setInputType(InputType.TYPE_CLASS_TEXT);
            // The Done action key lets the editor listener below normalize the name when Done is
            // pressed.
            userLoginEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
        }else{
            userLoginEdit.setHint(R.string.user_name_login);
        }

        userLoginEdit.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        userLoginEdit.setHintTextColor(Color.rgb(151, 151, 151));
        userLoginEdit.setBackground(null);
        userLoginEdit.setMaxLines(1);

        // keeps the token stored for the last user in the list
        AppPreferences prefs;
        prefs = AppPreferences.getInstance(getContext());
        // Splitting on commas yields one element even for an empty string, so the loop runs at
        // least once, and savedLogin ends with the token for the last entry.
        String[] arrayUser = prefs.getArrayUser().split(",");
        for (String user:arrayUser){
            prefs=AppPreferences.getInstance(getContext());
            savedLogin=prefs.getRideToken(user);
        }

       // With a stored token, the user field is disabled and prefilled with the user name of the
       // first newsStore item, or left empty when the store has no items; the cast assumes that
       // item is an AccountList.CarItem.
       if(!savedLogin.equals("")){
            userLoginEdit.setEnabled(false);
            userLoginEdit.setFocusable(false);
            String userName="";
            if(RootActivityImpl.newsStore.items.size()>0){
                userName=((AccountList.CarItem)RootActivityImpl.newsStore.items.get(0)).getUserName();
            }
            userLoginEdit.setText(userName);
            userLoginEdit.setTextColor(Color.BLACK);
        }

        layoutparams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        ((FrameLayout.LayoutParams) layoutparams).gravity = Gravity.CENTER_VERTICAL;
        ((FrameLayout.LayoutParams) layoutparams).topMargin = (int)(0.005*activity.getTouchX());
        if(activity.isSuzukiWorld){
            ((FrameLayout.LayoutParams) layoutparams).leftMargin = (int)(0.01*activity.getTouchX());
        }else {
            ((FrameLayout.LayoutParams) layoutparams).leftMargin = (int) (0.04 * activity.getTouchX());
        }
        userLoginEdit.setLayoutParams(layoutparams);
        userLoginEdit.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Key-down Enter is the only case handled; other keys fall through to false, so
                // input is not blocked.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        // Enter hides the keyboard and replaces the text with its normalized form:
                        // normalizeUserName (full-width letters and digits made plain, spaces trimmed)
                        // for every brand.
                        case KeyEvent.KEYCODE_ENTER:
                            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                            Editable editable = userLoginEdit.getText();
                            String userName = editable.toString();
                            String changedstr;
                            if(activity.isUmediaMember) {
                                changedstr=BitmapScaler.normalizeUserName(userName);
                            }else if(activity.isSuzukiWorld){
                                changedstr=BitmapScaler.normalizeUserName(userName);
                            }else{
                                changedstr=BitmapScaler.normalizeUserName(userName);
                            }

                            userLoginEdit.setText(changedstr);
                            return true;
                    }
                }
                return false;
            }
        });

        // Returns true for every action, so the editor's default handling of any action never
        // runs; only Done rewrites the text.
        userLoginEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    Editable editable = userLoginEdit.getText();
                    String userName = editable.toString();
                    String changedstr;
                    if(activity.isUmediaMember) {
                        changedstr=BitmapScaler.normalizeUserName(userName);
                    }else if(activity.isSuzukiWorld){
                        changedstr=BitmapScaler.normalizeUserName(userName);
                    }else{
                        changedstr=BitmapScaler.normalizeUserName(userName);
                    }
                    userLoginEdit.setText(changedstr);
                }
                return true;
            }
        });

        logframe2.addView(userLoginEdit);
        frameLogin.addView(logframe2);

        // member_login-inputnote.png
        File file = new File(AppPreferences.getInstance(getContext()).getUrlCommon() + "zuttoride" +"/" + "member_login-inputnote.png");
        Bitmap bitmap_imgmembernote = ResourceUtil.loadBitmap(file.getAbsolutePath());
        Bitmap bitmap_imgmembernote_scaled = bitmap_imgmembernote;
        if (activity.getScaleFactor() != 1.0f) {
            bitmap_imgmembernote_scaled = BitmapScaler.scaleBitmap(bitmap_imgmembernote, bitmap_imgmembernote.getWidth()*activity.getScaleFactor(), bitmap_imgmembernote.getHeight()*activity.getScaleFactor());
        }

        ImageView imageView_imgmembernote = new ImageView(getActivity());
        FrameLayout.LayoutParams layoutParams_imgmembernote = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams_imgmembernote.topMargin = (int)(0.47*activity.getTouchX());
        layoutParams_imgmembernote.leftMargin = (int)(0.11*activity.getTouchX());
        imageView_imgmembernote.setLayoutParams(layoutParams_imgmembernote);
        imageView_imgmembernote.setImageBitmap(bitmap_imgmembernote_scaled);

        // The two flagged branches get an 11 dip note text at the same 0.47 and 0.11 offsets; only
        // the default branch adds the note image, which is loaded and scaled in every case.
        if(activity.isUmediaMember || activity.isSuzukiWorld) {
            TextView usernametxt = new TextView(getActivity());
            if(activity.isSuzukiWorld){
                usernametxt.setText(R.string.input_note_suzuki_world);
            }else{
                usernametxt.setText(R.string.input_note_umedia_motors);
            }

            usernametxt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
            usernametxt.setTextColor(Color.rgb(57, 57, 57));
            FrameLayout.LayoutParams layoutParams_input_note = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams_input_note.gravity = Gravity.LEFT;
            layoutParams_input_note.leftMargin=(int)(0.11*activity.getTouchX());
            layoutParams_input_note.topMargin = (int) (0.47 * activity.getTouchX());
            usernametxt.setLayoutParams(layoutParams_input_note);
            frameLogin.addView(usernametxt);
        }else{
            frameLogin.addView(imageView_imgmembernote);
        }

        // member_login-btn.png
        file = new File(activity.getUserCommonDirPath() + "zuttoride" +"/" + "member_login-btn.png");
        // The button image is loaded and scaled like the others, sized to wrap content and
        // centered at 0.53 of getTouchX() inside the login frame.
        Bitmap bitmap_imgbtn = ResourceUtil.loadBitmap(file.getAbsolutePath());
        Bitmap bitmap_imgbtn_scaled = bitmap_imgbtn;
        if (activity.getScaleFactor() != 1.0f) {
            bitmap_imgbtn_scaled = BitmapScaler.scaleBitmap(bitmap_imgbtn, bitmap_imgbtn.getWidth()*activity.getScaleFactor(), bitmap_imgbtn.getHeight()*activity.getScaleFactor());
        }
        ImageView imageView_imgbtn = new ImageView(getActivity());
        imageView_imgbtn.setImageBitmap(bitmap_imgbtn_scaled);
        FrameLayout.LayoutParams layoutParams_imgbtn = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams_imgbtn.gravity = Gravity.CENTER_HORIZONTAL;
        layoutParams_imgbtn.topMargin = (int)(0.53*activity.getTouchX());
        imageView_imgbtn.setLayoutParams(layoutParams_imgbtn);

        // OnClickListener
        imageView_imgbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The user name is trimmed and then normalized before it goes into the bundle; the
                // mobile number is only trimmed.
                String mobileNotrim = mobileEdit.getText().toString();
                String userNotrim = userLoginEdit.getText().toString();

                String mobile = mobileNotrim.trim();
                String user = userNotrim.trim();
                Bundle bundle = new Bundle();

                if(activity.isUmediaMember)  {
                    bundle.putString("USER_NAME", BitmapScaler.normalizeUserName(user));
                }else if(activity.isSuzukiWorld) {
                    bundle.putString("USER_NAME", BitmapScaler.normalizeUserName(user));
                    bundle.putBoolean("IS_MY_BIKE_LOGIN",isMyBikeLogin);
                }else{
                    bundle.putString("USER_NAME", BitmapScaler.normalizeUserName(user));
                }
                bundle.putString("USER_MOBILE", mobile);
                // memberId is set before validation, so it holds the typed mobile number even when
                // a dialog is shown instead of navigating.
                activity.memberId=mobile;
                savedLogin= AppPreferences.getInstance(getContext()).getRideToken(mobile);
                // Empty fields are checked first; only when both are filled does a non-empty
                // stored token for this mobile number bring up the duplicate-member dialog instead
                // of navigating.
                if(user.equals("") || mobile.trim().equals("")) {
                    String notInputText = resources.getString(R.string.dialog_not_input_zuttoride);
                    activity.showMessageDialog(notInputText);
                }else{
                    if(!savedLogin.equals("")){
                        String notInputText = resources.getString(R.string.dialog_member_duplicate);
                        activity.showMessageDialog(notInputText);
                    }else{
                        // The bundle passed under the key "zuttoride_login" holds USER_NAME and
                        // USER_MOBILE, plus IS_MY_BIKE_LOGIN in the second branch.
                        callback.navigate(fragmentTag, "zuttoride_login", bundle);
                    }
                }
            }
        });
        frameLogin.addView(imageView_imgbtn);
        framelayout.addView(frameLogin);

        FrameLayout frameInfo = new FrameLayout(getActivity());
        file = new File(activity.getUserCommonDirPath() + "zuttoride" +"/" + "member_login-box.png");
        bitmap = ResourceUtil.loadBitmap(file.getAbsolutePath());
        if (activity.getScaleFactor() != 1.0f) {
            bitmap = BitmapScaler.scaleBitmap(bitmap, bitmap.getWidth()*activity.getScaleFactor(), bitmap.getHeight()*activity.getScaleFactor());
        }
        // The info frame is as wide as the scaled login box image, and its top offset of 0.95 of
        // getTouchX() (1026 px at 1080) places it below the login frame. The second branch raises
        // this to 0.975 (1053 px) through the same params object.
        layoutParams = new FrameLayout.LayoutParams(bitmap.getWidth(),
                ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        layoutParams.topMargin = (int)(0.95*activity.getTouchX());
        layoutParams.bottomMargin = (int)(0.10*activity.getTouchX());
        frameInfo.setLayoutParams(layoutParams);

        txt = new TextView(getActivity());
        if(activity.isUmediaMember) {
            txt.setText(R.string.notice_login_1_umedia_motors);
        }else if(activity.isSuzukiWorld){
            layoutParams.topMargin = (int)(0.975*activity.getTouchX());
            txt.setText(R.string.notice_login_1_suzuki_world);
            // applyDimension with COMPLEX_UNIT_PX returns the value unchanged, so this sets a
            // line-spacing multiplier of 1.2 with no added spacing.
            txt.setLineSpacing(0, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX,1.2f,activity.getResources().getDisplayMetrics()));
        }else{
            txt.setText(R.string.notice_login_1);
        }

        txt.setTextColor(Color.rgb(57, 57, 57));
        txt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        layoutparams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        txt.setLayoutParams(layoutparams);
        frameInfo.addView(txt);

        TextView txt2 = new TextView(getActivity());
        if(activity.isUmediaMember) {
            txt2.setText(R.string.notice_login_2_umedia_motors);
        }else {
            txt2.setText(R.string.notice_login_2);
        }

        txt2.setTextColor(Color.rgb(57, 57, 57));
        txt2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        layoutparams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ((FrameLayout.LayoutParams) layoutparams).topMargin = (int)(0.05*activity.getTouchX());
        txt2.setLayoutParams(layoutparams);
        // The second notice is left out in the second branch.
        if(!activity.isSuzukiWorld) {
            frameInfo.addView(txt2);
        }
        // URL link texts
        FrameLayout frame_url_link_web = new FrameLayout(getActivity());
        // The link box is grey for the two flagged branches and light blue otherwise, and its
        // texts are black or blue to match.
        if(activity.isUmediaMember || activity.isSuzukiWorld) {
            frame_url_link_web.setBackgroundColor(Color.rgb(234, 234, 234));
        }else{
            frame_url_link_web.setBackgroundColor(Color.rgb(229, 242, 255));
        }
        // The box height is 0.25 of getTouchX() (270 px at 1080); the four link texts sit at 0.03,
        // 0.08, 0.13 and 0.18 of that value and are stacked only by their margins.
        layoutParams = new FrameLayout.LayoutParams(bitmap.getWidth(),
                (int) (0.25*activity.getTouchX()));
        layoutParams.topMargin = (int)(0.115*activity.getTouchX());
        layoutParams.bottomMargin = (int)(0.05*activity.getTouchX());
        frame_url_link_web.setLayoutParams(layoutParams);

        TextView txt3 = new TextView(getActivity());
        txt3.setText(R.string.url_link_web_1);

        if(activity.isUmediaMember || activity.isSuzukiWorld) {
            txt3.setTextColor(Color.rgb(0, 0, 0));
        }else{
            txt3.setTextColor(Color.rgb(0, 90, 177));
        }

        txt3.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        layoutparams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ((FrameLayout.LayoutParams) layoutparams).topMargin = (int)(0.03*activity.getTouchX());
        ((FrameLayout.LayoutParams) layoutparams).leftMargin = (int)(0.03*activity.getTouchX());
        txt3.setLayoutParams(layoutparams);
        frame_url_link_web.addView(txt3);

        TextView txt4 = new TextView(getActivity());
        txt4.setText(R.string.url_link_web_2);

        if(activity.isUmediaMember || activity.isSuzukiWorld) {
            txt4.setTextColor(Color.rgb(0, 0, 0));
        }else{
            txt4.setTextColor(Color.rgb(0, 90, 177));
        }

        txt4.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        layoutparams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ((FrameLayout.LayoutParams) layoutparams).topMargin = (int)(0.08*activity.getTouchX());
        ((FrameLayout.LayoutParams) layoutparams).leftMargin = (int)(0.03*activity.getTouchX());
        txt4.setLayoutParams(layoutparams);
        frame_url_link_web.addView(txt4);

        TextView txt5 = new TextView(getActivity());
        txt5.setText(R.string.url_link_web_3);

        if(activity.isUmediaMember || activity.isSuzukiWorld) {
            txt5.setTextColor(Color.rgb(0, 0, 0));
        }else{
            txt5.setTextColor(Color.rgb(0, 90, 177));
        }

        txt5.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        layoutparams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ((FrameLayout.LayoutParams) layoutparams).topMargin = (int)(0.13*activity.getTouchX());
        ((FrameLayout.LayoutParams) layoutparams).leftMargin = (int)(0.03*activity.getTouchX());
        txt5.setLayoutParams(layoutparams);
        frame_url_link_web.addView(txt5);

        TextView txt6 = new TextView(getActivity());
        txt6.setText(R.string.url_link_web_4);

        if(activity.isUmediaMember || activity.isSuzukiWorld) {
            txt6.setTextColor(Color.rgb(0, 0, 0));
        }else{
            txt6.setTextColor(Color.rgb(0, 90, 177));
        }

        txt6.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        layoutparams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ((FrameLayout.LayoutParams) layoutparams).topMargin = (int)(0.18*activity.getTouchX());
        ((FrameLayout.LayoutParams) layoutparams).leftMargin = (int)(0.03*activity.getTouchX());
        txt6.setLayoutParams(layoutparams);
        frame_url_link_web.addView(txt6);

        frameInfo.addView(frame_url_link_web);
        framelayout.addView(frameInfo);
        // The body is assembled bottom-up: link box into the info frame, info frame into the white
        // frame, and that frame last into the linear layout below the header image.
        zuttoridelogin.addView(framelayout);
    }
}
