// Stand-in for Google's code scanner client (com.google.android.gms:play-services-code-scanner).
package com.google.mlkit.vision.codescanner;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.barcode.common.Barcode;

public interface GmsBarcodeScanner {

  Task<Barcode> startScan();
}
