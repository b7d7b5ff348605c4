package de.belsarex.sleepapp.model

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * An entry of the main menu: an app-view element or a web-view href.
 */
@Entity(tableName = "menuitems")
class MenuItem {

    @PrimaryKey
    var index: Int = 0

    var type: String? = null
    var element: String? = null
    var href: String? = null
    var icon: String? = null
    var title: String? = null
}
