/*
 * Holds the app's C2D_MESSAGE permission name as a constant under Manifest.permission.
 */
package remote.iWatchDVR;

public final class Manifest
{
    public static final class permission
    {
        public static final String C2D_MESSAGE = "remote.iWatchDVR.permission.C2D_MESSAGE";
    }
}
