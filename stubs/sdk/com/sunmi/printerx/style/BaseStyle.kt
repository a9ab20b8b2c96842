// Stand-in for the Sunmi printerx SDK: the base style of a line.
package com.sunmi.printerx.style

import com.sunmi.printerx.enums.Align

class BaseStyle private constructor() {
    fun setAlign(align: Align): BaseStyle = this

    companion object {
        @JvmStatic
        fun getStyle(): BaseStyle = BaseStyle()
    }
}
