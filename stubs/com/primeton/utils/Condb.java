/*
 * Stand-in for the application server's database helper, which no registry serves: a plain JDBC
 * connection to the database named by the system properties condb.url, condb.user and
 * condb.password.
 */
package com.primeton.utils;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class Condb {

	private final Connection connection;

	public Condb() throws SQLException {
		connection = DriverManager.getConnection(System.getProperty("condb.url"),
				System.getProperty("condb.user"), System.getProperty("condb.password"));
	}

	/**
	 * Runs the given SQL text; the result stays open until this Condb is closed.
	 */
	public ResultSet executeQuery(String sql) throws SQLException {
		return new ResultSet(connection.createStatement().executeQuery(sql));
	}

	public void close() throws SQLException {
		connection.close();
	}
}
