// Stand-in for the missing com.csv library (its CSV table reader interface): only the members
// SyncroDb calls.
package com.csv;

import java.io.IOException;

/**
 * A CSV table read row by row, with its cells looked up by the column names of the header row.
 */
public interface CsvTableReader {

	/** Reads the header row; a second call does nothing. */
	void readHeaders();

	/** Moves to the next row; false at the end of the table. */
	boolean readRecord() throws IOException;

	/** The cell of the current row under the given column, "" for an unknown column. */
	String get(String column);

	void close();
}
