package com.garvelor.appv2.models

import com.google.firebase.Timestamp

// A users/{uid}/user_transactions (history) document; type is the history tab it shows in.
data class Transaction(
    var docId: String = "",
    var userId: String = "",
    var userName: String = "",
    var userMobile: String = "",
    var amount: Long = 0,
    var method: String = "",
    var description: String = "",
    var status: String = "",
    var timestamp: Timestamp? = null,
    var type: String = ""
)
