/*
 * The stand-in phone, Robolectric side (phone.sh beside this file is the OS side). It gives the
 * host what the app's phone has: an SD card mounted at /mnt/sdcard (with the space of the folder
 * that stands for it), an armeabi-v7a CPU, Wi-Fi
 * connected with the address 127.0.0.1, a media framework that knows each file's length from the
 * file itself, and video surfaces that are created once they are laid out on screen. It also
 * starts the stand-in online services (webservice.OnlineServices), which the JVM's proxy settings
 * point the app at.
 */
package device;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.youku.uplayer.UMediaPlayer;

import webservice.OnlineServices;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetAddress;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

public class StandInPhone {

	public static final File SD_CARD = new File("/mnt/sdcard");

	/** Surfaces already created, so each is created once. */
	private static final Set<SurfaceView> created =
			Collections.newSetFromMap(new WeakHashMap<SurfaceView, Boolean>());

	public static void setUp() throws Exception {
		OnlineServices.start();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowEnvironment.setExternalStorageDirectory(SD_CARD.toPath());
		// The card's size and free space are those of the folder that stands for it.
		ShadowStatFs.registerStats(SD_CARD, (int) (SD_CARD.getTotalSpace() / 4096),
				(int) (SD_CARD.getFreeSpace() / 4096), (int) (SD_CARD.getUsableSpace() / 4096));
		ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "armeabi-v7a");

		Application app = RuntimeEnvironment.getApplication();
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		((ShadowWifiInfo) Shadow.extract(wifi)).setInetAddress(InetAddress.getLoopbackAddress());
		((ShadowWifiManager) Shadow.extract(app.getSystemService(Context.WIFI_SERVICE)))
				.setConnectionInfo(wifi);
		NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		ShadowConnectivityManager connectivity = Shadow.extract(
				app.getSystemService(Context.CONNECTIVITY_SERVICE));
		connectivity.setNetworkInfo(ConnectivityManager.TYPE_WIFI, network);
		connectivity.setActiveNetworkInfo(network);

		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				String path = ReflectionHelpers.getField(source, "dataSource");
				int duration = path == null ? 0 : UMediaPlayer.getFileDuration(path);
				if (duration > 0) {
					return new ShadowMediaPlayer.MediaInfo(duration, 0);
				}
				// Media that cannot be read fails as soon as it plays, as a decoder would.
				ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(1000, 0);
				info.scheduleErrorAtOffset(1, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
				return info;
			}
		});

		app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			public void onActivityResumed(final Activity activity) {
				final View decor = activity.getWindow().getDecorView();
				decor.getViewTreeObserver().addOnGlobalLayoutListener(
						new ViewTreeObserver.OnGlobalLayoutListener() {
							public void onGlobalLayout() {
								createSurfaces(decor);
							}
						});
				createSurfaces(decor);
			}

			public void onActivityCreated(Activity a, Bundle b) {
			}

			public void onActivityStarted(Activity a) {
			}

			public void onActivityPaused(Activity a) {
			}

			public void onActivityStopped(Activity a) {
			}

			public void onActivitySaveInstanceState(Activity a, Bundle b) {
			}

			public void onActivityDestroyed(Activity a) {
			}
		});
	}

	/** A device creates a surface once its view is attached and laid out. */
	private static void createSurfaces(View view) {
		if (view instanceof SurfaceView && view.isAttachedToWindow() && created.add((SurfaceView) view)) {
			ShadowSurfaceView.FakeSurfaceHolder holder =
					((ShadowSurfaceView) Shadow.extract(view)).getFakeSurfaceHolder();
			for (SurfaceHolder.Callback callback : holder.getCallbacks().toArray(new SurfaceHolder.Callback[0])) {
				callback.surfaceCreated(holder);
			}
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				createSurfaces(group.getChildAt(i));
			}
		}
	}
}
