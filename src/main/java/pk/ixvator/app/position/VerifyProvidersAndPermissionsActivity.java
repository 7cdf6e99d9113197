/*
 * Base activity that gates location features. Subclasses call verifyProvidersAndPermissions, which
 * requests any missing fine location, coarse location or internet permission. Once all of them are
 * held, it checks that GPS or network location is switched on. Only when both checks pass is
 * onVerifiedProvidersAndPermissions called; a denied permission or disabled providers shows a
 * toast and finishes the activity. The flow finishes synchronously when everything is already
 * granted, or resumes later in onRequestPermissionsResult.
 */
package pk.ixvator.app.position;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import pk.ixvator.app.R;
import pk.ixvator.app.debug.Log;

public abstract class VerifyProvidersAndPermissionsActivity extends AppCompatActivity
{
    /**
     * Lets onRequestPermissionsResult recognise the reply to this class's own permission request.
     */
    private static final int REQUEST_PERMISSIONS = 1000;

    protected final boolean isLocationGPSEnabled()
    {
        try
        {
            LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            return lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        }
        catch (Exception e)
        {
            Log.exception("", e);
            return false;
        }
    }

    protected final boolean isLocationCoarseEnabled()
    {
        try
        {
            LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            return lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        }
        catch (Exception e)
        {
            Log.exception("", e);
            return false;
        }
    }

    protected final boolean isLocationAnyEnabled()
    {
        // Network location is checked first; either provider being enabled is enough.
        return (isLocationCoarseEnabled() || isLocationGPSEnabled());
    }

    protected void verifyProvidersAndPermissions()
    {
        List<String> permissions = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        if (ContextCompat.checkSelfPermission(this,Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED)
            permissions.add(Manifest.permission.INTERNET);

        // Only permissions not yet granted are requested. When none are missing the provider check
        // runs at once, without a dialog.
        if (permissions.size() > 0)
        {
            ActivityCompat.requestPermissions(this, permissions.toArray(new String[permissions.size()]), REQUEST_PERMISSIONS);
        }
        else
        {
            verifyProviders();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_PERMISSIONS)
        {
            // A single denied entry fails the whole request, shows the permission message and
            // closes the activity.
            for (int r : grantResults)
            {
                if (r != PackageManager.PERMISSION_GRANTED)
                {
                    Toast.makeText(this, R.string.position_permissions, Toast.LENGTH_LONG).show();
                    finish();
                    return;
                }
            }
            verifyProviders();
        }
    }

    private void verifyProviders()
    {
        // The activity finishes only when GPS and network location are both off.
        if (!isLocationAnyEnabled())
        {
            Log.debug("One or more providers are not enabled");
            Toast.makeText(VerifyProvidersAndPermissionsActivity.this, R.string.position_gps_data_disabled, Toast.LENGTH_LONG).show();
            finish();
        }
        else
        {
            onVerifiedProvidersAndPermissions();
        }
    }

    /**
     * Called once permissions and providers have both been confirmed; subclasses start their
     * location work here.
     */
    protected abstract void onVerifiedProvidersAndPermissions();
}
