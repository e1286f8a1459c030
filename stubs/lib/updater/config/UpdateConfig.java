/*
 * Stand-in for the updater library's settings (no registry serves the library).
 */
package lib.updater.config;

public class UpdateConfig {
    /**
     * The download records its progress at content://appName/appName, the app's own provider.
     */
    public static String appName;
}
