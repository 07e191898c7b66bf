/*
 * Robolectric tests that run the app's activities through an AppDriver against StubServer and
 * check ad and update behaviour across whole flows: banner pictures and their redirect links, the
 * push-ad alarm and notification, saved fair-ad files, the web ad's request sequence and the
 * new-version dialog. The last group calls PushApi directly to test how it chooses an ad. Each
 * test counts StubServer's requests for a path before acting and reads only later ones through
 * since, so requests from earlier tests are not counted. setUp and tearDown reset the shared
 * settings and preferences the tests change.
 */
package bobo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import bobo.engine.FileEngine;
import bobo.functionEngine.HomeEngine;
import bobo.push.Adver;
import bobo.push.Frequency;
import bobo.push.PushAd;
import bobo.push.PushApi;
import bobo.res.FileResources;
import bobo.res.SResources;
import bobo.suizong.ADApi;

import java.io.File;
import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import stubs.StubServer;

/** Ad banners, push ads, fair ads, the web ad and the update prompt, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AdTest {
	/**
	 * AppDriver launches activities, advances them through step, run and runUntil, and records in
	 * outside the Intents the app sends beyond itself.
	 */
	private final AppDriver driver = new AppDriver();

	@Before
	public void setUp() throws Exception {
		StubServer.start();
		// The channel appears in the push list path, so requests go to getPushXml/1001_01;
		// clearing pushconfig gives PushApi's rotation and daily counts a fresh start.
		SResources.K_CHANNEL = "1001_01";
		SResources.X_newVersion = null;
		driver.app().getSharedPreferences("pushconfig", Context.MODE_PRIVATE).edit().clear().commit();
	}

	@After
	public void tearDown() throws Exception {
		SResources.X_newVersion = null;
		SResources.K_CHANNEL = null;
		// Restores the StubServer settings individual tests change: no new-version header, a
		// refresh of 60 and no fair-ad delay.
		StubServer.set("newVersion", "");
		StubServer.set("suizong.refresh", "60");
		StubServer.set("fyadDelay", "0");
	}

	/** Requests for prefix that arrived after the first `from` of them. */
	private static List<StubServer.Request> since(String prefix, int from) {
		List<StubServer.Request> all = StubServer.received(prefix);
		// Math.min keeps the start inside the list; e.g. with 5 logged requests and from = 3, the
		// last 2 are returned.
		return all.subList(Math.min(from, all.size()), all.size());
	}

	private ImageView banner(Activity a, int inc) {
		// inc is the id of the included ad layout, which differs per page, while the image inside
		// is always imgview_ad.
		return (ImageView) a.findViewById(inc).findViewById(R.id.imgview_ad);
	}

	private void click(ImageView banner, String link) {
		banner.performClick();
		driver.step();
		// Only ":" and "/" are escaped here, which matches URLEncoder for these links since they
		// contain no other reserved characters; the last outside Intent must carry that redirect
		// address.
		assertEquals("http://txk.bobo.example/bobo/redirect.html?url=" + link.replace(":", "%3A").replace("/", "%2F"),
				driver.outside.get(driver.outside.size() - 1).getDataString());
	}

	/** Waits until the banner shows the stand-in's picture (480 px wide; the placeholder is 320). */
	private void showsPicture(ImageView banner) {
		assertTrue(driver.runUntil(() -> banner.getDrawable().getIntrinsicWidth() == 480, 5000));
		assertEquals(View.VISIBLE, banner.getVisibility());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void firstStartBannersFollowTheServerAdsAndTapOpensLinkThroughRedirect() throws Exception {
		driver.app().getSharedPreferences("Help", Context.MODE_PRIVATE).edit().putBoolean("isShow", false).commit();
		driver.launch(Logo.class, null);
		String adFile = driver.app().getFilesDir() + FileResources.FILE_AD;
		// Home shows the bundled ad first; the server's list is saved over it while Home is shown
		assertTrue(driver.runUntil(() -> driver.current() instanceof Home
				&& String.valueOf(FileEngine.read(adFile)).contains("files/search"), 20000));
		driver.run(200);
		Class<?>[] pages = { Home.class, Search.class, History.class, More.class };
		int[] incs = { R.id.inc_ad1, R.id.inc_ad2, R.id.inc_ad3, R.id.inc_ad4 };
		String[] links = { "home", "search", "history", "more" };
		for (int i = 0; i < pages.length; i++) {
			// Home is already on screen from the Logo launch and the other pages are started here;
			// the pages map in order to inc_ad1 through inc_ad4.
			Activity page = i == 0 ? driver.current() : driver.launch((Class<Activity>) pages[i], null);
			ImageView img = banner(page, incs[i]);
			showsPicture(img);
			// Each page's ad points at files/ plus that page's name, so the redirect checked in
			// click carries a different target per page.
			click(img, "http://txk.bobo.example/files/" + links[i]);
		}
	}

	@Test
	public void positionWithoutAdHidesBanner() {
		((BoboApplication) driver.app()).setHomeEngine(new HomeEngine(driver.app()));
		// The list has only position 2, so the Search banner in inc_ad2 is shown and the More
		// banner in inc_ad4 is set GONE.
		FileEngine.write(driver.app().getFilesDir() + FileResources.FILE_AD, "<adlist><item pos=\"2\"><ad><id>1</id>"
				+ "<img>5602</img><url>http://a.example/</url></ad></item></adlist>", false);
		assertEquals(View.GONE, banner(driver.launch(More.class, null), R.id.inc_ad4).getVisibility());
		assertEquals(View.VISIBLE, banner(driver.launch(Search.class, null), R.id.inc_ad2).getVisibility());
	}

	@Test
	public void pushAdFetchedThenAlarmDownloadsPackageAndPostsInstallNotification() throws Exception {
		// Counting first lets the wait below require exactly one new fetch caused by this launch.
		int fetched = StubServer.received("push.adserver.example/ad/getPushXml/1001_01").size();
		driver.launch(Home.class, null);
		assertTrue(driver.runUntil(() -> since("push.adserver.example/ad/getPushXml/1001_01", fetched).size() == 1, 10000));
		driver.run(1000);
		AlarmManager am = (AlarmManager) driver.app().getSystemService(Context.ALARM_SERVICE);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).getNextScheduledAlarm();
		// 2 * 60 * 1000 is a two-minute repeat in milliseconds, set before the first push fires.
		assertEquals(2 * 60 * 1000, alarm.interval);
		Intent fired = shadowOf(alarm.operation).getSavedIntent();
		// the OS's part: the alarm's broadcast reaches the receiver the manifest declares for it
		for (ResolveInfo r : driver.app().getPackageManager().queryBroadcastReceivers(fired, 0))
			((BroadcastReceiver) Class.forName(r.activityInfo.name).newInstance()).onReceive(driver.app(), fired);

		NotificationManager nm = (NotificationManager) driver.app().getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(driver.runUntil(() -> shadowOf(nm).getAllNotifications().size() == 1, 10000));
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		// The content intent opens the downloaded file with the package-archive type, the type
		// getMIMEType gives .apk files, and the file must hold the full 4096 bytes.
		assertEquals("西湖游船", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("一键预订游船", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		Intent install = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertTrue(install.getData().getPath().contains("/download/xihu_guide.apk"));
		assertEquals(4096, new File(install.getData().getPath()).length());
		assertEquals(60 * 60 * 1000, shadowOf(am).getNextScheduledAlarm().interval); // freq 3: every hour
	}

	@Test
	public void fairAdIdsSavedThenEachAdAskedInTurnAndFailedOneSkipped() throws Exception {
		int asked = StubServer.received("www.admarket.mobi/ftad/apiadreq").size();
		String dir = driver.app().getFilesDir() + FileResources.FOLDER_FYAD;
		// A 300 ms answer delay keeps the id and ad requests pending while Home is launched again,
		// so overlapping launches must neither repeat nor reorder them.
		StubServer.set("fyadDelay", "300");
		driver.launch(Home.class, null);
		driver.step();
		driver.launch(Home.class, null); // Home opened again, as from the bottom bar, while the ids are asked for
		assertTrue(driver.runUntil(() -> new File(dir, "fystatic.dat").exists(), 10000));
		driver.launch(Home.class, null); // and while the ads are asked for
		assertTrue(driver.runUntil(() -> new File(dir, "702.dat").exists(), 10000));
		driver.run(500);
		// Ids are saved in server order; 799 is the one whose ad request fails, so it gets no .dat
		// file although it was still asked for.
		assertEquals("701,799,702", FileEngine.read(dir + "/fystatic.dat"));
		assertTrue(FileEngine.read(dir + "/701.dat").contains("<pid>701</pid>"));
		assertFalse(new File(dir, "799.dat").exists());
		String pids = "";
		for (StubServer.Request r : since("www.admarket.mobi/ftad/apiadreq", asked))
			pids += r.body.replaceAll(".*&pid=(\\d+)&.*", "$1") + " ";
		assertEquals("701 799 702 ", pids);
	}

	@Test
	public void webAdLoadedShownRecordedClickOpensBrowserAndRefreshAsksAgain() throws Exception {
		// A short refresh lets a second header request arrive within the final 5-second wait.
		StubServer.set("suizong.refresh", "1");
		String api = "api.suizong.com/mobile/ADServer";
		int heads = StubServer.received(api + "Get4GH").size(), shows = StubServer.received(api + "Show4GH").size(),
				clicks = StubServer.received(api + "Click4GH").size();
		Home home = driver.launch(Home.class, null);
		WebView web = (WebView) home.findViewById(R.id.WebView_ad);
		assertTrue(driver.runUntil(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null, 10000));
		ShadowWebView.LoadDataWithBaseURL page = shadowOf(web).getLastLoadDataWithBaseURL();
		assertTrue(page.data.contains("杭州美食地图"));
		List<StubServer.Request> body = StubServer.received(api + "GetBody4GH");
		assertEquals("901", body.get(body.size() - 1).headers.getFirst("adid"));
		// The WebView stays GONE until its page finishes loading, which the client call below
		// reports.
		assertEquals(View.GONE, web.getVisibility());

		// the browser part: the page finishes, then the user taps its link
		WebViewClient client = shadowOf(web).getWebViewClient();
		client.onPageFinished(web, page.baseUrl);
		assertEquals(View.VISIBLE, web.getVisibility());
		assertTrue(driver.runUntil(() -> since(api + "Show4GH", shows).size() == 1, 5000));
		// A tapped link is reported as a click carrying adid 901 and is opened outside the app
		// instead of in the WebView.
		client.shouldOverrideUrlLoading(web, "http://txk.bobo.example/files/suizong901.html");
		assertTrue(driver.runUntil(() -> since(api + "Click4GH", clicks).size() == 1, 5000));
		assertEquals("901", since(api + "Click4GH", clicks).get(0).headers.getFirst("adid"));
		assertEquals("http://txk.bobo.example/files/suizong901.html", driver.outside.get(0).getDataString());
		// Two or more header requests since launch show that the refresh timer asked again.
		assertTrue(driver.runUntil(() -> since(api + "Get4GH", heads).size() >= 2, 5000));
		((ADApi) ReflectionHelpers.getField(home, "mAdApi")).onDestroy(); // stops the refresh timer
	}

	@Test
	public void webAdHeaderAnsweredAfterItsEndAsksNothingMore() {
		String api = "api.suizong.com/mobile/ADServer";
		int bodies = StubServer.received(api + "GetBody4GH").size();
		Home home = driver.launch(Home.class, null);
		assertTrue(driver.runUntil(() -> since(api + "GetBody4GH", bodies).size() == 1, 10000)); // refresh timer set
		ADApi ad = (ADApi) ReflectionHelpers.getField(home, "mAdApi");
		int heads = StubServer.received(api + "Get4GH").size();
		ad.requestHeader(); // as Home's next onResume does
		ad.onDestroy(); // as Home's onDestroy does while that call is pending
		// The pending header request still reaches StubServer once; its answer, arriving after
		// onDestroy, must not lead to another body request, checked after a further 500 ms.
		assertTrue(driver.runUntil(() -> since(api + "Get4GH", heads).size() == 1, 5000));
		driver.run(500);
		assertEquals(1, since(api + "GetBody4GH", bodies).size());
	}

	@Test
	public void newVersionHeaderMakesHomeOfferUpdateAndConfirmDownloadsIt() throws Exception {
		// StubServer sends this value in the new-version header: version 2.1, its download link
		// and force=2.
		StubServer.set("newVersion", "2.1;http://txk.bobo.example/files/bobo-2.1.apk;force=2");
		int got = StubServer.received("txk.bobo.example/files/bobo-2.1.apk").size();
		driver.app().getSharedPreferences("Help", Context.MODE_PRIVATE).edit().putBoolean("isShow", false).commit();
		driver.launch(Logo.class, null);
		assertTrue(driver.runUntil(() -> driver.current() instanceof Home && AppDriver.dialog() != null, 20000));
		AlertDialog dialog = (AlertDialog) AppDriver.dialog();
		assertTrue(AppDriver.texts(dialog.getWindow().getDecorView()).contains("当前最新版本为V2.1,是否下载最新版本？"));
		assertEquals("取消", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
		// Confirming must request the 2.1 package from StubServer, counted from before the launch.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(driver.runUntil(() -> since("txk.bobo.example/files/bobo-2.1.apk", got).size() > 0, 10000));
	}

	@Test
	public void forcedUpdateOffersExitAndForceZeroStaysQuiet() {
		// Setting X_newVersion directly skips the server; force=1 gives the unsupported-version
		// message, and its negative button finishes Home.
		SResources.X_newVersion = "2.2;http://txk.bobo.example/files/bobo-2.1.apk;force=1";
		Home home = driver.launch(Home.class, null);
		AlertDialog dialog = (AlertDialog) AppDriver.dialog();
		assertTrue(AppDriver.texts(dialog.getWindow().getDecorView()).contains("当前最新版本为V2.2,您的版本已经不再被支持，下载新版本？"));
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		driver.step();
		assertTrue(home.isFinishing());

		// With force=0 the same version brings up no dialog at all.
		SResources.X_newVersion = "2.2;http://txk.bobo.example/files/bobo-2.1.apk;force=0";
		driver.launch(Home.class, null);
		assertNull(AppDriver.dialog());
	}

	// PushApi's rules

	private static Adver adver(String id, String pkg, int version) {
		// pushPeriod has one flag per three-hour block of the day, indexed by HOUR_OF_DAY / 3 as
		// below, all on here; adProbability 100 lets the ad through.
		Adver a = new Adver();
		a.id = id;
		a.appName = pkg;
		a.version = version;
		a.pushPeriod = "11111111";
		a.adProbability = 100;
		return a;
	}

	/** A push list of the given ads, shown on any network at any hour, twice a day. */
	private static PushAd pushAd(Adver... ads) {
		PushAd p = new PushAd();
		p.setProbability(100);
		Frequency f = new Frequency();
		// The first two netType flags are wifi and 3G, as the network test below shows; "111" sets
		// all three.
		f.netType = "111";
		f.period = "11111111";
		f.oneDayTimes = 2;
		p.setFrequency(f);
		for (Adver a : ads)
			p.adList.add(a);
		return p;
	}

	private String pick(PushAd p) {
		// A new PushApi is made for each call, so the rotation and the daily count must outlive
		// the instance, which is why setUp and the install test clear pushconfig.
		PushApi api = new PushApi(driver.app());
		api.setPushAd(p);
		Adver a = api.getAd();
		return a == null ? null : a.id;
	}

	@Test
	public void pushRulesTakeAdsInTurnUpToTimesPerDay() {
		PushAd p = pushAd(adver("a", "x.a", 1), adver("b", "x.b", 1), adver("c", "x.c", 1));
		// Three ads with four allowed per day go a, b, c, a, and the fifth call gets null.
		p.getFrequency().oneDayTimes = 4;
		assertEquals("a", pick(p));
		assertEquals("b", pick(p));
		assertEquals("c", pick(p));
		assertEquals("a", pick(p));
		assertNull(pick(p));
	}

	@Test
	public void pushRulesSkipInstalledAndOffPeriodOrNetwork() {
		PackageInfo info = new PackageInfo();
		info.packageName = "x.a";
		info.versionCode = 3;
		shadowOf(driver.app().getPackageManager()).installPackage(info);
		// x.a is installed at versionCode 3, so an ad for version 3 is skipped in favour of b,
		// while version 4 counts as newer and is picked.
		assertEquals("b", pick(pushAd(adver("a", "x.a", 3), adver("b", "x.b", 1))));
		// Clearing pushconfig resets the rotation, so the second list starts from its first ad.
		driver.app().getSharedPreferences("pushconfig", Context.MODE_PRIVATE).edit().clear().commit();
		assertEquals("a", pick(pushAd(adver("a", "x.a", 4), adver("b", "x.b", 1)))); // a newer version

		char[] off = "11111111".toCharArray();
		// Turns off the current three-hour block, e.g. 14:00 gives index 4, first in the list's
		// period and then in the ad's own pushPeriod.
		off[Calendar.getInstance().get(Calendar.HOUR_OF_DAY) / 3] = '0';
		PushAd p = pushAd(adver("b", "x.b", 1));
		p.getFrequency().period = new String(off);
		assertNull(pick(p));
		p = pushAd(adver("b", "x.b", 1));
		p.adList.get(0).pushPeriod = new String(off);
		assertNull(pick(p));
		p = pushAd(adver("b", "x.b", 1));
		// A list probability of -1 blocks the whole list even though its ad is otherwise eligible.
		p.setProbability(-1);
		assertNull(pick(p));

		p = pushAd(adver("b", "x.b", 1));
		p.getFrequency().netType = "110"; // wifi and 3G only; the sandbox's network is neither
		assertNull(pick(p));
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		// The NetworkInfo gets the type name WIFI as well as TYPE_WIFI; with it active, "100",
		// wifi only, now lets b through.
		ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
		shadowOf((ConnectivityManager) driver.app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
		p.getFrequency().netType = "100";
		assertEquals("b", pick(p));
	}
}
