/*
 * Screen for punching in and out of a work ledger. Every resume fetches /ledger/info, parses it
 * with Gson and switches the controls between a punched-in layout and a punched-out layout,
 * announcing the state through EventDispatcher. A punch goes straight to /ledger/punch when the
 * GPS setting is off. When it is on, the punch first runs the provider and permission checks, then
 * waits for a single location fix and a reverse geocode whose address text is sent as a parameter.
 * After each punch, whether it succeeded or failed, onResume runs again so the layout follows the
 * server, and a one-second handler loop keeps the timer text current.
 */
package pk.ixvator.app;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import pk.ixvator.Settings;
import pk.ixvator.api.JsonClient;
import pk.ixvator.api.Ledger;
import pk.ixvator.api.LedgerWorkplace;
import pk.ixvator.app.debug.Log;
import pk.ixvator.app.dialog.ListDialog;
import pk.ixvator.app.dialog.LoadingDialog;
import pk.ixvator.app.position.VerifyProvidersAndPermissionsActivity;
import pk.ixvator.app.util.Duration;
import pk.ixvator.app.util.EventDispatcher;

/**
 * The activity is its own LocationListener, so removeUpdates(this) cancels every request
 * registered here. It also receives the index chosen in the workplace list dialog.
 */
public class LedgerActivity extends VerifyProvidersAndPermissionsActivity implements LocationListener, ListDialog.ListDialogClickListener {

    /**
     * Both event names are sent by setupInterface on every load, not only on a change.
     * MainActivity listens for them to refresh its punched-in bar.
     */
    public static final String EVENT_PUNCH_IN   = "event.ledger.punch_in";
    public static final String EVENT_PUNCH_OUT  = "event.ledger.punch_out";

    private Settings settings;

    private CheckBox checkGPS;
    private EditText textComment;

    private LinearLayout linearActive;
    private TextView textTimer;
    private TextView textWorkplace;

    private Button buttonIn;
    private Button buttonOut;
    private ImageView buttonWorkplaces;

    private ListDialog listDialog;
    private LoadingDialog loadingDialog;
    /**
     * The Handler is created with the activity, so it posts to the main thread. It drives the
     * ticker loop and is cleared in onDestroy.
     */
    private final Handler handler = new Handler();

    /**
     * Holds the last server state and stays null until the first /ledger/info response.
     * performPunchAction and onListDialogItemClickListener dereference it without a null check.
     */
    private @Nullable Ledger ledger;
    /**
     * Set by a list pick and cleared by cancel. It is sent only when punching in.
     */
    private @Nullable LedgerWorkplace selectedWorkplace;
    /**
     * Filled by the background geocode thread and cleared before each new lookup and after it is
     * added to a punch, so one lookup feeds at most one punch.
     */
    private @Nullable String address;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.ledger_activity);

        settings        = Settings.getInstance(this);

        checkGPS        = findViewById(R.id.ledger_check_gps);
        textComment     = findViewById(R.id.ledger_text_comment);

        linearActive    = findViewById(R.id.ledger_linear_active);
        textTimer       = findViewById(R.id.ledger_text_timer);
        textWorkplace   = findViewById(R.id.ledger_text_workplace);

        buttonIn        = findViewById(R.id.ledger_button_punch_in);
        buttonOut       = findViewById(R.id.ledger_button_punch_out);
        buttonWorkplaces= findViewById(R.id.ledger_button_workplaces);

        // The ticker starts before any ledger is loaded, so it shows the empty-hours text until
        // setupInterface stores a ledger.
        ledgerLiveTicker();

        checkGPS.setChecked(settings.getLedgerGPS());
        // Each toggle is saved at once, and the punch handlers read the setting again at click
        // time, so a change applies to the next punch.
        checkGPS.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settings.setLedgerGPS(isChecked);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The dialog is created once and reused. setupInterface dismisses it, and the punch
        // handlers show it again.
        if(loadingDialog == null) loadingDialog = LoadingDialog.show(this);
        loadingDialog.setText(R.string.ledger_loading_dialog);

        try {
            final JsonClient jsonClient = JsonClient.getInstance(this);
            // This request also runs on the resumes triggered after a punch, which is how the
            // layout is rebuilt from server state.
            StringRequest request = jsonClient.get("/ledger/info", new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    Log.debug(response);

                    try {
                        Gson gson = new Gson();
                        Ledger ledger = gson.fromJson(response, new TypeToken<Ledger>(){}.getType());
                        setupInterface(ledger);

                    } catch (Exception error) {
                        Log.exception("", error);

                        Toast.makeText(LedgerActivity.this, R.string.ledger_loading_failed, Toast.LENGTH_SHORT).show();
                        finish();
                    }


                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.exception("", error);

                    Toast.makeText(LedgerActivity.this, R.string.ledger_loading_failed, Toast.LENGTH_LONG).show();
                    finish();
                }
            });

            jsonClient.queue(request);

        } catch (Exception error) {
            Log.exception("", error);

            Toast.makeText(LedgerActivity.this, R.string.ledger_loading_failed, Toast.LENGTH_LONG).show();
            finish();
        }

    }

    @Override
    protected void onDestroy() {
        // Without this, the ticker runnable would keep rescheduling itself after the activity is
        // gone.
        handler.removeCallbacksAndMessages(null);

        super.onDestroy();
    }

    /**
     * Refreshes the timer text once every second, until the screen is destroyed.
     */
    private void ledgerLiveTicker() {

        if(ledger == null || ledger.getActive() == null) {
            textTimer.setText(R.string.drive_empty_hrs);
        } else {
            // getSince is in seconds while Duration gets milliseconds. For example, 1,700,000,000
            // seconds becomes 1,700,000,000,000 ms.
            long millis = TimeUnit.SECONDS.toMillis(ledger.getActive().getSince());
            textTimer.setText(Duration.getDurationString(millis, System.currentTimeMillis()));
        }

        // The runnable reschedules itself every 1000 ms and reads the ledger field again on each
        // run, so a ledger stored by setupInterface shows within a second.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                ledgerLiveTicker();
            }
        }, 1000);
    }

    /**
     * Stores the parsed ledger and picks a layout. With an active entry it shows the workplace
     * label, comment box and punch-out button. Otherwise it shows the workplace picker and
     * punch-in button. It also re-enables the button that the click handler disabled.
     */
    private void setupInterface(Ledger ledger) {
        Log.debug("Setting up interface");

        this.ledger = ledger;

        if(this.ledger.getActive() != null) {

            // Notify it
            EventDispatcher.getInstance().notify(EVENT_PUNCH_IN);

            // An active entry with no workplace shows an empty label.
            textWorkplace.setText(this.ledger.getActive().getWorkplace() == null ? "" : this.ledger.getActive().getWorkplace().getName());
            linearActive.setVisibility(View.VISIBLE);

            // The box is cleared on every load so a comment from an earlier punch is not sent
            // again.
            textComment.setText("");
            textComment.setVisibility(View.VISIBLE);

            buttonWorkplaces.setVisibility(View.GONE);

            buttonIn.setVisibility(View.GONE);

            buttonOut.setVisibility(View.VISIBLE);
            buttonOut.setEnabled(true);

        } else {

            // Notify it
            EventDispatcher.getInstance().notify(EVENT_PUNCH_OUT);

            textWorkplace.setText("");
            linearActive.setVisibility(View.GONE);

            textComment.setText("");
            textComment.setVisibility(View.GONE);

            buttonWorkplaces.setVisibility(View.VISIBLE);

            buttonIn.setVisibility(View.VISIBLE);
            buttonIn.setEnabled(true);

            buttonOut.setVisibility(View.GONE);
        }

        loadingDialog.dismiss();
    }

    @Override @SuppressLint("MissingPermission")
    protected void onVerifiedProvidersAndPermissions() {
        // This is cleared first so a failed lookup cannot resend an address from an earlier punch.
        // In this class, verifyProvidersAndPermissions is called only by the two punch click
        // handlers.
        address = null;

        if(isLocationAnyEnabled()) {
            loadingDialog.setText(R.string.position_dialog_loading);

                try {
                    LocationManager locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);

                    // Both providers may be asked for a fix. The first fix delivered reaches
                    // onLocationChanged, which then removes the remaining request.
                    if (isLocationGPSEnabled()) {
                        locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, this, null);
                    }

                    if (isLocationCoarseEnabled()) {
                        locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, this, null);
                    }

                } catch (Exception error) {
                    Log.exception("", error);
                }
        }
    }

    /**
     * Does nothing while punched in or before the ledger loads. The dialog is built once from the
     * workplace names in list order and reused on later opens, so the index it reports lines up
     * with getWorkplaces().
     */
    public void openWorkplaceList(View button) {
        if(ledger != null && ledger.getActive() != null) return;

        if(listDialog == null) {
            if(ledger == null) return;

            ArrayList<String> items = new ArrayList<>();
            for (LedgerWorkplace workplace : ledger.getWorkplaces()) {
                items.add(workplace.getName());
            }

            listDialog = ListDialog.show(this, R.string.ledger_select_workplace_list, items);
        }

        listDialog.show();
    }

    /**
     * The same endpoint serves both directions. An address goes along only when the GPS setting is
     * on and a lookup produced one. A workplace goes along only when punching in with a selection,
     * and a comment only when punching out.
     */
    private void performPunchAction() {

        // Build the punch parameters
        final HashMap<String, String> parameters = new HashMap<>();
        if(this.settings.getLedgerGPS()) {
            if(address != null) {
                parameters.put("address", address);
                address = null;
            }
        }

        if(ledger.getActive() == null && selectedWorkplace != null) {
            // The id is sent as decimal text; for example, id 12 becomes "12".
            parameters.put("workplace", Integer.toString(selectedWorkplace.getId()));
        }

        if(ledger.getActive() != null) {
            parameters.put("comment", textComment.getText().toString());
        }

        JsonClient jsonClient = JsonClient.getInstance(this);
        jsonClient.queue(jsonClient.get("/ledger/punch", parameters, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // On success and on failure alike, onResume reloads the ledger, and its
                // setupInterface re-enables the buttons.
                onResume();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.exception("", error);

                Toast.makeText(LedgerActivity.this, R.string.ledger_punch_failed, Toast.LENGTH_LONG).show();
                onResume();
            }
        }));
    }

    /**
     * Disabling the button blocks repeat taps until setupInterface runs again. With GPS on, the
     * punch happens later through the location and geocode callbacks.
     */
    public void onClickPunchIn(View button) {
        buttonIn.setEnabled(false);
        loadingDialog.show();
        loadingDialog.setText(R.string.ledger_loading_in);

        if(settings.getLedgerGPS()) {
            verifyProvidersAndPermissions();

        } else {
            performPunchAction();
        }
    }

    /**
     * Mirrors onClickPunchIn. The direction is not passed along, because performPunchAction reads
     * it from the ledger's active entry.
     */
    public void onClickPunchOut(View button) {
        buttonOut.setEnabled(false);
        loadingDialog.show();
        loadingDialog.setText(R.string.ledger_loading_out);

        if(settings.getLedgerGPS()) {
            verifyProvidersAndPermissions();

        } else {
            performPunchAction();
        }
    }

    /**
     * The LocationListener interface requires these callbacks, but only onLocationChanged has work
     * to do.
     */
    @Override
    public void onProviderEnabled(String provider) {}

    @Override
    public void onProviderDisabled(String provider) {}

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {}

    ///////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////
    // Location listener below - This is used to scan address for location string.
    ///////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////

    @Override
    public void onLocationChanged(final Location location) {

        // Turn the location manager off again
        try {
            // This cancels whichever single update is still pending, such as the network request
            // after a GPS fix.
            LocationManager locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
            locationManager.removeUpdates(this);

        } catch (Exception error) {
            Log.exception("", error);
        }

        // Run the address lookup off the main UI thread, then punch on it
        new Thread(new Runnable() {
            @Override
            public void run() {

                // Geocoder lookups block, so they run on this thread, and only the punch is posted
                // back to the UI thread.
                ArrayList<String> addressFragments = new ArrayList<String>();
                try {
                    Geocoder geocoder = new Geocoder(LedgerActivity.this, Locale.getDefault());
                    List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);

                    // An empty result is treated like a failure, so the punch still goes out, just
                    // without an address.
                    if(addresses.size() == 0) throw new Exception("No address returned");

                    Address returnedAddress = addresses.get(0);

                    for (Integer i = -1; i < returnedAddress.getMaxAddressLineIndex(); i++) {
                        addressFragments.add(returnedAddress.getAddressLine(i+1));
                    }

                    // For example, the lines "A", "B" and "C" become "A, B, C".
                    address = TextUtils.join(", ", addressFragments);

                } catch (Exception error) {
                    Log.exception("Could not lookup address", error);
                }

                // The punch runs even when the lookup failed. In that case address is still null
                // from onVerifiedProvidersAndPermissions and is left out.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        performPunchAction();
                    }
                });
            }
        }).start();

    }

    @Override
    public void onListDialogItemClickListener(int index) {
        // The index maps straight into getWorkplaces() because the dialog items were built in that
        // same order.
        selectedWorkplace = ledger.getWorkplaces().get(index);
        textWorkplace.setText(selectedWorkplace.getName());
    }

    @Override
    public void onListDialogCancelListener() {
        // Cancelling clears the pick so the next punch-in carries no workplace.
        textWorkplace.setText("");
        selectedWorkplace = null;
    }
}
