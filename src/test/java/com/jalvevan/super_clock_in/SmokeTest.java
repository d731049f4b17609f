package com.jalvevan.super_clock_in;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import com.blankj.utilcode.util.ToastUtils;
import io.flutter.plugin.common.BinaryMessenger;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void smoke() {
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        BinaryMessenger m = a.getFlutterEngine().getDartExecutor().getBinaryMessenger();
        System.out.println(m.call("com.jalvevan.clockin/face_lib", "registerFace", null));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        BinaryMessenger.Reply r = m.call("com.jalvevan.clockin/face_lib", "activeEngine", null);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println(r);
        System.out.println(m.call("com.jalvevan.clockin/face_lib", "scanGps", null));
        System.out.println(a.getPackageName() + " focus " + a.findViewById(0x0F1A77E2).hasFocus());
        ToastUtils.showShort("hello");
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println(ShadowToast.getLatestToast());
    }
}
