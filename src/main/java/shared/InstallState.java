package shared;

/**
 * Set by MainActivity on the first start after install.
 */
public class InstallState {
    public static boolean isFirstInstall = false;
}
