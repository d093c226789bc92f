/*
 * The stand-in phone's screen, as a person sees it: it starts the app as the launcher does, follows
 * each screen the app opens, and reads out the text that shows.
 */
package device;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.youku.ui.WelcomeActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

public class Screen {

	/** Starts the app as the launcher does and follows it to the screen where it rests. */
	public static Activity launch() {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setClass(RuntimeEnvironment.getApplication(), WelcomeActivity.class);
		Activity welcome = Robolectric.buildActivity(WelcomeActivity.class, intent).setup().get();
		System.out.println(read(welcome));
		return follow(welcome);
	}

	/**
	 * Lets the app run, opening each screen it starts, until no new one comes for a while; returns
	 * the screen in front.
	 */
	@SuppressWarnings("unchecked")
	public static Activity follow(Activity current) {
		long quietUntil = System.currentTimeMillis() + 3000;
		while (System.currentTimeMillis() < quietUntil) {
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			Intent next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (next == null || next.getComponent() == null) {
				sleep(50);
				continue;
			}
			try {
				Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(
						next.getComponent().getClassName());
				current = Robolectric.buildActivity(type, next).setup().get();
			} catch (ClassNotFoundException e) {
				continue;
			}
			System.out.println(read(current));
			quietUntil = System.currentTimeMillis() + 3000;
		}
		return current;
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
