/*
 * Lazily builds one process-wide c3p0 connection pool and hands out pooled JDBC connections from
 * it. getConnection goes through the synchronized getInstance, whose first call runs the private
 * constructor. The constructor reads jdbc.properties from the working directory and configures the
 * pool, falling back to a built-in default for each missing key. Any failure while building the
 * pool or borrowing a connection reaches callers as an SQLException.
 */
package com.obrelix.rsync.service;

import com.mchange.v2.c3p0.ComboPooledDataSource;

import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

public class DButil {

	/**
	 * Prints one borrowed connection as a quick check that the pool configuration works; the
	 * connection is not closed.
	 */
	public static void main(String[] args) throws Exception {
		System.out.println(getConnection());
	}

	private static DButil dbUtil = null;

	/**
	 * Synchronized so that concurrent first callers cannot each build a pool; once set, the
	 * instance is reused for the life of the class.
	 */
	public static synchronized DButil getInstance() throws Exception {
		if (dbUtil == null) {
			dbUtil = new DButil();
		}
		return dbUtil;
	}

	// 创建连接池
	private ComboPooledDataSource cpds = null;

	private DButil() throws Exception {
		if (cpds == null) {

			cpds = new ComboPooledDataSource();

			// The path is relative, so it is resolved against the JVM working directory. A missing
			// file throws here and no instance is stored, so the next call tries again.
			FileInputStream fis = new FileInputStream("jdbc.properties");
			Properties prop = new Properties();
			try {
				prop.load(fis);
			} finally {
				fis.close();
			}
			String driver = prop.getProperty("jdbc.driver");
			String url = prop.getProperty("jdbc.url");
			String username = prop.getProperty("jdbc.username");
			String password = prop.getProperty("jdbc.password");

			String minPoolSize = prop.getProperty("jdbc.minPoolSize");

			String acquireIncrement = prop
					.getProperty("jdbc.acquireIncrement");

			String maxPoolSize = prop.getProperty("jdbc.maxPoolSize");

			String maxIdleTime = prop.getProperty("jdbc.maxIdleTime");

			String numHelperThreads = prop.getProperty("jdbc.numHelperThreads");

			cpds.setDriverClass(driver == null ? "org.postgresql.Driver"
					: driver);
			cpds.setJdbcUrl(url == null ? "jdbc:postgresql://localhost/jpa"
					: url);
			cpds.setUser(username == null ? "postgres" : username);
			cpds.setPassword(password == null ? "postgres" : password);

			// A key that is present but not an integer makes parseInt throw NumberFormatException,
			// which aborts construction. Absent keys fall back to min 5, increment 5, max 200,
			// idle 30 seconds and 5 helper threads.
			cpds.setMinPoolSize(minPoolSize == null ? 5 : Integer
					.parseInt(minPoolSize)); // 连接池中保留的最小连接数
			cpds.setAcquireIncrement(acquireIncrement == null ? 5 : Integer
					.parseInt(acquireIncrement));
			cpds.setMaxPoolSize(maxPoolSize == null ? 200 : Integer
					.parseInt(maxPoolSize)); // 连接池最大可有的连接数
			cpds.setMaxIdleTime(maxIdleTime == null ? 30 : Integer
					.parseInt(maxIdleTime));// 连接池的连接的最大空闲时间（秒）
			cpds.setNumHelperThreads(numHelperThreads == null ? 5 : Integer
					.parseInt(numHelperThreads)); // 连接池的辅助线程数

		}

	}

	private ComboPooledDataSource getCpds() {
		return cpds;
	}

	public static Connection getConnection() throws SQLException {
		Connection conn = null;
		try {
			// Wraps any failure, such as a missing properties file or a bad number, in
			// SQLException so callers see one exception type.
			conn = getInstance().getCpds().getConnection();
		} catch (Exception e) {
			throw new SQLException(e);
		}
		return conn;
	}
}
