/*
 * Drives the ViewSbp200lTool window, built once for the class, against one Sbp200lStandIn, through
 * its Swing components as a user would: connecting, reading and writing settings, saving and
 * loading them, pressing command buttons and facing a refused port. Preferences and the
 * connections list live in a temp folder. Buttons that open a modal dialog are clicked with
 * invokeLater, and the dialog is then found among the showing windows and answered. Tests share
 * the window, and connect() only connects when the status bar does not already say so.
 */
package com.ixnorel.sbp200l.tool.view;

import static org.junit.Assert.*;

import com.ixnorel.lib.common.IxnorelTypes.Device;
import com.ixnorel.lib.common.serial.ctrl.SerialPortOverTcp;
import com.ixnorel.lib.modbus.ctrl.ModbusCtrl;
import com.ixnorel.lib.modbus.view.PnlDeviceAndConnection;
import com.ixnorel.lib.modbus.view.PnlStatusBar;
import com.ixnorel.lib.modbus.view.PnlVariables;
import com.ixnorel.sbp200l.standin.Sbp200lStandIn;
import com.ixnorel.sbp200l.tool.model.CfgSw;

import java.awt.*;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.*;
import java.util.stream.IntStream;

import javafx.application.Platform;

import javax.swing.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The tool's window against the device stand-in. */
public class ViewSbp200lToolTest {

	private static Sbp200lStandIn sDevice;
	private static JFrame sFrame;
	private static File sDir;

	@BeforeClass
	public static void setUp() throws Exception {
		sDir = Files.createTempDirectory("sbp200l").toFile();
		System.setProperty("java.util.prefs.userRoot", sDir.getPath()); // preferences out of the home folder
		SerialPortOverTcp.setConnetionsListFilePath(new File(sDir, "connections.txt").getPath());
		sDevice = new Sbp200lStandIn(0);
		SerialPortOverTcp.addConnection("127.0.0.1", sDevice.getPort(), "standin");
		Platform.setImplicitExit(false); // JavaFX stays up for later tests once this window is gone
		// Built on the Swing thread through a FutureTask, so the wait for the frame can be
		// bounded.
		FutureTask<JFrame> build = new FutureTask<>(() -> {
			JFrame frame = new JFrame("SBP200L Tool");
			frame.add(new ViewSbp200lTool(new ModbusCtrl()));
			frame.pack();
			frame.setVisible(true);
			return frame;
		});
		SwingUtilities.invokeLater(build);
		sFrame = build.get(60, TimeUnit.SECONDS); // PnlFields waits for JavaFX
	}

	@AfterClass
	public static void tearDown() throws Exception {
		onEdt(sFrame::dispose);
		sDevice.close();
	}

	@Test(timeout = 60000)
	public void connectShowsIdentificationAndStatus() throws Exception {
		connect();
		PnlDeviceAndConnection pnl = find(sFrame, PnlDeviceAndConnection.class, null);
		// Identification labels appear once the reads made on connecting finish, so the first is
		// waited for and the rest are checked at once.
		waitFor(() -> label(pnl, "SBP200L") != null);
		assertNotNull(label(pnl, "1\\.2\\.\\d+"));
		assertNotNull(label(pnl, "SBP2-000123"));
		assertNotNull(label(pnl, "The same as .*"));
		assertEquals("Connected to tcp://127.0.0.1:" + sDevice.getPort() + " [standin]", status());

		// The status bar's box mirrors the check-for-update preference; a click flips the stored
		// value and the second click restores it.
		JCheckBox update = find(find(sFrame, PnlStatusBar.class, null), JCheckBox.class, null);
		boolean before = CfgSw.isCheckForUpdate();
		assertEquals(before, update.isSelected());
		onEdt(update::doClick);
		assertEquals(!before, CfgSw.isCheckForUpdate());
		onEdt(update::doClick);
	}

	@Test(timeout = 60000)
	public void settingWrittenReadSavedAndLoaded() throws Exception {
		connect();
		JTabbedPane tabs = find(find(sFrame, PnlVariables.class, null), JTabbedPane.class, null);
		JPanel settings = (JPanel) tabs.getComponentAt(tabs.indexOfTab("Settings"));
		String name = "Backlight level";
		JSpinner level = next(settings, name, JSpinner.class, null);
		JButton read = next(settings, name, JButton.class, "Read"), write = next(settings, name, JButton.class, "Write");
		// Setting 0 before Read means the spinner shows 55 again only if the value came back from
		// the device, which is polled for.
		onEdt(() -> { level.setValue(55.0); write.doClick(); level.setValue(0.0); read.doClick(); });
		waitFor(() -> value(level) == 55);

		File file = new File(sDir, "settings.set");
		// The saved file starts with a product and firmware header and holds the setting as a
		// tab-separated address, name and value line.
		clickLater(settings, "Save to file");
		approve(file);
		waitFor(() -> file.length() > 0);
		List<String> lines = Files.readAllLines(file.toPath());
		assertTrue(lines.get(0), lines.get(0).startsWith("#SBP200L - FW Ver. 1.2."));
		assertTrue(lines.contains("0x0010\tBacklight level\t55"));

		// 10 is written first so that loading must change the device; yes to the write question
		// puts 55 back.
		onEdt(() -> { level.setValue(10.0); write.doClick(); });
		clickLater(settings, "Load from file");
		approve(file);
		assertEquals("Write the loaded configuration to device?", answer(JOptionPane.YES_OPTION));
		assertEquals(55, value(level));
		JTable logs = find(sFrame, JTable.class, null); // the device logs each write: "Write all" wrote 55 over 10
		// Columns 2, 4 and 5 are read as address, old value and new value.
		waitFor(() -> IntStream.range(0, logs.getRowCount()).anyMatch(i -> "0x0010 10 % 55 %"
				.equals(logs.getValueAt(i, 2) + " " + logs.getValueAt(i, 4) + " " + logs.getValueAt(i, 5))));

		File other = new File(sDir, "other.set");
		// A header naming another product makes loading stop with a message, and the spinner keeps
		// 55.
		Files.writeString(other.toPath(), "#SBP100X - FW Ver. 1.0.0\r\n0x0010\tBacklight level\t5\r\n");
		clickLater(settings, "Load from file");
		approve(other);
		assertEquals("Settings file doesn't match current product.", answer(JOptionPane.OK_OPTION));
		assertEquals(55, value(level));
	}

	@Test(timeout = 60000)
	public void coilSetAndResetShowTheValueReadBack() throws Exception {
		connect();
		JTabbedPane tabs = find(find(sFrame, PnlVariables.class, null), JTabbedPane.class, null);
		JPanel commands = (JPanel) tabs.getComponentAt(tabs.indexOfTab("Commands"));
		// The first label reading 0 in the Commands tab is taken as the relay's value.
		waitFor(() -> label(commands, "0") != null); // read on connecting
		JLabel relay = label(commands, "0");
		onEdt(next(commands, "Relay", JButton.class, "Set")::doClick);
		waitFor(() -> relay.getText().equals("1"));
		onEdt(next(commands, "Relay", JButton.class, "Reset")::doClick);
		waitFor(() -> relay.getText().equals("0"));
	}

	@Test(timeout = 60000)
	public void saveBeforeAnyReadSkipsTheEmptyDate() throws Exception {
		// This panel is neither connected nor in the window, so nothing was read; the file must
		// still be written and end with the Alarms enabled line at 0.
		PnlVariables pnl = new PnlVariables(new ModbusCtrl(), Device.SBP200L.getTableLoader(), false,
				CfgSw.getPreferences(), Device.SBP200L);
		File file = new File(sDir, "unread.set");
		clickLater(pnl, "Save to file");
		approve(file);
		waitFor(() -> file.length() > 0);
		List<String> lines = Files.readAllLines(file.toPath());
		assertEquals("0x0012\tAlarms enabled\t0", lines.get(lines.size() - 1));
	}

	@Test(timeout = 60000)
	public void refusedPortAndConnection() throws Exception {
		connect();
		PnlDeviceAndConnection pnl = find(sFrame, PnlDeviceAndConnection.class, null);
		JTextField port = next(pnl, "Port:", JTextField.class, null);
		// A port that is not a number makes Add show a message mentioning the port.
		onEdt(() -> port.setText("abc"));
		clickLater(pnl, "Add");
		assertTrue(answer(JOptionPane.OK_OPTION).contains("port"));

		int closedPort;
		// Closing a loopback socket bound to port 0 leaves a port nobody listens on.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			closedPort = socket.getLocalPort();
		}
		// Add is clicked with invokeAndWait, which a dialog would block; a valid entry opens none
		// and becomes the selected connection.
		onEdt(() -> {
			port.setText("" + closedPort);
			next(pnl, "Name:", JTextField.class, null).setText("closed");
			button(pnl, "Add").doClick();
		});
		assertTrue(find(pnl, JComboBox.class, null).getSelectedItem().toString().endsWith(":" + closedPort + " [closed]"));
		// The refused connect ends in a message and the Disconnected status.
		clickLater(pnl, "Connect");
		assertTrue(answer(JOptionPane.OK_OPTION).startsWith("Unable to connect"));
		waitFor(() -> status().equals("Disconnected"));
		// Remove also takes the entry out of the saved list.
		onEdt(button(pnl, "Remove")::doClick);
		assertFalse(SerialPortOverTcp.listConectionsStrings().toString().contains("[closed]"));
	}

	private static void connect() throws Exception {
		if (status().startsWith("Connected"))
			return;
		// Index 0 is reselected on each call, since an earlier test may leave another entry
		// selected.
		PnlDeviceAndConnection pnl = find(sFrame, PnlDeviceAndConnection.class, null);
		onEdt(() -> find(pnl, JComboBox.class, null).setSelectedIndex(0)); // the stand-in, first in the list
		onEdt(button(pnl, "Connect")::doClick);
		waitFor(() -> status().startsWith("Connected"));
	}

	private static String status() {
		// The pattern matches both the Connected and the Disconnected texts.
		return label(find(sFrame, PnlStatusBar.class, null), ".*onnected.*").getText();
	}

	private static JLabel label(Container container, String regex) {
		return find(container, JLabel.class, l -> l.getText() != null && l.getText().matches(regex));
	}

	private static int value(JSpinner spinner) {
		return ((Number) spinner.getValue()).intValue();
	}
	/** Answers the option pane that shows up; returns its message. */
	private static String answer(int value) throws Exception {
		JOptionPane pane = dialog(JOptionPane.class);
		// Setting the value closes the pane's dialog; the message is read afterwards.
		onEdt(() -> pane.setValue(value));
		return pane.getMessage().toString();
	}

	private static void approve(File file) throws Exception {
		JFileChooser chooser = dialog(JFileChooser.class);
		// Set and approved in separate Swing calls, once the chooser is showing.
		onEdt(() -> chooser.setSelectedFile(file));
		onEdt(chooser::approveSelection);
	}

	private static <T extends Component> T dialog(Class<T> type) throws Exception {
		AtomicReference<T> found = new AtomicReference<>();
		waitFor(() -> {
			// Searches every showing window except the main frame, polling for up to about 10 s.
			Arrays.stream(Window.getWindows()).filter(w -> w != sFrame && w.isShowing()).map(w -> find(w, type, null))
					.filter(Objects::nonNull).findFirst().ifPresent(found::set);
			return found.get() != null;
		});
		return found.get();
	}

	private static void clickLater(Container container, String text) {
		SwingUtilities.invokeLater(button(container, text)::doClick);
	}

	private static JButton button(Container container, String text) {
		return find(container, JButton.class, b -> text.equals(b.getText()));
	}

	/** The first component of that type (and button text) after the label, in the label's container. */
	private static <T extends Component> T next(Container container, String label, Class<T> type, String text) {
		JLabel lbl = find(container, JLabel.class, l -> label.equals(l.getText()));
		// The flag turns on at the label itself, so the label is tested too; null when nothing
		// after it matches.
		boolean after = false;
		for (Component c : lbl.getParent().getComponents()) {
			after |= c == lbl;
			if (after && type.isInstance(c) && (text == null || text.equals(((AbstractButton) c).getText())))
				return type.cast(c);
		}
		return null;
	}

	private static <T extends Component> T find(Container container, Class<T> type, Predicate<T> test) {
		// Depth-first, first match in component order.
		for (Component c : container.getComponents()) {
			if (type.isInstance(c) && (test == null || test.test(type.cast(c))))
				return type.cast(c);
			T found = c instanceof Container ? find((Container) c, type, test) : null;
			if (found != null)
				return found;
		}
		return null;
	}

	private static void onEdt(Runnable runnable) {
		try {
			// Checked exceptions of invokeAndWait are rethrown as IllegalStateException, so
			// callers need no handling.
			SwingUtilities.invokeAndWait(runnable);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Up to 100 checks 100 ms apart, then a final assert.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++)
			Thread.sleep(100);
		assertTrue(condition.getAsBoolean());
	}
}
