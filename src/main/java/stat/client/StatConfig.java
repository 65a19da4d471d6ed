/*
 * Holds the stats server base url and the log tag used by StatReporter.
 */
package stat.client;

public class StatConfig {
    public  static String baseUrl = "https://stats.example/stat";
    public  static String logTag = "mmsdk";
}
