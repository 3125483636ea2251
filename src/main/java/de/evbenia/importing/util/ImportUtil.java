package de.evbenia.importing.util;

/**
 * Helpers for the columns of imported rows.
 */
public class ImportUtil {

	/**
	 * Decodes spreadsheet column letters to a zero-based index: A gives 0, Z 25, AA 26, AAA 702.
	 * Lower case counts as upper case. Anything but one to three letters (e.g. "HIER") gives -1.
	 */
	public static int decodeIndex(String column) {
		if (column == null || !column.matches("[A-Za-z]{1,3}")) {
			return -1;
		}
		int index = 0;
		for (char c : column.toUpperCase().toCharArray()) {
			index = index * 26 + (c - 'A' + 1);
		}
		return index - 1;
	}
}
