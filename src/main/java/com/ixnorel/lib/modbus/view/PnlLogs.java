/*
 * Shows a Modbus device's log records in a read-only, sortable table and keeps it in step with the
 * device. ModbusCtrl reports port open and close, and new records arrive through onNewLogsFound,
 * which adds them on the Swing event thread. Opening the port starts a full sync: the table is
 * cleared, the controller's logs are reset and all records are read again on a worker thread.
 * While the panel is connected and "Automatic sync" is checked, a one-second Swing timer starts
 * incremental refreshes on background threads, only one at a time. The panel can also export the
 * table to CSV, and it can erase the logs or counters by writing fixed values to holding registers
 * and then syncing again.
 */
package com.ixnorel.lib.modbus.view;

import com.emb.lib.DlgFileChooser;
import com.ixnorel.lib.common.serial.model.SerialPortException;
import com.ixnorel.lib.modbus.ctrl.ModbusCtrl;
import com.ixnorel.lib.modbus.ctrl.ModbusLogs;
import com.ixnorel.lib.modbus.model.ILogFormatter;
import com.ixnorel.lib.modbus.model.ModbusField;
import com.ixnorel.lib.modbus.model.ModbusLogRecord;

import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Vector;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableRowSorter;

@SuppressWarnings("serial")
public class PnlLogs extends JPanel implements ModbusCtrl.IModbusCtrl, ModbusLogs.IModbusLogs, IPanelSelection, ActionListener {

	private final static Logger LOGGER=Logger.getLogger("global");
	private static final long serialVersionUID = 1622403300812123085L;
	private final static int TABLE_IDX_NUMBER=0;
	private final static int TABLE_IDX_TIME_AND_DATE=1;
	private final static int TABLE_IDX_ID=2;
	private final static int TABLE_IDX_NAME=3;
	private final static int TABLE_IDX_VALUE1=4;
	private final static int TABLE_IDX_VALUE2=5;
	private final static String SEPARATOR=",";
	private final ModbusCtrl mCtrl;
	/**
	 * Port callbacks write this flag, and both the timer and worker threads read it, so it is
	 * volatile.
	 */
	private volatile boolean mIsConnected;
	private JCheckBox mCheckAutomaticSync;
	private DefaultTableModel mTableEventsModel;
	private JTable mTableEvents;
	/**
	 * Stops a timer tick from starting a second read thread while one is still running.
	 * actionPerformed sets it on the event thread and the worker clears it.
	 */
	private volatile boolean mIsThreadRunning;
	private final Preferences mPrefs;
	/**
	 * Class.toString() includes the "class " prefix, so the key is the lowercased "class " plus
	 * the qualified name plus a dot.
	 */
	private String mPrefPrefix;
	private ILogFormatter mLogFormatter;
	private boolean mIsShowEraseAll;
	private ModbusField mEraseLogsField;
	private ModbusField mEraseCountersField;
	private JButton mBtnSyncWithDevice;
	
	
	/**
	 * Create the panel.
	 */
	public PnlLogs(ModbusCtrl ctrl,ILogFormatter logFormatter,boolean showEraseAll,Preferences pref){
		mIsConnected=false;
		mIsThreadRunning=false;
		mPrefs=pref;
		mPrefPrefix=getClass().toString().toLowerCase()+".";
		mCtrl=ctrl;
		mIsShowEraseAll=showEraseAll;
		mLogFormatter=logFormatter;
		mCtrl.addListener(this);
		mCtrl.addLogsListener(this);
		// Both erase fields are unsigned 16-bit holding registers accepting 0 to 65535, so the
		// command values written later fit in range.
		mEraseLogsField=new ModbusField(ModbusField.FIELD_TYPE.FIELD, "Erase all logs", 0x0030, ModbusField.MODBUS_TYPE.HOLD_REG, ModbusField.USER_TYPE.U16, null,0, 65535,1, "", null);		
		mEraseCountersField=new ModbusField(ModbusField.FIELD_TYPE.FIELD, "Erase all counters", 0x0033, ModbusField.MODBUS_TYPE.HOLD_REG, ModbusField.USER_TYPE.U16, null,0, 65535,1, "", null);
		initComponents();
		
	}

	private void initComponents(){
		GridBagLayout gridBagLayout = new GridBagLayout();
		// Column 1 and row 6 have weight 1, so the table area takes all spare width and height.
		// The trailing MIN_VALUE entries follow the usual GridBag convention.
		gridBagLayout.columnWidths = new int[]{0, 0,0};
		gridBagLayout.rowHeights = new int[]{0,0,0,0,0,0,0, 0};
		gridBagLayout.columnWeights = new double[]{0.0, 1.0, Double.MIN_VALUE};
		gridBagLayout.rowWeights = new double[]{0.0,0.0,0.0,0.0,0.0,0.0, 1.0, Double.MIN_VALUE};
		setLayout(gridBagLayout);
		
		
		JPanel pnlButtons = new JPanel();
		FlowLayout flowLayout = (FlowLayout) pnlButtons.getLayout();
		flowLayout.setAlignment(FlowLayout.LEFT);
		GridBagConstraints gbc_pnlButtons = new GridBagConstraints();
		gbc_pnlButtons.gridwidth = 2;
		gbc_pnlButtons.insets = new Insets(0, 0, 5, 0);
		gbc_pnlButtons.fill = GridBagConstraints.BOTH;
		gbc_pnlButtons.gridx = 0;
		gbc_pnlButtons.gridy = 0;
		add(pnlButtons, gbc_pnlButtons);
		
		mCheckAutomaticSync = new JCheckBox("Automatic sync");
		pnlButtons.add(mCheckAutomaticSync);
		mCheckAutomaticSync.setSelected(true);
		
		
		mBtnSyncWithDevice = new JButton("Sync with device");
		pnlButtons.add(mBtnSyncWithDevice);
		// Stays disabled until onPortOpen(true) enables it.
		mBtnSyncWithDevice.setEnabled(false);
		mBtnSyncWithDevice.addActionListener(new ActionListener() {
			 public void actionPerformed(ActionEvent e) {
				 onSyncWithDevice();
			 }
		});
		
		
		JButton btnExportToFile = new JButton("Export to file");
		 pnlButtons.add(btnExportToFile);
		 btnExportToFile.addActionListener(new ActionListener() {
			 public void actionPerformed(ActionEvent e) {
				File file=DlgFileChooser.saveFile(PnlLogs.this, mPrefs, mPrefPrefix+"file_path", "Comma Separated Values", "csv");
				if(null==file)return;
				try (FileWriter writer=new FileWriter(file,false)) {
					// After Value2 the header has an empty column, then three device columns,
					// which only the first data row fills.
					writer.write("#"+SEPARATOR+"Time and Date"+SEPARATOR+"ID"+SEPARATOR+"Name"+SEPARATOR+"Value1"+SEPARATOR+"Value2"+SEPARATOR+SEPARATOR+"FW Version"+SEPARATOR+"Serial Nr"+SEPARATOR+"Date and Time"+"\r\n");
					Vector<Vector> vectors =mTableEventsModel.getDataVector();
					String deviceInfo="";
					try{
						Date d=new Date();
						// The two identification reads are joined with a dot. If any read fails,
						// deviceInfo stays empty and every row is written without device data.
						deviceInfo=SEPARATOR+SEPARATOR+mCtrl.readIdentification(2)+"."+mCtrl.readIdentification(128)+SEPARATOR+mCtrl.getDeviceSerial()+SEPARATOR+d.toString();
					}catch(IOException|SerialPortException exc){						
					}
					for(Vector row:vectors){						
						// For example, the first row ends with ",,<fw>,<serial>,<date>". Clearing
						// deviceInfo afterwards means the following rows carry only the six table
						// fields.
						writer.write(row.get(0)+SEPARATOR+row.get(1)+SEPARATOR+row.get(2)+SEPARATOR+row.get(3)+SEPARATOR+row.get(4)+SEPARATOR+row.get(5)+deviceInfo+"\r\n");
						deviceInfo="";
					}
				} catch (IOException e1) {
					e1.printStackTrace();
					JOptionPane.showMessageDialog(PnlLogs.this, e1.getMessage(), "Export to file", JOptionPane.ERROR_MESSAGE);
				}
			 }
		 });

		JButton btnClearTable = new JButton("Clear table");
		pnlButtons.add(btnClearTable);
		btnClearTable.addActionListener(new ActionListener() {
			 public void actionPerformed(ActionEvent e) {
				 mTableEventsModel.getDataVector().clear();
				 mTableEventsModel.fireTableStructureChanged();	    					    								    			
			 }
		});
		
		JButton btnErase = new JButton("Erase logs");
		pnlButtons.add(btnErase);
		btnErase.setVisible(mIsShowEraseAll);
		btnErase.addActionListener(new ActionListener() {
			 public void actionPerformed(ActionEvent e) {
				onEraseLogs();
			 }
		});
		
		JButton btnEraseCounters = new JButton("Erase counters");
		pnlButtons.add(btnEraseCounters);
		btnEraseCounters.setVisible(mIsShowEraseAll);
		btnEraseCounters.addActionListener(new ActionListener() {
			 public void actionPerformed(ActionEvent e) {
				onEraseCounters();
			 }
		});

		
		JScrollPane scrollPane=new JScrollPane();
		// Speeds up wheel scrolling to 16 pixels per unit.
		scrollPane.getVerticalScrollBar().setUnitIncrement(16);
		GridBagConstraints gbc_pnlEventsHolder = new GridBagConstraints();
		gbc_pnlEventsHolder.gridwidth = 2;
		// Spans grid rows 1 to 6, so it includes the weighted row 6 and grows with the panel.
		gbc_pnlEventsHolder.gridheight = 6;
		gbc_pnlEventsHolder.fill = GridBagConstraints.BOTH;
		gbc_pnlEventsHolder.gridx = 0;
		gbc_pnlEventsHolder.gridy = 1;
		add(scrollPane, gbc_pnlEventsHolder);
		
		mTableEvents = new JTable();		
		mTableEvents.setShowGrid(true);
		mTableEvents.setRowHeight(24);
		mTableEvents.setAutoCreateRowSorter(true);
		// Declaring column 0 as Integer lets the sorter order record numbers numerically. Object
		// columns are compared by their text, for example "10" sorts before "9".
		mTableEventsModel=new DefaultTableModel(new Object[][] { }, new String[] {"#", "Time and date", "Address", "Name", "Value1", "Value2" }) {	    							
			private static final long serialVersionUID = -8758596760953369380L;
			@Override
			public boolean isCellEditable(int row, int column) {
				return false;
			}
			@Override
			public Class<?> getColumnClass(int columnIndex) {
				if (columnIndex == 0)return Integer.class;
				return Object.class;					
			}						
		};	    					
		mTableEvents.setModel(mTableEventsModel);			
		mTableEvents.setRowSorter(new TableRowSorter<>(mTableEventsModel));			
		setTableColumnWidth();
		
		scrollPane.setViewportView(mTableEvents);
		// Calls actionPerformed on the event thread every 1000 ms for the life of the panel.
		new Timer(1000,this).start();
	}
	
	
	/**
	 * Failures are only printed, so a failed refresh leaves the table as it was.
	 */
	private void onReadLogs(){
		try {
			mCtrl.refreshLogs();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}
	
	/**
	 * The table is cleared on the event thread, and the device I/O runs on a separate thread so
	 * the UI stays responsive. The reset makes refreshLogs report every record again through
	 * onNewLogsFound.
	 */
	private void onSyncWithDevice(){
		SwingUtilities.invokeLater(new Runnable(){
			@Override
			public void run() {
				mTableEventsModel.getDataVector().clear();
				// A structure change makes the JTable rebuild its columns from the model, so the
				// fixed widths are applied again.
				mTableEventsModel.fireTableStructureChanged();
				setTableColumnWidth();
				new Thread(new Runnable(){
					@Override
					public void run() {
						mCtrl.resetLogs();
						onReadLogs();				
					}						
				},"Read logs").start();									
			}				
		});				
	}
	private void onEraseLogs(){
		try{
			// If the write fails, an error dialog is shown and the method returns without syncing.
			// On success, the table is reloaded from the device.
			mCtrl.writeField(mEraseLogsField, 0x43BC);
		}catch(IOException|SerialPortException e){
			e.printStackTrace();
			JOptionPane.showMessageDialog(this, e.getMessage(), "Erase logs", JOptionPane.ERROR_MESSAGE);
			return;
		}
		onSyncWithDevice();
	}
	private void onEraseCounters(){
		try{			
			// Behaves like onEraseLogs, but writes to the counters register.
			mCtrl.writeField(mEraseCountersField, 0xD19C);
		}catch(IOException|SerialPortException e){
			e.printStackTrace();
			JOptionPane.showMessageDialog(this, e.getMessage(), "Erase counters", JOptionPane.ERROR_MESSAGE);
			return;
		}
		onSyncWithDevice();
	}
	
	/**
	 * Number, time and address columns have fixed widths, and the value columns range from 80 to
	 * 120 pixels. The name column's large preferred width lets it absorb the remaining space.
	 */
	private void setTableColumnWidth(){
		mTableEvents.getColumnModel().getColumn(TABLE_IDX_NUMBER).setMinWidth(50);
		mTableEvents.getColumnModel().getColumn(TABLE_IDX_NUMBER).setMaxWidth(50);		
		mTableEvents.getColumnModel().getColumn(TABLE_IDX_TIME_AND_DATE).setMinWidth(200);
		mTableEvents.getColumnModel().getColumn(TABLE_IDX_TIME_AND_DATE).setMaxWidth(200);	
		mTableEvents.getColumnModel().getColumn(TABLE_IDX_ID).setMinWidth(70);
		mTableEvents.getColumnModel().getColumn(TABLE_IDX_ID).setMaxWidth(70);	
		mTableEvents.getColumnModel().getColumn(TABLE_IDX_NAME).setPreferredWidth(512);
		mTableEvents.getColumnModel().getColumn(TABLE_IDX_VALUE1).setMinWidth(80);
		mTableEvents.getColumnModel().getColumn(TABLE_IDX_VALUE1).setMaxWidth(120);	
		mTableEvents.getColumnModel().getColumn(TABLE_IDX_VALUE1).setPreferredWidth(120);
		mTableEvents.getColumnModel().getColumn(TABLE_IDX_VALUE2).setMinWidth(80);
		mTableEvents.getColumnModel().getColumn(TABLE_IDX_VALUE2).setMaxWidth(120);	
		mTableEvents.getColumnModel().getColumn(TABLE_IDX_VALUE2).setPreferredWidth(120);
		
	}
	private void setPortConnectionState(boolean state){		
		mBtnSyncWithDevice.setEnabled(state);
	}
	
	/**
	 * A failed open (false) keeps the sync button disabled and starts no sync.
	 */
	@Override
	public void onPortOpen(boolean result) {
		mIsConnected=result;
		setPortConnectionState(result);
		if(result)onSyncWithDevice();		
	}

	@Override
	public void onPortClose() {
		mIsConnected=false;
		setPortConnectionState(false);
	}

	@Override
	public void onRxPkt() {}

	@Override
	public void onTxPkt() {}

	/**
	 * The lost-record count is ignored.
	 */
	@Override
	public void onLogsLost(int count){
	}
	
	@Override
	public void onNewLogsFound(final List<ModbusLogRecord> logs) {
		SwingUtilities.invokeLater(new Runnable(){
			@Override
			public void run() {
				for(int i=logs.size()-1;i>=0;i--){
					ModbusLogRecord log=logs.get(i);
					mTableEventsModel.insertRow(0, new Object[]{
									log.getIdx(),
									log.getDateAndTime(),
									String.format("0x%04X", log.getIdentifier()),
									mLogFormatter.getName(log),
									mLogFormatter.getFormattedValue1(log),
									mLogFormatter.getFormattedValue2(log),
					});			
				}
				// Logs both the batch size and the table's total row count after the insert.
				LOGGER.info("Found "+logs.size()+" logs, total:"+mTableEventsModel.getRowCount());							
			}		
		});	
	}


	@Override
	public void onSelectionStateChanged(boolean state) {
		
	}

	/**
	 * Runs on each timer tick and skips when disconnected, when auto sync is off, or while a read
	 * is still running.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {		
		if(!mIsConnected)return;	
		if(!mCheckAutomaticSync.isSelected())return;
		if(mIsThreadRunning)return;
		// Setting the flag before the thread starts makes the next tick skip if this read is not
		// yet finished.
		mIsThreadRunning=true;
		new Thread(new Runnable(){
			@Override
			public void run() {
				// Checks the connection again because the port may have closed between the tick
				// and the start of the thread.
				if(mIsConnected)onReadLogs();
				// Cleared even if no read happened, so the next tick can try again.
				mIsThreadRunning=false;
			}			
		}).start();
		
	}
	
	
	

}
