// Stand-in for the missing com.csv library (its CsvWriter): only the members CsvBackup and
// SyncroClient/SyncroProtocol call. The writing is handed to opencsv 2.3 (au.com.bytecode.opencsv).
package com.csv;

import au.com.bytecode.opencsv.CSVWriter;

import java.io.IOException;
import java.io.Writer;

/**
 * Writes comma separated rows, every cell in '"' quotes with inner quotes doubled, a null cell as
 * empty, each row ended by a newline.
 */
public class CsvWriter {

	private final CSVWriter out;

	public CsvWriter(Writer writer) {
		out = new CSVWriter(writer);
	}

	public void writeNext(String[] row) {
		out.writeNext(row);
	}

	public void flush() throws IOException {
		out.flush();
	}

	public void close() throws IOException {
		out.close();
	}
}
