/*
 * Runs PGLog.main and one PGLog.pgSignal call, then reads radidas.log and signal.log from
 * Radidas/log under the folder Ui.newHome returns. It checks that each message appears only in its
 * own file.
 */
package com.fc2.pow2p.pgnet;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/** Log files in the data folder's log folder, the signal level in its own file. */
public class LoggingTest {

	@Test
	public void logsGoToTheLogFolder() throws Exception {
		File log = new File(Ui.newHome(), "Radidas/log");
		PGLog.main(new String[0]);
		PGLog.pgSignal(1234.5);
		String main = new String(Files.readAllBytes(new File(log, "radidas.log").toPath()), StandardCharsets.UTF_8);
		assertTrue(main, main.contains("It's info log") && main.contains("It's fatal log") && main.contains("test2"));
		String signal = new String(Files.readAllBytes(new File(log, "signal.log").toPath()), StandardCharsets.UTF_8);
		// The signal value must appear in signal.log only, while the test2 text from PGLog.main
		// must appear in the main log only.
		assertTrue(signal, signal.contains("1234.5") && !signal.contains("test2"));
		assertTrue(!main.contains("1234.5"));
	}
}
