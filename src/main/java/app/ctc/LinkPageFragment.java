/*
 * Shows an area-selection page: a header image above a map carrying seven image buttons, each
 * tagged with an area code. Tapping a button looks up its code in the JSON array passed as
 * TARGET_URL and navigates to the matching url. onCreate reads the argument and shows the
 * activity's progress indicator. onCreateView inflates the layout once, caches it and starts a
 * worker thread; run waits 400 ms, then posts to the main looper, where addContentToLinkPage
 * builds the images through buildAreaMap and the indicator is hidden. onResume restores the header
 * and the main fragments' navigation buttons each time the page returns.
 */
package app.ctc;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.io.File;
import java.util.ArrayList;

import jp.gartador.kobeshoes.R;
import jp.gartador.kobeshoes.RootActivityImpl;
import jp.gartador.kobeshoes.common.fragment.AbstractCommonFragment;
import jp.gartador.kobeshoes.common.method.BitmapScaler;

import org.json.JSONException;
import org.json.JSONObject;

import app.storage.ResourceUtil;
import app.storage.AppPreferences;

/**
 * Implements Runnable so that onCreateView can start this fragment itself on a worker thread, with
 * run as the entry point of the deferred build.
 */
public class LinkPageFragment extends AbstractCommonFragment implements Runnable {

	private RootActivityImpl activity;
	private Resources resources;

	private RelativeLayout linkPageView;

	/**
	 * Read only by onResume: when true and no navigation index is set, the left button uses index
	 * 1 and the right button is left as it was; when false, left uses 0 and right uses 2.
	 */
	public boolean useSecondTab;

	/**
	 * Holds the TARGET_URL argument, a JSON array whose objects carry "code" and "url"; it stays
	 * empty when the argument is absent, and each button click parses it again.
	 */
	private String targetUrl	= "";
	ArrayList items;

	/**
	 * Set false by onStart and true by onPause.
	 */
	boolean paused = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		fragmentTag = "CTCLinkPageFragment";

		Bundle bundle = getArguments();

		//対象URLの取得
		if(bundle.containsKey("TARGET_URL")){
			this.targetUrl	= bundle.getString("TARGET_URL", "");
		}


		this.activity			= (RootActivityImpl)getActivity();
		// The activity is switched into sub-page mode with its header shown before any view of
		// this fragment exists.
		this.activity.subPageShown	= true;
		this.activity.setHeaderVisible(true);

		// リソースを取得
		this.resources = this.getActivity().getResources();

		// The progress indicator stays up until the task posted from run has added the content and
		// turns it off.
		this.activity.showProgress(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
							 ViewGroup container, Bundle savedInstanceState){

		// On a later onCreateView the cached view is detached from its previous parent and reused,
		// so the content is not rebuilt and no second thread is started.
		if (this.linkPageView != null) {
			ViewGroup parent = (ViewGroup)this.linkPageView.getParent();
			if (parent != null)
				parent.removeView(this.linkPageView);
			return this.linkPageView;
		}

		// The view is built whenever there is no cached view, including for a restored fragment.
		if (this.linkPageView == null) {

			// レイアウト生成
			LayoutInflater inflat = (LayoutInflater) this.getActivity().getLayoutInflater();
			this.linkPageView = (RelativeLayout) inflat.inflate(R.layout.fragment_ctc_linkpage, null);

			((RelativeLayout)this.linkPageView).setBackgroundColor(Color.WHITE);

			// The build is deferred to a worker thread that only sleeps and posts back, so this
			// method returns the still empty layout at once.
			new Thread(this).start();
		}
		return this.linkPageView;
	}

	/**
	 * フラグメント終了
	 */
	@Override
	public void onDestroy() {

		// Dropping the cached view and list references lets the bitmaps attached to that view be
		// collected; System.gc below only requests a collection.
		if (this.items != null) {
			this.items = null;
		}
		if (this.linkPageView != null) {
			this.linkPageView= null;
		}

		System.gc();

		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		paused = true;
	}

	@Override
	public void onResume() {
		super.onResume();

		if (this.activity != null) {

			this.activity.setHeaderVisible(true);

			// タブの選択状態を更新
			if (this.activity.mainFragment != null) {

				// leftNavigation and rightNavigation come from the base class; a value of zero or
				// more selects a navigation icon in slot 0 (left) or 1 (right) in place of the
				// fixed buttons.
				if (this.leftNavigation >= 0) {
					this.activity.mainFragment.updateNavIcon(this.leftNavigation, 0);
					this.activity.mainFragment.setNavClickListener(this.leftNavigation, 0);
				} else {
					if (this.useSecondTab) {
						this.activity.mainFragment.updateLeftButton(1);
						this.activity.mainFragment.setLeftClickListener(1);
					} else {
						this.activity.mainFragment.updateLeftButton(0);
						this.activity.mainFragment.setLeftClickListener(0);
					}
				}

				if (this.rightNavigation >= 0) {
					this.activity.mainFragment.updateNavIcon(this.rightNavigation, 1);
					this.activity.mainFragment.setNavClickListener(this.rightNavigation, 1);
				} else {
					if (!this.useSecondTab) {
						this.activity.mainFragment.updateRightButton(2);
						this.activity.mainFragment.setRightClickListener(2);
					}
				}
			}

			// When the second main fragment exists it is refreshed and the fragment area is made
			// visible again.
			if (this.activity.mainFragment2 != null) {
				this.activity.mainFragment2.refresh();
				this.activity.setFragmentVisible(true);
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		paused = false;
	}

	@Override
	public void run() {
		try {
			// スレッド実行させるのに少しウェイト
			Thread.sleep(400);

			// handlerでUI処理
			new Handler(Looper.getMainLooper()).post( new Runnable() {

				@Override
				public void run() {
					// コンテンツを追加する。
					if (linkPageView != null) addContentToLinkPage();
					activity.showProgress(false);

					if (activity != null && activity.mainFragment != null) {
						activity.runInBackground(true);
					}
				}
			});
		} catch ( Exception e ) {
		}
	}

	/**
	 * フラグメント内の画像を生成して追加する。
	 */
	@SuppressWarnings("deprecation")
	private void addContentToLinkPage() {
		FrameLayout frame;

		LinearLayout tmpLayout;
		// The header image and then the map frame are appended, in that order, to the
		// linkpageFrame LinearLayout inside the cached view.
		tmpLayout = (LinearLayout)(this.linkPageView.findViewById(R.id.linkpageFrame));

		// ヘッダーの追加
		Bitmap headerBmp = ResourceUtil.loadBitmap(new File(AppPreferences.getInstance(this.activity.getApplicationContext()).getUrlCommon() + "/coopdeli/choose_area_title.png").getAbsolutePath());
		//reSize必要なら実施
		Bitmap reHeaderBmp;
		// A scale factor other than 1 multiplies both dimensions, e.g. a 320 x 80 bitmap at factor
		// 1.5 becomes 480 x 120; at exactly 1 the loaded bitmap is used as is. The same rule is
		// applied to every image below.
		if(this.activity.getScaleFactor()!=1){
			reHeaderBmp = BitmapScaler.scaleBitmap(headerBmp, headerBmp.getWidth() * this.activity.getScaleFactor(), headerBmp.getHeight() * this.activity.getScaleFactor());
		}else{
			reHeaderBmp = headerBmp;
		}
		ImageView tmpImage = new ImageView(this.getActivity());
		tmpImage.setImageBitmap(reHeaderBmp);
		tmpLayout.addView(tmpImage);

		//地図部分追加
		frame = buildAreaMap();
		LinearLayout.LayoutParams tmpLayParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		// The bottom margin keeps the map frame clear of the second main fragment's bottom bar, so
		// this line needs mainFragment2 to be set.
		tmpLayParams.bottomMargin = (int)this.activity.mainFragment2.getBottomBarHeight();
		frame.setLayoutParams(tmpLayParams);
		tmpLayout.addView(frame);

	}

	/**
	 * Stacks three layers in one FrameLayout: the map image centred horizontally, the illustration
	 * at the bottom with a 15 dp left margin, and seven buttons over the map. Children draw in the
	 * order they are added, so the buttons, added last, draw on top of both images.
	 */
	private FrameLayout buildAreaMap(){
		FrameLayout areaMap= new FrameLayout(this.getActivity());

		//背景画像を加える
		Bitmap maprimg = ResourceUtil.loadBitmap(new File(AppPreferences.getInstance(this.activity.getApplicationContext()).getUrlCommon() + "/coopdeli/choose_area_map.png").getAbsolutePath());
		//reSize必要なら実施
		Bitmap reMapImg;
		if(this.activity.getScaleFactor()!=1){
			reMapImg = BitmapScaler.scaleBitmap(maprimg, maprimg.getWidth() * this.activity.getScaleFactor(), maprimg.getHeight() * this.activity.getScaleFactor());
		}else{
			reMapImg = maprimg;
		}
		ImageView mapImage = new ImageView(this.getActivity());
		mapImage.setImageBitmap(reMapImg);
		FrameLayout.LayoutParams tmpImagePrm = new FrameLayout.LayoutParams(reMapImg.getWidth(), reMapImg.getHeight());
		tmpImagePrm.gravity = Gravity.CENTER_HORIZONTAL;
		mapImage.setLayoutParams(tmpImagePrm);
		areaMap.addView(mapImage);

		//イラスト部を加える
		Bitmap instimg = ResourceUtil.loadBitmap(new File(AppPreferences.getInstance(this.activity.getApplicationContext()).getUrlCommon() + "/coopdeli/choose_area_illust.png").getAbsolutePath());
		//reSize必要なら実施
		Bitmap reInstimg;
		if(this.activity.getScaleFactor()!=1){
			reInstimg = BitmapScaler.scaleBitmap(instimg, instimg.getWidth() * this.activity.getScaleFactor(), instimg.getHeight() * this.activity.getScaleFactor());
		}else{
			reInstimg = instimg;
		}
		ImageView instImage = new ImageView(this.getActivity());
		instImage.setImageBitmap(reInstimg);

		int EX_LEFT = 15; //左余白
		// applyDimension turns the 15 dp margin into pixels for the display density, e.g. 30 px at
		// density 2.0.
		float tmpEX_Left		= TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, EX_LEFT, this.resources.getDisplayMetrics());
		FrameLayout.LayoutParams tmpPrm = new FrameLayout.LayoutParams(reInstimg.getWidth(), reInstimg.getHeight());
		tmpPrm.gravity = Gravity.BOTTOM;
		tmpPrm.leftMargin = (int)tmpEX_Left;
		instImage.setLayoutParams(tmpPrm);
		areaMap.addView(instImage);

		//各ボタン追加
		for(int i = 0; i < 7; i++){
			Bitmap buttonImg;
			String code = "";
			String filename = "";
			PointF point = new PointF();
			switch(i){
				case 0: //長野
					point.x = 0.043F;
					point.y = 0.426F;
					code = "515";
					filename = "choose_area_btn_1_nagano.png";
					break;
				case 1: //群馬
					point.x = 0.309F;
					point.y = 0.373F;
					code = "185";
					filename = "choose_area_btn_2_gunma.png";
					break;
				case 2: //栃木
					point.x = 0.559F;
					point.y = 0.268F;
					code = "163";
					filename = "choose_area_btn_3_tochigi.png";
					break;
				case 3: //埼玉
					point.x = 0.273F;
					point.y = 0.568F;
					code = "210";
					filename = "choose_area_btn_4_saitama.png";
					break;
				case 4: //茨城
					point.x = 0.754F;
					point.y = 0.478F;
					code = "142";
					filename = "choose_area_btn_5_ibaraki.png";
					break;
				case 5: //東京
					point.x = 0.342F;
					point.y = 0.696F;
					code = "302";
					filename = "choose_area_btn_6_tokyo.png";
					break;
				case 6: //千葉
					point.x = 0.754F;
					point.y = 0.742F;
					code = "240";
					filename = "choose_area_btn_7_chiba.png";
					break;
			}

			//ボタン画像
			buttonImg = ResourceUtil.loadBitmap(new File(AppPreferences.getInstance(this.activity.getApplicationContext()).getUrlCommon() + "/coopdeli/" + filename).getAbsolutePath());
			//reSize必要なら実施
			Bitmap reButtonImg;
			if(this.activity.getScaleFactor()!=1){
				reButtonImg = BitmapScaler.scaleBitmap(buttonImg, buttonImg.getWidth() * this.activity.getScaleFactor(), buttonImg.getHeight() * this.activity.getScaleFactor());
			}else{
				reButtonImg = buttonImg;
			}
			BitmapDrawable buttonDrawable = new BitmapDrawable(getResources(), reButtonImg);;
			Button tmpButton= new Button(this.getActivity());
			tmpButton.setText("");
			tmpButton.setBackground(buttonDrawable);
			// The tag carries the area code that the click handler compares with each entry's
			// "code".
			tmpButton.setTag(code);
			String tmp = "TARGET_URL:" +targetUrl;
			tmpButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// タップされたエリアのコードに対応するURLを設定する
					try {
						Button tmpBtn = (Button)view;

						String url = "";
						// targetUrl is parsed on each click; a string that is not a JSON array, or
						// an entry without the needed keys, raises JSONException, and then no
						// navigation happens.
						org.json.JSONArray tmpArray = new org.json.JSONArray(targetUrl);

						for (int i = 0; i < tmpArray.length(); ++i) {
							JSONObject tmpData = tmpArray.getJSONObject(i);
							String tmpCode = tmpData.getString("code");
							// The first entry with a matching code wins; if none matches, url
							// stays empty and navigation still runs with it.
							if (tmpCode.equals(tmpBtn.getTag())) {
								url = tmpData.getString("url");
								break;
							}
						}

						Bundle args = new Bundle();
						// アクセスフラグをセット
						args.putString("ACCESS", "1");
						args.putString("MOVE_URL",url);
						// callback and fragmentTag come from the base class; the move_web route
						// receives ACCESS set to "1" and the chosen URL under MOVE_URL.
						callback.navigate(fragmentTag, "move_web", args);
					} catch (JSONException e) {
						//なし
					}
				}
			});

			FrameLayout.LayoutParams tmpParams = new FrameLayout.LayoutParams(reButtonImg.getWidth(), reButtonImg.getHeight());
			// Margins are fractions of the scaled map size, so positions follow the scale factor;
			// e.g. on a 1000 px wide map, case 1's 0.309 puts its button 309 px from the frame's
			// left edge.
			tmpParams.leftMargin	= (int)(point.x * reMapImg.getWidth());
			tmpParams.topMargin	= (int)(point.y * reMapImg.getHeight());
			tmpButton.setLayoutParams(tmpParams);
			areaMap.addView(tmpButton);
		}

		return areaMap;
	}

}
