// Stand-in for the Glass device (not a real one): runs the app under Robolectric from its manifest,
// its camera roll being the images of a folder (MediaProvider); typed gestures come on standard input
// (tap, left, right, down, "menu <item title>"); after each it prints the visible card's text and
// writes a PNG of the screen.
// Usage: GlassDevice <photos folder> [screens folder]
package stubs.device;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.InputDevice;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.google.android.glass.widget.CardScrollView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

public class GlassDevice {

	/** The Glass display: 640x360 pixels. */
	public static final String SCREEN = "w640dp-h360dp-land-mdpi";
	private static final int FEATURE_VOICE_COMMANDS = 11;
	private static final long STEP = 100;
	private static final int STILL = 5;
	private static final String EOF = new String("EOF");

	private final Deque<ActivityController<? extends Activity>> tasks = new ArrayDeque<>();
	private final File screens;
	private int shots, still;
	private Bitmap last, shown;

	public GlassDevice(File screens) {
		this.screens = screens;
		screens.mkdirs();
	}

	public static void main(String[] args) {
		if (args.length == 0) {
			System.err.println("usage: GlassDevice <photos folder> [screens folder]");
			System.exit(2);
		}
		System.setProperty("robolectric.usePreinstrumentedJars", "false");
		System.setProperty("glass.photos", args[0]);
		System.setProperty("glass.screens", args.length > 1 ? args[1] : new File(System.getProperty("java.io.tmpdir"), "glass-screens").getPath());
		Result result = new JUnitCore().run(Session.class);
		for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/** One power-on of the device: the app's launcher activity, then the gestures read on standard input. */
	@RunWith(RobolectricTestRunner.class)
	@Config(qualifiers = SCREEN)
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public static class Session {
		@Test
		public void run() throws Exception {
			MediaProvider.serve(new File(System.getProperty("glass.photos")));
			GlassDevice device = new GlassDevice(new File(System.getProperty("glass.screens")));
			BlockingQueue<String> lines = new LinkedBlockingQueue<>();
			Thread reader = new Thread(() -> {
				try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
					for (String line; (line = in.readLine()) != null;) lines.add(line.trim());
				} catch (IOException e) {
					e.printStackTrace();
				}
				lines.add(EOF);
			});
			reader.setDaemon(true);
			reader.start();
			System.out.println(device.start());
			// between gestures the screen may change by itself (a search ending): that is shown too
			for (String line; device.top() != null && (line = lines.poll(STEP, TimeUnit.MILLISECONDS)) != EOF;) {
				String shown = line == null ? device.watch() : line.isEmpty() ? null : device.input(line);
				if (shown != null) System.out.println(shown);
			}
		}
	}

	public String start() throws Exception {
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		open(launcher);
		return settle("start");
	}

	/** Performs one typed gesture and tells what the screen shows afterwards. */
	public String input(String gesture) throws Exception {
		Activity activity = top();
		if (gesture.equals("tap")) stroke(0, 0);
		else if (gesture.equals("left")) stroke(-400, 0);
		else if (gesture.equals("right")) stroke(400, 0);
		else if (gesture.equals("down")) {
			if (!stroke(0, 140)) activity.onBackPressed();
		} else if (gesture.startsWith("menu ")) {
			if (!menu(activity, gesture.substring(5).trim())) return "> " + gesture + ": no such menu item";
		} else {
			return "> " + gesture + ": unknown gesture (tap, left, right, down, menu <item>)";
		}
		return settle(gesture);
	}

	public Activity top() {
		return tasks.isEmpty() ? null : tasks.peek().get();
	}

	/** One finger stroke on the touchpad, seen by the activity as generic motion events. */
	private boolean stroke(float dx, float dy) {
		long t = SystemClock.uptimeMillis();
		boolean consumed = false;
		for (int i = 0; i < 3; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 1 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP;
			MotionEvent event = MotionEvent.obtain(t, t + 50 * i, action, 683 + dx * i / 2, 40 + dy * i / 2, 0);
			event.setSource(InputDevice.SOURCE_TOUCHPAD);
			consumed = top().dispatchGenericMotionEvent(event);
			event.recycle();
		}
		return consumed;
	}

	/** The spoken menu: the window's voice panel (or its options panel), then the item with that title. */
	private boolean menu(Activity activity, String title) {
		int feature = activity.getWindow().hasFeature(FEATURE_VOICE_COMMANDS) ? FEATURE_VOICE_COMMANDS : Window.FEATURE_OPTIONS_PANEL;
		Menu menu = new RoboMenu(activity);
		if (!activity.onCreatePanelMenu(feature, menu) || !activity.onPreparePanel(feature, null, menu)) return false;
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (title.equalsIgnoreCase(String.valueOf(item.getTitle()))) return activity.onMenuItemSelected(feature, item);
		}
		return false;
	}

	private void open(Intent intent) throws ClassNotFoundException {
		ActivityController<? extends Activity> below = tasks.peek();
		if (below != null) below.pause();
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		tasks.push(Robolectric.buildActivity(type, intent).setup());
		if (below != null) below.stop();
	}

	/** Starts the activities asked for, closes the finished ones; true when the top activity changed. */
	private boolean navigate() throws ClassNotFoundException {
		boolean changed = false;
		for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; changed = true) {
			open(next);
		}
		for (; top() != null && top().isFinishing(); changed = true) {
			tasks.pop().pause().stop().destroy();
			if (!tasks.isEmpty()) tasks.peek().restart().resume();
		}
		return changed;
	}

	/** One tick of the device's clock: runs the app's due work and follows its activities; true once the screen is still. */
	private boolean tick() throws Exception {
		shadowMainLooper().idleFor(Duration.ofMillis(STEP));
		Bitmap frame = navigate() || top() == null ? null : screen();
		still = frame != null && last != null && frame.sameAs(last) ? still + 1 : 0;
		last = frame;
		Thread.sleep(STEP);
		return top() == null || still >= STILL;
	}

	/** Waits (at most 10 s) until the screen is still and tells what it shows. */
	private String settle(String gesture) throws Exception {
		for (int i = 0; i < 100 && !tick(); i++);
		return report(gesture);
	}

	/** What the screen shows once it is still again after changing by itself, else null. */
	public String watch() throws Exception {
		return tick() && top() != null && !last.sameAs(shown) ? report("(screen changed)") : null;
	}

	private String report(String gesture) throws IOException {
		StringBuilder text = new StringBuilder("> ").append(gesture).append('\n');
		if (top() == null) return text.append("app closed").toString();
		View content = top().findViewById(android.R.id.content);
		text.append(top().getClass().getSimpleName());
		View card = ((ViewGroup) content).getChildAt(0);
		if (card instanceof CardScrollView) {
			CardScrollView cards = (CardScrollView) card;
			int count = cards.getAdapter() == null ? 0 : cards.getAdapter().getCount();
			text.append(count == 0 ? ", no card" : ", card " + (cards.getSelectedItemPosition() + 1) + " of " + count);
		}
		texts(content, text.append('\n'));
		shown = screen();
		File png = new File(screens, String.format("%03d-%s.png", ++shots, gesture.replaceAll("\\W+", "-").replaceAll("^-|-$", "")));
		try (OutputStream out = new FileOutputStream(png)) {
			shown.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return text.append("screen: ").append(png.getPath()).toString();
	}

	private static void texts(View view, StringBuilder out) {
		if (!view.isShown()) return;
		if (view instanceof TextView && ((TextView) view).length() > 0) out.append("  ").append(((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
		}
	}

	/** The screen as it is drawn now. */
	public Bitmap screen() {
		View decor = top().getWindow().getDecorView();
		DisplayMetrics screen = top().getResources().getDisplayMetrics();
		if (decor.isLayoutRequested() || decor.getWidth() != screen.widthPixels) {
			decor.measure(View.MeasureSpec.makeMeasureSpec(screen.widthPixels, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(screen.heightPixels, View.MeasureSpec.EXACTLY));
			decor.layout(0, 0, screen.widthPixels, screen.heightPixels);
		}
		Bitmap bitmap = Bitmap.createBitmap(screen.widthPixels, screen.heightPixels, Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		return bitmap;
	}
}
