package com.garnotro.weftshare;

import com.journeyapps.barcodescanner.CaptureActivity;

/** The QR scan screen, locked to portrait in the manifest. */
public class PortraitCaptureActivity extends CaptureActivity {
}
