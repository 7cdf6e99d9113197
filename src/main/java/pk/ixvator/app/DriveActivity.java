/*
 * Records a drive and hands its results to a browser screen. onCreate checks for a "url" extra and
 * starts the provider and permission check. onVerifiedProvidersAndPermissions creates the
 * LocationManager and loads the car list as JSON. onClickStart registers location updates and
 * starts a one-second ticker. Accepted fixes add up the distance and release queued inputs for
 * reverse geocoding. The stop input marks its batch as final, and when that lookup ends,
 * onFinalizedDrive stops updates and shows the submit button. onClickSubmit then packs the
 * distance, duration, addresses and mileage into query parameters of the given URL.
 */
package pk.ixvator.app;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import pk.ixvator.api.Car;
import pk.ixvator.api.JsonClient;
import pk.ixvator.app.debug.Log;
import pk.ixvator.app.dialog.ListDialog;
import pk.ixvator.app.dialog.LoadingDialog;
import pk.ixvator.app.position.VerifyProvidersAndPermissionsActivity;
import pk.ixvator.app.util.Bearing;
import pk.ixvator.app.util.Duration;

/**
 * Acts as the location listener for both providers and as the click target of the car list dialog.
 * Its tracker fields are null until a drive starts.
 */
@SuppressWarnings("MissingPermission")
public class DriveActivity extends VerifyProvidersAndPermissionsActivity implements LocationListener, ListDialog.ListDialogClickListener {
    /**
     * Passed to requestLocationUpdates as the minimum distance in metres between updates.
     * FREQUENCY_MS is both the minimum update interval and the age limit below which a stored fix
     * counts as fresh for address lookups.
     */
    public final static int FREQUENCY_M  = 10;
    public final static int FREQUENCY_MS = 5000; // ms
    /**
     * A fix whose accuracy radius is over 50 m is dropped in onLocationChanged and never reaches
     * the distance sum.
     */
    public static final int ACCURACY = 50; // m

    /**
     * Metres driven, as a sum of rounded segment lengths. Fractions are lost per segment: segments
     * of 12.4 m and 12.4 m add up to 24, not 24.8.
     */
    private Integer trackerDistance;
    /**
     * Last accepted fix. It is null until the first accurate fix after start, so that first fix
     * adds no distance.
     */
    private Location trackerLocation;
    /**
     * Epoch milliseconds at start. A non-null value means a drive is running, which the back-press
     * prompt, update registration and the timer display all check.
     */
    private Long trackerTime;

    private LinearLayout driveRoute;
    private EditText driveRouteStart;
    private EditText driveRouteCheckpoint;
    private EditText driveRouteStop;

    private TextView driveDistance;
    private TextView driveSpeed;
    private TextView driveBearing;
    private TextView driveTime;
    private EditText driveCar;
    private EditText driveCarMileage;
    private TextView driveAccuracyWarning;
    private TextView driveProvidersWarning;

    private Button buttonStart;
    private Button buttonCheckpoint;
    private Button buttonStop;
    private Button buttonSubmit;

    private LocationManager locationManager;

    private List<Car> carList;
    private ListDialog carListDialog;

    private LoadingDialog loadingDialog;
    /**
     * Created on the main thread, so the ticker's runnables run there. onDestroy removes them.
     */
    private final Handler handler = new Handler();

    /**
     * Inputs waiting for an address. Each is filled once by the next notifyGetAddressListeners
     * batch.
     */
    private ArrayList<EditText> getAddressListeners = new ArrayList<>();
    /**
     * Becomes true when the stop input is queued. From then on getAddressListen ignores calls and
     * location updates are not registered again.
     */
    private boolean getAddressListenersFinalized = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The dialog stays up through layout and the car list request, and each outcome of that
        // request dismisses it.
        loadingDialog = LoadingDialog.show(this);
        loadingDialog.setText(R.string.drive_dialog_status);

        // Populate layout
        setContentView(R.layout.drive_activity);
        driveRoute = findViewById(R.id.drive_route_view);
        driveRouteStart = findViewById(R.id.drive_text_start);
        driveRouteCheckpoint = findViewById(R.id.drive_text_checkpoint);
        driveRouteStop = findViewById(R.id.drive_text_stop);
        driveDistance = findViewById(R.id.drive_text_distance);
        driveSpeed = findViewById(R.id.drive_text_speed);
        driveBearing = findViewById(R.id.drive_text_bearing);
        driveTime = findViewById(R.id.drive_text_time);
        driveCar = findViewById(R.id.drive_text_car);
        driveCarMileage = findViewById(R.id.drive_text_mileage);
        buttonStart = findViewById(R.id.drive_button_start);
        buttonCheckpoint = findViewById(R.id.drive_button_checkpoint);
        buttonStop = findViewById(R.id.drive_button_stop);
        buttonSubmit = findViewById(R.id.drive_button_submit);
        driveAccuracyWarning = findViewById(R.id.drive_accuracy_warning);
        driveProvidersWarning = findViewById(R.id.drive_providers_warning);

        // Verify that a URL was provided
        if (!getIntent().hasExtra("url")) {
            Toast.makeText(this, R.string.error_no_url, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        verifyProvidersAndPermissions();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A null provider only re-evaluates the warnings and, while a drive runs, registers
        // updates again after returning from settings.
        onProviderStatusChanged(null);
    }

    @Override
    protected void onVerifiedProvidersAndPermissions() {
        // This is the only place locationManager is assigned. Code that touches it runs only after
        // a drive starts or inside try blocks.
        locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);

        // Prepare the car list
        JsonClient jsonClient = JsonClient.getInstance(this);
        jsonClient.queue(jsonClient.get("/mileagelog/cars/list", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.debug(response);
                try {
                    Gson gson = new Gson();
                    // The TypeToken carries the generic List<Car> type that Gson needs to build
                    // Car elements. On failure carList stays null and openCarsList does nothing.
                    carList = gson.fromJson(response, new TypeToken<List<Car>>(){}.getType());
                    // The loading dialog stays up until the car list has been parsed.
                    loadingDialog.dismiss();
                } catch (Exception e) {
                    Log.exception("", e);
                    loadingDialog.dismiss();
                    Toast.makeText(DriveActivity.this, R.string.drive_cars_failed, Toast.LENGTH_LONG).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.exception("", error);
                loadingDialog.dismiss();
                Toast.makeText(DriveActivity.this, R.string.drive_cars_failed, Toast.LENGTH_LONG).show();
            }
        }));
    }

    /**
     * Prepares for looking up the address of the current location into the given input.
     * @param input Input data like a checkpoint element
     * @param isFinal Input data is last
     */
    private void getAddressListen(EditText input, boolean isFinal) {
        // If already listening, or the finalization already has taken place
        if (getAddressListeners.contains(input) == true || getAddressListenersFinalized == true) {
            return;
        }

        // The flag is set when a final input is queued. With start(false) then stop(true), a later
        // checkpoint call returns early.
        getAddressListenersFinalized = isFinal;
        getAddressListeners.add(input);
        // The input is disabled until injectAddress fills it and enables it again.
        input.setText(R.string.drive_address_loading);
        input.setEnabled(false);

        // Notify immediately if a recent location is available
        if (trackerLocation != null && trackerLocation.getTime() + FREQUENCY_MS >= java.util.Calendar.getInstance().getTime().getTime()) {
            notifyGetAddressListeners(trackerLocation);
        }
    }

    private void notifyGetAddressListeners(final Location location) {
        if (getAddressListeners.size() < 1) {
            // Don't notify if there are no listeners :)
            return;
        }
        // Copying and clearing the queue means inputs queued while this lookup runs form the next
        // batch instead of being lost or filled twice.
        final ArrayList<EditText> listeners = new ArrayList<>(getAddressListeners);
        getAddressListeners.clear();
        // Only the batch that holds the stop input, queued last, ends the drive.
        final boolean isFinal = getAddressListenersFinalized;
        // The address lookup runs off the main thread; the inputs are filled on it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Geocoder geocoder = new Geocoder(DriveActivity.this, java.util.Locale.getDefault());
                    // Geocoder.getFromLocation blocks on a lookup, which is why this runs on a
                    // worker thread. It asks for at most one result.
                    List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                    if (addresses.size() == 0) {
                        throw new Exception("No address returned");
                    }
                    Address address = addresses.get(0);
                    ArrayList<String> addressFragments = new ArrayList<>();
                    for (Integer i = -1; i < address.getMaxAddressLineIndex(); i++) {
                        addressFragments.add(address.getAddressLine(i + 1));
                    }
                    final String addressString = TextUtils.join(", ", addressFragments);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            for (EditText listener : listeners) {
                                injectAddress(listener, addressString);
                            }
                        }
                    });
                } catch (Exception e) {
                    Log.exception("Could not lookup address", e);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            for (EditText listener : listeners) {
                                injectAddress(listener, R.string.drive_address_failed);
                            }
                        }
                    });
                }
                // This is posted after the fill runnable, so on the main thread the inputs are
                // filled before the drive is finalized, whether the lookup succeeded or not.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isFinal) {
                            onFinalizedDrive();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Re-enabling lets the user correct the address before submitting.
     */
    private void injectAddress(EditText input, String value) {
        input.setText(value);
        input.setEnabled(true);
    }

    private void injectAddress(EditText input, @StringRes int id) {
        injectAddress(input, getString(id));
    }

    @Override
    public void onLocationChanged(Location location) {
        Log.debug("Location changed!");
        // A skipped fix leaves trackerLocation unchanged, so the next accepted fix is measured
        // from the last accepted one.
        if (location.getAccuracy() > ACCURACY) {
            Log.debug("Location was considered too inaccurate, skipping");
            return;
        }

        if (trackerLocation != null) {
            // Example: consecutive accepted fixes 40.6 m apart add 41 m.
            trackerDistance += Math.round(location.distanceTo(trackerLocation));
        }

        trackerLocation = location;
        // Each accepted fix flushes the queue, so addresses use the newest position.
        notifyGetAddressListeners(location);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        // All three provider callbacks route to onProviderStatusChanged, which ignores the
        // provider name and checks every provider again.
        onProviderStatusChanged(provider);
    }

    @Override
    public void onProviderEnabled(String provider) {
        onProviderStatusChanged(provider);
    }

    @Override
    public void onProviderDisabled(String provider) {
        onProviderStatusChanged(provider);
    }

    @SuppressLint("MissingPermission")
    private void onProviderStatusChanged(@Nullable String provider) {
        try {
            if (isLocationGPSEnabled()) {
                driveAccuracyWarning.setVisibility(View.GONE);

                // Updates are only registered while a drive is running, from onClickStart, which
                // sets trackerTime, until the stop is pressed. This lets onResume call in before
                // locationManager exists, and after the drive is finalized.
                if (trackerTime != null && !getAddressListenersFinalized) {
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, FREQUENCY_MS, FREQUENCY_M, DriveActivity.this);
                }
            } else {
                // With GPS off, updates come only from the network provider, so the accuracy
                // warning is shown.
                driveAccuracyWarning.setVisibility(View.VISIBLE);
            }
            if (isLocationCoarseEnabled() && trackerTime != null && !getAddressListenersFinalized) {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, FREQUENCY_MS, FREQUENCY_M, DriveActivity.this);
            }

            if (!isLocationAnyEnabled()) {
                driveProvidersWarning.setVisibility(View.VISIBLE);
                // When no provider is on, the providers warning replaces the accuracy warning
                // instead of both showing.
                driveAccuracyWarning.setVisibility(View.GONE);
            } else {
                driveProvidersWarning.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            Log.exception("", e);
        }
    }

    /**
     * Runs once a second from onClickStart until onDestroy, including after the drive is
     * finalized.
     */
    private void driveLiveTicker() {
        refreshIndicators();

        // Movement under FREQUENCY_M may bring no new fix. A fix older than 5000 ms is then used
        // for waiting inputs so they are not left loading.
        if (trackerLocation != null && getAddressListeners.size() > 0 &&
                java.util.Calendar.getInstance().getTime().getTime() - trackerLocation.getTime() > FREQUENCY_MS) {
            notifyGetAddressListeners(trackerLocation);
        }

        // Setup next tick
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                driveLiveTicker();
            }
        }, 1000);
    }

    @SuppressLint({"SetTextI18n", "DefaultLocale"})
    private void refreshIndicators() {
        // Each indicator has its own try, so one failure does not block the others.
        try {
            // The timer freezes once the stop input has been queued.
            if (trackerTime != null && !getAddressListenersFinalized) {
                driveTime.setText(Duration.getDurationString(trackerTime, java.util.Calendar.getInstance().getTime().getTime()));
            }
        } catch (Exception e) {
            Log.exception("", e);
        }
        try {
            if (trackerDistance != null) {
                // Below 1000 m the value shows as metres. Above it, km are rounded: 1499 m shows 1
                // km and 1500 m shows 2 km.
                String indicator = trackerDistance < 1000 ?
                        trackerDistance + getString(R.string.drive_unit_m) :
                        Math.round(trackerDistance / 1000f) + " " + getString(R.string.drive_unit_km);
                driveDistance.setText(indicator);
            }
        } catch (Exception e) {
            Log.exception("", e);
        }
        try {
            if (trackerLocation != null) {
                driveBearing.setText(Bearing.getBearingStringIndicator(trackerLocation.getBearing(), this));
            } else {
                driveBearing.setText("--");
            }
        } catch (Exception e) {
            Log.exception("", e);
        }
        try {
            if (trackerLocation != null) {
                // getSpeed is in m/s, and multiplying by 3.6 gives km/h: 10 m/s shows 36.
                driveSpeed.setText(Math.round(trackerLocation.getSpeed() * 3.6) + " " + getString(R.string.drive_unit_kmh));
            } else {
                driveSpeed.setText("0 " + getString(R.string.drive_unit_kmh));
            }
        } catch (Exception e) {
            Log.exception("", e);
        }
    }

    @SuppressLint("MissingPermission")
    public void onClickStart(View view) {
        driveRoute.setVisibility(View.VISIBLE);
        driveRouteStart.setVisibility(View.VISIBLE);
        // The start input is queued before trackerLocation is cleared below. Its address comes
        // from the first accepted fix or from the ticker.
        getAddressListen(driveRouteStart, false);
        buttonStart.setVisibility(View.GONE);
        buttonCheckpoint.setVisibility(View.VISIBLE);
        buttonStop.setVisibility(View.VISIBLE);

        // trackerTime is set before onProviderStatusChanged so the update registration there goes
        // ahead. The hidden start button keeps this from running twice.
        trackerDistance = 0;
        trackerTime = java.util.Calendar.getInstance().getTime().getTime();
        trackerLocation = null;
        onProviderStatusChanged(null);
        driveLiveTicker();
    }

    public void onClickCheckpoint(View view) {
        // Only one checkpoint per drive, since the button is hidden once used.
        buttonCheckpoint.setVisibility(View.GONE);
        driveRouteCheckpoint.setVisibility(View.VISIBLE);
        getAddressListen(driveRouteCheckpoint, false);
    }

    public void onClickStop(View view) {
        buttonStop.setVisibility(View.GONE);
        buttonCheckpoint.setVisibility(View.GONE);
        driveRouteStop.setVisibility(View.VISIBLE);
        // Queuing with isFinal true ends the drive only after this lookup finishes. A checkpoint
        // still waiting joins the same batch.
        getAddressListen(driveRouteStop, true);
    }

    private void onFinalizedDrive() {
        // After updates are removed, no more distance is added, so the submitted distance is fixed
        // here.
        locationManager.removeUpdates(this);
        buttonSubmit.setVisibility(View.VISIBLE);
    }

    public void openCarsList(View view) {
        // The dialog is built once from carList. Its item indices match carList order, and
        // onListDialogItemClickListener relies on that. Without a loaded list it does not open.
        if (carList == null) {
            return;
        }
        if (carListDialog == null) {
            ArrayList<String > carListStrings = new ArrayList<>();
            for (Car option : carList) {
                carListStrings.add(option.getText());
            }
            carListDialog = ListDialog.show(this, R.string.drive_select_car_list, carListStrings);
        }
        carListDialog.show();
    }

    public void onClickLocationSettings(View view) {
        Intent i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivity(i);
    }

    public void onClickSubmit(View view) {
        try {
            String carMileageString = driveCarMileage.getText().toString();
            // An empty field counts as 0, and a decimal like 12345.6 rounds to 12346. Non-numeric
            // text throws and is reported by the catch below.
            Integer carMileageStart = carMileageString.length() > 0 ? Math.round(Float.parseFloat(carMileageString)) : 0;
            // Example: a start of 12345 plus round(2.6 km) = 3 gives 12348.
            Integer carMileageStop = carMileageStart + Math.round(trackerDistance / 1000f);
            // Time from start to submit, not to stop, in hours: 5,400,000 ms gives 1.5.
            Float duration = (java.util.Calendar.getInstance().getTime().getTime() - trackerTime) / (float)1000 / 60 / 60;

            // Uri.Builder encodes each value, so addresses with commas or spaces stay intact.
            Uri.Builder uriBuilder = Uri.parse(getIntent().getStringExtra("url")).buildUpon();
            uriBuilder.appendQueryParameter("duration", duration.toString());
            uriBuilder.appendQueryParameter("distance", Integer.toString(Math.round(trackerDistance / 1000f)));
            uriBuilder.appendQueryParameter("car", driveCar.getText().toString());
            uriBuilder.appendQueryParameter("address_start", driveRouteStart.getText().toString());
            uriBuilder.appendQueryParameter("address_stop", driveRouteStop.getText().toString());
            uriBuilder.appendQueryParameter("address_checkpoint", driveRouteCheckpoint.getText().toString());
            uriBuilder.appendQueryParameter("mileage_start", carMileageStart.toString());
            uriBuilder.appendQueryParameter("mileage_stop", carMileageStop.toString());

            Intent i = new Intent(DriveActivity.this, BrowserActivity.class);
            i.putExtra("url", uriBuilder.build().toString());
            startActivity(i);
            // Finishing means the back button in the browser does not return to a finished drive.
            finish();
        } catch (Exception e) {
            Log.exception("Could not compile URI", e);
            Toast.makeText(this, R.string.drive_url_forward_failed, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onDestroy() {
        // Without this the ticker would keep posting itself and holding the activity after
        // destruction.
        handler.removeCallbacksAndMessages(null);
        try {
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
            if (locationManager != null) {
                locationManager.removeUpdates(this);
            }
        } catch (Exception e) {
            Log.exception("Failed to close dialog", e);
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Once a drive has started, leaving needs confirmation, because finishing drops all
        // recorded data. "No" just closes the dialog.
        if (trackerTime != null) {
            new AlertDialog.Builder(this).setMessage(R.string.drive_cancel_warning)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            finish();
                        }
                    })
                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                        }
                    }).show();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onListDialogItemClickListener(int index) {
        try {
            // The index follows carList order, which openCarsList used to build the dialog. The
            // mileage set here is read by onClickSubmit as the start mileage.
            driveCar.setText(carList.get(index).getRegistration());
            driveCarMileage.setText(carList.get(index).getMileage());
            carListDialog.dismiss();
        } catch (Exception e) {
            Log.exception("", e);
        }
    }

    /**
     * Cancelling the car list leaves the car and mileage fields unchanged.
     */
    @Override
    public void onListDialogCancelListener() {

    }
}
