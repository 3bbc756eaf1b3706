// Stand-in for the Glass Development Kit (not served by any registry): the adapter that supplies
// CardScrollView with its cards.
package com.google.android.glass.widget;

import android.widget.BaseAdapter;

public abstract class CardScrollAdapter extends BaseAdapter {

	public abstract int getPosition(Object item);

	@Override
	public long getItemId(int position) {
		return position;
	}
}
