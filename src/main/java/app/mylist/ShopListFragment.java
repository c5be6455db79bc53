/*
 * Shows the shop list held by RootActivityImpl.shopCodeList under a header bar that has a back
 * icon and a logo fetched through ImageAccessor. A category strip is added when the TYPE argument
 * is industry_category, and a floating search button opens SelectAppDialog. onCreate reads TYPE
 * and TYPE_VALUE, and onCreateView builds the view once and caches it in rootLayout until
 * onDestroy clears it. Scrolling near the end asks the activity for the next page, then refreshes
 * the adapter after a delay. headerHeight adds up the heights of the bar and strip so the list
 * starts below them. The activity's isAppRunning flag is set in onResume and cleared in onDestroy.
 */
package app.mylist;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.search.SelectAppDialog;
import app.model.AppConfig;
import app.shopedit.ShopListAdapter4;
import app.storage.AppPreferences;
import app.storage.ResourceUtil;

import jp.gartador.kobeshoes.R;
import jp.gartador.kobeshoes.RootActivityImpl;
import jp.gartador.kobeshoes.common.fragment.AbstractCommonFragment;
import jp.gartador.kobeshoes.common.method.BitmapScaler;
import jp.gartador.kobeshoes.network.accessor.ImageAccessor;

public class ShopListFragment extends AbstractCommonFragment implements  ImageAccessor.ImageCallback {


     FrameLayout rootLayout;

     Resources resources;

     RootActivityImpl activity;

    private RecyclerView recyclerView;
    SelectAppDialog searchDialog;
    String type;
    String typeValue;
    private final int emptyIndex = -1;
    private final int emptyOffset = -1;
    /**
     * Height of the header bar bitmap, plus 34 * dpScale when the category strip is shown; it
     * becomes the list's top margin.
     */
    int headerHeight = 0;
    private List shopList = null;

    private ShopListAdapter4 shopAdapter;

    /**
     * Created in onCreateView with this fragment as callback, so image results arrive in
     * onImageLoaded.
     */
    ImageAccessor shopAccessor;

    ImageView logoView;

    DisplayMetrics displayMetrics;

    @Override
    public void onImageLoaded(Bitmap image, String iconURL) {
        if (image != null) {
            // Fits the image into a square whose side is 0.44 of getTouchX(), truncated, taking
            // the smaller ratio to keep the aspect. With getTouchX() 500 the side is 220, and a
            // 440 x 220 image gets min(0.5, 1.0) = 0.5, becoming 220 x 110. A null image leaves
            // the logo as it was.
            float setWith = (int) (activity.getTouchX() * 0.44);
            float resize = Math.min((setWith / image.getWidth()), (setWith / image.getHeight()));
            final Bitmap resizeBitmap = BitmapScaler.scaleBitmap(image, image.getWidth() * resize, image.getHeight() * resize);
            logoView.setImageBitmap(resizeBitmap);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This tag is the source passed to every navigate call from this screen.
        fragmentTag= "AppSearchSolvilixFragment";

        activity=(RootActivityImpl) getActivity();
        resources = getActivity().getResources();
        displayMetrics=getActivity().getResources().getDisplayMetrics();
        // Arguments must be present with TYPE set, since type.equals is called while the view is
        // built; TYPE_VALUE is shown as the category title and passed on with load-more requests.
        Bundle arg= getArguments();
        type = arg.getString("TYPE");
        typeValue = arg.getString("TYPE_VALUE");
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (container == null) {
            return null;
        }

        // The cached view is detached from its old parent before reuse, because a View can have
        // only one parent.
        if (rootLayout != null) {
            ViewGroup parent = (ViewGroup) rootLayout.getParent();
            if (parent != null) {
                parent.removeView(rootLayout);
            }
            return rootLayout;
        }



        if(rootLayout==null) {

            rootLayout = (FrameLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_list_shop, null);

            rootLayout.setBackgroundColor(Color.WHITE);
            shopAccessor = new ImageAccessor(getActivity());
            shopAccessor.setCallback(this);
            // Display density over activity.density, truncated to int; with 2.0 and 2.0 it is 1,
            // so the margins below stay in raw pixels.
            int dpScale = (int) (TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 1,
                    displayMetrics) / activity.density);


            FrameLayout navigation = (FrameLayout) rootLayout.findViewById(R.id.frame_navigation);
            String headerImgPath = AppPreferences.getInstance( activity.getApplicationContext()).getUrlCommonCommon() + "omiseapp/nav_bar_bg.png";

            File headerImgFile = new File(headerImgPath);
            Bitmap headerBitmap = ResourceUtil.loadBitmap(headerImgFile.getAbsolutePath());
            // The header bitmap is scaled only from API 24 on, while the back, category and search
            // bitmaps below are scaled for any factor other than 1.
            if (Build.VERSION.SDK_INT >= 24 && activity.getScaleFactor() != 1.0f)
                headerBitmap = BitmapScaler.scaleBitmap(headerBitmap, headerBitmap.getWidth() * activity.getScaleFactor(), headerBitmap.getHeight() * activity.getScaleFactor());

            headerHeight=headerBitmap.getHeight();

            navigation.setBackground(new BitmapDrawable(getResources(), headerBitmap));

            // The back icon is read from a template folder under the external files directory,
            // named from app_name and the configured app folder, instead of from the common path
            // the header uses.
            String directoryPath =activity.getExternalFilesDir(null)+"/" +getResources().getString(R.string.app_name)+"_"+ AppConfig.getInstance().getAppFolder();
            File buttonImageFile = new File(directoryPath+"/template/ja/nav_icon_back.png");

            Bitmap buttonBitmap = ResourceUtil.loadBitmap(buttonImageFile.getAbsolutePath());
            if (activity.getScaleFactor() != 1.0f)
                buttonBitmap = BitmapScaler.scaleBitmap(buttonBitmap, buttonBitmap.getWidth() * activity.getScaleFactor(), buttonBitmap.getHeight() * activity.getScaleFactor());
            final Bitmap buttonBitmap2 = buttonBitmap;

            ImageView homeIcon = new ImageView(getActivity());
            homeIcon.setImageBitmap(buttonBitmap2);

            FrameLayout.LayoutParams headerLayoutParams2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            headerLayoutParams2.gravity = Gravity.CENTER_VERTICAL;
            headerLayoutParams2.leftMargin = 7 * dpScale;
            homeIcon.setLayoutParams(headerLayoutParams2);

            homeIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activity.navigate(fragmentTag, "back_solvilix_app", null);
                }
            });
            navigation.addView(homeIcon);

            logoView = new ImageView(getActivity());
            logoView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            // The logo box is 0.55 by 0.1 of getTouchX() times activity.density; CENTER_INSIDE
            // shrinks a larger bitmap to fit while keeping its aspect ratio, and does not enlarge
            // a smaller one.
            FrameLayout.LayoutParams logoViewParams = new FrameLayout.LayoutParams(
                    (int) (activity.getTouchX() * 0.55 * activity.density),
                    (int) (activity.getTouchX() * 0.1 * activity.density)
            );
            logoViewParams.gravity = Gravity.CENTER;
            logoView.setLayoutParams(logoViewParams);

            String imgSolvilix = AppPreferences.getInstance(getContext()).getImageSolvilix();
            // A null or empty preference counts as 0, so no request is made, and a non-numeric
            // value makes Integer.valueOf throw NumberFormatException. The same stored string is
            // passed as both request arguments.
            int idSolvilix = (imgSolvilix != null && !imgSolvilix.equals(""))?Integer.valueOf(imgSolvilix):0;

            if (idSolvilix > 0) {
                shopAccessor.requestImage(getActivity(), imgSolvilix, imgSolvilix);
            }


            navigation.addView(logoView);

            // Only the industry_category type adds the category strip; any other TYPE value goes
            // straight on to the list.
            if(type.equals("industry_category")) {

                FrameLayout category = (FrameLayout) rootLayout.findViewById(R.id.frame_category);
                category.setBackgroundColor(Color.rgb(241, 241, 241));
                // The header file is loaded again so the strip can sit directly beneath the bar.
                Bitmap bitmap = ResourceUtil.loadBitmap(headerImgFile.getAbsolutePath());
                if (activity.getScaleFactor() != 1.0f)
                    bitmap = BitmapScaler.scaleBitmap(bitmap, bitmap.getWidth() * activity.getScaleFactor(), bitmap.getHeight() * activity.getScaleFactor());


                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 34 * dpScale);
                layoutParams.topMargin = bitmap.getHeight();
                category.setLayoutParams(layoutParams);

                TextView title = new TextView(getActivity());
                title.setText(typeValue);
                title.setTextSize(12.0f * activity.getScaleFactor());
                title.setTextColor(Color.rgb(34, 34, 34));
                FrameLayout.LayoutParams headerLayoutParams5 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                headerLayoutParams5.gravity = Gravity.CENTER_VERTICAL;
                headerLayoutParams5.leftMargin = 10 * dpScale;
                title.setLayoutParams(headerLayoutParams5);
                category.addView(title);

                // With dpScale 2 the strip adds 68 pixels to headerHeight.
                headerHeight= headerHeight + (34 * dpScale);
            }


            recyclerView = (RecyclerView) rootLayout.findViewById(R.id.recycler_view);
            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
            recyclerView.setLayoutManager(layoutManager);
            shopList = RootActivityImpl.shopCodeList.getShopList();
            // The cast requires getShopList to return an ArrayList.
            shopAdapter = new ShopListAdapter4((ArrayList) shopList);
            recyclerView.setAdapter(shopAdapter);

            EndlessScrollListener loadMoreListener = new EndlessScrollListener(layoutManager) {
                @Override
                public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {

                    int nextPage = activity.shopCodeList.getNextPage();
                    int pageCount = activity.shopCodeList.getCurrentPage();
                    activity.showProgress(true);
                    // A page is requested only when getNextPage exceeds getCurrentPage: with
                    // current page 2 and next page 3 the activity is asked for Page 3, while equal
                    // values request nothing. The listener's own page counter is not used.
                    if (nextPage > pageCount) {
                        Bundle args = new Bundle();
                        args.putString("TYPE", type);
                        args.putString("TYPE_VALUE", typeValue);
                        args.putString("Page", String.valueOf(nextPage));
                        activity.navigate(fragmentTag,"load_more_app_shop", args);
                    }

                    // In both cases the progress indicator shown above stays up for 800 ms, after
                    // which the adapter is refreshed and the indicator hidden, both on the main
                    // thread.
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            shopAdapter.notifyDataSetChanged();
                            activity.showProgress(false);
                        }
                    }, 800);
                }
            };

            recyclerView.addOnScrollListener(loadMoreListener);

            FrameLayout.LayoutParams layoutParams4 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            // Places the list below the header bar and, when shown, the category strip.
            layoutParams4.topMargin = headerHeight;
            recyclerView.setLayoutParams(layoutParams4);



            // The search button comes from getUrlCommon, not from getUrlCommonCommon as the header
            // bar does.
            String searchImgPath = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "omiseapp/float_btn_search.png";
            File searchImgFile = new File(searchImgPath);
            Bitmap searchBitmap = ResourceUtil.loadBitmap(searchImgFile.getAbsolutePath());
            if (activity.getScaleFactor() != 1.0f)
                searchBitmap = BitmapScaler.scaleBitmap(searchBitmap, searchBitmap.getWidth() * activity.getScaleFactor(), searchBitmap.getHeight() * activity.getScaleFactor());


            ImageView searchIcon = (ImageView) rootLayout.findViewById(R.id.img_search);
            searchIcon.setImageBitmap(searchBitmap);

            FrameLayout.LayoutParams searchLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            searchLayoutParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
            searchLayoutParams.rightMargin = 10 * dpScale;
            searchLayoutParams.bottomMargin = 25 * dpScale;
            searchIcon.setLayoutParams(searchLayoutParams);

            searchIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Progress is shown before the dialog opens; this handler does not hide it
                    // again.
                    activity.showProgress(true);
                    Bundle argData = new Bundle();
                    argData.putString("TYPE_SEARCH", "searchList");

                    FragmentTransaction fm = getActivity().getSupportFragmentManager().beginTransaction();
                    searchDialog = SelectAppDialog.newInstance();
                    searchDialog.setArguments(argData);
                    searchDialog.show(fm, "Tag");
                }
            });

        }
        // Reached only when the view is freshly built, since the cached path returns earlier.
        activity.runInBackground(false);
        return rootLayout;
    }

    @Override
    public void onDestroy() {

        if(rootLayout != null) {

            rootLayout = null;
        }
        // Clears the running flag that onResume sets.
        activity.isAppRunning=false;

        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

    }

    @Override
    public void onPause() {
        super.onPause();
    }


    @Override
    public void onResume()
    {
        super.onResume();

        if(activity!=null) {

            activity.isFirstGuideShown=false;
            activity.resetBusyFlag();
            activity.callRetryCount=0;

            // Button updates need mainFragment; the same code for each side is passed to both the
            // update and the listener setter.
            if(activity.mainFragment !=null) {
                activity.mainFragment.updateLeftButton(3);
                activity.mainFragment.setLeftClickListener(3);
                activity.mainFragment.updateRightButton(5);
                activity.mainFragment.setRightClickListener(5);
            }

            if(activity.mainFragment2 != null){
                activity.setFragmentVisible(false);
            }
        }
        // Set on every resume, paired with the reset in onDestroy.
        activity.isAppRunning=true;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

}
