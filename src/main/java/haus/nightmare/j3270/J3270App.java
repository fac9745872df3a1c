/*
 * Builds and runs the Swing main window of a TN3270 terminal client, and main() turns command-line
 * flags and saved settings into an optional first connection. The frame holds at most one
 * Telnet3270Client at a time. connect() first tears down the previous client and the dialogs bound
 * to it, then creates a new client, registers the frame as its connection and screen listener, and
 * starts the network connect on a separate thread. Listener callbacks post their UI work to the
 * event dispatch thread. Menu actions call into the current client and the TerminalPanel, checking
 * for a missing client first, and user choices are persisted through Settings.
 */
package haus.nightmare.j3270;

import haus.nightmare.j3270.config.Settings;
import haus.nightmare.j3270.ft.FileTransfer;
import haus.nightmare.j3270.ft.FileTransferDialog;
import haus.nightmare.j3270.ui.ConnectDialog;
import haus.nightmare.j3270.ui.FieldInspectorDialog;
import haus.nightmare.j3270.ui.FindDialog;
import haus.nightmare.j3270.ui.PrinterSessionDialog;
import haus.nightmare.j3270.ui.ScreenExporter;
import haus.nightmare.j3270.ui.ScriptDialog;
import haus.nightmare.j3270.ui.SettingsDialog;
import haus.nightmare.j3270.ui.StatusBar;
import haus.nightmare.j3270.ui.TerminalPanel;
import haus.nightmare.j3270.ui.ThemeManager;
import haus.nightmare.j3270.ui.UITheme;
import haus.nightmare.j3270.ui.UntrustedCertificateDialog;
import haus.nightmare.lib3270j.ConnectionConfig;
import haus.nightmare.lib3270j.ConnectionState;
import haus.nightmare.lib3270j.Telnet3270Client;
import haus.nightmare.lib3270j.TerminalModel;
import haus.nightmare.lib3270j.graphics.GraphicsMode;
import haus.nightmare.lib3270j.listener.ConnectionListener;
import haus.nightmare.lib3270j.listener.ScreenUpdateListener;
import haus.nightmare.lib3270j.screen.ScreenBuffer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Filter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;

/**
 * Main application window for j3270.
 * <p>
 * This is the top-level UI component that ties together the terminal display,
 * keyboard input, status bar, file transfer, and menu bar. It
 * owns a {@link Telnet3270Client} instance and implements {@link ConnectionListener} to react to
 * connection lifecycle events.
 * </p>
 * <p>
 * The window layout is:
 * </p>
 * <ul>
 *   <li><b>Center</b>  — {@link TerminalPanel} (the 3270 screen display)</li>
 *   <li><b>South</b>   — {@link StatusBar} (connection status)</li>
 * </ul>
 */
public class J3270App extends JFrame implements ConnectionListener, ScreenUpdateListener {

	private static final Logger log = Logger.getLogger(J3270App.class.getName());

	// ----------------------------------------------------------------
	// State
	// ----------------------------------------------------------------

	private Telnet3270Client client;

	/**
	 * Created once in buildUI and kept for the life of the window; connect() and disconnect() only
	 * swap the client they point at via setClient.
	 */
	private TerminalPanel terminalPanel;
	private StatusBar statusBar;

	/** Refresh timer for updating the status bar and keeping terminal focus */
	private Timer refreshTimer;

	/** Last host/port used, offered as defaults */
	private String lastHost = "";
	/**
	 * Together with lastHost, updated on every connect; used as connect-dialog defaults, in the
	 * title after TN3270E negotiation, and as printer-session defaults when no client exists.
	 */
	private int lastPort = 23;

	// Feature integrations
	private FileTransfer fileTransfer;
	/**
	 * True while an onScreenUpdated repaint is queued on the event thread, so a burst of host
	 * updates collapses into one queued task instead of one per update.
	 */
	private final java.util.concurrent.atomic.AtomicBoolean screenUpdatePending = new java.util.concurrent.atomic.AtomicBoolean(false);
	/**
	 * These three dialogs are built lazily for the current client, then disposed and set to null
	 * by disconnect(), so each session builds its own.
	 */
	private FindDialog findDialog;
	private ScriptDialog scriptDialog;
	private FieldInspectorDialog fieldInspectorDialog;
	/**
	 * Unlike the dialogs above, this one survives disconnect and is disposed only when the window
	 * closes.
	 */
	private PrinterSessionDialog printerSessionDialog;

	// ----------------------------------------------------------------
	// Construction
	// ----------------------------------------------------------------

	public J3270App() {
		super("j3270 — Java TN3270 Terminal Emulator");
		// The windowClosing listener added below runs before this close operation ends the
		// process, so the disconnect and cleanup there still happen.
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setBackground(Color.BLACK);

		// Build the UI
		buildUI();
		// Must run after buildUI because it reads the panel's crosshair and cursor-style state to
		// set the initial menu selections.
		buildMenuBar();
		// Each theme change rebuilds the whole menu bar and restyles the window; see
		// onThemeChanged.
		ThemeManager.addThemeChangeListener(this::onThemeChanged);

		// Auto-size window to fit the terminal
		pack();
		setLocationRelativeTo(null); // center on screen
		// Set after pack, so it limits only later resizing, not the initial packed size.
		setMinimumSize(new Dimension(640, 400));

		// Start refresh timer (updates status bar and keeps focus on the terminal)
		refreshTimer = new Timer(100, e -> {
			// Nothing is refreshed while disconnected; the timer ticks every 100 ms for the whole
			// life of the window.
			if (client != null) {
				statusBar.updateStatus();
				// Focus is pulled back only while this frame is the active window, so open dialogs
				// keep their own focus.
				if (isActive() && !terminalPanel.hasFocus()) {
					terminalPanel.requestFocusInWindow();
				}
			}
		});
		refreshTimer.start();

		// Close handler
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				// Closes the session first, then stops the timer and the printer dialog, and
				// disposes the panel last, after nothing else can use it.
				disconnect();
				if (refreshTimer != null) {
					refreshTimer.stop();
				}
				if (printerSessionDialog != null) {
					printerSessionDialog.dispose();
				}
				terminalPanel.dispose();
			}

			@Override
			public void windowActivated(WindowEvent e) {
				terminalPanel.requestFocusInWindow();
			}
		});
	}

	// ----------------------------------------------------------------
	// UI Construction
	// ----------------------------------------------------------------

	private void buildUI() {
		terminalPanel = new TerminalPanel();

		statusBar = new StatusBar();

		getContentPane().setLayout(new BorderLayout());
		getContentPane().setBackground(Color.BLACK);
		getContentPane().add(terminalPanel, BorderLayout.CENTER);
		getContentPane().add(statusBar, BorderLayout.SOUTH);
	}

	private void onThemeChanged(UITheme theme) {
		// Rebuilt rather than restyled, because buildMenuBar styles every menu and item through
		// ThemeManager as it creates them.
		buildMenuBar();
		statusBar.applyTheme(theme);
		ThemeManager.applyThemeToWindow(this);
		terminalPanel.repaint();
	}

	private void buildMenuBar() {
		// Each call builds a fresh bar and replaces the old one; the radio and checkbox items take
		// their initial state from the panel and ThemeManager at that moment.
		final JMenuBar menuBar = new JMenuBar();
		ThemeManager.styleMenuBar(menuBar);

		// --- File menu ---
		JMenu fileMenu = createMenu("File");
		fileMenu.add(createMenuItem("Connect...", KeyEvent.VK_N, this::showConnectDialog));
		fileMenu.add(createMenuItem("Disconnect", KeyEvent.VK_D, this::disconnect));
		fileMenu.addSeparator();
		// The exporter receives the current client even when it is null.
		fileMenu.add(createMenuItem("Save Screen As...", -1, () -> ScreenExporter.showExportDialog(this, client, terminalPanel)));
		fileMenu.add(createMenuItem("3287 Printer Session...", -1, this::showPrinterSessionDialog));
		fileMenu.add(createMenuItem("Print Screen...", KeyEvent.VK_P, this::printScreen));
		fileMenu.addSeparator();
		fileMenu.add(createMenuItem("Settings...", -1, this::showSettingsDialog));
		fileMenu.addSeparator();
		// Quit disconnects before exiting, the same order the window-close handler uses.
		fileMenu.add(createMenuItem("Quit", KeyEvent.VK_Q, () -> {
			disconnect();
			System.exit(0);
		}));
		menuBar.add(fileMenu);

		// --- Edit menu ---
		JMenu editMenu = createMenu("Edit");
		editMenu.add(createMenuItem("Copy", KeyEvent.VK_C, () -> terminalPanel.copySelection()));
		editMenu.add(createMenuItem("Paste", KeyEvent.VK_V, () -> terminalPanel.pasteClipboard()));
		editMenu.add(createMenuItem("Paste with Line Wrap...", -1, this::showPasteLineWrapDialog));
		editMenu.addSeparator();
		editMenu.add(createMenuItem("Select All", KeyEvent.VK_A, () -> terminalPanel.selectAll()));
		editMenu.add(createMenuItem("Clear Selection", -1, () -> terminalPanel.clearSelection()));
		editMenu.addSeparator();
		editMenu.add(createMenuItem("Find on Screen...", KeyEvent.VK_F, this::showFindDialog));
		editMenu.add(createMenuItem("Find Next", KeyEvent.VK_G, this::findNext));
		// Shares the G key with Find Next; the trailing true switches the modifier to Alt, so Find
		// Next is the platform shortcut plus G and Find Previous is Alt+G.
		editMenu.add(createMenuItem("Find Previous", KeyEvent.VK_G, this::findPrevious, true));
		menuBar.add(editMenu);

		// --- View menu ---
		JMenu viewMenu = createMenu("View");
		// Font changes step by 2 points; adjustFontSize clamps the result.
		viewMenu.add(createMenuItem("Font Size +", KeyEvent.VK_EQUALS, () -> adjustFontSize(2), true));
		viewMenu.add(createMenuItem("Font Size -", KeyEvent.VK_MINUS, () -> adjustFontSize(-2), true));
		viewMenu.add(createMenuItem("Reset Font", KeyEvent.VK_0, () -> {
			// Reset sets 16 directly, then repacks the window to the new cell size.
			terminalPanel.setFontSize(16);
			terminalPanel.guardedPack();
		}, true));
		viewMenu.addSeparator();
		JMenu uiThemeMenu = createMenu("UI Theme");
		ButtonGroup uiThemeGroup = new ButtonGroup();
		JRadioButtonMenuItem darkModeItem = new JRadioButtonMenuItem("Dark Mode", ThemeManager.isDark());
		ThemeManager.styleMenuItem(darkModeItem);
		// The choice is saved to Settings first, then applied through ThemeManager.
		darkModeItem.addActionListener(e -> {
			Settings.setJavaUiTheme(UITheme.DARK);
			ThemeManager.setTheme(UITheme.DARK);
		});
		uiThemeGroup.add(darkModeItem);
		uiThemeMenu.add(darkModeItem);
		JRadioButtonMenuItem lightModeItem = new JRadioButtonMenuItem("Light Mode", ThemeManager.isLight());
		ThemeManager.styleMenuItem(lightModeItem);
		lightModeItem.addActionListener(e -> {
			Settings.setJavaUiTheme(UITheme.LIGHT);
			ThemeManager.setTheme(UITheme.LIGHT);
		});
		uiThemeGroup.add(lightModeItem);
		uiThemeMenu.add(lightModeItem);
		viewMenu.add(uiThemeMenu);
		viewMenu.addSeparator();

		// Built by hand rather than through createMenuItem because it is a checkbox item with a
		// state to read in its action.
		final JCheckBoxMenuItem crosshairItem =
			new JCheckBoxMenuItem("Crosshair Ruler", terminalPanel.isCrosshairRulerEnabled());
		ThemeManager.styleMenuItem(crosshairItem);
		crosshairItem.setAccelerator(
			KeyStroke.getKeyStroke(KeyEvent.VK_U, InputEvent.ALT_DOWN_MASK));
		crosshairItem.addActionListener(e -> {
			boolean selected = crosshairItem.isSelected();
			terminalPanel.setCrosshairRulerEnabled(selected);
			Settings.setCrosshairRuler(selected);
		});
		viewMenu.add(crosshairItem);

		// --- Cursor Style submenu ---
		JMenu cursorStyleMenu = createMenu("Cursor Style");
		ButtonGroup cursorGroup = new ButtonGroup();
		// The initial radio selection mirrors the panel's current cursor style, so a rebuilt menu
		// keeps showing the active style.
		JRadioButtonMenuItem blockCursor = new JRadioButtonMenuItem("Block Cursor",
			terminalPanel.getCursorStyle() == TerminalPanel.CursorStyle.BLOCK);
		ThemeManager.styleMenuItem(blockCursor);
		blockCursor.addActionListener(e -> {
			terminalPanel.setCursorStyle(TerminalPanel.CursorStyle.BLOCK);
			// Stored as the plain string matching the enum constant's name.
			Settings.setCursorStyle("BLOCK");
		});
		cursorGroup.add(blockCursor);
		cursorStyleMenu.add(blockCursor);

		JRadioButtonMenuItem underlineCursor = new JRadioButtonMenuItem("Underline Cursor",
			terminalPanel.getCursorStyle() == TerminalPanel.CursorStyle.UNDERLINE);
		ThemeManager.styleMenuItem(underlineCursor);
		underlineCursor.addActionListener(e -> {
			terminalPanel.setCursorStyle(TerminalPanel.CursorStyle.UNDERLINE);
			Settings.setCursorStyle("UNDERLINE");
		});
		cursorGroup.add(underlineCursor);
		cursorStyleMenu.add(underlineCursor);
		viewMenu.add(cursorStyleMenu);
		viewMenu.addSeparator();

		// --- Code Page submenu ---
		JMenu codePageMenu = createMenu("Code Page");
		// Each label has the form "code - description"; only the part before " -" is passed on as
		// the code page.
		String[] codePages = {
			"037 - US / Canada / Brazil",
			"1047 - IBM Open Systems / z/OS Unix",
			"500 - International Latin-1",
			"273 - Germany / Austria",
			"277 - Denmark / Norway",
			"278 - Sweden / Finland",
			"280 - Italy",
			"284 - Spain / Latin America",
			"285 - United Kingdom",
			"297 - France",
			"870 - Eastern Europe / Latin-2",
			"871 - Iceland",
			"875 - Greece (Greek)",
			"1026 - Turkey (Turkish)",
			"1140 - US / Canada (Euro €)",
			"1141 - Germany / Austria (Euro €)",
			"1148 - International (Euro €)",
			"930 - Japanese Katakana Mixed DBCS",
			"939 - Japanese Latin Mixed DBCS",
			"935 - Simplified Chinese Mixed DBCS",
			"937 - Traditional Chinese Mixed DBCS",
			"933 - Korean Mixed DBCS"
		};
		for (String cp : codePages) {
			// For "1047 - IBM Open Systems / z/OS Unix", splitting on " -" gives "1047", which is
			// the value sent to changeCodePage.
			String code = cp.split(" -")[0].trim();
			JMenuItem cpItem = new JMenuItem(cp);
			ThemeManager.styleMenuItem(cpItem);
			cpItem.addActionListener(e -> changeCodePage(code));
			codePageMenu.add(cpItem);
		}
		viewMenu.add(codePageMenu);

		JMenu graphMenu = createMenu("Graphics Mode");
		// One item per GraphicsMode constant, labelled with the constant's name.
		for (GraphicsMode mode : GraphicsMode.values()) {
			JMenuItem modeItem = new JMenuItem(mode.name());
			ThemeManager.styleMenuItem(modeItem);
			modeItem.addActionListener(e -> changeGraphicsMode(mode));
			graphMenu.add(modeItem);
		}
		viewMenu.add(graphMenu);

		viewMenu.addSeparator();
		viewMenu.add(createMenuItem("Field Inspector...", -1, this::showFieldInspectorDialog));

		menuBar.add(viewMenu);

		// --- Actions menu (3270 functions) ---
		JMenu actionsMenu = createMenu("Actions");
		actionsMenu.add(createMenuItem("Send Enter", KeyEvent.VK_ENTER, () -> {
			// Enter is sent only in a full 3270 session; otherwise the item does nothing.
			if (client != null && client.getConnectionState().isFullSession()) {
				client.sendEnter();
				terminalPanel.repaint();
			}
		}, true));
		actionsMenu.add(createMenuItem("Clear", KeyEvent.VK_K, () -> {
			// Clear and Reset repaint even when no client exists; with no client the repaint is
			// their only effect.
			if (client != null) client.sendClear();
			terminalPanel.repaint();
		}, true));
		actionsMenu.add(createMenuItem("Reset", KeyEvent.VK_R, () -> {
			if (client != null) client.reset();
			terminalPanel.repaint();
		}, true));
		actionsMenu.add(createMenuItem("Erase Input", KeyEvent.VK_E, () -> {
			if (client != null && client.getConnectionState().isFullSession()) {
				client.eraseInput();
				terminalPanel.repaint();
			}
		}, true));
		actionsMenu.add(createMenuItem("Attention", KeyEvent.VK_A, () -> {
			// Attention needs only a live connection, not a full session, and triggers no repaint
			// here.
			if (client != null && client.isConnected()) client.attn();
		}, true));
		actionsMenu.add(createMenuItem("System Request", KeyEvent.VK_S, () -> {
			if (client != null && client.isConnected()) {
				client.sysReq();
				terminalPanel.repaint();
			}
		}, true));
		actionsMenu.add(createMenuItem("Cursor Select", KeyEvent.VK_Q, () -> {
			if (client != null && client.getConnectionState().isFullSession()) {
				client.cursorSelect();
				terminalPanel.repaint();
			}
		}, true));
		actionsMenu.addSeparator();
		// The Alt+L named in the label comes from passing true for the alt flag.
		actionsMenu.add(createMenuItem("Toggle Light Pen (Alt+L)", KeyEvent.VK_L, () -> terminalPanel.toggleLightPen(), true));
		actionsMenu.addSeparator();
		actionsMenu.add(createMenuItem("Run Keystrokes / Script...", -1, this::showScriptDialog));
		// With alt true the accelerator is Alt+T, matching the key-mapping help text.
		actionsMenu.add(createMenuItem("File Transfer...", KeyEvent.VK_T, this::showFileTransferDialog, true));
		menuBar.add(actionsMenu);

		// --- Help menu ---
		JMenu helpMenu = createMenu("Help");
		helpMenu.add(createMenuItem("Key Mappings", -1, this::showKeyMappings));
		helpMenu.add(createMenuItem("Mnemonic Keystroke Reference", -1, this::showMnemonicHelp));
		helpMenu.addSeparator();
		helpMenu.add(createMenuItem("About", -1, this::showAbout));
		menuBar.add(helpMenu);

		setJMenuBar(menuBar);
	}

	/**
	 * Returns the themed menu that ThemeManager.styleMenu hands back.
	 */
	private JMenu createMenu(String title) {
		JMenu menu = new JMenu(title);
		return ThemeManager.styleMenu(menu);
	}

	/**
	 * Builds a themed menu item whose accelerator uses Alt when alt is true, or the platform
	 * menu-shortcut modifier otherwise, and runs action when the item is chosen.
	 */
	private JMenuItem createMenuItem(String title, int keyCode, Runnable action, boolean alt) {
		JMenuItem item = new JMenuItem(title);
		ThemeManager.styleMenuItem(item);
		// Callers pass -1 for items that need no accelerator; any key code of 0 or less leaves the
		// item without one.
		if (keyCode > 0) {
			int mod = alt ? InputEvent.ALT_DOWN_MASK :
				Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
			item.setAccelerator(KeyStroke.getKeyStroke(keyCode, mod));
		}
		// The ActionEvent is dropped; actions are plain Runnables that read the frame's current
		// state when they run.
		item.addActionListener(e -> action.run());
		return item;
	}

	private JMenuItem createMenuItem(String title, int keyCode, Runnable action) {
		return createMenuItem(title, keyCode, action, false);
	}

	/**
	 * Find requires a client; the dialog is built against that client and reused until disconnect
	 * discards it.
	 */
	private void showFindDialog() {
		if (client == null) {
			JOptionPane.showMessageDialog(this, "Connect to a host before using Find.", "Not Connected", JOptionPane.WARNING_MESSAGE);
			return;
		}
		if (findDialog == null) {
			findDialog = new FindDialog(this, client, terminalPanel);
		}
		findDialog.setVisible(true);
	}

	/**
	 * Repeats the last Find dialog search forward from the cell just after the cursor, moving the
	 * cursor to the match and highlighting it.
	 */
	private void findNext() {
		if (client == null) return;
		String text = FindDialog.getLastSearchText();
		// With no earlier search text there is nothing to repeat, so the Find dialog opens
		// instead.
		if (text == null || text.isEmpty()) {
			showFindDialog();
			return;
		}
		ScreenBuffer sb = client.getScreenBuffer();
		int cur = sb.getCursorAddress();
		int cols = sb.getDisplayCols();
		// With 80 columns and the cursor at address 159 (row 1, column 79), startCol becomes
		// (79+1)%80 = 0, so the next line moves the start to row 2, address 160.
		int startRow = cur / cols;
		int startCol = (cur % cols + 1) % cols; // Start searching one char past the current cursor
		// Column wrap-around moves to the next row, and past the last row the search start wraps
		// to row 0.
		if (startCol == 0) startRow = (startRow + 1) % sb.getDisplayRows();

		// Direction 1 = forward
		int addr = client.getPS().searchString(text, startRow, startCol, 1, !FindDialog.getLastMatchCase());
		// A negative address means no match; the cursor and highlight stay unchanged and the
		// system beeps.
		if (addr >= 0) {
			sb.setCursorAddress(addr);
			terminalPanel.setSearchHighlight(addr, text.length());
			terminalPanel.repaint();
		} else {
			Toolkit.getDefaultToolkit().beep();
		}
	}

	/**
	 * Mirror of findNext that searches backward from the cell just before the cursor.
	 */
	private void findPrevious() {
		if (client == null) return;
		String text = FindDialog.getLastSearchText();
		if (text == null || text.isEmpty()) {
			showFindDialog();
			return;
		}
		ScreenBuffer sb = client.getScreenBuffer();
		int cur = sb.getCursorAddress();
		int cols = sb.getDisplayCols();
		int startRow = cur / cols;
		// With 80 columns and the cursor at address 160 (row 2, column 0), startCol becomes
		// (0-1+80)%80 = 79, and the next line moves the start back to row 1, address 159.
		int startCol = (cur % cols - 1 + cols) % cols; // Start searching one char before the current cursor
		// With the cursor at address 0 on a 24-row screen, the start becomes row 23, column 79,
		// the last cell of the screen.
		if (startCol == cols - 1) startRow = (startRow - 1 + sb.getDisplayRows()) % sb.getDisplayRows();

		// Direction 2 = backward
		int addr = client.getPS().searchString(text, startRow, startCol, 2, !FindDialog.getLastMatchCase());
		if (addr >= 0) {
			sb.setCursorAddress(addr);
			terminalPanel.setSearchHighlight(addr, text.length());
			terminalPanel.repaint();
		} else {
			Toolkit.getDefaultToolkit().beep();
		}
	}

	/**
	 * Like Find, the script dialog needs a client and is reused for that client until disconnect.
	 */
	private void showScriptDialog() {
		if (client == null) {
			JOptionPane.showMessageDialog(this, "Connect to a host before running scripts.", "Not Connected", JOptionPane.WARNING_MESSAGE);
			return;
		}
		if (scriptDialog == null) {
			scriptDialog = new ScriptDialog(this, client, terminalPanel);
		}
		scriptDialog.setVisible(true);
	}

	private void showFieldInspectorDialog() {
		if (client == null) {
			JOptionPane.showMessageDialog(this, "Connect to a host before inspecting fields.", "Not Connected", JOptionPane.WARNING_MESSAGE);
			return;
		}
		// A first request builds the inspector; later requests reuse it and reload its field list
		// before showing it.
		if (fieldInspectorDialog == null) {
			fieldInspectorDialog = new FieldInspectorDialog(this, client, terminalPanel);
		} else {
			// A closed inspector stopped listening; shown again, it follows the screen again.
			if (!fieldInspectorDialog.isVisible()) client.addScreenUpdateListener(fieldInspectorDialog);
			fieldInspectorDialog.refreshFields();
		}
		fieldInspectorDialog.setVisible(true);
	}

	/**
	 * Built once; host, port and TLS come from the live client's configuration if one exists,
	 * otherwise from the last-used host and port.
	 */
	private void showPrinterSessionDialog() {
		if (printerSessionDialog == null) {
			String host = client != null ? client.getConfig().getHost() : lastHost;
			int port = client != null ? client.getConfig().getPort() : lastPort;
			// Without a client there is no TLS setting to copy, so the printer dialog starts with
			// TLS off.
			boolean tls = client != null ? client.getConfig().isUseTls() : false;
			printerSessionDialog = new PrinterSessionDialog(this, host, port, tls);
		}
		printerSessionDialog.setVisible(true);
	}

	private void showPasteLineWrapDialog() {
		// Line-wrapped paste needs a full 3270 session, a stricter check than the menu's plain
		// Paste, which goes straight to the panel.
		if (client == null || !client.getConnectionState().isFullSession()) {
			JOptionPane.showMessageDialog(this, "Connect to a 3270 session before pasting.", "Not Connected", JOptionPane.WARNING_MESSAGE);
			return;
		}
		try {
			// Reading the clipboard can throw if it holds no text or is unavailable; the outer
			// catch reports any such failure in a dialog.
			String text = (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
			if (text == null || text.isEmpty()) {
				JOptionPane.showMessageDialog(this, "Clipboard is empty.", "Clipboard", JOptionPane.INFORMATION_MESSAGE);
				return;
			}
			// The prompt proposes 80; a null result means the user cancelled, and then nothing is
			// pasted.
			String marginStr = JOptionPane.showInputDialog(this, "Enter right margin column (1-" + client.getScreenBuffer().getDisplayCols() + ") for wrapping [0 = no right margin]:", "80");
			if (marginStr != null) {
				// Input that is not a whole number leaves the margin at 0, which the prompt
				// describes as no right margin.
				int margin = 0;
				try {
					margin = Integer.parseInt(marginStr.trim());
				} catch (NumberFormatException ignored) {}
				terminalPanel.pasteLineWrap(text, margin, true);
			}
		} catch (Exception e) {
			JOptionPane.showMessageDialog(this, "Could not read clipboard: " + e.getMessage(), "Paste Error", JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Applies a code page to the live session and stores it as the default for later connections.
	 */
	private void changeCodePage(String codePage) {
		if (client != null) {
			client.setCodePage(codePage);
			// Re-translate screen with new code page
			client.getScreenBuffer().translateToUnicode();
			terminalPanel.refreshScreen();
			statusBar.updateStatus();
		}
		// Saved even without a client, so the connect dialog, which reads its initial code page
		// from Settings, offers it next time.
		Settings.setCodePage(codePage);
	}

	private void changeGraphicsMode(GraphicsMode mode) {
		// The mode is set on the query-reply builder of the current data stream processor; without
		// a client or processor only the saved setting changes.
		if (client != null && client.getDataStreamProcessor() != null) {
			client.getDataStreamProcessor().getQueryReplyBuilder().setGraphicsMode(mode);
			terminalPanel.repaint();
		}
		Settings.setGraphicsMode(mode);
	}

	/**
	 * Prints the terminal panel, which is passed to the PrinterJob as its Printable.
	 */
	private void printScreen() {
		if (client == null) {
			JOptionPane.showMessageDialog(this, "Connect to a host before printing screen.", "Not Connected", JOptionPane.WARNING_MESSAGE);
			return;
		}
		java.awt.print.PrinterJob job = java.awt.print.PrinterJob.getPrinterJob();
		job.setJobName("j3270 Screen Capture");
		job.setPrintable(terminalPanel);
		// printDialog returns false when the user cancels, and then nothing is printed.
		if (job.printDialog()) {
			try {
				job.print();
			} catch (Exception e) {
				JOptionPane.showMessageDialog(this, "Print error: " + e.getMessage(), "Print Error", JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	private void showFileTransferDialog() {
		if (client == null) {
			JOptionPane.showMessageDialog(this, "Connect to a host before using File Transfer.", "Not Connected", JOptionPane.WARNING_MESSAGE);
			return;
		}
		// The FileTransfer and its callback are created once per client; disconnect cancels it and
		// clears the field so the next session gets one bound to its own client.
		if (fileTransfer == null) {
			fileTransfer = new FileTransfer(client, new FileTransfer.FileTransferCallback() {
				private javax.swing.ProgressMonitor monitor;
				private javax.swing.Timer cancelPoller;
				@Override
				public void onTransferStarted() {
					// The 0–100 range is never advanced past 0; progress is reported only through
					// the note text.
					monitor = new javax.swing.ProgressMonitor(J3270App.this,
						"Starting IND$FILE transfer...", "Waiting for host...", 0, 100);
					// Zero delays make the monitor appear as soon as setProgress is first called
					// rather than after its default wait.
					monitor.setMillisToDecideToPopup(0);
					monitor.setMillisToPopup(0);
					// A monitor pops up only from setProgress; the notes below need it shown
					monitor.setProgress(0);

					// Poll the monitor and cancel the transfer when the user cancels it
					cancelPoller = new javax.swing.Timer(500, e -> {
						// Every 500 ms the poller checks the monitor's cancel state; on
						// cancellation it cancels the transfer and stops its own timer so cancel
						// is requested once.
						if (monitor != null && monitor.isCanceled() && fileTransfer != null) {
							fileTransfer.cancel();
							((javax.swing.Timer)e.getSource()).stop();
						}
					});
					cancelPoller.start();
				}
				@Override
				public void onTransferRunning() {
					if (monitor != null) {
						monitor.setNote("Transferring data...");
					}
				}
				@Override
				public void onBytesTransferred(long bytes) {
					if (monitor != null) {
						monitor.setNote(bytes + " bytes transferred");
					}
				}
				@Override
				public void onTransferComplete(String msg) {
					// Completion and abort both stop the poller, close the monitor and clear it,
					// so later byte or running callbacks find no monitor and do nothing.
					cancelPoller.stop();
					if (monitor != null) monitor.close();
					monitor = null;
					JOptionPane.showMessageDialog(J3270App.this, msg,
						"Transfer Complete", JOptionPane.INFORMATION_MESSAGE);
				}
				@Override
				public void onTransferAborted(String err) {
					cancelPoller.stop();
					if (monitor != null) monitor.close();
					monitor = null;
					JOptionPane.showMessageDialog(J3270App.this, "Transfer Failed: " + err,
						"Transfer Error", JOptionPane.ERROR_MESSAGE);
				}
			});
		}
		// A new dialog is created each time while the same FileTransfer is reused.
		new FileTransferDialog(this, fileTransfer).setVisible(true);
	}

	// ----------------------------------------------------------------
	// Connection management
	// ----------------------------------------------------------------

	private void showConnectDialog() {
		ConnectDialog dialog = new ConnectDialog(this);
		// The last host used in this window wins; only before any connection are the saved
		// auto-connect host and port offered, and port always comes from the same source as host.
		String initialHost = lastHost != null && !lastHost.isEmpty() ? lastHost : Settings.getAutoConnectHost();
		int initialPort = lastHost != null && !lastHost.isEmpty() ? lastPort : Settings.getAutoConnectPort();
		dialog.setInitialHost(initialHost);
		dialog.setInitialPort(initialPort);
		dialog.setInitialTls(Settings.getAutoConnectTls());
		dialog.setInitialVerifyCert(Settings.getAutoConnectVerifyCert());
		dialog.setInitialCodePage(Settings.getCodePage());
		dialog.setVisible(true);

		// A connection is made only when the dialog reports a confirmed choice; cancelling leaves
		// the current session untouched.
		if (dialog.isConfirmed()) {
			ConnectionConfig config = dialog.getConnectionConfig();
			lastHost = config.getHost();
			lastPort = config.getPort();
			connect(config);
		}
	}

	private void showSettingsDialog() {
		new SettingsDialog(this).setVisible(true);
	}

	/**
	 * Exposes the single terminal panel, which stays the same object for the life of the window.
	 */
	public TerminalPanel getTerminalPanel() {
		return terminalPanel;
	}

	/**
	 * Saves the settings, ends any current session, then creates, wires and starts a new client
	 * for config.
	 */
	void connect(ConnectionConfig config) {
		// Persist connection settings for startup / reconnect
		lastHost = config.getHost();
		lastPort = config.getPort();
		// Saved before connecting, so they persist as startup defaults even if the connection then
		// fails.
		Settings.setAutoConnectHost(config.getHost());
		Settings.setAutoConnectPort(config.getPort());
		Settings.setAutoConnectTls(config.isUseTls());
		Settings.setAutoConnectVerifyCert(config.isTlsVerifyCert());
		Settings.setCodePage(config.getCodePage());

		// Disconnect if already connected
		disconnect();

		// Create new client
		if (config.getCertificateVerifier() == null) {
			// A verifier is installed only when config has none, and it asks the user about an
			// untrusted certificate for this host and port.
			config.setCertificateVerifier((cert, authType, ex) ->
				UntrustedCertificateDialog.showPrompt(this, config.getHost(), config.getPort(), cert, ex)
			);
		}
		// Both listeners are added before the background connect starts, so the state changes
		// caused by connecting reach this frame.
		client = new Telnet3270Client(config);
		client.addConnectionListener(this);
		client.addScreenUpdateListener(this);

		// Connect terminal panel and status bar
		terminalPanel.setClient(client);
		statusBar.setClient(client, terminalPanel);

		// Update window title
		String tlsLabel = config.isUseTls() ?
			(config.isTlsVerifyCert() ? " [TLS]" : " [TLS/Unverified]") : "";
		// Verified TLS shows " [TLS]", TLS without verification shows " [TLS/Unverified]", and
		// plain connections show no label.
		setTitle("j3270 — " + config.getHost() + ":" + config.getPort() + tlsLabel);

		// Re-pack so the window fits the terminal font
		terminalPanel.guardedPack();

		// Start connection in background thread, on this client even if the field changes first
		Telnet3270Client newClient = client;
		// Connecting runs on its own thread so the event dispatch thread stays free while the
		// network connect is in progress.
		Thread connectThread = new Thread(() -> {
			try {
				newClient.connect();
			} catch (IOException e) {
				log.log(Level.WARNING, "Connection failed", e);
				// The error dialog is posted to the event thread because this catch runs on the
				// connect thread.
				SwingUtilities.invokeLater(() ->
					JOptionPane.showMessageDialog(this,
						"Connection failed: " + e.getMessage(),
						"Connection Error", JOptionPane.ERROR_MESSAGE));
			}
		}, "Connect-Thread");
		connectThread.start();

		// Give focus to terminal
		terminalPanel.requestFocusInWindow();
	}

	/**
	 * Does nothing when no client exists, so it is safe to call before every connect and on close
	 * or quit.
	 */
	private void disconnect() {
		if (client != null) {
			// Any running transfer is cancelled before the client goes away.
			if (fileTransfer != null) { fileTransfer.cancel(); fileTransfer=null;}
			// The dialogs built for this client go with it, so the next session builds its own.
			for (java.awt.Window w : new java.awt.Window[] {findDialog, scriptDialog, fieldInspectorDialog}) {
				if (w != null) w.dispose();
			}
			findDialog = null;
			scriptDialog = null;
			fieldInspectorDialog = null;

			// The client is disconnected only after its dependent dialogs are gone, and the field
			// is then cleared so the refresh timer and menu actions treat the window as
			// disconnected.
			client.disconnect();
			client = null;
			// Panel and status bar drop their reference to the old client before the repaint.
			terminalPanel.setClient(null);
			statusBar.setClient(null, terminalPanel);
			terminalPanel.repaint();
			setTitle("j3270 — Java TN3270 Terminal Emulator");
		}
	}

	/**
	 * Keeps the font between 8 and 72 points: at 70, +2 gives 72 and a further +2 still gives 72;
	 * at 8, -2 stays at 8.
	 */
	private void adjustFontSize(int delta) {
		int newSize = terminalPanel.getFontSize() + delta;
		newSize = Math.max(8, Math.min(72, newSize));
		terminalPanel.setFontSize(newSize);
		terminalPanel.guardedPack();
	}

	// ----------------------------------------------------------------
	// ConnectionListener callbacks
	// ----------------------------------------------------------------

	@Override
	public void onConnectionStateChanged(ConnectionState oldState, ConnectionState newState) {
		log.info("Connection state: " + oldState + " -> " + newState);
		// Status and repaint work is posted to the event dispatch thread so Swing components are
		// touched only there.
		SwingUtilities.invokeLater(() -> {
			statusBar.updateStatus();
			terminalPanel.repaint();

			// The window is repacked and focused only on the transition into a full session, not
			// on every state change while already in one.
			if (newState.isFullSession() && !oldState.isFullSession()) {
				// Connected — pack window to fit terminal and give focus to keyboard
				terminalPanel.guardedPack();
				terminalPanel.requestFocusInWindow();
			}
		});
	};

	@Override
	public void onConnectionError(String message) {
		// Only the status bar is refreshed; the message itself goes to the log.
		log.warning("Connection error: " + message);
		SwingUtilities.invokeLater(() -> statusBar.updateStatus());
	};

	@Override
	public void onTN3270ENegotiated(String deviceType, String luName) {
		log.info("TN3270E negotiated: type=" + deviceType + " name=" + luName);
		SwingUtilities.invokeLater(() -> {
			// With a non-null LU name the title becomes host:port followed by the LU name in
			// brackets; otherwise the title is left alone.
			if (luName != null) {
				setTitle("j3270 — " + lastHost + ":" + lastPort
					+ " [" + luName + "]");
			}
			statusBar.updateStatus();
		});
	};

	@Override
	public void onScreenUpdated() {
		// Only the caller that flips the flag from false to true queues a task; later calls return
		// at once until that task runs.
		if (screenUpdatePending.compareAndSet(false, true)) {
			SwingUtilities.invokeLater(() -> {
				// Cleared first, so an update arriving while this task runs queues a new repaint
				// instead of being lost.
				screenUpdatePending.set(false);
				// The transfer sees every coalesced screen update before the keyboard decision
				// below.
				if (fileTransfer != null) {
					fileTransfer.onScreenUpdated();
				}
				// The keyboard is unlocked after each host screen update unless a file transfer is
				// running.
				if (client != null && (fileTransfer == null || !fileTransfer.isTransferActive())) {
					client.getInputProcessor().setKeyboardLocked(false);
				}
				terminalPanel.repaint();		
				statusBar.updateStatus();    	
			});
		}
	}

	@Override
	public void onSoundAlarm() {
		// Beeps directly without posting to the event thread, since no Swing component is touched.
		Toolkit.getDefaultToolkit().beep();
	}

	@Override
	public void onScreenSizeChanged(int newCols, int newRows) {
		// A new host screen size needs the window repacked to fit the new geometry.
		SwingUtilities.invokeLater(() -> {
			terminalPanel.guardedPack();
			statusBar.updateStatus();
		});
	}

	/**
	 * Shows a fixed, read-only reference of the keyboard bindings in a scrollable themed text
	 * area.
	 */
	private void showKeyMappings() {
		String mappings = 
			"Key Mappings:\n\n" +
			"Enter          — Send Enter (AID)\n" +
			"F1-F12         — PF1-PF12\n" +
			"Shift+F1-F12   — PF13-PF24\n" +
			"Alt+1/2/3      — PA1/PA2/PA3\n" +
			"Tab            — Tab to next field\n" +
			"Shift+Tab      — Back-tab\n" +
			"Arrow keys     — Cursor movement\n" +
			"Home           — Cursor to home\n" +
			"End            — Erase to end of field\n" +
			"Delete         — Delete character\n" +
			"Backspace      — Backspace\n" +
			"Insert         — Toggle insert mode\n" +
			"Escape         — Reset\n" +
			"PageUp/Down    — PF7/PF8\n" +
			"Alt+C / Alt+K  — Clear\n" +
			"Alt+E          — Erase Input\n" +
			"Alt+A          — Attention\n" +
			"Alt+S          — System Request\n" +
			"Alt+Q          — Cursor Select\n" +
			"Alt+L          — Toggle Light Pen\n" +
			"Alt+T          — File Transfer\n" +
			"Alt+=/-/0      — Font size +/-/reset\n" +
			"Cmd/Ctrl+F     — Find on Screen\n" +
			"Cmd/Ctrl+G / F3— Find Next\n" +
			"Cmd/Ctrl+D     — Disconnect\n" +
			"Cmd/Ctrl+Q     — Quit";
		// The monospaced font keeps the description column aligned.
		JTextArea area = new JTextArea(mappings);
		area.setEditable(false);
		area.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 13));
		ThemeManager.styleTextArea(area);
		JScrollPane scroll = new JScrollPane(area);
		ThemeManager.styleScrollPane(scroll);
		scroll.setPreferredSize(new Dimension(380, 430));
		JOptionPane.showMessageDialog(this, scroll, "Key Mappings", JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * Shows a fixed list of the bracketed keystroke tokens and an example script in the same
	 * read-only form as the key mappings.
	 */
	private void showMnemonicHelp() {
		String mnemonics = 
			"IBM Host On-Demand ECL Mnemonic Tokens:\n\n" +
			"[enter]        — Send Enter key\n" +
			"[tab]          — Tab to next field\n" +
			"[backtab]      — Back-tab to previous field\n" +
			"[clear]        — Clear screen\n" +
			"[reset]        — Reset keyboard lock\n" +
			"[eraseeof]     — Erase to End-of-Field\n" +
			"[eraseinput]   — Erase all unprotected fields\n" +
			"[newline]      — Advance to next line\n" +
			"[dup]          — Insert Duplicate order (0x1C)\n" +
			"[fm]           — Insert Field Mark order (0x1E)\n" +
			"[attn]         — Send Attention signal\n" +
			"[sysreq]       — System Request\n" +
			"[cursel]       — Cursor Select\n" +
			"[pf1] - [pf24] — PF1 through PF24 keys\n" +
			"[pa1] - [pa3]  — PA1 through PA3 keys\n" +
			"[up]/[down]    — Cursor up / down\n" +
			"[left]/[right] — Cursor left / right\n" +
			"[home]         — Cursor to home\n\n" +
			"Example Script:\n" +
			"LOGON APPLID(TSO)[enter]USER[tab]PASSWORD[enter][pf3]";
		JTextArea area = new JTextArea(mnemonics);
		area.setEditable(false);
		area.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 13));
		ThemeManager.styleTextArea(area);
		JScrollPane scroll = new JScrollPane(area);
		ThemeManager.styleScrollPane(scroll);
		scroll.setPreferredSize(new Dimension(440, 430));
		JOptionPane.showMessageDialog(this, scroll, "Mnemonic Keystroke Reference", JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * Shows a fixed about text in a plain message dialog.
	 */
	private void showAbout() {
		String about = 
			"j3270 — Java TN3270 Terminal Emulator\n\n" +
			"A pure Java reimplementation of x3270 & IBM Host On-Demand ECL.\n" +
			"lib3270j v0.2.0\n\n" +
			"Features:\n" +
			"• TN3270 & TN3270E (RFC 2355, SSCP-LU, NVT)\n" +
			"• Models 2-5 & Dynamic Geometry\n" +
			"• IBM 3287/3286 Printer Session Emulation (SCS & LU3)\n" +
			"• IND$FILE CUT & DFT File Transfer + Host Catalog Query\n" +
			"• GDDM/GOCA Vector Graphics & Programmed Symbols\n" +
			"• 22+ Pluggable EBCDIC Codepages & DBCS Support\n" +
			"• ECL Presentation Space Search, Inspector & Scripting";
		JOptionPane.showMessageDialog(this, about, "About j3270", JOptionPane.INFORMATION_MESSAGE);
	}

	// ----------------------------------------------------------------
	// Main
	// ----------------------------------------------------------------

	/**
	 * Application entry point.
	 * <p>
	 * Can be launched with optional command-line arguments:
	 * </p>
	 * <pre>
	 *   main                              — startup behavior from settings
	 *   main host                         — connect to host on port 23
	 *   main host port                    — connect to host:port
	 *   main host port model             — connect with specific terminal model
	 *   main -s host                       — connect via TLS (port 992)
	 *   main -s host port                  — connect via TLS on specific port
	 *   main --no-tn3270e host           — disable TN3270E
	 *   main --graphics=VECTOR host       — specify 3279 Graphics Mode
	 * </pre>
	 */
	public static void main(String[] args) {
		// Parse command-line options (flags can appear anywhere)
		boolean debug = false;
		// The flag values are collected first and applied only after the window exists, inside the
		// invokeLater task below.
		boolean useTls = false;
		boolean noVerifyCert = false;
		// Null means no flag was given, so the configuration's own default stays in effect.
		Boolean tn3270eOverride = null; // null = use config default
		GraphicsMode graphicsModeOverride = null; // null = use config default
		String configFile = null;

		java.util.List<String> posArgs = new java.util.ArrayList<>();
		// Flags and positional arguments may be mixed in any order; positional ones are kept in
		// order as host, port and model.
		for (int i = 0; i < args.length; i++) {
			String arg = args[i];
			if ("-d".equals(arg) || "--debug".equals(arg)) {
				debug = true;
			} else if ("-s".equals(arg) || "--tls".equals(arg) || "--ssl".equals(arg)) {
				useTls = true;
			} else if ("--no-verify-cert".equals(arg) || "--insecure".equals(arg) || "-k".equals(arg)) {
				noVerifyCert = true;
			} else if ("--no-tn3270e".equals(arg) || "--plain-tn3270".equals(arg)
				|| "--plain".equals(arg) || "-P".equals(arg)
				|| "-p".equals(arg) || "--non-e".equals(arg)) {
				tn3270eOverride = false;
			} else if ("--tn3270e".equals(arg)) {
				tn3270eOverride = true;
			} else if (arg.startsWith("--graphics=")) {
				// "--graphics=" is 11 characters long, so "--graphics=VECTOR" passes "VECTOR" to
				// fromString.
				graphicsModeOverride = GraphicsMode.fromString(arg.substring(11));
			} else if (("--graphics".equals(arg) || "-g".equals(arg))
				&& i + 1 < args.length && !args[i + 1].startsWith("-")) {
				// The separate-value form consumes the next argument only if it exists and does
				// not start with "-"; otherwise "-g" falls through and is reported as an unknown
				// option.
				graphicsModeOverride = GraphicsMode.fromString(args[++i]);
			} else if ("--no-graphics".equals(arg)) {
				graphicsModeOverride = GraphicsMode.NONE;
			} else if (("-c".equals(arg) || "--config".equals(arg)) && i + 1 < args.length) {
				// A trailing "-c" with no file name also falls through and is reported as unknown.
				configFile = args[++i];
			} else if (arg.startsWith("-")) {
				// Unknown flags are reported but do not stop startup.
				System.err.println("Unknown option: " + arg);
			} else {
				// Anything not starting with "-" is positional.
				posArgs.add(arg);
			}
		}

		// Configure logging
		Level logLevel = debug ? Level.FINE : Level.INFO;

		// Configure root logger to use ConsoleHandler (outputs to stderr)
		Logger rootLogger = Logger.getLogger("");
		// Existing root handlers are removed so records are not emitted twice alongside the
		// handlers added below.
		Handler[] handlers = rootLogger.getHandlers();
		for (Handler h : handlers) {
			rootLogger.removeHandler(h);
		}
		
		// Filter that only passes records from our own packages
		Filter protocolTraceFilter = record -> {
			// Records from loggers with no name or outside the two accepted prefixes are dropped
			// by both handlers.
			String loggerName = record.getLoggerName();
			return loggerName != null && (
				loggerName.startsWith("haus.nightmare") || 
				loggerName.startsWith("org.pubvm")
			);
		};

		// The console shows INFO and above, or FINE and above with -d/--debug.
		ConsoleHandler consoleHandler = new ConsoleHandler();
		consoleHandler.setLevel(logLevel);
		consoleHandler.setFormatter(new SimpleFormatter());
		consoleHandler.setFilter(protocolTraceFilter);
		rootLogger.addHandler(consoleHandler);

		// Our loggers pass everything; the handlers decide what is emitted: the console logLevel,
		// the log file the full trace.
		Logger.getLogger("haus.nightmare").setLevel(Level.ALL);
		// Package loggers pass every level, leaving the filtering to each handler's level.
		Logger.getLogger("haus.nightmare.j3270").setLevel(Level.ALL);
		Logger.getLogger("haus.nightmare.lib3270j").setLevel(Level.ALL);

		try {
			// A single log file capped at 10 MiB and opened without appending, so each run starts
			// it fresh.
			FileHandler fileHandler = new FileHandler("j3270.log", 10 * 1024 * 1024, 1, false) {
				@Override
				public synchronized void publish(LogRecord record) {
					super.publish(record);
					// Flushing after each record keeps the file current even if the process ends
					// abruptly.
					flush();
				}
			};
			// The file captures every level regardless of the debug flag.
			fileHandler.setLevel(Level.ALL);
			fileHandler.setFormatter(new SimpleFormatter());
			fileHandler.setFilter(protocolTraceFilter);
			rootLogger.addHandler(fileHandler);
			log.info("Logging protocol trace to j3270.log (debug=" + debug + ", level=" + logLevel + ")");
		} catch (Exception e) {
			System.err.println("Could not create j3270.log: " + e.getMessage());
		}

		// Load custom config if specified
		if (configFile != null) {
			try {
				// A config file is loaded before the look-and-feel and theme are applied, so its
				// settings are the ones read below.
				Settings.loadFromIniFile(configFile);
			} catch (Exception e) {
				System.err.println("Failed to load config file: " + configFile);
				System.err.println(e.getMessage());
				// A config file that fails to load ends the process with status 1 before any
				// window opens.
				System.exit(1);
			}
		}

		// Set look-and-feel to system default
		try {
			// Failure here keeps Swing's default look-and-feel and only logs at FINE.
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) {
			log.fine("Could not set system look and feel");
		}
		// The theme's UIManager defaults are applied after the look-and-feel so they override its
		// values.
		ThemeManager.applyUIManagerDefaults(Settings.getJavaUiTheme());
		ThemeManager.setTheme(Settings.getJavaUiTheme());

		// macOS-specific: Set screen menu bar
		System.setProperty("apple.laf.useScreenMenuBar", "true");
		// Both properties are set before the frame is created on the event thread.
		System.setProperty("apple.awt.application.name", "j3270");

		// Effectively final copies so the invokeLater lambda can capture them.
		final boolean finalUseTls = useTls;
		final boolean finalNoVerifyCert = noVerifyCert;
		final Boolean finalTn3270eOverride = tn3270eOverride;
		final GraphicsMode finalGraphicsModeOverride = graphicsModeOverride;
		// The frame is created and shown on the event dispatch thread.
		SwingUtilities.invokeLater(() -> {
			J3270App app = new J3270App();
			app.setVisible(true);

			// Positional arguments take precedence over the saved startup behavior.
			if (!posArgs.isEmpty()) {
				// Command-line arguments: auto-connect
				String host = posArgs.get(0);
				// The port defaults to 992 with TLS (-s or an L: host) and 23 otherwise. A second
				// argument that does not parse keeps this default.
				int port = finalUseTls || host.regionMatches(true, 0, "L:", 0, 2) ? 992 : 23;
				if (posArgs.size() >= 2) {
					// "host 2023" gives 2023; "host abc" keeps the default, 23 or 992.
					try { port = Integer.parseInt(posArgs.get(1)); }
					catch (NumberFormatException ignored) {}
				}

				// Without a model argument the terminal model is IBM_3279_4.
				TerminalModel model = TerminalModel.IBM_3279_4;
				if (posArgs.size() >= 3) {
					String modelArg = posArgs.get(2).trim();
					// "dynamic" in any case, or "0", selects dynamic geometry.
					if (modelArg.equalsIgnoreCase("dynamic") || modelArg.equals("0")) {
						model = TerminalModel.IBM_DYNAMIC;
					} else {
						try {
							// Any other text is parsed as a model number; if parsing or the lookup
							// throws, IBM_3279_4 is kept.
							model = TerminalModel.forModel(Integer.parseInt(modelArg), true);
						} catch (Exception ignored) {}
					}
				}

				// The host string is parsed with the default port and model worked out above.
				ConnectionConfig config = ConnectionConfig.parseHostString(host, port, model);
				// Flags only switch TLS on and certificate checking off; without them
				// parseHostString's result stands.
				if (finalUseTls) {
					config.setUseTls(true);
				}
				if (finalNoVerifyCert) {
					config.setTlsVerifyCert(false);
				}
				// TN3270E is changed only when a flag asked for it.
				if (finalTn3270eOverride != null) {
					config.setTn3270eEnabled(finalTn3270eOverride);
				}
				if (finalGraphicsModeOverride != null) {
					config.setGraphicsMode(finalGraphicsModeOverride);
				} else {
					config.setGraphicsMode(Settings.getGraphicsMode());
				}
				// The code page always comes from Settings on this path.
				config.setCodePage(Settings.getCodePage());
				app.connect(config);
			} else {
				// Auto-connect from Settings
				Settings.StartupBehavior behavior = Settings.getStartupBehavior();
				// Without positional arguments the saved startup behavior decides what happens.
				switch (behavior) {
					// Posted again so the dialog opens after the frame has been shown.
					case SHOW_CONNECT:
						// Show the connect dialog (for users who always want to pick)
						SwingUtilities.invokeLater(app::showConnectDialog);
						break;

					case AUTO_CONNECT:
						// All connection values come from the saved auto-connect settings; the
						// model is fixed at IBM_3279_4.
						String host = Settings.getAutoConnectHost();
						int port = Settings.getAutoConnectPort();
						boolean tls = Settings.getAutoConnectTls();
						boolean verifyCert = Settings.getAutoConnectVerifyCert();
						boolean tn3270e = Settings.getAutoConnectTn3270e();

						// A null or empty saved host cannot connect, so the connect dialog is
						// shown instead.
						if (host != null && !host.isEmpty()) {
							ConnectionConfig config = new ConnectionConfig(
								host, port,
								TerminalModel.IBM_3279_4,
								tls
							);
							config.setTlsVerifyCert(verifyCert);
							// A TN3270E flag on the command line overrides the saved setting.
							config.setTn3270eEnabled(finalTn3270eOverride != null ? finalTn3270eOverride : tn3270e);
							if (finalGraphicsModeOverride != null) {
								config.setGraphicsMode(finalGraphicsModeOverride);
							} else {
								config.setGraphicsMode(Settings.getGraphicsMode());
							}
							config.setCodePage(Settings.getCodePage());
							app.connect(config);
						} else {
							// No host configured, show dialog
							SwingUtilities.invokeLater(app::showConnectDialog);
						}
						break;

					// Any other startup behavior leaves the window open with no connection.
					default:
						// Do nothing — user will connect manually
						break;
				}
			}
		});
	}
}
