/*
 * Request, check and result-handling steps shared by permission prompts.
 */
package permissions;

public interface PermissionHandler {

    void request();

    boolean hasPermissions();

    void handleResult(int requestCode, Runnable onPermissionsGranted, Runnable onPermissionsDenied);
}
