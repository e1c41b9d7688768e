package AlmeRix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules under setup and the engine calls, against the engine stand-in. */
public class ServerCommTest {

    static final String HOST = "127.0.0.1", CODE = "BAR-1234";
    static String port;

    @BeforeClass
    public static void startEngine() throws Exception {
        TestSupport.freshHome();
        port = "" + TestSupport.engine(CODE, false);
    }

    @Test
    public void connectNeedsThePinThenTheBarCodeAndTheBarApi() throws Exception {
        // Forgetting first keeps this test independent of the pin the other test leaves behind.
        EnginePin.forget();
        assertEquals("engine_not_pinned", new ServerComm(HOST, port, CODE).connect().code);
        assertTrue(EnginePin.expect(EnginePin.probe(HOST, Integer.parseInt(port))));
        assertEquals("bad_token", new ServerComm(HOST, port, "BAR-9999").connect().code);
        assertEquals("not_enrolled", new ServerComm(HOST, "" + TestSupport.engine(null, false), CODE).connect().code);
        assertEquals("no_bar_api", new ServerComm(HOST, "" + TestSupport.engine(CODE, true), CODE).connect().code);
        assertTrue(new ServerComm(HOST, port, CODE).checkBaseUrlIsValid());
    }

    @Test
    public void connectTellsAnotherEngineFromAnUnreachableOne() throws Exception {
        String presented = EnginePin.probe(HOST, Integer.parseInt(port));
        String other = "0F".repeat(32);
        EnginePin.expect(other);
        BarClient.Result r = new ServerComm(HOST, port, CODE).connect();
        assertEquals("engine_not_recognised", r.code);
        String[] lines = r.error.split("\n");
        // The refusal text must show the expected fingerprint on its second line and the presented
        // one on its third; the whole text is the failure message.
        assertTrue(r.error, lines[1].contains(EnginePin.pretty(other)) && lines[2].contains(EnginePin.pretty(presented)));

        // freePort closes its socket before returning, so nothing listens on this port and probe
        // gets null.
        String closed = "" + TestSupport.freePort();
        assertNull(EnginePin.probe(HOST, Integer.parseInt(closed)));
        r = new ServerComm(HOST, closed, CODE).connect();
        assertFalse(r.ok);
        assertEquals("engine_unreachable", r.code);
    }
}
