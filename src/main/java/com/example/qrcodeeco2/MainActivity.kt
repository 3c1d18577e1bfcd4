/*
 * Shows a two-button screen that launches the Google code scanner, limited to QR codes. It takes
 * the base64 payload from the scanned URL's vl query parameter and reads a file name and PIB from
 * fixed byte offsets in it. The scanned text is then uploaded through RetrofitInstance.api as a
 * multipart file with the PIB field. Scan and parse failures end in a short toast, and upload
 * results in a long one. The scanner client is built once in onCreate and handed to the
 * composable.
 */
package com.example.qrcodeeco2

import android.net.Uri
import android.os.Bundle
import android.util.Base64
import android.util.Log
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.lifecycleScope
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.codescanner.GmsBarcodeScanner
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.HttpException

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        // Bar-code scanner:
        val options = GmsBarcodeScannerOptions.Builder()
            .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
            .build()
        // Built once per onCreate and captured by the composable, so every button press reuses
        // this client.
        val scanner = GmsBarcodeScanning.getClient(this, options)

        setContent {
            MyScreen(scanner)
        }
    }

    @Composable
    fun MyScreen(scanner: GmsBarcodeScanner) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .systemBarsPadding()
                .background(Color.DarkGray)
                .padding(16.dp),
            verticalArrangement = Arrangement.Bottom,
            horizontalAlignment = Alignment.Start
        ){
            Button(
                onClick = { startBarcodeScanner(scanner) },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(),
                content = {
                    Text(
                        text = "Очитај код!",
                        fontWeight = FontWeight.ExtraBold
                    )
                }
            )

            Button(
                onClick = { finishAffinity() },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(),
                content = {
                    Text("Измена подешавања", fontWeight = FontWeight.ExtraBold)
                }
            )
        }
    }

    /**
     * The listeners fire asynchronously after the scanner UI closes, and only a non-empty result
     * whose payload parses reaches sendDataToServer.
     */
    private fun startBarcodeScanner(scanner: GmsBarcodeScanner) {
        scanner.startScan()
            .addOnSuccessListener { barcode: Barcode ->
                // Handle the scanned barcode
                val rv: String = barcode.rawValue ?: ""
                // An empty or null raw value is ignored without any message; an unreadable one shows
                // "Scan failed".
                if(rv.length > 0) try {
                    // Uri.getQueryParameter turns '+' into a space, which would corrupt base64 '+'
                    // characters. Escaping first keeps them, and this escaped text is also what
                    // gets uploaded.
                    val rawValue = rv.replace("+", "%2B")
                    Log.d("MyTag", "rv = " + rawValue)
                    val vl = Uri.parse(rawValue).getQueryParameter("vl") ?: ""
                    Log.d("MyTag", "vl = " + vl)
                    // Base64.decode throws on malformed input, which ends in the "Scan failed"
                    // toast like every exception in this block. A missing vl decodes to an empty
                    // array, so the indexing below throws.
                    val b64a = Base64.decode(vl, Base64.DEFAULT)
                    Log.d("MyTag", "b64a = " + b64a)
                    // Decoded payload: bytes 1..16 number, 17..20 little-endian int, 43 PIB length, 44.. PIB
                    val broj = String(b64a.copyOfRange(1,17), Charsets.US_ASCII)
                    // Byte.toUInt sign-extends, so a byte of 0x80 or above becomes a value over 20
                    // and is clamped on the next line.
                    var len_pib = b64a[43].toUInt()
                    if (len_pib > 20u) len_pib = 20u
                    // With a length byte of 9, bytes 44..52 are copied and any leading NUL padding
                    // is stripped. A payload shorter than 44 plus the length throws and shows the
                    // failure toast.
                    val pib = String(b64a.copyOfRange(44, 44 + len_pib.toInt()), Charsets.US_ASCII).trimStart('\u0000')
                    // Bytes 01 00 00 00 read as 1, which gives a file name of the 16-character
                    // number followed by -1.txt.
                    val sifra = ByteBuffer.wrap(b64a.copyOfRange(17, 21)).order(ByteOrder.LITTLE_ENDIAN).int
                    val fileName = broj + "-" + sifra + ".txt"
                    sendDataToServer(rawValue,fileName,pib)
                } catch (e: Exception) {
                    Toast.makeText(this, "Scan failed: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
            .addOnFailureListener { e ->
                Toast.makeText(this, "Scan failed: ${e.message}", Toast.LENGTH_SHORT).show()
            }
    }

    private fun sendDataToServer(qrContent: String, filename: String, pib_kup: String) {
        // lifecycleScope runs on the main thread, so the toasts can be shown directly. The upload
        // is also cancelled if the activity is destroyed.
        lifecycleScope.launch {
            // Transport or conversion failures and HTTP error statuses reach the catch block.
            try {
                // Prepare QR code data as a file
                val reqFile = qrContent.toRequestBody("text/plain".toMediaTypeOrNull())
                // The part is named upfile and carries the generated file name. Its content is the
                // escaped scanned text.
                val fileBody = MultipartBody.Part.createFormData("upfile", filename, reqFile)

                // Prepare PIB field
                val pib = "6688/"+pib_kup
                val pibBody = pib.toRequestBody("text/plain".toMediaTypeOrNull()) // Convert PIB to RequestBody

                // Send request
                val response = RetrofitInstance.api.sendQr(fileBody, pibBody)
                // Retrofit returns non-2xx responses normally, so this throw sends them to the
                // failure toast with the HTTP status in the message.
                if (!response.isSuccessful) throw HttpException(response)

                // Handle response
                Toast.makeText(this@MainActivity, "Uspe\u0161no u\u010ditano: ${response}", Toast.LENGTH_LONG).show()

            } catch (e: Exception) {
                Toast.makeText(this@MainActivity, "Neuspe\u0161no u\u010ditavanje: ${e.message}", Toast.LENGTH_LONG).show()
            }
        }
    }

}
