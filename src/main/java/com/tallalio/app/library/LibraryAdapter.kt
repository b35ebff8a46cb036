/*
 * Shows library entries, games and APK files, as list rows with a title, a status line, an action
 * button and a manage button, and passes button taps to the two callbacks given at construction.
 * The adapter keeps the caller's mutable list itself, so submit replaces that list's contents in
 * place before asking the list view to redraw. Game rows get a fixed status and an open action
 * with the manage button hidden, while APK rows take their status, label and colors from the
 * install state.
 */
package com.tallalio.app.library

import android.content.Context
import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.tallalio.app.R

class LibraryAdapter(
    private val context: Context,
    private val items: MutableList<LibraryItem>,
    private val onAction: (LibraryItem) -> Unit,
    private val onManageApk: (LibraryItem) -> Unit
) : BaseAdapter() {

    /**
     * Clears and refills the list that was passed to the constructor, so the caller's own list
     * object changes as well; notifyDataSetChanged then makes the list view call getView again for
     * the new rows.
     */
    fun submit(newItems: List<LibraryItem>) {
        items.clear()
        items.addAll(newItems)
        notifyDataSetChanged()
    }

    override fun getCount(): Int = items.size

    override fun getItem(position: Int): LibraryItem = items[position]

    /**
     * Ids are plain positions, so an id does not follow its item after submit reorders the list.
     */
    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView ?: LayoutInflater.from(context)
            .inflate(R.layout.item_library, parent, false)

        val titleView = view.findViewById<TextView>(R.id.library_title)
        val statusView = view.findViewById<TextView>(R.id.library_status)
        val actionButton = view.findViewById<Button>(R.id.library_action)
        val manageButton = view.findViewById<Button>(R.id.btn_manage_apk)
        val item = getItem(position)

        // Rows are recycled through convertView, so each branch sets every property it touches,
        // text color and manage button visibility included; otherwise a reused row would keep the
        // previous item's look.
        when (item.type) {
            LibraryType.GAME -> {
                titleView.text = item.name
                statusView.text = context.getString(R.string.library_item_game)
                // Copies the title's colors so that a row which last showed an APK drops its
                // installed or not-installed color.
                statusView.setTextColor(titleView.textColors)
                actionButton.text = context.getString(R.string.library_action_open)
                actionButton.backgroundTintList = ColorStateList.valueOf(
                    ContextCompat.getColor(context, R.color.primary)
                )
                manageButton.visibility = View.GONE
            }
            LibraryType.APK -> {
                titleView.text = item.name
                statusView.text = if (item.installed) {
                    context.getString(R.string.library_apk_installed)
                } else {
                    context.getString(R.string.library_apk_not_installed)
                }
                statusView.setTextColor(if (item.installed) {
                    ContextCompat.getColor(context, R.color.apk_open)
                } else {
                    ContextCompat.getColor(context, R.color.bottom_nav_unselected)
                })
                actionButton.text = if (item.installed) {
                    context.getString(R.string.library_action_open_apk)
                } else {
                    context.getString(R.string.library_action_install)
                }
                actionButton.backgroundTintList = ColorStateList.valueOf(
                    if (item.installed) ContextCompat.getColor(context, R.color.apk_open)
                    else ContextCompat.getColor(context, R.color.apk_install)
                )
                manageButton.visibility = View.VISIBLE
            }
        }

        // Listeners are bound again on each call so that a recycled row acts on the item it shows
        // now.
        actionButton.setOnClickListener { onAction(item) }
        manageButton.setOnClickListener { onManageApk(item) }
        return view
    }
}
