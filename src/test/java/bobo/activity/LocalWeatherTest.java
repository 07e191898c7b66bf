/*
 * Tests LocalService's per-city lists and Home's weather bar and dialog against StubServer, using
 * cached files under files/data/ and the static location fields of SResources and HomeEngine.
 * setUp clears those fields and stops the server, so each test decides for itself whether the
 * server is reachable. tearDown restores the default time zone that atLocalTime replaces.
 */
package bobo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import bobo.engine.FileEngine;
import bobo.functionEngine.HomeEngine;
import bobo.res.FileResources;
import bobo.res.SResources;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import stubs.StubServer;

/** Local services by city (LocalService) and the weather bar and dialog of Home. */
@RunWith(RobolectricTestRunner.class)
public class LocalWeatherTest {
	private final AppDriver driver = new AppDriver();
	/**
	 * Captured when the instance is built, so tearDown can put back the zone the test changed.
	 */
	private final TimeZone zone = TimeZone.getDefault();
	private String data;

	@Before
	public void setUp() throws Exception {
		data = driver.app().getFilesDir() + "/data/";
		SResources.LOCATIONCITYID = null;
		SResources.isLocationChanged = false;
		HomeEngine.isOtherCity = false;
		StubServer.stop();
		// Only the late-reply test delays city 21's list. Every other test gets it at once.
		StubServer.set("localDelay.21", "0");
	}

	@After
	public void tearDown() {
		StubServer.stop();
		TimeZone.setDefault(zone);
	}

	private static String stub(String name) throws Exception {
		return new String(Files.readAllBytes(Paths.get("stubs/data/" + name)), "UTF-8");
	}

	private List<String> shown() {
		return AppDriver.texts(driver.current().getWindow().getDecorView());
	}

	/**
	 * Each call launches Logo again and waits for the next NewUserGuideAct, meaning start-up got
	 * past locating the device. That is why callers pass 1, 2, 3 in turn.
	 */
	private boolean startFlagsLocationChange(int guides) {
		driver.launch(Logo.class, null);
		assertTrue(driver.runUntil(() -> driver.activities.stream()
				.filter(a -> a instanceof NewUserGuideAct).count() == guides, 20000));
		return SResources.isLocationChanged;
	}

	@Test
	public void startKeepsLocatedCityAndFlagsOnlyAChange() throws Exception {
		String stored = driver.app().getFilesDir() + "/locationId.dat";
		// City 1 is stored while the server locates the device in 21. The first start therefore
		// changes the stored city and raises the flag, and the second start finds 21 and does not.
		FileEngine.write(stored, "1", false);
		StubServer.start();
		assertTrue(startFlagsLocationChange(1));
		assertEquals("21", FileEngine.read(stored));
		assertFalse(startFlagsLocationChange(2));
		// offline the stored city stays the located one
		StubServer.stop();
		// With the server down and the located id cleared, start-up takes the id from the stored
		// file.
		SResources.LOCATIONCITYID = null;
		startFlagsLocationChange(3);
		assertEquals("21", SResources.LOCATIONCITYID);
	}

	@Test
	public void localServiceShowsLocatedCityAndOpensAnotherCityInList() throws Exception {
		StubServer.start();
		Home home = driver.launch(Home.class, null);
		// the server's X_Geo on Home's requests locates the device in city 21
		assertTrue(driver.runUntil(() -> "21".equals(SResources.LOCATIONCITYID), 10000));
		home.findViewById(R.id.inc_menu_service).performClick();
		assertTrue(driver.runUntil(() -> driver.current() instanceof LocalService
				&& shown().contains("杭州公交热线") && shown().contains("苏州"), 10000));
		assertTrue(shown().contains("其他城市"));
		// Each city's list is cached as <id>.dat under the data folder.
		assertTrue(new File(data + "21.dat").exists());

		GridView grid = (GridView) driver.current().findViewById(R.id.gridview);
		grid.performItemClick(grid.getChildAt(1), 1, 1); // 北京
		assertTrue(driver.runUntil(() -> driver.current() instanceof BusinessList, 10000));
		List<String> list = shown();
		assertTrue(list.contains("北京") && list.contains("北京公交热线"));
		assertFalse(list.contains("杭州公交热线"));
		assertTrue(new File(data + "1.dat").exists());
	}

	/** The located city's list arriving after another city was picked is not kept as that city's. */
	@Test
	public void lateReplyForTheCityLeftIsNotKeptForTheCityPicked() throws Exception {
		StubServer.start();
		// City 21's list takes 1.5 s, so picking another city right away leaves 21's reply to
		// arrive afterwards.
		StubServer.set("localDelay.21", "1500");
		FileEngine.write(driver.app().getFilesDir() + FileResources.FILE_CITY, stub("city.xml"), false);
		SResources.LOCATIONCITYID = "21";
		LocalService ls = driver.launch(LocalService.class, null);
		((GridView) ls.findViewById(R.id.gridview)).performItemClick(null, 1, 1); // 北京
		assertTrue(driver.runUntil(() -> driver.current() instanceof BusinessList, 10000));
		assertTrue(shown().contains("北京公交热线"));
		driver.run(3000); // 杭州's list arrives
		assertFalse(FileEngine.read(data + "1.dat").contains("杭州")); // the cache shown when 北京 is picked again
	}

	@Test
	public void appButtonAndShakeOpenTheLocalApps() throws Exception {
		// A cached list for city 21 lets LocalService show it without the server.
		FileEngine.write(data + "21.dat", stub("business/local-21.xml"), false);
		SResources.LOCATIONCITYID = "21";
		SensorManager sm = (SensorManager) driver.app().getSystemService(Context.SENSOR_SERVICE);
		Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		// Registering an accelerometer gives LocalService a sensor for shake detection.
		shadowOf(sm).addSensor(acc);
		LocalService ls = driver.launch(LocalService.class, null);

		ls.findViewById(R.id.btn_app).performClick();
		driver.run(200);
		Activity apps = driver.current();
		assertTrue(apps instanceof BusinessApp);
		// only the local businesses with an app
		List<String> t = shown();
		assertTrue(t.contains("本地服务") && t.contains("西湖景区管委会"));
		assertFalse(t.contains("杭州公交热线"));
		apps.finish();

		// a phone at rest (9.8 on one axis) is no shake
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(acc).setValues(new float[] { 0, 0, 9.8f }).build(), acc);
		driver.run(100);
		assertEquals(ls, driver.current());
		for (int i = 0; i < 2; i++) // one shake gives several readings before the screen leaves the front
			shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
					.setSensor(acc).setValues(new float[] { 0, 15, 9.8f }).build(), acc);
		driver.run(100);
		assertTrue(driver.current() instanceof BusinessApp);
		// Several readings from one shake must open only one BusinessApp.
		assertEquals(1, driver.activities.stream().filter(a -> a instanceof BusinessApp && !a.isFinishing()).count());
		assertTrue(shown().contains("西湖景区管委会"));
	}

	@Test
	public void unreachableServerWithoutCacheToastsNoNetwork() {
		SResources.LOCATIONCITYID = "21";
		driver.launch(LocalService.class, null);
		// City 21 has no cache and the server is down, so the screen can only show the no-network
		// toast.
		assertTrue(driver.runUntil(() -> "当前网络不可用".equals(ShadowToast.getTextOfLatestToast()), 10000));
	}

	@Test
	public void weatherBarShowsDownloadedWeatherAndOpensDialog() throws Exception {
		StubServer.start();
		Home home = driver.launch(Home.class, null);
		TextView city = (TextView) home.findViewById(R.id.txt_city);
		assertTrue(driver.runUntil(() -> "杭州".equals(city.getText().toString()), 10000));
		// The bar shows low/high.
		assertEquals("2°/9°", ((TextView) home.findViewById(R.id.txt_tem)).getText().toString());
		assertTrue(FileEngine.read(data + "weather.dat").contains("杭州"));

		home.findViewById(R.id.rel_weather).performClick();
		driver.run(100);
		List<String> t = AppDriver.texts(AppDriver.dialog().getWindow().getDecorView());
		for (String s : new String[] { DateTimeFormatter.ofPattern("M月d日 EEEE", Locale.CHINA).format(LocalDate.now()), "杭州", "6°C", "多云", "东北风3级",
				"1月1日", "2°C ~ 9°C", "1月2日", "1°C ~ 8°C", "1月3日", "3°C ~ 10°C" })
			assertTrue(s, t.contains(s));
		// Only three forecast days are shown.
		assertFalse(t.contains("1月4日"));
	}

	@Test
	public void weatherCacheIsDownloadedAgainWhenOlderThanThreeHoursOrLocationChanged() throws Exception {
		StubServer.start();
		// City 21's weather with the city renamed, so the city name shows whether the cache or a
		// download was used.
		String path = data + "weather.dat", cached = stub("weather/21.xml").replace("杭州", "缓存城");
		HomeEngine engine = new HomeEngine(driver.app());

		FileEngine.write(path, cached, false);
		engine.initWeather();
		// 1.5 s is long enough for a download, had one started, to replace the cached city.
		driver.run(1500);
		assertEquals("缓存城", engine.weather.iLoc.city); // fresh: no download
		assertEquals("65% 10", engine.weather.iCc.hmid + " " + engine.weather.iCc.vis); // visibility is no percentage

		// Back-dated three hours and one minute, just past the limit, so the next initWeather
		// downloads.
		new File(path).setLastModified(System.currentTimeMillis() - 3 * 3600000L - 60000);
		engine.initWeather();
		assertTrue(driver.runUntil(() -> "杭州".equals(engine.weather.iLoc.city), 10000));
		assertTrue(FileEngine.read(path).contains("杭州"));

		FileEngine.write(path, cached, false);
		SResources.isLocationChanged = true;
		// With the location changed, the cached weather shows at once and a download then replaces
		// it.
		engine.initWeather();
		assertEquals("缓存城", engine.weather.iLoc.city);
		assertTrue(driver.runUntil(() -> "杭州".equals(engine.weather.iLoc.city), 10000));
	}

	@Test
	public void weatherBarUsesDayIconFromSixToSixteenAndLargerNumberAsHigh() throws Exception {
		// hi and low are swapped in the file, so the bar must still show the larger number as the
		// high: 3°/12°.
		FileEngine.write(data + "weather.dat",
				stub("weather/21.xml").replace("hi=\"9\" low=\"2\"", "hi=\"3\" low=\"12\""), false);
		Home home = driver.launch(Home.class, null);
		driver.run(500);
		ImageView icon = (ImageView) home.findViewById(R.id.img_t);
		// Hours 6 and 16 are the edges of the day range and get t_30. Hours 5 and 17 fall outside
		// it and get t_29.
		int[] hours = { 5, 6, 16, 17 };
		int[] icons = { R.drawable.t_29, R.drawable.t_30, R.drawable.t_30, R.drawable.t_29 };
		for (int i = 0; i < hours.length; i++) {
			atLocalTime(hours[i]);
			home.setWeather();
			assertEquals("hour " + hours[i], icons[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
		}
		assertEquals("3°/12°", ((TextView) home.findViewById(R.id.txt_tem)).getText().toString());
	}

	/** Makes the default time zone show hour:30 now. */
	private static void atLocalTime(int hour) {
		// now is milliseconds since midnight UTC.
		long day = 24 * 3600000L, now = System.currentTimeMillis() % day;
		// The offset that takes UTC now to hour:30, kept in [0, day) by the double modulo. For
		// example, with UTC 10:00 and hour 5, 5:30 − 10:00 = −4.5 h, which becomes 19.5 h.
		long offset = ((hour * 3600000L + 1800000L - now) % day + day) % day;
		// Folded into half a day either way, so 19.5 h becomes −4.5 h and local time reads 05:30.
		if (offset >= day / 2)
			offset -= day;
		TimeZone.setDefault(new SimpleTimeZone((int) offset, "T"));
	}
}
