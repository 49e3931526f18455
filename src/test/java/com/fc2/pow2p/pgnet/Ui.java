package com.fc2.pow2p.pgnet;

import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/** Test helpers: a throw-away home folder, waiting, and finding what the windows show. */
final class Ui {

	private Ui() {
	}

	/**
	 * Points user.home at a new folder, and puts the jar first on the class path as the start
	 * command does, so that WebService finds target/PGRadidas.war beside it. Must run before
	 * PGLog, WebService or the controller load.
	 */
	static File newHome() throws IOException {
		File home = Files.createTempDirectory("pgnet").toFile();
		System.setProperty("user.home", home.getPath());
		System.setProperty("java.class.path", new File("target/pgnet.jar").getAbsolutePath()
				+ File.pathSeparator + System.getProperty("java.class.path"));
		return home;
	}

	/** Writes the settings file that the program reads at start: key, value, key, value... */
	static void settings(File home, String... keyValues) throws IOException {
		Properties p = new Properties();
		for (int i = 0; i < keyValues.length; i += 2) {
			p.setProperty(keyValues[i], keyValues[i + 1]);
		}
		File dir = new File(home, PGNetController.RADIDAS_DIR);
		dir.mkdirs();
		try (OutputStream out = new FileOutputStream(new File(dir, PGNetController.PREF_FILE_NAME))) {
			p.store(out, null);
		}
	}

	/** Reads the settings file back. */
	static Properties settings(File home) throws IOException {
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(new File(home, PGNetController.RADIDAS_DIR + "/" + PGNetController.PREF_FILE_NAME))) {
			p.load(in);
		}
		return p;
	}

	/** Settings of a user logged in through the Twitter stand-in, with a location; more may follow. */
	static String[] loggedIn(twitterstub.TwitterStub stub, String name, String... more) {
		String[] token = stub.issueAccessToken(name);
		PGNetTwitter enc = new PGNetTwitter(null);
		String[] base = {"accessKey", enc.encrypt(token[0]), "accessSecret", enc.encrypt(token[1]),
				"location", "港", "locationX", "57", "locationY", "25", "locationZ", "6", "condition", "1"};
		String[] all = java.util.Arrays.copyOf(base, base.length + more.length);
		System.arraycopy(more, 0, all, base.length, more.length);
		return all;
	}

	/** Starts the program as its main does and waits until the database is up. */
	static PGNetController start() throws Exception {
		PGNetController.main(new String[0]);
		final PGNetController c = PGNetController.getInstance();
		waitFor(60, () -> c.getConnection() != null);
		return c;
	}

	static void waitFor(int seconds, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (System.currentTimeMillis() < end) {
			if (Boolean.TRUE.equals(condition.call())) {
				return;
			}
			Thread.sleep(200);
		}
		fail("condition not met in " + seconds + " s");
	}

	static int httpStatus(String url) {
		try {
			HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
			return con.getResponseCode();
		} catch (IOException e) {
			return -1;
		}
	}

	static <T extends Component> T find(Class<T> type, Predicate<T> test) {
		for (Window w : Window.getWindows()) {
			if (w.isShowing()) {
				T found = find(w, type, test);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static <T extends Component> T find(Component c, Class<T> type, Predicate<T> test) {
		if (type.isInstance(c) && test.test(type.cast(c))) {
			return type.cast(c);
		}
		if (c instanceof Container) {
			for (Component child : ((Container) c).getComponents()) {
				T found = find(child, type, test);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	static JLabel label(String text) {
		return find(JLabel.class, l -> text.equals(l.getText()));
	}

	static int countLabels(String text) {
		int[] n = new int[1];
		find(JLabel.class, l -> {
			if (text.equals(l.getText())) {
				n[0]++;
			}
			return false;
		});
		return n[0];
	}

	/** The showing dialog whose title is the bundle text of titleKey. */
	static JDialog dialog(String titleKey) throws Exception {
		String title = PGNetController.getInstance().getText(titleKey);
		JDialog[] d = new JDialog[1];
		waitFor(20, () -> (d[0] = find(JDialog.class, x -> title.equals(x.getTitle()))) != null);
		return d[0];
	}

	/** Answers the showing option dialog titled by titleKey, as its button would (YES_OPTION...). */
	static void answer(String titleKey, int option) throws Exception {
		JOptionPane pane = find(dialog(titleKey), JOptionPane.class, x -> true);
		SwingUtilities.invokeAndWait(() -> pane.setValue(option));
	}
}
