/*
 * Holds the MS Access dialect for the enhanced reporting store. It names the ucanaccess JDBC
 * driver and URL prefix, and supplies an OJB connection descriptor template and DDL for both OJB's
 * own tables and the four reporting tables. It also holds the SQL used to insert and look up
 * actions, devices, settings and the rows linking them. Every value is a static constant handed
 * back unchanged by an accessor. Because of the foreign keys on ACTIONDEVICESETTING, the
 * referenced ACTION_, DEVICE_ and SETTING_ rows must exist before an EVENT insert can succeed.
 */
package services.enhancedReporting;

/**
 * <p>Descripteur de table</p>
 *
 */
public class MsAccessDescriptor implements Descriptor
{


  /**
   * Each of these three DISTINCT queries returns the generated keys of its table, one row per key.
   */
  private static final String  ACTION_ID      = "SELECT DISTINCT(ACTION_ID)  FROM ACTION_ ";
  private static final String  DEVICE_ID      = "SELECT DISTINCT(DEVICE_ID)  FROM DEVICE_ ";
  private static final String  SETTING_ID     = "SELECT DISTINCT(SETTING_ID) FROM SETTING_";
  /**
   * There are five placeholders, bound in the order ACTIONTYPE, TIMESTAMP_, HOSTPORT, CLIENT,
   * USERNAME. ACTION_ID is left out because the table declares it AUTOINCREMENT.
   */
  private static final String  ACTION         =
      "INSERT INTO ACTION_(ACTIONTYPE,TIMESTAMP_,HOSTPORT,CLIENT,USERNAME) VALUES(?,?,?,?,?)";
  /**
   * DEVICEID is a text column separate from the generated DEVICE_ID key. QUERYDEVICE maps the text
   * value back to that key.
   */
  private static final String  DEVICE         = "INSERT INTO DEVICE_(DEVICEID,ADDRESS,NAME) VALUES(?,?,?)";
  private static final String  SETTING        = "INSERT INTO SETTING_(PROPERTY) VALUES(?)";
  /**
   * The first three placeholders take generated keys from ACTION_, DEVICE_ and SETTING_, followed
   * by the value and the error code. Since PK_1 spans all three keys, a second insert for the same
   * action, device and setting triple is rejected.
   */
  private static final String  EVENT          =
      "INSERT INTO ACTIONDEVICESETTING(ACTION_ID,DEVICE_ID,SETTING_ID,VALUE_,ERRORCODE) VALUES(?,?,?,?,?)";
  /**
   * Looks up a generated key from its text value. DEVICEID and PROPERTY carry no unique constraint
   * in the DDL, so if duplicates were inserted these lookups can return several rows.
   */
  private static final String  QUERYDEVICE    = "SELECT DEVICE_ID  FROM DEVICE_  WHERE DEVICE_.DEVICEID=? ";
  private static final String  QUERYSETTING   = "SELECT SETTING_ID FROM SETTING_ WHERE SETTING_.PROPERTY=?";
  /**
   * Returns every key together with its text value in one result set, with the key in the first
   * column.
   */
  private static final String  QUERYDEVICEIDS = "SELECT DEVICE_ID, DEVICEID FROM DEVICE_ ";
  private static final String  QUERYSETTINGIDS = "SELECT SETTING_ID,PROPERTY FROM SETTING_";
   /**
    * Matches the platform attribute written into ojbConnectionTemplate.
    */
   private static final String  jdbcPlatform = "MsAccess";
   private static final String  jdbcDriver = "net.ucanaccess.jdbc.UcanaccessDriver";
   /**
    * The path of the .accdb file is appended to this prefix.
    */
   private static final String  jdbcUrlPrefix = "jdbc:ucanaccess://";
   /**
    * The template has four '?' markers, in the order jcd-alias, dbalias, username and password.
    * The HighLow sequence manager it configures keeps its counters in OJB_HL_SEQ, which is created
    * from ojbSqlTables, and grabSize 20 means keys are reserved in blocks of twenty.
    */
   private static final String  ojbConnectionTemplate = "<jdbc-connection-descriptor \n    jcd-alias='?' \n    default-connection='false' \n    platform='MsAccess' \n    jdbc-level='1.0' \n    driver='sun.jdbc.odbc.JdbcOdbcDriver' \n    protocol='jdbc' \n    subprotocol='odbc' \n    dbalias='?' \n    username='?' \n    password='?' \n    eager-release='false' \n    batch-mode='false' \n    useAutoCommit='1' \n    ignoreAutoCommitExceptions='false' \n> \n    <connection-pool maxActive='21' validationQuery=''/> \n    <sequence-manager className='org.apache.ojb.broker.util.sequence.SequenceManagerHighLowImpl'> \n        <attribute attribute-name='grabSize'            attribute-value='20'/> \n        <attribute attribute-name='autoNaming'          attribute-value='true'/> \n        <attribute attribute-name='globalSequenceId'    attribute-value='false'/> \n        <attribute attribute-name='globalSequenceStart' attribute-value='10000'/> \n    </sequence-manager> \n</jdbc-connection-descriptor>";
   /**
    * Each row pairs a table name with its CREATE TABLE statement, ending in a semicolon. The long
    * runs of spaces inside each string are only whitespace within the SQL.
    */
   private static final String[][] ojbSqlTables = {
    {"OJB_HL_SEQ",
    "CREATE TABLE OJB_HL_SEQ                  (                                            TABLENAME VARCHAR(175) NOT NULL,         FIELDNAME VARCHAR(70)  NOT NULL,         MAX_KEY   INTEGER,                       GRAB_SIZE INTEGER,                       VERSION   INTEGER,                       PRIMARY   KEY(TABLENAME,FIELDNAME)   );                                       " },
    {"OJB_LOCKENTRY",
    "CREATE TABLE OJB_LOCKENTRY               (                                            OID_           VARCHAR(250) NOT NULL,    TX_ID          VARCHAR(50)  NOT NULL,    TIMESTAMP_     TIMESTAMP,                ISOLATIONLEVEL INTEGER,                  LOCKTYPE       INTEGER,                  PRIMARY        KEY(OID_,TX_ID)       );                                       " },
    {"OJB_NRM",
    "CREATE TABLE OJB_NRM                     (                                            NAME    VARCHAR(250) NOT NULL,           OID_    BINARY,                          PRIMARY KEY(NAME)                    );                                       " },
    {"OJB_DLIST",
    "CREATE TABLE OJB_DLIST         (                                  ID      INTEGER NOT NULL,      SIZE_   INTEGER,               PRIMARY KEY(ID)            );                             " },
    {"OJB_DLIST_ENTRIES",
    "CREATE TABLE OJB_DLIST_ENTRIES (                                  ID        INTEGER NOT NULL,    DLIST_ID  INTEGER,             POSITION_ INTEGER,             OID_      BINARY,              PRIMARY   KEY(ID)          );                             " },
    {"OJB_DSET",
    "CREATE TABLE OJB_DSET          (                                  ID      INTEGER NOT NULL,      SIZE_   INTEGER,               PRIMARY KEY(ID)            );                             " },
    {"OJB_DSET_ENTRIES",
    "CREATE TABLE OJB_DSET_ENTRIES  (                                  ID        INTEGER NOT NULL,    DLIST_ID  INTEGER,             POSITION_ INTEGER,             OID_      BINARY,              PRIMARY   KEY(ID)          );                             " },
    {"OJB_DMAP",
    "CREATE TABLE OJB_DMAP          (                                  ID      INTEGER NOT NULL,      SIZE_   INTEGER,               PRIMARY KEY(ID)            );                             " },
    {"OJB_DMAP_ENTRIES",
    "CREATE TABLE OJB_DMAP_ENTRIES  (                                  ID        INTEGER NOT NULL,    DMAP_ID   INTEGER,             KEY_OID   BINARY,              VALUE_OID BINARY,              PRIMARY   KEY(ID)          );                             " }  };
   /**
    * Rows are in dependency order: ACTIONDEVICESETTING comes last because FK_1 to FK_3 reference
    * the three tables above it. Running the statements in array order works, while running it
    * first would fail on the missing referenced tables.
    */
   private static final String[][] enhancedReportingTables = {
    { "ACTION_",
      "CREATE TABLE ACTION_                              (                                                     ACTION_ID  AUTOINCREMENT NOT NULL PRIMARY KEY,    ACTIONTYPE VARCHAR(32),                           TIMESTAMP_ TIMESTAMP,                             HOSTPORT   VARCHAR(255),                          CLIENT     VARCHAR(255),                          USERNAME   VARCHAR(32)                        );                                                " },
    { "DEVICE_",
      "CREATE TABLE DEVICE_                              (                                                     DEVICE_ID  AUTOINCREMENT NOT NULL PRIMARY KEY,    DEVICEID   VARCHAR(255),                          ADDRESS    VARCHAR(255),                          NAME       VARCHAR(255)                       );                                                " },
    { "SETTING_",
      "CREATE TABLE SETTING_                             (                                                     SETTING_ID AUTOINCREMENT NOT NULL PRIMARY KEY,    PROPERTY   VARCHAR(255)                       );                                                " },
    { "ACTIONDEVICESETTING",
      "CREATE TABLE ACTIONDEVICESETTING                                           (                                                                              ACTION_ID  INTEGER NOT NULL,                                               DEVICE_ID  INTEGER NOT NULL,                                               SETTING_ID INTEGER NOT NULL,                                               VALUE_     VARCHAR(255),                                                   ERRORCODE  VARCHAR(128),                                                   CONSTRAINT PK_1 PRIMARY KEY(ACTION_ID,DEVICE_ID,SETTING_ID),               CONSTRAINT FK_1 FOREIGN KEY(ACTION_ID)  REFERENCES ACTION_(ACTION_ID),     CONSTRAINT FK_2 FOREIGN KEY(DEVICE_ID)  REFERENCES DEVICE_(DEVICE_ID),     CONSTRAINT FK_3 FOREIGN KEY(SETTING_ID) REFERENCES SETTING_(SETTING_ID));                                                                         " }
  };


  /**
   * <p>Constructeur</p>
   */
  public MsAccessDescriptor()
  {
  }


  public String getJdbcPlatform() { return jdbcPlatform; }
  public String getJdbcDriver() { return jdbcDriver; }
  public String getJdbcUrlPrefix() { return jdbcUrlPrefix; }
  public String getOjbConnectionTemplate() { return ojbConnectionTemplate; }
  /**
   * The arrays returned here and by getEnhancedReportingTables are the static fields themselves.
   * Writing into an element therefore changes it for every instance.
   */
  public String[][] getOjbSqlTables() { return ojbSqlTables; }
  public String[][] getEnhancedReportingTables() { return enhancedReportingTables; }
  /**
   * These accessors, named after the constants, return the SQL text exactly as declared above.
   */
  public String ACTION_ID(){return ACTION_ID;}
  public String DEVICE_ID(){return DEVICE_ID;}
  public String SETTING_ID(){return SETTING_ID;}
  public String ACTION(){return ACTION;}
  public String DEVICE(){return DEVICE;}
  public String SETTING(){return SETTING;}
  public String EVENT(){return EVENT;}
  public String QUERYDEVICE(){return QUERYDEVICE;}
  public String QUERYSETTING(){return QUERYSETTING;}
  public String QUERYDEVICEIDS(){return QUERYDEVICEIDS;}
  public String QUERYSETTINGIDS(){return QUERYSETTINGIDS;}

}
