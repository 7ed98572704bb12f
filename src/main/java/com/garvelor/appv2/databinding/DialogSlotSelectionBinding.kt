/*
 * Inflates the slot-picking dialog card and exposes its views as typed fields. These are the
 * title, the availability text, the loading spinner, the slot list, the error message and the
 * submit button.
 */
package com.garvelor.appv2.databinding

import android.view.LayoutInflater
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garvelor.appv2.R
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView

/** View binding for dialog_slot_selection.xml (hand-written in place of the generator's). */
class DialogSlotSelectionBinding private constructor(val root: MaterialCardView) {
    /**
     * All views are found once, at construction. A missing id, or a view of another type, fails
     * there and not at first use.
     */
    val tvSlotDialogTitle: TextView = root.findViewById(R.id.tv_slot_dialog_title)
    val tvAvailableSlotsInfo: TextView = root.findViewById(R.id.tv_available_slots_info)
    val pbLoadingSlots: ProgressBar = root.findViewById(R.id.pb_loading_slots)
    val rvSlots: RecyclerView = root.findViewById(R.id.rv_slots)
    val tvSlotErrorMessage: TextView = root.findViewById(R.id.tv_slot_error_message)
    val btnSubmitJoining: MaterialButton = root.findViewById(R.id.btn_submit_joining)

    companion object {
        // The card is inflated detached and only shows once the caller puts it into a dialog or
        // view.
        fun inflate(inflater: LayoutInflater) =
            DialogSlotSelectionBinding(inflater.inflate(R.layout.dialog_slot_selection, null, false) as MaterialCardView)
    }
}
