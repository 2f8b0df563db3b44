/*
 * Tests DorlerioIme under Robolectric. One test checks that the manifest declares it as an input
 * method guarded by the bind permission. The same test checks that creating it starts
 * DorlerioService and registers a receiver for the INPUT action. The other test binds an EditText
 * to the input method and presses keys, to check the committed text and the shift handling.
 */
package com.dorlerio.hostime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DorlerioImeTest
{
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void inputMethodIsDeclaredAndStartsTheService()
	{
		// The query resolves the services declared for the input method action, and the test reads
		// only the first match.
		List<ResolveInfo> methods = app.getPackageManager().queryIntentServices(new Intent("android.view.InputMethod"), 0);
		assertEquals(DorlerioIme.class.getName(), methods.get(0).serviceInfo.name);
		assertEquals("android.permission.BIND_INPUT_METHOD", methods.get(0).serviceInfo.permission);

		Robolectric.buildService(DorlerioIme.class).create();

		assertEquals(DorlerioService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertTrue(shadowOf(app).hasReceiverForIntent(new Intent("com.dorlerio.hostime.action.INPUT")));
	}

	@Test
	public void keyEventsCommitTheirCharacters()
	{
		DorlerioIme ime = Robolectric.buildService(DorlerioIme.class).create().get();
		EditText field = new EditText(app);
		EditorInfo info = new EditorInfo();
		// startInput attaches the field's input connection, so text the IME commits lands in the
		// field.
		ime.onCreateInputMethodInterface().startInput(field.onCreateInputConnection(info), info);

		press(ime, KeyEvent.KEYCODE_A);
		// Shift is held across the B press only. A is committed lower case, B upper case, and C
		// lower case again after shift is released, which gives "aBc".
		ime.onKeyDown(KeyEvent.KEYCODE_SHIFT_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SHIFT_LEFT));
		press(ime, KeyEvent.KEYCODE_B);
		ime.onKeyUp(KeyEvent.KEYCODE_SHIFT_LEFT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SHIFT_LEFT));
		press(ime, KeyEvent.KEYCODE_C);

		assertEquals("aBc", field.getText().toString());
		// onKeyDown returning false means the IME leaves Back unhandled.
		assertFalse(ime.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
	}

	/**
	 * Sends a down event and then an up event for the same key code, which makes one full key
	 * press.
	 */
	private static void press(DorlerioIme ime, int keyCode)
	{
		ime.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		ime.onKeyUp(keyCode, new KeyEvent(KeyEvent.ACTION_UP, keyCode));
	}
}
