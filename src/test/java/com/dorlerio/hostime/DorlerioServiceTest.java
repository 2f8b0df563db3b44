/*
 * Drives DorlerioService through the pipe named by the HOSTIME_PIPE environment variable, and
 * through UDP on the loopback address. Before each test a fresh input method is created, the
 * service is created, and a text field is bound as the current input. Commands are written as
 * newline-ended lines. await then polls the field or the clipboard, draining the main looper,
 * until the expected state appears or about five seconds pass. The service is destroyed after
 * every test.
 */
package com.dorlerio.hostime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.text.InputType;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class DorlerioServiceTest
{
	private final Application app = RuntimeEnvironment.getApplication();
	private DorlerioIme ime;
	private ServiceController<DorlerioService> service;
	private EditText field;

	@Before
	public void start()
	{
		ime = Robolectric.buildService(DorlerioIme.class).create().get();
		service = Robolectric.buildService(DorlerioService.class).create();
		// bind attaches the field to the IME created just above, so ime must be set before this
		// call.
		field = bind(InputType.TYPE_CLASS_TEXT);
	}

	@After
	public void stop()
	{
		service.destroy();
	}

	@Test
	public void pipeLinesTypeTextAndMoveTheCursor() throws Exception
	{
		// the test plays another app, one that lacks the input permission
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).requestedPermissions = new String[0];
		// With no requested permissions, this INPUT broadcast is expected to type nothing. The
		// later check that the field is exactly "abcXd" would fail if "not typed" had reached it.
		app.sendBroadcast(new Intent("com.dorlerio.hostime.action.INPUT").putExtra("input_content", "not typed"));
		List<String> overheard = new ArrayList<>();
		// The receiver records every INPUT broadcast sent after this point. The empty list checked
		// later shows that handling the pipe lines sent no INPUT broadcast this receiver could
		// catch.
		app.registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				overheard.add(intent.getStringExtra("input_content"));
			}
		}, new IntentFilter("com.dorlerio.hostime.action.INPUT"));

		// Trace: "ab" and "cd" are typed, giving "abcd" with the cursor at 4. LEFT moves the
		// cursor to 3, and "X" is inserted there, giving "abcXd" with the cursor at 4. RIGHT then
		// moves the cursor to 5, the end.
		host("CMD_SIMULATE_KEY:ab\ncd\nCMD_SIMULATE_LEFT:37\nX\nCMD_SIMULATE_RIGHT:39\n");

		await(() -> "abcXd".equals(field.getText().toString()) && field.getSelectionStart() == 5);
		assertEquals(new ArrayList<String>(), overheard);

		// The 1100-character line is expected to be typed whole, giving 5 + 1100 = 1105
		// characters. One LEFT then puts the cursor at 1104, one before the end.
		host(String.join("", Collections.nCopies(1100, "y")) + "\nCMD_SIMULATE_LEFT:37\n");
		await(() -> field.length() == 1105 && field.getSelectionStart() == 1104);
	}

	@Test
	public void pipeLinesSetTheClipboard() throws Exception
	{
		ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		host("CMD_SET_CLIPBOARD_DATA:short text\n");
		await(() -> "short text".equals(clipText(clipboard)));

		// An empty CMD_SET_CLIPBOARD_DATA is expected to leave the clipboard unchanged. The key
		// command after it gives a point to wait on, because the test relies on lines being
		// handled in order.
		host("CMD_SET_CLIPBOARD_DATA:\nCMD_SIMULATE_KEY:done\n");
		await(() -> "done".equals(field.getText().toString()));
		assertEquals("short text", clipText(clipboard));

		// The PART payloads are joined in order, and END adds the last piece and sets the clip: "a
		// long " + "text in " + "parts".
		host("CMD_SET_CLIPBOARD_DATA_PART:a long \nCMD_SET_CLIPBOARD_DATA_PART:text in \nCMD_SET_CLIPBOARD_DATA_END:parts\n");
		await(() -> "a long text in parts".equals(clipText(clipboard)));

		// A new sequence starts empty, so the earlier parts do not carry over into "new parts".
		host("CMD_SET_CLIPBOARD_DATA_PART:new \nCMD_SET_CLIPBOARD_DATA_END:parts\n");
		await(() -> "new parts".equals(clipText(clipboard)));
	}

	@Test
	public void inputStartAndFinishReachTheHostAddress() throws Exception
	{
		// The test listens as the host on loopback port 6022. receive fails after 5 seconds if
		// nothing arrives.
		try (DatagramSocket host = new DatagramSocket(6022, InetAddress.getLoopbackAddress()))
		{
			host.setSoTimeout(5000);
			// Setting the host address while a field is bound is expected to send CMD_START_INPUT
			// to it. Advancing 400 ms of looper time lets delayed main-thread work run first.
			host("CMD_SET_HOST_IP:127.0.0.1\n");

			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
			assertEquals("CMD_START_INPUT", receive(host));

			// Hiding the input window is expected to report CMD_FINISH_INPUT.
			ime.hideWindow();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals("CMD_FINISH_INPUT", receive(host));

			// Binding a field of TYPE_NULL, which takes no text, is expected to report a finish
			// rather than a start.
			bind(InputType.TYPE_NULL);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
			assertEquals("CMD_FINISH_INPUT", receive(host));
		}
	}

	/**
	 * Creates a new field of the given input type and makes it the IME's current input through
	 * startInput. The returned field collects whatever the service types.
	 */
	private EditText bind(int inputType)
	{
		EditText edit = new EditText(app);
		edit.setInputType(inputType);
		EditorInfo info = new EditorInfo();
		ime.onCreateInputMethodInterface().startInput(edit.onCreateInputConnection(info), info);
		return edit;
	}

	/**
	 * Opens the pipe on every call, writes the lines as UTF-8, and closes the pipe again.
	 */
	static void host(String lines) throws IOException
	{
		try (FileOutputStream pipe = new FileOutputStream(System.getenv("HOSTIME_PIPE")))
		{
			pipe.write(lines.getBytes("UTF-8"));
		}
	}

	/**
	 * Returns the text of the primary clip's first item, or null when there is no clip, so await
	 * conditions can compare it with equals.
	 */
	static String clipText(ClipboardManager clipboard)
	{
		return clipboard.hasPrimaryClip() ? clipboard.getPrimaryClip().getItemAt(0).getText().toString() : null;
	}

	/**
	 * Waits for one datagram and decodes as UTF-8 only its received bytes, up to 1024.
	 */
	static String receive(DatagramSocket host) throws IOException
	{
		DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
		host.receive(packet);
		return new String(packet.getData(), 0, packet.getLength(), "UTF-8");
	}

	/**
	 * Polls up to 100 times, sleeping 50 ms and draining the main looper each round so work posted
	 * from service threads runs. After about 5 seconds the final assert fails.
	 */
	static void await(BooleanSupplier done) throws InterruptedException
	{
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++)
		{
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}
}
