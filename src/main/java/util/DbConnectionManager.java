/*
 * Pools JDBC connections by url and user and caches prepared statements per connection, in one
 * shared instance whose methods all lock it. Callers take a connection with getConnection, hand it
 * back with freeConnection and get statements through getPreparedStatement. A pooled connection
 * found closed has its cached statements closed and dropped.
 */
package util;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

/**
 * Keeps JDBC connections open per (url, user) for reuse, and one prepared statement per
 * (connection, sql).
 */
public final class DbConnectionManager {
    private static final DbConnectionManager _instance = new DbConnectionManager();
    private final Map _free = new HashMap();
    private final Map _statements = new HashMap();

    public static DbConnectionManager getInstance() {
        return _instance;
    }

    public synchronized Connection getConnection(String url, String user, String password) throws SQLException {
        // The password is not part of the key; it is only used when a new connection is opened.
        LinkedList free = (LinkedList) _free.get(url + "\n" + user);
        while (free != null && !free.isEmpty()) {
            Connection c = (Connection) free.removeFirst();
            if (!c.isClosed()) {
                return c;
            }
            closePreparedStatements(c);
        }
        // Reached when the list is missing or empty, or held only closed connections.
        return DriverManager.getConnection(url, user, password);
    }

    public synchronized void freeConnection(Connection c, String url, String user, String password) {
        String key = url + "\n" + user;
        LinkedList free = (LinkedList) _free.get(key);
        if (free == null) {
            free = new LinkedList();
            _free.put(key, free);
        }
        // The connection is not checked here, so a closed one is only dropped when getConnection
        // next reaches it.
        free.addLast(c);
    }

    public synchronized void closePreparedStatements(Connection c) {
        Map statements = (Map) _statements.remove(c);
        if (statements != null) {
            for (Iterator it = statements.values().iterator(); it.hasNext();) {
                try {
                    ((PreparedStatement) it.next()).close();
                } catch (SQLException e) {
                }
            }
        }
    }

    public synchronized PreparedStatement getPreparedStatement(Connection c, String sql) throws SQLException {
        Map statements = (Map) _statements.get(c);
        if (statements == null) {
            statements = new HashMap();
            _statements.put(c, statements);
        }
        PreparedStatement s = (PreparedStatement) statements.get(sql);
        if (s == null) {
            s = c.prepareStatement(sql);
            statements.put(sql, s);
        }
        return s;
    }

    private DbConnectionManager() {
    }
}
