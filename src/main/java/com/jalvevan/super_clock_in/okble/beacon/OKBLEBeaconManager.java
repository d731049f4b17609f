/*
 * Wraps the adapter's LE scanner so that one ScanCallback turns each scan result carrying Apple
 * manufacturer data into an OKBLEBeacon and passes it to the callback set with
 * setBeaconScanCallback. The scanner field is the only scan state: it is non-null from
 * startScanBeacon until stopScan or a scan failure, and isScanning reports just that. Beacons seen
 * while no callback is set are dropped.
 */
package com.jalvevan.super_clock_in.okble.beacon;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;

/** Scans for iBeacons with the Bluetooth adapter's LE scanner and hands each one to the callback. */
public class OKBLEBeaconManager {
    /**
     * 0x004C is Apple's Bluetooth company identifier. getManufacturerSpecificData returns the
     * bytes after it, which is the input OKBLEBeacon.parse expects.
     */
    private static final int APPLE_COMPANY_ID = 0x004C;
    private final BluetoothAdapter adapter;
    private BluetoothLeScanner scanner;
    private OKBLEBeaconScanCallback beaconScanCallback;

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            ScanRecord record = result.getScanRecord();
            OKBLEBeacon beacon = record == null ? null
                    : OKBLEBeacon.parse(record.getManufacturerSpecificData(APPLE_COMPANY_ID), result.getRssi());
            if (beacon != null && beaconScanCallback != null) {
                beaconScanCallback.onScanBeacon(beacon);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            // Clearing the scanner on failure lets the next startScanBeacon start a fresh scan
            // instead of being ignored.
            scanner = null;
        }
    };

    public OKBLEBeaconManager(Context context) {
        adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    public void setBeaconScanCallback(OKBLEBeaconScanCallback beaconScanCallback) {
        this.beaconScanCallback = beaconScanCallback;
    }

    /** Does nothing while Bluetooth is off or a scan is running. */
    public void startScanBeacon() {
        if (scanner == null && adapter.getBluetoothLeScanner() != null) {
            // The scanner is kept so that stopScan stops the same scanner the callback was
            // registered with.
            scanner = adapter.getBluetoothLeScanner();
            scanner.startScan(scanCallback);
        }
    }

    /** With Bluetooth off the scan has ended already, and the scanner refuses the call. */
    public void stopScan() {
        if (scanner != null && adapter.isEnabled()) {
            scanner.stopScan(scanCallback);
        }
        // The field is cleared even when the stop call was skipped, so a later start begins a new
        // scan.
        scanner = null;
    }

    public boolean isScanning() {
        return scanner != null;
    }

    public interface OKBLEBeaconScanCallback {
        void onScanBeacon(OKBLEBeacon bleBeacon);
    }
}
