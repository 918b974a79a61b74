/*
 * Filters a sequence of string maps by space-separated words, scores each map by where the words
 * occur in its values, and returns the matches as property bags, highest score first.
 */
package kd.bos.olap.server

import kd.bos.olapServer.common.ImmutablePropertyBag

/**
 * 按名称模糊查询
 */
class NameFilter(private val text: String, private val top: Int, private val source: Sequence<Map<String, String>>) {
    fun search(): List<ImmutablePropertyBag> {
        val words = text.split(' ').map { it.trim() }.filter { it.isNotEmpty() }
        // A top of zero or less means no limit.
        val max = if (top <= 0) Int.MAX_VALUE else top
        val result = ArrayList<Pair<Int, ImmutablePropertyBag>>()
        for (item in source) {
            var rank = 0
            if (words.isNotEmpty()) {
                words.forEach { word ->
                    item.entries.forEach { (_, v) ->
                        rank += when {
                            // Scores add up over every word and every value, and the first
                            // matching case wins; e.g. word "ab" scores 400 against "abc", 300
                            // against "Abc", 200 against "xab" and 100 against "xAb".
                            v.startsWith(word) -> 400
                            v.startsWith(word, true) -> 300
                            v.contains(word) -> 200
                            v.contains(word, true) -> 100
                            else -> 0
                        }
                    }
                }
            } else {
                // With no words every item matches with equal rank, so the first top items come
                // back in source order.
                rank = 1
            }

            if (rank > 0) {
                result.add(Pair(rank, ImmutablePropertyBag(item)))
                // The cut happens while scanning, before sorting, so only the first max matches
                // found are ranked, not the best of the whole source.
                if (result.size >= max) {
                    break
                }
            }
        }

        if (result.size > 1) {
            // The sort is stable, so equal ranks keep source order.
            result.sortByDescending { it.first }
        }

        return result.map { it.second }
    }

}
