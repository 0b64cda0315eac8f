package com.evlavo.mfstream.net

// A person's header on the person-detail page, including the bio and the kind.
data class PersonDetail(
    val slug: String,
    val name: String,
    val origin: String,
    val bio: String,
    val photo: String,
    val isFav: Boolean,
    val isDevil: Boolean,
    val kind: String,
)
