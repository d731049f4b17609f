package com.arcsoft.face;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Stand-in for the vendor's native face SDK. activeOnline stands for the vendor's activation
 * server and always refuses, and the engine does not start while it is not activated, so the face
 * screens end at that licence check. The feature of a photo is its 8x8 grey thumbnail, and two
 * features compare by their mean difference.
 */
public class FaceEngine {
    /** The stand-in activation server's answer: activation refused. */
    public static final int ACTIVE_REFUSED = 90200;
    /** init's answer while the engine is not activated. */
    public static final int NOT_ACTIVATED = 90201;

    public static int activeOnline(Context context, String appId, String appKey) {
        return ACTIVE_REFUSED;
    }

    /** Starts the engine; 0 on success. Nothing activates it here, so it never starts. */
    public int init(Context context) {
        return NOT_ACTIVATED;
    }

    public byte[] extractFaceFeature(Bitmap photo) {
        Bitmap small = Bitmap.createScaledBitmap(photo, 8, 8, true);
        byte[] feature = new byte[64];
        for (int i = 0; i < feature.length; i++) {
            int pixel = small.getPixel(i % 8, i / 8);
            feature[i] = (byte) ((Color.red(pixel) + Color.green(pixel) + Color.blue(pixel)) / 3);
        }
        return feature;
    }

    /** Similarity from 0 to 1. */
    public float compareFaceFeature(byte[] feature1, byte[] feature2) {
        if (feature1.length != feature2.length) {
            return 0;
        }
        float difference = 0;
        for (int i = 0; i < feature1.length; i++) {
            difference += Math.abs((feature1[i] & 0xFF) - (feature2[i] & 0xFF));
        }
        return 1 - difference / (255f * feature1.length);
    }
}
