/*
 * Shows every saved device record from DBManager.FetchAllDevice in a ListView through a
 * cursor-backed PairedDeviceAdapter, switching between the list with its disclaimer and a
 * no-record message. The cursor field is shared by the item listeners, the delete dialog and
 * onDestroyView. A tap opens DeviceDetailsFragment with the row's _id. A long press stores the _id
 * in deviceID and asks for confirmation; after a successful delete the cursor is fetched again and
 * handed to the same adapter. The map button swaps in PairedDeviceHistoryMapFragment, and a banner
 * ad loads once after the first layout of each view.
 */
package com.gk.blfinder.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.gk.blfinder.R;
import com.gk.blfinder.Utility;
import com.gk.blfinder.activity.MainTabActivity;
import com.gk.blfinder.adapter.PairedDeviceAdapter;
import com.gk.blfinder.database.DBManager;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class PairedDeviceListHistoryFragment extends Fragment  {

    private ListView lvPairedDeviceList=null;
    /**
     * Set only when the host is MainTabActivity; onCreateView, loadBanner, the dialog and every
     * click handler use it without a null check.
     */
    private MainTabActivity mActivity;
    private DBManager dbManager;
    /**
     * Replaced by each successful delete so later clicks read the new row order, and closed in
     * onDestroyView.
     */
    private Cursor cursor=null;
    private PairedDeviceAdapter pairedDeviceAdapter=null;
    private TextView tvNoRecordFound,tvDisclaimer;
    /**
     * Row id picked by the most recent long press and read later by the dialog's Ok handler.
     */
    private long deviceID;
    private FrameLayout adContainerView;
    private AdView mAdView;
    /**
     * The global layout listener fires on every layout pass, so this flag lets the banner load
     * only once per view.
     */
    private boolean initialLayoutComplete = false;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if(context instanceof MainTabActivity) {
            mActivity = (MainTabActivity) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.paired_device_list, container, false);
        tvNoRecordFound = view.findViewById(R.id.tvNoRecordFound);
        ImageView btnMapView = view.findViewById(R.id.btnMapView);
        tvDisclaimer = view.findViewById(R.id.tvDisclaimer);
        lvPairedDeviceList=view.findViewById(R.id.lvPairedDeviceList);

        adContainerView = view.findViewById(R.id.adView_container);
        // Create a new ad view.
        mAdView = new AdView(mActivity);
        adContainerView.addView(mAdView);
        // Reset because a view rebuilt after returning from the back stack gets a new AdView that
        // must load again, while the fragment instance and this field survive.
        initialLayoutComplete = false;

        // Monitor the state of the Activity and load the ad if the containing ViewGroup has
        // non-zero width and height.
        adContainerView
                .getViewTreeObserver()
                .addOnGlobalLayoutListener(() -> {
                    // The first layout pass means the container has been laid out before
                    // loadBanner passes it to Utility.getAdSize.
                    if (!initialLayoutComplete) {
                        initialLayoutComplete = true;
                        loadBanner();
                    }
                });

        // Must run after the findViewById calls above, because FillData sets their visibility.
        FillData();

        btnMapView.setOnClickListener((view1)->{
            FragmentManager fragmentManager = mActivity.getSupportFragmentManager();
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.replace(R.id.flFragment, new PairedDeviceHistoryMapFragment());
            // With the back stack entry, Back returns here, which rebuilds the view and calls
            // FillData again.
            ft.addToBackStack(null);
            ft.commit();
        });

        return view;
    }

    /**
     * The unit id comes from a string resource and the size from Utility.getAdSize for the
     * container; setup happens here rather than in onCreateView, so it waits for the first layout.
     */
    private void loadBanner() {
        mAdView.setAdUnitId(getString(R.string.HistoryList));
        AdSize adSize = Utility.getAdSize(mActivity,adContainerView);
        mAdView.setAdSize(adSize);

        // Start loading the ad in the background.
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
    }

    public void FillData()
    {
        // A new DBManager is created on each call; the delete dialog uses this same instance.
        dbManager=new DBManager();
        cursor=dbManager.FetchAllDevice();
        // With 0 rows, only tvNoRecordFound shows; with 3 rows, the list and the disclaimer show
        // and the message hides.
        if(cursor.getCount()>0){
            tvNoRecordFound.setVisibility(View.GONE);
            tvDisclaimer.setVisibility(View.VISIBLE);
            lvPairedDeviceList.setVisibility(View.VISIBLE);
        }
        else {
            tvNoRecordFound.setVisibility(View.VISIBLE);
            tvDisclaimer.setVisibility(View.GONE);
            lvPairedDeviceList.setVisibility(View.GONE);
        }

        pairedDeviceAdapter=new PairedDeviceAdapter(mActivity,cursor);
        lvPairedDeviceList.setAdapter(pairedDeviceAdapter);

        /*********   Open the details of the clicked device   **/
        lvPairedDeviceList.setOnItemClickListener((parent, view, position, id) ->
        {
            // List positions match cursor rows, so tapping the third item moves the cursor to row
            // 2 and reads that row's _id.
            cursor.moveToPosition(position);
            long clickedId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));

            // Pass the ID
            Bundle args = new Bundle();
            args.putLong("ID", clickedId);

            DeviceDetailsFragment nextFragment = new DeviceDetailsFragment();
            nextFragment.setArguments(args);

            FragmentManager fragmentManager = mActivity.getSupportFragmentManager();
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.replace(R.id.flFragment, nextFragment);
            ft.addToBackStack(null);
            // commitAllowingStateLoss does not throw when the activity state is already saved,
            // where commit would; the transaction can then be lost on restore.
            ft.commitAllowingStateLoss();
        });

        /* Ask to delete the long-clicked device  */
        lvPairedDeviceList.setOnItemLongClickListener((parent, view, position, id) -> {
            cursor.moveToPosition(position);
            deviceID =cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
            showDeleteDialog();
            // Returning true consumes the long press, so the ordinary item click does not fire as
            // well.
            return true;
        });
    }
    /******************************************************** Create a dialog box to Ask user for remove data element  ****************************************************************/
    private void showDeleteDialog()
    {

        // Built from the activity context; Cancel only dismisses, and Ok deletes the row held in
        // deviceID.
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setIcon(R.drawable.alert_dialog_icon);
        builder.setTitle("Confirmation");
        builder.setMessage("Are you sure you want to delete?");
        builder.setPositiveButton("Ok",
                (dialog, which) -> {
                    // When status is false, nothing on screen changes.
                    boolean status=dbManager.RemovePairedDevice(deviceID);

                    if(status)
                    {
                        cursor=dbManager.FetchAllDevice();
                        if(cursor.getCount()>0){
                            tvNoRecordFound.setVisibility(View.GONE);
                            tvDisclaimer.setVisibility(View.VISIBLE);
                            lvPairedDeviceList.setVisibility(View.VISIBLE);
                        }
                        else {
                            tvNoRecordFound.setVisibility(View.VISIBLE);
                            tvDisclaimer.setVisibility(View.GONE);
                            lvPairedDeviceList.setVisibility(View.GONE);
                        }
                        // The adapter swaps to the fresh cursor, and notifyDataSetChanged redraws
                        // the rows.
                        pairedDeviceAdapter.setData(cursor);
                        pairedDeviceAdapter.notifyDataSetChanged();
                    }
                });

        builder.setNegativeButton("Cancel", (dialog, which) -> dialog.dismiss());

        // Create the AlertDialog
        AlertDialog deleteDialog = builder.create();
        deleteDialog.show();

    }

    @Override
    public void onDestroyView() {
        // The cursor is the one set by FillData during onCreateView, or the last one fetched after
        // a delete.
        mAdView.destroy();
        cursor.close();
        super.onDestroyView();
    }
}
