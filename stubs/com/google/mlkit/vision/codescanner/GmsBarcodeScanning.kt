// Stand-in for ML Kit's Google code scanner, which runs inside Google Play services with the
// camera: the text of the code in front of the camera is handed to it as codeInView.
package com.google.mlkit.vision.codescanner

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.barcode.common.Barcode

class GmsBarcodeScannerOptions {
    class Builder {
        fun setBarcodeFormats(format: Int, vararg moreFormats: Int) = this
        fun build() = GmsBarcodeScannerOptions()
    }
}

class GmsBarcodeScanner {
    fun startScan(): Task<Barcode> = GmsBarcodeScanning.codeInView?.let { Tasks.forResult(Barcode(it)) }
        ?: Tasks.forException(Exception("No code in view"))
}

object GmsBarcodeScanning {
    var codeInView: String? = null

    fun getClient(context: Context, options: GmsBarcodeScannerOptions) = GmsBarcodeScanner()
}
