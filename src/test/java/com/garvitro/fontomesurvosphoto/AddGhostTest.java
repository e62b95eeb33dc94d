/*
 * Robolectric tests that drive Add_ghost the way a user would and check the pixels and intents
 * that result. Each test writes a one-colour JPEG into the cache directory with photo(), opens it
 * through open(), and then lays ghosts with layGhost() or sends touches built by touch(). Results
 * are read back by drawing views with pixel(), or by inspecting toasts, started intents and the
 * saved file. ChoosePhotoTest reuses photo() for the picker's result.
 */
package com.garvitro.fontomesurvosphoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.photo.sharekit.Photoshare;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AddGhostTest {
	/**
	 * Blue is kept well apart from the ghost colours, so a photo pixel showing through cannot pass
	 * for a ghost pixel.
	 */
	static final int PHOTO_COLOUR = Color.rgb(20, 40, 200);

	// A real JPEG file of one colour, with the given EXIF orientation
	static Uri photo(int width, int height, int orientation) throws IOException {
		// Every call writes to the same cache file, so each new photo replaces the one before.
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg");
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(PHOTO_COLOUR);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
		}
		// The orientation tag is written after compressing, because Bitmap.compress writes no EXIF
		// data of its own.
		ExifInterface exif = new ExifInterface(file.getPath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
		exif.saveAttributes();
		return Uri.fromFile(file);
	}

	static ActivityController<Add_ghost> open(Uri uri) {
		// setup() takes the activity through create, start, resume and visible, so the views are
		// laid out before a test reads their sizes.
		return Robolectric.buildActivity(Add_ghost.class, new Intent().setData(uri)).setup();
	}

	private static void click(Add_ghost activity, int id) {
		activity.findViewById(id).performClick();
	}

	// Chooses the thumbnail at position as a user would: the Ghost button, then a tap in the gallery
	private static void layGhost(Add_ghost activity, int position) {
		click(activity, R.id.ghostbtn);
		Gallery gallery = activity.findViewById(R.id.ga);
		gallery.performItemClick(null, position, position);
		// Idling the main looper runs any work the item click posted, so the ghost view exists
		// before the caller looks for it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static int pixel(View view, int x, int y) {
		// The bitmap is the size of the view, so x and y are view-local coordinates.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap.getPixel(x, y);
	}

	private static int ghostColour(int drawable) {
		Bitmap ghost = BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().getResources(), drawable);
		// The centre pixel stands for the ghost's colour, and the tests sample at (50,70), the
		// middle of a 100x140 ghost.
		return ghost.getPixel(ghost.getWidth() / 2, ghost.getHeight() / 2);
	}

	private static void assertColour(int expected, int actual) {
		// Each channel may differ by up to 11, because JPEG compression shifts colours slightly.
		assertTrue(String.format("%08x near %08x", actual, expected),
				Math.abs(Color.red(expected) - Color.red(actual)) < 12
						&& Math.abs(Color.green(expected) - Color.green(actual)) < 12
						&& Math.abs(Color.blue(expected) - Color.blue(actual)) < 12);
	}

	private static MotionEvent touch(int action, float... xy) {
		int count = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			// Pointer ids follow their index, so a pointer keeps the same id from one event to the
			// next.
			properties[i].id = i;
			properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		return MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0,
				InputDevice.SOURCE_TOUCHSCREEN, 0);
	}

	@Test
	public void opensPhotoTurnedByExifAndScaledToScreenWidth() throws IOException {
		// Rotating by 90 degrees makes the picture 600x800, and it is shown at 240x320. That is
		// the same factor of 0.4 that turns the unrotated 800x600 into 320x240 in the other tests.
		Add_ghost activity = open(photo(800, 600, ExifInterface.ORIENTATION_ROTATE_90)).get();

		ImageView image = activity.findViewById(R.id.image);
		Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
		assertEquals(240, shown.getWidth());
		assertEquals(320, shown.getHeight());
	}

	@Test
	public void fileThatIsNotAnImageClosesWithToast() throws IOException {
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "notes.jpg");
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write("not a picture".getBytes());
		}
		Add_ghost activity = open(Uri.fromFile(file)).get();

		// A file whose bytes do not decode as an image ends with this toast and the activity
		// finishing.
		assertEquals("Image format not supported", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void tappedThumbnailsLayTheirBigGhostsOverThePhoto() throws IOException {
		Add_ghost activity = open(photo(800, 600, ExifInterface.ORIENTATION_NORMAL)).get();
		click(activity, R.id.ghostbtn);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.ga).getVisibility());
		// The gallery lists 22 thumbnails, and position p lays ghost_big(p+1).
		assertEquals(22, ((Gallery) activity.findViewById(R.id.ga)).getAdapter().getCount());

		// Each ghost comes from its own trip through the Ghost button, since choosing a thumbnail
		// hides the gallery again.
		layGhost(activity, 0);
		layGhost(activity, 4);

		assertEquals(View.GONE, activity.findViewById(R.id.ga).getVisibility());
		FrameLayout frame = activity.findViewById(R.id.ghostlayout);
		// Both ghosts sit in a frame the same size as the shown photo, in the order they were
		// chosen.
		assertEquals(2, frame.getChildCount());
		assertEquals(320, frame.getWidth());
		assertEquals(240, frame.getHeight());
		assertColour(ghostColour(R.drawable.ghost_big1), pixel(frame.getChildAt(0), 50, 70));
		assertColour(ghostColour(R.drawable.ghost_big5), pixel(frame.getChildAt(1), 50, 70));
	}

	@Test
	public void oneFingerDragsTheGhostAndTwoScaleAndRotateIt() throws IOException {
		Add_ghost activity = open(photo(800, 600, ExifInterface.ORIENTATION_NORMAL)).get();
		layGhost(activity, 2);
		View ghost = ((ViewGroup) activity.findViewById(R.id.ghostlayout)).getChildAt(0);
		int colour = ghostColour(R.drawable.ghost_big3);

		// The 100x140 ghost moves from (0,0) to (100,30)
		ghost.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 50, 70));
		ghost.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 150, 100));
		assertColour(colour, pixel(ghost, 150, 100));
		// The old spot is left fully transparent, which shows that the view moved its drawing and
		// not only its content.
		assertEquals(0, Color.alpha(pixel(ghost, 50, 70)));

		// Fingers around its middle spread to twice the span and turn a quarter
		ghost.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN
				| (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 150, 100, 170, 100));
		// The midpoint goes from (160,100) to (150,100), the span from 20 to 40 and the angle from
		// 0 to 90 degrees. The ghost therefore shifts by -10 in x, then doubles in size and turns
		// a quarter about (150,100).
		ghost.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 150, 80, 150, 120));
		// Now 280 wide and 200 high around (150,100)
		assertColour(colour, pixel(ghost, 280, 100));
		// The turned ghost's middle lands at (150,80), so its lower edge is at y = 180 and this
		// point is empty.
		assertEquals(0, Color.alpha(pixel(ghost, 150, 210)));
	}

	@Test
	public void opacityBarSetsTheLastGhostsAlpha() throws IOException {
		Add_ghost activity = open(photo(800, 600, ExifInterface.ORIENTATION_NORMAL)).get();
		layGhost(activity, 0);
		click(activity, R.id.opacitybtn);
		SeekBar bar = activity.findViewById(R.id.opacitybar);
		assertEquals(View.VISIBLE, bar.getVisibility());

		// Setting the progress from code fires the bar's listener just as a drag would.
		bar.setProgress(100);

		View ghost = ((ViewGroup) activity.findViewById(R.id.ghostlayout)).getChildAt(0);
		// At progress 100 the last ghost's alpha is about 150, with the delta of 1 allowing for
		// rounding.
		assertEquals(150, Color.alpha(pixel(ghost, 50, 70)), 1);
	}

	@Test
	public void doneSavesThePhotoWithItsGhostsAndSharesIt() throws IOException {
		Add_ghost activity = open(photo(800, 600, ExifInterface.ORIENTATION_NORMAL)).get();
		layGhost(activity, 0);

		click(activity, R.id.done);

		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(Photoshare.class.getName(), share.getComponent().getClassName());
		assertEquals("fontomesurvosphoto", share.getStringExtra("appname"));
		File saved = new File(share.getData().getPath());
		// The saved picture goes under GhostPics in external storage, with a name of digits and
		// .jpg.
		assertEquals(new File(Environment.getExternalStorageDirectory(), "GhostPics"), saved.getParentFile());
		assertTrue(saved.getName().matches("\\d+\\.jpg"));
		Bitmap picture = BitmapFactory.decodeFile(saved.getPath());
		assertEquals(320, picture.getWidth());
		assertEquals(240, picture.getHeight());
		// The file holds the photo at its shown 320x240 size. The ghost shows at (50,70), and
		// (250,200) lies outside the 100x140 ghost, so the photo shows there.
		assertColour(ghostColour(R.drawable.ghost_big1), picture.getPixel(50, 70));
		assertColour(PHOTO_COLOUR, picture.getPixel(250, 200));
	}

	@Test
	public void opacityAndDoneWithNoGhostOnlyToast() throws IOException {
		Add_ghost activity = open(photo(800, 600, ExifInterface.ORIENTATION_NORMAL)).get();

		click(activity, R.id.opacitybtn);
		// With no ghost laid, the opacity button only shows this toast and the bar stays hidden.
		assertEquals("Selectioner un Fontome puis regler Opacite ....", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, activity.findViewById(R.id.opacitybar).getVisibility());

		click(activity, R.id.done);
		assertEquals("Add atleast one ghost", ShadowToast.getTextOfLatestToast());
		// Done without a ghost starts no activity, so the share screen never opens.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void backClosesAndDestroyRecyclesThePictures() throws IOException {
		ActivityController<Add_ghost> controller = open(photo(800, 600, ExifInterface.ORIENTATION_NORMAL));
		Add_ghost activity = controller.get();
		layGhost(activity, 0);
		ImageView image = activity.findViewById(R.id.image);
		Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();

		activity.onBackPressed();
		assertTrue(activity.isFinishing());
		controller.pause().stop().destroy();

		// Destroying the activity empties the main layout and recycles the photo bitmap that the
		// ImageView showed.
		assertEquals(0, ((ViewGroup) activity.findViewById(R.id.main)).getChildCount());
		assertTrue(shown.isRecycled());
	}
}
