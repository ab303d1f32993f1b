/*
 * Wraps one JDBC connection for the enhanced reporting tables and turns each call into
 * parameterised SQL taken from a platform Descriptor chosen by name in the constructor. The
 * constructor fixes the descriptor, URL, credentials and driver, and openConnection must run
 * before the other methods because they all work through the connection field. device and setting
 * look their key up and insert it only when it is missing, while action always inserts. All three
 * then read the new surrogate id through queryGen_Id, and event links those ids in one row. Most
 * methods log an SQLException chain through logSQLException and rethrow it; verifyTables logs it
 * and moves on, and freeConnection and closeConnection pass exceptions on unlogged.
 */
package services.enhancedReporting;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import logging.Severity;
import logging.log;

import util.DbConnectionManager;

public final class Database
{
    private static final String LoggingId   = "services.enhancedReporting";
    
    private static final String MsgError = "Error ";
    private static final String MsgMethod = "Invoking Database.";
    private static final String MsgTable = "Database writing table ";
    
    /**
     * Shared manager taken from getInstance; it supplies both the connection and the prepared
     * statements created on it.
     */
    private DbConnectionManager connectionManager   = DbConnectionManager.getInstance();

    /**
     * Null until openConnection and again after freeConnection; verifyTables dereferences it
     * directly, so calling it first throws NullPointerException.
     */
    private Connection          connection          = null;
    /**
     * Set once by the constructor and the source of every SQL string used here, so all SQL is
     * platform-specific through it.
     */
    private Descriptor          descriptor          = null;

    /**
     * These three are set only in the constructor, so getConnection and freeConnection always
     * receive the same values.
     */
    private String              url                 = null;
    private String              username            = null;
    private String              password            = null;

    public void  openConnection() throws SQLException
    {
        try
        {
            connection = connectionManager.getConnection(url, username, password);
            // Auto-commit makes each insert commit on its own, so a later failure in another call
            // does not undo rows already written.
            connection.setAutoCommit(true);

            log.write(LoggingId, Severity.INFORMATION, MsgMethod + "openConnection");
        } catch (SQLException exception)
        {
            logSQLException(exception);
            
            throw exception;
        }
    }
    
    public void freeConnection() throws SQLException
    {
        if ( connection != null )
        {
            // Hands the connection back to the manager instead of closing it; clearing the field
            // makes a second call do nothing.
            connectionManager.freeConnection(connection, url, username, password);
            
            connection = null;

            log.write(LoggingId, Severity.INFORMATION, MsgMethod + "freeConnection");
        }
    }

    public void closeConnection() throws SQLException
    {
        if (connection != null)
        {
            // The statements prepared on this connection are released before the connection they
            // belong to is closed.
            connectionManager.closePreparedStatements(connection);

            connection.close();
            
            log.write(LoggingId, Severity.INFORMATION, MsgMethod + "closeConnection");
        }
    }

    /**
     * Inserts one action row and returns its generated id, which the caller then passes to event.
     */
    public int  action(String actionType, String hostPort, String client, String username) throws SQLException
    {
        try
        {
            log.write(LoggingId, Severity.INFORMATION, MsgMethod + "action");
            
            PreparedStatement statement = 
                connectionManager.getPreparedStatement(connection, descriptor.ACTION());
        
            // The INSERT has no column list, so these positions must follow the ACTION_ columns
            // after the key: type, timestamp, host/port, client, user name.
            statement.setString(1, actionType);
            // The timestamp is this JVM's clock at the moment of the call, not a value the caller
            // supplies.
            statement.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
            statement.setString(3, hostPort);
            statement.setString(4, client);
            statement.setString(5, username);
        
            statement.executeUpdate();
            
            // Reads the generator the insert just advanced: if it stood at 7, the row is stored
            // with 8 and 8 is returned.
            return queryGen_Id(descriptor.ACTION_ID());
        } catch (SQLException exception)
        {
            logSQLException(exception);
            
            throw exception;
        }
    }

    /**
     * Get-or-create by the device's own id string; address and name are used only when a new row
     * is inserted.
     */
    public int  device(String deviceId, String address, String name) throws SQLException
    {   
        try
        {
            log.write(LoggingId, Severity.INFORMATION, MsgMethod + "device");
            
            int id = 0;
                
            PreparedStatement statement = 
                connectionManager.getPreparedStatement(connection, descriptor.QUERYDEVICE());
        
            statement.setString(1, deviceId);
    
            ResultSet resultSet = statement.executeQuery();

            // If several rows share the device id, the first row's key is used. For an unknown
            // device with the generator at 4, the row is stored as 5 and 5 is returned; a repeat
            // call then finds 5 without inserting.
            if (resultSet.next())
                id = resultSet.getInt(1);
            else
            {
                // The statement variable is reused for the insert while the lookup's resultSet
                // stays open until after the branch.
                statement = 
                    connectionManager.getPreparedStatement(connection, descriptor.DEVICE());

                statement.setString(1, deviceId);
                statement.setString(2, address);
                statement.setString(3, name);

                statement.executeUpdate();

                id = queryGen_Id(descriptor.DEVICE_ID());
            }
            resultSet.close();
            
            return id;
        } catch (SQLException exception)
        {
            logSQLException(exception);
            
            throw exception;
        }
    }
    
    /**
     * Same get-or-create pattern as device, keyed by the property string alone.
     */
    public int  setting(String property) throws SQLException
    {
        try
        {
            log.write(LoggingId, Severity.INFORMATION, MsgMethod + "setting");
            
            int id = 0;
                
            PreparedStatement statement = 
                connectionManager.getPreparedStatement(connection, descriptor.QUERYSETTING());
        
            statement.setString(1, property);
    
            ResultSet resultSet = statement.executeQuery();
    
            if (resultSet.next())
                id = resultSet.getInt(1);
            else
            {
                statement = connectionManager.getPreparedStatement(connection, descriptor.SETTING());
            
                statement.setString(1, property);
        
                statement.executeUpdate();
        
                id = queryGen_Id(descriptor.SETTING_ID());
            }
            resultSet.close();
            
            return id;
        } catch (SQLException exception)
        {
            logSQLException(exception);
            
            throw exception;
        }
    }
    
    /**
     * Writes one row linking an action, a device and a setting; the primary key on the three ids
     * makes a repeated triple fail with an SQLException.
     */
    public void event(int actionId, int deviceId, int settingId, String value, String errorCode) throws SQLException
    {
        try
        {
            log.write(LoggingId, Severity.INFORMATION, MsgMethod + "event");
            
            PreparedStatement statement = 
                connectionManager.getPreparedStatement(connection, descriptor.EVENT());
        
            // Positions follow the ACTIONDEVICESETTING columns: action id, device id, setting id,
            // value, error code.
            statement.setInt(1, actionId);
            statement.setInt(2, deviceId);
            statement.setInt(3, settingId);
            statement.setString(4, value);
            statement.setString(5, errorCode);
        
            statement.executeUpdate();
        } catch (SQLException exception)
        {
            logSQLException(exception);
            
            throw exception;
        }
    }
    
    /**
     * Each entry is a pair of table name and DDL, processed in array order, and the DDL runs only
     * while getTables finds no table of that name. For two ACTION_ entries, the first creates the
     * generator, the table is still missing, so the second creates it; on later runs both are
     * skipped.
     */
    public void verifyTables(String tables[][]) throws SQLException
    {
        log.write(LoggingId, Severity.INFORMATION, MsgMethod + "verifyTables");
        
        DatabaseMetaData meta = connection.getMetaData();
        
        for (int i=0; i<tables.length; ++i)
        {
            try
            {
                ResultSet schemaTables = meta.getTables(null, null, tables[i][0], null);
                
                if ( !schemaTables.next() )
                {
                    log.write(LoggingId, Severity.INFORMATION, MsgTable + tables[i][0]);
                    
                    Statement statement = connection.createStatement();
                    statement.executeUpdate(tables[i][1]);
                    statement.close();
                }
                schemaTables.close();
            } catch (SQLException exception) 
            {
                // A failure is logged and the loop continues with the next entry, so the caller is
                // not told which entries failed.
                logSQLException(exception);
            }
        }
    }

    /**
     * Maps each device id string to its surrogate key, using the column order of the descriptor's
     * query.
     */
    public Map queryDevice_ids() throws SQLException
    {
        log.write(LoggingId, Severity.INFORMATION, MsgMethod + "queryDevice_ids");
        
        return queryGen_Ids(descriptor.QUERYDEVICEIDS());
    }
    
    public Map querySetting_ids() throws SQLException
    {
        log.write(LoggingId, Severity.INFORMATION, MsgMethod + "querySetting_ids");
        
        return queryGen_Ids(descriptor.QUERYSETTINGIDS());
    }
    
    /**
     * Returns the largest value in column 1, or 0 when the query returns no rows; the descriptor's
     * id queries read a generator without advancing it.
     */
    private int queryGen_Id(String statement) throws SQLException
    {
        try
        {
            PreparedStatement query = connectionManager.getPreparedStatement(connection, statement);
        
            ResultSet resultSet = query.executeQuery();
    
            // the newest id is the highest one the query returns
            int id = 0;
            while (resultSet.next())
                id = Math.max(id, resultSet.getInt(1));

            resultSet.close();
            
            return id;
        } catch (SQLException exception)
        {
            logSQLException(exception);
            
            throw exception;
        }
    }
    
    /**
     * Maps column 2 (the string key) to column 1 (the int id), so a later row with the same key
     * replaces an earlier one; no rows gives an empty map.
     */
    private Map queryGen_Ids(String statement) throws SQLException
    {
        try
        {
            PreparedStatement query = connectionManager.getPreparedStatement(connection, statement);
        
            ResultSet resultSet = query.executeQuery();
    
            Map ids = new HashMap();
            
            while ( resultSet.next() )
                ids.put(resultSet.getString(2), new Integer(resultSet.getInt(1)));

            resultSet.close();
            
            return ids;
        } catch (SQLException exception)
        {
            logSQLException(exception);
            
            throw exception;
        }
    }

    /**
     * Follows the getNextException chain, writing message, vendor error code and SQL state for
     * every linked exception.
     */
    private void logSQLException(SQLException exception)
    {
        while (exception != null)
        {
            log.write(LoggingId, Severity.ERROR, MsgError + exception.getMessage());
            log.write(LoggingId, Severity.ERROR, MsgError + "Error Code: " + exception.getErrorCode());
            log.write(LoggingId, Severity.ERROR, MsgError + "SQL State:  " + exception.getSQLState());
        
            exception = exception.getNextException();
        }
    }

    /**
     * The platform picks the descriptor class by name: "Firebird" loads FirebirdDescriptor, and
     * databaseName "reports" then gives the url "jdbc:firebirdsql:reports". Any failure, such as
     * an unknown platform or a missing driver, is logged and rethrown, so no object is built.
     */
    public Database(String platform, String databaseName, String userName, String passWord) throws Exception
    {
        try
        {
            descriptor = (Descriptor)Class.forName("services.enhancedReporting." + platform + "Descriptor").newInstance();

            url = descriptor.getJdbcUrlPrefix() + databaseName;

            username = userName;
            password = passWord;

            // Loading the driver class lets the driver register itself with DriverManager; no
            // connection is made until openConnection.
            Class.forName(descriptor.getJdbcDriver());
        } catch ( Exception exception )
        {
            log.write(LoggingId, Severity.ERROR, MsgError + exception.getMessage());
            
            throw exception;
        }
    }
}
