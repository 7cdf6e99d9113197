/*
 * Records a ledger punch in or out, optionally tagged with the device's address. When the ledger
 * GPS setting is on, the base class verifies providers and permissions, and each enabled provider
 * is asked for one fix. The first fix is geocoded on a worker thread into the address field. If
 * the setting is off, or reading settings fails, the punch is sent at once. performPunchAction
 * copies the url extra's query parameters, adds the address when one was found, queues a GET to
 * /ledger/punch, and reports in or out with a toast and an EventDispatcher event.
 */
package pk.ixvator.app;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import pk.ixvator.Settings;
import pk.ixvator.api.JsonClient;
import pk.ixvator.api.LedgerPunch;
import pk.ixvator.app.debug.Log;
import pk.ixvator.app.position.VerifyProvidersAndPermissionsActivity;
import pk.ixvator.app.util.EventDispatcher;

public class PunchActivity extends VerifyProvidersAndPermissionsActivity implements LocationListener {

	private TextView loadingText;
	/**
	 * Set only by a successful geocode on the worker thread, before the UI-thread post that reads
	 * it in performPunchAction; it stays null otherwise.
	 */
	private String address;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.dialog_loading);

		// The punch parameters come from the url extra, so without it the activity ends straight
		// away.
		if (! getIntent().hasExtra("url")) {
			Toast.makeText(PunchActivity.this, R.string.error_no_url, Toast.LENGTH_LONG).show();
			finish();
			return;
		}

		loadingText = findViewById(R.id.loading_text_view);

		try {
			Settings settings = Settings.getInstance(this);

			if (settings.getLedgerGPS()) {
				// Must be assigned before verification, because onVerifiedProvidersAndPermissions
				// uses it without fetching it again.
				locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
				loadingText.setText(R.string.position_dialog_loading);

				verifyProvidersAndPermissions();
			} else {
				performPunchAction();
			}
		} catch (Exception e) {
			Log.exception("", e);
			performPunchAction();
		}
	}

	private void performPunchAction() {
		Log.debug("Performing punch action!");

		try {
			HashMap<String, String> params = new HashMap<>();
			Uri uri = Uri.parse(getIntent().getStringExtra("url"));
			// Each query parameter of the url is forwarded, so ?workplace=7 sends workplace=7; for
			// a repeated key only its first value is kept.
			for (String key : uri.getQueryParameterNames()) {
				params.put(key, uri.getQueryParameter(key));
			}

			// Replaces any address parameter already present in the url.
			if (address != null) {
				params.put("address", address);
			}

			JsonClient jsonClient = JsonClient.getInstance(this);
			jsonClient.queue(jsonClient.get("/ledger/punch", params, new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {
					Log.debug("Successfully punched!");
					try {
						// An action of "in" selects the punch-in message and EVENT_PUNCH_IN, and
						// any other value counts as a punch out; a parse failure is only logged
						// and the activity still finishes.
						LedgerPunch ledgerPunch = new Gson().fromJson(response, new TypeToken<LedgerPunch>() {}.getType());

						Toast.makeText(
							PunchActivity.this,
							ledgerPunch.getAction().equals("in") ? R.string.ledger_punch_success_in : R.string.ledger_punch_success_out,
							Toast.LENGTH_LONG
						).show();

						EventDispatcher.getInstance().notify(ledgerPunch.getAction().equals("in") ? LedgerActivity.EVENT_PUNCH_IN : LedgerActivity.EVENT_PUNCH_OUT);
					} catch (Exception e) {
						Log.exception("", e);
					}

					finish();
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					Log.exception("", error);
					Toast.makeText(PunchActivity.this, R.string.ledger_punch_failed, Toast.LENGTH_LONG).show();
				}
			}));
		} catch (Exception e) {
			Log.exception("", e);
			Toast.makeText(this, R.string.deeplink_generic_error, Toast.LENGTH_LONG).show();
		}
		// Runs right after the request is queued, or after it failed to build, so the activity
		// closes without waiting for the response; the listeners still post their toasts when it
		// arrives.
		finish();
	}

	/**
	 * Assigned in onCreate, and only on the GPS branch, which is the only path that calls
	 * verifyProvidersAndPermissions.
	 */
	private LocationManager locationManager;

	@SuppressLint("MissingPermission")
	@Override
	protected void onVerifiedProvidersAndPermissions() {
		// With no provider enabled no fix can arrive, so the punch goes out without an address
		// instead of waiting.
		if (isLocationAnyEnabled()) {
			// Each enabled provider gets a one-shot request on the calling thread's looper, since
			// the looper argument is null; the first to answer reaches onLocationChanged.
			if (isLocationGPSEnabled()) {
				locationManager.requestSingleUpdate(
					LocationManager.GPS_PROVIDER,
				this,
				null
		);
			}
			if (isLocationCoarseEnabled()) {
				locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, this, null);
			}
		} else {
			performPunchAction();
		}
	}

	@Override public void onLocationChanged(Location location) {
		// removeUpdates(this) cancels every outstanding request for this listener, so the other
		// provider's fix cannot start a second punch; a failure here is only logged.
		try {
			((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
		} catch (Exception e) {
			Log.exception("", e);
		}

		new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						Geocoder geocoder = new Geocoder(PunchActivity.this, Locale.getDefault());
						List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
						if (addresses.size() == 0) throw new Exception("No address returned");

						Address addr = addresses.get(0);

						List<String> addressLines = new ArrayList<>();

						for (Integer i = -1; i < addr.getMaxAddressLineIndex(); i++) {
							addressLines.add(addr.getAddressLine(i + 1));
						}

						address = TextUtils.join(", ", addressLines);
					} catch (Exception e) {
						Log.exception("Could not lookup address", e);
					}

					// Posted after both success and failure, so the punch always runs on the UI
					// thread once the lookup ends.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							performPunchAction();
						}
					});
				}
			}
		).start();
	}

	@Override
	public void onProviderDisabled(String provider) {}

	@Override
	public void onProviderEnabled(String provider) {}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {}
}
