/*
 * Opens the pie chart, circle menu and vertical scroller screens from the home rows and drives
 * them with touches and clicks. The pie tests touch the chart at angles and read its description
 * text. The circle tests click views by their ids from 4000 up and read their layout params and
 * animation. The scroller tests count the threads running its scroll loop, first waiting for those
 * of earlier tests to end.
 */
package com.elvotra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.elvotra.swanviewhs.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.function.Consumer;

/** The pie chart, the animated circle menu and the vertical scroller. */
public class ChartMenuScrollerTest extends AppTest {

	/**
	 * Gives a config change that sets key to value on every screen with this itemId; if none
	 * matches, the config stays as it is. Changes can be chained with andThen.
	 */
	private static Consumer<JSONObject> screen(String itemId, String key, Object value) {
		return config -> {
			try {
				JSONArray screens = config.getJSONArray("BT_screens");
				for (int i = 0; i < screens.length(); i++) {
					if (screens.getJSONObject(i).getString("itemId").equals(itemId)) screens.getJSONObject(i).put(key, value);
				}
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		};
	}

	/** Touches the pie at this many degrees clockwise from the top, half way out. */
	private static void touchPie(Activity host, double degrees) throws Exception {
		View pie = ((LinearLayout) host.findViewById(R.id.pieContainer)).getChildAt(0);
		// Example: on a 400 by 400 pie the radius is 80. At 190 degrees sin is about -0.17 and cos
		// about -0.98, so the touch lands at about (186, 279), below the centre and a little to
		// the left.
		float radius = Math.min(pie.getWidth(), pie.getHeight()) * 0.2f;
		float x = pie.getWidth() / 2f + (float) Math.sin(Math.toRadians(degrees)) * radius;
		float y = pie.getHeight() / 2f - (float) Math.cos(Math.toRadians(degrees)) * radius;
		long now = SystemClock.uptimeMillis();
		pie.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		// Down and up are sent straight to the pie view, not routed from the root.
		pie.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
		AppRun.settle();
	}

	private static String description(Activity host) {
		// The description is the second visible text, right after the chart's title.
		return AppRun.texts(host).get(1);
	}

	@Test
	public void pieSlicesFollowTheirValuesAndTellTheirDescription() throws Exception {
		Activity host = AppRun.home();
		AppRun.tap(host, "River water");
		assertTrue(AppRun.texts(host).contains("Where the river water goes"));
		assertEquals("Tap a slice to read about it.", description(host));
		// The angles fit slices laid clockwise from the top: 55% spans 0 to 198 degrees, 25% runs
		// to 288 and 20% to 360, so 190, 210 and 300 hit each slice in turn. In the data URL test,
		// 60% reaches 216 and so covers 200.
		touchPie(host, 190);
		assertEquals("Farms take 55% of the river water.", description(host));
		touchPie(host, 210);
		assertEquals("Homes use 25%.", description(host));
		touchPie(host, 300);
		assertEquals("The old mills use 20%.", description(host));

		// After a restart, touches must still map to the same slices.
		AppRun.leaveAndReturn(host);
		touchPie(host, 150);
		assertEquals("Farms take 55% of the river water.", description(host));
	}

	@Test
	public void pieDataComesFromTheDataURL() throws Exception {
		AppRun.cacheConfig(screen("water", "dataURL", "http://127.0.0.1:8737/pie.json"));
		Activity host = AppRun.home();
		AppRun.tap(host, "River water");
		touchPie(host, 200);
		assertEquals("Farms take 60% of the river water.", description(host));
		AppRun.back(host);
		// The screen's saved data is deleted so that the next open must download, and the empty
		// answer makes that download fail.
		host.getFileStreamPath("water_screenData.txt").delete();
		AppRun.serve("pie.json", "");
		AppRun.tap(host, "River water");
		assertTrue(AppRun.until(() -> AppRun.texts(host).contains(host.getString(R.string.errorDownloadingData))));
	}

	/** Taps the circle menu's centre button (an image, added after its background). */
	private static void centre(Activity host) throws Exception {
		((ViewGroup) host.findViewById(R.id.containerView)).getChildAt(1).performClick();
		AppRun.settle();
	}

	@Test
	public void circleMenuOpensOntoTheCircleAndItsButtonsOpenScreens() throws Exception {
		Activity host = AppRun.home();
		AppRun.tap(host, "Quick menu");
		AppRun.leaveAndReturn(host);
		ViewGroup circle = host.findViewById(R.id.containerView);
		// Exactly one button with id 4000 after a restart, so the buttons are not added twice.
		assertEquals(1, java.util.stream.IntStream.range(0, circle.getChildCount()).filter(i -> circle.getChildAt(i).getId() == 4000).count());
		View first = host.findViewById(4000);
		assertEquals(1, first.getLayoutParams().width);
		((ViewGroup) host.findViewById(R.id.containerView)).getChildAt(1).performClick();
		// The animation is taken before settle, while the button still holds it.
		Animation opening = first.getAnimation();
		AppRun.settle();
		RelativeLayout.LayoutParams top = (RelativeLayout.LayoutParams) first.getLayoutParams();
		RelativeLayout.LayoutParams right = (RelativeLayout.LayoutParams) host.findViewById(4001).getLayoutParams();
		assertEquals(75, top.width);
		// The buttons sit 150 apart on both axes, with 4001 down and to the right of 4000.
		assertEquals(top.topMargin + 150, right.topMargin);
		assertEquals(top.leftMargin + 150, right.leftMargin);
		Transformation end = new Transformation();
		opening.getTransformation(opening.getStartTime() + opening.getDuration(), end);
		// The opening animation ends fully opaque.
		assertEquals(1f, end.getAlpha(), 0f);

		// The centre button toggles: this press closes the circle, and the next opens it again.
		centre(host);
		assertEquals(1, first.getLayoutParams().width);
		centre(host);
		host.findViewById(4001).performClick();
		AppRun.settle();
		assertEquals("Notes", host.getTitle().toString());
		AppRun.back(host);
		host.findViewById(4003).performClick();
		AppRun.settle();
		assertTrue(AppRun.texts(host).contains("Where the river water goes"));
	}

	@Test
	public void circleButtonsWithoutAScreenDoNothingOrSaySo() throws Exception {
		// Two buttons: one loads the screen id none, and the other an id that no screen has.
		AppRun.cacheConfig(screen("circle", "childItems", new JSONArray()
				.put(new JSONObject().put("loadScreenWithItemId", "none")).put(new JSONObject().put("loadScreenWithItemId", "noSuchScreen"))));
		Activity host = AppRun.home();
		AppRun.tap(host, "Quick menu");
		centre(host);
		host.findViewById(4000).performClick();
		AppRun.settle();
		// The title staying Quick menu shows that the button for none opened nothing.
		assertEquals("Quick menu", host.getTitle().toString());
		host.findViewById(4001).performClick();
		AppRun.settle();
		assertTrue(AppRun.texts(host).contains("No screen is connected to this item."));
	}

	/** The auto-scroll loops running (the scroller's anonymous runnable); those of ended tests stop within a period. */
	private static long scrollLoops() {
		// Counts threads, not loops: any thread with a frame from an anonymous class of
		// Cr_vertical_scroller counts once.
		return Thread.getAllStackTraces().values().stream().filter(stack -> java.util.Arrays.stream(stack)
				.anyMatch(frame -> frame.getClassName().matches("com\\.elvotra\\.Cr_vertical_scroller\\$\\d+"))).count();
	}

	@Test
	public void scrollerShowsItsRowsOpensScreensAndStopsScrollingWhenLeft() throws Exception {
		// Loops from earlier tests may still be running; this waits until they end.
		assertTrue(AppRun.until(() -> scrollLoops() == 0));
		Activity host = AppRun.home();
		AppRun.tap(host, "Picture strip");
		ListView list = host.findViewById(R.id.cr_verticalScrollListView);
		assertEquals(host.getResources().getDisplayMetrics().widthPixels / 2, list.getWidth());
		assertEquals(1, scrollLoops());
		AppRun.tap(host, "River water");
		assertEquals("River water", host.getTitle().toString());
		AppRun.back(host);
		// Real time passes for the loops, and after leaving and coming back exactly one loop must
		// remain, not two.
		Thread.sleep(3500);
		assertEquals(1, scrollLoops());
		host.findViewById(R.id.cr_verticalScrollHeaderImage).performClick();
		AppRun.settle();
		assertEquals("Valley guide", host.getTitle().toString());
	}

	@Test
	public void scrollerIconsFromURLsAndEndlessMode() throws Exception {
		AppRun.cacheConfig(screen("strip", "dataURL", "http://127.0.0.1:8737/scroller.json").andThen(screen("strip", "endlessMode", "on")).andThen(screen("strip", "menuWidth", "0.25")));
		assertTrue(AppRun.until(() -> scrollLoops() == 0));
		Activity host = AppRun.home();
		AppRun.tap(host, "Picture strip");
		ListView list = host.findViewById(R.id.cr_verticalScrollListView);
		assertTrue(AppRun.until(() -> list.getChildCount() > 0));
		assertEquals(host.getResources().getDisplayMetrics().widthPixels / 4, list.getWidth(), 1);
		assertEquals(1, scrollLoops());
		// In endless mode the adapter reports 9999 rows and its items repeat, so position 2 gives
		// the same item as position 0.
		assertEquals(9999, list.getAdapter().getCount());
		assertEquals(list.getAdapter().getItem(0), list.getAdapter().getItem(2));
		ImageView icon = list.getChildAt(0).findViewById(R.id.crVertScrollIcon);
		assertNotNull(icon.getDrawable());
		// The tolerance of 1 allows for rounding of the icon, which is about half the list width.
		assertEquals(list.getWidth() / 2, icon.getDrawable().getIntrinsicWidth(), 1);
	}
}
