/*
 * Stores a single user: setUser overwrites by primary key, and getUser reads only the row with id
 * 0, returning null if it is absent.
 */
package de.belsarex.sleepapp.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import de.belsarex.sleepapp.model.User

@Dao
interface UserDao {

    @Query("SELECT * FROM users WHERE id=0")
    fun getUser(): User?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun setUser(user: User)

    @Query("DELETE FROM users")
    fun deleteUser()
}
