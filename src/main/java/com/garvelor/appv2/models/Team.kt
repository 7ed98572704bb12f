package com.garvelor.appv2.models

// Participants sharing a team name, shown as one row.
data class Team(
    val name: String,
    val members: List<Participant>
)
