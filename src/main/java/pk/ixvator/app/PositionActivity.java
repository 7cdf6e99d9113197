/*
 * Finds the device's street address and opens it in the in-app browser. Once the base class has
 * confirmed providers and permissions, the activity listens to GPS and network location and takes
 * the first fix that is accurate enough. It geocodes that fix on a worker thread, then appends the
 * joined address lines as an "address" query parameter to the "url" extra and starts
 * BrowserActivity. A loading dialog stays up meanwhile. A missing url or a failed lookup shows a
 * toast and closes the activity instead.
 */
package pk.ixvator.app;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import pk.ixvator.app.debug.Log;
import pk.ixvator.app.dialog.LoadingDialog;
import pk.ixvator.app.position.VerifyProvidersAndPermissionsActivity;

public class PositionActivity extends VerifyProvidersAndPermissionsActivity implements LocationListener {

	/**
	 * Shown from onCreate until onDestroy dismisses it, so its window is not left attached to a
	 * finished activity.
	 */
	private LoadingDialog loadingDialog;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		loadingDialog = LoadingDialog.show(this);
		loadingDialog.setText(R.string.position_dialog_loading);

		// onAddressCompiled needs the url extra to attach the address to, so without it the
		// activity ends before any location work starts.
		if (! getIntent().hasExtra("url")) {
			Toast.makeText(PositionActivity.this, R.string.error_no_url, Toast.LENGTH_LONG).show();
			finish();
			return;
		}

		// Location work continues in onVerifiedProvidersAndPermissions.
		verifyProvidersAndPermissions();
	}

	@Override
	protected void onDestroy() {
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
		// Null when the activity finished before verification completed, for example through the
		// missing url check.
		if (locationManager != null) {
			locationManager.removeUpdates(this);
		}

		super.onDestroy();
	}

	/**
	 * Assigned only in onVerifiedProvidersAndPermissions; onLocationChanged and onDestroy use it
	 * to stop updates.
	 */
	private LocationManager locationManager;

	@SuppressLint("MissingPermission")
	@Override
	protected void onVerifiedProvidersAndPermissions() {
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		// Both enabled providers feed the same listener, so whichever first delivers an accurate
		// enough fix wins, and a single removeUpdates(this) later stops both.
		if (isLocationGPSEnabled()) {
			locationManager.requestLocationUpdates(
				LocationManager.GPS_PROVIDER,
				DriveActivity.FREQUENCY_MS,
				DriveActivity.FREQUENCY_M,
				this
			);
		}
		if (isLocationCoarseEnabled()) {
			locationManager.requestLocationUpdates(
				LocationManager.NETWORK_PROVIDER,
				DriveActivity.FREQUENCY_MS,
				DriveActivity.FREQUENCY_M,
				this
			);
		}
	}

	private void onAddressCompiled(String address) {
		// Uri.Builder keeps the existing query and encodes the value, so a url ending ?a=1 with
		// address "Main St 1, City" becomes ?a=1&address=Main%20St%201%2C%20City.
		Uri.Builder uriBuilder = Uri.parse(getIntent().getStringExtra("url")).buildUpon();
		uriBuilder.appendQueryParameter("address", address);

		Intent intent = new Intent(this, BrowserActivity.class);
		intent.putExtra("url", uriBuilder.build().toString());
		startActivity(intent);
		// Finishing takes this activity off the back stack, so leaving the browser does not return
		// here.
		finish();
	}

	@Override public void onLocationChanged(Location location) {
		Log.debug("Location changed!");

		// A fix whose accuracy radius is larger than DriveActivity.ACCURACY is ignored, and
		// updates keep running until a tighter fix arrives.
		if (location.getAccuracy() > DriveActivity.ACCURACY) {
			Log.debug("Location was considered too inaccurate, skipping");
			return;
		}

		// Unregistering before the lookup stops later fixes from starting a second geocode and a
		// second browser launch.
		locationManager.removeUpdates(this);

		// Geocoder.getFromLocation blocks, so it runs off the UI thread; the result comes back
		// through runOnUiThread for the activity start and the toasts.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Geocoder geocoder = new Geocoder(PositionActivity.this, Locale.getDefault());
					List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
					// An empty result is turned into an exception so it takes the same
					// toast-and-finish path as a lookup error.
					if (addresses.size() == 0) throw new Exception("No address returned");

					Address addr = addresses.get(0);

					List<String> addressLines = new ArrayList<>();

					for (Integer i = -1; i < addr.getMaxAddressLineIndex(); i++) {
						addressLines.add(addr.getAddressLine(i + 1));
					}

					final String address = TextUtils.join(", ", addressLines);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							onAddressCompiled(address);
						}
					});
				} catch (Exception e) {
					Log.exception("Could not lookup address", e);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(PositionActivity.this, R.string.position_address_failed, Toast.LENGTH_LONG).show();
							finish();
						}
					});
				}
			}
		}).start();
	}

	@Override
	public void onProviderDisabled(String provider) {}

	@Override
	public void onProviderEnabled(String provider) {}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {}
}
