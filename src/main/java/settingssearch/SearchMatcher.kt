package settingssearch

/** Matching of a search query against an entry's title and search text. */
object SearchMatcher {
    /**
     * "→" splits words like whitespace and punctuation do.
     */
    private val separators = Regex("[\\s\\p{Punct}→]+")

    /** Lower case, "ё" as "е", punctuation and runs of spaces as one space, trimmed. */
    fun normalize(text: String): String =
        text.lowercase().replace('ё', 'е').replace(separators, " ").trim()

    /**
     * Score of [query] against an entry, lower is better, or null when some query word is not in
     * the entry: 0 the title starts with the query, 1 a title word starts with it, 2 every query
     * word starts a title word, 3 every query word is found in the title or the rest of the text.
     */
    fun match(title: String, searchText: String, query: String): Int? {
        val q = normalize(query)
        // A query made only of spaces or punctuation matches nothing.
        if (q.isEmpty()) return null
        val t = normalize(title)
        val words = q.split(' ')
        val titleWords = t.split(' ')
        val all = normalize(searchText)
        return when {
            t.startsWith(q) -> 0
            (" $t").contains(" $q") -> 1
            words.all { w -> titleWords.any { it.startsWith(w) } } -> 2
            // This level searches only the text of [searchText], and a query word may sit inside a
            // longer word.
            words.all { w -> all.contains(w) } -> 3
            else -> null
        }
    }
}
