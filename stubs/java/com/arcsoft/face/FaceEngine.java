// Stand-in for the ArcSoft face SDK (a vendor library with native code, not served). Online
// activation is a licence check and always refuses here; the engine is therefore never active, and
// an engine that is not active does no face work: init and detection answer MERR_ASF_NOT_ACTIVATED.
package com.arcsoft.face;

import android.content.Context;

import java.util.List;

public class FaceEngine {
    public static final int ASF_DETECT_MODE_VIDEO = 0;
    public static final int ASF_OP_0_ONLY = 1;
    public static final int ASF_FACE_DETECT = 1;
    public static final int CP_PAF_NV21 = 2050;

    /** Reads the local activation record; there is none. */
    public int getActiveFileInfo(Context context, ActiveFileInfo activeFileInfo) {
        return ErrorInfo.MERR_ASF_NOT_ACTIVATED;
    }

    /** Asks the licence server to activate this device; the stand-in always refuses. */
    public int activeOnline(Context context, String appId, String sdkKey) {
        return ErrorInfo.MERR_ASF_ACTIVATION_FAIL;
    }

    public int init(Context context, int detectMode, int orientPriority, int scale, int maxFaceNum, int mask) {
        return ErrorInfo.MERR_ASF_NOT_ACTIVATED;
    }

    public int detectFaces(byte[] data, int width, int height, int format, List<FaceInfo> faceInfoList) {
        return ErrorInfo.MERR_ASF_NOT_ACTIVATED;
    }

    public int unInit() {
        return ErrorInfo.MOK;
    }
}
