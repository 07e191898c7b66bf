/*
 * Launches the app from Logo for up to a minute and prints and screenshots each new activity or
 * dialog it reaches. When it reaches the new-user guide, it turns to the last page and taps the
 * start button. It stops at Home or at the first dialog.
 */
package bobo.activity;

import android.app.Activity;
import android.app.Dialog;
import android.support.v4.view.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command: starts the stand-in server (stubs/), then the app's launcher
 * activity as a user would, prints each screen it reaches with the texts it shows and saves a
 * screenshot of it under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

	@Test
	public void start() throws Exception {
		stubs.StubServer.start();
		AppDriver driver = new AppDriver();
		Logo logo = driver.launch(Logo.class, null);
		java.util.Set<Object> seen = new java.util.HashSet<Object>();
		int screens = 0;
		// Wall-clock limit of 60 s, so a start-up that never reaches Home or a dialog still ends.
		long end = System.currentTimeMillis() + 60000;
		while (System.currentTimeMillis() < end) {
			Activity a = screens == 0 ? logo : driver.current(); // the splash may close at once
			Dialog d = AppDriver.dialog();
			if (a instanceof Home && !seen.contains(a))
				driver.run(5000); // lets Home load its data before it is shown
			for (Object now : new Object[] { a, d }) {
				// seen.add returns false for an object already reported, so each screen is printed
				// once and numbered in order.
				if (now == null || !seen.add(now))
					continue;
				android.view.View root = now == d ? d.getWindow().getDecorView() : a.getWindow().getDecorView();
				String name = (++screens) + "-" + (now == d ? "dialog" : a.getClass().getSimpleName());
				System.out.println("== screen " + name + ": " + AppDriver.texts(root));
				System.out.println("   screenshot " + AppDriver.screenshot(root, name));
			}
			if (a instanceof NewUserGuideAct && d == null) {
				// the user turns to the last page and taps the start button
				ViewPager pager = (ViewPager) a.findViewById(R.id.viewpagerLayout);
				// The last page's index is count − 1.
				pager.setCurrentItem(pager.getAdapter().getCount() - 1);
				driver.run(300);
				// ViewPager keeps neighbouring pages laid out too, so only a page whose start
				// button is visible gets tapped.
				for (int i = 0; i < pager.getChildCount(); i++) {
					android.view.View start = pager.getChildAt(i).findViewById(R.id.btn_start);
					if (start.getVisibility() == android.view.View.VISIBLE) {
						System.out.println("   tap " + AppDriver.texts(start));
						start.performClick();
					}
				}
			}
			// The loop ends at Home or at any dialog, since either needs the user.
			if (a instanceof Home || d != null)
				break;
			driver.run(500);
		}
		System.out.println("== stopped at " + (driver.current() == null ? "no screen" : driver.current().getClass().getSimpleName()));
	}
}
