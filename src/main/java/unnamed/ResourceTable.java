/*
 * Keeps a name-to-codes table, shared statically by every instance, with a reverse code-to-name
 * index. loadTable fills it from a UTF-8 text resource, and the static lookups answer queries by
 * name or by code. A one-character name with no entry stands for its own character code. A code
 * with no name is shown as its character, or as its number when negative.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Vector;

public final class ResourceTable {
	/**
	 * Character that ended the last readToken call: the terminator, a newline, or -1 at end of
	 * input. loadTable checks it to tell which case stopped the token.
	 */
	private int lastChar;
	private static final Hashtable valuesByKey = new Hashtable();
	private static final Hashtable keysByCode = new Hashtable();

	// Reads lines of the form "name=code,code,..." and replaces each name's codes.
	public final void loadTable(Resource r) {
		InputStreamReader reader;
		ByteArrayInputStream bais = new ByteArrayInputStream(r.getBytes());
		String token = null;
		try {
			// UTF-8 is tried first; if it is unsupported, the platform default encoding is used.
			reader = new InputStreamReader(bais, "UTF-8");
		} catch (UnsupportedEncodingException ex) {
			reader = new InputStreamReader(bais);
		}
		while ((token = readToken(reader, '=')) != null) {
			// A line with no '=' ended at a newline or at end of input, so the whole line is
			// skipped.
			if (lastChar != '=') {
				continue;
			}
			String key = token;
			// The name's existing codes are dropped first, so a repeated name replaces its list
			// rather than extending it, even within one load.
			removeEntry(key);
			token = readToken(reader, ',');
			while (token != null) {
				try {
					// A token that is not an integer, such as the empty one from ",," or one with
					// spaces, is skipped without ending the line.
					int code = Integer.parseInt(token);
					addEntry(key, code);
				} catch (NumberFormatException nfe) {
				}
				// A newline ends this name's codes; e.g. "UP=38,-1" on one line gives UP the codes
				// 38 and -1. At end of input the next readToken returns null, which ends both
				// loops.
				if (lastChar == '\n') {
					break;
				}
				token = readToken(reader, ',');
			}
		}
	}

	/**
	 * Returns the characters before the terminator or newline, with carriage returns dropped.
	 * Gives an empty string when the terminator comes first, and null at end of input or on a read
	 * error.
	 */
	private String readToken(InputStreamReader reader, int terminator) {
		try {
			lastChar = reader.read();
			if (lastChar == -1) {
				return null;
			}
			StringBuffer sb = new StringBuffer();
			while (lastChar != -1 && lastChar != terminator && lastChar != '\n') {
				if (lastChar != '\r') {
					sb.append((char) lastChar);
				}
				lastChar = reader.read();
			}
			return sb.toString();
		} catch (IOException ioe) {
			return null;
		}
	}

	public static final void addEntry(String name, int code) {
		Integer value = new Integer(code);
		Vector list = (Vector) valuesByKey.get(name);
		if (list == null) {
			list = new Vector();
			valuesByKey.put(name, list);
		}
		list.addElement(value);
		// The reverse index keeps one name per code, so a code shared by two names maps to the one
		// added last.
		keysByCode.put(value, name);
	}

	private static void removeEntry(String name) {
		Vector list = (Vector) valuesByKey.get(name);
		valuesByKey.remove(name);
		if (list == null) {
			return;
		}
		int count = list.size();
		for (int i = 0; i < count; i++) {
			Integer value = (Integer) list.elementAt(i);
			// a code that a later name has taken over keeps that name
			if (name.equals(keysByCode.get(value))) {
				keysByCode.remove(value);
			}
		}
	}

	public static final String keyName(int code) {
		String name = (String) keysByCode.get(new Integer(code));
		if (name == null) {
			if (code < 0) {
				name = String.valueOf(code);
			} else {
				name = String.valueOf((char) code);
			}
		}
		return name;
	}

	public static final boolean hasKey(int code) {
		Object value = keysByCode.get(new Integer(code));
		return value != null;
	}

	public static final int countEntries(String name) {
		Vector list = (Vector) valuesByKey.get(name);
		if (list != null) {
			return list.size();
		}
		if (name.length() == 1) {
			return 1;
		}
		return 0;
	}

	public static final int getCode(String name, int index) {
		// A one-character name always yields its own character and ignores the index, even when
		// the table holds codes for it.
		if (name.length() == 1) {
			return name.charAt(0);
		}
		Vector list = (Vector) valuesByKey.get(name);
		// A missing name or an index past the end gives Integer.MIN_VALUE.
		if (list != null && list.size() > index) {
			Integer value = (Integer) list.elementAt(index);
			if (value != null) {
				return value.intValue();
			}
			return Integer.MIN_VALUE;
		}
		return Integer.MIN_VALUE;
	}

	public static final int lastCode(String name) {
		Vector list = (Vector) valuesByKey.get(name);
		if (list != null) {
			// Lists in the table are never empty: addEntry creates a list only when adding to it,
			// and removeEntry drops the whole list.
			Integer value = (Integer) list.lastElement();
			return value.intValue();
		}
		return Integer.MIN_VALUE;
	}
}
