package hr.ellelix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.os.Looper;

import java.io.IOException;
import java.net.BindException;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

import fcd.FcdServer;
import hr.ellelix.mbotanicar.database.DownloadAndStoreAsyncTask;

/**
 * Test helper: the data-server stand-in on the port that res/xml/settings.xml names, and its
 * sample database installed through the app's own download task, as DBUpdateActivity does.
 */
public final class TestDatabase {

	public static final String SERVER = "http://127.0.0.1:18080/";

	private TestDatabase() {
	}

	/** Starts the stand-in unless it already runs (test classes share the JVM). */
	public static void startServer() throws IOException {
		try {
			FcdServer.start(18080);
		} catch (BindException alreadyRunning) {
		}
	}

	/** Mounts storage, then downloads and prepares mFCD.db with all pictures. */
	public static void install() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		startServer();
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		DownloadAndStoreAsyncTask task = new DownloadAndStoreAsyncTask(host, SERVER + "db/test?Photo=2");
		task.execute();
		if (!task.get())
			throw new IllegalStateException("database download failed");
		shadowOf(Looper.getMainLooper()).idle();
	}
}
