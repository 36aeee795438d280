/*
 * Asks the user for screen-capture permission and passes the granted result to
 * ScreenCaptureService. If privacy consent has not been accepted, it sends the user to
 * MainActivity instead of asking. The permissionRequested flag is kept in the saved state across
 * recreation, so the system dialog is not opened twice. onActivityResult sends the result code and
 * data as extras with the capture action.
 */
package com.ixmevio.app;

import android.app.Activity;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.widget.Toast;

public final class CapturePermissionActivity extends Activity {
    private static final int REQUEST_CAPTURE = 2408;

    private boolean permissionRequested;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Consent is checked before anything else, so no capture prompt appears until the user has
        // accepted.
        if (!FloatingBubbleState.isPrivacyConsentAccepted(this)) {
            Intent mainIntent = new Intent(this, MainActivity.class);
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(mainIntent);
            finishWithoutAnimation();
            return;
        }
        // A fresh start has no saved state, so it requests permission. After recreation, for
        // example a rotation while the system dialog is open, the saved flag prevents a second
        // request.
        permissionRequested = savedInstanceState != null
                && savedInstanceState.getBoolean("permission_requested", false);
        if (!permissionRequested) {
            requestCapturePermission();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("permission_requested", permissionRequested);
        super.onSaveInstanceState(outState);
    }

    private void requestCapturePermission() {
        MediaProjectionManager manager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
        if (manager == null) {
            finishWithMessage("当前屏不可用，请改用截图导入。");
            return;
        }
        // The flag is set before launching, so it is already true if the activity's state is saved
        // while the dialog is showing.
        permissionRequested = true;
        try {
            startActivityForResult(manager.createScreenCaptureIntent(), REQUEST_CAPTURE);
        } catch (Exception exception) {
            finishWithMessage("当前屏授权没打开，请再试一次。");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_CAPTURE) {
            return;
        }
        // A denied or cancelled prompt closes the activity without a message.
        if (resultCode != RESULT_OK || data == null) {
            finishWithoutAnimation();
            return;
        }
        // The service gets the grant only through these extras. If starting the foreground service
        // throws, the user sees a retry message instead.
        Intent serviceIntent = new Intent(this, ScreenCaptureService.class);
        serviceIntent.setAction(ScreenCaptureService.ACTION_CAPTURE);
        serviceIntent.putExtra("result_code", resultCode);
        serviceIntent.putExtra("result_data", data);
        try {
            startForegroundService(serviceIntent);
            finishWithoutAnimation();
        } catch (Exception exception) {
            finishWithMessage("当前屏识别没启动，请再试一次。");
        }
    }

    private void finishWithMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        finishWithoutAnimation();
    }

    /**
     * Passing 0 for both animations suppresses the exit transition.
     */
    private void finishWithoutAnimation() {
        finish();
        overridePendingTransition(0, 0);
    }
}
