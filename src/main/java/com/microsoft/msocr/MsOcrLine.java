/*
 * Wraps a native text-line handle. The constructor reads the line's vertical flag and word count
 * from native code once and caches them, so the getters return stored values. The bounding-box
 * fields are set only through getBoundingRectCallback. Words are not cached: each is built on
 * demand from the native handle.
 */
package com.microsoft.msocr;

public class MsOcrLine {

    private long mNativeHandle;

    private native void NativeDisposeOcrLine(long lineHandle);
    private native int NativeGetWordCount(long lineHandle);
    private native long NativeGetWordWithIndex(long lineHandle, int index);
    private native int NativeGetBoundingRectFromLine(long lineHandle);
    private native boolean NativeGetLineIsVertical(long lineHandle);

    private int boundingRectHeight;
    private int boundingRectLeft;
    private int boundingRectTop;
    private int boundingRectWidth;
    private int wordCount;
    private boolean isVertical;

    public MsOcrLine(long handle)
    {
        mNativeHandle = handle;

        // The int this returns is discarded; the four bounding-box fields stay 0 unless
        // getBoundingRectCallback is called.
        NativeGetBoundingRectFromLine(mNativeHandle);
        isVertical = NativeGetLineIsVertical(mNativeHandle);
        wordCount = NativeGetWordCount(mNativeHandle);
    }

    /**
     * Only the handle is cleared; the cached count, flag and box stay readable, but
     * getWordWithIndex would then pass handle 0 to native code.
     */
    public void dispose() {
        NativeDisposeOcrLine(mNativeHandle);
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
    public boolean getIsVertical()
    {
        return isVertical;
    }
    public int getWordCount()
    {
        return wordCount;
    }
    /**
     * The index is not checked against wordCount, and each call builds a new MsOcrWord, which
     * makes its own native calls for text and confidence.
     */
    public MsOcrWord getWordWithIndex(int index)
    {
        MsOcrWord word;
        word = new MsOcrWord(NativeGetWordWithIndex(mNativeHandle, index));
        return word;
    }

    /**
     * Stores the line's box in the fields the getBoundingRect getters return.
     */
    public void getBoundingRectCallback(int left, int top, int width, int height)
    {
        boundingRectLeft = left;
        boundingRectTop = top;
        boundingRectWidth = width;
        boundingRectHeight = height;
    }
}
