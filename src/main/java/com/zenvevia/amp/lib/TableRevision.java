package com.zenvevia.amp.lib;

/**
 * A table (service) name with its revision number.
 */
public class TableRevision {
	private String tableName;
	private int revisionNumber;

	public TableRevision(String tableName, int revisionNumber) {
		this.tableName = tableName;
		this.revisionNumber = revisionNumber;
	}

	public String getTableName() {
		return tableName;
	}

	public int getRevisionNumber() {
		return revisionNumber;
	}
}
