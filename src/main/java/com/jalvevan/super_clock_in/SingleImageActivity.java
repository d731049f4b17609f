package com.jalvevan.super_clock_in;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;

import com.arcsoft.face.FaceEngine;

/**
 * Face screen for a user with no face registered yet: starts the face engine, takes one photo with
 * the system camera and returns the photo's face feature as Base64 text in the "face" extra.
 */
public class SingleImageActivity extends Activity {
    private static final int REQUEST_PHOTO = 1;
    protected final FaceEngine faceEngine = new FaceEngine();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int code = faceEngine.init(this);
        if (code != 0) {
            finishWithFace("人脸引擎启动失败：" + code);
        } else if (savedInstanceState == null) {
            startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_PHOTO);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Bitmap photo = resultCode == RESULT_OK && data != null ? data.getParcelableExtra("data") : null;
        if (photo == null) {
            setResult(RESULT_CANCELED);
            finish();
        } else {
            finishWithFace(faceOf(faceEngine.extractFaceFeature(photo)));
        }
    }

    /** The "face" result for the photo's feature. */
    protected String faceOf(byte[] feature) {
        return Base64.encodeToString(feature, Base64.NO_WRAP);
    }

    private void finishWithFace(String face) {
        setResult(RESULT_OK, new Intent().putExtra("face", face));
        finish();
    }
}
