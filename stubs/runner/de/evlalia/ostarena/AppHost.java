package de.evlalia.ostarena;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * The host that runs the app under Robolectric, where no Android device is: it starts an activity
 * and plays the part of Android (granting the permission request, running started services,
 * starting the app's own activities, connectivity), of GCM (a received push), of the camera or
 * gallery app (a photo result) and of the user (touches, typing, back). Not part of the app.
 */
public class AppHost {
	public final Application app = RuntimeEnvironment.getApplication();
	public ActivityController<? extends Activity> controller;
	/** Intents the app handed to other apps, in order. */
	public final List<Intent> outside = new ArrayList<Intent>();
	/** Toast texts, in order. */
	public final List<String> toasts = new ArrayList<String>();
	private int toastsSeen = 0;
	private Bitmap frame;
	private static final String PERMISSIONS = PackageManager.ACTION_REQUEST_PERMISSIONS;
	/** The app's static fields as a new process has them, taken when the first host is made. */
	private static Map<Field, Object> firstStatics;

	public AppHost() {
		setOnline(true, false);
		if (firstStatics == null) {
			firstStatics = statics();
		}
		ProviderInfo media = new ProviderInfo();
		media.authority = MediaStore.AUTHORITY;
		Robolectric.buildContentProvider(MediaScanner.class).create(media);
		// The device's camera app, found for a capture intent (see photo).
		ResolveInfo camera = new ResolveInfo();
		camera.activityInfo = new ActivityInfo();
		camera.activityInfo.packageName = "com.android.camera";
		camera.activityInfo.name = "com.android.camera.Camera";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
	}

	/** The device's media scanner: a scanned file keeps its file Uri. */
	public static class MediaScanner extends ContentProvider {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			// MediaStore.scanFile passes the path as arg and reads the Uri from EXTRA_STREAM.
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	public static AppHost launch(Class<? extends Activity> cls, Intent intent) {
		AppHost host = new AppHost();
		host.start(cls, intent);
		return host;
	}

	public void start(Class<? extends Activity> cls, Intent intent) {
		if (intent == null) {
			intent = new Intent(app, cls);
		}
		controller = Robolectric.buildActivity(cls, intent).setup();
		settle();
	}

	public Activity activity() {
		return controller.get();
	}

	/** Idles the main looper, lets time pass and does the host's part until the screen is still. */
	public void settle() {
		settle(20000);
	}

	public void settle(long maxMillis) {
		settle(maxMillis, 100);
	}

	/** As settle, the app's clock moving on by stepMillis each round. */
	private void settle(long maxMillis, long stepMillis) {
		long end = System.currentTimeMillis() + maxMillis;
		String last = null;
		long stableSince = System.currentTimeMillis();
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMillis));
			frame();
			boolean acted = hostStep();
			String now = screen(false);
			ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
			if (acted || !now.equals(last) || tasks.getActiveCount() > 0 || !tasks.getQueue().isEmpty()) {
				last = now;
				stableSince = System.currentTimeMillis();
			} else if (System.currentTimeMillis() - stableSince > 800) {
				return;
			}
			try {
				Thread.sleep(25);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/** Draws the window as the display would, so that view animations run with the clock. */
	private void frame() {
		View decor = activity().getWindow().getDecorView();
		if (decor.getWidth() > 0 && decor.getHeight() > 0) {
			if (frame == null || frame.getWidth() != decor.getWidth() || frame.getHeight() != decor.getHeight()) {
				frame = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
			}
			drawingTime(decor);
			decor.draw(new Canvas(frame));
		}
	}

	/** The frame's time, which ViewRootImpl sets before it draws and view animations read. */
	private static void drawingTime(View root) {
		Object attachInfo = ReflectionHelpers.getField(root, "mAttachInfo");
		if (attachInfo != null) {
			ReflectionHelpers.setField(attachInfo, "mDrawingTime", SystemClock.uptimeMillis());
		}
	}

	/** Lets the given time pass on the app's clock. */
	public void waitFor(long millis) {
		for (long t = 0; t < millis; t += 100) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			frame();
			hostStep();
		}
		settle();
	}

	private boolean hostStep() {
		boolean acted = false;
		Activity activity = activity();
		ShadowActivity.IntentForResult asked = shadowOf(activity).peekNextStartedActivityForResult();
		if (asked != null && PERMISSIONS.equals(asked.intent.getAction())) {
			// Android's permission dialog, a window over the activity, answered by granting; when
			// it closes the activity resumes and its window is laid out again.
			shadowOf(activity).getNextStartedActivityForResult();
			String[] names = asked.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
			shadowOf(app).grantPermissions(names);
			int[] granted = new int[names.length];
			java.util.Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
			controller.pause();
			activity.onRequestPermissionsResult(asked.requestCode, names, granted);
			controller.resume();
			activity.getWindow().getDecorView().requestLayout();
			acted = true;
		}
		Intent service;
		while ((service = shadowOf(app).getNextStartedService()) != null) {
			runService(service);
			acted = true;
		}
		Intent started;
		while ((started = shadowOf(app).getNextStartedActivity()) != null) {
			startActivity(started);
			acted = true;
		}
		if (toastsSeen < ShadowToast.shownToastCount()) {
			toastsSeen = ShadowToast.shownToastCount();
			toasts.add(ShadowToast.getTextOfLatestToast());
		}
		return acted;
	}

	@SuppressWarnings("unchecked")
	private void runService(Intent intent) {
		try {
			Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
			Robolectric.buildService(cls, intent).create().startCommand(0, 1);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	@SuppressWarnings("unchecked")
	private void startActivity(Intent intent) {
		String cls = intent.getComponent() == null ? null : intent.getComponent().getClassName();
		if (PERMISSIONS.equals(intent.getAction())) {
			return;
		}
		if (cls == null || !cls.startsWith(app.getPackageName())) {
			outside.add(intent);
			return;
		}
		if (cls.equals(activity().getClass().getName())
				&& (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
			controller.pause().newIntent(intent).resume();
			return;
		}
		try {
			controller.pause().stop();
			controller = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(cls), intent).setup();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Views of the activity's window and of every showing dialog, the topmost last. */
	private List<View> windows() {
		List<View> roots = new ArrayList<View>();
		roots.add(activity().getWindow().getDecorView());
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing()) {
				roots.add(d.getWindow().getDecorView());
			}
		}
		return roots;
	}

	/** The texts the user sees, in drawing order, with hints of empty fields in brackets. */
	public List<String> texts() {
		List<String> out = new ArrayList<String>();
		for (View root : windows()) {
			collect(root, out);
		}
		return out;
	}

	private void collect(View v, List<String> out) {
		if (!v.isShown() || !onScreen(v)) {
			return;
		}
		if (v instanceof TextView) {
			TextView tv = (TextView) v;
			String text = tv.getText().toString().trim();
			if (text.isEmpty() && v instanceof EditText && tv.getHint() != null) {
				text = "[" + tv.getHint() + "]";
			}
			if (!text.isEmpty()) {
				out.add(text);
			}
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				collect(g.getChildAt(i), out);
			}
		}
	}

	private boolean onScreen(View v) {
		Rect r = new Rect();
		return v.getWidth() == 0 && v.getHeight() == 0 || v.getGlobalVisibleRect(r);
	}

	/** What the screen shows, for a reader; with details, also toasts, notifications and intents. */
	public String screen(boolean details) {
		StringBuilder sb = new StringBuilder();
		sb.append("screen: ").append(activity().getClass().getSimpleName()).append('\n');
		if (activity().isFinishing()) {
			sb.append("finished\n");
		}
		for (String t : texts()) {
			sb.append("  | ").append(t.replace('\n', ' ')).append('\n');
		}
		if (details) {
			for (String t : toasts) {
				sb.append("toast: ").append(t).append('\n');
			}
			for (Notification n : notifications()) {
				sb.append("notification: ").append(n.extras.getCharSequence(Notification.EXTRA_TITLE)).append(" - ")
						.append(n.extras.getCharSequence(Notification.EXTRA_TEXT)).append('\n');
			}
			for (Intent i : outside) {
				sb.append("intent: ").append(i.getAction()).append(' ').append(i.getData() == null ? "" : i.getData())
						.append(i.getExtras() == null ? "" : " " + i.getExtras()).append('\n');
			}
		}
		return sb.toString();
	}

	public List<Notification> notifications() {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(nm).getAllNotifications();
	}

	/** The topmost visible view that shows exactly this text (or hint), else one containing it. */
	public View find(String text) {
		return find(text, false);
	}

	/**
	 * As find; with onScreenOnly only among the views on screen, as the user sees them, else those
	 * first, then views scrolled away (which a tap scrolls to).
	 */
	public View find(String text, boolean onScreenOnly) {
		// Only the topmost window takes touches: an open dialog covers the activity.
		View top = top();
		for (int pass = 0; pass < (onScreenOnly ? 2 : 4); pass++) {
			View found = find(top, text, pass % 2 == 0, pass < 2);
			if (found != null) {
				return found;
			}
		}
		throw new AssertionError("No view shows \"" + text + "\" on\n" + screen(true));
	}

	private View top() {
		List<View> roots = windows();
		return roots.get(roots.size() - 1);
	}

	private View find(View v, String text, boolean exact, boolean onScreenOnly) {
		if (!v.isShown() || onScreenOnly && !onScreen(v)) {
			return null;
		}
		if (v instanceof TextView) {
			TextView tv = (TextView) v;
			String shown = tv.getText().toString().trim();
			String hint = tv.getHint() == null ? "" : tv.getHint().toString();
			if (exact ? shown.equals(text) || hint.equals(text) : shown.contains(text) || hint.contains(text)) {
				return v;
			}
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = g.getChildCount() - 1; i >= 0; i--) {
				View f = find(g.getChildAt(i), text, exact, onScreenOnly);
				if (f != null) {
					return f;
				}
			}
		}
		return null;
	}

	/** A touch, down and up, at the centre of the view showing this text. */
	public void tap(String text) {
		tap(find(text));
	}

	public void tap(View view) {
		view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
		shadowOf(Looper.getMainLooper()).idle();
		int[] loc = new int[2];
		view.getLocationInWindow(loc);
		float x = loc[0] + view.getWidth() / 2f;
		float y = loc[1] + view.getHeight() / 2f;
		touch(view.getRootView(), new float[] {x, x}, new float[] {y, y}, 50);
	}

	/** A touch at a point of the screen, in the PNG's pixels; the topmost window takes it. */
	public void tapAt(float x, float y) {
		swipe(x, y, x, y, 1);
	}

	/** A finger moving over the screen (PNG pixels) from one point to the other in the given moves. */
	public void swipe(float x1, float y1, float x2, float y2, int moves) {
		View top = top();
		float[] origin = origin(top);
		float[] xs = new float[moves + 1];
		float[] ys = new float[moves + 1];
		for (int i = 0; i <= moves; i++) {
			xs[i] = x1 + (x2 - x1) * i / moves - origin[0];
			ys[i] = y1 + (y2 - y1) * i / moves - origin[1];
		}
		touch(top, xs, ys, moves == 1 ? 50 : 16);
	}

	/** A finger on a window: down at the first point, a move to each next one, up at the last. */
	private void touch(View root, float[] xs, float[] ys, long stepMillis) {
		long down = SystemClock.uptimeMillis();
		int last = xs.length - 1;
		for (int i = 0; i <= last; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == last ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			MotionEvent ev = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, xs[i], ys[i], 0);
			root.dispatchTouchEvent(ev);
			ev.recycle();
			if (i < last) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMillis));
			}
		}
		settle();
	}

	/** Where a window's top left corner is on the screen (and in the PNG): dialogs are centred. */
	private float[] origin(View root) {
		View decor = activity().getWindow().getDecorView();
		return root == decor ? new float[] {0, 0}
				: new float[] {(decor.getWidth() - root.getWidth()) / 2f, (decor.getHeight() - root.getHeight()) / 2f};
	}

	/** Types into the field found by its hint or text; an empty field name means the first field. */
	public void type(String field, String text) {
		View v = field.isEmpty() ? firstField(top()) : find(field);
		((EditText) v).setText(text);
		settle();
	}

	private EditText firstField(View v) {
		if (v instanceof EditText && v.isShown()) {
			return (EditText) v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				EditText f = firstField(((ViewGroup) v).getChildAt(i));
				if (f != null) {
					return f;
				}
			}
		}
		return null;
	}

	public void back() {
		View top = top();
		top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		settle();
	}

	/**
	 * Switches connectivity; with broadcast, Android's CONNECTIVITY_CHANGE follows. Offline, the app's
	 * connections go to a proxy whose name can't be found, so they fail as on a phone without network.
	 */
	public void setOnline(boolean on, boolean broadcast) {
		ProxySelector.setDefault(ProxySelector.of(on ? null : InetSocketAddress.createUnresolved("no-network.invalid", 80)));
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = ShadowNetworkInfo.newInstance(on ? NetworkInfo.DetailedState.CONNECTED
				: NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
				on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		shadowOf(cm).setActiveNetworkInfo(on ? info : null);
		if (broadcast) {
			app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
			settle();
		}
	}

	/** What GCM does for a push: the RECEIVE broadcast to the app. */
	public void push(String pushId) {
		Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
		intent.addCategory(app.getPackageName());
		intent.putExtra("message", pushId);
		intent.putExtra("title", pushId);
		intent.putExtra("push_id", pushId);
		app.sendBroadcast(intent);
		settle();
	}

	/** Taps the newest notification: its PendingIntent is sent. */
	public void tapNotification() {
		List<Notification> all = notifications();
		if (all.isEmpty()) {
			throw new AssertionError("No notification");
		}
		try {
			all.get(all.size() - 1).contentIntent.send();
		} catch (android.app.PendingIntent.CanceledException e) {
			throw new IllegalStateException(e);
		}
		settle();
	}

	/**
	 * What the camera or gallery app does: answers the activity the app started for a result with
	 * the image. A camera intent gets the file at its EXTRA_OUTPUT, a gallery one its Uri.
	 */
	public void photo(File image) throws IOException {
		ShadowActivity.IntentForResult request = shadowOf(activity()).getNextStartedActivityForResult();
		if (request == null) {
			throw new AssertionError("The app waits for no result");
		}
		Intent asked = request.intent;
		if (Intent.ACTION_CHOOSER.equals(asked.getAction())) {
			android.os.Parcelable[] initial = asked.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
			asked = initial != null && initial.length > 0 ? (Intent) initial[0]
					: (Intent) asked.getParcelableExtra(Intent.EXTRA_INTENT);
		}
		Intent result = null;
		Uri output = asked.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		if (output != null) {
			File target = new File(output.getPath());
			target.getParentFile().mkdirs();
			Files.copy(image.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} else {
			result = new Intent().setData(Uri.fromFile(image));
		}
		outside.remove(request.intent);
		// The other app covered the activity: it was stopped, gets the result, then comes back.
		controller.pause().stop();
		shadowOf(activity()).receiveResult(request.intent, Activity.RESULT_OK, result);
		controller.restart().resume();
		settle();
	}

	/** The user leaves the app and comes back to it: pause, stop, restart, resume. */
	public void home() {
		controller.pause().saveInstanceState(new Bundle()).stop();
		controller.restart().resume();
		settle();
	}

	/** The activity is rebuilt from its saved state, as after a rotation. */
	public void rotate() {
		controller.recreate();
		settle();
	}

	/**
	 * The app's process ends and the launcher starts MainActivity again: files and preferences stay,
	 * the static fields are as in a new process. Only a moment passes, so the first screen shows.
	 */
	public void restart() {
		controller.pause().stop().destroy();
		for (Map.Entry<Field, Object> f : firstStatics.entrySet()) {
			ReflectionHelpers.setStaticField(f.getKey(), f.getValue());
		}
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity.class);
		controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
		settle(20000, 10);
	}

	/** The non-final static fields of the app's classes (target/classes/de) with their values. */
	private static Map<Field, Object> statics() {
		Map<Field, Object> values = new LinkedHashMap<Field, Object>();
		Path classes = Paths.get("target/classes");
		try (Stream<Path> files = Files.walk(classes.resolve("de"))) {
			for (Path p : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
				String name = classes.relativize(p).toString().replace(File.separatorChar, '.').replaceAll("\\.class$", "");
				for (Field f : Class.forName(name, true, AppHost.class.getClassLoader()).getDeclaredFields()) {
					if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
						f.setAccessible(true);
						values.put(f, f.get(null));
					}
				}
			}
		} catch (IOException | ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		return values;
	}

	/** Draws the window and its dialogs into a PNG. */
	public void shot(File png) throws IOException {
		View decor = activity().getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		for (View root : windows()) {
			int save = canvas.save();
			float[] origin = origin(root);
			canvas.translate(origin[0], origin[1]);
			drawingTime(root);
			root.draw(canvas);
			canvas.restoreToCount(save);
		}
		png.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	/**
	 * One typed step: tap:TEXT, tapat:X,Y, swipe:X1,Y1,X2,Y2, type:FIELD=TEXT, back, home, restart,
	 * rotate, wait:MS, online:true|false, push:ID, notification, photo:FILE, shot:NAME.
	 */
	public void step(String step, File shots) throws IOException {
		String arg = step.contains(":") ? step.substring(step.indexOf(':') + 1) : "";
		String verb = step.contains(":") ? step.substring(0, step.indexOf(':')) : step;
		switch (verb) {
			case "tap": tap(find(arg, true)); break;
			case "tapat": tapAt(number(arg, 0), number(arg, 1)); break;
			case "swipe": swipe(number(arg, 0), number(arg, 1), number(arg, 2), number(arg, 3), 10); break;
			case "type": type(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1)); break;
			case "back": back(); break;
			case "home": home(); break;
			case "restart": restart(); break;
			case "rotate": rotate(); break;
			case "wait": waitFor(Long.parseLong(arg)); break;
			case "online": setOnline(Boolean.parseBoolean(arg), true); break;
			case "push": push(arg); break;
			case "notification": tapNotification(); break;
			case "photo": photo(new File(arg)); break;
			case "shot": shot(new File(shots, arg + ".png")); break;
			default: throw new IllegalArgumentException("Unknown step: " + step);
		}
	}

	private static float number(String list, int i) {
		return Float.parseFloat(list.split(",")[i].trim());
	}
}
