/*
 * Shows the stored timeline as a scrolling grid of entries, each with a date column, a comment and
 * up to four photos. onCreate captures the host activity, resources and display metrics and, on a
 * fresh start only, shows progress and resets the stored timeline id. onCreateView inflates and
 * caches the root layout once and starts this fragment as a Runnable. run waits 400 ms on its own
 * thread and then, on the main thread, calls loadTimeline, scrollToLatest and places the character
 * image. loadTimeline builds one TimelineItemView per stored item into items, whose size becomes
 * the adapter's count, while getView rebuilds each row from RootActivityImpl.sharedPrefs. Each
 * TimelineItemView is its own ImageAccessor callback and routes loaded bitmaps to photo slots by
 * photo id.
 */
package jp.gartador.kobeshoes.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.gartador.kobeshoes.R;
import jp.gartador.kobeshoes.RootActivityImpl;
import jp.gartador.kobeshoes.common.fragment.AbstractCommonFragment;
import jp.gartador.kobeshoes.common.method.AnalyticsTracker;
import jp.gartador.kobeshoes.common.method.BitmapScaler;
import jp.gartador.kobeshoes.network.accessor.ImageAccessor;
import app.model.TimelineData;
import app.storage.AppPreferences;
import app.storage.ResourceUtil;

/**
 * タイムライン詳細画面
 */
public class TimelineDetailFragment extends AbstractCommonFragment implements Runnable {

	/**
	 * Host activity, cast in onCreate; every layout helper reads shake level, scale factor, touch
	 * X and density from it, and the loading code clears its dialog and progress state.
	 */
	RootActivityImpl activity = null;
	/**
	 * Screen support fields; activity, resources and displayMetrics are set in onCreate, and every
	 * layout helper below reads them.
	 */
	Resources resources = null;
	DisplayMetrics displayMetrics = null;

	/**
	 * Looked up from rootLayout inside loadTimeline, so it stays null until the first posted load
	 * has run on the main thread.
	 */
	GridView gridView = null;
	/**
	 * Replaced on every loadTimeline call; scrollToLatest reads its count, so it must run only
	 * after loadTimeline has set it.
	 */
	TimelineAdapter adapter = null;
	/**
	 * Cached inflated root, returned again by onCreateView instead of inflating a new one;
	 * onDestroy sets it to null, and the runnable posted by run checks that to skip loading.
	 */
	RelativeLayout rootLayout = null;
	FrameLayout newsImageFrame = null;

	/**
	 * Holds one TimelineItemView per stored timeline item, in storage order; the adapter's
	 * getCount reads this list, and onDestroy clears it and sets it to null.
	 */
	private List<TimelineItemView> items = new ArrayList<>();

	/**
	 * Decides day boundaries by formatting both dates with the same pattern and comparing the
	 * strings, so the times of day are ignored: 9:00 and 23:59 on one calendar day give equal
	 * strings and the result is false.
	 */
	private boolean isDifferentDay(final Date date1, final Date date2) {

		SimpleDateFormat dayFormat = null;
		// A locale whose toString contains "ja", or is exactly "zh_TW" or "yo", gets year first;
		// "th" or "vi" gets day first; any other locale gets month first. Each pattern holds year,
		// month and day, so the comparison below gives the same answer whichever branch is taken.
		if( Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW") || Locale.getDefault().toString().equals("yo") ) {
			dayFormat = new SimpleDateFormat("yyyy/MM/dd");
		} else if (Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi")) {
			dayFormat = new SimpleDateFormat("dd/MM/yyyy");
		} else {
			dayFormat = new SimpleDateFormat("MM/dd/yyyy");
		}

		// SimpleDateFormat uses the default time zone, so the day a timestamp falls on depends on
		// the device's zone setting.
		final String day1 = dayFormat.format(date1);
		final String day2 = dayFormat.format(date2);

		return !day1.equals(day2);
	}

	/**
	 * Rebuilds every item view from RootActivityImpl.sharedPrefs.getTimelineItems() and attaches a
	 * fresh adapter. It is called from the runnable posted by run, after that runnable has checked
	 * that rootLayout is not null, because the first lines dereference it.
	 */
	private void loadTimeline() {
		gridView = (GridView) rootLayout.findViewById(R.id.gridView1);
		newsImageFrame = (FrameLayout) rootLayout.findViewById(R.id.news_image_frame);
		// setBackground only exists from Jelly Bean on, so older versions fall back to the
		// deprecated setBackgroundDrawable; both clear the grid's own background.
		if(Integer.valueOf(android.os.Build.VERSION.SDK_INT) < android.os.Build.VERSION_CODES.JELLY_BEAN) {
			//下位互換
			gridView.setBackgroundDrawable(null);
		}else {
			gridView.setBackground(null);
		}

		// Only releases the old list's references; the field is then replaced by a new list.
		if (items != null && items.size() > 0) {
			items.clear();
		}

		this.items = new ArrayList<>();

		// Becomes true after the first item, which always takes the addEntry path; from then on
		// every item is treated as having a previous entry.
		boolean hasEntry = false;
		// Null only before the first item, so the first item always counts as a new date.
		Date previousDate = null;

		for (TimelineData.TimelineItem item1 : RootActivityImpl.sharedPrefs.getTimelineItems()) {

			final TimelineItemView itemView = new TimelineItemView(getActivity());

			boolean newDate;

			if (previousDate == null) {
				newDate = true;
			} else {
				// Each item is compared only with the item just before it in the stored list, so
				// two same-day items separated by a different day each start a new date group.
				newDate = isDifferentDay(previousDate, item1.getDate());
			}

			// Updated after the comparison, so the next iteration compares against this item.
			previousDate = item1.getDate();

			// Trace: the first item goes to addEntry with hasPrevious false and gets the point
			// background, point icon and howto button; any later item whose type is exactly "user"
			// goes to addLastEntry; any other later item goes to addEntry with hasPrevious true.
			if (hasEntry && item1.getType().equals("user")) {
				itemView.addLastEntry(item1, newDate);
			} else {
				itemView.addEntry(item1, hasEntry, newDate);
				hasEntry = true;
			}
			this.items.add(itemView);
		}
		// getCount reads the fragment's items field directly, and the rows themselves come from
		// the shared preferences list in getView.
		adapter = new TimelineAdapter(
				getActivity(),
				R.layout.grid_layout,
				items);
		gridView.setAdapter(adapter);
		// Loading has finished here, so the dialog flag and progress indicator set up in onCreate
		// are cleared.
		activity.isDialogShown = false;
		activity.showProgress(false);
	}

	/**
	 * Selects the last adapter position so the grid opens at the end of the list; it depends on
	 * the adapter that loadTimeline has just set.
	 */
	private void scrollToLatest() {
		gridView.setSelection(adapter.getCount() - 1);
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.fragmentTag = "TimelineDetailFragment";
		// activity, resources and displayMetrics are set on every create, including a restore.
		this.activity = (RootActivityImpl) getActivity();

		this.resources = getActivity().getResources();
		this.displayMetrics = this.resources.getDisplayMetrics();
		if (savedInstanceState == null) {
			// This state is cleared at the end of loadTimeline, or by the posted runnable when the
			// view has already been destroyed.
			activity.isDialogShown = true;
			activity.showProgress(true);

			//タイムラインID初期化
			AppPreferences.getInstance(getContext()).setTimelineId(activity.appId, null);

			if (RootActivityImpl.primaryTracker.getUnreadTimeline() != null) {
				// The inherited callback routes the request by this fragment's tag and the action
				// name; the last argument carries no data here.
				this.callback.navigate(this.fragmentTag, "update_unread_timeline", null);
			}
		}
	}

	@Override
	public View onCreateView(
			final LayoutInflater inflater,
			final ViewGroup container,
			final Bundle savedInstanceState) {

		// A retained view must be detached from its previous parent first, because a view that
		// still has a parent cannot be attached to a new container; this path does not start
		// another load.
		if (rootLayout != null) {
			ViewGroup viewGroup = (ViewGroup)rootLayout.getParent();

			if(viewGroup != null) {
				viewGroup.removeView(rootLayout);
			}
			return rootLayout;
		}

		// The layout is built whenever there is no cached view, including after a restore.
		if (rootLayout == null) {
			// Inflated with a null parent, so the XML root's layout params are not resolved
			// against the container; the framework attaches the returned view itself.
			rootLayout = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_timeline_detail, null);

			final BitmapFactory.Options opt = new BitmapFactory.Options();
			// A sample size of 4 decodes at a quarter of the width and height, a sixteenth of the
			// pixels, which keeps the background bitmap small.
			opt.inSampleSize = 4;
			// The file path is the common URL from the preferences used as a directory prefix plus
			// "history/timeline_bg.png", converted to an absolute path.
			final Bitmap bitmap = ResourceUtil.loadBitmapWithOptions(
					new File(AppPreferences.getInstance(activity.getApplicationContext())
							.getUrlCommonCommon() + "history/timeline_bg.png")
							.getAbsolutePath(), opt);
			final BitmapDrawable d = new BitmapDrawable(resources, bitmap);

			if(Integer.valueOf(android.os.Build.VERSION.SDK_INT) < android.os.Build.VERSION_CODES.JELLY_BEAN) {
				rootLayout.setBackgroundDrawable(d);
			} else {
				rootLayout.setBackground(d);
			}

			// Loading happens in run: a new thread waits and then posts the real work to the main
			// thread. It starts only when the layout is first built here or when onResume sees the
			// download flag.
			new Thread(this).start();
		}
		return rootLayout;
	}

	@Override
	public void onDestroy() {
		//解放済みの場合がある
		if (items != null) {
			items.clear();
			items = null;
		}
		if (rootLayout != null) {
			rootLayout.removeAllViews();
			rootLayout = null;
		}
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		if( activity.downloading ) {
			new Thread(this).start();
			activity.downloading = false;
		}
		if (activity != null) {
			activity.resetBusyFlag();

			activity.sendNoticeSetting("timeline");

			if(activity.mainFragment != null) {
				// Left button choice: when this is not a second launch, button 0 with listener 0;
				// otherwise button 1, with listener 2 when a fragment or launch is pending and
				// listener 9 when not. mainFragment interprets these codes.
				if( !RootActivityImpl.secondLaunchCache.isSecondLaunch() ) {
					activity.mainFragment.updateLeftButton(0);
					activity.mainFragment.setLeftClickListener(0);
				}else{
					activity.mainFragment.updateLeftButton(1);

					if( activity.isFragmentPending || activity.pendingLaunch ) {
						activity.mainFragment.setLeftClickListener(2);
					}else {
						activity.mainFragment.setLeftClickListener(9);
					}
				}
				// The right button is set to 2 in every case, independent of launch state.
				activity.mainFragment.updateRightButton(2);
				activity.mainFragment.setRightClickListener(2);
			}
			// When the secondary fragment exists, its view is reset and it is hidden.
			if (activity.mainFragment2 != null) {
				activity.mainFragment2.resetView();
				activity.setFragmentVisible( false );
			}
		}
	}

	@Override
	public void run() {
		try {
			Thread.sleep(400);
			// A handler on the main looper makes the posted block run on the UI thread, where
			// views may be touched.
			final Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable() {
				@Override
				public void run() {
					// A null root means onDestroy ran during the delay; the only work left is
					// hiding the progress indicator.
					if (rootLayout == null) {
						activity.showProgress(false);
						return;
					}
					loadTimeline();
					scrollToLatest();
					final ImageView characterImage = (ImageView)rootLayout.findViewById(R.id.imageView1);
					characterImage.setVisibility(View.VISIBLE);

					RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
					// Left margin in pixels is shake level × scale factor × 105, truncated: shake
					// level 1.0 and scale 1.5 give 157.5, so 157.
					float size = activity.getShakeLevel() * activity.getScaleFactor() * 105;
					layout.leftMargin = (int)(size);
					characterImage.setLayoutParams(layout);

					// Inside the anonymous Runnable, this.getClass().getName() yields that
					// anonymous class's name, the fragment's class name followed by $ and a
					// number.
					AnalyticsTracker.trackScreen(activity.getFirebaseAnalytics(), getString(R.string.ga_timeline), this.getClass().getName());
				}
			});
		}catch(Exception e) {
		}
	}

	/**
	 * Row count comes from the fragment's items list; each row is built fresh in getView from the
	 * shared preferences item at that position. getItem and getItemId return fixed values.
	 */
	class TimelineAdapter extends BaseAdapter {
		private LayoutInflater inflater_ = null;
		private int layout_ = 0;

		/**
		 * Only the inflater and the layout id are stored; the inflater comes from the context's
		 * layout inflater system service.
		 */
		public TimelineAdapter(final Context context, final int layout, final List<TimelineItemView> items) {
			this.inflater_ = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.layout_ = layout;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(final int position) {
			return null; // nothing to return
		}

		@Override
		public long getItemId(final int position) {
			return 0; // nothing to return
		}

		@Override
		public View getView(final int position, View convertView, final ViewGroup parent) {
			try {
				boolean hasEntry = false;
				boolean newDate;
				Date previousDate = null;
				// The count comes from items, which may differ in size from the stored list, so
				// positions past the stored list return convertView unchanged, which may be null.
				if( position >= RootActivityImpl.sharedPrefs.getTimelineItems().size() ) {
					return convertView;
				}
				final TimelineData.TimelineItem item1 = RootActivityImpl.sharedPrefs.getTimelineItems().get(position);

				convertView = this.inflater_.inflate(R.layout.timeline_layout, null);

				final ViewHolder holder = new ViewHolder();
				holder.frame = (FrameLayout) convertView.findViewById(R.id.timeline_frame);
				// bind builds the date column and content column in the first-entry layout; the
				// bindDate, bindComment or bindUserPost and bindPhotos calls below then restyle
				// those views for the actual case.
				holder.view = new TimelineItemView(getActivity());
				holder.view.bind(item1);

				// dateFrame is created in the constructor and contentLayout in bind, so bind must
				// have run before these two adds.
				holder.frame.addView(holder.view.dateFrame);
				holder.frame.addView(holder.view.contentLayout);

				// Position 0 has no predecessor: a new date with no previous entry. Every later
				// position compares with the item at position - 1 and counts as having a previous
				// entry.
				if (position == 0) {
					newDate = true;
				} else {
					previousDate = RootActivityImpl.sharedPrefs.getTimelineItems().get(position - 1).getDate();
					newDate = isDifferentDay(previousDate, item1.getDate());
					hasEntry = true;
				}

				holder.view.bindDate(item1, newDate, hasEntry);

				// Same branch rule as loadTimeline: a "user" item after the first gets the plain
				// user-post style, anything else the balloon comment style.
				if (hasEntry && item1.getType().equals("user")) {
					holder.view.bindUserPost(item1, newDate);
				} else {
					holder.view.bindComment(item1, hasEntry, newDate);
				}

				// Called last because it shows and hides the photo views and rows that addPhotoRow
				// created during bind.
				holder.view.bindPhotos(item1);

			} catch (Exception e) {
			}
			return convertView;
		}
	}

	/**
	 * Pairs the row's frame with the item view placed in it for one getView call.
	 */
	class ViewHolder {
		FrameLayout frame;
		TimelineItemView view;
	}

	/**
	 * Builds one timeline entry from code: the date column goes into dateFrame and the comment,
	 * buttons and photo rows into contentLayout, and callers add those two views to their own
	 * containers. It receives its own image loads, and the photoId fields map each loaded key back
	 * to a photo slot.
	 */
	private class TimelineItemView extends FrameLayout implements ImageAccessor.ImageCallback {

		private FrameLayout dateFrame = null;
		private LinearLayout contentLayout = null;
		private LinearLayout firstRow= null;
		private LinearLayout secondRow= null;

		private TextView dateLabel = null;
		private TextView dayLabel = null;
		private TextView commentText = null;

		private ImageView dateCircle = null;
		private ImageView timelinePoint = null;

		private ImageView pointBackground = null;
		private ImageView pointIcon = null;

		private ImageButton editButton = null;
		private ImageButton howtoButton = null;

		private ImageView photo1 = null;
		private ImageView photo2 = null;
		private ImageView photo3 = null;
		private ImageView photo4 = null;

		/**
		 * -1 means no image has been requested for that slot; bindPhotos assigns an id only when
		 * it is above 0, and onImageLoaded matches incoming keys against these fields.
		 */
		int photoId1 = -1;
		int photoId2 = -1;
		int photoId3 = -1;
		int photoId4 = -1;

		private TimelineData.TimelineItem item = null;

		/**
		 * Field initializers run before the constructor body, so the accessor already exists when
		 * the constructor registers this view as its callback.
		 */
		private ImageAccessor imageAccessor = new ImageAccessor(getActivity());

		public TimelineItemView(final Context context) {
			super(context);
			this.imageAccessor.setCallback(this);

			// Created here because bind, addEntry and addLastEntry all add views to it;
			// contentLayout is created separately by each of those paths.
			this.dateFrame = new FrameLayout(getActivity());
		}

		/**
		 * Adds the date circle, the date and year labels and the small timeline point to
		 * dateFrame. Every offset is a design pixel count multiplied by temp, shake level × scale
		 * factor.
		 */
		private void addDateViews(final TimelineData.TimelineItem item1, final boolean showDate) {

			final float temp = activity.getShakeLevel() * activity.getScaleFactor();

			BitmapDrawable d = null;
			Bitmap bitmap = null;
			FrameLayout.LayoutParams layout = null;

			final BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inSampleSize = 4;

			// The circle is scaled to a square 20% of activity.getTouchX() per side: a touch X of
			// 1080 gives 216 × 216.
			bitmap = BitmapScaler.scaleBitmap(ResourceUtil.loadBitmap(
					new File(AppPreferences.getInstance(activity.getApplicationContext())
							.getUrlCommonCommon() + "history/date_circle.png")
							.getAbsolutePath()), (int)(activity.getTouchX()*0.2),(int)(activity.getTouchX()*0.2));

			Bitmap bg = ResourceUtil.loadBitmapWithOptions(
					new File(AppPreferences.getInstance(activity.getApplicationContext())
							.getUrlCommonCommon() + "history/timeline_bg.png")
							.getAbsolutePath(), opt);

			if(activity.getScaleFactor() != 1.0f) {
				bg = BitmapScaler.scaleBitmap(bitmap,(int)(bitmap.getWidth()*activity.getScaleFactor()),(int)(bitmap.getHeight()*activity.getScaleFactor()));
			}

			d = new BitmapDrawable(getResources(), bg);

			this.dateCircle = new ImageView(getActivity());

			this.dateCircle.setAdjustViewBounds(false);
			// The bitmap is only shown if it has not been recycled; its size is still read below
			// either way.
			if(!bitmap.isRecycled()) {
				this.dateCircle.setImageBitmap(bitmap);
			}
			this.dateCircle.setBackground(d);

			// Each label below reuses the circle's width and height for its box, so only the
			// margins place them: temp 1.5 puts the circle at top 45, left 58.
			layout = new FrameLayout.LayoutParams((int)bitmap.getWidth(),(int)bitmap.getHeight());
			layout.gravity = Gravity.TOP;
			layout.topMargin = (int)(30*temp);
			layout.leftMargin = (int)(39*temp);
			this.dateCircle.setLayoutParams(layout);
			this.dateFrame.addView(this.dateCircle);

			SimpleDateFormat formatter = null;
			if(Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW") || Locale.getDefault().toString().equals("yo")) {
				formatter = new SimpleDateFormat("yyyy/MM/dd");
			}else if( Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi") ) {
				formatter = new SimpleDateFormat("dd/MM/yyyy");
			} else {
				formatter = new SimpleDateFormat("MM/dd/yyyy");
			}
			final String dateText = formatter.format(item1.getDate());

			// Splitting on "/" gives the three fields in pattern order. With "yyyy/MM/dd" the date
			// label shows month/day; with the other two patterns it shows the first two fields.
			// The year label below gets the year for all three patterns.
			final String[] strDates = dateText.split("/");

			this.dateLabel = new TextView(getActivity());
			// setTextSize without a unit is in scaled pixels (sp), so this is 14 sp times the
			// scale factor.
			this.dateLabel.setTextSize(activity.getScaleFactor()*14);
			this.dateLabel.setTextColor(Color.parseColor("#cf393a"));
			this.dateLabel.setTypeface(null,Typeface.BOLD);
			if(Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW") || Locale.getDefault().toString().equals("yo")) {
				this.dateLabel.setText(strDates[1] + "/" + strDates[2]);
			}else if( Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi") ) {
				this.dateLabel.setText(strDates[0] + "/" + strDates[1]);
			} else {
				this.dateLabel.setText(strDates[0] + "/" + strDates[1]);
			}

			layout = new FrameLayout.LayoutParams((int)bitmap.getWidth(),(int)bitmap.getHeight());
			layout.gravity = Gravity.TOP;
			layout.topMargin = (int)(70*temp);
			layout.leftMargin = (int)(75*temp);
			this.dateLabel.setLayoutParams(layout);
			this.dateFrame.addView(this.dateLabel);

			this.dayLabel = new TextView(getActivity());
			this.dayLabel.setGravity(Gravity.CENTER_HORIZONTAL);
			this.dayLabel.setTextSize(activity.getScaleFactor()*12);
			this.dayLabel.setTextColor(Color.parseColor("#cf393a"));
			this.dayLabel.setTypeface(null,Typeface.BOLD);
			if(Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW") || Locale.getDefault().toString().equals("yo")) {
				this.dayLabel.setText(strDates[0]);
			}else if( Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi") ) {
				this.dayLabel.setText(strDates[2]);
			} else {
				this.dayLabel.setText(strDates[2]);
			}

			layout = new FrameLayout.LayoutParams((int)bitmap.getWidth(),(int)bitmap.getHeight());
			layout.gravity = Gravity.TOP;
			layout.topMargin = (int)(102*temp);
			layout.leftMargin = (int)(38*temp);
			this.dayLabel.setLayoutParams(layout);
			this.dateFrame.addView(this.dayLabel);


			bitmap = ResourceUtil.loadBitmap(
					new File(AppPreferences.getInstance(activity.getApplicationContext())
							.getUrlCommonCommon() + "history/timeline_point.png")
							.getAbsolutePath());

			if(activity.getScaleFactor() != 1.0f) {
				bitmap = BitmapScaler.scaleBitmap(bitmap,(int)(bitmap.getWidth()*activity.getScaleFactor()),(int)(bitmap.getHeight()*activity.getScaleFactor()));
			}

			this.timelinePoint = new ImageView(getActivity());
			this.timelinePoint.setAdjustViewBounds(false);

			this.timelinePoint.setImageBitmap(bitmap);
			// 13 dp converted to pixels, divided by activity.density, then multiplied by the scale
			// factor; when activity.density equals the display density this is 13 × scale pixels,
			// about 19 at scale 1.5.
			int pointWidth = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 13, displayMetrics)/activity.density*activity.getScaleFactor());
			int pointHeight = pointWidth;
			layout = new FrameLayout.LayoutParams(pointWidth,pointHeight);
			layout.gravity = Gravity.TOP;
			layout.topMargin = (int)(35*temp);
			layout.leftMargin = (int)(98*temp);
			this.timelinePoint.setLayoutParams(layout);
			this.dateFrame.addView(this.timelinePoint);
		}

		@Override
		public void onImageLoaded(final Bitmap bitmap, final String key) {
			// UIスレッドで実行
			try {
				if(key.equals("maintenance")) {
					callback.navigate(fragmentTag, "maintenance", null);
					return;
				}
				final Handler handler = new Handler(Looper.getMainLooper());
				handler.post(new Runnable() {
					@Override
					public void run() {

						// ImageViewに設定
						final int photoId = Integer.valueOf(key);

						if (photoId1 == photoId) {
							if (photo1 != null) {
								photo1.setImageBitmap(bitmap);
								photo1.invalidate();
							}
						} else if (photoId2 == photoId) {
							if (photo2 != null) {
								photo2.setImageBitmap(bitmap);
								photo2.invalidate();
							}
						} else if (photoId3 == photoId) {
							if (photo3 != null) {
								photo3.setImageBitmap(bitmap);
								photo3.invalidate();
							}
						} else if (photoId4 == photoId) {
							if (photo4 != null) {
								photo4.setImageBitmap(bitmap);
								photo4.invalidate();
							}
						}
					}
				});
			}catch(Exception e) {
			}
		}

		/**
		 * Needs the four photo views created by addPhotoRow, so it can only run after bind,
		 * addEntry or addLastEntry.
		 */
		public void clearPhotos() {
			photo1.setImageBitmap((Bitmap) null);
			photo2.setImageBitmap((Bitmap) null);
			photo3.setImageBitmap((Bitmap) null);
			photo4.setImageBitmap((Bitmap) null);
		}

		/**
		 * Builds the first-entry layout: the point background and icon in the date column, the
		 * date views, a gray comment text, edit and howto buttons, and the photo rows. It keeps
		 * the item for later clicks.
		 */
		public void bind(final TimelineData.TimelineItem item1) {
			this.item = item1;

			final float temp = activity.getShakeLevel() * activity.getScaleFactor();

			FrameLayout.LayoutParams layout = null;

			Bitmap bitmap = null;
			Bitmap bg = null;

			bitmap = ResourceUtil.loadBitmap(
					new File(AppPreferences.getInstance(activity.getApplicationContext())
							.getUrlCommonCommon() + "history/timeline_bg.png")
							.getAbsolutePath());
			// With a scale factor of exactly 1 the decoded bitmap is used as is; any other factor
			// makes a scaled copy.
			if(activity.getScaleFactor() != 1.0f) {
				bg = BitmapScaler.scaleBitmap(bitmap,(int)(bitmap.getWidth()*activity.getScaleFactor()),(int)(bitmap.getHeight()*activity.getScaleFactor()));
			}else{
				bg = bitmap;
			}
			this.pointBackground = new ImageView(getActivity());
			this.pointBackground.setImageBitmap(bg);
			this.pointBackground.setScaleType(ImageView.ScaleType.CENTER);

			// 60 dp converted the same way as the other sizes gives a square box; the negative top
			// margin lifts it by 10 × temp pixels above the frame's top.
			float pixel = (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
					60, displayMetrics));
			int touchWidth = (int)(pixel/activity.density*activity.getScaleFactor());
			int touchHeight = touchWidth;
			layout = new FrameLayout.LayoutParams(touchWidth, touchHeight);
			layout.gravity = Gravity.TOP;
			layout.topMargin = -(int)(10*temp);
			this.pointBackground.setLayoutParams(layout);

			this.dateFrame.addView(this.pointBackground);

			// Both branches decode the same drawable; with a scale factor other than 1 only the
			// height is scaled and the width is kept.
			if (activity.getScaleFactor() == 1.0f) {
				bitmap = BitmapFactory.decodeResource(resources, R.drawable.timeline_point_01);
			} else {
				bitmap = BitmapFactory.decodeResource(resources, R.drawable.timeline_point_01);
				bitmap = BitmapScaler.scaleBitmap(bitmap, bitmap.getWidth(), (int) (bitmap.getHeight() * activity.getScaleFactor()));
			}
			this.pointIcon = new ImageView(getActivity());
			this.pointIcon.setAdjustViewBounds(false);
			this.pointIcon.setImageBitmap(bitmap);
			pixel = (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
					30, displayMetrics));
			touchHeight = (int)(pixel/activity.density*activity.getScaleFactor());

			layout = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,touchHeight);
			layout.gravity = Gravity.TOP;

			layout.topMargin = (int)(90*temp);
			layout.leftMargin = (int)(87*temp);
			this.pointIcon.setLayoutParams(layout);

			this.dateFrame.addView(this.pointIcon);


			addDateViews(item1, false);

			this.contentLayout = new LinearLayout(getActivity());
			// The "COMMENT_LAYOUT" tag is set here and in addLastEntry, but not by addEntry.
			this.contentLayout.setTag("COMMENT_LAYOUT");
			this.contentLayout.setOrientation(LinearLayout.VERTICAL);

			FrameLayout frame = new FrameLayout(getActivity());

			this.commentText = new TextView(getActivity());

			// The cast truncates before setting the size: scale 1.5 gives 18, scale 1.1 gives 13.
			this.commentText.setTextSize((int)(12*activity.getScaleFactor()));
			this.commentText.setLineSpacing(1.2f,1.2f);
			this.commentText.setTextColor(Color.parseColor("#58585a"));
			this.commentText.setPadding(0,0,(int)(temp*30),0);
			this.commentText.setText(item1.getComment());

			// 210 dp converted with the context's display metrics and not multiplied by the scale
			// factor, unlike the other widths here.
			pixel = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 210, getActivity().getResources().getDisplayMetrics());
			layout = new FrameLayout.LayoutParams((int)pixel, LinearLayout.LayoutParams.WRAP_CONTENT);
			layout.gravity = Gravity.TOP;
			layout.topMargin = (int)(20*temp);

			this.commentText.setLayoutParams(layout);

			frame.addView(this.commentText);

			layout = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
			layout.gravity = Gravity.TOP;
			layout.bottomMargin = (int)(temp*50);
			frame.setLayoutParams(layout);

			bitmap = ResourceUtil.loadBitmap(
					new File(AppPreferences.getInstance(activity.getApplicationContext())
							.getUrlCommonCommon() + "history/timeline_icon_write.png")
							.getAbsolutePath());
			if(activity.getScaleFactor() != 1.0f) {
				bitmap = BitmapScaler.scaleBitmap(bitmap,(int)(activity.getScaleFactor()*bitmap.getWidth()),(int)(activity.getScaleFactor()*bitmap.getHeight()));
			}

			this.editButton = new ImageButton(getActivity());
			if(Integer.valueOf(android.os.Build.VERSION.SDK_INT) < android.os.Build.VERSION_CODES.JELLY_BEAN) {
				//下位互換
				this.editButton.setBackgroundDrawable(null);
			}else {
				this.editButton.setBackground(null);
			}
			this.editButton.setAdjustViewBounds(false);
			this.editButton.setImageBitmap(bitmap);
			layout = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			layout.gravity = Gravity.TOP | Gravity.RIGHT;
			layout.topMargin = (int)(20*temp);
			layout.rightMargin = (int)(10*temp);

			this.editButton.setLayoutParams(layout);
			frame.addView(this.editButton);

			final int innerWidth = (int)(activity.getTouchX() * 0.69);
			final int paddingWidth = (int)(temp*40) + (int)(temp*15);
			int textSize = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getActivity().getResources().getDisplayMetrics());
			final String installText = resources.getString(R.string.timeline_install_txt);
			int lineCount = installText.length()/ ((innerWidth - paddingWidth) / textSize);
			int num = 0;
			//行末の句読点を数える
			for (int i=1, length=installText.length(); (i*((innerWidth - paddingWidth) / textSize) + num)<length; ++i) {
				String temp1 = installText.substring((i*((innerWidth - paddingWidth) / textSize) + num)-1 , (i*((innerWidth - paddingWidth) / textSize)) + num);
				if (temp1.equals("。") || temp1.equals("、")) {
					num = num + 2;
				}
			}

			bitmap = ResourceUtil.loadBitmap(
					new File(AppPreferences.getInstance(activity.getApplicationContext())
							.getUrlCommonCommon() + "history/timeline_icon_link.png")
							.getAbsolutePath());
			if(activity.getScaleFactor() != 1.0f) {
				BitmapScaler.scaleBitmap(bitmap,(int)(activity.getScaleFactor()*bitmap.getWidth()),(int)(activity.getScaleFactor()*bitmap.getHeight()));
			}

			// Square touch target of 50 × scale factor pixels: 75 at scale 1.5.
			int btnWidth = (int)(50*activity.getScaleFactor());

			this.howtoButton = new ImageButton(getActivity());
			if(Integer.valueOf(android.os.Build.VERSION.SDK_INT) < android.os.Build.VERSION_CODES.JELLY_BEAN) {
				//下位互換
				this.howtoButton.setBackgroundDrawable(null);
			}else {
				this.howtoButton.setBackground(null);
			}
			this.howtoButton.setAdjustViewBounds(false);

			// Tapping the howto button asks the host to open the timeline howto screen; no data is
			// passed.
			this.howtoButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View nextView) {
					callback.navigate(fragmentTag, "move_timeline_howto", null);
				}
			});

			layout = new FrameLayout.LayoutParams(btnWidth, btnWidth);
			layout.gravity = Gravity.TOP;
			layout.topMargin = (int)(130*temp);
			layout.leftMargin = (int)(610*temp);

			this.howtoButton.setLayoutParams(layout);
			frame.addView(this.howtoButton);

			this.contentLayout.addView(frame);
			addPhotoRow(item1, true);
		}

		/**
		 * Creates two horizontal rows of two photo views each and starts both rows as GONE;
		 * bindPhotos shows a row when either of its slots has a photo. A tap sends the slot's
		 * drawable to the magnify action, and a long press saves its bitmap through cacheManager2.
		 */
		public void addPhotoRow(final TimelineData.TimelineItem item1, final boolean showDate) {

			final float temp = activity.getShakeLevel() * activity.getScaleFactor();

			final LinearLayout currentLayout = new LinearLayout(getActivity());
			currentLayout.setOrientation(LinearLayout.VERTICAL);

			float pixel = (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, displayMetrics));
			// Photo side is 100 dp converted, divided by activity.density and multiplied by the
			// scale factor, so all four slots are the same square.
			int photoWidth = (int)(pixel/activity.density*activity.getScaleFactor());
			int photoHeight = photoWidth;

			this.firstRow = new LinearLayout(getActivity());
			this.firstRow.setOrientation(LinearLayout.HORIZONTAL);
			FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			this.firstRow.setLayoutParams(layout);

			this.secondRow = new LinearLayout(getActivity());
			this.secondRow.setOrientation(LinearLayout.HORIZONTAL);
			layout = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			this.secondRow.setLayoutParams(layout);

			this.photo1 = new ImageView(getActivity());
			this.photo1.setScaleType(ImageView.ScaleType.CENTER_CROP);
			this.photo1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View view) {
					final ImageView src = (ImageView) view;
					callback.navigate(fragmentTag, "timeline_detail_magnify", src.getDrawable());
				}
			});

			this.photo1.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(final View view) {
					if(photo1.getDrawable() != null) {
						// The cast relies on the drawable coming from setImageBitmap, which wraps
						// the bitmap in a BitmapDrawable.
						activity.cacheManager2.saveBitmap(((BitmapDrawable)photo1.getDrawable()).getBitmap());
					}
					// Returning true consumes the long press, so the tap listener does not also
					// fire.
					return true;
				}
			});

			LinearLayout.LayoutParams paramBmp = new LinearLayout.LayoutParams((int) photoWidth, (int) photoHeight);
			paramBmp.gravity = Gravity.TOP;
			paramBmp.topMargin = (int)(20*temp);
			// The first photo in each row is indented by 210 × temp and the second sits 20 × temp
			// after it, so the two rows line up in columns.
			paramBmp.leftMargin = (int)(210*temp);

			this.photo1.setLayoutParams(paramBmp);

			this.firstRow.addView(this.photo1);

			this.photo2 = new ImageView(getActivity());
			this.photo2.setScaleType(ImageView.ScaleType.CENTER_CROP);
			this.photo2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View view) {
					final ImageView src = (ImageView) view;
					callback.navigate(fragmentTag, "timeline_detail_magnify", src.getDrawable());
				}
			});

			this.photo2.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(final View view) {
					if(photo2.getDrawable() != null) {
						activity.cacheManager2.saveBitmap(((BitmapDrawable)photo2.getDrawable()).getBitmap());
					}
					return true;
				}
			});

			paramBmp = new LinearLayout.LayoutParams((int)photoWidth, (int)photoHeight);
			paramBmp.gravity = Gravity.TOP;
			paramBmp.topMargin = (int)(20*temp);
			paramBmp.leftMargin = (int)(20*temp);

			this.photo2.setLayoutParams(paramBmp);

			this.firstRow.addView(this.photo2);

			currentLayout.addView(this.firstRow);

			this.photo3 = new ImageView(getActivity());
			this.photo3.setScaleType(ImageView.ScaleType.CENTER_CROP);
			this.photo3.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View view) {
					final ImageView src = (ImageView) view;
					callback.navigate(fragmentTag, "timeline_detail_magnify", src.getDrawable());
				}
			});
			this.photo3.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(final View view) {
					if(photo3.getDrawable() != null) {
						activity.cacheManager2.saveBitmap(((BitmapDrawable)photo3.getDrawable()).getBitmap());
					}
					return true;
				}
			});

			paramBmp = new LinearLayout.LayoutParams((int)photoWidth, (int)photoHeight);
			paramBmp.gravity = Gravity.TOP;
			paramBmp.topMargin = (int)(20*temp);
			paramBmp.leftMargin = (int)(210*temp);
			// This bottom margin is a fixed 10 pixels and not multiplied by temp.
			paramBmp.bottomMargin = 10;
			this.photo3.setLayoutParams(paramBmp);

			this.secondRow.addView(this.photo3);


			this.photo4 = new ImageView(getActivity());
			this.photo4.setScaleType(ImageView.ScaleType.CENTER_CROP);
			this.photo4.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View view) {
					final ImageView src = (ImageView) view;
					callback.navigate(fragmentTag, "timeline_detail_magnify", src.getDrawable());
				}
			});
			this.photo4.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(final View view) {
					if(photo4.getDrawable() != null) {
						activity.cacheManager2.saveBitmap(((BitmapDrawable)photo4.getDrawable()).getBitmap());
					}
					return true;
				}
			});

			paramBmp = new LinearLayout.LayoutParams((int)photoWidth, (int)photoHeight);
			paramBmp.gravity = Gravity.TOP;
			paramBmp.topMargin = (int)(20*temp);
			paramBmp.leftMargin = (int)(20*temp);
			this.photo4.setLayoutParams(paramBmp);

			this.secondRow.addView(this.photo4);

			currentLayout.addView(this.secondRow);
			// Both rows start hidden, and bindPhotos decides which ones appear.
			this.secondRow.setVisibility(View.GONE);
			this.firstRow.setVisibility(View.GONE);

			this.contentLayout.addView(currentLayout);
		}


		/**
		 * Builds the balloon-style entry used for the first item and for later non-user items.
		 * With hasPrevious false it also adds the point background, the point icon and the howto
		 * button; in both cases the comment gets a white nine-patch balloon and the photo rows
		 * follow.
		 */
		public void addEntry(
				final TimelineData.TimelineItem item1,
				final boolean hasPrevious,
				final boolean newDate) {

			this.item = item1;
			final float temp = activity.getShakeLevel() * activity.getScaleFactor();

			FrameLayout.LayoutParams layout = null;


			Bitmap bitmap = null;
			NinePatchDrawable d = null;
			Bitmap bg = null;

			// Only the first entry in the list gets the large point marker at the top of the date
			// column.
			if (!hasPrevious) {
				bitmap = ResourceUtil.loadBitmap(
						new File(AppPreferences.getInstance(activity.getApplicationContext())
								.getUrlCommonCommon() + "history/timeline_bg.png")
								.getAbsolutePath());

				if(activity.getScaleFactor() != 1.0f) {
					bg = BitmapScaler.scaleBitmap(bitmap,(int)(bitmap.getWidth()*activity.getScaleFactor()),(int)(bitmap.getHeight()*activity.getScaleFactor()));
				}else{
					bg = bitmap;
				}

				this.pointBackground = new ImageView(getActivity());
				this.pointBackground.setImageBitmap(bg);
				this.pointBackground.setScaleType(ImageView.ScaleType.CENTER);

				float pixel = (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
						60, displayMetrics));
				int touchWidth = (int)(pixel/activity.density*activity.getScaleFactor());
				int touchHeight = touchWidth;
				layout = new FrameLayout.LayoutParams(touchWidth, touchHeight);
				layout.gravity = Gravity.TOP;
				layout.topMargin = -(int)(10*temp);
				this.pointBackground.setLayoutParams(layout);

				this.dateFrame.addView(this.pointBackground);

				if (activity.getScaleFactor() == 1.0f) {
					bitmap = BitmapFactory.decodeResource(resources, R.drawable.timeline_point_01);
				} else {
					bitmap = BitmapFactory.decodeResource(resources, R.drawable.timeline_point_01);
					bitmap = BitmapScaler.scaleBitmap(bitmap, (int) bitmap.getWidth(), (int) (bitmap.getHeight() * activity.getScaleFactor()));
				}
				this.pointIcon = new ImageView(getActivity());
				this.pointIcon.setImageBitmap(bitmap);
				// 30 dp converted, divided by activity.density and multiplied by the scale factor,
				// so the icon height follows the same rule as in bind, while its width wraps the
				// bitmap.
				float pointWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, displayMetrics);
				int pointHeight = (int)(pointWidth/activity.density*activity.getScaleFactor());

				layout = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,pointHeight);
				layout.gravity = Gravity.TOP;

				layout.topMargin = (int)(90*temp);
				layout.leftMargin = (int)(87*temp);
				this.pointIcon.setLayoutParams(layout);

				this.dateFrame.addView(this.pointIcon);
			}
			addDateViews(item1, newDate);

			this.contentLayout = new LinearLayout(getActivity());
			this.contentLayout.setOrientation(LinearLayout.VERTICAL);

			FrameLayout frame = new FrameLayout(getActivity());

			bitmap = ResourceUtil.loadBitmap(
					new File(AppPreferences.getInstance(activity.getApplicationContext())
							.getUrlCommonCommon() + "history/date_circle.png")
							.getAbsolutePath());

			if(activity.getScaleFactor() != 1.0f) {
				bg = BitmapScaler.scaleBitmap(bitmap,(int)(activity.getScaleFactor()*bitmap.getWidth()),(int)(activity.getScaleFactor()*bitmap.getHeight()));
			}

			// getNinePatchChunk returns the stretch data when the drawable was compiled as a
			// nine-patch; the empty Rect gives no built-in padding, because setPadding below sets
			// it explicitly.
			bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.timeline_page4_balloon_03);

			byte[] chunk = bitmap.getNinePatchChunk();
			d = new NinePatchDrawable(bitmap, chunk, new Rect(), null);

			this.commentText = new TextView(getActivity());

			this.commentText.setTextSize(activity.getScaleFactor()*12);
			this.commentText.setLineSpacing(1.2f,1.2f);
			this.commentText.setGravity(Gravity.CENTER_VERTICAL);
			this.commentText.setTextColor(Color.WHITE);

			this.commentText.setBackground(d);

			// Padding in pixels is 40 left, 25 top, 15 right, 25 bottom, each times temp: at temp
			// 1.5 that is 60, 37, 22, 37.
			this.commentText.setPadding((int)(temp*40),(int)(temp*25),(int)(temp*15),(int)(temp*25));

			this.commentText.setText(item1.getComment());

			final int innerWidth = (int)(activity.getTouchX() * 0.69);
			final int paddingWidth = (int)(temp*40) + (int)(temp*15);
			int textSize = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getActivity().getResources().getDisplayMetrics());
			int lineCount = item1.getComment().length()/ ((innerWidth - paddingWidth) / textSize);
			int num = 0;
			//行末の句読点を数える
			for (int i=1, length=item1.getComment().length(); (i*((innerWidth - paddingWidth) / textSize) + num)<length; ++i) {
				String temp1 = item1.getComment().substring((i*((innerWidth - paddingWidth) / textSize) + num)-1 , (i*((innerWidth - paddingWidth) / textSize)) + num);
				if (temp1.equals("。") || temp1.equals("、")) {
					num = num + 2;
				}
			}

			final int basePadd = (int) (40 * temp);
			// The balloon width is 69% of touch X, 745 pixels for a touch X of 1080, and it is
			// placed 175 × temp from the left.
			layout = new FrameLayout.LayoutParams((int) (activity.getTouchX() * 0.69), LinearLayout.LayoutParams.WRAP_CONTENT);
			layout.gravity = Gravity.TOP;
			layout.topMargin = basePadd;
			layout.leftMargin = (int) (175 * temp);
			this.commentText.setLayoutParams(layout);

			frame.addView(this.commentText);

			layout = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			layout.gravity = Gravity.TOP;
			layout.bottomMargin = basePadd;
			frame.setLayoutParams(layout);

			// Both branches add the frame and the photo rows; only the first entry also gets the
			// howto button in the frame.
			if(!hasPrevious) {
				int btnWidth = (int)(50*activity.getScaleFactor());

				this.howtoButton = new ImageButton(getActivity());
				this.howtoButton.setBackground(null);
				this.howtoButton.setAdjustViewBounds(false);

				this.howtoButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View nextView) {
						callback.navigate(fragmentTag, "move_timeline_howto", null);
					}
				});

				layout = new FrameLayout.LayoutParams(btnWidth, btnWidth);
				layout.gravity = Gravity.TOP;
				layout.topMargin = (int)(130*temp);
				layout.leftMargin = (int)(610*temp);

				this.howtoButton.setLayoutParams(layout);
				frame.addView(this.howtoButton);


				this.contentLayout.addView(frame);
				addPhotoRow(item1, true);
			} else {
				this.contentLayout.addView(frame);
				addPhotoRow(item1, true);
			}
		}

		/**
		 * Builds the plain style for a user entry after the first one: gray text without a
		 * balloon, an edit button that opens the editor for this entry, and photo rows. The whole
		 * content column is then placed by fixed margins.
		 */
		public void addLastEntry(final TimelineData.TimelineItem item1, final boolean newDate) {
			this.item = item1;
			final float temp = activity.getShakeLevel() * activity.getScaleFactor();

			int marginNum;
			// A new date pushes the comment and edit button lower, by 40 × temp instead of 20 ×
			// temp, leaving room beside the date circle.
			if (newDate) {
				marginNum = 40;
			} else {
				marginNum = 20;
			}

			FrameLayout.LayoutParams layout = null;
			Bitmap bitmap = null;

			addDateViews(item1, newDate);

			this.contentLayout = new LinearLayout(getActivity());
			this.contentLayout.setTag("COMMENT_LAYOUT");
			this.contentLayout.setOrientation(LinearLayout.VERTICAL);

			FrameLayout frame = new FrameLayout(getActivity());

			this.commentText = new TextView(getActivity());

			this.commentText.setTextSize((int)(12*activity.getScaleFactor()));
			this.commentText.setLineSpacing(1.2f,1.2f);

			this.commentText.setTextColor(Color.parseColor("#58585a"));
			this.commentText.setPadding(0,0,(int)(temp*30),0);

			this.commentText.setText(item1.getComment());

			float pixel = (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 210, displayMetrics));
			// 210 dp converted, divided by activity.density and multiplied by the scale factor, so
			// unlike bind this text width follows the scale factor.
			int pixelFor = (int)(pixel/activity.density*activity.getScaleFactor());
			layout = new FrameLayout.LayoutParams((int)pixelFor, LinearLayout.LayoutParams.WRAP_CONTENT);
			layout.gravity = Gravity.TOP;
			final int commentTop = (int)(marginNum*temp);
			layout.topMargin = commentTop;

			this.commentText.setLayoutParams(layout);

			frame.addView(this.commentText);

			layout = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			layout.gravity = Gravity.TOP;
			layout.bottomMargin = (int)(temp*50);
			frame.setLayoutParams(layout);

			bitmap = ResourceUtil.loadBitmap(
					new File(AppPreferences.getInstance(activity.getApplicationContext())
							.getUrlCommonCommon() + "history/timeline_icon_write.png")
							.getAbsolutePath());
			if(activity.getScaleFactor() != 1.0f) {
				bitmap = BitmapScaler.scaleBitmap(bitmap,(int)(activity.getScaleFactor()*bitmap.getWidth()),(int)(activity.getScaleFactor()*bitmap.getHeight()));
			}
			pixel = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, displayMetrics);
			int darkPixel = (int)(pixel/activity.density*activity.getScaleFactor());

			this.editButton = new ImageButton(getActivity());
			if(Integer.valueOf(android.os.Build.VERSION.SDK_INT) < android.os.Build.VERSION_CODES.JELLY_BEAN) {
				//下位互換
				this.editButton.setBackgroundDrawable(null);
			}else {
				this.editButton.setBackground(null);
			}
			this.editButton.setAdjustViewBounds(false);
			this.editButton.setImageBitmap(bitmap);
			this.editButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View nextView) {
					// The date is formatted at click time with the same locale rule used for
					// display, so the editor receives the string the user sees for this entry.
					SimpleDateFormat formatter = null;
					if( Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW") || Locale.getDefault().toString().equals("yo") ) {
						formatter = new SimpleDateFormat("yyyy/MM/dd");
					} else if (Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi")) {
						formatter = new SimpleDateFormat("dd/MM/yyyy");
					} else {
						formatter = new SimpleDateFormat("MM/dd/yyyy");
					}
					final String dateText = formatter.format(item.getDate());

					final Bundle arg = new Bundle();
					// The editor receives the entry id, the formatted date and a fixed detail flag
					// of 1, all through the host's navigation callback.
					arg.putInt("TIMELINE_ID", item.getTimelineId());
					arg.putString("TIMELINE_DATE", dateText);
					arg.putInt("TIMELINE_DATE_DETAIL", 1);
					callback.navigate(fragmentTag, "move_timeline_editor", arg);
				}
			});
			layout = new FrameLayout.LayoutParams(darkPixel, darkPixel);
			layout.gravity = Gravity.TOP | Gravity.RIGHT;
			layout.topMargin = commentTop;
			layout.rightMargin = (int)(10*temp);
			this.editButton.setLayoutParams(layout);
			frame.addView(this.editButton);

			this.contentLayout.addView(frame);
			addPhotoRow(item1, false);

			// The content column is 65.9% of touch X wide, and its top and left margins are both
			// 215 × temp, 322 each at temp 1.5.
			layout = new FrameLayout.LayoutParams((int)(activity.getTouchX()*0.659), LinearLayout.LayoutParams.WRAP_CONTENT);
			layout.gravity = Gravity.TOP;
			layout.topMargin = layout.leftMargin = (int)(215*temp);
			this.contentLayout.setLayoutParams(layout);
		}

		/**
		 * Clears every slot, then asks the accessor to load each photo id above 0, using the id's
		 * string as both the request and result key. An empty slot becomes INVISIBLE rather than
		 * GONE, so it keeps its space and the other photo stays in its column; a row is GONE only
		 * when both of its slots are empty.
		 */
		public void bindPhotos(final TimelineData.TimelineItem item1) {

			clearPhotos();

			if (item1.getPhotoId1() > 0) {
				photoId1 = item1.getPhotoId1();
				final String photoKey1 = String.valueOf(photoId1);
				imageAccessor.requestImage(getActivity(), photoKey1, photoKey1);
				photo1.setVisibility(View.VISIBLE);
			} else {
				photo1.setVisibility(View.INVISIBLE);
			}

			if (item1.getPhotoId2() > 0) {
				photoId2 = item1.getPhotoId2();
				final String photoKey2 = String.valueOf(photoId2);
				imageAccessor.requestImage(getActivity(), photoKey2, photoKey2);
				photo2.setVisibility(View.VISIBLE);
			} else {
				photo2.setVisibility(View.INVISIBLE);
			}

			// The first row shows when slot 1 or slot 2 has a photo; an item with only slot 2 set
			// still shows slot 2 in the right-hand column.
			if ((item1.getPhotoId1() > 0) || (item1.getPhotoId2() > 0)) {
				this.firstRow.setVisibility(View.VISIBLE);
			} else {
				this.firstRow.setVisibility(View.GONE);
			}

			if (item1.getPhotoId3() > 0) {
				photoId3 = item1.getPhotoId3();
				final String photoKey3 = String.valueOf(photoId3);
				imageAccessor.requestImage(getActivity(), photoKey3, photoKey3);
				photo3.setVisibility(View.VISIBLE);
			} else {
				photo3.setVisibility(View.INVISIBLE);
			}

			if (item1.getPhotoId4() > 0) {
				photoId4 = item1.getPhotoId4();
				final String photoKey4 = String.valueOf(photoId4);
				imageAccessor.requestImage(getActivity(), photoKey4, photoKey4);
				photo4.setVisibility(View.VISIBLE);
			} else {
				photo4.setVisibility(View.INVISIBLE);
			}

			if ((item1.getPhotoId3() > 0) || (item1.getPhotoId4() > 0)) {
				this.secondRow.setVisibility(View.VISIBLE);
			} else {
				this.secondRow.setVisibility(View.GONE);
			}

		}

		/**
		 * With no previous entry the point background and icon are shown, otherwise hidden. A new
		 * date shows the circle with relabelled date and year text and hides the small point; any
		 * other entry hides the circle and both labels and shows the small point instead.
		 */
		public void bindDate(final TimelineData.TimelineItem item1, final boolean newDate, final boolean hasPrevious) {

			if (!hasPrevious) {
				this.pointBackground.setVisibility(View.VISIBLE);
				this.pointIcon.setVisibility(View.VISIBLE);
			} else {
				this.pointBackground.setVisibility(View.GONE);
				this.pointIcon.setVisibility(View.GONE);
			}
			if (newDate) {
				this.dateCircle.setVisibility(View.VISIBLE);
				this.timelinePoint.setVisibility(View.GONE);

				SimpleDateFormat formatter = null;
				if(Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW") || Locale.getDefault().toString().equals("yo")) {
					formatter = new SimpleDateFormat("yyyy/MM/dd");
				}else if( Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi") ) {
					formatter = new SimpleDateFormat("dd/MM/yyyy");
				} else {
					formatter = new SimpleDateFormat("MM/dd/yyyy");
				}
				final String dateText = formatter.format(item1.getDate());
				// The same split as in addDateViews: the date label gets two fields in locale
				// order and the year label always gets the year.
				final String[] strDates = dateText.split("/");

				if(Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW") || Locale.getDefault().toString().equals("yo")) {
					this.dateLabel.setText(strDates[1] + "/" + strDates[2]);
				}else if( Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi") ) {
					this.dateLabel.setText(strDates[0] + "/" + strDates[1]);
				} else {
					this.dateLabel.setText(strDates[0] + "/" + strDates[1]);
				}

				if( Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW") || Locale.getDefault().toString().equals("yo") ) {
					this.dayLabel.setText(strDates[0]);
				} else if (Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi")) {
					this.dayLabel.setText(strDates[2]);
				} else {
					this.dayLabel.setText(strDates[2]);
				}


			} else {
				this.dateCircle.setVisibility(View.GONE);
				this.timelinePoint.setVisibility(View.VISIBLE);
				this.dateLabel.setVisibility(View.GONE);
				this.dayLabel.setVisibility(View.GONE);
			}
		}

		/**
		 * Restyles the comment text built by bind as a white balloon with scaled padding and a 69%
		 * touch X width. The howto button shows only for the first entry, and the edit button
		 * becomes INVISIBLE, so it keeps its space.
		 */
		public void bindComment(final TimelineData.TimelineItem item1, final boolean hasPrevious, final boolean newDate) {
			Bitmap bitmap = null;
			if (!hasPrevious) {
				this.howtoButton.setVisibility(View.VISIBLE);
			}else{
				this.howtoButton.setVisibility(View.GONE);
			}
			this.editButton.setVisibility(View.INVISIBLE);

			final float currentScale = activity.getShakeLevel() * activity.getScaleFactor();

			bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.timeline_page4_balloon_03);
			final byte[] chunk = bitmap.getNinePatchChunk();
			NinePatch.isNinePatchChunk(chunk);

			final NinePatchDrawable d = new NinePatchDrawable(bitmap, chunk, new Rect(), null);
			this.commentText.setTextSize(activity.getScaleFactor() * 12);
			this.commentText.setTextColor(Color.WHITE);
			this.commentText.setBackground(d);

			this.commentText.setPadding((int)(currentScale*40),(int)(currentScale*25),(int)(currentScale*15),(int)(currentScale*25));

			this.commentText.setText(item1.getComment());

			FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams((int)(activity.getTouchX()*0.69), LinearLayout.LayoutParams.WRAP_CONTENT);
			layout.gravity = Gravity.TOP;
			// Top 33 × temp and left 210 × temp: 49 and 315 at temp 1.5.
			layout.topMargin = (int)(33*currentScale);
			layout.leftMargin = (int)(210*currentScale);
			this.commentText.setLayoutParams(layout);

			// A tap on the text opens the howto screen only when the comment equals the
			// timeline_install_txt resource string; any other comment ignores the tap.
			this.commentText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View nextView) {
					String defaultText = getResources().getString( R.string.timeline_install_txt);
					if (item1.getComment().equals(defaultText)) {
						callback.navigate(fragmentTag, "move_timeline_howto", null);
					}
				}
			});
		}

		/**
		 * Restyles bind's views for a user post: gray text without a background, an edit button
		 * placed level with the text, and no howto button. A new date moves both lower, 36 × temp
		 * instead of 30 × temp.
		 */
		public void bindUserPost(final TimelineData.TimelineItem item1, final boolean newDate) {
			this.item = item1;
			final float temp = activity.getShakeLevel() * activity.getScaleFactor();

			int marginNum;
			if (newDate) {
				marginNum = 36;
			} else {
				marginNum = 30;
			}

			float pixelFor = 0;
			FrameLayout.LayoutParams layout = null;

			pixelFor = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 210, displayMetrics);
			// 210 dp converted, divided by activity.density and multiplied by the scale factor,
			// the same width rule as addLastEntry.
			int pixelCurrent = (int)(pixelFor/activity.density*activity.getScaleFactor());
			this.commentText.setTextSize((int)(12*activity.getScaleFactor()));
			this.commentText.setTextColor(Color.parseColor("#58585a"));
			this.commentText.setPadding(0,0,(int)(temp*30),0);

			this.commentText.setText(item1.getComment());

			layout = new FrameLayout.LayoutParams((int)pixelCurrent, LinearLayout.LayoutParams.WRAP_CONTENT);
			layout.gravity = Gravity.TOP;
			layout.topMargin = (int)(marginNum*temp);
			layout.leftMargin = (int)(220*temp);

			this.commentText.setLayoutParams(layout);

			pixelFor = (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, displayMetrics));
			// The edit button box is 30 dp converted the same way, square, and pinned to the top
			// right of the frame.
			int pixelCurrentSize = (int)(pixelFor/activity.density*activity.getScaleFactor());

			FrameLayout.LayoutParams layoutWrite = new FrameLayout.LayoutParams(pixelCurrentSize, pixelCurrentSize);
			layoutWrite.gravity = Gravity.TOP|Gravity.RIGHT;
			layoutWrite.topMargin = (int)(marginNum * temp);
			layoutWrite.rightMargin = (int)(10 * temp);

			this.editButton.setLayoutParams(layoutWrite);
			this.editButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View nextView) {
					SimpleDateFormat formatter = null;
					if( Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW") || Locale.getDefault().toString().equals("yo") ) {
						formatter = new SimpleDateFormat("yyyy/MM/dd");
					}else if( Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi") ) {
						formatter = new SimpleDateFormat("dd/MM/yyyy");
					} else {
						formatter = new SimpleDateFormat("MM/dd/yyyy");
					}
					final String dateText = formatter.format(item1.getDate());

					final Bundle arg = new Bundle();
					// The id comes from the item field, which was set to item1 at the top of this
					// method, so the editor opens the entry shown in this row.
					arg.putInt("TIMELINE_ID", item.getTimelineId());
					arg.putString("TIMELINE_DATE", dateText);
					arg.putInt("TIMELINE_DATE_DETAIL", 1);
					callback.navigate(fragmentTag, "move_timeline_editor", arg);
				}
			});
			// The balloon background that bind gives the text is removed here, with the pre-Jelly
			// Bean method on older versions.
			if(Integer.valueOf(android.os.Build.VERSION.SDK_INT) < android.os.Build.VERSION_CODES.JELLY_BEAN) {
				this.commentText.setBackgroundDrawable(null);
			}else {
				this.commentText.setBackground(null);
			}

			// Made visible again because bind leaves it in place but bindComment would hide it on
			// balloon rows.
			editButton.setVisibility(View.VISIBLE);

			this.howtoButton.setVisibility(View.GONE);
		}
	}
}
