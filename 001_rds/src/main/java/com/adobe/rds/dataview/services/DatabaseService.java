package com.adobe.rds.dataview.services;

import com.adobe.rds.core.RDSCommandProcessor;
import com.adobe.rds.core.RDSException;
import com.adobe.rds.core.RDSServer;
import com.adobe.rds.core.services.AbstractRDSService;

import java.text.MessageFormat;
import java.util.Map;
import java.util.Vector;

/**
 * Database service commands
 */
public class DatabaseService extends AbstractRDSService {

	// Register the Database service
	public final static byte SERVICE_DATABASE = RDSCommandProcessor.addService(new DatabaseService());

	// Available commands
	private final static String RDS_COMMAND_STRING_DBFUNCS = "DBFUNCS"; //$NON-NLS-1$

	/**
	 * These byte values are dispatched in ExecuteRDSCommand and also used by DatabaseServiceCache
	 * to pick cacheable commands. Changing one value affects both places.
	 */
	public final static byte COMMAND_GET_DATASOURCES = 0x0;
	public final static byte COMMAND_GET_TABLES_FOR_DS = 0x1;
	public final static byte COMMAND_GET_COLUMNS_FOR_TABLE = 0x2;
	public final static byte COMMAND_GET_PRIMARYKEYS_FOR_TABLE = 0x3;
	public final static byte COMMAND_EXECUTE_SQL_STATEMENT = 0x4;
	public final static byte COMMAND_GET_SQL_METADATA = 0x5;
	public final static byte COMMAND_GET_SUPPORTEDCOMMANDS = 0x6;
	public final static byte COMMAND_GET_EXPORTEDKEYS_FOR_TABLE = (byte) 0x7;
	public final static byte COMMAND_GET_IMPORTEDKEYS_FOR_TABLE = (byte) 0x8;
	public final static byte COMMAND_GET_DATABASE_DESCRIPTION = (byte) 0x9;

	// Command parameter names
	public final static String PARAM_DATASOURCE_NAME = "DATASOURCE_NAME"; //$NON-NLS-1$
	public final static String PARAM_TABLE_NAME = "TABLE_NAME"; //$NON-NLS-1$
	public final static String PARAM_SQL_STATEMENT = "SQL_STATEMENT"; //$NON-NLS-1$

	// AbstractRDSService implementation
	public byte[] ExecuteRDSCommand(RDSServer server, byte commandId, Map commandParams) throws RDSException {
		// Parameters are cast to String, so a non-String value raises ClassCastException. A
		// missing parameter arrives as null and is rejected by the individual builders with an
		// RDSException.
		switch (commandId) {
		case COMMAND_GET_DATASOURCES:
			// Get datasources
			return GetDSNs(server);

		case COMMAND_GET_TABLES_FOR_DS:
			// Get tables for a datasource
			String dataSourceName = (String) commandParams.get(PARAM_DATASOURCE_NAME);
			return GetTables(server, dataSourceName);

		case COMMAND_GET_COLUMNS_FOR_TABLE:
			// Get columns for a table in a datasource
			dataSourceName = (String) commandParams.get(PARAM_DATASOURCE_NAME);
			String tableName = (String) commandParams.get(PARAM_TABLE_NAME);
			return GetColumns(server, dataSourceName, tableName);

		case COMMAND_GET_PRIMARYKEYS_FOR_TABLE:
			// Get primary keys for a table in a datasource
			dataSourceName = (String) commandParams.get(PARAM_DATASOURCE_NAME);
			tableName = (String) commandParams.get(PARAM_TABLE_NAME);
			return GetPrimaryKeys(server, dataSourceName, tableName);

		case COMMAND_EXECUTE_SQL_STATEMENT:
			// Execute SQL statement
			dataSourceName = (String) commandParams.get(PARAM_DATASOURCE_NAME);
			String query = (String) commandParams.get(PARAM_SQL_STATEMENT);
			return ExecuteStatement(server, dataSourceName, query);

		case COMMAND_GET_SQL_METADATA:
			// Get SQL statement meta data
			dataSourceName = (String) commandParams.get(PARAM_DATASOURCE_NAME);
			query = (String) commandParams.get(PARAM_SQL_STATEMENT);
			return GetMetaData(server, dataSourceName, query);

		case COMMAND_GET_SUPPORTEDCOMMANDS:
			// Get the commands supported by the server
			return GetSupportedCommands(server);

		case COMMAND_GET_EXPORTEDKEYS_FOR_TABLE:
			// Get exported keys for a table in a datasource
			dataSourceName = (String) commandParams.get(PARAM_DATASOURCE_NAME);
			tableName = (String) commandParams.get(PARAM_TABLE_NAME);
			return GetExportedKeys(server, dataSourceName, tableName);

		case COMMAND_GET_IMPORTEDKEYS_FOR_TABLE:
			// Get imported keys for a table in a datasource
			dataSourceName = (String) commandParams.get(PARAM_DATASOURCE_NAME);
			tableName = (String) commandParams.get(PARAM_TABLE_NAME);
			return GetImportedKeys(server, dataSourceName, tableName);

		case COMMAND_GET_DATABASE_DESCRIPTION:
			// Get database description
			dataSourceName = (String) commandParams.get(PARAM_DATASOURCE_NAME);
			return GetDatabaseDescription(server, dataSourceName);

		default:
			// Unknown ids are reported with their numeric value, for example 10 for an id one past
			// the last command.
			throw new RDSException(MessageFormat.format(Messages.DatabaseService_InvalidDatabaseCommand, Byte.toString(commandId)));
		}
	}

	/**
	 * Get data sources
	 */
	private byte[] GetDSNs(RDSServer server) {
		// Every DBFUNCS request carries positional arguments: dsn, action, subselection, SQL. Here
		// "X" fills the positions the action does not use.
		Vector commandArgs = new Vector(4);

		// Setup parameters
		commandArgs.add("X"); // dsn //$NON-NLS-1$
		commandArgs.add("DSNINFO"); // action //$NON-NLS-1$
		commandArgs.add("X"); // subselection (tablename when action is COLUMNINFO and its required) //$NON-NLS-1$
		commandArgs.add("X"); // SQL statement when action is PROCEDURECOLUMNINFO //$NON-NLS-1$

		return this.executeRDSCommandForByteArray(RDS_COMMAND_STRING_DBFUNCS, server, commandArgs);
	}

	/**
	 * Get tables in data source
	 */
	private byte[] GetTables(RDSServer server, String dataSourceName) throws RDSException {
		Vector commandArgs = new Vector(4);

		// Setup parameters
		if (dataSourceName == null) {
			throw new RDSException(Messages.DatabaseService_DatasourceNameRequired);
		}

		// The encoded datasource name is always followed by ";;;" in the dsn position. Every
		// datasource-bound action builds it the same way.
		commandArgs.add(UTF8Encode(dataSourceName) + ";;;"); // dsn //$NON-NLS-1$
		commandArgs.add("TABLEINFO"); // action //$NON-NLS-1$
		// Unused positions get empty strings here rather than the "X" used by the server-wide
		// actions.
		commandArgs.add(""); // subselection (tablename when action is
								// COLUMNINFO and its required) //$NON-NLS-1$
		commandArgs.add(""); // SQL statement when action is
								// PROCEDURECOLUMNINFO //$NON-NLS-1$

		return this.executeRDSCommandForByteArray(RDS_COMMAND_STRING_DBFUNCS, server, commandArgs);
	}

	/**
	 * Get columns in data source with table key
	 */
	private byte[] GetColumns(RDSServer server, String dataSourceName, String tableName) throws RDSException {
		Vector commandArgs = new Vector(4);

		// Setup parameters
		if (dataSourceName == null)
			throw new RDSException(Messages.DatabaseService_DatasourceNameRequired);

		if (tableName == null)
			throw new RDSException(Messages.DatabaseService_TableNameRequired);

		commandArgs.add(UTF8Encode(dataSourceName) + ";;;"); // dsn
		commandArgs.add("COLUMNINFO"); // action //$NON-NLS-1$
		commandArgs.add(UTF8Encode(tableName)); // subselection (tablename when action is
		// COLUMNINFO and its required)
		commandArgs.add(""); // SQL statement when action is PROCEDURECOLUMNINFO //$NON-NLS-1$

		return this.executeRDSCommandForByteArray(RDS_COMMAND_STRING_DBFUNCS, server, commandArgs);
	}

	/**
	 * Get keys in data source with table key
	 */
	private byte[] getKeys(String actionString, RDSServer server, String dataSourceName, String tableName) throws RDSException {
		// Shared builder for the three key queries. Only the action string in the second position
		// differs between them.
		Vector commandArgs = new Vector(4);

		// Setup parameters
		if (dataSourceName == null)
			throw new RDSException(Messages.DatabaseService_DatasourceNameRequired);

		if (tableName == null)
			throw new RDSException(Messages.DatabaseService_TableNameRequired);

		commandArgs.add(UTF8Encode(dataSourceName) + ";;;"); // dsn
		commandArgs.add(actionString);
		commandArgs.add(UTF8Encode(tableName)); // table name
		commandArgs.add(""); //$NON-NLS-1$

		return this.executeRDSCommandForByteArray(RDS_COMMAND_STRING_DBFUNCS, server, commandArgs);
	}

	/**
	 * Get primary keys in data source with table key
	 */
	private byte[] GetPrimaryKeys(RDSServer server, String dataSourceName, String tableName) throws RDSException {
		return getKeys("PRIMARYKEYS", server, dataSourceName, tableName); //$NON-NLS-1$
	}

	/**
	 * Get exported keys in data source with table key
	 */
	private byte[] GetExportedKeys(RDSServer server, String dataSourceName, String tableName) throws RDSException {
		return getKeys("EXPORTEDKEYS", server, dataSourceName, tableName); //$NON-NLS-1$
	}

	/**
	 * Get imported keys in data source with table key
	 */
	private byte[] GetImportedKeys(RDSServer server, String dataSourceName, String tableName) throws RDSException {
		return getKeys("IMPORTEDKEYS", server, dataSourceName, tableName); //$NON-NLS-1$
	}

	/**
	 * Execute a SQL statement on a datasource
	 */
	private byte[] ExecuteStatement(RDSServer server, String dataSourceName, String sqlStatement) throws RDSException {
		Vector commandArgs = new Vector(4);

		// Setup parameters
		if (dataSourceName == null)
			throw new RDSException(Messages.DatabaseService_DatasourceNameRequired);

		if (sqlStatement == null)
			throw new RDSException(Messages.DatabaseService_SQLStatementRequired);

		commandArgs.add(UTF8Encode(dataSourceName) + ";;;"); // dsn
		commandArgs.add("SQLSTMNT"); // action //$NON-NLS-1$
		commandArgs.add(UTF8Encode(sqlStatement)); // SQL statement
		// Statement actions put "SELECT" in the fourth position instead of leaving it empty.
		commandArgs.add("SELECT"); //$NON-NLS-1$

		return this.executeRDSCommandForByteArray(RDS_COMMAND_STRING_DBFUNCS, server, commandArgs);
	}

	/**
	 * Get meta data for a SQL statement
	 */
	private byte[] GetMetaData(RDSServer server, String dataSourceName, String sqlStatement) throws RDSException {
		Vector commandArgs = new Vector(4);

		// Setup parameters
		if (dataSourceName == null)
			throw new RDSException(Messages.DatabaseService_DatasourceNameRequired);

		if (sqlStatement == null)
			throw new RDSException(Messages.DatabaseService_SQLStatementRequired);

		commandArgs.add(UTF8Encode(dataSourceName) + ";;;"); // dsn
		commandArgs.add("SQLMETADATA"); // action //$NON-NLS-1$
		commandArgs.add(UTF8Encode(sqlStatement)); // SQL statement
		commandArgs.add("SELECT"); //$NON-NLS-1$

		return this.executeRDSCommandForByteArray(RDS_COMMAND_STRING_DBFUNCS, server, commandArgs);
	}

	/**
	 * Get database description
	 */
	private byte[] GetDatabaseDescription(RDSServer server, String dataSourceName) throws RDSException {
		Vector commandArgs = new Vector(4);

		// Setup parameters
		if (dataSourceName == null)
			throw new RDSException(Messages.DatabaseService_DatasourceNameRequired);

		// Only the dsn and action positions are sent for this action.
		commandArgs.add(UTF8Encode(dataSourceName) + ";;;"); //$NON-NLS-1$
		commandArgs.add("DBDESCRIPTION"); //$NON-NLS-1$

		return this.executeRDSCommandForByteArray(RDS_COMMAND_STRING_DBFUNCS, server, commandArgs);
	}

	/**
	 * Get the commands supported by the server
	 */
	private byte[] GetSupportedCommands(RDSServer server) {
		// Server-wide query that needs no datasource, so every other position is filled with "X".
		Vector commandArgs = new Vector(4);

		// Setup parameters
		commandArgs.add("X"); // dsn //$NON-NLS-1$
		commandArgs.add("SUPPORTEDCOMMANDS"); // action //$NON-NLS-1$
		commandArgs.add("X"); // subselection (tablename when action is COLUMNINFO and its required) //$NON-NLS-1$
		commandArgs.add("X"); // SQL statement when action is PROCEDURECOLUMNINFO //$NON-NLS-1$

		return this.executeRDSCommandForByteArray(RDS_COMMAND_STRING_DBFUNCS, server, commandArgs);
	}
}
