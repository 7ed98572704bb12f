/*
 * Inflates the team-joining dialog card and exposes its views as typed fields. These are the
 * title, the loading spinner and the team details form with team name, leader in-game name and
 * leader id inputs. They also include a container for teammate rows, an error line and the submit
 * button.
 */
package com.garvelor.appv2.databinding

import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.garvelor.appv2.R
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.textfield.TextInputEditText

/** View binding for dialog_team_joining.xml (hand-written in place of the generator's). */
class DialogTeamJoiningBinding private constructor(val root: MaterialCardView) {
    val tvTeamDialogTitle: TextView = root.findViewById(R.id.tv_team_dialog_title)
    val pbTeamLoading: ProgressBar = root.findViewById(R.id.pb_team_loading)
    val layoutTeamDetails: LinearLayout = root.findViewById(R.id.layout_team_details)
    val etTeamName: TextInputEditText = root.findViewById(R.id.et_team_name)
    val etLeaderIgn: TextInputEditText = root.findViewById(R.id.et_leader_ign)
    val etLeaderUid: TextInputEditText = root.findViewById(R.id.et_leader_uid)
    /**
     * Only the container is bound here. Any teammate input views placed inside it are not fields
     * of this binding and must be found by whoever adds them.
     */
    val layoutTeammates: LinearLayout = root.findViewById(R.id.layout_teammates)
    val tvTeamError: TextView = root.findViewById(R.id.tv_team_error)
    val btnSubmitTeam: MaterialButton = root.findViewById(R.id.btn_submit_team)

    companion object {
        fun inflate(inflater: LayoutInflater) =
            DialogTeamJoiningBinding(inflater.inflate(R.layout.dialog_team_joining, null, false) as MaterialCardView)
    }
}
