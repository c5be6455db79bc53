/*
 * Builds a license screen on top of the inherited SettingTableFragment: a header image, a bold
 * license title, and license sections whose package names come from fixed arrays and whose text is
 * read from asset files. onCreate shows the activity's progress indicator. onCreateView inflates
 * and caches the root layout and starts a thread on this fragment. run then posts the header and
 * license building to the main thread and hides the progress indicator. addHeaderImage must run
 * before addLicenseViews, because the header height it records becomes the license list's top
 * margin.
 */
package settingtable;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import jp.gartador.kobeshoes.R;
import jp.gartador.kobeshoes.RootActivityImpl;
import jp.gartador.kobeshoes.common.method.BitmapScaler;

import app.storage.AppPreferences;
import app.storage.ResourceUtil;

/**
 * The superclass has the same simple name, so it is written with its fully qualified name.
 */
public class SettingTableFragment extends jp.gartador.kobeshoes.fragment.SettingTableFragment {

    /**
     * Cached root view. onCreateView reuses it instead of inflating again.
     */
    private RelativeLayout rootView;
    private RootActivityImpl activity;
    /**
     * Height in pixels of the scaled header bitmap. It stays 0 until addHeaderImage runs.
     */
    private int headerHeight2;

    // ヘッダー部画像の設定
    private void addHeaderImage() {
        // The prefix comes from getUrlCommonCommon, and the file path is resolved as an absolute
        // path.
        String imageUrl = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "setting/setting_table_header_img.png";
        String mFileFullPath = new File(imageUrl).getAbsolutePath();
        Bitmap contentsBmp = ResourceUtil.loadBitmap(mFileFullPath);
        if (activity.getScaleFactor() != 1) {
            contentsBmp = BitmapScaler.scaleBitmap(contentsBmp, contentsBmp.getWidth() * activity.getScaleFactor(), contentsBmp.getHeight() * activity.getScaleFactor());
        }
        ImageView contentsImage = new ImageView(getActivity());
        contentsImage.setImageBitmap(contentsBmp);
        // The header goes straight into rootView, not into the scrolling frame, so it does not
        // scroll with the licenses.
        rootView.addView(contentsImage);
        // Recorded after scaling, so a 120-pixel-high image at factor 1.5 stores 180.
        headerHeight2 = contentsBmp.getHeight();
    }

    // ライセンス部分の設定
    private void addLicenseViews() {
        // ScrollView内のFrameLayout取得
        FrameLayout frameLayout = (FrameLayout) ((ScrollView) rootView.findViewById(R.id.scrollView1)).findViewById(R.id.setting_table_frame);

        // The same shake-level-times-scale multiplier used for every margin in this screen.
        float shakeLevel = activity.getShakeLevel() * activity.getScaleFactor();

        // 「ライセンス」テキスト
        String textString = getActivity().getResources().getString(R.string.app_license);
        TextView footerTitleText = new TextView(getActivity());
        footerTitleText.setTextColor(Color.parseColor("#41413f"));
        footerTitleText.setTextSize(15f * activity.getScaleFactor());
        footerTitleText.setTypeface(null, Typeface.BOLD);

        footerTitleText.setText(textString);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        params.topMargin = (int) (25 * shakeLevel);
        params.leftMargin = (int) (22 * shakeLevel);
        footerTitleText.setLayoutParams(params);
        // The title is also added to rootView, outside the scroll view, at 25 and 22 times
        // shakeLevel from the top and left.
        rootView.addView(footerTitleText);

        LinearLayout fl = new LinearLayout(getActivity());
        fl.setOrientation(LinearLayout.VERTICAL);

        try {
            // The first block lists three names that share one license text from the apache
            // folder.
            String[] keys = {
                    "Zip4j",
                    "zxing",
                    "zxing-android-embedded",
            };
            // buildLicenseBlock reads the asset apache/license for this block.
            LinearLayout section = buildLicenseBlock(keys, "apache");
            fl.addView(section);

            String[] keys2 = {
                    "zxing",
            };
            // The second block names zxing again and reads its own zxing/license text.
            LinearLayout section2 = buildLicenseBlock(keys2, "zxing");
            fl.addView(section2);

        } catch (IOException e) {
        }
        // The width is 90 percent of getTouchX, so 1000 gives 900. The top margin equals
        // headerHeight2, so the list starts just below the header image.
        FrameLayout.LayoutParams packageFl = new FrameLayout.LayoutParams((int) (activity.getTouchX() * 0.9), ViewGroup.LayoutParams.MATCH_PARENT);
        packageFl.topMargin = headerHeight2;
        // The bottom margin is 150 times shakeLevel, so 2 leaves 300 pixels under the last block.
        packageFl.bottomMargin = (int) (150 * shakeLevel);
        packageFl.gravity = Gravity.CENTER_HORIZONTAL;
        fl.setLayoutParams(packageFl);
        fl.setBackgroundColor(0x00000000);

        frameLayout.addView(fl);
    }

    // ライセンスセクションの生成
    private LinearLayout buildLicenseBlock(String[] packageNames, String folder) throws IOException {
        float shakeLevel = activity.getShakeLevel() * activity.getScaleFactor();

        LinearLayout section = new LinearLayout(getActivity());
        section.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams packagesTitleParams = null;
        // Only the first title in a block gets the 20-times-shakeLevel top margin. Later titles
        // follow with no margin.
        boolean firstPackages = false;

        for (String s : packageNames) {

            TextView packagesTitleText = new TextView(getActivity());
            packagesTitleText.setText(s);
            packagesTitleText.setTextColor(Color.parseColor("#5b5b5a"));
            packagesTitleText.setBackgroundColor(0x00000000);

            packagesTitleParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);

            if (!firstPackages) {
                packagesTitleParams.topMargin = (int) (20 * shakeLevel);
                firstPackages = true;
            }

            packagesTitleText.setLayoutParams(packagesTitleParams);
            section.addView(packagesTitleText);

        }
        InputStream inputStream = null;
        InputStreamReader inputreader = null;
        try {
            // The asset path is the folder plus "/license". If the asset cannot be opened, the
            // IOException propagates to addLicenseViews.
            inputStream = getActivity().getAssets().open(folder + "/license");
            // Uses the platform default charset to decode the asset bytes.
            inputreader = new InputStreamReader(inputStream);
            StringBuilder buf = new StringBuilder();
            char[] buffer = new char[1024];
            int n = 0;
            // read returns -1 at the end of the stream, which ends the loop. Each pass appends
            // only the n characters actually read.
            while ((n = inputreader.read(buffer)) >= 0) {
                buf.append(buffer, 0, n);
            }
            //buf.toString() に 読み込んだテキストが入っている
            if (buf.length() > 0) {
                TextView licenseText = new TextView(getActivity());
                licenseText.setBackgroundResource(R.drawable.frame_border);
                licenseText.setText(buf.toString());
                licenseText.setTextColor(Color.parseColor("#5b5b5a"));
                licenseText.setBackgroundColor(0xffffffff);
                // Padding is applied on the left, top and right, with none at the bottom.
                int pmr = (int) (10 * shakeLevel);
                licenseText.setPadding(pmr, pmr, pmr, 0);

                LinearLayout.LayoutParams packagesLicenseParams = new LinearLayout
                        .LayoutParams(MATCH_PARENT, WRAP_CONTENT);
                // The license text sits 30 times shakeLevel below the last package title.
                packagesLicenseParams.topMargin = (int) (30 * shakeLevel);

                licenseText.setLayoutParams(packagesLicenseParams);
                section.addView(licenseText);
            }

        } finally {
            // The finally block runs even when reading throws, and any exception still propagates
            // to the caller.
            if (inputStream != null)
                inputStream.close();

            if (inputreader != null)
                inputreader.close();
        }

        return section;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // fragmentTag holds the name used when this fragment calls navigate.
        this.fragmentTag = "SettingTableFragment";
        // The host must be a RootActivityImpl for this cast to succeed.
        activity = (RootActivityImpl) getActivity();
        activity.showProgress(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The cached view is detached from its previous parent before reuse, since a View can have
        // only one parent.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
            return rootView;
        } else {
            // With no cached view, the layout is inflated and a build is started, also when
            // restoring from saved state.
            if (rootView == null) {
                // The layout must contain scrollView1 with a FrameLayout setting_table_frame for
                // addLicenseViews to find.
                rootView = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_setting_table, null);
                rootView.setBackgroundColor(Color.parseColor("#f3f0ea"));
                Thread thread = new Thread(this);
                thread.start();
            }
        }

        return rootView;
    }

    @Override
    public void run() {

        try {
            // Posts at once, with no delay, so all view work runs on the main thread.
            Handler mainHandler = new Handler(Looper.getMainLooper()); //ここのHandler実装部分に、後続処理を書く
            mainHandler.post(new Runnable() {
                @Override
                public void run() {

                    // The header goes first, because it sets headerHeight2, which addLicenseViews
                    // reads.
                    addHeaderImage();

                    addLicenseViews();

                    activity.showProgress(false);
                }
            });
        } catch (Exception ee) {

        }

    }

}
