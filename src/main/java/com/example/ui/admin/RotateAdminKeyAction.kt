/*
 * Rotates the master admin key via FirebaseManager, then shows a toast and clears the key input.
 */
package com.example.ui.admin

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.example.data.FirebaseManager
import com.example.data.ScriptRepository

class RotateAdminKeyAction(
    private val repository: ScriptRepository,
    private val context: Context,
    private val newMasterKeyInputState: MutableState<String>,
    private val newMasterKey: String
) {
    suspend operator fun invoke() {
        FirebaseManager.rotateAdminKey(newMasterKey, repository)
        Toast.makeText(context, "Master Admin Key rotated successfully.", Toast.LENGTH_SHORT).show()
        // Reached only if rotation returns normally; the key rotated was captured at construction,
        // not read from this state.
        newMasterKeyInputState.value = ""
    }
}
