/*
 * Exercises, under Robolectric with native graphics, the More menu and the screens it opens, the
 * exit confirmation, the first-run guide, the splash's once-a-day ping and the About text, and the
 * HTTP cache, file, image and parser helpers behind them. StubServer is started before and stopped
 * after every test. Server-side checks read StubServer.received for a path and compare against a
 * count taken before acting, so requests recorded earlier cannot satisfy an assertion. AppDriver
 * launches activities and advances the looper with run and runUntil. The cache tests simulate
 * elapsed time by rewriting the serialized index file directly.
 */
package bobo.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import bobo.engine.FileEngine;
import bobo.engine.HttpCache;
import bobo.engine.HttpCacheManager;
import bobo.engine.HttpEngine;
import bobo.engine.ImageManager;
import bobo.engine.MD5;
import bobo.engine.NullDiskCache;
import bobo.engine.RemoteResRefresh;
import bobo.entity.Picture;
import bobo.entity.TRecommendSoftware;
import bobo.res.SResources;
import bobo.service.DownloadService;
import bobo.service.FYADDownLoadService;
import bobo.tools.UiUtils;
import bobo.xmlParsing.RecSoftwareXmlParser;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import stubs.StubServer;

/** The More menu, About, the guide, the splash's daily ping, and the caches and parser they rest on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MoreTest {
	/**
	 * Its activities list records every screen launched and its outside list every intent aimed
	 * outside the app; the tests index into both.
	 */
	private final AppDriver driver = new AppDriver();

	@Before
	public void setUp() throws Exception {
		// Started before each test so the splash, HttpEngine and image fetches get answers instead
		// of connection failures.
		StubServer.start();
	}

	@After
	public void tearDown() {
		StubServer.stop();
	}

	/**
	 * Root under which the cache index, httpcache, pic/cache, imgcache and ttidconfig.dat are read
	 * and written.
	 */
	private String files() {
		return driver.app().getFilesDir().getPath();
	}

	private boolean guideSeen() {
		// The guide counts as seen only when "isShow" in the "Help" preferences is false; a
		// missing key defaults to true, so a fresh install counts as not seen.
		return !driver.app().getSharedPreferences("Help", 0).getBoolean("isShow", true);
	}

	/** Starts the app from the splash and returns the screen it leads to. */
	private android.app.Activity startApp() {
		driver.launch(Logo.class, null);
		// A fresh install leads to the guide and a seen guide leads to Home; either ends the wait,
		// and 15000 ms allows for the splash's timed steps.
		assertTrue(driver.runUntil(() -> driver.current() instanceof NewUserGuideAct || driver.current() instanceof Home, 15000));
		return driver.current();
	}

	@Test
	public void moreMenuOpensEachScreenSharesBySmsAndHelpFromMoreJustCloses() {
		// Marks the guide as seen first, so the guide opened later from More is not in its
		// first-run state.
		driver.app().getSharedPreferences("Help", 0).edit().putBoolean("isShow", false).commit();
		More more = driver.launch(More.class, null);
		assertTrue(AppDriver.texts(more.getWindow().getDecorView()).containsAll(
				java.util.Arrays.asList("下载中心", "意见反馈", "分享", "帮助", "关于", "退出软件")));
		// Parallel arrays: clicking items[i] must bring up an instance of opens[i].
		int[] items = { R.id.inc_more_download, R.id.inc_more_feedback, R.id.inc_more_about, R.id.inc_more_help };
		Class<?>[] opens = { Download.class, FeedBack.class, About.class, NewUserGuideAct.class };
		for (int i = 0; i < items.length; i++) {
			more.findViewById(items[i]).performClick();
			driver.run(100);
			assertEquals(opens[i], driver.current().getClass());
			// Every screen but the last is finished so More is current again for the next click;
			// the guide stays open for the Back check below.
			if (i < items.length - 1)
				driver.current().finish();
		}
		// the guide opened from More: Back just closes it
		NewUserGuideAct guide = (NewUserGuideAct) driver.current();
		// Calls onKeyDown directly rather than dispatching through the window, so only the
		// activity's own Back handling runs.
		guide.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		driver.run(100);
		assertTrue(guide.isFinishing());
		// Closing the guide returns to the same More instance, not to a new Home.
		assertEquals(more, driver.current());

		more.findViewById(R.id.inc_more_share).performClick();
		driver.run(100);
		// The share intent leaves the app, so it is the first entry in driver.outside; "smsto:"
		// without a number leaves the recipient to the user.
		Intent sms = driver.outside.get(0);
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:", sms.getDataString());
		assertTrue(sms.getStringExtra("sms_body").contains("http://m.travelguide.example/app/"));
	}

	@Test
	public void exitAsksThenHomeQuitsAndStopsTheDownloadServices() throws Exception {
		ActivityInfo info = driver.app().getPackageManager().getActivityInfo(new ComponentName(driver.app(), Home.class), 0);
		assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP, info.launchMode); // CLEAR_TOP then hands the intent to onNewIntent
		// Home is built outside the driver so the test can hand it the exit intent through
		// newIntent itself.
		ActivityController<Home> home = Robolectric.buildActivity(Home.class, null).setup();
		More more = driver.launch(More.class, null);
		// Drains stop records left over from earlier launches, so the loop below sees only
		// services stopped by the exit.
		while (shadowOf(driver.app()).getNextStoppedService() != null)
			;
		more.findViewById(R.id.inc_more_exit).performClick();
		AlertDialog dialog = (AlertDialog) AppDriver.dialog();
		assertTrue(AppDriver.texts(dialog.getWindow().getDecorView()).contains("确定要退出退出本程序？"));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work the positive button posted, which is what starts Home.
		shadowOf(Looper.getMainLooper()).idle();
		Intent it = shadowOf(driver.app()).getNextStartedActivity();
		assertEquals(Home.class.getName(), it.getComponent().getClassName());
		assertTrue((it.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		// Home is still alive here; it finishes only once onNewIntent receives the intent.
		assertFalse(home.get().isFinishing());
		home.newIntent(it); // what the OS does with it for a singleTop Home
		assertTrue(home.get().isFinishing());
		// Stops are gathered into a set, so their order is not asserted.
		Set<String> stopped = new HashSet<String>();
		for (Intent s; (s = shadowOf(driver.app()).getNextStoppedService()) != null;)
			stopped.add(s.getComponent().getClassName());
		assertTrue(stopped.contains(DownloadService.class.getName()));
		assertTrue(stopped.contains(FYADDownLoadService.class.getName()));
	}

	@Test
	public void guideMarksDotsShowsStartOnLastPageAndNextStartGoesToHome() {
		// With fresh preferences the splash must lead to the guide; the cast fails if it goes to
		// Home.
		NewUserGuideAct guide = (NewUserGuideAct) startApp();
		ViewPager pager = (ViewPager) guide.findViewById(R.id.viewpagerLayout);
		LinearLayout dots = (LinearLayout) guide.findViewById(R.id.lin_pager_point);
		assertEquals(5, pager.getAdapter().getCount());
		assertEquals(5, dots.getChildCount());
		View start = null;
		for (int page = 0; page < 5; page++) {
			pager.setCurrentItem(page);
			driver.run(100);
			for (int d = 0; d < 5; d++)
				assertEquals(d != page, dots.getChildAt(d).isEnabled());
			int shown = 0; // the pager holds the page and its neighbours: pages 0..3 at 0..2, pages 3 and 4 at 4
			for (int c = 0; c < pager.getChildCount(); c++) {
				View b = pager.getChildAt(c).findViewById(R.id.btn_start);
				if (b.getVisibility() == View.VISIBLE) {
					shown++;
					start = b;
				}
			}
			// Page 3 is skipped because page 4 is attached as its neighbour and its visible button
			// would be counted too.
			if (page != 3)
				assertEquals(page == 4 ? 1 : 0, shown);
		}
		// start holds the button found last, the one on page 4.
		start.performClick();
		assertTrue(driver.runUntil(() -> driver.current() instanceof Home, 5000));
		assertTrue(guideSeen());

		int before = driver.activities.size();
		assertTrue(startApp() instanceof Home);
		// The splash is recorded at index before and Home right after it, so no guide was shown in
		// between.
		assertEquals(Home.class, driver.activities.get(before + 1).getClass()); // splash, then Home
	}

	@Test
	public void backOnTheFirstGuideMarksItSeenAndOpensHome() {
		NewUserGuideAct guide = driver.launch(NewUserGuideAct.class, null);
		// A true return means the key was consumed instead of closing the activity.
		assertTrue(guide.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(guideSeen());
		// The first-run guide starts Home itself rather than just finishing.
		assertEquals(Home.class.getName(), shadowOf(driver.app()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void splashPingsOncePerDayWithTtidAndAboutShowsVersionAndChannel() {
		// StubServer records requests under host plus path, without the query.
		String ping = "m.taobao.com/syscheck.htm";
		int before = StubServer.received(ping).size();
		startApp();
		assertTrue(driver.runUntil(() -> StubServer.received(ping).size() == before + 1, 5000));
		// get(before) is the first request made during this test.
		assertEquals("ttid=400000_10001&clt_act=startup", StubServer.received(ping).get(before).query);
		About about = driver.launch(About.class, null);
		// The version label is read as the TextView shows it.
		assertEquals("2.0_1001_01", ((TextView) about.findViewById(R.id.txt_v)).getText().toString());

		startApp(); // same day: no ping
		driver.run(500);
		assertEquals(before + 1, StubServer.received(ping).size());
		// The test treats ttidconfig.dat as the last ping time in milliseconds; writing now minus
		// 86400000 (24 hours) makes the last ping a day old.
		FileEngine.write(files() + "/ttidconfig.dat", (System.currentTimeMillis() - 86400000L) + "", false);
		startApp(); // a day later
		assertTrue(driver.runUntil(() -> StubServer.received(ping).size() == before + 2, 5000));
	}

	/** Moves every entry of the HTTP cache index the given minutes into the past. */
	@SuppressWarnings("unchecked")
	private void ageHttpCache(long minutes) throws Exception {
		// index.dat holds one serialized ArrayList of HttpCache entries.
		File index = new File(files() + "/httpcache/index.dat");
		ObjectInputStream in = new ObjectInputStream(new FileInputStream(index));
		ArrayList<HttpCache> list = (ArrayList<HttpCache>) in.readObject();
		in.close();
		// Example: 31 minutes moves created back by 31*60*1000 = 1,860,000 ms.
		for (HttpCache c : list)
			c.created -= minutes * 60 * 1000;
		// The index is overwritten in place, so the next lookup sees the older times.
		ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(index));
		out.writeObject(list);
		out.close();
	}

	@Test
	public void httpCacheAnswersRepeatsWhileFreshAndAsksAgainWhenExpired() throws Exception {
		final List<byte[]> got = new ArrayList<byte[]>();
		// The no-argument Handler binds to the test thread's looper, which Robolectric runs as the
		// main looper; only messages flagged "done" carry the body at index 1 of an Object[].
		Handler h = new Handler() {
			public void handleMessage(Message m) {
				if (m.getData().getBoolean("done"))
					got.add((byte[]) ((Object[]) m.obj)[1]);
			}
		};
		// Key under which StubServer records requests to this URL.
		String path = "txk.bobo.example" + SResources.LINK_CITY;
		int before = StubServer.received(path).size();
		for (int i = 1; i <= 3; i++) {
			// Before the third request every entry is aged 31 minutes, past the 30 passed to
			// begineGet.
			if (i == 3)
				ageHttpCache(31);
			HttpEngine.getHttpEngine().begineGet(SResources.HOST_NAME + SResources.LINK_CITY, 1, h, driver.app(), false, 30);
			final int n = i;
			// Each round waits for its own response before the next request goes out.
			assertTrue(driver.runUntil(() -> got.size() == n, 5000));
		}
		assertArrayEquals(got.get(0), got.get(1));
		// Three requests but only two reach the server: the first and the one after expiry.
		assertEquals(before + 2, StubServer.received(path).size()); // the second came from the cache
	}

	@Test
	public void removeOutdateFileDeletesOnlyExpiredEntries() throws Exception {
		// Lifetimes 1 and 60, in the same minutes that ageHttpCache shifts by.
		HttpCacheManager.storeHttpCache(driver.app(), "/old", 1, "a".getBytes());
		HttpCacheManager.storeHttpCache(driver.app(), "/new", 60, "b".getBytes());
		// Two minutes expires /old (1) but not /new (60).
		ageHttpCache(2);
		HttpCacheManager.removeOutdateFile(driver.app());
		// Data files are named by the MD5 of the URL bytes.
		assertFalse(new File(files() + "/httpcache/" + MD5.toMd5("/old".getBytes())).exists());
		assertEquals("b", new String(HttpCacheManager.getCache(driver.app(), "/new")));
		assertNull(HttpCacheManager.getCache(driver.app(), "/old"));
	}

	@Test
	public void storingAUrlAgainReplacesItsEntrySoTheOldOneCannotExpireTheNewData() throws Exception {
		HttpCacheManager.storeHttpCache(driver.app(), "/u", 1, "old".getBytes());
		HttpCacheManager.storeHttpCache(driver.app(), "/u", 60, "new".getBytes());
		// Had the 1-minute entry for /u survived next to the 60-minute one, aging 2 minutes could
		// expire it and remove the shared data file.
		ageHttpCache(2);
		assertArrayEquals("new".getBytes(), HttpCacheManager.getCache(driver.app(), "/u"));
	}

	@Test
	public void moveFileMovesAndAFailedCopyThrowsAndKeepsTheSource() throws Exception {
		String src = files() + "/a.dat", dir = files() + "/sub";
		FileEngine.write(src, "data", false);
		FileEngine.moveFile(src, files() + "/b.dat");
		assertEquals("data", FileEngine.read(files() + "/b.dat"));
		assertFalse(new File(src).exists());
		FileEngine.write(src, "data", false);
		// A directory cannot be opened as an output file, so the copy step fails.
		new File(dir).mkdir(); // a target that cannot be opened for writing
		assertThrows(IOException.class, () -> FileEngine.moveFile(src, dir));
		// The source survives a failed move.
		assertEquals("data", FileEngine.read(src));
	}

	@Test
	public void xmlSegmentWritesASingleList() {
		// The inner list element is written under the files directory as 1.dat.
		FileEngine.xmlSegment("<list><adlist><item pos=\"1\"/></adlist></list>".getBytes(), files());
		assertEquals("<adlist><item pos=\"1\"/></adlist>", FileEngine.read(files() + "/1.dat"));
	}

	@Test
	public void imageManagerReadsAFetchedPictureFromImgcacheNextTime() {
		String url = UiUtils.buildPicLink("1001", 0);
		String path = "txk.bobo.example/bobo/pic/getpic.html";
		int before = StubServer.received(path).size();
		// A new view and a new ImageManager each round; one server request in total shows the
		// second picture came from the disk cache.
		for (int i = 0; i < 2; i++) {
			final ImageView view = new ImageView(driver.app());
			new ImageManager(driver.app()).fetchDrawableOnThread(url, view);
			assertTrue(driver.runUntil(() -> view.getDrawable() != null, 5000));
		}
		// The cached picture is named by the MD5 of its URL under IMGCACHE.
		assertTrue(new File(files() + ImageManager.IMGCACHE + "/" + MD5.toMd5(url.getBytes())).exists());
		assertEquals(before + 1, StubServer.received(path).size());
	}

	@Test
	public void remoteResRefreshStoresQueuedLogosOnlyWhenTheReplyIsAJpg() throws Exception {
		RemoteResRefresh.isStop = true; // as the splash's 退出 leaves it while the process lives on
		driver.launch(Logo.class, null); // the next launch starts the queue again
		// The wait below expects downnum to drop back to 0 once the queued downloads finish.
		RemoteResRefresh.downnum = 0;
		final String logo = UiUtils.buildPicLink("1002", 0), xml = SResources.HOST_NAME + SResources.LINK_CITY;
		RemoteResRefresh.installpic(logo, 1, driver.app(), 7);
		// The XML link also returns a reply, but it is not a JPG, so nothing must be stored for
		// it.
		RemoteResRefresh.installpic(xml, 1, driver.app(), 7);
		assertTrue(driver.runUntil(() -> RemoteResRefresh.exists(logo) && RemoteResRefresh.downnum == 0, 8000));
		// Stored logos go under pic/cache, named by the MD5 of the link.
		assertTrue(new File(files() + "/pic/cache/" + MD5.toMd5(logo.getBytes())).exists());
		assertNotNull(RemoteResRefresh.getpic(logo));
		assertFalse(RemoteResRefresh.exists(xml));
	}

	@Test
	public void nullDiskCacheTrimsHalfOnlyAboveAHundredFiles() throws Exception {
		File dir = new File(files() + "/pic/cache");
		dir.mkdirs();
		// Exactly 100 files: constructing the cache must not trim.
		for (int i = 0; i < 100; i++)
			new File(dir, "f" + i).createNewFile();
		new NullDiskCache(driver.app(), "pic", "cache");
		assertEquals(100, dir.list().length);
		// One file more makes 101, above the limit.
		new File(dir, "f100").createNewFile();
		new NullDiskCache(driver.app(), "pic", "cache");
		// Example: 101 files, 101/2 = 50 removed, 51 left.
		assertEquals(51, dir.list().length);
	}

	private static Object field(Object o, String name) throws Exception {
		// getDeclaredField looks only at the object's own class, not at superclasses.
		java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	@Test
	public void recSoftwareParserReadsItemsWithPictureLinksAndGivesNullOnBadXml() throws Exception {
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><list><item><iconlink>77</iconlink><name>西湖导游</name>"
				+ "<version>1.2</version><cost>免费</cost><link>http://a.example/x.apk</link><des>导游</des></item>"
				+ "<item><name>第二</name></item></list>";
		// Two items: the first has every field, the second only a name.
		List<TRecommendSoftware> list = new RecSoftwareXmlParser().getRecSoftware(new ByteArrayInputStream(xml.getBytes("UTF-8")));
		assertEquals(2, list.size());
		TRecommendSoftware s = list.get(0);
		// The bare icon id 77 is turned into a Picture whose URL is built by buildPicLink("77",
		// 0).
		assertEquals(UiUtils.buildPicLink("77", 0), ((Picture) field(s, "iconlink")).picUrl);
		assertEquals("西湖导游|1.2|免费|http://a.example/x.apk|导游", field(s, "name") + "|" + field(s, "version") + "|"
				+ field(s, "cost") + "|" + field(s, "link") + "|" + field(s, "des"));
		assertEquals("第二", field(list.get(1), "name"));
		// An unclosed item gives null rather than a thrown exception.
		assertNull(new RecSoftwareXmlParser().getRecSoftware(new ByteArrayInputStream("<list><item></list>".getBytes())));
	}
}
