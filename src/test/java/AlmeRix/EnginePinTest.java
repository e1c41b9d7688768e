/*
 * Checks how EnginePin handles a pin. A spaced, colon-split, lower-case fingerprint with a
 * trailing newline is saved as upper-case hex. Input that is too short or not hex is refused
 * without touching the saved pin. pretty groups the hex into pairs, and forget clears the pin.
 */
package AlmeRix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EnginePinTest {

    @Test
    public void pinTakesAnySpacingColonsAndCaseButOnly64HexDigits() throws Exception {
        TestSupport.freshHome();
        String fp = "ab".repeat(32);
        assertTrue(EnginePin.expect(" " + fp.replaceAll("(....)", "$1: ") + "\n"));
        assertEquals(fp.toUpperCase(), EnginePin.pinned());
        assertFalse(EnginePin.expect(fp.substring(1)));
        assertFalse(EnginePin.expect("g" + fp.substring(1)));
        assertEquals("a failed expect keeps the pin", fp.toUpperCase(), EnginePin.pinned());
        assertEquals("AB:AB:AB:", EnginePin.pretty(fp).substring(0, 9));
        // 32 pairs plus 31 colons make 95 characters.
        assertEquals(95, EnginePin.pretty(fp).length());
        EnginePin.forget();
        assertNull(EnginePin.pinned());
    }
}
