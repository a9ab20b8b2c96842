// Stand-in for the Sunmi printerx SDK: the style of a QR code.
package com.sunmi.printerx.style

import com.sunmi.printerx.enums.Align

class QrStyle private constructor() {
    fun setAlign(align: Align): QrStyle = this

    fun setDot(dot: Int): QrStyle = this

    companion object {
        @JvmStatic
        fun getStyle(): QrStyle = QrStyle()
    }
}
