/*
 * Tracks transfer file send records for a receiving user in t_transfer_file_send_record.
 * getAllPendingSendFiles returns the user's records in state "0" as a raw Map. The public batch
 * methods move chosen record ids between states "0", "1" and "2" through one private update that
 * runs in its own transaction. Each call borrows a pooled connection from DButil and closes it
 * before returning.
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

public class TransferFileService {

    /**
     * username is accepted, but the update filters only on state and id.
     */
    public static void batchPutSendFileIntoQueueByUsername(
            final String username, final Object[] ids) throws SQLException {
        batchUpdateTransferFilesStateByIds(username, ids, "1", "0");
    }

    private static void batchUpdateTransferFilesStateByIds(
            final String username, final Object[] ids, String newState,
            String oldState) throws SQLException {
        Connection conn = null;
        try {
            conn = DButil.getConnection();
            QueryRunner qRunner = new QueryRunner();
            conn.setAutoCommit(false);

            // Parameters are newState, oldState, then every id, matching the order of the ? marks.
            // The ids are expected to be Strings, since the merged array keeps the String[] type.
            String[] params = { newState, oldState };
            params = (String[]) ArrayUtils.addAll(params, ids);
            int length = ids.length;

            String paramPlaceholder = StringUtils.getNumberMark(length);

            // A row changes only if its state still equals oldState, so a repeated call on the
            // same ids updates nothing.
            qRunner.update(conn,
                    "update t_transfer_file_send_record   set  state=? where state=?   and id in("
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

        batchUpdateTransferFilesStateByIds(username, ids, "0", "1");

    }

    public static void batchUpdateSendingToSendedFilesStateByIds(
            final String username, final Object[] ids) throws SQLException {

        batchUpdateTransferFilesStateByIds(username, ids, "2", "1");

    }

    /**
     * Matches the receiver's user name ignoring case. "path" lists every row's file in query
     * order, "project_path" maps file to sender id, and "projectIdAndPath" maps file to record id,
     * the id the batch updates take. Two records for the same file keep one map entry, from the
     * last row.
     */
    public static Map getAllPendingSendFiles(String username)
            throws SQLException {

        List<String> files = new ArrayList<String>(); // file name

        Map<String, String> map = new HashMap<String, String>();

        Map resultsMap = new HashMap();

        String[] params = { username, "0" };
        Connection conn = null;
        List<Object[]> fileRows = null;
        Map<String, String> projectIdAndPathMap = new HashMap<String, String>();
        try {
            conn = DButil.getConnection();
            QueryRunner qRunner = new QueryRunner();

            fileRows = qRunner
                    .query(conn,
                            "select   f.file,f.sender_id,f.id,u.id,u.user_name,u.real_name from t_transfer_file_send_record f join s_user u on (f.receiver_id=u.id) where lower(u.user_name)=lower(?)  and f.state=?",
                            new ArrayListHandler(), params);
            for (Object[] d : fileRows) {
                files.add(d[0].toString());
                map.put(d[0].toString(), d[1].toString());
                projectIdAndPathMap.put(d[0].toString(), d[2].toString());

            }

            // ArrayListHandler returns a list even when no rows match, so the log line then prints
            // a count of 0.
            if (fileRows != null)
                System.out.println(TransferFileService.class.getName()
                        + ":getAllPendingSendFiles file count="
                        + fileRows.size() + " username:" + username);
        } catch (SQLException e) {
            throw new SQLException(e);
        } finally {
            DbUtils.closeQuietly(conn);
        }
        resultsMap.put("project_path", map);
        resultsMap.put("path", files);
        resultsMap.put("projectIdAndPath", projectIdAndPathMap);
        return resultsMap;
    }

    public static void main(String[] args) {

    }
}
