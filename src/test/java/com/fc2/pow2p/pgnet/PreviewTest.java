/*
 * Starts the main methods of two frames and of the auth dialog, waits until both frames are
 * showing, then disposes of the dialog so that its main returns.
 */
package com.fc2.pow2p.pgnet;

import java.awt.Frame;
import java.awt.Window;

import javax.swing.JDialog;

import org.junit.Test;

/** The previews open their window alone. */
public class PreviewTest {

	@Test
	public void previewsOpenTheirWindows() throws Exception {
		Ui.newHome();
		PGNetMonitor.main(new String[0]);
		PGNetMonitorOrg.main(new String[0]);
		Ui.waitFor(20, () -> showingFrames() == 2);

		// the dialog is modal: its main blocks until it closes
		Thread dlog = new Thread(() -> PGNetAuthDlog.main(new String[0]));
		dlog.start();
		JDialog[] d = new JDialog[1];
		Ui.waitFor(20, () -> (d[0] = Ui.find(JDialog.class, x -> x instanceof PGNetAuthDlog)) != null);
		// Disposing of the dialog on the event thread ends the modal wait; the join below is
		// bounded.
		javax.swing.SwingUtilities.invokeAndWait(d[0]::dispose);
		dlog.join(10000);
	}

	private static int showingFrames() {
		int n = 0;
		for (Window w : Frame.getWindows()) {
			// A JDialog is not a Frame, so the dialog never adds to this count.
			if (w instanceof Frame && w.isShowing()) {
				n++;
			}
		}
		return n;
	}
}
