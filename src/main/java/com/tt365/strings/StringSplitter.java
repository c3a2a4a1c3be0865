package com.tt365.strings;

import java.util.Vector;

public final class StringSplitter {
	/** Splits on the \u0001 separator; text after the last separator is dropped. */
	public static String[] splitFields(String aString,
			int anIndex) {
		Vector fields = new Vector(10);
		if (aString == null) {
			return new String[0];
		}
		if (aString.length() == 0) {
			return new String[0];
		}
		byte[] separatorBytes = new byte[1];
		separatorBytes[0] = 1;
		String separator = new String(separatorBytes);
		int end = 0;
		int start = -1;
		end = aString.indexOf(separator, start + 1);
		while (end != -1) {
			String field = aString.substring(start + 1, end);
			fields.addElement(field);
			start = end;
			end = aString.indexOf(separator, start + 1);
		}
		int count = fields.size();
		String[] result = new String[count];
		int index = 0;
		while (index < fields.size()) {
			result[index] = ((String) fields.elementAt(index));
			index++;
		}
		return result;
	}
}
