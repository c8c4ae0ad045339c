package com.zendano.scanking;

/** Describes a camera frame handed to VisionImageProcessor.processByteBuffer. */
public class FrameMetadata {
}
