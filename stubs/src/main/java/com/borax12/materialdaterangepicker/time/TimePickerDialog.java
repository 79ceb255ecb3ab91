// Stand-in for the MaterialDateRangePicker library (com.borax12.materialdaterangepicker), which no registry serves.
package com.borax12.materialdaterangepicker.time;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.TimePicker;

import com.borax12.materialdaterangepicker.RangeLayout;

/**
 * Time range picker: a start and an end TimePicker in one dialog. OK hands both times to the
 * listener, with a null RadialPickerLayout.
 */
public class TimePickerDialog extends DialogFragment
{
    public interface OnTimeSetListener
    {
        void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute, int hourOfDayEnd, int minuteEnd);
    }

    private OnTimeSetListener listener;
    private int hourOfDay;
    private int minute;
    private boolean is24HourMode;

    public TimePickerDialog()
    {
    }

    /**
     * Both pickers start at the given time.
     */
    public static TimePickerDialog newInstance(OnTimeSetListener listener, int hourOfDay, int minute, boolean is24HourMode)
    {
        TimePickerDialog dialog = new TimePickerDialog();
        dialog.listener = listener;
        dialog.hourOfDay = hourOfDay;
        dialog.minute = minute;
        dialog.is24HourMode = is24HourMode;
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // The Holo theme gives spinner pickers, so both fit in one dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT);
        Context context = builder.getContext();

        // Framework TimePickers stand in for the library's radial clock views.
        final TimePicker startPicker = createPicker(context);
        final TimePicker endPicker = createPicker(context);

        return builder
                .setView(RangeLayout.of(context, startPicker, endPicker))
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which)
                    {
                        startPicker.clearFocus();
                        endPicker.clearFocus();
                        if (listener != null)
                            listener.onTimeSet(null,
                                    startPicker.getCurrentHour(), startPicker.getCurrentMinute(),
                                    endPicker.getCurrentHour(), endPicker.getCurrentMinute());
                    }
                })
                .setNegativeButton("Cancel", null)
                .create();
    }

    private TimePicker createPicker(Context context)
    {
        TimePicker picker = new TimePicker(context);
        picker.setIs24HourView(is24HourMode);
        picker.setCurrentHour(hourOfDay);
        picker.setCurrentMinute(minute);
        return picker;
    }
}
