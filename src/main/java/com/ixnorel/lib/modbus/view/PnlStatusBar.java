/*
 * Shows a status strip that registers with the ModbusCtrl and turns its callbacks into visual
 * feedback. Port open and close events set the state label text, and each received or sent packet
 * briefly colors the RX or TX indicator. Callbacks may arrive on any thread, so each UI change is
 * posted to the Swing event thread with invokeLater. The checkbox takes its initial state from the
 * Listener and reports each user toggle back to it.
 */
package com.ixnorel.lib.modbus.view;

import com.ixnorel.lib.modbus.ctrl.ModbusCtrl;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/** Connection state, rx and tx activity and the "check for updates" choice. */
@SuppressWarnings("serial")
public class PnlStatusBar extends JPanel implements ModbusCtrl.IModbusCtrl {

	public interface Listener {
		void setAutomaticUpdate(boolean state);

		boolean isAutomaticUpdate();
	}

	private static final Color COLOR_IDLE = Color.LIGHT_GRAY;
	private final ModbusCtrl mCtrl;
	private final Listener mListener;
	private JLabel mLblState;
	private JLabel mLblRx;
	private JLabel mLblTx;
	private Timer mTimerRx;
	private Timer mTimerTx;
	private JCheckBox mCheckUpdate;

	public PnlStatusBar(ModbusCtrl ctrl, Listener listener) {
		mCtrl = ctrl;
		mListener = listener;
		// The components must exist before registration, because onRxPkt and onTxPkt pass mLblRx
		// and mTimerRx as arguments at call time, not later on the event thread.
		initComponents();
		mCtrl.addListener(this);
	}

	private void initComponents() {
		setLayout(new BorderLayout(0, 0));
		JPanel pnlLeft = new JPanel(new FlowLayout(FlowLayout.LEFT));
		add(pnlLeft, BorderLayout.CENTER);

		mLblRx = createIndicator("RX");
		mTimerRx = createFadeTimer(mLblRx);
		pnlLeft.add(mLblRx);
		mLblTx = createIndicator("TX");
		mTimerTx = createFadeTimer(mLblTx);
		pnlLeft.add(mLblTx);

		mLblState = new JLabel("Disconnected");
		pnlLeft.add(mLblState);

		mCheckUpdate = new JCheckBox("Check for updates");
		mCheckUpdate.setSelected(mListener.isAutomaticUpdate());
		// An ActionListener fires on user clicks, not on setSelected, so loading the initial value
		// above does not write it back to the listener.
		mCheckUpdate.addActionListener(e -> mListener.setAutomaticUpdate(mCheckUpdate.isSelected()));
		add(mCheckUpdate, BorderLayout.EAST);
	}

	private JLabel createIndicator(String text) {
		JLabel lbl = new JLabel(" " + text + " ");
		lbl.setOpaque(true);
		lbl.setBackground(COLOR_IDLE);
		lbl.setBorder(BorderFactory.createLineBorder(Color.GRAY));
		return lbl;
	}

	private Timer createFadeTimer(final JLabel lbl) {
		// This is a one-shot timer, so the indicator returns to idle gray 150 ms after it was last
		// restarted.
		Timer timer = new Timer(150, e -> lbl.setBackground(COLOR_IDLE));
		timer.setRepeats(false);
		return timer;
	}

	private void flash(final JLabel lbl, final Timer timer, final Color color) {
		SwingUtilities.invokeLater(() -> {
			lbl.setBackground(color);
			// Restarting keeps a burst lit; packets at 0, 100 and 200 ms leave the indicator
			// colored until 350 ms.
			timer.restart();
		});
	}

	private void setState(final String text) {
		SwingUtilities.invokeLater(() -> mLblState.setText(text));
	}

	@Override
	public void onPortOpen(boolean result) {
		// A failed open shows "Disconnected", the same text as after a close.
		setState(result ? "Connected to " + mCtrl.getPortName() : "Disconnected");
	}

	@Override
	public void onPortClose() {
		setState("Disconnected");
	}

	@Override
	public void onRxPkt() {
		flash(mLblRx, mTimerRx, Color.GREEN);
	}

	@Override
	public void onTxPkt() {
		flash(mLblTx, mTimerTx, Color.ORANGE);
	}
}
