/*
 * Inflates the logout confirmation card and exposes its yes and no buttons for the caller to wire
 * up.
 */
package com.garvelor.appv2.databinding

import android.view.LayoutInflater
import com.garvelor.appv2.R
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView

/** View binding for dialog_logout.xml (hand-written in place of the generator's). */
class DialogLogoutBinding private constructor(val root: MaterialCardView) {
    val yesButton: MaterialButton = root.findViewById(R.id.yes_button)
    val noButton: MaterialButton = root.findViewById(R.id.no_button)

    companion object {
        // The layout's root must be a MaterialCardView, or the cast throws.
        fun inflate(inflater: LayoutInflater) =
            DialogLogoutBinding(inflater.inflate(R.layout.dialog_logout, null, false) as MaterialCardView)
    }
}
