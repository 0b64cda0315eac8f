package com.evlavo.mfstream.net

// The person-detail page payload: the header person plus that person's video tiles.
data class PersonPage(
    val person: PersonDetail,
    val videos: List<Tile>,
)
