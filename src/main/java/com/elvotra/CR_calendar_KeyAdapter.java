/*
 * A list adapter that fills the rows of a calendar key, one row per category string. Each row
 * shows the category name and reveals a coloured square whose view id is built from the
 * lower-cased name plus "_key". Rows come back as convertView for reuse, so the square made
 * visible is kept in the row's tag and hidden before the row shows another category. The list is
 * empty until setCategories is called.
 */
package com.elvotra;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvotra.swanviewhs.R;

import java.util.ArrayList;

public class CR_calendar_KeyAdapter extends BaseAdapter {
    private Context mContext;
    private ArrayList<String> categories = new ArrayList<String>();

    public CR_calendar_KeyAdapter(Context c) {
        mContext = c;
    }
    public int getCount() {
        return categories.size();
    }

    public Object getItem(int position) {
        return  categories.get(position);
    }

    public long getItemId(int position) {
        // Every row reports id 0, so item ids cannot be used to tell rows apart.
        return 0;
    }

    /**
     * Pads single-character entries with a leading zero, so "7" becomes "07" while "12" stays as
     * it is. The caller's list is changed in place and then kept as this adapter's list, so later
     * changes to it by the caller show up here. An empty list skips the loop.
     */
    public void setCategories(ArrayList<String> arrayCats) {
        //Check if any category simply needs to be changed to 01,02...09
        for (int xs = 0; xs != arrayCats.size(); xs++) {
            if (arrayCats.get(xs).length() == 1) {
                arrayCats.set(xs,"0" + arrayCats.get(xs));
            }
        }
        BT_debugger.showIt("calendar adapter, number of categories is :" + arrayCats.size());
        this.categories = arrayCats;
    }


    // inflate the key row and show the coloured square matching the category, if the layout has one
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.calendar_key_item,null);

        }
        TextView keyName = (TextView) v.findViewById(R.id.keyname);
        keyName.setText(categories.get(position));
        String cat = categories.get(position).toLowerCase();
        Resources resources = mContext.getResources();
        BT_debugger.showIt("calendar key adapter, cat is : ");
        cat = cat + "_key";
        BT_debugger.showIt("calendar key adapter, catid = " + cat);
        // Example: category "Sports" becomes "sports_key". getIdentifier returns 0 when no id
        // resource has that name.
        int id = resources.getIdentifier(cat,"id",mContext.getPackageName());

        // A recycled row may still show the square of its earlier category, which would otherwise
        // stay visible beside the new one.
        if (v.getTag() instanceof View) ((View) v.getTag()).setVisibility(View.GONE); // the square of the row's last category
        ImageView square = (ImageView) v.findViewById(id);
        if (square != null) {
            // Kept in the tag so the next reuse of this row can find and hide this square.
            v.setTag(square);
            square.setMaxHeight(10);
            square.setMaxWidth(10);
            square.setVisibility(View.VISIBLE);
        }
        return v;
    }
}
