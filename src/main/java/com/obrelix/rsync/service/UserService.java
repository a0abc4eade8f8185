/*
 * Reads and updates user rows and writes operation logs through Commons DbUtils. Each method uses
 * its own DButil connection, closes it quietly and rethrows SQL errors wrapped. Lookups count a
 * user only when status and enable are both "1". Name matches ignore case by comparing lower() on
 * both sides.
 */
package com.obrelix.rsync.service;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.handlers.ArrayHandler;
import org.apache.commons.dbutils.handlers.ArrayListHandler;

public class UserService {
	static String fileSeparator = System.getProperty("file.separator");
	
	/**
	 * Adds fileSize to web_traffic_used. The to_number mask takes up to 20 integer digits and two
	 * after the decimal point, so "1024.50" adds 1024.5. Every row whose lowercased name equals
	 * the argument is updated.
	 */
	public static void updateWebtrafficUsed(String fileSize,String user_name)throws SQLException{
		Connection conn = null;
		String[]  params = new String[2];
		try {
			conn = DButil.getConnection();
			params[0] = fileSize;
			params[1] = user_name;
			QueryRunner qRunner = new QueryRunner();
			qRunner.update(conn, "update s_user set web_traffic_used=to_number(?,'99999999999999999999D99')+web_traffic_used where lower(user_name)=lower(?) ",params);
		}catch (SQLException e) {
			throw new SQLException(e);
		}finally{
			DbUtils.closeQuietly(conn);
		}
	}
	
	
	/**
	 * Each inner array gives id, description, oper_type and user_id in that order, and oper_time
	 * comes from now(). All rows go in one batch on one connection.
	 */
	public static void insertOpeFileLog(String[][] logs)throws SQLException{
		Connection conn = null;
		try {
			conn = DButil.getConnection();
			QueryRunner qRunner = new QueryRunner();
			qRunner.batch(conn, "insert into s_log (id, description,oper_time, oper_type,user_id)values(?,?,now(),?,?)",logs);
		}catch (SQLException e) {
			throw new SQLException(e);
		}finally{
			DbUtils.closeQuietly(conn);
		}
	}
	
	/**
	 * Same addition as updateWebtrafficUsed, but on space_used and keyed by id.
	 */
	public static void updateUserTotalUsedSize(String fileSize,String userId)throws SQLException{
		Connection conn = null;
		String[]  params = new String[2];
		try {
			conn = DButil.getConnection();
			params[0] = fileSize;
			params[1] = userId;
			QueryRunner qRunner = new QueryRunner();
			qRunner.update(conn, "update s_user set space_used=to_number(?,'99999999999999999999D99')+space_used where id=? ",params);
		}catch (SQLException e) {
			throw new SQLException(e);
		}finally{
			DbUtils.closeQuietly(conn);
		}
	}
	
	/**
	 * ArrayHandler returns only the first matching row's columns, so the loop keeps that row's
	 * single user_name. Inactive or disabled users give no row.
	 */
	public static String getUserName(String userid)throws SQLException{
		String userName = null;
		String[] params = new String[]{userid,"1","1"};
		Object[] rows = null;
		Connection conn = null;
		try{
			conn = DButil.getConnection();
			QueryRunner qRunner = new QueryRunner();
			rows = qRunner.query(conn, "select user_name from s_user where id=? and status=? and enable=?", new ArrayHandler(), params);
			for(Object d:rows){
				userName = d.toString();
			}
		}catch (SQLException e) {
			throw new SQLException(e);
		}finally{
			DbUtils.closeQuietly(conn);
		}
		return userName;
	}
	
	/**
	 * The reverse of getUserName: it matches the name case-insensitively and returns the first
	 * matching row's id as text.
	 */
	public static String getUserId(String username)throws SQLException{
		String id = null;
		String[] params = new String[]{username,"1","1"};
		Object[] rows = null;
		Connection conn = null;
		try{
			conn = DButil.getConnection();
			QueryRunner qRunner = new QueryRunner();
			rows = qRunner.query(conn, "select id from s_user where lower(user_name)=lower(?) and status=? and enable=?", new ArrayHandler(), params);
			for(Object d:rows){
				id = d.toString();
			}
		}catch (SQLException e) {
			throw new SQLException(e);
		}finally{
			DbUtils.closeQuietly(conn);
		}
		return id;
	}
	
	
	/**
	 * Lists the names of all users whose status and enable are "1", in the order the database
	 * returns them.
	 */
	public static List<String> readAllUserForModule() throws SQLException{
		List<String> users = new ArrayList<String>();
		String[] params = new String[]{"1","1"};
		List<Object[]> rows = null;
		Connection conn = null;
		try{
			conn = DButil.getConnection();
			QueryRunner qRunner = new QueryRunner();
			rows = qRunner.query(conn, "select user_name from s_user where status=? and enable=?", new ArrayListHandler(), params);
			for(Object[] d:rows){
				users.add(d[0].toString());
			}
		}catch (SQLException e) {
			throw new SQLException(e);
		}finally{
			DbUtils.closeQuietly(conn);
		}
		return users;
	}
	
	/**
	 * The password is hashed with MD5Util before the query and compared with the stored password
	 * column, so the table must hold that hash. The result is true when at least one active,
	 * enabled row matches.
	 */
	public static boolean validateUserAndPasswd(String user,String passwd)throws SQLException{
		String password = MD5Util.getStringMd5(passwd);
		String[] params = new String[]{user,password,"1","1"};
		List rows = null;
		Connection conn = null;
		try{
			conn = DButil.getConnection();
			QueryRunner qRunner = new QueryRunner();
			rows = qRunner.query(conn, "select id from s_user where lower(user_name)=lower(?) and password=? and  status=? and enable=?", new ArrayListHandler(), params);
		}catch (SQLException e) {
			throw new SQLException(e);
		}finally{
			DbUtils.closeQuietly(conn);
		}
		return rows == null?false:rows.size()>0?true:false;
	}
	
	public static void main(String[] args) throws Exception {
		
	}
	
	
	

}
