// Stand-in for the Sunmi printerx SDK: line printing. Text goes to the printer's lines at each
// "\n" (autoOut ends a last unfinished line); in transaction mode nothing reaches the paper
// before printTrans.
package com.sunmi.printerx.api

import com.sunmi.printerx.PrinterSdk
import com.sunmi.printerx.style.BaseStyle
import com.sunmi.printerx.style.QrStyle
import com.sunmi.printerx.style.TextStyle

class LineApi internal constructor(private val printer: PrinterSdk.Printer) {
    private var transMode = false
    private val pending = mutableListOf<() -> Unit>()
    private val currentLine = StringBuilder()

    fun enableTransMode(enable: Boolean) {
        transMode = enable
        pending.clear()
    }

    fun initLine(style: BaseStyle) = command { }

    fun printText(text: String, style: TextStyle) = command {
        text.forEach { char ->
            if (char == '\n') endLine() else currentLine.append(char)
        }
    }

    fun printQrCode(content: String, style: QrStyle) = command { printer.printedQrCodes += content }

    fun autoOut() = command { if (currentLine.isNotEmpty()) endLine() }

    fun printTrans(callback: PrintResult) {
        pending.forEach { it() }
        pending.clear()
        callback.onResult(0, null)
    }

    private fun endLine() {
        printer.printedLines += currentLine.toString()
        currentLine.setLength(0)
    }

    private fun command(block: () -> Unit) {
        if (transMode) pending += block else block()
    }
}
