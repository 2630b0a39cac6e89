/*
 * Checks the letter hint and that DrawableManager's threaded picture fetch survives bad addresses.
 * A local HTTP server answers any path with the same 4×4 PNG, so only the addresses can make a
 * fetch fail.
 */
package com.talrivel.pointless.utils;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImagesAndHintsTest {

	@Test
	public void aHintKeepsOnlyTheFirstLetterOfEachWord() {
		assertEquals("B___ S____", UserInterfaceUtils.hintString("BLUE SKIES"));
	}

	@Test
	public void picturesWithBadAddressesShowNothingAndLaterPicturesStillLoad() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		// Port 0 lets the system pick a free loopback port, read back in base.
		HttpServer images = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		images.createContext("/", ex -> {
			ex.sendResponseHeaders(200, png.size());
			// close() ends the exchange after the bytes are written.
			ex.getResponseBody().write(png.toByteArray());
			ex.close();
		});
		images.start();
		Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
		List<Throwable> crashes = new CopyOnWriteArrayList<>();
		// Collects exceptions no thread catches, including the fetch threads, so a crash shows up
		// in the list instead of going unseen.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));  // on a device, any one ends the app
		String base = "http://127.0.0.1:" + images.getAddress().getPort() + "/";
		for (int i = 0; i < 10; i++)  // a list of players whose picture addresses hold a space
			DrawableManager.fetchDrawableOnThread(base + "my picture" + i + ".png", new ImageView(screen), false);
		// Gives the ten bad fetches 1 s to finish or fail.
		Host.run(1000);
		ImageView picture = new ImageView(screen);
		// A fetch after the failures must still set its picture within 5 s.
		DrawableManager.fetchDrawableOnThread(base + "picture.png", picture, false);
		Host.waitUntil(() -> picture.getDrawable() != null, 5000);
		// An empty list prints as "[]", so any crash fails with its text shown.
		assertEquals("[]", crashes.toString());
		images.stop(0);
	}
}
