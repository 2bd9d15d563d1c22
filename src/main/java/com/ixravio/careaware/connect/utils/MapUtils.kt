package com.ixravio.careaware.connect.utils

/**
 * A generic class for map checks.
 */
object MapUtils {

    @JvmStatic
    fun isNullOrEmpty(map: Map<*, *>?): Boolean = map.isNullOrEmpty()
}
