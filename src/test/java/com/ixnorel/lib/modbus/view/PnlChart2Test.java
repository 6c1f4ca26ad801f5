/*
 * Checks that PnlChart2 plots a ticked field only while its tab is selected: the panel sits in a
 * visible JFrame with Operating time ticked and is marked selected before the controller connects
 * to an Sbp200lStandIn, then it is deselected. Chart points are read on the JavaFX thread.
 */
package com.ixnorel.lib.modbus.view;

import static org.junit.Assert.*;

import com.ixnorel.lib.common.IxnorelTypes;
import com.ixnorel.lib.common.serial.ctrl.SerialPortOverTcp;
import com.ixnorel.lib.modbus.ctrl.ModbusCtrl;
import com.ixnorel.sbp200l.standin.Sbp200lStandIn;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.XYChart;

import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class PnlChart2Test {

	@Test(timeout = 60000)
	public void plotsTheCounterOnlyWhileItsTabIsShown() throws Exception {
		Sbp200lStandIn standIn = new Sbp200lStandIn(0);
		ModbusCtrl ctrl = new ModbusCtrl();
		// One-element arrays let the lambdas on the Swing thread hand back the panel and the
		// frame.
		PnlChart2[] pnl = new PnlChart2[1];
		JFrame[] frame = new JFrame[1];
		try {
			SwingUtilities.invokeAndWait(() -> {
				pnl[0] = new PnlChart2(ctrl, IxnorelTypes.Device.SBP200L.getTableLoader(), false, null);
				frame[0] = new JFrame("PnlChart2Test");
				frame[0].add(pnl[0]);
				frame[0].setSize(800, 500);
				frame[0].setVisible(true);
				for (JCheckBox check : all(pnl[0], JCheckBox.class)) {
					if (check.getText().startsWith("Operating time")) check.doClick();
				}
				pnl[0].onSelectionStateChanged(true);
			});
			assertTrue(ctrl.open(new SerialPortOverTcp(), "tcp://127.0.0.1:" + standIn.getPort() + " [test]"));
			// Waits up to 15 s, checking every 200 ms, for three points.
			long end = System.currentTimeMillis() + 15000;
			while (values(pnl[0]).size() < 3 && System.currentTimeMillis() < end) Thread.sleep(200);
			List<Number> shown = values(pnl[0]);
			assertTrue("points while shown: " + shown, shown.size() >= 3);
			assertTrue("the counter counts up: " + shown,
					shown.get(shown.size() - 1).doubleValue() > shown.get(0).doubleValue());

			SwingUtilities.invokeAndWait(() -> pnl[0].onSelectionStateChanged(false));
			// The pause lets a read already under way land before the count is taken; the count
			// must then hold for 3 s.
			Thread.sleep(500);
			int left = values(pnl[0]).size();
			Thread.sleep(3000);
			assertEquals("no points once the tab is left", left, values(pnl[0]).size());
		} finally {
			ctrl.close();
			standIn.close();
			SwingUtilities.invokeAndWait(() -> {
				// Skipped if building the frame failed before it was assigned.
				if (frame[0] != null) frame[0].dispose();
			});
		}
	}

	/** The Y values of every series of the chart in the panel's JFXPanel. */
	private static List<Number> values(PnlChart2 pnl) throws Exception {
		JFXPanel fx = all(pnl, JFXPanel.class).get(0);
		// The chart lookup and the series walk run on the JavaFX thread; the future carries the
		// values back and is waited on for at most 5 s.
		CompletableFuture<List<Number>> result = new CompletableFuture<>();
		Platform.runLater(() -> {
			List<Number> values = new ArrayList<>();
			LineChart<?, ?> chart = (LineChart<?, ?>) fx.getScene().getRoot().lookup(".chart");
			for (XYChart.Series<?, ?> series : chart.getData()) {
				for (XYChart.Data<?, ?> data : series.getData()) values.add((Number) data.getYValue());
			}
			result.complete(values);
		});
		return result.get(5, TimeUnit.SECONDS);
	}

	/**
	 * Depth-first over the whole tree, in component order, nested containers included.
	 */
	private static <T> List<T> all(Container container, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Component component : container.getComponents()) {
			if (type.isInstance(component)) found.add(type.cast(component));
			if (component instanceof Container) found.addAll(all((Container) component, type));
		}
		return found;
	}
}
