package com.fc2.pow2p.pgnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import org.junit.Test;

/** The audio input and measuring with the device stand-in (60 counts a minute). */
public class MeasuringTest {

	@Test
	public void inputIsChosenAndMeasuringFollowsTheDevice() throws Exception {
		File home = Ui.newHome();
		PGNetController c = Ui.start();

		// auto-start is on by default: measuring waits for counts, then shows the dose rate
		String waiting = c.getText("gcWait.Wait").substring(0, 2);
		Ui.waitFor(30, () -> Ui.find(JLabel.class, l -> l.getText().startsWith(waiting)) != null);
		assertTrue(Ui.find(JProgressBar.class, p -> true).isVisible());
		Ui.waitFor(60, () -> Ui.label(c.getText("gcWait.Running")) != null);
		JLabel dose = Ui.find(JLabel.class, l -> l.getText().matches("\\d+\\.\\d{3}"));
		JLabel cpm = Ui.find(JLabel.class, l -> l.getText().matches("\\d+\\.\\d"));
		double rate = Double.parseDouble(dose.getText());
		assertTrue(dose.getText(), rate > 1.5 && rate < 9);
		// The shown dose must equal the shown counts per minute times the coefficient, within
		// rounding of the displayed digits.
		assertEquals(Double.parseDouble(cpm.getText()) * PGNetController.CPM_DOSE_COEFFICIENT, rate, 0.01);
		// the signal level, like both versions, replaces its "-" placeholder
		assertEquals(null, Ui.label(c.getText("PGNetMonitor.label.text_1")));

		// Stop asks first; No keeps measuring, Yes stops
		JButton stop = Ui.find(JButton.class, b -> c.getText("btnStop").equals(b.getText()));
		// invokeLater, not invokeAndWait: the click opens a modal confirmation, and that would
		// block until this thread answers it.
		SwingUtilities.invokeLater(stop::doClick);
		Ui.answer("PGNetController.msg.stop.title", JOptionPane.NO_OPTION);
		// After No, measuring must still show running a second later.
		Thread.sleep(1000);
		assertNotNull(Ui.label(c.getText("gcWait.Running")));
		SwingUtilities.invokeLater(stop::doClick);
		Ui.answer("PGNetController.msg.stop.title", JOptionPane.YES_OPTION);
		Ui.waitFor(10, () -> Ui.label(c.getText("PGNetController.notMeasuring")) != null);

		// the device lock opens the input list and the auto-start box
		JComboBox<?> inputs = Ui.find(JComboBox.class, x -> true);
		JCheckBox autoStart = Ui.find(JCheckBox.class, x -> c.getText("chkAutoStart").equals(x.getText()));
		assertFalse(inputs.isEnabled());
		// The first toggle unlocks the controls. The second toggle below locks both again.
		c.toggleDeviceSettingsLock(null);
		assertTrue(inputs.isEnabled() && autoStart.isEnabled());
		assertEquals(c.getText("default_audio_port_name"), inputs.getItemAt(0));
		assertEquals("Geiger counter (stand-in)", inputs.getItemAt(1));
		SwingUtilities.invokeAndWait(() -> inputs.setSelectedIndex(1));
		// The choice is saved to the settings at once. Unchecking auto-start, which is on by
		// default, stores "0".
		assertEquals("Geiger counter (stand-in)", Ui.settings(home).getProperty("audioPort"));
		SwingUtilities.invokeAndWait(autoStart::doClick);
		assertEquals("0", Ui.settings(home).getProperty("autoStart"));
		c.toggleDeviceSettingsLock(null);
		assertFalse(inputs.isEnabled() || autoStart.isEnabled());

		// an input that cannot be opened shows the audio-port message
		c.changeInput("no such input");
		// A failed input shows the message. Switching to a working input removes it.
		assertNotNull(Ui.label(c.getText("msg.audioPortFailure")));
		c.changeInput("Geiger counter (stand-in)");
		assertEquals(null, Ui.label(c.getText("msg.audioPortFailure")));

		// a burst of noise stops measuring with the noise message
		c.startMeasure();
		Ui.waitFor(30, () -> Ui.find(JLabel.class, l -> l.getText().startsWith(waiting)) != null);
		// Twenty-five counts with no spacing are taken as noise. Measuring stops with TOO_NOISY.
		for (int i = 0; i < 25; i++) {
			c.notifyGeiger(0, 0);
		}
		Ui.waitFor(10, () -> Ui.label(c.getText("PGNetController.Geiger.CountErr.Msg")) != null);
		assertEquals(PGNetController.ServerStatusCode.TOO_NOISY, c.getServerStatusCode());
	}
}
