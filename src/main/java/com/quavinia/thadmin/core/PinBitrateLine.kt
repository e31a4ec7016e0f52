/*
 * Rewrites single SDP lines: when the fmtp regex matches and its payload type is in videoPts, each
 * wanted key's numeric value is replaced or, if absent, appended; all other lines pass through
 * unchanged.
 */
package com.quavinia.thadmin.core

/** 在视频 payload 的 a=fmtp 行中替换或追加指定参数值。 */
internal class PinBitrateLine(
    private val fmtp: Regex,
    private val videoPts: HashSet<String>,
    private val want: List<Pair<String, String>>,
) : (String) -> CharSequence {
    override fun invoke(l: String): CharSequence {
        val m = fmtp.find(l) ?: return l
        if (m.groupValues[1] !in videoPts) return l
        var params = m.groupValues[2]
        val parts = mutableListOf<String>()
        for ((k, v) in want) {
            if (Regex("$k=\\d+").containsMatchIn(params))
                params = params.replace(Regex("$k=\\d+"), "$k=$v")
            else parts += "$k=$v"
        }
        if (parts.isNotEmpty())
            // For example, params "apt=96" missing key k with value 500 become "apt=96;k=500";
            // blank params get only the additions.
            params = if (params.isBlank()) parts.joinToString(";") else "$params;${parts.joinToString(";")}"
        return "a=fmtp:${m.groupValues[1]} $params"
    }
}
