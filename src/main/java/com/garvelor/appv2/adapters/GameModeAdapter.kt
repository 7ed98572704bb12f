/*
 * Lists game modes as cards, each with a title and an image loaded by Glide. Tapping a card opens
 * MatchDetailsActivity with the mode's id and title as extras. The list is fixed when the adapter
 * is created.
 */
package com.garvelor.appv2.adapters

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.garvelor.appv2.MatchDetailsActivity
import com.garvelor.appv2.R
import com.garvelor.appv2.models.GameMode

class GameModeAdapter(
    private val gameModes: List<GameMode>
) : RecyclerView.Adapter<GameModeAdapter.GameModeViewHolder>() {

    class GameModeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val ivGameImage: ImageView = itemView.findViewById(R.id.iv_game_image)
        val tvGameTitle: TextView = itemView.findViewById(R.id.tv_game_title)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GameModeViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_game_mode, parent, false)
        return GameModeViewHolder(view)
    }

    override fun onBindViewHolder(holder: GameModeViewHolder, position: Int) {
        val gameMode = gameModes[position]
        holder.tvGameTitle.text = gameMode.title
        // The placeholder shows while the image loads, and the error drawable replaces it when the
        // load fails.
        Glide.with(holder.itemView.context)
            .load(gameMode.image)
            .placeholder(R.drawable.image_loading)
            .error(R.drawable.placeholder)
            .into(holder.ivGameImage)

        // The card opens the match lists of this game card.
        holder.itemView.setOnClickListener {
            // The context is taken from the view at click time, so the adapter holds no activity
            // reference.
            val context = holder.itemView.context
            val intent = Intent(context, MatchDetailsActivity::class.java)
            // These extra keys must match the ones MatchDetailsActivity reads.
            intent.putExtra("GAME_CARD_ID", gameMode.id)
            intent.putExtra("GAME_CARD_TITLE", gameMode.title)
            context.startActivity(intent)
        }
    }

    override fun getItemCount(): Int = gameModes.size
}
