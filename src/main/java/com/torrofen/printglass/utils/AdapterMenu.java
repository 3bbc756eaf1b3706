/*
 * Supplies a one-card adapter for a Glass card scroller. getCount always reports one card. getView
 * inflates the menu-item layout, picks its label from the position and stores each newly inflated
 * view in items. getItem reads those stored views back by index.
 */
package com.torrofen.printglass.utils;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torrofen.printglass.R;
import com.google.android.glass.widget.CardScrollAdapter;

import java.util.ArrayList;
import java.util.List;

public class AdapterMenu extends CardScrollAdapter {
	
	private Context context;
	List<View> items;
	
	public AdapterMenu(Context context) {
        this.context = context;
		items = new ArrayList<View>();
    }

	@Override
	public int getCount() {
		// The count is fixed at one, no matter how many views items holds.
		return 1;
	}

	@Override
	public Object getItem(int position) {
		// Before getView has inflated a view the list is empty, and get throws
		// IndexOutOfBoundsException.
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public int getPosition(Object item) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) {
		LayoutInflater inflater = ((Activity)context).getLayoutInflater();
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.main_menu_item, null);
			
			// A position outside 0 to 2 keeps res at 0, and that 0 is passed to setText as a
			// resource id.
			int res = 0;
			
			switch (position) {
			  case 0:
			    res = R.string.main_menu_gallery;
			    break;
			  case 1:
			    res = R.string.main_menu_printer;
			    break;
			  case 2:
			    res = R.string.main_menu_settings;
			    break;
			}
			
			((TextView) convertView.findViewById(R.id.menu_item)).setText(res);
	    // Only newly inflated views are appended; a recycled convertView is returned as is and
	    // keeps its earlier label.
	    items.add(convertView);
    }
		
		return convertView;
	}
}
