package com.evlavo.mfstream.net

// App-wide holder for the current playback queue and position.
object PlaybackQueue {
    var items: List<Tile> = emptyList()
        private set
    var index: Int = 0
        private set

    fun set(list: List<Tile>, start: Int) {
        items = list
        // The upper bound is floored at 0 so an empty list doesn't make coerceIn throw; start 7
        // with 3 items becomes 2.
        index = start.coerceIn(0, (list.size - 1).coerceAtLeast(0))
    }

    fun single(tile: Tile) {
        items = listOf(tile)
        index = 0
    }

    fun current(): Tile? = items.getOrNull(index)
    fun next(): Tile? = items.getOrNull(index + 1)

    // Move the position forward one item (if there is one) and return the new current.
    fun advance(): Tile? {
        // At the last item, the same tile comes back again.
        if (index + 1 < items.size) index += 1
        return current()
    }

    // Jump to a specific item by id. If it isn't in the queue, fall back to a
    // single-item queue holding it.
    fun jumpTo(tile: Tile) {
        val i = items.indexOfFirst { it.id == tile.id }
        if (i >= 0) index = i else single(tile)
    }
}
