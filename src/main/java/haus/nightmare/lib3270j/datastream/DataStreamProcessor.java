package haus.nightmare.lib3270j.datastream;

import haus.nightmare.lib3270j.charset.EbcdicTranslator;
import haus.nightmare.lib3270j.ft.FTDft;
import haus.nightmare.lib3270j.graphics.GddmCoordinateTransform;
import haus.nightmare.lib3270j.graphics.GocaDecoder;
import haus.nightmare.lib3270j.graphics.GraphicsPlane;
import haus.nightmare.lib3270j.graphics.ProgramSymbolManager;
import haus.nightmare.lib3270j.input.InputProcessor;
import haus.nightmare.lib3270j.listener.ScreenUpdateListener;
import haus.nightmare.lib3270j.printer.PrintSCS3270;
import haus.nightmare.lib3270j.protocol.DS3270Constants;
import haus.nightmare.lib3270j.screen.ExtendedAttribute;
import haus.nightmare.lib3270j.screen.ScreenBuffer;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Processes 3270 data stream commands.
 * The host sends commands to WRITE, READ, ERASE the screen
 * and to define fields, set attributes, create partitions, etc.
 */
public class DataStreamProcessor {

    private static final Logger log = Logger.getLogger(DataStreamProcessor.class.getName());

    private final ScreenBuffer screen;
    private final EbcdicTranslator translator;
    private final QueryReplyBuilder qrBuilder;
    private final List<ScreenUpdateListener> screenListeners = new CopyOnWriteArrayList<>();
    private final ProgramSymbolManager programSymbolManager;
    private final GraphicsPlane graphicsPlane;
    private final GocaDecoder gocaDecoder;

    // Output buffer for READ commands
    private byte[] outputBuffer;
    private int outputPos;
    private OutputSender outputSender;
    private FTDft ftDft;
    private InputProcessor inputProcessor;

    // GOCA data accumulated across SPAN_FIRST / SPAN_CONT / SPAN_LAST records,
    // and the subtype of the stream being accumulated.
    private final ByteArrayOutputStream gocaAccumulator = new ByteArrayOutputStream();
    private int currentGocaSubtype = 0;

	// Embedded SCS3270 printer-in-window processor; used in processSFDocumentData
    // and processSCSData.
    private PrintSCS3270 embeddedScsProcessor;

    /**
     * Callback for sending output data back to the host.
     */
    @FunctionalInterface
    public interface OutputSender {
	    void send3270Data(byte[] data);
    }

    public DataStreamProcessor(ScreenBuffer screen, EbcdicTranslator translator) {
        this.screen = screen;
        this.translator = translator;
        this.programSymbolManager = new ProgramSymbolManager();
        this.qrBuilder = new QueryReplyBuilder(screen);
        this.graphicsPlane = new GraphicsPlane(720, 384);
        this.gocaDecoder = new GocaDecoder(graphicsPlane);
        this.outputBuffer = new byte[32768];
        this.outputPos = 0;
        this.gocaDecoder.setProgramSymbolManager(programSymbolManager);
        this.graphicsPlane.setProgramSymbolManager(programSymbolManager);
    }

    /**
     * Get the screen buffer.
     */
    public ScreenBuffer getScreen() { return screen; }

    /**
     * Get the screen buffer (alias for getScreen()).
     */
    public ScreenBuffer getScreenBuffer() { return screen; }

    /**
     * Get the query reply builder.
     */
    public QueryReplyBuilder getQueryReplyBuilder() { return qrBuilder; }

    /**
     * Get the program symbol manager.
     */
    public ProgramSymbolManager getProgramSymbolManager() { return programSymbolManager; }

    /**
     * Get the graphics plane (for GOCA rendering).
     */
    public GraphicsPlane getGraphicsPlane() { return graphicsPlane; }

    /**
     * Get the GOCA decoder.
     */
    public GocaDecoder getGocaDecoder() { return gocaDecoder; }

    /**
     * Set the output sender for READ command responses.
     */
    public void setOutputSender(OutputSender sender) {
        this.outputSender = sender;
        if (inputProcessor != null) {
            inputProcessor.setOutputSender(sender);
        }
    }

    /**
     * Get the output sender.
     */
    public OutputSender getOutputSender() { return outputSender; }

    /**
     * Set the FTDft handler for File Transfer operations.
     */
    public void setFTDft(FTDft ftDft) {
        this.ftDft = ftDft;
    }

    /**
     * Set the embedded SCS3270 printer-in-window processor.
     * When set, structured field 0x24 data received from the host will be
     * forwarded through this processor before GOCA processing.
     */
    public void setEmbeddedScsProcessor(PrintSCS3270 p) {
        this.embeddedScsProcessor = p;
    }

    /** Get the embedded SCS3270 processor, or null if not configured. */
    public PrintSCS3270 getEmbeddedScsProcessor() { return embeddedScsProcessor; }

    /**
     * Set the input processor to handle keyboard input.
     */
    public void setInputProcessor(InputProcessor inputProcessor) {
        this.inputProcessor = inputProcessor;
        // Sync output sender from data stream processor
        if (inputProcessor != null && this.outputSender != null) {
            inputProcessor.setOutputSender(this.outputSender);
        }
    }

    /**
     * Get the input processor.
     */
    public InputProcessor getInputProcessor() { return inputProcessor; }

    /**
     * Add a screen update listener.
     */
    public void addScreenUpdateListener(ScreenUpdateListener listener) {
        screenListeners.add(listener);
    }

    /**
     * Remove a screen update listener.
     */
    public void removeScreenUpdateListener(ScreenUpdateListener listener) {
        screenListeners.remove(listener);
    }

    /**
     * Process an incoming 3270 data stream record.
     * @param data the raw 3270 data stream bytes
     * @param offset start offset in data
     * @param length length of the record
     * @param unlockKeyboard whether to unlock the keyboard after processing
     */
    public void processRecord(byte[] data, int offset, int length, boolean unlockKeyboard) {
        if (length == 0) return;

        int cmd = data[offset] & 0xFF;

        // Hold renderLock for the entire screen-modifying operation so that
        // paint callbacks cannot read cell arrays while they are being changed.
        synchronized (screen.getRenderLock()) {

        if (log.isLoggable(Level.FINE)) {
            log.fine(">>> CMD: " + DS3270Constants.commandName(cmd)
                    + " (0x" + String.format("%02x", cmd) + ") " + length + " bytes");
        }

        switch (cmd) {
            case DS3270Constants.SNA_CMD_W: // Write
            case DS3270Constants.CMD_W:
                // Staged programmed symbols are committed before any command that writes or reads
                // the screen, so the data that follows sees the newly loaded symbol sets.
                programSymbolManager.commitStagedSymbols();
                processWrite(data, offset, length, false);
                break;

            case DS3270Constants.SNA_CMD_RB: // Read Buffer
            case DS3270Constants.CMD_RB:
                programSymbolManager.commitStagedSymbols();
                processReadBuffer();
                break;

            case 0x03: // NOP
                log.info(">>> NOP command");
                break;

            case DS3270Constants.SNA_CMD_EW: // Erase/Write
            case DS3270Constants.CMD_EW: {
                programSymbolManager.commitStagedSymbols();
                if (log.isLoggable(Level.FINE))
                    log.fine(">>> ERASE/WRITE: clearing screen (default size)");
                // Size is captured before erase because erase(false) may switch to the default
                // screen size; listeners are told only if rows or columns actually changed.
                int prevRows = screen.getRows();
                int prevCols = screen.getCols();
                screen.erase(false);
                graphicsPlane.clear();
                if (gocaDecoder != null) {
                    gocaDecoder.setGraphicsCursorActive(false);
                }
                processWrite(data, offset, length, true);
                if (prevRows != screen.getRows() || prevCols != screen.getCols()) {
                    notifyScreenSizeChanged();
                }
                break;
            }

            case DS3270Constants.SNA_CMD_EWA: // Erase/Write Alternate
            case DS3270Constants.CMD_EWA: {
                programSymbolManager.commitStagedSymbols();
                if (log.isLoggable(Level.FINE))
                    log.fine(">>> ERASE/WRITE ALTERNATE: clearing screen (alt size)");
                // erase(true) selects the alternate size, so a 24x80 screen may become larger
                // here; the comparison afterwards decides whether listeners get
                // onScreenSizeChanged.
                int prevRows = screen.getRows();
                int prevCols = screen.getCols();
                screen.erase(true);
                graphicsPlane.clear();
                if (gocaDecoder != null) {
                    gocaDecoder.setGraphicsCursorActive(false);
                }
                processWrite(data, offset, length, true);
                if (prevRows != screen.getRows() || prevCols != screen.getCols()) {
                    notifyScreenSizeChanged();
                }
                break;
            }

            case DS3270Constants.SNA_CMD_RM: // Read Modified
            case DS3270Constants.CMD_RM:
                programSymbolManager.commitStagedSymbols();
                processReadModified(false);
                break;

            case DS3270Constants.SNA_CMD_RMA: // Read Modified All
            case DS3270Constants.CMD_RMA:
                programSymbolManager.commitStagedSymbols();
                processReadModified(true);
                break;

            case DS3270Constants.SNA_CMD_EAU: // Erase All Unprotected
            case DS3270Constants.CMD_EAU:
                programSymbolManager.commitStagedSymbols();
                log.info(">>> EAU: erasing all unprotected fields");
                screen.eraseAllUnprotected();
                break;

            case DS3270Constants.SNA_CMD_WSF: // Write Structured Field
            // WSF forces unlockKeyboard so the keyboard unlocks below even when the caller passed
            // false.
            case DS3270Constants.CMD_WSF: {
                processWriteStructuredField(data, offset, length);
                // The keyboard is always restored after structured-field
                // outbound data is processed.
                unlockKeyboard = true;
                break;
            }

            default:
                log.warning(">>> UNKNOWN 3270 command: "
                        + String.format("0x%02x", cmd));
                break;
        }

        // Refresh the display state while still holding renderLock.
        screen.translateToUnicode();
        screen.markAllChanged();
        screen.updateDisplaySnapshot();

        } // end synchronized(screen.getRenderLock())

        // Keyboard restore: outside renderLock so input mutation and user-visible
        // updates don't extend the render-lock hold.
        if (unlockKeyboard && inputProcessor != null) {
            inputProcessor.setKeyboardLocked(false);
        }
        // The screen dump runs only for the four Erase/Write command codes, reads cells after the
        // lock is released, and stops after 5 non-blank rows.
        if (log.isLoggable(Level.FINE)
                && (cmd == DS3270Constants.CMD_EWA || cmd == DS3270Constants.SNA_CMD_EWA
                    || cmd == DS3270Constants.CMD_EW || cmd == DS3270Constants.SNA_CMD_EW)) {
            int cols = screen.getCols();
            int rows = screen.getRows();
            StringBuilder sb = new StringBuilder();
            int dumped = 0;
            for (int r = 0; r < rows && dumped < 5; r++) {
                StringBuilder line = new StringBuilder();
                boolean anyFilled = false;
                for (int c = 0; c < cols; c++) {
                    int a = r * cols + c;
                    ExtendedAttribute cell = screen.getCell(a);
                    // Mask the content of non-display fields (display bits 0x0C both set),
                    // whatever the protected, numeric and MDT bits are.
                    if (DS3270Constants.faIsHidden(screen.getFieldAttributeAt(a))) {
                        if (cell.ucs4 > 0x20 && cell.ucs4 != 0xFF) {
                            line.append('*');
                            anyFilled = true;
                        } else {
                            line.append(' ');
                        }
                    } else if (cell.ucs4 > 0x20 && cell.ucs4 != 0xFF) {
                        line.append(cell.ucs4);
                        anyFilled = true;
                    } else {
                        line.append(' ');
                    }
                }
                if (anyFilled) {
                    sb.append(String.format("  %02d: %s\n", r, line.toString().stripTrailing()));
                    dumped++;
                }
            }
            if (sb.length() > 0) {
                log.fine("Screen content after " + DS3270Constants.commandName(cmd) + ":\n" + sb);
            }
        }
    }

    /**
     * Process SSCP-LU data, written directly into the screen buffer at the cursor.
     */
    public void processSscpLuData(byte[] data, int offset, int length) {
        // Writes run from the current cursor and wrap at the end of the buffer; for 24x80 the
        // buffer is 1920 cells and address 1919 advances to 0.
        int rows = screen.getRows();
        int cols = screen.getCols();
        int bufSize = rows * cols;
        int addr = screen.getCursorAddress();
        for (int i = offset; i < offset + length; i++) {
            int b = data[i] & 0xFF;
            switch (b) {
                case 0x0C: // CLEAR
                    screen.clear();
                    addr = 0;
                    break;
                case 0x0D: // CARRIAGE RETURN
                    // Carriage return moves to column 0 of the same row; on an 80-column screen
                    // address 165 becomes 160.
                    addr = (addr / cols) * cols;
                    break;
                case 0x15: // NEW LINE
                    // New line moves to column 0 of the next row; from the last row it wraps to 0,
                    // e.g. 1900 on 24x80 gives 1920, which becomes 0.
                    addr = ((addr / cols) + 1) * cols;
                    if (addr >= bufSize) addr = 0;
                    break;
                // NUL bytes are skipped without moving the address.
                case 0x00: break;
                default: {
                    ExtendedAttribute cell = screen.getCell(addr);
                    cell.ec = (byte) b;
                    cell.ucs4 = translator.ebcdicToUnicode(b);
                    addr = (addr + 1) % bufSize;
                    break;
                }
            }
        }
        screen.setCursorAddress(addr);
        screen.translateToUnicode();
        screen.markAllChanged();
    }

    /**
     * Process Write/Erase Write command data.
     * Parses WCC, orders, and character data.
     */
    private void processWrite(byte[] data, int offset, int length, boolean isEraseWrite) {
        // A write needs at least the command byte and the WCC; anything shorter is ignored with no
        // change to the screen.
        if (length < 2) return;
        int wcc = data[offset + 1] & 0xFF;

        // Process WCC
        boolean soundAlarm = DS3270Constants.wccSoundAlarm(wcc);
        boolean kbRestore = DS3270Constants.wccKeyboardRestore(wcc);
        boolean mdtReset = DS3270Constants.wccResetMDT(wcc);

        if (log.isLoggable(Level.FINE)) {
            log.fine("WCC: " + String.format("0x%02x", wcc)
                    + " reset=" + DS3270Constants.wccReset(wcc) + " alarm=" + soundAlarm
                    + " kbdRestore=" + kbRestore + " resetMdt=" + mdtReset);
        }

        // Only the WCC keyboard-restore bit unlocks; a write without it leaves an AID's lock.
        if (kbRestore && inputProcessor != null) {
            inputProcessor.setKeyboardLocked(false);
        }

        if (mdtReset) {
            resetAllMDT();
        }

        if (DS3270Constants.wccReset(wcc)) {
            if (log.isLoggable(Level.FINE)) log.fine("WCC reset: clearing default attributes");
        }

        // For Erase/Write, clear the screen
        if (isEraseWrite) {
            // The Erase/Write case in processRecord has already called screen.erase before
            // reaching here, so this clear is a second one on that path.
            screen.clear();
            if (log.isLoggable(Level.FINE)) log.fine("Cleared screen for Erase/Write");
        }

        // Process data stream
        int pos = offset + 2;
        int end = offset + length;
        // Orders start at the current buffer address, not at 0, so a plain Write without SBA
        // continues where the previous write left off.
        int bufferAddr = screen.getBufferAddress();
        int screenSize = screen.getRows() * screen.getCols();

        // Current extended attributes (set by SA orders, reset by SF/SFE)
        byte currentFg = 0, currentBg = 0, currentCs = 0;
        int currentHl = 0; // Highlighting mask

        while (pos < end) {
            int b = data[pos] & 0xFF;

            switch (b) {
                case 0x1D: { // SF
                    // Start Field: next byte is field attribute (unsigned)
                    if (pos + 1 >= end) {
                        pos = end;
                        break;
                    }
                    int attr = data[pos + 1] & 0xFF;
                    ExtendedAttribute cell = screen.getCell(bufferAddr);
                    cell.clear();
                    // Bit 0x02 is always cleared in a stored field attribute; SF 0xC6 is stored as
                    // 0xC4.
                    cell.fa = (byte) (attr & 0xFD);
                    cell.ec = 0;
                    cell.ucs4 = ' ';

                    // A new field resets the current extended attributes
                    currentFg = 0;
                    currentBg = 0;
                    currentHl = 0;
                    currentCs = 0;

                    screen.setFormatted(true);
                    // Addresses advance modulo the screen size, so a field started at the last
                    // cell leaves the buffer address at 0.
                    bufferAddr = (bufferAddr + 1) % screenSize;
                    screen.setBufferAddress(bufferAddr);
                    pos += 2;
                    log.finest("SF fa=" + String.format("0x%02x", attr));
                    break;
                }

                case 0x29: { // SFE
                    // Start Field Extended: next byte is count of type-value pairs
                    if (pos + 1 >= end) {
                        pos = end;
                        break;
                    }
                    int count = data[pos + 1] & 0xFF;
                    // The whole list of count type-value pairs must fit; e.g. count 3 at pos needs
                    // pos + 8 <= end, otherwise the rest of the record is dropped.
                    if (pos + 2 + count * 2 > end) {
                        pos = end;
                        break;
                    }

                    // Store the field attribute
                    ExtendedAttribute cell = screen.getCell(bufferAddr);
                    cell.clear();
                    cell.ec = 0x00;
                    cell.ucs4 = ' ';
                    currentFg = 0;
                    currentBg = 0;
                    currentHl = 0;
                    currentCs = 0;

                    // Process type-value pairs
                    for (int i = 0; i < count; i++) {
                        int attrType = data[pos + 2 + i * 2] & 0xFF;
                        int attrValue = data[pos + 2 + i * 2 + 1] & 0xFF;
                        applyExtendedAttribute(cell, attrType, attrValue);
                    }

                    // Without a field attribute pair, use the default attribute 0xC0
                    if (cell.fa == 0x00) {
                        cell.fa = (byte) 0xC0;
                    }
                    screen.setFormatted(true);
                    bufferAddr = (bufferAddr + 1) % screenSize;
                    screen.setBufferAddress(bufferAddr);
                    pos += 2 + count * 2;
                    break;
                }

                case 0x2C: { // MF
                    // Modify Field: apply type-value pairs to the current field's attribute
                    if (pos + 1 >= end) {
                        pos = end;
                        break;
                    }
                    int count = data[pos + 1] & 0xFF;
                    if (pos + 2 + count * 2 > end) {
                        pos = end;
                        break;
                    }
                    // MF changes the attribute of the field that contains the buffer address; on
                    // an unformatted screen (fieldPos < 0) the pairs are still consumed but
                    // nothing changes. Like SF, it then steps past the attribute position.
                    int fieldPos = screen.findFieldAttribute(bufferAddr);
                    if (fieldPos >= 0) {
                        ExtendedAttribute cell = screen.getCell(fieldPos);
                        for (int i = 0; i < count; i++) {
                            int attrType = data[pos + 2 + i * 2] & 0xFF;
                            int attrValue = data[pos + 2 + i * 2 + 1] & 0xFF;
                            applyExtendedAttribute(cell, attrType, attrValue);
                        }
                        bufferAddr = (bufferAddr + 1) % screenSize;
                        screen.setBufferAddress(bufferAddr);
                    }
                    pos += 2 + count * 2;
                    break;
                }

                case 0x28: { // SA
                    // Set Attribute: type, value pair
                    if (pos + 2 >= end) {
                        pos = end;
                        break;
                    }
                    int attrType = data[pos + 1] & 0xFF;
                    int attrValue = data[pos + 2] & 0xFF;

                    // Highlight values other than those listed leave currentHl unchanged; unknown
                    // attribute types are consumed and ignored.
                    switch (attrType) {
                        case 0x41: // Highlighting
                            if (attrValue == 0x00) {
                                currentHl = 0;
                            } else if (attrValue == 0xF1) {
                                currentHl = 1;
                            } else if (attrValue == 0xF2) {
                                currentHl = 2;
                            } else if (attrValue == 0xF4) {
                                currentHl = 4;
                            } else if (attrValue == 0xF8) {
                                currentHl = 8;
                            } else if (attrValue == 0xF0) {
                                currentHl = 0;
                            }
                            break;
                        case 0x42: // Foreground color
                            currentFg = (byte) attrValue;
                            break;
                        case 0x43: // Character set
                            currentCs = (byte) attrValue;
                            break;
                        case 0x45: // Background color
                            currentBg = (byte) attrValue;
                            break;
                        default:
                            break;
                    }
                    pos += 3;
                    break;
                }

                case DS3270Constants.ORDER_SBA: {
                    // Set Buffer Address: 2 bytes
                    if (pos + 2 >= end) {
                        pos = end;
                        break;
                    }
                    int b1 = data[pos + 1] & 0xFF;
                    int b2 = data[pos + 2] & 0xFF;
                    bufferAddr = DS3270Constants.decodeAddress(b1, b2);
                    // A decoded address past the screen is wrapped; e.g. 2000 on a 1920-cell
                    // screen becomes 80.
                    if (bufferAddr >= screenSize) bufferAddr = bufferAddr % screenSize;
                    screen.setBufferAddress(bufferAddr);
                    if (log.isLoggable(Level.FINEST))
                        log.finest("SBA " + bufferAddr + " (row=" + bufferAddr / screen.getCols()
                                + " col=" + bufferAddr % screen.getCols() + ")");
                    pos += 3;
                    break;
                }

                case 0x13: { // IC
                    // Insert Cursor
                    screen.setCursorAddress(bufferAddr);
                    if (log.isLoggable(Level.FINEST)) log.finest("IC at " + bufferAddr);
                    pos++;
                    break;
                }

                case 0x05: { // PT
                    // Program Tab: advance to next unprotected field
                    bufferAddr = screen.findNextUnprotected(bufferAddr);
                    screen.setBufferAddress(bufferAddr);
                    pos++;
                    break;
                }

                case 0x3C: { // RA
                    // Repeat to Address: 2-byte address + 1-byte character
                    if (pos + 3 >= end) {
                        pos = end;
                        break;
                    }
                    int b1 = data[pos + 1] & 0xFF;
                    int b2 = data[pos + 2] & 0xFF;
                    int repeatTo = DS3270Constants.decodeAddress(b1, b2);
                    int ebcChar = data[pos + 3] & 0xFF;
                    // Wrapping the stop address keeps the do-while loop below from running
                    // forever, since bufferAddr only ever holds values below screenSize.
                    if (repeatTo >= screenSize) {
                        repeatTo = repeatTo % screenSize;
                    }
                    byte repeatCs = currentCs;
                    char repeatUnicode;
                    // If the record ends right after a GE byte, 0x08 itself is repeated as an
                    // ordinary character.
                    if (pos + 4 < end && ebcChar == DS3270Constants.ORDER_GE) {
                        // Graphic Escape: repeat an APL character
                        ebcChar = data[pos + 4] & 0xFF;
                        repeatCs = 4;
                        repeatUnicode = (translator != null)
                                ? translator.mapAPL(ebcChar) : (char) ebcChar;
                        pos += 5;
                    } else {
                        repeatUnicode = (translator != null)
                                ? translator.ebcdicToUnicode(ebcChar) : (char) ebcChar;
                        pos += 4;
                    }
                    // Fill from current position up to, not including, repeatTo
                    do {
                        ExtendedAttribute cell = screen.getCell(bufferAddr);
                        // RA overwrites whatever is there, including field attribute cells, by
                        // zeroing fa.
                        cell.fa = 0;
                        cell.ec = (byte) ebcChar;
                        cell.ucs4 = repeatUnicode;
                        cell.fg = currentFg;
                        cell.bg = currentBg;
                        cell.gr = (byte) currentHl;
                        cell.cs = repeatCs;
                        bufferAddr = (bufferAddr + 1) % screenSize;
                    } while (bufferAddr != repeatTo);
                    screen.setBufferAddress(bufferAddr);
                    break;
                }

                case 0x12: { // EUA
                    // Erase Unprotected to Address
                    if (pos + 2 >= end) {
                        pos = end;
                        break;
                    }
                    int b1 = data[pos + 1] & 0xFF;
                    int b2 = data[pos + 2] & 0xFF;
                    int stopAddr = DS3270Constants.decodeAddress(b1, b2);
                    if (stopAddr >= screenSize) stopAddr = stopAddr % screenSize;
                    int addr = bufferAddr;
                    // Like RA, a stop address equal to the start erases unprotected data across
                    // the whole buffer; field attribute cells themselves are never touched.
                    do {
                        ExtendedAttribute cell = screen.getCell(addr);
                        if (!cell.isFieldAttribute()) {
                            // Check if current field is unprotected
                            int fieldPos = screen.findFieldAttribute(addr);
                            // Cells with no field before them are treated as fa 0, which is
                            // unprotected, so on an unformatted screen EUA erases everything in
                            // range.
                            int fa = (fieldPos >= 0) ? screen.getCell(fieldPos).fa & 0xFF : 0;
                            if (!DS3270Constants.faIsProtected(fa)) {
                                cell.ec = 0;
                                cell.ucs4 = 0;
                                cell.fg = 0;
                                cell.bg = 0;
                                cell.gr = 0;
                                cell.cs = 0;
                            }
                        }
                        addr = (addr + 1) % screenSize;
                    } while (addr != stopAddr);
                    bufferAddr = addr;
                    screen.setBufferAddress(bufferAddr);
                    pos += 3;
                    break;
                }

                case DS3270Constants.ORDER_GE: {
                    // Graphic Escape: Use APL character set
                    if (pos + 1 >= end) {
                        pos = end;
                        break;
                    }
                    int gc = data[pos + 1] & 0xFF;
                    ExtendedAttribute cell = screen.getCell(bufferAddr);
                    cell.fa = 0;
                    cell.ec = (byte) gc;
                    cell.cs = 4;
                    // Map to APL Unicode if translator available
                    if (translator != null) {
                        cell.ucs4 = translator.mapAPL(gc);
                    } else {
                        cell.ucs4 = (char) gc;
                    }
                    cell.fg = currentFg;
                    cell.bg = currentBg;
                    cell.gr = (byte) currentHl;
                    bufferAddr = (bufferAddr + 1) % screenSize;
                    screen.setBufferAddress(bufferAddr);
                    pos += 2;
                    break;
                }

                default: {
                    // Regular character data
                    int ebcdicByte = b;
                    ExtendedAttribute cell = screen.getCell(bufferAddr);
                    // Plain data overwrites any field attribute at this cell; cell.ucs4 is not set
                    // here and is filled later by translateToUnicode.
                    cell.fa = 0;

                    // Handle control codes
                    if (ebcdicByte == 0x00 || ebcdicByte == 0x0C
                            || ebcdicByte == 0x0D || ebcdicByte == 0x15
                            || ebcdicByte == 0x19 || ebcdicByte == 0x1C
                            || ebcdicByte == 0x1E || ebcdicByte == 0x3F
                            || ebcdicByte == 0xFF) {
                        cell.ec = 0; // Display as null/blank for control codes
                    } else {
                        cell.ec = (byte) ebcdicByte;
                    }

                    cell.fg = currentFg;
                    cell.bg = currentBg;
                    cell.gr = (byte) currentHl;
                    cell.cs = currentCs;

                    bufferAddr = (bufferAddr + 1) % screenSize;
                    screen.setBufferAddress(bufferAddr);
                    pos++;
                    break;
                }
            }
        }

        // Sound alarm if requested
        if (soundAlarm) {
            for (ScreenUpdateListener l : screenListeners) {
                l.onSoundAlarm();
            }
        }

        // Update field locations
        screen.updateFormatted();
    }

    /**
     * Apply an extended attribute type-value pair to a cell.
     */
    private void applyExtendedAttribute(ExtendedAttribute cell, int type, int value) {
        switch (type) {
            case 0x41: // Highlighting
                // Highlight values outside 0x00, 0xF0, 0xF1, 0xF2, 0xF4 and 0xF8 leave cell.gr as
                // it was.
                if (value == 0x00 || value == 0xF0) cell.gr = 0;
                else if (value == 0xF1) cell.gr = 1;
                else if (value == 0xF2) cell.gr = 2;
                else if (value == 0xF4) cell.gr = 4;
                else if (value == 0xF8) cell.gr = 8;
                break;
            case 0x42: // Foreground color
                cell.fg = (byte) value;
                break;
            case 0x43: // Character set
                cell.cs = (byte) value;
                break;
            case 0x45: // Background color
                cell.bg = (byte) value;
                break;
            case 0x46: // Transparency
                cell.tr = (byte) value;
                break;
            case 0x84:
            case 0xC2: // Outlining
                cell.ol = (byte) value;
                break;
            case 0x91:
                cell.db = (byte) value;
                break;
            case 0xC0: // Field attribute; bit 0x02 is cleared
                cell.fa = (byte) (value & 0xFD);
                break;
            case 0xC1:
                cell.vl = (byte) value;
                break;
            case 0xFE:
                cell.ic = (byte) value;
                break;
            default:
                break;
        }
    }

    /**
     * Reset all MDT bits in field attributes.
     */
    private void resetAllMDT() {
        int screenSize = screen.getRows() * screen.getCols();
        for (int i = 0; i < screenSize; i++) {
            ExtendedAttribute cell = screen.getCell(i);
            if (cell.isFieldAttribute()) {
                // Clears the MDT bit 0x01 so later Read Modified treats every field as unchanged.
                cell.fa &= ~DS3270Constants.FA_MODIFY;
            }
        }
    }

    /**
     * Process Read Buffer command.
     * Sends back the entire screen buffer including field attributes.
     */
    public void processReadBuffer() {
        // The shared output buffer is reused for every reply; resetting pos first discards
        // anything a previous reply left behind.
        outputPos = 0;
        int screenSize = screen.getRows() * screen.getCols();

        // AID byte (use last AID if available, else No AID 0x60)
        int aid = DS3270Constants.AID_NO;
        if (inputProcessor != null && inputProcessor.getLastAid() != 0) {
            aid = inputProcessor.getLastAid();
        }
        if (inputProcessor != null) {
            inputProcessor.setLastAid(DS3270Constants.AID_NO);
        }
        outputWrite(aid);

        // Cursor address
        byte[] addr = DS3270Constants.encodeAddress(
                screen.getCursorAddress(), screen.getRows(), screen.getCols());
        outputWrite(addr[0] & 0xFF);
        outputWrite(addr[1] & 0xFF);

        // Buffer data
        int replyMode = screen.getReplyMode();
        // Reply modes 0x01 and 0x02 send field attributes as SFE; any other value, including 0,
        // uses plain SF orders.
        if (replyMode == 0x01 || replyMode == 0x02) {
            // Extended field or character reply modes: output attribute bytes
            byte lastFg = 0, lastBg = 0, lastGr = 0, lastCs = 0;

            for (int i = 0; i < screenSize; i++) {
                ExtendedAttribute cell = screen.getCell(i);

                if (cell.isFieldAttribute()) {
                    // Count attribute pairs: the field attribute plus each
                    // non-default extended attribute.
                    int attrCount = 1; // always include field attribute
                    if (cell.fg != 0)  attrCount++;
                    if (cell.bg != 0)  attrCount++;
                    if (cell.gr != 0)  attrCount++;
                    if (cell.cs != 0)  attrCount++;
                    if (cell.ol != 0)  attrCount++;
                    outputWrite(0x29); // SFE
                    outputWrite(attrCount);
                    outputWrite(0xC0);
                    outputWrite(cell.fa & 0xFF);

                    // Output extended attributes if non-default
                    if (cell.fg != 0) {
                        outputWrite(0x42);
                        outputWrite(cell.fg & 0xFF);
                    }
                    if (cell.bg != 0) {
                        outputWrite(0x45);
                        outputWrite(cell.bg & 0xFF);
                    }
                    if (cell.gr != 0) {
                        outputWrite(0x41);
                        // Only one highlight value can be sent; if several gr bits are set, the
                        // lowest one wins, e.g. gr 6 is sent as 0xF2.
                        int hl = 0xF0;
                        if ((cell.gr & 1) != 0) hl = 0xF1;
                        else if ((cell.gr & 2) != 0) hl = 0xF2;
                        else if ((cell.gr & 4) != 0) hl = 0xF4;
                        else if ((cell.gr & 8) != 0) hl = 0xF8;
                        outputWrite(hl);
                    }
                    if (cell.cs != 0) {
                        outputWrite(0x43);
                        outputWrite(cell.cs & 0xFF);
                    }
                    if (cell.ol != 0) {
                        outputWrite(0xC2);
                        outputWrite(cell.ol & 0xFF);
                    }
                } else {
                    // Data byte — in character mode (0x02) SA orders are emitted
                    // whenever the attribute differs from the last cell; in
                    // extended field mode (0x01) only the character code is sent.
                    if (replyMode == 0x02) {
                        if (cell.fg != lastFg) {
                            outputWrite(0x28); // SA
                            outputWrite(0x42);
                            outputWrite(cell.fg & 0xFF);
                            lastFg = cell.fg;
                        }
                        if (cell.bg != lastBg) {
                            outputWrite(0x28);
                            outputWrite(0x45);
                            outputWrite(cell.bg & 0xFF);
                            lastBg = cell.bg;
                        }
                        if (cell.gr != lastGr) {
                            outputWrite(0x28);
                            outputWrite(0x41);
                            int hl = 0xF0;
                            if ((cell.gr & 1) != 0) hl = 0xF1;
                            else if ((cell.gr & 2) != 0) hl = 0xF2;
                            else if ((cell.gr & 4) != 0) hl = 0xF4;
                            else if ((cell.gr & 8) != 0) hl = 0xF8;
                            outputWrite(hl);
                            lastGr = cell.gr;
                        }
                        if (cell.cs != lastCs) {
                            outputWrite(0x28);
                            outputWrite(0x43);
                            outputWrite(cell.cs & 0xFF);
                            lastCs = cell.cs;
                        }
                    }
                    outputWrite(cell.ec & 0xFF);
                }
            }
        } else {
            // Field reply mode: output EBCDIC characters as-is
            for (int i = 0; i < screenSize; i++) {
                ExtendedAttribute cell = screen.getCell(i);
                if (cell.isFieldAttribute()) {
                    // SF order followed by the field attribute
                    outputWrite(0x1D);
                    outputWrite(cell.fa & 0xFF);
                } else {
                    outputWrite(cell.ec & 0xFF);
                }
            }
        }

        sendOutput();
    }

    /**
     * Process Read Modified command.
     * Sends back only modified fields.
     */
    public void processReadModified(boolean all) {
        // Check if FTDft wants to send FT response instead
        if (ftDft != null && ftDft.readModified()) {
            return;
        }

        // If InputProcessor is available, use it to build the Read Modified response
        if (inputProcessor != null) {
            // With an InputProcessor the reply is built there; the fallback below runs only
            // without one, so its inputProcessor checks never succeed.
            int aid = DS3270Constants.AID_NO;
            if (inputProcessor.getLastAid() != 0) {
                aid = inputProcessor.getLastAid();
            }
            inputProcessor.setLastAid(DS3270Constants.AID_NO);
            byte[] response = inputProcessor.buildReadModifiedInboundData(aid, all);
            if (outputSender != null) {
                outputSender.send3270Data(response);
            }
            return;
        }

        // Fallback: build response directly
        outputPos = 0;

        // AID byte
        int aid = DS3270Constants.AID_NO;
        if (inputProcessor != null && inputProcessor.getLastAid() != 0) {
            aid = inputProcessor.getLastAid();
        }
        if (inputProcessor != null) {
            inputProcessor.setLastAid(DS3270Constants.AID_NO);
        }
        int screenSize = screen.getRows() * screen.getCols();

        outputWrite(aid);

        // Cursor address
        byte[] addr = DS3270Constants.encodeAddress(
                screen.getCursorAddress(), screen.getRows(), screen.getCols());
        outputWrite(addr[0] & 0xFF);
        outputWrite(addr[1] & 0xFF);

        // On an unformatted screen every non-null byte is sent with no SBA; nulls are dropped, so
        // positions cannot be recovered from the reply.
        if (!screen.isFormatted()) {
            // Unformatted screen: send all non-null data
            for (int i = 0; i < screenSize; i++) {
                int ec = screen.getCell(i).ec & 0xFF;
                if (ec != 0) {
                    outputWrite(ec);
                }
            }
        } else {
            // Read Modified: send only modified fields
            for (int i = 0; i < screenSize; i++) {
                ExtendedAttribute cell = screen.getCell(i);
                if (cell.isFieldAttribute()
                        && (all || DS3270Constants.faIsModified(cell.fa & 0xFF))) {
                    // Send SBA + field data for modified fields
                    int fieldStart = (i + 1) % screenSize;
                    outputWrite(DS3270Constants.ORDER_SBA);
                    byte[] saddr = DS3270Constants.encodeAddress(
                            fieldStart, screen.getRows(), screen.getCols());
                    outputWrite(saddr[0] & 0xFF);
                    outputWrite(saddr[1] & 0xFF);

                    // Output field content until next field attribute
                    int j = fieldStart;
                    // The loop stops at the next field attribute or after one full wrap, so a
                    // screen with a single field sends all its cells once.
                    do {
                        if (screen.getCell(j).isFieldAttribute()) break;
                        int ec = screen.getCell(j).ec & 0xFF;
                        if (ec != 0) {
                            outputWrite(ec);
                        }
                        j = (j + 1) % screenSize;
                    } while (j != fieldStart);
                }
            }
        }

        sendOutput();
    }

    /**
     * Process Write Structured Field command.
     * Dispatches to specific structured field handlers.
     */
    public void processWriteStructuredField(byte[] data, int offset, int length) {
        if (data == null || length <= 0) return;

        // Each structured field: length (2 bytes big endian), ID (1 byte), data (len-3 bytes)

        int pos = offset;
        int end = offset + length;

        // Skip the WSF command byte if present (0x11 or 0xF3)
        if (isWsfCommand(data[pos])) {
            pos++;
        }

        // Each pass consumes one structured field of len bytes; a bad length (under 3 or past end)
        // stops the loop, so later fields in the record are dropped rather than misparsed.
        while (pos < end && pos + 2 <= end) {
            // Read length (2 bytes big endian)
            int len = ((data[pos] & 0xFF) << 8) | (data[pos + 1] & 0xFF);

            // A length of 0 means the field runs to the end of the data
            if (len == 0) {
                // A zero length takes all remaining bytes, so this must be the last field; pos +
                // len then equals end and the loop exits.
                len = end - pos;
            }

            // The 3-byte minimum covers the two length bytes and the ID byte, so every handler may
            // read data[pos + 2] without a bounds check.
            if (len < 3 || pos + len > end) {
                break;
            }

            // Read ID (1 byte at offset pos+2)
            int sfId = data[pos + 2] & 0xFF;

            if (log.isLoggable(Level.FINE)) {
                log.fine("SF id=" + String.format("0x%02x", sfId) + " len=" + len);
            }

            // Dispatch based on ID
            switch (sfId) {
                case 0x01: // Read Partition
                    processSFReadPartition(data, pos, len);
                    break;
                case 0x03: // Erase/Reset
                    processEraseReset(data, pos, len);
                    break;
                case 0x06:    // Load Programmed Symbols
		    // Bytes after the 3-byte header are the programmed-symbol parameters; a field with no
		    // payload loads nothing.
		    if (len > 3) {
		        byte[] ssParms = new byte[len - 3];
		        System.arraycopy(data, pos + 3, ssParms, 0, ssParms.length);
		        programSymbolManager.loadps(ssParms);
		    }
		    break;
                case 0x09: // Set Reply Mode
                    processSetReplyMode(data, pos, len);
                    break;
                case 0x0C: // Create Partition
                    processCreatePartition(data, pos, len);
                    break;
                case 0x0D: // Destroy Partition
                    processDestroyPartition(data, pos, len);
                    break;
                case 0x0E: // Activate Partition
                    processActivatePartition(data, pos, len);
                    break;
                case 0x0F:     // Set Window / Data Unit Object Control
                    processSFSetWindow(data, pos, len);
                    break;
                case 0x20: // Object Control — contains GOCA
                    processSFObjectControl(data, pos, len);
                    break;
                case 0x24:    // contains GOCA procedure orders
                    processSFDocumentData(data, pos, len);
                    break;
                case 0x40: // Outbound 3270DS
                    processOutbound3270DS(data, pos, len);
                    break;
                case 0x85: // GOCA graphics container
                    if (len > 3) {
                        // The plane takes the current screen size before decoding, so coordinates
                        // match a size changed by an earlier Erase/Write Alternate in the same
                        // record.
                        graphicsPlane.setScreenDimensions(screen.getCols(), screen.getRows());
                        gocaDecoder.decodeStream(data, pos + 3, len - 3);
                        // Notify listeners so the view repaints the graphics
                        notifyScreenUpdated();
                    }
                    break;
                case 0xD0: // File Transfer Data
                    if (ftDft != null) {
                        ftDft.processStructuredField(data, pos, len);
                    } else {
                        log.fine("SF_TRANSFER_DATA received but ftDft is null");
                    }
                    break;
                default:
                    if (log.isLoggable(Level.FINE)) {
                        log.fine("Unknown SF id: " + String.format("0x%02x", sfId));
                    }
                    break;
            }

            // Advancing by len skips any bytes a handler did not read, keeping the next header
            // aligned even when a handler returned early.
            pos += len;
        }
    }

    private void processSFReadPartition(byte[] data, int pos, int len) {
        // Bytes 3 and 4 hold the partition ID and operation type, so shorter fields are ignored.
        if (len < 5) return;
        int partId = data[pos + 3] & 0xFF;
        int operation = data[pos + 4] & 0xFF;

        // Log received SF bytes so we can confirm what the host is actually sending
        if (log.isLoggable(Level.INFO)) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < len && i < 32; i++)
                sb.append(String.format("%02x ", data[pos + i] & 0xFF));
            log.info("ReadPartition raw: " + sb.toString().trim()
                    + " partition=" + String.format("0x%02x", partId)
                    + " type=" + String.format("0x%02x", operation));
        }

        switch (operation) {
            case DS3270Constants.CMD_RB: // Read Buffer
                processReadBuffer();
                break;
            case DS3270Constants.CMD_RM: // Read Modified
                processReadModified(false);
                break;
            case DS3270Constants.CMD_RMA: // Read Modified All
                processReadModified(true);
                break;
            case 0x02: // Query
                log.info("ReadPartition Query — sending base query replies");
                // Reset the graphics plane and GOCA state before replying.
                graphicsPlane.clear();
                gocaDecoder.resetDefaults();
                sendAllQueryReplies();
                break;
            case 0x03: // Query List
                if (len >= 6) {
                    int qryListType = data[pos + 5] & 0xFF;
                    log.info("ReadPartition QueryList type="
                            + String.format("0x%02x", qryListType));
                    // List type 0x80 asks for the complete set, 0x40 for all base replies, and
                    // 0x00 for the codes listed after byte 5; any other type gets no reply.
                    if (qryListType == 0x80) {
                        sendCompleteQueryReplies();
                    } else if (qryListType == 0x40) {
                        sendAllQueryReplies();
                    } else if (qryListType == 0x00) {
                        byte[] requestList = new byte[len - 6];
                        System.arraycopy(data, pos + 6, requestList, 0, requestList.length);
                        StringBuilder codes = new StringBuilder();
                        for (byte b : requestList)
                            codes.append(String.format("%02x ", b & 0xFF));
                        log.info("Requested QR codes: " + codes.toString().trim());
                        sendRequestedQueryReplies(requestList);
                    }
                } else {
                    sendAllQueryReplies();
                }
                break;
            default:
                log.fine("Unknown ReadPartition type: "
                        + String.format("0x%02x", operation));
                break;
        }
    }

    private void sendAllQueryReplies() {
        // Replies describe the maximum screen size, not the current one; e.g. a 27x132 maximum
        // reports 3564 cells.
        byte[] data = qrBuilder.buildAllQueryReplies(
                screen.getMaxCols(), screen.getMaxRows(),
                screen.getMaxCols() * screen.getMaxRows());
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < data.length; i++) {
            sb.append(String.format("%02x ", data[i] & 0xFF));
            if ((i + 1) % 32 == 0) sb.append("\n  ");
        }
        log.warning(">>> SENDING Base Query Reply (" + data.length + " bytes):\n  " + sb.toString().trim());
        if (outputSender != null) outputSender.send3270Data(data);
    }

    private void sendCompleteQueryReplies() {
        byte[] data = qrBuilder.buildCompleteQueryReplies(
                screen.getMaxCols(), screen.getMaxRows(),
                screen.getMaxCols() * screen.getMaxRows());
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < data.length; i++) {
            sb.append(String.format("%02x ", data[i] & 0xFF));
            if ((i + 1) % 32 == 0) sb.append("\n  ");
        }
        log.warning(">>> SENDING Complete Query Reply (" + data.length + " bytes):\n  " + sb.toString().trim());
        if (outputSender != null) outputSender.send3270Data(data);
    }

    private void sendRequestedQueryReplies(byte[] requestList) {
        byte[] data = qrBuilder.buildQueryReplies(requestList,
                screen.getMaxCols(), screen.getMaxRows(),
                screen.getMaxCols() * screen.getMaxRows());
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < data.length; i++) {
            sb.append(String.format("%02x ", data[i] & 0xFF));
            if ((i + 1) % 32 == 0) sb.append("\n  ");
        }
        log.warning(">>> SENDING Requested Query Reply (" + data.length + " bytes):\n  " + sb.toString().trim());
        if (outputSender != null) outputSender.send3270Data(data);
    }

    // ---- Output buffer helpers ----

    private void outputWrite(int b) {
        // The buffer doubles when full, so a 32768-byte start grows to 65536 for larger replies
        // and keeps that size afterwards.
        if (outputPos >= outputBuffer.length) {
            byte[] newBuf = new byte[outputBuffer.length * 2];
            System.arraycopy(outputBuffer, 0, newBuf, 0, outputPos);
            outputBuffer = newBuf;
        }
        outputBuffer[outputPos++] = (byte) b;
    }

    private void sendOutput() {
        // An empty reply is never sent; without an outputSender the reply is built and then
        // discarded.
        if (outputSender != null && outputPos > 0) {
            byte[] result = new byte[outputPos];
            System.arraycopy(outputBuffer, 0, result, 0, outputPos);
            outputSender.send3270Data(result);
        }
        outputPos = 0;
    }

    private void notifyScreenSizeChanged() {
        for (ScreenUpdateListener l : screenListeners) {
            l.onScreenSizeChanged(screen.getRows(), screen.getCols());
        }
    }

    private void notifyScreenUpdated() {
        for (ScreenUpdateListener l : screenListeners) {
            l.onScreenUpdated();
        }
    }

    // Structured field handlers

    /**
     * Handle Set Reply Mode structured field (0x09).
     */
    public void processSetReplyMode(byte[] data, int offset, int length) {
        if (length < 5) return;
        // The mode is the fifth byte; only byte 4 is read, so any attribute list after it is
        // ignored.
        byte mode = data[offset + 4];
        screen.setReplyMode(mode);
        log.fine("Set reply mode: " + mode);
    }

    /**
     * Handle Create Partition structured field (0x0C).
     */
    public void processCreatePartition(byte[] data, int offset, int length) {
        if (length >= 4) {
            int partId = data[offset + 3] & 0xFF;
            // Default: full screen dimensions
            int rows = screen.getRows();
            int cols = screen.getCols();

            // Optional size: columns at bytes 4-5, rows at bytes 6-7
            if (length >= 8) {
                cols = ((data[offset + 4] & 0xFF) << 8) | (data[offset + 5] & 0xFF);
                rows = ((data[offset + 6] & 0xFF) << 8) | (data[offset + 7] & 0xFF);
                if (rows <= 0) rows = screen.getRows();
                if (cols <= 0) cols = screen.getCols();
            }

            screen.createPartition(partId, rows, cols);
            log.fine("Created partition pid=" + partId + " (" + rows + "x" + cols + ")");
        }
        // Clear GOCA graphics so the new partition starts with a clean plane
        graphicsPlane.clear();
        gocaDecoder.resetDefaults();
    }

    /**
     * Handle Destroy Partition structured field (0x0D).
     */
    public void processDestroyPartition(byte[] data, int offset, int length) {
        if (length < 4) return;
        int partId = data[offset + 3] & 0xFF;
        screen.destroyPartition(partId);
        log.fine("Destroyed partition pid=" + partId);
    }

    /**
     * Handle Activate Partition structured field (0x0E).
     */
    public void processActivatePartition(byte[] data, int offset, int length) {
        if (length < 4) return;
        int partId = data[offset + 3] & 0xFF;
        screen.activatePartition(partId);
        log.fine("Activated partition pid=" + partId);
    }

    /**
     * Handle Erase/Reset structured field (0x03).
     */
    public void processEraseReset(byte[] data, int offset, int length) {
        boolean alt = false;
        if (length >= 4) {
            int flags = data[offset + 3] & 0xFF;
            // Only a flags byte of exactly 0x80 selects the alternate size; any other value, or no
            // flags byte, uses the default size.
            alt = (flags == 0x80);
        }
        screen.eraseReset(alt);
        // Clear GOCA and notify listeners of the possibly changed screen size.
        graphicsPlane.clear();
        gocaDecoder.resetDefaults();
        // Listeners are always told the size may have changed, even when eraseReset kept it.
        notifyScreenSizeChanged();
    }

    /**
     * Process embedded SCS printer data by forwarding it to the embedded
     * SCS processor, if one is set.
     */
    public void processSCSData(byte[] data, int offset, int length) {
        log.info("Received embedded SCS printer data (" + length + " bytes)");
        if (embeddedScsProcessor != null && data != null && length > 0) {
            embeddedScsProcessor.processHostData(data, offset, length);
        }
    }

    /**
     * Resize the screen to the size given in the BIND.
     */
    public void setScreenToBindSize(int ulx, int uly,
            int bindCols, int bindRows, int defRows) {
        screen.setScreenToBindSize(ulx, uly, bindCols, bindRows, defRows);
        notifyScreenSizeChanged();
    }

    /**
     * Reset screen to default size.
     */
    public void setScrSizetoDefault(boolean alt) {
        screen.setScrSizetoDefault(alt);
        notifyScreenSizeChanged();
    }

    // Utility methods

    /**
     * Byte stuffing: duplicate any 0xFF bytes in the data.
     */
    public static byte[] doubleFF(byte[] data, int length) {
        int count = countFF(data, length);
        // The input array is returned unchanged only when it has no 0xFF and its length matches;
        // otherwise a new array is built. For {0x01, 0xFF}, length 2, the result is {0x01, 0xFF,
        // 0xFF}.
        if (count == 0 && data.length == length) {
            return data;
        }

        byte[] result = new byte[length + count];
        int pos = 0;
        for (int i = 0; i < length; i++) {
            result[pos++] = data[i];
            if ((data[i] & 0xFF) == 0xFF) {
                result[pos++] = (byte) 0xFF;
            }
        }
        return result;
    }

    /**
     * Count 0xFF bytes needing doubling.
     */
    public static int countFF(byte[] data, int length) {
        int count = 0;
        // The count never reads past data.length, even if length is larger.
        int len = Math.min(length, data.length);
        for (int i = 0; i < len; i++) {
            if ((data[i] & 0xFF) == 0xFF) count++;
        }
        return count;
    }

    /**
     * Resize a byte array by add extra bytes at the end.
     */
    public static byte[] sizeuparray(byte[] oldarray, int add) {
        // A negative add shrinks the array and drops trailing bytes; the copy length is limited to
        // the new size.
        byte[] newarray = new byte[oldarray.length + add];
        System.arraycopy(oldarray, 0, newarray, 0,
                Math.min(oldarray.length, newarray.length));
        return newarray;
    }

    /**
     * Translate command code to EBCDIC byte used in data stream.
     */
    public static int cmd2ebc(int cmd) {
        return DS3270Constants.cmd2ebc(cmd);
    }

    public static int cmd2ebc(short cmd) {
        return DS3270Constants.cmd2ebc(cmd & 0xFFFF);
    }

    /**
     * Translate hex digit to binary value.
     */
    public static int x2bin(int x) {
        return DS3270Constants.x2bin(x);
    }

    public static int x2bin(short x) {
        return DS3270Constants.x2bin(x & 0xFFFF);
    }

    /**
     * Validate structured field header data (length and ID bytes).
     */
    public boolean validateStructuredFieldHeader(byte[] data, int offset, int length) {
        if (length < 3) return false;
        int sfLen = ((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF);
        // sfLen must cover its own 3-byte header and fit within length; 0 is rejected here
        // although the WSF loop accepts it as the rest of the data.
        return sfLen >= 3 && sfLen <= length;
    }

    /**
     * Decode addressing mode from first byte.
     * Returns encoding mode constant.
     */
    public int decodeAddressingMode(int firstByte) {
        // The top two bits decide, as in decodeAddress: 00 gives 14, anything else 12.
        if ((firstByte & 0xC0) == 0) {
            return 14; // 14-bit addressing
        }
        return 12; // 12-bit addressing
    }

    /**
     * Validate partition ID (0 to 255).
     */
    public boolean validatePartitionId(int partitionId) {
        return partitionId >= 0 && partitionId <= 0xFF;
    }

    /**
     * Handle structured field 0x0F. The subtype at byte 3 selects loading of
     * programmed symbols (0x06), graphics cursor activation (0x0F), GOCA streams
     * (0x10 / 0x11) or, for any other value, a viewing window definition.
     */
    public void processSFSetWindow(byte[] data, int offset, int length) {
        if (length < 4) return;
        int subtype = data[offset + 3] & 0xFF;
        switch (subtype) {
            case 0x06: // Load programmed symbols
                if (length > 4) {
                    byte[] lpsParms = new byte[length - 4];
                    System.arraycopy(data, offset + 4, lpsParms, 0, lpsParms.length);
                    programSymbolManager.loadps(lpsParms);
                }
                break;
            case 0x0F:
                // Data Unit Object Control — GOCA graphics cursor activation.
                log.info(String.format(
                        "SF 0x0F sub=0x0F (Data Unit Object Control len=%d): activating graphics cursor", length));
                gocaDecoder.setGraphicsCursorActive(true);
                notifyScreenUpdated();
                break;
            case 0x10: // GOCA drawing stream
            case 0x11: { // GOCA procedure orders
                // The span type is in the top two bits of byte 5.
                int spanType = (length >= 6) ? (data[offset + 5] & 0xC0) : 0xC0;

                // Drawing data begins at byte 7 (byte 4 for short records).
                int doff = (length >= 7) ? (offset + 7) : (offset + 4);
                int dlen = Math.max(0, length - (doff - offset));

                graphicsPlane.setScreenDimensions(screen.getCols(), screen.getRows());
                // The canvas is sized at 9 by 16 pixels per cell; an 80x24 screen gives a 720x384
                // canvas, the size set in the constructor.
                int desiredW = screen.getCols() * GddmCoordinateTransform.DEFAULT_CHAR_WIDTH;
                int desiredH = screen.getRows() * GddmCoordinateTransform.DEFAULT_CHAR_HEIGHT_16;
                if (graphicsPlane.getCanvasWidth() != desiredW ||
                        graphicsPlane.getCanvasHeight() != desiredH) {
                    graphicsPlane.resize(desiredW, desiredH);
                }

                // Reassemble segmented GOCA drawing stream
                if (spanType == 0x80) { // SPAN_FIRST
                    gocaAccumulator.reset();
                    // The subtype of the first span decides how the assembled stream is decoded;
                    // continuation spans with another subtype do not change it.
                    currentGocaSubtype = subtype;
                    if (dlen > 0) {
                        gocaAccumulator.write(data, doff, dlen);
                    }
                } else if (spanType == 0x00) { // SPAN_CONT
                    if (dlen > 0) {
                        gocaAccumulator.write(data, doff, dlen);
                    }
                } else if (spanType == 0x40) { // SPAN_LAST
                    if (dlen > 0) {
                        gocaAccumulator.write(data, doff, dlen);
                    }
                    byte[] full = gocaAccumulator.toByteArray();
                    gocaAccumulator.reset();
                    log.info(String.format("GOCA stream SPAN_LAST assembled: %d bytes", full.length));
                    if (currentGocaSubtype == 0x11) {
                        gocaDecoder.processProcedureOrders(full, 0, full.length);
                    } else {
                        gocaDecoder.decodeStream(full, 0, full.length);
                    }
                    // Notify listeners so the view repaints the graphics
                    notifyScreenUpdated();
                } else { // SPAN_ONLY (spanType == 0xC0)
                    // A complete single span discards any partly assembled stream.
                    gocaAccumulator.reset();
                    log.info(String.format("GOCA stream SPAN_ONLY: %d bytes", dlen));
                    if (subtype == 0x11) {
                        gocaDecoder.processProcedureOrders(data, doff, dlen);
                    } else {
                        gocaDecoder.decodeStream(data, doff, dlen);
                    }
                    notifyScreenUpdated();
                }
                break;
            }
            default:
                // Viewing window: four 16-bit values starting at byte 3,
                // decoded only if the buffer is long enough.
                if (length >= 11) {
                    int top    = ((data[offset+3] & 0xFF) << 8) | (data[offset+4] & 0xFF);
                    int left   = ((data[offset+5] & 0xFF) << 8) | (data[offset+6] & 0xFF);
                    int bottom = ((data[offset+7] & 0xFF) << 8) | (data[offset+8] & 0xFF);
                    int right  = ((data[offset+9] & 0xFF) << 8) | (data[offset+10] & 0xFF);
                    graphicsPlane.setViewingWindow(top, left, bottom, right);
                }
                log.fine("SF 0x0F Set Window processed (len=" + length + ")");
                break;
        }
    }

    /** True for the WSF command byte, 0x11 or 0xF3, that may lead a structured field. */
    private static boolean isWsfCommand(byte b) {
        int cmd = b & 0xFF;
        return cmd == DS3270Constants.SNA_CMD_WSF || cmd == DS3270Constants.CMD_WSF;
    }

    // Convenience overloads
    public void processSFSetWindow(byte[] data) {
        if (data == null || data.length < 3) return;
        // A leading 0x11 or 0xF3 WSF command byte is skipped so the offset points at the
        // structured field length.
        int off = isWsfCommand(data[0]) ? 1 : 0;
        processSFSetWindow(data, off, data.length - off);
    }

    /**
     * Handle Object Control structured field (0x20): decode the embedded GOCA data.
     */
    public void processSFObjectControl(byte[] data, int offset, int length) {
        if (length > 3) {
            graphicsPlane.setScreenDimensions(screen.getCols(), screen.getRows());
            gocaDecoder.decodeStream(data, offset + 3, length - 3);
            notifyScreenUpdated();
        }
    }

    public void processSFObjectControl(byte[] data) {
        if (data == null || data.length < 3) return;
        int off = isWsfCommand(data[0]) ? 1 : 0;
        processSFObjectControl(data, off, data.length - off);
    }

    /**
     * Handle structured field 0x24. The payload starting at byte offset+3 is
     * forwarded to the embedded SCS printer processor, if set, and decoded as
     * GOCA procedure orders.
     */
    public void processSFDocumentData(byte[] data, int offset, int length) {
        if (length > 3) {
            // Forward raw payload to embedded SCS3270 printer
            if (embeddedScsProcessor != null) {
                embeddedScsProcessor.processHostData(data, offset + 3, length - 3);
            }
            // Decode GOCA vectors (presentation-space graphics)
            graphicsPlane.setScreenDimensions(screen.getCols(), screen.getRows());
            gocaDecoder.processProcedureOrders(data, offset + 3, length - 3);
            // Notify listeners so the view repaints the GOCA content
            notifyScreenUpdated();
        }
    }

    public void processSFDocumentData(byte[] data) {
        if (data == null || data.length < 3) return;
        int off = isWsfCommand(data[0]) ? 1 : 0;
        processSFDocumentData(data, off, data.length - off);
    }

    /**
     * Handle Outbound 3270 Data structured field (0x40).
     * Selects the active partition by the pid at byte 3, then processes the
     * remaining bytes as a 3270 command record via processRecord.
     */
    public void processOutbound3270DS(byte[] data, int offset, int length) {
        if (length >= 4) {
            int pid = data[offset + 3] & 0xFF;
            // The partition is selected even when no embedded record follows, and it stays
            // selected after the embedded command.
            screen.setActivePartition(pid);
            // offset+4 = command byte of the embedded 3270 record
            if (length > 4) {
                // This re-enters processRecord while already holding renderLock; a Java monitor is
                // reentrant, so the nested synchronized block does not deadlock. unlockKeyboard is
                // false here because the outer WSF case sets it anyway.
                processRecord(data, offset + 4, length - 4, false);
            }
        }
    }

    public void processOutbound3270DS(byte[] data) {
        if (data == null || data.length < 4) return;
        int off = isWsfCommand(data[0]) ? 1 : 0;
        processOutbound3270DS(data, off, data.length - off);
    }

    public void processRecord(byte[] data) {
        if (data == null || data.length <= 0) return;
        processRecord(data, 0, data.length, false);
    }

    public void processWrite(byte[] data) {
        if (data == null || data.length <= 0) return;
        processRecord(data, 0, data.length, false);
    }

    /**
     * This does the same as the Erase/Write command case without taking renderLock, without
     * committing staged symbols and without unlocking the keyboard.
     */
    public void processEraseWrite(byte[] data) {
        if (data == null || data.length <= 0) return;
        int prevRows = screen.getRows();
        int prevCols = screen.getCols();
        screen.erase(false);
        graphicsPlane.clear();
        if (gocaDecoder != null) {
            gocaDecoder.setGraphicsCursorActive(false);
        }
        processWrite(data, 0, data.length, true);
        if (prevRows != screen.getRows() || prevCols != screen.getCols()) {
            notifyScreenSizeChanged();
        }
        // Refresh the display state, as processRecord does after dispatch.
        screen.translateToUnicode();
        screen.markAllChanged();
        screen.updateDisplaySnapshot();
    }

    public void processEraseWriteAlternate(byte[] data) {
        if (data == null || data.length <= 0) return;
        int prevRows = screen.getRows();
        int prevCols = screen.getCols();
        screen.erase(true);
        graphicsPlane.clear();
        if (gocaDecoder != null) {
            gocaDecoder.setGraphicsCursorActive(false);
        }
        processWrite(data, 0, data.length, true);
        if (prevRows != screen.getRows() || prevCols != screen.getCols()) {
            notifyScreenSizeChanged();
        }
        screen.translateToUnicode();
        screen.markAllChanged();
        screen.updateDisplaySnapshot();
    }

    public void processEraseAllUnprotected() {
        synchronized (screen.getRenderLock()) {
            screen.eraseAllUnprotected();
        }
    }

    public void processReadModified() { processReadModified(false); }

    public void processReadModifiedAll() { processReadModified(true); }

    public void processWriteStructuredField(byte[] data) {
        if (data == null || data.length <= 0) return;
        processWriteStructuredField(data, 0, data.length);
    }

    public void processSFReadPartition(byte[] data) {
        if (data == null || data.length < 3) return;
        int off = isWsfCommand(data[0]) ? 1 : 0;
        processSFReadPartition(data, off, data.length - off);
    }

    public void processSFReadPartitionQuery(byte[] data) {
        // Reply to a query with all query replies
        sendAllQueryReplies();
    }

    public void processSFReadPartitionQueryList(byte[] data) {
        // Without the six header bytes plus at least one more, all base replies are sent.
        if (data == null || data.length < 3 + 3) {
            sendAllQueryReplies();
            return;
        }
        int off = isWsfCommand(data[0]) ? 1 : 0;
        // Requested codes follow the 6-byte header
        int codesOff = off + 6;
        if (data.length > codesOff) {
            byte[] requestList = new byte[data.length - codesOff];
            System.arraycopy(data, codesOff, requestList, 0, requestList.length);
            sendRequestedQueryReplies(requestList);
        } else {
            sendAllQueryReplies();
        }
    }

    public void processSetReplyMode(byte[] data) {
        if (data == null || data.length < 3) return;
        int off = isWsfCommand(data[0]) ? 1 : 0;
        processSetReplyMode(data, off, data.length - off);
    }

    public void processCreatePartition(byte[] data) {
        if (data == null || data.length < 3) return;
        int off = isWsfCommand(data[0]) ? 1 : 0;
        processCreatePartition(data, off, data.length - off);
    }

    public void processDestroyPartition(byte[] data) {
        if (data == null || data.length < 3) return;
        int off = isWsfCommand(data[0]) ? 1 : 0;
        processDestroyPartition(data, off, data.length - off);
    }

    public void processActivatePartition(byte[] data) {
        if (data == null || data.length < 3) return;
        int off = isWsfCommand(data[0]) ? 1 : 0;
        processActivatePartition(data, off, data.length - off);
    }

    public void processEraseReset(byte[] data) {
        if (data == null || data.length < 3) return;
        int off = isWsfCommand(data[0]) ? 1 : 0;
        processEraseReset(data, off, data.length - off);
    }

    public void processQueryListOrder(byte[] data, int offset, int length) {
        // This overload handles Query List order within a structured field
        processSFReadPartition(data, offset, length);
    }

    public void processImplicitPartition(byte[] data, int offset, int length) {
        screen.setActivePartition(0);
    }

    public void processModifyPartition(byte[] data, int offset, int length) {
        if (length >= 4) {
            int pid = data[offset + 3] & 0xFF;
            log.fine("Modify partition pid=" + pid);
        }
    }

    public void processResetPartition(byte[] data, int offset, int length) {
        screen.setActivePartition(0);
        screen.erase(false);
    }

    public void processNullStructuredField() {
        log.fine("Processed null structured field");
    }

    /**
     * Process WCC with explicit value.
     */
    public void processWCC(int wcc) {
        boolean soundAlarm = DS3270Constants.wccSoundAlarm(wcc);
        boolean kbRestore = DS3270Constants.wccKeyboardRestore(wcc);
        boolean mdtReset = DS3270Constants.wccResetMDT(wcc);

        if (log.isLoggable(Level.FINE)) {
            log.fine("processWCC: " + String.format("0x%02x", wcc)
                    + " reset=" + DS3270Constants.wccReset(wcc) + " alarm=" + soundAlarm
                    + " kbdRestore=" + kbRestore + " resetMdt=" + mdtReset);
        }
        if (kbRestore && inputProcessor != null) {
            inputProcessor.setKeyboardLocked(false);
        }
        if (mdtReset) resetAllMDT();
        if (DS3270Constants.wccReset(wcc)) {
            if (log.isLoggable(Level.FINE)) log.fine("WCC reset: clearing default attributes");
        }
    }

    public void processWCC(short wcc) { processWCC(wcc & 0xFFFF); }

    /**
     * Process SBA with an absolute buffer address.
     */
    public void processSBA(int address) {
        int screenSize = screen.getRows() * screen.getCols();
        if (screenSize <= 0) return;
        // A negative address yields a negative remainder in Java, which is passed on as is.
        screen.setBufferAddress(address % screenSize);
    }

    public void processSBA(int byte1, int byte2) {
        processSBA(DS3270Constants.decodeAddress(byte1, byte2));
    }

    public void processSBA() { /* no-op */ }

    /**
     * Process SF with explicit field attribute byte.
     */
    public void processSF(byte fieldAttr) {
        int screenSize = screen.getRows() * screen.getCols();
        if (screenSize <= 0) return;
        int bufferAddr = screen.getBufferAddress();
        ExtendedAttribute cell = screen.getCell(bufferAddr);
        cell.clear();
        cell.fa = (byte) (fieldAttr & 0xFD); // clear bit 0x02
        cell.ec = 0;
        cell.ucs4 = ' ';
        screen.setFormatted(true);
        screen.setBufferAddress((bufferAddr + 1) % screenSize);
    }

    public void processSF() { processSF((byte) 0xC0); }

    /**
     * Process SFE with pre-parsed type/value pair array.
     */
    public void processSFE(byte[] pairs) {
        int screenSize = screen.getRows() * screen.getCols();
        if (screenSize <= 0) return;
        int bufferAddr = screen.getBufferAddress();
        ExtendedAttribute cell = screen.getCell(bufferAddr);
        cell.clear();
        cell.ec = 0;
        cell.ucs4 = ' ';
        if (pairs != null) {
            for (int i = 0; i + 1 < pairs.length; i += 2) {
                applyExtendedAttribute(cell, pairs[i] & 0xFF, pairs[i + 1] & 0xFF);
            }
        }
        if (cell.fa == 0x00) cell.fa = (byte) 0xC0;
        screen.setFormatted(true);
        screen.setBufferAddress((bufferAddr + 1) % screenSize);
    }

    public void processSFE() { processSFE(new byte[0]); }

    /**
     * Process SA with explicit type/value bytes.
     */
    public void processSA(int type, int value) {
        applyExtendedAttribute(screen.getCell(screen.getBufferAddress()), type, value);
    }

    public void processSA() { /* no-op */ }

    /**
     * Process MF with pairs applied to the current field's attribute.
     */
    public void processMF(byte[] pairs) {
        // Modify Field: apply attributes to the field at/before the current buffer address.
        int bufferAddr = screen.getBufferAddress();
        int fieldPos = screen.findFieldAttribute(bufferAddr);
        if (fieldPos < 0 || pairs == null) return;
        ExtendedAttribute cell = screen.getCell(fieldPos);
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            applyExtendedAttribute(cell, pairs[i] & 0xFF, pairs[i + 1] & 0xFF);
        }
        screen.setBufferAddress((bufferAddr + 1) % (screen.getRows() * screen.getCols()));
    }

    public void processMF() { processMF(new byte[0]); }

    public void processIC() { screen.setCursorAddress(screen.getBufferAddress()); }

    public void processPT() {
        screen.setBufferAddress(screen.findNextUnprotected(screen.getBufferAddress()));
    }

    /**
     * Process RA with explicit stop address + repeat EBCDIC byte.
     */
    public void processRA(int stopAddr, int ebcdicByte) {
        int screenSize = screen.getRows() * screen.getCols();
        if (screenSize <= 0) return;
        // Adding screenSize before the second modulo maps negative stop addresses into range; -1
        // on 1920 cells gives 1919.
        int stop = (stopAddr % screenSize + screenSize) % screenSize;
        int bufferAddr = screen.getBufferAddress();
        char repeatUnicode = (translator != null) ? translator.ebcdicToUnicode(ebcdicByte & 0xFF) : (char) ebcdicByte;
        // Fills at least one cell; a stop equal to the current address fills the whole buffer.
        // Extended attributes of the cells are left as they were.
        do {
            ExtendedAttribute cell = screen.getCell(bufferAddr);
            cell.fa = 0;
            cell.ec = (byte) ebcdicByte;
            cell.ucs4 = repeatUnicode;
            bufferAddr = (bufferAddr + 1) % screenSize;
        } while (bufferAddr != stop);
        screen.setBufferAddress(bufferAddr);
    }

    public void processRA() { processRA(0, 0); }

    /**
     * Process EUA with explicit stop address.
     */
    public void processEUA(int stopAddr) {
        int screenSize = screen.getRows() * screen.getCols();
        if (screenSize <= 0) return;
        int stop = (stopAddr % screenSize + screenSize) % screenSize;
        int bufferAddr = screen.getBufferAddress();
        do {
            ExtendedAttribute cell = screen.getCell(bufferAddr);
            if (!cell.isFieldAttribute()) {
                int fieldPos = screen.findFieldAttribute(bufferAddr);
                int fa = (fieldPos >= 0) ? screen.getCell(fieldPos).fa & 0xFF : 0;
                if (!DS3270Constants.faIsProtected(fa)) {
                    cell.ec = 0;
                    cell.ucs4 = 0;
                    cell.fg = 0;
                    cell.bg = 0;
                    cell.gr = 0;
                    cell.cs = 0;
                }
            }
            bufferAddr = (bufferAddr + 1) % screenSize;
        } while (bufferAddr != stop);
        screen.setBufferAddress(bufferAddr);
    }

    public void processEUA() { processEUA(0); }

    /**
     * Process GE with explicit EBCDIC byte.
     */
    public void processGE(int ebcdicByte) {
        int screenSize = screen.getRows() * screen.getCols();
        if (screenSize <= 0) return;
        int bufferAddr = screen.getBufferAddress();
        ExtendedAttribute cell = screen.getCell(bufferAddr);
        cell.fa = 0;
        cell.ec = (byte) ebcdicByte;
        cell.cs = 4;
        cell.ucs4 = (translator != null) ? translator.mapAPL(ebcdicByte) : (char) ebcdicByte;
        screen.setBufferAddress((bufferAddr + 1) % screenSize);
    }

    public void processGE() { processGE(0); }

    /**
     * Process WSF delegates to WSF structured field handler.
     */
    public void processWSF(short[] shorts, int offset, int length) {
        if (shorts == null || length <= 0) return;
        byte[] tmp = new byte[length];
        // Only the low byte of each short is kept.
        for (int i = 0; i < length; i++) tmp[i] = (byte) (shorts[offset + i] & 0xFF);
        processWriteStructuredField(tmp, 0, length);
    }

    public void processWSF(byte[] data, int offset, int length) {
        processWriteStructuredField(data, offset, length);
    }

    /**
     * Process Data literal token bytes.
     */
    public void processData(short[] shorts, int offset, int length) {
        if (shorts == null || length <= 0) return;
        byte[] tmp = new byte[length];
        for (int i = 0; i < length; i++) tmp[i] = (byte) (shorts[offset + i] & 0xFF);
        // unlockKeyboard is true, so the keyboard unlocks after these records.
        processRecord(tmp, 0, length, true);
    }

    public void processData(byte[] data, int offset, int length) {
        processRecord(data, offset, length, true);
    }

    /**
     * Send AID command to emulator.
     */
    public void sendAid(short aid, int cursorAddr) {
        if (inputProcessor != null) {
            inputProcessor.sendAid(aid & 0xFFFF, cursorAddr);
        }
    }
}
