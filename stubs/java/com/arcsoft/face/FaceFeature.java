// Stand-in for the ArcSoft face SDK (not served): a face feature, as FaceListener hands it on.
package com.arcsoft.face;

public class FaceFeature {
}
