/*
 * Builds a modal dialog with two steps: open an authorization URL shown as an underlined link,
 * then authorize and obtain a PIN. It also has a "remember" checkbox and OK and Cancel buttons.
 * The one-argument constructor lays out the widgets with placeholder text. The four-argument
 * constructor calls it first, then stores the controller, owner and URL and replaces fonts and
 * texts with strings from the "viewBundle" resource bundle. The link, the checkbox and OK forward
 * to the controller and do nothing when it is null. lockScreen, partialUnlockScreen and retry move
 * the widgets between states, and the isValid flag decides whether link clicks are acted on.
 */
package com.fc2.pow2p.pgnet;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.border.EmptyBorder;

/**
 * Modal dialog guiding the user through the authorization steps.
 */
public class PGNetAuthDlog extends JDialog {

	/**
	 * This is passed to controller.openUrl on a link click; only the four-argument constructor
	 * sets it.
	 */
	private JFrame ownerFrame = null;
	/**
	 * setComplete sets this, and isProcessDone and isComplete read it; nothing here clears it.
	 */
	private boolean processDone = false;
	/**
	 * This is false from lockScreen until retry; while it is false, clicks on the link are
	 * ignored.
	 */
	private boolean isValid = true;

	private static final long serialVersionUID = 1L;
	private final JPanel contentPanel = new JPanel();

	private PGNetController controller = null;

	/**
	 * This is the URL opened on a link click; the constructor, setUrl and retry replace it.
	 */
	private String authorizationUrl = null;
	private JLabel label1_0;
	private JLabel lbl1_1;
	private JLabel lbl1_2;
	private JLabel label2;
	private JLabel lbl2_1;
	private JLabel lbl2_2;
	private JCheckBox chkRemember;
	private JButton okButton ;
	private JButton cancelButton;

	/**
	 * The bundle is loaded once at class initialization; if "viewBundle" is missing, getBundle
	 * throws and the class cannot be used.
	 */
	private static ResourceBundle resourceBundle = ResourceBundle.getBundle("viewBundle");

	/**
	 * Launch the application.
	 */
	public static void main(String[] args) {
		// This preview has no owner and no controller, so the link, the checkbox and OK do
		// nothing.
		try {
			PGNetAuthDlog dialog = new PGNetAuthDlog(null);
			dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
			dialog.setVisible(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected PGNetAuthDlog(PGNetController controller, JFrame parent, String url, boolean keepAccessToken) {
		// This must run first because it creates the labels, checkbox and buttons that the
		// following lines restyle.
		this(parent);

		this.ownerFrame = parent;
		this.controller = controller;
		this.setFont(new Font(PGNetMonitor.FONT_NAME, Font.BOLD, 13));
		this.setTitle(resourceBundle.getString("twdlg_title"));

		this.authorizationUrl = url;
		label1_0.setFont(new Font(PGNetMonitor.FONT_NAME, Font.BOLD, 13));
		lbl1_1.setFont(new Font(PGNetMonitor.FONT_NAME, Font.PLAIN, 13));
		lbl1_1.setText(resourceBundle.getString("twdlg_lbl_1_1"));
		lbl1_2.setFont(new Font(PGNetMonitor.MONO_FONT_NAME, Font.PLAIN, 11));
		// Wrapping the URL in HTML underline tags makes the label look like a hyperlink.
		lbl1_2.setText("<html><u>" + url + "</u></html>");

		label2.setFont(new Font(PGNetMonitor.FONT_NAME, Font.BOLD, 13));
		lbl2_1.setFont(new Font(PGNetMonitor.FONT_NAME, Font.PLAIN, 13));
		lbl2_1.setText(resourceBundle.getString("twdlg_lbl_2_1"));
		lbl2_2.setFont(new Font(PGNetMonitor.FONT_NAME, Font.PLAIN, 13));
		lbl2_2.setText(resourceBundle.getString("twdlg_lbl_2_2"));

		chkRemember.setFont(new Font(PGNetMonitor.FONT_NAME, Font.PLAIN, 13));
		chkRemember.setText(resourceBundle.getString("twdlg_rem_auth"));
		// setSelected fires no ActionEvent, so the checkbox listener does not push this initial
		// value to the controller.
		chkRemember.setSelected(keepAccessToken);

		okButton.setFont(new Font(PGNetMonitor.FONT_NAME, Font.PLAIN, 13));
		okButton.setText(resourceBundle.getString("twdlg_btn_ok"));
		cancelButton.setFont(new Font(PGNetMonitor.FONT_NAME, Font.PLAIN, 13));
		cancelButton.setText(resourceBundle.getString("twdlg_btn_cancel"));


	}

	/**
	 * The URL is set here as plain label text, without the HTML underline used elsewhere.
	 */
	public void setUrl(String url) {

		this.authorizationUrl = url;
		lbl1_2.setText(url);

	}

	/**
	 * Create the dialog.
	 */
	public PGNetAuthDlog(JFrame parent) {
		super(parent);

		this.setResizable(false);

		// Because the dialog is modal, setVisible(true) blocks the caller until the dialog is
		// hidden.
		this.setModal(true);
		this.setTitle("Twitter authorization");
		this.setBounds(100, 100, 630, 220);
		this.getContentPane().setLayout(new BorderLayout());
		this.contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		this.getContentPane().add(contentPanel, BorderLayout.CENTER);
		GridBagLayout gbl_contentPanel = new GridBagLayout();
		// The layout uses two columns and seven rows; the trailing MIN_VALUE weights absorb
		// rounding, and column 1 takes any extra width.
		gbl_contentPanel.columnWidths = new int[3];
		gbl_contentPanel.rowHeights = new int[8];
		gbl_contentPanel.columnWeights = new double[]{0.0, 1.0, Double.MIN_VALUE};
		gbl_contentPanel.rowWeights = new double[]{0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, Double.MIN_VALUE};
		contentPanel.setLayout(gbl_contentPanel);
		{
			this.label1_0 = new JLabel("1.");
			label1_0.setFont(new Font("Lucida Fax", Font.BOLD, 13));
			GridBagConstraints gbc_label = new GridBagConstraints();
			gbc_label.insets = new Insets(4, 4, 5, 5);
			gbc_label.gridx = 0;
			gbc_label.gridy = 0;
			contentPanel.add(label1_0, gbc_label);
		}
		{
			this.lbl1_1 = new JLabel("Open following URL");
			lbl1_1.setFont(new Font("Lucida Fax", Font.PLAIN, 13));
			GridBagConstraints gbc_lblNewLabel = new GridBagConstraints();
			gbc_lblNewLabel.anchor = GridBagConstraints.WEST;
			gbc_lblNewLabel.insets = new Insets(4, 0, 5, 0);
			gbc_lblNewLabel.gridx = 1;
			gbc_lblNewLabel.gridy = 0;
			contentPanel.add(lbl1_1, gbc_lblNewLabel);
		}

		this.lbl1_2 = new JLabel();
		// isValid and controller are read at click time, so lockScreen and retry change how a
		// click behaves.
		lbl1_2.addMouseListener(new MouseAdapter() {

			public void mouseClicked(MouseEvent e) {

				// controller is null when the dialog is built with the single-argument
				// constructor, as the preview does; the click then does nothing.
				if (isValid && controller != null) {
					controller.openUrl(ownerFrame, authorizationUrl);
				}

			}

		});
		lbl1_2.setForeground(Color.BLUE);
		lbl1_2.setFont(new Font("Lucida Fax", Font.PLAIN, 11));
		lbl1_2.setText("<html><u>http://www...</u></html>");
		GridBagConstraints gbc_lblHttp = new GridBagConstraints();
		gbc_lblHttp.insets = new Insets(2, 0, 6, 0);
		gbc_lblHttp.fill = GridBagConstraints.HORIZONTAL;
		gbc_lblHttp.gridx = 1;
		gbc_lblHttp.gridy = 1;
		contentPanel.add(lbl1_2, gbc_lblHttp);
		{
			this.label2 = new JLabel("2.");
			label2.setFont(new Font("Lucida Fax", Font.BOLD, 13));
			GridBagConstraints gbc_label = new GridBagConstraints();
			gbc_label.insets = new Insets(0, 4, 5, 5);
			gbc_label.gridx = 0;
			gbc_label.gridy = 2;
			contentPanel.add(label2, gbc_label);
		}
		{
			this.lbl2_1 = new JLabel("Authorize this app");
			lbl2_1.setFont(new Font("Lucida Fax", Font.PLAIN, 13));
			GridBagConstraints gbc_lblYouWillGet = new GridBagConstraints();
			gbc_lblYouWillGet.insets = new Insets(0, 0, 5, 0);
			gbc_lblYouWillGet.anchor = GridBagConstraints.WEST;
			gbc_lblYouWillGet.gridx = 1;
			gbc_lblYouWillGet.gridy = 2;
			contentPanel.add(lbl2_1, gbc_lblYouWillGet);
		}
		{
			this.lbl2_2 = new JLabel("and you will get PIN. code");
			lbl2_2.setFont(new Font("Lucida Fax", Font.PLAIN, 13));
			GridBagConstraints gbc_lblAndYouWill = new GridBagConstraints();
			gbc_lblAndYouWill.anchor = GridBagConstraints.WEST;
			gbc_lblAndYouWill.insets = new Insets(0, 0, 6, 0);
			gbc_lblAndYouWill.gridx = 1;
			gbc_lblAndYouWill.gridy = 3;
			contentPanel.add(lbl2_2, gbc_lblAndYouWill);
		}
		{
			JSeparator separator = new JSeparator();
			GridBagConstraints gbc_separator = new GridBagConstraints();
			gbc_separator.insets = new Insets(0, 0, 5, 0);
			gbc_separator.fill = GridBagConstraints.HORIZONTAL;
			gbc_separator.gridwidth = 2;
			gbc_separator.gridx = 0;
			gbc_separator.gridy = 4;
			contentPanel.add(separator, gbc_separator);
		}
		{
			// Each toggle sends the new state to the controller straight away, not when the dialog
			// closes.
			chkRemember = new JCheckBox("Remember authorization");
			chkRemember.addActionListener(new ActionListener() {

				public void actionPerformed(ActionEvent e) {

					if (controller != null) {
						controller.setKeepAccessToken(chkRemember.isSelected());
					}

				}

			});
			chkRemember.setFont(new Font("Lucida Fax", Font.PLAIN, 13));
			GridBagConstraints gbc_chckbxAllow = new GridBagConstraints();
			gbc_chckbxAllow.anchor = GridBagConstraints.WEST;
			gbc_chckbxAllow.insets = new Insets(0, 4, 5, 0);
			gbc_chckbxAllow.gridwidth = 2;
			gbc_chckbxAllow.gridx = 0;
			gbc_chckbxAllow.gridy = 5;
			contentPanel.add(chkRemember, gbc_chckbxAllow);
		}
		{
			JSeparator separator = new JSeparator();
			GridBagConstraints gbc_separator = new GridBagConstraints();
			gbc_separator.fill = GridBagConstraints.HORIZONTAL;
			gbc_separator.gridwidth = 2;
			gbc_separator.gridx = 0;
			gbc_separator.gridy = 6;
			contentPanel.add(separator, gbc_separator);
		}

		JPanel btnPanel = new JPanel();
		btnPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
		this.getContentPane().add(btnPanel, BorderLayout.SOUTH);
		{
			okButton = new JButton("OK");
			// OK stays disabled until partialUnlockScreen enables it; retry disables it again.
			okButton.setEnabled(false);
			okButton.addActionListener(new ActionListener() {

				public void actionPerformed(ActionEvent e) {

					if (controller == null) { return; }
					controller.linkToTwitter();

				}

			});
			okButton.setFont(new Font("Lucida Fax", Font.PLAIN, 13));
			okButton.setActionCommand("OK");
			btnPanel.add(okButton);
			// The Enter key triggers OK, but only while OK is enabled.
			getRootPane().setDefaultButton(okButton);
		}
		{
			cancelButton = new JButton("Cancel");
			cancelButton.addActionListener(new ActionListener() {

				public void actionPerformed(ActionEvent e) {

					// Cancel only hides the dialog; it is not disposed and processDone is left
					// unchanged.
					setVisible(false);

				}

			});
			cancelButton.setFont(new Font("Lucida Fax", Font.PLAIN, 13));
			cancelButton.setActionCommand("Cancel");
			btnPanel.add(cancelButton);
		}

	}

	public boolean isProcessDone() {
		return processDone;
	}

	/**
	 * This disables every control and greys the link, and isValid=false makes link clicks do
	 * nothing.
	 */
	public void lockScreen() {

		isValid = false;

		this.lbl1_2.setForeground(Color.GRAY);
		this.chkRemember.setEnabled(false);
		this.okButton.setEnabled(false);
		this.cancelButton.setEnabled(false);

	}

	/**
	 * This does not reset isValid or the link colour, so after lockScreen the link stays grey and
	 * inactive until retry.
	 */
	public void partialUnlockScreen() {

		this.chkRemember.setEnabled(true);
		this.okButton.setEnabled(true);
		this.cancelButton.setEnabled(true);

	}

	public boolean isSave() {

		return this.chkRemember.isSelected();

	}

	/**
	 * This restores the link's colour and clickability with a new URL; OK stays disabled until
	 * partialUnlockScreen is called.
	 */
	public void retry(String url) {

		isValid = true;

		this.lbl1_2.setForeground(Color.BLUE);
		this.authorizationUrl = url;
		this.lbl1_2.setText("<html><u>" + url + "</u></html>");
		this.chkRemember.setEnabled(true);
		this.okButton.setEnabled(false);
		this.cancelButton.setEnabled(true);

	}

	/**
	 * flag even if the process of this dialog is complete.
	 */
	protected void setComplete() { this.processDone = true; }
	/**
	 * This returns the same flag as isProcessDone.
	 */
	protected boolean isComplete() { return this.processDone; }

}
