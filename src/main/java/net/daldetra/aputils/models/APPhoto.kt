package net.daldetra.aputils.models

interface APPhoto {
    val id: Int
    val title: String?
    val uriSqareSmall: String
    val uriMedium: String
    val contributor: UserRepresentable?
    val attribution: String?
}

interface RatablePhoto {
    val rating: Float
    val ratingCount: Int
}

interface UserRepresentable {
    val displayName: String?
    val profileImageUrl: String?
}
