/*
 * Handles incoming deep links by reading the first path segment of the URI and starting the
 * matching screen, passing on its url query parameter where one is needed, then always closes
 * itself. The logout action clears the stored credentials and restarts at the login screen in a
 * fresh task. Any exception while reading the link, such as a missing URI, shows a generic error
 * toast and finishes.
 */
package pk.ixvator.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import java.util.List;

import pk.ixvator.Settings;
import pk.ixvator.app.debug.Log;

public class DeepLinkActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // A null URI makes the toString call throw, which leads to the generic error toast.
            Uri uri = getIntent().getData();
            Log.debug(uri.toString());
            this.performProxyAction(uri);
        } catch (Exception e) {
            Toast.makeText(this, R.string.deeplink_generic_error, Toast.LENGTH_LONG).show();
            Log.exception("Could not read action", e);
            this.finish();
        }
    }

    private void performProxyAction(Uri uri) {
        List<String> segments = uri.getPathSegments();

        if (segments.size() == 0) {
            Toast.makeText(this, R.string.deeplink_no_instruction, Toast.LENGTH_LONG).show();
            this.finish();
            return;
        }

        // Only the first segment selects the action; further segments are ignored.
        switch (segments.get(0)) {
            case "menu": {
                this.startActivity(new Intent(this, MainActivity.class));
                break;
            }
            case "logout": {
                Settings settings = Settings.getInstance(this);
                // Clears token, email and password; name, company and the Firebase token stay
                // stored.
                settings.clearCredentials();

                Intent intent = new Intent(this, LoginActivity.class);
                // NEW_TASK together with CLEAR_TASK removes the existing activities, so Back
                // cannot return to screens from before the logout.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                this.startActivity(intent);
                break;
            }
            case "ledger": {
                // Only checks that the parameter name is present, so an empty url value still
                // passes.
                if (!uri.getQueryParameterNames().contains("url")) {
                    Toast.makeText(this, R.string.deeplink_no_action, Toast.LENGTH_SHORT).show();
                    break;
                }

                Intent intent = new Intent(this, LedgerActivity.class);
                // getQueryParameter returns the decoded value, so an encoded URL inside the link
                // arrives in its plain form.
                intent.putExtra("url", uri.getQueryParameter("url"));
                this.startActivity(intent);
                break;
            }
            case "position": {
                if (!uri.getQueryParameterNames().contains("url")) {
                    Toast.makeText(this, R.string.deeplink_no_action, Toast.LENGTH_SHORT).show();
                    break;
                }

                Intent intent = new Intent(this, PositionActivity.class);
                intent.putExtra("url", uri.getQueryParameter("url"));
                this.startActivity(intent);
                break;
            }
            case "punch": {
                if (!uri.getQueryParameterNames().contains("url")) {
                    Toast.makeText(this, R.string.deeplink_no_action, Toast.LENGTH_SHORT).show();
                    break;
                }

                Intent intent = new Intent(this, PunchActivity.class);
                intent.putExtra("url", uri.getQueryParameter("url"));
                this.startActivity(intent);
                break;
            }
            case "browse": {
                if (!uri.getQueryParameterNames().contains("url")) {
                    Toast.makeText(this, R.string.deeplink_no_action, Toast.LENGTH_SHORT).show();
                    break;
                }

                Intent intent = new Intent(this, BrowserActivity.class);
                intent.putExtra("url", uri.getQueryParameter("url"));
                this.startActivity(intent);
                break;
            }
            case "drive": {
                if (!uri.getQueryParameterNames().contains("url")) {
                    Toast.makeText(this, R.string.deeplink_no_action, Toast.LENGTH_SHORT).show();
                    break;
                }

                Intent intent = new Intent(this, DriveActivity.class);
                intent.putExtra("url", uri.getQueryParameter("url"));
                this.startActivity(intent);
                break;
            }
            case "toast": {
                // The message parameter is shown as given; this case finishes here and again after
                // the switch.
                Toast.makeText(this, uri.getQueryParameter("message"), Toast.LENGTH_SHORT).show();
                this.finish();
                break;
            }
            case "qr-code": {
                // Unlike the cases above, url is not checked here, so a link without it passes a
                // null extra.
                Intent intent = new Intent(this, QrReaderActivity.class);
                intent.putExtra("url", uri.getQueryParameter("url"));
                this.startActivity(intent);
                break;
            }
            default: {
                Toast.makeText(this, R.string.deeplink_no_action, Toast.LENGTH_LONG).show();
                break;
            }
        }

        // Reached after every case, so this activity never stays on screen.
        this.finish();
    }
}
