/*
 * Runs the SQL text of this source's definition element on the connection supplied by the
 * configuration. It returns the result as a table of strings, headed by the column labels.
 * Failures while creating the statement or running the query surface as SwipCollectionException.
 * The result set, statement and connection are all closed after each call, including the
 * connection it was given.
 */
package com.telletix.swip.sources;

import com.telletix.swip.SwipCollectionException;
import com.telletix.swip.SwipConfiguration;
import com.telletix.swip.SwipData;
import com.telletix.swip.impl.SwipSourceImpl;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class DatabaseQuerySource extends SwipSourceImpl
{
    public DatabaseQuerySource(final Node node, final SwipConfiguration swipConfig) {
        super(node, swipConfig);
    }

    @Override
    public SwipData collectData() throws SwipCollectionException {
        final Element definition = this.getDefinition();
        final Connection connection = this.getDatabaseConnection();
        if (connection == null) {
            throw new SwipCollectionException("No connection instance found. Skipping collection for source - \n" + definition);
        }
        // One trailing semicolon is removed, since it would otherwise sit inside the parentheses
        // of the wrapping SELECT. For example, "SELECT a FROM t;" is run as SELECT * FROM ( SELECT
        // a FROM t ) result.
        String query = definition.getTextContent().trim();
        if (query.endsWith(";")) {
            query = query.substring(0, query.length() - 1);
        }
        // Run the configured query as a subselect
        final String sql = "SELECT * FROM (\n" + query + "\n) result";
        Statement stmt;
        try {
            stmt = connection.createStatement();
        }
        catch (SQLException sqle) {
            throw new SwipCollectionException(sqle);
        }
        SwipData swipData = null;
        ResultSet rs = null;
        try {
            rs = stmt.executeQuery(sql);
            if (rs != null) {
                final ResultSetMetaData metadata = rs.getMetaData();
                String[] colNames = null;
                // Labels rather than names are read, so column aliases from the query become the
                // headers. JDBC columns start at 1, hence i + 1. With zero columns the header
                // stays null.
                if (metadata != null && metadata.getColumnCount() > 0) {
                    colNames = new String[metadata.getColumnCount()];
                    for (int i = 0; i < metadata.getColumnCount(); ++i) {
                        colNames[i] = metadata.getColumnLabel(i + 1);
                    }
                }
                swipData = new SwipData();
                swipData.setColumnNames(colNames);
                while (rs.next()) {
                    // Every value is read with getString, so numbers and dates arrive in the
                    // driver's string form and SQL NULL arrives as null.
                    final String[] row = new String[metadata.getColumnCount()];
                    for (int j = 0; j < metadata.getColumnCount(); ++j) {
                        row[j] = rs.getString(j + 1);
                    }
                    swipData.addRow(row);
                }
            }
            // Null only when executeQuery itself returned null; an empty result gives a table with
            // headers and no rows.
            return swipData;
        }
        catch (SQLException e) {
            throw new SwipCollectionException("Error when executing sql query - " + sql, e);
        }
        finally {
            // Errors while closing are swallowed so they do not replace the result or the
            // exception already being thrown. The result set is closed before the statement, and
            // the statement before the connection.
            try {
                if (rs != null) {
                    rs.close();
                }
                stmt.close();
                connection.close();
            }
            catch (SQLException ex) {}
        }
    }

    /**
     * Looked up from the configuration on each collection.
     */
    private Connection getDatabaseConnection() {
        return this.getSwipConfiguration().getDatabaseConnection();
    }
}
