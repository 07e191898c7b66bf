package bobo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import bobo.engine.FileEngine;
import bobo.entity.BoboCategory;
import bobo.res.FileResources;
import bobo.res.SResources;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.StubServer;

/** The start with no server reachable: a new device, and a device with a stored user. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	private final AppDriver driver = new AppDriver();

	@Before
	public void setUp() {
		StubServer.stop();
	}

	/** Starts the splash of a new device and taps exit on the network-error dialog. */
	private Logo startNewDeviceAndExit() {
		Logo logo = driver.launch(Logo.class, null);
		assertTrue(driver.runUntil(() -> AppDriver.dialog() != null, 15000));
		AlertDialog dialog = (AlertDialog) AppDriver.dialog();
		assertTrue(AppDriver.texts(dialog.getWindow().getDecorView()).contains("网络有误"));
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		driver.run(100);
		return logo;
	}

	@Test
	public void newDeviceOfflineShowsNetworkErrorAndExitClosesSplash() {
		Logo logo = startNewDeviceAndExit();
		assertTrue(logo.isFinishing());
		assertEquals(null, driver.current());
	}

	@Test
	public void storedUserLogsInOfflineThroughGuideToHomeWithBundledCategories() {
		startNewDeviceAndExit(); // the first start copied the bundled data
		String dir = driver.app().getFilesDir().getPath();
		assertTrue(new File(dir + FileResources.FILE_BUSINESS).exists());
		FileEngine.write(dir + FileResources.FILE_USERINFO,
				"<user><username>u1001</username><nickname>旅客</nickname></user>", false);

		driver.launch(Logo.class, null);
		assertTrue(driver.runUntil(() -> driver.current() instanceof NewUserGuideAct, 15000));
		assertEquals("u1001", SResources.CurUserName);

		NewUserGuideAct guide = (NewUserGuideAct) driver.current();
		ViewPager pager = (ViewPager) guide.findViewById(R.id.viewpagerLayout);
		pager.setCurrentItem(4);
		driver.run(100);
		View start = null;
		for (int i = 0; i < pager.getChildCount(); i++)
			if (pager.getChildAt(i).findViewById(R.id.btn_start).getVisibility() == View.VISIBLE)
				start = pager.getChildAt(i).findViewById(R.id.btn_start);
		start.performClick();
		assertTrue(driver.runUntil(() -> driver.current() instanceof Home, 5000));

		ListView list = (ListView) driver.current().findViewById(R.id.expandList);
		assertEquals(5, list.getAdapter().getCount());
		assertEquals("餐饮美食", ((BoboCategory) list.getAdapter().getItem(0)).name);
	}
}
