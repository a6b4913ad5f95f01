// Stand-in for the IDE host (not its code): only the members this plug-in calls, doing the real work.
package com.intellij.openapi.util.text

import java.util.HexFormat

object StringUtil {
  /**
   * Throws IllegalArgumentException unless [text] is an even run of hex digits.
   */
  fun parseHexString(text: String): ByteArray = HexFormat.of().parseHex(text)

  fun formatDuration(millis: Long): String = if (millis < 1000) "$millis ms" else "${millis / 1000} s ${millis % 1000} ms"
}
