/*
 * Shows the menu cards supplied by AdapterMenu, and tapping the first card opens ActivityGallery.
 * onStart and onStop open and close the analytics session in pairs around the visible lifetime.
 */
package com.torrofen.printglass;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.torrofen.printglass.utils.AdapterMenu;
import com.flurry.android.FlurryAgent;
import com.google.android.glass.widget.CardScrollView;

public class ActivityMainMenu extends Activity {

	private CardScrollView mCardScrollView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FlurryAgent.logEvent("ActivityMainMenu");
		mCardScrollView = new CardScrollView(this);
		AdapterMenu adapter = new AdapterMenu(this);

		mCardScrollView.setAdapter(adapter);
		mCardScrollView.activate();
		mCardScrollView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Only position 0 starts another activity.
				switch (position) {
				case 0:

					Intent i = new Intent(ActivityMainMenu.this,
							ActivityGallery.class);

					startActivity(i);

					break;
				case 1:

					break;
				}
			}
		});
		mCardScrollView.setFocusable(true);
		mCardScrollView.setFocusableInTouchMode(true);
		setContentView(mCardScrollView);
	}

	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	protected void onStop() {
		super.onStop();
		// This ends the session opened in onStart.
		FlurryAgent.onEndSession(this);
	}

}
