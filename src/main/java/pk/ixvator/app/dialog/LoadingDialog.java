/*
 * Provides a themed, non-cancelable dialog that shows one line of status text; show returns it
 * already visible, and setText accepts either a string or a string resource.
 */
package pk.ixvator.app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.StringRes;
import android.widget.TextView;

import pk.ixvator.app.R;

public class LoadingDialog extends Dialog {

	private TextView text;

	public static LoadingDialog show(Context context) {
		LoadingDialog loadingDialog = new LoadingDialog(context);
		loadingDialog.show();
		return loadingDialog;
	}

	private LoadingDialog(Context context) {
		super(context, R.style.TimeAppTheme_NoActionBar);

		setContentView(R.layout.dialog_loading);
		// Back presses and outside touches cannot close it, so the owner must dismiss it.
		setCancelable(false);

		text = findViewById(R.id.loading_text_view);
	}

	public void setText(String textString) {
		text.setText(textString);
	}

	public void setText(@StringRes int res) {
		text.setText(res);
	}
}
