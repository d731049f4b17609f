/*
 * Launches MainActivity under Robolectric and sends it a scripted series of method calls on the
 * face_lib channel, read from the calls property. After each call, answer settles the main looper,
 * taps the positive button of each new dialog, runs screens started for result, and prints toasts
 * and ble_res messages, repeating until nothing new needs an answer. Beacons from the beacons
 * property are delivered through advertise only while the app's beacon scan is running, and answer
 * then runs again to print what they caused. The dialogs, toasts and messages counters persist
 * across calls, so each item is reported once.
 */
package com.jalvevan.super_clock_in;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;
import android.widget.Toast;

import io.flutter.plugin.common.BinaryMessenger;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: Android launches MainActivity (here under Robolectric), and this plays the Dart side,
 * the user and the device around it. -Dcalls holds the Dart calls, ';' between them, each a method
 * name and its arguments ("scanFace [face data]", "scanBle uuid major minor [distance]"); -Dbeacons
 * the iBeacons that advertise to a running scan, each "uuid major minor rssi". The user says yes to
 * each dialog and permission request, and turns on Bluetooth and location when asked.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    /**
     * Every scripted call goes out on this channel, and its first word is the method name.
     */
    private static final String FACE_CHANNEL = "com.jalvevan.clockin/face_lib";
    /**
     * Read back in answer to print what the app sent here, such as beacon matches.
     */
    private static final String BLE_CHANNEL = "com.jalvevan.clockin/ble_res";
    private final Application application = RuntimeEnvironment.getApplication();
    private MainActivity activity;
    /**
     * These count how many shown dialogs, toasts and ble_res messages answer has already reported.
     * Robolectric's lists keep growing for the whole test, so these indexes skip items from
     * earlier calls.
     */
    private int dialogs;
    private int toasts;
    private int messages;

    @Test
    public void start() {
        // Work scheduled on RxJava's io scheduler then runs at once on the calling thread, so its
        // results are in place when the main looper is idled.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("started " + activity.getLocalClassName());
        BinaryMessenger messenger = activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
        // An unset property splits into one empty entry, so one call with an empty method name is
        // still sent.
        for (String call : System.getProperty("calls", "").split(";")) {
            // The appended space and the limit of -1 keep at least two words: "scanFace" alone
            // becomes [scanFace, ""], so words[1] is empty face data rather than an out-of-range
            // index.
            String[] words = (call.trim() + " ").split(" +", -1);
            Object arguments = null;
            if (words[0].equals("scanFace")) {
                arguments = words[1];
            } else if (words[0].equals("scanBle")) {
                Map<String, String> map = new HashMap<>();
                String[] keys = {"uuid", "major", "minor", "distance"};
                // For "scanBle U 10001 2" the words are [scanBle, U, 10001, 2, ""], giving uuid=U,
                // major=10001 and minor=2, with distance taken from the trailing empty word. Words
                // that are missing leave their keys out.
                for (int i = 0; i < keys.length && i + 1 < words.length; i++) {
                    // Empty words become null values, so an absent distance is sent as a null
                    // entry.
                    map.put(keys[i], words[i + 1].isEmpty() ? null : words[i + 1]);
                }
                arguments = map;
            }
            System.out.println("> " + call.trim());
            // The reply may still be empty here; it is filled in once the dialogs and screens
            // below are answered.
            BinaryMessenger.Reply reply = messenger.call(FACE_CHANNEL, words[0], arguments);
            // Answering first lets the permission, Bluetooth and location screens finish, so the
            // scan can be running before any beacon is advertised.
            answer();
            for (String beacon : System.getProperty("beacons", "").split(";")) {
                String[] parts = beacon.trim().split(" +");
                // Entries that do not have exactly four words are skipped, including the single
                // empty entry of an unset property. A non-numeric major, minor or rssi throws
                // NumberFormatException.
                if (parts.length == 4 && activity.okbleBeaconManager != null && activity.okbleBeaconManager.isScanning()) {
                    System.out.println("  beacon advertised: " + beacon.trim());
                    advertise(parts[0], Integer.parseInt(parts[1]), Integer.parseInt(parts[2]), Integer.parseInt(parts[3]));
                }
            }
            // Collects the ble_res messages that the advertisements produced.
            answer();
            System.out.println("  reply: " + reply);
            // The manager stays null until the app creates it, so no scan state is printed before
            // then.
            if (activity.okbleBeaconManager != null) {
                System.out.println("  beacon scan: " + (activity.okbleBeaconManager.isScanning() ? "running" : "stopped"));
            }
        }
    }

    /** Plays the user and the device until the app waits for nothing more, printing what shows. */
    private void answer() {
        // The loop runs again only after a tap or a screen, since either can lead to a new dialog
        // or screen; toasts and messages alone end it.
        for (boolean again = true; again; ) {
            shadowOf(Looper.getMainLooper()).idle();
            again = false;
            List<Dialog> shown = ShadowDialog.getShownDialogs();
            // getShownDialogs also keeps dismissed dialogs, so a dialog closed without a tap is
            // printed but not clicked. Any dialog that is not an AlertDialog fails the cast.
            for (; dialogs < shown.size(); dialogs++) {
                AlertDialog dialog = (AlertDialog) shown.get(dialogs);
                System.out.println("  dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage());
                if (dialog.isShowing()) {
                    System.out.println("  user taps: " + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                    again = true;
                }
            }
            // Only the newest toast is printed, so if two appeared in one pass, the earlier one is
            // never shown.
            if (ShadowToast.shownToastCount() > toasts) {
                toasts = ShadowToast.shownToastCount();
                Toast toast = ShadowToast.getLatestToast();
                System.out.println("  toast: " + (toast.getView() == null ? ShadowToast.getTextOfLatestToast()
                        : ((TextView) toast.getView().findViewById(android.R.id.message)).getText()));
            }
            // Takes one pending start per pass; any further starts are picked up by the next pass.
            ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
            if (started != null) {
                runScreen(started.intent);
                again = true;
            }
            List<Object> sent = activity.getFlutterEngine().getDartExecutor().getBinaryMessenger().messages(BLE_CHANNEL);
            for (; messages < sent.size(); messages++) {
                System.out.println("  ble_res: " + sent.get(messages));
            }
        }
    }

    /** Runs a screen that the app started for a result as Android would and hands its result back. */
    private void runScreen(Intent intent) {
        System.out.println("  screen: " + (intent.getComponent() != null ? intent.getComponent().getShortClassName() : intent.getAction()));
        if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
            System.out.println("  user grants: " + Arrays.toString(intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)));
            // permissionsAnswer also grants the permissions in the application, so the app's later
            // permission checks succeed, not only the result it reads.
            shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, permissionsAnswer(intent, true));
        } else if (BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(intent.getAction())) {
            System.out.println("  user turns Bluetooth on");
            // The adapter is switched on before the result arrives, so the app finds Bluetooth on
            // when it handles that result.
            shadowOf(adapter()).setEnabled(true);
            shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, null);
        } else if (Settings.ACTION_LOCATION_SOURCE_SETTINGS.equals(intent.getAction())) {
            System.out.println("  user turns location on");
            shadowOf(application.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
            // The provider is enabled first; the result itself is RESULT_CANCELED, since the
            // settings screen sets no result.
            shadowOf(activity).receiveResult(intent, Activity.RESULT_CANCELED, null);
        } else {
            // Any other start is taken to be a face screen with an explicit component:
            // SingleImageActivity when the class name matches, otherwise
            // RegisterAndRecognizeActivity. An implicit intent reaching this branch throws on
            // getComponent.
            Class<? extends Activity> type = intent.getComponent().getClassName().equals(SingleImageActivity.class.getName())
                    ? SingleImageActivity.class : RegisterAndRecognizeActivity.class;
            // setup runs onCreate, so a screen that finishes there already has its result. A
            // screen that instead waits for the camera has none and is reported as cancelled.
            Activity screen = Robolectric.buildActivity(type, intent).setup().get();
            Intent result = shadowOf(screen).getResultIntent();
            System.out.println("  screen ended: " + (result == null ? "cancelled" : "face = " + result.getStringExtra("face")));
            shadowOf(activity).receiveResult(intent, shadowOf(screen).getResultCode(), result);
        }
    }

    /** The user's answer to a permission request: all granted, or all denied. */
    static Intent permissionsAnswer(Intent request, boolean grant) {
        String[] names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        // Builds one result per requested name, all with the same value, in the extras layout that
        // Android returns for a permission request.
        int[] results = new int[names.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) {
            // A denial leaves the application's permission state untouched.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
        }
        return new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
    }

    static BluetoothAdapter adapter() {
        return RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
    }

    /** The device's part: a running scan receives an iBeacon's advertisement, Apple's manufacturer data 0x02 0x15. */
    static void advertise(String uuid, int major, int minor, int rssi) {
        UUID id = UUID.fromString(uuid);
        // The record is 27 bytes: a length byte of 26 for the rest, AD type 0xFF, company id
        // 0x004C in little-endian order, then 0x02 0x15, the 16 UUID bytes, major and minor in
        // big-endian order, and one tx power byte. A major or minor above 32767 wraps to a
        // negative short but keeps its two bytes, so 40000 still reads back as 40000 when read
        // unsigned.
        byte[] record = ByteBuffer.allocate(27).put(new byte[]{26, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15})
                .putLong(id.getMostSignificantBits()).putLong(id.getLeastSignificantBits())
                .putShort((short) major).putShort((short) minor).put((byte) -59).array();
        // Every beacon comes from the same fixed device address. The rssi is passed to ScanResult
        // separately, while the record's tx power byte never changes.
        ScanResult result = new ScanResult(adapter().getRemoteDevice("00:11:22:33:44:55"), ScanRecord.parseFromBytes(record), rssi, 0);
        // The result goes to each callback registered with the shadow scanner, so nothing happens
        // while no scan is registered.
        for (ScanCallback callback : shadowOf(adapter().getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }
}
