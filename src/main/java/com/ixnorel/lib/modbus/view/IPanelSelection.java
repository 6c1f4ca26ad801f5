package com.ixnorel.lib.modbus.view;

/** A panel told when its tab is shown or left. */
public interface IPanelSelection {
	void onSelectionStateChanged(boolean state);
}
