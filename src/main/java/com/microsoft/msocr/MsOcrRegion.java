/*
 * Wraps a native region handle and caches its line count when constructed. The bounding-box fields
 * change only through getBoundingRectCallback. Lines are built fresh from the native handle on
 * each getLineWithIndex call.
 */
package com.microsoft.msocr;

public class MsOcrRegion {

    private long mNativeHandle;

    private native void NativeDisposeOcrRegion(long regionHandle);
    private native int NativeGetLineCount(long regionHandle);
    private native long NativeGetLineWithIndex(long regionHandle, int index);
    private native int NativeGetBoundingRectFromRegion(long regionHandle);

    private int boundingRectHeight;
    private int boundingRectLeft;
    private int boundingRectTop;
    private int boundingRectWidth;
    private int lineCount;


    public MsOcrRegion(long handle)
    {
        mNativeHandle = handle;
        // The return value is ignored; the box fields keep their default 0 unless
        // getBoundingRectCallback sets them.
        NativeGetBoundingRectFromRegion(mNativeHandle);
        lineCount = NativeGetLineCount(mNativeHandle);
    }

    public void dispose() {

        NativeDisposeOcrRegion(mNativeHandle);
        mNativeHandle = 0;
    }

    public int getBoundingRectHeight()
    {
        return boundingRectHeight;
    }

    public int getBoundingRectLeft()
    {
        return boundingRectLeft;
    }

    public int getBoundingRectTop()
    {
        return boundingRectTop;
    }

    public int getBoundingRectWidth()
    {
        return boundingRectWidth;
    }

    public int getLineCount()
    {
        return lineCount;
    }
    /**
     * The index is not checked against lineCount; every call creates a new MsOcrLine with its own
     * native reads.
     */
    public MsOcrLine getLineWithIndex(int index)
    {
        MsOcrLine line;
        line = new MsOcrLine(NativeGetLineWithIndex(mNativeHandle, index));
        return line;
    }

    /**
     * Sets all four box fields at once, overwriting any earlier values.
     */
    public void getBoundingRectCallback(int left, int top, int width, int height) {
        boundingRectLeft = left;
        boundingRectTop = top;
        boundingRectWidth = width;
        boundingRectHeight = height;
    }
}
