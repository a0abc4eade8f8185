/*
 * Standalone check that a user row can be found by name and password hash. It hashes a fixed
 * password with MD5Util.getStringMd5 and opens a direct JDBC connection to a local PostgreSQL
 * database. It then prints how many s_user rows match and each matching id.
 */
package com.obrelix.rsync.service;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.List;

import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.handlers.ArrayListHandler;

public class Test {
    public static void main(final String[] args) {

        String passwd = MD5Util.getStringMd5("8888");

        System.out.println(passwd);

        Connection conn = null;
        String jdbcURL = "jdbc:postgresql://localhost/jpa";
        String jdbcDriver = "org.postgresql.Driver";

        // Values bind in order to user_name, password, enable and status; enable and status must
        // both equal "1".
        String[] params = { "admin", passwd, "1", "1" };

        try {
            DbUtils.loadDriver(jdbcDriver);
            // Uses DriverManager directly rather than the DButil pool, so jdbc.properties plays no
            // part here.
            conn = DriverManager.getConnection(jdbcURL, "postgres", "postgres");

            QueryRunner qRunner = new QueryRunner();

            List rows = qRunner
                    .query(conn,
                            "select id from s_user where user_name=? and password=? and enable=? and status=?",
                            new ArrayListHandler(), params);

            System.out.println(rows.size());

            for (int i = 0; i < rows.size(); i++) {
                Object[] row = (Object[]) rows.get(i);
                System.out.println("**********");
                System.out.println(row[0].toString());
                System.out.println("**********");

            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            DbUtils.closeQuietly(conn);
        }
    }
}
