package com.garvelor.appv2.models

import com.google.firebase.Timestamp

// A game_cards/{card}/ongoing_matches document (the list is ordered by its createdTime).
data class OngoingMatch(
    var id: String = "",
    var title: String = "",
    var bannerUrl: String = "",
    var matchType: String = "",
    var map: String = "",
    var matchTime: Timestamp? = null
)
