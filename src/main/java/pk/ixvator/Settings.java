/*
 * Keeps login and profile values in one private SharedPreferences file behind a lazily created
 * singleton. String getters return an empty string for a missing key, and the credential checks
 * rely on that: a value counts as present only when its length is above zero. clearCredentials
 * therefore writes empty strings instead of removing keys, which reads the same as never having
 * been set.
 */
package pk.ixvator;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import pk.ixvator.app.BuildConfig;

public final class Settings {
    private static final String EMAIL = "user.email";
    private static final String PASSWORD = "user.password";
    private static final String TOKEN = "user.token";
    private static final String TOKEN_FIREBASE = "user.firebase.token";
    private static final String NAME = "user.name";
    private static final String COMPANY = "user.company";
    private static final String LEDGER_GPS = "ledger.gps";
    /**
     * Single shared instance, created on the first getInstance call and kept for the life of the
     * process.
     */
    private static Settings settings;

    private SharedPreferences sharedPreferences;

    /**
     * The context is used only on the first call, to open the private preference file; later calls
     * return the existing instance whatever context they pass.
     */
    public static Settings getInstance(Context context) {
        if (settings == null) {
            settings = new Settings(context.getSharedPreferences(
                "pk.ixvator.mobile",
                Context.MODE_PRIVATE)
            );
        }

        return settings;
    }

    private Settings(SharedPreferences sharedPreferences) {
        this.sharedPreferences = sharedPreferences;
    }

    public String getEmailAddress() {
        return this.sharedPreferences.getString(EMAIL, "");
    }

    public void setEmailAddress(String value) {
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // following get already sees the new value.
        this.sharedPreferences.edit().putString(EMAIL, value).apply();
    }

    public String getPassword() {
        return this.sharedPreferences.getString(PASSWORD, "");
    }

    public void setPassword(String value) {
        this.sharedPreferences.edit().putString(PASSWORD, value).apply();
    }

    public boolean hasTokenCredentials() {
        // A token alone does not count: email, password and token must all be non-empty.
        return this.hasCredentials() && this.getToken().length() > 0;
    }

    public boolean hasCredentials() {
        return this.getPassword().length() > 0 && this.getEmailAddress().length() > 0;
    }

    /**
     * Name, company, Firebase token and the GPS flag are left as they are.
     */
    public void clearCredentials() {
        this.setToken("");
        this.setEmailAddress("");
        this.setPassword("");
    }

    public String getToken() {
        return this.sharedPreferences.getString(TOKEN, "");
    }

    public void setToken(String value) {
        this.sharedPreferences.edit().putString(TOKEN, value).apply();
    }

    public String getFirebaseToken() {
        return this.sharedPreferences.getString(TOKEN_FIREBASE, "");
    }

    public void setFirebaseToken(String value) {
        this.sharedPreferences.edit().putString(TOKEN_FIREBASE, value).apply();
    }

    /**
     * Parsed from BuildConfig.TimeAppEndpoint on each call, not read from preferences.
     */
    public Uri getTimeAppEndpointUri() {
        return Uri.parse(BuildConfig.TimeAppEndpoint);
    }

    public String getName() {
        return this.sharedPreferences.getString(NAME, "");
    }

    public void setName(String value) {
        this.sharedPreferences.edit().putString(NAME, value).apply();
    }

    public String getCompany() {
        return this.sharedPreferences.getString(COMPANY, "");
    }

    public void setCompany(String value) {
        this.sharedPreferences.edit().putString(COMPANY, value).apply();
    }

    public boolean getLedgerGPS() {
        // Defaults to true, so GPS use stays on until it is set to false.
        return this.sharedPreferences.getBoolean(LEDGER_GPS, true);
    }

    public void setLedgerGPS(boolean value) {
        this.sharedPreferences.edit().putBoolean(LEDGER_GPS, value).apply();
    }
}
