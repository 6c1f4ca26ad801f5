package com.ixnorel.lib.modbus.model;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Loads a device's field table from a resource: one tab-separated line a field (type, name, address, modbus type,
 * user type, min, max, step, unit, map strings separated by '|', attributes separated by ','); '#' starts a comment.
 */
public class ModbusTableLoader {

	private final List<ModbusField> mFields = new ArrayList<>();

	public ModbusTableLoader(String resource) {
		try (BufferedReader br = new BufferedReader(new InputStreamReader(
				ModbusTableLoader.class.getResourceAsStream(resource), StandardCharsets.UTF_8))) {
			String line;
			while ((line = br.readLine()) != null) {
				if (line.isBlank() || line.startsWith("#")) {
					continue;
				}
				String[] c = Arrays.copyOf(line.split("\t"), 11);
				List<ModbusField.ATTRIBUTE> attributes = new ArrayList<>();
				for (String attribute : split(c[10], ",")) {
					attributes.add(ModbusField.ATTRIBUTE.valueOf(attribute));
				}
				mFields.add(new ModbusField(ModbusField.FIELD_TYPE.valueOf(c[0]), c[1], number(c[2]),
						c[3] == null || c[3].isEmpty() ? ModbusField.MODBUS_TYPE.UNDEFINED : ModbusField.MODBUS_TYPE.valueOf(c[3]),
						c[4] == null || c[4].isEmpty() ? ModbusField.USER_TYPE.U16 : ModbusField.USER_TYPE.valueOf(c[4]),
						split(c[9], "[|]"), number(c[5]), number(c[6]), Math.max(1, number(c[7])), c[8], attributes));
			}
		} catch (IOException e) {
			throw new IllegalStateException("Unable to load the field table " + resource, e);
		}
	}

	private static int number(String s) {
		return s == null || s.isEmpty() ? 0 : Integer.decode(s);
	}

	private static List<String> split(String s, String regex) {
		return s == null || s.isEmpty() ? new ArrayList<>() : new ArrayList<>(Arrays.asList(s.split(regex)));
	}

	/** All the entries of the table, groups and subgroups included, in their order. */
	public List<ModbusField> getFields() {
		return mFields;
	}
}
