package com.evlavo.mfstream.net

// Flattens a title detail into a poster tile; a "love" reaction marks the tile as loved.
fun TitleDetail.toTile(): Tile = Tile(
    slug,
    id,
    title,
    category,
    duration,
    poster,
    hls,
    rating,
    featured,
    0,
    loved = mine == "love",
    favorite = favorite,
    devil = devil,
)
