/*
 * Downloads images over HTTP, decodes them and keeps drawables in two static caches shared by all
 * callers and threads. fetchDrawable looks in both caches under the URL, suffixed '_down' when
 * downscaled; otherwise it fetches, decodes and files the drawable by pixel size, evicting the
 * earliest insertion on overflow. The fetchDrawableOnThread overloads run it on a new,
 * counter-capped thread and pass the result through a Handler back to the calling thread, which
 * sets it on the view. getImage, getBitmap and getByteArray fetch without caching.
 */
package com.talrivel.pointless.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.talrivel.pointless.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class DrawableManager {

	/**
	 * A put may lift a cache one past its limit, which is then cut back at once, so at most 2
	 * large and 15 small drawables stay.
	 */
	private static final int LARGE_CACHE_SIZE = 2;
	private static final int CACHE_SIZE = 15;
	private static final int MAX_THREADS = 10;

	/**
	 * Counts fetch threads in flight; the fetch threads change it together, so it is atomic.
	 */
	private static final AtomicInteger runningThreads = new AtomicInteger();

	private static final Map<String, BitmapDrawable> drawableMap = Collections.synchronizedMap(new HashMap<String, BitmapDrawable>());
	private static final Map<String, BitmapDrawable> largeDrawableMap = Collections.synchronizedMap(new HashMap<String, BitmapDrawable>());

	/**
	 * Keys are appended on insertion and never reordered by a hit, so eviction is
	 * first-in-first-out, not least-recently-used.
	 */
	private static final List<String> drawableKeys = Collections.synchronizedList(new ArrayList<String>());
	private static final List<String> largeDrawableKeys = Collections.synchronizedList(new ArrayList<String>());

	public static BitmapDrawable fetchDrawable(String urlString, boolean downScale) {
		final String mapKey = urlString + (downScale ? "_down" : "");

		InputStream is = null;
		Bitmap bitmap = null;
		BitmapDrawable drawableBitmap = null;

		// Both caches are checked because the decoded size decided which one holds the entry.
		if (drawableMap.containsKey(mapKey)) {
			return drawableMap.get(mapKey);
		}

		if (largeDrawableMap.containsKey(mapKey)) {
			return largeDrawableMap.get(mapKey);
		}

		try {
			try {
				is = fetch(urlString);
				if (is != null) {
					BitmapFactory.Options options = new BitmapFactory.Options();

					// Setting inPurgeable by reflection lets decoding go on without it where the
					// field is missing.
					try {
						Field f = options.getClass().getField("inPurgeable");
						f.setBoolean(options, true);
					} catch (Throwable t) {
						t.printStackTrace();
					}

					if (downScale) {
						// A sample size of 4 quarters each side: an 800x600 image decodes to
						// 200x150 and, being at most 200 on both sides, lands in the small cache.
						options.inSampleSize = 4;
					}

					bitmap = BitmapFactory.decodeStream(is, null, options);
					// Data that does not decode (e.g. an error page) is not cached: null, as a failure.
					if (bitmap == null) return null;

					drawableBitmap = new BitmapDrawable(bitmap);

					// One lock over each cache change, as several fetch threads make them at once.
					synchronized (drawableMap) {
						// Images over 200px on either side go to the small large cache.
						if (bitmap.getWidth() > 200 || bitmap.getHeight() > 200) {
							largeDrawableMap.put(mapKey, drawableBitmap);
							largeDrawableKeys.add(mapKey);

							if (largeDrawableMap.size() > LARGE_CACHE_SIZE) {
								String oldestKey = largeDrawableKeys.get(0);

								BitmapDrawable removedDrawable = largeDrawableMap.get(oldestKey);

								largeDrawableMap.remove(oldestKey);
								largeDrawableKeys.remove(oldestKey);

								if (removedDrawable != null) {
									removedDrawable.getBitmap();
								}
							}
						} else {
							drawableMap.put(mapKey, drawableBitmap);
							drawableKeys.add(mapKey);

							// With 15 held, the 16th put makes the size 16, so the first key in
							// the list is removed from map and list, leaving 15.
							if (drawableMap.size() > CACHE_SIZE) {
								String oldestKey = drawableKeys.get(0);

								BitmapDrawable removedDrawable = drawableMap.get(oldestKey);

								drawableMap.remove(oldestKey);
								drawableKeys.remove(oldestKey);

								if (removedDrawable != null) {
									removedDrawable.getBitmap();
								}
							}
						}
					}
				}

			} catch (MalformedURLException e) {
				// Every failure caught here, from the network, memory or an illegal argument,
				// makes the method return null.
				drawableBitmap = null;
			}
		} catch (IOException e) {
			drawableBitmap = null;
		} catch (OutOfMemoryError e) {
			drawableBitmap = null;
		} catch (IllegalArgumentException e) {
			drawableBitmap = null;
		}

		return drawableBitmap;
	}

	/**
	 * Fetches and decodes with default options and no caching; any exception is printed and yields
	 * null.
	 */
	public static BitmapDrawable getImage(String url) {
		InputStream is;
		Bitmap bitmap;
		BitmapDrawable drawableBitmap = null;

		try {
			is = fetch(url);

			if (is != null) {

				BitmapFactory.Options options = new BitmapFactory.Options();

				bitmap = BitmapFactory.decodeStream(is, null, options);
				drawableBitmap = new BitmapDrawable(bitmap);

			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return drawableBitmap;
	}

	/**
	 * Copies the whole body in 16 KB chunks until read returns -1; any exception is printed and
	 * yields null.
	 */
	public static byte[] getByteArray(String url) {
		InputStream is;
		byte[] bytes = null;

		try {
			is = fetch(url);

			if (is != null) {

				ByteArrayOutputStream buffer = new ByteArrayOutputStream();

				int nRead;
				byte[] data = new byte[16384];

				while ((nRead = is.read(data, 0, data.length)) != -1) {
					buffer.write(data, 0, nRead);
				}

				buffer.flush();

				bytes = buffer.toByteArray();

			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return bytes;
	}

	public static Bitmap getBitmap(String url) {
		InputStream is;
		Bitmap bitmap = null;

		try {
			is = fetch(url);

			if (is != null) {

				BitmapFactory.Options options = new BitmapFactory.Options();

				bitmap = BitmapFactory.decodeStream(is, null, options);

			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return bitmap;
	}

	public static void fetchDrawableOnThread(String urlString, final ImageView imageView) {

		// The literal 'anonymous_avatar' selects the bundled placeholder with no network access;
		// any other string goes to the full-size overload.
		if ("anonymous_avatar".equals(urlString)) {
			imageView.setImageResource(R.drawable.anonymous);
		} else {
			fetchDrawableOnThread(urlString, imageView, false);
		}
	}

	public static void fetchDrawableOnThread(final String urlString, final ImageView imageView, final boolean downScale) {

		// A null or empty URL leaves the view untouched.
		if (urlString == null || "".equals(urlString)) {
			return;
		}

		if ("anonymous_avatar".equals(urlString)) {
			imageView.setImageResource(R.drawable.anonymous);
		} else {
			final String mapKey = urlString + (downScale ? "_down" : "");

			// check if drawable already exists in map
			if (drawableMap.containsKey(mapKey)) {
				BitmapDrawable restoredDrawable = drawableMap.get(mapKey);

				imageView.setImageDrawable(restoredDrawable);
			}

			// Built without a Looper argument, it binds to the calling thread's Looper. This
			// method must therefore run on a thread that has one, normally the UI thread, where
			// handleMessage then runs.
			final Handler handler = new Handler() {
				@Override
				public void handleMessage(Message message) {
					imageView.setImageDrawable((Drawable) message.obj);
				}
			};

			// At MAX_THREADS running, no thread starts and nothing retries, so the view keeps what
			// it showed.
			if (runningThreads.get() < MAX_THREADS) {
				runningThreads.incrementAndGet();

				Thread thread = new Thread() {
					@Override
					public void run() {
						try {
							Drawable drawable = fetchDrawable(urlString, downScale);

							if (drawable != null) {
								Message message = handler.obtainMessage(1, drawable);
								handler.sendMessage(message);
							}
						} finally {
							// Decrementing in finally frees the slot even when fetchDrawable
							// throws something it does not catch.
							runningThreads.decrementAndGet();
						}
					}
				};

				thread.start();
			}
		}
	}

	public static void fetchDrawableOnThread(String urlString, final ImageButton button) {
		if ("anonymous_avatar".equals(urlString)) {
			button.setImageResource(R.drawable.anonymous);
		} else {
			fetchDrawableOnThread(urlString, button, false);
		}
	}

	/**
	 * Mirrors the ImageView overload: placeholder, small-cache shortcut, capped thread and Handler
	 * back to the caller.
	 */
	public static void fetchDrawableOnThread(final String urlString, final ImageButton button, final boolean downScale) {
		if ("anonymous_avatar".equals(urlString)) {
			button.setImageResource(R.drawable.anonymous);
		} else {
			final String mapKey = urlString + (downScale ? "_down" : "");

			if (drawableMap.containsKey(mapKey)) {
				BitmapDrawable restoredDrawable = drawableMap.get(mapKey);

				button.setImageDrawable(restoredDrawable);

			}

			final Handler handler = new Handler() {
				@Override
				public void handleMessage(Message message) {
					button.setImageDrawable((Drawable) message.obj);
				}
			};

			if (runningThreads.get() < MAX_THREADS) {
				runningThreads.incrementAndGet();
				Thread thread = new Thread() {
					@Override
					public void run() {
						try {
							Drawable drawable = fetchDrawable(urlString, downScale);

							if (drawable != null) {
								Message message = handler.obtainMessage(1, drawable);
								handler.sendMessage(message);
							}
						} finally {
							runningThreads.decrementAndGet();
						}
					}
				};
				thread.start();
			}
		}
	}

	/**
	 * Uses a new client per call. The response status is not examined, so any response body is
	 * returned, and network errors surface as IOException.
	 */
	private static InputStream fetch(String urlString) throws MalformedURLException, IOException {
		HttpGet httpRequest = new HttpGet(urlString);
		HttpClient httpclient = new DefaultHttpClient();
		HttpResponse response = httpclient.execute(httpRequest);
		HttpEntity entity = response.getEntity();
		BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity);
		InputStream instream = bufHttpEntity.getContent();
		// The body is in memory now, so the client's connections can be released.
		httpclient.getConnectionManager().shutdown();
		return instream;
	}
}
