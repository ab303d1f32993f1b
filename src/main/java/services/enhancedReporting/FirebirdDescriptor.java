/*
 * Supplies the Firebird SQL, driver name, URL prefix and connection template that Database gets
 * through the Descriptor methods once it has loaded this class by platform name. Surrogate keys
 * come from Firebird generators: each insert advances one with GEN_ID(name, 1), and Database then
 * reads the current value back with GEN_ID(name, 0). Two arrays of table-name and DDL pairs
 * describe tables to create when they are absent, in the shape that verifyTables takes. Each
 * getter returns one of the constants below unchanged.
 */
package services.enhancedReporting;

/**
 * Instances are made by reflection with newInstance, which relies on the implicit public
 * no-argument constructor.
 */
public class FirebirdDescriptor implements Descriptor
{
    /**
     * Reads the ACTION_ID generator without advancing it. Every row yields the same value, so
     * DISTINCT cuts the result to one row, and an empty ACTION_ table yields no row, for which
     * queryGen_Id returns 0.
     */
    private static final String ACTION_ID        = "SELECT DISTINCT(GEN_ID(ACTION_ID,0))  FROM ACTION_ ";
    /**
     * Same pattern for the DEVICE_ID generator, read over DEVICE_.
     */
    private static final String DEVICE_ID        = "SELECT DISTINCT(GEN_ID(DEVICE_ID,0))  FROM DEVICE_ ";
    /**
     * Same pattern for the SETTING_ID generator, read over SETTING_.
     */
    private static final String SETTING_ID       = "SELECT DISTINCT(GEN_ID(SETTING_ID,0)) FROM SETTING_";


    /**
     * The generator supplies the key, and the five markers fill ACTIONTYPE, TIMESTAMP_, HOSTPORT,
     * CLIENT and USERNAME in table order, matching the positions Database.action sets.
     */
    private static final String ACTION           = "INSERT INTO ACTION_  VALUES(GEN_ID(ACTION_ID, 1),?,?,?,?,?)";
    /**
     * Key from the DEVICE_ID generator, then DEVICEID, ADDRESS and NAME; the trailing spaces in
     * these strings do not change the SQL.
     */
    private static final String DEVICE           = "INSERT INTO DEVICE_  VALUES(GEN_ID(DEVICE_ID, 1),?,?,?)    ";
    /**
     * Key from the SETTING_ID generator, then the PROPERTY string as the only parameter.
     */
    private static final String SETTING          = "INSERT INTO SETTING_ VALUES(GEN_ID(SETTING_ID,1),?)        ";
    /**
     * All five values come from the caller: the three ids first, then VALUE_ and ERRORCODE, with
     * no generator involved.
     */
    private static final String EVENT            = "INSERT INTO ACTIONDEVICESETTING VALUES(?,?,?,?,?)";

    /**
     * Finds the surrogate key for a device's own id string; Database.device inserts only when this
     * returns no row.
     */
    private static final String QUERYDEVICE       = "SELECT DEVICE_ID  FROM DEVICE_  WHERE DEVICE_.DEVICEID=? ";
    /**
     * Finds the surrogate key for a property string; Database.setting inserts only when this
     * returns no row.
     */
    private static final String QUERYSETTING      = "SELECT SETTING_ID FROM SETTING_ WHERE SETTING_.PROPERTY=?";
    
    /**
     * Key first, string second: queryGen_Ids depends on this order and uses column 2 as the map
     * key and column 1 as the value.
     */
    private static final String QUERYDEVICEIDS    = "SELECT DEVICE_ID, DEVICEID FROM DEVICE_ ";
    /**
     * Same column order as the device query, so the map goes from property to setting key.
     */
    private static final String QUERYSETTINGIDS   = "SELECT SETTING_ID,PROPERTY FROM SETTING_";
    
    /**
     * Equals the start of this class's name, the same string that Database's constructor puts
     * before "Descriptor" to find this class.
     */
    private static final String jdbcPlatform      = "Firebird";
    /**
     * Database passes this name to Class.forName, so construction fails unless this driver class
     * can be loaded.
     */
    private static final String jdbcDriver        = "org.firebirdsql.jdbc.FBDriver";
    /**
     * Database appends the database name directly after this prefix, so the name must carry any
     * host or path syntax the driver expects.
     */
    private static final String jdbcUrlPrefix     = "jdbc:firebirdsql:";

    /**
     * XML element with four '?' placeholders, for jcd-alias, dbalias, username and password, for a
     * caller to fill in; the other attributes fix the driver, protocol and auto-commit for
     * Firebird.
     */
    private static final String ojbConnectionTemplate  =
        "<jdbc-connection-descriptor \n" +
        "    jcd-alias='?' \n" +
        "    default-connection='false' \n" +
        "    platform='Firebird' \n" +
        "    jdbc-level='1.0' \n" +
        "    driver='org.firebirdsql.jdbc.FBDriver' \n" +
        "    protocol='jdbc' \n" +
        "    subprotocol='firebirdsql' \n" +
        "    dbalias='?' \n" +
        "    username='?' \n" +
        "    password='?' \n" +
        "    eager-release='false' \n" +
        "    batch-mode='false' \n" +
        "    useAutoCommit='1' \n" +
        "    ignoreAutoCommitExceptions='false' \n" +
        "> </jdbc-connection-descriptor>";

    /**
     * Same pair shape as the reporting tables, with one entry per table name, so it can be passed
     * to verifyTables, which skips any entry whose table already exists.
     */
    private static final String ojbSqlTables[][] =
        {{"OJB_HL_SEQ",
            "CREATE TABLE OJB_HL_SEQ                                (                                                          " +
            "TABLENAME VARCHAR(31) character set ASCII not null,    " +
            "FIELDNAME VARCHAR(31) character set ASCII not null,    " +
            "MAX_KEY   integer,                                     " +
            "GRAB_SIZE integer,                                     " +
            "VERSION   integer,                                     " +
            "PRIMARY   KEY(TABLENAME,FIELDNAME)                 " +
            ");                                                     ",

        },
        {"OJB_LOCKENTRY",
            "CREATE TABLE OJB_LOCKENTRY                                   (                                                                " +
            "OID_           VARCHAR(164) character set ASCII not null,    " +
            "TX_ID          VARCHAR(34)  character set ASCII not null,    " +
            "TIMESTAMP_     timestamp,                                    " +
            "ISOLATIONLEVEL integer,                                      " +
            "LOCKTYPE       integer,                                      " +
            "PRIMARY        KEY(OID_,TX_ID)                           " +
            ");                                                           ",

        },
        {"OJB_NRM",
            "CREATE TABLE OJB_NRM                                   (                                                          " +
            "NAME    VARCHAR(250) character set ASCII not null,     " +
            "OID_    VARCHAR(1000),                                 " +
            "PRIMARY KEY(NAME)                                  " +
            ");                                                     ",

        },
        {"OJB_DLIST",
            "CREATE TABLE OJB_DLIST         (                                  " +
            "ID      integer not null,      " +
            "SIZE_   integer,               " +
            "PRIMARY KEY(ID)            " +
            ");                             ",

        },
        {"OJB_DLIST_ENTRIES",
            "CREATE TABLE OJB_DLIST_ENTRIES (                                  " +
            "ID        integer not null,    " +
            "DLIST_ID  integer,             " +
            "POSITION_ integer,             " +
            "OID_      VARCHAR(1000),       " +
            "PRIMARY   KEY(ID)          " +
            ");                             ",

        },
        {"OJB_DSET",
            "CREATE TABLE OJB_DSET          (                                  " +
            "ID      integer not null,      " +
            "SIZE_   integer,               " +
            "PRIMARY KEY(ID)            " +
            ");                             ",

        },
        {"OJB_DSET_ENTRIES",
            "CREATE TABLE OJB_DSET_ENTRIES  (                                  " +
            "ID        integer not null,    " +
            "DLIST_ID  integer,             " +
            "POSITION_ integer,             " +
            "OID_      VARCHAR(1000),       " +
            "PRIMARY   KEY(ID)          " +
            ");                             ",

        },
        {"OJB_DMAP",
            "CREATE TABLE OJB_DMAP          (                                  " +
            "ID      integer not null,      " +
            "SIZE_   integer,               " +
            "PRIMARY KEY(ID)            " +
            ");                             ",

        },
        {"OJB_DMAP_ENTRIES",
            "CREATE TABLE OJB_DMAP_ENTRIES  (                                  " +
            "ID        integer not null,    " +
            "DMAP_ID   integer,             " +
            "KEY_OID   VARCHAR(1000),       " +
            "VALUE_OID VARCHAR(1000),       " +
            "PRIMARY   KEY(ID)          " +
            ");                             "
        }};
    
        //<tablename, createtable sql>
        private static final String enhancedReportingTables[][] =
        {{ "ACTION_",
            "CREATE GENERATOR ACTION_ID" },
         { "ACTION_",
            "CREATE TABLE ACTION_                        (                                               " +
            "ACTION_ID  integer not null PRIMARY KEY,    " +
            "ACTIONTYPE VARCHAR(32),                     " +
            "TIMESTAMP_ timestamp,                       " +
            "HOSTPORT   VARCHAR(255),                    " +
            "CLIENT     VARCHAR(255),                    " +
            "USERNAME   VARCHAR(32)                  " +
            ");                                          "
         },
         { "DEVICE_",
            "CREATE GENERATOR DEVICE_ID" },
         { "DEVICE_",
            "CREATE TABLE DEVICE_                        (                                               " +
            "DEVICE_ID  integer not null PRIMARY KEY,    " +
            "DEVICEID   VARCHAR(255),                    " +
            "ADDRESS    VARCHAR(255),                    " +
            "NAME       VARCHAR(255)                 " +
            ");                                          "
         },
         { "SETTING_",
            "CREATE GENERATOR SETTING_ID" },
         { "SETTING_",
            "CREATE TABLE SETTING_                       (                                               " +
            "SETTING_ID integer not null PRIMARY KEY,    " +
            "PROPERTY   VARCHAR(255)                 " +
            ");                                          "
         },
         { "ACTIONDEVICESETTING",
            //Cross reference of each unique action/device/setting combination.
            "CREATE TABLE ACTIONDEVICESETTING                                           (                                                                              " +
            "ACTION_ID  integer not null,                                               " +
            "DEVICE_ID  integer not null,                                               " +
            "SETTING_ID integer not null,                                               " +
            "VALUE_     VARCHAR(255),                                                   " +
            "ERRORCODE  VARCHAR(128),                                                   " +
            "CONSTRAINT PK_1 PRIMARY KEY(ACTION_ID,DEVICE_ID,SETTING_ID),               " +
            "CONSTRAINT FK_1 FOREIGN KEY(ACTION_ID)  REFERENCES ACTION_(ACTION_ID),     " +
            "CONSTRAINT FK_2 FOREIGN KEY(DEVICE_ID)  REFERENCES DEVICE_(DEVICE_ID),     " +
            "CONSTRAINT FK_3 FOREIGN KEY(SETTING_ID) REFERENCES SETTING_(SETTING_ID)" +
            ");                                                                         "
         }};

    /**
     * Returns the fixed name "Firebird" rather than deriving it from the class.
     */
    public String getJdbcPlatform()
        { return jdbcPlatform; }

    /**
     * Database loads this class name before any connection is opened.
     */
    public String getJdbcDriver()
        { return jdbcDriver; }

    /**
     * Database prepends this to the database name to build the connection URL.
     */
    public String getJdbcUrlPrefix()
        { return jdbcUrlPrefix; }
        
    /**
     * Returns the template with its placeholders still unfilled; this class does not substitute
     * them.
     */
    public String getOjbConnectionTemplate()
        { return ojbConnectionTemplate; }

    /**
     * Returns the shared array itself, so any change a caller makes is seen by every later caller.
     */
    public String[][] getOjbSqlTables()
        { return ojbSqlTables; }

    /**
     * Each table has two entries, its generator and then the table, since one statement is sent
     * per entry. ACTIONDEVICESETTING comes last
     * because its foreign keys refer to the other three tables, and verifyTables creates tables in
     * array order.
     */
    public String[][] getEnhancedReportingTables()
        { return enhancedReportingTables; }

    /**
     * Used by Database.action right after its insert to read the new action key back.
     */
    public String ACTION_ID()
        { return ACTION_ID; }

    /**
     * Used by Database.device only on the insert path, after DEVICE() has advanced the generator.
     */
    public String DEVICE_ID()
        { return DEVICE_ID; }

    /**
     * Used by Database.setting only on the insert path, after SETTING() has advanced the
     * generator.
     */
    public String SETTING_ID()
        { return SETTING_ID; }
    
    /**
     * Advances the generator that ACTION_ID() reads, so the two must name the same generator.
     */
    public String ACTION()
        { return ACTION; }

    /**
     * Runs only when QUERYDEVICE() has found no row for the device id.
     */
    public String DEVICE()
        { return DEVICE; }

    /**
     * Runs only when QUERYSETTING() has found no row for the property.
     */
    public String SETTING()
        { return SETTING; }
    
    /**
     * Used by Database.event; its three ids must already exist because of the foreign keys on
     * ACTIONDEVICESETTING.
     */
    public String EVENT()
        { return EVENT; }
    
    /**
     * Used by Database.device for the lookup that comes before any insert.
     */
    public String QUERYDEVICE()
        { return QUERYDEVICE; }

    /**
     * Used by Database.setting for the lookup that comes before any insert.
     */
    public String QUERYSETTING()
        { return QUERYSETTING; }
        
    /**
     * Used by Database.queryDevice_ids to build the map from device id string to key.
     */
    public String QUERYDEVICEIDS()
        { return QUERYDEVICEIDS; }

    /**
     * Used by Database.querySetting_ids to build the map from property to key.
     */
    public String QUERYSETTINGIDS()
        { return QUERYSETTINGIDS; }
}
