/*
 * Parses the command line first, so CfgSw holds the developer flag before any UI code runs. It
 * then builds the main frame around a new ModbusCtrl on the Swing event thread and centers it on
 * screen. Closing the frame exits the JVM.
 */
package com.ixnorel.sbp200l.tool;

import com.ixnorel.lib.common.IxnorelTypes;
import com.ixnorel.lib.modbus.ctrl.ModbusCtrl;
import com.ixnorel.sbp200l.tool.model.CfgSw;
import com.ixnorel.sbp200l.tool.view.ViewSbp200lTool;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/** Starts the SBP200L tool; the option --developer turns developer mode on. */
public class Sbp200lTool {

	public static void main(String[] args) {
		CfgSw.parseArgs(args);
		SwingUtilities.invokeLater(() -> {
			JFrame frame = new JFrame(IxnorelTypes.Device.SBP200L.getNames()[0] + " Tool");
			frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			frame.setContentPane(new ViewSbp200lTool(new ModbusCtrl()));
			frame.pack();
			frame.setLocationRelativeTo(null);
			frame.setVisible(true);
		});
	}
}
