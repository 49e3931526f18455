/*
 * Builds a fixed-layout Swing window that shows measurement status, device, sharing and Twitter
 * settings, and version info, and passes user actions to a PGNetController. The controller, in
 * turn, pushes state back through the public setter and lock methods. Construction stores the
 * controller and then runs initialize(), which picks a look-and-feel and fonts only when a
 * controller is present, loads the icons, and positions every component with absolute bounds.
 * show() then queues run() on the event thread to make the frame visible. Shared state ties the
 * parts together: linkActive gates clicks on the link and the lock icons, measuring decides
 * whether quitting asks for confirmation, botReady chooses which auth button unlocking enables,
 * and pendingBusyComponents holds timers that turn BUSY icons back to READY.
 */
package com.fc2.pow2p.pgnet;

import com.fc2.pow2p.pgnet.PGNetController.DBStatus;
import com.fc2.pow2p.pgnet.PGNetController.IconClass;
import com.fc2.pow2p.pgnet.PGNetController.TwitterState;
import com.fc2.pow2p.pgnet.agent.PGNetPeakData;
import com.fc2.pow2p.pgnet.util.PGNetFolderOpener;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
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

import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JSeparator;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.UIManager.LookAndFeelInfo;
import javax.swing.WindowConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * ポケガイ衛兵コンソールGUI
 *
 */
public class PGNetMonitor implements Runnable, PGNetMonitorView
{
    /**
     * Shared by every instance and used only by setPgSignalLevel after it rounds to two
     * significant digits. The pattern adds grouping, shows up to 15 fraction digits and drops
     * trailing zeros, so 0.012 prints as "0.012" and 1.2E+3 prints as "1,200".
     */
    private static NumberFormat PG_SIG_LEVEL_FORMAT = new DecimalFormat("#,##0.###############");

    /**
     * Null means standalone mode: lock icons print to stderr instead of toggling, initialize skips
     * look-and-feel and font setup, and quitJApp exits the JVM itself. setController lets it be
     * assigned at most once.
     */
    private PGNetController controller = null;

    /**
     * Must stay declared before the label and button fields, because their initializers read it
     * and instance initializers run in textual order; moving it below them would leave it null
     * when they run.
     */
    private ResourceBundle resourceBundle = ResourceBundle.getBundle("viewBundle");
    /**
     * Static and mutable: initialize may overwrite these with the first installed Japanese font it
     * finds, and later instances start from that overwritten value. Every Font built in initialize
     * reads them after that overwrite.
     */
    protected static String FONT_NAME = "Display";
    protected static String MONO_FONT_NAME = "Monospaced";
    /**
     * Set from the presence of the mrj.version system property in initialize and read again in
     * run().
     */
    boolean isMacOS = false;

    /**
     * Cleared by lockAll; no method in this class sets it back to true. Once cleared, clicks on
     * the main link and on all three lock icons are ignored.
     */
    private boolean linkActive = true;
    
    private ImageIcon iconLocked = null;
    private ImageIcon iconUnlocked = null;
    private ImageIcon iconRed = null;
    private ImageIcon iconGreen = null;
    private ImageIcon iconYellow = null;
    private ImageIcon iconStealth = null;
    private ImageIcon iconInactive = null;
    /**
     * Loaded from the cleaning image and shown on the DB LED only for DBStatus.CLEAN_UP.
     */
    private ImageIcon iconCustom = null;

    /**
     * Written by setBotStatus (true only for LOGGED_IN) and read by lockTwitterAuthSettings to
     * decide which of the auth and deauth buttons to enable when unlocking.
     */
    private boolean botReady = false;
    /**
     * Stored by setHttpStatus and read only inside that method to pick the HTTP LED icon.
     */
    private boolean httpReady = false;
    /**
     * Toggled by setMeasuring; while true, quitJApp asks for confirmation before shutting down.
     */
    private boolean measuring = false;
    
    /**
     * The sharing-settings lock icon; unlike the other lock labels it is created inside initialize
     * rather than at its declaration.
     */
    private JLabel lblP = null;

    private JButton btnStart = null;
    private JButton btnStop = null;
    /**
     * Nothing in this class assigns it, so it stays false and the start button begins enabled.
     */
    private boolean autoStart = false;

    private JFrame frame;
    private final JLabel lblConfiguration = new JLabel(this.resourceBundle.getString("PGNetMonitor.lblConfiguration.text")); //$NON-NLS-1$
    private final JLabel lblDoseRate = new JLabel(this.resourceBundle.getString("PGNetController.notMeasuring")); //$NON-NLS-1$
    private final JLabel lblPocketGeigerSettings = new JLabel(this.resourceBundle.getString("lblDeviceSettings")); //$NON-NLS-1$
    private final JLabel labelLockDeviceSettings = new JLabel(""); //$NON-NLS-1$
    private final JLabel lblSharingSettings = new JLabel(this.resourceBundle.getString("lblSharingSettings")); //$NON-NLS-1$
    private final JLabel lblPortNo = new JLabel(this.resourceBundle.getString("lblHttpPort")); //$NON-NLS-1$
    private final JSeparator separator0 = new JSeparator();
    private final JSeparator separator1 = new JSeparator();
    /**
     * Static, so every instance of this class shares one port value. SpinnerNumberModel throws
     * IllegalArgumentException unless 8000 <= DEFAULT_HTTP_PORT_NUM <= 9000, so that constant must
     * stay inside this range.
     */
    private static final SpinnerNumberModel spinnerModelPort = new SpinnerNumberModel(PGNetController.DEFAULT_HTTP_PORT_NUM, 8000, 9000, 1);
    private final JSpinner spinnerPort = new JSpinner(spinnerModelPort);
    private final JButton btnResetPort = new JButton(this.resourceBundle.getString("btnPortReset")); //$NON-NLS-1$
    private final JLabel lblAudioPort = new JLabel(this.resourceBundle.getString("lblPortSelect")); //$NON-NLS-1$
    /**
     * Filled only by setComboAudioPortItems, which appends without clearing, so calling it twice
     * lists each port twice.
     */
    private final DefaultComboBoxModel comboAudioPortModel = new DefaultComboBoxModel();
    private final JComboBox comboAudioPort = new JComboBox(comboAudioPortModel);
    private final JSeparator separator2 = new JSeparator();
    private final JLabel labelTwitterAuth = new JLabel(this.resourceBundle.getString("lblAuthSettinge")); //$NON-NLS-1$
    private final JLabel labelLockTwitterAuth = new JLabel(""); //$NON-NLS-1$
    private final JButton btnAuth = new JButton(this.resourceBundle.getString("btnAuth")); //$NON-NLS-1$
    private final JButton btnDeauth = new JButton(this.resourceBundle.getString("btnDeAuth")); //$NON-NLS-1$
    /**
     * Receives peak data and thresholds through updateAudioGraph and draws them in the top-right
     * corner.
     */
    private final PGNetAudioGraphPanel panelGraph = new PGNetAudioGraphPanel();
    /**
     * An editor pane styled as a hyperlink; its content type is set to HTML in initialize, so
     * setMainUrl must pass HTML markup.
     */
    private final JEditorPane lblMainUrl = new JEditorPane();
    private final JLabel lblMessage = new JLabel(" "); //$NON-NLS-1$
    /**
     * LED-style status labels. These English captions are kept only in standalone mode; with a
     * controller, initialize replaces them with localized text, and the setter methods change
     * their icons.
     */
    private final JLabel lblHttp = new JLabel("HTTP   "); //$NON-NLS-1$
    private final JLabel lblDb = new JLabel("DB   "); //$NON-NLS-1$
    private final JLabel lblBot = new JLabel("Twitter   "); //$NON-NLS-1$
    private final JLabel lblMeasure = new JLabel("Measure   "); //$NON-NLS-1$
    private final JLabel lblCollect = new JLabel("Collect   "); //$NON-NLS-1$
    /**
     * Stays disabled until lockConfigSettings(false) enables it.
     */
    private final JCheckBox chkAutoStart = new JCheckBox(this.resourceBundle.getString("chkAutoStart")); //$NON-NLS-1$
    private final JLabel lblSend = new JLabel(this.resourceBundle.getString("PGNetMonitor.lblSend.text")); //$NON-NLS-1$
    private final JLabel lblErr = new JLabel(this.resourceBundle.getString("PGNetMonitor.lblErr.text_1")); //$NON-NLS-1$
    private final JLabel lblCpm = new JLabel(this.resourceBundle.getString("PGNetMonitor.lblCpm.text_1")); //$NON-NLS-1$

    //アイコン点灯自動消灯用
    private final Map<JLabel, Thread> pendingBusyComponents  = Collections.synchronizedMap(new HashMap<JLabel, Thread>());

    /**
     * Hidden at first; setCountVisible and setCount control its visibility, range and value.
     */
    private final JProgressBar progressCount = new JProgressBar();
    private final JLabel lblNewLabel = new JLabel(this.resourceBundle.getString("PGNetMonitor.lblNewLabel.text_1")); //$NON-NLS-1$
    private final JLabel lblEngineVersion = new JLabel(this.resourceBundle.getString("PGNetMonitor.label.text")); //$NON-NLS-1$
    private final JLabel lblVersion = new JLabel(this.resourceBundle.getString("PGNetMonitor.lblVersion.text")); //$NON-NLS-1$
    /** Version */
    private final JLabel lblServerVersion = new JLabel(this.resourceBundle.getString("PGNetMonitor.label_1.text")); //$NON-NLS-1$
    private final JLabel label_2 = new JLabel(this.resourceBundle.getString("PGNetMonitor.label_2.text")); //$NON-NLS-1$
    private final JSeparator separator = new JSeparator();
    private final JButton btnOpenDataFolder = new JButton(this.resourceBundle.getString("PGNetMonitor.btnNewButton_1.text")); //$NON-NLS-1$
    private final JButton btnOpenLogFolder = new JButton(this.resourceBundle.getString("PGNetMonitor.button.text")); //$NON-NLS-1$
    private final JLabel lblPgSigLbl = new JLabel(this.resourceBundle.getString("PGNetMonitor.lblPg.text")); //$NON-NLS-1$
    /**
     * Text set by setPgSignalLevel, either a rounded number or "???".
     */
    private final JLabel labelPgSignalLevel = new JLabel(this.resourceBundle.getString("PGNetMonitor.label.text_1")); //$NON-NLS-1$

    /**
     * Assigns the controller once. It throws IllegalStateException if one is already set. Passing
     * null while none is set is allowed, which is what the no-argument constructor does, and a
     * later non-null call still succeeds.
     */
    public void setController(final PGNetController cont) {
        if (null != this.controller) {
            throw new IllegalStateException();
        }
        this.controller = cont;
    }

    /**
     * The frame is created in initialize, so it is non-null after construction.
     */
    public void disposeFrame() {
        this.frame.dispose();
    }
    
    /**
     * Launch the application.
     */
    public static void main(final String[] args) {
        // Starts a monitor with no controller: the default look-and-feel, English LED captions,
        // and a close button that exits the JVM.
        final PGNetMonitor monitor = new PGNetMonitor();
        monitor.show();
    }

    public void show() {
        // Posts this Runnable to the AWT event queue, so run() and the frame becoming visible
        // happen on the event dispatch thread.
        EventQueue.invokeLater(this);
    }
    
    /**
     * The Mac menu-bar properties are set just before the frame is shown. Any exception is printed
     * and swallowed, so a failure leaves the window hidden without stopping the caller.
     */
    public void run() {
        try {
            if (this.isMacOS) {
                System.setProperty("apple.laf.useScreenMenuBar", "true"); //$NON-NLS-1$ //$NON-NLS-2$
                System.setProperty("com.apple.mrj.application.apple.menu.about.name", "JettyRunner"); //$NON-NLS-1$ //$NON-NLS-2$
            }
            this.frame.setVisible(true);
        } catch (final Exception e) {
            e.printStackTrace();
        }    
    }

    /**
     * Create the application.
     */
    public PGNetMonitor(final PGNetController cont) {
        // The controller must be stored first because initialize branches on whether it is null.
        setController(cont);
        initialize();
    }

    public PGNetMonitor() {
        // Delegates with null, giving the standalone mode used by main.
        this(null);
    }

    /**
     * Initialize the contents of the frame.
     */
    private void initialize() {
        // The mrj.version system property is used as the Mac test; only on Mac is an
        // MRJQuitManager installed with this monitor.
        this.isMacOS = (null != System.getProperty("mrj.version")); //$NON-NLS-1$

        if (this.isMacOS) {
            (new MRJQuitManager()).install(this);
        }
        // Look-and-feel selection, font selection and localized LED captions all happen only when
        // a controller is present.
        if (null != this.controller) {
            // Maps each installed look-and-feel's display name to its class name; if two entries
            // share a name, the later one wins.
            final Map<String, String> plafs = new HashMap<String, String>();
            final LookAndFeelInfo[] lafInfo = UIManager.getInstalledLookAndFeels();
            for (int i = 0; i < lafInfo.length; i++) {
                plafs.put(lafInfo[i].getName(), lafInfo[i].getClassName());
            }

            // Order of preference: "Mac OS X"; otherwise, when "Windows Classic" is installed,
            // "Windows" if present, else "Windows Classic"; otherwise "Nimbus"; otherwise nothing.
            // For example, with both Windows entries installed, "Windows" is chosen. "Windows"
            // alone is consulted only when "Windows Classic" also exists.
            String newLAF = null;
            if (plafs.containsKey("Mac OS X")) { //$NON-NLS-1$
                newLAF = plafs.get("Mac OS X"); //$NON-NLS-1$
            } else if (plafs.containsKey("Windows Classic")) { //$NON-NLS-1$
                if (plafs.containsKey("Windows")) { //$NON-NLS-1$
                    newLAF = plafs.get("Windows"); //$NON-NLS-1$
                } else {
                    newLAF = plafs.get("Windows Classic"); //$NON-NLS-1$
                }
            } else if (plafs.containsKey("Nimbus")) { //$NON-NLS-1$
                newLAF = plafs.get("Nimbus"); //$NON-NLS-1$
            }

            // When no candidate matched, or setting it fails, the current look-and-feel stays; the
            // failure is only printed.
            if (null != newLAF) {
                try {
                    UIManager.setLookAndFeel(newLAF);
                } catch (final Exception e) {
                    e.printStackTrace();
                }
            }
            // Only the language part of the default locale matters here, so "ja" under any country
            // selects the Japanese font candidates.
            final String langCode = Locale.getDefault().getLanguage();
            final Set<String> fonts = new TreeSet<String>();
            String browserFontName = null;
            String textareaFontName = null;
            // Collects face names (getFontName, not family names) into a set so each candidate can
            // be tested by exact name.
            for (final Font f : GraphicsEnvironment.getLocalGraphicsEnvironment().getAllFonts()) {
                fonts.add(f.getFontName());
            }

            // Each candidate list is searched in order and the first installed name wins. The loop
            // condition stops once a name has been found, so a later match cannot replace an
            // earlier one.
            if ("ja".equals(langCode)) {
                final String[] installedFontNames = {
                        "Tokyo-Prop", "SeuratCID-L-83pv-RKSJ-H", "メイリオ", "ＭＳ Ｐゴシック", "Takao Pゴシック",
                };
                final String[] installedMonoFontNames = {
                        "Tokyo-Mono", "Osaka-Mono", "ＭＳ ゴシック", "Takaoゴシック",
                };

                int idx, size;

                for (idx = 0, size = installedFontNames.length; idx < size && null == browserFontName; idx++) {
                    if (fonts.contains(installedFontNames[idx])) {
                        browserFontName = installedFontNames[idx];
                    }
                }
                for (idx = 0, size = installedMonoFontNames.length; idx < size && null == textareaFontName; idx++) {
                    if (fonts.contains(installedMonoFontNames[idx])) {
                        textareaFontName = installedMonoFontNames[idx];
                    }
                }

            } else {
                // Both lists are empty here, so the loops do not run and the static font names
                // keep their current values.
                final String[] installedFontNames = {
                };
                final String[] installedMonoFontNames = {
                };

                int idx, size;

                for (idx = 0, size = installedFontNames.length; idx < size && null == browserFontName; idx++) {
                    if (fonts.contains(installedFontNames[idx])) {
                        browserFontName = installedFontNames[idx];
                    }
                }
                for (idx = 0, size = installedMonoFontNames.length; idx < size && null == textareaFontName; idx++) {
                    if (fonts.contains(installedMonoFontNames[idx])) {
                        textareaFontName = installedMonoFontNames[idx];
                    }
                }
            }

            // These static assignments must happen before any component font is created below;
            // every later new Font(FONT_NAME, ...) and new Font(MONO_FONT_NAME, ...) in this
            // method reads the updated value.
            if (null != browserFontName) {
                FONT_NAME = browserFontName;
            }
            if (null != textareaFontName) {
                MONO_FONT_NAME = textareaFontName;
            }
            // Replaces the English LED captions with localized strings, still inside the
            // controller-only block.
            this.lblHttp.setText(this.resourceBundle.getString("ledHttp")); //$NON-NLS-1$
            this.lblDb.setText(this.resourceBundle.getString("ledDb")); //$NON-NLS-1$
            this.lblBot.setText(this.resourceBundle.getString("ledTwitter")); //$NON-NLS-1$
            this.lblMeasure.setText(this.resourceBundle.getString("ledMesure")); //$NON-NLS-1$
            this.lblCollect.setText(this.resourceBundle.getString("ledCollect")); //$NON-NLS-1$
        }

        this.measuring = false;

        // The icons are loaded from the classpath once per instance and reused by every setter,
        // instead of building new ImageIcon objects on each status change.
        this.iconLocked = new ImageIcon(this.getClass().getResource("/com/fc2/pow2p/pgnet/img/locked.png"));
        this.iconUnlocked = new ImageIcon(this.getClass().getResource("/com/fc2/pow2p/pgnet/img/unlocked.png"));
        this.iconRed = new ImageIcon(this.getClass().getResource("/com/fc2/pow2p/pgnet/img/red.png"));
        this.iconGreen = new ImageIcon(this.getClass().getResource("/com/fc2/pow2p/pgnet/img/green.png"));
        this.iconInactive = new ImageIcon(this.getClass().getResource("/com/fc2/pow2p/pgnet/img/inactive.png"));
        this.iconYellow = new ImageIcon(this.getClass().getResource("/com/fc2/pow2p/pgnet/img/yellow.png"));
        this.iconStealth = new ImageIcon(this.getClass().getResource("/com/fc2/pow2p/pgnet/img/stealth.png"));
        this.iconCustom = new ImageIcon(this.getClass().getResource("/com/fc2/pow2p/pgnet/img/cleaning.png"));

        this.frame = new JFrame();
        // Together with DO_NOTHING_ON_CLOSE below, this routes the close button through quitJApp.
        // Declining the confirmation therefore leaves the window open.
        this.frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(final WindowEvent e) {
                quitJApp();
            }
        });
        this.frame.setResizable(false);
        // The layout is null, so every component is placed by setBounds inside this fixed 483 by
        // 472 frame; moving or resizing one component means adjusting its neighbours by hand.
        this.frame.setBounds(100, 100, 483, 472);
        this.frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        this.frame.getContentPane().setLayout(null);

        final JLabel lblAppName = new JLabel(this.resourceBundle.getString("pgmTitle")); //$NON-NLS-1$
        lblAppName.setBounds(4, 2, 332, 22);
        lblAppName.setIcon(new ImageIcon(PGNetMonitor.class.getResource("/com/fc2/pow2p/pgnet/img/server-logo.png")));
        lblAppName.setFont(new Font(FONT_NAME, Font.BOLD, 18));
        this.frame.getContentPane().add(lblAppName);
        this.lblMainUrl.setBounds(4, 29, 332, 15);
        // Opens the main link through the controller, with the frame as parent, only while links
        // are active and a controller exists.
        this.lblMainUrl.addMouseListener(new MouseAdapter() {
            public void mouseClicked(final MouseEvent e) {
                if (linkActive && null != controller) {
                    controller.openMainUrl(frame);
                }
            }
        });

        this.lblMainUrl.setForeground(Color.BLUE);
        this.lblMainUrl.setFont(new Font(FONT_NAME, Font.PLAIN, 13));
        this.lblMainUrl.setBorder(null);
        this.lblMainUrl.setEditable(false);
        this.lblMainUrl.setOpaque(false);
        this.lblMainUrl.setContentType("text/html"); //$NON-NLS-1$
        // Placeholder link text shown until setMainUrl replaces it.
        this.lblMainUrl.setText("<html><body><font color='blue'><u>http://localhost:8391/</u></font></body></html>"); //$NON-NLS-1$
        this.frame.getContentPane().add(this.lblMainUrl);

        this.lblConfiguration.setBounds(4, 49, 323, 18);
        this.lblConfiguration.setMaximumSize(new Dimension(14, 18));
        this.lblConfiguration.setMinimumSize(new Dimension(12, 18));
        this.lblConfiguration.setPreferredSize(new Dimension(12, 18));
        this.lblConfiguration.setFont(new Font(FONT_NAME, Font.ITALIC, 12));
        this.lblConfiguration.setVerticalAlignment(SwingConstants.TOP);
        this.frame.getContentPane().add(this.lblConfiguration);
        this.panelGraph.setBounds(302, 0, 180, 116);
        this.frame.getContentPane().add(this.panelGraph);

        this.btnStart = new JButton(this.resourceBundle.getString("btnStart")); //$NON-NLS-1$
        this.btnStart.setBounds(281, 121, 96, 29);
        // Each click starts a new thread, so controller.startMeasure runs off the event dispatch
        // thread. Repeated clicks start one thread per click; the button is disabled again only
        // when setStartStopEnabled is called.
        this.btnStart.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent e) {
                (new Thread(new Runnable() {
                    public void run() {
                        if (null != controller) {
                            controller.startMeasure();
                        }
                    }
                })).start();
            }
        });
        this.progressCount.setBounds(6, 125, 263, 20);
        this.progressCount.setVisible(false);
        this.frame.getContentPane().add(this.progressCount);

        this.btnStart.setFont(new Font(FONT_NAME, Font.PLAIN, 13));
        // autoStart is always false here, so the button starts enabled.
        this.btnStart.setEnabled(!this.autoStart);
        this.frame.getContentPane().add(this.btnStart);

        this.btnStop = new JButton(this.resourceBundle.getString("btnStop")); //$NON-NLS-1$
        this.btnStop.setBounds(382, 121, 96, 29);
        // Stays disabled until setStartStopEnabled turns it on.
        this.btnStop.setEnabled(false);
        // Like the start button, it hands controller.stopMeasure to a fresh thread, passing the
        // frame and false.
        this.btnStop.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent e) {
                (new Thread(new Runnable() {
                    public void run() {
                        if (null != controller) {
                            controller.stopMeasure(frame, false);
                        }
                    }
                })).start();
            }
        });
        this.btnStop.setFont(new Font(FONT_NAME, Font.PLAIN, 13));
        this.frame.getContentPane().add(this.btnStop);
        this.lblMessage.setBounds(6, 155, 472, 18);
        this.lblMessage.setPreferredSize(new Dimension(4, 18));
        this.lblMessage.setMinimumSize(new Dimension(4, 18));
        this.lblMessage.setMaximumSize(new Dimension(4, 18));
        this.lblMessage.setFont(new Font(FONT_NAME, Font.PLAIN, 11));
        this.frame.getContentPane().add(this.lblMessage);
        // Full-width separators at y 199, 283 and 336 divide the window into the status area and
        // the device, sharing and Twitter-auth sections.
        this.separator0.setBounds(0, 199, 482, 1);
        this.frame.getContentPane().add(this.separator0);
        this.lblPocketGeigerSettings.setBounds(4, 205, 373, 14);
        this.lblPocketGeigerSettings.setFont(new Font(FONT_NAME, Font.BOLD, 11));
        this.lblPocketGeigerSettings.setIcon(new ImageIcon(PGNetMonitor.class.getResource("/com/fc2/pow2p/pgnet/img/inactive.png")));
        this.frame.getContentPane().add(this.lblPocketGeigerSettings);
        this.lblPocketGeigerSettings.setToolTipText(this.resourceBundle.getString("tpPGSettings"));
        this.labelLockDeviceSettings.setBounds(462, 203, 16, 16);
        this.labelLockDeviceSettings.setIcon(new ImageIcon(PGNetMonitor.class.getResource("/com/fc2/pow2p/pgnet/img/locked.png")));
        this.frame.getContentPane().add(this.labelLockDeviceSettings);
        // Clicks are ignored while links are inactive. Without a controller the click only prints
        // to stderr; otherwise the controller toggles the device lock, with the frame as parent.
        this.labelLockDeviceSettings.addMouseListener(new MouseAdapter() {
            public void mouseClicked(final MouseEvent e) {
                if (!linkActive) {
                    return;
                }
                if (null == controller) {
                    System.err.println("toggle device lock");
                } else {
                    controller.toggleDeviceSettingsLock(frame);
                }
            }
        });
        this.lblAudioPort.setBounds(21, 227, 72, 14);
        this.lblAudioPort.setFont(new Font(FONT_NAME, Font.PLAIN, 11));
        this.frame.getContentPane().add(this.lblAudioPort);
        this.comboAudioPort.setBounds(105, 221, 373, 27);
        // Stays disabled until lockConfigSettings(false). The listener also fires when the model's
        // selection changes through setComboAudioPortItems, not only when the user picks an item,
        // and each firing passes the selected item's text to controller.changeInput.
        this.comboAudioPort.setEnabled(false);
        this.comboAudioPort.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent e) {
                controller.changeInput(comboAudioPort.getSelectedItem().toString());
            }
        });
        this.comboAudioPort.setFont(new Font(FONT_NAME, Font.PLAIN, 11));
        this.frame.getContentPane().add(this.comboAudioPort);
        this.chkAutoStart.setBounds(21, 253, 124, 23);
        // Fires only on user clicks; setAutoStart uses setSelected, which does not raise action
        // events, so pushing the value back never calls controller.setAutoStart again.
        this.chkAutoStart.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent e) {
                if (null != controller) {
                    controller.setAutoStart(chkAutoStart.isSelected());
                }
            }
        });
        this.chkAutoStart.setEnabled(false);
        this.chkAutoStart.setFont(new Font(FONT_NAME, Font.PLAIN, 11));
        this.frame.getContentPane().add(this.chkAutoStart);
        this.separator1.setBounds(0, 283, 482, 1);
        this.frame.getContentPane().add(this.separator1);
        this.lblSharingSettings.setBounds(4, 289, 373, 14);
        this.lblSharingSettings.setFont(new Font(FONT_NAME, Font.BOLD, 11));
        this.lblSharingSettings.setIcon(new ImageIcon(PGNetMonitor.class.getResource("/com/fc2/pow2p/pgnet/img/inactive.png")));
        this.frame.getContentPane().add(this.lblSharingSettings);
        this.lblSharingSettings.setToolTipText(this.resourceBundle.getString("tpSharingSettings"));
        this.lblP = new JLabel(""); //$NON-NLS-1$
        this.lblP.setBounds(462, 283, 16, 16);
        // Same gating as the device lock: ignored while links are inactive, printed without a
        // controller, otherwise toggles the sharing lock.
        this.lblP.addMouseListener(new MouseAdapter() {
            public void mouseClicked(final MouseEvent e) {
                if (!linkActive) {
                    return;
                }
                if (null == controller) {
                    System.err.println("toggle sharing lock");
                } else {
                    controller.toggleSharingSettingsLock(frame);
                }
            }
        });

        this.lblP.setHorizontalAlignment(SwingConstants.RIGHT);
        this.lblP.setIcon(this.iconLocked);
        this.frame.getContentPane().add(this.lblP);
        this.lblPortNo.setBounds(21, 312, 80, 14);
        this.lblPortNo.setFont(new Font(FONT_NAME, Font.PLAIN, 11));
        this.frame.getContentPane().add(this.lblPortNo);
        this.spinnerPort.setBounds(105, 305, 77, 28);
        // Recomputes the reset button only while the spinner is enabled, so a value pushed through
        // setHttpPort while sharing is locked leaves reset disabled. Any value other than
        // DEFAULT_HTTP_PORT_NUM enables reset.
        this.spinnerPort.addChangeListener(new ChangeListener() {
            public void stateChanged(final ChangeEvent e) {
                final int nv = ((Number)spinnerPort.getValue()).intValue();
                if (PGNetMonitor.this.spinnerPort.isEnabled()) {
                    btnResetPort.setEnabled(PGNetController.DEFAULT_HTTP_PORT_NUM != nv);
                }
            }
        });
        this.spinnerPort.setEnabled(false);
        this.spinnerPort.setFont(new Font(FONT_NAME, Font.PLAIN, 11));
        this.frame.getContentPane().add(this.spinnerPort);
        // The "0000" pattern shows four digits without grouping, so a port shows as 8500 rather
        // than 8,500. The text field is read-only, so only the arrows change the value, one step
        // at a time.
        final JSpinner.NumberEditor spnEdit = new JSpinner.NumberEditor(this.spinnerPort, "0000"); //$NON-NLS-1$
        this.spinnerPort.setEditor(spnEdit);
        final JFormattedTextField spnTextField = spnEdit.getTextField();
        spnTextField.setEditable(false);
        spnTextField.setFont(new Font(FONT_NAME, Font.PLAIN, 11));
        this.spinnerPort.setPreferredSize(new Dimension(64, 28));
        this.spinnerPort.setToolTipText(this.resourceBundle.getString("tpSpnPort"));
        this.btnResetPort.setBounds(398, 305, 80, 29);
        this.btnResetPort.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent e) {
                // setValue fires the change listener above, which disables this button again
                // because the value now equals the default.
                spinnerPort.setValue(PGNetController.DEFAULT_HTTP_PORT_NUM);
            }
        });

        this.btnResetPort.setEnabled(false);
        this.btnResetPort.setFont(new Font(FONT_NAME, Font.PLAIN, 9));
        this.frame.getContentPane().add(this.btnResetPort);
        this.btnResetPort.setToolTipText(this.resourceBundle.getString("tpBtnResetPort"));
        final GridBagConstraints gbc_comboAudioPort = new GridBagConstraints();
        gbc_comboAudioPort.insets = new Insets(0, 0, 0, 5);
        gbc_comboAudioPort.anchor = GridBagConstraints.WEST;
        gbc_comboAudioPort.gridwidth = 2;
        gbc_comboAudioPort.gridx = 4;
        gbc_comboAudioPort.gridy = 14;
        this.separator2.setBounds(0, 336, 482, 1);
        this.frame.getContentPane().add(this.separator2);
        this.labelTwitterAuth.setBounds(4, 342, 249, 14);
        this.labelTwitterAuth.setFont(new Font(FONT_NAME, Font.BOLD, 11));
        this.labelTwitterAuth.setIcon(new ImageIcon(PGNetMonitor.class.getResource("/com/fc2/pow2p/pgnet/img/inactive.png")));
        this.frame.getContentPane().add(this.labelTwitterAuth);
        this.labelTwitterAuth.setToolTipText(this.resourceBundle.getString("tpAuthSettings"));
        this.labelLockTwitterAuth.setBounds(462, 340, 16, 16);
        this.labelLockTwitterAuth.setIcon(new ImageIcon(PGNetMonitor.class.getResource("/com/fc2/pow2p/pgnet/img/locked.png")));
        this.frame.getContentPane().add(this.labelLockTwitterAuth);

        // Same gating as the other lock icons, toggling the Twitter-auth lock.
        this.labelLockTwitterAuth.addMouseListener(new MouseAdapter() {
            public void mouseClicked(final MouseEvent e) {
                if (!linkActive) {
                    return;
                }
                if (null == controller) {
                    System.err.println("toggle auth lock");
                } else {
                    controller.toggleTwitterAuthSettingsLock(frame);
                }
            }
        });
        this.btnAuth.setBounds(302, 358, 75, 29);
        // Unlike start and stop, authorize and deauthorize call the controller directly on the
        // event dispatch thread.
        this.btnAuth.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent e) {
                controller.execAuthorize(frame);
            }
        });
        this.btnAuth.setEnabled(false);
        this.btnAuth.setFont(new Font(FONT_NAME, Font.PLAIN, 11));
        this.frame.getContentPane().add(this.btnAuth);
        this.btnDeauth.setBounds(390, 358, 88, 29);
        this.btnDeauth.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent e) {
                controller.execDeauthorize(frame);
            }
        });
        this.btnDeauth.setEnabled(false);
        this.btnDeauth.setFont(new Font(FONT_NAME, Font.PLAIN, 11));
        this.frame.getContentPane().add(this.btnDeauth);
        this.separator.setBounds(240, 387, 1, 1);
        this.frame.getContentPane().add(this.separator);
        // The dose rate starts in black, and the error and CPM labels start in light gray;
        // setDoseRate later sets all three colours together.
        this.lblDoseRate.setBounds(4, 71, 143, 45);
        this.frame.getContentPane().add(this.lblDoseRate);
        this.lblDoseRate.setHorizontalAlignment(SwingConstants.LEFT);
        this.lblDoseRate.setFont(new Font(MONO_FONT_NAME, Font.BOLD, 24));
        this.lblDoseRate.setForeground(Color.BLACK);
        this.lblCpm.setBounds(144, 72, 100, 13);
        this.frame.getContentPane().add(this.lblCpm);
        this.lblCpm.setFont(new Font(MONO_FONT_NAME, Font.PLAIN, 14));
        this.lblCpm.setForeground(Color.LIGHT_GRAY);
        this.lblErr.setBounds(144, 84, 143, 20);
        this.frame.getContentPane().add(this.lblErr);
        this.lblErr.setFont(new Font(MONO_FONT_NAME, Font.BOLD, 16));
        this.lblErr.setForeground(Color.LIGHT_GRAY);
        // Footer row with the engine and server version labels, filled through setEngineVersion
        // and setSystemVersion.
        this.lblNewLabel.setBounds(59, 435, 128, 14);
        this.frame.getContentPane().add(this.lblNewLabel);
        this.lblNewLabel.setFont(new Font(FONT_NAME, Font.PLAIN, 11));
        this.lblEngineVersion.setBounds(199, 435, 49, 14);
        this.frame.getContentPane().add(this.lblEngineVersion);
        this.lblEngineVersion.setFont(new Font(FONT_NAME, Font.PLAIN, 11));
        this.label_2.setBounds(260, 435, 12, 14);
        this.frame.getContentPane().add(this.label_2);
        this.label_2.setFont(new Font(FONT_NAME, Font.PLAIN, 11));
        this.lblVersion.setBounds(281, 435, 130, 14);
        this.frame.getContentPane().add(this.lblVersion);
        this.lblVersion.setFont(new Font(FONT_NAME, Font.PLAIN, 11));
        this.lblServerVersion.setBounds(428, 435, 49, 14);
        this.frame.getContentPane().add(this.lblServerVersion);
        this.lblServerVersion.setFont(new Font(FONT_NAME, Font.PLAIN, 11));
        this.btnOpenDataFolder.setBounds(4, 400, 107, 29);
        this.frame.getContentPane().add(this.btnOpenDataFolder);
        this.btnOpenDataFolder.setFont(new Font(FONT_NAME, Font.PLAIN, 9));
        // Both folder buttons are enabled only if PGNetFolderOpener reports support when the
        // window is built; this is not rechecked later.
        this.btnOpenDataFolder.setEnabled(PGNetFolderOpener.isAvailable());
        this.btnOpenLogFolder.setBounds(105, 400, 89, 29);
        this.frame.getContentPane().add(this.btnOpenLogFolder);

        this.btnOpenLogFolder.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent e) {
                if (null != controller) {
                    controller.openLogFolder();
                }
            }
        });

        this.btnOpenLogFolder.setFont(new Font(FONT_NAME, Font.PLAIN, 9));
        this.btnOpenLogFolder.setEnabled(PGNetFolderOpener.isAvailable());
        this.lblPgSigLbl.setBounds(199, 402, 82, 23);
        this.frame.getContentPane().add(this.lblPgSigLbl);
        this.lblPgSigLbl.setFont(new Font(FONT_NAME, Font.PLAIN, 9));
        this.labelPgSignalLevel.setBounds(293, 399, 84, 25);
        this.frame.getContentPane().add(this.labelPgSignalLevel);
        // The LED row at y 173 starts with every icon inactive until the status setters change it.
        this.lblHttp.setBounds(6, 173, 76, 14);
        this.frame.getContentPane().add(this.lblHttp);
        this.lblHttp.setFont(new Font(FONT_NAME, Font.PLAIN, 11));
        this.lblHttp.setIcon(new ImageIcon(PGNetMonitor.class.getResource("/com/fc2/pow2p/pgnet/img/inactive.png")));
        this.lblDb.setBounds(77, 173, 55, 14);
        this.frame.getContentPane().add(this.lblDb);
        this.lblDb.setFont(new Font(FONT_NAME, Font.PLAIN, 11));
        this.lblDb.setIcon(new ImageIcon(PGNetMonitor.class.getResource("/com/fc2/pow2p/pgnet/img/inactive.png")));
        this.lblBot.setBounds(130, 173, 89, 14);
        this.frame.getContentPane().add(this.lblBot);
        this.lblBot.setFont(new Font(FONT_NAME, Font.PLAIN, 11));
        this.lblBot.setIcon(new ImageIcon(PGNetMonitor.class.getResource("/com/fc2/pow2p/pgnet/img/inactive.png")));
        this.lblMeasure.setBounds(231, 173, 74, 14);
        this.frame.getContentPane().add(this.lblMeasure);
        this.lblMeasure.setIcon(new ImageIcon(PGNetMonitor.class.getResource("/com/fc2/pow2p/pgnet/img/inactive.png")));
        this.lblMeasure.setFont(new Font(FONT_NAME, Font.PLAIN, 11));
        this.lblSend.setBounds(317, 173, 60, 14);
        this.frame.getContentPane().add(this.lblSend);
        this.lblSend.setFont(new Font(FONT_NAME, Font.PLAIN, 11));
        this.lblSend.setIcon(new ImageIcon(PGNetMonitor.class.getResource("/com/fc2/pow2p/pgnet/img/inactive.png")));
        this.lblCollect.setBounds(392, 173, 86, 14);
        this.frame.getContentPane().add(this.lblCollect);
        this.lblCollect.setIcon(new ImageIcon(PGNetMonitor.class.getResource("/com/fc2/pow2p/pgnet/img/inactive.png")));
        this.lblCollect.setFont(new Font(FONT_NAME, Font.PLAIN, 11));

        // Opens the data folder only when a controller exists; in standalone mode the button does
        // nothing.
        this.btnOpenDataFolder.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent e) {
                if (null != controller) {
                    controller.openDataFolder();
                }
            }
        });
    }

    /**
     * While measuring, any answer other than YES, including closing the dialog, cancels the quit.
     * In standalone mode the frame is disposed and the JVM exits with status 0; with a controller,
     * this method does not call System.exit.
     */
    public void quitJApp() {
        if (this.measuring) {
            final int resp = JOptionPane.showConfirmDialog(null,
                  this.resourceBundle.getString("PGNetMonitor.quit.confirm"),
                  this.resourceBundle.getString("PGNetMonitor.quit.confirmTitle"), //$NON-NLS-1$ //$NON-NLS-2$
                  JOptionPane.YES_NO_OPTION);

            if (JOptionPane.YES_OPTION != resp) {
                return;
            }
        }
        if (null == this.controller) {
            this.frame.setVisible(false);
            this.frame.dispose();
            System.exit(0);
        } else {
            (new Thread(new Runnable() {
                public void run() {
                    controller.quit();
                    frame.setVisible(false);
                    frame.dispose();
                }
            })).start();
        }
    }

    public void setMeasuring(final boolean measuring) {
        // Read only by quitJApp, to decide whether to ask for confirmation.
        this.measuring = measuring;
    }

    protected String getConfigurationName()
    {
        // Returns a fixed string; nothing in this class calls it.
        return "Base configuration";
    }

    /**
     * The auth-section icon follows authActive independently of the login state. The Twitter LED
     * is green for LOGGED_IN, inactive for LOGGED_OUT and red for any other state. The auth
     * buttons are not refreshed here, so lockTwitterAuthSettings must run afterwards for them to
     * reflect the new botReady.
     */
    public void setBotStatus(final TwitterState ts, final boolean authActive) {
        this.botReady = (TwitterState.LOGGED_IN == ts);

        if (authActive) {
            this.labelTwitterAuth.setIcon(this.iconGreen);
        } else {
            this.labelTwitterAuth.setIcon(this.iconInactive);
        }
        switch (ts) {
            case LOGGED_IN:
                this.lblBot.setIcon(this.iconGreen);
                break;
            case LOGGED_OUT:
                this.lblBot.setIcon(this.iconInactive);
                break;
            default:
                this.lblBot.setIcon(this.iconRed);
                break;
        }
    }

    /**
     * The HTTP LED shows green when ready and inactive otherwise; there is no error colour.
     */
    public void setHttpStatus(final boolean httpReady) {
        this.httpReady = httpReady;
        if (this.httpReady) {
            this.lblHttp.setIcon(this.iconGreen);
        } else {
            this.lblHttp.setIcon(this.iconInactive);
        }
    }

    public void setDBStatus(final PGNetController.DBStatus status) {
        // A status outside the three listed cases leaves the DB icon unchanged, unlike setIcon,
        // which shows red for unknown values.
        switch (status) {
            case INACTIVE:
                this.lblDb.setIcon(this.iconInactive);
                break;
            case ACTIVE:
                this.lblDb.setIcon(this.iconGreen);
                break;
            case CLEAN_UP:
                this.lblDb.setIcon(this.iconCustom);
                break;
            default:
                break;
        }
    }
    
    public void setDBStatus(final boolean dbReady) {
        // true maps to ACTIVE and false to INACTIVE, so this overload never shows the CLEAN_UP
        // icon.
        setDBStatus(dbReady ? DBStatus.ACTIVE : DBStatus.INACTIVE);
    }

    /**
     * Locking disables the audio-port combo and the auto-start checkbox and shows the closed
     * padlock; unlocking enables both and shows the open one.
     */
    public void lockConfigSettings(final boolean locked) {
        if (locked) {
            this.comboAudioPort.setEnabled(false);
            this.chkAutoStart.setEnabled(false);
            this.labelLockDeviceSettings.setIcon(this.iconLocked);
        } else {
            this.comboAudioPort.setEnabled(true);
            this.chkAutoStart.setEnabled(true);
            this.labelLockDeviceSettings.setIcon(this.iconUnlocked);
        }
    }

    /**
     * Unlocking recomputes the reset button from the current port instead of simply enabling it,
     * so with the port at the default, reset stays disabled.
     */
    public void lockSharingSettings(final boolean locked) {
        if (locked) {
            this.spinnerPort.setEnabled(false);
            this.btnResetPort.setEnabled(false);
            this.lblP.setIcon(this.iconLocked);
        } else {
            this.spinnerPort.setEnabled(true);
            this.btnResetPort.setEnabled(PGNetController.DEFAULT_HTTP_PORT_NUM != getHttpPortNumber());
            this.lblP.setIcon(this.iconUnlocked);
        }
    }

    /**
     * Unlocking enables exactly one auth button: deauthorize when botReady is true, authorize
     * otherwise.
     */
    public void lockTwitterAuthSettings(final boolean locked) {
        if (locked) {
            this.btnAuth.setEnabled(false);
            this.btnDeauth.setEnabled(false);
            this.labelLockTwitterAuth.setIcon(this.iconLocked);
        } else {
            if (this.botReady) {
                this.btnAuth.setEnabled(false);
                this.btnDeauth.setEnabled(true);
            } else {
                this.btnAuth.setEnabled(true);
                this.btnDeauth.setEnabled(false);
            }
            this.labelLockTwitterAuth.setIcon(this.iconUnlocked);
        }
    }

    /**
     * Disables every control and clears linkActive, so the link and lock icons stop reacting to
     * clicks. The lock padlocks and status LEDs are left as they are, and the later lock methods
     * can still enable individual controls.
     */
    public void lockAll() {
        this.linkActive = false;
        this.btnStart.setEnabled(false);
        this.btnStop.setEnabled(false);
        this.comboAudioPort.setEnabled(false);
        this.chkAutoStart.setEnabled(false);
        this.spinnerPort.setEnabled(false);
        this.btnResetPort.setEnabled(false);
        this.btnAuth.setEnabled(false);
        this.btnDeauth.setEnabled(false);
        this.lblPocketGeigerSettings.setIcon(this.iconInactive);
        this.lblSharingSettings.setIcon(this.iconInactive);
        this.labelTwitterAuth.setIcon(this.iconInactive);
    }

    public void setMainUrl(final String txt) {
        // The pane's content type is HTML, so txt is rendered as markup.
        this.lblMainUrl.setText(txt);
    }

    public void redrawScreen() {
        // Repaints the whole frame; no layout is redone, since every position is fixed.
        this.frame.repaint();
    }

    /**
     * Shows green on the sharing-section heading when active and inactive otherwise.
     */
    public void serverSettingsIcon(final boolean active) {
        this.lblSharingSettings.setIcon(active ? this.iconGreen : this.iconInactive);
    }

    public void setScreenName(final String newName) {
        // Although the method is named for a screen name, the text is shown in the configuration
        // label under the link.
        this.lblConfiguration.setText(newName);
    }

    /**
     * Appends every item to the existing model. Adding to an empty model makes its first item
     * selected. A null selectedItem keeps whatever the model has selected.
     */
    public void setComboAudioPortItems(final Collection<String> items, final String selectedItem) {
        for (final String item : items) {
            this.comboAudioPortModel.addElement(item);
        }
        if (null != selectedItem) {
             this.comboAudioPortModel.setSelectedItem(selectedItem);
        }
    }

    public void setAutoStart(final boolean on) {
        this.chkAutoStart.setSelected(on);
    }

    public int getHttpPortNumber() {
        // Reads the spinner's current value, so it also reflects changes made while the spinner is
        // disabled, such as through setHttpPort.
        return ((Number)this.spinnerPort.getValue()).intValue();
    }

    /**
     * These three wrappers route the send, collect and measure LEDs through the shared setIcon
     * logic, including the BUSY timer.
     */
    public void setTweetIcon(final IconClass icon) {
        setIcon(this.lblSend, icon);
    }

    public void setWatchIcon(final IconClass icon) {
        setIcon(this.lblCollect, icon);
    }

    public void setMeasureIcon(final IconClass icon) {
        setIcon(this.lblMeasure, icon);
    }

    public void setMessage(final PGNetController.Message msg) {
        // A null message blanks the text to a single space, so the label keeps its height, and
        // leaves the last colour in place.
        if (null == msg) {
            this.lblMessage.setText(" ");
            return;
        }
        // INFO is black, WARN is magenta, and every other severity is red.
        switch (msg.severity) {
            case INFO:
                this.lblMessage.setForeground(Color.BLACK);
                break;
            case WARN:
                this.lblMessage.setForeground(Color.MAGENTA);
                break;
            default:
                this.lblMessage.setForeground(Color.RED);
                break;
        }
        this.lblMessage.setText(msg.message);
    }

    public void setHttpPort(final int port) {
        // Fires the spinner's change listener, which updates the reset button only while sharing
        // settings are unlocked.
        this.spinnerPort.setValue(port);
    }

    public void setInputLineStatus(final boolean active) {
        this.lblPocketGeigerSettings.setIcon(active ? this.iconGreen : this.iconInactive);
    }

    public void updateAudioGraph(final PGNetPeakData peakData,
            final double median, final double rms, final double snThreshold) {
        // Forwards all four values unchanged to the graph panel.
        this.panelGraph.updateAudioGraph(peakData, median, rms, snThreshold);
    }

    private void setIcon(final JLabel lbl, final PGNetController.IconClass icon) {
        // One remove on the synchronized map takes the pending thread, so two callers never
        // both find it. A delayed READY can find its own entry still present and interrupt
        // itself, which is harmless.
        final Thread pendingThread = this.pendingBusyComponents.remove(lbl);
        if (pendingThread != null) {
            pendingThread.interrupt();
        }
        // BUSY shows yellow and starts a 300 ms timer that calls setIcon(lbl, READY). Because each
        // call first cancels the label's pending timer, a burst of BUSY calls keeps the icon
        // yellow until 300 ms after the last one, and any non-BUSY state set in the meantime
        // prevents the revert. The revert runs on the timer thread, not the event dispatch thread.
        if (icon == IconClass.BUSY) {
            final Thread newThread = new Thread(new Runnable() {
                public void run() {
                    try {
                        Thread.sleep(300L);
                        setIcon(lbl, IconClass.READY);
                    } catch (InterruptedException ex) {
                    }
                }
            });
            newThread.start();
            this.pendingBusyComponents.put(lbl, newThread);
        }
        // WARN and BUSY share the yellow icon; any value not listed, including null-free unknown
        // states, shows red.
        switch (icon) {
            case INACT:
                lbl.setIcon(this.iconInactive);
                break;
            case READY:
                lbl.setIcon(this.iconGreen);
                break;
            case WARN:
                lbl.setIcon(this.iconYellow);
                break;
            case BUSY:
                lbl.setIcon(this.iconYellow);
                break;
            case STEALTH:
                lbl.setIcon(this.iconStealth);
                break;
            default:
                lbl.setIcon(this.iconRed);
                break;
        }
    }

    public void setDoseRate(final String doseRate, final String err, final String cpm, final boolean idleMessage) {
        // idleMessage greys all three readings, which marks them as not current; otherwise they
        // are black.
        if (idleMessage) {
            this.lblDoseRate.setForeground(Color.LIGHT_GRAY);
            this.lblErr.setForeground(Color.LIGHT_GRAY);
            this.lblCpm.setForeground(Color.LIGHT_GRAY);
        } else {
            this.lblDoseRate.setForeground(Color.BLACK);
            this.lblErr.setForeground(Color.BLACK);
            this.lblCpm.setForeground(Color.BLACK);
        }

        // Each null argument falls back to its own localized placeholder, so the three texts can
        // be replaced independently.
        if (null == doseRate) {
            this.lblDoseRate.setText(this.resourceBundle.getString("PGNetMonitor.lblDoseRate.text")); //$NON-NLS-1$
        } else {
            this.lblDoseRate.setText(doseRate);
        }
        if (null == err) {
            this.lblErr.setText(this.resourceBundle.getString("PGNetMonitor.lblErr.text")); //$NON-NLS-1$
        } else {
            this.lblErr.setText(err);
        }
        if (null == cpm) {
            this.lblCpm.setText(this.resourceBundle.getString("PGNetMonitor.lblCpm.text")); //$NON-NLS-1$
        } else {
            this.lblCpm.setText(cpm);
        }
    }

    public void setCountVisible(final boolean visible) {
        // Hiding also resets the value to 0, so the bar starts empty the next time it is shown.
        if (visible) {
            this.progressCount.setVisible(true);
        } else {
            this.progressCount.setVisible(false);
            this.progressCount.setValue(0);
        }
    }

    /**
     * Reaching or passing the total hides the bar. For example, setCount(5, 5) and setCount(0, 0)
     * both hide it. This method never makes the bar visible; that takes setCountVisible(true).
     */
    public void setCount(final int count, final int total) {
        if (count >= total) {
            setCountVisible(false);
            return;
        }
        // The maximum is changed only when the total differs. A count of 0 shows the animated
        // indeterminate bar, because there is no progress yet. For example, setCount(0, 10)
        // animates, and setCount(3, 10) shows a 30 % fill.
        if (this.progressCount.getMaximum() != total) {
            this.progressCount.setMaximum(total);
        }
        this.progressCount.setValue(count);
        if (0 == count) {
            this.progressCount.setIndeterminate(true);
        } else {
            this.progressCount.setIndeterminate(false);
        }
    }

    public void setStartStopEnabled(final boolean startEnabled, final boolean stopEnabled) {
        // These are the only calls after construction that change the start and stop buttons,
        // apart from lockAll, which disables both.
        this.btnStart.setEnabled(startEnabled);
        this.btnStop.setEnabled(stopEnabled);
    }

    public void setEngineVersion(final String version) {
        // Replaces the engine version label in the footer.
        this.lblEngineVersion.setText(version);
    }

    public void setSystemVersion(final String version) {
        // Replaces the server version label in the footer.
        this.lblServerVersion.setText(version);
    }

    public void setPgSignalLevel(final Number sigLev) {
        // Null shows "???". A NaN or infinite value makes BigDecimal.valueOf throw
        // NumberFormatException, because its decimal text is not a number.
        if (null == sigLev) {
            this.labelPgSignalLevel.setText("???");
        } else {
            // 有効数字2桁に丸める
            BigDecimal num = BigDecimal.valueOf(sigLev.doubleValue());
            // The BigDecimal is built from the double's decimal text, so a tie such as 0.0125
            // rounds half-even on its decimal digits; 2 + scale - precision lands on the second
            // significant digit.
            final int sc = num.scale();
            final int prc = num.precision();
            // Values with at most two significant digits are kept as they are. For example,
            // 0.012345 has scale 6 and precision 5, so it becomes scale 3, giving 0.012. 1234.5
            // has scale 1 and precision 5, so it becomes scale -2, giving 1.2E+3, which the
            // formatter prints as "1,200". 0.5 is left unchanged.
            if (prc > 2) {
                num = num.setScale(2 + sc - prc, RoundingMode.HALF_EVEN);
            }
            this.labelPgSignalLevel.setText (PG_SIG_LEVEL_FORMAT.format(num));
        }
    }
}
