package com.draratix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bratetra.sellerix.bean.LoginInfo;
import com.bratetra.sellerix.util.FastDoubleClickUtil;
import com.bratetra.sellerix.util.MyUtil;
import com.bratetra.sellerix.webService.UserApiService;
import com.huiyinfeng.util.Manager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import server.StandInServer;

/** Runs the app as its users do: against the server stand-in, with the background worker and the UI thread let run. */
public final class AppRun {

	private static StandInServer server;

	private AppRun() {
	}

	/** A fresh server stand-in for each test, and a fresh app process state (Manager lives once per process). */
	public static StandInServer freshStart() throws Exception {
		if (server != null) {
			try {
				server.stop();
			} catch (IllegalStateException alreadyStopped) {
			}
		}
		server = StandInServer.start(0);
		System.setProperty("draratix.server", "http://127.0.0.1:" + server.getPort());
		Field instance = Manager.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
				android.Manifest.permission.ACCESS_COARSE_LOCATION);
		return server;
	}

	/** A fresh start with the demo user logged in, as LoginAct leaves the token. */
	public static StandInServer loggedIn() throws Exception {
		StandInServer s = freshStart();
		Manager.getInstance(RuntimeEnvironment.getApplication());
		LoginInfo login = UserApiService.getInstance().userLogin("13800138000", "123456");
		MyUtil.saveAccessTokenAndSignature(login.getAccess_token(), login.getAccess_token_secret());
		return s;
	}

	/** A tap by a person, well after the last one (FastDoubleClickUtil drops a tap within 500 ms of the wall clock), then settles. */
	public static void tap(View v) throws Exception {
		Field last = FastDoubleClickUtil.class.getDeclaredField("lastClickTime");
		last.setAccessible(true);
		last.set(null, 0L);
		v.performClick();
		settle();
	}

	/** Lets queued server calls finish and their results reach the screens. */
	public static void settle() throws Exception {
		for (int i = 0; i < 5; i++) {
			if (Manager.singleThread != null && !Manager.singleThread.isShutdown()) {
				Manager.singleThread.submit(new Runnable() {
					@Override
					public void run() {
					}
				}).get(30, TimeUnit.SECONDS);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Keeps the background worker busy, as a slow network does, until the latch is counted down. */
	public static CountDownLatch holdWorker() {
		final CountDownLatch hold = new CountDownLatch(1);
		Manager.singleThread.execute(new Runnable() {
			@Override
			public void run() {
				try {
					hold.await();
				} catch (InterruptedException e) {
				}
			}
		});
		return hold;
	}

	/** Lets time pass on the UI thread (delayed messages), then settles. */
	public static void pass(long millis) throws Exception {
		shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
		settle();
	}

	/** Waits, settling, until a picture loader's thread has handed the screen what it waits for (at most 10 s). */
	public static void until(String what, Callable<Boolean> done) throws Exception {
		for (long end = System.currentTimeMillis() + 10000; !done.call(); Thread.sleep(50)) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("never: " + what);
			}
			settle();
		}
	}

	/** The colour in the middle of the picture an image view shows; 0 while it shows none. */
	public static int middle(View image) {
		Drawable d = ((ImageView) image).getDrawable();
		if (!(d instanceof BitmapDrawable)) {
			return 0;
		}
		Bitmap b = ((BitmapDrawable) d).getBitmap();
		return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
	}

	/** Starts the activity that the given one started last, as Android would. */
	public static Activity next(Activity from) throws Exception {
		Intent it = shadowOf(from).getNextStartedActivity();
		if (it == null) {
			return null;
		}
		Class<? extends Activity> type = Class.forName(it.getComponent().getClassName()).asSubclass(Activity.class);
		return open(type, it);
	}

	/** Opens a screen as Android does; the device gets a location fix while the screen starts, as a phone with GPS on. */
	public static <T extends Activity> T open(Class<T> type, Intent it) throws Exception {
		ActivityController<T> c = Robolectric.buildActivity(type, it).create();
		here();
		c.start().postCreate(null).resume().visible();
		settle();
		return c.get();
	}

	/** The device's GPS reports a fix (in Beijing). */
	public static void here() {
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(39.91);
		here.setLongitude(116.40);
		here.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
	}

	/** The texts a person sees on the screen. */
	public static List<String> texts(View v) {
		List<String> out = new ArrayList<String>();
		collect(v, out);
		return out;
	}

	private static void collect(View v, List<String> out) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			out.add(((TextView) v).getText().toString());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), out);
			}
		}
	}
}
