package com.garvelor.appv2.models

import com.google.firebase.firestore.DocumentId

// A game card (game_cards documents at any depth); the id is the document's id.
data class GameMode(
    @DocumentId var id: String = "",
    var title: String = "",
    var image: String = ""
)
