// Stand-in for the host platform: BusinessKey, bill numbers from kept sequences, only what the plug-ins call.
package com.meltavan.platform.keygen;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;

import com.meltavan.platform.db.DbSvr;

/**
 * Bill numbers. A named key gives its sequence zero-padded to the length ("ST_CKD_INUMBER", 8 ->
 * "00000001"); a static-and-date-prefix key gives prefix + date + sequence ("IAADJ", "yyyyMM", 5 ->
 * "IAADJ20240500001"), the sequence kept per prefix and date. Sequences live in table PT_KeySeq
 * (made by DbSvr.connect), so numbers keep growing across calls and runs.
 */
public class BusinessKey {

	// the connection the key table was last found on
	private static Connection checked;

	private final String prefix;
	private final String dateFormat;
	private final int length;

	private BusinessKey(String prefix, String dateFormat, int length) {
		this.prefix = prefix == null ? "" : prefix;
		this.dateFormat = dateFormat;
		this.length = length;
	}

	public static BusinessKey initAsNamedKey(String name, int length) {
		return new BusinessKey(name, null, length);
	}

	public static BusinessKey initAsStaticAndDatePrefixKey(String prefix, String dateFormat, int length) {
		return new BusinessKey(prefix, dateFormat, length);
	}

	/** The next number; the argument is not used. */
	public String genKey(Object unused) {
		if (dateFormat == null) {
			return pad(next(prefix));
		}
		String head = prefix + new SimpleDateFormat(dateFormat).format(new Date());
		return head + pad(next(head));
	}

	private String pad(long n) {
		String s = Long.toString(n);
		StringBuilder sb = new StringBuilder();
		for (int i = s.length(); i < length; i++) {
			sb.append('0');
		}
		return sb.append(s).toString();
	}

	// the next value of the sequence of that name, in the current transaction
	private static synchronized long next(String name) {
		DbSvr db = DbSvr.getDbService(null);
		ensureTable(db.getCurrentConnection());
		if (db.update("update PT_KeySeq set iValue = iValue + 1 where cName = ?", name) == 0) {
			db.update("insert into PT_KeySeq (cName, iValue) values (?, 1)", name);
		}
		return db.<Number>getNumberResult("select iValue from PT_KeySeq where cName = ?", name).longValue();
	}

	// makes the table when a database was opened some other way (this commits, so it is avoided normally)
	private static void ensureTable(Connection c) {
		if (c == checked) {
			return;
		}
		try {
			DatabaseMetaData md = c.getMetaData();
			try (ResultSet rs = md.getTables(null, null, null, new String[] { "TABLE" })) {
				while (rs.next()) {
					if ("PT_KeySeq".equalsIgnoreCase(rs.getString("TABLE_NAME"))) {
						checked = c;
						return;
					}
				}
			}
			try (Statement st = c.createStatement()) {
				st.execute("create table if not exists PT_KeySeq (cName varchar(200) primary key, iValue bigint not null)");
			}
			checked = c;
		} catch (SQLException e) {
			throw new IllegalStateException("cannot make the key table: " + e.getMessage(), e);
		}
	}
}
