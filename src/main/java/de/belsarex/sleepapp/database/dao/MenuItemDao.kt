/*
 * Reads, bulk-writes and clears the menu item table; getMenu returns LiveData, so observers get
 * the list again after addMenu or deleteAll change the table.
 */
package de.belsarex.sleepapp.database.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import de.belsarex.sleepapp.model.MenuItem

@Dao
interface MenuItemDao {

    @Query("SELECT * FROM menuitems")
    fun getMenu(): LiveData<List<MenuItem>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun addMenu(menuItems: List<MenuItem>)

    @Query("DELETE FROM menuitems")
    fun deleteAll()
}
