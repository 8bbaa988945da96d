/*
 * Storage in one SQL table of namespace, key, field and value, through JDBC (SQLite or MySQL).
 * All writes run in one open transaction that flush commits; a write that fails is rolled back to
 * where it started, so it never leaves half a row behind. A connection that went stale (a MySQL
 * server drops idle ones) is opened again before the next read or write.
 */
package net.beltaza.eggs.lib.storage;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Every public method is synchronized and goes through one shared Connection, which connection()
 * opens lazily with auto-commit off, so reads, writes and deletes all gather in one transaction
 * until flush commits it. The constructor opens that connection and creates the table at once, so
 * a bad URL or driver fails when the storage is built rather than on first use. Each write sets a
 * savepoint, deletes the row and batch-inserts its fields, and rolls back to the savepoint on an
 * SQLException before throwing. SQL errors leave every public method as IllegalStateException, not
 * as checked exceptions.
 */
final class JdbcStorage implements Storage {

    /**
     * Connection settings are kept so connection() can open a new connection whenever the current
     * one is no longer valid; the SQLite path passes null for user and password.
     */
    private final String url;
    private final String user;
    private final String password;
    /**
     * The table name is joined into each SQL string, while namespace, key, field and value always
     * go through placeholders.
     */
    private final String table;
    /**
     * Null until the constructor calls connection(), and swapped for a new one each time
     * connection() finds it invalid.
     */
    private Connection connection;

    JdbcStorage(String url, String user, String password, String table) {
        this.url = url;
        this.user = user;
        this.password = password;
        this.table = table;
        try (Statement statement = connection().createStatement()) {
            // The primary key on namespace, row_key and field holds one value per field of a row;
            // write deletes the row first, so its inserts never clash with old fields.
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS " + table + " (namespace VARCHAR(64) NOT NULL,"
                    + " row_key VARCHAR(64) NOT NULL, field VARCHAR(64) NOT NULL, value TEXT NOT NULL,"
                    + " PRIMARY KEY (namespace, row_key, field))");
            // Auto-commit is off, so the new table is committed here instead of waiting for the
            // first flush.
            connection.commit();
        } catch (SQLException failure) {
            throw new IllegalStateException("Could not open the storage table " + table, failure);
        }
    }

    /**
     * isValid waits at most 5 seconds; a stale connection is closed before a new one replaces it,
     * and anything it had not committed goes with it. The new connection has auto-commit off
     * again, so later statements keep gathering in one transaction.
     */
    private Connection connection() throws SQLException {
        if (connection == null || !connection.isValid(5)) {
            if (connection != null) {
                connection.close();
            }
            connection = DriverManager.getConnection(url, user, password);
            connection.setAutoCommit(false);
        }
        return connection;
    }

    @Override
    public synchronized Map<String, String> read(String namespace, String key) {
        Map<String, String> fields = new HashMap<>();
        try (PreparedStatement select = connection().prepareStatement(
                "SELECT field, value FROM " + table + " WHERE namespace = ? AND row_key = ?")) {
            select.setString(1, namespace);
            select.setString(2, key);
            try (ResultSet rows = select.executeQuery()) {
                while (rows.next()) {
                    // Column 1 is the field and column 2 its value; with no matching rows the map
                    // stays empty, as the Storage contract asks.
                    fields.put(rows.getString(1), rows.getString(2));
                }
            }
            return fields;
        } catch (SQLException failure) {
            throw new IllegalStateException("Could not read " + namespace + " row " + key, failure);
        }
    }

    @Override
    public synchronized Map<String, Map<String, String>> readAll(String namespace) {
        // A LinkedHashMap keeps the row_key order from ORDER BY; the fields of each row sit in a
        // plain HashMap with no order.
        Map<String, Map<String, String>> result = new LinkedHashMap<>();
        try (PreparedStatement select = connection().prepareStatement(
                "SELECT row_key, field, value FROM " + table + " WHERE namespace = ? ORDER BY row_key")) {
            select.setString(1, namespace);
            try (ResultSet rows = select.executeQuery()) {
                while (rows.next()) {
                    // Rows of one key arrive together, so computeIfAbsent creates the key's map on
                    // its first row and later rows fill it: rows (k1,a,1), (k1,b,2), (k2,a,3) give
                    // {k1={a=1,b=2}, k2={a=3}}.
                    result.computeIfAbsent(rows.getString(1), key -> new HashMap<>()).put(rows.getString(2), rows.getString(3));
                }
            }
            return result;
        } catch (SQLException failure) {
            throw new IllegalStateException("Could not read " + namespace, failure);
        }
    }

    @Override
    public synchronized void write(String namespace, String key, Map<String, String> fields) {
        // Stays null if opening the connection or setting the savepoint throws, so undo then has
        // nothing to roll back.
        Savepoint start = null;
        try {
            // The savepoint marks where this write starts inside the open transaction, so a
            // failure undoes only this row and keeps earlier unflushed writes.
            start = connection().setSavepoint();
            // Deleting first makes the write a full replace: fields left out of the map disappear
            // from the row.
            deleteRow(namespace, key);
            try (PreparedStatement insert = connection.prepareStatement(
                    "INSERT INTO " + table + " (namespace, row_key, field, value) VALUES (?, ?, ?, ?)")) {
                for (Map.Entry<String, String> field : fields.entrySet()) {
                    // The value column is NOT NULL, so null values are left out; a map with no
                    // entries, or with only null values, leaves the row deleted.
                    if (field.getValue() == null) {
                        continue;
                    }
                    insert.setString(1, namespace);
                    insert.setString(2, key);
                    insert.setString(3, field.getKey());
                    insert.setString(4, field.getValue());
                    insert.addBatch();
                }
                insert.executeBatch();
            }
            // On success the savepoint is dropped, and the new row stays uncommitted until flush.
            connection.releaseSavepoint(start);
        } catch (SQLException failure) {
            undo(start);
            throw new IllegalStateException("Could not write " + namespace + " row " + key, failure);
        }
    }

    @Override
    public synchronized void delete(String namespace, String key) {
        try {
            // The delete joins the open transaction and becomes durable with the next flush.
            deleteRow(namespace, key);
        } catch (SQLException failure) {
            throw new IllegalStateException("Could not delete " + namespace + " row " + key, failure);
        }
    }

    private void deleteRow(String namespace, String key) throws SQLException {
        try (PreparedStatement delete = connection().prepareStatement(
                "DELETE FROM " + table + " WHERE namespace = ? AND row_key = ?")) {
            delete.setString(1, namespace);
            delete.setString(2, key);
            delete.executeUpdate();
        }
    }

    /**
     * Rolls the transaction back to the write's savepoint, undoing that write's delete and inserts
     * but nothing written before it.
     */
    private void undo(Savepoint start) {
        if (start == null) {
            return;
        }
        try {
            connection.rollback(start);
        } catch (SQLException ignored) {
            // The connection itself failed; it is opened again on the next use.
        }
    }

    @Override
    public synchronized void flush() {
        try {
            // No new connection here: writes lost with a stale one must fail, so they are kept.
            connection.commit();
        } catch (SQLException failure) {
            throw new IllegalStateException("Could not commit the storage", failure);
        }
    }

    @Override
    public synchronized void close() {
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (SQLException failure) {
            throw new IllegalStateException("Could not close the storage", failure);
        }
    }
}
