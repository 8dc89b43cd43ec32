/*
 * The host: plays the phone for the app under Robolectric. It registers the phone's stand-ins,
 * starts activities as the phone's activity manager would, and carries out every startActivity
 * the app makes (results of startActivityForResult go back to the caller) until the screen settles.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.lormera.smsfsend.provider.DataService;
import com.lormera.smsfsend.service.impl.SelfNicknameServiceImpl;
import com.mobclick.android.MobclickAgent;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowPausedAsyncTask;

public class Device {

	private static class Screen {
		ActivityController<? extends Activity> controller;
		Activity caller;
		int requestCode;
	}

	private static final List<Screen> stack = new ArrayList<Screen>();
	private static Activity last;

	/** Intents for other apps (browser, share, dialer), which the host does not open. */
	public static final List<Intent> outside = new ArrayList<Intent>();

	public static void install() {
		stack.clear();
		last = null;
		outside.clear();
		phone.Phone.install();
		newProcess();
		// The app's AsyncTasks run in order, their background part at once on the calling thread;
		// their results reach the main looper, which settle() runs.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	/**
	 * What a new process of the app starts from: its static caches empty (the test JVM keeps them
	 * from one test to the next), and no analytics recorded.
	 */
	public static void newProcess() {
		try {
			for (Field f : DataService.class.getDeclaredFields()) {
				if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
					f.setAccessible(true);
					f.set(null, f.getName().equals("serverMap") ? new HashMap<String, Object>() : null);
				}
			}
			for (String name : new String[] { "nicknamelist", "signnamelist" }) {
				Field f = SelfNicknameServiceImpl.class.getDeclaredField(name);
				f.setAccessible(true);
				f.set(SelfNicknameServiceImpl.getInstance(RuntimeEnvironment.getApplication()), null);
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		MobclickAgent.events.clear();
		MobclickAgent.configParams.clear();
	}

	/** Starts the manifest's MAIN/LAUNCHER activity and settles. */
	public static Activity launch() {
		Application app = RuntimeEnvironment.getApplication();
		return open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
	}

	/** Starts an activity as the phone would, then settles. */
	public static Activity open(Intent intent) {
		start(intent, null, -1);
		return settle();
	}

	/** Carries out the started activities and pops finished ones; returns the top activity. */
	public static Activity settle() {
		for (int guard = 0; guard < 100; guard++) {
			shadowOf(Looper.getMainLooper()).idle();
			List<IntentForResult> started = new ArrayList<IntentForResult>();
			for (IntentForResult next; last != null && (next = shadowOf(last).getNextStartedActivityForResult()) != null;) {
				shadowOf(last).getNextStartedActivity();
				started.add(0, next);
			}
			for (IntentForResult next : started) {
				start(next.intent, top(), next.requestCode);
			}
			if (!started.isEmpty()) {
				continue;
			}
			for (int i = stack.size() - 2; i >= 0; i--) {
				if (stack.get(i).controller.get().isFinishing()) {
					stack.remove(i).controller.destroy();
				}
			}
			Screen top = stack.isEmpty() ? null : stack.get(stack.size() - 1);
			if (top != null && top.controller.get().isFinishing()) {
				// This stub only writes the inbox row, while a phone receiving an SMS also
				// broadcasts SMS_RECEIVED.
				stack.remove(stack.size() - 1);
				Activity done = top.controller.get();
				top.controller.pause().stop().destroy();
				if (top.caller != null && top.requestCode >= 0 && stack.size() > 0 && top.caller == top()) {
					shadowOf(top.caller).callOnActivityResult(top.requestCode, shadowOf(done).getResultCode(),
							shadowOf(done).getResultIntent());
				}
				if (stack.size() > 0) {
					stack.get(stack.size() - 1).controller.restart().resume();
				}
				continue;
			}
			break;
		}
		return top();
	}

	/** The activity on top, or null when every screen has closed. */
	public static Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
	}

	@SuppressWarnings("unchecked")
	private static void start(Intent intent, Activity caller, int requestCode) {
		Application app = RuntimeEnvironment.getApplication();
		ComponentName component = intent.getComponent() != null ? intent.getComponent() : intent.resolveActivity(app.getPackageManager());
		if (component == null || !component.getPackageName().equals(app.getPackageName())) {
			outside.add(intent);
			return;
		}
		try {
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(component.getClassName());
			if ((intent.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0) {
				for (int i = 0; i < stack.size(); i++) {
					if (stack.get(i).controller.get().getClass() == cls && !stack.get(i).controller.get().isFinishing()) {
						Screen found = stack.remove(i);
						if (stack.size() > 0) {
							stack.get(stack.size() - 1).controller.pause().stop();
						}
						stack.add(found);
						found.controller.newIntent(intent).restart().resume();
						return;
					}
				}
			}
			// The caller is paused and stopped before the new activity is created. Android instead
			// stops it after the new one has resumed.
			if (stack.size() > 0 && !top().isFinishing()) {
				stack.get(stack.size() - 1).controller.pause().stop();
			}
			// Launch modes and flags other than FLAG_ACTIVITY_REORDER_TO_FRONT are ignored, so a
			// new instance is always pushed, unlike Android.
			Screen screen = new Screen();
			screen.caller = caller;
			screen.requestCode = requestCode;
			screen.controller = Robolectric.buildActivity(cls, intent);
			last = screen.controller.get();
			stack.add(screen);
			screen.controller.setup();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException("no activity " + intent, e);
		}
	}
}
