/*
 * Shows one group of Modbus fields as a Swing form and keeps it in step with the device through
 * ModbusCtrl. The constructor builds a button bar and a grid with a row per subgroup heading or
 * field, keeping mComponentsView and mComponentsAction aligned by position with mFields, then
 * starts a polling thread. Reads go through internalRefreshAllFields or readField, which raise
 * mIsRefreshing; onDataUpdated applies a reported value only while that flag is up, on the Swing
 * thread, and plays the field's blink indicator on the JavaFX thread. Writes come from each row's
 * Set, Reset or Write button, from Write all, or after loading a tab-separated settings file.
 */
package com.ixnorel.lib.modbus.view;

import com.emb.lib.DlgFileChooser;
import com.ixnorel.lib.common.IxnorelTypes;
import com.ixnorel.lib.common.serial.model.SerialPortException;
import com.ixnorel.lib.modbus.ctrl.ModbusCtrl;
import com.ixnorel.lib.modbus.model.ModbusDateAndTime;
import com.ixnorel.lib.modbus.model.ModbusField;
import com.ixnorel.lib.modbus.model.ModbusField.ATTRIBUTE;
import com.ixnorel.lib.modbus.model.ModbusField.FIELD_TYPE;
import com.ixnorel.lib.modbus.model.ModbusField.MODBUS_TYPE;
import com.ixnorel.lib.modbus.model.ModbusField.USER_TYPE;
import com.toedter.calendar.JDateChooser;
import com.toedter.calendar.JSpinnerDateEditor;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.FocusTraversalPolicy;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.prefs.Preferences;

import javafx.animation.FadeTransition;
import javafx.animation.PauseTransition;
import javafx.animation.SequentialTransition;
import javafx.animation.Transition;
import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Scene;
import javafx.scene.layout.Background;
import javafx.scene.layout.BorderPane;
import javafx.scene.shape.Circle;
import javafx.util.Duration;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JViewport;
import javax.swing.ScrollPaneConstants;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.border.EtchedBorder;

/**
 * Acts as a listener three ways: port open and close events from the controller, selection changes
 * from its container, and data updates from each ModbusField it displays.
 */
public class PnlFields extends JPanel
		implements ModbusCtrl.IModbusCtrl, IPanelSelection, ModbusField.IModbusField {

	private static final long serialVersionUID = 295848923606176727L;
	/**
	 * Controller used for every read and write; the constructor registers this panel on it.
	 */
	private final ModbusCtrl mCtrl;
	/**
	 * Entries in display order; every list below that is indexed by position refers back to this
	 * list.
	 */
	List<ModbusField> mFields;
	/**
	 * Holds, at its field's index, the component that shows or edits the value: a label, spinner,
	 * combo box, date chooser or bitfield panel, or null for groups, subgroups and undefined
	 * entries.
	 */
	List<JComponent> mComponentsView;
	/**
	 * Blink transition for each field at the same index, null where no indicator exists; inserted
	 * from the JavaFX thread by createActionComponent.
	 */
	List<Transition> mComponentsAction;
	/**
	 * Only the holding-register Write buttons; Write all fires their listeners in this order.
	 */
	List<JButton> mWriteButtons;
	/**
	 * Every per-field button, enabled or disabled as a whole by updateComponentState according to
	 * the connection.
	 */
	List<JButton> mButtons;
	private JCheckBox mCheckAutomaticRefresh;
	/**
	 * The three flags are volatile because the polling thread reads them while the Swing thread
	 * and the read methods change them.
	 */
	private volatile boolean mIsPanelVisible = false;
	private volatile boolean mIsConnected = false;
	private volatile boolean mIsRefreshing = false;
	/**
	 * Polling thread started by the constructor; its loop has no exit condition.
	 */
	private final Thread mThreadRefresh;
	/**
	 * When true, every successful write is followed by a full refresh instead of a read of the
	 * written field alone.
	 */
	private boolean mIsRefreshAllFieldsOnWrite = false;
	/**
	 * Formats limits and saved values with at most three decimals and no trailing zeros: 2.5000
	 * gives "2.5", 4.0 gives "4".
	 */
	private DecimalFormat mDecimalFormat = new DecimalFormat("#.###");
	/**
	 * Register 0x0031 described as an unsigned 16-bit holding register, written only by the Reload
	 * default settings button.
	 */
	private ModbusField mReloadDefaultSettings;
	private JButton mBtnReadAll;
	private JButton mBtnWriteAll;
	private JButton mBtnReloadDefaultSettings;
	private Preferences mPref;
	/**
	 * Key prefix built from the class's toString, so it reads "class
	 * com.ixnorel.lib.modbus.view.pnlfields." and is the same for every PnlFields instance.
	 */
	private String mPrefPrefix;
	private IxnorelTypes.Device mDevice;
	/**
	 * Identification values written into the saved file's header line; they keep these initial
	 * texts until updateComponentState reads them successfully.
	 */
	private String mDeviceFwVersion = "XXX.xxx", mDeviceFwSubVersion = "XXX.xxx", mDeviceSerialNr = "XXX.xxx";
	/**
	 * Maps each spinner's editor text field back to its spinner, because focus lands on the text
	 * field while mComponentsView holds the spinner.
	 */
	private Map<Component, Component> mSpinnerMap = new HashMap<>();
	/**
	 * Scroll pane around the field grid; the focus policy scrolls its viewport to bring the next
	 * focused editor into view.
	 */
	private JScrollPane mScrollFields;
	/**
	 * Group entry whose attributes choose the buttons, the refresh defaults and whether reads
	 * happen at all.
	 */
	ModbusField mGroup;

	/**
	 * Builds everything on the calling thread, then starts polling; the field list is used as
	 * given and must not change afterwards, since components are matched to it by position.
	 */
	public PnlFields(ModbusCtrl ctrl, ModbusField group, List<ModbusField> fields, Preferences pref,
			IxnorelTypes.Device device) {
		mCtrl = ctrl;
		mCtrl.addListener(this);
		mGroup = group;
		mFields = fields;
		mDevice = device;

		mComponentsView = new ArrayList<>();
		mComponentsAction = new ArrayList<>();
		mWriteButtons = new ArrayList<>();
		mButtons = new ArrayList<>();
		// Fixed description of register 0x0031 with range 0 to 0xFFFF and step 1; it is not in
		// mFields, so it has no row and this panel never reads it.
		mReloadDefaultSettings = new ModbusField(FIELD_TYPE.FIELD, "Reload default settings", 0x0031, MODBUS_TYPE.HOLD_REG,
				USER_TYPE.U16, null, 0, 0xFFFF, 1, "", null);

		mPref = pref;
		mPrefPrefix = getClass().toString().toLowerCase() + ".";

		// Must run before the thread starts, because the loop reads mCheckAutomaticRefresh, which
		// getPanelButtons creates.
		initComponents();

		// Read only by button listeners, so setting it after the components are built is early
		// enough.
		mIsRefreshAllFieldsOnWrite = mGroup.getAttributes().contains(ATTRIBUTE.REFRESH_ON_WRITE);

		mThreadRefresh = new Thread(new Runnable() {

			@Override
			public void run() {

				while (true) {

					// Polls only when no read is running, a port is open, the panel is selected
					// and the box is ticked; each full read is followed by a one-second pause, so
					// polling runs about once per second plus the read time.
					if (!mIsRefreshing && mIsConnected && mIsPanelVisible && mCheckAutomaticRefresh.isSelected()) {
						internalRefreshAllFields();
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							// Interruptions are printed and the loop keeps running.
							e.printStackTrace();
						}
					}
					try {
						// Short idle wait keeps the loop from spinning while the polling
						// conditions are false.
						Thread.sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}

		});
		mThreadRefresh.start();

	}

	/**
	 * Builds the top bar; the read controls start hidden and appear only when some field can be
	 * read, and the settings buttons exist only for IS_SETTINGS groups, leaving mBtnWriteAll and
	 * mBtnReloadDefaultSettings null otherwise.
	 */
	private JPanel getPanelButtons() {
		JPanel panel = new JPanel();
		FlowLayout flowLayout = (FlowLayout) panel.getLayout();
		flowLayout.setAlignment(FlowLayout.LEFT);

		mCheckAutomaticRefresh = new JCheckBox("Automatic refresh");
		mCheckAutomaticRefresh.setVisible(false);
		// Initial tick comes from the group's REFRESH_AUTO attribute; the polling thread checks
		// this box on every turn.
		mCheckAutomaticRefresh.setSelected(mGroup.getAttributes().contains(ATTRIBUTE.REFRESH_AUTO));
		panel.add(mCheckAutomaticRefresh);

		mBtnReadAll = new JButton("Read all");
		mBtnReadAll.setVisible(false);
		mBtnReadAll.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				refreshAllFields();
			}
		});
		panel.add(mBtnReadAll);

		if (mGroup.getAttributes().contains(ATTRIBUTE.IS_SETTINGS)) {
			mBtnWriteAll = new JButton("Write all");
			mBtnWriteAll.addActionListener(new ActionListener() {

				public void actionPerformed(ActionEvent e) {
					// A separate thread is needed because invokeAndWait, used below for each
					// write, cannot be called from the Swing thread.
					Thread th = new Thread(new Runnable() {

						public void run() {

							// Disables every per-field button while writing; updateComponentState
							// re-enables them at the end.
							for (JButton btn : mButtons) {
								SwingUtilities.invokeLater(() -> btn.setEnabled(false));
							}

							// Refresh-on-write is turned off during the loop so each write reads
							// back only its own field, then at most one full refresh follows.
							boolean temp = mIsRefreshAllFieldsOnWrite;
							mIsRefreshAllFieldsOnWrite = false;
							for (JButton btn : mWriteButtons) {
								for (ActionListener listener : btn.getListeners(ActionListener.class)) {
									try {
										// Calls each Write listener with a null event, which it
										// does not use, and waits for it before the next; a
										// listener reports its own failures in a dialog.
										SwingUtilities.invokeAndWait(() -> listener.actionPerformed(null));
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}
							mIsRefreshAllFieldsOnWrite = temp;
							if (mIsRefreshAllFieldsOnWrite) {
								refreshAllFields();
							}

							// Restores button states on the Swing thread; this also rereads the
							// identification values.
							SwingUtilities.invokeLater(() -> updateComponentState());
						}

					}, "Write all settings");

					th.start();
				}
			});
			panel.add(mBtnWriteAll);

			JButton btnSaveToFile = new JButton("Save to file");
			btnSaveToFile.addActionListener(new ActionListener() {

				public void actionPerformed(ActionEvent e) {

					// A null result ends the action without writing anything.
					File file = DlgFileChooser.saveFile(PnlFields.this, mPref, mPrefPrefix + "save_file", "Settings",
							"set");
					if (file == null) {
						return;
					}

					try (FileWriter writer = new FileWriter(file)) {

						// Add product line at begin
						if (mDevice.getNames()[0] != null) {
							Date d = new Date();
							// Header starts with '#' and the device's first name; loading compares
							// only that prefix, the rest is informational.
							String product = "#" + mDevice.getNames()[0] + " - FW Ver. "
									+ mDeviceFwVersion + "." + mDeviceFwSubVersion + " - Serial Nr. " + mDeviceSerialNr
									+ " - Date and Time. " + d.toString() + "\r\n";
							writer.write(product);
						}

						// Add all the fields
						for (ModbusField field : mFields) {
							// Each FIELD entry gives a line of tab-separated address, name and
							// value; a spinner at 0x001A holding 12.5 yields "0x001A\tName\t12.5".
							// Rows shown as labels or with no component match no branch below and
							// get address and name only.
							if (field.getFieldType() == FIELD_TYPE.FIELD) {
								String str = String.format("0x%04X\t%s", field.getAddress(), field.getName());
								// Component is found by position, relying on mComponentsView
								// staying aligned with mFields.
								JComponent component = mComponentsView.get(mFields.indexOf(field));
								if (component instanceof JDateChooser) {
									JDateChooser dateChooser = (JDateChooser) component;
									if (dateChooser.getDate() == null) {
										continue; // never read nor set: no date to save
									}
									str += "\t" + ModbusDateAndTime.DATE_FORMATTER.format(dateChooser.getDate());
								} else if (component instanceof JComboBox<?>) {
									JComboBox<?> combo = (JComboBox<?>) component;
									str += "\t" + combo.getSelectedItem();
								} else if (component instanceof JSpinner) {
									JSpinner spinner = (JSpinner) component;
									double userValue = ((Number) spinner.getValue()).doubleValue();
									str += "\t" + mDecimalFormat.format(userValue);
								} else if (component instanceof JPanel) {
									int userValue = 0;
									JPanel pnl = (JPanel) component;
									if (field.getUserType() == USER_TYPE.BITFIELD) {
										for (Component cmp : pnl.getComponents()) {
											JCheckBox checkBox = (JCheckBox) cmp;
											String name = checkBox.getText().trim();
											// Checkbox texts start with a one-based bit number
											// before ':', so boxes "1:" and "3:" ticked give 1 + 4
											// = 5.
											int bit = Integer.parseInt(name.substring(0, name.indexOf(':')));
											bit--;
											if (checkBox.isSelected()) {
												userValue += 1 << bit;
											}
										}
									}
									str += "\t" + userValue;
								}

								str += "\r\n";

								writer.write(str);
								// Each line is also echoed to standard output.
								System.out.print(str);
							}
						}

					} catch (IOException e1) {
						e1.printStackTrace();
						// Any write failure is shown in a dialog and ends the save.
						JOptionPane.showMessageDialog(PnlFields.this, e1.getMessage(), "Settings", JOptionPane.ERROR_MESSAGE);
					}
				}
			});
			panel.add(btnSaveToFile);

			JButton btnLoadFromFile = new JButton("Load from file");
			btnLoadFromFile.addActionListener(new ActionListener() {

				public void actionPerformed(ActionEvent e) {

					File file = DlgFileChooser.openFile(PnlFields.this, mPref, mPrefPrefix + "load_file", "Settings",
							"set");
					if (file == null) {
						return;
					}

					// Values go only into the on-screen components; nothing reaches the device
					// unless the user accepts the final Write all prompt.
					try (FileReader fr = new FileReader(file); BufferedReader br = new BufferedReader(fr)) {

						String line = "";
						while ((line = br.readLine()) != null) {
							line = line.trim();
							if (line.isEmpty()) {
								continue;
							}

							if (line.startsWith("#")) {
								// Product line
								if (mDevice.getNames()[0] != null) {
									String fileProdName = line.substring(1); // Skip #
									// Case-insensitive prefix test against the device's first
									// name; a mismatch stops loading, though lines read before the
									// header stay applied.
									if (!fileProdName.toUpperCase()
											.startsWith(mDevice.getNames()[0].toUpperCase())) {
										// Settings file refers to another product
										JOptionPane.showMessageDialog(PnlFields.this,
												"Settings file doesn't match current product.", "Settings",
												JOptionPane.ERROR_MESSAGE);
										return;
									}
								}
								continue;
							}

							String[] split = line.split("\t");
							// split contains |address|name|value
							int addr = Integer.parseInt(split[0].substring(2), 16); // Skip 0x
							// Lines whose address matches no FIELD entry are skipped silently.
							int index = getIndexByAddress(addr);
							if (index >= 0) {
								JComponent component = mComponentsView.get(index);
								ModbusField field = mFields.get(index);
								// The name must also match, ignoring case; an address paired with
								// a different name is skipped.
								if (field.getName().compareToIgnoreCase(split[1]) == 0) {
									if (component instanceof JDateChooser) {
										JDateChooser dateChooser = (JDateChooser) component;
										dateChooser.setDate(ModbusDateAndTime.DATE_FORMATTER.parse(split[2]));
									} else if (component instanceof JComboBox<?>) {
										JComboBox<?> combo = (JComboBox<?>) component;
										combo.setSelectedItem(split[2]);
									} else if (component instanceof JSpinner) {
										JSpinner spinner = (JSpinner) component;
										spinner.setValue(Double.parseDouble(split[2]));
									} else if (component instanceof JPanel) {
										JPanel pnl = (JPanel) component;
										if (field.getUserType() == USER_TYPE.BITFIELD) {
											// Each checkbox is ticked when its bit is set in the
											// saved number: 5 ticks the boxes numbered 1 and 3.
											int value = Integer.parseInt(split[2].trim());
											for (Component cmp : pnl.getComponents()) {
												JCheckBox checkBox = (JCheckBox) cmp;
												String str = checkBox.getText().trim();
												int bit = Integer.parseInt(str.substring(0, str.indexOf(':')));
												bit--;
												checkBox.setSelected((value & (1 << bit)) != 0);
											}
										}
									}
								}
							}
						}

						// mBtnWriteAll exists here because this button is built in the same
						// IS_SETTINGS branch; Yes runs the same Write all thread as the button.
						if (mIsConnected) {
							int result = JOptionPane.showConfirmDialog(PnlFields.this,
									"Write the loaded configuration to device?", "", JOptionPane.YES_NO_OPTION);
							if (result == JOptionPane.YES_OPTION) {
								mBtnWriteAll.doClick();
							}
						}

					} catch (Exception e1) {
						// Any parse or file error ends loading with one dialog; values set before
						// it stay in the form.
						e1.printStackTrace();
						JOptionPane.showMessageDialog(PnlFields.this, "Unable to load the settings file: " + e1.getMessage(),
								"Settings", JOptionPane.ERROR_MESSAGE);
					}

				}
			});
			panel.add(btnLoadFromFile);

			// Init reload default settings button;
			mBtnReloadDefaultSettings = new JButton("Reload default settings");
			// Shown only for groups with IS_SHOW_LOAD_DEFAULT, though it is built for every
			// settings group.
			mBtnReloadDefaultSettings.setVisible(mGroup.getAttributes().contains(ATTRIBUTE.IS_SHOW_LOAD_DEFAULT));
			mBtnReloadDefaultSettings.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					if (JOptionPane.showConfirmDialog(PnlFields.this, "Reload default settings?") != JOptionPane.YES_OPTION) {
						return;
					}
					try {
						// Writes the fixed value 0x7823 to register 0x0031, then rereads the whole
						// group in the background.
						mCtrl.writeField(mReloadDefaultSettings, 0x7823);
						refreshAllFields();
					} catch (IOException | SerialPortException e1) {
						e1.printStackTrace();
						JOptionPane.showMessageDialog(PnlFields.this, e1.getMessage(), "Reload default settings",
								JOptionPane.ERROR_MESSAGE);
					}
				}
			});
			panel.add(mBtnReloadDefaultSettings);
		}

		// Read all and Automatic refresh become visible once any FIELD entry is not SET_ONLY; with
		// none they stay hidden.
		for (ModbusField field : mFields) {
			if (field.getFieldType() == FIELD_TYPE.FIELD
					&& (!field.getAttributes().contains(ATTRIBUTE.SET_ONLY))) {
				mCheckAutomaticRefresh.setVisible(true);
				mBtnReadAll.setVisible(true);
				break;
			}
		}

		return panel;
	}

	/**
	 * Builds the field grid: column 0 holds the name, 1 limits or the value label, 2 the editor or
	 * Set, 3 the unit or Reset, 4 Read, 5 Write and 8 the blink indicator, with column 9 taking
	 * spare width.
	 */
	private JPanel getPanelFields() {

		JPanel panel = new JPanel();
		GridBagConstraints gbc_panel = new GridBagConstraints();
		gbc_panel.gridwidth = 11;
		gbc_panel.fill = GridBagConstraints.BOTH;

		gbc_panel.insets = new Insets(0, 0, 5, 5);
		gbc_panel.gridx = 0;
		gbc_panel.gridy = 0;
		GridBagLayout gridBagLayout = new GridBagLayout();
		gridBagLayout.columnWidths = new int[11];
		gridBagLayout.columnWidths[2] = 16;
		gridBagLayout.columnWidths[4] = 16;
		gridBagLayout.columnWeights = new double[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0 };
		// Two rows beyond one per entry; the last gets weight 1 so the rows stay packed at the
		// top.
		gridBagLayout.rowHeights = new int[mFields.size() + 2];
		gridBagLayout.rowWeights = new double[mFields.size() + 2];
		gridBagLayout.rowWeights[mFields.size() + 1] = 1;
		panel.setLayout(gridBagLayout);

		for (final ModbusField field : mFields) {

			gbc_panel.gridwidth = 1;
			// Every entry, groups included, reports data updates to this panel.
			field.addListener(this);

			switch (field.getFieldType()) {
			// Groups get no row but still take a null slot in both lists.
			case GROUP:
				// Both lists grow by inserting at the entry's own index, which equals the list end
				// only while entries are handled in order and each gets exactly one slot in each
				// list.
				mComponentsView.add(mFields.indexOf(field), null);
				mComponentsAction.add(mFields.indexOf(field), null);
				break;

			case SUBGROUP:
				gbc_panel.gridx = 0;
				// Heading spans the rest of the row.
				gbc_panel.gridwidth = GridBagConstraints.REMAINDER; // End row
				JLabel lbl = new JLabel(field.getName());
				lbl.setForeground(Color.BLUE);
				lbl.setFont(new Font("SansSerif", Font.BOLD, 14));
				panel.add(lbl, gbc_panel);
				gbc_panel.gridy++;

				mComponentsView.add(mFields.indexOf(field), null);
				mComponentsAction.add(mFields.indexOf(field), null);
				break;

			case FIELD:

				JLabel lblName = new JLabel(field.getName());
				lblName.setFont(new Font("SansSerif", Font.ITALIC, 12));

				gbc_panel.gridx = 0;
				panel.add(lblName, gbc_panel);

				gbc_panel.gridx = 8;
				// Indicator is created first, so its transition enters mComponentsAction before
				// anything else for this field; the call blocks until the JavaFX thread has
				// inserted it.
				panel.add(createActionComponent(mFields.indexOf(field)), gbc_panel);

				JLabel lblLimit = new JLabel("[" + mDecimalFormat.format(field.getMinUserValue()) + " - "
						+ mDecimalFormat.format(field.getMaxUserValue()) + "]:");
				lblLimit.setFont(new Font("SansSerif", Font.ITALIC, 12));

				JLabel lblUnit = new JLabel(field.getUnit());

				// Each handled Modbus type adds exactly one view entry for this field, keeping the
				// view list aligned.
				switch (field.getModbusType()) {
				case COIL: {
					final JLabel lblView = new JLabel("...");
					lblView.setFont(new Font("SansSerif", Font.BOLD, 12));
					gbc_panel.gridx = 1;
					panel.add(lblView, gbc_panel);
					mComponentsView.add(mFields.indexOf(field), lblView);

					JButton btnSet = new JButton("Set");
					mButtons.add(btnSet);
					gbc_panel.gridx = 2;
					panel.add(btnSet, gbc_panel);

					JButton btnReset = new JButton("Reset");
					mButtons.add(btnReset);
					gbc_panel.gridx = 3;
					panel.add(btnReset, gbc_panel);

					// TCS coils show the state label and Reset, TCD coils hide the label, and
					// SET_ONLY hides both, leaving Set alone.
					if (field.getUserType() == USER_TYPE.TCS) {
						lblView.setVisible(true);
						btnReset.setVisible(true);
					}

					if (field.getUserType() == USER_TYPE.TCD) {
						lblView.setVisible(false);
					}

					if (field.getAttributes().contains(ATTRIBUTE.SET_ONLY)) {
						lblView.setVisible(false);
						btnReset.setVisible(false);
					}

					btnSet.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							try {
								if (field.getUserType() == USER_TYPE.TCD) {
									// TCD writes two consecutive coils from the field's address:
									// Set sends false then true, Reset true then false; other
									// coils write 1.0 or 0.0 through the field.
									mCtrl.writeCoils(field.getAddress(), 2, new boolean[] { false, true });
								} else {
									mCtrl.writeField(field, 1.0);
								}
								// The coil, or the whole group with refresh-on-write, is read back
								// so the label shows the device's state.
								if (mIsRefreshAllFieldsOnWrite) {
									refreshAllFields();
								} else {
									readField(field);
								}
							} catch (IOException | SerialPortException e1) {
								e1.printStackTrace();
								JOptionPane.showMessageDialog(SwingUtilities.getWindowAncestor(PnlFields.this),
										e1.getMessage(), "Write coils", JOptionPane.ERROR_MESSAGE);
							}
						}
					});
					btnReset.addActionListener(new ActionListener() {

						public void actionPerformed(ActionEvent e) {
							try {
								if (field.getUserType() == USER_TYPE.TCD) {
									mCtrl.writeCoils(field.getAddress(), 2, new boolean[] { true, false });
								} else {
									mCtrl.writeField(field, 0.0);
								}
								if (mIsRefreshAllFieldsOnWrite) {
									refreshAllFields();
								} else {
									readField(field);
								}
							} catch (Exception e1) {
								e1.printStackTrace();
								JOptionPane.showMessageDialog(SwingUtilities.getWindowAncestor(PnlFields.this),
										e1.getMessage(), "Write coils", JOptionPane.ERROR_MESSAGE);
							}
						}
					});

					gbc_panel.gridy++;
				}
					break;

				// Read-only: just a value label, filled by onDataUpdated.
				case DISC_IN: {
					JLabel lblView = new JLabel("...");
					lblView.setFont(new Font("SansSerif", Font.BOLD, 12));
					gbc_panel.gridx = 1;
					panel.add(lblView, gbc_panel);
					mComponentsView.add(mFields.indexOf(field), lblView);
					gbc_panel.gridy++;
				}
					break;

				case IN_REG:
					gbc_panel.gridx = 1;
					panel.add(lblLimit, gbc_panel);

					JLabel lblView = new JLabel("...");
					lblView.setFont(new Font("SansSerif", Font.BOLD, 12));
					gbc_panel.gridx = 2;
					gbc_panel.gridwidth = 1;
					panel.add(lblView, gbc_panel);

					mComponentsView.add(mFields.indexOf(field), lblView);

					// The unit label for input registers is placed in column 3 but stays hidden.
					lblUnit.setVisible(false);

					gbc_panel.gridx = 3;
					gbc_panel.gridwidth = 1;
					panel.add(lblUnit, gbc_panel);
					gbc_panel.gridy++;
					break;

				case HOLD_REG:

					// Add read button
					final JButton btnRead = new JButton("Read");

					// Add write button
					final JButton btnWrite = new JButton("Write");

					final JComponent component;

					// Editor kind follows the user type: date chooser for IEC_TIME, combo of
					// mapped strings for STRING_MAP, a two-column checkbox panel for BITFIELD,
					// otherwise a spinner bounded by the field's range and step that starts at the
					// minimum.
					if (field.getUserType() == USER_TYPE.IEC_TIME) {
						JDateChooser dateChooser = new JDateChooser(null, null, new JSpinnerDateEditor());
						dateChooser.getJCalendar().setTodayButtonVisible(true);
						component = dateChooser;
						lblUnit.setVisible(false);

					} else if (field.getUserType() == USER_TYPE.STRING_MAP) {
						component = new JComboBox<>(field.getMapStrings().toArray());
						lblUnit.setVisible(false);

					} else if (field.getUserType() == USER_TYPE.BITFIELD) {
						JPanel pnl = new JPanel();
						pnl.setBorder(new EtchedBorder());
						GridLayout layout = new GridLayout(0, 2, 5, 0); // 2 cols
						pnl.setLayout(layout);

						for (String str : field.getMapStrings()) {
							// Labels carry the map strings as given; saving, loading, writing and
							// updating all expect each to start with a bit number and ':'.
							pnl.add(new JCheckBox(str + " "));
						}

						component = pnl;
						lblUnit.setVisible(false);

					} else {
						// Add Spinner
						component = new JSpinner(new SpinnerNumberModel(field.getMinUserValue(),
								field.getMinUserValue(), field.getMaxUserValue(), field.getStepSize()));

						// register Key Listener
						try {
							// The cast assumes the spinner's default editor; any failure only
							// loses the Enter shortcut and the focus mapping.
							final JFormattedTextField textField = ((JSpinner.DefaultEditor) ((JSpinner) component)
									.getEditor()).getTextField();

							mSpinnerMap.put(textField, component);

							textField.addKeyListener(new KeyListener() {

								@Override
								public void keyTyped(KeyEvent e) {
									// Enter moves focus to the next editor and, when connected,
									// writes this field by clicking its Write button.
									if (e.getKeyChar() == '\n') {
										textField.transferFocus();
										if (mIsConnected) {
											btnWrite.doClick();
										}
									}
								}

								@Override
								public void keyReleased(KeyEvent e) {
								}

								@Override
								public void keyPressed(KeyEvent e) {
								}
							});
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					// Bit fields is different
					if (field.getUserType() == USER_TYPE.BITFIELD) {
						// Bitfield panels span columns 1 and 2, with no limits or unit label.
						gbc_panel.gridx = 1;
						gbc_panel.gridwidth = 2;
						component.setFont(new Font("SansSerif", Font.BOLD, 12));
						panel.add(component, gbc_panel);
						mComponentsView.add(mFields.indexOf(field), component);
						gbc_panel.gridwidth = 1;
					} else {
						gbc_panel.gridx = 1;
						panel.add(lblLimit, gbc_panel);

						gbc_panel.gridx = 2;
						component.setFont(new Font("SansSerif", Font.BOLD, 12));
						panel.add(component, gbc_panel);
						mComponentsView.add(mFields.indexOf(field), component);

						gbc_panel.gridx = 3;
						panel.add(lblUnit, gbc_panel);
					}

					// Read and Write fill only horizontally; fill goes back to BOTH for the
					// following rows.
					gbc_panel.fill = GridBagConstraints.HORIZONTAL;

					mButtons.add(btnRead);
					gbc_panel.gridx = 4;
					panel.add(btnRead, gbc_panel);

					mButtons.add(btnWrite);
					mWriteButtons.add(btnWrite);
					gbc_panel.gridx = 5;
					panel.add(btnWrite, gbc_panel);

					gbc_panel.fill = GridBagConstraints.BOTH;

					btnRead.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							try {
								readField(field);
							} catch (IOException | SerialPortException e1) {
								e1.printStackTrace();
								JOptionPane.showMessageDialog(SwingUtilities.getWindowAncestor(PnlFields.this),
										e1.getMessage(), "Read holding registers", JOptionPane.ERROR_MESSAGE);
							}
						}
					});
					btnWrite.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							try {
								// Fetches the component by position when clicked rather than
								// capturing it.
								JComponent component = mComponentsView.get(mFields.indexOf(field));
								if (component instanceof JDateChooser) {
									JDateChooser dateChooser = (JDateChooser) component;
									mCtrl.writeField(field, dateChooser.getDate());
								} else if (component instanceof JComboBox<?>) {
									JComboBox<?> combo = (JComboBox<?>) component;
									mCtrl.writeField(field, combo.getSelectedItem());
								} else if (component instanceof JSpinner) {
									JSpinner spinner = (JSpinner) component;
									double userValue = ((Number) spinner.getValue()).doubleValue();
									mCtrl.writeField(field, userValue);
								} else if (component instanceof JPanel) {
									// Bitfield value is the sum of the ticked bits, so boxes 2 and
									// 4 give 2 + 8 = 10.
									double userValue = 0;
									JPanel pnl = (JPanel) component;
									if (field.getUserType() == USER_TYPE.BITFIELD) {
										for (Component cmp : pnl.getComponents()) {
											JCheckBox checkBox = (JCheckBox) cmp;
											String str = checkBox.getText().trim();
											int bit = Integer.parseInt(str.substring(0, str.indexOf(':')));
											bit--;
											if (checkBox.isSelected()) {
												userValue += (1 << bit);
											}
										}
									}
									mCtrl.writeField(field, userValue);
								}

								if (mIsRefreshAllFieldsOnWrite) {
									refreshAllFields();
								} else {
									readField(field);
								}
							} catch (Exception e1) {
								e1.printStackTrace();
								JOptionPane.showMessageDialog(SwingUtilities.getWindowAncestor(PnlFields.this),
										e1.getMessage(), "Write holding registers", JOptionPane.ERROR_MESSAGE);
							}
						}
					});
					gbc_panel.gridy++;
					break;

				case UNDEFINED:
					mComponentsView.add(mFields.indexOf(field), null);
					mComponentsAction.set(mFields.indexOf(field), null); // its action was added with the field
					break;
				default:
					break;
				}

				break;

			case UNDEFINED:
				mComponentsView.add(mFields.indexOf(field), null);
				mComponentsAction.add(mFields.indexOf(field), null);
				break;
			default:
				break;
			}
		}

		// Replaces component order for Tab: only spinners and combo boxes take focus, in field
		// order.
		panel.setFocusTraversalPolicyProvider(true);

		panel.setFocusTraversalPolicy(new FocusTraversalPolicy() {

			// Scrolls when the component lies partly outside the viewport, then returns the
			// spinner's text field instead of the spinner. With the view at y 100 and height 200,
			// a component spanning 280 to 310 ends past 300 and is scrolled into view.
			private Component getFocusable(Component component) {

				if (component != null) {

					JViewport viewPort = mScrollFields.getViewport();
					Point viewPosition = viewPort.getViewPosition();
					Dimension viewSize = viewPort.getExtentSize();
					double minY = viewPosition.getY();
					double maxY = minY + viewSize.getHeight();

					Rectangle bounds = component.getBounds();
					double boundMinY = bounds.getMinY();
					double boundMaxY = bounds.getMaxY();

					// Logs the ranges to standard output on each call.
					System.out.println(
							"minY=" + minY + ", maxY=" + maxY + " boundMinY=" + boundMinY + ", boundMaxY=" + boundMaxY);

					if (minY > boundMinY || maxY < boundMaxY) {
						mScrollFields.getViewport().scrollRectToVisible(bounds);
					}

					// If we have a spinner ... search the text component!!!
					if (component instanceof JSpinner) {
						component = ((JSpinner.DefaultEditor) ((JSpinner) component).getEditor()).getTextField();
					}
				}
				return component;
			}

			@Override
			public Component getLastComponent(Container container) {
				for (int i = mComponentsView.size() - 1; i >= 0; i--) {
					JComponent currentComponent = mComponentsView.get(i);
					if (currentComponent instanceof JSpinner || currentComponent instanceof JComboBox) {
						return (getFocusable(currentComponent));
					}
				}
				return null;
			}

			@Override
			public Component getFirstComponent(Container container) {
				for (int i = 0; i < mComponentsView.size(); i++) {
					JComponent currentComponent = mComponentsView.get(i);
					if (currentComponent instanceof JSpinner || currentComponent instanceof JComboBox) {
						return getFocusable(currentComponent);
					}
				}

				return null;
			}

			@Override
			public Component getDefaultComponent(Container container) {
				return getFirstComponent(container);
			}

			@Override
			public Component getComponentBefore(Container container, Component component) {

				// The focused component is usually a spinner's text field, absent from
				// mComponentsView, so it is mapped back through mSpinnerMap; components found in
				// neither give null.
				int index = mComponentsView.indexOf(component);
				// Try with spinner text field component
				if (index < 0) {
					Component spinner = mSpinnerMap.get(component);
					if (spinner != null)
					index = mComponentsView.indexOf(spinner);
				}

				if (index >= 0) {
					for (int i = index - 1; i >= 0; i--) {
						JComponent currentComponent = mComponentsView.get(i);
						if (currentComponent instanceof JSpinner || currentComponent instanceof JComboBox) {
							return getFocusable(currentComponent);
						}
					}
					// Null when no editor comes earlier.
					return null;

				} else {
					return null;
				}
			}

			@Override
			public Component getComponentAfter(Container container, Component component) {

				int index = mComponentsView.indexOf(component);
				// Try with spinner text field component
				if (index < 0) {
					Component spinner = mSpinnerMap.get(component);
					if (spinner != null)
					index = mComponentsView.indexOf(spinner);
				}

				if (index >= 0) {
					for (int i = index + 1; i < mComponentsView.size(); i++) {
						JComponent currentComponent = mComponentsView.get(i);
						if (currentComponent instanceof JSpinner || currentComponent instanceof JComboBox) {
							return getFocusable(currentComponent);
						}
					}

					return null;

				} else {
					return null;
				}
			}
		});

		return panel;
	}

	/**
	 * Stacks the button bar in row 0 and the scrollable field grid in row 1, which takes all extra
	 * space; SET_ONLY groups build the bar but never add it.
	 */
	private void initComponents() {
		GridBagLayout gridBagLayout = new GridBagLayout();
		gridBagLayout.columnWidths = new int[1];
		if (mGroup.getAttributes().contains(ATTRIBUTE.SET_ONLY)) {
			gridBagLayout.rowHeights = new int[2];
		} else {
			gridBagLayout.rowHeights = new int[2];
			// Fixed 48-pixel height for the bar row when the bar is shown.
			gridBagLayout.rowHeights[0] = 48;
		}
		gridBagLayout.columnWeights = new double[] { 1 };
		gridBagLayout.rowWeights = new double[] { 0, 1 };
		setLayout(gridBagLayout);

		JScrollPane scrollButtons = new JScrollPane();
		// The bar never scrolls vertically, so a narrow panel scrolls it sideways.
		scrollButtons.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
		// Built even when not added, so mBtnReadAll and mCheckAutomaticRefresh exist for
		// updateComponentState and the polling thread.
		JPanel pnlButtons = getPanelButtons();
		scrollButtons.setViewportView(pnlButtons);
		GridBagConstraints gbc_scrollButtons = new GridBagConstraints();
		gbc_scrollButtons.fill = GridBagConstraints.BOTH;
		gbc_scrollButtons.gridy = 0;
		gbc_scrollButtons.gridx = 0;

		if (!mGroup.getAttributes().contains(ATTRIBUTE.SET_ONLY)) {
			add(scrollButtons, gbc_scrollButtons);
		}

		mScrollFields = new JScrollPane();
		// 16 pixels per arrow or wheel step.
		mScrollFields.getVerticalScrollBar().setUnitIncrement(16);
		JPanel pnlFields = getPanelFields();
		mScrollFields.setViewportView(pnlFields);
		GridBagConstraints gbc_ScrollFields = new GridBagConstraints();
		gbc_ScrollFields.fill = GridBagConstraints.BOTH;
		gbc_ScrollFields.gridy = 1;
		gbc_ScrollFields.gridx = 0;
		add(mScrollFields, gbc_ScrollFields);
		// Sets the initial enabled states and tries to read the device identification.
		updateComponentState();
	}

	/**
	 * Builds a 16 by 16 transparent JavaFX scene with a blue circle of radius 4 and a 150 ms
	 * blink: fade in 50 ms, hold 50 ms, fade out 50 ms. The blink plays once on creation and is
	 * inserted into mComponentsAction at index on the JavaFX thread.
	 */
	private JFXPanel createActionComponent(final int index) {
		final CountDownLatch latch = new CountDownLatch(1);
		// Creating a JFXPanel also starts the JavaFX runtime that Platform.runLater needs.
		final JFXPanel pnlAction = new JFXPanel();

		Platform.runLater(new Runnable() {

			@Override
			public void run() {

				BorderPane root = new BorderPane();
				root.setBackground(Background.EMPTY);
				Scene scene = new Scene(root, 16, 16);
				scene.setFill(javafx.scene.paint.Color.TRANSPARENT);
				Circle shape = new Circle(4, javafx.scene.paint.Color.BLUE);
				root.setCenter(shape);

				pnlAction.setScene(scene);

				FadeTransition fd1 = new FadeTransition(Duration.millis(50), shape);
				fd1.setFromValue(0);
				fd1.setToValue(1);

				PauseTransition pt = new PauseTransition(Duration.millis(50));

				FadeTransition fd2 = new FadeTransition(Duration.millis(50), shape);
				fd2.setFromValue(1);
				fd2.setToValue(0);

				SequentialTransition st = new SequentialTransition(fd1, pt, fd2);
				st.play();
				mComponentsAction.add(index, st);

				latch.countDown();
			}
		});

		try {
			// Waits until the insert has run, so the next field's entries land after this one; if
			// interrupted, the panel is returned possibly before its transition is in place.
			latch.await();
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}

		return pnlAction;
	}

	/**
	 * Starts a new thread per call so Swing listeners return at once; overlapping calls queue on
	 * the panel's lock.
	 */
	public void refreshAllFields() {

		new Thread(new Runnable() {
			public void run() {
				internalRefreshAllFields();
			}
		}).start();
	}

	/**
	 * Synchronized with readField so only one read of this panel runs at a time; while it runs,
	 * mIsRefreshing lets onDataUpdated apply reported values. Read errors are printed and dropped.
	 */
	private synchronized void internalRefreshAllFields() {
		if (!mIsConnected) {
			return;
		}

		// Set only groups are never read
		if (mGroup.getAttributes().contains(ATTRIBUTE.SET_ONLY)) {
			return;
		}

		mIsRefreshing = true;
		try {
			mCtrl.readFields(mFields);
		} catch (Exception e) {
			e.printStackTrace();
		}
		mIsRefreshing = false;
	}

	/** Reads one field, its update shown as in a refresh of all fields. */
	private synchronized void readField(ModbusField field) throws IOException, SerialPortException {
		// Shares the lock with internalRefreshAllFields, so a button's read waits for a running
		// refresh; errors reach the caller after the flag is cleared.
		mIsRefreshing = true;
		try {
			mCtrl.readField(field);
		} finally {
			mIsRefreshing = false;
		}
	}

	/**
	 * Linear search for the first FIELD entry with this address; groups and subgroups never match,
	 * and -1 means none.
	 */
	private int getIndexByAddress(int addr) {

		for (int i = 0; i < mFields.size(); i++) {
			ModbusField field = mFields.get(i);
			if (field.getFieldType() == FIELD_TYPE.FIELD && field.getAddress() == addr) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Enables controls from the connection flag; mBtnWriteAll and mBtnReloadDefaultSettings are
	 * null for groups without IS_SETTINGS.
	 */
	private void updateComponentState() {

		mBtnReadAll.setEnabled(mIsConnected);

		if (mBtnWriteAll != null) {
			mBtnWriteAll.setEnabled(mIsConnected);
		}

		if (mBtnReloadDefaultSettings != null) {
			mBtnReloadDefaultSettings.setEnabled(mIsConnected);
		}

		for (JButton btn : mButtons) {
			btn.setEnabled(mIsConnected);
		}

		try {
			// Reads identification objects 2 and 128 and the serial number for the file header; on
			// failure the earlier values stay and nothing is reported.
			mDeviceFwVersion = mCtrl.readIdentification(2);
			mDeviceFwSubVersion = mCtrl.readIdentification(128);
			mDeviceSerialNr = mCtrl.getDeviceSerial();

		} catch (IOException | SerialPortException e) {
		}
	}

	@Override
	public void onPortOpen(boolean result) {
		// A failed open also marks the panel disconnected.
		mIsConnected = result;
		if (result) {
			// The read runs on its own thread, so buttons update without waiting for it.
			refreshAllFields();
		}
		updateComponentState();
	}

	@Override
	public void onPortClose() {
		mIsConnected = false;
		updateComponentState();
	}

	/**
	 * Packet events need no handling here.
	 */
	public void onRxPkt() {
	}

	public void onTxPkt() {
	}

	@Override
	public void onSelectionStateChanged(boolean state) {
		// Visibility gates the polling thread; becoming visible triggers one immediate read
		// regardless of the automatic refresh box.
		mIsPanelVisible = state;
		if (state) {
			refreshAllFields();
		}
	}

	@Override
	public void onDataUpdated(ModbusField field) {
		// Updates arriving while this panel is not reading are ignored; the flag is tested now,
		// but the component changes later on the Swing thread.
		if (mIsRefreshing) {
			SwingUtilities.invokeLater(new Runnable() {

				public void run() {
					try {
						// Looks up by position and applies the value according to the component
						// kind.
						JComponent component = mComponentsView.get(mFields.indexOf(field));

						if (component instanceof JDateChooser) {
							JDateChooser dateChooser = (JDateChooser) component;
							dateChooser.setDate((Date) field.getUserValue());
						} else if (component instanceof JComboBox<?>) {
							JComboBox<?> combo = (JComboBox<?>) component;
							combo.setSelectedItem(field.getUserValueAsString());
						} else if (component instanceof JSpinner) {
							JSpinner spinner = (JSpinner) component;
							spinner.setValue(field.getUserValue());
						} else if (component instanceof JLabel) {
							JLabel label = (JLabel) component;
							if (field.isDataValid()) {
								label.setText(field.getUserValueAsString());
							} else {
								// Labels show "Invalid" when the field reports invalid data.
								label.setText("Invalid");
							}
						} else if (component instanceof JPanel) {
							JPanel pnl = (JPanel) component;
							if (field.getUserType() == USER_TYPE.BITFIELD) {
								// Bits map to checkboxes as when saving: value 5 ticks the boxes
								// numbered 1 and 3.
								int value = ((Number) field.getUserValue()).intValue();
								for (Component cmp : pnl.getComponents()) {
									JCheckBox checkBox = (JCheckBox) cmp;
									String str = checkBox.getText().trim();
									int bit = Integer.parseInt(str.substring(0, str.indexOf(':')));
									bit--;
									checkBox.setSelected((value & (1 << bit)) != 0);
								}
							}
						}

					} catch (Exception e) {
						// Lookup or conversion errors become one line on standard output.
						System.out.println("Error updating " + field);
					}
				}
			});

			Platform.runLater(new Runnable() {

				@Override
				public void run() {
					// Replays this field's blink on the JavaFX thread for each accepted update.
					mComponentsAction.get(mFields.indexOf(field)).play();

				}
			});
		}
	}
}
