// Stand-in for ML Kit's Barcode: the code scanner runs inside Google Play services, which these
// machines lack. It holds the scanned text.
package com.google.mlkit.vision.barcode.common

class Barcode(val rawValue: String?) {
    companion object {
        const val FORMAT_QR_CODE = 256
    }
}
