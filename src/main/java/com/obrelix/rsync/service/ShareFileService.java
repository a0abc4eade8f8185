/*
 * Database access for shared project files: t_share_file holds file metadata, and
 * t_share_file_send_record tracks delivery of each file to a receiver. getAllPendingSendFiles
 * lists a user's records in state "0", and the batch methods move records between states "0", "1"
 * and "2". batchInsertReceivedFiles adds file rows, and the lookup methods count or fetch files by
 * project name or hash code for an owner. Each method borrows its own pooled connection from
 * DButil; getCountByHashCode also keeps a static cache of nonzero counts shared across threads.
 */
package com.obrelix.rsync.service;

import com.obrelix.rsync.util.StringUtils;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.handlers.ArrayHandler;
import org.apache.commons.dbutils.handlers.ArrayListHandler;
import org.apache.commons.lang.ArrayUtils;

public class ShareFileService {

	static String fileSeparator = System.getProperty("file.separator");

	/**
	 * Unlike the price/order update, username is not part of the filter; only state and id
	 * restrict the rows. Parameters are newState, oldState, then the ids in order, and the ids are
	 * expected to be Strings since the merged array stays a String[].
	 */
	private static void batchUpdateShareFilesStateByIds(final String username,
			final Object[] ids, String newState, String oldState)
			throws SQLException {
		Connection conn = null;
		try {
			conn = DButil.getConnection();
			QueryRunner qRunner = new QueryRunner();
			conn.setAutoCommit(false);

			String[] params = { newState, oldState };
			params = (String[]) ArrayUtils.addAll(params, ids);
			int length = ids.length;

			// The number of marks follows ids.length, so every id binds to one ?.
			String paramPlaceholder = StringUtils.getNumberMark(length);

			qRunner.update(conn,
					"update t_share_file_send_record   set  state=? where state=? and id in("
							+ paramPlaceholder + ")", params);
			conn.commit();
		} catch (SQLException e) {
			DbUtils.rollback(conn);
			throw new SQLException(e);
		} finally {
			DbUtils.closeQuietly(conn);
		}

	}

	public static void batchUpdateSendingToPendingFilesStateByIds(
			final String username, final Object[] ids) throws SQLException {

		batchUpdateShareFilesStateByIds(username, ids, "0", "1");

	}

	public static void batchPutSendFileIntoQueueByIds(final String username,
			final Object[] ids) throws SQLException {

		batchUpdateShareFilesStateByIds(username, ids, "1", "0");

	}

	public static void batchUpdateSendedFilesStateByIds(final String username,
			final Object[] ids) throws SQLException {

		batchUpdateShareFilesStateByIds(username, ids, "2", "1");

	}

	/**
	 * Joins each send record to its file and to the receiving user, matching the user name
	 * ignoring case.
	 */
	public static Map getAllPendingSendFiles(String username)
			throws SQLException {

		List<String> files = new ArrayList<String>(); // file path
		List<String> sendRecordIds = new ArrayList<String>(); // send record id
		List<String> shareFileIds = new ArrayList<String>(); // share file id
		Map<String, String> map = new HashMap<String, String>();

		Map resultsMap = new HashMap();

		Map<String, String> sendTypeMap = new HashMap<String, String>();

		Map<String, String> projectIdAndPathMap = new HashMap<String, String>();
		String[] params = { username, "0" };

		Connection conn = null;
		List<Object[]> fileRows = null;
		try {
			conn = DButil.getConnection();
			QueryRunner qRunner = new QueryRunner();

			fileRows = qRunner
					.query(conn,
							"select f.abs_path,f.project_name,fs.id as  t_share_file_send_record_id,fs.share_file_id  ,fs.send_type,f.id,u.id from t_share_file f   join t_share_file_send_record fs on f.id=fs.share_file_id   join s_user u on (fs.receiver_id=u.id) where lower(u.user_name)=lower(?)  and fs.state=?",
							new ArrayListHandler(), params);
			// Column order is 0 abs_path, 1 project_name, 2 send record id, 3 share_file_id, 4
			// send_type; the last two selected ids are not read. The three lists stay
			// index-aligned with one entry per row, while the maps collapse duplicate keys and the
			// later row wins.
			for (Object[] d : fileRows) {
				files.add(d[0].toString());
				map.put(d[0].toString(), d[1].toString());
				sendRecordIds.add(d[2].toString());
				shareFileIds.add(d[3].toString());
				// Keyed by project name, so for files of one project with differing send types
				// only the last row's type is kept.
				sendTypeMap.put(d[1].toString(), d[4].toString()); // project name
																	// and send
																	// type
				projectIdAndPathMap.put(d[0].toString(), d[2].toString()); // file
																			// path
																			// and
																			// send
																			// record
																			// id

			}

		} catch (SQLException e) {
			throw new SQLException(e);
		} finally {
			DbUtils.closeQuietly(conn);
		}

		// project_path and project name
		resultsMap.put("project_path", map);
		resultsMap.put("path", files);
		resultsMap.put("sendRecordIds", sendRecordIds);
		resultsMap.put("shareFileIds", shareFileIds);
		resultsMap.put("projectNameAndSendType", sendTypeMap);

		resultsMap.put("projectIdAndPath", projectIdAndPathMap);

		return resultsMap;

	}

	/**
	 * Each inner array supplies the 13 ? values in order: id, create_user, enable, status,
	 * abs_path, business_name, hash_code, physical_name, project_name, version, owner_id,
	 * business_version, file_size. create_time comes from now(). version and file_size pass as
	 * text through PostgreSQL to_number with a decimal format, so "3" is stored as 3.
	 */
	public static void batchInsertReceivedFiles(final String[][] rows)
			throws SQLException {

		Connection conn = null;

		try {
			conn = DButil.getConnection();
			QueryRunner qRunner = new QueryRunner();

			qRunner.batch(
					conn,
					"insert into t_share_file (id, create_time, create_user,enable,status,abs_path,business_name,hash_code,physical_name,project_name,version,owner_id,business_version,file_size)values(?,now(),?,?,?,?,?,?,?,?,to_number(?,'99999999999999999999D99'),?,?,to_number(?,'99999999999999999999D99'))",
					rows);

		} catch (SQLException e) {

			throw new SQLException(e);
		} finally {
			DbUtils.closeQuietly(conn);
		}

	}

	/**
	 * Counts rows matching both project_name and owner and returns the count as text, e.g. "0"
	 * when there are none.
	 */
	public static String getCountByProjectPath(String projectPath, String userID)
			throws SQLException {
		String count = null;
		String[] params = { projectPath, userID };
		Object[] countRow = null;
		Connection conn = null;
		try {
			conn = DButil.getConnection();
			QueryRunner qRunner = new QueryRunner();

			countRow = qRunner.query(conn,
					"select count(*) as c from t_share_file where project_name=? and owner_id=?", new ArrayHandler(),
					params);

			for (Object countValue : countRow) {

				count = countValue.toString();
			}
		} catch (SQLException e) {
			throw new SQLException(e);
		} finally {
			DbUtils.closeQuietly(conn);
		}
		return count;

	}

	public static String getMaxVersionByProjectPath(String projectPath,
			String userID) throws SQLException {
		String maxVersion = null;
		String[] params = { projectPath, userID };
		Object[] maxRow = null;
		Connection conn = null;
		try {
			conn = DButil.getConnection();
			QueryRunner qRunner = new QueryRunner();

			maxRow = qRunner
					.query(conn,
							"select max(version) as c from t_share_file where project_name=? and owner_id=?",
							new ArrayHandler(), params);

			// max() gives one row, holding null when this owner has no file under that name.
			for (Object maxValue : maxRow) {

				maxVersion = maxValue == null ? null : maxValue.toString();
			}
		} catch (SQLException e) {
			throw new SQLException(e);
		} finally {
			DbUtils.closeQuietly(conn);
		}
		return maxVersion;

	}

	/**
	 * Caches counts per hash code plus owner. Only nonzero counts are stored, and this class never
	 * removes entries, so a cached count is returned without querying again.
	 */
	private static Map<String, String> hashcodeOwnerMap = new ConcurrentHashMap<String, String>();

	public static String getCountByHashCode(String hashcode, String userID)
			throws SQLException {
		String key = hashcode + userID;
		String cachedValue = hashcodeOwnerMap.get(key);
		if (cachedValue != null) {
			System.out.println("cache--getCountByHashCode " + cachedValue);
			return cachedValue;
		}

		String count = null;
		String[] params = { hashcode, userID };
		Object[] countRow = null;
		Connection conn = null;
		try {
			conn = DButil.getConnection();
			QueryRunner qRunner = new QueryRunner();
			countRow = qRunner
					.query(conn,
							"select count(*) as c from t_share_file where hash_code=? and owner_id=?",
							new ArrayHandler(), params);

			for (Object countValue : countRow) {

				count = countValue.toString();

			}
		} catch (SQLException e) {
			throw new SQLException(e);
		} finally {
			DbUtils.closeQuietly(conn);
			// Caching happens in finally, after the connection is closed. A zero count is never
			// cached, so a file inserted later is seen on the next call. When the query throws,
			// count stays null and nothing is cached.
			if (count != null && !"0".equals(count)) {
				hashcodeOwnerMap.put(key, count);
				System.out.println("cache found-getCountByHashCode " + key + " "
						+ count);
			} else {
				System.out.println("cache-not found-getCountByHashCode " + key
						+ " " + count);
			}
		}
		return count;

	}

	/**
	 * ArrayHandler keeps only the first row, so when several files share the hash and owner, the
	 * first row returned by the database is used. With no row the array is empty and null is
	 * returned.
	 */
	public static String getAbsPathByHashCode(String hashcode, String userID)
			throws SQLException {
		String absPath = null;
		String[] params = { hashcode, userID };
		Object[] pathRow = null;
		Connection conn = null;
		try {
			conn = DButil.getConnection();
			QueryRunner qRunner = new QueryRunner();

			pathRow = qRunner
					.query(conn,
							"select abs_path as c from t_share_file where hash_code=? and owner_id=?",
							new ArrayHandler(), params);

			for (Object pathValue : pathRow) {

				absPath = pathValue.toString();

			}
		} catch (SQLException e) {
			throw new SQLException(e);
		} finally {
			DbUtils.closeQuietly(conn);
		}
		return absPath;

	}
}
