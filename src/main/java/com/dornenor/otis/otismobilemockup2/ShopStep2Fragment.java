/*
 * Second page of an individual shop sale flow hosted in a ViewPager. It inflates its layout and
 * binds the steps list, the two spinners and the text field into public fields that other code can
 * read. It also wires two buttons: one pages forward to index 2 and the other back to index 0. The
 * host must be IndividualShopSalesNewActivity, since both buttons cast to it to reach its pager.
 */
package com.dornenor.otis.otismobilemockup2;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.dornenor.uat.th.odzilla.R;

public class ShopStep2Fragment extends Fragment {
    private Button btnBack;
    public ListView lstStepsListsDetail;
    public Spinner lstSteps;
    public EditText edtSteps;
    public Spinner cmbAddFromFavoriteStep;
    public Button btnContinue2;
    public View onCreateView(
            LayoutInflater inflater, //responsible for putting the fragment's UI into the hosting activity.
            ViewGroup container, //is the ViewGroup in the activity's layout into which your fragment's layout will be placed
            Bundle savedInstanceState
    ) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself; attaching it here as well would add it twice.
        return inflater.inflate(R.layout.activity_individual_shop_f2, container, false);
    }

    @Override
    public void onViewCreated (View view,Bundle savedInstanceState) {

        lstStepsListsDetail = (ListView) view.findViewById(R.id.lstStepsDetail);

        lstSteps =(Spinner) view.findViewById(R.id.lstSteps);
        edtSteps = (EditText) view.findViewById(R.id.edtCompany2);
        cmbAddFromFavoriteStep = (Spinner) view.findViewById(R.id.cmbAddFromFavoriteStep);

        btnContinue2 = (Button) view.findViewById(R.id.btnContinue2);
        // Pager pages are zero-based, so index 2 is the third step, and index 0 at the back button
        // is the first.
        btnContinue2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((IndividualShopSalesNewActivity) getActivity()).viewPager.setCurrentItem(2);
            }
        });
        btnBack = (Button) view.findViewById(R.id.btnBack0);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((IndividualShopSalesNewActivity) getActivity()).viewPager.setCurrentItem(0);
            }
        });
    }
}
