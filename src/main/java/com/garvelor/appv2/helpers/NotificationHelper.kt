/*
 * Posts wallet notifications on this device. createNotificationChannel registers the wallet
 * channel. On Android 8.0 and later it must run before a notification is posted, because a post to
 * a channel that does not exist is not shown. Below Android 8.0 no channel is created, and
 * NotificationCompat ignores the channel id.
 */
package com.garvelor.appv2.helpers

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.garvelor.appv2.R
import com.garvelor.appv2.models.User

/**
 * Local notifications on this device, such as the sender's confirmation of a coin share.
 */
class NotificationHelper(private val context: Context) {

    fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(CHANNEL_ID, "Wallet", NotificationManager.IMPORTANCE_HIGH)
            channel.description = "Coin sharing and wallet updates"
            context.getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
        }
    }

    fun showShareSuccessNotification(receiver: User, amount: Long) {
        // The notification id is the millisecond clock cut down to an Int. Two shares posted in
        // the same millisecond therefore get the same id, and the later one replaces the earlier.
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.applogo)
            .setContentTitle("Coins Shared")
            .setContentText("$amount coins sent to ${receiver.name} (${receiver.mobile})")
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .build()
        // Each share gets its own notification; without the notification permission the system drops it.
        NotificationManagerCompat.from(context).notify(System.currentTimeMillis().toInt(), notification)
    }

    companion object {
        private const val CHANNEL_ID = "wallet_channel"
    }
}
