package pk.ixvator.app.dialog;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * Shows each string of the list as one row.
 */
public class ListDialogAdapter extends ArrayAdapter<String> {

	public ListDialogAdapter(Context context, List<String> items) {
		super(context, android.R.layout.simple_list_item_1, items);
	}
}
