package com.microsoft.msocr;

/**
 * Thin Java wrapper over a native engine handle; a handle of 0 means creation failed or the engine
 * was disposed.
 */
public class MsOcrEngine {

    public long mNativeHandle;
    private MsOcrWord mMsOcrWord;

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

    public String getString()
    {
        MsOcrWord ocr = new MsOcrWord(mNativeHandle);
        return ocr.getString();
    }

    public void dispose()
    {
        // Guards against a second dispose passing a freed handle back to native code.
        if(mNativeHandle != 0)
        {
            NativeDisposeOcrEngine(mNativeHandle);
            mNativeHandle = 0;
        }
    }

    public MsOcrResults recognizeImage(byte[] imageData, int nWidth, int nHeight, int languageEnum)
    {
        try {
            //识别的语言
            NativeSetOcrLanaguage(mNativeHandle, languageEnum);
            // Orientation is always forced to 0 before each recognition.
            NativeSetOcrTextOrientation(mNativeHandle, 0);
            long NativeResHandle = NativeRecognizeImage(mNativeHandle, imageData, nWidth, nHeight);

            // The returned results own a separate native handle that needs its own dispose.
            MsOcrResults results = new MsOcrResults(NativeResHandle);

            return  results;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }

    public  void getLine() {
        MsOcrRegion region = new MsOcrRegion(mNativeHandle);
        MsOcrLine line = region.getLineWithIndex(0);
    }
}
