/*
 * Looks up the current user from stored preferences under the "user" key through LocalUser.
 */
package com.pelvotia.AnimeChart.User.Classes

import android.content.Context
import com.pelvotia.AnimeChart.Classes.LocalUser
import com.pelvotia.AnimeChart.User.model.User

class UserManager {

    fun getCurrentUser(context: Context): User? {
        val userObj = LocalUser(context).getPrefObj("user")
        // Returns null if the first lookup finds nothing; otherwise reads the same key again.
        return if (userObj == null) null else LocalUser(context).getPrefObj("user")
    }
}
