// Stand-in for OpenCV's Android loader: on the host, OpenCV's natives come from bytedeco's jars
// (per-arch classifier jars in the pom), loaded through JavaCPP.
package org.opencv.android;

import org.bytedeco.javacpp.Loader;
import org.bytedeco.opencv.opencv_java;

public class OpenCVLoader {
    /** Loads OpenCV's natives; false when they cannot be loaded. */
    public static boolean initLocal() {
        try {
            Loader.load(opencv_java.class);
            return true;
        } catch (UnsatisfiedLinkError e) {
            return false;
        }
    }
}
