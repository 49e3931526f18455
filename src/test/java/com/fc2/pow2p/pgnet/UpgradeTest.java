package com.fc2.pow2p.pgnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fc2.pow2p.pgnet.embed.DBService;

import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.JLabel;

import org.junit.Test;

/** A settings file of an older engine runs the database clean-up at start, or is refused. */
public class UpgradeTest {

	private static String log(File home) throws Exception {
		File f = new File(home, "Radidas/log/radidas.log");
		return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
	}

	@Test
	public void olderDataIsCleanedOrRefused() throws Exception {
		// an engine older than 0.9.8.3 is refused (in a JVM of its own: the program is a singleton)
		File old = Ui.newHome();
		Ui.settings(old, "engineVersion", "90700", "autoStart", "0");
		Process child = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Duser.home=" + old, "-cp", System.getProperty("java.class.path"), PGNetController.class.getName())
				.inheritIO().start();
		try {
			Ui.waitFor(60, () -> log(old).contains("Database migration failed"));
		} finally {
			child.destroyForcibly().waitFor(30, TimeUnit.SECONDS);
		}
		assertTrue(log(old).contains("まずバージョン0.9.8.3にアップしてから"));
		assertEquals("90700", Ui.settings(old).getProperty("engineVersion"));

		// a 0.9.8.3 database holding rows of the accounts that the clean-up names
		File home = Ui.newHome();
		Ui.settings(home, "engineVersion", "90803", "autoStart", "0");
		PGNetMigrationManager none = new PGNetMigrationManager();
		none.initialize(null, -1, 0);
		DBService db = new DBService(new File(home, "Radidas/database").getCanonicalPath(), null);
		assertTrue(db.start(none));
		try (Connection con = db.getConnection();
				PreparedStatement ps = con.prepareStatement("insert into all_data(timestamp, screen_name, x, y, env_code, dose_rate) values(?, ?, 57, 25, 1, ?)")) {
			String[][] rows = {{"2012-05-20 10:00:00", "sample_user_a"}, {"2012-05-20 10:30:00", "sample_user_b"},
					{"2012-05-20 10:30:00", "sample_user_c"}, {"2012-05-22 12:00:00", "sample_bot_b"},
					{"2012-05-23 12:00:00", "sample_bot_b"}, {"2012-05-20 11:00:00", "sample_user_e"}};
			for (String[] row : rows) {
				ps.setTimestamp(1, Timestamp.valueOf(row[0]));
				ps.setString(2, row[1]);
				ps.setBigDecimal(3, new BigDecimal("0.1"));
				ps.executeUpdate();
			}
		}
		db.stop();

		List<String> messages = new ArrayList<String>();
		PGNetController.main(new String[0]);
		// the message line of the window, still empty while the database starts
		Ui.waitFor(20, () -> Ui.label(" ") != null);
		JLabel message = Ui.label(" ");
		message.addPropertyChangeListener("text", e -> messages.add(String.valueOf(e.getNewValue())));
		PGNetController c = PGNetController.getInstance();
		Ui.waitFor(60, () -> c.getConnection() != null);
		assertEquals("90900", Ui.settings(home).getProperty("engineVersion"));
		assertTrue(messages.toString(), messages.contains("自局データベースの平均などを再計算ちう"));
		assertTrue(log(home).contains("sample_user_aのデータ"));

		List<String> left = new ArrayList<String>();
		try (Connection con = c.getConnection();
				ResultSet rs = con.createStatement().executeQuery("select screen_name, timestamp from all_data order by timestamp")) {
			while (rs.next()) {
				left.add(rs.getString(1) + " " + rs.getTimestamp(2));
			}
		}
		assertEquals(List.of("sample_user_b 2012-05-20 10:00:00.0", "sample_user_b 2012-05-20 10:30:00.0",
				"sample_bot_b 2012-05-23 12:00:00.0"), left);
	}
}
