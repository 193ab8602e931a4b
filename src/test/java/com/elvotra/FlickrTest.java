/*
 * Tests for the "Photos" Flickr screen in its set, gallery and search modes, its title filter and
 * its photo view. Each mode comes from CommunityTest.screen edits to flickrType, searchString,
 * flickrApiKey or dataURL, applied before the app starts. Thumbnails are saved as app files named
 * with the cr_flickr_ prefix. Counting those files shows when they are all downloaded, and their
 * modified time shows whether they were written again.
 */
package com.elvotra;

import static com.elvotra.CommunityTest.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.elvotra.swanviewhs.R;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The Flickr photo lists (set, gallery, search), their search box and the photo screen. */
public class FlickrTest extends AppTest {

	private static Activity photos() throws Exception {
		Activity host = AppRun.home();
		AppRun.tap(host, "Photos");
		return host;
	}

	/**
	 * Counts the files in the app's private files directory whose names start with cr_flickr_,
	 * which is the number of saved thumbnails.
	 */
	private static long thumbnails(Activity host) {
		return Arrays.stream(host.fileList()).filter(name -> name.startsWith("cr_flickr_")).count();
	}

	@Test
	public void photoSetListsItsPhotosWithThumbnailsOnce() throws Exception {
		Activity host = photos();
		// The first three texts are the set's photo titles in this order.
		assertEquals(List.of("Mill in winter", "Old bridge at dawn", "Swans on the river"), AppRun.texts(host).subList(0, 3));
		assertTrue(AppRun.until(() -> thumbnails(host) == 3));
		ListView list = host.findViewById(R.id.flickrView);
		AppRun.settle();
		assertNotNull(((ImageView) list.getChildAt(0).findViewById(R.id.iconView)).getDrawable());
		// Records the first thumbnail file's modified time, to check later that returning to the
		// screen does not download it again.
		long saved = host.getFileStreamPath(host.fileList()[0]).lastModified();

		AppRun.tap(host, "Swans on the river");
		// Tapping a photo puts a Cr_flickr_image fragment in fragmentBox. Its view is a
		// LinearLayout with an opaque 0xff212121 background and the image as its first child.
		assertEquals("Cr_flickr_image", host.getFragmentManager().findFragmentById(R.id.fragmentBox).getClass().getSimpleName());
		LinearLayout photo = (LinearLayout) host.getFragmentManager().findFragmentById(R.id.fragmentBox).getView();
		assertEquals(0xff212121, ((ColorDrawable) photo.getBackground()).getColor());
		assertNotNull(((ImageView) photo.getChildAt(0)).getDrawable());
		assertTrue(AppRun.texts(host).contains("Swans on the river"));
		AppRun.back(host);
		// Returning from the photo must not add the rows again, so there are still three and each
		// title appears once.
		assertEquals(AppRun.texts(host).toString(), 1, Collections.frequency(AppRun.texts(host), "Swans on the river"));
		assertEquals(3, list.getAdapter().getCount());
		// After leaving and coming back, the list again has three rows and the thumbnail file was
		// not rewritten.
		AppRun.leaveAndReturn(host);
		assertEquals(3, ((ListView) host.findViewById(R.id.flickrView)).getAdapter().getCount());
		assertEquals(saved, host.getFileStreamPath(host.fileList()[0]).lastModified());
	}

	@Test
	public void galleryAndTagSearchListTheirPhotos() throws Exception {
		// In gallery mode the searchString is the gallery id. Its two photos come before the next
		// text on screen.
		AppRun.cacheConfig(screen("photos", "flickrType", "GALLERY").andThen(screen("photos", "searchString", "66911286-72157700000000002")));
		Activity host = photos();
		assertEquals(List.of("Market square", "Swans at the weir", "Photos"), AppRun.texts(host).subList(0, 3));
		AppRun.back(host);

		// In search mode the searchString is a tag. Only photos matching "swans" are listed.
		AppRun.cacheConfig(screen("photos", "flickrType", "SEARCH").andThen(screen("photos", "searchString", "swans")));
		Activity search = photos();
		List<String> texts = AppRun.texts(search);
		assertTrue(texts.containsAll(List.of("Swans at the weir", "Swans on the river")));
		assertFalse(texts.contains("Mill in winter"));
	}

	@Test
	public void searchBoxFiltersByTitleInAnyCaseAndDeletingShowsAll() throws Exception {
		Activity host = photos();
		EditText search = host.findViewById(R.id.searchBar);
		search.setText("SWANS");
		AppRun.settle();
		// The filter ignores case, so "SWANS" keeps the one matching set photo. The search bar's
		// own text is listed first.
		assertEquals(List.of("SWANS", "Swans on the river"), AppRun.texts(host).subList(0, 2));
		assertFalse(AppRun.texts(host).contains("Mill in winter"));
		// The cursor is moved past the fifth character so the delete key removes the last letter.
		search.setSelection(5);
		search.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_DEL));
		assertEquals("SWAN", search.getText().toString());
		search.setText("");
		AppRun.settle();
		// An empty filter lists all photos again in their original order.
		assertEquals(List.of("Mill in winter", "Old bridge at dawn", "Swans on the river"), AppRun.texts(host).subList(0, 3));
	}

	@Test
	public void wrongKeyGivesNoPhotosAndAnEmptyDataURLAnswerSaysSo() throws Exception {
		AppRun.cacheConfig(screen("photos", "flickrApiKey", "not-the-key"));
		Activity host = photos();
		// A wrong API key gives an empty list.
		assertEquals(0, ((ListView) host.findViewById(R.id.flickrView)).getAdapter().getCount());
		AppRun.back(host);

		AppRun.serve("flickr.txt", "");
		// The screen's dataURL is pointed at an empty served file, which must give the download
		// error message.
		AppRun.cacheConfig(screen("photos", "dataURL", "http://127.0.0.1:8737/flickr.txt"));
		Activity again = photos();
		assertTrue(AppRun.until(() -> AppRun.texts(again).contains(again.getString(R.string.errorDownloadingData))));
	}
}
