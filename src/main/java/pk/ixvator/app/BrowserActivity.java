/*
 * Shows the URL from the "url" extra in a full-screen WebView, adding the stored token as a query
 * parameter when the URL has the endpoint's scheme and host and all credentials are present. The
 * WebViewClient sorts navigation three ways: links with the app's own scheme go to the system and
 * close this screen, links outside the endpoint open in another app, and endpoint links load in
 * place. After each page finishes, camera and storage permissions are checked, and once both are
 * granted, file pickers also offer a camera capture. onShowFileChooser stores the page's callback,
 * onActivityResult answers it, and onDestroy deletes the capture files.
 */
package pk.ixvator.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

import pk.ixvator.Settings;
import pk.ixvator.app.debug.Log;
import pk.ixvator.app.dialog.LoadingDialog;

public class BrowserActivity extends AppCompatActivity {
    /**
     * Request code for the camera and storage permission request, matched in
     * onRequestPermissionsResult.
     */
    public final static int REQUEST_CAMERA = 50;
    /**
     * Request code for the file chooser, matched in onActivityResult.
     */
    public final static int REQUEST_ATTACHMENT = 100;

    private WebView webView;
    /**
     * Capture target files created during this activity; the last one answers a chooser that
     * returns no data, and all of them are deleted in onDestroy.
     */
    private ArrayList<File> files = new ArrayList<>();
    /**
     * Pending file-chooser callback from the WebView, set in onShowFileChooser and answered in
     * onActivityResult.
     */
    private ValueCallback<Uri[]> valueCallback;
    /**
     * Becomes true only after both permissions are granted; while false, the chooser offers no
     * camera capture.
     */
    private boolean cameraEnabled = false;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Shown before the URL check and dismissed in onPageFinished.
        final LoadingDialog loadingDialog = LoadingDialog.show(this);
        loadingDialog.setText(R.string.browser_dialog_loading);

        if (!getIntent().hasExtra("url")) {
            Toast.makeText(this, R.string.error_no_url, Toast.LENGTH_LONG).show();
            this.finish();
            return;
        }

        final Settings settings = Settings.getInstance(this);

        try {
            Uri uri = Uri.parse(getIntent().getStringExtra("url"));
            Uri.Builder builder = uri.buildUpon();

            Uri endpointUri = settings.getTimeAppEndpointUri();

            // The scheme is compared without regard to case and the host exactly. A URL with no
            // scheme gets no token, and a URL with no host throws here, which the outer catch
            // handles by finishing the activity. For example, an http URL on the endpoint's https
            // host gets no token.
            if (
                endpointUri.getScheme() != null &&
                endpointUri.getScheme().equalsIgnoreCase(uri.getScheme()) &&
                uri.getHost().equals(endpointUri.getHost()) &&
                settings.hasTokenCredentials()
            ) {
                // appendQueryParameter keeps any query parameters the URL already had and adds
                // token after them.
                builder.appendQueryParameter("token", settings.getToken());
            }

            uri = builder.build();

            // Log the requested address without the appended token
            Log.debug("Opening: " + getIntent().getStringExtra("url"));

            this.webView = new WebView(this);
            this.webView.setWebViewClient(new WebViewClient() {
                // Opens the reference with ACTION_VIEW and closes the browser. It returns true
                // only if startActivity did not throw; false lets the WebView try to load the URL
                // itself.
                private boolean handleDeepLink(String reference) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(reference));
                        BrowserActivity.this.startActivity(intent);
                        BrowserActivity.this.finish();
                        return true;
                    } catch (Exception e) {
                        Log.exception("", e);
                    }

                    return false;
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    try {
                        // This older overload matches the app scheme by the text prefix scheme
                        // followed by "://", whereas the request overload compares the parsed
                        // scheme.
                        if (url.startsWith(BuildConfig.TimeAppScheme + "://")) {
                            return handleDeepLink(url);
                        }
                    } catch (Exception e) {
                        Log.exception("", e);
                    }

                    // A URL whose text starts with the endpoint string stays in the WebView. Any
                    // other URL goes to an external app, and returning true stops the WebView from
                    // loading it even when no app could open it.
                    if (!url.startsWith(BuildConfig.TimeAppEndpoint)) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        try {
                            BrowserActivity.this.startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(BrowserActivity.this, R.string.deeplink_generic_error, Toast.LENGTH_LONG).show();
                        }
                        return true;
                    }

                    // The default returns false, so the WebView loads the endpoint URL itself.
                    return super.shouldOverrideUrlLoading(view, url);
                }

                @TargetApi(24)
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    try {
                        // A URL with no scheme throws here; the catch logs it and the endpoint
                        // check below still runs.
                        if (request.getUrl().getScheme().equals(BuildConfig.TimeAppScheme)) {
                            return handleDeepLink(request.getUrl().toString());
                        }
                    } catch (Exception e) {
                        Log.exception("", e);
                    }

                    if (!request.getUrl().toString().startsWith(BuildConfig.TimeAppEndpoint)) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(request.getUrl());
                        try {
                            BrowserActivity.this.startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(BrowserActivity.this, R.string.deeplink_generic_error, Toast.LENGTH_LONG).show();
                        }
                        return true;
                    }

                    return super.shouldOverrideUrlLoading(view, request);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    // Runs after every page load, so permissions are asked again on each page
                    // until both are granted.
                    loadingDialog.dismiss();
                    BrowserActivity.this.askForPermissions();
                    super.onPageFinished(view, url);
                }
            });

            this.webView.setDownloadListener(new DownloadListener() {
                @Override
                public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                    try {
                        // The system DownloadManager saves the file to the public Downloads folder
                        // under a name guessed from the URL, Content-Disposition and MIME type;
                        // any failure is only logged.
                        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                        String fileName = URLUtil.guessFileName(url, contentDisposition, mimetype);
                        request.allowScanningByMediaScanner();
                        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
                        DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                        downloadManager.enqueue(request);
                        Toast.makeText(getApplicationContext(), "Downloading File", Toast.LENGTH_LONG).show();
                    } catch (Exception e) {
                        Log.exception("", e);
                    }
                }
            });
            this.webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> valueCallback, FileChooserParams fileChooserParams) {
                    // Only pages that declare at least one accept type get this chooser; otherwise
                    // the default handling runs.
                    if (fileChooserParams.getAcceptTypes().length > 0) {
                        // Stored before the chooser starts so that onActivityResult can answer it.
                        BrowserActivity.this.valueCallback = valueCallback;

                        Intent captureIntent = null;

                        if (BrowserActivity.this.cameraEnabled) {
                            try {
                                // The file name carries the current time in milliseconds, as
                                // timeapp_<millis>.jpg. The file is recorded before capture so
                                // onDestroy deletes it even if no picture is taken.
                                File file = new File(
                                    BrowserActivity.this.getExternalFilesDir(Application.DIRECTORY_SHARE),
                                    "timeapp_" + System.currentTimeMillis() + ".jpg"
                                );
                                BrowserActivity.this.files.add(file);

                                Intent imageIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                // The camera app writes through a FileProvider content URI under
                                // BuildConfig.TimeAppFileProvider; the grant flags give it read
                                // and write access to that URI.
                                imageIntent.putExtra(
                                    MediaStore.EXTRA_OUTPUT,
                                    FileProvider.getUriForFile(
                                        BrowserActivity.this,
                                        BuildConfig.TimeAppFileProvider,
                                        file
                                    )
                                );
                                imageIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                imageIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                captureIntent = imageIntent;
                            } catch(Exception e) {
                                Log.exception("", e);
                            }
                        }

                        Intent contentIntent = new Intent(Intent.ACTION_GET_CONTENT);
                        contentIntent.addCategory(Intent.CATEGORY_OPENABLE);

                        // Only the first accept type filters the picker; any others are ignored.
                        contentIntent.setType(fileChooserParams.getAcceptTypes()[0]);

                        Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
                        chooserIntent.putExtra(Intent.EXTRA_INTENT, contentIntent);

                        if (captureIntent != null) {
                            // The camera capture appears as an extra choice next to the content
                            // picker.
                            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{captureIntent});
                        }

                        BrowserActivity.this.startActivityForResult(chooserIntent, BrowserActivity.REQUEST_ATTACHMENT);
                        return true;
                    }

                    return super.onShowFileChooser(webView, valueCallback, fileChooserParams);
                }
            });

            this.webView.setBackgroundColor(Color.TRANSPARENT);
            this.webView.getSettings().setJavaScriptEnabled(true);
            this.webView.getSettings().setSupportZoom(false);
            this.webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            this.webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

            this.setContentView(this.webView);
            this.webView.loadUrl(uri.toString());
        } catch (Exception e) {
            Log.exception("Could not build URI", e);
            this.finish();
        }
    }

    protected void askForPermissions() {
        // If either permission is missing, both are requested together, and the answer arrives in
        // onRequestPermissionsResult.
        if (
            ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                this,
                new String[] {
                    Manifest.permission.CAMERA,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                },
                BrowserActivity.REQUEST_CAMERA
            );
        } else {
            this.cameraEnabled = true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode != BrowserActivity.REQUEST_CAMERA) {
            return;
        }

        // Any denied permission leaves cameraEnabled false. An empty result array skips the loop,
        // so cameraEnabled is then set to true.
        for (int grant: grantResults) {
            if (grant != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }

        this.cameraEnabled = true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == BrowserActivity.REQUEST_ATTACHMENT) {
            try {
                if (resultCode == RESULT_OK) {
                    // Without returned data the picture comes from the camera capture file, if there is one
                    if (data != null && data.getData() != null) {
                        // The picker returned a content URI, which goes to the page as is.
                        this.valueCallback.onReceiveValue(new Uri[]{data.getData()});
                    } else {
                        // The most recent capture file is sent as a file URI, or null if the list
                        // is empty. If valueCallback is null, the call throws and the catch below
                        // logs it.
                        this.valueCallback.onReceiveValue(this.files.isEmpty() ? null : new Uri[]{Uri.fromFile(this.files.get(this.files.size() - 1))});
                    }
                    // This return skips clearing valueCallback and skips super.onActivityResult.
                    return;
                } else {
                    // Answering null tells the page that nothing was picked.
                    if (this.valueCallback != null) {
                        this.valueCallback.onReceiveValue(null);
                    }
                }
            } catch(Exception e) {
                Log.exception("", e);
            }

            this.valueCallback = null;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Back press order: if the page is scrolled more than 200 pixels down, it scrolls to the
        // top; the next press goes back in history, and with no history the activity closes. At
        // scrollY 350 the first press only scrolls.
        if (this.webView.getScrollY() > 200) {
            this.webView.scrollTo(0, 0);
            return;
        }

        if (this.webView.canGoBack()) {
            this.webView.goBack();
        } else {
            super.onBackPressed();
            this.finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Every recorded file is tried, including capture targets the camera never wrote; a delete
        // that returns false is only logged.
        for(File file: this.files) {
            try {
                if (!file.delete()) {
                    Log.debug("Failed to delete file: " + file.getAbsolutePath());
                }
            } catch(Exception e) {
                Log.exception("", e);
            }
        }

        super.onDestroy();
    }
}
