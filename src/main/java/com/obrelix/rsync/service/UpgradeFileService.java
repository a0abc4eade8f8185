/*
 * Moves upload send records between state codes and reads the pending ones for a receiving user,
 * using Commons DbUtils over connections from DButil. The three public batch methods differ only
 * in the state pair they pass to one shared conditional update. The read method joins the file,
 * send record, user and directory tables and returns the columns as lookups keyed by the file's
 * absolute path. Each method opens its own connection, closes it quietly and rethrows SQL errors
 * wrapped.
 */
package com.obrelix.rsync.service;

import com.obrelix.rsync.util.StringUtils;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.handlers.ArrayListHandler;
import org.apache.commons.lang.ArrayUtils;

public class UpgradeFileService {
	
	public static final String STAR = "1";
	public static final String PLATFORM = "2";
	
	public static void batchUpdateSendingToPendingFilesStateByIds(String username,Object[] ids)throws SQLException{
		batchUpdateUpgradeFilesStateByIds(username,ids,"0","1");
	}
	
	public static void batchPutSendFileIntoQueueByIds(String username,Object[] ids)throws SQLException{
		batchUpdateUpgradeFilesStateByIds(username,ids,"1","0");
	}
	
	public static void batchUpdateFileSendingToFinishedStateByIds(String username,Object[] ids)throws SQLException{
		batchUpdateUpgradeFilesStateByIds(username,ids,"2","1");
	}
	
	
	/**
	 * Sets newState only on rows whose id is listed and whose state still equals oldState, so a
	 * record already moved is not matched again. Auto-commit is off, so the update is committed at
	 * the end or rolled back when it throws.
	 */
	private static void batchUpdateUpgradeFilesStateByIds(String username,Object[] ids,String newState,String oldState)throws SQLException{
		Connection conn =null;
		try {
			conn = DButil.getConnection();
			QueryRunner qRunner = new QueryRunner();
			conn.setAutoCommit(false);
			
			// the two state parameters come first, followed by the record ids
			String[] params = new String[]{newState,oldState};
			// For ids {7, 9} moving "0" to "1", params becomes {"1", "0", 7, 9}, matching the set
			// marker, the where marker and then the IN markers in that order.
			params = (String[]) ArrayUtils.addAll(params, ids);
			
			int length = ids.length;
			
			// The IN list needs one marker per id, built from the id count.
			String paramPlaceholder =  StringUtils.getNumberMark(length);
			qRunner.update(conn,"update t_upgrade_file_send_record  " +
							  " set  state=? " +
							  "where state=?  "
							  +"and id in(" +
							  paramPlaceholder+")",params);
			
			conn.commit();
		}catch (SQLException e) {
			DbUtils.rollback(conn);
			throw new SQLException(e);
		}finally{
			DbUtils.closeQuietly(conn);
		}
		
	}
	
	
	/**
	 * Returns "path", the absolute paths in row order, and four maps keyed by absolute path to
	 * orig_name, send record id, dir_name and full_path. Only records in state "0" whose
	 * receiver's name matches exactly are read. A path that occurs twice stays twice in the list,
	 * while each map keeps the later row's values.
	 */
	public static Map getAllPendingSendFiles(String username)throws SQLException{
		List<String> files = new ArrayList<String>();
		Map resultsMap = new HashMap();
		String[] params = new String[]{username,"0"};
		Connection conn = null;
		List<Object[]> rows = null;
		Map<String,String> map = new HashMap<String,String>();
		Map<String,String> projectIdAndPathMap = new HashMap<String,String>();
		Map<String,String> projectPathAndDirMap = new HashMap<String,String>();
		Map<String,String> projectPathAndFullPathMap = new HashMap<String,String>();
		
		try{
			conn = DButil.getConnection();
			
			QueryRunner qRunner = new QueryRunner();
			rows = qRunner.query(conn, "select f.abs_path," +
											  "f.orig_name," +
											  "fs.id as t_upgrade_file_send_record_id," +
											  "t_dir.dir_name," +
											  "t_dir.full_path " +
											  "from t_upgrade_file f " +
											  "  join t_upgrade_file_send_record fs on f.id=fs.upgrade_file_id " +
											  "  join s_user u on (fs.receiver_id=u.id) " +
											  "join t_upgrade_dir t_dir on(f.dir=t_dir.id) " +
											  "where u.user_name=? and fs.state=?", new ArrayListHandler(),params);
			
			for(Object[] d:rows){
				files.add(d[0].toString());
				
				map.put(d[0].toString(), d[1].toString());
				projectIdAndPathMap.put(d[0].toString(), d[2].toString());
				projectPathAndDirMap.put(d[0].toString(), d[3].toString());
				projectPathAndFullPathMap.put(d[0].toString(), d[4].toString());
			}
			
		}catch (SQLException e) {
			throw new SQLException(e);
		}finally{
			DbUtils.closeQuietly(conn);
		}
		resultsMap.put("path", files);
		resultsMap.put("project_path", map);
		resultsMap.put("projectIdAndPath", projectIdAndPathMap);
		resultsMap.put("projectPathAndDir", projectPathAndDirMap);
		resultsMap.put("projectPathAndFullPath", projectPathAndFullPathMap);
		return resultsMap;
	}
	
	
	
	public static void main(String[] args) {
		
		
	}

}
