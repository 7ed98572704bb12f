/*
 * Holds one upcoming match's details and makes it Parcelable. writeToParcel writes the fields in
 * constructor order. CREATOR reads them back in that same order straight into the constructor. The
 * two lists must stay aligned: adding, removing or moving a field in one but not the other shifts
 * every later read.
 */
package com.garvelor.appv2.models

import android.os.Parcel
import android.os.Parcelable
import com.google.firebase.Timestamp

// A game_cards/{card}/upcoming_matches document; passed to MatchInfoActivity in an Intent.
data class UpcomingMatch(
    var id: String = "",
    var title: String = "",
    var bannerUrl: String = "",
    var rules: String = "",
    var matchType: String = "",
    var slotMode: String = "",
    var entryFee: Int = 0,
    var entryFeeMultiplier: Int = 0,
    var totalPlayers: Int = 0,
    var matchTime: Timestamp? = null,
    var status: String = "",
    var prizePool: Int = 0,
    var perKill: Int = 0,
    var map: String = "",
    var prizes: Map<String, String> = emptyMap()
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(title)
        parcel.writeString(bannerUrl)
        parcel.writeString(rules)
        parcel.writeString(matchType)
        parcel.writeString(slotMode)
        parcel.writeInt(entryFee)
        parcel.writeInt(entryFeeMultiplier)
        parcel.writeInt(totalPlayers)
        // A null matchTime is written as a null Parcelable and reads back as null.
        parcel.writeParcelable(matchTime, flags)
        parcel.writeString(status)
        parcel.writeInt(prizePool)
        parcel.writeInt(perKill)
        parcel.writeString(map)
        parcel.writeMap(prizes)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<UpcomingMatch> {
            // Reads follow writeToParcel's order exactly. A string that reads back as null becomes
            // an empty string, matching the constructor defaults. prizes is refilled into a fresh
            // HashMap.
            override fun createFromParcel(parcel: Parcel) = UpcomingMatch(
                parcel.readString() ?: "",
                parcel.readString() ?: "",
                parcel.readString() ?: "",
                parcel.readString() ?: "",
                parcel.readString() ?: "",
                parcel.readString() ?: "",
                parcel.readInt(),
                parcel.readInt(),
                parcel.readInt(),
                parcel.readParcelable(Timestamp::class.java.classLoader),
                parcel.readString() ?: "",
                parcel.readInt(),
                parcel.readInt(),
                parcel.readString() ?: "",
                HashMap<String, String>().also { parcel.readMap(it, String::class.java.classLoader) }
            )

            override fun newArray(size: Int) = arrayOfNulls<UpcomingMatch>(size)
        }
    }
}
