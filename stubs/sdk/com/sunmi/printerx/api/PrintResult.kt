// Stand-in for the Sunmi printerx SDK: the callback of a print transaction (code 0 = printed).
package com.sunmi.printerx.api

abstract class PrintResult {
    abstract fun onResult(resultCode: Int, message: String?)
}
