/*
 * Shows a photo passed in the launching intent's data Uri, lets the user lay ghost images over it,
 * and shares the combined picture. onCreate sets maxResolution from the screen width first,
 * because getAspectRatio turns it into imagwidth/imageheight, which getResizedOriginalBitmap then
 * uses to decode, scale and EXIF-rotate the photo. Picking a thumbnail in the gallery decodes the
 * matching full-size ghost into bitmap_gallery and wraps it in a SandboxView inside ghostframe.
 * The seek bar redraws that ghost at a new alpha. Done captures secondLayout's drawing cache,
 * saves it as a JPEG under external storage and starts the Photoshare activity; sharing and the
 * back button also request Google Mobile Ads interstitials.
 */
package com.garvitro.fontomesurvosphoto;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.photo.sharekit.Photoshare;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class Add_ghost extends Activity implements View.OnClickListener {
	RelativeLayout secondLayout;
	AdRequest adRequest, adRequest1;
	private InterstitialAd interstitial;
	private InterstitialAd interstitial2;
	Button ghost, opacitybtn,done;
	ImageView photo;
	RelativeLayout mainLayout;
	Gallery ghostgallery;
	FrameLayout ghostframe;
	SandboxView sandView;
	/**
	 * imagebm is the scaled, rotated photo. bitmap_gallery keeps the last chosen ghost unfaded, so
	 * every opacity change starts from the same source.
	 */
	Bitmap imagebm = null;Bitmap bitmap_gallery=null;
	/**
	 * imagwidth and imageheight are the target decode size written by getAspectRatio; both stay 0
	 * until it runs.
	 */
	Uri fileUri = null;int imagwidth, imageheight;int widthOfscreen = 0,heightOfScreen = 0;
	public String imagePath;
	/**
	 * Static, so it is shared by every instance of this activity. onCreate sets it from EXIF
	 * before getResizedOriginalBitmap reads it.
	 */
	public static float Orientation;
	private SeekBar opacitybar;
	/**
	 * ghostOpacity is an alpha value from 0 to 255. The start value of 50 only changes once the
	 * seek bar moves.
	 */
	float maxResolution;int ghostOpacity = 50;
	/**
	 * Set to true on the first gallery pick and never reset; the opacity and done buttons both
	 * check it.
	 */
	Boolean ghostAdded = false;
	
	
	
	
	/**
	 * Paired by index with bigghosts: the gallery shows smallghosts[position] and a click decodes
	 * bigghosts[position]. Both arrays must keep the same order and length, 22 entries each, and
	 * the adapter's count comes from this one.
	 */
	Integer[] smallghosts = { R.drawable.ghost_small1, R.drawable.ghost_small2,
			R.drawable.ghost_small3, R.drawable.ghost_small4,
			R.drawable.ghost_small5, R.drawable.ghost_small6,
			R.drawable.ghost_small7, R.drawable.ghost_small8,
			R.drawable.ghost_small9, R.drawable.ghost_small10,
			R.drawable.ghost_small11, R.drawable.ghost_small12,
			R.drawable.ghost_small13, R.drawable.ghost_small14,
			R.drawable.ghost_small15, R.drawable.ghost_small16,
			R.drawable.ghost_small17, R.drawable.ghost_small18,
			R.drawable.ghost_small19, R.drawable.ghost_small20,
			R.drawable.ghost_small21, R.drawable.ghost_small22 };
	Integer[] bigghosts = { R.drawable.ghost_big1, R.drawable.ghost_big2,
			R.drawable.ghost_big3, R.drawable.ghost_big4,
			R.drawable.ghost_big5, R.drawable.ghost_big6, R.drawable.ghost_big7,
			R.drawable.ghost_big8, R.drawable.ghost_big9,
			R.drawable.ghost_big10, R.drawable.ghost_big11,
			R.drawable.ghost_big12, R.drawable.ghost_big13,
			R.drawable.ghost_big14, R.drawable.ghost_big15,
			R.drawable.ghost_big16, R.drawable.ghost_big17,
			R.drawable.ghost_big18, R.drawable.ghost_big19,
			R.drawable.ghost_big20, R.drawable.ghost_big21,
			R.drawable.ghost_big22 };
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.place_ghost);
		ghost = findViewById(R.id.ghostbtn);
		opacitybtn = findViewById(R.id.opacitybtn);
		opacitybar = findViewById(R.id.opacitybar);
		done = findViewById(R.id.done);
		
		mainLayout = findViewById(R.id.main);
		ghostgallery = findViewById(R.id.ga);
		photo = findViewById(R.id.image);
		ghostframe = findViewById(R.id.ghostlayout);
		secondLayout = findViewById(R.id.example);
		interstitial = new InterstitialAd(this);
	       // Insert the Ad Unit ID
	       interstitial.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
	       //Request for Ads
	       adRequest = new AdRequest.Builder().build();
	       interstitial2 = new InterstitialAd(this);
		       // Insert the Ad Unit ID
		       interstitial2.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/YYYYYYYYYY");
		       //Request for Ads
		       adRequest1 = new AdRequest.Builder().build();
		       
		// If getMetrics throws, dm keeps zero sizes, so maxResolution and the thumbnail size both
		// become 0.
		DisplayMetrics dm = new DisplayMetrics();
		try {
			getWindowManager().getDefaultDisplay().getMetrics(dm);
		} catch (Exception ex) {
		}
		widthOfscreen = dm.widthPixels;
		heightOfScreen = dm.heightPixels;
		
		// The first and last branches give the same result, so only widths above 1000 are capped.
		// For example, 480 gives 480, 720 gives 720 and 1440 gives 1000.
		if (widthOfscreen < 550) {
			maxResolution = widthOfscreen;
		} else if (widthOfscreen > 1000) {
			maxResolution = 1000;
		} else {
			maxResolution = widthOfscreen;
		}
		// The order matters. The path is needed for EXIF and bounds, and getAspectRatio must run
		// before the decode that reads its sizes.
		try {	
			fileUri = getIntent().getData();
			// With no data Uri nothing is loaded, imagebm stays null and the activity stays open.
			if (fileUri != null) {
				imagePath = getRealPathFromURI(fileUri);
				Orientation = getImageOrientation(imagePath);
				getAspectRatio();
				imagebm = getResizedOriginalBitmap();
				photo.setImageBitmap(imagebm);
				// finish() does not end onCreate, so the gallery and listeners below are still
				// wired up after a failed load.
				if (imagebm == null) {
					Toast.makeText(getApplicationContext(), "Image format not supported",Toast.LENGTH_SHORT).show();
					finish();
				}
			}
		} catch (OutOfMemoryError e) {
			Toast.makeText(getApplicationContext(),"Insufficient memory, please free some memory space",Toast.LENGTH_SHORT).show();
			finish();
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(), "Image format not supported",
					Toast.LENGTH_SHORT).show();
			finish();
		}
		ghostgallery.setAdapter(new ImageAdapter(this));
		ghostgallery.setVisibility(View.GONE);

		ghost.setOnClickListener(this);
		opacitybtn.setOnClickListener(this);
		done.setOnClickListener(this);
		
		ghostgallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// The gallery closes as soon as a ghost is picked.
				ghostgallery.setVisibility(View.GONE);
				

				try{
					// Set before decoding, so it stays true even if a later step in this block
					// throws.
					ghostAdded = true;
					
					bitmap_gallery = BitmapFactory.decodeResource(getResources(), bigghosts[position]);

					// Each pick adds another SandboxView and earlier ones stay in the frame.
					// sandView points only at the newest, so the seek bar affects only that ghost.
					sandView = new SandboxView(getApplicationContext(), bitmap_gallery);
					ghostframe.addView(sandView);
					
					// The layout params object is edited in place so the ghost frame takes the
					// scaled photo's width and height.
					android.view.ViewGroup.LayoutParams params = ghostframe
							.getLayoutParams();
					params.height = imagebm.getHeight();
					params.width = imagebm.getWidth();
					
					
				}catch(OutOfMemoryError e){

					Toast.makeText(getApplicationContext(), " Out of memory.initializing tattoos..", Toast.LENGTH_LONG).show();
					// Running out of memory clears every ghost placed so far, not just the one
					// being added.
					ghostframe.removeAllViews();
				}catch(Exception e){}
			}
		});
		// Opacity progress listener
		opacitybar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar seekBar) {

			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
				
			    if(bitmap_gallery != null ){//checking whether a ghost has been chosen
					// The bar's progress is shifted up by 50 and capped: progress 0 gives alpha
					// 50, progress 100 gives 150, and progress 205 or more gives 255.
					ghostOpacity = progress + 50;
					if (ghostOpacity >= 255) {
						ghostOpacity = 255;
					}
					// Fading from the untouched bitmap_gallery keeps the alpha absolute. Fading
					// the already faded image would compound, for example 128 then 128 giving
					// about 64.
					sandView.updateimage(adjustOpacity(bitmap_gallery, ghostOpacity));

					ghostframe.invalidate();
			    }
				else{
					// When no ghost has been chosen, the bar hides itself on its first change.
					opacitybar.setVisibility(View.GONE);
				}
			}
		});
	}

	// Method to adjust the Opacity
	private Bitmap adjustOpacity(Bitmap bitmap, int opacity) {
		// Draws the source onto a new, fully transparent ARGB_8888 bitmap of the same size through
		// a paint with the given alpha. Each pixel's alpha becomes its own alpha times
		// opacity/255, so opacity 128 roughly halves it. A new bitmap is made on every call.
		Bitmap fadedBitmap = Bitmap.createBitmap(bitmap.getWidth(),
				bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(fadedBitmap);

		Paint paint = new Paint();
		paint.setAlpha(opacity);
		canvas.drawBitmap(bitmap, 0, 0, paint);

		return fadedBitmap;
	}

	// Handling the OnClickListener
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ghostbtn:
			// Opening the gallery hides the opacity bar, so only one of the two controls shows at
			// a time.
			if (ghostgallery.getVisibility() == View.GONE) {
				opacitybar.setVisibility(View.GONE);
				ghostgallery.setVisibility(View.VISIBLE);
			}
			break;

		// The opacity bar is shown only after a ghost has been placed; otherwise a toast asks for
		// one.
		case R.id.opacitybtn:
			ghostgallery.setVisibility(View.GONE);
			
			if(ghostAdded != true){
				opacitybar.setVisibility(View.GONE);
				Toast.makeText(getBaseContext(),
						"Selectioner un Fontome puis regler Opacite ....",
						Toast.LENGTH_SHORT).show();
			}
			else
			opacitybar.setVisibility(View.VISIBLE);
			break;
			
		case R.id.done:
			if(ghostAdded ){

				// The background is cleared before capture, so the snapshot holds only what is
				// drawn inside secondLayout.
				secondLayout.setBackgroundColor(Color.TRANSPARENT);
				secondLayout.setDrawingCacheEnabled(true);
				// The drawing cache bitmap is owned by the view. shareimage_sharekit recycles it
				// and destroys the cache once the file is written.
				Bitmap screenshot_save = secondLayout.getDrawingCache();
				shareimage_sharekit("GhostPics", "fontomesurvosphoto",screenshot_save);
			}
			else
				Toast.makeText(getApplicationContext(), "Add atleast one ghost", Toast.LENGTH_SHORT).show();
			break;
			
		}
	}
	/**
	 * Saves the bitmap, starts Photoshare with a file Uri and the app name under "appname",
	 * requests the second interstitial and then frees the screenshot. Recycling is safe at that
	 * point because compression has already finished inside saveImageFoShare.
	 */
	private void shareimage_sharekit(String foldername ,String aapname,Bitmap sharebitmap) {
		
		Uri share_imageuri = null;
		String tempimagepath = saveImageFoShare(foldername,100,sharebitmap);
		if (tempimagepath == null) {
			Toast.makeText(getApplicationContext(), "Image could not be saved", Toast.LENGTH_SHORT).show();
			return;
		}

		File f = new File(tempimagepath);
        // A file that was not written is turned away above; one gone since then leaves the share intent with null data.
        if (f.exists()) {
        	share_imageuri = Uri.fromFile(f);
        }
        
        Intent intent = new Intent(this, Photoshare.class);
		intent.setData(share_imageuri);
		intent.putExtra("appname", aapname);
        startActivity(intent);
        
        // The ad is shown only from onAdLoaded, so nothing appears if loading fails.
        interstitial2.loadAd(adRequest1);
 	   // Prepare an Interstitial Ad Listener
 	   interstitial2.setAdListener(new AdListener() {
 	       public void onAdLoaded() {
 	    	   if (interstitial2.isLoaded()) {
 	    		  interstitial2.show();
 	    	   }
 	       }
 	   });

		System.gc();
        recycleScreenshot(sharebitmap);
		
	}
	private void recycleScreenshot(Bitmap sharebitmap) {
		
		// The guard lets this run on a null or already recycled bitmap without throwing.
		if(sharebitmap!=null && !sharebitmap.isRecycled()){
			sharebitmap.recycle();
			System.gc();
		}
		secondLayout.clearDisappearingChildren();
		// Destroying the cache makes the next done tap capture the view afresh instead of reusing
		// the recycled bitmap.
		secondLayout.destroyDrawingCache();
	}
	/**
	 * Writes the bitmap as a JPEG into foldername under the external storage root and returns its
	 * path, or null on failure. The file name is whole seconds since the epoch, so two saves
	 * within one second share a name and the second replaces the first.
	 */
	private String saveImageFoShare(String foldername ,int quality,Bitmap myImage) {
		String path = null;
		
		String extStorageDirectory = Environment.getExternalStorageDirectory()
				+ File.separator + foldername + File.separator;
		
		File myDir = new File(extStorageDirectory);
		// The result of mkdirs is not checked. A folder that cannot be made surfaces as
		// FileNotFoundException when the stream opens, which returns null.
		myDir.mkdirs();
		try {
			String fieName = "" + System.currentTimeMillis() / 1000;
			path = extStorageDirectory + fieName + ".jpg";
			File myfile = new File(path);
			if (!myfile.exists()) {
				try {
					myfile.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} 
			else {
				myfile.delete();

				try {
					myfile.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			FileOutputStream out = new FileOutputStream(myfile);
			BufferedOutputStream bos = new BufferedOutputStream(out);
			boolean saved = false;
			try {
				// The quality value of 100 goes straight to the JPEG encoder. A null bitmap throws
				// here and leaves saved false.
				saved = myImage.compress(Bitmap.CompressFormat.JPEG, quality, bos);
				bos.flush();
			} catch (NullPointerException e) {
			}
			bos.close();
			// No bitmap, or one that could not be compressed: no file is kept and no path given.
			if (!saved) {
				myfile.delete();
				return null;
			}
			// Scanning adds the new file to the media store so gallery apps can list it; the
			// completion callback does nothing.
			MediaScannerConnection.scanFile(this,new String[] { myfile.toString() }, null,new MediaScannerConnection.OnScanCompletedListener() {
						public void onScanCompleted(String path, Uri uri) {
						}
					});
		} catch (FileNotFoundException e) {
			path = null;
		} catch (IOException e) {
			path = null;
		}
		return path;
	}
	
	// Launching Ads on BackButton pressed
		@Override
		public void onBackPressed() {

			  // super.onBackPressed runs right after the load request without waiting for the ad.
			  interstitial.loadAd(adRequest);
		 	   // Prepare an Interstitial Ad Listener
		 	   interstitial.setAdListener(new AdListener() {
		 	       public void onAdLoaded() {
		 	    	   if (interstitial.isLoaded()) {
		 	    		  interstitial.show();
		 	    	   }
		 	       }
		 	   });

		       
		   	super.onBackPressed();
		}

		/**
		 * Feeds the gallery one square thumbnail per smallghosts entry. getItem and getItemId both
		 * return the position itself.
		 */
		class ImageAdapter extends BaseAdapter {
			private Context context;

			public ImageAdapter(Context c) {
				context = c;
			}

			public int getCount() {
				return smallghosts.length;
			}

			public Object getItem(int position) {
				return position;
			}

			public long getItemId(int position) {
				return position;
			}

			public View getView(int position, View convertView, ViewGroup parent) {
				// A new ImageView is built on every call and convertView is ignored. The side is
				// widthOfscreen / 6, for example 120 px on a 720 px wide screen.
				ImageView iv = new ImageView(context);
				iv.setImageResource(smallghosts[position]);
				iv.setScaleType(ImageView.ScaleType.FIT_XY);
				iv.setLayoutParams(new Gallery.LayoutParams(widthOfscreen / 6,widthOfscreen / 6));
				return iv;
			}
		}

		// Obtaining the absolute path from URI
		private String getRealPathFromURI(Uri contentURI) {
			// When the resolver gives no cursor, the Uri's own path is used. Otherwise the DATA
			// column of the first row is returned.
			String result;
			Cursor cursor = getContentResolver().query(contentURI, null, null,
					null, null);
			if (cursor == null) { 
				result = contentURI.getPath();
			} else {
				try {
					cursor.moveToFirst();
					int idx = cursor
							.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
					result = cursor.getString(idx);
				} finally {
					cursor.close();
				}
			}
			return result;
		}

		// Obtaining the Orientation of Image
		private float getImageOrientation(String selectedImagePath) {
			// Only the three rotate tags are mapped. Every other EXIF value, and a file that
			// cannot be read, gives 0.
			float roatation = 0;
			ExifInterface ei = null;
			try {
				ei = new ExifInterface(selectedImagePath);
			int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION,ExifInterface.ORIENTATION_NORMAL);
			if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
				roatation = 90;
			} else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
				roatation = 180;
			} else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
				roatation = 270;
			}
			} catch (IOException e) {
				e.printStackTrace();
			}
			return roatation;
		}
//Obtaining the resized Bitmap from OriginalBitmap
		private Bitmap getResizedOriginalBitmap() {
			// Decodes in two passes. A bounds-only pass reads the size, then inSampleSize doubles
			// while half the width still exceeds the target. For a 4000×3000 photo and a target of
			// 720: 2000>720 and 1000>720, but 500 is not, so inSampleSize is 4 and about 1000×750
			// is decoded. The matrix then scales by 0.72 on both axes to 720×540 and rotates.
			Bitmap bitmap = null;
			try {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				FileInputStream boundsStream = new FileInputStream(imagePath);
				BitmapFactory.decodeStream(boundsStream, null,
						options);
				boundsStream.close();
				int srcWidth = options.outWidth;
				int srcHeight = options.outHeight;
				int desiredWidth = imagwidth;
				int desiredHeight = imageheight;
				
				int inSampleSize = 1;
				while(srcWidth/2 > desiredWidth)
				{
				    srcWidth /= 2;
				    srcHeight /= 2;
				    inSampleSize *= 2;
				}
				float desiredWidthScale = (float)desiredWidth/srcWidth;
				float desiredHeightScale = (float)desiredHeight/srcHeight;
				options.inJustDecodeBounds = false;
				options.inDither = false;
                options.inSampleSize = inSampleSize;
                // Turning off density scaling keeps the decoded size at exactly
                // source/inSampleSize, which the scale factors above assume.
                options.inScaled = false;
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                
				FileInputStream imageStream = new FileInputStream(imagePath);
				Bitmap sampledSrcBitmap = BitmapFactory.decodeStream(
						imageStream, null, options);
				imageStream.close();
				Matrix matrix = new Matrix();
				
				matrix.postScale(desiredWidthScale, desiredHeightScale);
				matrix.postRotate(Orientation);
				// If decoding returned null, the getWidth call throws, and that reaches onCreate's
				// general catch. An IOException instead returns null, which onCreate also reports.
				bitmap = Bitmap.createBitmap(sampledSrcBitmap, 0, 0, sampledSrcBitmap.getWidth(), sampledSrcBitmap.getHeight(), matrix, true);

			} catch (IOException e) {
			}
			return bitmap;
		}
		
		// Aspect Ratio
		private void getAspectRatio() {
			// Sets the longer side to maxResolution and keeps the ratio. A 3000×4000 portrait
			// gives factor 0.75, height 720 and width 540. A square image goes to the second
			// branch, so both sides become maxResolution.
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(imagePath, options);
			float origHeight = options.outHeight;
			float origWidth = options.outWidth;
			float scaleFactor = origWidth / origHeight;
			float scaledWidth, scaledHeight;
			if (scaleFactor > 1) {
				scaledWidth = maxResolution;
				scaledHeight = scaledWidth / scaleFactor;
			} else {
				scaledHeight = maxResolution;
				scaledWidth = scaledHeight * scaleFactor;
			}
			imagwidth = (int) scaledWidth;
			imageheight = (int) scaledHeight;
		}
		
		/**
		 * Detaches the view tree first, then recycles the photo and the unfaded ghost and nulls
		 * both fields so they are not used again.
		 */
		protected void onDestroy() {

			super.onDestroy();
			try{
			    unbindDrawables(findViewById(R.id.main));
			    System.gc();
			}
			catch(Exception e){}
			if (imagebm != null && !imagebm.isRecycled()) {
				imagebm.recycle();
				imagebm = null;
				System.gc();
			}
			if(bitmap_gallery != null &&!bitmap_gallery.isRecycled()){
				bitmap_gallery.recycle();
				bitmap_gallery=null;
				System.gc();
			}
		}

		/**
		 * Walks the tree depth first, clearing each background drawable's callback so the drawable
		 * no longer refers to its view, then empties each container after its children are done.
		 */
		private void unbindDrawables(View view) {

			if (view.getBackground() != null) {
				view.getBackground().setCallback(null);
			}
			if (view instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {

					unbindDrawables(((ViewGroup) view).getChildAt(i));
				}
				// An AdapterView (the gallery) refuses removeAllViews and gets its views from its adapter
				if (!(view instanceof AdapterView)) {
					((ViewGroup) view).removeAllViews();
				}
			}
		}

}
