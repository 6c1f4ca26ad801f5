/*
 * Checks PnlLogs against an Sbp200lStandIn: two writes show up in the table newest first without a
 * manual refresh, the table exports to CSV through its file chooser, and erasing empties it for
 * good.
 */
package com.ixnorel.lib.modbus.view;

import static org.junit.Assert.*;

import com.ixnorel.lib.common.IxnorelTypes;
import com.ixnorel.lib.common.serial.ctrl.SerialPortOverTcp;
import com.ixnorel.lib.modbus.ctrl.ModbusCtrl;
import com.ixnorel.lib.modbus.model.DefaultLogFormatter;
import com.ixnorel.lib.modbus.model.ModbusField;
import com.ixnorel.lib.modbus.model.ModbusTableLoader;
import com.ixnorel.sbp200l.standin.Sbp200lStandIn;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class PnlLogsTest {

	/**
	 * Depth-first, and the first match wins; a given text is read through AbstractButton, so text
	 * may only come with a button type.
	 */
	static <T> T find(Container container, Class<T> type, String text) {
		for (Component c : container.getComponents()) {
			if (type.isInstance(c) && (text == null || text.equals(((AbstractButton) c).getText())))
				return type.cast(c);
			T found = c instanceof Container ? find((Container) c, type, text) : null;
			if (found != null)
				return found;
		}
		return null;
	}

	/**
	 * Up to 100 checks 100 ms apart, then an assert, so a condition that never holds fails after
	 * about 10 s.
	 */
	static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++)
			Thread.sleep(100);
		assertTrue(condition.getAsBoolean());
	}

	@Test
	public void syncShowsNewestFirstAndExports() throws Exception {
		Sbp200lStandIn device = new Sbp200lStandIn(0);
		ModbusTableLoader table = IxnorelTypes.Device.SBP200L.getTableLoader();
		ModbusCtrl ctrl = new ModbusCtrl();
		PnlLogs pnl = new PnlLogs(ctrl, new DefaultLogFormatter(table), true, Preferences.userRoot().node("ixnorel-test"));
		JTable tbl = find(pnl, JTable.class, null);
		List<ModbusField> fields = table.getFields();
		ModbusField level = fields.stream().filter(f -> f.getName().equals("Backlight level")).findFirst().get();
		ModbusField mode = fields.stream().filter(f -> f.getName().equals("Operating mode")).findFirst().get();
		ctrl.open(new SerialPortOverTcp(), "tcp://127.0.0.1:" + device.getPort() + " [logs]");
		ctrl.writeField(level, 35.0);
		ctrl.writeField(mode, "Manual");
		waitFor(() -> tbl.getRowCount() == 2);
		// Row 0 is the newest record, the mode change at 0x0011; column 5 holds the new value as
		// text.
		assertEquals("0x0011", tbl.getValueAt(0, 2));
		assertEquals("Operating mode", tbl.getValueAt(0, 3));
		assertEquals("Manual", tbl.getValueAt(0, 5));
		assertEquals("35 %", tbl.getValueAt(1, 5));

		File csv = File.createTempFile("logs", ".csv");
		// Clicked later because the chooser the button opens is modal and would hold an
		// invokeAndWait caller until approve closes it.
		SwingUtilities.invokeLater(() -> find(pnl, AbstractButton.class, "Export to file").doClick());
		waitFor(() -> approve(csv));
		waitFor(() -> csv.length() > 0);
		List<String> lines = Files.readAllLines(csv.toPath());
		assertTrue(lines.get(1), lines.get(1).matches("1,.*,0x0011,Operating mode,Automatic,Manual,,1\\.2\\.\\d+,.+"));

		SwingUtilities.invokeAndWait(() -> find(pnl, AbstractButton.class, "Erase logs").doClick());
		waitFor(() -> tbl.getRowCount() == 0);
		Thread.sleep(1500); // automatic sync brings nothing back
		assertEquals(0, tbl.getRowCount());
		ctrl.close();
		device.close();
	}

	private static boolean approve(File file) {
		for (Window w : Window.getWindows()) {
			JFileChooser chooser = w.isShowing() ? find(w, JFileChooser.class, null) : null;
			// Selection and approval are queued on the Swing thread, and true ends the waitFor.
			if (chooser != null) {
				SwingUtilities.invokeLater(() -> {
					chooser.setSelectedFile(file);
					chooser.approveSelection();
				});
				return true;
			}
		}
		return false;
	}
}
