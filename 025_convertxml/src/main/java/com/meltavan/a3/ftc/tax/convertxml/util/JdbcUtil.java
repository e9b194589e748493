package com.meltavan.a3.ftc.tax.convertxml.util;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Plain JDBC for outside databases (the invoicing program's local files): open a connection by
 * URL, and close what was opened without letting a failed close hide the real error.
 */
public class JdbcUtil {

	/**
	 * Opens a connection through the driver the URL names. A failure is rethrown unchecked, with
	 * the URL in the message and the SQLException as the cause.
	 */
	public static Connection getConn(String url, String user, String pwd) {
		try {
			return DriverManager.getConnection(url, user, pwd);
		} catch (SQLException e) {
			throw new RuntimeException("Cannot connect to " + url + ": " + e.getMessage(), e);
		}
	}

	/** Closes a result set; null is skipped. */
	public static void close(ResultSet rs) {
		if (rs == null) {
			return;
		}
		try {
			rs.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/** Closes a statement (prepared or not); null is skipped. */
	public static void close(Statement st) {
		if (st == null) {
			return;
		}
		try {
			st.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/** Closes a connection; null is skipped. */
	public static void close(Connection conn) {
		if (conn == null) {
			return;
		}
		try {
			conn.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
}
