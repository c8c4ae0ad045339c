/*
 * Wraps the native handle of one recognition result. The constructor caches orientation, language
 * and region count, mapping native integers to enum constants by position. The text angle and its
 * detected flag are set only through getTextAngleWithDetectedCallback. Regions are created per
 * call from the handle.
 */
package com.microsoft.msocr;

public class MsOcrResults {

    private long mNativeResultHandle;
    private boolean textAngleDetected;
    private MsOcrLanguage language;
    private MsOcrTextOrientation textOrientation;
    private int regionCount;
    private double textAngle;

    private native long NativeDisposeOcrResult(long resultHandle);
    private native int NativeGetLanguage(long resultHandle);
    private native int NativeGetTextOrientation(long resultHandle);
    private native int NativeGetRegionCount(long resultHandle);
    private native long NativeGetRegionWithIndex(long resultHandle, int index);
    private native void NativeGetResultTextAngleWithDetected(long resultHandle);

    public MsOcrResults(long handle)
    {
        mNativeResultHandle = handle;
        // This returns nothing, so textAngle and textAngleDetected stay 0 and false unless
        // getTextAngleWithDetectedCallback runs.
        NativeGetResultTextAngleWithDetected(mNativeResultHandle);
        // Indexes values() by the native integer, for example 2 gives MsOcrTextOrientationRight; a
        // value outside 0 to 3 throws ArrayIndexOutOfBoundsException.
        textOrientation = MsOcrTextOrientation.values()[NativeGetTextOrientation(mNativeResultHandle)];
        // Same positional mapping: 6 gives MsOcrLanguageEnglish, and anything outside 0 to 22
        // throws.
        language = MsOcrLanguage.values()[NativeGetLanguage(mNativeResultHandle)];
        regionCount = NativeGetRegionCount(mNativeResultHandle);
    }

    /**
     * The long returned by the native call is ignored. The handle is zeroed, but the cached values
     * remain.
     */
    public void dispose() {
        NativeDisposeOcrResult(mNativeResultHandle);
        mNativeResultHandle = 0;
    }

    public MsOcrLanguage getLanguage()
    {
        return language;
    }
    public int getRegionCount()
    {
        return regionCount;
    }
    /**
     * No bounds check against regionCount; each call yields a new MsOcrRegion.
     */
    public MsOcrRegion getRegionWithIndex(int index)
    {
        MsOcrRegion region;
        region = new MsOcrRegion(NativeGetRegionWithIndex(mNativeResultHandle, index));
        return region;
    }
    public double getTextAngle()
    {
        return textAngle;
    }
    public boolean getTextAngleDetected()
    {
        return textAngleDetected;
    }

    public MsOcrTextOrientation getTextOrientation()
    {
        return textOrientation;
    }


    public void getTextAngleWithDetectedCallback(double angle, boolean detected)
    {
        textAngle = angle;
        textAngleDetected = detected;
    }
}
