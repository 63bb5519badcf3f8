/*
 * Checks the typed password via FirebaseManager and records the outcome in Compose state: success
 * opens an admin session on the repository, failure posts an error message.
 */
package com.example.ui.admin

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.example.data.FirebaseManager
import com.example.data.ScriptRepository

class VerifyAdminPasswordAction(
    private val repository: ScriptRepository,
    private val context: Context,
    private val passwordInputState: MutableState<String>,
    private val isVerifyingState: MutableState<Boolean>,
    private val loginErrorMessageState: MutableState<String>
) {
    suspend operator fun invoke() {
        val password = passwordInputState.value
        val isValid = FirebaseManager.verifyAdminPassword(password, repository)
        // Cleared in both branches, but skipped if verification throws.
        isVerifyingState.value = false
        if (isValid) {
            repository.loginAdminSession()
            // Cleared only on success, so a failed attempt leaves the text for editing.
            passwordInputState.value = ""
            Toast.makeText(context, "Admin Session Unlocked", Toast.LENGTH_SHORT).show()
        } else {
            loginErrorMessageState.value = "Authorization failed: Invalid master key."
        }
    }
}
