/*
 * Splits the loader's flat field list into one PnlFields tab per GROUP entry, each holding that
 * group and the non-group fields that follow it. This panel keeps its own selection flag. Whenever
 * that flag or the chosen tab changes, every sub-panel is told it is selected only if it is the
 * shown tab and this panel itself is selected.
 */
package com.ixnorel.lib.modbus.view;

import com.ixnorel.lib.common.IxnorelTypes;
import com.ixnorel.lib.modbus.ctrl.ModbusCtrl;
import com.ixnorel.lib.modbus.model.ModbusField;
import com.ixnorel.lib.modbus.model.ModbusField.FIELD_TYPE;
import com.ixnorel.lib.modbus.model.ModbusTableLoader;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/** A sub-tab (PnlFields) for each group of the field table; only the shown one is told it is selected. */
@SuppressWarnings("serial")
public class PnlVariables extends JPanel implements IPanelSelection {

	private final List<PnlFields> mPanels = new ArrayList<>();
	private final boolean mIsDeveloperMode;
	private final JTabbedPane mTabs = new JTabbedPane(JTabbedPane.TOP);
	private boolean mIsSelected = false;

	public PnlVariables(ModbusCtrl ctrl, ModbusTableLoader tableLoader, boolean developerMode, Preferences prefs,
			IxnorelTypes.Device device) {
		mIsDeveloperMode = developerMode;
		setLayout(new BorderLayout(0, 0));
		add(mTabs, BorderLayout.CENTER);

		List<ModbusField> fields = tableLoader.getFields();
		// Fields before the first GROUP are skipped. For example, [G1, a, b, G2, c] gives tab G1
		// with [G1, a, b] and tab G2 with [G2, c].
		for (int i = 0; i < fields.size(); i++) {
			ModbusField group = fields.get(i);
			if (group.getFieldType() != FIELD_TYPE.GROUP) {
				continue;
			}
			List<ModbusField> groupFields = new ArrayList<>();
			groupFields.add(group);
			while (i + 1 < fields.size() && fields.get(i + 1).getFieldType() != FIELD_TYPE.GROUP) {
				// Advancing i here means the outer loop resumes at the next GROUP, so no field is
				// put in two tabs.
				groupFields.add(fields.get(++i));
			}
			PnlFields pnl = new PnlFields(ctrl, group, groupFields, prefs, device);
			mPanels.add(pnl);
			mTabs.addTab(group.getName(), pnl);
		}
		// The listener is added after all tabs, so adding the first tab, which changes the
		// selection, notifies no panel during construction.
		mTabs.addChangeListener(e -> updateSelection());
	}

	private void updateSelection() {
		int idx = mTabs.getSelectedIndex();
		for (int i = 0; i < mPanels.size(); i++) {
			// With no tabs idx is -1, and when this panel is not selected every sub-panel gets
			// false.
			mPanels.get(i).onSelectionStateChanged(mIsSelected && i == idx);
		}
	}

	@Override
	public void onSelectionStateChanged(boolean state) {
		mIsSelected = state;
		updateSelection();
	}
}
