/*
 * JDBC access to the login database. Its URL comes from login.db.url and defaults to an in-memory
 * H2 database that lives as long as the JVM. Each query or execute opens a fresh connection, binds
 * parameters by position and closes everything afterwards. The first connection also runs
 * login-schema.sql from the classpath. Any SQLException is rethrown as IllegalStateException.
 */
package kd.bos.login.utils;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.util.SystemProperties;

/**
 * 登录数据库（H2，地址为参数 login.db.url），首次连接时执行 login-schema.sql。
 */
public class LoginDBUtils {

	/**
	 * Marked volatile so the unlocked first check in getConnection sees a flag set by another
	 * thread.
	 */
	private static volatile boolean schemaCreated;

	private static Connection getConnection() throws SQLException {
		Connection conn = DriverManager.getConnection(
				SystemProperties.getProperty("login.db.url", "jdbc:h2:mem:login;DB_CLOSE_DELAY=-1"));
		if (!schemaCreated) {
			synchronized (LoginDBUtils.class) {
				// The second check, inside the lock, lets only one thread run the schema script.
				if (!schemaCreated) {
					try (Statement st = conn.createStatement()) {
						st.execute("RUNSCRIPT FROM 'classpath:/login-schema.sql'");
					}
					// Set only after the script succeeds; if the script throws, the next
					// connection tries again.
					schemaCreated = true;
				}
			}
		}
		return conn;
	}

	/** 查询，列名为小写 */
	public static List<Map<String, Object>> query(String sql, Object... params) {
		try (Connection conn = getConnection(); PreparedStatement ps = prepare(conn, sql, params);
				ResultSet rs = ps.executeQuery()) {
			List<Map<String, Object>> rows = new ArrayList<>();
			while (rs.next()) {
				Map<String, Object> row = new HashMap<>();
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
					// Labels are lowercased, so callers can use keys like fid whatever case the
					// database reports.
					row.put(rs.getMetaData().getColumnLabel(i).toLowerCase(), rs.getObject(i));
				}
				rows.add(row);
			}
			return rows;
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}

	public static int execute(String sql, Object... params) {
		try (Connection conn = getConnection(); PreparedStatement ps = prepare(conn, sql, params)) {
			// Returns the number of rows changed.
			return ps.executeUpdate();
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}

	private static PreparedStatement prepare(Connection conn, String sql, Object... params) throws SQLException {
		PreparedStatement ps = conn.prepareStatement(sql);
		for (int i = 0; i < params.length; i++) {
			// JDBC parameters are numbered from 1, hence i + 1.
			ps.setObject(i + 1, params[i]);
		}
		return ps;
	}
}
