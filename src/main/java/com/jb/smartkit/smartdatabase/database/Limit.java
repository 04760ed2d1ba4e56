package com.jb.smartkit.smartdatabase.database;

/**
 * Limit and offset of rows selected by Query.
 */
public class Limit {

	private int limit;
	private int offset;

	/**
	 * @param limit maximal number of rows
	 * @param offset number of skipped rows, -1 for none
	 */
	public Limit(int limit, int offset) {
		this.limit = limit;
		this.offset = offset;
	}

	public int getLimit() {
		return limit;
	}

	public int getOffset() {
		return offset;
	}
}
