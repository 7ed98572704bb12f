package com.garvelor.appv2

/**
 * One entry of `users/{uid}/myReferrals`; the property names are the document's keys.
 * `id` is the document id (the referred user's id), set by the reader. Every field has a
 * default, so the class can be created without arguments.
 */
data class Referral(
    val id: String = "",
    val referredUserName: String = "",
    val rewardCoins: Long = 0,
    val hasPaidMatchJoined: Boolean = false,
    val isClaimed: Boolean = false
)
