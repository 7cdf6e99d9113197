/*
 * Builds GET requests against the endpoint URI from Settings and runs them on one shared Volley
 * queue. get only builds and returns the request; it runs once it is passed to queue. Query
 * parameters are appended from the optional map. If Settings holds an email and a password when
 * the request is sent, an HTTP Basic Authorization header replaces the default headers.
 */
package pk.ixvator.api;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.util.Base64;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;

import pk.ixvator.Settings;
import pk.ixvator.app.debug.Log;

public class JsonClient {
    private static JsonClient jsonClient;
    private final Context application;
    private final RequestQueue requestQueue;

    /**
     * The first context passed is kept and used for every later request.
     */
    public static JsonClient getInstance(Context application) {
        if (jsonClient == null) {
            jsonClient = new JsonClient(application);
        }
        return jsonClient;
    }

    private JsonClient(Context application) {
        this.application = application;
        this.requestQueue = Volley.newRequestQueue(application);
    }

    public StringRequest get(String path, Response.Listener<String> callback, @Nullable Response.ErrorListener errorCallback) {
        return get(path, null, callback, errorCallback);
    }

    public StringRequest get(String path, @Nullable HashMap<String, String> parameters, Response.Listener<String> callback, @Nullable Response.ErrorListener errorCallback) {
        final Settings settings = Settings.getInstance(this.application);
        // The path is joined to the endpoint by plain concatenation, so the slashes must match: an
        // endpoint ending in /mobile plus the path /ledger gives /mobile/ledger, while ledger
        // without the slash gives /mobileledger.
        Uri.Builder builder = Uri.parse(settings.getTimeAppEndpointUri().toString() + path).buildUpon();
        if (parameters != null) {
            for (Map.Entry<String, String> parameter: parameters.entrySet()) {
                builder.appendQueryParameter(parameter.getKey(), parameter.getValue());
            }
        }
        Log.debug(builder.toString());
        return new StringRequest(
            Request.Method.GET,
            builder.build().toString(),
            callback,
            errorCallback
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Runs when Volley sends the request, so the credentials are read at send time;
                // with no email or no password the default headers are used.
                if (settings.hasCredentials() == false) {
                    return super.getHeaders();
                }

                HashMap<String, String> headers = new HashMap<>();
                headers.put(
                    "Authorization",
                    "Basic " + Base64.encodeToString((settings.getEmailAddress() + ":" + settings.getPassword()).getBytes(), Base64.NO_WRAP)
                );
                return headers;
            }
        };
    }

    public void queue(Request request) {
        this.requestQueue.add(request);
    }
}
