package haus.nightmare.lib3270j.protocol;

/**
 * 3270 data stream constants and the small codings every part shares: commands, orders, AIDs, the
 * WCC and field attribute bits, and 12/14-bit buffer addresses.
 */
public final class DS3270Constants {

    private DS3270Constants() {}

    // Commands (remote, SNA)
    public static final int CMD_W = 0xF1, CMD_EW = 0xF5, CMD_EWA = 0x7E, CMD_RB = 0xF2,
            CMD_RM = 0xF6, CMD_RMA = 0x6E, CMD_EAU = 0x6F, CMD_WSF = 0xF3;
    public static final int SNA_CMD_W = 0x01, SNA_CMD_RB = 0x02, SNA_CMD_EW = 0x05, SNA_CMD_RM = 0x06,
            SNA_CMD_EWA = 0x0D, SNA_CMD_RMA = 0x0E, SNA_CMD_EAU = 0x0F, SNA_CMD_WSF = 0x11;

    // Orders the keyboard's inbound data uses
    public static final int ORDER_GE = 0x08, ORDER_SBA = 0x11;

    // Characters the keyboard puts in fields
    public static final int EBC_NULL = 0x00, EBC_SPACE = 0x40, EBC_DUP = 0x1C, EBC_FM = 0x1E,
            EBC_SO = 0x0E, EBC_SI = 0x0F;

    // AIDs
    public static final int AID_NO = 0x60, AID_ENTER = 0x7D, AID_CLEAR = 0x6D,
            AID_SYSREQ = 0xF0, AID_SELECT = 0x7E, AID_PA1 = 0x6C, AID_PA2 = 0x6E, AID_PA3 = 0x6B,
            AID_SF = 0x88;
    /**
     * PF1 to PF24 in order; aidPF indexes it from 1.
     */
    private static final int[] AID_PF = {
        0xF1, 0xF2, 0xF3, 0xF4, 0xF5, 0xF6, 0xF7, 0xF8, 0xF9, 0x7A, 0x7B, 0x7C,
        0xC1, 0xC2, 0xC3, 0xC4, 0xC5, 0xC6, 0xC7, 0xC8, 0xC9, 0x4A, 0x4B, 0x4C
    };

    // Field attribute bits
    public static final int FA_PROTECT = 0x20, FA_NUMERIC = 0x10, FA_INTENSITY = 0x0C,
            FA_INT_NORM_SEL = 0x04, FA_INT_HIGH_SEL = 0x08, FA_INT_ZERO_NSEL = 0x0C, FA_MODIFY = 0x01;

    /** The AID of PF n (1 to 24). */
    public static int aidPF(int n) {
        // An n outside 1 to 24 throws ArrayIndexOutOfBoundsException.
        return AID_PF[n - 1];
    }

    /** The AID of PA n (1 to 3). */
    public static int aidPA(int n) {
        // Any n other than 1 or 2 gives PA3.
        return n == 1 ? AID_PA1 : n == 2 ? AID_PA2 : AID_PA3;
    }

    /** True for the AIDs that send a short read: Clear, the PA keys and System Request. */
    public static boolean isShortReadAid(int aid) {
        return aid == AID_CLEAR || aid == AID_PA1 || aid == AID_PA2 || aid == AID_PA3
                || aid == AID_SYSREQ;
    }

    /**
     * Names either coding of a command, the SNA code or the remote one; any other code comes back
     * as hex.
     */
    public static String commandName(int cmd) {
        switch (cmd) {
            case 0x01: case 0xF1: return "Write";
            case 0x02: case 0xF2: return "Read Buffer";
            case 0x03: return "NOP";
            case 0x05: case 0xF5: return "Erase/Write";
            case 0x06: case 0xF6: return "Read Modified";
            case 0x0D: case 0x7E: return "Erase/Write Alternate";
            case 0x0E: case 0x6E: return "Read Modified All";
            case 0x0F: case 0x6F: return "Erase All Unprotected";
            case 0x11: case 0xF3: return "Write Structured Field";
            default: return String.format("unknown 0x%02x", cmd);
        }
    }

    public static boolean wccReset(int wcc) { return (wcc & 0x40) != 0; }
    public static boolean wccStartPrinter(int wcc) { return (wcc & 0x08) != 0; }
    public static boolean wccSoundAlarm(int wcc) { return (wcc & 0x04) != 0; }
    public static boolean wccKeyboardRestore(int wcc) { return (wcc & 0x02) != 0; }
    public static boolean wccResetMDT(int wcc) { return (wcc & 0x01) != 0; }

    public static boolean faIsProtected(int fa) { return (fa & FA_PROTECT) != 0; }
    public static boolean faIsNumeric(int fa) { return (fa & FA_NUMERIC) != 0; }
    public static boolean faIsModified(int fa) { return (fa & FA_MODIFY) != 0; }
    /**
     * Of the two intensity bits, 0x04 and 0x08 are selectable and 0x0C is hidden and not
     * selectable; 00 is neither intensified nor selectable.
     */
    public static boolean faIsIntensified(int fa) { return (fa & FA_INTENSITY) == FA_INT_HIGH_SEL; }
    public static boolean faIsHidden(int fa) { return (fa & FA_INTENSITY) == FA_INT_ZERO_NSEL; }
    public static boolean faIsSelectable(int fa) {
        int i = fa & FA_INTENSITY;
        return i == FA_INT_NORM_SEL || i == FA_INT_HIGH_SEL;
    }

    /** The 64 graphic codes of 12-bit addresses and of field attributes, by 6-bit value. */
    private static final int[] CODE_TABLE = {
        0x40, 0xC1, 0xC2, 0xC3, 0xC4, 0xC5, 0xC6, 0xC7, 0xC8, 0xC9, 0x4A, 0x4B, 0x4C, 0x4D, 0x4E, 0x4F,
        0x50, 0xD1, 0xD2, 0xD3, 0xD4, 0xD5, 0xD6, 0xD7, 0xD8, 0xD9, 0x5A, 0x5B, 0x5C, 0x5D, 0x5E, 0x5F,
        0x60, 0x61, 0xE2, 0xE3, 0xE4, 0xE5, 0xE6, 0xE7, 0xE8, 0xE9, 0x6A, 0x6B, 0x6C, 0x6D, 0x6E, 0x6F,
        0xF0, 0xF1, 0xF2, 0xF3, 0xF4, 0xF5, 0xF6, 0xF7, 0xF8, 0xF9, 0x7A, 0x7B, 0x7C, 0x7D, 0x7E, 0x7F
    };

    /** The graphic code of a 6-bit value. */
    private static int code6(int v) {
        // Only the low 6 bits count, so callers may pass a value that is not masked.
        return CODE_TABLE[v & 0x3F];
    }

    /** A buffer address from its two bytes: 14-bit when the top bits of b1 are 00, else 12-bit. */
    public static int decodeAddress(int b1, int b2) {
        // Top two bits 00 mark 14-bit: b1 gives the high 6 bits and b2 all 8, so 0x01, 0x2C gives
        // 300. Otherwise each byte gives its low 6 bits, so 0xC1, 0x5B gives 1*64 + 27 = 91.
        if ((b1 & 0xC0) == 0) {
            return ((b1 & 0x3F) << 8) | (b2 & 0xFF);
        }
        return ((b1 & 0x3F) << 6) | (b2 & 0x3F);
    }

    /** Two address bytes: 12-bit coded for a buffer of up to 4096 cells, else 14-bit. */
    public static byte[] encodeAddress(int addr, int rows, int cols) {
        // 4096 is 64 x 64, the most that two 6-bit codes can address; a 24x80 screen (1920 cells)
        // uses 12-bit.
        if (rows * cols > 4096) {
            // Masking to 6 bits keeps the top two bits of the first byte 00, which is how
            // decodeAddress recognises 14-bit.
            return new byte[] {(byte) ((addr >> 8) & 0x3F), (byte) (addr & 0xFF)};
        }
        // Every table entry has one of its top two bits set, so this never reads back as 14-bit.
        // Address 1919 sends the codes of 29 and 63.
        return new byte[] {(byte) code6(addr >> 6), (byte) code6(addr)};
    }

    /** The remote (EBCDIC) code of an SNA command code; other codes are returned as they are. */
    public static int cmd2ebc(int cmd) {
        switch (cmd) {
            case SNA_CMD_W: return CMD_W;
            case SNA_CMD_RB: return CMD_RB;
            case SNA_CMD_EW: return CMD_EW;
            case SNA_CMD_RM: return CMD_RM;
            case SNA_CMD_EWA: return CMD_EWA;
            case SNA_CMD_RMA: return CMD_RMA;
            case SNA_CMD_EAU: return CMD_EAU;
            case SNA_CMD_WSF: return CMD_WSF;
            // Remote codes fall through unchanged, so converting a code twice gives the same
            // result.
            default: return cmd;
        }
    }

    /** The value of a hex digit in ASCII or EBCDIC, or -1. */
    public static int x2bin(int x) {
        if (x >= '0' && x <= '9') return x - '0';
        if (x >= 'A' && x <= 'F') return x - 'A' + 10;
        if (x >= 'a' && x <= 'f') return x - 'a' + 10;
        // EBCDIC digits are 0xF0-0xF9, and the EBCDIC letters A-F are 0xC1-0xC6 in upper case and
        // 0x81-0x86 in lower case.
        if (x >= 0xF0 && x <= 0xF9) return x - 0xF0;
        if (x >= 0xC1 && x <= 0xC6) return x - 0xC1 + 10;
        if (x >= 0x81 && x <= 0x86) return x - 0x81 + 10;
        return -1;
    }
}
