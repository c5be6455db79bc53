/*
 * Builds a screen for adding or editing one reservation on a given day: a title field, start and
 * end time rows that open time pickers, a save button and, for existing entries, a remove button.
 * onCreate reads RESERVE_DATE and RESERVE_ID from the arguments and, for an id other than -1,
 * finds the matching item in RootActivityImpl.historyStore. onCreateView loads the background and
 * calls buildViews, which places each widget at a fixed offset scaled by the activity's scale
 * factor and shake level. The pickers fill startDate/startMillis and endDate/endMillis, and the
 * save handler checks these before passing a Bundle to callback.navigate with the "reserve_add"
 * target. Dates are shown in one of three patterns chosen from the default locale string.
 */
package jp.gartador.kobeshoes.fragment;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;

import io.sentry.android.core.SentryLogcatAdapter;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import jp.gartador.kobeshoes.R;
import jp.gartador.kobeshoes.RootActivityImpl;
import jp.gartador.kobeshoes.common.fragment.AbstractCommonFragment;
import jp.gartador.kobeshoes.common.method.BitmapScaler;
import jp.gartador.kobeshoes.common.method.AnalyticsTracker;

import app.model.ReserveData;
import app.storage.AppPreferences;
import app.storage.ResourceUtil;

/**
 * Depends on the fields being filled in order: onCreate sets reserveDate, reserveId and
 * reserveItem, then onCreateView sets activity and resources before buildViews reads them.
 */
public class ReserveFragment extends AbstractCommonFragment {

    RootActivityImpl		activity;
    /**
     * -1 marks a new entry. Any other value is looked up in the history store and also enables the
     * remove button.
     */
    int reserveId;
    RelativeLayout rootView;
    Resources	resources;
    String reserveDate;
    EditText contentInput;
    TextView startTimeView;
    TextView endTimeView;
    /**
     * Millisecond copies of startDate and endDate. endMillis stays 0 until an end time is loaded
     * or picked, and the save handler reads 0 as "no end time".
     */
    long startMillis;
    long endMillis;
    /**
     * Guards the save handler against repeated taps. It is reset on validation failure and when
     * the error dialog is closed.
     */
    boolean saving = false;
    ReserveData.ReserveItem reserveItem = null;
    Date startDate = null;
    Date endDate = null;
    /**
     * Holds the "HH:mm:ss" string the end picker uses as its default time when no end time exists
     * yet.
     */
    String savedTime = "";

    /**
     * Builds every child of the scroll view's frame in top-to-bottom order. Each vertical offset
     * is a base value multiplied by baseFactor*tateShink; for example, with a scale factor of 1.5
     * and a shake level of 1.0, the 455 offset becomes 682. The widgets it creates (contentInput,
     * startTimeView, endTimeView) are kept in fields so the listeners and update methods can reach
     * them.
     */
    private void buildViews() {

        ScrollView scrollView = (ScrollView)rootView.findViewById(R.id.scrollView1);
        FrameLayout frame = (FrameLayout)scrollView.findViewById(R.id.reserve_frame);

        // event picture
        {
            // load item bmp
            String path = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon()+"history/add_event_pic.png";
            File file = new File(path);
            Bitmap itemBmp = ResourceUtil.loadBitmap(file.getAbsolutePath());
            // The bitmap is resized only when the scale factor differs from 1, so its pixel size
            // already matches the scaled offsets used for placement.
            if( activity.getScaleFactor() != 1.0f ){
                itemBmp = BitmapScaler.scaleBitmap(itemBmp,
                        itemBmp.getWidth()*activity.getScaleFactor(),
                        itemBmp.getHeight()*activity.getScaleFactor() );
            }

            //make imageview
            ImageView itemIV= new ImageView(getActivity());
            itemIV.setImageBitmap(itemBmp);

            // The net value is always getShakeLevel() and baseFactor is always getScaleFactor();
            // the branches produce the same result as reading them directly.
            float tateShink = 1.0f;
            if( activity.getShakeLevel() != 1.0f ){
                tateShink = activity.getShakeLevel();
            }
            float baseFactor = 1.0f;
            if( activity.getScaleFactor() != 1.0f ){
                baseFactor = activity.getScaleFactor();
            }

            int top  = 0;
            int left = 0;

            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    itemBmp.getWidth(),
                    itemBmp.getHeight());

            layoutParams.gravity = Gravity.TOP;

            layoutParams.leftMargin = left;

            top = (int)(0.0f*(baseFactor*tateShink));
            layoutParams.topMargin  = top;

            itemIV.setLayoutParams(layoutParams);
            frame.addView(itemIV);
        }

        // add event image
        {
            // load item bmp
            String path = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon()+"history/reserve_event_add.png";
            File file = new File(path);
            Bitmap itemBmp = ResourceUtil.loadBitmap(file.getAbsolutePath());
            if( activity.getScaleFactor() != 1.0f ){
                itemBmp = BitmapScaler.scaleBitmap(itemBmp,
                        itemBmp.getWidth()*activity.getScaleFactor(),
                        itemBmp.getHeight()*activity.getScaleFactor() );
            }

            float tateShink = 1.0f;
            if( activity.getShakeLevel() != 1.0f ){
                tateShink = activity.getShakeLevel();
            }
            float baseFactor = 1.0f;
            if( activity.getScaleFactor() != 1.0f ){
                baseFactor = activity.getScaleFactor();
            }

            //make imageview
            ImageView itemIV= new ImageView(getActivity());
            itemIV.setImageBitmap(itemBmp);

            int top  = 0;
            int left = 0;

            // Width wraps the image while the height is fixed to the scaled bitmap height.
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    (int)(itemBmp.getHeight()));

            layoutParams.gravity = Gravity.TOP;

            layoutParams.leftMargin = left;

            // Placed 455 base units down, below the first picture.
            top = (int)(455.0f*(baseFactor*tateShink));
            layoutParams.topMargin  = top;

            itemIV.setLayoutParams(layoutParams);
            frame.addView(itemIV);
        }

        // These shared factors serve every remaining widget in this method, so they are computed
        // once here rather than per block.
        float tateShink = 1.0f;
        if( activity.getShakeLevel() != 1.0f ){
            tateShink = activity.getShakeLevel();
        }
        float baseFactor = 1.0f;
        if( activity.getScaleFactor() != 1.0f ){
            baseFactor = activity.getScaleFactor();
        }

        // title
        {
            // The title field has no background and a single text line. Its text is read back by
            // the save handler.
            contentInput = new EditText(getActivity());
            contentInput.setBackground(null);
            contentInput.setInputType(InputType.TYPE_CLASS_TEXT);
            contentInput.setTextColor(Color.BLACK);
            contentInput.setGravity(Gravity.LEFT|Gravity.CENTER);

            String title = resources.getString(R.string.reserve_edit_title);
            contentInput.setHint(title);

            // Existing content is shown only when it is neither empty nor a single space. A single
            // space is also the value that hides the remove button further down.
            if( reserveItem != null && !reserveItem.getContent().equals("") && !reserveItem.getContent().equals(" ") ){
                contentInput.setText(reserveItem.getContent());
            }

            // Every row uses the same scaled height of 86 base units; at a scale of 2.0 that gives
            // 172 px.
            int height= (int)(86.0f*(baseFactor*tateShink));

            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    (int)(height));

            layoutParams.gravity = Gravity.TOP;

            // Offsets 530, 723, 750, 808, 830 and 952 stack the title, start row, start button,
            // end row, end button and save button in that order.
            int top = (int)(530.0*(baseFactor*tateShink));
            layoutParams.topMargin  = top;
            int left = (int)(0.0*(baseFactor*tateShink));
            layoutParams.leftMargin  = left;

            contentInput.setLayoutParams(layoutParams);
            frame.addView(contentInput);
        }

        // start time
        {
            // Text size is multiplied by the scale factor, so 16 becomes 24 at a scale of 1.5.
            startTimeView = new TextView(getActivity());
            startTimeView.setTextSize(16*activity.getScaleFactor());
            startTimeView.setTextColor(Color.BLACK);
            startTimeView.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL);

            int height= (int)(86.0f*(baseFactor*tateShink));

            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    (int)(height));

            layoutParams.gravity = Gravity.TOP;

            int top = (int)(723.0*(baseFactor*tateShink));
            layoutParams.topMargin  = top;
            int right = (int)(20.0*(baseFactor*tateShink));
            layoutParams.rightMargin  = right;

            startTimeView.setLayoutParams(layoutParams);
            frame.addView(startTimeView);

            // Must run after startTimeView is attached, since it writes the initial text and
            // startDate.
            updateStartTime();
        }

        // start time picker button
        {
            // A transparent full-width button overlaid near the start row, so tapping the row area
            // opens the picker.
            Button button = new Button(getActivity());
            button.setBackground(null);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The current clock time is split into hour and minute to serve as the
                    // dialog's default, for example "14:07:33" gives 14 and 7.
                    DateFormat df = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
                    String date = df.format(new Date());
                    String[] time = date.split(":");
                    int hour = Integer.valueOf(time[0]);
                    int minutes = Integer.valueOf(time[1]);
                    // Once an end time exists, the dialog opens on startDate's hour and minute
                    // instead of the current time.
                    if(endDate != null){
                        hour = startDate.getHours();
                        minutes = startDate.getMinutes();
                    }
                    // Stores this "HH:mm:ss" string through AppPreferences.setTimeZone. The end
                    // picker reads it back with getTimeZone as its default, so the end dialog
                    // starts at the time the start dialog was last opened.
                    AppPreferences.getInstance(getContext()).setTimeZone(date);
                    // The picker is built in 24-hour mode (last argument true) and handed to
                    // BitmapScaler.showDialog.
                    BitmapScaler.showDialog(new TimePickerDialog(getActivity(), AlertDialog.THEME_TRADITIONAL, new TimePickerDialog.OnTimeSetListener(){
                        @Override
                        public void onTimeSet(TimePicker timePicker, int i, int i2) {
                            // Text typed into the picker's hour or minute field takes precedence
                            // over the listener's i and i2 values. When the field can't be read,
                            // the empty string leaves i and i2 as they are.
                            String hourText = getHourText(timePicker);
                            if(!TextUtils.isEmpty(hourText)){
                                i = Integer.parseInt(hourText);
                            }
                            String newMinutes = getMinuteText(timePicker);
                            if(!TextUtils.isEmpty(newMinutes)){
                                i2 = Integer.parseInt(newMinutes);
                            }
                            // Zero-pads to two digits, so 9 becomes "09".
                            String hour   = String.format("%1$02d", i);
                            String min   = String.format("%1$02d", i2);

                            // reserveDate is expected in yyyy/MM/dd form, since it is parsed with
                            // that pattern. Hour 9 and minute 5 give "<reserveDate> 09:05:00".
                            String strTimeStamp = reserveDate+" "+hour+":"+min+":00";
                            DateFormat dfStart = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                            Date date = null;
                            try {
                                date = dfStart.parse(strTimeStamp);
                            }catch (ParseException e){
                            }
                            SimpleDateFormat sdf ;
                            // Uses the locale's string form: any string containing "ja", or
                            // exactly "zh_TW" or "yo", gives year-first; any containing "th" or
                            // "vi" gives day-first; everything else, for example "en_US", gives
                            // month-first.
                            if(Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW") || Locale.getDefault().toString().equals("yo")) {
                                sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                            }else if(Locale.getDefault().toString().contains("th")|| Locale.getDefault().toString().contains("vi")){
                                sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                            }else {
                                sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
                            }
                            // The parsed time is formatted in the locale pattern and then passed
                            // back to BitmapScaler.parseDate with that same pattern, and the
                            // result becomes startDate.
                            String strDate = sdf.format(date);
                            DateFormat df;
                            if(Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW") || Locale.getDefault().toString().equals("yo")) {
                                startDate = BitmapScaler.parseDate(strDate,"yyyy/MM/dd HH:mm:ss");
                                df = new SimpleDateFormat("yyyy/MM/dd HH:mm");

                            }else if(Locale.getDefault().toString().contains("th")|| Locale.getDefault().toString().contains("vi")){
                                startDate = BitmapScaler.parseDate(strDate,"dd/MM/yyyy HH:mm:ss");
                                df = new SimpleDateFormat("dd/MM/yyyy HH:mm");
                            }else {
                                startDate = BitmapScaler.parseDate(strDate,"MM/dd/yyyy HH:mm:ss");
                                df = new SimpleDateFormat("MM/dd/yyyy HH:mm");
                            }
                            // The label drops the seconds, for example "05/10/yyyy 09:05" style
                            // for month-first locales.
                            String strt_date = df.format(startDate);
                            startTimeView.setText(strt_date);
                            // Kept in step with startDate for the second check in the save
                            // handler.
                            startMillis = startDate.getTime();

                        }
                    }, hour, minutes, true));
                }
            });

            int height= (int)(86.0f*(baseFactor*tateShink));

            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    (int)(height));

            layoutParams.gravity = Gravity.TOP;

            // The button sits 750 units down, overlapping the start row so the row area responds
            // to taps.
            int top = (int)(750.0*(baseFactor*tateShink));
            layoutParams.topMargin  = top;

            button.setLayoutParams(layoutParams);
            frame.addView(button);
        }

        // end time
        {
            endTimeView = new TextView(getActivity());
            endTimeView.setTextSize(16*activity.getScaleFactor());
            endTimeView.setTextColor(Color.BLACK);
            endTimeView.setGravity(Gravity.END|Gravity.CENTER_VERTICAL);

            int height= (int)(86.0f*(baseFactor*tateShink));

            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    (int)(height));

            layoutParams.gravity = Gravity.TOP;

            int top = (int)(808.0*(baseFactor*tateShink));
            layoutParams.topMargin  = top;
            int right = (int)(20.0*(baseFactor*tateShink));
            layoutParams.rightMargin  = right;

            endTimeView.setLayoutParams(layoutParams);
            frame.addView(endTimeView);

            // Must run after endTimeView is attached; it sets endDate and endMillis only for an
            // existing entry with an end date.
            updateEndTime();
        }

        // end time picker button
        {
            Button button = new Button(getActivity());
            button.setBackground(null);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int hour = 0;
                    int minutes = 0;
                    // Default time source: the string stored by the start picker, or the current
                    // clock time when nothing was stored. "HH:mm:ss" splits into hour and minute.
                    savedTime = AppPreferences.getInstance(getContext()).getTimeZone();
                    if(savedTime == null || savedTime.equals("")){
                        DateFormat df = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
                        savedTime = df.format(new Date());
                    }
                    String[] time = savedTime.split(":");
                    hour = Integer.valueOf(time[0]);
                    minutes = Integer.valueOf(time[1]);
                    // An existing end time overrides that default, so reopening the dialog shows
                    // the last picked end.
                    if(endDate != null){
                        hour = endDate.getHours();
                        minutes = endDate.getMinutes();
                    }
                    // Same flow as the start picker, except that the result fills endDate,
                    // endMillis and endTimeView.
                    BitmapScaler.showDialog(new TimePickerDialog(getActivity(), AlertDialog.THEME_TRADITIONAL, new TimePickerDialog.OnTimeSetListener(){
                        @Override
                        public void onTimeSet(TimePicker timePicker, int i, int i2) {
                            String newHour = getHourText(timePicker);
                            if(!TextUtils.isEmpty(newHour)){
                                i = Integer.parseInt(newHour);
                            }
                            String newMinutes = getMinuteText(timePicker);
                            if(!TextUtils.isEmpty(newMinutes)){
                                i2 = Integer.parseInt(newMinutes);
                            }
                            SimpleDateFormat sdf ;
                            String newHourTely   = String.format("%1$02d", i);
                            String minuteText   = String.format("%1$02d", i2);
                            // Built from the same reserveDate, so the end time always falls on the
                            // same day as the start time.
                            String strTimeStamp = reserveDate+" "+newHourTely+":"+minuteText+":00";
                            DateFormat dfSt = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                            Date date = null;
                            try {
                                date = dfSt.parse(strTimeStamp);
                            }catch (ParseException e){
                            }
                            if(Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW") || Locale.getDefault().toString().equals("yo")) {
                                sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                            }else if(Locale.getDefault().toString().contains("th")|| Locale.getDefault().toString().contains("vi")){
                                sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                            }else{
                                sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
                            }
                            String strDate = sdf.format(date);
                            DateFormat df;
                            if(Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW") || Locale.getDefault().toString().equals("yo")) {
                                df = new SimpleDateFormat("yyyy/MM/dd HH:mm");
                                endDate = BitmapScaler.parseDate(strDate,"yyyy/MM/dd HH:mm:ss");
                            }else if(Locale.getDefault().toString().contains("th")|| Locale.getDefault().toString().contains("vi")){
                                df = new SimpleDateFormat("dd/MM/yyyy HH:mm");
                                endDate = BitmapScaler.parseDate(strDate,"dd/MM/yyyy HH:mm:ss");
                            }else {
                                df = new SimpleDateFormat("MM/dd/yyyy HH:mm");
                                endDate = BitmapScaler.parseDate(strDate,"MM/dd/yyyy HH:mm:ss");
                            }
                            // The label shows minutes only, and endMillis mirrors endDate for the
                            // save check.
                            String str_date = df.format(endDate);
                            endTimeView.setText(str_date);
                            endMillis = endDate.getTime();
                        }
                    }, hour, minutes, true));
                }
            });

            int height= (int)(86.0f*(baseFactor*tateShink));

            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    (int)(height));

            layoutParams.gravity = Gravity.TOP;

            // Placed at 830 units down, over the end row.
            int top = (int)(830.0*(baseFactor*tateShink));
            layoutParams.topMargin  = top;

            button.setLayoutParams(layoutParams);

            frame.addView(button);
        }

        // save button
        Bitmap saveBmp;
        ImageButton saveBtn;
        {
            // The save image also sets the save button's size, and its height positions the remove
            // button below it.
            String path = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon()+"history/reserve_event_add_cell.png";
            File file = new File(path);
            saveBmp = ResourceUtil.loadBitmap(file.getAbsolutePath());
            if( activity.getScaleFactor() != 1.0f ){
                saveBmp = BitmapScaler.scaleBitmap(saveBmp,
                        saveBmp.getWidth()*activity.getScaleFactor(),
                        saveBmp.getHeight()*activity.getScaleFactor() );
            }

            saveBtn = new ImageButton(getActivity());
            saveBtn.setImageBitmap(saveBmp);
            saveBtn.setBackground(null);
            saveBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Setting the flag first turns any further taps into no-ops until a return
                    // path below or the error dialog clears it.
                    if( saving )return;
                    saving = true;

                    Bundle args = new Bundle();
                    args.putInt("RESERVE_ID", reserveId);
                    // The cast assumes getText returns a SpannableStringBuilder. The content is
                    // trimmed, so input made only of spaces counts as empty.
                    SpannableStringBuilder nameSSB = (SpannableStringBuilder)contentInput.getText();
                    String content = nameSSB.toString().trim();
                    // Empty content or a missing start time aborts the save and clears the flag so
                    // the user can retry.
                    if (content.isEmpty() || content.length() == 0) {
                        saving = false;
                        return;
                    }else{
                        args.putString("RESERVE_CONTENT", content);
                    }

                    if(startDate == null) {
                        saving = false;
                        return;
                    }

                    args.putString("RESERVE_DATE", reserveDate);
                    // Only the "HH:mm" parts are sent; the day travels separately as RESERVE_DATE.
                    String str_startTime = new SimpleDateFormat("HH:mm").format(startDate);
                    args.putString("RESERVE_START", str_startTime);
                    // RESERVE_END is added only when an end time exists, so the receiver may see
                    // the key missing.
                    if(endDate != null) {
                        String str_endTime = new SimpleDateFormat("HH:mm").format(endDate);
                        args.putString("RESERVE_END", str_endTime);
                    }
                    // With no end time there is nothing to compare, so the entry is sent at once.
                    // On each navigate path saving stays true, so further taps are ignored.
                    if(endMillis == 0){
                        callback.navigate(fragmentTag,"reserve_add",args);
                    }else {
                        // Date.compareTo returns 1 when the start is after the end and 0 when they
                        // are equal; both cases show the error dialog, for example start 10:00 and
                        // end 09:30.
                        int resultStartEnd = startDate.compareTo(endDate);
                        if (resultStartEnd == 1 || resultStartEnd == 0) {
                            showErrorDialog();
                        } else {
                            // A second check on the millisecond copies: the end must be strictly
                            // later than the start.
                            if (endMillis > startMillis) {
                                callback.navigate(fragmentTag, "reserve_add", args);
                            } else {
                                showErrorDialog();
                            }
                        }
                    }
                }
            });

            int height= (saveBmp.getHeight());

            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    (int)(saveBmp.getWidth()),
                    (int)(height));

            layoutParams.gravity = Gravity.TOP;

            int top = (int)(952.0*(baseFactor*tateShink));
            layoutParams.topMargin  = top;
            int right = (int)(20.0*(baseFactor*tateShink));
            layoutParams.rightMargin  = right;

            saveBtn.setLayoutParams(layoutParams);
            frame.addView(saveBtn);
        }

        // The remove button appears only for an existing id, and not when the loaded item's
        // content is a single space.
        if(reserveId != -1 && (reserveItem == null || !reserveItem.getContent().equals(" "))) {
            String path = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "history/reserve_event_remove.png";
            File file = new File(path);
            Bitmap itemBmp = ResourceUtil.loadBitmap(file.getAbsolutePath());
            if (activity.getScaleFactor() != 1.0f) {
                itemBmp = BitmapScaler.scaleBitmap(itemBmp,
                        itemBmp.getWidth() * activity.getScaleFactor(),
                        itemBmp.getHeight() * activity.getScaleFactor());
            }

            ImageButton itemBtn = new ImageButton(getActivity());
            itemBtn.setImageBitmap(itemBmp);
            itemBtn.setBackground(null);
            itemBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle args = new Bundle();
                    args.putInt("RESERVE_ID", reserveId);
                    // Sends empty content and an empty start time to the same "reserve_add" target
                    // that save uses, with the entry's id and day.
                    args.putString("RESERVE_CONTENT", "");
                    args.putString("RESERVE_DATE", reserveDate);
                    args.putString("RESERVE_START", "");
                    callback.navigate(fragmentTag, "reserve_add", args);
                }
            });

            // Removes a 2-pixel-per-scale overlap, so the remove button sits directly below the
            // save button; at scale 1 its top is 952 + image height - 2.
            int lower = (int) (2.0f * activity.getScaleFactor());
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    (int) (itemBmp.getWidth()),
                    (int) (itemBmp.getHeight()));
            layoutParams.gravity = Gravity.TOP;

            int top = (int) (952.0 * (baseFactor * tateShink) + itemBmp.getHeight() - lower);
            layoutParams.topMargin = top;
            // The bottom margin of 50 scaled units leaves room below the last button inside the
            // scroll view.
            layoutParams.bottomMargin = (int) (50.0f * (baseFactor * tateShink));

            itemBtn.setLayoutParams(layoutParams);
            frame.addView(itemBtn);
        }else {
            // no remove button: the save button gets the bottom margin instead
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    (int) (saveBmp.getWidth()),
                    (int) (saveBmp.getHeight()));
            // These params replace the save button's earlier ones, keeping its size and top offset
            // and adding the same 50-unit bottom margin.
            layoutParams.gravity = Gravity.TOP;
            int top = (int) (952.0 * (baseFactor * tateShink));
            layoutParams.topMargin = top;
            layoutParams.bottomMargin = (int) (50.0f * (baseFactor * tateShink));

            saveBtn.setLayoutParams(layoutParams);

        }
    }
    // reads the hour typed into the picker's hidden text field, if any
    private String getHourText(TimePicker timePicker) {
        // Calls TimePicker's declared getHourView method through reflection. If the view it
        // returns is an EditText, that field's current text is returned. Any reflection failure is
        // logged through SentryLogcatAdapter, and the method then falls back to "".
        try {
            Method getHourView = TimePicker.class.getDeclaredMethod("getHourView");
            getHourView.setAccessible(true);
            View view = (View) getHourView.invoke(timePicker);
            if (view instanceof EditText) {
                String text = ((EditText) view).getText().toString();
                return text;
            }
        } catch (NoSuchMethodException e) {
            SentryLogcatAdapter.e(fragmentTag, "NoSuchMethodException occurred:", e);
        } catch (IllegalAccessException e) {
            SentryLogcatAdapter.e(fragmentTag, "IllegalAccessException occurred:", e);
        } catch (InvocationTargetException e) {
            SentryLogcatAdapter.e(fragmentTag, "InvocationTargetException occurred:", e);
        }
        return "";
    }
    // reads the minute typed into the picker's hidden text field, if any
    private String getMinuteText(TimePicker timePicker) {
        // Mirrors getHourText using the declared getMinuteView method. It returns "" when the view
        // is not an EditText or reflection fails.
        try {
            Method getMinuteView = TimePicker.class.getDeclaredMethod("getMinuteView");
            getMinuteView.setAccessible(true);
            View view = (View) getMinuteView.invoke(timePicker);
            if (view instanceof EditText) {
                String text = ((EditText) view).getText().toString();
                return text;
            }
        } catch (NoSuchMethodException e) {
            SentryLogcatAdapter.e(fragmentTag, "NoSuchMethodException occurred:", e);
        } catch (IllegalAccessException e) {
            SentryLogcatAdapter.e(fragmentTag, "IllegalAccessException occurred:", e);
        } catch (InvocationTargetException e) {
            SentryLogcatAdapter.e(fragmentTag, "InvocationTargetException occurred:", e);
        }
        return "";
    }

    /**
     * Fills the end row from the loaded item. Otherwise the row is blanked, endDate stays null and
     * endMillis stays 0, which the save handler treats as "no end time".
     */
    private void updateEndTime() {
        if(reserveId != -1 && reserveItem != null && reserveItem.getEndDate() != null) {
            SimpleDateFormat sdf ;
            if(Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW") || Locale.getDefault().toString().equals("yo")) {
                sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
            }else if(Locale.getDefault().toString().contains("th")|| Locale.getDefault().toString().contains("vi") || Locale.getDefault().toString().equals("yo")){
                sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
            }else {
                sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm");
            }

            // The end date is formatted to minutes in the locale's pattern for display.
            String dateS = sdf.format(reserveItem.getEndDate());
            endTimeView.setText(dateS);
            // Appending ":00" and parsing back gives an endDate cut to whole minutes, so "09:30"
            // becomes "09:30:00".
            String stTime = dateS + ":00";
            if(Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW") || Locale.getDefault().toString().equals("yo")) {
                endDate = BitmapScaler.parseDate(stTime,"yyyy/MM/dd HH:mm:ss");
            }else if(Locale.getDefault().toString().contains("th")|| Locale.getDefault().toString().contains("vi")){
                endDate = BitmapScaler.parseDate(stTime,"dd/MM/yyyy HH:mm:ss");
            }else {
                endDate = BitmapScaler.parseDate(stTime,"MM/dd/yyyy HH:mm:ss");
            }

            // endMillis becomes nonzero here, which turns on the start/end comparison when saving.
            endMillis = endDate.getTime();

        }else {
            endTimeView.setText("");
        }
    }

    /**
     * For an existing item, shows and stores its start time cut to the minute and sets
     * startMillis. For a new entry, it sets startDate to midnight of reserveDate and shows it, and
     * startMillis keeps its current value.
     */
    private void updateStartTime() {

        if(reserveId != -1 && reserveItem != null) {
            SimpleDateFormat sdf ;
            if(Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW") || Locale.getDefault().toString().equals("yo")) {
                sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
            }else if(Locale.getDefault().toString().contains("th")|| Locale.getDefault().toString().contains("vi")){
                sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
            }else {
                sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm");
            }
            String date = sdf.format(reserveItem.getStartDate());
            startTimeView.setText(date);
            // As with the end time, appending ":00" and parsing back gives a startDate without
            // seconds.
            String stTime = date + ":00";
            if(Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW") || Locale.getDefault().toString().equals("yo")) {
                startDate = BitmapScaler.parseDate(stTime,"yyyy/MM/dd HH:mm:ss");
            }else if(Locale.getDefault().toString().contains("th")|| Locale.getDefault().toString().contains("vi")){
                startDate = BitmapScaler.parseDate(stTime,"dd/MM/yyyy HH:mm:ss");
            }else {
                startDate = BitmapScaler.parseDate(stTime,"MM/dd/yyyy HH:mm:ss");
            }

            startMillis = startDate.getTime();
        }else {
            // A new entry starts at 00:00 on reserveDate, shown for example as "yyyy/MM/dd 00:00"
            // in year-first locales.
            String timeStamp = reserveDate+" 00:00:00";
            DateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            Date date = null;
            try {
                date = df.parse(timeStamp);
            }catch (ParseException e){
            }
            SimpleDateFormat sdf ;
            if(Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW") || Locale.getDefault().toString().equals("yo")) {
                sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            }else if(Locale.getDefault().toString().contains("th")|| Locale.getDefault().toString().contains("vi")){
                sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
            }else {
                sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
            }
            String strDate = sdf.format(date);
            DateFormat df1;
            if(Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW") || Locale.getDefault().toString().equals("yo")) {
               startDate = BitmapScaler.parseDate(strDate,"yyyy/MM/dd HH:mm:ss");
                df1 = new SimpleDateFormat("yyyy/MM/dd HH:mm");

            }else if(Locale.getDefault().toString().contains("th")|| Locale.getDefault().toString().contains("vi")){
                startDate = BitmapScaler.parseDate(strDate,"dd/MM/yyyy HH:mm:ss");
                df1 = new SimpleDateFormat("dd/MM/yyyy HH:mm");
            }else {
                startDate = BitmapScaler.parseDate(strDate,"MM/dd/yyyy HH:mm:ss");
                df1 = new SimpleDateFormat("MM/dd/yyyy HH:mm");
            }
            String str_date = df1.format(startDate);
            startTimeView.setText(str_date);
        }
    }
    /**
     * Shown when the start time is not before the end time. Closing the dialog is what clears the
     * saving flag after a failed save.
     */
    protected void showErrorDialog() {

        String title = resources.getString(R.string.dialog_notification_title);
        String close = resources.getString(R.string.dialog_button_close);
        String message = resources.getString(R.string.dialog_add_event_error);

        AlertDialog alertDialog = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message).setPositiveButton(close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        saving = false;
                    }
        }).show();
        // Made non-cancelable after show(), so the back key can't dismiss it; the close button is
        // the only exit and it resets saving.
        alertDialog.setCancelable(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The tag names this fragment in callback.navigate and in the log calls.
        fragmentTag = "ReserveFragment";
        saving = false;

        // getArguments is expected to be non-null. A missing RESERVE_ID reads as 0 through
        // Bundle.getInt, which is then looked up like any other id.
        Bundle args     = getArguments();
        reserveDate = args.getString("RESERVE_DATE");
        reserveId = args.getInt("RESERVE_ID");

        // Linear search over the stored reservation list. If no id matches, reserveItem stays null
        // and the screen behaves like a new entry, except that the remove button still shows.
        if(reserveId != -1) {
            ArrayList<ReserveData.ReserveItem> myDataList = (ArrayList<ReserveData.ReserveItem>) RootActivityImpl.historyStore.getReserveList();
            for (ReserveData.ReserveItem rserve : myDataList) {
                if (rserve.getId() == reserveId) {
                    reserveItem = rserve;
                    break;
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are built on a fresh creation or when no rootView exists yet. Otherwise rootView is
        // returned as it already stands.
        if(savedInstanceState == null || rootView == null) {
            // Inflated without a parent, so the layout's root params are not applied against the
            // container.
            rootView = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_reserve, null);
            // activity and resources must be set here before buildViews, which reads both.
            activity = (RootActivityImpl) getActivity();

            resources = getActivity().getResources();

            // The background comes from the "common common" URL, a different base from the one
            // buildViews uses for its images.
            String urlCommon = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon();
            String path = urlCommon + "common/bg_wood.png";
            File file = new File(path);
            Bitmap bgBitmap = ResourceUtil.loadBitmap(file.getAbsolutePath());
            BitmapDrawable bgDraw = new BitmapDrawable(getResources(), bgBitmap);
            rootView.setBackground(bgDraw);

            buildViews();
        }
        return rootView;
    }

    @Override
    public void onDestroy() {

        // Clearing rootView makes the next onCreateView rebuild every view instead of returning a
        // detached tree.
        if( rootView != null ){
            rootView.removeAllViews();
            rootView = null;
        }

        super.onDestroy();
    }

    /**
     * Runs each time the screen becomes visible again: it resets the activity's busy state, sets
     * the header buttons, resets the footer and logs a screen view.
     */
    @Override
    public void onResume() {
        super.onResume();
        if( activity != null ) {
            // activity is set only in onCreateView, so this whole block is skipped if no view was
            // ever created.
            activity.resetBusyFlag();
            // Codes 2 and 4 are passed to both the update and listener calls, so each button's
            // image and click action stay paired.
            NavigationFragment navFragment = activity.mainFragment;
            if (navFragment != null) {
                navFragment.updateLeftButton(2);
                navFragment.setLeftClickListener(2);
                navFragment.updateRightButton(4);
                navFragment.setRightClickListener(4);
            }

            // The footer is reset and setFragmentVisible(false) is called only when the footer
            // fragment exists.
            FooterFragment itemFragment = activity.mainFragment2;
            if (itemFragment != null) {
                itemFragment.resetView();
                activity.setFragmentVisible(false);
            }
            // Records the screen under the ga_reserve string with the class name through the
            // activity's FirebaseAnalytics instance.
            AnalyticsTracker.trackScreen( activity.getFirebaseAnalytics(), getString( R.string.ga_reserve ), getClass().getName() );
        }
    }
}
