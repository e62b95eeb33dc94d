package com.garvitro.fontomesurvosphoto;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;

// The app's start: asks the system picker for a photo and opens it in Add_ghost
public class Choose_photo extends Activity {
	static final int PICK_PHOTO = 1;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startActivityForResult(new Intent(Intent.ACTION_PICK,
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI), PICK_PHOTO);
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == PICK_PHOTO && resultCode == RESULT_OK && data != null) {
			Intent intent = new Intent(this, Add_ghost.class);
			intent.setData(data.getData());
			startActivity(intent);
		}
		// A cancelled pick just closes
		finish();
	}
}
