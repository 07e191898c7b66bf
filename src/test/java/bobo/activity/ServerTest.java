/*
 * Runs the app's startup login, usage-log uploads and feedback against StubServer, with
 * Robolectric's telephony shadow giving each test its own device id. setUp clears static
 * SResources fields so an earlier test in the same process cannot steer the splash; tearDown
 * resets the server's userDelay and wapPage switches. Tests wait for screens with d.runUntil and
 * count launched activities to tell a first login from a repeat start.
 */
package bobo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import bobo.engine.FileEngine;
import bobo.entity.BoboCategory;
import bobo.entity.Logs;
import bobo.res.SResources;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.StubServer;

/** The app against the stand-in server of stubs/: login, usage logs and feedback. */
@RunWith(RobolectricTestRunner.class)
public class ServerTest {
	private final AppDriver d = new AppDriver();

	@Before
	public void setUp() throws Exception {
		StubServer.start();
		SResources.userinfo = null;
		SResources.LOCATIONCITYID = null;
		SResources.X_newVersion = null;
	}

	@After
	public void tearDown() throws Exception {
		// Switches read by StubServer; some tests change them, so they are reset after every test.
		StubServer.set("userDelay", "0");
		StubServer.set("wapPage", "");
	}

	private void device(String id) {
		shadowOf((TelephonyManager) d.app().getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(id);
	}

	private String file(String name) {
		// Reads files/data/name, or gives null while it does not exist.
		return FileEngine.read(d.app().getFilesDir() + "/data/" + name);
	}

	private int count(Class<?> cls) {
		int n = 0;
		// Counts every instance launched in this test, finished ones included.
		for (Object a : d.activities)
			n += cls.isInstance(a) ? 1 : 0;
		return n;
	}

	private boolean homeShows(String category, String city) {
		if (!(d.current() instanceof Home))
			return false;
		Home home = (Home) d.current();
		ListAdapter list = ((ListView) home.findViewById(R.id.expandList)).getAdapter();
		boolean found = false;
		for (int i = 0; i < list.getCount(); i++)
			found |= category.equals(((BoboCategory) list.getItem(i)).name);
		// True only when Home is current, one list item has the category name and the weather area
		// shows the city.
		return found && AppDriver.texts(home.findViewById(R.id.rel_weather)).contains(city);
	}

	@Test
	public void newDeviceGetsUserGuideThenHomeAndSameUserNextStart() throws Exception {
		device("860000000000101");
		d.launch(Logo.class, null);
		assertTrue(d.runUntil(() -> d.current() instanceof NewUserGuideAct, 20000));
		String user = SResources.CurUserName;
		// The name the server assigned is stored locally.
		assertTrue(file("txkeuserinfo.dat").contains("<username>" + user + "</username>"));

		ViewPager pager = (ViewPager) d.current().findViewById(R.id.viewpagerLayout);
		// Only the last page shows a visible start button, which is clicked.
		pager.setCurrentItem(pager.getAdapter().getCount() - 1);
		d.run(300);
		for (int i = 0; i < pager.getChildCount(); i++) {
			View start = pager.getChildAt(i).findViewById(R.id.btn_start);
			if (start.getVisibility() == View.VISIBLE)
				start.performClick();
		}
		// 购物娱乐 is only in the stand-in's directory, not in the bundled one
		assertTrue(d.runUntil(() -> homeShows("购物娱乐", "杭州"), 20000));

		// Cleared so the second start must set the user again.
		SResources.CurUserName = null;
		d.launch(Logo.class, null);
		assertTrue(d.runUntil(() -> count(Home.class) == 2, 20000));
		// Two Homes but still one guide: the second start skipped the guide.
		assertEquals(1, count(NewUserGuideAct.class));
		assertEquals(user, SResources.CurUserName);
	}

	@Test
	public void serverDownShowsDialogAndRetryLogsIn() throws Exception {
		// With no server the login fails and the splash shows a dialog.
		StubServer.stop();
		device("860000000000102");
		d.launch(Logo.class, null);
		assertTrue(d.runUntil(() -> AppDriver.dialog() != null, 20000));
		// Restarted before retry, so the positive button's new attempt succeeds.
		StubServer.start();
		((AlertDialog) AppDriver.dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(d.runUntil(() -> d.current() instanceof NewUserGuideAct, 20000));
		assertNotNull(file("txkeuserinfo.dat"));
	}

	@Test
	public void storedUserLogsInOnceWhenTheServerAnswersAfterTheLocalFallback() throws Exception {
		device("860000000000104");
		// A stored user exists before launch; the server holds its user answer back 7000 ms.
		FileEngine.write(d.app().getFilesDir() + "/data/txkeuserinfo.dat", "<user><username>u1001</username></user>", false);
		StubServer.set("userDelay", "7000");
		d.launch(Logo.class, null);
		// after five ticks the stored user logs in; the server's answer comes later
		assertTrue(d.runUntil(() -> d.current() instanceof NewUserGuideAct, 10000));
		// Allows time for the late server answer; it must not open a second guide.
		d.run(4000);
		assertEquals(1, count(NewUserGuideAct.class));
	}

	@Test
	public void carrierWapPageInsteadOfUserShowsDialogAsServerDownDoes() throws Exception {
		// The server answers the user request with a page instead of user data.
		StubServer.set("wapPage", "true");
		device("860000000000104");
		d.launch(Logo.class, null);
		assertTrue(d.runUntil(() -> AppDriver.dialog() != null, 20000));
	}

	private List<StubServer.Request> logsWith(String text) {
		List<StubServer.Request> out = StubServer.received("txk.bobo.example/bobo/log/upload.html");
		// Keeps only uploads whose body contains the text.
		out.removeIf(r -> !r.body.contains(text));
		return out;
	}

	@Test
	public void logsArriveAndFailedOnesGoAtNextHomeStart() throws Exception {
		device("860000000000103");
		Home home = d.launch(Home.class, null);
		Logs log = new Logs();
		// Type 4 is sent as type="phone", as the match below checks.
		log.type = 4;
		log.number = "0571-11111111";
		home.homeengine.submitdLog(log);
		assertTrue(d.runUntil(() -> logsWith(log.number).size() == 1, 10000));
		// A single log is uploaded as one item inside a list element.
		assertTrue(logsWith(log.number).get(0).body.matches("<list><item type=\"phone\">.*</item></list>"));
		// Home's fair-ad service ends its run before the next Home start starts it again
		assertTrue(d.runUntil(() -> file("fyad/702.dat") != null, 10000));

		// With the server down the log is kept in data/log.dat.
		StubServer.stop();
		log.number = "0571-22222222";
		home.homeengine.submitdLog(log);
		assertTrue(d.runUntil(() -> file("log.dat") != null && file("log.dat").contains(log.number), 10000));
		StubServer.start();
		// The next Home start sends the kept log.
		d.launch(Home.class, null);
		assertTrue(d.runUntil(() -> logsWith(log.number).size() == 1, 10000));
		d.run(500);
		// Once sent, the kept log file is emptied, not deleted.
		assertEquals("", file("log.dat"));
	}

	@Test
	public void feedbackReachesServerEncodedAndCloses() throws Exception {
		FeedBack fb = d.launch(FeedBack.class, null);
		((EditText) fb.findViewById(R.id.content)).setText("太慢 a&b");
		((EditText) fb.findViewById(R.id.phonenum)).setText("13800000000");
		fb.findViewById(R.id.submit).performClick();
		assertTrue(d.runUntil(() -> fb.isFinishing(), 10000));
		List<StubServer.Request> got = StubServer.received("txk.bobo.example/bobo/huodong/feedback.html");
		// The query is UTF-8 percent-encoded: the space becomes "+" and "&" becomes %26.
		assertEquals("content=%E5%A4%AA%E6%85%A2+a%26b&mobile=13800000000", got.get(got.size() - 1).query);
		assertEquals("您的反馈意见已经提交成功", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void feedbackWithServerDownKeepsScreen() throws Exception {
		StubServer.stop();
		FeedBack fb = d.launch(FeedBack.class, null);
		((EditText) fb.findViewById(R.id.content)).setText("好用");
		fb.findViewById(R.id.submit).performClick();
		// After two seconds without a server the screen stays open and no toast has been shown.
		d.run(2000);
		assertFalse(fb.isFinishing());
		assertNull(ShadowToast.getTextOfLatestToast());
	}
}
