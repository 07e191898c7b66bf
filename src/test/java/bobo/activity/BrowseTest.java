/*
 * Robolectric tests of the browsing screens, each driven by AppDriver against a local server
 * started for every test. setUp loads the directory into a HomeEngine and installs it on the
 * application before any screen launches, so screens that read it find data. Tests then launch
 * activities directly, click views, and assert on texts, visibilities, started intents, saved
 * database rows and posted log bodies. Dialing, messaging and opening links launch nothing and are
 * read back from driver.outside. The helpers lay out or run the looper first, so the assertions
 * after them see a settled state.
 */
package bobo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import bobo.control.MBottomBar;
import bobo.control.MyDialog;
import bobo.db.DBCommonPhone;
import bobo.db.DBHistoryPhone;
import bobo.engine.FileEngine;
import bobo.entity.Business;
import bobo.entity.Phone;
import bobo.functionEngine.HomeEngine;
import bobo.res.FileResources;
import bobo.service.DownloadService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import stubs.StubServer;

/** Browsing: categories, apps of a category, business details, call history, saved numbers, bottom bar. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BrowseTest {
	/**
	 * A fresh driver per test, since JUnit creates a new test instance for each test method.
	 */
	private final AppDriver driver = new AppDriver();
	private HomeEngine engine;
	/**
	 * Count of log requests already received when the test began, so postedLogs returns only this
	 * test's posts.
	 */
	private int logsBefore;

	/** The directory as the stand-in serves it, loaded into the app's engine the way Home loads it. */
	@Before
	public void setUp() throws Exception {
		StubServer.start();
		logsBefore = StubServer.received("txk.bobo.example/bobo/log/").size();
		engine = new HomeEngine(driver.app());
		((BoboApplication) driver.app()).setHomeEngine(engine);
		engine.downloadBusiness(0, "");
		// runUntil steps the looper until boboList holds a category; setup fails if that takes
		// more than 10 s.
		assertTrue(driver.runUntil(() -> engine.boboList.size() > 0, 10000));
	}

	@After
	public void tearDown() {
		StubServer.stop();
	}

	private Business busi(int cate, int i) {
		// Indexes are the category, then the business within it, in the order the engine's list
		// holds them.
		return engine.boboList.get(cate).businesslist.get(i);
	}

	/** Lays the screen out (as shown) and saves its screenshot. */
	private static View shown(Activity a) throws Exception {
		// The layout here gives list rows their child views, which getChildAt in the tests depends
		// on.
		AppDriver.screenshot(a.getWindow().getDecorView(), a.getClass().getSimpleName());
		return a.getWindow().getDecorView();
	}

	private BusinessInfo details(Business b) {
		// BusinessInfo reads its business from this static field, not from the intent, so it is
		// set before the launch.
		BusinessInfo.business = b;
		return driver.launch(BusinessInfo.class, null);
	}

	/** Row i of the popup last shown (phone or SMS choices). */
	private View popupRow(int list, int i) {
		// Finds the list container by id in the content of the latest popup and returns child i,
		// so the click that opens the popup must come first.
		return ((ViewGroup) shadowOf(driver.app()).getLatestPopupWindow().getContentView().findViewById(list)).getChildAt(i);
	}

	private Intent lastOutside() {
		// Runs 100 ms first so a step moves the click's intent into outside.
		driver.run(100);
		return driver.outside.get(driver.outside.size() - 1);
	}

	private List<String> postedLogs() {
		// A condition that never holds turns this into a 500 ms run, giving the log upload time to
		// reach the server.
		driver.runUntil(() -> false, 500);
		List<String> out = new ArrayList<String>();
		List<StubServer.Request> all = StubServer.received("txk.bobo.example/bobo/log/");
		for (StubServer.Request r : all.subList(logsBefore, all.size()))
			out.add(r.body.replaceAll("<created>\\d+</created>", ""));
		return out;
	}

	private void shake(float y) {
		SensorManager sm = (SensorManager) driver.app().getSystemService(Context.SENSOR_SERVICE);
		// Sends one accelerometer reading with only the y axis set; the tests use 12 and -13 as
		// readings.
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] { 0, y, 0 }).build());
		driver.run(100);
	}

	@Test
	public void categoryListShowsPairsAndAdOpensDetailsWithViewLogAndOpensApps() throws Exception {
		BusinessList list = driver.launch(BusinessList.class, new Intent().putExtra("position", 0).putExtra("listType", 1));
		shown(list);
		ListView rows = (ListView) list.findViewById(R.id.listview);
		// Row 0 pairs the first two businesses of category 0, each shown as name then number.
		assertEquals(Arrays.asList("肯德基", "400-800-5217", "必胜客欢乐餐厅", "400-812-6678"), AppDriver.texts(rows.getChildAt(0)));
		assertEquals(View.VISIBLE, rows.getChildAt(0).findViewById(R.id.img_app1).getVisibility());
		assertEquals(View.GONE, rows.getChildAt(0).findViewById(R.id.img_app2).getVisibility());
		assertEquals(View.VISIBLE, rows.getChildAt(2).findViewById(R.id.img_ad).getVisibility());

		// Clicking the second business of row 1 opens its details and writes a view item to the
		// local log file.
		rows.getChildAt(1).findViewById(R.id.lin_business2).performClick();
		driver.run(100);
		assertTrue(driver.current() instanceof BusinessInfo);
		assertEquals("知味观", BusinessInfo.business.b_name);
		String log = FileEngine.read(driver.app().getFilesDir() + FileResources.FILE_LOG);
		assertTrue(log, log.startsWith("<item type=\"view\"><itemId>1</itemId><tagId>10104</tagId><itemNum>1</itemNum><tagNum>2</tagNum>"));
		driver.current().finish();

		list.findViewById(R.id.btn_app).performClick();
		driver.run(100);
		assertTrue(driver.current() instanceof BusinessApp);
		assertTrue(AppDriver.texts(shown(driver.current())).contains("餐饮美食"));
		driver.current().finish();
		// After the apps screen finishes, a reading of 12 leaves the list on top, while -13 opens
		// the apps screen again.
		shake(12);
		assertEquals(list, driver.current());
		shake(-13);
		assertTrue(driver.current() instanceof BusinessApp);
	}

	@Test
	public void appsOfCategoryListOnlyClientsAndStartTheDownload_orShowThePrompt() throws Exception {
		BusinessApp apps = driver.launch(BusinessApp.class, new Intent().putExtra("titleName", "酒店住宿").putExtra("position", 2));
		ListView rows = (ListView) apps.findViewById(R.id.listview);
		shown(apps);
		// Only one business of category 2 has a client, so it is the only row.
		assertEquals(1, rows.getCount());
		assertEquals(Arrays.asList("如家快捷酒店", "400-820-6615"), AppDriver.texts(rows.getChildAt(0)));
		rows.getChildAt(0).findViewById(R.id.lin_business1).performClick();
		// The download intent is read straight from the recorded queue before any step, so the
		// driver never creates the service.
		Intent download = shadowOf(driver.app()).getNextStartedService();
		assertEquals(DownloadService.class.getName() + " http://txk.bobo.example/files/rujia_booking.apk 如家酒店预订客户端",
				download.getComponent().getClassName() + " " + download.getStringExtra("url") + " " + download.getStringExtra("clientName"));

		BusinessApp none = driver.launch(BusinessApp.class, new Intent().putExtra("titleName", "交通出行").putExtra("position", 1));
		// Category 1 has no business with a client, so the list hides and the prompt shows.
		assertEquals(View.GONE, none.findViewById(R.id.listview).getVisibility());
		assertEquals(View.VISIBLE, none.findViewById(R.id.txt_prompt).getVisibility());

		((BoboApplication) driver.app()).setHomeEngine(null); // as when the process was started again on this screen
		// Without an engine, the apps screen shows the prompt, and the list screen still shows its
		// title.
		BusinessApp restarted = driver.launch(BusinessApp.class, new Intent().putExtra("titleName", "酒店住宿").putExtra("position", 2));
		assertEquals(View.VISIBLE, restarted.findViewById(R.id.txt_prompt).getVisibility());
		assertEquals("电话导航", AppDriver.texts(driver.launch(BusinessList.class, new Intent().putExtra("listType", 1)).findViewById(R.id.txt_titleName)).get(0));
	}

	@Test
	public void detailsPhonePopupDialsLogsAddsHistoryFifthCallAndSaveButtonSave() throws Exception {
		BusinessInfo info = details(busi(0, 0));
		assertTrue(AppDriver.texts(shown(info)).containsAll(Arrays.asList("肯德基宅急送，全天24小时订餐，30分钟送达。", "新品套餐限时优惠", "肯德基宅急送客户端")));
		assertEquals(View.GONE, info.findViewById(R.id.btn_sms).getVisibility());
		assertEquals(View.GONE, info.findViewById(R.id.lin_imgad).getVisibility());

		info.findViewById(R.id.btn_phone).performClick();
		// Popup row 0 lists the label, the number, and the dial and save buttons.
		assertEquals(Arrays.asList("宅急送订餐", "400-800-5217", "拨打", "收藏"), AppDriver.texts(popupRow(R.id.lin_phone, 0)));
		// Saves the number of popup row 1; the toast confirms it.
		popupRow(R.id.lin_phone, 1).findViewById(R.id.btn_coll).performClick();
		assertEquals("添加成功", ShadowToast.getTextOfLatestToast());
		// Dials the first number five times. The saved list stays at one entry for calls 1 to 4
		// and reaches two on the fifth call.
		for (int i = 1; i <= 5; i++) {
			popupRow(R.id.lin_phone, 0).findViewById(R.id.btn_phone).performClick();
			Intent dial = lastOutside();
			assertEquals(Intent.ACTION_DIAL + " tel:400-800-5217", dial.getAction() + " " + dial.getDataString());
			assertEquals(i < 5 ? 1 : 2, new DBCommonPhone(info).getPhoneList().size());
		}
		assertTrue(savedText(new DBCommonPhone(info).getPhoneList()).containsAll(Arrays.asList("肯德基-客服电话 400-800-5218", "肯德基 400-800-5217")));
		// Five posted log bodies, one per call.
		assertEquals(5, postedLogs().size());
		assertEquals("<list><item type=\"phone\"><number>400-800-5217</number></item></list>", postedLogs().get(0));
		assertEquals("肯德基", new DBHistoryPhone(info).getHistroyList().get(0).b_name);
		List<Phone> called = new DBHistoryPhone(info).getHistroyList().get(0).phonelist; // each phone keeps its own count
		// The number dialed five times has count 5; the other one, only saved, has 0.
		assertEquals("5 0", called.get(0).count + " " + called.get(1).count);
	}

	private static List<String> savedText(List<Phone> phones) { // "name number" of each
		List<String> out = new ArrayList<String>();
		for (Phone p : phones)
			out.add(p.p_name + " " + p.p_number);
		return out;
	}

	@Test
	public void detailsSmsShareLinksAndClientRow() throws Exception {
		// Category 4's first business has an SMS number, so its SMS button leads to a popup.
		BusinessInfo flowers = details(busi(4, 0));
		flowers.findViewById(R.id.btn_sms).performClick();
		assertEquals(Arrays.asList("短信订花", "106905715200", "发送"), AppDriver.texts(popupRow(R.id.lin_sms, 0)));
		popupRow(R.id.lin_sms, 0).findViewById(R.id.btn_phone).performClick();
		Intent sms = lastOutside();
		// Sending uses ACTION_SENDTO with an smsto: URI, and the message body goes in the sms_body
		// extra.
		assertEquals(Intent.ACTION_SENDTO + " smsto:106905715200", sms.getAction() + " " + sms.getDataString());
		assertEquals("订花+姓名+送达地址", sms.getStringExtra("sms_body"));
		assertEquals("<list><item type=\"sms\"><number>106905715200</number><content>订花+姓名+送达地址</content></item></list>",
				postedLogs().get(0));

		BusinessInfo kfc = details(busi(0, 0));
		kfc.findViewById(R.id.btn_share).performClick();
		// Sharing builds an SMS body with the name and each number with its label.
		assertEquals("肯德基,宅急送订餐:400-800-5217,客服电话:400-800-5218【波波 旅行电话导航】", lastOutside().getStringExtra("sms_body"));
		kfc.findViewById(R.id.img_icon).performClick();
		// The icon and the text ad open links through the server's redirect page, with the target
		// URL-encoded in the url parameter.
		assertEquals("http://txk.bobo.example/bobo/redirect.html?url=http%3A%2F%2Fwww.kendeji.example%2F", lastOutside().getDataString());
		kfc.findViewById(R.id.txt_ad).performClick();
		assertEquals("http://txk.bobo.example/bobo/redirect.html?url=http%3A%2F%2Fwww.kendeji.example%2Fpromo", lastOutside().getDataString());
		kfc.findViewById(R.id.txt_client).performClick();
		// The client row starts the download service with that client's file.
		assertEquals("http://txk.bobo.example/files/kdj_delivery.apk", shadowOf(driver.app()).getNextStartedService().getStringExtra("url"));

		// Category 1's second business has an image ad but no client and no text ad, so only the
		// picture row shows.
		BusinessInfo air = details(busi(1, 1));
		shown(air);
		assertEquals(View.VISIBLE, air.findViewById(R.id.lin_imgad).getVisibility());
		assertEquals(View.GONE, air.findViewById(R.id.lin_client).getVisibility());
		assertEquals(View.GONE, air.findViewById(R.id.lin_txtad).getVisibility());
		air.findViewById(R.id.img_ad).performClick();
		assertEquals("http://txk.bobo.example/bobo/redirect.html?url=http%3A%2F%2Fwww.lantian-jipiao.example%2Fsale", lastOutside().getDataString());
	}

	/** Clicks button `which` of the dialog last shown. */
	private void answer(int which) {
		((AlertDialog) AppDriver.dialog()).getButton(which).performClick();
		// 50 ms lets the button's handler, and anything it starts, run.
		driver.run(50);
	}

	@Test
	public void historyNewestFirstOpensDeletesAndClears() throws Exception {
		DBHistoryPhone db = new DBHistoryPhone(driver.app());
		// Times 1000, 1001 and 1002 go to categories 0, 1 and 2, so newest first puts category 2's
		// business on row 0 and category 0's on row 2.
		for (int i = 0; i < 3; i++) {
			Business b = busi(i, 0);
			b.time = 1000 + i;
			db.addToHistory(b);
		}
		History history = driver.launch(History.class, null);
		ListView rows = (ListView) history.findViewById(R.id.listview_history);
		shown(history);
		assertEquals("如家快捷酒店", AppDriver.texts(rows.getChildAt(0)).get(0));
		assertEquals("肯德基", AppDriver.texts(rows.getChildAt(2)).get(0));
		// Row 1 is category 1's business, which opens its details.
		rows.performItemClick(rows.getChildAt(1), 1, 1);
		driver.run(100);
		assertTrue(driver.current() instanceof BusinessInfo);
		assertEquals("出租车电召", BusinessInfo.business.b_name);
		// as in the list: no logo shows the name, no ad picture hides the picture row
		assertEquals(View.VISIBLE, driver.current().findViewById(R.id.txt_name).getVisibility());
		assertEquals(View.GONE, driver.current().findViewById(R.id.lin_imgad).getVisibility());
		driver.current().finish();
		// Running after finish lets settle resume History before the long press.
		driver.run(100);

		// The long press asks to delete the row, and the positive answer removes it from the list
		// and the database.
		AppDriver.longPress(rows, rows.getChildAt(1));
		driver.run(100);
		assertEquals(history, driver.current()); // the long press opens no details
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(2, rows.getCount());
		assertEquals(2, db.getHistroyList().size());

		// Clearing asks for confirmation, then empties the history and shows the prompt.
		history.findViewById(R.id.btn_clear).performClick();
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(View.VISIBLE, history.findViewById(R.id.txt_prompt).getVisibility());
		assertEquals(View.GONE, rows.getVisibility());
		assertEquals(0, db.getHistroyList().size());
	}

	@Test
	public void historyKeepsTheNewestTwenty() {
		DBHistoryPhone db = new DBHistoryPhone(driver.app());
		Business b = busi(0, 0);
		// Reusing one Business with a new id and time each pass adds 21 distinct entries, x0 to
		// x20, oldest to newest.
		for (int i = 0; i < 21; i++) {
			b.b_id = "x" + i;
			b.time = 1000 + i;
			db.addToHistory(b);
		}
		List<Business> kept = db.getHistroyList();
		// One over the limit: x0, the oldest, is dropped, leaving x20 first and x1 last.
		assertEquals("20 x20 x1", kept.size() + " " + kept.get(0).b_id + " " + kept.get(19).b_id);
	}

	/** Opens the add dialog (or the edit dialog of row), types and saves; returns the dialog. */
	private AlertDialog fill(CommonPhone screen, String name, String number) {
		// A dialog still showing is reused, whether it is the edit dialog or one left open after a
		// rejected save; otherwise btn_add opens the add dialog.
		AlertDialog d = (AlertDialog) AppDriver.dialog();
		if (d == null) {
			screen.findViewById(R.id.btn_add).performClick();
			d = (AlertDialog) AppDriver.dialog();
		}
		((EditText) d.findViewById(R.id.edit_name)).setText(name);
		((EditText) d.findViewById(R.id.edit_phone)).setText(number);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		driver.run(50);
		return d;
	}

	@Test
	public void savedNumbersAddEditDeleteAndDial() throws Exception {
		CommonPhone screen = driver.launch(CommonPhone.class, null);
		ListView rows = (ListView) screen.findViewById(R.id.listview_common);
		// The empty screen shows the prompt before the first add.
		assertEquals(View.VISIBLE, screen.findViewById(R.id.txt_prompt).getVisibility());
		fill(screen, "酒店前台", "0571-1111");
		assertEquals("添加成功", ShadowToast.getTextOfLatestToast());
		shown(screen);
		assertEquals(Arrays.asList("酒店前台", "0571-1111"), AppDriver.texts(rows.getChildAt(0)));

		// A plain click on a row dials its number.
		rows.performItemClick(rows.getChildAt(0), 0, 0);
		assertEquals("tel:0571-1111", lastOutside().getDataString());

		int dials = driver.outside.size();
		// The long press opens a menu dialog, not a dial; its item 0 opens the edit dialog, which
		// the next fill reuses.
		AppDriver.longPress(rows, rows.getChildAt(0));
		driver.run(100);
		assertEquals(dials, driver.outside.size()); // the long press dials nothing
		((AlertDialog) AppDriver.dialog()).getListView().performItemClick(null, 0, 0);
		fill(screen, "导游", "0571-2222");
		assertEquals("编辑成功", ShadowToast.getTextOfLatestToast());
		assertEquals("导游 0571-2222", savedText(new DBCommonPhone(screen).getPhoneList()).get(0));

		// Calls the long-click listener directly to open the same menu. Item 1 then asks to
		// delete, and the positive answer confirms.
		rows.getOnItemLongClickListener().onItemLongClick(rows, rows.getChildAt(0), 0, 0);
		((AlertDialog) AppDriver.dialog()).getListView().performItemClick(null, 1, 1);
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, new DBCommonPhone(screen).getPhoneList().size());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.txt_prompt).getVisibility());
	}

	@Test
	public void savedNumbersRejectDuplicateOrEmptyAndKeepTheDialogOpen() throws Exception {
		for (String name : new String[] { "导游", "司机" }) { // saved one second apart
			Phone p = new Phone();
			p.p_name = name;
			// The second entry is saved later, so the list shows it first.
			p.time = name.equals("导游") ? 1 : 2;
			new DBCommonPhone(driver.app()).insertToPhone(p);
		}
		CommonPhone screen = driver.launch(CommonPhone.class, null);
		ListView rows = (ListView) screen.findViewById(R.id.listview_common);
		shown(screen);
		assertEquals("司机", AppDriver.texts(rows.getChildAt(0)).get(0));
		// Each bad entry, an existing name, an empty name and an empty number, must show its toast
		// and keep the dialog attached, so fill refills the same dialog on the next pass.
		String[][] bad = { { "导游", "1" }, { "", "1" }, { "前台", "" } };
		String[] toast = { "已存在该联系人", "姓名不为空", "联系方式不能为空" };
		AlertDialog d = null;
		for (int i = 0; i < bad.length; i++) {
			d = fill(screen, bad[i][0], bad[i][1]);
			assertEquals(toast[i], ShadowToast.getTextOfLatestToast());
			assertTrue(d.getWindow().getDecorView().isAttachedToWindow());
		}
		// Cancel closes the dialog and leaves only the two entries saved before.
		d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		driver.run(50);
		assertFalse(d.getWindow().getDecorView().isAttachedToWindow());
		assertEquals(2, new DBCommonPhone(screen).getPhoneList().size());
	}

	@Test
	public void bottomBarTabsOpenTheirScreensAndMarkTheHost() throws Exception {
		History history = driver.launch(History.class, null);
		MBottomBar bar = (MBottomBar) history.findViewById(R.id.mb);
		// The host screen's tab uses the focused background; the other tabs use the selector.
		assertEquals(R.drawable.menu_bg_focuse, shadowOf(bar.findViewById(R.id.inc_menu_history).getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.menu_bg_selector, shadowOf(bar.findViewById(R.id.inc_menu_home).getBackground()).getCreatedFromResId());
		int[] tabs = { R.id.inc_menu_home, R.id.inc_menu_service, R.id.inc_menu_common, R.id.inc_menu_history };
		Class<?>[] screens = { Home.class, LocalService.class, CommonPhone.class, History.class };
		for (int i = 0; i < tabs.length; i++) {
			// Each tab starts exactly one activity intent. It is read from the queue directly, so
			// nothing is launched.
			bar.findViewById(tabs[i]).performClick();
			assertEquals(screens[i].getName(), shadowOf(driver.app()).getNextStartedActivity().getComponent().getClassName());
			assertEquals(null, shadowOf(driver.app()).getNextStartedActivity());
		}
		// 更多 opens Home, then More on top of it
		bar.findViewById(R.id.inc_menu_more).performClick();
		// One step launches Home, then More on top of it, over History.
		driver.step();
		List<Class<?>> open = new ArrayList<Class<?>>();
		// Only activities not finishing are counted, so the list is the live stack from bottom to
		// top.
		for (Activity a : driver.activities)
			if (!a.isFinishing())
				open.add(a.getClass());
		assertEquals(Arrays.asList(History.class, Home.class, More.class), open);
	}

	@Test
	public void callDialogShowsBusinessAndCallsTheFirstNumberWithLog() throws Exception {
		Activity host = driver.launch(History.class, null);
		// The dialog is built by hand over a launched host and is given a business and the engine
		// before it is shown.
		MyDialog dialog = new MyDialog(host);
		dialog.setBusi(busi(1, 1));
		dialog.setHomeEngine(engine);
		dialog.show();
		assertEquals(Arrays.asList("蓝天机票预订", "400-650-7788", "国内国际机票查询预订，送票上门。", "拨打", "取消"),
				AppDriver.texts(dialog.getWindow().getDecorView()));
		// Confirming calls at once with ACTION_CALL rather than ACTION_DIAL, closes the dialog and
		// posts a phone log.
		dialog.findViewById(R.id.btn_sure).performClick();
		Intent call = lastOutside();
		assertEquals(Intent.ACTION_CALL + " tel:400-650-7788", call.getAction() + " " + call.getDataString());
		assertFalse(dialog.isShowing());
		assertEquals("<list><item type=\"phone\"><number>400-650-7788</number></item></list>", postedLogs().get(0));
	}
}
