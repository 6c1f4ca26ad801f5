package com.emb.lib;

import java.awt.Component;
import java.io.File;
import java.util.prefs.Preferences;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Stand-in for the EMB library's file dialog (not served by any registry): a JFileChooser for one extension that
 * keeps the last folder in the preferences under prefKey.
 */
public class DlgFileChooser {

	public static File saveFile(Component parent, Preferences prefs, String prefKey, String description, String extension) {
		File file = choose(parent, prefs, prefKey, description, extension, true);
		if (file != null && !file.getName().toLowerCase().endsWith("." + extension)) {
			file = new File(file.getPath() + "." + extension);
		}
		return file;
	}

	public static File openFile(Component parent, Preferences prefs, String prefKey, String description, String extension) {
		return choose(parent, prefs, prefKey, description, extension, false);
	}

	private static File choose(Component parent, Preferences prefs, String prefKey, String description, String extension,
			boolean save) {
		JFileChooser chooser = new JFileChooser(prefs.get(prefKey, null));
		chooser.setFileFilter(new FileNameExtensionFilter(description + " (*." + extension + ")", extension));
		int result = save ? chooser.showSaveDialog(parent) : chooser.showOpenDialog(parent);
		if (result != JFileChooser.APPROVE_OPTION) {
			return null;
		}
		prefs.put(prefKey, chooser.getSelectedFile().getParent());
		return chooser.getSelectedFile();
	}
}
