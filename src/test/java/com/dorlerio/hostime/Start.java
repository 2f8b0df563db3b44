/*
 * Boots the app as Android would, then keeps it running for a set time so a host can send commands
 * by hand. It sends boot completed and builds whichever service the recorded start intent names.
 * It then creates DorlerioIme with an EditText bound as its input. Every 50 ms it drains the main
 * looper and prints the field text, cursor and clipboard whenever they change, and at the end it
 * destroys both services.
 */
package com.dorlerio.hostime;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Starts hostime as Android would, with Robolectric as the Android host, for a host to drive by hand; no test.
 * Run: mvn -q test -Dtest=Start [-Dseconds=60]
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
	@Test
	@SuppressWarnings("unchecked")
	public void run() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		// The class comes from the recorded intent, so the run follows whatever service boot
		// starts. The cast is unchecked, which is why run suppresses the warning.
		Class<? extends Service> serviceClass = (Class<? extends Service>) Class.forName(started.getComponent().getClassName());
		ServiceController<? extends Service> service = Robolectric.buildService(serviceClass, started).create();

		ServiceController<DorlerioIme> ime = Robolectric.buildService(DorlerioIme.class).create();
		EditText field = new EditText(app);
		EditorInfo info = new EditorInfo();
		ime.get().onCreateInputMethodInterface().startInput(field.onCreateInputConnection(info), info);
		ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);

		System.out.println("hostime started; pipe: " + System.getenv("HOSTIME_PIPE"));
		String shown = null;
		// The seconds system property defaults to 60. For example, -Dseconds=120 gives 120000 ms.
		long end = System.currentTimeMillis() + 1000L * Integer.getInteger("seconds", 60);
		while (System.currentTimeMillis() < end)
		{
			Thread.sleep(50);
			// Sleeping real time lets service threads deliver their work, and idleFor advances
			// looper time 50 ms so delayed tasks run too.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			String now = "field: \"" + field.getText() + "\" cursor: " + field.getSelectionStart() + " clipboard: "
					+ (clipboard.hasPrimaryClip() ? "\"" + clipboard.getPrimaryClip().getItemAt(0).getText() + "\"" : "none");
			// shown starts as null, so the first state is always printed, and after that a line is
			// printed only on a change.
			if (!now.equals(shown))
			{
				System.out.println(shown = now);
			}
		}
		ime.destroy();
		service.destroy();
	}
}
