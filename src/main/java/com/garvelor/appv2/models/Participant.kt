package com.garvelor.appv2.models

// A game_cards/{card}/upcoming_matches/{match}/participants document (one per slot).
data class Participant(
    var ign: String = "",
    var gameUid: String = "",
    var slotNumber: Int = 0,
    var userId: String = "",
    var teamName: String = ""
)
