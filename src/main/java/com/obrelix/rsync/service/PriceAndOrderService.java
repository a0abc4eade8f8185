/*
 * Reads and updates t_business_file_send_record rows for price ('P') and order ('O') files
 * addressed to a user. getPriceAndOrderFiles lists the user's rows in state "0" and returns them
 * as a raw Map of lists and maps keyed by relative path. The three public batch methods move
 * chosen record ids between states "0", "1" and "2" through one shared private update. Each method
 * borrows its own pooled connection from DButil and closes it before returning.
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
import org.apache.commons.dbutils.handlers.ArrayHandler;
import org.apache.commons.dbutils.handlers.ArrayListHandler;
import org.apache.commons.lang.ArrayUtils;

public class PriceAndOrderService {

	/**
	 * Platform separator used to build the relative paths, e.g. ".price/a.xls" on Unix.
	 */
	static String fileSeparator = System.getProperty("file.separator");

	/**
	 * Updates only rows whose current state equals oldState and whose receive_user_name equals
	 * username exactly, so rows already moved on or owned by another user are left alone. The
	 * update runs in one transaction.
	 */
	private static void batchUpdatePriceAndOrderFilesStateByIds(final String username,
			final Object[] ids, String newState, String oldState)
			throws SQLException {
		Connection conn = null;

		try {
			conn = DButil.getConnection();
			QueryRunner qRunner = new QueryRunner();
			conn.setAutoCommit(false);

			String[] params = { newState, oldState, username };
			// Parameter order must match the ? marks: newState, oldState, username, then each id.
			// With ids {"7","9"} this gives [newState, oldState, username, "7", "9"]. The merged
			// array keeps the String component type of the first array, so the ids are expected to
			// be Strings.
			params = (String[]) ArrayUtils.addAll(params, ids);

			int length = ids.length;

			// The placeholder text built from the id count is spliced into the IN list, so the
			// number of marks follows ids.length.
			String paramPlaceholder = StringUtils.getNumberMark(length);

			qRunner.update(
					conn,
					"update t_business_file_send_record   set  state=? where state=? and receive_user_name=? and id in("
							+ paramPlaceholder + ")", params);

			conn.commit();
		} catch (SQLException e) {
			// Undoes partial work before rethrowing; the finally block still closes the
			// connection.
			DbUtils.rollback(conn);
			throw new SQLException(e);
		} finally {
			DbUtils.closeQuietly(conn);
		}

	}

	public static void batchUpdateSendingToPendingFilesStateByIds(
			final String username, final Object[] ids) throws SQLException {

		batchUpdatePriceAndOrderFilesStateByIds(username, ids, "0", "1");

	}

	public static void batchPutPriceAndOrderFilesIntoQueueByIds(
			final String username, final Object[] ids) throws SQLException {

		batchUpdatePriceAndOrderFilesStateByIds(username, ids, "1", "0");

	}

	public static void batchUpdateSendedPriceAndOrderFilesStateByIds(
			final String username, final Object[] ids) throws SQLException {

		batchUpdatePriceAndOrderFilesStateByIds(username, ids, "2", "1");

	}

	/**
	 * The result always holds "count"; the other keys appear only when the count is nonzero. The
	 * user name is matched ignoring case, unlike the batch update, which compares it exactly.
	 */
	public static Map getPriceAndOrderFiles(String username)
			throws SQLException {
		Map resultsMap = new HashMap();
		Long count = 0L;// price and order file count
		String[] params = { username, "0" };
		Object[] countRow = null;
		Connection conn = null;
		String countString = "0";
		// The count query matches the user name case-insensitively.
		{
			try {
				conn = DButil.getConnection();
				QueryRunner qRunner = new QueryRunner();

				countRow = qRunner
						.query(conn,
								"select count(*) as c from t_business_file_send_record where  lower(receive_user_name)=lower(?)  and state=?",
								new ArrayHandler(), params);

				// ArrayHandler yields the single result row as an array; with one column, the loop
				// keeps its only value.
				for (Object countValue : countRow) {
					countString = countValue.toString();
				}

			} catch (SQLException e) {
				DbUtils.closeQuietly(conn);
				throw new SQLException(e);
			}
			count = Long.valueOf(countString);
		}

		resultsMap.put("count", count);// number of price and order file to be
										// sended

		if (countString.equals("0")) {
			DbUtils.closeQuietly(conn);

			return resultsMap;
		} else {
			List<String> sendFiles = new ArrayList<String>();
			// store sending file name and receive dir path map
			Map<String, String> receiveDir = new HashMap<String, String>();
			// store sender for the file
			Map<String, String> senderMap = new HashMap<String, String>();
			// store sending file name and origin file name
			Map<String, String> sendFilesOriginMap = new HashMap<String, String>();
			// store origin file name and receiver id
			Map<String, String> recordIdForFileMap = new HashMap<String, String>();
			List<Object[]> fileRows = null;

			Map<String, String> projectIdAndPathMap = new HashMap<String, String>();
			try {

				QueryRunner qRunner = new QueryRunner();

				// This query also restricts file_type to 'O' and 'P', so the count can exceed the
				// number of listed files when other types are pending.
				fileRows = qRunner
						.query(conn,
								"select file_name,file_type,send_user_name,receiver_id,sender_id,f.id from t_business_file_send_record f   where lower(f.receive_user_name)=lower(?)  and f.state=? and file_type in('O','P')",
								new ArrayListHandler(), params);
				for (Object[] d : fileRows) {
					String file = d[0].toString();
					String type = d[1].toString();
					String sender = d[2].toString();
					String receiver_id = d[3].toString();

					String id = d[5].toString();
					// A 'P' file "a.xls" from sender "bob" gives the key ".price/a.xls" with
					// receive dir ".prices/bob"; 'O' uses ".order" and ".orders" in the same way.
					if (type != null && type.equalsIgnoreCase("P")) {

						String file1 = ".price" + fileSeparator + file;
						sendFiles.add(file1);
						receiveDir.put(file1, ".prices" + fileSeparator
								+ sender);
						senderMap.put(file1, sender);
						sendFilesOriginMap.put(file1, file);
						// Keyed by the bare file name rather than the prefixed path, so a price
						// file and an order file with the same name share one entry and the later
						// row wins.
						recordIdForFileMap.put(file, receiver_id);
						// Maps the prefixed path to the record's own id (f.id), the same id column
						// the batch updates filter on.
						projectIdAndPathMap.put(file1, id);
						continue;
					}
					if (type != null && type.equalsIgnoreCase("O")) {
						String file1 = ".order" + fileSeparator + file;
						sendFiles.add(file1);
						receiveDir.put(file1, ".orders" + fileSeparator
								+ sender);
						senderMap.put(file1, sender);
						sendFilesOriginMap.put(file1, file);
						recordIdForFileMap.put(file, receiver_id);
						projectIdAndPathMap.put(file1, id);
					}

				}

				resultsMap.put("sendFiles", sendFiles);// sending file list
				resultsMap.put("receiveDir", receiveDir);// receive dir of each sending file

				resultsMap.put("sender", senderMap);

				// "path" holds the same list object as "sendFiles".
				resultsMap.put("path", sendFiles);
				// store sending file name and origin file name
				resultsMap.put("origin", sendFilesOriginMap);
				resultsMap.put("fileId", recordIdForFileMap);
				resultsMap.put("projectIdAndPath", projectIdAndPathMap);

			} catch (SQLException e) {
				throw new SQLException(e);
			} finally {
				DbUtils.closeQuietly(conn);
			}
		}
		return resultsMap;
	}

}
