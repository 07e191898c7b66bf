/*
 * Tests the search box opened from Home's search button and the Search result screen: pinyin
 * suggestions, the history kept in DBHistorySearch, result lists and detail pages, the web-search
 * fallback and the search logs posted to log/upload.html. Before each test the history is cleared,
 * a fresh HomeEngine is put into the application, Home is launched, and the test waits until the
 * engine's key list holds a name only the stub server's directory has, so every search runs on the
 * downloaded data. Log checks filter upload requests by their key element and index past a count
 * taken before the search.
 */
package bobo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;

import bobo.db.DBHistorySearch;
import bobo.entity.Business;
import bobo.entity.SearchHistory;
import bobo.functionEngine.HomeEngine;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.StubServer;

/** The search box opened from Home and the result screen, on the stand-in server's directory. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
	private final AppDriver driver = new AppDriver();
	private DBHistorySearch db;
	private Home home;

	@Before
	public void openHome() throws Exception {
		StubServer.start();
		db = new DBHistorySearch(driver.app());
		// History assertions count from an empty table.
		db.deleteToAllHistory();
		final HomeEngine engine = new HomeEngine(driver.app());
		((BoboApplication) driver.app()).setHomeEngine(engine);
		home = driver.launch(Home.class, null);
		// the stand-in's directory has 银泰百货, the bundled one has not
		assertTrue(driver.runUntil(() -> {
			// Called on every poll so keyList is rebuilt from whatever directory has loaded so
			// far.
			engine.getKeyList();
			return engine.keyList.contains("银泰百货");
		}, 15000));
	}

	@After
	public void stopServer() {
		StubServer.stop();
	}

	private BusinessSearch openBox() {
		home.findViewById(R.id.btn_search).performClick();
		driver.run(100);
		return (BusinessSearch) driver.current();
	}

	/** Types key into the box of a, taps its search button and returns the screen then shown. */
	private android.app.Activity search(android.app.Activity a, String key, int button) {
		((AutoCompleteTextView) a.findViewById(R.id.edit_search)).setText(key);
		// The button id lets the same helper press the box's btn_popup_search or the result
		// screen's btn_search.
		a.findViewById(button).performClick();
		// The new screen is current only after the looper has run.
		driver.run(100);
		return driver.current();
	}

	private List<String> history(BusinessSearch box) {
		ListView list = (ListView) box.findViewById(R.id.listview_history);
		List<String> keys = new ArrayList<String>();
		// Keys come in adapter order, which is the order shown.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			keys.add(((SearchHistory) list.getAdapter().getItem(i)).key);
		return keys;
	}

	/** The body of the search log for key that arrives after the first n such logs. */
	private String log(String key, int n) {
		// Waits up to 5000 ms for more than n matching logs and returns the (n+1)th.
		assertTrue(driver.runUntil(() -> logs(key).size() > n, 5000));
		return logs(key).get(n).body;
	}

	/** The names a result screen shows. */
	private List<String> shown(android.app.Activity result) {
		ListView list = (ListView) result.findViewById(R.id.listview);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			names.add(((Business) list.getAdapter().getItem(i)).b_name);
		return names;
	}

	private List<StubServer.Request> logs(String key) {
		List<StubServer.Request> out = new ArrayList<StubServer.Request>();
		// Keeps only uploads whose body names this key, so logs from other searches do not count.
		for (StubServer.Request r : StubServer.received("txk.bobo.example/bobo/log/upload.html"))
			if (r.body.contains("<key>" + key + "</key>"))
				out.add(r);
		return out;
	}

	@Test
	public void typingPinyinSuggestsNameAndPickingItSearches() {
		BusinessSearch box = openBox();
		AutoCompleteTextView edit = (AutoCompleteTextView) box.findViewById(R.id.edit_search);
		// A hanzi prefix suggests by name; "kendeji" below suggests 肯德基 by pinyin.
		edit.setText("银");
		driver.run(100);
		assertEquals(1, edit.getAdapter().getCount());
		assertEquals("银泰百货", edit.getAdapter().getItem(0));
		edit.setText("kendeji");
		driver.run(100);
		assertEquals(1, edit.getAdapter().getCount());
		assertEquals("肯德基", edit.getAdapter().getItem(0));
		// Calls the listener directly with position 0, the only suggestion.
		edit.getOnItemClickListener().onItemClick(null, null, 0, 0);
		driver.run(100);
		assertEquals("肯德基", driver.current().getIntent().getStringExtra("keyword"));
		assertTrue(AppDriver.texts(driver.current().getWindow().getDecorView()).contains("400-800-5217"));
		// Picking a suggestion also saves it as history.
		assertEquals("[肯德基]", history(openBox()).toString());
	}

	@Test
	public void emptyBoxOnlyShowsToast() {
		BusinessSearch box = openBox();
		// Searching with the box still empty.
		box.findViewById(R.id.btn_popup_search).performClick();
		driver.run(100);
		assertEquals("请输入关键词", ShadowToast.getTextOfLatestToast());
		assertEquals(box, driver.current());
		assertEquals(0, db.getHistoryList().size());
	}

	@Test
	public void historyIsNewestFirstAtMostTenAndRepeatMovesToTop() {
		long now = System.currentTimeMillis() / 1000;
		for (int i = 0; i < 10; i++) {
			SearchHistory h = new SearchHistory();
			h.key = "k" + i;
			// Times now-100+i make k9 the newest and every one older than the searches below.
			h.time = now - 100 + i;
			db.insertToHistory(h);
		}
		search(openBox(), "肯德基", R.id.btn_popup_search);
		// A second apart, so 肯德基 and k5 get different times and a fixed order.
		driver.run(1100); // history times are whole seconds
		search(openBox(), "k5", R.id.btn_popup_search);
		// Eleven distinct keys leave ten: k0, the oldest, is dropped, and repeating k5 moves it up
		// instead of adding a duplicate.
		assertEquals("[k5, 肯德基, k9, k8, k7, k6, k4, k3, k2, k1]", history(openBox()).toString());
	}

	@Test
	public void tappingHistorySearchesAgainAndLongPressDeletesAfterConfirm() {
		int before = logs("外婆家").size();
		search(openBox(), "外婆家", R.id.btn_popup_search);
		driver.run(1100); // history times are whole seconds
		search(openBox(), "银泰", R.id.btn_popup_search);
		BusinessSearch box = openBox();
		ListView list = (ListView) box.findViewById(R.id.listview_history);
		// Position 1 is 外婆家, because 银泰 was searched later and sits at 0.
		list.performItemClick(null, 1, 1);
		driver.run(100);
		assertTrue(AppDriver.texts(driver.current().getWindow().getDecorView()).contains("外婆家"));
		log("外婆家", before + 1); // the first search and the tap each post one

		box = openBox();
		list = (ListView) box.findViewById(R.id.listview_history);
		// Long-presses the top entry, 银泰.
		AppDriver.longPress(list, list.getChildAt(0));
		driver.run(100);
		assertEquals(box, driver.current()); // the long press runs no search
		AlertDialog dialog = (AlertDialog) AppDriver.dialog();
		assertTrue(AppDriver.texts(dialog.getWindow().getDecorView()).contains("确定删除该条记录吗?"));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		driver.run(100);
		assertEquals(1, list.getAdapter().getCount());
		// The deletion reaches both the list and the table.
		assertEquals(1, db.getHistoryList().size());
	}

	@Test
	public void resultsShowNamesAndPhonesTapOpensDetailsAndLogHits() {
		int before = logs("kendeji").size();
		Search result = (Search) search(openBox(), "kendeji", R.id.btn_popup_search);
		List<String> texts = AppDriver.texts(result.getWindow().getDecorView());
		assertTrue(texts.contains("肯德基") && texts.contains("400-800-5217"));
		// The log records hit 1 here; a search with no result logs 0.
		assertTrue(log("kendeji", before).contains("<hit>1</hit>"));
		((ListView) result.findViewById(R.id.listview)).performItemClick(null, 0, 0);
		driver.run(100);
		assertTrue(driver.current() instanceof BusinessInfo);
		assertTrue(AppDriver.texts(driver.current().getWindow().getDecorView()).contains("肯德基宅急送，全天24小时订餐，30分钟送达。"));
	}

	@Test
	public void noResultPromptsAndWebSearchOpensBrowserWithEncodedKey() {
		int before = logs("火星 饭店").size();
		// The key holds an ASCII space, which the browser URL must encode.
		Search result = (Search) search(openBox(), "火星 饭店", R.id.btn_popup_search);
		assertEquals(View.VISIBLE, result.findViewById(R.id.txt_nosearch).getVisibility());
		assertEquals(View.GONE, result.findViewById(R.id.listview).getVisibility());
		assertTrue(log("火星 饭店", before).contains("<hit>0</hit>"));
		((AlertDialog) AppDriver.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		driver.run(100);
		Intent web = driver.outside.get(driver.outside.size() - 1);
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		// The key is UTF-8 percent-encoded with its space written as "+".
		assertEquals("http://wap.baidu.com/s?from=973a&word=%E7%81%AB%E6%98%9F+%E9%A5%AD%E5%BA%97&from=973a",
				web.getDataString());
	}

	@Test
	public void searchingAgainOnResultScreenRefreshesList() {
		int before = logs("银泰").size();
		Search result = (Search) search(openBox(), "肯德基", R.id.btn_popup_search);
		// Searching from the result screen keeps the same Search instance and reloads its list.
		assertEquals(result, search(result, "银泰", R.id.btn_search));
		assertEquals("[银泰百货]", shown(result).toString());
		assertTrue(log("银泰", before).contains("<hit>1</hit>"));
	}

	/** A business matches on any space-separated part in its name, a phone or an SMS number. */
	@Test
	public void keyMatchesAnyPartInNamePhoneOrSmsNumber() {
		// The two parts are split at the wide space between them; 火星 matches nothing, so only 外婆家
		// is listed.
		Search result = (Search) search(openBox(), "火星　外婆家", R.id.btn_popup_search);
		assertEquals("[外婆家]", shown(result).toString());
		search(result, "87062235", R.id.btn_search);
		assertEquals("[外婆家]", shown(result).toString());
		// An SMS number matches a different business than the phone above.
		search(result, "106905715200", R.id.btn_search);
		assertEquals("[花语鲜花速递]", shown(result).toString());
	}

	/** A business without a name, so without pinyin, matches no key and breaks no search. */
	@Test
	public void businessWithoutNameIsPassedOver() {
		// First business of the first category of the engine installed in setup.
		Business b = ((BoboApplication) driver.app()).getHomeEngine().boboList.get(0).businesslist.get(0);
		b.b_name = null;
		b.b_name_pinyin = null;
		// The other businesses are still found.
		assertEquals("[银泰百货]", shown((Search) search(openBox(), "银泰", R.id.btn_popup_search)).toString());
	}

	/** Unreachable server: the search log is kept in the log file to be sent on a later start. */
	@Test
	public void searchLogIsKeptWhenServerUnreachable() {
		StubServer.stop();
		// Failed uploads are appended to this file under the files directory.
		String file = driver.app().getFilesDir() + bobo.res.FileResources.FILE_LOG;
		// Removed first, so the file can hold only this search's log.
		bobo.engine.FileEngine.delete(file);
		search(openBox(), "知味观", R.id.btn_popup_search);
		// String.valueOf turns a missing file into "null", so polling never throws while waiting.
		assertTrue(driver.runUntil(() -> String.valueOf(bobo.engine.FileEngine.read(file))
				.matches("<item type=\"search\"><key>知味观</key><hit>1</hit><created>\\d+</created></item>"), 10000));
	}
}
