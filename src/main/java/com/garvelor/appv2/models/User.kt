package com.garvelor.appv2.models

// A users document; uid is the document's id.
data class User(
    var uid: String = "",
    var name: String = "",
    var mobile: String = "",
    var profileImageUrl: String = ""
)
