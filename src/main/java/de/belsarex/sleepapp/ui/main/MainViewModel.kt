package de.belsarex.sleepapp.ui.main

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import de.belsarex.sleepapp.App
import de.belsarex.sleepapp.api.Api
import de.belsarex.sleepapp.database.AppDatabase
import de.belsarex.sleepapp.model.MenuItem

/**
 * Main ViewModel.
 *
 * @property appDatabase the database
 * @property userMenu the menu data
 */
class MainViewModel : ViewModel() {
    private val appDatabase: AppDatabase? = AppDatabase.getInstance()
    /**
     * Throws if getInstance returns null. menu exposes this LiveData directly.
     */
    private val userMenu = appDatabase!!.menuItemDao().getMenu()

    val menu: LiveData<List<MenuItem>>
        get() = userMenu

    /**
     * Update the menu from API.
     *
     */
    fun updateMenuData() {
        // Fetch menu data.
        Api().getMenu { success: Boolean, message: String? ->
            if (!success) {
                // Fallback text for a failure without a message.
                App.toast(message ?: "Error fetching menu")
            }
        }
    }
}
