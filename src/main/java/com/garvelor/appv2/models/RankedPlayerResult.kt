package com.garvelor.appv2.models

// A results entry with its rank, for the full-result list.
data class RankedPlayerResult(
    val rank: Int,
    val result: PlayerResult
)
