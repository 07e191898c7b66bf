/*
 * Runs the download centre end to end: each test starts StubServer and DownloadService, opens the
 * Download screen through AppDriver, and queues file URLs through the service's start intent. It
 * then checks the service's static lists, the files under external storage, the rows and dialogs
 * on screen, and the notifications posted. DownloadService.downlist is static state that the
 * helpers read directly: group 0 holds entries downloading, waiting or failed, and group 1 holds
 * finished ones. Timing comes from the server's fileDelay setting, which slow toggles so that a
 * transfer can be caught part-way, paused or deleted.
 */
package bobo.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ImageView;

import bobo.engine.MD5;
import bobo.engine.RemoteResRefresh;
import bobo.engine.HttpEngine;
import bobo.entity.Business;
import bobo.entity.DownloadedClient;
import bobo.service.DownloadService;
import bobo.tools.UiUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubs.StubServer;

/** The download centre: DownloadService fetching app files from the stand-in server, shown by Download. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	/**
	 * Base URL of every queued file. Tests count the server's requests by the path prefix under
	 * this host.
	 */
	private static final String FILES = "http://txk.bobo.example/files/";
	/**
	 * JUnit 4 builds a new test instance per test, so each test gets a fresh driver with its own
	 * record of services, activities and outgoing intents.
	 */
	private final AppDriver driver = new AppDriver();
	/**
	 * restartService reassigns this, so the helpers always read the centre that is bound to the
	 * current service's lists.
	 */
	private Download screen;

	@Before
	public void setUp() throws Exception {
		// The server comes up before the service, so any download a test queues can reach it.
		StubServer.start();
		screen = openCentre();
	}

	@After
	public void tearDown() throws Exception {
		// Reset before stopping, so a test that fails while slow does not leave the next one
		// waiting a second per KB.
		StubServer.set("fileDelay", "0");
		StubServer.stop();
	}

	/** Starts the service as Logo does and opens the download centre. */
	private Download openCentre() {
		// The service starts first and gets one step to set up its lists before the centre opens
		// and reads them.
		driver.app().startService(new Intent(driver.app(), DownloadService.class));
		driver.step();
		return driver.launch(Download.class, null);
	}

	/** Milliseconds the server waits after each KB of a file: long enough to see or pause a transfer, or 0. */
	private static void slow(boolean slow) throws Exception {
		// The test files are 4096 bytes. At 1000 ms per KB a transfer takes about four seconds,
		// which leaves time to see "1k/4k" or to press pause.
		StubServer.set("fileDelay", slow ? "1000" : "0");
	}

	private void add(String name) {
		// Each start intent with a url extra queues one download. driver.step lets the service
		// handle it before the test goes on.
		driver.app().startService(new Intent(driver.app(), DownloadService.class).putExtra("url", FILES + name));
		driver.step();
	}

	private static List<DownloadedClient> list(int group) {
		// Group 0 is the unfinished list and group 1 the finished one, which is what done relies
		// on.
		return DownloadService.downlist.get(group).client;
	}

	private List<String> texts() {
		return AppDriver.texts(screen.getWindow().getDecorView());
	}

	private static File file(String name) {
		// Finished files land here. An unfinished transfer sits beside them with a .dat suffix, as
		// the tests check.
		return new File(Environment.getExternalStorageDirectory(), "bobo/download/" + name);
	}

	private static boolean whole(String name) throws Exception {
		// Compares byte for byte with the source under stubs/data/files, so a short or doubled
		// transfer fails. Returns false when the file is absent.
		return file(name).exists() && java.util.Arrays.equals(Files.readAllBytes(new File("stubs/data/files/" + name).toPath()),
				Files.readAllBytes(file(name).toPath()));
	}

	private boolean done(int downloaded) {
		// Waits up to 10 s for no unfinished entries and exactly the given number of finished
		// ones. A failed entry stays in group 0, so it keeps this false.
		return driver.runUntil(() -> list(0).isEmpty() && list(1).size() == downloaded, 10000);
	}

	private View row(int group, int child) {
		ExpandableListView l = (ExpandableListView) screen.findViewById(R.id.expandList);
		// Only rows currently laid out are scanned, matched by the group and child tags on each
		// row. An entry without a laid-out row gives null.
		for (int i = 0; i < l.getChildCount(); i++) {
			View v = l.getChildAt(i);
			if (Integer.valueOf(group).equals(v.getTag(R.id.tag_download_group))
					&& Integer.valueOf(child).equals(v.getTag(R.id.tag_download_child)))
				return v;
		}
		return null;
	}

	private void tapRow(int group, int child) {
		ExpandableListView l = (ExpandableListView) screen.findViewById(R.id.expandList);
		View v = row(group, child);
		// Goes through the list's item-click path with the row's flat position, as a tap would,
		// then gives the screen 100 ms to react.
		l.performItemClick(v, l.getPositionForView(v), 0);
		driver.run(100);
	}

	private void longPressRow(int group, int child) {
		ExpandableListView l = (ExpandableListView) screen.findViewById(R.id.expandList);
		AppDriver.longPress(l, row(group, child));
		driver.run(100);
	}

	private AlertDialog dialog() {
		return (AlertDialog) AppDriver.dialog();
	}

	private void press(AlertDialog d, int which) {
		// The 200 ms run lets the button's handler, and any service work it starts, take effect
		// before the next assertion.
		d.getButton(which).performClick();
		driver.run(200);
	}

	private List<String> tickers() {
		List<String> out = new ArrayList<String>();
		NotificationManager nm = (NotificationManager) driver.app().getSystemService(Context.NOTIFICATION_SERVICE);
		// String.valueOf turns a notification without ticker text into "null" instead of failing.
		for (Notification n : shadowOf(nm).getAllNotifications())
			out.add(String.valueOf(n.tickerText));
		return out;
	}

	/** Restarts the service as after the app was stopped and reopens the centre on its new lists. */
	private void restartService() {
		// The old service is taken out of the driver and destroyed before a new one starts. The
		// assertions after each restart show which list entries it brings back.
		driver.services.remove(DownloadService.class).onDestroy();
		screen = openCentre();
		driver.run(100);
		driver.run(100);
	}

	@Test
	public void clientRowDownloadShowsProgressThenFinishedFileAndListsOutliveService() throws Exception {
		Business b = new Business();
		b.b_name = "肯德基";
		b.clientTitle = "肯德基宅急送客户端";
		b.clientLink = FILES + "kdj_delivery.apk";
		// BusinessInfo reads its business from this static field, so the field is set before
		// launch.
		BusinessInfo.business = b;
		slow(true);
		driver.launch(BusinessInfo.class, null).findViewById(R.id.txt_client).performClick();
		driver.step();
		assertEquals("已添加至下载列表，请到更多—下载中心查看", ShadowToast.getTextOfLatestToast());
		// At 1000 ms per KB, "1k/4k" is the first progress the row shows.
		assertTrue(driver.runUntil(() -> texts().contains("1k/4k"), 5000));
		// The row after the downloading-count header shows the entry under clientTitle, not the
		// file name.
		assertEquals("肯德基宅急送客户端", texts().get(texts().indexOf("正在下载文件数:1") + 1));
		assertTrue(texts().contains("-正在下载"));
		slow(false);

		assertTrue(done(1));
		driver.run(100);
		assertTrue(texts().containsAll(List.of("已下载文件数:1", "肯德基宅急送客户端", "文件大小(4k)")));
		assertTrue(whole("kdj_delivery.apk"));
		// The .dat file is gone once the transfer completes, leaving only the final name.
		assertFalse(file("kdj_delivery.apk.dat").exists());
		assertTrue(tickers().contains("肯德基宅急送客户端下载完毕"));

		// A second download is queued and left waiting on a slow server. After the restart it is
		// still unfinished, and the finished entry keeps its path and its 4096-byte length.
		slow(true);
		add("rujia_booking.apk");
		restartService();
		assertEquals("rujia_booking.apk", list(0).get(0).clientName);
		assertEquals(1, list(1).size());
		assertEquals(file("kdj_delivery.apk").getPath(), list(1).get(0).saveFile);
		assertEquals(4096, list(1).get(0).fileLength);
		assertTrue(texts().containsAll(List.of("正在下载文件数:1", "rujia_booking.apk", "已下载文件数:1")));
	}

	@Test
	public void addingAListedUrlToastsAndADownloadedOneOffersInstallOrDownloadAgain() throws Exception {
		Business b = new Business();
		b.clientTitle = "肯德基宅急送客户端";
		b.clientLink = FILES + "kdj_delivery.apk";
		BusinessInfo.business = b;
		// The same client view is clicked while its file is queued, after it finishes, and after
		// its file is deleted.
		View client = driver.launch(BusinessInfo.class, null).findViewById(R.id.txt_client);
		slow(true);
		client.performClick();
		driver.step();
		// Clearing the toasts means the assertion below sees the toast from the second click. The
		// list still holds just one entry.
		ShadowToast.reset();
		client.performClick();
		driver.step();
		assertEquals(1, list(0).size());
		assertEquals("已添加至下载列表，请到更多—下载中心查看", ShadowToast.getTextOfLatestToast());
		slow(false);
		assertTrue(done(1));
		client.performClick();
		driver.run(100);
		assertTrue(AppDriver.texts(dialog().getWindow().getDecorView()).contains("该文件已下载成功,是否需要安装"));
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		// driver.outside records the intents sent out of the app. The last one is the install
		// request for the finished file.
		Intent view = driver.outside.get(driver.outside.size() - 1);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/vnd.android.package-archive", view.getType());
		assertEquals(file("kdj_delivery.apk").getPath(), view.getData().getPath());

		// With the file deleted, answering yes to install shows the missing-file dialog, and
		// confirming that queues the download again.
		assertTrue(file("kdj_delivery.apk").delete());
		client.performClick();
		driver.run(100);
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(AppDriver.texts(dialog().getWindow().getDecorView()).contains("该文件不存在，请从新下载"));
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(driver.runUntil(() -> whole("kdj_delivery.apk"), 10000));
		assertTrue(done(1));
	}

	@Test
	public void secondDownloadWaitsAndStartsWhenFirstEnds() throws Exception {
		slow(true);
		add("kdj_delivery.apk");
		assertTrue(driver.runUntil(() -> list(0).get(0).downloadedSize > 0, 5000));
		// The request count is taken before the second file is queued, so the assertions measure
		// only what queuing it caused.
		int rujia = StubServer.received("txk.bobo.example/files/rujia").size();
		add("rujia_booking.apk");
		driver.run(100);
		assertTrue(texts().containsAll(List.of("kdj_delivery.apk", "-正在下载", "rujia_booking.apk", "-正在等待")));
		// While the first transfer runs, the waiting entry makes no request at all.
		assertEquals(rujia, StubServer.received("txk.bobo.example/files/rujia").size());
		slow(false);
		assertTrue(done(2));
		assertTrue(whole("kdj_delivery.apk") && whole("rujia_booking.apk"));
		// Exactly one request once the first transfer ends.
		assertEquals(rujia + 1, StubServer.received("txk.bobo.example/files/rujia").size());
	}

	@Test
	public void pauseStopsTransferAndContinueResumesWithRangeAfterRestart() throws Exception {
		slow(true);
		add("rujia_booking.apk");
		assertTrue(driver.runUntil(() -> list(0).get(0).downloadedSize > 0, 5000));
		// btn_status on a running row pauses it and sets the entry to STATUS_CONTINUE.
		row(0, 0).findViewById(R.id.btn_status).performClick();
		// 1.5 s lets any KB in flight land, so the partial file has stopped growing below the full
		// 4096 bytes.
		driver.run(1500);
		long part = file("rujia_booking.apk.dat").length();
		assertTrue(part > 0 && part < 4096);
		assertEquals(Download.STATUS_CONTINUE, list(0).get(0).status);

		// The restart checks that the paused entry and its partial file resume from what was kept,
		// not from a live transfer.
		restartService();
		slow(false);
		row(0, 0).findViewById(R.id.btn_status).performClick();
		assertTrue(done(1));
		assertTrue(whole("rujia_booking.apk"));
		List<StubServer.Request> got = StubServer.received("txk.bobo.example/files/rujia");
		// The resume asks for the rest from the partial file's length. For example, 2048 bytes on
		// disk give "bytes=2048-".
		assertEquals("bytes=" + part + "-", got.get(got.size() - 1).headers.getFirst("Range"));
	}

	@Test
	public void twoTasksAddedTogetherFetchEachOnce() throws Exception {
		String kdj = "txk.bobo.example/files/kdj", rujia = "txk.bobo.example/files/rujia";
		int k = StubServer.received(kdj).size(), r = StubServer.received(rujia).size();
		for (String name : new String[] { "kdj_delivery.apk", "rujia_booking.apk" }) // two starts handled in a row
			driver.services.get(DownloadService.class).onStartCommand(new Intent().putExtra("url", FILES + name), 0, 1);
		assertTrue(done(2));
		assertEquals(k + 1, StubServer.received(kdj).size());
		assertEquals(r + 1, StubServer.received(rujia).size());
		assertTrue(whole("kdj_delivery.apk") && whole("rujia_booking.apk"));
	}

	@Test
	public void deletingAnEntryAboveTheRunningDownloadLetsItFinish() throws Exception {
		slow(true);
		add("kdj_delivery.apk");
		assertTrue(driver.runUntil(() -> list(0).get(0).downloadedSize > 0, 5000));
		add("rujia_booking.apk");
		driver.run(100);
		row(0, 0).findViewById(R.id.btn_status).performClick(); // pausing the first starts the second
		assertTrue(driver.runUntil(() -> list(0).get(1).downloadedSize > 0, 5000));
		// Deleting the paused entry at row 0 moves the running one up, and done(1) shows it still
		// completes into the finished list.
		longPressRow(0, 0);
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		slow(false);
		assertTrue(done(1));
		assertEquals("rujia_booking.apk", list(1).get(0).clientName);
		assertTrue(whole("rujia_booking.apk"));
	}

	@Test
	public void serviceStartedAgainWithNoIntentInANewProcessStopsAndKeepsEntryToContinue() throws Exception {
		slow(true);
		add("rujia_booking.apk");
		assertTrue(driver.runUntil(() -> list(0).get(0).downloadedSize > 0, 5000));
		// the process dies with its transfer; the OS starts the service in a new one with no intent, later stops it
		HttpEngine.getHttpEngine().cancel(FILES + "rujia_booking.apk");
		// With the singleton cleared, the next getHttpEngine builds a fresh engine, as a new
		// process would.
		ReflectionHelpers.setStaticField(HttpEngine.class, "m_engine", null);
		driver.services.remove(DownloadService.class);
		// Built apart from the driver, so the driver holds no record of it. The null intent is
		// what the service gets when the system restarts it without one.
		DownloadService again = Robolectric.buildService(DownloadService.class).create().get();
		again.onStartCommand(null, 0, 1);
		again.onDestroy();
		screen = openCentre();
		// The interrupted entry comes back paused, waiting for the user to continue it.
		assertEquals(Download.STATUS_CONTINUE, list(0).get(0).status);
	}

	/** The OS's carrier settings: the preferred APN names a proxy (the stand-in server); keeps the cursors it hands out. */
	public static class Apn extends ContentProvider {
		/**
		 * Shared with the provider's query calls through a synchronized list, so the test can
		 * check that every cursor it handed out was closed.
		 */
		static final List<Cursor> handed = Collections.synchronizedList(new ArrayList<Cursor>());

		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// One row with a single proxy column naming the server's host.
			MatrixCursor c = new MatrixCursor(new String[] { "proxy" });
			c.addRow(new Object[] { "txk.bobo.example" });
			handed.add(c);
			return c;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void downloadOnMobileDataGoesThroughCarrierProxyAndClosesApnCursor() throws Exception {
		Apn.handed.clear();
		// Registering Apn under the "telephony" authority routes carrier-settings queries to it.
		// Wi-Fi is switched off next, so the app is on mobile data.
		Robolectric.setupContentProvider(Apn.class, "telephony");
		((WifiManager) driver.app().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
		String kdj = "txk.bobo.example/files/kdj";
		int k = StubServer.received(kdj).size();
		add("kdj_delivery.apk");
		assertTrue(done(1));
		assertTrue(whole("kdj_delivery.apk"));
		// A request made through an HTTP proxy carries the absolute URL as its target, so the full
		// URL here shows the proxy was used.
		assertEquals(FILES + "kdj_delivery.apk", StubServer.received(kdj).get(k).target);
		assertFalse(Apn.handed.isEmpty());
		for (Cursor c : Apn.handed)
			assertTrue(c.isClosed());
	}

	@Test
	public void pauseStopsTransferAfterAnotherRequestToo() throws Exception {
		slow(true);
		add("rujia_booking.apk");
		assertTrue(driver.runUntil(() -> list(0).get(0).downloadedSize > 0, 5000));
		HttpEngine.getHttpEngine().begineGet("http://m.taobao.com/syscheck.htm", 0, null, driver.app(), false, 0); // as Logo's ping
		// The extra request runs on the same engine. The pause below must still stop the file
		// transfer after it.
		driver.run(300);
		row(0, 0).findViewById(R.id.btn_status).performClick();
		driver.run(1500);
		// The partial file's length is read, then read again 3 s later. Equal lengths mean no byte
		// arrived after the pause.
		long part = file("rujia_booking.apk.dat").length();
		driver.run(3000);
		assertEquals(part, file("rujia_booking.apk.dat").length());
		assertTrue(part < 4096);
		assertEquals(Download.STATUS_CONTINUE, list(0).get(0).status);
	}

	@Test
	public void serverFailureTurnsToRetryAndAddingAgainStartsOver() throws Exception {
		String missing = "txk.bobo.example/files/missing.apk";
		int asked = StubServer.received(missing).size();
		add("missing.apk");
		// The server fails this file, and the entry stays in group 0 marked STATUS_RETRY.
		assertTrue(driver.runUntil(() -> list(0).get(0).status == Download.STATUS_RETRY, 5000));
		driver.run(100);
		assertTrue(texts().containsAll(List.of("missing.apk", "-下载失败")));
		assertTrue(tickers().contains("missing.apk下载失败"));

		add("missing.apk");
		// Adding a URL already listed reuses its entry instead of adding a second one.
		assertEquals(1, list(0).size());
		// asked + 2 counts the first attempt plus the one started by adding the file again.
		assertTrue(driver.runUntil(() -> StubServer.received(missing).size() == asked + 2, 5000));
		assertTrue(driver.runUntil(() -> list(0).get(0).status == Download.STATUS_RETRY, 5000));
	}

	@Test
	public void finishedFileKeptWhenItCannotTakeItsName() throws Exception {
		assertTrue(file("kdj_delivery.apk").mkdirs()); // a folder has the file's name
		add("kdj_delivery.apk");
		// The entry still counts as finished although the rename is blocked, and the whole data
		// stays in the .dat file.
		assertTrue(done(1));
		assertTrue(java.util.Arrays.equals(Files.readAllBytes(new File("stubs/data/files/kdj_delivery.apk").toPath()),
				Files.readAllBytes(file("kdj_delivery.apk.dat").toPath())));
	}

	@Test
	public void longPressDeletesOneEntryWithItsFile() throws Exception {
		add("kdj_delivery.apk");
		assertTrue(done(1));
		add("rujia_booking.apk");
		assertTrue(done(2));
		driver.run(100);
		// The order of the finished list is not assumed. The names are read from it instead.
		String kept = list(1).get(0).clientName, gone = list(1).get(1).clientName;
		longPressRow(1, 1);
		assertTrue(driver.outside.isEmpty()); // the long press opens no file
		assertTrue(AppDriver.texts(dialog().getWindow().getDecorView()).contains("是否要删除任务\"" + gone + "\""));
		((CheckBox) dialog().findViewById(R.id.chexkbox)).setChecked(true);
		// With the checkbox ticked, confirming removes both the entry and its file.
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, list(1).size());
		assertEquals(kept, list(1).get(0).clientName);
		assertFalse(file(gone).exists());
		assertTrue(file(kept).exists());

		// A running entry is left in place by answering no to both the long-press and the clear
		// dialogs. Answering yes with the box ticked then removes it, and its .dat file is gone
		// within 800 ms.
		slow(true);
		add("xihu_guide.apk");
		assertTrue(driver.runUntil(() -> list(0).get(0).downloadedSize > 0, 5000));
		longPressRow(0, 0);
		press(dialog(), DialogInterface.BUTTON_NEGATIVE);
		screen.findViewById(R.id.btn_empty).performClick();
		press(dialog(), DialogInterface.BUTTON_NEGATIVE);
		longPressRow(0, 0); // shows the downloading entry's dialog again
		((CheckBox) dialog().findViewById(R.id.chexkbox)).setChecked(true);
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(list(0).isEmpty());
		driver.run(800);
		assertFalse(file("xihu_guide.apk.dat").exists());
		// After a restart, the deletions have held: nothing unfinished and one finished entry.
		restartService();
		assertTrue(list(0).isEmpty());
		assertEquals(1, list(1).size());
	}

	private static int iconOf(View row) {
		// The Robolectric shadow reports which drawable resource the row's icon was created from.
		return shadowOf(((ImageView) row.findViewById(R.id.img_icon)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void rowReusedForAnEntryWithoutStoredLogoShowsTheDefaultIcon() throws Exception {
		new RemoteResRefresh(driver.app()); // the picture store, as each launch makes it
		// The logo is put into the picture cache under the MD5 of its link, so the row finds it
		// without a download.
		String logo = UiUtils.buildPicLink("1002", 0);
		Files.copy(new File("stubs/data/pic/1002.jpg").toPath(),
				new File(driver.app().getFilesDir(), "pic/cache/" + MD5.toMd5(logo.getBytes())).toPath());
		// Only this first entry carries a clientLogoUrl.
		driver.app().startService(new Intent(driver.app(), DownloadService.class)
				.putExtra("url", FILES + "kdj_delivery.apk").putExtra("clientLogoUrl", logo));
		add("rujia_booking.apk");
		assertTrue(done(2));
		driver.run(100);
		// withLogo is the child index of the finished entry that has the logo: 0 if it finished
		// first, otherwise 1.
		int withLogo = logo.equals(list(1).get(0).clientLogoUrl) ? 0 : 1;
		View row = row(1, withLogo);
		assertTrue(iconOf(row) != R.drawable.icon_default);
		ExpandableListView l = (ExpandableListView) screen.findViewById(R.id.expandList);
		// Binding that same row view to the other entry, as list recycling does, must reset the
		// icon to the default rather than keep the logo.
		assertEquals(R.drawable.icon_default, iconOf(l.getExpandableListAdapter().getChildView(1, 1 - withLogo, false, row, l)));
	}

	@Test
	public void clearEmptiesBothListsAndFiles() throws Exception {
		add("kdj_delivery.apk");
		assertTrue(done(1));
		slow(true);
		add("rujia_booking.apk");
		assertTrue(driver.runUntil(() -> list(0).get(0).downloadedSize > 0, 5000));
		// Clears the list while one file is finished and one is still transferring.
		screen.findViewById(R.id.btn_empty).performClick();
		driver.run(100);
		assertTrue(AppDriver.texts(dialog().getWindow().getDecorView()).contains("是否清空下载列表？"));
		((CheckBox) dialog().findViewById(R.id.chexkbox)).setChecked(true);
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(list(0).isEmpty() && list(1).isEmpty());
		// 1 s lets the stopped transfer and the file removal finish before the files are checked.
		driver.run(1000);
		assertFalse(file("kdj_delivery.apk").exists());
		assertFalse(file("rujia_booking.apk.dat").exists());
		// After a restart the emptied lists stay empty.
		restartService();
		assertTrue(list(0).isEmpty() && list(1).isEmpty());
	}

	@Test
	public void tappingFinishedEntryOpensFileOrOffersDownloadAgain() throws Exception {
		add("kdj_delivery.apk");
		assertTrue(done(1));
		driver.run(100);
		// Tapping a finished row sends a view intent for its file.
		tapRow(1, 0);
		Intent view = driver.outside.get(driver.outside.size() - 1);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/vnd.android.package-archive", view.getType());

		// With the file deleted, a tap shows the missing-file dialog. Confirming takes the entry
		// off the finished list and downloads it again.
		assertTrue(file("kdj_delivery.apk").delete());
		tapRow(1, 0);
		assertTrue(AppDriver.texts(dialog().getWindow().getDecorView()).contains("该文件不存在，请从新下载"));
		slow(true);
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(list(1).isEmpty());
		slow(false);
		assertTrue(done(1));
		assertTrue(whole("kdj_delivery.apk"));
	}
}
