// Stand-in for the missing com.csv library (its CsvReader): only the members CsvBackup, SyncroDb and
// SyncroClient/SyncroProtocol call. The parsing is handed to opencsv 2.3 (au.com.bytecode.opencsv).
package com.csv;

import au.com.bytecode.opencsv.CSVReader;

import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads comma separated text: '"' quoting with doubled quotes inside, quoted newlines, CR, LF or
 * CRLF line ends; empty lines are skipped.
 */
public class CsvReader implements CsvTableReader {

	/** The header row as read by readHeaders(). */
	public static final class HeaderRow {
		public String[] values;
		public int count;
	}

	public final HeaderRow headerRow = new HeaderRow();

	private CSVReader parser;

	private boolean headersRead = false;

	private final Map<String, Integer> columns = new HashMap<>();

	private String[] values = new String[0];

	public CsvReader(Reader reader) throws IOException {
		this(reader, (byte) 0);
	}

	/** The second argument is taken for the callers' sake and changes nothing in the format. */
	public CsvReader(Reader reader, byte options) throws IOException {
		if (reader == null)
			throw new IOException("CsvReader: reader null");
		// no escape character: only doubled quotes are special inside a quoted cell
		parser = new CSVReader(reader, ',', '"', '\0');
	}

	public boolean isReady() {
		return parser != null;
	}

	public void ensureOpen() throws IOException {
		if (parser == null)
			throw new IOException("CsvReader: closed");
	}

	@Override
	public void readHeaders() {
		if (headersRead || parser == null)
			return;
		headersRead = true;
		try {
			String[] row = nextRow();
			if (row != null) {
				headerRow.values = row;
				headerRow.count = row.length;
				for (int i = 0; i < row.length; i++)
					if (!columns.containsKey(row[i]))
						columns.put(row[i], i);
			}
		} catch (IOException e) {
			// a header that cannot be read leaves the reader closed: readRecord() then throws
			close();
		}
	}

	@Override
	public boolean readRecord() throws IOException {
		ensureOpen();
		String[] row = nextRow();
		values = row == null ? new String[0] : row;
		return row != null;
	}

	@Override
	public String get(String column) {
		Integer i = columns.get(column);
		if (i == null || i >= values.length || values[i] == null)
			return "";
		return values[i];
	}

	@Override
	public void close() {
		if (parser != null) {
			try {
				parser.close();
			} catch (IOException e) {
				// nothing more to read anyway
			}
			parser = null;
		}
	}

	private String[] nextRow() throws IOException {
		String[] row;
		do {
			row = parser.readNext();
		} while (row != null && row.length == 1 && row[0].length() == 0);
		return row;
	}
}
