package com.calvidor.adsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CameraTest {

	final List<String> js = new ArrayList<String>();

	/** The ad page that opened the camera: it records what it is told. */
	WebView page(Activity host) {
		WebView page = new WebView(host) {
			public void loadUrl(String url) {
				js.add(url);
			}
		};
		host.setContentView(page);
		return page;
	}

	void waitForJs(int calls) throws Exception {
		for (int i = 0; i < 200 && js.size() < calls; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(calls, js.size());
	}

	@Test
	public void cameraAdShowsOverlayTakesComposesAndUploadsPhoto() throws Exception {
		StubServer server = new StubServer("stubs/ads.txt");
		try {
			Activity host = Robolectric.setupActivity(Activity.class);
			AdIds.setPublisherId("0123456789abcdef0123456789abcdef");
			CameraPreviewView view = new CameraPreviewView(host, page(host), 320, 240,
					"10_20_64_48_1_" + StubServer.BASE + "/img/over_lay-64x48.png", StubServer.BASE + "/upload", 7);
			Dialog dialog = new Dialog(host);
			view.setDialog(dialog);
			dialog.setContentView(view);
			dialog.show();
			waitForJs(2);
			assertEquals("javascript:adwoCameraImageStartDownload();", js.get(0));
			assertEquals("javascript:adwoCameraImageCompleteDownload(1);", js.get(1));
			assertEquals(64, view.imageView.getDrawable().getIntrinsicWidth());
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.imageView.getLayoutParams();
			assertEquals(Arrays.asList(10, 20, 64, 48), Arrays.asList(lp.leftMargin, lp.topMargin, lp.width, lp.height));

			view.shutterButton.performClick();
			assertFalse(view.shutterButton.isEnabled());
			waitForJs(3);
			assertEquals("javascript:adwoPhotoTakenComplete('" + StubServer.BASE + "/uploads/1.jpg');", js.get(2));
			assertTrue(view.shutterButton.isEnabled());
			assertTrue(server.records().matches("(?s).*upload [1-9]\\d* pid=0123456789abcdef0123456789abcdef sequence=7 mode=1\n.*"));
			File adwo = new File(Environment.getExternalStorageDirectory(), "adwo");
			assertEquals(1, adwo.listFiles((dir, name) -> name.endsWith(".jpg")).length);

			view.findViewById(103).performClick(); // confirm
			assertNull(view.camera);
			assertFalse(dialog.isShowing());
		} finally {
			server.stop();
		}
	}

	@Test
	public void previewSizeChoiceAndImageDataRules() throws Exception {
		Method choose = CameraPreviewView.class.getDeclaredMethod("chooseBestPreviewSize", List.class, int.class, int.class);
		choose.setAccessible(true);
		Camera camera = Camera.open();
		Camera.Size square = camera.new Size(240, 240), big = camera.new Size(640, 480), small = camera.new Size(320, 240),
				wide = camera.new Size(400, 240);
		// within 0.2 of the asked ratio, nearest height (a ratio miss with the exact height loses; ties keep the first)
		assertSame(small, choose.invoke(null, Arrays.asList(square, big, small, camera.new Size(321, 240)), 320, 240));
		// no size has the ratio: nearest height alone
		assertSame(small, choose.invoke(null, Arrays.asList(big, small, wide), 240, 320));
		assertNull(choose.invoke(null, Collections.emptyList(), 320, 240));
		assertNull(choose.invoke(null, null, 320, 240));
		camera.release();

		Activity host = Robolectric.setupActivity(Activity.class);
		CameraPreviewView view = new CameraPreviewView(host, null, 320, 320, "5_6_7_8_0_http://127.0.0.1:1/a_b.png", null, 1);
		assertNull(shadowOf(view.imageView).getOnTouchListener()); // drag "0": the image stays
		Camera.Size picture = view.camera.getParameters().getPictureSize(); // one the camera lists, nearest to 320x320
		assertEquals("320x240", picture.width + "x" + picture.height);
		view.releaseCamera();
		// data the view cannot use: the camera is released, a toast, no crash
		view = new CameraPreviewView(host, null, 320, 240, "x_6_7_8_1_http://127.0.0.1:1/a.png", null, 1);
		assertNull(view.camera);
		assertEquals("调用拍摄功能失败！", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void dragPlacesImageAndUploadedUrlIsEscapedForThePage() throws Exception {
		Activity host = Robolectric.setupActivity(Activity.class);
		CameraPreviewView view = new CameraPreviewView(host, page(host), 320, 240, "5_6_7_8_1_http://127.0.0.1:1/a.png", null, 1);
		View.OnTouchListener drag = shadowOf(view.imageView).getOnTouchListener();
		drag.onTouch(view.imageView, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 30, 40, 0));
		drag.onTouch(view.imageView, MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, -10, 50, 0));
		assertTrue(drag.onTouch(view.imageView, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, -10, 50, 0)));
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.imageView.getLayoutParams();
		assertEquals(20, lp.leftMargin); // a negative move is taken from the down position
		assertEquals(50, lp.topMargin);

		PhotoComposer composer = new PhotoComposer((PhotoTakenCallback) view.pictureCallback, null, null);
		new PhotoCompleteNotifier(composer, "http://h/a b'c\\.jpg?x=1&y=é").run();
		new PhotoCompleteNotifier(composer, null).run();
		assertTrue(js.contains("javascript:adwoPhotoTakenComplete('http://h/a\\u0020b\\u0027c\\u005c.jpg?x=1&y=\\u00e9');"));
		assertEquals("javascript:adwoPhotoTakenComplete('null');", js.get(js.size() - 1));

		File adwo = new File(Environment.getExternalStorageDirectory(), "adwo"); // a landscape photo is saved upright, whole
		adwo.mkdirs();
		AdIds.setPublisherId(BannerTest.PID); // sent with the upload
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		new PhotoComposer((PhotoTakenCallback) view.pictureCallback, jpeg.toByteArray(), Bitmap.createBitmap(10, 20, Bitmap.Config.ARGB_8888)).run();
		Bitmap saved = BitmapFactory.decodeFile(adwo.listFiles((dir, name) -> name.endsWith(".jpg"))[0].getPath());
		assertEquals("20x40", saved.getWidth() + "x" + saved.getHeight());
		view.releaseCamera();
	}
}
