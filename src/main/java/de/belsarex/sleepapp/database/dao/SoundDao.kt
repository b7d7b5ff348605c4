/*
 * Reads, bulk-writes and clears the sounds table, splitting rows by sid into music and everything
 * else.
 */
package de.belsarex.sleepapp.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import de.belsarex.sleepapp.model.Sound

@Dao
interface SoundDao {

    @Query("SELECT * FROM sounds")
    fun getSounds(): List<Sound>

    @Query("SELECT * FROM sounds WHERE sid='MUSIC'")
    fun getMusic(): List<Sound>

    /**
     * Excludes any sid that contains MUSIC anywhere, so a sid such as MUSIC_2 appears in neither
     * this list nor getMusic.
     */
    @Query("SELECT * FROM sounds WHERE sid NOT LIKE  '%MUSIC%'")
    fun getTraumreisen(): List<Sound>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun addSounds(sounds: List<Sound>)

    @Query("DELETE FROM sounds")
    fun deleteAll()
}
