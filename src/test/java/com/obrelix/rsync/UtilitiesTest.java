/*
 * Checks helper classes one by one: MD5 hex against the database's own md5, the builder for SQL
 * placeholder lists, a compress and uncompress round trip, failure records in the home-folder
 * properties file, and a batch state change on upgrade send records. It does not extend
 * SyncTestSupport, so no server starts; the database checks only use its static sql() and value().
 */
package com.obrelix.rsync;

import com.obrelix.rsync.service.MD5Util;
import com.obrelix.rsync.service.UpgradeFileService;
import com.obrelix.rsync.util.PropertiesUtil;
import com.obrelix.rsync.util.StringUtils;
import com.obrelix.rsync.util.ZipStrUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

public class UtilitiesTest {

    @Test
    public void md5IsLowerCaseHexAsInPostgresql() throws Exception {
        assertEquals("5eb65d433a752f20d1da4eb86c784c8a", MD5Util.getStringMd5("secret"));
        // Non-ASCII input makes both sides hash the same bytes; user() stores md5 through the
        // database, so logins depend on this match.
        assertEquals(SyncTestSupport.value("select md5(?)", "密码"), MD5Util.getStringMd5("密码"));
    }

    @Test
    public void numberMarksMatchTheCount() {
        assertEquals("?,?,?", StringUtils.getNumberMark(3));
        assertEquals("?", StringUtils.getNumberMark(1));
        // A count of zero gives an empty string, not a lone mark.
        assertEquals("", StringUtils.getNumberMark(0));
    }

    @Test
    public void zipRoundTripKeepsChineseText() throws Exception {
        String text = "报销单据，审批流的表单定义 ABC~!@#";
        String zipped = ZipStrUtil.compress(text);
        // The compressed form must differ from the input, so the round trip below cannot pass by
        // returning the text unchanged.
        assertFalse(text.equals(zipped));
        assertEquals(text, ZipStrUtil.unCompress(zipped));
    }

    @Test
    public void failedTasksAreStoredInTheHomeFolder() throws Exception {
        // The key uses the same "|"-joined argument form that ClientServiceTest stores for a
        // failed run.
        PropertiesUtil.setPropertyToFile("--tls|a::b", PropertiesUtil.FAILURE);
        assertEquals(PropertiesUtil.FAILURE, stored().getProperty("--tls|a::b"));
        PropertiesUtil.removeKey("--tls|a::b");
        assertNull(stored().getProperty("--tls|a::b"));
    }

    /**
     * Reads the file from disk each time, so the asserts check what was written and not only what
     * is held in memory.
     */
    private static Properties stored() throws Exception {
        Properties stored = new Properties();
        try (InputStream in = new FileInputStream(new File(System.getProperty("user.home"), PropertiesUtil.DCLOUD_FILE))) {
            stored.load(in);
        }
        return stored;
    }

    @Test
    public void stateChangesOnlyTheRecordsInTheOldState() throws Exception {
        // Rows from earlier runs are removed first, so the insert cannot clash on the ids.
        SyncTestSupport.sql("delete from t_upgrade_file_send_record where id like 't-st-%'");
        SyncTestSupport.sql("insert into t_upgrade_file_send_record (id, state) values ('t-st-1', '0'), ('t-st-2', '2')");
        // Both ids are passed, but only the record in state '0' moves to '1'; the one already in
        // '2' stays as it is.
        UpgradeFileService.batchPutSendFileIntoQueueByIds("u", new Object[]{"t-st-1", "t-st-2"});
        assertEquals("1", SyncTestSupport.value("select state from t_upgrade_file_send_record where id='t-st-1'"));
        assertEquals("2", SyncTestSupport.value("select state from t_upgrade_file_send_record where id='t-st-2'"));
    }
}
