package com.jalvevan.super_clock_in;

import android.util.Base64;

/**
 * Face screen for a registered user: takes the Base64 feature in the "face" extra as the
 * registered face, compares the photo's feature with it and returns "success" when they match.
 */
public class RegisterAndRecognizeActivity extends SingleImageActivity {
    private static final float THRESHOLD = 0.8f;

    @Override
    protected String faceOf(byte[] feature) {
        byte[] registered = Base64.decode(getIntent().getStringExtra("face"), Base64.DEFAULT);
        float similarity = faceEngine.compareFaceFeature(feature, registered);
        return similarity >= THRESHOLD ? "success" : "人脸比对失败，相似度：" + similarity;
    }
}
