/*
 * The stand-in phone's screen, as a person sees it: it starts the app as the launcher does, follows
 * each screen the app opens, and reads out the text that shows.
 */
package device;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.youku.ui.WelcomeActivity;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

public class Screen {

	/** The screens open now, the front one last, each with its controller. */
	private static final Deque<ActivityController<? extends Activity>> open =
			new ArrayDeque<ActivityController<? extends Activity>>();

	/** What the app asked other apps to do (the package installer, say), oldest first. */
	public static final List<Intent> others = new ArrayList<Intent>();

	/** Starts the app as the launcher does and follows it to the screen where it rests. */
	public static Activity launch() {
		close();
		others.clear();
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setClass(RuntimeEnvironment.getApplication(), WelcomeActivity.class);
		return show(Robolectric.buildActivity(WelcomeActivity.class, intent));
	}

	/** Closes what is still open from an earlier run of the app, as the system ends its process. */
	private static void close() {
		while (!open.isEmpty()) {
			ActivityController<? extends Activity> screen = open.removeLast();
			try {
				if (!screen.get().isDestroyed()) {
					screen.pause().stop().destroy();
				}
			} catch (RuntimeException alreadyGone) {
				// a screen in the middle of the stack is stopped already
				try {
					screen.destroy();
				} catch (RuntimeException e) {
					// nothing left to close
				}
			}
		}
	}

	/** Opens a screen by an explicit intent, as another app would, and follows it. */
	public static <T extends Activity> T open(Class<T> type, Intent intent) {
		intent.setClass(RuntimeEnvironment.getApplication(), type);
		return type.cast(show(Robolectric.buildActivity(type, intent)));
	}

	private static Activity show(ActivityController<? extends Activity> controller) {
		open.addLast(controller.setup());
		System.out.println(read(controller.get()));
		return follow(controller.get());
	}

	/**
	 * Lets the app run until nothing changes for a while: opens each screen it starts over the
	 * one in front, and closes each screen that finishes, handing its result to the one below.
	 * Returns the screen in front.
	 */
	@SuppressWarnings("unchecked")
	public static Activity follow(Activity current) {
		long quietUntil = System.currentTimeMillis() + 2000;
		long patience = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < quietUntil || (splash(current)
				&& System.currentTimeMillis() < patience)) {
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			Intent next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			Intent service = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
			ActivityController<? extends Activity> front = open.peekLast();
			if (service != null) {
				try {
					Robolectric.buildService(Class.forName(service.getComponent().getClassName())
							.asSubclass(Service.class), service).create().startCommand(0, 1);
				} catch (ClassNotFoundException e) {
					// not one of the app's own
				}
			}
			if (next != null && next.getComponent() == null) {
				System.out.println("[another app] " + next);
				others.add(next);
				continue;
			} else if (next != null) {
				try {
					Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(
							next.getComponent().getClassName());
					if (front != null && front.get().isFinishing()) {
						open.removeLast();
						front.pause().stop().destroy();
					} else if (front != null) {
						front.pause().stop();
					}
					open.addLast(Robolectric.buildActivity(type, next).setup());
				} catch (ClassNotFoundException e) {
					continue;
				}
			} else if (front != null && front.get().isFinishing()) {
				open.removeLast();
				front.pause().stop().destroy();
				ActivityController<? extends Activity> below = open.peekLast();
				if (below == null) {
					// the app closed its last screen; it may still open another
					current = front.get();
					sleep(50);
					continue;
				}
				ShadowActivity finished = Shadows.shadowOf(front.get());
				try {
					Shadows.shadowOf(below.get()).receiveResult(front.get().getIntent(),
							finished.getResultCode(), finished.getResultIntent());
				} catch (RuntimeException notForResult) {
					// it was started without asking for a result
				}
				below.restart().start().resume();
			} else {
				sleep(50);
				continue;
			}
			current = open.peekLast().get();
			System.out.println(read(current));
			quietUntil = System.currentTimeMillis() + 2000;
		}
		return current;
	}

	/** A splash screen that asks nothing: a person waits for the app to move on from it. */
	private static boolean splash(Activity screen) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return screen instanceof WelcomeActivity && !screen.isFinishing()
				&& (dialog == null || !dialog.isShowing());
	}

	/** Waits for the app to do something: runs what is due on the main thread meanwhile. */
	public static void sleep(long ms) {
		long until = System.currentTimeMillis() + ms;
		do {
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				return;
			}
		} while (System.currentTimeMillis() < until);
		Shadows.shadowOf(Looper.getMainLooper()).idle();
	}

	/** The screen's name and the text that shows on it, and on a dialog in front of it. */
	public static String read(Activity activity) {
		StringBuilder text = new StringBuilder("[" + activity.getClass().getSimpleName() + "]");
		collect(activity.getWindow().getDecorView(), text);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			text.append("\n  dialog:");
			collect(dialog.getWindow().getDecorView(), text);
		}
		return text.toString();
	}

	private static void collect(View view, StringBuilder text) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			text.append("\n  ").append(((TextView) view).getText());
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), text);
			}
		}
	}
}
