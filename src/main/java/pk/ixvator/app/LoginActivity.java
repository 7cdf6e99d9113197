/*
 * Login screen that first tries stored credentials and otherwise takes an email and password from
 * the form. Startup waits for the Firebase instance ID task to finish, whether it succeeded or
 * not, and then calls checkAuthentication. checkAuthentication sends a /authenticate request with
 * the Firebase token and, on a usable reply, stores the token, name and company and opens
 * MainActivity. Connection failures show a hint, while other errors clear the stored credentials;
 * both end by refilling the form and dismissing the loading dialog. loginAction saves the typed
 * values to Settings before running the same check, which reads only Settings and never the form.
 */
package pk.ixvator.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.gson.Gson;

import java.net.URLEncoder;
import java.util.HashMap;

import pk.ixvator.Settings;
import pk.ixvator.api.JsonClient;
import pk.ixvator.api.Token;
import pk.ixvator.app.debug.Log;
import pk.ixvator.app.dialog.LoadingDialog;

public class LoginActivity extends AppCompatActivity {

    EditText emailText, passwordText;
    TextView connectionInfoText;

    LoadingDialog loadingDialog;
    JsonClient jsonClient;

    Settings settings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.login_activity);

        // Assign all global objects
        jsonClient      = JsonClient.getInstance(this);
        // The dialog is shown from the start and kept until the first authentication check ends.
        loadingDialog   = LoadingDialog.show(this);

        settings = Settings.getInstance(this);

        emailText           = findViewById(R.id.login_email);
        passwordText        = findViewById(R.id.login_password);
        connectionInfoText  = findViewById(R.id.login_connection_info);

        // Check the firebase token first
        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
            @Override
            public void onSuccess(InstanceIdResult instanceIdResult) {
                Log.debug("Firebase messaging token received");

                settings.setFirebaseToken(instanceIdResult.getToken());
            }
        });

        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
            @Override
            public void onComplete(@NonNull Task<InstanceIdResult> task) {

                // Check authentication
                checkAuthentication();
            }
        });
    }

    ////////////////////////////////////////////////////////////////////////////////////////////
    // Checkup the credentials
    ////////////////////////////////////////////////////////////////////////////////////////////
    private void loginFailedResetCredentials() {

        // Puts the stored credentials back into the form so the user can correct them.
        if(settings.hasCredentials()) {
            // Try fill in those credentials
            emailText.setText(settings.getEmailAddress());
            passwordText.setText(settings.getPassword());
        }

        loadingDialog.dismiss();
    }

    private void checkAuthentication() {

        // With nothing stored there is nothing to check, so only the form remains.
        if(!settings.hasCredentials()) {
            loadingDialog.dismiss();
            return;
        }

        // This avoids re-showing the dialog when onCreate already left it showing.
        if(!loadingDialog.isShowing()) {
            loadingDialog.show();
            loadingDialog.setText(R.string.login_dialog_status);
        }

        final HashMap<String, String> params = new HashMap<>();
        params.put("client", "android");
        // The token comes from Settings, which holds whatever the Firebase success listener last
        // stored.
        params.put("firebase-token", settings.getFirebaseToken());

        try {
            final StringRequest request = this.jsonClient.get("/authenticate", params, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    Log.debug("Authenticate response received");

                    try {
                        Gson gson = new Gson();
                        Token token = gson.fromJson(response, Token.class);

                        // These values are stored before the check below. If hasTokenCredentials
                        // then fails, they stay stored and the form is refilled.
                        settings.setToken(token.getToken());
                        settings.setName(token.getName());
                        settings.setCompany(token.getCompany());

                        if(settings.hasTokenCredentials()) {
                            Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                            startActivity(intent);
                            // Finishing takes the login screen off the back stack once
                            // MainActivity is open.
                            finish();

                            return;
                        }

                    } catch (Exception error) {
                        Log.exception("Could not parse response", error);
                    }

                    loginFailedResetCredentials();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                    // Only a rejection clears credentials, so an unreachable or slow server leaves
                    // a saved login in place for the next try.
                    if(error instanceof NoConnectionError || error instanceof TimeoutError) {
                        Log.exception("No server available", error);

                        Toast.makeText(LoginActivity.this, R.string.login_timeapp_unavailable, Toast.LENGTH_SHORT).show();
                        connectionInfoText.setVisibility(View.VISIBLE);

                    } else {
                        Log.exception("No credentials", error);

                        settings.clearCredentials();

                        // Let the user know the credentials were rejected
                        Toast.makeText(LoginActivity.this, R.string.login_credentials, Toast.LENGTH_LONG).show();
                    }

                    loginFailedResetCredentials();
                }
            });

            jsonClient.queue(request);

        } catch (Exception error) {
            Log.exception("", error);
        }
    }

    /**
     * Saves the form values first because checkAuthentication reads credentials only from
     * Settings.
     */
    public void loginAction(View view) {

        settings.setEmailAddress(emailText.getText().toString());
        settings.setPassword(passwordText.getText().toString());

        checkAuthentication();
    }

    public void recoverAction(View view) {

        try {
            Intent intent = new Intent(this, BrowserActivity.class);
            // The email is URL-encoded with UTF-8 so it survives as a query value; for example,
            // "a+b@x" becomes "a%2Bb%40x".
            intent.putExtra("url", "https://accounts.example/mobile/recover?email=" + URLEncoder.encode(emailText.getText().toString(), "utf-8"));

            startActivity(intent);
        } catch (Exception error) {
            Log.exception("", error);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Dismissing here keeps the dialog's window from outliving the activity.
        loadingDialog.dismiss();
    }
}
