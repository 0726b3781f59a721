package hr.ellelix;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import hr.ellelix.florappc.mainActivity.MainSearchActivity;
import hr.ellelix.mbotanicar.MBotanicarActivity;
import hr.ellelix.mbotanicar.database.DBUpdateActivity;
import hr.ellelix.mbotanicar.database.SendDataActivity;
import hr.ellelix.mbotanicar.maps.DohvatMape;
import hr.ellelix.mbotanicar.pregled.pregledKml;

/**
 * The app's start in its host: starts the data-server stand-in, then opens each launcher screen
 * under Robolectric as a device would (storage mounted, location permission granted) and prints
 * what it shows; then downloads the database and opens the screens that need it. Not part of the
 * test run; the README gives its command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		TestDatabase.startServer();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
				Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.INTERNET,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		show(MBotanicarActivity.class);
		show(MainSearchActivity.class);
		show(DBUpdateActivity.class);
		show(pregledKml.class);
		show(DohvatMape.class);
		// SendDataActivity reads mFCD.db, so it opens once the database is downloaded.
		System.out.println("== (mFCD.db downloaded from the stand-in)");
		TestDatabase.install();
		show(MBotanicarActivity.class);
		show(SendDataActivity.class);
	}

	private static void show(Class<? extends Activity> screen) throws InterruptedException {
		ShadowDialog.reset();
		Activity activity = Robolectric.buildActivity(screen).setup().get();
		for (int i = 0; i < 20; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		System.out.println("== " + screen.getSimpleName() + ": " + activity.getTitle());
		print(activity.getWindow().getDecorView(), "  ");
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("  [dialog]");
			print(dialog.getWindow().getDecorView(), "    ");
		}
	}

	private static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println(indent + view.getClass().getSimpleName() + ": "
					+ ((TextView) view).getText());
		if (view instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) view;
			for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
				System.out.println(indent + "  item: " + list.getAdapter().getItem(i));
		} else if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i), indent);
	}
}
