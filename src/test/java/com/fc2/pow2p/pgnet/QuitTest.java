package com.fc2.pow2p.pgnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.awt.event.WindowEvent;
import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.concurrent.TimeUnit;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * Closing the window while measuring asks, then everything stops and the JVM exits. The
 * program is started from the jar's own folder, with the jar named on the class path alone.
 */
public class QuitTest {

	/** The child JVM: starts the program, waits for measuring, then closes the window. */
	public static void main(String[] args) throws Exception {
		PGNetController c = Ui.start();
		Ui.waitFor(30, () -> Ui.httpStatus("http://localhost:" + PGNetController.DEFAULT_HTTP_PORT_NUM + "/index.htm") == 200);
		Ui.waitFor(60, () -> Ui.find(JLabel.class, l -> l.getText().equals(c.getText("gcWait.Running"))
				|| l.getText().startsWith(c.getText("gcWait.Wait").substring(0, 2))) != null);
		Frame frame = Ui.find(Frame.class, f -> true);
		SwingUtilities.invokeLater(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
		Ui.answer("PGNetMonitor.quit.confirmTitle", JOptionPane.YES_OPTION);
		// A working quit ends the JVM with 0 before this sleep ends. Exit code 3 makes the
		// parent's exit-value check fail.
		Thread.sleep(60000);
		System.exit(3); // quit did not end the JVM
	}

	@Test
	public void closingTheWindowQuits() throws Exception {
		File home = Ui.newHome();
		String classPath = System.getProperty("java.class.path");
		// The first class path entry is replaced by pgnet.jar, relative to the target folder. This
		// needs at least two entries, or indexOf returns -1 and substring throws.
		classPath = "pgnet.jar" + classPath.substring(classPath.indexOf(File.pathSeparator));
		// user.home points the child at the fresh home, so its database can be read here after it
		// exits.
		Process child = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Duser.home=" + home, "-cp", classPath, QuitTest.class.getName())
				.directory(new File("target")).inheritIO().start();
		boolean exited = child.waitFor(120, TimeUnit.SECONDS);
		// Forcibly ending a process that has already exited has no effect. After a timeout, it
		// keeps the child from outliving the test.
		child.destroyForcibly();
		assertTrue("exits", exited);
		assertEquals(0, child.exitValue());

		// the goodbye waits in the queue for the next start
		try (Connection con = DriverManager.getConnection("jdbc:derby:" + new File(home, "Radidas/database") + ";shutdown=false");
				ResultSet rs = con.createStatement().executeQuery(
						"select count(*) from tweet_queue where message like '%サーバーを停止します%'")) {
			rs.next();
			assertEquals(1, rs.getInt(1));
		}
	}
}
