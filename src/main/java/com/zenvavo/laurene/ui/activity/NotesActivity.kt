package com.zenvavo.laurene.ui.activity

import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.text.SpannableString
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import calculated.mobile.notes.data.FilesStore
import calculated.mobile.notes.model.FileDrawType
import calculated.mobile.notes.model.FileModel
import calculated.mobile.notes.model.FileType
import calculated.mobile.notes.shared.utils.StringUtils
import calculated.mobile.notes.views.notes.adapters.FilesAdapter
import com.zenvavo.laurene.R
import com.zenvavo.laurene.ui.activity.general.BaseActivity
import org.joda.time.DateTime

/**
 * The notes screen: the notes and folders of the open folder in a grid or a list. Tapping a folder
 * opens it, tapping a note opens it in a plain editor. In move mode only folders are active and
 * tapping one moves the file being moved into it.
 */
class NotesActivity : BaseActivity() {

    private lateinit var store: FilesStore
    private lateinit var list: RecyclerView
    private lateinit var adapter: FilesAdapter
    private lateinit var backButton: View
    private lateinit var drawTypeButton: Button
    private lateinit var cancelMoveButton: View

    /** The open folder; null at the root. */
    private var folder: FileModel? = null

    /** The file being moved in move mode; null otherwise. */
    private var moving: FileModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notes)

        store = FilesStore(this)
        list = ActivityCompat.requireViewById(this, R.id.notesList)
        backButton = ActivityCompat.requireViewById(this, R.id.notesBack)
        drawTypeButton = ActivityCompat.requireViewById(this, R.id.notesDrawType)
        cancelMoveButton = ActivityCompat.requireViewById(this, R.id.notesCancelMove)
        adapter = FilesAdapter(
            onFolderClicked = ::onFolderClicked,
            onNoteClicked = ::openEditor,
            onRemoveClicked = ::onRemoveClicked,
            onEditClicked = ::openEditor,
            onMoveClicked = ::onMoveClicked,
            onShareClicked = ::onShareClicked,
            onDuplicateClicked = ::onDuplicateClicked,
            onRenameClicked = store::update,
            scrollToPosition = list::scrollToPosition,
            onMoreClicked = ::endRename,
        )
        showDrawType(FileDrawType.Grid)
        load()
    }

    override fun onDestroy() {
        store.close()
        super.onDestroy()
    }

    fun pressedBack(v: View) {
        openParent()
    }

    fun pressedAddNote(v: View) {
        openEditor(null)
    }

    /** Adds a folder and opens its name for editing in its row. */
    fun pressedAddFolder(v: View) {
        val id = store.insert(
            FileModel(
                name = getString(R.string.notes_new_folder),
                date = DateTime.now().millis,
                type = FileType.Folder,
                parent = folder,
            )
        )
        load(id)
    }

    fun pressedDrawType(v: View) {
        showDrawType(if (adapter.drawType == FileDrawType.Grid) FileDrawType.Linear else FileDrawType.Grid)
    }

    fun pressedCancelMove(v: View) {
        endMove()
        load()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        when {
            folder != null -> openParent()
            moving != null -> pressedCancelMove(list)
            else -> super.onBackPressed()
        }
    }

    /** The long-press menu of a row: the group id is the row's position. */
    override fun onContextItemSelected(item: MenuItem): Boolean {
        val position = item.groupId
        val file = adapter.currentList.getOrNull(position) ?: return super.onContextItemSelected(item)
        when (item.itemId) {
            100 -> openEditor(file)
            101 -> holderAt(position)?.focusOnEdit()
            102 -> onDuplicateClicked(file)
            104 -> onShareClicked(file)
            105 -> onRemoveClicked(file)
            else -> return super.onContextItemSelected(item)
        }
        return true
    }

    private fun onFolderClicked(clicked: FileModel) {
        val file = moving
        if (file == null) {
            folder = clicked
        } else {
            store.update(file.copy(parent = clicked))
            endMove()
        }
        load()
    }

    private fun onRemoveClicked(file: FileModel) {
        store.delete(file)
        load()
    }

    /** Enters move mode: of the listed files only the other folders stay active. */
    private fun onMoveClicked(file: FileModel) {
        moving = file
        adapter.moveMode = true
        load()
    }

    private fun onShareClicked(note: FileModel) {
        val send = Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, StringUtils.fromHtml(note.content).toString().trim())
        startActivity(Intent.createChooser(send, getString(R.string.notes_share)))
    }

    private fun onDuplicateClicked(file: FileModel) {
        store.duplicate(file, file.parent)
        load()
    }

    /** Ends an inline rename left open; the row keeps or drops the typed name by its own rules. */
    private fun endRename() {
        adapter.currentList.forEachIndexed { position, file ->
            if (file.editNameMode) holderAt(position)?.removeNameFocus()
        }
    }

    private fun endMove() {
        moving = null
        adapter.moveMode = false
    }

    private fun openParent() {
        folder = folder?.parent
        load()
    }

    /**
     * Opens [note] (a new note when null) in a plain editor; Save stores its text as HTML. An
     * existing note also gets Move while the adapter allows moving notes: it enters move mode.
     */
    private fun openEditor(note: FileModel?) {
        val text = EditText(this)
        text.id = R.id.notesEditor
        text.gravity = Gravity.TOP
        text.minLines = 5
        text.setText(StringUtils.fromHtml(note?.content).toString().trim())
        AlertDialog.Builder(this)
            .setView(text)
            .setPositiveButton(R.string.notes_save) { _, _ ->
                val content = Html.toHtml(
                    SpannableString(text.text.toString()),
                    Html.TO_HTML_PARAGRAPH_LINES_CONSECUTIVE
                )
                val date = DateTime.now().millis
                if (note == null) {
                    store.insert(FileModel(content = content, date = date, type = FileType.Note, parent = folder))
                } else {
                    // A copy: the listed item must keep its old content for the list's diff.
                    store.update(note.copy(content = content, date = date))
                }
                load()
            }
            .setNegativeButton(R.string.notes_cancel, null)
            .apply {
                if (note != null && adapter.hasEnabledMoveForNote) {
                    setNeutralButton(R.string.notes_move) { _, _ -> onMoveClicked(note) }
                }
            }
            .show()
    }

    /** Rows are made for one layout, so setting the adapter again makes them anew. */
    private fun showDrawType(type: FileDrawType) {
        adapter.drawType = type
        list.layoutManager =
            if (type == FileDrawType.Grid) GridLayoutManager(this, 2) else LinearLayoutManager(this)
        list.adapter = adapter
        drawTypeButton.setText(if (type == FileDrawType.Grid) R.string.notes_list else R.string.notes_grid)
    }

    /**
     * Lists the files of the open folder, marked for move mode when it is on. The folder with id
     * [editId] gets needToEdit, and its row opens its name for editing once it is shown.
     */
    private fun load(editId: Long = 0) {
        val files = store.list(folder)
        moving?.let { file ->
            files.forEach {
                it.moveMode = true
                it.activeForMove = it.type == FileType.Folder && it.id != file.id
            }
        }
        files.find { it.id == editId }?.needToEdit = 1
        adapter.submitList(files) {
            val position = files.indexOfFirst { it.needToEdit == 1 }
            if (position >= 0) {
                list.scrollToPosition(position)
                list.post { holderAt(position)?.focusOnEdit() }
            }
        }
        title = folder?.name ?: getString(R.string.notes_title)
        backButton.visibility = if (folder == null) View.GONE else View.VISIBLE
        cancelMoveButton.visibility = if (moving == null) View.GONE else View.VISIBLE
    }

    private fun holderAt(position: Int): FilesAdapter.BaseVH? {
        return list.findViewHolderForAdapterPosition(position) as? FilesAdapter.BaseVH
    }
}
