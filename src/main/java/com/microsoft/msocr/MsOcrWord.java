/*
 * Wraps a native word handle. The constructor reads confidence and text once into public fields.
 * The bounding box is filled only through getBoundingRectCallback. Because the fields are public,
 * callers can overwrite the values the getters return.
 */
package com.microsoft.msocr;

public class MsOcrWord {

    public String text;
    public int boundingRectHeight;
    public int boundingRectLeft;
    public int boundingRectTop;
    public int boundingRectWidth;
    public int confidence;
    public long mNativeHandle;

    private native void NativeDisposeOcrWord(long wordHandle);
    private native int NativeGetConfidence(long wordHandle);
    private native String NativeGetText(long wordHandle);
    private native int NativeGetBoundingRectFromWord(long wordHandle);

    public MsOcrWord(long handle)
    {
        mNativeHandle = handle;
        // The result is discarded; the box fields change only through getBoundingRectCallback.
        NativeGetBoundingRectFromWord(mNativeHandle);
        confidence = NativeGetConfidence(mNativeHandle);
        text = NativeGetText(mNativeHandle);
    }

    public void dispose() {

    }

    public String getText()
    {
        return text;
    }
    /**
     * Returns the same cached text as getText.
     */
    public String getString()
    {

        return text;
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
    public int getConfidence()
    {
        return confidence;
    }

    /**
     * Writes the four box fields that the getters and public fields expose.
     */
    public void getBoundingRectCallback(int left, int top, int width, int height)
    {
        boundingRectLeft = left;
        boundingRectTop = top;
        boundingRectWidth = width;
        boundingRectHeight = height;
    }
}
