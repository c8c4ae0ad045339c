/*
 * Orientations matched by position: native value 0 is Down and 3 is Up.
 */
package com.microsoft.msocr;

public enum  MsOcrTextOrientation {
    MsOcrTextOrientationDown,
    MsOcrTextOrientationLeft,
    MsOcrTextOrientationRight,
    MsOcrTextOrientationUp
}
