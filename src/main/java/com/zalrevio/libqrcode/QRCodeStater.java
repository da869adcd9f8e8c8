package com.zalrevio.libqrcode;

import android.content.Intent;

/**
 * Launches the scan screen for a result on behalf of the caller, so the result comes back to
 * whoever owns the launch (an activity, or a Cordova plugin through cordova.startActivityForResult).
 */
public interface QRCodeStater {

    /**
     * Starts the given intent for a result with this request code.
     */
    void execute(Intent intent, int requestCode);
}
