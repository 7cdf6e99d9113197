/*
 * Scans a QR code and opens its content as a deep link. A JSON payload holding a workplace object
 * is rewritten into a punch link that carries the workplace id. Any other text is opened as is
 * with ACTION_VIEW. The activity finishes after every result and shows a toast when nothing was
 * scanned or nothing could open it.
 */
package pk.ixvator.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;

import java.net.URLEncoder;

import org.json.JSONObject;

import pk.ixvator.app.debug.Log;

public class QrReaderActivity extends AppCompatActivity {

	private static final int REQUEST_QRCODE_SCAN = 100;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.debug("Looking for QR-code");
			IntentIntegrator integrator = new IntentIntegrator(this);
		integrator.setCaptureActivity(QrReaderCaptureActivity.class);

		integrator.setBeepEnabled(false);
			integrator.setPrompt("");
			integrator.setRequestCode(REQUEST_QRCODE_SCAN);

			Intent intent = integrator.createScanIntent();
		// NO_HISTORY keeps the scanner screen off the back stack once the user leaves it.
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

			startActivityForResult(intent, REQUEST_QRCODE_SCAN);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent result) {
		if (requestCode == REQUEST_QRCODE_SCAN) {
			if (result != null && result.hasExtra("SCAN_RESULT")) {
				String str = result.getStringExtra("SCAN_RESULT");

				Log.debug("QRCode result: " + str);

				try {
					JSONObject jsonObject = new JSONObject(str);

					if (jsonObject.has("workplace")) {
						// The inner ledger URL is URL-encoded because it travels as the url
						// parameter of the punch link; a workplace without an id yields 0.
						str = "timeapp://action/punch?url=" + URLEncoder.encode("https://ledger.example/mobile/ledger/punch?qr-code=true&workplace=" + jsonObject.getJSONObject("workplace").optInt("id", 0), "utf-8");
					}
				} catch (Exception e) {
					// Plain-text payloads land here and are opened unchanged below.
					Log.exception("QR-code is not a JSON object", e);
				}

				try {
					Uri uri = Uri.parse(str);
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(uri);
					startActivity(intent);
				} catch (Exception e) {
					Toast.makeText(this, R.string.deeplink_qrcode_failed, Toast.LENGTH_SHORT).show();
					Log.exception("Failed to scan QR-code", e);
				}
			} else {
				Log.debug("Showing error toast");
				Toast.makeText(this, R.string.deeplink_qrcode_failed, Toast.LENGTH_SHORT).show();
			}
		}

		// Runs for every request code, so this activity never stays open after a result.
		finish();
	}
}
