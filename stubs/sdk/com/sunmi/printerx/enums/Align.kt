// Stand-in for the Sunmi printerx SDK: alignment of a line or code.
package com.sunmi.printerx.enums

enum class Align { LEFT, CENTER }
