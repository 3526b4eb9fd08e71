package com.teltatec.adapters.otpadapter.datastore.jdbc;

import com.teltatec.access.DataSourceAccessor;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;

import org.shaded.otpadapter.apache.commons.logging.Log;
import org.shaded.otpadapter.apache.commons.logging.LogFactory;

/**
 * Reads one user's attributes from a JDBC data source with the query configured
 * in the adapter. Each '${userid}' in the query becomes a parameter of a
 * prepared statement.
 */
public class JDBCUtil {

	/**
	 * Matched literally with indexOf, so the '$' and braces need no escaping.
	 */
	private final static String USER_ID_PATTERN = "${userid}";

	private final String dataSourceId;
	private static final Log log = LogFactory.getLog(JDBCUtil.class);

	/**
	 * Creates a util for the data source with the given id. No connection is
	 * opened here.
	 */
	public JDBCUtil(String dataSourceId) {
		this.dataSourceId = dataSourceId;
	}

	/**
	 * Replaces each '${userid}' in the query with '?'. The rest of the query is
	 * left unchanged.
	 *
	 * @param query
	 *            the configured query
	 * @return the prepared statement and the number of its parameters
	 */
	public PreparedStatementInfo getPreparedStatementInfo(String query) {
		// Example: "a=${userid} or b=${userid}" becomes "a=? or b=?" with a count of 2.
		StringBuilder preparedStatement = new StringBuilder();
		int parameterCount = 0;
		int start = 0;
		int index = query.indexOf(USER_ID_PATTERN);
		while (index >= 0) {
			preparedStatement.append(query, start, index).append('?');
			parameterCount++;
			// The search resumes after the end of the match, so text between placeholders is
			// copied exactly once.
			start = index + USER_ID_PATTERN.length();
			index = query.indexOf(USER_ID_PATTERN, start);
		}
		// Copies the text after the last placeholder. With no placeholder, this is the whole query
		// and the count stays 0.
		preparedStatement.append(query.substring(start));
		return new PreparedStatementInfo(preparedStatement.toString(), parameterCount);
	}

	/**
	 * Runs the prepared statement with the values bound in order, and maps each
	 * column label of the first row to its value. Null values are left out. On an
	 * SQL error the failure is logged and the values read so far are returned.
	 */
	public HashMap<String, String> getDataFromJDBCDataSourceWithPreparedStatement(String preparedStatement,
			List<String> values) {
		HashMap<String, String> result = new HashMap<>();
		// Try-with-resources closes the statement and the connection even when the query fails.
		try (Connection connection = new DataSourceAccessor().getConnection(dataSourceId);
				PreparedStatement statement = connection.prepareStatement(preparedStatement)) {
			// JDBC parameter indexes start at 1, so the value at i binds to the (i + 1)th '?'. The
			// list should hold one value per counted parameter.
			for (int i = 0; i < values.size(); i++) {
				statement.setString(i + 1, values.get(i));
			}
			try (ResultSet resultSet = statement.executeQuery()) {
				// only the first row is read
				if (resultSet.next()) {
					ResultSetMetaData metaData = resultSet.getMetaData();
					for (int column = 1; column <= metaData.getColumnCount(); column++) {
						String value = resultSet.getString(column);
						if (value != null) {
							// The label is the column alias where the query gives one. A repeated
							// label keeps the value of the later column.
							result.put(metaData.getColumnLabel(column), value);
						}
					}
				}
			}
		} catch (SQLException e) {
			log.error("Encountered error during JDBC query: " + preparedStatement, e);
		}
		return result;
	}

	/**
	 * A prepared statement built from the configured query, with the number of
	 * its parameters.
	 */
	public static class PreparedStatementInfo {

		private final String preparedStatement;
		private final int parameterCount;

		public PreparedStatementInfo(String preparedStatement, int parameterCount) {
			this.preparedStatement = preparedStatement;
			this.parameterCount = parameterCount;
		}

		public String getPreparedStatement() {
			return preparedStatement;
		}

		public int getParameterCount() {
			return parameterCount;
		}

	}

}
