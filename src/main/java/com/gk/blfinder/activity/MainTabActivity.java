/*
 * Main screen that shows the scan, paired-map and history fragments in the flFragment container,
 * switched by bottom navigation. A drawer holds share, settings, rating, contact and subscribe
 * actions. On create it shows the scan fragment straight away only if all five location and
 * Bluetooth permissions are granted. Otherwise it requests the combined group (code 2) and shows
 * the fragment from the result callback once every entry is granted. All fragment swaps go through
 * changeFragment, which adds each swap to the back stack. The Back callback confirms exit on the
 * scan fragment and otherwise pops back.
 */
package com.gk.blfinder.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.gk.blfinder.AppSettings;
import com.gk.blfinder.BaseActivity;
import com.gk.blfinder.PermissionManager;
import com.gk.blfinder.R;
import com.gk.blfinder.Utility;
import com.gk.blfinder.fragments.PairedDeviceListHistoryFragment;
import com.gk.blfinder.fragments.PairedDeviceMapFragment;
import com.gk.blfinder.fragments.ScanBlueToothDevicesFragment;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;

public class MainTabActivity extends BaseActivity implements View.OnClickListener
{
	public BottomNavigationView bottomNavigationView;
	public DrawerLayout drawer;
	private TextView appVersion;

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.main_tab_activity);
		// On the scan fragment, Back asks for confirmation before exiting. Anywhere else, the
		// callback disables itself and re-dispatches so the default back handling runs, including
		// popping the fragment back stack, then turns itself on again for the next Back.
		getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
			@Override
			public void handleOnBackPressed() {
				// Reads whichever fragment currently fills the container, to decide how Back
				// behaves.
				Fragment f = getSupportFragmentManager().findFragmentById(R.id.flFragment);
				if(f instanceof ScanBlueToothDevicesFragment){
					exitApp();
				}  else{
					setEnabled(false);
					getOnBackPressedDispatcher().onBackPressed();
					setEnabled(true);
				}
			}
		});
		drawer = findViewById(R.id.drawer_layout);
		NavigationView navigationView = findViewById(R.id.nav_view);


		appVersion = navigationView.findViewById(R.id.app_version);
		LinearLayout btnShare = navigationView.findViewById(R.id.btnShare);
		LinearLayout btnSettings = navigationView.findViewById(R.id.btnSettings);
		LinearLayout btnRating = navigationView.findViewById(R.id.btnRating);
		LinearLayout btnContact = navigationView.findViewById(R.id.btnContact);
		ImageView btnSubscribe = navigationView.findViewById(R.id.btnSubscribe);

		btnShare.setOnClickListener(this);
		btnRating.setOnClickListener(this);
		btnContact.setOnClickListener(this);
		btnSettings.setOnClickListener(this);
		btnSubscribe.setOnClickListener(this);

		// One instance of each fragment is created per onCreate and reused on every tab selection,
		// so returning to a tab reattaches the same object.
		Fragment scannedBluetoothListFragment = new ScanBlueToothDevicesFragment();
		Fragment pairedDeviceMapFragment = new PairedDeviceMapFragment();
		Fragment pairedDeviceListHistoryFragment = new PairedDeviceListHistoryFragment();
		bottomNavigationView =
				findViewById(R.id.bottom_navigation);
		bottomNavigationView.setOnItemSelectedListener(item -> {
			// Selections map by item id; an id that matches none of the three sets the fragment to
			// null.
			Fragment selectedFragment = scannedBluetoothListFragment;
			if (item.getItemId() == R.id.action_scan) {
				selectedFragment = scannedBluetoothListFragment;
			} else if (item.getItemId() == R.id.action_paired) {
				selectedFragment = pairedDeviceMapFragment;
			} else if (item.getItemId() == R.id.action_history) {
				selectedFragment = pairedDeviceListHistoryFragment;
			} else {
				selectedFragment = null;
			}
			changeFragment(selectedFragment);
			// Returning true marks the tapped item as selected in the bottom bar.
			return true;
		});

		setAppVersion();
		// All five checks must pass to show the scan fragment directly. If any fails, the combined
		// request is made and the result callback decides what to show.
		if(PermissionManager.hasAccessFineLocationPermissions(getApplicationContext())
				&& PermissionManager.hasAccessCoarseLocationPermissions(getApplicationContext())
				&& PermissionManager.hasAccessBackgroundLocationPermissions(getApplicationContext())
				&& PermissionManager.hasAccessBluetoothScanPermissions(getApplicationContext())
				&& PermissionManager.hasAccessBluetoothConnectPermissions(getApplicationContext())) {
			changeFragment(scannedBluetoothListFragment);
		}else{
			PermissionManager.requestAppPermissions(MainTabActivity.this);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only the combined request's code is handled here; results for other codes fall through
		// with no effect.
		if(requestCode == PermissionManager.RESULT_PERMISSION_ALL) {
			// An empty result (cancelled request) counts as not granted
			boolean bAllGranted = grantResults.length > 0;
			// Stops at the first denial. Example: results {GRANTED, GRANTED, DENIED, GRANTED} stop
			// at index 2, leaving bAllGranted false, so the toast shows and no fragment is added.
			for(int grantResult : grantResults){
				if(grantResult != PackageManager.PERMISSION_GRANTED) {
					bAllGranted = false;
					break;
				}
			}
			if (!bAllGranted) {
				Toast.makeText(this, "Since location access has not been granted, this app will" +
						" not be able to track bluetooth device.  Please go to Settings -> Applications -> Permissions and grant location access to this app.", Toast.LENGTH_LONG).show();
			} else {
				// Uses a new scan fragment instance, not the one the bottom-bar listener reuses.
				changeFragment(new ScanBlueToothDevicesFragment());
			}
		}
	}


	/**
	 * Posts the swap to a Handler on the current thread's looper, so it runs after the current
	 * callback returns. It is skipped if the activity is finishing. commitAllowingStateLoss lets
	 * the commit go through even after state has been saved, though the change may be lost on
	 * restore. Because of addToBackStack, each swap can be undone with Back.
	 */
	private void changeFragment(Fragment fragment){
		//Create a handler
		final Handler h = new Handler();
		h.post(() -> {
			if(!MainTabActivity.this.isFinishing()){
				FragmentTransaction ft = MainTabActivity.this.getSupportFragmentManager().beginTransaction();
				ft.replace(R.id.flFragment, fragment);
				ft.addToBackStack(null);
				ft.commitAllowingStateLoss();
			}
		});
	}

	/**
	 * Confirmation dialog: Yes finishes the activity, and No passes a null listener, which just
	 * dismisses the dialog.
	 */
	private void exitApp() {
		new AlertDialog.Builder(this, R.style.mAlertDialog)
				.setIcon(R.drawable.ic_bluetooth )
				.setTitle("Exit")
				.setMessage("Are you sure you want to exit from the app?")
				.setPositiveButton("Yes", (dialog, which) -> finish())
				.setNegativeButton("No", null)
				.show();
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Fills the drawer's version label by putting the package versionName into the version format
	 * string; a lookup failure only logs and leaves the label unchanged.
	 */
	private void setAppVersion() {
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			String version = pInfo.versionName;
			appVersion.setText(String.format(getResources().getString(R.string.version), version));
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

	}

	/**
	 * ACTION_SENDTO with a bare mailto: URI limits the chooser to email apps. The recipient and
	 * subject come from string resources, and the body is empty. Any exception shows a dialog
	 * saying no email client is installed.
	 */
	private void emailUs() {
		try {
			String strEmail = getResources().getString(R.string.contact_us_email_address);
			String subject = getResources().getString(R.string.contact_us_email_subject);
			Intent intent = new Intent(Intent.ACTION_SENDTO);
			intent.setData(Uri.parse("mailto:"));
			String[] to = {strEmail};
			intent.putExtra(Intent.EXTRA_EMAIL, to);
			intent.putExtra(Intent.EXTRA_SUBJECT, subject);
			intent.putExtra(Intent.EXTRA_TEXT, "");
			startActivity(Intent.createChooser(intent, "Send mail with:"));
		} catch (Exception e) {
			Utility.showAlertDialog(this, "Email Client!!","There are no email clients installed.");
		}

	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.btnSettings)
		{

			startActivity(new Intent(this, AppSettings.class));

		} else if(v.getId() == R.id.btnContact)
		{
			emailUs();

		} else if(v.getId() == R.id.btnShare){
			shareApp();
		} else if(v.getId() == R.id.btnRating){
			// Opens the app's store page in a store app, picked by the installing package. If no
			// activity handles that URI, it falls back to the same store's web page.
			try {
				Uri uri;
				// Calling equals on the literal handles a null installer name, which takes the
				// default branch.
				if("com.sec.android.app.samsungapps".equals(getPackageManager().getInstallerPackageName(getPackageName()))) {
					uri = Uri.parse("samsungapps://ProductDetail/"+getPackageName());
				} else {
					uri = Uri.parse("market://details?id="+getPackageName());
				}
				Intent intent = new Intent(Intent.ACTION_VIEW,uri);
				startActivity(intent);
			} catch (ActivityNotFoundException m) {
				Uri uri;
				if("com.sec.android.app.samsungapps".equals(getPackageManager().getInstallerPackageName(getPackageName()))) {
					uri = Uri.parse("https://galaxystore.samsung.com/detail/"+getPackageName());
				} else {
					uri = Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName());
				}
				Intent intent = new Intent(Intent.ACTION_VIEW,uri);
				startActivity(intent);
			}
		} else if(v.getId() == R.id.btnSubscribe){
			// Opens the URI held in the subscribe string resource in any viewer that handles it.
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(getString(R.string.subscribe)));
			startActivity(intent);
		}
	}

	/**
	 * Shares a plain-text message that contains the store link from getAppLink, with the full app
	 * name as the subject, through a chooser.
	 */
	public void shareApp(){
		String body = "Hey, I'm using this cool app called LBD Finder to locate lost Bluetooth devices. You can also download and install it on your phone by clicking the following link:\n\n" + getAppLink();
		Intent shareIntent = new Intent();
		shareIntent.setAction(Intent.ACTION_SEND);
		shareIntent.putExtra(Intent.EXTRA_SUBJECT,
				getResources().getString(R.string.app_name_full));
		shareIntent.putExtra(Intent.EXTRA_TEXT, body);
		shareIntent.setType("text/plain");
		startActivity(Intent.createChooser(shareIntent, "Share via"));

	}

	private String getAppLink(){
		String google_play_link = "https://play.google.com/store/apps/details?id="+getPackageName();
		String galaxy_store_link = "https://galaxystore.samsung.com/detail/"+getPackageName();
		// Same installer check as the rating action, so shared links point to the store the app
		// was installed from, or to the default store when the installer is unknown.
		if("com.sec.android.app.samsungapps".equals(getPackageManager().getInstallerPackageName(getPackageName()))) {
			return galaxy_store_link;
		}
		return google_play_link;
	}

}
