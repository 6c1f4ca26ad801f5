/*
 * Builds the SBP200L tool's main view: a tabbed pane with connection, variables, logs and chart
 * panels, and a status bar below, all sharing one ModbusCtrl. The view registers itself as a
 * controller listener but ignores every port and packet callback. A tab-change listener tells each
 * selection-aware tab whether it is now shown, reaching inside a scroll pane when the tab is
 * wrapped in one. Developer mode and stored preferences come from CfgSw. Port checking is enabled
 * on the controller only after all panels are built.
 */
package com.ixnorel.sbp200l.tool.view;

import com.ixnorel.lib.common.IxnorelTypes;
import com.ixnorel.lib.modbus.ctrl.ModbusCtrl;
import com.ixnorel.lib.modbus.model.DefaultLogFormatter;
import com.ixnorel.lib.modbus.view.IPanelSelection;
import com.ixnorel.lib.modbus.view.PnlChart2;
import com.ixnorel.lib.modbus.view.PnlDeviceAndConnection;
import com.ixnorel.lib.modbus.view.PnlLogs;
import com.ixnorel.lib.modbus.view.PnlStatusBar;
import com.ixnorel.lib.modbus.view.PnlVariables;
import com.ixnorel.sbp200l.tool.model.CfgSw;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JViewport;
import javax.swing.border.EtchedBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ViewSbp200lTool extends JPanel implements ModbusCtrl.IModbusCtrl {

	private static final long serialVersionUID = -16307026643279358L;

	private final ModbusCtrl mCtrl;
	private JPanel mPnlConnection;
	private JPanel mPnlVariables;
	private JPanel mPnlLogs;
	private JPanel mPnlChart;
	private JPanel mPnlStatus;

	private static final IxnorelTypes.Device DEVICE = IxnorelTypes.Device.SBP200L;

	/**
	 * Create the pane.
	 */
	public ViewSbp200lTool(ModbusCtrl ctrl) {
		// Kept so initComponents can hand the same controller to every panel it creates.
		mCtrl = ctrl;
		ctrl.addListener(this);
		initComponents();
		setPreferredSize(new Dimension(800, 800));
	}

	private void initComponents() {
		setLayout(new BorderLayout(0, 0));
		
		final JTabbedPane tabbedPane = new JTabbedPane(JTabbedPane.TOP);
		tabbedPane.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent event) {
				int idx = tabbedPane.getSelectedIndex();
				// Each tab gets a call, with true only for the one at the selected index, so the
				// others learn they were hidden.
				for(int i = 0; i < tabbedPane.getComponentCount(); i++){
					try{
						// A tab that is not itself an IPanelSelection throws here and falls
						// through to the scroll-pane lookup below.
						IPanelSelection sel = (IPanelSelection)tabbedPane.getComponent(i);
						sel.onSelectionStateChanged(idx == i);
					} catch(Exception e){
						try{
							// The Device and Connection tab is wrapped in a JScrollPane, so its
							// panel is the viewport's first child. A tab matching neither shape is
							// skipped without notice.
							JScrollPane scroll = (JScrollPane)tabbedPane.getComponent(i);
							JViewport view = scroll.getViewport();
							IPanelSelection sel = (IPanelSelection)view.getComponent(0);
							sel.onSelectionStateChanged(idx == i);
						} catch(Exception e1){
							
						}
					}
				}
			}
		});
		add(tabbedPane);

		mPnlConnection = new PnlDeviceAndConnection(mCtrl, DEVICE.getMainFw().getFw(), false, CfgSw.isDevelopperMode(), CfgSw.isDevelopperMode(),
				DEVICE, CfgSw.getPreferences());
		JScrollPane scrollConnection = new JScrollPane();
		scrollConnection.setViewportView(mPnlConnection);
		tabbedPane.addTab("Device and Connection", null, scrollConnection, null);
		
		mPnlVariables = new PnlVariables(mCtrl, DEVICE.getTableLoader(), CfgSw.isDevelopperMode(), CfgSw.getPreferences(), DEVICE);
		tabbedPane.addTab("Variables", null, mPnlVariables, null);
		
		mPnlLogs = new PnlLogs(mCtrl, new DefaultLogFormatter(DEVICE.getTableLoader()), CfgSw.isDevelopperMode(), 
				CfgSw.getPreferences());
		tabbedPane.addTab("Logs", null, mPnlLogs, null);
		
		mPnlChart = new PnlChart2(mCtrl, DEVICE.getTableLoader(), CfgSw.isDevelopperMode(), CfgSw.getPreferences());
		tabbedPane.addTab("Chart", null, mPnlChart, null);
		
		// The status bar's automatic-update setting reads and writes CfgSw's check-for-update
		// flag.
		mPnlStatus = new PnlStatusBar(mCtrl, new PnlStatusBar.Listener() {
			@Override
			public void setAutomaticUpdate(boolean state) {
				CfgSw.setIsCheckForUpdate(state);
			}

			@Override
			public boolean isAutomaticUpdate() {
				return CfgSw.isCheckForUpdate();
			}
		});
		mPnlStatus.setBorder(new EtchedBorder());
		add(mPnlStatus, BorderLayout.SOUTH);
		
		// switch away and back so the change listener notifies the first tab
		tabbedPane.setSelectedIndex(1);
		tabbedPane.setSelectedIndex(0);
		
		// Called last, after every panel has been built.
		mCtrl.setCheckPort(true);
	}

	/**
	 * Port and packet events are deliberately ignored by this view.
	 */
	@Override
	public void onPortOpen(boolean result) {
		
	}

	@Override
	public void onPortClose() {
		
	}

	@Override
	public void onRxPkt() {

	}

	@Override
	public void onTxPkt() {

	}
}
