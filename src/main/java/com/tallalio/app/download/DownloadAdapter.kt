/*
 * Binds download task snapshots to list rows. submit replaces the whole list, and each row shows
 * the name, the state with an error or percentage, and the buttons that fit that state. Button
 * clicks pass the row's task to the callbacks the owner supplied.
 */
package com.tallalio.app.download

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.TextView
import com.tallalio.app.R

class DownloadAdapter(
    private val context: Context,
    private val items: MutableList<DownloadTask>,
    private val onPauseResume: (DownloadTask) -> Unit,
    private val onCancel: (DownloadTask) -> Unit,
    private val onClear: (DownloadTask) -> Unit
) : BaseAdapter() {

    fun submit(newItems: List<DownloadTask>) {
        items.clear()
        items.addAll(newItems)
        notifyDataSetChanged()
    }

    override fun getCount(): Int = items.size

    override fun getItem(position: Int): DownloadTask = items[position]

    /**
     * Ids are positions, which can point to a different task after each submit.
     */
    override fun getItemId(position: Int): Long = position.toLong()

    /**
     * Recycled rows get fresh click listeners on every bind, so a button always acts on the task
     * now shown in that row.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView ?: LayoutInflater.from(context)
            .inflate(R.layout.item_download, parent, false)

        val nameView = view.findViewById<TextView>(R.id.download_name)
        val statusView = view.findViewById<TextView>(R.id.download_status)
        val pauseButton = view.findViewById<Button>(R.id.btn_pause_resume)
        val cancelButton = view.findViewById<Button>(R.id.btn_cancel)
        val clearButton = view.findViewById<Button>(R.id.btn_clear)
        val task = getItem(position)

        nameView.text = task.displayName
        // An error wins over progress, and the percentage appears only when the total is known;
        // for example, 150000 of 300000 bytes shows as DOWNLOADING 50%.
        val detail = task.error
            ?: if (task.total > 0) "${task.downloaded * 100 / task.total}%" else null
        statusView.text = if (detail != null) "${task.state.name} $detail" else task.state.name

        // EXTRACTING and CANCELED rows show no buttons, and only COMPLETED rows can be cleared.
        pauseButton.visibility = visibleIn(task, DownloadState.DOWNLOADING, DownloadState.PAUSED)
        pauseButton.text = context.getString(
            if (task.state == DownloadState.PAUSED) R.string.download_resume else R.string.download_pause
        )
        cancelButton.visibility = visibleIn(
            task, DownloadState.QUEUED, DownloadState.DOWNLOADING, DownloadState.PAUSED, DownloadState.FAILED
        )
        clearButton.visibility = visibleIn(task, DownloadState.COMPLETED)

        pauseButton.setOnClickListener { onPauseResume(task) }
        cancelButton.setOnClickListener { onCancel(task) }
        clearButton.setOnClickListener { onClear(task) }
        return view
    }

    private fun visibleIn(task: DownloadTask, vararg states: DownloadState): Int =
        if (task.state in states) View.VISIBLE else View.GONE
}
