package AlmeRix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.text.JTextComponent;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.illposed.osc.OSCMessage;
import com.illposed.osc.OSCPortIn;
import com.illposed.osc.OSCPortOut;

import AlmeRix.OSC.OSCSender;

/** The window's jobs, with the terminal set up by its first start against the engine stand-in. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BarTerminalTest {

    /**
     * Given both to the engine and to the BAR code dialog. job01 expects it to be saved as
     * BAR_CODE.
     */
    static final String CODE = "BAR-1234";
    static int port;
    /**
     * Set by the poll in firstStart to the showing AlmeRix_2.
     */
    static AlmeRix_2 frame;
    /** A second terminal at the same engine, to see what the engine holds. */
    static ServerComm engine;
    /** What reaches the player's UDP port. */
    static final List<String> player = Collections.synchronizedList(new ArrayList<String>());

    @BeforeClass
    public static void firstStart() throws Exception {
        TestSupport.freshHome();
        port = TestSupport.engine(CODE, false);
        // Each command is recorded as its address plus its first argument, for example
        // "/qup_control_volume 37", which job10 looks for.
        OSCPortIn in = new OSCPortIn(10001);
        in.addListener("/qup_control_.*", (date, m) -> player.add(m.getAddress() + " " + m.getArguments()[0]));
        in.startListening();

        AlmeRix_2.main(new String[0]);
        // The dialogs are answered in the order the start shows them: the engine's address, the
        // presented certificate, then the bar code.
        TestSupport.answer("engine's address", "127.0.0.1:" + port, "OK");
        TestSupport.answer("First connection", null, "It matches");
        TestSupport.answer("BAR code", CODE, "OK");
        TestSupport.waitFor("the window", () -> {
            for (Frame f : Frame.getFrames()) {
                if (f instanceof AlmeRix_2 && f.isShowing()) frame = (AlmeRix_2) f;
            }
            return frame != null;
        });
        // Uses the same bar code. A failed connect stops every job here.
        engine = new ServerComm("127.0.0.1", "" + port, CODE);
        assertTrue(engine.connect().ok);
    }

    @SuppressWarnings("unchecked")
    static <T> T get(String name) throws Exception {
        Field f = AlmeRix_2.class.getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(frame);
    }

    static String text(String field) throws Exception {
        return ((JTextComponent) get(field)).getText();
    }

    static void flush() throws Exception {
        // Returns once the events queued before it have run. Events those events queue later may
        // still be pending.
        SwingUtilities.invokeAndWait(() -> { });
    }

    static void click(String... buttons) throws Exception {
        for (String b : buttons) {
            AbstractButton button = get(b);
            // Queued in argument order, so the clicks run one after another on the event thread
            // before flush returns.
            SwingUtilities.invokeLater(button::doClick);
        }
        flush();
    }

    /** Types the card as the card reader does, then Enter. */
    static void scan(String card) throws Exception {
        // Each character is sent as KEY_RELEASED, and the newline as VK_ENTER. For example,
        // "10001" sends six events.
        for (char c : (card + "\n").toCharArray()) {
            KeyEvent e = new KeyEvent(frame, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0,
                    c == '\n' ? KeyEvent.VK_ENTER : KeyEvent.VK_UNDEFINED, c);
            SwingUtilities.invokeLater(() -> frame.dispatchEvent(e));
        }
        flush();
    }

    /** Waits for the form to clear after a result banner. */
    static void formCleared() throws Exception {
        // Waits for the static acceptingInput flag, then checks that the card field was emptied.
        TestSupport.waitFor("the form to clear", () -> AlmeRix_2.acceptingInput);
        flush();
        assertEquals("", text("jtdIDCardNum"));
    }

    static void refreshFigures() throws Exception {
        // Runs the stats timer's listener directly, so the figures refresh without waiting out its
        // delay.
        ActionListener tick = get("updateStatsListener");
        SwingUtilities.invokeAndWait(() -> tick.actionPerformed(null));
    }

    @Test
    public void job01_firstStartSavesTheAddressPinsTheEngineAndShowsTheFigures() throws Exception {
        Properties config = new Properties();
        config.load(new FileInputStream(AppPaths.configFile()));
        assertEquals("127.0.0.1", config.getProperty("HTTP_SERVER"));
        assertEquals("" + port, config.getProperty("HTTP_PORT"));
        assertEquals(CODE, config.getProperty("BAR_CODE"));
        // What probe reads now must equal the saved pin, so the engine's own certificate was
        // pinned.
        assertEquals(EnginePin.probe("127.0.0.1", port), EnginePin.pinned());

        // Whole dollars show without decimals ("$2"), while cents show two places ("$1.75").
        assertEquals("$2", AlmeRix_2.jl_SongQueueSpent.getText());
        assertEquals("$3", AlmeRix_2.jl_SongPurchaseSpent.getText());
        assertEquals("$1.75", AlmeRix_2.jl_SongPurchaseProfit.getText());
        assertEquals("$2", AlmeRix_2.jl_BribeCreditsSpent.getText());
        assertEquals("2", AlmeRix_2.jl_SingersInQueue.getText());
        assertEquals("0h 12m", AlmeRix_2.jl_QueuedTime.getText());
        assertEquals("02:00", AlmeRix_2.jl_ClosingTime.getText());
    }

    @Test
    public void job02_scanShowsTheAccountAndRefusesABadFormat() throws Exception {
        scan("10001");
        assertEquals("Dancing Queen", text("jtdScreenName"));
        assertEquals("10001", text("jtdIDCardNum"));
        assertEquals("Anna", text("jtdFirstName"));
        assertEquals("Berg", text("jtdLastName"));
        // Built through Date.toString, so the check holds in any time zone.
        assertEquals(new Date(1797449100000L).toString(), text("jtdLastActivity"));
        assertEquals("3.00", text("jtdTotCreditsUsed"));
        assertEquals("ACTIVE", text("jtdIDCardStatus"));
        // Balances show as dollars with two decimals, so 1250 cents reads 12.50.
        assertEquals("12.50", text("jtdTotCreditsAvail"));

        scan("12ab");
        TestSupport.answer("ID Card format is not allowed by server!", null, "OK");
        flush();
        assertEquals("", text("jtdIDCardNum"));

        // A reader that types its digits with Shift held, as on an AZERTY layout, releases Shift too.
        KeyEvent shift = new KeyEvent(frame, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0, KeyEvent.VK_SHIFT, KeyEvent.CHAR_UNDEFINED);
        // A Shift release just before a scan must not spoil it; the whole 10002 must still be
        // read.
        SwingUtilities.invokeLater(() -> frame.dispatchEvent(shift));
        scan("10002");
        assertEquals("10002", text("jtdIDCardNum"));
    }

    @Test
    public void job03_unknownCardIsCreatedOnYesAndClearedOnNo() throws Exception {
        scan("55550001");
        TestSupport.answer("ID Not in Database", null, "Yes");
        flush();
        assertEquals("55550001", text("jtdIDCardNum"));
        assertEquals("INACTIVE", text("jtdIDCardStatus"));
        assertEquals("0.00", text("jtdTotCreditsAvail"));

        scan("55550002");
        TestSupport.answer("ID Not in Database", null, "No");
        flush();
        assertEquals("", text("jtdIDCardNum"));
        // Answering No must leave no account, so the engine lookup returns null.
        assertNull(engine.getSingerFromIDCardBar("55550002"));
    }

    @Test
    public void job04_creditsAndStatusAreSaved() throws Exception {
        scan("10002");
        // +5, +1 and -1 make +5.00. The saved 900 cents means 10002 held 400 before, and
        // jRadioButton6 sets BANNED.
        click("jbAdd5Credit", "jbAdd1Credit", "jbSub1Credit", "jRadioButton6");
        assertEquals("+5.00", text("jtdCreditChangeValue"));
        click("jbSave");
        assertEquals("ID CARD SUCCESSFULLY UPDATED", text("jtdIDCardScanned"));
        KaraokeSinger saved = engine.getSingerFromIDCardBar("10002");
        assertEquals(900, saved.availCredits);
        assertEquals("BANNED", saved.status);
        formCleared();
    }

    @Test
    public void job04b_aNegativeChangeIsTakenOffTheBalance() throws Exception {
        scan("10001");
        // -5, -5, -1 and +1 make -10.00, so 1250 cents becomes 250.
        click("jbSub5Credit", "jbSub5Credit", "jbSub1Credit", "jbAdd1Credit");
        assertEquals("-10.00", text("jtdCreditChangeValue"));
        click("jbSave");
        assertEquals(250, engine.getSingerFromIDCardBar("10001").availCredits);
        formCleared();
    }

    @Test
    public void job04c_refusedSavesShowTheEnginesReason() throws Exception {
        scan("10003");
        click("jbSub1Credit", "jbSave");
        assertEquals("** NOT UPDATED: BALANCE BELOW ZERO. **", text("jtdIDCardScanned"));
        formCleared();
        scan("10004");
        click("jbAdd5Credit", "jbSave");
        assertEquals("** NOT UPDATED: BALANCE OVER $1000. **", text("jtdIDCardScanned"));
        // 99800 plus 500 would reach 100300, above the 100000-cent limit, so the balance stays
        // unchanged.
        assertEquals(99800, engine.getSingerFromIDCardBar("10004").availCredits);
        formCleared();
    }

    @Test
    public void job04d_anOverdrawnBalanceShowsItsSignAndCanBeToppedUp() throws Exception {
        scan("10005");
        // A balance of -50 cents shows its sign. Adding 1.00 saves 50.
        assertEquals("-0.50", text("jtdTotCreditsAvail"));
        click("jbAdd1Credit", "jbSave");
        assertEquals("ID CARD SUCCESSFULLY UPDATED", text("jtdIDCardScanned"));
        assertEquals(50, engine.getSingerFromIDCardBar("10005").availCredits);
        formCleared();
    }

    @Test
    public void job05_cancelClearsTheForm() throws Exception {
        scan("10001");
        click("jbAdd1Credit", "jbDiscard");
        assertEquals("", text("jtdIDCardNum"));
        // Discard resets the change to "0", not "0.00", and brings the scan overlay back.
        assertEquals("0", text("jtdCreditChangeValue"));
        JLabel overlay = get("jtdPleaseScanIDCard");
        TestSupport.waitFor("SCAN CARD", overlay::isVisible);
    }

    @Test
    public void job06_deleteRemovesTheAccountAfterTwoConfirmations() throws Exception {
        // The account is created through the engine first, so the scan finds it.
        assertTrue(engine.createNewUserAccountBar("55550009"));
        scan("55550009");
        click("jb_DeleteButton");
        TestSupport.answer("Are you sure you want to delete", null, "Yes");
        TestSupport.answer("One more time", null, "Yes");
        flush();
        assertEquals("ID CARD SUCCESSFULLY DELETED", text("jtdIDCardScanned"));
        assertNull(engine.getSingerFromIDCardBar("55550009"));
        // The lookup after the delete fails with unknown_card on the engine connection.
        assertEquals("unknown_card", engine.lastResult().code);
        formCleared();
    }

    @Test
    public void job07_figuresAndClockFollowTheEngineEvery15s() throws Exception {
        Timer timer = get("updateStatsTimer");
        assertTrue(timer.isRunning());
        assertEquals(15000, timer.getDelay());
        refreshFigures();
        // substring(1) drops the '$'. Adding 300 cents to 10003 must then raise the figure by
        // exactly 3.
        double added = Double.parseDouble(AlmeRix_2.jl_BarCreditsAdded.getText().substring(1));
        KaraokeSinger s = engine.getSingerFromIDCardBar("10003");
        s.availCredits += 300;
        assertTrue(engine.updateUserAccountSettingsBar(s));
        String before = new SimpleDateFormat("HH:mm").format(new Date());
        refreshFigures();
        String after = new SimpleDateFormat("HH:mm").format(new Date());
        assertEquals(added + 3, Double.parseDouble(AlmeRix_2.jl_BarCreditsAdded.getText().substring(1)), 0.001);
        JLabel clock = get("jl_Clock");
        // Accepts the minute before or after the refresh, in case the clock turns over between
        // them.
        assertTrue(clock.getText(), clock.getText().equals(before) || clock.getText().equals(after));
    }

    @Test
    public void job08_closingTimeMovesRoundMidnight() throws Exception {
        // 1437 minutes is 23:57. Adding 5 gives 1442, which wraps to 2 (00:02) on screen and in
        // the engine. Taking 5 off gives 23:57 again.
        assertTrue(engine.setClosingTime(1437));
        click("jb_add5Minutes");
        assertEquals("00:02", AlmeRix_2.jl_ClosingTime.getText());
        assertEquals(2, Json.num(engine.barClient().get("/api/bar_closing_time.php", null).body, "closing_time_minutes", -1));
        click("jb_sub5Minutes");
        assertEquals("23:57", AlmeRix_2.jl_ClosingTime.getText());
    }

    @Test
    public void job09_restartStartsANewNight() throws Exception {
        click("jbRestartSession");
        TestSupport.answer("RESTART THIS SESSION", null, "Yes");
        TestSupport.answer("Are you sure you want to RESTART", null, "Yes");
        // After both confirmations, the figures refreshed from the engine must read zero.
        flush();
        refreshFigures();
        assertEquals("$0", AlmeRix_2.jl_SongQueueSpent.getText());
        assertEquals("$0", AlmeRix_2.jl_BarCreditsAdded.getText());
        assertEquals("0", AlmeRix_2.jl_SingersInQueue.getText());
        TestSupport.waitFor("input back", () -> AlmeRix_2.acceptingInput);
    }

    @Test
    public void job10_playerButtonsAndSliderReachThePlayer() throws Exception {
        click("oscPlayButton", "oscPauseButton", "oscStopButton", "oscRestartButton", "oscSkipButton");
        SwingUtilities.invokeAndWait(() -> AlmeRix_2.oscVolumeSlider.setValue(37));
        for (String m : new String[] { "play 0", "pause 0", "stop 0", "restart 0", "skip 0", "volume 37" }) {
            // UDP arrives asynchronously, so each expected command is polled for. Every button
            // sends the argument 0.
            TestSupport.waitFor("/qup_control_" + m, () -> player.contains("/qup_control_" + m));
        }
    }

    @Test
    public void job10b_aSendReportsWhetherItWentOut() throws Exception {
        OSCSender sender = get("oscSend");
        assertTrue(sender.sendOSCMessage("/qup_control_play", new Object[] { 0 }));
        // A host under .invalid does not resolve, so that send must report false.
        assertFalse(new OSCSender("player.invalid", 10001).sendOSCMessage("/qup_control_play", new Object[] { 0 }));
    }

    static void playerReports(Object volume) throws Exception {
        // Sent from loopback to port 10000, where the terminal reads the player's reports.
        new OSCPortOut(InetAddress.getLoopbackAddress(), 10000).send(new OSCMessage("/qup_msg_currentvolume", new Object[] { volume }));
    }

    @Test
    public void job11_sliderFollowsThePlayersVolume() throws Exception {
        playerReports(42);
        TestSupport.waitFor("the slider at 42", () -> AlmeRix_2.oscVolumeSlider.getValue() == 42);
    }

    @Test
    public void job11b_volumeTextThatIsNotAWholeNumberCountsAsZero() throws Exception {
        playerReports(64);
        TestSupport.waitFor("the slider at 64", () -> AlmeRix_2.oscVolumeSlider.getValue() == 64);
        // The slider is first set to 64, so the move to 0 shows that the text "4.5" counted as
        // zero.
        playerReports("4.5");
        TestSupport.waitFor("the slider at 0", () -> AlmeRix_2.oscVolumeSlider.getValue() == 0);
    }
}
