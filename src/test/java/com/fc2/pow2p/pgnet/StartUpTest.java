package com.fc2.pow2p.pgnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JOptionPane;

import org.junit.Test;

/** Start-up. */
public class StartUpTest {

	@Test
	public void startsWindowDatabaseAndWebServer() throws Exception {
		File home = Ui.newHome();
		PGNetController c = Ui.start();

		File data = new File(home, PGNetController.RADIDAS_DIR);
		assertTrue(new File(data, PGNetController.PREF_FILE_NAME).isFile());

		Set<String> tables = new HashSet<String>();
		try (Connection con = c.getConnection(); ResultSet rs = con.getMetaData().getTables(null, null, null, new String[] {"TABLE"})) {
			while (rs.next()) {
				tables.add(rs.getString("TABLE_NAME"));
			}
		}
		assertTrue(tables.toString(), tables.containsAll(Set.of("MY_DATA", "ALL_DATA", "USER_INFO", "LOCATION_INDEX", "ENV_CODE", "TWEET_QUEUE")));

		Ui.waitFor(30, () -> Ui.httpStatus("http://localhost:" + PGNetController.DEFAULT_HTTP_PORT_NUM + "/index.htm") == 200);
		// the engine's version and the web content's
		assertEquals(2, Ui.countLabels("0.9.9.0"));
		Ui.waitFor(10, () -> Ui.find(javax.swing.JEditorPane.class, p -> p.getText().contains("/index.htm")) != null);

		// no browser here: the link offers to copy the address instead
		Thread open = new Thread(() -> c.openMainUrl(null));
		open.start();
		Ui.answer("browser_linkFail_title", JOptionPane.YES_OPTION);
		open.join(10000);
		// read only after the copy is done: AWT's X11 clipboard classes can deadlock when first
		// used by two threads at once
		assertEquals("http://localhost:8391/index.htm",
				Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
	}
}
