/*
 * Builds and runs a fixed-size Swing window that shows measurement readings (dose rate, CPM,
 * error), an audio graph, a row of status LEDs and three lockable settings sections for device
 * input, HTTP port and bot authorization. The constructor builds every component in initialize(),
 * and show() later makes the frame visible on the AWT event thread. User actions go to a
 * PGNetController, with start, stop and quit each run on a new thread. The controller reports
 * state back through the public setters, which swap shared icons, texts and enabled flags. With a
 * null controller the window still builds, but it skips look-and-feel and font selection, and lock
 * clicks only print to standard error.
 */
package com.fc2.pow2p.pgnet;

import com.fc2.pow2p.pgnet.agent.PGNetPeakData;
import com.fc2.pow2p.pgnet.util.PGNetFolderOpener;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JSeparator;
import javax.swing.JSpinner;
import javax.swing.JSpinner.NumberEditor;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.UIManager.LookAndFeelInfo;
import javax.swing.WindowConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class PGNetMonitorOrg implements Runnable, PGNetMonitorView {

	/**
	 * Formats the rounded signal level with thousands grouping, at least one integer digit and up
	 * to fifteen fraction digits, dropping trailing zeros, so 0.0120 prints as 0.012. It is
	 * static, so every window shares one instance.
	 */
	private static NumberFormat PG_SIG_LEVEL_FORMAT = new DecimalFormat("#,##0.###############");

	/**
	 * Assigned once through setController. A null value leaves the window standalone: handlers
	 * either skip the call or print to standard error.
	 */
	private PGNetController controller = null;
	/**
	 * Must stay declared above the component fields at the bottom of the class. Instance field
	 * initializers run in textual order, and those initializers call getString on this bundle.
	 */
	private ResourceBundle resourceBundle = ResourceBundle.getBundle("viewBundle");

	/**
	 * Static and possibly replaced in initialize when a preferred installed font is found. The
	 * choice carries over to any later window, and it must be made before the component fonts
	 * below are created.
	 */
	protected static String FONT_NAME = "Display";
	protected static String MONO_FONT_NAME = Font.MONOSPACED;

	/**
	 * Set in initialize from the mrj.version system property and read again in run().
	 */
	boolean isMacOS = false;

	/**
	 * Cleared by lockAll. While false, the main URL and the three lock icons ignore clicks.
	 * Nothing in this class sets it back to true.
	 */
	private boolean linkActive = true;
	private ImageIcon iconLocked = null;
	private ImageIcon iconUnlocked = null;
	private ImageIcon iconRed = null;
	private ImageIcon iconGreen = null;
	private ImageIcon iconYellow = null;
	private ImageIcon iconStealth = null;
	private ImageIcon iconInactive = null;
	private ImageIcon iconCustom = null;

	/**
	 * botReady is set by setBotStatus and decides which of Authorize and Deauthorize is enabled
	 * when the auth section is unlocked. httpReady mirrors the last setHttpStatus value.
	 */
	private boolean botReady = false;
	private boolean httpReady = false;
	/**
	 * Set through setMeasuring. While true, quitJApp asks for confirmation before shutting down.
	 */
	private boolean measuring = false;

	/**
	 * Lock icon of the sharing section. It is created in initialize rather than as a final field
	 * like the other lock labels.
	 */
	private JLabel lblP = null;
	private JButton btnStart = null;
	private JButton btnStop = null;

	/**
	 * Stays false in this class, so btnStart starts enabled.
	 */
	private boolean autoStart = false;

	/**
	 * Allows only one non-null assignment. A second call after a controller is set throws
	 * IllegalStateException, even with the same controller. Passing null leaves the field null, so
	 * a later call can still set it.
	 */
	public void setController(PGNetController controller) {
		if (this.controller != null)
			throw new IllegalStateException();
		this.controller = controller;
	}

	/**
	 * Releases the frame without the confirmation dialog or the controller shutdown that quitJApp
	 * performs.
	 */
	public void disposeFrame() {
		frame.dispose();
	}

	/**
	 * Opens the window with no controller, so every action that needs one is skipped or only
	 * printed.
	 */
	public static void main(String[] args) {
		new PGNetMonitorOrg().show();
	}

	/**
	 * Queues run() on the AWT event thread. The components already exist because the constructor
	 * built them.
	 */
	public void show() {
		EventQueue.invokeLater(this);
	}

	/**
	 * On macOS, sets the screen menu bar and application name properties just before the frame is
	 * shown. Any exception is printed, and the window may then stay hidden.
	 */
	public void run() {
		try {
			if (isMacOS) {
				System.setProperty( "apple.laf.useScreenMenuBar", "true" ) ;
				System.setProperty ("com.apple.mrj.application.apple.menu.about.name", "JettyRunner");
			}
			frame.setVisible(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The controller is assigned before initialize because initialize checks it to decide whether
	 * to apply look-and-feel, fonts and localized LED captions.
	 */
	public PGNetMonitorOrg(PGNetController controller) {
		setController(controller);
		initialize();
	}

	/**
	 * Create the application.
	 */
	public PGNetMonitorOrg() {
		// Delegates with a null controller, which is the standalone mode that main uses.
		this(null);
	}

	/**
	 * Initialize the contents of the frame.
	 */
	private void initialize() {
		// Treats the presence of the mrj.version property as running on macOS and, in that case
		// only, installs the quit manager for this window.
		isMacOS = System.getProperty("mrj.version") != null;
		if (isMacOS) {
			new MRJQuitManager().install(this);
		}

		// Everything in this block runs only with a controller. A standalone window keeps the
		// default look-and-feel, the default font names and the hard-coded LED captions.
		if (controller != null)
		{
			// Maps display names to class names so the preferences can be looked up by name. The
			// order is Mac OS X first, then Windows (checked only when Windows Classic is
			// installed, falling back to Classic), then Nimbus. If none is found, the current
			// look-and-feel stays, and a failing setLookAndFeel is printed and ignored.
			Map<String, String> lookAndFeels = new HashMap<>();
			for (LookAndFeelInfo lnf : UIManager.getInstalledLookAndFeels()) {
				lookAndFeels.put(lnf.getName(), lnf.getClassName());
			}
			String theLookAndFeel = null;
			if (lookAndFeels.containsKey("Mac OS X"))
				theLookAndFeel = lookAndFeels.get("Mac OS X");
			else if (lookAndFeels.containsKey("Windows Classic")) {
				if (lookAndFeels.containsKey("Windows"))
					theLookAndFeel = lookAndFeels.get("Windows");
				else
					theLookAndFeel = lookAndFeels.get("Windows Classic");
			} else if (lookAndFeels.containsKey("Nimbus"))
				theLookAndFeel = lookAndFeels.get("Nimbus");

			if (theLookAndFeel != null) {
				try {
					UIManager.setLookAndFeel(theLookAndFeel);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			String language = Locale.getDefault().getLanguage();
			// Collects the installed font face names into a sorted set. The set is used only for
			// the membership tests below.
			Set<String> fontNames = new TreeSet<String>();
			{
				Font[] fonts = GraphicsEnvironment.getLocalGraphicsEnvironment().getAllFonts();
				for (Font f : fonts)
					fontNames.add(f.getFontName());
			}

			String ff = null;
			String monoff = null;
			// For a Japanese default locale, each list is scanned in priority order. The null
			// check keeps the first installed match, so when both the first and third entries
			// exist, the first wins. If no entry exists, the defaults stay.
			if ("ja".equals(language)) {
				String[] favorites = // 優先順位順、ほぼmacOSX基準
						new String[] { "Tokyo-Prop", "SeuratCID-L-83pv-RKSJ-H", "メイリオ", "ＭＳ Ｐゴシック", "Takao Pゴシック" };
				String[] monoFavorites = new String[] { "Tokyo-Mono", "Osaka-Mono", "ＭＳ ゴシック", "Takaoゴシック" };
				for (int i = 0, n = favorites.length; i < n; i++) {
					if (ff == null && fontNames.contains(favorites[i]))
						ff = favorites[i];
				}
				for (int i = 0, n = monoFavorites.length; i < n; i++) {
					if (monoff == null && fontNames.contains(monoFavorites[i]))
						monoff = monoFavorites[i];
				}

			} else { // その他
				// Other locales have empty preference lists, so the loops do nothing and the
				// default font names remain.
				String[] favorites = new String[0];
				String[] monoFavorites = new String[0];
				for (int i = 0, n = favorites.length; i < n; i++) {
					if (ff == null && fontNames.contains(favorites[i]))
						ff = favorites[i];
				}
				for (int i = 0, n = monoFavorites.length; i < n; i++) {
					if (monoff == null && fontNames.contains(monoFavorites[i]))
						monoff = monoFavorites[i];
				}
			}
			// The static defaults are replaced only when a match was found.
			if (ff != null)
				FONT_NAME = ff;
			if (monoff != null)
				MONO_FONT_NAME = monoff;

			// Replaces the placeholder captions of five status LEDs with localized bundle text.
			// lblSend already got its bundle text from its field initializer.
			lblHttp.setText(resourceBundle.getString("ledHttp"));
			lblDb.setText(resourceBundle.getString("ledDb"));
			lblBot.setText(resourceBundle.getString("ledTwitter"));
			lblMeasure.setText(resourceBundle.getString("ledMesure"));
			lblCollect.setText(resourceBundle.getString("ledCollect"));
		}

		// A newly built window starts with measuring false, so quitting asks for no confirmation
		// until setMeasuring(true) is called.
		measuring = false;

		// Loads every state icon once, and the setters below reuse these shared instances. Each
		// resource path has to resolve on the classpath, or ImageIcon construction fails.
		iconLocked = new ImageIcon(getClass().getResource("/com/fc2/pow2p/pgnet/img/locked.png"));
		iconUnlocked = new ImageIcon(getClass().getResource("/com/fc2/pow2p/pgnet/img/unlocked.png"));
		iconRed = new ImageIcon(getClass().getResource("/com/fc2/pow2p/pgnet/img/red.png"));
		iconGreen = new ImageIcon(getClass().getResource("/com/fc2/pow2p/pgnet/img/green.png"));
		iconInactive = new ImageIcon(getClass().getResource("/com/fc2/pow2p/pgnet/img/inactive.png"));
		iconYellow = new ImageIcon(getClass().getResource("/com/fc2/pow2p/pgnet/img/yellow.png"));
		iconStealth = new ImageIcon(getClass().getResource("/com/fc2/pow2p/pgnet/img/stealth.png"));
		iconCustom = new ImageIcon(getClass().getResource("/com/fc2/pow2p/pgnet/img/cleaning.png"));
		// Closing the window is routed to quitJApp, and the default close action is disabled, so
		// the confirmation dialog can cancel the close.
		frame = new JFrame();
		frame.addWindowListener(new java.awt.event.WindowAdapter() {
			@Override
			public void windowClosing(java.awt.event.WindowEvent e) {
				quitJApp();
			}
		});
		frame.setResizable(false);
		// The size is fixed at 483 by 472 pixels and the frame cannot be resized, so the grid
		// below is tuned for this one size.
		frame.setBounds(100, 100, 483, 472);
		frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

		// The grid has seven used columns plus a trailing filler entry with Double.MIN_VALUE
		// weight, and twenty rows. Columns 4 and 5 share extra width. Rows 7, 11 and 14 have an
		// 8-pixel minimum for the separators, and row 18 has a 16-pixel minimum.
		GridBagLayout gridBagLayout = new GridBagLayout();
		gridBagLayout.columnWidths = new int[] { 0, 0, 0, 0, 69, 0, 0, 0 };
		gridBagLayout.rowHeights = new int[] { 0, 0, 0, 0, 0, 0, 0, 8, 0, 0, 0, 8, 0, 0, 8, 0, 0, 0, 16, 0 };
		gridBagLayout.columnWeights = new double[] { 0.0, 0.0, 0.0, 0.0, 1.0, 1.0, 0.0, Double.MIN_VALUE };
		gridBagLayout.rowWeights = new double[] { 0.0, 0.0, 0.0, 1.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0,
				0.0, 0.0, 0.0, 0.0, 0.0, 0.0 };
		frame.getContentPane().setLayout(gridBagLayout);

		// The title fills row 0 across columns 0 to 5, next to the graph in column 6.
		JLabel lblTitle = new JLabel(resourceBundle.getString("pgmTitle"));
		lblTitle.setIcon(new ImageIcon(PGNetMonitorOrg.class.getResource("/com/fc2/pow2p/pgnet/img/server-logo.png")));
		lblTitle.setFont(new Font(FONT_NAME, Font.BOLD, 18));
		GridBagConstraints gbc_lblTitle = new GridBagConstraints();
		gbc_lblTitle.anchor = GridBagConstraints.SOUTH;
		gbc_lblTitle.weightx = 1.0;
		gbc_lblTitle.fill = GridBagConstraints.HORIZONTAL;
		gbc_lblTitle.gridwidth = 6;
		gbc_lblTitle.insets = new Insets(2, 4, 5, 5);
		gbc_lblTitle.gridx = 0;
		gbc_lblTitle.gridy = 0;
		frame.getContentPane().add(lblTitle, gbc_lblTitle);

		GridBagConstraints gbc_lblMainUrl = new GridBagConstraints();
		gbc_lblMainUrl.anchor = GridBagConstraints.SOUTH;
		gbc_lblMainUrl.fill = GridBagConstraints.HORIZONTAL;
		gbc_lblMainUrl.gridwidth = 6;
		gbc_lblMainUrl.insets = new Insets(0, 4, 5, 5);
		gbc_lblMainUrl.gridx = 0;
		gbc_lblMainUrl.gridy = 1;

		// Clicks on the URL do nothing after lockAll or without a controller. Otherwise the
		// controller opens the main URL with the frame as argument.
		lblMainUrl.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (!linkActive)
					return;
				if (controller != null)
					controller.openMainUrl(frame);
			}
		});
		lblMainUrl.setForeground(Color.BLUE);
		lblMainUrl.setFont(new Font(FONT_NAME, Font.PLAIN, 13));
		lblMainUrl.setBorder(null);

		lblMainUrl.setEditable(false);
		lblMainUrl.setOpaque(false);
		// The pane renders HTML so the link can be drawn in blue and underlined. setMainUrl later
		// replaces the whole document, so its argument is also parsed as HTML.
		lblMainUrl.setContentType("text/html");
		lblMainUrl.setText("<html><body><font color='blue'><u>http://localhost:8391/</u></font></body></html>");
		frame.getContentPane().add(lblMainUrl, gbc_lblMainUrl);

		GridBagConstraints gbc_lblConfiguration = new GridBagConstraints();
		gbc_lblConfiguration.fill = GridBagConstraints.HORIZONTAL;
		gbc_lblConfiguration.anchor = GridBagConstraints.SOUTH;
		gbc_lblConfiguration.gridwidth = 6;
		gbc_lblConfiguration.insets = new Insets(0, 4, 5, 5);
		gbc_lblConfiguration.gridx = 0;
		gbc_lblConfiguration.gridy = 2;
		// Small fixed size hints keep a long configuration name from widening the grid. With
		// horizontal fill, the label still stretches across its six columns.
		lblConfiguration.setMaximumSize(new Dimension(14, 18));
		lblConfiguration.setMinimumSize(new Dimension(12, 18));
		lblConfiguration.setPreferredSize(new Dimension(12, 18));
		lblConfiguration.setFont(new Font(FONT_NAME, Font.ITALIC, 12));
		lblConfiguration.setVerticalAlignment(SwingConstants.TOP);
		frame.getContentPane().add(lblConfiguration, gbc_lblConfiguration);

		// The audio graph occupies column 6 across rows 0 to 3, beside the title, URL,
		// configuration label and readings.
		GridBagConstraints gbc_panelGraph = new GridBagConstraints();
		gbc_panelGraph.insets = new Insets(0, 0, 5, 0);
		gbc_panelGraph.gridheight = 4;
		gbc_panelGraph.fill = GridBagConstraints.BOTH;
		gbc_panelGraph.gridx = 6;
		gbc_panelGraph.gridy = 0;
		frame.getContentPane().add(panelGraph, gbc_panelGraph);

		btnStart = new JButton(resourceBundle.getString("btnStart"));
		// startMeasure runs on a new thread so the event thread is not blocked while the
		// controller starts measuring.
		btnStart.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				new Thread(new Runnable() {

					@Override
					public void run() {
						if (controller != null)
							controller.startMeasure();
					}
				}).start();
			}
		});
		{
			GridBagConstraints gbc_progressCount = new GridBagConstraints();
			gbc_progressCount.fill = GridBagConstraints.HORIZONTAL;
			gbc_progressCount.gridwidth = 5;
			gbc_progressCount.insets = new Insets(0, 6, 5, 5);
			gbc_progressCount.gridx = 0;
			gbc_progressCount.gridy = 4;

			// The progress bar stays hidden until setCountVisible(true) shows it.
			progressCount.setVisible(false);
			frame.getContentPane().add(progressCount, gbc_progressCount);
		}
		{
			GridBagConstraints gbc_panel = new GridBagConstraints();
			gbc_panel.gridwidth = 4;
			gbc_panel.insets = new Insets(0, 4, 5, 5);
			gbc_panel.fill = GridBagConstraints.BOTH;
			gbc_panel.gridx = 0;
			gbc_panel.gridy = 3;
			// Relies on the default FlowLayout of JPanel. Zero gaps and left alignment keep the
			// dose rate flush with the left edge of its cell.
			FlowLayout flowLayout = (FlowLayout) panel_2.getLayout();
			flowLayout.setVgap(0);
			flowLayout.setHgap(0);
			flowLayout.setAlignment(FlowLayout.LEFT);
			frame.getContentPane().add(panel_2, gbc_panel);

			panel_2.add(lblDoseRate);
			lblDoseRate.setHorizontalAlignment(SwingConstants.LEFT);

			lblDoseRate.setFont(new Font(MONO_FONT_NAME, Font.BOLD, 24));

			lblDoseRate.setForeground(Color.BLACK);

			// This panel stacks CPM above error in columns 4 and 5 of row 3. Both start light grey
			// until setDoseRate recolors them.
			GridBagConstraints gbc_panel_1 = new GridBagConstraints();
			gbc_panel_1.gridwidth = 2;
			gbc_panel_1.insets = new Insets(0, 0, 5, 5);
			gbc_panel_1.fill = GridBagConstraints.BOTH;
			gbc_panel_1.gridx = 4;
			gbc_panel_1.gridy = 3;
			frame.getContentPane().add(panel, gbc_panel_1);
			panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
			panel.add(lblCpm);
			lblCpm.setFont(new Font(MONO_FONT_NAME, Font.PLAIN, 14));
			lblCpm.setForeground(Color.LIGHT_GRAY);
			panel.add(lblErr);
			lblErr.setFont(new Font(MONO_FONT_NAME, Font.BOLD, 16));
			lblErr.setForeground(Color.LIGHT_GRAY);
		}
		btnStart.setFont(new Font(FONT_NAME, Font.PLAIN, 13));
		btnStart.setEnabled(!autoStart);
		GridBagConstraints gbc_btnStart = new GridBagConstraints();
		gbc_btnStart.insets = new Insets(0, 0, 5, 5);
		gbc_btnStart.anchor = GridBagConstraints.NORTHEAST;
		gbc_btnStart.gridx = 5;
		gbc_btnStart.gridy = 4;
		frame.getContentPane().add(btnStart, gbc_btnStart);

		btnStop = new JButton(resourceBundle.getString("btnStop"));
		// Stop starts disabled. setStartStopEnabled and lockAll manage both buttons afterward.
		btnStop.setEnabled(false);
		btnStop.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Calls stopMeasure with false on a new thread, passing the frame, so the event
				// thread is not blocked.
				new Thread(new Runnable() {

					@Override
					public void run() {
						if (controller != null)
							controller.stopMeasure(frame, false);
					}
				}).start();
			}
		});
		btnStop.setFont(new Font(FONT_NAME, Font.PLAIN, 13));
		GridBagConstraints gbc_btnStop = new GridBagConstraints();
		gbc_btnStop.insets = new Insets(0, 0, 5, 4);
		gbc_btnStop.anchor = GridBagConstraints.NORTHEAST;
		gbc_btnStop.gridx = 6;
		gbc_btnStop.gridy = 4;
		frame.getContentPane().add(btnStop, gbc_btnStop);

		GridBagConstraints gbc_lblMessage = new GridBagConstraints();
		gbc_lblMessage.anchor = GridBagConstraints.WEST;
		gbc_lblMessage.fill = GridBagConstraints.HORIZONTAL;
		gbc_lblMessage.gridwidth = 7;
		gbc_lblMessage.insets = new Insets(0, 6, 5, 4);
		gbc_lblMessage.gridx = 0;
		gbc_lblMessage.gridy = 5;
		// Identical tiny size hints keep long messages from resizing the layout. The label takes
		// its width from the seven-column row it fills.
		lblMessage.setPreferredSize(new Dimension(4, 18));
		lblMessage.setMinimumSize(new Dimension(4, 18));
		lblMessage.setMaximumSize(new Dimension(4, 18));
		lblMessage.setFont(new Font(FONT_NAME, Font.PLAIN, 11));

		frame.getContentPane().add(lblMessage, gbc_lblMessage);

		GridBagConstraints gbc_panel_1 = new GridBagConstraints();
		gbc_panel_1.gridwidth = 7;
		gbc_panel_1.insets = new Insets(0, 4, 5, 0);
		gbc_panel_1.fill = GridBagConstraints.BOTH;
		gbc_panel_1.gridx = 0;
		gbc_panel_1.gridy = 6;
		frame.getContentPane().add(panel_1, gbc_panel_1);

		// The status LEDs sit in one horizontal row: HTTP, DB, bot, measure, send and collect.
		// Each starts with its own freshly loaded copy of the inactive image rather than the
		// shared iconInactive.
		panel_1.setLayout(new BoxLayout(panel_1, BoxLayout.X_AXIS));

		panel_1.add(lblHttp);
		lblHttp.setFont(new Font(FONT_NAME, Font.PLAIN, 11));
		lblHttp.setIcon(new ImageIcon(PGNetMonitorOrg.class.getResource("/com/fc2/pow2p/pgnet/img/inactive.png")));

		panel_1.add(lblDb);
		lblDb.setFont(new Font(FONT_NAME, Font.PLAIN, 11));
		lblDb.setIcon(new ImageIcon(PGNetMonitorOrg.class.getResource("/com/fc2/pow2p/pgnet/img/inactive.png")));

		panel_1.add(lblBot);
		lblBot.setFont(new Font(FONT_NAME, Font.PLAIN, 11));
		lblBot.setIcon(new ImageIcon(PGNetMonitorOrg.class.getResource("/com/fc2/pow2p/pgnet/img/inactive.png")));

		lblMeasure.setIcon(new ImageIcon(PGNetMonitorOrg.class.getResource("/com/fc2/pow2p/pgnet/img/inactive.png")));
		lblMeasure.setFont(new Font(FONT_NAME, Font.PLAIN, 11));
		panel_1.add(lblMeasure);
		lblSend.setFont(new Font(FONT_NAME, Font.PLAIN, 11));
		lblSend.setIcon(new ImageIcon(PGNetMonitorOrg.class.getResource("/com/fc2/pow2p/pgnet/img/inactive.png")));
		panel_1.add(lblSend);
		lblCollect.setIcon(new ImageIcon(PGNetMonitorOrg.class.getResource("/com/fc2/pow2p/pgnet/img/inactive.png")));
		lblCollect.setFont(new Font(FONT_NAME, Font.PLAIN, 11));
		panel_1.add(lblCollect);
		GridBagConstraints gbc_separator0 = new GridBagConstraints();
		gbc_separator0.insets = new Insets(2, 0, 5, 0);
		gbc_separator0.fill = GridBagConstraints.HORIZONTAL;
		gbc_separator0.gridwidth = 7;
		gbc_separator0.gridx = 0;
		gbc_separator0.gridy = 7;
		frame.getContentPane().add(separator0, gbc_separator0);
		GridBagConstraints gbc_lblPocketGeigerSettings = new GridBagConstraints();
		gbc_lblPocketGeigerSettings.gridwidth = 6;
		gbc_lblPocketGeigerSettings.fill = GridBagConstraints.HORIZONTAL;
		gbc_lblPocketGeigerSettings.insets = new Insets(0, 4, 2, 5);
		gbc_lblPocketGeigerSettings.gridx = 0;
		gbc_lblPocketGeigerSettings.gridy = 8;
		lblPocketGeigerSettings.setFont(new Font(FONT_NAME, Font.BOLD, 11));
		lblPocketGeigerSettings.setIcon(new ImageIcon(
				PGNetMonitorOrg.class.getResource("/com/fc2/pow2p/pgnet/img/inactive.png")));
		frame.getContentPane().add(lblPocketGeigerSettings, gbc_lblPocketGeigerSettings);
		lblPocketGeigerSettings
				.setToolTipText(resourceBundle.getString("tpPGSettings"));

		// Clicking this lock asks the controller to toggle the device settings lock.
		// lockConfigSettings is the method that swaps this icon and enables or disables the
		// controls.
		GridBagConstraints gbc_labelLockDeviceSettings = new GridBagConstraints();
		gbc_labelLockDeviceSettings.anchor = GridBagConstraints.EAST;
		gbc_labelLockDeviceSettings.insets = new Insets(0, 0, 2, 4);
		gbc_labelLockDeviceSettings.gridx = 6;
		gbc_labelLockDeviceSettings.gridy = 8;
		labelLockDeviceSettings.setIcon(new ImageIcon(PGNetMonitorOrg.class
				.getResource("/com/fc2/pow2p/pgnet/img/locked.png")));
		frame.getContentPane().add(labelLockDeviceSettings, gbc_labelLockDeviceSettings);
		labelLockDeviceSettings.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (!linkActive)
					return;
				if (controller == null)
					System.err.println("toggle device lock");
				else
					controller.toggleDeviceSettingsLock(frame);
			}
		});

		// //////////////////////////////////////////////////////////////////////
		// LabelSpacerCol1
		// //////////////////////////////////////////////////////////////////////
		GridBagConstraints gbc_labelSpacerCol1 = new GridBagConstraints();
		gbc_labelSpacerCol1.insets = new Insets(0, 0, 5, 5);
		gbc_labelSpacerCol1.gridx = 0;
		gbc_labelSpacerCol1.gridy = 9;
		frame.getContentPane().add(labelSpacerCol1, gbc_labelSpacerCol1);

		GridBagConstraints gbc_lblAudioPort = new GridBagConstraints();
		gbc_lblAudioPort.anchor = GridBagConstraints.WEST;
		gbc_lblAudioPort.insets = new Insets(0, 0, 5, 5);
		gbc_lblAudioPort.gridwidth = 2;
		gbc_lblAudioPort.gridx = 1;
		gbc_lblAudioPort.gridy = 9;
		lblAudioPort.setFont(new Font(FONT_NAME, Font.PLAIN, 11));
		frame.getContentPane().add(lblAudioPort, gbc_lblAudioPort);
		GridBagConstraints gbc_comboAudioPort = new GridBagConstraints();
		gbc_comboAudioPort.gridwidth = 3;
		gbc_comboAudioPort.insets = new Insets(0, 0, 5, 4);
		gbc_comboAudioPort.fill = GridBagConstraints.HORIZONTAL;
		gbc_comboAudioPort.gridx = 4;
		gbc_comboAudioPort.gridy = 9;
		comboAudioPort.setEnabled(false);
		// Sends every selection change to the controller, including changes caused by filling the
		// model in setComboAudioPortItems. The combo box starts disabled, and only
		// lockConfigSettings(false) enables it.
		comboAudioPort.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				controller.changeInput(comboAudioPort.getSelectedItem().toString());
			}
		});
		comboAudioPort.setFont(new Font(FONT_NAME, Font.PLAIN, 11));
		frame.getContentPane().add(comboAudioPort, gbc_comboAudioPort);
		GridBagConstraints gbc_labelSpacerCol2 = new GridBagConstraints();
		gbc_labelSpacerCol2.insets = new Insets(0, 0, 5, 5);
		gbc_labelSpacerCol2.gridx = 1;
		gbc_labelSpacerCol2.gridy = 10;
		frame.getContentPane().add(labelSpacerCol2, gbc_labelSpacerCol2);
		GridBagConstraints gbc_chkAutoStart = new GridBagConstraints();
		gbc_chkAutoStart.anchor = GridBagConstraints.WEST;
		gbc_chkAutoStart.gridwidth = 6;

		// Forwards the checkbox state to the controller. setAutoStart changes the checkbox through
		// setSelected, which fires no action event, so controller updates do not echo back.
		chkAutoStart.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (controller != null)
					controller.setAutoStart(chkAutoStart.isSelected());
			}
		});
		chkAutoStart.setEnabled(false);
		chkAutoStart.setFont(new Font(FONT_NAME, Font.PLAIN, 11));

		gbc_chkAutoStart.insets = new Insets(0, 0, 5, 4);
		gbc_chkAutoStart.gridx = 1;
		gbc_chkAutoStart.gridy = 10;
		frame.getContentPane().add(chkAutoStart, gbc_chkAutoStart);
		GridBagConstraints gbc_separator1 = new GridBagConstraints();
		gbc_separator1.fill = GridBagConstraints.HORIZONTAL;
		gbc_separator1.gridwidth = 7;
		gbc_separator1.insets = new Insets(2, 0, 5, 0);
		gbc_separator1.gridx = 0;
		gbc_separator1.gridy = 11;
		frame.getContentPane().add(separator1, gbc_separator1);

		GridBagConstraints gbc_lblSharingSettings = new GridBagConstraints();
		gbc_lblSharingSettings.gridwidth = 6;
		gbc_lblSharingSettings.fill = GridBagConstraints.HORIZONTAL;
		gbc_lblSharingSettings.insets = new Insets(0, 4, 2, 5);
		gbc_lblSharingSettings.gridx = 0;
		gbc_lblSharingSettings.gridy = 12;
		lblSharingSettings.setFont(new Font(FONT_NAME, Font.BOLD, 11));
		lblSharingSettings.setIcon(new ImageIcon(PGNetMonitorOrg.class
				.getResource("/com/fc2/pow2p/pgnet/img/inactive.png")));
		frame.getContentPane().add(lblSharingSettings, gbc_lblSharingSettings);
		lblSharingSettings.setToolTipText(resourceBundle.getString("tpSharingSettings"));

		lblP = new JLabel("");
		// Lock icon of the sharing section. Clicks go to toggleSharingSettingsLock, and
		// lockSharingSettings swaps the icon.
		lblP.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (!linkActive)
					return;
				if (controller == null)
					System.err.println("toggle sharing lock");
				else
					controller.toggleSharingSettingsLock(frame);
			}
		});
		lblP.setHorizontalAlignment(SwingConstants.RIGHT);
		lblP.setIcon(iconLocked);
		GridBagConstraints gbc_label = new GridBagConstraints();
		gbc_label.anchor = GridBagConstraints.NORTHEAST;
		gbc_label.insets = new Insets(0, 0, 2, 4);
		gbc_label.gridx = 6;
		gbc_label.gridy = 12;
		frame.getContentPane().add(lblP, gbc_label);
		GridBagConstraints gbc_lblPortNo = new GridBagConstraints();
		gbc_lblPortNo.insets = new Insets(0, 0, 0, 5);
		gbc_lblPortNo.anchor = GridBagConstraints.WEST;
		gbc_lblPortNo.gridwidth = 3;
		gbc_lblPortNo.gridx = 1;
		gbc_lblPortNo.gridy = 13;
		lblPortNo.setFont(new Font(FONT_NAME, Font.PLAIN, 11));
		frame.getContentPane().add(lblPortNo, gbc_lblPortNo);
		GridBagConstraints gbc_spinner = new GridBagConstraints();
		gbc_spinner.anchor = GridBagConstraints.WEST;
		gbc_spinner.gridwidth = 2;
		gbc_spinner.insets = new Insets(0, 0, 0, 5);
		gbc_spinner.gridx = 4;
		gbc_spinner.gridy = 13;
		// Enables reset only while the spinner is unlocked and the port differs from the default.
		// Example: stepping from the default to default+1 enables reset. Pressing reset sets the
		// default back, which fires this listener again and disables the button.
		spinnerPort.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				int port = ((Number) spinnerPort.getValue()).intValue();
				if (spinnerPort.isEnabled())
					btnResetPort.setEnabled(port != PGNetController.DEFAULT_HTTP_PORT_NUM);
			}
		});
		spinnerPort.setEnabled(false);
		spinnerPort.setFont(new Font(FONT_NAME, Font.PLAIN, 11));
		frame.getContentPane().add(spinnerPort, gbc_spinner);

		// The 0000 pattern shows the port without grouping, so 8500 appears as 8500 rather than
		// 8,500. The text field is read-only, so values change only through the arrows within the
		// model's 8000 to 9000 range.
		NumberEditor editor = new JSpinner.NumberEditor(spinnerPort, "0000");
		spinnerPort.setEditor(editor);
		JFormattedTextField txt = editor.getTextField();
		txt.setEditable(false);
		txt.setFont(new Font(FONT_NAME, Font.PLAIN, 11));
		spinnerPort.setPreferredSize(new Dimension(64, 28));
		spinnerPort.setToolTipText(resourceBundle.getString("tpSpnPort"));
		GridBagConstraints gbc_btnResetPort = new GridBagConstraints();
		gbc_btnResetPort.insets = new Insets(0, 0, 0, 4);
		gbc_btnResetPort.anchor = GridBagConstraints.EAST;
		gbc_btnResetPort.gridx = 6;
		gbc_btnResetPort.gridy = 13;
		btnResetPort.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				spinnerPort.setValue(PGNetController.DEFAULT_HTTP_PORT_NUM);
			}
		});
		btnResetPort.setEnabled(false);
		btnResetPort.setFont(new Font(FONT_NAME, Font.PLAIN, 9));
		frame.getContentPane().add(btnResetPort, gbc_btnResetPort);
		btnResetPort.setToolTipText(resourceBundle.getString("tpBtnResetPort"));
		// //////////////////////////////////////////////////////////////////////
		// LabelSpacerCol1
		// //////////////////////////////////////////////////////////////////////
		GridBagConstraints gbc_labelSpacerCol12 = new GridBagConstraints();
		gbc_labelSpacerCol12.insets = new Insets(0, 0, 0, 5);
		gbc_labelSpacerCol12.anchor = GridBagConstraints.WEST;
		gbc_labelSpacerCol12.gridwidth = 2;
		gbc_labelSpacerCol12.gridx = 4;
		gbc_labelSpacerCol12.gridy = 14;

		// //////////////////////////////////////////////////////////////////////
		// Separator2
		// //////////////////////////////////////////////////////////////////////
		GridBagConstraints gbc_separator2 = new GridBagConstraints();
		gbc_separator2.fill = GridBagConstraints.HORIZONTAL;
		gbc_separator2.gridwidth = 7;
		gbc_separator2.insets = new Insets(2, 0, 5, 0);
		gbc_separator2.gridx = 0;
		gbc_separator2.gridy = 14;
		frame.getContentPane().add(separator2, gbc_separator2);
		// //////////////////////////////////////////////////////////////////////
		// BotSettings
		// //////////////////////////////////////////////////////////////////////
		GridBagConstraints gbc_labelBotSettings = new GridBagConstraints();
		gbc_labelBotSettings.anchor = GridBagConstraints.WEST;
		gbc_labelBotSettings.gridwidth = 6;
		gbc_labelBotSettings.insets = new Insets(0, 4, 2, 5);
		gbc_labelBotSettings.gridx = 0;
		gbc_labelBotSettings.gridy = 15;
		labelTwitterAuth.setFont(new Font(FONT_NAME, Font.BOLD, 11));
		labelTwitterAuth.setIcon(new ImageIcon(PGNetMonitorOrg.class
				.getResource("/com/fc2/pow2p/pgnet/img/inactive.png")));
		frame.getContentPane().add(labelTwitterAuth, gbc_labelBotSettings);
		labelTwitterAuth.setToolTipText(resourceBundle.getString("tpAuthSettings"));

		GridBagConstraints gbc_labelLockAuthSettings = new GridBagConstraints();
		gbc_labelLockAuthSettings.anchor = GridBagConstraints.EAST;
		gbc_labelLockAuthSettings.insets = new Insets(0, 0, 2, 4);
		gbc_labelLockAuthSettings.gridx = 6;
		gbc_labelLockAuthSettings.gridy = 15;
		labelLockTwitterAuth.setIcon(new ImageIcon(PGNetMonitorOrg.class
				.getResource("/com/fc2/pow2p/pgnet/img/locked.png")));
		frame.getContentPane().add(labelLockTwitterAuth, gbc_labelLockAuthSettings);
		// Clicks go to toggleTwitterAuthSettingsLock, and lockTwitterAuthSettings swaps this icon.
		labelLockTwitterAuth.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (!linkActive)
					return;
				if (controller == null)
					System.err.println("toggle auth lock");
				else
					controller.toggleTwitterAuthSettingsLock(frame);
			}
		});

		GridBagConstraints gbc_btnAuth = new GridBagConstraints();
		gbc_btnAuth.anchor = GridBagConstraints.EAST;
		gbc_btnAuth.insets = new Insets(0, 0, 0, 5);
		gbc_btnAuth.gridx = 5;
		gbc_btnAuth.gridy = 16;

		// Authorize and Deauthorize start disabled. lockTwitterAuthSettings later enables one of
		// them depending on botReady.
		btnAuth.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				controller.execAuthorize(frame);
			}
		});
		btnAuth.setEnabled(false);
		btnAuth.setFont(new Font(FONT_NAME, Font.PLAIN, 11));
		frame.getContentPane().add(btnAuth, gbc_btnAuth);

		GridBagConstraints gbc_btnDeauth = new GridBagConstraints();
		gbc_btnDeauth.insets = new Insets(0, 0, 0, 4);
		gbc_btnDeauth.anchor = GridBagConstraints.EAST;
		gbc_btnDeauth.gridx = 6;
		gbc_btnDeauth.gridy = 16;
		btnDeauth.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				controller.execDeauthorize(frame);
			}
		});
		btnDeauth.setEnabled(false);
		btnDeauth.setFont(new Font(FONT_NAME, Font.PLAIN, 11));
		frame.getContentPane().add(btnDeauth, gbc_btnDeauth);
		GridBagConstraints gbc_separator = new GridBagConstraints();
		gbc_separator.gridwidth = 7;
		gbc_separator.insets = new Insets(0, 0, 5, 0);
		gbc_separator.gridx = 0;
		gbc_separator.gridy = 17;
		frame.getContentPane().add(separator, gbc_separator);

		// The bottom row holds the folder buttons and the signal level readout. Its weighty of 0.8
		// makes row 18 share leftover height with row 3, which has row weight 1.0.
		GridBagConstraints gbc_panel_4 = new GridBagConstraints();
		gbc_panel_4.anchor = GridBagConstraints.WEST;
		gbc_panel_4.weighty = 0.8;
		gbc_panel_4.fill = GridBagConstraints.VERTICAL;
		gbc_panel_4.gridwidth = 7;
		gbc_panel_4.insets = new Insets(0, 4, 0, 0);
		gbc_panel_4.gridx = 0;
		gbc_panel_4.gridy = 18;
		frame.getContentPane().add(panel_4, gbc_panel_4);
		panel_4.setLayout(new BoxLayout(panel_4, BoxLayout.X_AXIS));

		btnOpenDataFolder.setFont(new Font(FONT_NAME, Font.PLAIN, 9));
		// Both folder buttons are enabled only if PGNetFolderOpener reports availability, which is
		// checked once at build time.
		btnOpenDataFolder.setEnabled(PGNetFolderOpener.isAvailable());
		btnOpenDataFolder.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (controller != null)
					controller.openDataFolder();
			}
		});
		panel_4.add(btnOpenDataFolder);

		btnOpenLogFolder.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (controller != null)
					controller.openLogFolder();
			}
		});
		btnOpenLogFolder.setFont(new Font(FONT_NAME, Font.PLAIN, 9));
		btnOpenLogFolder.setEnabled(PGNetFolderOpener.isAvailable());
		panel_4.add(btnOpenLogFolder);
		lblPgSigLbl.setFont(new Font(FONT_NAME, Font.PLAIN, 9));

		panel_4.add(lblPgSigLbl);
		panel_4.add(labelPgSignalLevel);

		// The version footer sits right-aligned in row 19 and fills vertically.
		GridBagConstraints gbc_panel_3 = new GridBagConstraints();
		gbc_panel_3.anchor = GridBagConstraints.EAST;
		gbc_panel_3.insets = new Insets(0, 4, 0, 4);
		gbc_panel_3.gridwidth = 7;
		gbc_panel_3.fill = GridBagConstraints.VERTICAL;
		gbc_panel_3.gridx = 0;
		gbc_panel_3.gridy = 19;
		frame.getContentPane().add(panel_3, gbc_panel_3);
		panel_3.setLayout(new BoxLayout(panel_3, BoxLayout.X_AXIS));
		lblNewLabel.setFont(new Font(FONT_NAME, Font.PLAIN, 11));
		panel_3.add(lblNewLabel);
		lblEngineVersion.setFont(new Font(FONT_NAME, Font.PLAIN, 11));

		panel_3.add(lblEngineVersion);
		label_2.setFont(new Font(FONT_NAME, Font.PLAIN, 11));
		panel_3.add(label_2);
		lblVersion.setFont(new Font(FONT_NAME, Font.PLAIN, 11));
		panel_3.add(lblVersion);
		lblServerVersion.setFont(new Font(FONT_NAME, Font.PLAIN, 11));

		panel_3.add(lblServerVersion);
	}

	/**
	 * Asks for confirmation only while measuring, and any answer other than Yes keeps the window
	 * open. Without a controller the JVM exits at once. With one, controller.quit runs on a new
	 * thread and the frame is hidden and disposed only after quit returns. This path does not call
	 * System.exit.
	 */
	public void quitJApp() {
		if (measuring) {
			if (javax.swing.JOptionPane.showConfirmDialog(
					null,
					resourceBundle.getString("PGNetMonitor.quit.confirm"),
					resourceBundle.getString("PGNetMonitor.quit.confirmTitle"),
					javax.swing.JOptionPane.YES_NO_OPTION) != javax.swing.JOptionPane.YES_OPTION) {

				return;
			}
		}

		if (controller == null) {
			frame.setVisible(false);
			frame.dispose();
			System.exit(0);
		} else {
			new Thread(new Runnable() {

				@Override
				public void run() {
					controller.quit();

					frame.setVisible(false);
					frame.dispose();
				}
			}).start();
		}
	}

	public void setMeasuring(boolean m) {
		measuring = m;
	}

	/**
	 * Returns a fixed name. Because it is protected, a subclass can supply another name.
	 */
	protected String getConfigurationName() {
		return "Base configuration";
	}

	/**
	 * botReady is true only for LOGGED_IN. The auth section header is green whenever authActive is
	 * true, whatever the login state. The bot LED is green when logged in, inactive when logged
	 * out and red for any other state. The buttons are not refreshed here; the new botReady takes
	 * effect at the next lockTwitterAuthSettings call.
	 */
	public void setBotStatus(PGNetController.TwitterState stat, boolean authActive) {
		botReady = stat == PGNetController.TwitterState.LOGGED_IN;
		if (authActive) {
			labelTwitterAuth.setIcon(iconGreen);
		} else {
			labelTwitterAuth.setIcon(iconInactive);
		}
		switch (stat) {
		case LOGGED_IN:
			lblBot.setIcon(iconGreen);
			break;
		case LOGGED_OUT:
			lblBot.setIcon(iconInactive);
			break;
		default:
			lblBot.setIcon(iconRed);
			break;
		}
	}

	public void setHttpStatus(boolean active) {
		httpReady = active;
		if (httpReady) {
			lblHttp.setIcon(iconGreen);
		} else {
			lblHttp.setIcon(iconInactive);
		}
	}

	/**
	 * CLEAN_UP shows the cleaning icon. A value not listed leaves the icon unchanged, and a null
	 * stat throws NullPointerException from the enum switch.
	 */
	public void setDBStatus(PGNetController.DBStatus stat) {
		switch (stat) {
		case INACTIVE:
			lblDb.setIcon(iconInactive);
			break;
		case ACTIVE:
			lblDb.setIcon(iconGreen);
			break;
		case CLEAN_UP:
			lblDb.setIcon(iconCustom);
			break;
		}
	}

	/**
	 * Maps the boolean form onto the two basic states: true gives ACTIVE and false gives INACTIVE.
	 */
	public void setDBStatus(boolean active) {
		setDBStatus(active ? PGNetController.DBStatus.ACTIVE : PGNetController.DBStatus.INACTIVE);
	}

	/**
	 * Locking disables the audio input and auto-start controls, and unlocking enables both. Only
	 * the lock icon changes, not the section header icon.
	 */
	public void lockConfigSettings(boolean lock) {
		if (lock) {
			comboAudioPort.setEnabled(false);
			chkAutoStart.setEnabled(false);
			labelLockDeviceSettings.setIcon(iconLocked);
		} else {
			comboAudioPort.setEnabled(true);
			chkAutoStart.setEnabled(true);
			labelLockDeviceSettings.setIcon(iconUnlocked);
		}
	}

	/**
	 * Unlocking recomputes the reset button from the current port, because the spinner listener
	 * ignores changes made while the spinner is disabled. Example: if setHttpPort sets a
	 * non-default port while the section is locked, reset becomes enabled on unlock.
	 */
	public void lockSharingSettings(boolean lock) {
		if (lock) {
			spinnerPort.setEnabled(false);
			btnResetPort.setEnabled(false);
			lblP.setIcon(iconLocked);
		} else {
			spinnerPort.setEnabled(true);
			btnResetPort.setEnabled(getHttpPortNumber() != PGNetController.DEFAULT_HTTP_PORT_NUM);
			lblP.setIcon(iconUnlocked);
		}
	}

	/**
	 * When locked, neither button is usable. When unlocked, exactly one is enabled: Deauthorize if
	 * botReady, otherwise Authorize.
	 */
	public void lockTwitterAuthSettings(boolean lock) {
		if (lock) {
			btnAuth.setEnabled(false);
			btnDeauth.setEnabled(false);
			labelLockTwitterAuth.setIcon(iconLocked);
		} else {
			if (botReady) {
				btnAuth.setEnabled(false);
				btnDeauth.setEnabled(true);
			} else {
				btnAuth.setEnabled(true);
				btnDeauth.setEnabled(false);
			}
			labelLockTwitterAuth.setIcon(iconUnlocked);
		}
	}

	/**
	 * Disables every control and greys the three section headers. The lock icons, folder buttons
	 * and LED row are left as they are.
	 */
	public void lockAll() {
		linkActive = false;
		btnStart.setEnabled(false);
		btnStop.setEnabled(false);
		comboAudioPort.setEnabled(false);
		chkAutoStart.setEnabled(false);
		spinnerPort.setEnabled(false);
		btnResetPort.setEnabled(false);
		btnAuth.setEnabled(false);
		btnDeauth.setEnabled(false);
		lblPocketGeigerSettings.setIcon(iconInactive);
		lblSharingSettings.setIcon(iconInactive);
		labelTwitterAuth.setIcon(iconInactive);
	}

	/**
	 * Replaces the whole HTML document of the URL pane, so the caller supplies any markup such as
	 * the underline.
	 */
	public void setMainUrl(String theUrl) {
		lblMainUrl.setText(theUrl);
	}

	public void redrawScreen() {
		frame.repaint();
	}

	public void serverSettingsIcon(boolean b) {
		lblSharingSettings.setIcon(b ? iconGreen : iconInactive);
	}

	public void setScreenName(String screenName) {
		lblConfiguration.setText(screenName);
	}

	/**
	 * Declared above comboAudioPort, whose initializer wraps this model, so the model exists when
	 * that field is built.
	 */
	private final DefaultComboBoxModel comboAudioPortModel = new DefaultComboBoxModel(new String[] {});

	/**
	 * Appends without clearing, so calling twice lists each entry twice. With a null selected, the
	 * model keeps its own choice, which DefaultComboBoxModel sets to the first element added to an
	 * empty model.
	 */
	public void setComboAudioPortItems(Collection<String> l, String selected) {
		for (String s : l) {
			comboAudioPortModel.addElement(s);
		}
		if (selected != null) {
			comboAudioPortModel.setSelectedItem(selected);
		}
	}

	public void setAutoStart(boolean b) {
		chkAutoStart.setSelected(b);
	}

	/**
	 * Reads the current spinner value whether or not the sharing section is locked.
	 */
	public int getHttpPortNumber() {
		return ((Number) spinnerPort.getValue()).intValue();
	}

	/**
	 * The send, collect and measure LEDs all go through setIcon, so the BUSY timeout applies to
	 * each of them.
	 */
	public void setTweetIcon(final PGNetController.IconClass st) {
		setIcon(lblSend, st);
	}

	public void setWatchIcon(PGNetController.IconClass st) {
		setIcon(lblCollect, st);
	}

	public void setMeasureIcon(PGNetController.IconClass st) {
		setIcon(lblMeasure, st);
	}

	/**
	 * Null clears the text to a single space and keeps the last color. INFO is shown in black,
	 * WARN in magenta and any other severity in red.
	 */
	public void setMessage(PGNetController.Message msg) {
		if (msg == null) {
			lblMessage.setText(" ");
		} else {
			switch (msg.severity) {
			case INFO:
				lblMessage.setForeground(Color.BLACK);
				break;
			case WARN:
				lblMessage.setForeground(Color.MAGENTA);
				break;
			default:
				lblMessage.setForeground(Color.RED);
				break;
			}
			lblMessage.setText(msg.message);
		}
	}

	/**
	 * Goes through the spinner model, so the change listener runs and, if the spinner is unlocked,
	 * updates the reset button.
	 */
	public void setHttpPort(int port) {
		spinnerPort.setValue(port);

	}

	/**
	 * The device section header turns green when the input line is available and inactive
	 * otherwise.
	 */
	public void setInputLineStatus(boolean b) {
		lblPocketGeigerSettings.setIcon(b ? iconGreen : iconInactive);
	}

	public void updateAudioGraph(PGNetPeakData peakData, double median, double rms, double snThreshold) {
		panelGraph.updateAudioGraph(peakData, median, rms, snThreshold);
	}

	/**
	 * Maps each LED label to its running BUSY timer thread. It is synchronized because timer
	 * threads and callers of setIcon change entries concurrently.
	 */
	private final Map<JLabel, Thread> pendingBusyComponents = Collections.synchronizedMap(new HashMap<JLabel, Thread>());

	/**
	 * First cancels any pending BUSY timer for the label, so the newest state wins. Example: BUSY
	 * at 0 ms then WARN at 100 ms interrupts the timer, and the label stays yellow instead of
	 * turning green at 300 ms. When the timer completes it calls back into this method with READY,
	 * which removes its own map entry.
	 */
	private void setIcon(final JLabel comp, final PGNetController.IconClass st) {
		final Thread pending = pendingBusyComponents.remove(comp);
		if (pending != null) {
			pending.interrupt();
		}
		if (st == PGNetController.IconClass.BUSY) {
			// BUSY falls back to READY after a short delay unless replaced in the meantime
			Thread thread = new Thread(new Runnable() {
				public void run() {

					try {
						Thread.sleep(300);
						setIcon(comp, PGNetController.IconClass.READY);
					} catch (InterruptedException ie) {
					}
				}
			});
			thread.start();
			pendingBusyComponents.put(comp, thread);
		}
		// WARN and BUSY share the yellow icon and differ only in BUSY's automatic return to READY.
		// Any state not listed maps to the red icon.
		switch (st) {
		case INACT:
			comp.setIcon(iconInactive);
			break;
		case READY:
			comp.setIcon(iconGreen);
			break;
		case WARN:
			comp.setIcon(iconYellow);
			break;
		case BUSY:
			comp.setIcon(iconYellow);
			break;
		case STEALTH:
			comp.setIcon(iconStealth);
			break;
		default:
			comp.setIcon(iconRed);
			break;
		}
	}

	public void setDoseRate(final String doseRate, String err, String cpm, boolean idleMessage) {
		// idleMessage greys out all three readings. A null value for any reading shows its placeholder text
		// from the resource bundle.
		if (idleMessage) {
			lblDoseRate.setForeground(Color.LIGHT_GRAY);
			lblErr.setForeground(Color.LIGHT_GRAY);
			lblCpm.setForeground(Color.LIGHT_GRAY);
		} else {
			lblDoseRate.setForeground(Color.BLACK);
			lblErr.setForeground(Color.BLACK);
			lblCpm.setForeground(Color.BLACK);
		}

		// The null placeholders come from different bundle keys than the field initializers, which
		// use the notMeasuring and _1 keys. The idle text can therefore differ from the startup
		// text.
		if (doseRate == null) {
			lblDoseRate.setText(resourceBundle.getString("PGNetMonitor.lblDoseRate.text"));
		} else {
			lblDoseRate.setText(doseRate);
		}

		if (err == null) {
			lblErr.setText(resourceBundle.getString("PGNetMonitor.lblErr.text"));
		} else {
			lblErr.setText(err);
		}

		if (cpm == null) {
			lblCpm.setText(resourceBundle.getString("PGNetMonitor.lblCpm.text"));
		} else {
			lblCpm.setText(cpm);
		}

	}

	/**
	 * Hiding also resets the value to 0, so the old progress does not reappear when the bar is
	 * shown again.
	 */
	public void setCountVisible(boolean v) {
		if (v) {
			progressCount.setVisible(true);
		} else {
			progressCount.setVisible(false);
			progressCount.setValue(0);
		}

	}

	/**
	 * Hides and resets the bar once cnt reaches maxCnt, for example setCount(10, 10). Otherwise it
	 * updates the maximum only when it changed, sets the value, and uses an indeterminate bar at
	 * zero; setCount(3, 10) gives a determinate bar at 30 percent. It never shows the bar itself,
	 * so setCountVisible(true) is needed for it to appear.
	 */
	public void setCount(int cnt, int maxCnt) {

		if (cnt >= maxCnt) {
			setCountVisible(false);
			return;
		}
		if (progressCount.getMaximum() != maxCnt) {
			progressCount.setMaximum(maxCnt);
		}
		progressCount.setValue(cnt);
		if (cnt == 0) {
			progressCount.setIndeterminate(true);
		} else {
			progressCount.setIndeterminate(false);
		}

	}

	public void setStartStopEnabled(boolean startEnabled, boolean stopEnabled) {
		btnStart.setEnabled(startEnabled);
		btnStop.setEnabled(stopEnabled);

	}

	public void setEngineVersion(String string) {
		lblEngineVersion.setText(string);

	}

	public void setSystemVersion(String string) {
		lblServerVersion.setText(string);

	}

	/**
	 * A null value shows three question marks.
	 */
	public void setPgSignalLevel(Number v) {
		if (v == null) {
			labelPgSignalLevel.setText("???");
		} else {
			// round to two significant digits
			BigDecimal d = BigDecimal.valueOf(v.doubleValue());
			// The new scale 2 + scale - precision keeps two significant digits. 0.012345 has scale
			// 6 and precision 5, which gives scale 3 and 0.012. 1234.5 has scale 1 and precision
			// 5, which gives scale -2, 1.2E+3, printed as 1,200. 0.125 rounds half-even to 0.12,
			// and values with two or fewer digits, such as 0.5, pass unchanged.
			int scale = d.scale();
			int precision = d.precision();
			if (precision > 2) {
				d = d.setScale(2 + scale - precision, RoundingMode.HALF_EVEN);
			}
			labelPgSignalLevel.setText(PG_SIG_LEVEL_FORMAT.format(d));
		}

	}

	/**
	 * Assigned in initialize. disposeFrame, run and the click handlers use it, so they depend on a
	 * completed constructor.
	 */
	private JFrame frame;
	/**
	 * These component initializers run in declaration order before the constructor body, so every
	 * component exists when initialize lays it out. Their texts come from resourceBundle declared
	 * above.
	 */
	private final JLabel lblConfiguration = new JLabel(
			resourceBundle.getString("PGNetMonitor.lblConfiguration.text"));
	private final JLabel lblDoseRate = new JLabel(
			resourceBundle.getString("PGNetController.notMeasuring"));
	private final JLabel lblPocketGeigerSettings = new JLabel(
			resourceBundle.getString("lblDeviceSettings"));
	private final JLabel labelLockDeviceSettings = new JLabel("");
	private final JLabel lblSharingSettings = new JLabel(
			resourceBundle.getString("lblSharingSettings"));
	private final JLabel lblPortNo = new JLabel(resourceBundle.getString("lblHttpPort"));
	private final JSeparator separator0 = new JSeparator();
	private final JSeparator separator1 = new JSeparator();
	/**
	 * Static, so every window shares one port model ranging from 8000 to 9000 in steps of 1 and
	 * starting at the controller's default port. A value set in one window also shows in any
	 * other.
	 */
	private static final SpinnerNumberModel spinnerModelPort = new SpinnerNumberModel(PGNetController.DEFAULT_HTTP_PORT_NUM, 8000, 9000, 1);
	private final JSpinner spinnerPort = new JSpinner(spinnerModelPort);
	private final JButton btnResetPort = new JButton(
			resourceBundle.getString("btnPortReset"));
	private final JLabel lblAudioPort = new JLabel(
			resourceBundle.getString("lblPortSelect"));
	private final JComboBox comboAudioPort = new JComboBox(comboAudioPortModel);
	private final JSeparator separator2 = new JSeparator();
	private final JLabel labelTwitterAuth = new JLabel(
			resourceBundle.getString("lblAuthSettinge"));
	private final JLabel labelLockTwitterAuth = new JLabel("");
	private final JButton btnAuth = new JButton(
			resourceBundle.getString("btnAuth"));
	private final JButton btnDeauth = new JButton(
			resourceBundle.getString("btnDeAuth"));
	/**
	 * Redraws from the peak data, median, RMS and threshold passed through updateAudioGraph.
	 */
	private final PGNetAudioGraphPanel panelGraph = new PGNetAudioGraphPanel();
	private final JEditorPane lblMainUrl = new JEditorPane();
	private final JLabel lblMessage = new JLabel(" ");
	/**
	 * Placeholder LED captions, which initialize replaces with bundle text when a controller is
	 * present.
	 */
	private final JLabel lblHttp = new JLabel("HTTP   ");
	private final JLabel lblDb = new JLabel("DB   ");
	private final JLabel lblBot = new JLabel("Twitter   ");
	/**
	 * Four-space labels in column 0 of row 9 and column 1 of row 10 give the settings rows their
	 * left indentation.
	 */
	private final JLabel labelSpacerCol1 = new JLabel("    ");
	private final JLabel labelSpacerCol2 = new JLabel("    ");
	private final JPanel panel_1 = new JPanel();
	private final JLabel lblMeasure = new JLabel("Measure   ");
	private final JLabel lblCollect = new JLabel("Collect   ");
	private final JCheckBox chkAutoStart = new JCheckBox(resourceBundle.getString("chkAutoStart"));
	private final JLabel lblSend = new JLabel(
			resourceBundle.getString("PGNetMonitor.lblSend.text"));

	private final JLabel lblErr = new JLabel(
			resourceBundle.getString("PGNetMonitor.lblErr.text_1"));
	private final JLabel lblCpm = new JLabel(
			resourceBundle.getString("PGNetMonitor.lblCpm.text_1"));
	private final JProgressBar progressCount = new JProgressBar();
	private final JPanel panel = new JPanel();
	private final JPanel panel_2 = new JPanel();
	private final JPanel panel_3 = new JPanel();
	private final JLabel lblNewLabel = new JLabel(resourceBundle.getString("PGNetMonitor.lblNewLabel.text_1"));
	private final JLabel lblEngineVersion = new JLabel(resourceBundle.getString("PGNetMonitor.label.text"));
	private final JLabel lblVersion = new JLabel(resourceBundle.getString("PGNetMonitor.lblVersion.text"));
	private final JLabel lblServerVersion = new JLabel(resourceBundle.getString("PGNetMonitor.label_1.text"));
	private final JLabel label_2 = new JLabel(resourceBundle.getString("PGNetMonitor.label_2.text"));
	private final JSeparator separator = new JSeparator();
	/**
	 * An AWT Panel holding the two folder buttons, the signal level caption and its value in one
	 * horizontal row.
	 */
	private final Panel panel_4 = new Panel();
	private final JButton btnOpenDataFolder = new JButton(resourceBundle.getString("PGNetMonitor.btnNewButton_1.text"));
	private final JButton btnOpenLogFolder = new JButton(resourceBundle.getString("PGNetMonitor.button.text"));
	private final JLabel lblPgSigLbl = new JLabel(resourceBundle.getString("PGNetMonitor.lblPg.text"));
	/**
	 * Shows its bundle text until the first setPgSignalLevel call replaces it.
	 */
	private final JLabel labelPgSignalLevel = new JLabel(resourceBundle.getString("PGNetMonitor.label.text_1"));

}
