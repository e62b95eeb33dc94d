/*
 * Robolectric tests for Choose_photo, the entry screen. They check that it asks the system picker
 * for an image and, when the pick succeeds, starts Add_ghost with the chosen photo, which then
 * loads it. Whether the pick succeeds or is cancelled, the screen finishes itself.
 */
package com.garvitro.fontomesurvosphoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChoosePhotoTest {
	@Test
	public void pickedPhotoOpensInAddGhost() throws IOException {
		Choose_photo start = Robolectric.buildActivity(Choose_photo.class).setup().get();
		// The picker intent is the first activity the screen starts, during onCreate.
		Intent pick = shadowOf(start).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());

		Uri photo = AddGhostTest.photo(800, 600, ExifInterface.ORIENTATION_NORMAL);
		// Passing the same intent back lets Robolectric match the result to the request code of
		// the original call.
		shadowOf(start).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));

		Intent next = shadowOf(start).getNextStartedActivity();
		assertEquals(Add_ghost.class.getName(), next.getComponent().getClassName());
		assertTrue(start.isFinishing());
		// Building Add_ghost from the started intent shows that the picked URI arrived intact, as
		// the 320-wide photo is decoded from it.
		Add_ghost activity = Robolectric.buildActivity(Add_ghost.class, next).setup().get();
		ImageView image = activity.findViewById(R.id.image);
		assertEquals(320, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void cancelledPickJustCloses() {
		Choose_photo start = Robolectric.buildActivity(Choose_photo.class).setup().get();
		Intent pick = shadowOf(start).getNextStartedActivity();

		// A cancelled pick returns no data, so no further activity may be started.
		shadowOf(start).receiveResult(pick, Activity.RESULT_CANCELED, null);

		assertNull(shadowOf(start).getNextStartedActivity());
		assertTrue(start.isFinishing());
	}
}
