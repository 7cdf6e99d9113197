/*
 * Uses the library's standard barcode capture screen but hides its viewfinder overlay, leaving the
 * camera preview and scanning as they are.
 */
package pk.ixvator.app;

import android.view.View;

import com.journeyapps.barcodescanner.CaptureActivity;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

public class QrReaderCaptureActivity extends CaptureActivity {
	@Override
	protected DecoratedBarcodeView initializeContent() {
		DecoratedBarcodeView decoratedBarcodeView = super.initializeContent();

		View viewFinderView = decoratedBarcodeView.findViewById(R.id.zxing_viewfinder_view);
		viewFinderView.setVisibility(View.GONE);

		return decoratedBarcodeView;
	}
}
