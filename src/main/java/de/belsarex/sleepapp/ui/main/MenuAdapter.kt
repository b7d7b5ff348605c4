package de.belsarex.sleepapp.ui.main

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.bumptech.glide.Glide
import de.belsarex.sleepapp.R
import de.belsarex.sleepapp.model.MenuItem
import de.belsarex.sleepapp.utils.SquareImageView

// This is the adapter based on BaseAdapter to display the menu grid.
class MenuAdapter(val context: Context, var menu: List<MenuItem>, var onItemClick: (menuItem: MenuItem) -> Unit) : BaseAdapter() {

    /**
     * Fetched on the first getView and reused after that.
     */
    private var layoutInflater: LayoutInflater? = null

    /**
     * How many items are in the data set represented by this Adapter.
     * @return Count of items.
     */
    override fun getCount(): Int {
        return menu.size
    }

    /**
     * Get the data item at position.
     * @param position at
     * @return data item.
     */
    override fun getItem(position: Int): MenuItem {
        return menu[position]
    }

    /**
     * Get the row id associated with the specified position in the list.
     */
    override fun getItemId(position: Int): Long {
        // The id comes from the item's index, not its position in the grid.
        return menu[position].index.toLong()
    }

    /**
     * Return cell.
     *
     * @param position which cell to create/return.
     * @param convertView view.
     * @param parent the view group.
     * @return Send back the view for the cell.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val item: MenuItem = this.getItem(position)

        if (layoutInflater == null) {
            layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        }
        var view: View? = convertView
        // Reuses convertView when given. With no parent passed, the layout's root layout params
        // are ignored.
        if (view == null) view = layoutInflater!!.inflate(R.layout.list_menu_item, null)

        val title = view!!.findViewById<TextView>(R.id.menuTitle)
        val image = view.findViewById<SquareImageView>(R.id.menuImage)
        val container = view.findViewById<ConstraintLayout>(R.id.container)

        // A recycled cell gets a new load into the same image, replacing the earlier request.
        Glide.with(context)
            .load(item.icon)
            .into(image)

        title.text = item.title

        // Set again on every call, so a recycled cell opens its current item.
        container.setOnClickListener {
            onItemClick(item)
        }

        return view
    }

    /**
     * Replaces the whole list and redraws the grid.
     */
    fun updateMenu(newMenu: List<MenuItem>) {
        menu = newMenu
        this.notifyDataSetChanged()
    }
}
