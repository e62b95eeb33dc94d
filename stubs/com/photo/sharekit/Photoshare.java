// Replacement for the sharekit library's Photoshare activity: hands the image in the intent's data
// to the system share chooser, with the app name as subject, and closes.
package com.photo.sharekit;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class Photoshare extends Activity {
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("image/jpeg");
		send.putExtra(Intent.EXTRA_STREAM, getIntent().getData());
		send.putExtra(Intent.EXTRA_SUBJECT, getIntent().getStringExtra("appname"));
		startActivity(Intent.createChooser(send, "Share"));
		finish();
	}
}
