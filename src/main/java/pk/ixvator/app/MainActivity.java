/*
 * Home screen showing the user's name and company, a menu grid loaded from /menu, and a bar with
 * the time since punching in. Ledger status comes from /ledger/info. LedgerActivity's events keep
 * it current: a punch-out clears the stored ledger so the next tick hides the bar, and a punch-in
 * triggers a reload. loadLedgerStatus does nothing while a ledger is held, and the tick loop ends
 * once the ledger becomes null, so each successful load starts one loop. Menu taps open the item's
 * instruction as a VIEW intent, and data URIs that arrive with an intent are passed on to
 * DeepLinkActivity.
 */
package pk.ixvator.app;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;
import java.util.concurrent.TimeUnit;

import pk.ixvator.Settings;
import pk.ixvator.api.Item;
import pk.ixvator.api.JsonClient;
import pk.ixvator.api.Ledger;
import pk.ixvator.app.debug.Log;
import pk.ixvator.app.dialog.LoadingDialog;
import pk.ixvator.app.menu.MenuAdapter;
import pk.ixvator.app.util.Duration;
import pk.ixvator.app.util.EventDispatcher;

public class MainActivity extends AppCompatActivity implements EventDispatcher.EventListener {

    private LinearLayout ledgerView;
    private TextView ledgerTime;
    /**
     * Created with the activity, so it posts to the main thread. onDestroy clears it to stop the
     * tick loop.
     */
    private final Handler handler = new Handler();

    /**
     * Held only while an active entry exists. ledgerTickInterval and the punch-out event set it
     * back to null, which allows the next load.
     */
    private @Nullable Ledger ledger;

    @Override
    @SuppressLint("SetTextI18n")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main_activity);

        ledgerView      = findViewById(R.id.main_view_ledger);
        ledgerTime      = findViewById(R.id.main_ledger_time);

        // User data
        Settings settings = Settings.getInstance(this);
        TextView userText = findViewById(R.id.main_text_user);
        // Shown as "name, company".
        userText.setText(settings.getName() + ", " + settings.getCompany());

        // Add the main navigation
        loadMainNavigation();

        // Load the ledger status
        loadLedgerStatus();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Load the ledger status
        loadLedgerStatus();
    }

    private void loadMainNavigation() {
        final GridView gridView = findViewById(R.id.main_grid_view);
        final LoadingDialog loadingDialog = LoadingDialog.show(this);
        JsonClient jsonClient = JsonClient.getInstance(this);

        loadingDialog.setText(R.string.main_dialog_status);

        try {
            jsonClient.queue(jsonClient.get("/menu", new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    Gson gson = new Gson();

                    try {
                        // The list is captured as final so the click handler indexes the same list
                        // that fills the adapter.
                        final List<Item> items = gson.fromJson(response, new TypeToken<List<Item>>(){}.getType());

                        MenuAdapter menuAdapter = new MenuAdapter(MainActivity.this, items);

                        gridView.setAdapter(menuAdapter);
                        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                try {
                                    // Parse the instruction
                                    Uri instruction = Uri.parse(items.get(position).getInstruction());

                                    // Open it!
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    intent.setData(instruction);
                                    startActivity(intent);

                                } catch (Exception error) {
                                    Toast.makeText(MainActivity.this, R.string.main_action_error, Toast.LENGTH_SHORT).show();
                                }
                            }
                        });

                    } catch (Exception error) {
                        Log.exception("Error while loading main menu", error);
                    }

                    // Dismiss the loading dialog
                    loadingDialog.dismiss();

                    // Proxy any action request via URL scheme
                    if(getIntent().getData() != null) {
                        Log.debug("MainActivity proxying: " + getIntent().getData().toString());

                        onNewIntent(getIntent());
                    }

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                    // Dismiss the loading dialog
                    loadingDialog.dismiss();

                    try {
                        // networkResponse can be null for errors with no HTTP reply, such as a
                        // lost connection. The resulting exception lands in the catch below, which
                        // shows the generic menu error.
                        if (error.networkResponse.statusCode == 401) {
                            // Authentication failed, show login instead
                            Intent intent = new Intent(MainActivity.this, LoginActivity.class);
                            // A 401 opens the login screen. In every error case, the finish call
                            // below closes this screen.
                            startActivity(intent);

                            Toast.makeText(MainActivity.this, R.string.main_please_login, Toast.LENGTH_LONG).show();

                        } else if (error.networkResponse.statusCode == 404) {
                            Toast.makeText(MainActivity.this, R.string.main_not_available, Toast.LENGTH_LONG).show();

                        } else {
                            Toast.makeText(MainActivity.this, R.string.main_menu_error, Toast.LENGTH_LONG).show();
                        }

                    } catch (Exception recover) {
                        Toast.makeText(MainActivity.this, R.string.main_menu_error, Toast.LENGTH_LONG).show();

                        Log.exception("", recover);
                    }

                    // Finish it!
                    finish();
                }
            }));
        } catch (Exception error) {
            Log.exception("Woops", error);
        }
    }

    private void loadLedgerStatus() {
        // While a ledger is held its tick loop is already running, so no second request or loop
        // starts.
        if(ledger != null) return;

        try {
            Log.debug("Main loading ledger status...");

            // Listen for ledger updates
            EventDispatcher.getInstance().register(this, LedgerActivity.EVENT_PUNCH_OUT);
            EventDispatcher.getInstance().register(this, LedgerActivity.EVENT_PUNCH_IN);

            // Make a proper check up
            JsonClient jsonClient = JsonClient.getInstance(this);
            jsonClient.queue(jsonClient.get("/ledger/info", new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    Log.debug(response);

                    try {
                        Gson gson = new Gson();
                        MainActivity.this.ledger = gson.fromJson(response, new TypeToken<Ledger>(){}.getType());
                        ledgerTickInterval();

                    } catch (Exception error) {
                        Log.exception("", error);
                    }

                }
            }, null));

        } catch (Exception error) {
            Log.exception("", error);
        }
    }

    @Override
    protected void onDestroy() {
        // This unregisters every event, so the dispatcher stops calling a destroyed activity.
        EventDispatcher.getInstance().remove(this);
        handler.removeCallbacksAndMessages(null);

        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Only intents that carry data are forwarded. DeepLinkActivity receives just that URI.
        if(intent.getData() != null) {

            final Intent deepLinkIntent = new Intent(this, DeepLinkActivity.class);
            deepLinkIntent.setData(intent.getData());

            startActivity(deepLinkIntent);
        }

        super.onNewIntent(intent);
    }

    /**
     * Shows the bar while an active entry exists and schedules the next tick one second later.
     * Otherwise it hides the bar and drops the ledger, which ends the loop.
     */
    private void ledgerTickInterval() {
        Log.debug("Main ledger tick!");
        if(ledger != null && ledger.getActive() != null) {

            ledgerView.setVisibility(View.VISIBLE);

            handler.postDelayed(new Runnable() {
                @Override
                @SuppressLint("SetTextI18n")
                public void run() {
                    // The field is read again on each tick, so a punch-out event that nulls it is
                    // seen within a second.
                    Ledger ledger = MainActivity.this.ledger;

                    // Ledger still referenced?
                    if(ledger != null && ledger.getActive() != null) {
                        try {
                            ledgerTime.setText(getString(R.string.ledger_punched_in) + " " + Duration.getDurationString(TimeUnit.SECONDS.toMillis(ledger.getActive().getSince()), System.currentTimeMillis()));
                        } catch (Exception error) {
                            Log.exception("", error);
                        }
                    }

                    ledgerTickInterval();
                }
            }, 1000);

        } else {
            ledgerView.setVisibility(View.GONE);

            // Clearing the ledger lets a later loadLedgerStatus fetch again instead of returning
            // early.
            ledger = null;
        }
    }

    @Override
    public void onEventDispatcherNotification(String event) {
        // A punch-out only clears the field. The running tick then hides the bar on its next pass.
        if(event.equals(LedgerActivity.EVENT_PUNCH_OUT)) {
            ledger = null;
        }

        if(event.equals(LedgerActivity.EVENT_PUNCH_IN)) {
            // A punch-in reloads only when no ledger is held, because loadLedgerStatus returns
            // early otherwise.
            loadLedgerStatus();
        }
    }
}
