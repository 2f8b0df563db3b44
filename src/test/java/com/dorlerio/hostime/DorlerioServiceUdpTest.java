/*
 * Runs DorlerioService with usePipe set to false and checks both directions over UDP. A socket
 * acting as the host on loopback port 6022 sends datagrams that type text, move the cursor and set
 * the clipboard. Changes to the device clipboard come back to that socket, split into parts when
 * the text is long. The test reuses await, clipText and receive from DorlerioServiceTest.
 */
package com.dorlerio.hostime;

import static com.dorlerio.hostime.DorlerioServiceTest.await;
import static com.dorlerio.hostime.DorlerioServiceTest.clipText;
import static com.dorlerio.hostime.DorlerioServiceTest.receive;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

// The UDP build binds port 6020 for the whole process, so all of its checks stand in this one test.
@RunWith(RobolectricTestRunner.class)
public class DorlerioServiceUdpTest
{
	@Test
	public void datagramsTypeAndDeviceClipboardReachesTheHost() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		DorlerioIme ime = Robolectric.buildService(DorlerioIme.class).create().get();
		EditText field = new EditText(app);
		EditorInfo info = new EditorInfo();
		ime.onCreateInputMethodInterface().startInput(field.onCreateInputConnection(info), info);
		ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);

		ServiceController<DorlerioService> service = Robolectric.buildService(DorlerioService.class);
		// The field is set on the instance before create runs, and the test relies on create
		// reading it.
		ReflectionHelpers.setField(service.get(), "usePipe", false);
		// The host socket is opened before service.create, so it is already listening when the
		// service starts.
		try (DatagramSocket host = new DatagramSocket(6022, InetAddress.getLoopbackAddress()))
		{
			host.setSoTimeout(5000);
			service.create();

			byte[] lines = "CMD_SIMULATE_KEY:ab\nCMD_SIMULATE_LEFT:37\nCMD_SET_CLIPBOARD_DATA:from host\n".getBytes("UTF-8");
			// All three commands go in one datagram to port 6020. Typing "ab" and then one LEFT
			// leaves the cursor at 1.
			host.send(new DatagramPacket(lines, lines.length, InetAddress.getLoopbackAddress(), 6020));
			await(() -> "ab".equals(field.getText().toString()) && field.getSelectionStart() == 1
					&& "from host".equals(clipText(clipboard)));

			// The first datagram received must carry the device text, which shows that the clip
			// set from the host was not sent back before it.
			clipboard.setPrimaryClip(ClipData.newPlainText("", "from device"));
			assertEquals("RET_SET_CLIPBOARD_DATA:from device", receive(host));

			// Builds 1000 characters that cycle through a to z, so the service is expected to send
			// them in parts.
			StringBuilder text = new StringBuilder();
			for (int i = 0; i < 1000; i++)
			{
				text.append((char) ('a' + i % 26));
			}
			clipboard.setPrimaryClip(ClipData.newPlainText("", text));
			StringBuilder joined = new StringBuilder();
			String message = receive(host);
			// Each PART datagram, prefix included, must be at most 512 characters. Payloads are
			// joined in arrival order, and the END piece completes them, which must rebuild all
			// 1000 characters exactly.
			while (message.startsWith("RET_SET_CLIPBOARD_DATA_PART:"))
			{
				assertTrue(message.length() <= 512);
				joined.append(message.substring("RET_SET_CLIPBOARD_DATA_PART:".length()));
				message = receive(host);
			}
			assertTrue(message.startsWith("RET_SET_CLIPBOARD_DATA_END:"));
			joined.append(message.substring("RET_SET_CLIPBOARD_DATA_END:".length()));
			assertEquals(text.toString(), joined.toString());
		}
		finally
		{
			// Done in finally so that a failed check still stops the service.
			service.destroy();
		}
	}
}
