/*
 * Builds and runs a search screen hosted by a RootActivityImpl. The screen has a header with a
 * shop logo and an optional close button, a keyword box, two search buttons, an explanation, two
 * web banners and a my-list button. onCreateView inflates a fixed layout and starts a thread whose
 * run only posts buildLayout to the main looper, so the dynamic views are added after the root
 * view has been returned, and the progress indicator is hidden once they exist. Images come from
 * local files under AppPreferences paths and are scaled by the host's scale factor, while the shop
 * logo arrives later through onImageLoaded. User actions go through callback.navigate or the host,
 * and the searching flag, cleared in onResume, limits them to one search or dialog per visit.
 */
package app.search;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import java.io.File;

import jp.gartador.kobeshoes.R;
import jp.gartador.kobeshoes.RootActivityImpl;
import jp.gartador.kobeshoes.common.fragment.AbstractCommonFragment;
import jp.gartador.kobeshoes.common.method.BitmapScaler;
import jp.gartador.kobeshoes.network.accessor.ImageAccessor;

import app.storage.ResourceUtil;
import app.storage.AppPreferences;

/**
 * Implements Runnable only so that a plain Thread can hand buildLayout back to the main thread,
 * and ImageCallback so the ImageAccessor created in onCreateView can deliver the shop logo.
 */
public class SolvilixSearchFragment extends AbstractCommonFragment implements ImageAccessor.ImageCallback, Runnable {
    private final int sentinelA;
    int counter;
    private final int sentinelB;
    DisplayMetrics displayMetrics;
    /**
     * Holds the keyword box. Its text is read by the tap listener on the surrounding input frame.
     */
    EditText searchInput;
    ImageAccessor imageAccessor;
    RelativeLayout rootLayout;
    /**
     * Receives the shop logo in onImageLoaded. It stays empty if no positive id is stored or the
     * image never loads.
     */
    ImageView mainImage;
    ImageView closeButton;
    /**
     * Set when a keyword search starts or the search-type dialog opens, and reset to false in
     * every onResume. While it is true, both of those actions are ignored.
     */
    public boolean searching;
    RootActivityImpl rootActivity;
    SelectAppDialog searchTypeDialog;

    public SolvilixSearchFragment() {
        this.counter = 0;
        this.sentinelA = -1;
        this.sentinelB = -1;
        this.searching = false;
    }

    /**
     * Must run on the main thread because it creates and attaches views. run posts it there, after
     * onCreateView has already returned rootLayout. Each decorative bitmap is scaled by
     * getScaleFactor only when that factor is not 1, which avoids making a needless copy.
     */
    private void buildLayout() {
        ScrollView scrollView = (ScrollView)this.rootLayout.findViewById(R.id.scrollView1);
        FrameLayout frame = (FrameLayout)scrollView.findViewById(R.id.search_app_solvilix_frame);
        // The frame from the XML layout is set to MATCH_PARENT width and WRAP_CONTENT height, so
        // its height follows the container it holds.
        frame.setLayoutParams(new FrameLayout.LayoutParams(-1, -2));
        LinearLayout container = new LinearLayout(this.getActivity());
        container.setOrientation(1);
        container.setLayoutParams(new FrameLayout.LayoutParams(-1, -2));
        // One dp, scaled to the layout and divided by the activity's density
        float unitPx = TypedValue.applyDimension(1, ((float)1), this.displayMetrics);
        // Worked example, assuming rootActivity.density equals the display density of 3: unitPx is
        // 3, and with a scale factor of 1.5 scaledUnit is 4.5, so unit is 1 after truncation.
        // Padding of unit * 16 therefore becomes 16 px.
        float scaledUnit = unitPx * this.rootActivity.getScaleFactor();
        int unit = ((int)(scaledUnit / this.rootActivity.density));
        Bitmap navBarBitmap = ResourceUtil.loadBitmap(new File(AppPreferences.getInstance(this.rootActivity.getApplicationContext()).getUrlCommonCommon()+"omiseapp/nav_bar_bg.png").getAbsolutePath());
        if(this.rootActivity.getScaleFactor() != 1f) {
            navBarBitmap = BitmapScaler.scaleBitmap(navBarBitmap, (((float)navBarBitmap.getWidth())) * this.rootActivity.getScaleFactor(), (((float)navBarBitmap.getHeight())) * this.rootActivity.getScaleFactor());
        }

        FrameLayout navBar = new FrameLayout(this.getActivity());
        navBar.setBackground(new BitmapDrawable(this.getResources(), navBarBitmap));
        navBar.setLayoutParams(new FrameLayout.LayoutParams(-1, -2));
        this.mainImage = new ImageView(this.getActivity());
        this.mainImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // The logo box is sized from getTouchX times density. With getTouchX 360 and density 2 it
        // is 396 by 72 px, which is a 5.5 to 1 box centred in the nav bar. CENTER_INSIDE keeps the
        // logo's proportions within it.
        FrameLayout.LayoutParams logoParams = new FrameLayout.LayoutParams(((int)(((double)this.rootActivity.getTouchX())*0.55*((double)this.rootActivity.density))), ((int)(((double)this.rootActivity.getTouchX())*0.1*((double)this.rootActivity.density))));
        logoParams.gravity = 17;
        this.mainImage.setLayoutParams(logoParams);
        // The shop image is requested only when a positive id is stored
        String solvilixId = AppPreferences.getInstance(this.getContext()).getImageSolvilix();
        // A null or empty preference gives 0, which skips the request. A value such as "12"
        // requests the image. A non-numeric value makes Integer.valueOf throw
        // NumberFormatException here, which stops the rest of the layout build. The id string is
        // passed both as the image key and as the value echoed back to onImageLoaded.
        int solvilixIdValue = solvilixId == null || (solvilixId.equals("")) ? 0 : Integer.valueOf(solvilixId).intValue();
        if(solvilixIdValue > 0) {
            this.imageAccessor.requestImage(this.getActivity(), solvilixId, solvilixId);
        }

        navBar.addView(((View)this.mainImage));
        Bitmap closeBitmap = ResourceUtil.loadBitmap(new File(AppPreferences.getInstance(this.rootActivity.getApplicationContext()).getUrlCommonCommon()+"omiseapp/nav_icon_close.png").getAbsolutePath());
        this.closeButton = new ImageView(this.getActivity());
        this.closeButton.setImageBitmap(closeBitmap);
        FrameLayout.LayoutParams closeParams = new FrameLayout.LayoutParams(-2, -2);
        closeParams.gravity = 21;
        // Converting 4 dp to pixels and dividing by density cancels out when the two densities
        // match, giving a right margin of 4 px on any screen.
        closeParams.rightMargin = ((int)(TypedValue.applyDimension(1, ((float)4), this.displayMetrics) / this.rootActivity.density));
        this.closeButton.setLayoutParams(((ViewGroup.LayoutParams)closeParams));
        this.closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                SolvilixSearchFragment.this.rootActivity.getSupportFragmentManager().popBackStack();
            }
        });
        // The close button is created in every case but attached only when isMenuOpen2 is set.
        // onResume may still set it invisible later, which has no visible effect if it was never
        // attached.
        if(this.rootActivity.isMenuOpen2) {
            navBar.addView(((View)this.closeButton));
        }

        container.addView(((View)navBar));
        FrameLayout.LayoutParams titleParams = new FrameLayout.LayoutParams(-1, -2);
        Bitmap titleBitmap = ResourceUtil.loadBitmap(new File(AppPreferences.getInstance(this.getContext()).getUrlCommon()+"wagamachi/top_title_search.png").getAbsolutePath());
        if(this.rootActivity.getScaleFactor() != 1f) {
            titleBitmap = BitmapScaler.scaleBitmap(titleBitmap, (((float)titleBitmap.getWidth())) * this.rootActivity.getScaleFactor(), (((float)titleBitmap.getHeight())) * this.rootActivity.getScaleFactor());
        }

        ImageView titleView = new ImageView(this.getActivity());
        titleView.setImageBitmap(titleBitmap);
        titleView.setLayoutParams(((ViewGroup.LayoutParams)titleParams));
        container.addView(((View)titleView));
        FrameLayout area = new FrameLayout(this.getActivity());
        // This white area is exactly getTouchX pixels wide. Its children are placed in a
        // FrameLayout, so each one's topMargin is measured from the top of the area and they do
        // not stack. With getTouchX 1080, the input frame starts at 60, the button row at 270 and
        // the explanation at 540.
        FrameLayout.LayoutParams areaParams = new FrameLayout.LayoutParams(((int)this.rootActivity.getTouchX()), -2);
        area.setBackgroundColor(-1);
        area.setLayoutParams(((ViewGroup.LayoutParams)areaParams));
        Bitmap inputBitmap = ResourceUtil.loadBitmap(new File(AppPreferences.getInstance(this.getContext()).getUrlCommonCommon()+"wagamachi/top_input_code.png").getAbsolutePath());
        if(this.rootActivity.getScaleFactor() != 1f) {
            inputBitmap = BitmapScaler.scaleBitmap(inputBitmap, (((float)inputBitmap.getWidth())) * this.rootActivity.getScaleFactor(), (((float)inputBitmap.getHeight())) * this.rootActivity.getScaleFactor());
        }

        BitmapDrawable inputDrawable = new BitmapDrawable(this.getResources(), inputBitmap);
        FrameLayout inputFrame = new FrameLayout(this.getActivity());
        inputFrame.setBackground(inputDrawable);
        // The frame takes the scaled bitmap's size so its background is not stretched. Its top and
        // bottom margins of 0.056 * getTouchX set the white space around the box.
        FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(inputBitmap.getWidth(), inputBitmap.getHeight());
        frameParams.gravity = 1;
        frameParams.topMargin = ((int)(((double)this.rootActivity.getTouchX())*0.056));
        frameParams.bottomMargin = ((int)(((double)this.rootActivity.getTouchX())*0.056));
        inputFrame.setLayoutParams(((ViewGroup.LayoutParams)frameParams));
        String label = this.getResources().getString(R.string.app_search_placeholder);
        this.searchInput = new EditText(this.getActivity());
        this.searchInput.setBackground(null);
        this.searchInput.bringToFront();
        // Input type 1 is plain text. Single-line mode and ellipsizing keep the keyword on one
        // row.
        this.searchInput.setInputType(1);
        this.searchInput.setTextSize(14f * this.rootActivity.getScaleFactor());
        this.searchInput.setGravity(19);
        this.searchInput.setHint(((CharSequence)label));
        this.searchInput.setEllipsize(TextUtils.TruncateAt.END);
        this.searchInput.setSingleLine();
        this.searchInput.setHintTextColor(Color.rgb(198, 198, 198));
        this.searchInput.setEnabled(true);
        this.searchInput.setPadding(unit * 16, 0, 0, 0);
        this.searchInput.setMaxLines(1);
        InputFilter[] filters = new InputFilter[1];
        // Limits the keyword to 15 characters. Longer typed or pasted input is cut at that length.
        filters[0] = new InputFilter.LengthFilter(15);
        this.searchInput.setFilters(filters);
        this.searchInput.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence sequence, int start, int before, int count) {
            }

            public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
            }

            // Switches between two looks. Any non-empty text, including spaces only, gets 20 *
            // scale size in a dark colour. Empty text goes back to the 14 * scale hint styling, so
            // the hint appears at its original size again.
            public void afterTextChanged(Editable editable) {
                String text = ((SpannableStringBuilder)SolvilixSearchFragment.this.searchInput.getText()).toString();
                if(text != null && !text.equals("")) {
                    SolvilixSearchFragment.this.searchInput.setTextSize(20f * SolvilixSearchFragment.this.rootActivity.getScaleFactor());
                    SolvilixSearchFragment.this.searchInput.setTextColor(Color.rgb(34, 34, 34));
                }
                else {
                    SolvilixSearchFragment.this.searchInput.setTextSize(14f * SolvilixSearchFragment.this.rootActivity.getScaleFactor());
                    SolvilixSearchFragment.this.searchInput.setHintTextColor(Color.rgb(198, 198, 198));
                }
            }
        });
        // The EditText is 80 units narrower than the frame and sits at its top-left. This leaves a
        // strip on the right where taps reach the frame's own listener instead of the text field.
        FrameLayout.LayoutParams inputParams = new FrameLayout.LayoutParams(inputBitmap.getWidth() - unit * 80, inputBitmap.getHeight());
        this.searchInput.setLayoutParams(((ViewGroup.LayoutParams)inputParams));
        inputFrame.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Only a keyword that is non-blank after trimming starts a search. Empty or
                // whitespace-only input shows the no-input error dialog instead. The untrimmed
                // text is what goes into SEARCH_WORD.
                if(SolvilixSearchFragment.this.searchInput.getText().toString().trim() != null && !SolvilixSearchFragment.this.searchInput.getText().toString().trim().equals("")) {
                    if(!SolvilixSearchFragment.this.searching) {
                        SolvilixSearchFragment.this.rootActivity.showProgress(true);
                        Bundle args = new Bundle();
                        args.putString("SEARCH_WORD", String.valueOf(SolvilixSearchFragment.this.searchInput.getText()));
                        SolvilixSearchFragment.this.callback.navigate(SolvilixSearchFragment.this.fragmentTag, "search_app_solvilix", args);
                        // Set after navigate so that further taps on the frame are ignored until
                        // onResume clears the flag.
                        SolvilixSearchFragment.this.searching = true;
                    }
                }
                else {
                    String message = SolvilixSearchFragment.this.getResources().getString(R.string.app_search_no_input);
                    SolvilixSearchFragment.this.showErrorDialog(message);
                }
            }
        });
        inputFrame.addView(((View)this.searchInput));
        area.addView(((View)inputFrame));
        LinearLayout buttonRow = new LinearLayout(this.getActivity());
        buttonRow.setOrientation(0);
        FrameLayout.LayoutParams buttonRowParams = new FrameLayout.LayoutParams(-2, -2);
        buttonRowParams.topMargin = ((int)(((double)this.rootActivity.getTouchX())*0.25));
        buttonRow.setLayoutParams(((ViewGroup.LayoutParams)buttonRowParams));
        Bitmap genreBitmap = ResourceUtil.loadBitmap(new File(AppPreferences.getInstance(this.getContext()).getUrlCommon()+"wagamachi/top_searchbtn_genre.png").getAbsolutePath());
        if(this.rootActivity.getScaleFactor() != 1f) {
            genreBitmap = BitmapScaler.scaleBitmap(genreBitmap, (((float)genreBitmap.getWidth())) * this.rootActivity.getScaleFactor(), (((float)genreBitmap.getHeight())) * this.rootActivity.getScaleFactor());
        }

        ImageView searchButton = new ImageView(this.getActivity());
        searchButton.setImageBitmap(genreBitmap);
        searchButton.setLayoutParams(new FrameLayout.LayoutParams(-2, -2));
        searchButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Opening the search-type dialog also sets searching, which blocks the keyword
                // search and a second dialog until the dialog is closed or the fragment resumes.
                if(!SolvilixSearchFragment.this.searching) {
                    FragmentTransaction transaction = SolvilixSearchFragment.this.getActivity().getSupportFragmentManager().beginTransaction();
                    Bundle args = new Bundle();
                    args.putString("TYPE_SEARCH", "searchList");
                    SolvilixSearchFragment.this.searchTypeDialog = SelectAppDialog.newInstance();
                    SolvilixSearchFragment.this.searchTypeDialog.setArguments(args);
                    // The dialog's arguments carry TYPE_SEARCH with the value searchList. The
                    // instance is kept in searchTypeDialog.
                    SolvilixSearchFragment.this.searchTypeDialog.show(transaction, "Tag");
                    SolvilixSearchFragment.this.searching = true;
                }
            }
        });
        buttonRow.addView(((View)searchButton));
        Bitmap bitmap = ResourceUtil.loadBitmap(new File(AppPreferences.getInstance(this.getContext()).getUrlCommon()+"wagamachi/top_searchbtn_gps.png").getAbsolutePath());
        if(this.rootActivity.getScaleFactor() != 1f) {
            bitmap = BitmapScaler.scaleBitmap(bitmap, (((float)bitmap.getWidth())) * this.rootActivity.getScaleFactor(), (((float)bitmap.getHeight())) * this.rootActivity.getScaleFactor());
        }

        // The searchButton variable is reused for the second button. The first button's view and
        // listener have already been added to buttonRow, so reassigning the variable does not
        // affect it.
        searchButton = new ImageView(this.getActivity());
        searchButton.setImageBitmap(bitmap);
        searchButton.setLayoutParams(new FrameLayout.LayoutParams(-2, -2));
        searchButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Unlike the keyword search and the dialog, this button neither checks nor sets
                // searching, so each tap calls navigate and shows progress.
                SolvilixSearchFragment.this.callback.navigate(SolvilixSearchFragment.this.fragmentTag, "search_all_app_wagamachi", null);
                SolvilixSearchFragment.this.rootActivity.showProgress(true);
            }
        });
        buttonRow.addView(((View)searchButton));
        area.addView(((View)buttonRow));
        label = this.getResources().getString(R.string.app_search_home_explain);
        TextView explainView = new TextView(this.getActivity());
        explainView.setText(((CharSequence)label));
        explainView.setTextSize(12f * this.rootActivity.getScaleFactor());
        explainView.setTextColor(Color.rgb(95, 95, 95));
        explainView.setPadding(unit * 16, unit * 16, unit * 16, unit * 16);
        frameParams = new FrameLayout.LayoutParams(((int)this.rootActivity.getTouchX()), -2);
        // A top margin of half of getTouchX puts the explanation below the button row, which
        // starts at a quarter of it. With getTouchX 1080 that is 540 px against 270.
        frameParams.topMargin = ((int)(((double)this.rootActivity.getTouchX())*0.5));
        explainView.setLayoutParams(((ViewGroup.LayoutParams)frameParams));
        area.addView(((View)explainView));
        container.addView(((View)area));
        // A second area with no background holds the two banners. Their own top margins place
        // them, for example at 54 and 367 px when getTouchX is 1080.
        area = new FrameLayout(this.getContext());
        areaParams = new FrameLayout.LayoutParams(((int)this.rootActivity.getTouchX()), -2);
        area.setLayoutParams(((ViewGroup.LayoutParams)areaParams));
        bitmap = ResourceUtil.loadBitmap(new File(AppPreferences.getInstance(this.getContext()).getUrlCommon()+"wagamachi/top_banner_1.png").getAbsolutePath());
        if(this.rootActivity.getScaleFactor() != 1f) {
            bitmap = BitmapScaler.scaleBitmap(bitmap, (((float)bitmap.getWidth())) * this.rootActivity.getScaleFactor(), (((float)bitmap.getHeight())) * this.rootActivity.getScaleFactor());
        }

        ImageView imageView = new ImageView(this.getActivity());
        imageView.setImageBitmap(bitmap);
        frameParams = new FrameLayout.LayoutParams(-2, -2);
        frameParams.gravity = 1;
        frameParams.topMargin = ((int)(((double)this.rootActivity.getTouchX())*0.05));
        imageView.setLayoutParams(((ViewGroup.LayoutParams)frameParams));
        imageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Each banner opens a URL taken from string resources through the host's
                // openSolvilixWeb. The first banner uses top_banner_1.
                String url = SolvilixSearchFragment.this.getResources().getString(R.string.top_banner_1);
                SolvilixSearchFragment.this.rootActivity.openSolvilixWeb(url);
            }
        });
        area.addView(((View)imageView));
        bitmap = ResourceUtil.loadBitmap(new File(AppPreferences.getInstance(this.getContext()).getUrlCommon()+"wagamachi/top_banner_2.png").getAbsolutePath());
        if(this.rootActivity.getScaleFactor() != 1f) {
            bitmap = BitmapScaler.scaleBitmap(bitmap, (((float)bitmap.getWidth())) * this.rootActivity.getScaleFactor(), (((float)bitmap.getHeight())) * this.rootActivity.getScaleFactor());
        }

        imageView = new ImageView(this.getActivity());
        imageView.setImageBitmap(bitmap);
        frameParams = new FrameLayout.LayoutParams(-2, -2);
        frameParams.gravity = 1;
        frameParams.topMargin = ((int)(((double)this.rootActivity.getTouchX())*0.34));
        frameParams.bottomMargin = ((int)(((double)this.rootActivity.getTouchX())*0.25));
        imageView.setLayoutParams(((ViewGroup.LayoutParams)frameParams));
        imageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The second banner works the same way, using the top_banner_2 resource.
                String url = SolvilixSearchFragment.this.getResources().getString(R.string.top_banner_2);
                SolvilixSearchFragment.this.rootActivity.openSolvilixWeb(url);
            }
        });
        area.addView(((View)imageView));
        container.addView(((View)area));
        // The container is attached to the XML frame only after all of its rows are built, so the
        // rows appear together.
        frame.addView(((View)container));
        bitmap = ResourceUtil.loadBitmap(new File(AppPreferences.getInstance(this.getContext()).getUrlCommon()+"wagamachi/top_btn_mylist.png").getAbsolutePath());
        if(this.rootActivity.getScaleFactor() != 1f) {
            bitmap = BitmapScaler.scaleBitmap(bitmap, (((float)bitmap.getWidth())) * this.rootActivity.getScaleFactor(), (((float)bitmap.getHeight())) * this.rootActivity.getScaleFactor());
        }

        // The my-list button comes from the inflated XML rather than the built container. It only
        // gets its bitmap and listener here.
        imageView = ((ImageView)this.rootLayout.findViewById(R.id.img_mylist));
        imageView.setImageBitmap(bitmap);
        imageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Marks the host's isDialogShown flag before asking the callback to move to the
                // my-list screen.
                SolvilixSearchFragment.this.rootActivity.isDialogShown = true;
                SolvilixSearchFragment.this.callback.navigate(SolvilixSearchFragment.this.fragmentTag, "move_my_list_shop", null);
            }
        });
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.fragmentTag = "AppSearchSolvilixFragment";
        // The hosting activity must be a RootActivityImpl, otherwise this cast throws
        // ClassCastException. Every later method reads host state through this reference.
        this.rootActivity = (RootActivityImpl)this.getActivity();
        // Saved here so that buildLayout can convert dp values with TypedValue.applyDimension.
        this.displayMetrics = this.getActivity().getResources().getDisplayMetrics();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no container there is nothing to attach to, so no view is returned and the layout
        // is not built.
        if(container == null) {
            return null;
        }

        // A retained rootLayout is detached from its old parent and returned as it is. The views,
        // the ImageAccessor and the loaded logo are reused rather than built again.
        if(this.rootLayout != null) {
            ViewGroup parent = ((ViewGroup)this.rootLayout.getParent());
            if(parent != null) {
                parent.removeView(((View)this.rootLayout));
            }

            return this.rootLayout;
        }

        // The layout is built whenever no rootLayout is retained, on a fresh start as well as
        // when state is being restored.
        if(this.rootLayout == null) {
            this.rootLayout = ((RelativeLayout)this.getActivity().getLayoutInflater().inflate(R.layout.fragment_search_app_wagamachi, null));
            this.rootLayout.setBackgroundColor(Color.rgb(242, 246, 248));
            this.imageAccessor = new ImageAccessor(this.getActivity());
            this.imageAccessor.setCallback(((ImageAccessor.ImageCallback)this));
            // The thread only posts buildLayout to the main looper. The views inside rootLayout
            // are therefore filled in after this method returns, and the progress indicator is
            // hidden once that has happened.
            new Thread(this).start();
        }

        return this.rootLayout;
    }

    public void onDestroy() {
        if(this.rootLayout != null) {
            // Dropping rootLayout makes onCreateView inflate and build a new layout if it is
            // called again on this instance.
            this.rootLayout = null;
        }

        // Clears the host's isAppRunning flag, which onResume sets again.
        this.rootActivity.isAppRunning = false;
        super.onDestroy();
    }

    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onImageLoaded(Bitmap image, String imageUrl) {
        if(image != null) {
            float maxSize = (((float)(((int)(((double)this.rootActivity.getTouchX())*0.44)))));
            float ratio = Math.min(maxSize / (((float)image.getWidth())), maxSize / (((float)image.getHeight())));
            image = BitmapScaler.scaleBitmap(image, (((float)image.getWidth())) * ratio, (((float)image.getHeight())) * ratio);
            this.mainImage.setImageBitmap(image);
        }
    }

    public void onPause() {
        super.onPause();
    }

    public void onResume() {
        super.onResume();
        // Coming back to this screen re-enables the keyword search and the search-type dialog.
        this.searching = false;
        if(this.rootActivity != null) {
            this.rootActivity.isFirstGuideShown = false;
            this.rootActivity.resetBusyFlag();
            this.rootActivity.callRetryCount = 0;
            this.rootActivity.runInBackground(false);
            if(this.rootActivity.mainFragment != null) {
                // Sets the main fragment's left and right buttons for this screen when that
                // fragment exists.
                this.rootActivity.mainFragment.updateLeftButton(3);
                this.rootActivity.mainFragment.updateRightButton(4);
            }

            this.rootActivity.isAppRunning = true;
            if(this.rootActivity.mainFragment2 != null) {
                this.rootActivity.setFragmentVisible(false);
            }

            // On the first resume, buildLayout may not yet have run, so closeButton can still be
            // null and this step is skipped. Visibility 4 hides the button but keeps its space in
            // the nav bar.
            if(this.rootActivity.itemCount == 0 && this.closeButton != null) {
                this.closeButton.setVisibility(4);
                this.rootActivity.isEmpty = true;
            }
        }
    }

    public void onStart() {
        super.onStart();
    }

    public void onStop() {
        super.onStop();
    }

    /**
     * Runs on the background thread started in onCreateView. The try block covers only creating
     * the Handler and posting to it, not buildLayout itself, which runs later on the main thread.
     */
    public void run() {
        try {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                public void run() {
                    SolvilixSearchFragment.this.buildLayout();
                    SolvilixSearchFragment.this.rootActivity.showProgress(false);
                }
            });
        }
        catch(Exception e) {
        }
    }

    /**
     * Shows a modal error with the given message. setCancelable(false) is applied to the dialog
     * returned by show, so back presses and outside taps do not close it and only the close button
     * dismisses it.
     */
    public void showErrorDialog(String message) {
        String title = this.getResources().getString(R.string.error_title);
        String btnName = this.getResources().getString(R.string.dialog_button_close);
        new AlertDialog.Builder(this.getActivity()).setTitle(((CharSequence)title)).setMessage(((CharSequence)message)).setPositiveButton(((CharSequence)btnName), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).show().setCancelable(false);
    }
}
