package com.fc2.pow2p.pgnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

/** The web main page with its form, the sharing settings. */
public class WebContentTest {

	private static final String MAIN = "http://localhost:8391/index.htm";
	private static File home;
	private static PGNetController c;

	@BeforeClass
	public static void startProgram() throws Exception {
		home = Ui.newHome();
		c = Ui.start();
		Ui.waitFor(30, () -> Ui.httpStatus(MAIN) == 200);
	}


	private static String post(String form) throws IOException {
		HttpURLConnection con = (HttpURLConnection) new URL(MAIN).openConnection();
		con.setDoOutput(true);
		con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		try (OutputStream out = con.getOutputStream()) {
			out.write(form.getBytes(StandardCharsets.UTF_8));
		}
		assertEquals(200, con.getResponseCode());
		try (InputStream in = con.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	public void mainPageSetsLocationAndCondition() throws Exception {
		String page = post("location=%E6%B8%AF%3Cb%3E&x=57&y=25&condition=10");
		assertTrue(page, page.contains("港&lt;b&gt; (x=57, y=25)"));
		assertTrue(page, page.contains("<option value=\"10\" selected>室内</option>"));
		Properties p = Ui.settings(home);
		assertEquals("港<b>", p.getProperty("location"));
		assertEquals("57", p.getProperty("locationX"));
		assertEquals("10", p.getProperty("condition"));
		Ui.waitFor(10, () -> Ui.find(JLabel.class, l -> l.getText().endsWith(" - 港<b>/室内")) != null);

		page = post("location=x&x=north&y=25&condition=10");
		assertTrue(page, page.contains("数値で指定してください"));
		assertEquals("57", Ui.settings(home).getProperty("locationX"));

		page = post("clear=1&condition=0");
		assertTrue(page, page.contains("未設定"));
		assertEquals(null, Ui.settings(home).getProperty("location"));
	}

	@Test
	public void portIsChangedAndReset() throws Exception {
		JSpinner spinner = Ui.find(JSpinner.class, s -> true);
		changeSharingSettings(() -> spinner.setValue(8392));
		Ui.waitFor(30, () -> Ui.httpStatus("http://localhost:8392/index.htm") == 200);
		assertEquals(-1, Ui.httpStatus(MAIN));
		assertEquals("8392", Ui.settings(home).getProperty("httpPort"));
		assertNotNull(Ui.find(javax.swing.JEditorPane.class, e -> e.getText().contains("localhost:8392/index.htm")));

		JButton reset = Ui.find(JButton.class, b -> c.getText("btnPortReset").equals(b.getText()));
		changeSharingSettings(reset::doClick);
		Ui.waitFor(30, () -> Ui.httpStatus(MAIN) == 200);
		assertEquals("8391", Ui.settings(home).getProperty("httpPort"));
	}

	/** Unlocks the sharing settings (answering its question), edits them, and applies them. */
	private static void changeSharingSettings(Runnable edit) throws Exception {
		Thread unlock = new Thread(() -> c.toggleSharingSettingsLock(null));
		unlock.start();
		Ui.answer("confirmUnlockSharingSetupTitle", JOptionPane.YES_OPTION);
		unlock.join(30000);
		assertTrue(Ui.find(JSpinner.class, s -> true).isEnabled());
		SwingUtilities.invokeAndWait(edit);
		c.toggleSharingSettingsLock(null);
	}
}
