package com.brivirix.hd3.domain.utils

object FileExtUtils {
    /** The text after the last dot, without it: "a.b.txt" gives "txt", "a" gives "". */
    @JvmStatic
    fun getFilenameExtension(name: String): String = name.substringAfterLast('.', "")
}
