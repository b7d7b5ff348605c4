/*
 * Keeps one process-wide Room database over the users, sounds and menu item tables and hands out
 * one DAO per table. getInstance builds it lazily on first use and returns the same object
 * afterwards.
 */
package de.belsarex.sleepapp.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import de.belsarex.sleepapp.App
import de.belsarex.sleepapp.database.dao.MenuItemDao
import de.belsarex.sleepapp.database.dao.SoundDao
import de.belsarex.sleepapp.database.dao.UserDao
import de.belsarex.sleepapp.model.MenuItem
import de.belsarex.sleepapp.model.Sound
import de.belsarex.sleepapp.model.User

@Database(entities = [User::class, Sound::class, MenuItem::class], version = 1, exportSchema = false)
abstract class AppDatabase  : RoomDatabase() {

    abstract fun userDao(): UserDao
    abstract fun soundDao(): SoundDao
    abstract fun menuItemDao(): MenuItemDao

    companion object {

        @Volatile
        private var instance: AppDatabase? = null

        fun getInstance(context: Context = App.appContext): AppDatabase {
            if (instance == null) {
                synchronized(AppDatabase::class) {
                    if (instance == null) instance = Room.databaseBuilder(
                        context.applicationContext,
                        AppDatabase::class.java, "nlc_sleepapp.db"
                    ).build()
                }
            }
            return instance!!
        }

        /**
         * Only drops the reference, so the next getInstance call builds a new database object.
         */
        fun destroyInstance() {
            instance = null
        }
    }

}
