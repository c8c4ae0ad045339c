package com.microsoft.msocr;

/**
 * Thin Java wrapper over a native engine handle; a handle of 0 means creation failed or the engine
 * was disposed.
 */
public class MsOcrEngine {

    public long mNativeHandle;
    private MsOcrWord mMsOcrWord;
    // the results of the last recognition, which getLine and getString read
    private MsOcrResults mMsOcrResults;

    private native long NativeCreateOcrEngine(String cacheableData) ;
    private native long NativeRecognizeImage(long NativeHandle, byte[] imageData, int nWidth, int nHeight);
    private native void NativeSetOcrLanaguage(long ocrEngineHandle, int nLanugage);
    private native void NativeSetOcrTextOrientation(long ocrEngineHandle, int nTextOrientation);
    private native void NativeDisposeOcrEngine(long ocrEngineHandle);



    static
    {
        // Must run before any native method is called, so it sits in the static initializer.
        System.loadLibrary("msocr");
    }

    public MsOcrEngine(String cacheableData)
    {
        try
        {
            mNativeHandle = NativeCreateOcrEngine(cacheableData);
        }
        catch(Exception e)
        {
            // On failure the handle stays 0 and later native calls receive 0.
            e.printStackTrace();
        }
    }

    /** The first word of the last recognition, or null when it found none. */
    public String getString()
    {
        MsOcrLine line = getLine();
        if (line == null || line.getWordCount() == 0) return null;
        return line.getWordWithIndex(0).getString();
    }

    // Synchronized with recognizeImage, so a screen that closes waits for a recognition running on
    // another thread before the handle is freed.
    public synchronized void dispose()
    {
        // Guards against a second dispose passing a freed handle back to native code.
        if(mNativeHandle != 0)
        {
            NativeDisposeOcrEngine(mNativeHandle);
            mNativeHandle = 0;
        }
    }

    public synchronized MsOcrResults recognizeImage(byte[] imageData, int nWidth, int nHeight, int languageEnum)
    {
        try {
            //识别的语言
            NativeSetOcrLanaguage(mNativeHandle, languageEnum);
            // Orientation is always forced to 0 before each recognition.
            NativeSetOcrTextOrientation(mNativeHandle, 0);
            long NativeResHandle = NativeRecognizeImage(mNativeHandle, imageData, nWidth, nHeight);

            // The returned results own a separate native handle that needs its own dispose.
            mMsOcrResults = new MsOcrResults(NativeResHandle);
            return mMsOcrResults;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }

    /** The first line of the last recognition, or null when it found none. */
    public  MsOcrLine getLine() {
        if (mMsOcrResults == null || mMsOcrResults.getRegionCount() == 0) return null;
        MsOcrRegion region = mMsOcrResults.getRegionWithIndex(0);
        if (region.getLineCount() == 0) return null;
        return region.getLineWithIndex(0);
    }
}
