package de.belsarex.sleepapp.model

import androidx.room.Entity
import androidx.room.PrimaryKey
import de.belsarex.sleepapp.App
import java.io.Serializable

/**
 * A dream journey, finish sound or music (sid MUSIC) from the backend. Serializable so it can
 * travel as an Intent extra.
 */
@Entity(tableName = "sounds")
class Sound : Serializable {

    @PrimaryKey
    var sid: String = ""

    var name: String? = null
    var src: String? = null
    var image: String? = null
    var duration: String? = null
    var inactive: Boolean? = null
    var promoLink: String? = null
    var type: String? = null

    /**
     * Name of the downloaded file in App.appPath: the last part of src, empty without a src.
     */
    val fileName: String
        get() = src?.substringAfterLast('/') ?: ""

    val filePath: String
        get() = App.appPath + "/" + fileName
}
