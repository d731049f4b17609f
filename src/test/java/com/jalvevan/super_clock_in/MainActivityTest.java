/*
 * Robolectric tests of MainActivity's face_lib methods. Each test sends a call on the messenger,
 * then plays the user in the order the app asks: tapping dialog buttons, answering permission
 * requests and handing back the results of screens started for result. launch builds and resumes
 * the activity with RxJava's io work run at once, and resetRx undoes that after each test. Face
 * screens are built by hand from the started intent, beacon advertisements are delivered through
 * StartApp.advertise, and matches are read from the ble_res channel.
 */
package com.jalvevan.super_clock_in;

import static com.jalvevan.super_clock_in.StartApp.advertise;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import com.arcsoft.face.FaceEngine;
import com.jalvevan.super_clock_in.util.ConfigUtil;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.android.FlutterView;
import io.flutter.plugin.common.BinaryMessenger;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The UUID is in upper case, the form OKBLEBeacon.parse produces, and every scanBle in these
     * tests asks for it.
     */
    private static final String UUID = "FDA50693-A4E2-4FB1-AFCF-C6EB07647825";
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void launch() {
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void resetRx() {
        // Clears the io scheduler handler so it does not carry over to other tests in the same
        // JVM.
        RxJavaPlugins.reset();
    }

    BinaryMessenger messenger() {
        return activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
    }

    BinaryMessenger.Reply call(String method, Object arguments) {
        BinaryMessenger.Reply reply = messenger().call("com.jalvevan.clockin/face_lib", method, arguments);
        // Idling runs whatever the call posted to the main thread, so the dialog or request it
        // leads to exists when call returns.
        shadowOf(Looper.getMainLooper()).idle();
        return reply;
    }

    static String dialogMessage() {
        // Reads the latest alert dialog; this throws if no dialog has been shown.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    static void tap(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Idling after the click ensures that whatever the button starts has happened before the
        // test checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The user answers the system's permission request. */
    void answerPermissions(boolean grant) {
        // Takes the next pending request started for result, and throws if the app started none.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, StartApp.permissionsAnswer(request, grant));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startShowsTheFlutterViewAndFocusesIt() {
        View view = activity.findViewById(FlutterActivity.FLUTTER_VIEW_ID);
        assertTrue(view instanceof FlutterView);
        assertTrue(view.hasFocus());
    }

    @Test
    public void registerFaceAnswersSuccess() {
        assertEquals("成功", call("registerFace", null).value);
    }

    @Test
    public void activeEngineAsksForPhoneStateThenAnswersTheRefusedActivation() {
        BinaryMessenger.Reply reply = call("activeEngine", null);
        // A dialog explaining the phone-state permission comes before the system request, and the
        // positive tap leads to that request.
        assertTrue(dialogMessage().contains("电话状态权限"));
        tap(AlertDialog.BUTTON_POSITIVE);
        answerPermissions(true);
        // With the permission granted, the reply is an error with code -1 whose message embeds
        // ACTIVE_REFUSED, the only value FaceEngine.activeOnline returns.
        assertEquals("-1", reply.errorCode);
        assertEquals("初始化人脸模块失败：" + FaceEngine.ACTIVE_REFUSED, reply.errorMessage);
    }

    @Test
    public void activeEngineToastsWhenRefusedInItsDialogOrInTheRequest() {
        call("activeEngine", null);
        // Refusing in the app's own dialog gives one toast. Agreeing there but refusing the system
        // request gives a different toast, and that second call is never answered.
        tap(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("您拒绝了相关权限，将无法使用该功能", ShadowToast.getTextOfLatestToast());
        BinaryMessenger.Reply reply = call("activeEngine", null);
        tap(AlertDialog.BUTTON_POSITIVE);
        answerPermissions(false);
        assertEquals("您拒绝了相关权限，将无法使用人脸识别功能", ShadowToast.getTextOfLatestToast());
        assertFalse(reply.answered);
    }

    @Test
    public void scanGpsWaitsOutDeveloperModeThenAsksForLocationAndAnswersTheMarks() {
        // Flagging developer options on makes scanGps stop at a developer-mode dialog. Its
        // positive button opens development settings with a plain start, not one for result.
        Settings.Secure.putInt(activity.getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 1);
        BinaryMessenger.Reply reply = call("scanGps", null);
        assertTrue(dialogMessage().contains("开发者模式"));
        tap(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        Settings.Secure.putInt(activity.getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0);
        // After developer options are switched off, a trip through the lifecycle back to resume
        // moves scanGps on to its location dialog.
        controller.pause().stop().restart().resume();
        assertTrue(dialogMessage().contains("位置信息"));
        tap(AlertDialog.BUTTON_POSITIVE);
        answerPermissions(true);
        // Root and emulator marks differ from machine to machine; nothing else may be in the answer.
        assertEquals("", ((String) reply.value).replace("（设备已Root）", "").replace("（疑似模拟器）", ""));
    }

    @Test
    public void scanGpsRefusedStoresTheRefusalAndAsksNoMore() {
        BinaryMessenger.Reply reply = call("scanGps", null);
        // Tapping the negative button stores the refusal as 1 and shows a further dialog.
        tap(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(1, ConfigUtil.getRefuse(activity));
        assertTrue(dialogMessage().contains("您拒绝了定位权限"));
        // A second scanGps after the refusal must show no dialog at all, and the first call stays
        // unanswered.
        int shown = ShadowDialog.getShownDialogs().size();
        call("scanGps", null);
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
        assertFalse(reply.answered);
    }

    /** Runs the face screen that scanFace started as Android would, and hands its result back. */
    BinaryMessenger.Reply scanFace(String face, Class<? extends Activity> screenType) {
        BinaryMessenger.Reply reply = call("scanFace", face);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // 202 is the request code the face screens are started with; the screen class depends on
        // whether face data was given.
        assertEquals(202, started.requestCode);
        assertEquals(screenType.getName(), started.intent.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(screenType, started.intent).setup().get();
        // FaceEngine.init returns NOT_ACTIVATED, so onCreate finishes the screen at once, with the
        // error text as its face result.
        assertTrue(screen.isFinishing());
        shadowOf(activity).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        return reply;
    }

    @Test
    public void scanFaceWithoutDataRepliesTheSingleImageScreensResult() {
        // Empty face data picks SingleImageActivity, and the reply's value is that screen's face
        // extra.
        assertEquals("人脸引擎启动失败：" + FaceEngine.NOT_ACTIVATED, scanFace("", SingleImageActivity.class).value);
    }

    @Test
    public void scanFaceWithDataRepliesTheRecognizeScreensResult() {
        // RegisterAndRecognizeActivity inherits the same onCreate, so the engine failure ends it
        // before any comparison.
        assertEquals("人脸引擎启动失败：" + FaceEngine.NOT_ACTIVATED, scanFace("AAEC", RegisterAndRecognizeActivity.class).value);
    }

    @Test
    public void aCancelledFaceScreenGivesNoReply() {
        BinaryMessenger.Reply reply = call("scanFace", "AAEC");
        Intent screen = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The face data reaches the screen as its face extra, which RegisterAndRecognizeActivity
        // decodes as the registered feature.
        assertEquals("AAEC", screen.getStringExtra("face"));
        // A cancelled screen that returns no data sends no reply.
        shadowOf(activity).receiveResult(screen, Activity.RESULT_CANCELED, null);
        assertFalse(reply.answered);
    }

    /** Permissions granted and Bluetooth on; location is on already. */
    void readyToScan() {
        // Granting BLE_PERMISSIONS12 up front means scanBle makes no permission request.
        shadowOf(activity.getApplication()).grantPermissions(activity.BLE_PERMISSIONS12);
        shadowOf(StartApp.adapter()).setEnabled(true);
    }

    void scanBle(String major, String minor, String distance) {
        Map<String, String> arguments = new HashMap<>();
        arguments.put("uuid", UUID);
        arguments.put("major", major);
        arguments.put("minor", minor);
        arguments.put("distance", distance);
        call("scanBle", arguments);
    }

    List<Object> sent() {
        return messenger().messages("com.jalvevan.clockin/ble_res");
    }

    @Test
    public void scanBleSendsTrueForEachMatchingBeaconWithinTheDistance() {
        readyToScan();
        scanBle("10001", "2", "5");
        // At -57 dBm the beacon counts as within 5 and one true is sent. The same beacon at -77, a
        // different minor, or a different UUID sends nothing.
        advertise(UUID, 10001, 2, -57);
        assertEquals(List.of("true"), sent());
        advertise(UUID, 10001, 2, -77);
        advertise(UUID, 10001, 3, -57);
        advertise("E2C56DB5-DFFB-48D2-B060-D0F5A71096E0", 10001, 2, -57);
        assertEquals(1, sent().size());
    }

    @Test
    public void withoutADistanceAnyMatchIsSentAndMajorMinorAreUnsigned() {
        readyToScan();
        // 40000 and 50000 exceed 32767, so they match only if both sides read them unsigned. With
        // a null distance, even a -90 beacon is sent.
        scanBle("40000", "50000", null);
        advertise(UUID, 40000, 50000, -90);
        assertEquals(List.of("true"), sent());
    }

    @Test
    public void bluetoothOffIsAskedForAndTheScanStartsOnReturn() {
        shadowOf(activity.getApplication()).grantPermissions(activity.BLE_PERMISSIONS12);
        scanBle("10001", "2", "5");
        // With Bluetooth off, scanBle asks to enable it using request code 111.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        assertEquals(111, request.requestCode);
        // The adapter is turned on before the result goes back, because startScanBeacon starts
        // nothing while the adapter gives no LE scanner.
        shadowOf(StartApp.adapter()).setEnabled(true);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertTrue(activity.okbleBeaconManager.isScanning());
    }

    @Test
    public void locationOffShowsItsDialogAndNoScan() {
        readyToScan();
        LocationManager locationManager = activity.getSystemService(LocationManager.class);
        // With both providers off, scanBle shows its location dialog and never creates the
        // manager.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        scanBle("10001", "2", "5");
        assertTrue(dialogMessage().contains("扫描蓝牙信标需要获取您的位置信息"));
        assertNull(activity.okbleBeaconManager);
    }

    @Test
    public void missingPermissionsAreRequestedAndADenialIsKept() {
        scanBle("10001", "2", "5");
        // Denying the request stores the refusal and shows a dialog about the nearby-devices
        // permission. The next scanBle then requests nothing and creates no manager.
        answerPermissions(false);
        assertEquals(1, ConfigUtil.getRefuse(activity));
        assertTrue(dialogMessage().contains("附近的设备"));
        scanBle("10001", "2", "5");
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertNull(activity.okbleBeaconManager);
    }

    @Test
    public void aSecondScanBleReplacesTheRunningScan() {
        readyToScan();
        scanBle("10001", "2", "5");
        // One advertisement after two scanBle calls gives one message, and after stopBle another
        // advertisement gives none.
        scanBle("10001", "2", "5");
        advertise(UUID, 10001, 2, -57);
        assertEquals(1, sent().size());
        call("stopBle", null);
        advertise(UUID, 10001, 2, -57);
        assertEquals(1, sent().size());
    }

    @Test
    public void onStopPausesTheScanAndStopBleEndsIt() {
        readyToScan();
        scanBle("10001", "2", "5");
        // While the activity is stopped, an advertisement reaches no scan and sends nothing.
        // Resuming brings the scan back, but after stopBle, a stop and resume do not.
        controller.pause().stop();
        advertise(UUID, 10001, 2, -57);
        assertTrue(sent().isEmpty());
        controller.restart().resume();
        advertise(UUID, 10001, 2, -57);
        assertEquals(1, sent().size());
        call("stopBle", null);
        controller.pause().stop().restart().resume();
        advertise(UUID, 10001, 2, -57);
        assertEquals(1, sent().size());
    }
}
