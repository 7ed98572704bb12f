package com.garvelor.appv2.models

import com.google.firebase.Timestamp

// A game_cards/{card}/match_results document (the list is ordered by its lastUpdated);
// results maps a rank ("1", "2", ...) to that place's result.
data class ResultMatch(
    var id: String = "",
    var title: String = "",
    var matchTime: Timestamp? = null,
    var results: Map<String, PlayerResult> = emptyMap()
)

// One entry of ResultMatch.results.
data class PlayerResult(
    var playerName: String = "",
    var kills: Int = 0,
    var winnings: Int = 0
)
