/*
 * Drives the app's activities and services through their lifecycles under Robolectric by polling
 * what the app asked to start. Each step first idles the main looper. It then turns recorded
 * service intents into created service instances that receive onStartCommand. Recorded activity
 * intents become launched activities, a CLEAR_TOP delivery, or entries in outside. Finally it
 * settles the activities that are finishing. The activities list, the controllers map, the stopped
 * set and the resumed field are shared state, and launch and settle keep resumed pointing at the
 * one running top activity. The static helpers for touch, text collection, dialogs and screenshots
 * work on views alone.
 */
package bobo.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Does the OS's part for the app under Robolectric: runs the main looper in real time, launches each
 * activity the app starts and creates and starts each service it starts (Robolectric only records
 * them), in the order the app started them. As the OS does, it pauses and stops the activity below
 * one that opens, resumes the one that comes back on top and destroys one that finishes; Home is
 * never destroyed, since Home.onDestroy exits the process.
 */
public class AppDriver {
	/**
	 * Every activity ever launched, oldest first; finished ones stay in the list, so current()
	 * scans from the end and skips those finishing.
	 */
	public final List<Activity> activities = new ArrayList<Activity>();
	/**
	 * Only activities not yet settled as finished have a controller here; settle removes the
	 * entry, so each finished activity is torn down once.
	 */
	private final Map<Activity, ActivityController<? extends Activity>> controllers = new HashMap<Activity, ActivityController<? extends Activity>>();
	/** Activities paused and stopped under another, or finished; the top one is resumed. */
	private final Set<Activity> stopped = new HashSet<Activity>();
	/**
	 * The activity now resumed, or null after the resumed one finishes, until settle resumes the
	 * new top.
	 */
	private Activity resumed;
	/**
	 * One instance per service class: a second start of the same class reuses it and only calls
	 * onStartCommand again.
	 */
	public final Map<Class<?>, Service> services = new HashMap<Class<?>, Service>();
	/** Intents the app started that no activity of the app handles (dialer, browser, composer). */
	public final List<Intent> outside = new ArrayList<Intent>();

	public Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Keeps the platform order: the old top is paused before setup() creates, starts and resumes
	 * the new one, and it is stopped only afterwards; stopped.add keeps an activity from being
	 * stopped twice.
	 */
	public <T extends Activity> T launch(Class<T> cls, Intent intent) {
		Activity below = resumed;
		if (below != null)
			controllers.get(below).pause();
		ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
		T a = c.get();
		activities.add(a);
		controllers.put(a, c);
		resumed = a;
		if (below != null && stopped.add(below))
			controllers.get(below).stop();
		return a;
	}

	/** Pauses the finished activities, resumes the one now on top, then stops and destroys them. */
	private void settle() {
		List<Activity> done = new ArrayList<Activity>();
		// The containsKey check skips activities already settled by an earlier call, whose
		// controllers were removed.
		for (Activity a : activities)
			if (a.isFinishing() && controllers.containsKey(a))
				done.add(a);
		// The finishing top is paused before the next one resumes, and it is stopped and destroyed
		// only after that, so the new top is running before the old one is torn down.
		if (done.contains(resumed)) {
			controllers.get(resumed).pause();
			resumed = null;
		}
		Activity top = current();
		if (resumed == null && top != null) {
			// restart() runs onRestart and onStart before onResume, as for an activity coming back
			// after being stopped. Example: finishing a list opened over History pauses the list,
			// restarts and resumes History, then stops and destroys the list.
			controllers.get(top).restart().resume();
			stopped.remove(top);
			resumed = top;
		}
		for (Activity a : done) {
			ActivityController<? extends Activity> c = controllers.remove(a);
			// An activity already stopped because another opened above it is not stopped again.
			if (stopped.add(a))
				c.stop();
			if (!(a instanceof Home))
				c.destroy();
		}
	}

	/** The newest activity that is not finishing. */
	public Activity current() {
		for (int i = activities.size() - 1; i >= 0; i--)
			if (!activities.get(i).isFinishing())
				return activities.get(i);
		return null;
	}

	/** Runs the app for about ms milliseconds of real time. */
	public void run(long ms) {
		// Sleeps in 50 ms slices so other threads get real time, and steps once more after the
		// deadline so work posted during the last sleep is handled; the do-while steps at least
		// once even for ms of 0.
		long end = System.currentTimeMillis() + ms;
		do {
			step();
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				// An interrupt ends the run early, without the final step.
				return;
			}
		} while (System.currentTimeMillis() < end);
		step();
	}

	/** Runs the app until cond holds or ms pass; returns whether it held. */
	public boolean runUntil(java.util.concurrent.Callable<Boolean> cond, long ms) {
		long end = System.currentTimeMillis() + ms;
		try {
			while (System.currentTimeMillis() < end) {
				step();
				if (cond.call())
					return true;
				Thread.sleep(50);
			}
			step();
			return cond.call();
		} catch (Exception e) {
			// Checked exceptions from cond or the sleep are rethrown unchecked, so they fail the
			// test instead of reading as false.
			throw new RuntimeException(e);
		}
	}

	@SuppressWarnings("unchecked")
	public void step() {
		// Idles first so work already posted, such as a click handler that calls startService, has
		// run before the recorded intents are read.
		shadowOf(Looper.getMainLooper()).idle();
		for (Intent it : started(true)) {
			try {
				// Service intents are resolved by the class name of their explicit component.
				Class<? extends Service> cls = (Class<? extends Service>) Class.forName(it.getComponent().getClassName());
				Service s = services.get(cls);
				if (s == null) {
					ServiceController<? extends Service> c = Robolectric.buildService(cls, it).create();
					s = c.get();
					services.put(cls, s);
				}
				s.onStartCommand(it, 0, 1);
			} catch (ClassNotFoundException e) {
				throw new RuntimeException(e);
			}
			// Idling after each start lets the service's posted work run before the next intent.
			// Activities the service starts are picked up by the activity pass below.
			shadowOf(Looper.getMainLooper()).idle();
		}
		for (Intent it : started(false)) {
			// Implicit intents, and components outside the bobo package, go to outside instead of
			// being launched. For example, ACTION_DIAL with a tel: URI has no component.
			String name = it.getComponent() == null ? null : it.getComponent().getClassName();
			if (name == null || !name.startsWith("bobo.")) {
				outside.add(it);
				continue;
			}
			// When CLEAR_TOP finds a live instance, that instance gets the intent instead of a new
			// launch; otherwise the intent falls through to a normal launch.
			if ((it.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 && clearTop(name, it))
				continue;
			try {
				launch((Class<? extends Activity>) Class.forName(name), it);
			} catch (ClassNotFoundException e) {
				throw new RuntimeException(e);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
		// settle runs last, so activities finished by looper work or by clearTop above are torn
		// down and the new top resumed within the same step.
		settle();
	}

	/** The services or activities started since the last call, oldest first (Robolectric hands them back newest first). */
	private List<Intent> started(boolean services) {
		List<Intent> out = new ArrayList<Intent>();
		Intent it;
		// Each call empties the recorded queue, so an intent is handled by only one step.
		while ((it = services ? shadowOf(app()).getNextStartedService() : shadowOf(app()).getNextStartedActivity()) != null)
			out.add(0, it);
		return out;
	}

	/** CLEAR_TOP to a running activity (single top): finishes those above it and hands it the intent. */
	private boolean clearTop(String name, Intent it) {
		for (int i = activities.size() - 1; i >= 0; i--) {
			Activity a = activities.get(i);
			// Searches newest first, so the most recent live instance of the class is the one
			// kept.
			if (!a.isFinishing() && a.getClass().getName().equals(name)) {
				for (int j = i + 1; j < activities.size(); j++)
					activities.get(j).finish();
				controllers.get(a).newIntent(it);
				return true;
			}
		}
		return false;
	}

	/** A finger held on row (a row of list) past the long-press time and then lifted, as a user long-presses. */
	public static void longPress(AbsListView list, View row) {
		// Touches a quarter of the way across and halfway down the row, in list coordinates, since
		// the row's left and top are relative to the list.
		float x = row.getLeft() + row.getWidth() / 4f, y = row.getTop() + row.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Advances the looper clock past the tap timeout plus the long-press timeout plus 50 ms,
		// so the pending long-press callback fires before the finger lifts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout() + 50));
		// Reuses down time t, so the framework sees the UP as the end of the same gesture.
		list.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
	}

	/** The texts shown in a view tree, in order. */
	public static List<String> texts(View v) {
		List<String> out = new ArrayList<String>();
		collect(v, out);
		return out;
	}

	private static void collect(View v, List<String> out) {
		// A hidden or gone view contributes nothing, and neither do its children, even visible
		// ones.
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView) {
			CharSequence t = ((TextView) v).getText();
			// Blank texts are skipped; the others are added trimmed.
			if (t != null && t.toString().trim().length() > 0)
				out.add(t.toString().trim());
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), out);
	}

	/** The dialog shown last, or null when none is showing. */
	public static Dialog dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		// getLatestDialog also returns a dismissed dialog, so isShowing filters that case to null.
		return d != null && d.isShowing() ? d : null;
	}

	/** Lays out and draws a view tree at 480x800 into target/screens/name.png. */
	public static File screenshot(View root, String name) throws Exception {
		// Measuring and laying out at an exact size gives the tree sizes and list children before
		// it is drawn, even when it was never shown on a real screen.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bmp = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bmp));
		File dir = new File("target/screens");
		dir.mkdirs();
		// A second screenshot with the same name replaces the earlier file.
		File f = new File(dir, name + ".png");
		FileOutputStream out = new FileOutputStream(f);
		bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return f;
	}
}
