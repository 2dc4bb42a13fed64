package com.dalvorix.staff;

import com.journeyapps.barcodescanner.CaptureActivity;

/**
 * QR scanner activity launched for attendance punches.
 */
public class CaptureActivityPortrait extends CaptureActivity {
}
