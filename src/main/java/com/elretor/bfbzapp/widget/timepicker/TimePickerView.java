/*
 * Builds five NumberPickers up front, places only those the Type asks for in a labelled horizontal
 * row, and wraps the row in an AlertDialog. The Calendar field time holds the full date from
 * setTime. getSelectedDate starts from a copy of it and overwrites it with every picker's value,
 * hidden pickers included, which still hold what setTime put there. updateDayRange keeps the day
 * picker's range in step with the year and month, and the wrap setting is reapplied after each
 * range change.
 */
package com.elretor.bfbzapp.widget.timepicker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;

/**
 * Dialog with number pickers (year, month, day, hour, minute as the Type asks) and 确定/取消
 * buttons; 确定 reports the picked time to the OnTimeSelectListener.
 */
public class TimePickerView {

	/** Which fields are shown; fields not shown keep the values from setTime. */
	public enum Type {
		ALL, YEAR_MONTH_DAY, HOURS_MINS, MONTH_DAY_HOUR_MIN
	}

	/** Told the picked time when 确定 is pressed. */
	public interface OnTimeSelectListener {
		void onTimeSelect(Date date);
	}

	private static final int START_YEAR = 1900;
	private static final int END_YEAR = 2100;

	private final AlertDialog dialog;
	private final NumberPicker yearPicker;
	private final NumberPicker monthPicker;
	private final NumberPicker dayPicker;
	private final NumberPicker hourPicker;
	private final NumberPicker minutePicker;

	private final Calendar time = Calendar.getInstance();	// 未显示的字段取自这里
	/**
	 * Kept so that applyCyclic can restore the wrap setting after a range change.
	 */
	private boolean cyclic = false;
	private OnTimeSelectListener onTimeSelectListener;

	public TimePickerView(Context context, Type type) {
		LinearLayout row = new LinearLayout(context);
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setGravity(Gravity.CENTER);

		yearPicker = createPicker(context, START_YEAR, END_YEAR);
		monthPicker = createPicker(context, 1, 12);
		dayPicker = createPicker(context, 1, 31);
		hourPicker = createPicker(context, 0, 23);
		minutePicker = createPicker(context, 0, 59);

		// Year appears only for ALL and YEAR_MONTH_DAY. Month and day appear for every type but
		// HOURS_MINS, so MONTH_DAY_HOUR_MIN shows four columns.
		boolean showDate = type != Type.HOURS_MINS;
		boolean showTime = type != Type.YEAR_MONTH_DAY;
		if (type == Type.ALL || type == Type.YEAR_MONTH_DAY) {
			addColumn(row, yearPicker, "年");
		}
		if (showDate) {
			addColumn(row, monthPicker, "月");
			addColumn(row, dayPicker, "日");
		}
		if (showTime) {
			addColumn(row, hourPicker, "时");
			addColumn(row, minutePicker, "分");
		}

		// 年、月变化时更新当月天数
		NumberPicker.OnValueChangeListener dayRangeUpdater = new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				updateDayRange();
			}
		};
		// NumberPicker fires this only on user changes, not on setValue, so setTime calls
		// updateDayRange itself. A hidden year still drives the range: February's length follows
		// setTime's year.
		yearPicker.setOnValueChangedListener(dayRangeUpdater);
		monthPicker.setOnValueChangedListener(dayRangeUpdater);

		dialog = new AlertDialog.Builder(context)
				.setView(row)
				.setNegativeButton("取消", null)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						if (onTimeSelectListener != null) {
							// The picked date goes to the listener, and the dialog closes after
							// any button press.
							onTimeSelectListener.onTimeSelect(getSelectedDate());
						}
					}
				})
				.create();
		// Called last, once every picker exists, so the initial values and the day range are set
		// together.
		setTime(new Date());
	}

	/** Shows this time in the pickers; a year outside 1900–2100 is clamped. */
	public void setTime(Date date) {
		// A null date means now. Seconds and milliseconds are zeroed so the reported time holds
		// whole minutes.
		time.setTime(date != null ? date : new Date());
		time.set(Calendar.SECOND, 0);
		time.set(Calendar.MILLISECOND, 0);
		// Only the picker is clamped; time keeps its year. getSelectedDate reads the picker, so a
		// year of 2150 comes back as 2100.
		yearPicker.setValue(Math.max(START_YEAR, Math.min(END_YEAR, time.get(Calendar.YEAR))));
		monthPicker.setValue(time.get(Calendar.MONTH) + 1);
		// The range must change before the day is set. With the picker on February (max 28),
		// setting a March 31 day first would clamp it to 28.
		updateDayRange();
		dayPicker.setValue(time.get(Calendar.DAY_OF_MONTH));
		hourPicker.setValue(time.get(Calendar.HOUR_OF_DAY));
		minutePicker.setValue(time.get(Calendar.MINUTE));
	}

	/** Whether the pickers wrap around (e.g. from 12 back to 1). */
	public void setCyclic(boolean cyclic) {
		this.cyclic = cyclic;
		applyCyclic();
	}

	/** Whether back and a touch outside close the dialog. */
	public void setCancelable(boolean cancelable) {
		dialog.setCancelable(cancelable);
		dialog.setCanceledOnTouchOutside(cancelable);
	}

	public void setOnTimeSelectListener(OnTimeSelectListener listener) {
		this.onTimeSelectListener = listener;
	}

	public void show() {
		dialog.show();
	}

	public void dismiss() {
		dialog.dismiss();
	}

	public boolean isShowing() {
		return dialog.isShowing();
	}

	// 当前选中的时间；未显示的字段沿用 setTime 的值
	private Date getSelectedDate() {
		// Cloning leaves time untouched, so repeated confirms start from the same base.
		Calendar c = (Calendar) time.clone();
		c.set(Calendar.DAY_OF_MONTH, 1);	// 先设为 1 号，避免换月时日期溢出
		c.set(Calendar.YEAR, yearPicker.getValue());
		c.set(Calendar.MONTH, monthPicker.getValue() - 1);
		c.set(Calendar.DAY_OF_MONTH, dayPicker.getValue());
		c.set(Calendar.HOUR_OF_DAY, hourPicker.getValue());
		c.set(Calendar.MINUTE, minutePicker.getValue());
		return c.getTime();
	}

	private void updateDayRange() {
		Calendar c = Calendar.getInstance();
		c.clear();
		// A cleared calendar set to day 1 gives the month's own length: February 2024 yields 29,
		// February 2023 yields 28.
		c.set(yearPicker.getValue(), monthPicker.getValue() - 1, 1);
		// setMaxValue 会把超出的值收回到最大值
		dayPicker.setMaxValue(c.getActualMaximum(Calendar.DAY_OF_MONTH));
		applyCyclic();
	}

	// setMaxValue 会重设循环，所以每次改范围后重新应用
	private void applyCyclic() {
		yearPicker.setWrapSelectorWheel(cyclic);
		monthPicker.setWrapSelectorWheel(cyclic);
		dayPicker.setWrapSelectorWheel(cyclic);
		hourPicker.setWrapSelectorWheel(cyclic);
		minutePicker.setWrapSelectorWheel(cyclic);
	}

	private NumberPicker createPicker(Context context, int min, int max) {
		NumberPicker picker = new NumberPicker(context);
		picker.setMinValue(min);
		picker.setMaxValue(max);
		// Blocking descendant focus keeps the picker's text field from taking focus, so values
		// change by scrolling, not by typing.
		picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		return picker;
	}

	private void addColumn(LinearLayout row, NumberPicker picker, String label) {
		row.addView(picker, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		TextView tv = new TextView(row.getContext());
		tv.setText(label);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		int padding = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4,
				row.getContext().getResources().getDisplayMetrics()));
		// Doubling the right padding separates the label from the next column.
		tv.setPadding(padding, 0, padding * 2, 0);
		row.addView(tv, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	}
}
