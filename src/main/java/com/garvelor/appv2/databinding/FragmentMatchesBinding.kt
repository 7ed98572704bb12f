/*
 * Inflates the match list fragment and exposes its list, loading spinner and empty-state view with
 * its text.
 */
package com.garvelor.appv2.databinding

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garvelor.appv2.R

/** View binding for fragment_matches.xml (hand-written in place of the generator's). */
class FragmentMatchesBinding private constructor(val root: LinearLayout) {
    val matchesRecyclerView: RecyclerView = root.findViewById(R.id.matches_recycler_view)
    val progressBar: ProgressBar = root.findViewById(R.id.progress_bar)
    val emptyView: LinearLayout = root.findViewById(R.id.empty_view)
    val emptyText: TextView = root.findViewById(R.id.empty_text)

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): FragmentMatchesBinding {
            // Passing parent with attachToRoot false lets the root take layout parameters from
            // parent without being added to it. The root is added below only when asked, and never
            // when parent is null.
            val root = inflater.inflate(R.layout.fragment_matches, parent, false) as LinearLayout
            if (attachToParent) parent?.addView(root)
            return FragmentMatchesBinding(root)
        }
    }
}
