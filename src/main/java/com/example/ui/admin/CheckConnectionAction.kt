/*
 * Runs the connection check on FirebaseManager and shows the status text it returns in a short
 * toast.
 */
package com.example.ui.admin

import android.content.Context
import android.widget.Toast

import com.example.data.FirebaseManager

class CheckConnectionAction(private val context: Context) {
    suspend operator fun invoke() {
        val diag = FirebaseManager.checkConnection()
        Toast.makeText(context, diag.statusText, Toast.LENGTH_SHORT).show()
    }
}
