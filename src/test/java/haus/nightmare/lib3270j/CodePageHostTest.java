package haus.nightmare.lib3270j;

import haus.nightmare.HostStandIn;
import haus.nightmare.lib3270j.input.InputProcessor;

import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.*;

/** Code pages and the OIA field codes through Telnet3270Client against the host stand-in. */
class CodePageHostTest {

    private static Telnet3270Client connect(HostStandIn host, String codePage) throws IOException {
        ConnectionConfig config = new ConnectionConfig("127.0.0.1", host.port(), TerminalModel.IBM_3279_2);
        config.setCodePage(codePage);
        Telnet3270Client c = new Telnet3270Client(config);
        c.connect();
        long end = System.currentTimeMillis() + 20000;
        while (c.getPS().searchString("NATIONAL:", 0, 0, 1, false) < 0 || c.getInputProcessor().isKeyboardLocked()) {
            assertTrue(System.currentTimeMillis() < end, "no screen");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return c;
    }

    @Test
    void nationalLineDbcsSampleAndFieldCodes() throws IOException {
        try (HostStandIn host = HostStandIn.start()) {
            Telnet3270Client c = connect(host, "273");
            host.waitFor("CHARSET cpgid=273", 5000);
            String national = new String(new byte[] {0x4A, 0x5A, 0x5B, 0x5F, 0x6A, 0x7B, 0x7C, (byte) 0xA1,
                (byte) 0xC0, (byte) 0xD0, (byte) 0xE0}, Charset.forName("IBM273"));
            assertEquals("NATIONAL: " + national, c.getPS().getString(81, 10 + national.length()));
            InputProcessor in = c.getInputProcessor();
            c.getScreenBuffer().setCursorAddress(83);
            assertFalse(in.typeChar('x'));
            assertEquals(OIA.PROTECTED, c.getOIA().getInputInhibited());
            c.sendKeys("[reset][tab][tab][tab][tab]");
            assertTrue(c.getOIA().isNumeric());
            assertFalse(in.typeChar('x'));
            assertEquals(OIA.NUMERIC, c.getOIA().getInputInhibited());
            c.disconnect();

            c = connect(host, "930");
            Matcher m = Pattern.compile("dbcs='(.*)'").matcher(host.waitFor("CHARSET cpgid=\\d+ charset=x-IBM930", 5000));
            assertTrue(m.find());
            assertTrue(c.getPS().getString(160, 80).replace(" ", "").contains(m.group(1).replace(" ", "")));
            c.disconnect();
        }
    }
}
