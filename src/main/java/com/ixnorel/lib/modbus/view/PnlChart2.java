/*
 * Charts selected fields live. Each chartable field in the table gets a check box and a JavaFX
 * series. A Swing timer, running only while the port is open and the tab is shown, starts a worker
 * thread that reads the checked fields through ModbusCtrl and appends time and value points on the
 * JavaFX thread. Connection and tab events arrive through the IModbusCtrl and IPanelSelection
 * callbacks and start or stop the timer. A new connection clears the series and restarts the time
 * axis at zero.
 */
package com.ixnorel.lib.modbus.view;

import com.ixnorel.lib.common.serial.model.SerialPortException;
import com.ixnorel.lib.modbus.ctrl.ModbusCtrl;
import com.ixnorel.lib.modbus.model.ModbusField;
import com.ixnorel.lib.modbus.model.ModbusField.FIELD_TYPE;
import com.ixnorel.lib.modbus.model.ModbusField.MODBUS_TYPE;
import com.ixnorel.lib.modbus.model.ModbusField.USER_TYPE;
import com.ixnorel.lib.modbus.model.ModbusTableLoader;

import java.awt.BorderLayout;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Scene;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.Timer;

/** Plots the chosen readable fields over time, about once a second, while connected and while its tab is shown. */
public class PnlChart2 extends JPanel implements ModbusCtrl.IModbusCtrl, IPanelSelection {

	private static final long serialVersionUID = 4518730915272946130L;
	private final static Logger LOGGER = Logger.getLogger("global");
	private final ModbusCtrl mCtrl;
	private final ModbusTableLoader mTableLoader;
	private final boolean mIsDeveloperMode;
	private final Preferences mPrefs;
	/**
	 * Insertion order keeps the check boxes and series in table order.
	 */
	private final Map<JCheckBox, ModbusField> mChecks = new LinkedHashMap<>();
	private final Map<ModbusField, XYChart.Series<Number, Number>> mSeries = new LinkedHashMap<>();
	/**
	 * Runs onTick on the Swing thread every second; the first tick fires at once because the
	 * constructor sets the initial delay to 0.
	 */
	private final Timer mTimer = new Timer(1000, e -> onTick());
	/**
	 * Created later on the JavaFX thread and touched only inside Platform.runLater.
	 */
	private LineChart<Number, Number> mChart;
	private volatile boolean mIsConnected;
	private volatile boolean mIsPanelVisible;
	/**
	 * True while a read thread is busy, so a tick during a slow read is skipped instead of
	 * starting a second reader.
	 */
	private volatile boolean mIsThreadRunning;
	/**
	 * Origin of the x axis in milliseconds, reset on each successful open.
	 */
	private volatile long mStartTime = System.currentTimeMillis();

	public PnlChart2(ModbusCtrl ctrl, ModbusTableLoader tableLoader, boolean developerMode, Preferences prefs) {
		mCtrl = ctrl;
		mTableLoader = tableLoader;
		mIsDeveloperMode = developerMode;
		mPrefs = prefs;
		mTimer.setInitialDelay(0);
		initComponents();
		mCtrl.addListener(this);
	}

	/** Numeric fields that one read gives: registers as U16, and single bits. */
	private static boolean isChartable(ModbusField field) {
		if (field.getFieldType() != FIELD_TYPE.FIELD) return false;
		MODBUS_TYPE type = field.getModbusType();
		// Registers must be U16, so IEC_TIME, STRING_MAP, BITFIELD and other register types are
		// not plotted; coils and discrete inputs also accept TCS.
		if (type == MODBUS_TYPE.IN_REG || type == MODBUS_TYPE.HOLD_REG) return field.getUserType() == USER_TYPE.U16;
		if (type == MODBUS_TYPE.DISC_IN || type == MODBUS_TYPE.COIL)
			return field.getUserType() == USER_TYPE.U16 || field.getUserType() == USER_TYPE.TCS;
		return false;
	}

	private void initComponents() {
		setLayout(new BorderLayout(0, 0));

		JPanel pnlChecks = new JPanel();
		pnlChecks.setLayout(new BoxLayout(pnlChecks, BoxLayout.Y_AXIS));
		for (ModbusField field : mTableLoader.getFields()) {
			if (!isChartable(field)) continue;
			String name = field.getName() + (field.getUnit().isEmpty() ? "" : " (" + field.getUnit() + ")");
			XYChart.Series<Number, Number> series = new XYChart.Series<>();
			series.setName(name);
			mSeries.put(field, series);
			final JCheckBox check = new JCheckBox(name);
			check.addActionListener(e -> {
				// Copies the selection on the Swing thread, then hands the add or remove to the
				// JavaFX thread, where the chart lives.
				final boolean selected = check.isSelected();
				Platform.runLater(() -> {
					// The chart's creation was queued with Platform.runLater in the constructor
					// before any click could queue this, so mChart is set by the time it runs.
					if (selected) mChart.getData().add(series);
					else mChart.getData().remove(series);
				});
			});
			mChecks.put(check, field);
			pnlChecks.add(check);
		}
		add(new JScrollPane(pnlChecks), BorderLayout.WEST);

		final JFXPanel pnlFx = new JFXPanel();
		add(pnlFx, BorderLayout.CENTER);
		// JavaFX nodes are built on the JavaFX thread, so the chart is made there and set as the
		// panel's scene.
		Platform.runLater(() -> {
			NumberAxis axisX = new NumberAxis();
			axisX.setLabel("Time (s)");
			// The axis range fits the data instead of always including 0, which matters as time
			// grows.
			axisX.setForceZeroInRange(false);
			mChart = new LineChart<>(axisX, new NumberAxis());
			mChart.setAnimated(false);
			mChart.setCreateSymbols(false);
			pnlFx.setScene(new Scene(mChart));
		});
	}

	private void updateReading() {
		// Reads only while connected and shown, so a hidden tab sends no requests.
		if (mIsConnected && mIsPanelVisible) mTimer.start();
		else mTimer.stop();
	}

	private void onTick() {
		if (mIsThreadRunning) return;
		final List<ModbusField> fields = new ArrayList<>();
		for (Map.Entry<JCheckBox, ModbusField> entry : mChecks.entrySet()) {
			if (entry.getKey().isSelected()) fields.add(entry.getValue());
		}
		// With no box checked nothing is read and mIsThreadRunning stays false.
		if (fields.isEmpty()) return;
		mIsThreadRunning = true;
		// Reads on a separate thread because each request can block on the serial port for up to a
		// second per piece of the answer.
		new Thread(() -> {
			readFields(fields);
			mIsThreadRunning = false;
		}, "Chart read").start();
	}

	private void readFields(List<ModbusField> fields) {
		for (ModbusField field : fields) {
			// Checked before each field, so a disconnect or tab change stops the batch between
			// requests.
			if (!mIsConnected || !mIsPanelVisible) return;
			try {
				mCtrl.readField(field);
			} catch (IOException | SerialPortException e) {
				LOGGER.info("Chart read of " + field + ": " + e.getMessage());
				// One failure ends the whole batch; the next tick tries again.
				return;
			}
			final Object value = field.getUserValue();
			if (!(value instanceof Number)) continue;
			// Seconds since mStartTime, taken right after this field's read; for example, 2500 ms
			// gives 2.5.
			final double time = (System.currentTimeMillis() - mStartTime) / 1000.0;
			final XYChart.Series<Number, Number> series = mSeries.get(field);
			Platform.runLater(() -> {
				// Checked again on the JavaFX thread, so no point is added once the connection or
				// the tab is gone.
				if (!mIsConnected || !mIsPanelVisible) return;
				series.getData().add(new XYChart.Data<>(time, (Number) value));
			});
		}
	}

	@Override
	public void onPortOpen(boolean result) {
		mIsConnected = result;
		if (result) {
			// A new connection restarts the time axis at 0 and empties every series on the JavaFX
			// thread.
			mStartTime = System.currentTimeMillis();
			Platform.runLater(() -> mSeries.values().forEach(series -> series.getData().clear()));
		}
		// A failed open sets mIsConnected to false, which stops the timer here.
		updateReading();
	}

	@Override
	public void onPortClose() {
		mIsConnected = false;
		updateReading();
	}

	@Override
	public void onRxPkt() {}

	@Override
	public void onTxPkt() {}

	@Override
	public void onSelectionStateChanged(boolean state) {
		mIsPanelVisible = state;
		updateReading();
	}
}
