/*
 * Supplies the rows of a menu built from a list of Item objects. Each row is inflated from the
 * main_menu_item layout or reused from convertView. It shows the item's title and an icon decoded
 * from a Base64-encoded SVG string, with every path filled in the item's colour through a CSS
 * rule.
 */
package pk.ixvator.app.menu;

import android.content.Context;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGImageView;

import java.util.List;

import pk.ixvator.api.Item;
import pk.ixvator.app.R;
import pk.ixvator.app.debug.Log;

public class MenuAdapter extends BaseAdapter
{
    private Context context;
    private List<Item> items;

    public MenuAdapter(Context context, List<Item> items)
    {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount()
    {
        return items.size();
    }

    @Override
    public Object getItem(int position)
    {
        return items.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // The list position doubles as the row id, so ids shift if items are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        try
        {
            if (convertView == null)
            {
                LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Inflated with a null parent, so layout parameters on the row's root element are
                // not applied.
                convertView = inflater.inflate(R.layout.main_menu_item, null);

            }

            Item item = items.get(position);
            SVGImageView icon = convertView.findViewById(R.id.main_menu_item_icon);
            TextView text = convertView.findViewById(R.id.main_menu_item_text);

            // The icon text is Base64 of SVG markup; the decoded bytes become a String in the
            // platform default charset.
            SVG svg = SVG.getFromString(new String(Base64.decode(item.getIcon(), Base64.DEFAULT)));
            // The CSS rule sets the fill of every path element, so getColor must return a valid
            // CSS colour value.
            icon.setSVG(svg, "path { fill: " + item.getColor() + " }");
            text.setText(items.get(position).getTitle());
        }
        catch (Exception e)
        {
            // A bad Base64 string or invalid SVG is only logged, and the view is returned as far
            // as it had been set up.
            Log.exception("Menu adapter could not inflate item", e);
        }

        return convertView;
    }

}
