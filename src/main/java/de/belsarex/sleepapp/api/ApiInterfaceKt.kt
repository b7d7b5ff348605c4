@file:JvmName("ApiInterfaceKt")

package de.belsarex.sleepapp.api

import retrofit2.Response

/**
 * getInstance must have run first, or retrofit!! throws. Returns null when there is no error body
 * or it does not parse as ApiError.
 */
val <T> Response<T>.apiError: ApiInterface.ApiError?
    get() {
        val converter = ApiInterface
            .retrofit!!
            .responseBodyConverter<ApiInterface.ApiError>(
                ApiInterface.ApiError::class.java,
                arrayOfNulls<Annotation>(0)
            )
        return try {
            converter.convert(this.errorBody()!!)
        } catch (e: Exception) {
            null
        }
    }
