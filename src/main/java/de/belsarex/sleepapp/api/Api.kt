/*
 * Wraps three asynchronous Retrofit requests to the backend; each enqueued call reports through a
 * finished callback with a success flag, and two also pass the parsed body. Errors come from the
 * response's apiError message or from the thrown exception's localized message. Only
 * sendAccessCode uses getInstance(true). getMenu needs App.user set beforehand, and on success it
 * fills App.icons and App.promoUrl, then replaces the stored menu and sounds and merges applicant
 * data into the user on an IO coroutine.
 */
package de.belsarex.sleepapp.api

import de.belsarex.sleepapp.App
import de.belsarex.sleepapp.api.ApiInterface.UserAppDataDTO
import de.belsarex.sleepapp.api.ApiInterface.UserIDsDTO
import de.belsarex.sleepapp.api.ApiInterface.UserTokenDTO
import de.belsarex.sleepapp.database.AppDatabase
import de.belsarex.sleepapp.model.User
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class Api {
    fun sendAccessCode(accessCode: String, finished: (success: Boolean, response: UserIDsDTO?, error: String?) -> Unit) {
        val api = ApiInterface.getInstance(true)
        api.sendAccessCode(accessCode).enqueue(object: Callback<UserIDsDTO?> {
            override fun onResponse(call: Call<UserIDsDTO?>, response: Response<UserIDsDTO?>) {
                // Success follows the HTTP status only, so a successful call may still pass a null
                // body.
                finished(response.isSuccessful, response.body(), response.apiError?.message)
            }

            override fun onFailure(call: Call<UserIDsDTO?>, t: Throwable) {
                // Network or conversion failures end here with no body.
                finished(false, null, t.localizedMessage)
            }
        })
    }

    fun sendRegistration(user: User, finished: (success: Boolean, response: UserTokenDTO?, error: String?) -> Unit) {
        val api = ApiInterface.getInstance(false)
        // phone is forced with !!, so a user without a phone throws before any request; a null mid
        // or refaid is sent as an empty string.
        api.sendRegistration(
            user.mid.orEmpty(),
            user.firstname,
            user.lastname,
            user.email,
            user.phone!!,
            user.refaid.orEmpty()
        ).enqueue(object: Callback<UserTokenDTO?> {
            override fun onResponse(call: Call<UserTokenDTO?>, response: Response<UserTokenDTO?>) {
                finished(response.isSuccessful, response.body(), response.apiError?.message)
            }

            override fun onFailure(call: Call<UserTokenDTO?>, t: Throwable) {
                finished(false, null, t.localizedMessage)
            }
        })
    }

    fun getMenu(finished: (success: Boolean, error: String?) -> Unit) {
        // Captured by the callback; it only becomes true when a non-null body arrives.
        var success = false
        val api = ApiInterface.getInstance(false)
        api.getMenu(App.user!!.aid, App.user!!.token).enqueue(object: Callback<UserAppDataDTO?> {
            override fun onResponse(call: Call<UserAppDataDTO?>, response: Response<UserAppDataDTO?>) {
                if (response.isSuccessful && response.body() != null) {
                    val data = response.body()
                    if (data != null) {
                        success = true
                        // With duplicate types, associate keeps the last icon.
                        App.icons = data.icons.associate { Pair(it.type, it.icon) }
                        // Without a config or URL the previous promoUrl stays.
                        data.config?.promoUrl?.let {
                            App.promoUrl = it
                        }

                        // Store menu and sounds locally and take over the applicant data into the current user
                        CoroutineScope(Dispatchers.IO).launch {
                            val db = AppDatabase.getInstance()
                            // With no database, nothing is stored, yet success stays true.
                            if (db != null) {
                                val menuDao = db.menuItemDao()
                                // Old rows are deleted before inserting, so the stored lists match
                                // only the latest response.
                                menuDao.deleteAll()
                                menuDao.addMenu(data.menu)
                                val soundDao = db.soundDao()
                                soundDao.deleteAll()
                                soundDao.addSounds(data.sounds)
                                val user = App.user
                                // Each applicant field overwrites the user only when non-empty, so
                                // blank server values keep local ones.
                                if (data.applicant.token.isNotEmpty() && user != null) user.token = data.applicant.token
                                if (!data.applicant.mid.isNullOrEmpty() && user != null) user.mid = data.applicant.mid
                                if (data.applicant.firstname.isNotEmpty() && user != null) user.firstname = data.applicant.firstname
                                if (data.applicant.lastname.isNotEmpty() && user != null) user.lastname = data.applicant.lastname
                                App.user = user
                            }
                        }
                    }
                }
                // Runs before the launched coroutine finishes, so the stored data and user fields
                // may not be updated yet when the caller is notified.
                finished(success, response.apiError?.message)
            }

            override fun onFailure(call: Call<UserAppDataDTO?>, t: Throwable) {
                finished(false, t.localizedMessage)
            }
        })
    }
}
