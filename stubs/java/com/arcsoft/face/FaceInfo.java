// Stand-in for the ArcSoft face SDK (not served): one detected face.
package com.arcsoft.face;

public class FaceInfo {
}
