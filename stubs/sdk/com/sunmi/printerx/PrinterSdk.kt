// Stand-in for the Sunmi printerx SDK (com.sunmi.printerx, served by no registry): a built-in
// printer that keeps the text lines and QR codes it is given, so that a run can read them.
package com.sunmi.printerx

import android.content.Context
import com.sunmi.printerx.api.LineApi
import com.sunmi.printerx.api.QueryApi
import com.sunmi.printerx.enums.Status

class PrinterSdk private constructor() {

    interface PrinterListen {
        fun onDefPrinter(printer: Printer)
        fun onPrinters(printers: MutableList<Printer>)
    }

    /** The device's printer: [status] is its state, the lists are what came out on paper. */
    class Printer internal constructor() {
        var status: Status = Status.READY
        val printedLines = mutableListOf<String>()
        val printedQrCodes = mutableListOf<String>()
        private val lineApi = LineApi(this)

        fun queryApi(): QueryApi = QueryApi(this)

        fun lineApi(): LineApi = lineApi
    }

    fun getPrinter(context: Context, listen: PrinterListen) {
        // The SDK names the default printer and then the list of all printers.
        listen.onDefPrinter(builtInPrinter)
        listen.onPrinters(mutableListOf(builtInPrinter))
    }

    fun destroy() = Unit

    companion object {
        private val instance = PrinterSdk()

        /** The one printer built into this device. */
        val builtInPrinter = Printer()

        @JvmStatic
        fun getInstance(): PrinterSdk = instance
    }
}
