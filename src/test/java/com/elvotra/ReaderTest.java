/*
 * Drives the app's reader screens from the home screen, tapping visible texts through AppRun and
 * checking the texts, views and fragments that appear. The blog test switches the served blog.json
 * between real, empty and restored content and deletes the saved files. It then expects the list
 * to come from the download, then from the saved copy, and, with neither, an error dialog. The RSS
 * tests read the News and Headline screens through rssList, which waits for the list to fill. The
 * last two tests cover a screen closed while its feed still loads, and a header image kept after
 * its first download.
 */
package com.elvotra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.elvotra.swanviewhs.R;

import org.junit.Test;

import java.util.Collections;
import java.util.List;

/** The blog list and post, the RSS reader and the RSS first-post reader. */
public class ReaderTest extends AppTest {

	/**
	 * Waits through AppRun.until for the feed list to get its adapter and lay out at least one
	 * row, so callers can read rows at once; the assertion fails if that never happens.
	 */
	private static ListView rssList(Activity host) throws InterruptedException {
		ListView list = host.findViewById(R.id.listView1);
		assertTrue(AppRun.until(() -> list.getAdapter() != null && list.getChildCount() > 0));
		return list;
	}

	@Test
	public void blogListShowsThisPlatformsPostsFromTheDownloadThenTheCache() throws Exception {
		Activity host = AppRun.home();
		AppRun.tap(host, "Valley blog");
		// The post title shows only once the download has been listed, so the checks below read a
		// filled list.
		assertTrue(AppRun.until(() -> AppRun.texts(host).contains("Walking the old bridge")));
		List<String> texts = AppRun.texts(host);
		assertTrue(texts.contains("The old bridge is open again."));
		assertTrue(texts.contains("Twenty stalls this Saturday."));
		// A post meant for other platforms must be left out of the list.
		assertFalse(texts.contains("Only for other phones"));
		ListView list = host.findViewById(R.id.listView);
		// Row 1's icon must be set as soon as the list shows, while row 0's may arrive later,
		// hence the wait on the next line.
		assertNotNull(((ImageView) list.getChildAt(1).findViewById(R.id.iconView)).getDrawable());
		assertTrue(AppRun.until(() -> ((ImageView) list.getChildAt(0).findViewById(R.id.iconView)).getDrawable() != null));

		AppRun.tap(host, "Walking the old bridge");
		// Opening a post puts the web-view post screen into fragmentBox, checked by its class
		// name.
		assertEquals("BTA_screen_blogProWebView", host.getFragmentManager().findFragmentById(R.id.fragmentBox).getClass().getSimpleName());
		String post = AppRun.texts(host).get(0);
		// The post text is expected as title, date and body, each separated by a blank line.
		assertTrue(post, post.startsWith("Walking the old bridge\n\n12 Dec 2026\n\nThe old bridge is open again after the summer works. Read the council notice."));
		AppRun.back(host);
		// With the served blog.json emptied, reopening the blog must still list the posts, so they
		// are expected from the copy saved by the first visit.
		AppRun.serve("blog.json", "");
		AppRun.back(host);
		AppRun.tap(host, "Valley blog");
		assertTrue(AppRun.texts(host).contains("Market stalls"));

		AppRun.back(host);
		// Deletes the saved copy under the name BT_strings derives from the URL, and every other
		// file starting with blog, so no saved blog data is left.
		host.getFileStreamPath(BT_strings.getSaveAsFileNameFromURL("blog.json")).delete();
		for (String name : host.fileList()) if (name.startsWith("blog")) host.deleteFile(name);
		AppRun.tap(host, "Valley blog");
		// With no saved copy and an empty download, the screen must show errorDownloadingData in a
		// dialog closed by OK.
		assertTrue(AppRun.until(() -> AppRun.texts(host).contains(host.getString(R.string.errorDownloadingData))));
		AppRun.tap(host, "OK");
		// Serves the real feed again from stubs/data/blog.json, read relative to the working
		// directory, so reopening shows that the screen recovers once the download works.
		AppRun.serve("blog.json", new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("stubs/data/blog.json")), "UTF-8"));
		AppRun.back(host);
		AppRun.tap(host, "Valley blog");
		assertTrue(AppRun.until(() -> AppRun.texts(host).contains("Walking the old bridge")));
	}

	@Test
	public void rssListShowsTheFirstTenItemsOnceAndTheirDetails() throws Exception {
		Activity host = AppRun.home();
		AppRun.tap(host, "News");
		ListView list = rssList(host);
		// The adapter must hold exactly ten entries.
		assertEquals(10, list.getAdapter().getCount());
		List<String> texts = AppRun.texts(host);
		// Texts are read in screen order: the heading first and the first item's date line third.
		assertEquals("Latest News", texts.get(0));
		assertEquals("Published: Mon, 14 Dec 2026 09:30", texts.get(2));
		assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.thumb).getVisibility());

		// Scrolls so the bus item is laid out; its description is expected cut to 200 characters
		// plus "...", 203 in all.
		list.setSelection(3);
		AppRun.settle();
		String bus = AppRun.texts(host).stream().filter(t -> t.startsWith("From Monday")).findFirst().get();
		assertEquals(203, bus.length());
		assertTrue(bus.endsWith("..."));
		// Scrolling to the end and back can make the list reuse row views, so the checks below
		// show that row 0 gets its section header and thumbnail visible again, not a reused row's
		// state.
		list.setSelection(9);
		AppRun.settle();
		list.setSelection(0);
		AppRun.settle();
		assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.section).getVisibility());
		assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.thumb).getVisibility());

		AppRun.tap(host, "Autumn fair this weekend");
		// Tapping an item is expected to show its description, a blank line and its link in a
		// dialog closed by OK.
		assertTrue(AppRun.texts(host).contains("Autumn fair this weekend. Read more about this story on the town's news page, with times, places and who to ask.\n\nhttp://127.0.0.1:8737/news/3"));
		AppRun.tap(host, "OK");
		// Brings the Library item on screen before tapping it by its text.
		list.setSelection(4);
		AppRun.settle();
		AppRun.tap(host, "Library opens on Sundays");
		// Only the start and end are checked here, with the link after a single space.
		assertTrue(AppRun.texts(host).stream().anyMatch(t -> t.startsWith("Library opens on Sundays. Read more") && t.endsWith(" http://127.0.0.1:8737/news/5")));
		AppRun.tap(host, "OK");

		// Opens the dialog again and dismisses it directly, then leaves for the notes screen and
		// comes back; the list must still hold ten items with none listed twice.
		AppRun.tap(host, "Library opens on Sundays");
		org.robolectric.shadows.ShadowDialog.getLatestDialog().dismiss();
		BT_activity_host.showScreen(host, community2go_appDelegate.rootApp.getScreenDataByItemId("notes"), true);
		AppRun.settle();
		AppRun.back(host);
		assertEquals(10, rssList(host).getAdapter().getCount());
		assertEquals(1, Collections.frequency(AppRun.texts(host), "Market returns to the square"));
	}

	@Test
	public void firstPostReaderShowsOnlyTheFirstItemUnderATallHeader() throws Exception {
		Activity host = AppRun.home();
		AppRun.tap(host, "Headline");
		ListView list = rssList(host);
		// The Headline screen lists only one item.
		assertEquals(1, list.getAdapter().getCount());
		// The header container must be a third of the screen height, with integer division; a
		// 1920-pixel screen would give 640.
		assertEquals(host.getResources().getDisplayMetrics().heightPixels / 3, host.findViewById(R.id.headerImageContainer).getHeight());
		AppRun.tap(host, "Market returns to the square");
		// In this reader the dialog text starts with the link, then the title and text.
		assertTrue(AppRun.texts(host).stream().anyMatch(t -> t.startsWith("http://127.0.0.1:8737/news/1 Market returns to the square. Read more")));
	}

	@Test
	public void firstPostReaderClosedWhileItsFeedLoads() throws Exception {
		// A loopback server socket that never accepts, with a backlog of one, lets the feed
		// request connect but get no answer, so the screen is still loading when it is closed.
		java.net.ServerSocket silent = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress());
		// Points the headline screen's dataURL at that socket through the cached config before the
		// app starts.
		AppRun.cacheConfig(CommunityTest.screen("headline", "dataURL", "http://127.0.0.1:" + silent.getLocalPort() + "/valley.xml"));
		Activity host = AppRun.home();
		AppRun.tap(host, "Headline");
		// Goes back while the request is pending; closing the socket then ends the pending
		// connection, and the one-second sleep gives the background load time to finish.
		AppRun.back(host);
		silent.close();
		Thread.sleep(1000);
		AppRun.settle();
		// The load ending after its screen closed must leave the host as the user left it, titled
		// Swan View.
		assertEquals("Swan View", host.getTitle().toString());
	}

	@Test
	public void readerHeaderImageIsDownloadedOnceThenCached() throws Exception {
		Activity host = AppRun.home();
		AppRun.tap(host, "News");
		// The first visit must store header.png in the file cache.
		assertTrue(AppRun.until(() -> BT_fileManager.doesCachedFileExist("header.png")));
		AppRun.back(host);
		// Bytes that are not an image could not give a drawable if downloaded again, so a visible
		// header with a drawable shows that the cached file was used.
		AppRun.serve("images/header.png", "not an image");
		AppRun.tap(host, "News");
		ImageView header = host.findViewById(R.id.headerImageView);
		assertEquals(View.VISIBLE, header.getVisibility());
		assertNotNull(header.getDrawable());
	}
}
