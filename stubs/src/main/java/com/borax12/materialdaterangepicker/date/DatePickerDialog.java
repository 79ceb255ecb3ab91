// Stand-in for the MaterialDateRangePicker library (com.borax12.materialdaterangepicker), which no registry serves.
package com.borax12.materialdaterangepicker.date;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.DatePicker;

import com.borax12.materialdaterangepicker.RangeLayout;

import java.util.Calendar;

/**
 * Date range picker: a start and an end DatePicker in one dialog. OK hands both dates to the
 * listener, months zero-based.
 */
public class DatePickerDialog extends DialogFragment
{
    public interface OnDateSetListener
    {
        void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth, int yearEnd, int monthOfYearEnd, int dayOfMonthEnd);
    }

    private OnDateSetListener listener;
    private int year, month, day;
    private int yearEnd, monthEnd, dayEnd;
    private Calendar minDate;
    private Calendar maxDate;

    public DatePickerDialog()
    {
    }

    /**
     * The range starts and ends on the given date until initialize sets another end.
     */
    public static DatePickerDialog newInstance(OnDateSetListener listener, int year, int monthOfYear, int dayOfMonth)
    {
        DatePickerDialog dialog = new DatePickerDialog();
        dialog.initialize(listener, year, monthOfYear, dayOfMonth, year, monthOfYear, dayOfMonth);
        return dialog;
    }

    public void initialize(OnDateSetListener listener, int year, int monthOfYear, int dayOfMonth, int yearEnd, int monthOfYearEnd, int dayOfMonthEnd)
    {
        this.listener = listener;
        this.year = year;
        this.month = monthOfYear;
        this.day = dayOfMonth;
        this.yearEnd = yearEnd;
        this.monthEnd = monthOfYearEnd;
        this.dayEnd = dayOfMonthEnd;
    }

    public void setMinDate(Calendar calendar)
    {
        minDate = calendar;
    }

    public void setMaxDate(Calendar calendar)
    {
        maxDate = calendar;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // The Holo theme gives spinner pickers, so both fit in one dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT);
        Context context = builder.getContext();

        // Each picker is a plain framework DatePicker, where the library shows its own calendar
        // views for the start and the end date.
        final DatePicker startPicker = createPicker(context, year, month, day);
        final DatePicker endPicker = createPicker(context, yearEnd, monthEnd, dayEnd);

        return builder
                .setView(RangeLayout.of(context, startPicker, endPicker))
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which)
                    {
                        startPicker.clearFocus();
                        endPicker.clearFocus();
                        if (listener != null)
                            listener.onDateSet(DatePickerDialog.this,
                                    startPicker.getYear(), startPicker.getMonth(), startPicker.getDayOfMonth(),
                                    endPicker.getYear(), endPicker.getMonth(), endPicker.getDayOfMonth());
                    }
                })
                .setNegativeButton("Cancel", null)
                .create();
    }

    /**
     * Limits are applied before the date, so a date outside them is moved inside.
     */
    private DatePicker createPicker(Context context, int year, int monthOfYear, int dayOfMonth)
    {
        DatePicker picker = new DatePicker(context);
        picker.setCalendarViewShown(false);
        if (minDate != null)
            picker.setMinDate(minDate.getTimeInMillis());
        if (maxDate != null)
            picker.setMaxDate(maxDate.getTimeInMillis());
        picker.updateDate(year, monthOfYear, dayOfMonth);
        return picker;
    }
}
