/*
 * Builds a help screen showing either a FAQ list or a how-to list as a stack of tappable cells,
 * chosen by the SETTING_ID argument. onCreate reads the argument and shows the activity's progress
 * indicator. onCreateView inflates the root layout once and starts a thread whose run only posts
 * the building work back to the main looper. There the header image is added first, then the FAQ
 * or how-to table, and then the progress indicator is hidden. Each row is an ExpandableCell:
 * heading rows toggle the row that follows them, found by its integer tag, and how-to detail rows
 * navigate to another screen.
 */
package jp.gartador.kobeshoes.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;

import app.storage.AppPreferences;
import app.storage.ResourceUtil;
import jp.gartador.kobeshoes.R;
import jp.gartador.kobeshoes.RootActivityImpl;
import jp.gartador.kobeshoes.common.fragment.AbstractCommonFragment;
import jp.gartador.kobeshoes.common.method.BitmapScaler;

public class SettingTableFragment extends AbstractCommonFragment implements Runnable {

	/**
	 * 0 selects the FAQ table in run and any other value the how-to table, while buildCell checks
	 * 0 and 1 explicitly when laying out body text.
	 */
	int settingId = 0;
	/**
	 * Pixel height of the scaled header bitmap, set by addHeaderImage and used as the table's top
	 * margin, so the header must be added before either table is built.
	 */
	int headerHeight = 0;
	boolean isReady = false;
	boolean isBusy = false;
	RootActivityImpl rootActivity;
	/**
	 * Root view kept across onCreateView calls; it is null until the first inflate and again after
	 * onDestroy, which forces a full rebuild.
	 */
	RelativeLayout tableLayout;
	Resources resources;

	/**
	 * One table row; buildCell fills this FrameLayout in place and returns it, so the caller's
	 * later visibility and click setup act on the same view that was added to the table.
	 */
	private class ExpandableCell extends FrameLayout {

		/**
		 * Indicator created by buildCell and swapped by setExpanded, so setExpanded must only run
		 * after buildCell; it is attached only for heading and link cells.
		 */
		ImageView iconView;

		public ExpandableCell(Context context) {
			super(context);
		}

		/**
		 * セルの開閉を示す三角アイコンを描画する
		 * @param isExpandedCell trueの時は閉じた状態の表示, falseの時は広げた状態の表示になる
		 */
		private void setExpanded(boolean isExpandedCell){
			// true loads the up arrow that buildCell also uses for a closed heading, false the
			// down arrow; the click handlers pass false when revealing the next row and true when
			// hiding it.
			Bitmap bitmapArrow;
			Bitmap waitedArrow = null;
			if(isExpandedCell){

				File arrowFile = new File(AppPreferences
						.getInstance(
								rootActivity.getApplicationContext())
						.getUrlCommonCommon()+ "setting/setting_faq_icon_up.png");
				bitmapArrow = ResourceUtil.loadBitmap( arrowFile.getAbsolutePath() );

			} else {
				File arrowFile = new File(AppPreferences
						.getInstance(
								rootActivity.getApplicationContext())
						.getUrlCommonCommon()+ "setting/setting_faq_icon_down.png");
				bitmapArrow = ResourceUtil.loadBitmap( arrowFile.getAbsolutePath() );
			}

			// Bitmaps are scaled only when the scale factor differs from 1; with a factor of 1.5 a
			// 20x20 arrow becomes 30x30.
			if( rootActivity.getScaleFactor() != 1.0f ){
				waitedArrow = BitmapScaler.scaleBitmap( bitmapArrow, bitmapArrow.getWidth() * rootActivity.getScaleFactor(), bitmapArrow.getHeight() * rootActivity.getScaleFactor() );
			} else {
				waitedArrow = bitmapArrow;
			}

			iconView.setImageBitmap(waitedArrow);
			iconView.invalidate();
		}

		/**
		 * FAQ/使い方 のセルを組み立てて返す
		 * @param cellId 偶数は見出し、奇数は本文、21は詳細画面へのリンクのセルになる
		 * @param body セルに表示する文字列
		 * @return cellId, bodyによって形成されたセルを返す
		 */
		private FrameLayout buildCell(int cellId, String body){

			// Margins use shakeLevel times scaleFactor, while text size uses scaleFactor alone;
			// with 1.0 and 2.0 a FAQ answer's text starts 90 * 2 = 180 px from the left.
			float factor = rootActivity.getShakeLevel() * rootActivity.getScaleFactor();

			//FAQの本文の場合、文字列の左にアイコンを表示する
			if(settingId == 0 && cellId %2 != 0 ){
				// FAQ answers (odd cellId) get a leading icon at top 20 and left 35 times factor,
				// placed left of the text, which starts at 90 times factor.
				File cellHeaderImgFile = new File( AppPreferences.getInstance( rootActivity.getApplicationContext() ).getUrlCommonCommon() + "setting/setting_faq_icon_a.png" );
				Bitmap cellHeaderImgLess = ResourceUtil.loadBitmap( cellHeaderImgFile.getAbsolutePath() );
				Bitmap cellHeaderImgWaitad;

				//DPを考慮してサイズを変更
				if( rootActivity.getScaleFactor() != 1.0f ){
					cellHeaderImgWaitad = BitmapScaler.scaleBitmap(
							cellHeaderImgLess,
							cellHeaderImgLess.getWidth() * rootActivity.getScaleFactor(),
							cellHeaderImgLess.getHeight() * rootActivity.getScaleFactor()
							);
				} else {
					cellHeaderImgWaitad = cellHeaderImgLess;
				}

				// The icon view is sized to the scaled bitmap exactly, so CENTER scaling shows it
				// unstretched.
				ImageView cellHeader = new ImageView( getActivity() );
				cellHeader.setScaleType( ImageView.ScaleType.CENTER );
				cellHeader.setImageBitmap( cellHeaderImgWaitad );
				FrameLayout.LayoutParams cellHeaderParams = new FrameLayout.LayoutParams( cellHeaderImgWaitad.getWidth(), cellHeaderImgWaitad.getHeight() );
				cellHeaderParams.topMargin = ( int )( 20 * factor );
				cellHeaderParams.leftMargin = ( int )( 35 * factor );
				cellHeader.setLayoutParams( cellHeaderParams );
				this.addView( cellHeader );
			}

			//本文のテキストを表示するビュー
			TextView cellBody = new TextView( getActivity() );
			// Text size goes to setTextSize in its default unit and scales with scaleFactor only,
			// not with shakeLevel.
			cellBody.setTextSize( 14 * rootActivity.getScaleFactor() );
			cellBody.setTypeface( null, Typeface.BOLD );
			cellBody.setLineSpacing( 1.2f,1.2f );
			cellBody.setTextColor( Color.parseColor("#5b5b5a") );
			cellBody.setText( body );

			//FAQの本文の場合
			FrameLayout.LayoutParams bodyParams;
			if(settingId == 0 && cellId%2 != 0 ){
				// Widths are fractions of rootActivity.getTouchX(); with 1000 a FAQ answer is 730
				// px wide, a how-to body 850 and any other cell 830.
				bodyParams = new FrameLayout.LayoutParams(( int )( rootActivity.getTouchX() * 0.73 ), -2 ); //-2 = ViweGroup.LayoutParams.WRAP_CONTENT

				// cellIDが奇数の場合に設定
				bodyParams.leftMargin = ( int )( 90 * factor );

			} else if( settingId == 1 && cellId%2 != 0 ) {
				//使い方の本文の場合
				bodyParams = new FrameLayout.LayoutParams(( int )( rootActivity.getTouchX() * 0.73 ), -2 ); //-2 = ViweGroup.LayoutParams.WRAP_CONTENT
				//先に生成したLayoutParamsは使われない
				bodyParams = new FrameLayout.LayoutParams(( int )( rootActivity.getTouchX() * 0.85 ), -2 );
				// cellId 21 is odd, so how-to link rows (settingId 1) also take this 0.85 width
				// and 50 margin rather than the default branch.
				bodyParams.leftMargin = ( int )( 50 * factor );

			} else {
				//それ以外の場合
				//-2 = ViweGroup.LayoutParams.WRAP_CONTENT
				//文字の幅
				bodyParams = new FrameLayout.LayoutParams(( int )( rootActivity.getTouchX() * 0.83 ), -2 );
				// Headings of both tables land here, as does any odd cell when settingId is
				// neither 0 nor 1.
				bodyParams.leftMargin = ( int )( 30 * factor );
			}

			//文字の上下のマージン(全セル共通の値)
			bodyParams.topMargin = ( int )( 20 * factor );
			// The same margin of 20 times factor above and below the text applies to every cell
			// type.
			bodyParams.gravity = Gravity.CENTER_VERTICAL;
			bodyParams.bottomMargin = ( int )( 20 * factor );
			this.addView( cellBody, bodyParams );

			//開閉アイコンはまず閉じた状態の三角にする
			Bitmap iconSource = ResourceUtil.loadBitmap(
					new File(
							AppPreferences
							.getInstance(
									rootActivity.getApplicationContext() )
									.getUrlCommonCommon()
									+ "setting/setting_faq_icon_up.png"
							).getAbsolutePath()
					);

			// The up arrow is the starting icon for every cell; link cells replace it below and
			// odd body cells never attach it.
			Bitmap descriptionArrowWaitad;
			if( rootActivity.getScaleFactor() != 1.0f ){
				descriptionArrowWaitad = BitmapScaler.scaleBitmap(
						iconSource, iconSource.getWidth() * rootActivity.getScaleFactor(),
						iconSource.getHeight() * rootActivity.getScaleFactor()
						);
			} else {
				descriptionArrowWaitad = iconSource;
			}

			iconView = new ImageView( getActivity() );
			iconView.setScaleType( ImageView.ScaleType.CENTER );
			iconView.setImageBitmap( descriptionArrowWaitad );

			// The link check must come before the parity check, because 21 is odd and would
			// otherwise be built as a white body row.
			if(cellId == 21){
				//詳細画面へのリンクのセル
				Bitmap bodyBase = ResourceUtil.loadBitmap(
						new File(
								AppPreferences
								.getInstance(
										rootActivity.getApplicationContext() )
										.getUrlCommonCommon()
										+ "setting/setting_table_history_cell.png" ).getAbsolutePath() );
				setBackground(new BitmapDrawable( getResources(), bodyBase ) );

				//このセルでは広げるインジケーターは無しなので、矢印画像変更
				Bitmap descriptionImage = ResourceUtil.loadBitmap(
						new File(
								AppPreferences
								.getInstance(
										rootActivity.getApplicationContext() )
										.getUrlCommonCommon()
										+ "setting/setting_howto_arrow.png").getAbsolutePath()
						);

				Bitmap waitedArrow = null;
				if(rootActivity.getScaleFactor() != 1.0f ){
					waitedArrow = BitmapScaler.scaleBitmap(
							descriptionImage,
							descriptionImage.getWidth() * rootActivity.getScaleFactor(),
							descriptionImage.getHeight() * rootActivity.getScaleFactor() );
				} else {
					waitedArrow = descriptionImage;
				}

				// The same iconView gets the how-to arrow here; link rows receive no toggle
				// listener, so setExpanded is not called for them.
				iconView.setImageBitmap( waitedArrow );
				FrameLayout.LayoutParams descriptionParams = new FrameLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT );
				//アイコンを右端の上下中央に配置
				descriptionParams.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
				descriptionParams.rightMargin = ( int )( 25 * factor );
				this.addView( iconView, descriptionParams );

			} else if ( cellId%2 == 0 ) {
				//cellIdが 0,2,4...の場合
				Bitmap bodyBase = ResourceUtil.loadBitmap(
						new File(
								AppPreferences
								.getInstance(
										rootActivity.getApplicationContext() )
										.getUrlCommonCommon()
										+ "setting/setting_table_question_cell.png"
								).getAbsolutePath()
						);
				setBackground( new BitmapDrawable( getResources(), bodyBase ) );

				//広げるインジケート画像をセットする
				FrameLayout.LayoutParams descriptionParams = new FrameLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT );

				//アイコンを右端の上下中央に配置
				descriptionParams.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
				descriptionParams.rightMargin = ( int )( 25 * factor );
				this.addView(iconView, descriptionParams );

			} else {
				//cellIdが 1,3,5...の場合
				this.setBackgroundColor( Color.WHITE );
				// Odd body rows get a white background and a different text colour, and their
				// iconView stays unattached.
				cellBody.setTextColor( Color.parseColor( "#c86b67" ) );
			}
			return this;
		}

		/**
		 * Maps the how-to flags onto buildCell ids: a detail row becomes 21, a heading 0 and a
		 * body 1, so only parity and the 21 marker matter there, not the row's position.
		 */
		private FrameLayout buildRow(boolean isExpanded, String text, boolean isDetail) {

			if(isDetail){
				//詳細画面へのリンクのセル
				return buildCell(21, text);
			}

			if( !isExpanded ){
				return buildCell( 0, text );
			} else {
				return buildCell( 1, text );
			}
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The tag is also the source name passed to callback.navigate by how-to link rows.
		// Arguments must be set because getArguments is dereferenced directly; a missing
		// SETTING_ID reads as 0 and shows the FAQ.
		this.fragmentTag = "SettingTableFragment";
		//FAQか使い方か
		settingId = getArguments().getInt("SETTING_ID");
		// The host activity must be a RootActivityImpl; it is cast once here and used for scaling,
		// session flags and the progress indicator.
		this.rootActivity = (RootActivityImpl)getActivity();
		resources = getActivity().getResources();
		// Progress stays visible until the build posted by run finishes and calls
		// showProgress(false).
		this.rootActivity.showProgress(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflate, ViewGroup viewgroup, Bundle savedInstanceState) {

		// A kept layout may still sit in the parent of an earlier view creation; it is detached
		// first because a view cannot be added to a second parent.
		View view = this.tableLayout;
		if (view != null) {
			ViewGroup parent = (ViewGroup)(view.getParent());
			if(parent != null){
				parent.removeView( view );
			}
			return view;
		}

		// With no kept layout, the layout is inflated and built, also on a restore with saved
		// state.
		if (this.tableLayout == null) {
			// Inflating with a null parent leaves the root unattached, so it can be returned here
			// and reused later.
			this.tableLayout = (RelativeLayout) getActivity().getLayoutInflater()
					.inflate(R.layout.fragment_setting_table, null);
			tableLayout.setBackgroundColor(Color.parseColor("#f3f0ea"));

			// The thread only posts to the main looper, so the table is filled after this method
			// has returned the still-empty layout.
			Thread thread = new Thread(this);
			thread.start();
		}
		return tableLayout;
	}

	@Override
	public void onDestroy() {
		// Clearing the children and the reference makes the next onCreateView inflate and build
		// afresh.
		if( this.tableLayout != null ){
			tableLayout.removeAllViews();
			tableLayout = null;
		}
		super.onDestroy();
	}

	@Override
	public void onResume() {

		//AbstractCommonFragmentのonResumeを呼ぶ
		super.onResume();

		if( rootActivity != null ){
			// Each activity and fragment lookup is null-guarded, so resuming works before the main
			// fragments exist.
			rootActivity.resetBusyFlag();
			//共通フラグメントのボタンを変更
			if( rootActivity.mainFragment != null ){
				// Each time this screen resumes, the shared main fragment's left and right buttons
				// are set to modes 1 and 2 together with matching listeners.
				rootActivity.mainFragment.updateLeftButton(1);
				rootActivity.mainFragment.setLeftClickListener(1);
				rootActivity.mainFragment.updateRightButton(2);
				rootActivity.mainFragment.setRightClickListener(2);
			}
			//サブのFragmentを非表示にする
			if( rootActivity.mainFragment2 !=null ){
				rootActivity.setFragmentVisible(false);
			}
		}
	}

	@Override
	public void run() {
		// If creating the Handler or posting throws, the exception is ignored; nothing is built
		// and the progress indicator is not hidden.
		try {
			// Views may only be touched on the main thread, so this worker thread does nothing but
			// hand the build to it.
			Handler mainThread = new Handler( Looper.getMainLooper() ); // Handler を生成

			mainThread.post( new Runnable() {
				@Override
				public void run() {
					// The header goes first because its height becomes the table's top margin.
					addHeaderImage();
					//表示する内容は 0 の場合FAQ、それ以外は使い方
					if (settingId == 0) {
						//FAQ
						//FAQのビューを作成する
						buildFaqTable();
					} else {
						//HowTo
						//使い方のビューを作成する
						buildHowtoTable();
					}
					rootActivity.showProgress( false );
				}
			});
		} catch ( Exception ne ) {
			//何もせずに終了
		}
	}


	//設定テーブルのヘッダ部分の画像を表示する
	private void addHeaderImage() {
		// Every image in this class is read from setting/ under the directory returned by
		// getUrlCommonCommon.
		File tableHeaderFile = new File(
				AppPreferences
				.getInstance(
						rootActivity.getApplicationContext() )
						.getUrlCommonCommon() + "setting/setting_table_header_img.png" );
		Bitmap tableHeaderImage = ResourceUtil.loadBitmap( tableHeaderFile.getAbsolutePath() );

		if(rootActivity.getScaleFactor() != 1.0f ){
			tableHeaderImage = BitmapScaler.scaleBitmap(
					tableHeaderImage,
					tableHeaderImage.getWidth() * rootActivity.getScaleFactor(),
					tableHeaderImage.getHeight() * rootActivity.getScaleFactor()
					);
		}

		ImageView headerView = new ImageView( getActivity() );
		headerView.setImageBitmap( tableHeaderImage );
		tableLayout.addView( headerView );
		// headerHeight is taken after scaling, so it matches the on-screen height that the table
		// uses as its margin.
		headerHeight = tableHeaderImage.getHeight();
	}

	//  FAQの画面セットアップ
	private void buildFaqTable(){
		// The scroll view and its inner frame come from fragment_setting_table; the cell table
		// goes into that frame, while the title label is added to tableLayout itself.
		ScrollView scroll = (ScrollView)tableLayout.findViewById( R.id.scrollView1 );
		FrameLayout frame = (FrameLayout)scroll.findViewById( R.id.setting_table_frame );
		float factor = rootActivity.getShakeLevel() * rootActivity.getScaleFactor();

		String label =
				resources.getString( R.string.setting_table_faq );

		TextView labelView = new TextView( getActivity() );
		labelView.setTextColor( Color.parseColor( "#41413f" ) );
		labelView.setTextSize( 15 * rootActivity.getScaleFactor() );
		labelView.setTypeface( null, Typeface.BOLD );
		labelView.setText( label );

		RelativeLayout.LayoutParams labelParams =
				new RelativeLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT );
		labelParams.topMargin = ( int )( 25 * factor );
		labelParams.leftMargin = ( int )( 22 * factor );
		labelView.setLayoutParams( labelParams );
		tableLayout.addView( labelView );

		final RelativeLayout table = new RelativeLayout( getActivity() );

		// Guests see only the first question and its answer; everyone else gets nine
		// question/answer pairs, 18 cells in all.
		int cellCnt = 18;
		if( rootActivity.isGuestSession ) {
			//ゲストならば
			cellCnt = 2;
		}

		for( int i = 0 ; i < cellCnt ; i ++ ){

			// Ids and tags start at 1, so cell i is placed BELOW id i, which is the cell built
			// just before it.
			final int rowId = i + 1;

			final ExpandableCell cellBase =
					new ExpandableCell( getActivity() );
			//rowIdの値を保持
			cellBase.setId( rowId );
			// The tag is a boxed Integer and findViewWithTag compares with equals, so the
			// handler's rowId + 1 matches the next cell's tag.
			cellBase.setTag( rowId );

			RelativeLayout.LayoutParams cellParams =
					new RelativeLayout.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.WRAP_CONTENT);

			if(i > 0){
				//一つ前に生成したセルの下に配置
				cellParams.addRule(RelativeLayout.BELOW, i);
			}

			cellBase.setLayoutParams( cellParams );

			String cellBody = "";

			//iの値によって、表示する文章を設定する
			switch(i){
			case 0:
				// Each case prefers the string resource and uses the literal only when resources
				// is null; even i are questions and odd i their answers.
				if( resources != null ){
					cellBody = resources.getString(
							R.string.faq_spec_title );
				} else {
					cellBody = "推奨環境を教えて下さい。";
				}
				break;

			case 1:

				if( resources != null ){
					cellBody = resources.getString(
							R.string.faq_spec_text );
				} else {
					cellBody = "推奨環境は以下になります。\n"
							+ "・iOS6以上\n"
							+ "・Android OS 2.3以上";
				}
				break;

			case 2:

				if( resources != null ){
					cellBody = resources.getString(
							R.string.faq_coupon_kind_title );
				} else {
					cellBody = "クーポンの種類を教えて下さい。";
				}
				break;

			case 3:

				if( resources != null ){
					cellBody = resources.getString(
							R.string.faq_coupon_kind_text );
				} else {
					cellBody = "お店から発行されるクーポンと、スタンプが満了した際に発行されるクーポン、お誕生日の月に発行されるクーポンがあります。";
				}
				break;

			case 4:

				if( resources != null ){
					cellBody = resources.getString(
							R.string.faq_coupon_used_title );
				} else {
					cellBody = "クーポンの使い方を教えて下さい。";
				}
				break;

			case 5:

				if( resources != null ){
					cellBody = resources.getString(
							R.string.faq_coupon_used_text );
				} else {
					cellBody = "有効期限内にお店の係員までご提示下さい。有効期限付きクーポンは、期限が過ぎますとリストから削除されます。";
				}
				break;

			case 6:

				if( resources != null ){
					cellBody = resources.getString(
							R.string.faq_coupon_reversion_title );
				} else {
					cellBody = "誤ってクーポンを利用するにしてしまいましたが、再発行をすることはできますか？";
				}
				break;

			case 7:

				if( resources != null ){
					cellBody = resources.getString(
							R.string.faq_coupon_reversion_text );
				} else {
					cellBody = "ご自身で「利用する」にしますと、使用済みとなりクーポンは削除されます。その後の再発行はできませんでの、ご注意ください。";
				}
				break;

			case 8:

				if( resources != null ){
					cellBody = resources.getString(
							R.string.faq_stamp_get_title );
				} else {
					cellBody = "スタンプはどうやってもらえるのですか？";
				}
				break;

			case 9:

				if( resources != null ){
					cellBody = resources.getString(
							R.string.faq_stamp_get_text );
				} else {
					cellBody = "お会計時にスタンプは付与されますが、詳しくはお店係員までお尋ね下さい。\n" +
							"その他、アプリのインストール時にスタンプをプレゼント致しました。また、お友達にご紹介しアプリをインストールして頂けますと、スタンプをプレゼント致します。" ;
				}
				break;

			case 10:

				if( resources != null ){
					cellBody = resources.getString(
							R.string.faq_stamp_complete_title );
				} else {
					cellBody = "スタンプが貯まるとどうなるのですか？";
				}
				break;

			case 11:

				if( resources != null ){
					cellBody = resources.getString(
							R.string.faq_stamp_complete_text );
				} else {
					cellBody = "お得なクーポンをプレゼント致します。";
				}
				break;

			case 12:

				if( resources != null ){
					cellBody = resources.getString(
							R.string.faq_history_title );
				} else {
					cellBody = "来店履歴のタイムラインからお店にお問合せは出来るのですか？";
				}
				break;

			case 13:

				if( resources != null ){
					cellBody = resources.getString(
							R.string.faq_history_text );
				} else {
					cellBody = "来店履歴は、来店時のサービス内容を記録する事ができます。\nお店からのお礼やお知らせなどのメッセージが届きますが、お店へのメッセージを送信する機能はございません。";
				}
				break;

			case 14:

				if( resources != null ){
					cellBody = resources.getString(
							R.string.faq_reserve_title );
				} else {
					cellBody = "次回来店予定を登録するとどうなるのですか？";
				}
				break;

			case 15:

				if( resources != null ){
					cellBody = resources.getString(
							R.string.faq_reserve_text );
				} else {
					cellBody = "予約日の前日に、プッシュ通知にてお知らせ致します。";
				}
				break;

			case 16:

				if( resources != null ){
					cellBody = resources.getString(
							R.string.faq_introduce_title );
				} else {
					cellBody = "お友達にどうやって紹介するのですか？";
				}
				break;

			case 17:

				if( resources != null ){
					cellBody = resources.getString(
							R.string.faq_introduce_text );
				} else {
					cellBody = "「お友達に紹介」ボタンをタップすると、LINE、Tiwitter、Facebookで紹介することができる画面が表示されます。";
				}
				break;
			default:
				break;
			}

			// buildCell returns cellBase itself, so this adds the current cell, and the visibility
			// and listener set below apply to that view.
			table.addView( cellBase.buildCell( i, cellBody ) );

			//各行列タップ時の挙動を規定する
			if(i%2 !=0){
				//本文の行は最初は非表示にする
				cellBase.setVisibility(View.GONE);

			} else {
				//見出し行のタップイベント
				cellBase.setOnClickListener( new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ExpandableCell tapedView = (ExpandableCell)v;

						// Tag rowId + 1 is the answer that directly follows this question; tapping
						// cell 3 (i = 2) toggles cell 4.
						View view = table.findViewWithTag( rowId + 1 );
						//次の行が無い場合は何もしない
						if( view == null ){
							return;
						}

						// Showing the answer switches the icon to the down arrow; hiding it
						// restores the up arrow that buildCell set.
						if( view.getVisibility() == View.GONE ){
							tapedView.setExpanded(false);
							view.setVisibility(View.VISIBLE);
						} else {
							tapedView.setExpanded(true);
							view.setVisibility(View.GONE);
						}
					}
				});
			}
		}

		FrameLayout.LayoutParams tableLayoutParms =
				new FrameLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT);
		// The top margin clears the header image, and a bottom margin of 150 times factor leaves
		// room below the last cell inside the scroll frame.
		tableLayoutParms.topMargin = headerHeight;

		tableLayoutParms.bottomMargin = ( int )( 150 * factor );
		table.setLayoutParams( tableLayoutParms );
		table.setBackgroundColor( Color.BLACK );
		frame.addView( table );

	}

	//HOWTOの画面をセットアップする
	private void buildHowtoTable() {
		// Same container lookup and label setup as the FAQ table, except that the label wraps its
		// width.
		ScrollView scroll = (ScrollView)tableLayout.findViewById( R.id.scrollView1 );
		FrameLayout frame = (FrameLayout)scroll.findViewById( R.id.setting_table_frame );
		float factor = rootActivity.getShakeLevel() * rootActivity.getScaleFactor();

		String label = resources.getString(
						R.string.setting_table_howto );
	
		TextView labelView = new TextView( getActivity() );
		labelView.setTextColor( Color.parseColor( "#41413f" ) );
		labelView.setTextSize( 15 * rootActivity.getScaleFactor() );
		labelView.setTypeface( null, Typeface.BOLD );
		labelView.setText( label );

		RelativeLayout.LayoutParams labelParams =
				new RelativeLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
		labelParams.topMargin = ( int )( 25 * factor );
		labelParams.leftMargin = ( int )( 22 * factor );

		labelView.setLayoutParams( labelParams );
		tableLayout.addView( labelView );

		final RelativeLayout table = new RelativeLayout( getActivity() );
		// Guests get 10 rows (5 heading/body pairs); others get 17 candidate rows, of which 6 to
		// 12 and 15 to 16 are skipped when rootActivity.isFromInvite is set, leaving 8.
		int rowCount = 10;
		if( !rootActivity.isGuestSession ) {
			rowCount = 13 + 4;
		}

		//セルのID。スキップした項目では番号を進めない
		int cellNumber = 1;
		for( int i = 0 ; i < rowCount; i++ ){

			final ExpandableCell cellBase = new ExpandableCell( getActivity() );
			// cellNumber, not i, is the id and tag, so rows after a skip keep consecutive numbers
			// and BELOW cellNumber - 1 points at the last added row.
			cellBase.setId( cellNumber );
			cellBase.setTag( cellNumber );

			RelativeLayout.LayoutParams cellParams =
					new RelativeLayout.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.WRAP_CONTENT);
			if(i > 0){
				cellParams.addRule(RelativeLayout.BELOW, cellNumber - 1);
			}
			cellBase.setLayoutParams( cellParams );

			String cellBody = "";
			boolean isDetail = false;
			boolean isExpanded = false;

			// In the guest list every even i is a heading and every odd i its body, so tags pair
			// up as 1/2, 3/4 and so on up to 9/10.
			if( rootActivity.isGuestSession  ){
				//ゲストの場合、項目は10件

				switch(i){
				case 0:
					isDetail = false;
					isExpanded = false;

					if( resources != null ){
						cellBody = resources.getString(
								R.string.howto_add_member_title );
					} else {
						cellBody = "クーポン";
					}
					break;

				case 1:
					isDetail = false;
					isExpanded = true;

					if( resources != null ){
						cellBody = resources.getString(
								R.string.howto_add_member_text );
					} else {
						cellBody = "お店で使えるお得なクーポンが配信されます。";
					}
					break;

				case 2:
					isDetail = false;
					isExpanded = false;

					if( resources != null ){
						cellBody = resources.getString(
								R.string.howto_news_title );
					} else {
						cellBody = "ニュース";
					}
					break;

				case 3:
					isDetail = false;
					isExpanded = true;

					if( resources != null ){
						cellBody = resources.getString(
								R.string.howto_news_text_zuttoride );
					} else {
						cellBody = "お店からのお知らせが配信されます。セールなどのタイムリーな情報など、確認出来ます。";
					}
					break;

				case 4:
					isDetail = false;
					isExpanded = false;

					if( resources != null ){
						cellBody = resources.getString(
								R.string.howto_request_load_service_title_zuttoride );
					} else {
						cellBody = "メニュー";
					}
					break;

				case 5:
					isDetail = false;
					isExpanded = true;

					if( resources != null ){
						cellBody = resources.getString(
								R.string.howto_request_load_service_text_zuttoride );
					} else {
						cellBody = "お店の商品やサービスなどを確認出来ます。";
					}
					break;

				case 6:
					isDetail = false;
					isExpanded = false;

					if( resources != null ){
						cellBody= resources.getString(
								R.string.howto_stamp_title );
					} else {
						cellBody = "";
					}
					break;

				case 7:
					isDetail = false;
					isExpanded = true;

					if( resources != null ){
						cellBody = resources.getString(
								R.string.howto_stamp_text_zuttoride );
					} else {
						cellBody = "";
					}
					break;

				case 8:
					isDetail = false;
					isExpanded = false;

					if( resources != null ){
						cellBody = resources.getString(
								R.string.howto_setting_title );
					} else {
						cellBody = "";
					}
					break;

				case 9:
					isDetail = false;
					isExpanded = true;

					if( resources != null ){
						cellBody= resources.getString(
								R.string.howto_setting_text_zuttoride );
					} else {
						cellBody = "";
					}
					break;

					default:
						break;
				}

			} else {
				//ゲストでない場合、項目は17件
				switch( i ){
				// Headings set isExpanded false; bodies and detail links set it true, which later
				// hides them at first.
				case 0:

					isDetail= false;
					isExpanded= false;

					if( resources != null ){
						cellBody = resources.getString(
								R.string.howto_coupon_title );
					} else {
						cellBody = "クーポン";
					}

					break;
				case 1:
					isDetail = false;
					isExpanded = true;
					if( resources != null ){
						cellBody = resources.getString(
								R.string.howto_coupon_text );
					} else {
						cellBody = "お店で使えるお得なクーポンが配信されます。";
					}
					break;

				case 2:
					isDetail = false;
					isExpanded = false;
					if( resources != null ){
						cellBody= resources.getString(
								R.string.howto_news_title );
					} else {
						cellBody = "ニュース";
					}
					break;

				case 3:
					isDetail = false;
					isExpanded = true;
					if( resources != null ){
						cellBody= resources.getString(
								R.string.howto_news_text );
					} else {
						cellBody = "お店からのお知らせが配信されます。セールなどのタイムリーな情報など、確認出来ます。";
					}
					break;

				case 4:
					isDetail = false;
					isExpanded = false;
					if( resources != null ){
						cellBody = resources.getString(
								R.string.howto_menu_title );
					} else
					{cellBody = "メニュー";}
					break;

				case 5:
					isDetail = false;
					isExpanded = true;
					if( resources != null ){
						cellBody = resources.getString(
								R.string.howto_menu_text );
					} else {
						cellBody = "お店の商品やサービスなどを確認出来ます。";
					}
					break;
				case 6:
					// continue acts on the for loop and skips both the add and the cellNumber++ at
					// its end, so for an invited user the list closes up with no gap in numbering.
					if( !rootActivity.isFromInvite	){
						isDetail = false;
						isExpanded = false;
						if( resources != null ){
							cellBody = resources.getString(
									R.string.howto_history_title );
						} else {
							cellBody = "来店履歴";
						}
						break;
					} else
						continue;

				case 7:
					if( !rootActivity.isFromInvite ){
						// Rows 7 and 8 are detail links, hidden at first and built as cellId 21;
						// without the invite flag they become cells 8 and 9 under the history
						// heading, cell 7.
						isDetail = true;
						isExpanded = true;
						if( resources != null ){
							cellBody= resources.getString(
									R.string.howto_history_reserve_text );
						} else {
							cellBody = "次回来店予定とは";
						}
						break;
					} else
						continue;

				case 8:
					if( !rootActivity.isFromInvite ){
						isDetail = true;
						isExpanded = true;
						if( resources != null ){
							cellBody= resources.getString(
									R.string.howto_history_timeline_text );
						} else {
							cellBody = "タイムラインとは";
						}
						break;
					} else
						continue;

				case 9:
					if( !rootActivity.isFromInvite ){
						isDetail = false;
						isExpanded = false;
						if( resources != null ){
							cellBody = resources.getString(
									R.string.howto_introduce_title );
						} else
						{cellBody = "お友達に紹介";}
						break;
					} else
						continue;
				case 10:
					if( !rootActivity.isFromInvite ){
						isDetail = false;
						isExpanded = true;
						if( resources != null ){
							cellBody = resources.getString(
									R.string.howto_introduce_text);
						} else {
							cellBody = "お友達にご紹介してスタンプをGET!\n"
									+ "お友達がこのアプリをインストールして、あなたの紹介番号を入力した時点でスタンプをプレゼント！\n"
									+ "※スタンププレゼントは、お一人10人までとなります。";
						}
						break;
					} else
						continue;

				case 11:
					if( !rootActivity.isFromInvite ){
						isDetail= false;
						isExpanded= false;
						if( resources != null ){
							cellBody= resources.getString(
									R.string.howto_stamp_title );
						} else {
							cellBody = "スタンプ";
						}
						break;
					} else
						continue;
				case 12:
					if( !rootActivity.isFromInvite ){
						isDetail= false;
						isExpanded= true;
						if( resources != null ){
							cellBody= resources.getString(
									R.string.howto_stamp_text );
						} else {
							cellBody = "スタンプを貯めてお得なクーポンをGETしよう!クーポンは、来店時に係員までご提示下さい。";
						}
						break;
					} else
						continue;

				// The settings pair is built even for invited users, and in that case becomes
				// cells 7 and 8.
				case 13:
					isDetail= false;
					isExpanded= false;
					if( resources != null ){
						cellBody= resources.getString(
								R.string.howto_setting_title );
					} else
					{cellBody = "設定";}
					break;

				case 14:
					isDetail= false;
					isExpanded= true;
					if( resources != null ){
						cellBody= resources.getString(
								R.string.howto_setting_text );
					} else {
						cellBody = "誕生日を登録することで、誕生日の月に素敵なクーポンをプレゼント!\n"
								+ "その他、通知設定やよくある質 問、アプリの使い方などがご確認頂けます。";
					}
					break;

				case 15:
					if( !rootActivity.isFromInvite ){
						isDetail= false;
						isExpanded= false;
						if( resources != null ){
							cellBody= resources.getString(
									R.string.howto_access_title );
						} else {
							cellBody = "アクセス";
						}
						break;
					} else
						continue;

				case 16:
					if( !rootActivity.isFromInvite ){
						isDetail= false;
						isExpanded= true;
						if( resources != null ){
							cellBody= resources.getString(
									R.string.howto_access_text );
						} else {
							cellBody = "店舗の住所や電話番号などの店舗情報を確認出来ます。";
						}
						break;
					} else
						continue;
				}
			}

			// As in the FAQ table, the returned view is cellBase itself; its look depends only on
			// isExpanded and isDetail.
			table.addView( cellBase.buildRow( isExpanded, cellBody, isDetail ) );

			//各行列タップ時の挙動を規定する
			if(isExpanded){
				//本文の行は最初は非表示にする
				cellBase.setVisibility(View.GONE);

			} else {
				//見出し行のタップイベント
				if( !isDetail ){

					// cellNumber is copied into a final local because the listener runs later,
					// after the loop has advanced it.
					final int cellId = cellNumber;
					cellBase.setOnClickListener( new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							ExpandableCell tappedView = (ExpandableCell)v;
							// Tag cellId + 1 is this heading's body or, for the history heading,
							// the first detail link.
							View view = table.findViewWithTag( cellId + 1 );

							if( view == null ){
								//次の行が無い場合は何もしない
								return;
							}

							if( view.getVisibility() == View.GONE ){
								tappedView.setExpanded( false );
								view.setVisibility( View.VISIBLE );
							} else {
								tappedView.setExpanded( true );
								view.setVisibility( View.GONE );
							}

							//来店履歴の場合は、次の詳細行も開閉する
							if (cellId == 7
									&& !rootActivity.isFromInvite
									&& !rootActivity.isGuestSession){

								// Cell 7 is the history heading only for a non-guest, non-invited
								// user, where tags 8 and 9 are its two links; both start hidden
								// and flip on each tap, so they open and close together.
								View detailView = table.findViewWithTag( cellId + 2 );
								if( detailView.getVisibility() == View.GONE ){
									detailView.setVisibility( View.VISIBLE );
								} else {
									detailView.setVisibility( View.GONE );
								}

							}

						}
					});
				}
			}

			// Link rows open the detail screen through the inherited callback; cell 8 passes
			// SETTING_ID 0 and any other link, here cell 9, passes 1.
			if(isDetail
					&& !rootActivity.isFromInvite){
				final int detailId = cellNumber;
				cellBase.setOnClickListener( new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Bundle bundle = new Bundle();
						if(detailId == 8){
							//次回来店予定の場合
							bundle.putInt( "SETTING_ID", 0 );
						} else {
							//タイムラインの場合
							bundle.putInt( "SETTING_ID", 1 );
						}

						callback.navigate(
								SettingTableFragment.this.fragmentTag
								, "move_setting_detail"
								, bundle
								);
					}
				});

			}
			// Reached only by rows that were added, so skipped rows do not use up a number.
			cellNumber++;
		}

		FrameLayout.LayoutParams tableLayoutParms =
				new FrameLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT);
		// As in the FAQ table, the header height and a bottom margin of 150 times factor frame the
		// table inside the scroll frame.
		tableLayoutParms.topMargin = headerHeight;

		tableLayoutParms.bottomMargin =  ( int )( 150 * factor );
		table.setLayoutParams( tableLayoutParms );
		table.setBackgroundColor(Color.BLACK);
		frame.addView( table );

	}

}
