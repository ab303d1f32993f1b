package services.enhancedReporting;

/**
 * The SQL and JDBC settings of one database platform; Database loads the implementation
 * named <platform>Descriptor.
 */
public interface Descriptor
{
    String getJdbcDriver();
    String getJdbcUrlPrefix();
    String[][] getOjbSqlTables();
    String[][] getEnhancedReportingTables();
    String ACTION_ID();
    String DEVICE_ID();
    String SETTING_ID();
    String ACTION();
    String DEVICE();
    String SETTING();
    String EVENT();
    String QUERYDEVICE();
    String QUERYSETTING();
    String QUERYDEVICEIDS();
    String QUERYSETTINGIDS();
}
