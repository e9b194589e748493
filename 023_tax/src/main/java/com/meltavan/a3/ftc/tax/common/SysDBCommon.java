/*
 * Opens connections through the JDBC-ODBC bridge to two local desktop databases: an Access file
 * for internal accounts and a Paradox directory for invoicing. When the given user or password is
 * null or empty, both methods fill in the user "admin" and a built-in default password. Driver or
 * connection failures become an IllegalStateException that carries the database path. The caller
 * owns the returned connection and must close it.
 */
package com.meltavan.a3.ftc.tax.common;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * 取得数据库连接的公共类.
 *
 */
public class SysDBCommon {
	
	/**
	 * 内账数据库连接.
	 */
	public static Connection getRZConnection(String srcDb, String username, String pwd){
		Connection conn = null;
		String srcUser = "";
		String srcPwd = "";
		// srcDb is the path of the .mdb file and is passed as DBQ.
		String connStr = "jdbc:odbc:driver={Microsoft Access Driver (*.mdb)};DBQ=" + srcDb;
		if((username != null) && !("".equals(username))){
			srcUser = username;
		} else {
			srcUser = "admin";
		}
		if((pwd != null) && !("".equals(pwd))){
			srcPwd = pwd;
		} else {
			srcPwd = "<RZ_DB_PASSWORD>";
		}
		
		try {
			//加载驱动程序
			Class.forName("sun.jdbc.odbc.JdbcOdbcDriver");
			conn =  DriverManager.getConnection(connStr, srcUser, srcPwd);
			
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException("无法加载数据库驱动程序", e);
		} catch (SQLException e){
			throw new IllegalStateException("无法连接内账数据库: " + srcDb, e);
		}
		return conn;
	}
	
	/**
	 * 开票数据库连接.
	 */
	public static Connection getKPConnection(String srcDb, String username, String pwd){
		Connection conn = null;
		String srcUser = "";
		String srcPwd = "";
		// For Paradox, srcDb is the directory holding the tables, so it serves as both DefaultDir
		// and Dbq.
		String connStr = "jdbc:odbc:driver={Microsoft Paradox Driver (*.db )};DriverID=538;Fil=Paradox 5.x;DefaultDir="
                   + srcDb
                   + ";Dbq="
                   + srcDb
                   + ";CollatingSequence=ASCII";
		if((username != null) && !("".equals(username))){
			srcUser = username;
		} else {
			srcUser = "admin";
		}
		if((pwd != null) && !("".equals(pwd))){
			srcPwd = pwd;
		} else {
			srcPwd = "<KP_DB_PASSWORD>";
		}
		
		try {
			//加载驱动程序
			Class.forName("sun.jdbc.odbc.JdbcOdbcDriver");
			conn =  DriverManager.getConnection(connStr, srcUser, srcPwd);
			
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException("无法加载数据库驱动程序", e);
		} catch (SQLException e){
			throw new IllegalStateException("无法连接开票数据库: " + srcDb, e);
		}
		return conn;
	}
}
