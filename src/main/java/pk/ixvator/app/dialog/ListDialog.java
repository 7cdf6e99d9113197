/*
 * Shows a themed dialog with a title and a list of strings, and reports the outcome to the
 * activity that opened it. The generic bounds require that activity to implement
 * ListDialogClickListener at compile time. Tapping a row passes its position and dismisses the
 * dialog. Cancelling, for example with back, calls the cancel callback instead. Because dismiss
 * does not fire the cancel listener, an item tap never also reports a cancel.
 */
package pk.ixvator.app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import pk.ixvator.app.R;

public class ListDialog extends Dialog {

	public interface ListDialogClickListener {
		void onListDialogItemClickListener(int index);
		void onListDialogCancelListener();
	}

	private Activity activity;
	private ListView listView;
	private TextView textView;
	private List<String> items;

	public static <A extends Activity & ListDialogClickListener>
	ListDialog show(@NonNull A activity, @StringRes int titleResId, @NonNull List<String> items) {
		ListDialog dialog = new ListDialog(activity, titleResId, items);
		dialog.show();
		return dialog;
	}

	private <A extends Activity & ListDialogClickListener>
	ListDialog(@NonNull A activity, @StringRes int titleResId, @NonNull List<String> items) {
		super(activity, R.style.TimeAppTheme_NoActionBar);

		this.items = items;
		this.activity = activity;

		this.setContentView(R.layout.dialog_list);

		listView = findViewById(R.id.dialog_list_view);
		textView = findViewById(R.id.dialog_list_title);

		textView.setText(getContext().getString(titleResId));
		replaceList(items);

		setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				getActivity().onListDialogCancelListener();
			}
		});
	}

	/**
	 * The cast holds because the only constructor accepts only activities that also implement the
	 * listener.
	 */
	private <A extends Activity & ListDialogClickListener> A getActivity() {
		//noinspection unchecked
		return (A) activity;
	}

	/**
	 * Installs an adapter over the given list, so positions reported afterwards refer to this
	 * list.
	 */
	public void replaceList(List<String> items) {
		listView.setAdapter(new ListDialogAdapter(getContext(),  items));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				getActivity().onListDialogItemClickListener(i);
				dismiss();
			}
		});
	}
}
