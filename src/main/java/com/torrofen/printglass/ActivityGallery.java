/*
 * Shows each image in the device's media store as a scrolling card, and tapping a card or choosing
 * the print menu item opens ActivityPrinters with that image's id. onCreate fills imageId through
 * getImages, which first collects buckets and then queries each bucket's images. A card's position
 * is its index in imageId. The adapter builds a PageView per position from getPreviewPage, whose
 * IPage loads the bitmap through Kernel's image service and records it centred on a black 640 by
 * 360 Picture.
 */
package com.torrofen.printglass;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;

import com.torrofen.printglass.utils.PreviewService;
import com.torrofen.printglass.utils.RenderManager;
import com.torrofen.printglass.widgets.PageView;
import com.torrofen.printservice.IPage;
import com.flurry.android.FlurryAgent;
import com.google.android.glass.widget.CardBuilder;
import com.google.android.glass.widget.CardScrollAdapter;
import com.google.android.glass.widget.CardScrollView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ActivityGallery extends Activity {

	// Glass voice-command menu window feature
	private static final int FEATURE_VOICE_COMMANDS = 11;

	/**
	 * Built only once per instance, in getImages.
	 */
	private ArrayList<Bucket> buckets;
	/**
	 * Image ids in card order, so adapter positions, selections and click positions all index this
	 * list.
	 */
	private List<Long> imageId;
	private CardScrollView mCardScrollView;
	protected static float ratio = 0.77f;
	public static int pagerHeight;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FlurryAgent.logEvent("ActivityGallery");
		imageId = new ArrayList<Long>();

		getImages();

		int height = PreviewService.maxHeigth;
		int width = PreviewService.maxWidth;

		// Pending renders and the cache are cleared before the new adapter starts asking for
		// previews.
		RenderManager.cancelAll();
		RenderManager.clearCache();
		mCardScrollView = new CardScrollView(this);

		GalleryCardScrollAdapter adapter = new GalleryCardScrollAdapter(
				new IPageGetter() {
					@Override
					public IPage get(int page) {
						return getPreviewPage(page, false);
					}
				}, width, height);
		mCardScrollView.setAdapter(adapter);
		mCardScrollView.activate();
		mCardScrollView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {

				Intent i = new Intent(ActivityGallery.this,
						ActivityPrinters.class);
				// The id is sent as a long under the "imageid" extra.
				i.putExtra("imageid", imageId.get(position));
				startActivity(i);
			}
		});
		// The window feature is requested before setContentView, as the platform requires.
		getWindow().requestFeature(FEATURE_VOICE_COMMANDS);
		setContentView(mCardScrollView);
	}

	@Override
	public boolean onCreatePanelMenu(int featureId, Menu menu) {
		// The voice menu and the options panel inflate the same menu.
		if (featureId == FEATURE_VOICE_COMMANDS
				|| featureId == Window.FEATURE_OPTIONS_PANEL) {
			getMenuInflater().inflate(R.menu.images_menu, menu);
			return true;
		}
		return super.onCreatePanelMenu(featureId, menu);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		if (featureId == FEATURE_VOICE_COMMANDS
				|| featureId == Window.FEATURE_OPTIONS_PANEL) {
			switch (item.getItemId()) {
			case R.id.print_this_out:
				// with no photo there is nothing to print
				if (imageId.isEmpty()) {
					return true;
				}
				Intent i = new Intent(this, ActivityPrinters.class);
				i.putExtra("imageid",
						imageId.get(mCardScrollView.getSelectedItemPosition()));
				startActivity(i);
				return true;
			}
			// Other items are consumed without any action.
			return true;
		}
		return super.onMenuItemSelected(featureId, item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.images_menu, menu);
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Each time the activity resumes, the first card is selected again.
		mCardScrollView.setSelection(0);
	}

	private class GalleryCardScrollAdapter extends CardScrollAdapter {

		private int width = 640;
		private int height = 360;
		private IPageGetter pageGetter;

		/**
		 * Only the getter is kept, so cards are built at the fields' 640 by 360 size.
		 */
		public GalleryCardScrollAdapter(IPageGetter pageGetter, int pageWidth,
				int pageHeight) {
			this.pageGetter = pageGetter;
		}

		@Override
		public int getPosition(Object item) {
			// indexOf compares by equals, so only a Long id yields its position; anything else
			// gives -1.
			return imageId.indexOf(item);
		}

		@Override
		public int getCount() {
			return imageId.size();
		}

		@Override
		public Object getItem(int position) {
			return imageId.get(position);
		}

		@Override
		public int getViewTypeCount() {
			return CardBuilder.getViewTypeCount();
		}

		@Override
		public int getItemViewType(int position) {

			// Every card uses the same view type, 0.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new PageView is built on each call rather than taken from convertView.
			PageView pageView = new PageView(ActivityGallery.this, position,
					width, height);

			pageView.setPage(pageGetter.get(position), position);
			return pageView;
		}
	}

	public IPage getPreviewPage(int num, boolean full) {

		// An index past the end gives null, and full doubles the size to 1280 by 720.
		if (num < imageId.size()) {

			int p_width = 640;
			int p_height = 360;

			if (full) {
				p_width *= 2;
				p_height *= 2;
			}

			return createPreviewPage(num, p_width, p_height, 100);
		}
		return null;
	}

	protected IPage createPreviewPage(int index, int pageWidth, int pageHeight,
			int dpi) {

		return new IPage() {

			// The lock makes concurrent getPicture calls load the bitmap one at a time.
			private final Object lock = new Object();
			private Bitmap bmp;

			@Override
			public Picture getPicture() {

				int previewWidth = 640;
				int previewHeight = 360;
				synchronized (lock) {

					// toArray copies the list just to read the id at this index.
					long imId = (Long) imageId.toArray()[index];
					bmp = Kernel.getImageService().getImage(imId,
							ActivityGallery.this, null, 640, 360);
				}

				// With no bitmap the sizes stay 0, and only the black background is recorded.
				int image_width = 0;
				int image_height = 0;

				if (bmp != null) {
					image_width = bmp.getWidth();
					image_height = bmp.getHeight();
				}

				Picture page = new Picture();
				Paint p = newPaint();
				Canvas canvas = page.beginRecording(previewWidth,
						previewHeight);
				canvas.drawColor(Color.BLACK);
				Matrix matrix = new Matrix();
				RectF src = new RectF(0, 0, image_width, image_height);
				RectF dst = new RectF(0, 0, previewWidth, previewHeight);
				// CENTER keeps the aspect ratio: a 1280 by 960 image scales by min(0.5, 0.375) =
				// 0.375 to 480 by 360 and is offset 80 pixels from the left.
				matrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
				if (bmp != null) {
					canvas.drawBitmap(bmp, matrix, p);
				}
				page.endRecording();
				return page;
			}

			@Override
			public Bitmap getBitmapFragment(Rect fragment) {
				return null;
			}
		};
	}

	/**
	 * Turns on bitmap filtering for smoother scaling, and turns off anti-aliasing and dithering.
	 */
	public static final Paint newPaint() {
		Paint p = new Paint();
		p.setAntiAlias(false);
		p.setLinearText(true);
		p.setSubpixelText(true);
		p.setFilterBitmap(true);
		p.setDither(false);
		return p;
	}

	/**
	 * First builds the bucket list if it is missing, then appends the ids of every image in each
	 * bucket.
	 */
	private void getImages() {
		String BUCKET_ORDER_BY = MediaStore.Images.Media.BUCKET_DISPLAY_NAME;
		String[] projection = { MediaStore.Images.Media._ID,
				MediaStore.Images.Media.BUCKET_ID,
				MediaStore.Images.Media.BUCKET_DISPLAY_NAME };
		if (buckets == null) {
			buckets = new ArrayList<Bucket>();
			Cursor cursor = getContentResolver().query(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
					null, null, BUCKET_ORDER_BY);
			if (cursor != null) {
				Set<Integer> found = new HashSet<Integer>();
				int last = 0;
				if (cursor.moveToFirst()) {
					int imageIdColumn = cursor
							.getColumnIndex(MediaStore.Images.Media._ID);
					int bucketIdColumn = cursor
							.getColumnIndex(MediaStore.Images.Media.BUCKET_ID);
					int bucketNameColumn = cursor
							.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
					do {
						int bucketId = cursor.getInt(bucketIdColumn);
						// Rows come sorted by bucket display name, so last skips repeats of one
						// bucket in a row, while found catches a bucket id seen earlier.
						if (last != bucketId && !found.contains(bucketId)) {
							last = bucketId;
							found.add(bucketId);
							// The first row seen for the bucket supplies its image_id.
							buckets.add(new Bucket(bucketId, cursor
									.getString(bucketNameColumn), cursor
									.getInt(imageIdColumn)));

						}
					} while (cursor.moveToNext());
				}
				cursor.close();
			}
		}

		String[] projectionImages = { MediaStore.Images.Media._ID,
				MediaStore.Images.Media.BUCKET_ID,
				MediaStore.Images.Media.DATE_TAKEN };
		for (Bucket bucket : buckets) {
			// Within one bucket every row has the same sort key, so the image order inside it is
			// left to the provider.
			Cursor cursor = getContentResolver().query(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					projectionImages,
					MediaStore.Images.Media.BUCKET_ID + "=?",
					new String[] { String.valueOf(bucket.id) }, BUCKET_ORDER_BY);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					do {
						// Column 0 is _ID, per projectionImages.
						imageId.add(cursor.getLong(0));
					} while (cursor.moveToNext());
				}
				cursor.close();
			}
		}
	}

	/**
	 * One media-store bucket, with the first image id found in it.
	 */
	public class Bucket {

		public int id;
		public String name;
		public int image_id;
		public int thumbnail_id;

		public Bucket(int id, String name, int image_id) {
			this.id = id;
			this.name = name;
			this.image_id = image_id;
		}

	}

	/**
	 * Returns the page shown at a given card position.
	 */
	public interface IPageGetter {
		public IPage get(int page);
	}
}
