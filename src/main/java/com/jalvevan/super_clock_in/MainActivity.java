/*
 * Bridges a Flutter UI to native clock-in checks: face-engine activation and face screens, beacon
 * scanning, and a location/device-state check. Two Flutter method channels are involved. Calls on
 * CHANNEL are dispatched in onCreate, and BLE_CHANNEL carries "true" back to Dart whenever a
 * matching beacon is seen. Several replies are deferred: the MethodChannel.Result is kept in
 * faceResult, gpsResult or a closure, and answered later from onActivityResult,
 * onRequestPermissionsResult, a dialog button or onResume. Permission or settings detours re-enter
 * initBleScan, activeFaceEngine or checkGps once they return.
 */
package com.jalvevan.super_clock_in;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.arcsoft.face.FaceEngine;
import com.blankj.utilcode.util.DeviceUtils;
import com.blankj.utilcode.util.StringUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.jalvevan.super_clock_in.okble.beacon.OKBLEBeacon;
import com.jalvevan.super_clock_in.okble.beacon.OKBLEBeaconManager;
import com.jalvevan.super_clock_in.util.ConfigUtil;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.android.FlutterView;
import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.StandardMessageCodec;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

public class MainActivity extends FlutterActivity {

    /**
     * Request codes for permission dialogs. onRequestPermissionsResult picks the follow-up by
     * these values, while onActivityResult uses the literals 202, 111 and 222 for the face
     * screens, Bluetooth enabling and location settings.
     */
    private static final int ACTION_REQUEST_ACTIVE_ENGINE = 0x1;
    private static final int ACTION_REQUEST_BLE = 0x901;
    private static final int ACTION_REQUEST_GPS = 0x902;
    private static final String FACE_APP_ID = "YOUR_FACE_APP_ID";
    private static final String FACE_APP_KEY = "YOUR_FACE_APP_KEY";
    /**
     * Requested instead of BLE_PERMISSIONS from Android 12 on, adding the scan and connect
     * permissions.
     */
    String[] BLE_PERMISSIONS12 =
            {
                    android.Manifest.permission.BLUETOOTH,
                    android.Manifest.permission.BLUETOOTH_ADMIN,
                    android.Manifest.permission.BLUETOOTH_SCAN,
                    android.Manifest.permission.BLUETOOTH_CONNECT,
                    android.Manifest.permission.ACCESS_FINE_LOCATION,
                    android.Manifest.permission.ACCESS_COARSE_LOCATION
            };
// 所需的全部权限
    String[] BLE_PERMISSIONS =
            {
                    android.Manifest.permission.ACCESS_FINE_LOCATION,
                    android.Manifest.permission.ACCESS_COARSE_LOCATION,
                    android.Manifest.permission.BLUETOOTH,
                    android.Manifest.permission.BLUETOOTH_ADMIN
            };
    /**
     * Location permissions needed by checkGps before it replies to Flutter.
     */
    String[] GPS_PERMISSIONS =
            {
                    android.Manifest.permission.ACCESS_FINE_LOCATION,
                    android.Manifest.permission.ACCESS_COARSE_LOCATION
            };
    /**
     * Pending reply for the latest scanFace call, answered in onActivityResult when request 202
     * returns RESULT_OK.
     */
    MethodChannel.Result faceResult;
    /**
     * Beacon filter copied from the scanBle arguments and read by the scan callback. Major and
     * minor are kept as strings and parsed on each beacon.
     */
    private String bleUuid;
    private String majorStr;
    private String minorStr;
    /**
     * Text whose part before the first "-" is read as the maximum estimated distance. When it is
     * null or empty, every matching beacon is reported.
     */
    private String distance;
    OKBLEBeaconManager okbleBeaconManager;
    /**
     * Pending reply for scanGps. It is answered with extraInfo once location permission is held,
     * and stays set so onResume can re-run checkGps.
     */
    MethodChannel.Result gpsResult;

    /**
     * Names must match the Dart side; CHANNEL carries method calls in, BLE_CHANNEL carries beacon
     * hits out.
     */
    private static final String CHANNEL = "com.jalvevan.clockin/face_lib";
    private static final String BLE_CHANNEL = "com.jalvevan.clockin/ble_res";

    private static final String[] ACTIVE_ENGINE_NEEDED_PERMISSIONS = {
            android.Manifest.permission.READ_PHONE_STATE
    };

    /**
     * Set fresh by each activeEngine call, and called by the Rx observer in activeFaceEngine to
     * answer that call's Result.
     */
    ActiveCallBack activeCallBack;
    /**
     * Set while an online activation is running so a second activeEngine call does not start
     * another one.
     */
    boolean isActivating = false;

    /**
     * True once initBleScan has started a scan and until stopBle. onStop and onDestroy stop the
     * scan but leave this set, so onResume can restart it.
     */
    boolean alreadyScanBle = false;
    /**
     * Set when the user is sent to developer settings. onResume then clears it and runs checkGps
     * again to answer the waiting gpsResult.
     */
    boolean skipToCloseDebugMode = false;
    /**
     * Static so the beacon callback can send through it. It is replaced on every onCreate.
     */
    private static BasicMessageChannel<Object> runTimeSender;

    /**
     * Device-state markers returned to Flutter as the scanGps reply. It is reset to "" at the
     * start of each checkGps.
     */
    private String extraInfo = "";

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Restores focus to the Flutter view, then resumes work that a detour to another screen
     * interrupted.
     */
    @Override
    protected void onResume() {
        super.onResume();
        FlutterView flutterView = findViewById(FLUTTER_VIEW_ID);
        if (flutterView != null) {
            flutterView.requestFocus();
        }
        // Restarts only when a scan was started and not cancelled by stopBle, since onStop stops
        // the scan without clearing alreadyScanBle.
        if (alreadyScanBle&&okbleBeaconManager!=null&&!okbleBeaconManager.isScanning()){
            okbleBeaconManager.startScanBeacon();
        }

        // The flag is cleared before checkGps, so a check that finds developer mode still on only
        // loops back here if the user presses the dialog button again.
        if (skipToCloseDebugMode&&gpsResult!=null) {
            skipToCloseDebugMode = false;

            checkGps();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (okbleBeaconManager!=null){
            okbleBeaconManager.stopScan();
        }
    }

    /**
     * Scanning stops whenever the activity is no longer visible; onResume restarts it if
     * alreadyScanBle is still set.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (okbleBeaconManager!=null){
            okbleBeaconManager.stopScan();
        }
    }

    /**
     * Builds both channels on the Flutter engine's messenger. Any exception thrown inside the call
     * handler is shown as a short toast, not returned to Dart.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initBugReport();
        runTimeSender = new BasicMessageChannel<>(getFlutterEngine().getDartExecutor().getBinaryMessenger(), BLE_CHANNEL, StandardMessageCodec.INSTANCE);
        // Dispatch on call.method. registerFace answers at once; activeEngine, scanFace and
        // scanGps answer later. scanBle and stopBle send no reply on this Result.
        new MethodChannel(getFlutterEngine().getDartExecutor().getBinaryMessenger(), CHANNEL).setMethodCallHandler(
                (call, result) -> {
                    try {
                        if (call.method.equals("registerFace")) {
                            result.success("成功");
                        } else if (call.method.equals("activeEngine")) {
                            // The closure captures this call's result. Code 0 becomes success(0),
                            // and any other code becomes error with the code as text, so -1
                            // arrives as error code "-1".
                            activeCallBack = new ActiveCallBack() {
                                @Override
                                public void onCall(int code, String msg) {
                                    try {
                                        if (code == 0) {
                                            result.success(code);
                                        } else {
                                            result.error("" + code, msg, null);
                                        }
                                    } catch (Exception e) {
                                    }
                                }
                            };
                            activeFaceEngine();
                        } else if (call.method.equals("scanFace")) {
                            // An empty argument opens SingleImageActivity; otherwise the face data
                            // goes to RegisterAndRecognizeActivity. Both use request code 202, so
                            // onActivityResult handles them the same way.
                            faceResult = result;
                            String faceData = call.arguments.toString();
                            //singleImage
                            if (StringUtils.isEmpty(faceData)) {
                                Intent intent = new Intent(MainActivity.this, SingleImageActivity.class);
                                startActivityForResult(intent, 202);
                            } else {
                                Intent intent = new Intent(MainActivity.this, RegisterAndRecognizeActivity.class);
                                intent.putExtra("face", faceData);
                                startActivityForResult(intent, 202);
                            }

                        } else if (call.method.equals("scanBle")) {
                            // The filter is stored before the permission check so initBleScan can
                            // read it later, after a permission or settings detour.
                            bleUuid = call.argument("uuid");
                            majorStr = call.argument("major");
                            minorStr = call.argument("minor");
                            distance = call.argument("distance");
                            // Android 12 (S) and up, the same boundary as the branch below.
                            String[] permissions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? BLE_PERMISSIONS12 : BLE_PERMISSIONS;
                            if (checkPermissions(permissions)) {
                                initBleScan();
                            } else {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                    // Permission is only requested while ConfigUtil.getRefuse
                                    // returns 0; each refusal path in this class calls
                                    // ConfigUtil.setRefuse. Below Android M nothing is requested.
                                    if (ConfigUtil.getRefuse(this) == 0) {
                                        this.requestPermissions(BLE_PERMISSIONS12, ACTION_REQUEST_BLE);
                                    }
                                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    if (ConfigUtil.getRefuse(this) == 0) {
                                        this.requestPermissions(BLE_PERMISSIONS, ACTION_REQUEST_BLE);
                                    }
                                }
                            }
                        } else if (call.method.equals("scanGps")) {
                            // The Result is stored first because checkGps may answer it later,
                            // from onRequestPermissionsResult or from onResume after developer
                            // settings.
                            gpsResult = result;
                            checkGps();
                        } else if (call.method.equals("stopBle")) {
                            // Clearing the flag keeps onResume from restarting the scan.
                            alreadyScanBle=false;
                            if (okbleBeaconManager!=null){
                                okbleBeaconManager.stopScan();
                            }
                        }
                    } catch (Exception e) {
                        ToastUtils.showShort("" + e.getMessage());
                    }
                }
        );
    }

    /**
     * Builds extraInfo from the root and emulator checks, then blocks on developer mode and asks
     * for location permission before answering gpsResult. Example: a rooted device that is not an
     * emulator, with developer mode off and location granted, gets "（设备已Root）".
     */
    private void checkGps() {
        extraInfo = "";
        // Reads the developer-options flag; the key comes from Settings.Global although the read
        // goes through Settings.Secure. Any value above 0 counts as on.
        boolean isUsbDebug = Settings.Secure.getInt(getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) > 0;
        boolean isEmulator = DeviceUtils.isEmulator();
        boolean isRoot = DeviceUtils.isDeviceRooted();

        if (isRoot) {
            extraInfo += "（设备已Root）";
        }//疑似模拟器
        if (isEmulator) {
            extraInfo += "（疑似模拟器）";
        }
        // While developer mode is on, gpsResult gets no answer. The non-cancelable dialog's only
        // button leads to developer settings, and the retry happens in onResume.
        if (isUsbDebug) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext()).setCancelable(false)
                    .setTitle("提示").setMessage("您当前开启了开发者模式，请先关闭开发者模式和USB调试后，再进行打卡").setPositiveButton("去关闭", (dialog, which) -> {
                        // Set before leaving so onResume knows to re-run this check on return.
                        skipToCloseDebugMode=true;
                        startActivity(new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS));
                    });
            builder.create().show();
            return;
        }

        // With permission already held, the reply is immediate and carries only the device-state
        // markers.
        if (checkPermissions(GPS_PERMISSIONS)) {
            try {
                gpsResult.success(extraInfo);
            } catch (Exception e) {
                ToastUtils.showShort("" + e.getMessage());
            }
            return;
        } else {
            // Once ConfigUtil.getRefuse is non-zero, neither the dialog nor the request is shown,
            // and gpsResult stays pending.
            if (ConfigUtil.getRefuse(this) == 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext()).setCancelable(false)
                        .setTitle("提示").setMessage("我们需要获取您的位置信息，以便确定您是否在有效的打卡地点，是否同意授权？").setPositiveButton("去授权", (dialog, which) -> {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                requestPermissions(GPS_PERMISSIONS, ACTION_REQUEST_GPS);
                            }
                        }).setNegativeButton("暂不申请", (dialog, which) -> {
                            // Choosing not to ask stores the refusal, so later checkGps calls skip
                            // this dialog.
                            ConfigUtil.setRefuse(this);
                            AlertDialog.Builder builder1 = new AlertDialog.Builder(getContext()).setCancelable(true)
                                    .setTitle("提示").setMessage("您拒绝了定位权限，将无法使用定位打卡功能，如需使用，您可以到\"我的\"-\"打卡权限\"进行设置。\n请开启下列权限：\n位置信息").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    });
                            builder1.create().show();
                        });
                builder.create().show();
            }
        }
    }

    /**
     * Ensures Bluetooth is on and a location provider is enabled, then starts a fresh beacon scan.
     * Each detour returns here through onActivityResult once the user enables the missing setting.
     */
    private void initBleScan() {
        if (!isBleEnable()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // Code 111: onActivityResult calls initBleScan again if Bluetooth is now on, or shows
            // a toast if not.
            startActivityForResult(enableBtIntent, 111);
            return;
        }

        // Location services are checked as well as the permission, because the dialog tells the
        // user beacon scanning needs location to be on.
        if (!isLocationServiceEnable()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext()).setCancelable(false)
                    .setTitle("提示").setMessage("扫描蓝牙信标需要获取您的位置信息才能正常使用").setNegativeButton("暂不开启", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            Toast.makeText(MainActivity.this, "您拒绝了获取位置权限，系统将无法扫描到您的蓝牙设备", Toast.LENGTH_SHORT).show();
                        }
                    }).setPositiveButton("去开启", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            // Code 222: on return, onActivityResult retries initBleScan if a GPS
                            // or network provider is now enabled.
                            startActivityForResult(intent, 222);
                        }
                    });
            builder.create().show();
            return;
        }

        // Set before the scan starts so a pause and resume will restart it.
        alreadyScanBle = true;
        // A new manager is made on every successful entry, and it replaces the field used by
        // onResume, onStop and stopBle, so the old one's scan is stopped first.
        if (okbleBeaconManager!=null){
            okbleBeaconManager.stopScan();
        }
        okbleBeaconManager = new OKBLEBeaconManager(this);
        okbleBeaconManager.setBeaconScanCallback(new OKBLEBeaconManager.OKBLEBeaconScanCallback() {
            @Override
            public void onScanBeacon(OKBLEBeacon bleBeacon) {
                // A beacon must match uuid, major and minor; a null major or minor filter means no
                // beacon matches.
                if (bleBeacon.getUuid().equals(bleUuid)) {
                    if (majorStr != null && minorStr != null && bleBeacon.getMajor() == Integer.parseInt(majorStr) &&
                            bleBeacon.getMinor() == Integer.parseInt(minorStr)) {
                        if (distance != null && !distance.isEmpty()) {
                            try {
                                // Only the first part of a range such as "5-10" is used, here 5.
                                String d = distance.split("-")[0];
                                int rssi = Math.abs(bleBeacon.getRssi());
                                // The distance estimate is 10^((|rssi| - 57) / 20). Example: rssi
                                // -77 gives (77 - 57) / 20 = 1 and an estimate of 10, which is not
                                // below 5, so nothing is sent; rssi -57 gives 10^0 = 1, which is
                                // sent.
                                double power = (rssi - 57) * 1.0 / 20;
                                double result = Math.pow(10, power);
                                // Only a strictly smaller estimate counts; an estimate equal to
                                // the limit sends nothing.
                                if (result < Float.valueOf(d)) {
                                    if (runTimeSender != null) {
                                        runTimeSender.send("true");
                                    }
                                }
                            } catch (Exception e) {
                                if (runTimeSender != null) {
                                    runTimeSender.send("true");
                                }
                            }
                        } else {
                            if (runTimeSender != null) {
                                runTimeSender.send("true");
                            }
                            Log.e("sjy", "未设置距离");
                        }
                    }
                }
            }
        });
        okbleBeaconManager.startScanBeacon();
    }

    /**
     * Handles returns from the face screens (202), the Bluetooth-enable request (111) and location
     * settings (222). Exceptions are shown as toasts.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            // Only RESULT_OK is answered. A cancelled face screen leaves faceResult without a reply.
            // The status string goes back unchanged, and a missing key becomes "".
            if (requestCode == 202 && resultCode == Activity.RESULT_OK) {
                // With null extras, nothing is sent to faceResult.
                if (data.getExtras() != null) {
                    String registerOrRecognizeStatus = data.getExtras().getString("face", "");
                    if (registerOrRecognizeStatus.equals("success")) {
                        if (faceResult != null) {
                            faceResult.success(registerOrRecognizeStatus);
                        }
                    } else {
                        if (!registerOrRecognizeStatus.isEmpty()) {
                            if (faceResult != null) {
                                faceResult.success(registerOrRecognizeStatus);
                            }
                        } else {
                            if (faceResult != null) {
                                faceResult.success("");
                            }
                        }
                    }
                }
            } else if (requestCode == 111) {
                // The adapter state is checked again, since the result code alone is not used
                // here.
                if (!isBleEnable()) {
                    Toast.makeText(this, "您拒绝了开启蓝牙，系统将无法扫描到您的蓝牙设备", Toast.LENGTH_SHORT).show();
                } else {
                    initBleScan();
                }
            } else if (requestCode == 222) {
                if (!isLocationServiceEnable()) {
                    Toast.makeText(this, "您拒绝了获取位置权限，系统将无法扫描到您的蓝牙设备", Toast.LENGTH_SHORT).show();
                } else {
                    initBleScan();
                }
            }
        } catch (Exception e) {
            ToastUtils.showShort("" + e.getMessage());
        }
    }


    /**
     * Asks for phone-state permission first, then runs online activation on an IO thread and
     * reports the code through activeCallBack on the main thread.
     */
    private void activeFaceEngine() {
        if (!checkPermissions(ACTIVE_ENGINE_NEEDED_PERMISSIONS)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext()).setCancelable(false)
                    .setTitle("提示").setMessage("我们需要获取您的设备ID，来为您激活人脸图片识别引擎，这需要申请您的电话状态权限").setNegativeButton("拒绝", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            Toast.makeText(MainActivity.this, "您拒绝了相关权限，将无法使用该功能", Toast.LENGTH_SHORT).show();
                        }
                    }).setPositiveButton("去授权", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Granting leads to onRequestPermissionsResult with
                            // ACTION_REQUEST_ACTIVE_ENGINE, which calls this method again.
                            ActivityCompat.requestPermissions(MainActivity.this, ACTIVE_ENGINE_NEEDED_PERMISSIONS, ACTION_REQUEST_ACTIVE_ENGINE);
                        }
                    });
            builder.create().show();
            return;
        }

        // Skips activation while isActivating is set. Both paths below reset it to false.
        if (isActivating) {
            return;
        }
        // Set before subscribing so a second call made while activation runs on the IO thread is
        // ignored.
        isActivating = true;

        //人脸识别引擎
        Observable.create(new ObservableOnSubscribe<Integer>() {
            @Override
            public void subscribe(ObservableEmitter<Integer> emitter) {
                //激活引擎
                int activeCode = FaceEngine.activeOnline(MainActivity.this, FACE_APP_ID, FACE_APP_KEY);
                // Only one value is emitted and onComplete is never called. The observer reacts in
                // onNext.
                emitter.onNext(activeCode);
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Integer>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(Integer activeCode) {
                        // Cleared before calling back so a later activeEngine call can start
                        // another activation.
                        isActivating = false;
                        // 0 and 90114 are both reported to Flutter as success code 0; every other
                        // code becomes -1 with the raw code in the message.
                        if (activeCode == 0) {
                            activeCallBack.onCall(0, "");
                        } else if (activeCode == 90114) {
                            //已激活成功
                            activeCallBack.onCall(0, "");
                        } else {
                            activeCallBack.onCall(-1, "初始化人脸模块失败：" + activeCode);
                        }
                        Log.e("sjy", "初始化失败：" + activeCode);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // An exception thrown by activation arrives here and is reported the same
                        // way as a non-zero code.
                        activeCallBack.onCall(-1, "初始化人脸模块失败：" + e.getMessage());
                        isActivating = false;
                        Log.e("sjy", "初始化失败：" + e.getMessage());
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    private void initBugReport() {
    }

    /**
     * Combines all grant results and routes by request code to the method that asked, retrying it
     * on full grant. A refusal for BLE or GPS is stored through ConfigUtil.setRefuse.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResult) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResult);
        try {
            // An empty grantResult means the request was interrupted: it is a cancellation, and
            // nothing is granted, refused or stored.
            if (grantResult.length == 0) {
                return;
            }
            // One denied permission makes allGranted false. Example: grants {0, -1} give true,
            // then false.
            boolean allGranted = true;
            for (int permissionGranted : grantResult) {
                Log.e("sjy", "权限" + permissionGranted);
                allGranted &= permissionGranted == PackageManager.PERMISSION_GRANTED;
            }

            if (requestCode == ACTION_REQUEST_ACTIVE_ENGINE) {
                if (allGranted) {
                    activeFaceEngine();
                } else {
                    Toast.makeText(MainActivity.this, "您拒绝了相关权限，将无法使用人脸识别功能", Toast.LENGTH_SHORT).show();
                }
            } else if (requestCode == ACTION_REQUEST_BLE) {
                if (allGranted) {
                    initBleScan();
                } else {
                    // Storing the refusal stops the scanBle branch from asking again while
                    // ConfigUtil.getRefuse is non-zero.
                    ConfigUtil.setRefuse(this);
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext()).setCancelable(true)
                            .setTitle("提示").setMessage("您拒绝了相关权限，将无法使用打卡功能，请到\"我的\"-\"打卡权限\"进行设置。\n请开启下列权限：\n(1)位置信息\n(2)附近的设备（或者扫描蓝牙）").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                    builder.create().show();
                }
            } else if (requestCode == ACTION_REQUEST_GPS) {
                if (allGranted) {
                    // Replies with the extraInfo built by the checkGps call that led to this
                    // request.
                    if (gpsResult != null) {
                        gpsResult.success(extraInfo);
                    }
                } else {
                    ConfigUtil.setRefuse(this);
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext()).setCancelable(true)
                            .setTitle("提示").setMessage("您拒绝了定位权限，将无法使用打卡功能，请到\"我的\"-\"打卡权限\"进行设置。\n请开启下列权限：\n(1)位置信息").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                    builder.create().show();
                }
            }
        } catch (Exception e) {
            ToastUtils.showShort("" + e.getMessage());
        }
    }

    /**
     * True only when every listed permission is granted; a null or empty list counts as granted.
     */
    protected boolean checkPermissions(String[] neededPermissions) {
        if (neededPermissions == null || neededPermissions.length == 0) {
            return true;
        }
        // &= keeps checking every entry rather than stopping at the first denied one; the result
        // is the same.
        boolean allGranted = true;
        for (String neededPermission : neededPermissions) {
            allGranted &= ContextCompat.checkSelfPermission(this, neededPermission)
                    == PackageManager.PERMISSION_GRANTED;
        }
        return allGranted;
    }


    /**
     * 位置服务是否开启
     */
    public boolean isLocationServiceEnable() {
        // Either the GPS or the network provider being enabled counts as location on.
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        //gps定位方式
        boolean isGpsProvider = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean isNetworkProvider = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        return isGpsProvider || isNetworkProvider;
    }

    /**
     * 蓝牙是否开启
     */
    public boolean isBleEnable() {
        // Reads the default adapter through BluetoothManager and reports whether it is switched
        // on.
        final BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        final BluetoothAdapter adapter = manager.getAdapter();
        //蓝牙是否开启，未开启的话，需要开启才可以
        return adapter.isEnabled();
    }

    /**
     * Result sink for face-engine activation; in this class code 0 means success and -1 failure.
     */
    public interface ActiveCallBack {
        void onCall(int code, String msg);
    }
}
