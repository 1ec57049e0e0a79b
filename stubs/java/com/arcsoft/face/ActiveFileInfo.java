// Stand-in for the ArcSoft face SDK (not served): the activation record that FaceEngine fills.
// The stand-in engine never fills it, as no activation ever succeeds.
package com.arcsoft.face;

public class ActiveFileInfo {
}
