/*
 * Static on/off switch for console logging; inactive by default, so out and outln print nothing
 * until setLogActive(true).
 */
package SoldeNor;

public class Log {

    private static boolean LOG_IS_ACTIVE=false;

    public static void setLogActive(boolean state) {
        LOG_IS_ACTIVE=state;
    }
    public static void outln(String info) {
        if(LOG_IS_ACTIVE) {
            System.out.println(info);
        }
    }
    public static void out(String info) {
        if(LOG_IS_ACTIVE) {
            System.out.print(info);
        }
    }
}
