/*
 * Declares Retrofit GET calls to one PHP endpoint, where the "action" query parameter picks the
 * server operation, plus the Gson-mapped response and error types. The companion object builds a
 * Retrofit and a service instance against App.baseUrl, caches them and hands them out. The
 * apiError extension reuses the stored Retrofit to parse error bodies, so getInstance must run
 * before apiError is read.
 */
package de.belsarex.sleepapp.api

import de.belsarex.sleepapp.App
import de.belsarex.sleepapp.model.MenuItem
import de.belsarex.sleepapp.model.Sound
import de.belsarex.sleepapp.model.User
import retrofit2.Call
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.Query
import java.util.Locale

interface ApiInterface {

    @GET("sleepapp.php")
    fun getMenu(
        @Query("aid") aid: String,
        @Query("token") token: String,
        @Query("action") action: String = "calldata"
    ): Call<UserAppDataDTO>

    @GET("sleepapp.php")
    fun sendAccessCode(
        @Query("code") code: String,
        @Query("action") action: String = "accesscode",
        @Query("deviceLanguage") deviceLanguage: String = if (Locale.getDefault().language.equals(
                "fr",
                ignoreCase = true
            )
        ) "FR" else "DE"
    ): Call<UserIDsDTO>

    @GET("sleepapp.php")
    fun sendRegistration(
        @Query("mid") mid: String,
        @Query("firstname") firstname: String,
        @Query("lastname") lastname: String,
        @Query("email") email: String,
        @Query("mobile") mobile: String,
        @Query("refaid") refaid: String,
        @Query("deviceLanguage") deviceLanguage: String = if (Locale.getDefault().language.equals(
                "fr",
                ignoreCase = true
            )
        ) "FR" else "DE",
        @Query("action") action: String = "registration"
    ): Call<UserTokenDTO>

    data class UserIDsDTO(
        val mid: String,
        val refaid: String?,
        val member: Int?,
        val token: String?,
        val aid: String?,
        val dsgvo: String?
    )

    data class UserTokenDTO(
        val token: String,
        val aid: String?
    )

    companion object {
        private var instance: ApiInterface? = null
        var retrofit: Retrofit? = null
        // Returns the cached service unless newInstance is true; otherwise both retrofit and
        // instance are rebuilt and replaced, so later apiError reads use the new converter.
        fun getInstance(newInstance: Boolean = false): ApiInterface {
            instance?.let {
                if (!newInstance) {
                    return it
                }
            }
            val newRetrofit = Retrofit.Builder()
                .addConverterFactory(GsonConverterFactory.create())
                .baseUrl(App.baseUrl)
                .build()
            retrofit = newRetrofit
            instance = newRetrofit.create(ApiInterface::class.java)
            return instance!!
        }
    }

    data class Icon(val type: String, val icon: String, val index: Int?)

    data class UserAppDataDTO(
        val applicant: User,
        val menu: List<MenuItem>,
        val sounds: List<Sound>,
        val icons: List<Icon>,
        val config: Config?
    )

    data class Config(val promoUrl: String?)

    data class ApiError(val message: String?, val statusCode: Int?)
}

val <T> Response<T>.apiError: ApiInterface.ApiError?
    get() {
        // This uses the Retrofit stored by getInstance, and the !! throws outside the try block if
        // getInstance has not yet run.
        val converter = ApiInterface
            .retrofit!!
            .responseBodyConverter<ApiInterface.ApiError>(
                ApiInterface.ApiError::class.java,
                arrayOfNulls<Annotation>(0)
            )
        // Any conversion failure, including a null error body hitting the !!, yields null instead
        // of propagating.
        return try {
            converter.convert(this.errorBody()!!)
        } catch (e: Exception) {
            null
        }
    }
