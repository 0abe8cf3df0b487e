/*
 * Stand-in for the application server's database helper, which no registry serves: wraps a JDBC
 * result and counts its columns from zero.
 */
package com.primeton.utils;

import java.sql.SQLException;

public class ResultSet {

	private final java.sql.ResultSet rs;

	public ResultSet(java.sql.ResultSet rs) {
		this.rs = rs;
	}

	public boolean next() throws SQLException {
		return rs.next();
	}

	/**
	 * Reads the column at the zero-based index column, that is JDBC column column + 1.
	 */
	public long getLong(int column) throws SQLException {
		return rs.getLong(column + 1);
	}
}
