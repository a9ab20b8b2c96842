// Stand-in for the Sunmi printerx SDK: the style of a text.
package com.sunmi.printerx.style

import com.sunmi.printerx.enums.Align

class TextStyle private constructor() {
    fun setAlign(align: Align): TextStyle = this

    companion object {
        @JvmStatic
        fun getStyle(): TextStyle = TextStyle()
    }
}
