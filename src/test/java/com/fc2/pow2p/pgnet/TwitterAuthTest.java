package com.fc2.pow2p.pgnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.Test;

import twitterstub.TwitterStub;

/** Twitter authorization through the stand-in, the approval callback and the window. */
public class TwitterAuthTest {

	private static final Pattern URL_IN_LABEL = Pattern.compile("<u>(.+)</u>");

	@Test
	public void authorizeRetryLoginAgainAndDeauthorize() throws Exception {
		TwitterStub stub = new TwitterStub(TwitterStub.DEFAULT_PORT);
		stub.start();
		File home = Ui.newHome();
		PGNetController c = Ui.start();
		JButton authorize = Ui.find(JButton.class, b -> c.getText("btnAuth").equals(b.getText()));
		assertTrue("locked at start", !authorize.isEnabled());
		c.toggleTwitterAuthSettingsLock(null);
		assertTrue(authorize.isEnabled());

		new Thread(() -> c.execAuthorize(null)).start();
		Ui.waitFor(20, () -> dialogUrl() != null);
		String firstUrl = dialogUrl();
		SwingUtilities.invokeAndWait(Ui.find(JCheckBox.class, x -> x.getParent() != null
				&& SwingUtilities.getWindowAncestor(x) instanceof PGNetAuthDlog)::doClick);

		// a wrong approval offers a retry with a new URL
		String token = firstUrl.substring(firstUrl.indexOf("oauth_token=") + 12);
		assertEquals(200, Ui.httpStatus("http://localhost:8391/cgi-bin/twitter/authorized.php?oauth_token=" + token + "&oauth_verifier=wrong"));
		Ui.answer("authfailed_title", JOptionPane.YES_OPTION);
		Ui.waitFor(20, () -> dialogUrl() != null && !firstUrl.equals(dialogUrl()));

		// the browser approves as alice and is sent back to the local web server
		HttpURLConnection approve = (HttpURLConnection) new URL(dialogUrl() + "&screen_name=alice").openConnection();
		approve.setInstanceFollowRedirects(false);
		String callback = approve.getHeaderField("Location");
		assertTrue(callback, callback.startsWith("http://localhost:8391/cgi-bin/twitter/authorized.php?"));
		assertEquals(200, Ui.httpStatus(callback));
		Ui.answer("authconf_title", JOptionPane.YES_OPTION);
		Ui.answer("authok_title", JOptionPane.OK_OPTION);
		Ui.waitFor(20, () -> Ui.find(JLabel.class, l -> l.getText().startsWith("alice - ")) != null);

		Properties ini = Ui.settings(home);
		assertNotNull("token saved", ini.getProperty("accessKey"));
		// posting starts: the start message goes out under alice's name
		Ui.waitFor(60, () -> stub.statuses().stream().anyMatch(s -> s.screenName.equals("alice") && s.text.contains("計測をはじめます")));

		// the saved token logs in as the next start does
		PGNetTwitter next = new PGNetTwitter(c);
		assertEquals(PGNetTwitter.LoginState.SUCCESS, next.login(ini.getProperty("accessKey"), ini.getProperty("accessSecret")));
		assertEquals("alice", next.getScreenName());

		JButton deauthorize = Ui.find(JButton.class, b -> c.getText("btnDeAuth").equals(b.getText()));
		Ui.waitFor(10, deauthorize::isEnabled);
		new Thread(() -> c.execDeauthorize(null)).start();
		Ui.answer("deauthdlg_title", JOptionPane.YES_OPTION);
		Ui.waitFor(20, () -> Ui.find(JLabel.class, l -> l.getText().startsWith(c.getText("screenname_notlogon") + " - ")) != null);
		assertNull(Ui.settings(home).getProperty("accessKey"));
		// a stored token that cannot be decoded is refused
		assertEquals(PGNetTwitter.LoginState.AUTHORIZATION_ERROR, new PGNetTwitter(c).login("not-a-token", "x"));
	}

	private static String dialogUrl() {
		JLabel l = Ui.find(JLabel.class, x -> SwingUtilities.getWindowAncestor(x) instanceof PGNetAuthDlog
				&& x.getText() != null && x.getText().contains("oauth_token="));
		if (l == null) {
			return null;
		}
		Matcher m = URL_IN_LABEL.matcher(l.getText());
		return m.find() ? m.group(1) : null;
	}

}
