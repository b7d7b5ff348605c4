package de.belsarex.sleepapp.model

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.io.Serializable

/**
 * Serializable so it can travel as an Intent extra under INTENT_USER.
 */
@Entity(tableName = "users")
class User : Serializable {

    /**
     * Always "0", the row that UserDao.getUser reads, so the one stored user is found again and
     * REPLACE overwrites it.
     */
    @PrimaryKey
    var id: String = "0"

    var mid: String? = null
    var aid: String = ""
    var phone: String? = null
    var token: String = ""
    var firstname: String = ""
    var lastname: String = ""
    var accesscode: String = ""
    var refaid: String? = null
    var status: String? = null

    var email: String = ""
}
