package com.dornenor.otis.otismobilemockup2;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dornenor.otis.otismobilemockup2.infrastructure.ServiceHelper;
import com.dornenor.uat.th.odzilla.R;

/**
 * Last page of the shop sale pager. Its views are public fields for the host activity and stay
 * null until onViewCreated runs.
 */
public class ShopStep3Fragment extends Fragment {
    public Button btnPrintVoucher;public Button btnSend;
    public CheckBox chkHotel;public ProgressBar mProgressView;
    public EditText txtRoom;public EditText txtNotes;
    public TextView dtShopDate;public EditText dtShopTime;

    public View onCreateView(
            LayoutInflater inflater, //responsible for putting the fragment's UI into the hosting activity.
            ViewGroup container, //is the ViewGroup in the activity's layout into which your fragment's layout will be placed
            Bundle savedInstanceState
    ) {
        // attachToRoot is false; the fragment manager attaches the view to the container.
        return inflater.inflate(R.layout.activity_individual_shop_f3, container, false);
    }

    @Override
    public void onViewCreated (View view,Bundle savedInstanceState)
    {
        btnSend = (Button)view.findViewById(R.id.btnSend);
        btnPrintVoucher = (Button)view.findViewById(R.id.btnPrint);
        dtShopDate = (TextView)view.findViewById(R.id.dtShopDate2);
        dtShopTime = (EditText)view.findViewById(R.id.dtShopTime2);
        txtNotes = (EditText)view.findViewById(R.id.txtNotes2);
        txtRoom = (EditText)view.findViewById(R.id.txtRoom3);
        chkHotel = (CheckBox) view.findViewById(R.id.chkHotel4);
        // The progress bar shares the login_progress id used in other layouts; it is looked up
        // only within this fragment's view.
        mProgressView = (ProgressBar) view.findViewById(R.id.login_progress);

        // The notice shows on every click, whether the box becomes checked or unchecked, and it
        // does not stop the change.
        chkHotel.setOnClickListener(new CheckBox.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                ServiceHelper.messagebox(getContext(), "Information about the tourists visited selected shops before will send to operation department.");
            }
        });

        // The filter admits only digits and a colon, so an entry looks like 14:30. The time input
        // type asks for a keyboard suited to times; set raw, it keeps the filter as key listener.
        dtShopTime.setKeyListener(DigitsKeyListener.getInstance("0123456789:"));
        dtShopTime.setRawInputType(InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_TIME);
    }

}
