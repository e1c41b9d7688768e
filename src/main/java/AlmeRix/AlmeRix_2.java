/*
 * Runs a Swing bar terminal that collects an ID card number typed into the window, looks the
 * card's singer account up through ServerComm, and lets staff stage a credit change, set the
 * account status, and save or delete the account. Staff can also move closing time and control
 * playback over OSC. Startup order matters: loadResources may unpack layout jars and exit, and
 * checkConfig loops over setup dialogs until sc connects, so sc exists before anything uses it;
 * only then is the window built and the OSC links opened. The static acceptingInput flag gates
 * card entry and the account buttons; save, delete and session restart clear it, and
 * resetAcceptingInputTimer restores it five seconds later through discardSettings. Amounts are
 * integer cents, shown as dollars-and-cents text that the credit buttons and save turn back into
 * cents by deleting the dot.
 */
package AlmeRix;

import AlmeRix.OSC.OSCReceiver;
import AlmeRix.OSC.OSCSender;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.WindowConstants;
import javax.swing.border.BevelBorder;
import javax.swing.border.SoftBevelBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.netbeans.lib.awtextra.AbsoluteConstraints;
import org.netbeans.lib.awtextra.AbsoluteLayout;

public class AlmeRix_2 extends javax.swing.JFrame {

	/**
	 * Engine host and port as text, filled by loadConfig from the saved properties or from the
	 * address prompts and passed to each new ServerComm; httpServer is also where OSC messages are
	 * sent.
	 */
	String httpPort, httpServer;
	String barCode = ""; // venue bar code, typed in at setup; empty = none yet
	/**
	 * Set only after checkIDCard creates an account for an unknown card; while set, saving stores
	 * the status INACTIVE whatever radio is chosen. discardSettings and a successful lookup clear
	 * it.
	 */
	boolean newSinger = false;
	public static int CLOSING_TIME;

	/**
	 * The singer shown on screen. Lookups in checkIDCard replace it with whatever the server
	 * returns, which may be null, and that is why discardSettings checks it before calling reset.
	 */
	KaraokeSinger ks = new KaraokeSinger();

	/**
	 * Created afresh on each pass of the checkConfig loop; the constructor relies on a connected
	 * instance before its first updateStats call.
	 */
	ServerComm sc;

	OSCSender oscSend;
	OSCReceiver oscReceive;

	/** Creates new form AlmeRix_2
	 * @throws Exception */
	public AlmeRix_2() throws Exception {
		// Order matters here: loadResources may unpack the layout jars and exit before any window
		// exists, and checkConfig returns only once sc has connected, so initComponents and
		// updateStats can rely on a working sc.
		loadResources();
		checkConfig(); // may throw up the setup dialogs; initComponents paints the window

		initComponents();
		// The feedback banner starts hidden; save, delete and lookup outcomes show it, and the
		// reset timer hides it again.
		jtdIDCardScanned.setVisible(false);
		repaint();
		// Stats are filled once right away, because the timer's first tick comes only 15 seconds
		// after it starts.
		sc.updateStats();
		updateStatsTimer.start();
		updateTime();

		// Start OSCSender
		oscSend = new OSCSender(httpServer, 10001);
		//Start oscReceiver
		oscReceive = new OSCReceiver(10000);
		oscReceive.startReceiver();
		oscReceive.updateOSCRecieveListeners();
	}

	/**
	 * Builds the whole window with absolute positions given as x, y, width and height, where -1
	 * means the preferred size. Nearly every control is made unfocusable so keyboard focus stays
	 * on the frame, whose key listener collects the card characters.
	 */
	private void initComponents() {

		buttonGroup1 = new ButtonGroup();
		jtdPleaseScanIDCard = new JLabel();
		jPanel6 = new JPanel();
		jPanel1 = new JPanel();
		jLabel1 = new JLabel();
		jLabel2 = new JLabel();
		jtdScreenName = new JTextField();
		jtdIDCardNum = new JTextField();
		jLabel3 = new JLabel();
		jtdFirstName = new JTextField();
		jLabel4 = new JLabel();
		jtdLastName = new JTextField();
		jLabel9 = new JLabel();
		jtdLastActivity = new JTextField();
		jLabel5 = new JLabel();
		jtdTotCreditsUsed = new JTextField();
		jLabel7 = new JLabel();
		jtdIDCardStatus = new JTextField();
		jtdTotCreditsAvail = new JTextField();
		jLabel14 = new JLabel();
		jPanel3 = new JPanel();
		jLabel13 = new JLabel();
		jPanel4 = new JPanel();
		jbAdd1Credit = new JButton();
		jbSub5Credit = new JButton();
		jbAdd5Credit = new JButton();
		jbSub1Credit = new JButton();
		jLabel6 = new JLabel();
		jPanel5 = new JPanel();
		jLabel10 = new JLabel();
		jRadioButton4 = new JRadioButton();
		jRadioButton5 = new JRadioButton();
		jRadioButton6 = new JRadioButton();
		jLabel12 = new JLabel();
		jtdCreditChangeValue = new JTextField();
		jbSave = new JButton();
		jbDiscard = new JButton();
		jb_DeleteButton = new JButton();
		jtdIDCardScanned = new JTextField();
		jPanel7 = new JPanel();
		jl_BarCreditsAdded = new JLabel();
		jLabel11 = new JLabel();
		jl_SongPurchaseSpent = new JLabel();
		jl_SongPurchaseProfit = new JLabel();
		jl_SongQueueSpent = new JLabel();
		jLabel177 = new JLabel();
		jLabel19 = new JLabel();
		jLabel20 = new JLabel();
		jl_BribeCreditsSpent = new JLabel();
		jLabel21 = new JLabel();
		jl_Clock = new JLabel();
		jPanel8 = new JPanel();
		jLabel8 = new JLabel();
		jLabel15 = new JLabel();
		jLabel16 = new JLabel();
		jLabel17 = new JLabel();
		jl_SingersInQueue = new JLabel();
		jl_QueuedTime = new JLabel();
		jl_PlaylistEndTime = new JLabel();
		jl_ClosingTime = new JLabel();
		jb_add5Minutes = new JButton();
		jb_sub5Minutes = new JButton();
		jl_version = new JLabel();
		jl_date = new JLabel();
		jPanel2 = new JPanel();
		oscPlayButton = new JButton();
		oscVolumeSlider = new VolumeSlider();
		oscPauseButton = new JButton();
		oscStopButton = new JButton();
		oscRestartButton = new JButton();
		jLabel18 = new JLabel();
		oscSkipButton = new JButton();
		jbRestartSession = new JButton();

		setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
		setTitle("AlmeRix");
		setAlwaysOnTop(true);
		setBackground(new Color(255, 204, 51));
		setBounds(new Rectangle(0, 0, 0, 0));
		setCursor(new Cursor(Cursor.HAND_CURSOR));
		setFocusable(true);
		setForeground(new Color(255, 204, 0));
		setMinimumSize(new Dimension(100, 100));

		// Key events reach this listener only while the frame holds focus; that is why the frame
		// is focusable, the fields and buttons are not, and discardSettings asks for focus back.
		addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent evt) {
				formKeyReleased(evt);
			}
			@Override
			public void keyTyped(KeyEvent evt) {
				formKeyTyped(evt);
			}
		});
		getContentPane().setLayout(new AbsoluteLayout());

		jtdPleaseScanIDCard.setBackground(new Color(51, 153, 0));
		jtdPleaseScanIDCard.setFont(new Font("Tahoma", Font.BOLD, 70));
		jtdPleaseScanIDCard.setForeground(new Color(255, 255, 255));
		jtdPleaseScanIDCard.setHorizontalAlignment(SwingConstants.CENTER);
		jtdPleaseScanIDCard.setText("<html>SCAN<br>CARD</html>");
		jtdPleaseScanIDCard.setBorder(BorderFactory.createMatteBorder(10, 10, 10, 10, new Color(255, 255, 51)));
		jtdPleaseScanIDCard.setDoubleBuffered(true);
		jtdPleaseScanIDCard.setFocusable(false);
		jtdPleaseScanIDCard.setOpaque(true);
		// The scan prompt goes into the content pane before jPanel6 and covers exactly the name
		// panel's rectangle, since jPanel6 sits at 0,0 and jPanel1 at 10,100 inside it. Swing
		// paints earlier-added children on top, so while the prompt is visible it hides the
		// account fields.
		getContentPane().add(jtdPleaseScanIDCard, new AbsoluteConstraints(10, 100, 480, 280));

		jPanel6.setBackground(new Color(53, 0, 66));
		jPanel6.setMaximumSize(new Dimension(800, 600));
		jPanel6.setMinimumSize(new Dimension(600, 600));
		jPanel6.setPreferredSize(new Dimension(800, 600));
		jPanel6.setLayout(new AbsoluteLayout());

		jPanel1.setBackground(new Color(255, 204, 0));
		jPanel1.setBorder(BorderFactory.createTitledBorder(" Name "));
		jPanel1.setFocusable(false);
		jPanel1.setLayout(new AbsoluteLayout());

		jLabel1.setFont(new Font("Tahoma", Font.PLAIN, 18));
		jLabel1.setText("Screen Name:");
		jLabel1.setFocusable(false);
		jPanel1.add(jLabel1, new AbsoluteConstraints(10, 20, -1, -1));

		jLabel2.setFont(new Font("Tahoma", Font.PLAIN, 18));
		jLabel2.setText("ID Card #:");
		jLabel2.setFocusable(false);
		jPanel1.add(jLabel2, new AbsoluteConstraints(30, 50, -1, -1));

		jtdScreenName.setBackground(new Color(0, 0, 0));
		// All account fields are read-only and are filled only by updateFields; staff change an
		// account only through the credit buttons and the status radios.
		jtdScreenName.setEditable(false);
		jtdScreenName.setFont(new Font("Tahoma", Font.PLAIN, 18));
		jtdScreenName.setForeground(new Color(255, 255, 255));
		jtdScreenName.setHorizontalAlignment(JTextField.CENTER);
		jtdScreenName.setFocusable(false);
		jtdScreenName.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jtdScreenNameActionPerformed(evt);
			}
		});
		jPanel1.add(jtdScreenName, new AbsoluteConstraints(130, 20, 320, -1));

		jtdIDCardNum.setBackground(new Color(0, 0, 0));
		jtdIDCardNum.setEditable(false);
		jtdIDCardNum.setFont(new Font("Tahoma", Font.PLAIN, 18));
		jtdIDCardNum.setForeground(new Color(255, 255, 255));
		jtdIDCardNum.setHorizontalAlignment(JTextField.CENTER);
		jtdIDCardNum.setFocusable(false);
		jPanel1.add(jtdIDCardNum, new AbsoluteConstraints(130, 50, 320, -1));

		jLabel3.setFont(new Font("Tahoma", Font.PLAIN, 18));
		jLabel3.setText("First Name:");
		jLabel3.setFocusable(false);
		jPanel1.add(jLabel3, new AbsoluteConstraints(30, 80, -1, -1));

		jtdFirstName.setBackground(new Color(0, 0, 0));
		jtdFirstName.setEditable(false);
		jtdFirstName.setFont(new Font("Tahoma", Font.PLAIN, 18));
		jtdFirstName.setForeground(new Color(255, 255, 255));
		jtdFirstName.setHorizontalAlignment(JTextField.CENTER);
		jtdFirstName.setFocusable(false);
		jPanel1.add(jtdFirstName, new AbsoluteConstraints(130, 80, 320, -1));

		jLabel4.setFont(new Font("Tahoma", Font.PLAIN, 18));
		jLabel4.setText("Last Name:");
		jLabel4.setFocusable(false);
		jPanel1.add(jLabel4, new AbsoluteConstraints(30, 110, -1, -1));

		jtdLastName.setBackground(new Color(0, 0, 0));
		jtdLastName.setEditable(false);
		jtdLastName.setFont(new Font("Tahoma", Font.PLAIN, 18));
		jtdLastName.setForeground(new Color(255, 255, 255));
		jtdLastName.setHorizontalAlignment(JTextField.CENTER);
		jtdLastName.setFocusable(false);
		jPanel1.add(jtdLastName, new AbsoluteConstraints(130, 110, 320, -1));

		jLabel9.setFont(new Font("Tahoma", Font.PLAIN, 18));
		jLabel9.setText("Last Activity:");
		jLabel9.setFocusable(false);
		jPanel1.add(jLabel9, new AbsoluteConstraints(20, 140, -1, -1));

		jtdLastActivity.setBackground(new Color(0, 0, 0));
		jtdLastActivity.setEditable(false);
		jtdLastActivity.setFont(new Font("Tahoma", Font.PLAIN, 18));
		jtdLastActivity.setForeground(new Color(255, 255, 255));
		jtdLastActivity.setHorizontalAlignment(JTextField.CENTER);
		jtdLastActivity.setFocusable(false);
		jtdLastActivity.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jtdLastActivityActionPerformed(evt);
			}
		});
		jPanel1.add(jtdLastActivity, new AbsoluteConstraints(130, 140, 320, -1));

		jLabel5.setFont(new Font("Tahoma", Font.PLAIN, 18));
		jLabel5.setText(" Credits Used:");
		jLabel5.setFocusable(false);
		jPanel1.add(jLabel5, new AbsoluteConstraints(10, 170, -1, -1));

		jtdTotCreditsUsed.setBackground(new Color(0, 0, 0));
		jtdTotCreditsUsed.setEditable(false);
		jtdTotCreditsUsed.setFont(new Font("Tahoma", Font.PLAIN, 18));
		jtdTotCreditsUsed.setForeground(new Color(255, 255, 255));
		jtdTotCreditsUsed.setHorizontalAlignment(JTextField.CENTER);
		jtdTotCreditsUsed.setFocusable(false);
		jtdTotCreditsUsed.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jtdTotCreditsUsedActionPerformed(evt);
			}
		});
		jPanel1.add(jtdTotCreditsUsed, new AbsoluteConstraints(130, 170, 320, -1));

		jLabel7.setFont(new Font("Tahoma", Font.PLAIN, 18));
		jLabel7.setText(" Status:");
		jLabel7.setFocusable(false);
		jPanel1.add(jLabel7, new AbsoluteConstraints(60, 200, -1, -1));

		jtdIDCardStatus.setBackground(new Color(0, 0, 0));
		jtdIDCardStatus.setEditable(false);
		jtdIDCardStatus.setFont(new Font("Tahoma", Font.PLAIN, 18));
		jtdIDCardStatus.setForeground(new Color(255, 255, 255));
		jtdIDCardStatus.setHorizontalAlignment(JTextField.CENTER);
		jtdIDCardStatus.setFocusable(false);
		jPanel1.add(jtdIDCardStatus, new AbsoluteConstraints(130, 200, 320, -1));

		jtdTotCreditsAvail.setBackground(new Color(0, 0, 0));
		jtdTotCreditsAvail.setEditable(false);
		jtdTotCreditsAvail.setFont(new Font("Tahoma", Font.PLAIN, 18));
		jtdTotCreditsAvail.setForeground(new Color(255, 255, 255));
		jtdTotCreditsAvail.setHorizontalAlignment(JTextField.CENTER);
		jtdTotCreditsAvail.setFocusable(false);
		jtdTotCreditsAvail.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jtdTotCreditsAvailActionPerformed(evt);
			}
		});
		jPanel1.add(jtdTotCreditsAvail, new AbsoluteConstraints(130, 230, 320, -1));

		jLabel14.setFont(new Font("Tahoma", Font.PLAIN, 18));
		jLabel14.setText("Credits Avail:");
		jLabel14.setFocusable(false);
		jPanel1.add(jLabel14, new AbsoluteConstraints(20, 230, -1, -1));

		jPanel6.add(jPanel1, new AbsoluteConstraints(10, 100, 480, 280));

		jPanel3.setBackground(new Color(255, 153, 0));
		jPanel3.setBorder(BorderFactory.createTitledBorder("Modify"));
		jPanel3.setFocusable(false);
		jPanel3.setLayout(new AbsoluteLayout());

		jPanel3.add(jLabel13, new AbsoluteConstraints(0, 0, -1, -1));

		jPanel4.setBackground(new Color(255, 255, 0));
		jPanel4.setBorder(BorderFactory.createEtchedBorder());
		jPanel4.setFocusable(false);
		jPanel4.setLayout(new AbsoluteLayout());

		// The four credit buttons each add a fixed number of cents to the pending change: +1 adds
		// 100, +5 adds 500, -1 subtracts 100 and -5 subtracts 500.
		jbAdd1Credit.setFont(new Font("Tahoma", Font.PLAIN, 36));
		jbAdd1Credit.setText("+1");
		jbAdd1Credit.setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED));
		jbAdd1Credit.setFocusable(false);
		jbAdd1Credit.setMaximumSize(new Dimension(80, 30));
		jbAdd1Credit.setMinimumSize(new Dimension(80, 30));
		jbAdd1Credit.setPreferredSize(new Dimension(80, 30));
		jbAdd1Credit.setRolloverEnabled(false);
		jbAdd1Credit.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jbAdd1CreditActionPerformed(evt);
			}
		});
		jPanel4.add(jbAdd1Credit, new AbsoluteConstraints(10, 20, 100, 70));

		jbSub5Credit.setFont(new Font("Tahoma", Font.PLAIN, 36));
		jbSub5Credit.setText("-5");
		jbSub5Credit.setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED));
		jbSub5Credit.setFocusable(false);
		jbSub5Credit.setRolloverEnabled(false);
		jbSub5Credit.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jbSub5CreditActionPerformed(evt);
			}
		});
		jPanel4.add(jbSub5Credit, new AbsoluteConstraints(380, 20, 100, 70));

		jbAdd5Credit.setFont(new Font("Tahoma", Font.PLAIN, 36));
		jbAdd5Credit.setText("+5");
		jbAdd5Credit.setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED));
		jbAdd5Credit.setFocusable(false);
		jbAdd5Credit.setMaximumSize(new Dimension(80, 30));
		jbAdd5Credit.setMinimumSize(new Dimension(80, 30));
		jbAdd5Credit.setPreferredSize(new Dimension(80, 30));
		jbAdd5Credit.setRolloverEnabled(false);
		jbAdd5Credit.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jbAdd5CreditActionPerformed(evt);
			}
		});
		jPanel4.add(jbAdd5Credit, new AbsoluteConstraints(130, 20, 100, 70));

		jbSub1Credit.setFont(new Font("Tahoma", Font.PLAIN, 36));
		jbSub1Credit.setText("-1");
		jbSub1Credit.setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED));
		jbSub1Credit.setFocusable(false);
		jbSub1Credit.setRolloverEnabled(false);
		jbSub1Credit.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jbSub1CreditActionPerformed(evt);
			}
		});
		jPanel4.add(jbSub1Credit, new AbsoluteConstraints(260, 20, 100, 70));

		jLabel6.setFont(new Font("Tahoma", Font.PLAIN, 14 ));
		jLabel6.setText("Credits");
		jPanel4.add(jLabel6, new AbsoluteConstraints(220, 0, -1, -1));

		jPanel3.add(jPanel4, new AbsoluteConstraints(20, 20, 490, 100));

		jPanel5.setBackground(new Color(0, 204, 204));
		jPanel5.setBorder(BorderFactory.createEtchedBorder());
		jPanel5.setFocusable(false);
		jPanel5.setLayout(new AbsoluteLayout());

		jLabel10.setFont(new Font("Tahoma", Font.PLAIN, 14));
		jLabel10.setText("Account Status");
		jPanel5.add(jLabel10, new AbsoluteConstraints(10, 10, -1, -1));

		// The three status radios share buttonGroup1, so only one is selected at a time;
		// updateFields selects the one that matches the loaded status and jbSaveActionPerformed
		// reads the choice back.
		jRadioButton4.setBackground(new Color(0, 204, 204));
		buttonGroup1.add(jRadioButton4);
		jRadioButton4.setFont(new Font("Tahoma", Font.PLAIN, 14));
		jRadioButton4.setSelected(true);
		jRadioButton4.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		jRadioButton4.setFocusable(false);
		jRadioButton4.setLabel("ACTIVE");
		jRadioButton4.setMargin(new Insets(0, 0, 0, 0));
		jRadioButton4.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jRadioButton4ActionPerformed(evt);
			}
		});
		jPanel5.add(jRadioButton4, new AbsoluteConstraints(400, 10, -1, -1));

		jRadioButton5.setBackground(new Color(0, 204, 204));
		buttonGroup1.add(jRadioButton5);
		jRadioButton5.setFont(new Font("Tahoma", Font.PLAIN, 14));
		jRadioButton5.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		jRadioButton5.setFocusable(false);
		jRadioButton5.setLabel("INACTIVE");
		jRadioButton5.setMargin(new Insets(0, 0, 0, 0));
		jPanel5.add(jRadioButton5, new AbsoluteConstraints(270, 10, -1, -1));

		jRadioButton6.setBackground(new Color(0, 204, 204));
		buttonGroup1.add(jRadioButton6);
		jRadioButton6.setFont(new Font("Tahoma", Font.PLAIN, 14));
		jRadioButton6.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		jRadioButton6.setFocusable(false);
		jRadioButton6.setLabel("BANNED");
		jRadioButton6.setMargin(new Insets(0, 0, 0, 0));
		jPanel5.add(jRadioButton6, new AbsoluteConstraints(150, 10, -1, -1));

		jPanel3.add(jPanel5, new AbsoluteConstraints(20, 120, 490, 40));

		jLabel12.setFont(new Font("Tahoma", Font.PLAIN, 20));
		jLabel12.setText("TOTAL CREDIT CHANGE:");
		jLabel12.setFocusable(false);
		jPanel3.add(jLabel12, new AbsoluteConstraints(20, 180, -1, -1));

		// Holds the pending change as text: "0.00" at start, plain "0" after discardSettings,
		// otherwise a signed amount such as "+6.00" or "-1.00". The credit buttons and save depend
		// on this shape when they strip the dot and the sign.
		jtdCreditChangeValue.setColumns(8);
		jtdCreditChangeValue.setEditable(false);
		jtdCreditChangeValue.setFont(new Font("Tahoma", Font.PLAIN, 36));
		jtdCreditChangeValue.setForeground(new Color(102, 204, 0));
		jtdCreditChangeValue.setText("0.00");
		jtdCreditChangeValue.setFocusable(false);
		jtdCreditChangeValue.setMinimumSize(new Dimension(50, 50));
		jPanel3.add(jtdCreditChangeValue, new AbsoluteConstraints(270, 170, 240, 40));

		jbSave.setBackground(new Color(102, 255, 102));
		jbSave.setFont(new Font("Tahoma", Font.PLAIN, 24));
		jbSave.setText("SAVE");
		jbSave.setFocusable(false);
		jbSave.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jbSaveActionPerformed(evt);
			}
		});
		jPanel3.add(jbSave, new AbsoluteConstraints(10, 220, 120, 50));

		jbDiscard.setBackground(new Color(255, 51, 51));
		jbDiscard.setFont(new Font("Tahoma", Font.PLAIN, 24));
		jbDiscard.setText("CANCEL");
		jbDiscard.setFocusable(false);
		jbDiscard.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jbDiscardButtonActionPerformed(evt);
			}
		});
		jPanel3.add(jbDiscard, new AbsoluteConstraints(170, 220, 120, 50));

		jb_DeleteButton.setBackground(new Color(255, 102, 255));
		jb_DeleteButton.setFont(new Font("Tahoma", Font.PLAIN, 24));
		jb_DeleteButton.setText("DELETE");
		jb_DeleteButton.setFocusable(false);
		jb_DeleteButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jb_DeleteButtonActionPerformed(evt);
			}
		});
		jPanel3.add(jb_DeleteButton, new AbsoluteConstraints(360, 220, 150, 50));

		jPanel6.add(jPanel3, new AbsoluteConstraints(490, 100, 520, 280));

		// Feedback banner across the top of the account area; its text and colour are set for each
		// outcome of a save, delete or lookup.
		jtdIDCardScanned.setBackground(new Color(204, 255, 0));
		jtdIDCardScanned.setEditable(false);
		jtdIDCardScanned.setFont(new Font("Tahoma", Font.BOLD, 36));
		jtdIDCardScanned.setForeground(new Color(0, 153, 0));
		jtdIDCardScanned.setHorizontalAlignment(JTextField.CENTER);
		jtdIDCardScanned.setText("ID CARD UPDATED");
		jtdIDCardScanned.setBorder(BorderFactory.createMatteBorder(2, 2, 2, 2, new Color(255, 0, 51)));
		jtdIDCardScanned.setFocusable(false);
		jPanel6.add(jtdIDCardScanned, new AbsoluteConstraints(10, 60, 1000, 40));

		jPanel7.setBackground(new Color(0, 51, 51));
		jPanel7.setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED));
		jPanel7.setFocusable(false);
		jPanel7.setLayout(new AbsoluteLayout());

		jl_BarCreditsAdded.setFont(new Font("Verdana", Font.BOLD, 14));
		jl_BarCreditsAdded.setForeground(new Color(51, 153, 0));
		jl_BarCreditsAdded.setHorizontalAlignment(SwingConstants.CENTER);
		jl_BarCreditsAdded.setText("$0.00");
		jl_BarCreditsAdded.setFocusable(false);
		jPanel7.add(jl_BarCreditsAdded, new AbsoluteConstraints(470, 20, 100, -1));

		jLabel11.setFont(new Font("Verdana", Font.BOLD, 14));
		jLabel11.setForeground(new Color(255, 255, 0));
		jLabel11.setText("Queue $ Spent");
		jLabel11.setFocusable(false);
		jPanel7.add(jLabel11, new AbsoluteConstraints(10, 0, 120, -1));

		jl_SongPurchaseSpent.setFont(new Font("Verdana", Font.BOLD, 14));
		jl_SongPurchaseSpent.setForeground(new Color(204, 0, 102));
		jl_SongPurchaseSpent.setHorizontalAlignment(SwingConstants.CENTER);
		jl_SongPurchaseSpent.setText("$0.00");
		jl_SongPurchaseSpent.setFocusable(false);
		jPanel7.add(jl_SongPurchaseSpent, new AbsoluteConstraints(140, 20, 130, -1));

		jl_SongPurchaseProfit.setFont(new Font("Verdana", Font.BOLD, 14));
		jl_SongPurchaseProfit.setForeground(new Color(0, 153, 153));
		jl_SongPurchaseProfit.setHorizontalAlignment(SwingConstants.CENTER);
		jl_SongPurchaseProfit.setText("$0.00");
		jl_SongPurchaseProfit.setFocusable(false);
		jPanel7.add(jl_SongPurchaseProfit, new AbsoluteConstraints(290, 20, 160, -1));

		jl_SongQueueSpent.setFont(new Font("Verdana", Font.BOLD, 14));
		jl_SongQueueSpent.setForeground(new Color(255, 255, 0));
		jl_SongQueueSpent.setHorizontalAlignment(SwingConstants.CENTER);
		jl_SongQueueSpent.setText("$0.00");
		jl_SongQueueSpent.setFocusable(false);
		jPanel7.add(jl_SongQueueSpent, new AbsoluteConstraints(10, 20, 120, -1));

		jLabel177.setFont(new Font("Verdana", Font.BOLD, 14));
		jLabel177.setForeground(new Color(204, 0, 102));
		jLabel177.setText("Song Purchase $");
		jLabel177.setFocusable(false);
		jPanel7.add(jLabel177, new AbsoluteConstraints(140, 0, 140, -1));

		jLabel19.setFont(new Font("Verdana", Font.BOLD, 14));
		jLabel19.setForeground(new Color(0, 153, 153));
		jLabel19.setText("Song Purchase Profit");
		jLabel19.setFocusable(false);
		jPanel7.add(jLabel19, new AbsoluteConstraints(290, 0, 170, -1));

		jLabel20.setFont(new Font("Verdana", Font.BOLD, 14));
		jLabel20.setForeground(new Color(51, 153, 0));
		jLabel20.setText("Bar Added $");
		jLabel20.setFocusable(false);
		jPanel7.add(jLabel20, new AbsoluteConstraints(470, 0, 100, -1));

		jl_BribeCreditsSpent.setFont(new Font("Verdana", Font.BOLD, 14));
		jl_BribeCreditsSpent.setForeground(new Color(0, 255, 255));
		jl_BribeCreditsSpent.setHorizontalAlignment(SwingConstants.CENTER);
		jl_BribeCreditsSpent.setText("$0.00");
		jl_BribeCreditsSpent.setFocusable(false);
		jPanel7.add(jl_BribeCreditsSpent, new AbsoluteConstraints(580, 20, 110, -1));

		jLabel21.setFont(new Font("Verdana", Font.BOLD, 14));
		jLabel21.setForeground(new Color(0, 255, 255));
		jLabel21.setText("Bribe $ Spent");
		jLabel21.setFocusable(false);
		jPanel7.add(jLabel21, new AbsoluteConstraints(580, 0, -1, -1));

		// Updated by updateTime at startup and on each stats tick.
		jl_Clock.setBackground(new Color(51, 153, 0));
		jl_Clock.setFont(new Font("Tahoma", Font.BOLD, 36));
		jl_Clock.setForeground(new Color(255, 255, 0));
		jl_Clock.setHorizontalAlignment(SwingConstants.CENTER);
		jl_Clock.setOpaque(true);
		jl_Clock.setText("00:00");
		jPanel7.add(jl_Clock, new AbsoluteConstraints(850, 0, 140, 50));

		jPanel6.add(jPanel7, new AbsoluteConstraints(10, 10, 1000, 50));

		jPanel8.setBackground(new Color(0, 102, 102));
		jPanel8.setBorder(new SoftBevelBorder(BevelBorder.RAISED));
		jPanel8.setLayout(new AbsoluteLayout());

		jLabel8.setFont(new Font("Verdana", Font.PLAIN, 14));
		jLabel8.setForeground(new Color(204, 255, 255));
		jLabel8.setText("Singers Queued");
		jLabel8.setFocusable(false);
		jPanel8.add(jLabel8, new AbsoluteConstraints(20, 10, -1, -1));

		jLabel15.setFont(new Font("Verdana", Font.PLAIN, 14));
		jLabel15.setForeground(new Color(204, 255, 255));
		jLabel15.setText("Playlist Length");
		jLabel15.setFocusable(false);
		jPanel8.add(jLabel15, new AbsoluteConstraints(170, 10, -1, -1));

		jLabel16.setFont(new Font("Verdana", Font.PLAIN, 14));
		jLabel16.setForeground(new Color(204, 255, 255));
		jLabel16.setText("Playlist End Time");
		jLabel16.setFocusable(false);
		jPanel8.add(jLabel16, new AbsoluteConstraints(330, 10, -1, -1));

		jLabel17.setFont(new Font("Verdana", Font.PLAIN, 18));
		jLabel17.setForeground(new Color(255, 153, 51));
		jLabel17.setText("Closing Time");
		jLabel17.setFocusable(false);
		jPanel8.add(jLabel17, new AbsoluteConstraints(630, 10, 120, -1));

		jl_SingersInQueue.setFont(new Font("Tahoma", Font.PLAIN, 32));
		jl_SingersInQueue.setForeground(new Color(255, 255, 255));
		jl_SingersInQueue.setText("XX");
		jl_SingersInQueue.setFocusable(false);
		jPanel8.add(jl_SingersInQueue, new AbsoluteConstraints(50, 30, -1, -1));

		jl_QueuedTime.setFont(new Font("Tahoma", Font.PLAIN, 32));
		jl_QueuedTime.setForeground(new Color(255, 255, 255));
		jl_QueuedTime.setText("XXh XXm");
		jl_QueuedTime.setFocusable(false);
		jPanel8.add(jl_QueuedTime, new AbsoluteConstraints(160, 30, -1, -1));

		jl_PlaylistEndTime.setFont(new Font("Tahoma", Font.PLAIN, 32));
		jl_PlaylistEndTime.setForeground(new Color(255, 255, 255));
		jl_PlaylistEndTime.setText("00:00");
		jl_PlaylistEndTime.setFocusable(false);
		jPanel8.add(jl_PlaylistEndTime, new AbsoluteConstraints(350, 30, -1, -1));

		jl_ClosingTime.setFont(new Font("Tahoma", Font.BOLD, 36));
		jl_ClosingTime.setForeground(new Color(255, 255, 0));
		jl_ClosingTime.setText("00:00");
		jl_ClosingTime.setFocusable(false);
		jPanel8.add(jl_ClosingTime, new AbsoluteConstraints(630, 30, -1, -1));

		// The closing-time buttons do not check acceptingInput, so they keep working while the
		// account controls are locked.
		jb_add5Minutes.setFont(new Font("Tahoma", Font.PLAIN, 36));
		jb_add5Minutes.setText("+5m");
		jb_add5Minutes.setFocusable(false);
		jb_add5Minutes.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jb_add5MinutesActionPerformed(evt);
			}
		});
		jPanel8.add(jb_add5Minutes, new AbsoluteConstraints(760, 10, 110, 60));

		jb_sub5Minutes.setFont(new Font("Tahoma", Font.PLAIN, 36));
		jb_sub5Minutes.setText("-5m");
		jb_sub5Minutes.setFocusable(false);
		jb_sub5Minutes.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jb_sub5MinutesActionPerformed(evt);
			}
		});
		jPanel8.add(jb_sub5Minutes, new AbsoluteConstraints(890, 10, -1, 60));

		jPanel6.add(jPanel8, new AbsoluteConstraints(10, 610, 1000, 80));

		jl_version.setFont(new Font("Tahoma", Font.PLAIN, 12));
		jl_version.setForeground(new Color(255, 255, 0));
		jl_version.setHorizontalAlignment(SwingConstants.CENTER);
		jl_version.setText(BuildInfo.version);
		jl_version.setFocusable(false);
		jPanel6.add(jl_version, new AbsoluteConstraints(80, 700, 270, -1));

		jl_date.setFont(new Font("Tahoma", Font.PLAIN, 12));
		jl_date.setForeground(new Color(255, 255, 0));
		jl_date.setHorizontalAlignment(SwingConstants.CENTER);
		jl_date.setText(BuildInfo.date);
		jl_date.setFocusable(false);
		jPanel6.add(jl_date, new AbsoluteConstraints(690, 700, 250, -1));

		jPanel2.setBackground(new Color(153, 153, 0));
		jPanel2.setLayout(new AbsoluteLayout());

		oscPlayButton.setFont(new Font("Tahoma", Font.PLAIN, 18));
		oscPlayButton.setText("<html>Play<html>");
		oscPlayButton.setFocusable(false);
		oscPlayButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				oscPlayButtonActionPerformed(evt);
			}
		});
		jPanel2.add(oscPlayButton, new AbsoluteConstraints(60, 90, 90, 60));

		oscVolumeSlider.setFocusable(false);
		oscVolumeSlider.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent evt) {
				oscVolumeSliderStateChanged(evt);
			}
		});
		jPanel2.add(oscVolumeSlider, new AbsoluteConstraints(20, 33, 430, 40));

		oscPauseButton.setFont(new Font("Tahoma", Font.PLAIN, 18));
		oscPauseButton.setText("<html>Pause</html>");
		oscPauseButton.setFocusable(false);
		oscPauseButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				oscPauseButtonActionPerformed(evt);
			}
		});
		jPanel2.add(oscPauseButton, new AbsoluteConstraints(200, 90, 90, 60));

		oscStopButton.setFont(new Font("Tahoma", Font.PLAIN, 18));
		oscStopButton.setText("<html>Stop</html>");
		oscStopButton.setActionCommand("<html>Stop</html>");
		oscStopButton.setFocusable(false);
		oscStopButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				oscStopButtonActionPerformed(evt);
			}
		});
		jPanel2.add(oscStopButton, new AbsoluteConstraints(350, 90, 90, 60));

		oscRestartButton.setFont(new Font("Tahoma", Font.PLAIN, 18));
		oscRestartButton.setText("<html>Restart</html>");
		oscRestartButton.setFocusable(false);
		oscRestartButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				oscRestartButtonActionPerformed(evt);
			}
		});
		jPanel2.add(oscRestartButton, new AbsoluteConstraints(110, 160, 90, 60));

		jLabel18.setFont(new Font("Tahoma", Font.PLAIN, 24));
		jLabel18.setHorizontalAlignment(SwingConstants.CENTER);
		jLabel18.setText("Volume");
		jPanel2.add(jLabel18, new AbsoluteConstraints(180, 0, 120, 30));

		oscSkipButton.setFont(new Font("Tahoma", Font.PLAIN, 18));
		oscSkipButton.setText("<html>Skip</html>");
		oscSkipButton.setFocusable(false);
		oscSkipButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				oscSkipButtonActionPerformed(evt);
			}
		});
		jPanel2.add(oscSkipButton, new AbsoluteConstraints(290, 160, 90, 60));

		jPanel6.add(jPanel2, new AbsoluteConstraints(10, 380, 480, 230));

		jbRestartSession.setFont(new Font("Tahoma", Font.PLAIN, 18));
		jbRestartSession.setText("<html>RESTART SESSION</html>");
		jbRestartSession.setFocusable(false);
		jbRestartSession.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jbRestartSessionActionPerformed(evt);
			}
		});
		jPanel6.add(jbRestartSession, new AbsoluteConstraints(650, 440, 260, 100));

		// jPanel6 fills the 1024 by 728 content area, and pack then sizes the frame to fit it.
		getContentPane().add(jPanel6, new AbsoluteConstraints(0, 0, 1024, 728));

		getAccessibleContext().setAccessibleName("JFrame1");

		pack();
	}

	private void jtdTotCreditsUsedActionPerformed(ActionEvent evt) {
	}

	private void jtdLastActivityActionPerformed(ActionEvent evt) {
	}

	private void jtdScreenNameActionPerformed(ActionEvent evt) {
	}

	/**
	 * Adds one dollar, 100 cents, to the pending change, but only when input is allowed and a card
	 * is loaded. The shown text becomes cents by dropping the dot and then the first character,
	 * which is the sign or, for "0.00", a leading zero; a minus is put back after parsing.
	 * Example: "+5.00" becomes "+500", then 500, then 600, shown as "+6.00".
	 */
	private void jbAdd1CreditActionPerformed(ActionEvent evt) {
		if(acceptingInput){
			if(!jtdIDCardNum.getText().isEmpty()){
				String curCredChng = jtdCreditChangeValue.getText().replaceAll("\\.", ""); // remove the . from the credits value
				int newCredChng=0;
				// Plain "0", as left by discardSettings, has no sign or leading zero to cut, so it
				// is handled on its own.
				if(curCredChng.equals("0")){
					newCredChng=0;
				}
				else{
					newCredChng = Integer.parseInt(curCredChng.substring(1)); //cut off front to remove sign so we can parseInt
					if (curCredChng.startsWith("-")){newCredChng=newCredChng*-1;} // if is negative set this new one neg
				}
				newCredChng=newCredChng+100;
				String newCredits="";
				// getDollarsCents writes its own minus, so only positive totals get an explicit
				// plus; zero stays unsigned and shows as "0.00".
				if (newCredChng>0){newCredits="+";}

				newCredits = newCredits+getDollarsCents(newCredChng);
				jtdCreditChangeValue.setText(newCredits); // set a new jtnumber value
				updateCreditChangeColor(newCredChng);
			}
		}

	}

	/**
	 * Same steps as jbAdd1CreditActionPerformed with 500 cents. Example: "0" gives 0, then 500,
	 * shown as "+5.00".
	 */
	private void jbAdd5CreditActionPerformed(ActionEvent evt) {
		if(acceptingInput){
			if(!jtdIDCardNum.getText().isEmpty()){
				String curCredChng = jtdCreditChangeValue.getText().replaceAll("\\.", ""); // remove the . from the credits value
				int newCredChng=0;
				if(curCredChng.equals("0")){
					newCredChng=0;
				}
				else{
					newCredChng = Integer.parseInt(curCredChng.substring(1)); //cut off front to remove sign so we can parseInt
					if (curCredChng.startsWith("-")){newCredChng=newCredChng*-1;} // if is negative set this new one neg
				}
				newCredChng=newCredChng+500;
				String newCredits="";
				if (newCredChng>0){newCredits="+";}

				newCredits = newCredits+getDollarsCents(newCredChng);
				jtdCreditChangeValue.setText(newCredits); // set a new jtnumber value
				updateCreditChangeColor(newCredChng);
			}
		}
	}

	/**
	 * Same steps, subtracting 100 cents; the change may go below zero. Example: "0.00" becomes
	 * "000", cut to "00", so 0, then -100, shown as "-1.00" in red.
	 */
	private void jbSub1CreditActionPerformed(ActionEvent evt) {
		if(acceptingInput){
			if(!jtdIDCardNum.getText().isEmpty()){
				String curCredChng = jtdCreditChangeValue.getText().replaceAll("\\.", ""); // remove the . from the credits value
				int newCredChng=0;
				if(curCredChng.equals("0")){
					newCredChng=0;
				}
				else{
					newCredChng = Integer.parseInt(curCredChng.substring(1)); //cut off front to remove sign so we can parseInt
					if (curCredChng.startsWith("-")){newCredChng=newCredChng*-1;} // if is negative set this new one neg
				}
				newCredChng=newCredChng-100;
				String newCredits="";
				if (newCredChng>0){newCredits="+";}

				newCredits = newCredits+getDollarsCents(newCredChng);
				jtdCreditChangeValue.setText(newCredits); // set a new jtnumber value
				updateCreditChangeColor(newCredChng);
			}
		}
	}

	/**
	 * Same steps, subtracting 500 cents. Example: "-1.00" becomes "-100", is cut to 100, negated
	 * to -100, then becomes -600 and shows as "-6.00".
	 */
	private void jbSub5CreditActionPerformed(ActionEvent evt) {
		if(acceptingInput){
			if(!jtdIDCardNum.getText().isEmpty()){
				String curCredChng = jtdCreditChangeValue.getText().replaceAll("\\.", ""); // remove the . from the credits value
				int newCredChng=0;
				if(curCredChng.equals("0")){
					newCredChng=0;
				}
				else{
					newCredChng = Integer.parseInt(curCredChng.substring(1)); //cut off front to remove sign so we can parseInt
					if (curCredChng.startsWith("-")){newCredChng=newCredChng*-1;} // if is negative set this new one neg
				}
				newCredChng=newCredChng-500;
				String newCredits="";
				if (newCredChng>0){newCredits="+";}

				newCredits = newCredits+getDollarsCents(newCredChng);
				jtdCreditChangeValue.setText(newCredits); // set a new jtnumber value
				updateCreditChangeColor(newCredChng);

			}
		}
	}

	private void jRadioButton4ActionPerformed(ActionEvent evt) {
	}

	/**
	 * Saves the pending change and the status for the loaded card. It needs the lockout off and a
	 * card number longer than three characters, the same minimum formKeyReleased applies. Both
	 * amounts become cents and are summed into ks.availCredits. Example: available "12.50" and
	 * change "+5.00" give 1250 + 500 = 1750 cents. On either outcome input stays locked, and
	 * resetAcceptingInputTimer clears the form five seconds later.
	 */
	private void jbSaveActionPerformed(ActionEvent evt) {
		if(acceptingInput && (jtdIDCardNum.getText().length()>3)){
			// Locking before the server call means keys and buttons used in the meantime are
			// ignored.
			acceptingInput=false; // disables keyboard
			String crchng = jtdCreditChangeValue.getText().replaceAll("\\.", "");
			String cra = jtdTotCreditsAvail.getText().replaceAll("\\.", "");
			int creditChng = 0;
			int creditsAvail = 0;
			// check if crchng is negative or empty
			if (crchng.startsWith("-")) {
				// A leading minus is stripped for parseInt and applied afterwards; a plus is just
				// dropped. Unsigned text such as "0", or "000" from "0.00", parses directly.
				creditChng = Integer.parseInt(crchng.substring(1)) * -1;
			} else if (crchng.startsWith("+")) {
				creditChng = Integer.parseInt(crchng.substring(1));
			} else {
				creditChng = Integer.parseInt(crchng);
			}
			// Available credits are written by getDollarsCents, so they carry at most a minus
			// sign; they are parsed the same way as the change.
			if (cra.startsWith("-")) {
				creditsAvail = Integer.parseInt(cra.substring(1)) * -1;
			} else if (cra.startsWith("+")) {
				creditsAvail = Integer.parseInt(cra.substring(1));
			} else {
				creditsAvail = Integer.parseInt(cra);
			}

			// ks now carries the new absolute balance, not the delta, into
			// updateUserAccountSettingsBar.
			ks.availCredits = (creditChng + creditsAvail);

			// A just-created account is saved as INACTIVE regardless of the radios.
			if(!newSinger){
				if (jRadioButton4.isSelected()) {ks.status="ACTIVE";}
				else if (jRadioButton5.isSelected()) {ks.status="INACTIVE";}
				else if (jRadioButton6.isSelected()) {ks.status="BANNED";}
			}
			else {ks.status="INACTIVE";}

			// On success the singer is read back so the screen shows the stored values; if that
			// read returns null, the local ks is shown instead.
			if(sc.updateUserAccountSettingsBar(ks)){
				KaraokeSinger stored = sc.getSingerFromIDCardBar(ks.cardID);
				if(stored!=null){ks=stored;}
				updateFields();
				jtdPleaseScanIDCard.setVisible(false);
				jtdIDCardScanned.setBackground(Color.GREEN);
				jtdIDCardScanned.setText("ID CARD SUCCESSFULLY UPDATED");
				jtdIDCardScanned.setVisible(true);
				acceptingInput=false;// block input again till we're done
				resetAcceptingInputTimer.restart();
			}
			else{
				jtdPleaseScanIDCard.setVisible(false);
				jtdIDCardScanned.setBackground(Color.RED);
				jtdIDCardScanned.setText(notUpdatedBanner());
				jtdIDCardScanned.setVisible(true);
				// The rejected edit is thrown away; discardSettings also starts the short timer
				// that redraws the scan prompt, while the reset timer later restores input.
				discardSettings();
				acceptingInput=false;// block input again till we're done
				resetAcceptingInputTimer.restart();
			}


		}
	}

	/**
	 * Banner text for a save that did not land. For balance_too_large and
	 * bad_request the engine's own error text is shown; anything else keeps
	 * the generic banner.
	 */
	private String notUpdatedBanner() {
		// Read right after the failed save in jbSaveActionPerformed; a null result falls through
		// to the generic banner.
		BarClient.Result last = sc.lastResult();
		if (last != null && ("balance_too_large".equals(last.code) || "bad_request".equals(last.code))
				&& !last.error.isEmpty()) {
			return "** NOT UPDATED: " + last.error.toUpperCase() + " **";
		}
		return "** ERROR - ID CARD NOT UPDATED!! **";
	}

	private void jtdTotCreditsAvailActionPerformed(ActionEvent evt) {
	}

	/**
	 * CANCEL clears the form and the pending change without contacting the server, and it does not
	 * lock input.
	 */
	private void jbDiscardButtonActionPerformed(ActionEvent evt) {
		if(acceptingInput){
			discardSettings();
		}
	}

	private void formKeyTyped(KeyEvent evt) {
	}

	/**
	 * Builds the card number one released key at a time in idCardEntry while input is allowed;
	 * keys released during the lockout are lost, not buffered. Enter ends an entry: fewer than
	 * four characters are dropped, longer entries go to checkIDCard. Example: releasing 1, 2, 3,
	 * 4, 5 and then Enter looks up "12345", while "12" followed by Enter only clears the buffer.
	 */
	private void formKeyReleased(KeyEvent evt) {
		if(acceptingInput){
			if(evt.getKeyCode() == KeyEvent.VK_ENTER ){
				if(idCardEntry.length()<4){
					idCardEntry="";
				}
				else{
					// we hit enter after idCardEntry so this is what we see for the idcard

					System.out.println("CR detected card lookup: "+idCardEntry);

					// Every path through checkIDCard empties idCardEntry, either through
					// updateFields or through discardSettings.
					checkIDCard(idCardEntry);
				}
			}
			else if(evt.getKeyChar() != KeyEvent.CHAR_UNDEFINED){
				// Every released key other than Enter that types a character is appended as its
				// key character; a modifier such as Shift types none.
				idCardEntry += evt.getKeyChar();
			}
		}
	}

	private void jb_add5MinutesActionPerformed(ActionEvent evt) {
		// Asks the server to move closing time by the given minutes; the shown closing time is not
		// changed here.
		sc.updateClosingTime(5);
	}

	private void jb_sub5MinutesActionPerformed(ActionEvent evt) {
		sc.updateClosingTime(-5);
	}

	/**
	 * Deletes the loaded account after two confirmations. Input is locked while the dialogs are up
	 * and is restored at once if either is declined; after the server call the lockout lasts until
	 * the reset timer fires.
	 */
	private void jb_DeleteButtonActionPerformed(ActionEvent evt) {
		//Show confirmation dialog
		if(acceptingInput && (jtdIDCardNum.getText().length()>3)){
			boolean deleteAccount = false;
			acceptingInput=false;
			int confirmaton = JOptionPane.showConfirmDialog(this,"Are you sure you want to delete this account?\n" +
					"Note: This CANNOT be undone!\n", "Confirm", JOptionPane.YES_NO_OPTION);
			if(confirmaton==JOptionPane.YES_OPTION){
				int confirmaton2 = JOptionPane.showConfirmDialog(this,"One more time - This CANNOT be undone!\n" +
						"Are you sure you want to proceed?", "Confirm AGAIN", JOptionPane.YES_NO_OPTION);
				if(confirmaton2==JOptionPane.YES_OPTION){
					deleteAccount=true;
				}
			}
			if(!deleteAccount){
				//We're done
				acceptingInput=true;
				return;
			}

			//Check if delete is successful
			if(sc.deleteUserAccountBar(ks.cardID)){
				// The local singer is reset before updateFields so the form shows ks in its reset
				// state rather than the deleted account.
				ks.reset();
				//if delete is successful reset the field.
				updateFields();
				jtdPleaseScanIDCard.setVisible(false);
				jtdIDCardScanned.setBackground(Color.GREEN);
				jtdIDCardScanned.setText("ID CARD SUCCESSFULLY DELETED");
				jtdIDCardScanned.setVisible(true);
				acceptingInput=false;// block input again till we're done
				resetAcceptingInputTimer.restart();
			}else{
				jtdPleaseScanIDCard.setVisible(false);
				jtdIDCardScanned.setBackground(Color.RED);
				jtdIDCardScanned.setText("** ERROR - ID CARD NOT DELETED!! **");
				jtdIDCardScanned.setVisible(true);
				// On failure the form is cleared, but the red banner stays visible until the reset
				// timer hides it.
				discardSettings();
				acceptingInput=false;// block input again till we're done
				resetAcceptingInputTimer.restart();
			}
		}
	}

	/* Two yes/no dialogs guard the session restart, the same guard the delete
	 * button puts on a single account. */
	private void restartSessionConfirmed() {
		// acceptingInput is cleared before the dialogs so card keys cannot start a lookup
		// meanwhile; declining either dialog restores it.
		acceptingInput=false;
		int first = JOptionPane.showConfirmDialog(this,
				"Are you sure you want to RESTART THIS SESSION?\n" +
				"Note: This CANNOT be undone!\n", "Confirm", JOptionPane.YES_NO_OPTION);
		if (first != JOptionPane.YES_OPTION) {
			acceptingInput=true;
			return;
		}
		int second = JOptionPane.showConfirmDialog(this,
				"One more time - This CANNOT be undone!\n" +
				"Are you sure you want to RESTART?", "Confirm AGAIN", JOptionPane.YES_NO_OPTION);
		if (second != JOptionPane.YES_OPTION) {
			acceptingInput=true;
			return;
		}
		// No banner is shown for the restart; the reset timer clears the form and restores input
		// five seconds later.
		sc.restartSession();
		resetAcceptingInputTimer.restart();
	}


	/**
	 * The volume is sent only once the user lets go, since getValueIsAdjusting is true while the
	 * knob is dragged; the value goes as a decimal string, so 75 is sent as "75".
	 */
	private void oscVolumeSliderStateChanged(ChangeEvent evt) {
		JSlider source = (JSlider)evt.getSource();
		if(!source.getValueIsAdjusting()){
			Object[] msgContent = new Object[1];
			msgContent[0]=""+source.getValue();
			oscSend.sendOSCMessage("/qup_control_volume", msgContent);
		}

	}

	/**
	 * Each transport button sends one OSC message whose address names the action and whose single
	 * argument is the integer 0; none of them checks acceptingInput.
	 */
	private void oscPlayButtonActionPerformed(ActionEvent evt) {
		Object[] msgContent = new Object[1];
		msgContent[0]= 0;
		oscSend.sendOSCMessage("/qup_control_play", msgContent);
	}

	private void oscSkipButtonActionPerformed(ActionEvent evt) {
		Object[] msgContent = new Object[1];
		msgContent[0]= 0;
		oscSend.sendOSCMessage("/qup_control_skip", msgContent);
	}

	private void oscPauseButtonActionPerformed(ActionEvent evt) {
		Object[] msgContent = new Object[1];
		msgContent[0]= 0;
		oscSend.sendOSCMessage("/qup_control_pause", msgContent);
	}

	private void oscStopButtonActionPerformed(ActionEvent evt) {
		Object[] msgContent = new Object[1];
		msgContent[0]= 0;
		oscSend.sendOSCMessage("/qup_control_stop", msgContent);
	}

	private void oscRestartButtonActionPerformed(ActionEvent evt) {
		Object[] msgContent = new Object[1];
		msgContent[0]= 0;
		oscSend.sendOSCMessage("/qup_control_restart", msgContent);
	}

	private void jbRestartSessionActionPerformed(ActionEvent evt) {
		restartSessionConfirmed();
	}


	/**
	 * Returns the form to its idle state: clears every account field, sets the pending change to
	 * "0" in black, empties the card buffer and ks, and drops the new-singer mark. It leaves
	 * acceptingInput alone; the scan prompt returns 500 ms later through redrawScanIDCardTimer,
	 * and the frame takes focus back so its key listener keeps receiving card input.
	 */
	private void discardSettings(){
		newSinger=false;
		jtdScreenName.setText("");
		jtdFirstName.setText("");
		jtdLastName.setText("");
		jtdIDCardNum.setText("");
		jtdIDCardStatus.setText("");
		jtdLastActivity.setText("");
		jtdTotCreditsAvail.setText("");
		jtdTotCreditsUsed.setText("");
		jtdCreditChangeValue.setText("0");
		updateCreditChangeColor(0);
		idCardEntry="";		
		if(ks!=null){
			ks.reset();}
		redrawScanIDCardTimer.start();
		this.requestFocus();
	}
	/**
	 * Characters of the card number typed so far; formKeyReleased fills it, and updateFields and
	 * discardSettings empty it.
	 */
	public String idCardEntry ="";

	// Variables declaration - do not modify
	private ButtonGroup buttonGroup1;
	private JButton jbSave;
	private JLabel jLabel1;
	private JLabel jLabel10;
	private JLabel jLabel11;
	private JLabel jLabel12;
	private JLabel jLabel13;
	private JLabel jLabel14;
	private JLabel jLabel15;
	private JLabel jLabel16;
	private JLabel jLabel17;
	private JLabel jLabel177;
	private JLabel jLabel18;
	private JLabel jLabel19;
	private JLabel jLabel2;
	private JLabel jLabel20;
	private JLabel jLabel21;
	private JLabel jLabel3;
	private JLabel jLabel4;
	private JLabel jLabel5;
	private JLabel jLabel6;
	private JLabel jLabel7;
	private JLabel jLabel8;
	private JLabel jLabel9;
	private JPanel jPanel1;
	private JPanel jPanel2;
	private JPanel jPanel3;
	private JPanel jPanel4;
	private JPanel jPanel5;
	private JPanel jPanel6;
	private JPanel jPanel7;
	private JPanel jPanel8;
	private JRadioButton jRadioButton4;
	private JRadioButton jRadioButton5;
	private JRadioButton jRadioButton6;
	private JButton jbAdd1Credit;
	private JButton jbAdd5Credit;
	private JButton jbDiscard;
	private JButton jbSub1Credit;
	private JButton jbSub5Credit;
	private JButton jb_DeleteButton;
	private JLabel jl_Clock;
	private JButton jb_add5Minutes;
	private JButton jb_sub5Minutes;
	/**
	 * These stats labels start with placeholder text here; being public and static, they can be
	 * set from other classes without a reference to the frame.
	 */
	public static JLabel jl_BarCreditsAdded;
	public static JLabel jl_BribeCreditsSpent;
	public static JLabel jl_ClosingTime;
	public static JLabel jl_PlaylistEndTime;
	public static JLabel jl_QueuedTime;
	public static JLabel jl_SingersInQueue;
	public static JLabel jl_SongPurchaseProfit;
	public static JLabel jl_SongPurchaseSpent;
	public static JLabel jl_SongQueueSpent;
	private JLabel jl_date;
	private JLabel jl_version;
	private JTextField jtdCreditChangeValue;
	private JTextField jtdFirstName;
	private JTextField jtdIDCardNum;
	private JTextField jtdIDCardScanned;
	private JTextField jtdIDCardStatus;
	private JTextField jtdLastActivity;
	private JTextField jtdLastName;
	private JLabel jtdPleaseScanIDCard;
	private JTextField jtdScreenName;
	private JTextField jtdTotCreditsAvail;
	private JTextField jtdTotCreditsUsed;
	private JButton oscPauseButton;
	private JButton oscPlayButton;
	private JButton oscRestartButton;
	private JButton jbRestartSession;
	private JButton oscSkipButton;
	private JButton oscStopButton;
	/**
	 * Static so that the static setVolume can reach it; it is assigned only inside initComponents.
	 */
	public static JSlider oscVolumeSlider;
	// End of variables declaration

	/**
	 * @param args the command line arguments
	 */
	public static void main(String args[]) {
		// The frame is built on the event thread. If the constructor throws, the stack trace is
		// printed and no window appears; setup dialogs that call System.exit end the program
		// before that.
		EventQueue.invokeLater(new Runnable() {

			public void run() {
				try {
					new AlmeRix_2().setVisible(true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Needs the frame to exist first, because oscVolumeSlider is null until initComponents has
	 * run.
	 */
	public static void setVolume(int vol){
		oscVolumeSlider.setValue(vol);
	}

	/* Empty key handlers; card input is read by formKeyReleased. */

	public void keyPressed(KeyEvent e) {    
	}

	public void keyTyped(KeyEvent e) {
	}

	public void keyReleased(int keyCode, char keyChar) {
	}

	/**
	 * Shared lockout flag read by the key handler, the credit buttons, save, delete and cancel; as
	 * a static field it is one flag for the whole process.
	 */
	public static boolean acceptingInput=true;

	/* Checks the card format with the server first, then looks the card up and
	 * offers to create a new account if it is not known. */
	private void checkIDCard(String theCard)
	{
		// A card format the server rejects is refused before any lookup: the form is cleared and
		// the prompt is shown at once, so the delayed redraw that discardSettings just started is
		// stopped.
		if (!sc.checkIDCardFormatIsValid(theCard))
		{
			JOptionPane.showMessageDialog(this, "ID Card format is not allowed by server!");
			discardSettings();
			jtdPleaseScanIDCard.setVisible(true);
			jtdPleaseScanIDCard.repaint();
			redrawScanIDCardTimer.stop();
			return;
		}
		// An account counts as found only when the server returns a singer that has a singerHash;
		// any other answer leads to the create prompt.
		ks = sc.getSingerFromIDCardBar(theCard);//We want server to check the ID too
		if(ks!=null && ks.singerHash!=null){
			newSinger=false;
			updateFields();
			jtdPleaseScanIDCard.setVisible(false);
		}
		else{
			// The red banner stays up while the create dialog is open and is hidden again on every
			// outcome after it.
			jtdIDCardScanned.setBackground(Color.RED);
			jtdIDCardScanned.setText("** ERROR - ID CARD NOT FOUND!! **");
			jtdIDCardScanned.setVisible(true);
			// ID Not updated, and not in lookup list, show dialog asking if we want to save card
			int confirmation = JOptionPane.showConfirmDialog(this,"ID Not in Database - Init this as a new ID?");
			if(confirmation==JOptionPane.YES_OPTION){//init this id in the DB
				//call init ID on server.. check confirmation
				if(sc.createNewUserAccountBar(theCard)){
					//Good, if it succeeds
					jtdIDCardScanned.setVisible(false);
					// After creation the account is read back and marked newSinger, so the first
					// save stores it as INACTIVE.
					ks=sc.getSingerFromIDCardBar(theCard);//We want server to check the ID too
					updateFields();
					jtdPleaseScanIDCard.setVisible(false);
					newSinger=true;
				}
				else{//else, do error, reset key, show scan ID and empty fields
					discardSettings();
					jtdPleaseScanIDCard.setVisible(true);
					jtdPleaseScanIDCard.repaint();
					// The prompt is shown immediately here, so the redraw timer started by
					// discardSettings is stopped.
					redrawScanIDCardTimer.stop();
					jtdIDCardScanned.setVisible(false);
					JOptionPane.showMessageDialog(this, "ID Could not be entered in to database. Please try again!");
				}
			}
			else{
				discardSettings();
				jtdPleaseScanIDCard.setVisible(true);
				jtdPleaseScanIDCard.repaint();
				jtdIDCardScanned.setVisible(false);
				redrawScanIDCardTimer.stop();
			}
		}
	}

	/**
	 * Takes the cents value, so a change of "-1.00" followed by +1 leaves 0 and shows black.
	 */
	private void updateCreditChangeColor(int i){
		if(i<0){jtdCreditChangeValue.setForeground(Color.red);}
		else if(i>0){jtdCreditChangeValue.setForeground(Color.green);}
		else{jtdCreditChangeValue.setForeground(Color.black);}
	}

	/**
	 * Copies ks into the read-only fields, showing cents through getDollarsCents, so availCredits
	 * 1750 appears as "17.50". The status radio follows a case-insensitive match, and a status
	 * outside the three known values keeps the previous selection. It dereferences ks, ks.lastDate
	 * and ks.status, so all three must be set. It also empties idCardEntry so the next scan starts
	 * fresh.
	 */
	public void updateFields(){
		jtdScreenName.setText(ks.screenName);
		jtdIDCardNum.setText(ks.cardID);
		jtdTotCreditsUsed.setText(getDollarsCents(ks.totalSongCreditsUsed));
		jtdTotCreditsAvail.setText(getDollarsCents(ks.availCredits));
		jtdFirstName.setText(ks.firstName);
		jtdLastName.setText(ks.lastName);
		jtdIDCardStatus.setText(ks.status);
		jtdLastActivity.setText(ks.lastDate.toString());
		if(ks.status.equalsIgnoreCase("ACTIVE")){jRadioButton4.setSelected(true);}
		if(ks.status.equalsIgnoreCase("INACTIVE")){jRadioButton5.setSelected(true);}
		if(ks.status.equalsIgnoreCase("BANNED")){jRadioButton6.setSelected(true);}
		idCardEntry="";
	}

	ActionListener actionListener2 = new ActionListener(){
		public void actionPerformed(ActionEvent event){
			checkIDCard("");
		}
	};
	/**
	 * Fires five seconds after a save, delete or session restart: clears the form, lifts the
	 * lockout, hides the banner and schedules the scan prompt. It stops its own timer because
	 * Swing timers repeat by default.
	 */
	ActionListener acceptingInputResetActionListener = new ActionListener(){
		public void actionPerformed(ActionEvent e){
			discardSettings();
			acceptingInput=true;
			jtdIDCardScanned.setVisible(false);
			redrawScanIDCardTimer.start();
			resetAcceptingInputTimer.stop();
		}
	};
	/**
	 * Callers use restart rather than start, so a second action inside the window begins a fresh
	 * five seconds.
	 */
	public Timer resetAcceptingInputTimer = new Timer(5000, acceptingInputResetActionListener); //5 Secs

	/**
	 * Shows the scan prompt and then stops its timer, which turns the repeating 500 ms timer into
	 * a one-shot delay after discardSettings.
	 */
	ActionListener redrawScanIDCardListener = new ActionListener(){
		public void actionPerformed(ActionEvent e){
			jtdPleaseScanIDCard.setVisible(true);
			jtdPleaseScanIDCard.repaint();
			redrawScanIDCardTimer.stop();
		}
	};
	public Timer redrawScanIDCardTimer = new Timer(500, redrawScanIDCardListener); 

	/**
	 * Loads the saved address and bar code, then keeps building a ServerComm and connecting until
	 * the engine accepts. Each refusal code leads to a dialog that may change httpServer,
	 * httpPort, barCode or the pinned certificate before the next pass. The loop ends only on
	 * success or when a dialog calls System.exit.
	 */
	private void checkConfig(){
		loadConfig();
		/* Prompt until the engine accepts this terminal. Canceling out of the
		 * address prompt quits the program. */
		while(true){
			// A fresh ServerComm on each pass picks up whatever the previous dialog saved.
			sc = new ServerComm(httpServer, httpPort, barCode);
			BarClient.Result result = sc.connect();
			if (result.ok){ return; }
			System.out.println("Setup - engine refused this terminal: " + result);
			if ("engine_not_pinned".equals(result.code)){
				confirmEngineFingerprint(); // first contact: the operator vouches for the cert
			} else if ("engine_not_recognised".equals(result.code)){
				engineNotRecognised(result.error); // the pinned certificate does not match
			} else if ("bad_token".equals(result.code) || "not_enrolled".equals(result.code)){
				// the engine answered but did not accept the bar code: ask for it
				promptForBarCode(bar_code_needed(result));
			} else if ("no_bar_api".equals(result.code)){
				// The warning only informs; promptForInput then asks for an address, and
				// cancelling that prompt quits.
				JOptionPane.showMessageDialog(null,
						"<HTML>The engine at " + httpServer + ":" + httpPort + " has no bar door." +
						"<BR>This terminal needs QUP engine 2.22.0 or newer." +
						"<BR>Update the engine, or enter a different address next.</HTML>",
						"Engine too old", JOptionPane.WARNING_MESSAGE);
				promptForInput();
			} else {
				// anything else - (re)configure the address
				promptForInput();
			}
		}
	}

	/* why the engine holds no bar credential yet, and what to type for it */
	private String bar_code_needed(BarClient.Result result){
		// Chooses the HTML text for the bar-code prompt. not_enrolled gets its own message;
		// otherwise a non-empty saved barCode means a code was tried and refused, and an empty one
		// means none was entered yet. Lines are split with HTML breaks because promptForBarCode
		// wraps the text in HTML.
		if ("not_enrolled".equals(result.code)){
			return "The engine has no bar code it can read yet. Open the engine's"
					+ "<BR>Kiosk Security screen; the bar terminal has its own row there.";
		}
		if (barCode != null && !barCode.isEmpty()){
			return "The engine did not accept that bar code. Check the bar terminal's"
					+ "<BR>row on the engine's Kiosk Security screen.";
		}
		return "Enter the venue's BAR code from the engine's Kiosk Security screen."
				+ "<BR>It is the bar terminal's own code, not the kiosk's.";
	}

	/* first contact: show the presented fingerprint, operator vouches for it */
	private void confirmEngineFingerprint(){
		// First-contact check of the engine's certificate. A port that is not a number, or an
		// engine that EnginePin.probe cannot reach, sends the operator to the address prompt
		// instead. Otherwise the fingerprint is shown for comparison; typing it in is the default
		// button, and Quit or closing the dialog ends the program, since both fall to the last
		// branch.
		int port;
		try { port = Integer.parseInt(httpPort.trim()); } catch (Exception e){ promptForInput(); return; }
		String fp = EnginePin.probe(httpServer, port);
		if (fp == null){ promptForInput(); return; } // not reachable - retry via the address prompt
		Object[] options = { "It matches", "Type it in instead", "Quit" };
		int result = JOptionPane.showOptionDialog(null,
				"<HTML>First connection to the engine at " + httpServer + ":" + httpPort +
				".<BR><BR>It presents this certificate fingerprint:" +
				"<BR><TT>" + EnginePin.pretty(fp) + "</TT>" +
				"<BR><BR>Compare it with the fingerprint on the engine's Kiosk Security screen." +
				"<BR>Only if they match, this terminal will trust that engine from now on.</HTML>",
				"Confirm the engine", JOptionPane.DEFAULT_OPTION,
				JOptionPane.QUESTION_MESSAGE, null, options, options[1]);
		// A confirmed match pins the probed fingerprint, and checkConfig then connects again.
		if (result == 0){
			EnginePin.expect(fp); // the operator confirmed the match
		} else if (result == 1){
			String typed = JOptionPane.showInputDialog(null,
					"<HTML>Type the SHA-256 fingerprint shown on the engine's Kiosk Security screen." +
					"<BR>Spacing and colons do not matter.</HTML>", "Engine fingerprint", JOptionPane.PLAIN_MESSAGE);
			// Cancelling the typed fingerprint quits, the same as choosing Quit.
			if (typed == null) System.exit(0);
			// A typed value that EnginePin.expect rejects only brings a warning, and checkConfig
			// then tries to connect again.
			if (!EnginePin.expect(typed)){
				JOptionPane.showMessageDialog(null, "That is not a SHA-256 fingerprint (64 hex digits).",
						"Engine fingerprint", JOptionPane.WARNING_MESSAGE);
			}
		} else {
			System.exit(0);
		}
	}

	/* the engine does not match the pinned one: change the address, forget the pin, or quit */
	private void engineNotRecognised(String error){
		// Offered when the engine does not match the pinned certificate; the server's error text
		// is shown with its newlines turned into HTML breaks. Quit is the default button, and
		// closing the dialog quits as well, since it falls to the last branch.
		Object[] options = { "Change engine address", "Forget the saved engine and set up again", "Quit" };
		int result = JOptionPane.showOptionDialog(null,
				"<HTML>" + (error == null ? "" : error.replace("\n", "<BR>")) + "</HTML>",
				"This is not the venue's engine", JOptionPane.DEFAULT_OPTION,
				JOptionPane.WARNING_MESSAGE, null, options, options[2]);
		if (result == 0){
			promptForInput(); // point at the right engine via the address prompt
		} else if (result == 1){
			EnginePin.forget(); // drop the pinned engine; the next connect asks again
		} else {
			System.exit(0);
		}
	}

	/* Ask for the venue's bar code after the engine refused or lacked it.
	 * The code is trimmed before it is saved. */
	private void promptForBarCode(String why){
		// A blank or all-space entry is saved as an empty string, which bar_code_needed later
		// treats as a code never entered.
		String input = JOptionPane.showInputDialog(null,
				"<HTML>" + why + "</HTML>", "Bar code", JOptionPane.PLAIN_MESSAGE);
		if (input == null) System.exit(0); // cancel quits; a terminal needs its bar code
		barCode = input.trim();
		saveConfig();
	}

	/**
	 * Reads HTTP_SERVER, HTTP_PORT and BAR_CODE from the user config file. A missing file is
	 * caught on its own and treated like an empty one, which starts first-time setup: the address
	 * is asked for and saved, and loadConfig then calls itself to read the saved values back. If
	 * the save could not write the file, the properties stay empty and the prompt appears again.
	 */
	public void loadConfig(){
		Properties properties = new Properties();
		try {
			try (FileInputStream in = new FileInputStream(AppPaths.configFile())) {
				properties.load(in); // user dir config
			} catch (FileNotFoundException e) {
				// no config yet - will be written below once first-time setup has answered
			}
			if(properties.isEmpty()){
				System.out.println("No Config file found.");
				String input = JOptionPane.showInputDialog(null,
						"<HTML><CENTER>Please specify the engine's address and HTTPS port below,<BR>for example 192.168.1.1:443</CENTER></HTML>", "No Config Found - First time setup", JOptionPane.PLAIN_MESSAGE);
				System.out.println(input);
				if(input==null){
					System.exit(0);
				}
				else{
					// no port given - use the https well known port
					if(input.indexOf(":")<1){
						httpServer=input;
						httpPort="443";
					}
					else {
						httpServer = input.substring(0, input.indexOf(":"));
						httpPort = input.substring(input.indexOf(":")+1);
					}
					saveConfig();
					loadConfig();
				}
			}
			else{
				httpServer = properties.getProperty("HTTP_SERVER");
				httpPort = properties.getProperty("HTTP_PORT");
				// BAR_CODE defaults to empty when it is absent and is trimmed, as promptForBarCode
				// does.
				barCode = properties.getProperty("BAR_CODE", "").trim();
			}
		} catch (IOException e){
			e.printStackTrace();
		}
	}
	/**
	 * Writes all three settings and replaces the file's previous contents; a null barCode is
	 * stored as empty. The config directory is created first so a first run can write, and write
	 * failures are only printed.
	 */
	public void saveConfig(){
		Properties properties = new Properties();
		properties.setProperty("HTTP_SERVER", httpServer);
		properties.setProperty("HTTP_PORT", httpPort);
		properties.setProperty("BAR_CODE", barCode == null ? "" : barCode);
		try {		  
			AppPaths.configDir().mkdirs(); // make sure the config dir exists
			try (FileOutputStream out = new FileOutputStream(AppPaths.configFile())) {
				properties.store(out, null); // user dir config
			}
		} catch (IOException e){
			e.printStackTrace();
		}
	}
	/**
	 * Asks for a new address after a failed or refused connect, with the current address in the
	 * title. Cancel quits; otherwise the input is split as in loadConfig, then saved and read back
	 * so the next pass of checkConfig uses it.
	 */
	public void promptForInput(){
		String input = JOptionPane.showInputDialog(null,"<HTML><CENTER>Please specifcy a server & port below: ie 192.168.1.1:443</HTML>" , "Could not find server at" + httpServer+":"+httpPort, JOptionPane.PLAIN_MESSAGE);
		System.out.println(input);
		if(input==null){
			System.exit(0);
		}
		else{
			// no port given - use the https well known port
			if(input.indexOf(":")<1){
				httpServer=input;
				httpPort="443";
			}
			else{
				httpServer = input.substring(0, input.indexOf(":"));
				httpPort = input.substring(input.indexOf(":")+1);
			}
			System.out.println("Trying : "+httpServer +":" +httpPort );
			saveConfig();
			loadConfig();
		}
		saveConfig();
		loadConfig();
	}
	/**
	 * Shows the local time as 24-hour HH:mm. It runs at startup and on each 15-second stats tick,
	 * so the clock can lag the real minute by up to that long.
	 */
	private void updateTime(){
		Date dt = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
		String currentTime = sdf.format(dt);
		jl_Clock.setText(currentTime);
	}
	/**
	 * Probes for the AbsoluteLayout class that initComponents depends on, and does nothing more
	 * when it is found. Otherwise four support jars are copied from res under this class's package
	 * into AppPaths.lib(); each is rewritten even if it already exists. Only when at least one was
	 * missing does the program explain and exit, so the files are in place for the next launch.
	 * Every path that returns gives true.
	 */
	private static boolean loadResources(){
		try {
			Class.forName("org.netbeans.lib.awtextra.AbsoluteConstraints");
		}
		catch(ClassNotFoundException classNotFoundException) {
			boolean firstRun=false;
			ArrayList<String> fileList = new ArrayList<String>();
			fileList.add("AbsoluteLayout.jar");
			fileList.add("appframework-1.0.3.jar");
			fileList.add("swing-layout-1.0.4.jar");
			fileList.add("swing-worker-1.1.jar");
			File thisJar = AppPaths.lib();
			thisJar.mkdirs(); // make sure the lib dir exists
			for(int i =0; i<fileList.size();i++){
				try {
					// A relative name resolves against this class's package. An absent resource
					// gives null, and the exception that follows is caught for that file alone, so
					// the other files are still copied.
					InputStream in = AlmeRix_2.class.getResourceAsStream("res/" +fileList.get(i));
					File outJar = new File(thisJar, fileList.get(i)); 
					// Checked before the output stream is opened, because opening the stream
					// creates the file.
					if(!outJar.exists()){firstRun=true;}
					OutputStream out = new FileOutputStream(outJar);
					byte[] buffer = new byte[4096];
					int len;
					// Copies in 4096-byte chunks until read returns -1 at the end of the stream.
					while ((len = in.read(buffer)) > 0){
						out.write(buffer, 0, len);
					}
					out.close();
					in.close();
				}
				catch (Exception e){
					System.out.println("Error Creating  - " + e);
				}
			}
			if(firstRun){
				//if this is our first run
				JOptionPane.showMessageDialog(new JFrame(), "<html>AlmeRix has now been configured to run for the first time.<br> Support files were written to:<br><b>" + thisJar.getAbsolutePath()+"</b><br><br> The program will now exit. Please run AlmeRix again to start it.<br> This is only necessary the first time the program starts.</html>");
				System.exit(0);
			}
			return true;
		}
		return true;
	}
	/**
	 * The amount is in cents. 1250 gives "12.50", 5 gives "0.05", -500 gives "-5.00" and -50
	 * gives "-0.50".
	 */
	private String getDollarsCents(int howMuch){
		String result=(howMuch<0)?"-":"";
		// Java division and remainder truncate toward zero and keep the dividend's sign, so -50
		// gives 0 and -50. The sign therefore comes from the prefix, and both parts are made
		// positive before joining; cents under ten get a zero pad.
		int dollars = Math.abs(howMuch / 100);
		int cents = Math.abs(howMuch % 100);
		result=result+dollars+"."+((cents<10)?"0":"")+cents;
		return result;
	}
	/**
	 * Stops the timer while the stats and clock refresh, then restarts it, so the next tick comes
	 * a full 15 seconds after this one finishes however long updateStats takes.
	 */
	ActionListener updateStatsListener = new ActionListener(){
		public void actionPerformed(ActionEvent e){
			updateStatsTimer.stop();
			sc.updateStats();
			updateTime();
			updateStatsTimer.restart();    		
		}
	};
	/**
	 * Started by the constructor right after its first updateStats call.
	 */
	Timer updateStatsTimer = new Timer(15000,updateStatsListener);  	
}
