package haus.nightmare.lib3270j.printer;

import static haus.nightmare.HostStandIn.await;
import static haus.nightmare.HostStandIn.waitScreen;
import static org.junit.jupiter.api.Assertions.assertEquals;

import haus.nightmare.HostStandIn;
import haus.nightmare.lib3270j.ConnectionConfig;
import haus.nightmare.lib3270j.Telnet3270Client;
import haus.nightmare.lib3270j.TerminalModel;
import haus.nightmare.lib3270j.charset.EbcdicTranslator;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

class PrintSCS3270Test {

    /**
     * In the session test the listener runs on the client's reader thread while the test thread
     * reads this list.
     */
    private final List<String> out = new CopyOnWriteArrayList<>();
    /** Collects the lines printed, a page end as "<FF>". */
    private final PrintSCS3270.PrintListener collect = new PrintSCS3270.PrintListener() {
        @Override
        public void onLine(String line) { out.add(line); }

        @Override
        public void onPageEnd() { out.add("<FF>"); }
    };
    private final PrintSCS3270 printer = new PrintSCS3270(new EbcdicTranslator("037"));

    PrintSCS3270Test() {
        printer.addPrintListener(collect);
    }

    private void feed(int... codes) {
        byte[] b = new byte[codes.length];
        for (int i = 0; i < b.length; i++) b[i] = (byte) codes[i];
        printer.processHostData(b, 0, b.length);
    }

    @Test
    void horizontalFormatSetsTabsMarginsAndLineLength() {
        // SHF: MPP 12, left margin 3, right margin 12, tab stops 10 and 6 (unsorted).
        feed(0x2B, 0xC1, 0x06, 12, 3, 12, 10, 6);
        // A HT B HT C, BS over C with D, past the last stop HT moves one position, E, NL.
        feed(0xC1, 0x05, 0xC2, 0x05, 0xC3, 0x16, 0xC4, 0x05, 0xC5, 0x15);
        // Past the right margin the line wraps to the left margin; CR overprints from there.
        feed(0xF1, 0xF2, 0xF3, 0xF4, 0xF5, 0xF6, 0xF7, 0xF8, 0xF9, 0xF0, 0xC1, 0xC3, 0x0D, 0xC2, 0x15);
        // Left margin 3 indents by two blanks. The stops, sorted to 6 and 10, put A at 3, B at 6
        // and C at 10, where D overprints it, then E at 12. The ten digits fill columns 3 to 12, A
        // and C wrap, and CR puts B over A.
        assertEquals(List.of("  A  B   D E", "  1234567890", "  BC"), out);
    }

    @Test
    void verticalFormatPageLengthEndsPages() {
        // SVF: page length 3, top margin 2, bottom margin 3.
        feed(0x2B, 0xC2, 0x04, 3, 2, 3);
        // The third NL passes the bottom margin and ends the page; the next starts at the top margin.
        feed(0xF1, 0x15, 0xF2, 0x15, 0xF3, 0x15, 0xF4, 0x15);
        // FF ends the page, a second FF at the top of the fresh form ejects nothing; LF keeps the column.
        feed(0x0C, 0x0C, 0x40, 0xC1, 0x25, 0xC2, 0x0C);
        // Each empty line is row 1 of a new page, above the top margin of 2.
        assertEquals(List.of("1", "2", "3", "<FF>", "", "4", "<FF>", "", " A", "  B", "<FF>"), out);
    }

    @Test
    void otherControlsAreSkippedOrObeyed() {
        // Unknown CSP class with its count, SA, VCS, BEL, then TRN whose NL and CSP are data.
        feed(0x2B, 0xD2, 0x04, 0xC1, 0xC1, 0xC1, 0x28, 0x42, 0xF2, 0x04, 0x12, 0x2F,
                0x35, 0x03, 0xC1, 0x15, 0x2B, 0xC2);
        // INP hides graphics but keeps them moving the position, ENP shows them again.
        feed(0x24, 0xC3, 0xC3, 0x14, 0xC4);
        // PP: absolute horizontal to 10, relative vertical down 1.
        feed(0x34, 0xC0, 0x0A, 0xC5, 0x34, 0x4C, 0x01);
        // An SHF (line length 5, left margin 2) cut between two records is finished by the next.
        feed(0x2B, 0xC1);
        feed(0x03, 0x05, 0x02);
        // Line length 5 from left margin 2 puts F at column 2.
        feed(0xC6, 0xC7, 0x15);
        assertEquals(List.of("A  B  D  E", "", " FG"), out);
    }

    /** The terminal's screen rows as its PS shows them, trailing blanks trimmed. */
    private static List<String> rows(Telnet3270Client c) {
        List<String> rows = new ArrayList<>();
        for (int r = 0; r < 24; r++) rows.add(c.getPS().getString(r * 80, 80).stripTrailing());
        return rows;
    }

    @Test
    void printAtTheTerminalReachesTheAssociatedPrinterAsScsAndLu3() throws Exception {
        try (HostStandIn host = HostStandIn.start()) {
            Telnet3270Client term = new Telnet3270Client(new ConnectionConfig("127.0.0.1", host.port(), TerminalModel.IBM_3279_2));
            ConnectionConfig pc = new ConnectionConfig("127.0.0.1", host.port(), TerminalModel.IBM_3279_2);
            pc.setPrinter(true);
            Telnet3270Client prt = new Telnet3270Client(pc);
            try {
                term.connect();
                waitScreen(term, "WELCOME");
                // This must be set before prt connects, so the host pairs the printer with this
                // terminal rather than giving it the next free printer LU.
                pc.setAssociateLu(term.getTelnetFSM().getConnectedLu());
                // The listener is added before connect so that no print data arrives unheard.
                prt.getDataStreamProcessor().getEmbeddedScsProcessor().addPrintListener(collect);
                prt.connect();
                host.waitFor("CONNECT lu=PRT\\d+ type=IBM-3287-1", 10000);
                // The rows are read before typing, because the host prints the screen it last
                // sent, which holds no typed text.
                List<String> expected = new ArrayList<>(rows(term));
                expected.add("<FF>");
                term.sendKeys("print[enter]");
                String job = host.waitFor("PRINT JOB to PRT\\d+ lines=24 type=SCS", 10000);
                // The response carries the job's sequence number, so it shows that the printer
                // acknowledged this job.
                host.waitFor("RESPONSE positive " + job.replaceAll(".* (seq=\\d+)", "$1") + " lu=PRT", 10000);
                // The test waits for the count, then compares exactly, so extra lines fail it.
                await(() -> out.size() >= expected.size(), () -> out);
                assertEquals(expected, out);

                // The host redraws after each job, so the next expected screen is the PRINTED ON
                // one.
                waitScreen(term, "PRINTED ON PRT");
                out.clear();
                expected.clear();
                expected.addAll(rows(term));
                expected.add("<FF>");
                term.sendKeys("print lu3[enter]");
                host.waitFor("PRINT JOB to PRT\\d+ lines=24 type=LU3", 10000);
                await(() -> out.size() >= expected.size(), () -> out);
                assertEquals(expected, out);
            } finally {
                prt.disconnect();
                term.disconnect();
            }
        }
    }
}
