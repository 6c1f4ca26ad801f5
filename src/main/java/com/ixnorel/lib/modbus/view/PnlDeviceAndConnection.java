/*
 * Keeps a list of serial-over-TCP connections (host, port, name) through SerialPortOverTcp's
 * static list, opens one through ModbusCtrl on a worker thread, and closes it. Once a port opens,
 * a second thread reads product, firmware version and serial number through Modbus identification
 * and compares the firmware with the version given to the constructor. Results reach the labels
 * through SwingUtilities.invokeLater. Button states follow mIsConnected and mIsConnecting through
 * setConnectionState.
 */
package com.ixnorel.lib.modbus.view;

import com.ixnorel.lib.common.IxnorelTypes;
import com.ixnorel.lib.common.Version;
import com.ixnorel.lib.common.serial.ctrl.SerialPortOverTcp;
import com.ixnorel.lib.modbus.ctrl.ModbusCtrl;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/** The saved serial-over-TCP connections, connect and disconnect, and what the connected device tells. */
@SuppressWarnings("serial")
public class PnlDeviceAndConnection extends JPanel implements ModbusCtrl.IModbusCtrl, IPanelSelection {

	/**
	 * Shown in the device labels when nothing is known.
	 */
	private static final String NONE = "-";
	private final ModbusCtrl mCtrl;
	private final Version mFw;
	private final boolean mOption1, mOption2, mOption3; // kept for the caller, used by nothing here
	private final IxnorelTypes.Device mDevice;
	private final Preferences mPrefs;
	private JComboBox<SerialPortOverTcp.Connection> mComboConnections;
	private JTextField mTextHost, mTextPort, mTextName;
	private JButton mBtnConnect, mBtnDisconnect, mBtnRemove;
	private JLabel mLblProduct, mLblFwVersion, mLblSerialNr, mLblFwState;
	/**
	 * mIsConnecting keeps Connect disabled while an open is in progress.
	 */
	private boolean mIsConnected = false, mIsConnecting = false;

	public PnlDeviceAndConnection(ModbusCtrl ctrl, Version fw, boolean option1, boolean option2, boolean option3,
			IxnorelTypes.Device device, Preferences prefs) {
		mCtrl = ctrl;
		mFw = fw;
		mOption1 = option1;
		mOption2 = option2;
		mOption3 = option3;
		mDevice = device;
		mPrefs = prefs;
		initComponents();
		// With null nothing matches, so the combo keeps its default selection, the first entry
		// added.
		reloadConnections(null);
		mCtrl.addListener(this);
	}

	private void initComponents() {
		setLayout(new GridBagLayout());
		int y = 0;
		add(new JLabel("Connection:"), 0, y, 1);
		mComboConnections = new JComboBox<>();
		add(mComboConnections, 1, y, 3);
		mBtnConnect = new JButton("Connect");
		mBtnConnect.addActionListener(e -> onConnect());
		add(mBtnConnect, 4, y, 1);
		mBtnDisconnect = new JButton("Disconnect");
		// Closes on the Swing thread; the buttons and labels update when onPortClose comes back.
		mBtnDisconnect.addActionListener(e -> mCtrl.close());
		add(mBtnDisconnect, 5, y, 1);
		mBtnRemove = new JButton("Remove");
		mBtnRemove.addActionListener(e -> onRemove());
		add(mBtnRemove, 6, y++, 1);

		add(new JLabel("Host:"), 0, y, 1);
		mTextHost = new JTextField("127.0.0.1", 12);
		add(mTextHost, 1, y, 1);
		add(new JLabel("Port:"), 2, y, 1);
		mTextPort = new JTextField(6);
		add(mTextPort, 3, y, 1);
		add(new JLabel("Name:"), 4, y, 1);
		mTextName = new JTextField(10);
		add(mTextName, 5, y, 1);
		JButton btnAdd = new JButton("Add");
		btnAdd.addActionListener(e -> onAdd());
		add(btnAdd, 6, y++, 1);

		mLblProduct = addInfo("Product:", y++);
		mLblFwVersion = addInfo("Firmware version:", y++);
		mLblSerialNr = addInfo("Serial number:", y++);
		mLblFwState = addInfo("Firmware:", y++);

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridy = y;
		gbc.weighty = 1;
		gbc.gridx = 7;
		gbc.weightx = 1;
		// An empty panel in column 7, below the last row, with weight 1 both ways takes the spare
		// space, so the rows stay packed at the top left.
		add(new JPanel(), gbc);
		setConnectionState(false);
	}

	/**
	 * Places a component at column x and row y, spanning width columns, stretched horizontally,
	 * anchored left, with a 5-pixel margin.
	 */
	private void add(Component component, int x, int y, int width) {
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = x;
		gbc.gridy = y;
		gbc.gridwidth = width;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.insets = new Insets(5, 5, 5, 5);
		add(component, gbc);
	}

	/**
	 * Adds a caption in column 0 and a value label spanning columns 1 to 5, starting at NONE.
	 */
	private JLabel addInfo(String name, int y) {
		add(new JLabel(name), 0, y, 1);
		JLabel lbl = new JLabel(NONE);
		add(lbl, 1, y, 5);
		return lbl;
	}

	private void reloadConnections(String selected) {
		// Rebuilt from SerialPortOverTcp's list each time; the entry whose connection string
		// equals selected becomes the selection.
		mComboConnections.removeAllItems();
		for (SerialPortOverTcp.Connection connection : SerialPortOverTcp.listConections()) {
			mComboConnections.addItem(connection);
			if (connection.toConnectionString().equals(selected)) {
				mComboConnections.setSelectedItem(connection);
			}
		}
		// Refreshes the buttons, since the number of entries may have changed.
		setConnectionState(mIsConnected);
	}

	private void onAdd() {
		int port;
		try {
			// Only the port has to parse as an int; host and name are taken as typed, trimmed.
			port = Integer.parseInt(mTextPort.getText().trim());
		} catch (NumberFormatException e) {
			JOptionPane.showMessageDialog(this, "The port must be a number.", "Add connection", JOptionPane.ERROR_MESSAGE);
			return;
		}
		SerialPortOverTcp.Connection connection = new SerialPortOverTcp.Connection(mTextHost.getText().trim(), port,
				mTextName.getText().trim());
		SerialPortOverTcp.addConnection(connection);
		// Selects the new entry by its connection string.
		reloadConnections(connection.toConnectionString());
	}

	private void onRemove() {
		SerialPortOverTcp.Connection connection = (SerialPortOverTcp.Connection) mComboConnections.getSelectedItem();
		if (connection != null) {
			SerialPortOverTcp.removeConnection(connection);
			reloadConnections(null);
		}
	}

	private void onConnect() {
		final SerialPortOverTcp.Connection connection = (SerialPortOverTcp.Connection) mComboConnections
				.getSelectedItem();
		if (connection == null) {
			return;
		}
		// Disables Connect right away; the open runs off the Swing thread because it may block.
		mIsConnecting = true;
		setConnectionState(mIsConnected);
		new Thread(() -> {
			// Uses a fresh SerialPortOverTcp for each attempt. open closes any previous port and
			// notifies every listener, this panel included, before it returns.
			boolean result = mCtrl.open(new SerialPortOverTcp(), connection.toConnectionString());
			SwingUtilities.invokeLater(() -> {
				mIsConnecting = false;
				// onPortOpen queued its setConnectionState before open returned, so mIsConnected
				// already holds the result here.
				setConnectionState(mIsConnected);
				if (!result) {
					JOptionPane.showMessageDialog(this, "Unable to connect to " + connection, "Connection",
							JOptionPane.ERROR_MESSAGE);
				}
			});
		}, "Connect").start();
	}

	/**
	 * Connect needs an entry and no open in progress, Remove needs an entry, and Disconnect needs
	 * an open port.
	 */
	private void setConnectionState(boolean connected) {
		mIsConnected = connected;
		boolean hasConnection = mComboConnections.getItemCount() > 0;
		mBtnConnect.setEnabled(!mIsConnecting && hasConnection);
		mBtnRemove.setEnabled(hasConnection);
		mBtnDisconnect.setEnabled(connected);
	}

	private void showDevice(String product, String fwVersion, String serialNr, String fwState) {
		// Label updates go to the Swing thread, since the callers run on worker threads.
		SwingUtilities.invokeLater(() -> {
			mLblProduct.setText(product);
			mLblFwVersion.setText(fwVersion);
			mLblSerialNr.setText(serialNr);
			mLblFwState.setText(fwState);
		});
	}

	/** Reads the device's identification and compares its firmware with the one the tool knows. */
	private void readDevice() {
		try {
			String product = mCtrl.readIdentification(1);
			// The version text is object 2, a dot, then object 128; for example, "1" and "2" give
			// "1.2".
			String fwVersion = mCtrl.readIdentification(2) + "." + mCtrl.readIdentification(128);
			String serialNr = mCtrl.getDeviceSerial();
			Version version = new Version(fwVersion);
			int check = mFw.checkVersion(version.getVersionHi(), version.getVersionLo());
			String fwState = (check < 0 ? "Older than" : check > 0 ? "Newer than" : "The same as")
					+ " the firmware this tool knows (" + mFw + ")";
			showDevice(product, fwVersion, serialNr, fwState);
		} catch (Exception e) {
			showDevice(NONE, NONE, NONE, "Unable to read the device: " + e.getMessage());
		}
	}

	@Override
	public void onPortOpen(boolean result) {
		SwingUtilities.invokeLater(() -> setConnectionState(result));
		if (result) {
			// Reads on its own thread, so the caller of open is not held up by the four
			// identification requests.
			new Thread(this::readDevice, "Read identification").start();
		}
	}

	@Override
	public void onPortClose() {
		SwingUtilities.invokeLater(() -> setConnectionState(false));
		// Resets the labels to NONE; showDevice queues the change itself.
		showDevice(NONE, NONE, NONE, NONE);
	}

	@Override
	public void onRxPkt() {
	}

	@Override
	public void onTxPkt() {
	}

	@Override
	public void onSelectionStateChanged(boolean state) {
	}
}
