// Stand-in for the zxing scanner view library (com.mylhyl:zxingscanner, not served): which camera scans.
package com.mylhyl.zxing.scanner.camera.open;

public enum CameraFacing {
    BACK,
    FRONT
}
