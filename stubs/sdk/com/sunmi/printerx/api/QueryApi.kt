// Stand-in for the Sunmi printerx SDK: the status query of a printer.
package com.sunmi.printerx.api

import com.sunmi.printerx.PrinterSdk
import com.sunmi.printerx.enums.Status

class QueryApi internal constructor(private val printer: PrinterSdk.Printer) {
    val status: Status
        get() = printer.status
}
