// Stand-in for the Sunmi printerx SDK: printer states (ready, or an error that stops printing).
package com.sunmi.printerx.enums

enum class Status { READY, ERR_PAPER_OUT }
