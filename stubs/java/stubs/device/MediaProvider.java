// Stand-in for the Glass device's media store (not Android's): serves the images under a folder as
// MediaStore.Images rows, one bucket per folder, and their bytes, through the content resolver.
package stubs.device;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Media;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.stream.Stream;

/**
 * Serves only the external images collection from an in-memory table that serve fills once. Files
 * added afterwards never appear and writes throw. Unlike Android's media store, it offers no other
 * kinds of media.
 */
public class MediaProvider extends ContentProvider {

	private static final String TABLE = "images";
	private SQLiteDatabase db;

	/** Registers a provider for MediaStore's authority holding every image file under folder. */
	public static MediaProvider serve(File folder) throws IOException {
		MediaProvider provider = Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
		try (Stream<Path> files = Files.walk(folder.toPath())) {
			files.filter(f -> f.getFileName().toString().toLowerCase(Locale.ROOT).matches(".*\\.(jpe?g|png|gif|bmp|webp)"))
					.sorted().forEach(f -> provider.add(f.toFile()));
		}
		return provider;
	}

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE " + TABLE + " (" + Media._ID + " INTEGER PRIMARY KEY, " + Media.DATA + " TEXT, "
				+ Media.DISPLAY_NAME + " TEXT, " + Media.BUCKET_ID + " INTEGER, " + Media.BUCKET_DISPLAY_NAME + " TEXT, "
				+ Media.DATE_TAKEN + " INTEGER)");
		return true;
	}

	private void add(File file) {
		File dir = file.getAbsoluteFile().getParentFile();
		ContentValues values = new ContentValues();
		values.put(Media.DATA, file.getAbsolutePath());
		values.put(Media.DISPLAY_NAME, file.getName());
		// as Android's media store does: the bucket id is the hash of the folder's lower-case path
		values.put(Media.BUCKET_ID, dir.getPath().toLowerCase(Locale.ROOT).hashCode());
		values.put(Media.BUCKET_DISPLAY_NAME, dir.getName());
		values.put(Media.DATE_TAKEN, file.lastModified());
		db.insert(TABLE, null, values);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// Only the collection URI itself is answered. A single-image URI, which Android's media
		// store also accepts, gives null here.
		return uri.equals(Media.EXTERNAL_CONTENT_URI) ? db.query(TABLE, projection, selection, selectionArgs, null, null, sortOrder) : null;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		try (Cursor c = db.query(TABLE, new String[] { Media.DATA }, Media._ID + "=?", new String[] { uri.getLastPathSegment() }, null, null, null)) {
			if (!uri.toString().startsWith(Media.EXTERNAL_CONTENT_URI + "/") || !c.moveToFirst()) throw new FileNotFoundException(uri.toString());
			return ParcelFileDescriptor.open(new File(c.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY);
		}
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException("read-only media store");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("read-only media store");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("read-only media store");
	}
}
