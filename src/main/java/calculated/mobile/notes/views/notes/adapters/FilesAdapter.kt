/*
 * Feeds a RecyclerView of notes and folders through a ListAdapter, inflating either grid cards or
 * linear rows depending on drawType at the moment a holder is created. Each holder's bind writes
 * the model's name, modified time and content preview or icon into its views, then wires taps, a
 * themed popup menu and a long-press context menu to the constructor callbacks. Inline renaming is
 * shared between bind, the Rename popup entry, focusOnEdit and removeNameFocus. They toggle the
 * edit field and mutate the FileModel's editNameMode, needToEdit, name and date in place before
 * onRenameClicked is called. FilesDiffCallback matches rows by id and rebinds a row when any
 * displayed field or UI flag changes.
 */
package calculated.mobile.notes.views.notes.adapters

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.text.Html
import android.util.Log
import android.util.TypedValue
import android.view.ContextMenu
import android.view.Gravity
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.PopupMenu
import androidx.appcompat.view.ContextThemeWrapper
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.databinding.ViewDataBinding
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import calculated.mobile.notes.R
import calculated.mobile.notes.databinding.ItemNoteGridBinding
import calculated.mobile.notes.databinding.ItemNoteLinearBinding
import calculated.mobile.notes.model.FileDrawType
import calculated.mobile.notes.model.FileModel
import calculated.mobile.notes.model.FileType
import calculated.mobile.notes.model.MorePopupType
import calculated.mobile.notes.shared.utils.StringUtils
import calculated.mobile.notes.shared.utils.hideKeyboard
import calculated.mobile.notes.shared.utils.layoutInflater
import calculated.mobile.notes.shared.utils.setSafeOnClickListener
import calculated.mobile.notes.shared.utils.showKeyboard
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.joda.time.DateTime

/**
 * Each constructor lambda is a hook supplied by the hosting screen. Most receive the tapped
 * FileModel, scrollToPosition receives an adapter position and onMoreClicked receives nothing. The
 * adapter never submits a new list itself.
 */
class FilesAdapter(
    private val onFolderClicked: (fileItem: FileModel) -> Unit,
    private val onNoteClicked: (fileItem: FileModel) -> Unit,
    private val onRemoveClicked: (fileItem: FileModel) -> Unit,
    private val onEditClicked: (fileItem: FileModel) -> Unit,
    private val onMoveClicked: (fileItem: FileModel) -> Unit,
    private val onShareClicked: (fileItem: FileModel) -> Unit,
    private val onDuplicateClicked: (fileItem: FileModel) -> Unit,
    private val onRenameClicked: (fileItem: FileModel) -> Unit,
    private val scrollToPosition: (position: Int) -> Unit,
    private val onMoreClicked: () -> Unit,
) : ListAdapter<FileModel, FilesAdapter.BaseVH>(FilesDiffCallback()) {

    /**
     * While true, card taps on notes do nothing and long-press builds no context menu. Folder taps
     * still go through.
     */
    var moveMode = false
    var hasFolderInRoot: Boolean = false
    var foldersCountInRoot: Int = 0
    var hasEnabledMoveForNote: Boolean = true
    /**
     * Read only in onCreateViewHolder, which ignores its viewType argument. Holders created before
     * a change keep their old layout, so a new value shows only in holders created afterwards.
     */
    var drawType: FileDrawType = FileDrawType.Grid

    override fun onBindViewHolder(holder: BaseVH, position: Int) {
        // currentList[position] is the same element getItem(position) would return.
        holder.bind(currentList[position])
    }

    /**
     * Both branches inflate with attachToRoot false because RecyclerView attaches the item view
     * itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseVH {
        return when (drawType) {
            FileDrawType.Grid -> GridVH(
                ItemNoteGridBinding.inflate(
                    parent.context.layoutInflater(),
                    parent,
                    false
                )
            )
            FileDrawType.Linear -> LinearVH(
                ItemNoteLinearBinding.inflate(
                    parent.context.layoutInflater(),
                    parent,
                    false
                )
            )
        }
    }

    /**
     * Card layout that shows a content preview for notes or a folder icon for folders. The name
     * editor is hidden with INVISIBLE, so it keeps its place in the layout.
     */
    inner class GridVH(private val binding: ItemNoteGridBinding) : BaseVH(binding) {

        /**
         * Assigned on every bind and read by focusOnEdit, removeNameFocus and onCreateContextMenu.
         * Calling any of them before the first bind throws UninitializedPropertyAccessException.
         */
        private lateinit var file: FileModel

        override fun bind(item: FileModel) {
            file = item
            binding.run {
                // Items that are not activeForMove are disabled and drawn in a second card color,
                // and every click listener below returns early for them.
                itemRootView.isEnabled = item.activeForMove
                itemRootView.setCardBackgroundColor(
                    Color.parseColor(if (item.activeForMove) "#FFFFFF" else "#938E8E")
                )

                // The holder itself is the listener, so a long-press on the card calls
                // onCreateContextMenu below with this holder's file.
                itemRootView.setOnCreateContextMenuListener(this@GridVH)
                // Falls back to the HTML-stripped, trimmed content when the name is null or empty.
                // A name such as "Shopping\nlist" is shown on one line as "Shopping list".
                itemName.text = if (item.name.isNullOrEmpty()) {
                    "${Html.fromHtml(item.content ?: "", Html.FROM_HTML_MODE_LEGACY)}".trim()
                } else item.name?.replace("\n", " ")
                // A null date leaves itemDate untouched.
                item.date?.let {
                    val date = DateTime.now().withMillis(it)
                    // Timestamps after today's local midnight show only a time, e.g. "Modified
                    // 3:05 PM" with US AM/PM text. Anything earlier falls to the month/day/year
                    // branch.
                    if (date.isAfter(DateTime.now().withTimeAtStartOfDay())) {
                        itemDate.text =
                            "Modified ${SimpleDateFormat(
                                "h:mm a",
                                Locale.US
                            ).format(Date(date.millis))}"
                    } else {
                        // No Locale is passed, so this pattern is formatted with the device's
                        // default locale.
                        itemDate.text =
                            "Modified ${SimpleDateFormat("MM/dd/yyyy").format(Date(date.millis))}"
                    }
                }


                // Every bind ends any inline rename in progress: the flag is cleared and the
                // editor hidden without calling onRenameClicked.
                Log.e("editNameMode", "set false with name ${item.name}")
                item.editNameMode = false

                // Restores the idle state of the editor, label and icons, because a recycled
                // holder may still show the previous item's rename UI.
                itemNameEdit.setSelectAllOnFocus(false)
                itemNameEdit.visibility = View.INVISIBLE
                itemName.visibility = View.VISIBLE
                // The more icon is hidden by the item's own moveMode flag, which is separate from
                // the adapter-wide moveMode.
                icMore.visibility = if (item.moveMode) View.GONE else View.VISIBLE
                icClear.visibility = View.GONE
                // Done on the keyboard commits or cancels the rename through removeNameFocus.
                // Other IME actions return false and keep their default handling.
                itemNameEdit.setOnEditorActionListener { _, actionId, _ ->
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        removeNameFocus()
                        return@setOnEditorActionListener true
                    }
                    return@setOnEditorActionListener false
                }

                // Tapping the name opens notes and folders alike. Unlike the card listener, it
                // doesn't check moveMode, so a note can still open from its name during a move.
                itemName.setSafeOnClickListener {
                    if (!item.activeForMove) return@setSafeOnClickListener
                    if (item.type == FileType.Note) {
                        onNoteClicked(item)
                    } else {
                        onFolderClicked(item)
                    }
                }

                // During moveMode only folders react to card taps.
                itemRootView.setSafeOnClickListener {
                    if (!item.activeForMove) return@setSafeOnClickListener
                    if (item.type == FileType.Folder) {
                        onFolderClicked(item)
                    } else if (!moveMode) {
                        onNoteClicked(item)
                    }
                }

                // onMoreClicked fires before the menu is built. The PopupMenu is then anchored on
                // the icon and styled through a ContextThemeWrapper with Light_PopupMenu.
                icMore.setSafeOnClickListener {
                    if (!item.activeForMove) return@setSafeOnClickListener
                    onMoreClicked()

                    val wrapper: Context = ContextThemeWrapper(
                        it.context,
                        R.style.Light_PopupMenu
                    )
                    val menu = PopupMenu(wrapper, it)
                    // Item ids are MorePopupType ordinals so the listener below can map a choice
                    // back to its type. Folders get Rename, Duplicate and Delete; notes get Edit,
                    // Duplicate, Share and Delete.
                    if (item.type == FileType.Folder) {
                        menu.menu.add(
                            Menu.NONE,
                            MorePopupType.Rename.ordinal,
                            Menu.NONE,
                            "Rename"
                        )
                        menu.menu.add(
                            Menu.NONE,
                            MorePopupType.Duplicate.ordinal,
                            Menu.NONE,
                            "Duplicate"
                        )
                        menu.menu.add(Menu.NONE, MorePopupType.Delete.ordinal, Menu.NONE, "Delete")
                    } else {
                        menu.menu.add(Menu.NONE, MorePopupType.Edit.ordinal, Menu.NONE, "Edit")
                        menu.menu.add(
                            Menu.NONE,
                            MorePopupType.Duplicate.ordinal,
                            Menu.NONE,
                            "Duplicate"
                        )
                        menu.menu.add(Menu.NONE, MorePopupType.Share.ordinal, Menu.NONE, "Share")
                        menu.menu.add(Menu.NONE, MorePopupType.Delete.ordinal, Menu.NONE, "Delete")
                    }

                    // The listener returns true for every selection, including ids that match no
                    // branch.
                    menu.setOnMenuItemClickListener {
                        when (it.itemId) {
                            MorePopupType.Edit.ordinal -> {
                                onEditClicked(item)
                            }
                            MorePopupType.Duplicate.ordinal -> {
                                onDuplicateClicked(item)
                            }
                            MorePopupType.Move.ordinal -> {
                                onMoveClicked(item)
                            }
                            MorePopupType.Share.ordinal -> {
                                onShareClicked(item)
                            }
                            MorePopupType.Delete.ordinal -> {
                                onRemoveClicked(item)
                            }
                            // Rename edits inline instead of calling back. The row is scrolled
                            // into view, and the editor is shown prefilled with the current name
                            // and set to select all of it on focus.
                            MorePopupType.Rename.ordinal -> {
                                scrollToPosition(adapterPosition)
                                itemNameEdit.visibility = View.VISIBLE
                                icMore.visibility = View.INVISIBLE
                                icClear.visibility = View.VISIBLE
                                itemNameEdit.setText(item.name)
                                itemNameEdit.setSelectAllOnFocus(true)

                                itemNameEdit.requestFocus()
                                itemName.visibility = View.GONE

                                // Sets editNameMode on both the captured item and the list element
                                // at the holder's current position. These are the same object
                                // unless the list changed after bind.
                                getItem(adapterPosition).run {
                                    Log.e("editNameMode", "set true with name ${item.name}")
                                    item.editNameMode = true
                                    editNameMode = true
                                }
                                // this@run is the binding from the outer run. The keyboard is
                                // requested 300 ms after requestFocus has been issued.
                                itemNameEdit.postDelayed(
                                    {
                                        requestEditFocus(this@run)
                                    },
                                    300
                                )
                            }
                        }

                        return@setOnMenuItemClickListener true
                    }
                    menu.show()
                }

                // Folders swap the content preview for the folder icon.
                if (item.type == FileType.Folder) {
                    itemContent.visibility = View.GONE
                    icFolder.visibility = View.VISIBLE
                } else {
                    itemContent.visibility = View.VISIBLE
                    itemContent.text = StringUtils.fromHtml(item.content).trim()
                    // Both branches set gravity, bias, text size, color and font. Holders are
                    // recycled, so each branch has to undo whatever the other one set.
                    if (itemContent.text?.trim().isNullOrEmpty()) {
                        itemContent.apply {
                            text = "No content\n to display"
                            // Bias is changed only when the layout params are ConstraintLayout
                            // params; otherwise the check yields null and this step is skipped. At
                            // 0.35 the placeholder sits a little above the vertical middle, where
                            // 0.5 would center it.
                            layoutParams.let { if (it is ConstraintLayout.LayoutParams) it else null }
                                ?.apply {
                                verticalBias = 0.35f
                            }
                            setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
                            setTextColor(ContextCompat.getColor(root.context, R.color.note_empty_content))
                            gravity = Gravity.CENTER
                            typeface = ResourcesCompat.getFont(root.context, R.font.avenir_black)
                        }
                    } else {
                        itemContent.apply {
                            gravity = Gravity.START
                            layoutParams.let { if (it is ConstraintLayout.LayoutParams) it else null }
                                ?.apply {
                                    // A bias of 0 pins real content to the top of its constraints.
                                    verticalBias = 0.0f
                                }
                            typeface = ResourcesCompat.getFont(root.context, R.font.avenir_roman)
                            setTextColor(ContextCompat.getColor(root.context, R.color.note_content))
                            setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
                        }
                    }

                    icFolder.visibility = View.GONE
                }

                // The clear icon only empties the field. Submitting an empty field then restores
                // the old name in removeNameFocus instead of saving an empty one.
                icClear.setOnClickListener {
                    itemNameEdit.setText("")
                }
            }
        }

        /**
         * Only shows the keyboard for the name editor; the caller has already requested focus.
         */
        private fun requestEditFocus(binding: ItemNoteGridBinding) {
            Log.e("filesRecycler", "requested focus and show keyboard")
            binding.itemNameEdit.showKeyboard()
        }

        /**
         * Opens the inline editor from outside the popup path. Unlike the Rename entry, it doesn't
         * scroll the row into view.
         */
        override fun focusOnEdit() {
            binding.run {
                Log.e("filesRecycler", "need to edit in grid")
                // needToEdit goes back to 0 here and again in removeNameFocus.
                file.needToEdit = 0
                itemNameEdit.setText(file.name ?: "")
                itemNameEdit.visibility = View.VISIBLE
                icMore.visibility = View.GONE
                icClear.visibility = View.VISIBLE
                itemNameEdit.setSelectAllOnFocus(true)
                itemNameEdit.requestFocus()
                itemName.visibility = View.GONE

                Log.e("editNameMode", "set true with name ${file.name}")
                file.editNameMode = true
                // A main-looper Handler keeps the delayed keyboard request on the UI thread, 300
                // ms after requestFocus.
                Handler(Looper.getMainLooper())
                    .postDelayed(
                        {
                            requestEditFocus(this)
                        },
                        300
                    )
            }
        }

        /**
         * Ends the inline rename. If the trimmed text is empty or equals the trimmed current name,
         * only the label is restored. Otherwise the untrimmed text becomes the name, date is set
         * to now, and onRenameClicked reports it. Example: with name "Ideas", " Ideas " counts as
         * unchanged, while "Ideas 2" renames.
         */
        override fun removeNameFocus() {
            binding.run {
                Log.e("editNameMode", "set false with name ${itemNameEdit.text.toString().trim()}")
                file.editNameMode = false
                file.needToEdit = 0
                itemNameEdit.clearFocus()
                itemNameEdit.setSelectAllOnFocus(false)

                if (itemNameEdit.text.toString().trim().isEmpty()) {
                    itemNameEdit.visibility = View.INVISIBLE
                    icMore.visibility = View.VISIBLE
                    icClear.visibility = View.GONE
                    itemName.visibility = View.VISIBLE
                    itemName.text = file.name
                    itemNameEdit.hideKeyboard()
                } else if (itemNameEdit.text.toString().trim() == file.name?.trim()) {
                    itemNameEdit.visibility = View.INVISIBLE
                    icMore.visibility = View.VISIBLE
                    icClear.visibility = View.GONE
                    itemName.visibility = View.VISIBLE
                    itemName.text = file.name
                    itemNameEdit.hideKeyboard()
                } else {
                    // The model is mutated in place before the callback, so onRenameClicked
                    // receives the new name and date.
                    file.name = itemNameEdit.text.toString()
                    file.date = DateTime.now().millis

                    itemNameEdit.visibility = View.INVISIBLE
                    icMore.visibility = View.VISIBLE
                    icClear.visibility = View.GONE
                    itemName.visibility = View.VISIBLE
                    itemName.text = file.name

                    // The new date is the current time, so it goes straight to the same-day time
                    // format instead of through the check in bind.
                    file.let { item ->
                        item.date?.let {
                            itemDate.text =
                                "Modified ${SimpleDateFormat(
                                    "h:mm a",
                                    Locale.US
                                ).format(Date(it))}"
                        }
                    }
                    onRenameClicked(file)
                    itemNameEdit.hideKeyboard()
                }
            }
        }

        /**
         * Long-press menu, skipped entirely in moveMode. The group id is the holder's
         * adapterPosition, so a handler can recover the row from the MenuItem's groupId. The item
         * ids are the fixed numbers below, not MorePopupType ordinals.
         */
        override fun onCreateContextMenu(
            menu: ContextMenu?,
            v: View?,
            menuInfo: ContextMenu.ContextMenuInfo?
        ) {
            if (moveMode) return
            menu?.run {
                if (file.type == FileType.Folder) {
                    add(adapterPosition, 101, Menu.NONE, "Rename")
                    add(adapterPosition, 102, Menu.NONE, "Duplicate")
                    add(adapterPosition, 105, Menu.NONE, "Delete")
                } else {
                    add(adapterPosition, 100, Menu.NONE, "Edit")
                    add(adapterPosition, 102, Menu.NONE, "Duplicate")
                    add(adapterPosition, 104, Menu.NONE, "Share")
                    add(adapterPosition, 105, Menu.NONE, "Delete")
                }
            }
        }

        /**
         * Overrides the card color chosen in bind until the holder is bound again.
         */
        override fun changeBackground(color: Int) {
            binding.itemRootView.setCardBackgroundColor(color)
        }
    }

    /**
     * Row layout with the same bind, rename and menu logic as GridVH. It shows a folder or note
     * icon instead of a content preview, and hides the editor with GONE so it takes no space when
     * idle.
     */
    inner class LinearVH(private val binding: ItemNoteLinearBinding) : BaseVH(binding) {

        /**
         * Same lifecycle as GridVH.file: assigned on bind and required by every non-bind method.
         */
        private lateinit var file: FileModel

        override fun bind(item: FileModel) {
            file = item
            binding.run {
                fileRootView.isEnabled = item.activeForMove
                fileRootView.setCardBackgroundColor(
                    Color.parseColor(if (item.activeForMove) "#FFFFFF" else "#938E8E")
                )

                fileRootView.setOnCreateContextMenuListener(this@LinearVH)

                // Same name fallback as the grid: HTML-stripped content when the name is null or
                // empty, with newlines in a name turned into spaces.
                itemName.text = if (item.name.isNullOrEmpty()) {
                    "${Html.fromHtml(item.content ?: "", Html.FROM_HTML_MODE_LEGACY)}".trim()
                } else item.name?.replace("\n", " ")
                // Same-day timestamps show a time and older ones show month/day/year, as in
                // GridVH.
                item.date?.let {
                    val date = DateTime.now().withMillis(it)
                    if (date.isAfter(DateTime.now().withTimeAtStartOfDay())) {
                        itemDate.text =
                            "Modified ${SimpleDateFormat(
                                "h:mm a",
                                Locale.US
                            ).format(Date(date.millis))}"
                    } else {
                        itemDate.text =
                            "Modified ${SimpleDateFormat("MM/dd/yyyy").format(Date(date.millis))}"
                    }
                }

                // Any bind ends an inline rename in progress and resets the editor to its hidden
                // state.
                Log.e("editNameMode", "set false with name ${item.name}")
                item.editNameMode = false
                itemNameEdit.setSelectAllOnFocus(false)
                itemNameEdit.visibility = View.GONE
                itemName.visibility = View.VISIBLE
                icClear.visibility = View.GONE
                icMore.visibility = if (item.moveMode) View.GONE else View.VISIBLE

                // Done on the keyboard routes to removeNameFocus.
                itemNameEdit.setOnEditorActionListener { _, actionId, _ ->
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        removeNameFocus()
                        return@setOnEditorActionListener true
                    }

                    return@setOnEditorActionListener false
                }


                itemName.setSafeOnClickListener {
                    if (!item.activeForMove) return@setSafeOnClickListener
                    if (item.type == FileType.Note) {
                        onNoteClicked(item)
                    } else {
                        onFolderClicked(item)
                    }
                }

                // Notes ignore card taps while the adapter is in moveMode; folders still open.
                fileRootView.setSafeOnClickListener {
                    if (!item.activeForMove) return@setSafeOnClickListener
                    if (item.type == FileType.Folder) {
                        onFolderClicked(item)
                    } else if (!moveMode) {
                        onNoteClicked(item)
                    }
                }

                // Builds the same popup as the grid card, with ids taken from MorePopupType
                // ordinals.
                icMore.setSafeOnClickListener {
                    if (!item.activeForMove) return@setSafeOnClickListener
                    onMoreClicked()
                    val wrapper: Context = ContextThemeWrapper(
                        it.context,
                        R.style.Light_PopupMenu
                    )
                    val menu = PopupMenu(wrapper, it)
                    if (item.type == FileType.Folder) {
                        menu.menu.add(
                            Menu.NONE,
                            MorePopupType.Rename.ordinal,
                            Menu.NONE,
                            "Rename"
                        )
                        menu.menu.add(
                            Menu.NONE,
                            MorePopupType.Duplicate.ordinal,
                            Menu.NONE,
                            "Duplicate"
                        )
                        menu.menu.add(Menu.NONE, MorePopupType.Delete.ordinal, Menu.NONE, "Delete")
                    } else {
                        menu.menu.add(Menu.NONE, MorePopupType.Edit.ordinal, Menu.NONE, "Edit")
                        menu.menu.add(
                            Menu.NONE,
                            MorePopupType.Duplicate.ordinal,
                            Menu.NONE,
                            "Duplicate"
                        )
                        menu.menu.add(Menu.NONE, MorePopupType.Share.ordinal, Menu.NONE, "Share")
                        menu.menu.add(Menu.NONE, MorePopupType.Delete.ordinal, Menu.NONE, "Delete")
                    }

                    menu.setOnMenuItemClickListener {
                        when (it.itemId) {
                            MorePopupType.Edit.ordinal -> {
                                onEditClicked(item)
                            }
                            MorePopupType.Duplicate.ordinal -> {
                                onDuplicateClicked(item)
                            }
                            MorePopupType.Move.ordinal -> {
                                onMoveClicked(item)
                            }
                            MorePopupType.Share.ordinal -> {
                                onShareClicked(item)
                            }
                            MorePopupType.Delete.ordinal -> {
                                onRemoveClicked(item)
                            }
                            // Same inline rename as in GridVH, except the more icon becomes GONE
                            // instead of INVISIBLE.
                            MorePopupType.Rename.ordinal -> {
                                scrollToPosition(adapterPosition)
                                itemNameEdit.visibility = View.VISIBLE
                                icMore.visibility = View.GONE
                                icClear.visibility = View.VISIBLE
                                itemNameEdit.setText(item.name)
                                itemNameEdit.setSelectAllOnFocus(true)
                                itemNameEdit.requestFocus()
                                itemName.visibility = View.GONE

                                getItem(adapterPosition).run {
                                    Log.e("editNameMode", "set true with name ${item.name}")
                                    item.editNameMode = true
                                    editNameMode = true
                                }

                                itemNameEdit.postDelayed(
                                    {
                                        requestEditFocus(this@run)
                                    },
                                    300
                                )
                            }
                        }

                        return@setOnMenuItemClickListener true
                    }
                    menu.show()
                }

                // Any type other than Folder gets the note icon.
                when (item.type) {
                    FileType.Folder -> {
                        icFile.setImageResource(R.drawable.ic_folder)
                    }
                    else -> {
                        icFile.setImageResource(R.drawable.ic_note_linear)
                    }
                }

                // Empties the editor only; an empty submit is treated as a cancel in
                // removeNameFocus.
                icClear.setOnClickListener {
                    itemNameEdit.setText("")
                }
            }
        }

        private fun requestEditFocus(binding: ItemNoteLinearBinding) {
            Log.e("filesRecycler", "requested focus and show keyboard")
            binding.itemNameEdit.showKeyboard()
        }

        /**
         * Same steps as GridVH.focusOnEdit, applied to the linear row's views.
         */
        override fun focusOnEdit() {
            binding.run {
                Log.e("filesRecycler", "need to edit in linear")
                file.needToEdit = 0
                itemNameEdit.setText(file.name ?: "")
                itemNameEdit.visibility = View.VISIBLE
                icClear.visibility = View.VISIBLE
                icMore.visibility = View.GONE
                itemNameEdit.setSelectAllOnFocus(true)
                itemNameEdit.requestFocus()
                itemName.visibility = View.GONE

                Log.e("editNameMode", "set true with name ${file.name}")
                file.editNameMode = true
                Handler(Looper.getMainLooper())
                    .postDelayed(
                        {
                            requestEditFocus(this)
                        },
                        300
                    )
            }
        }

        /**
         * Same three outcomes as GridVH.removeNameFocus. Here select-all is not reset, and the
         * cancel branches leave itemName with the text from the last bind.
         */
        override fun removeNameFocus() {
            binding.run {
                Log.e("editNameMode", "set false with name ${itemNameEdit.text}")
                file.editNameMode = false
                file.needToEdit = 0
                itemNameEdit.clearFocus()

                if (itemNameEdit.text.toString().trim().isEmpty()) {
                    itemNameEdit.visibility = View.GONE
                    icClear.visibility = View.GONE
                    itemName.visibility = View.VISIBLE
                    icMore.visibility = View.VISIBLE
                    itemNameEdit.hideKeyboard()
                } else if (itemNameEdit.text.toString().trim() == file.name?.trim()) {
                    itemNameEdit.visibility = View.GONE
                    icClear.visibility = View.GONE
                    itemName.visibility = View.VISIBLE
                    icMore.visibility = View.VISIBLE
                    itemNameEdit.hideKeyboard()
                } else {
                    file.name = itemNameEdit.text.toString()
                    file.date = DateTime.now().millis

                    itemNameEdit.visibility = View.GONE
                    icClear.visibility = View.GONE
                    itemName.visibility = View.VISIBLE
                    icMore.visibility = View.VISIBLE
                    itemName.text = file.name
                    // The callback runs before itemDate is refreshed. The model already carries
                    // the new name and date when it is called.
                    onRenameClicked(file)

                    file.let { item ->
                        item.date?.let {
                            itemDate.text =
                                "Modified ${SimpleDateFormat(
                                    "h:mm a",
                                    Locale.US
                                ).format(Date(it))}"
                        }
                    }
                    itemNameEdit.hideKeyboard()
                }
            }
        }

        /**
         * Same context menu as the grid card: skipped in moveMode, with the adapter position as
         * group id.
         */
        override fun onCreateContextMenu(
            menu: ContextMenu?,
            v: View?,
            menuInfo: ContextMenu.ContextMenuInfo?
        ) {
            if (moveMode) return
            menu?.run {
                if (file.type == FileType.Folder) {
                    add(adapterPosition, 101, Menu.NONE, "Rename")
                    add(adapterPosition, 102, Menu.NONE, "Duplicate")
                    add(adapterPosition, 105, Menu.NONE, "Delete")
                } else {
                    add(adapterPosition, 100, Menu.NONE, "Edit")
                    add(adapterPosition, 102, Menu.NONE, "Duplicate")
                    add(adapterPosition, 104, Menu.NONE, "Share")
                    add(adapterPosition, 105, Menu.NONE, "Delete")
                }
            }
        }

        /**
         * Overrides the row color chosen in bind until the next bind.
         */
        override fun changeBackground(color: Int) {
            binding.fileRootView.setCardBackgroundColor(color)
        }
    }

    /**
     * Common contract for both layouts. As an inner class it can reach the adapter's callbacks and
     * moveMode. Implementing OnCreateContextMenuListener lets bind register the holder as its own
     * card's listener.
     */
    abstract inner class BaseVH(binding: ViewDataBinding) :
        RecyclerView.ViewHolder(binding.root),
        View.OnCreateContextMenuListener {
        abstract fun bind(item: FileModel)
        /**
         * This method and the two below are called on a holder that has already been bound, since
         * each subclass reads its lateinit file.
         */
        abstract fun focusOnEdit()
        abstract fun removeNameFocus()
        abstract fun changeBackground(color: Int)
    }

    /**
     * Rows are matched by id. Contents also compare UI flags (activeForMove, moveMode,
     * editNameMode) and the parent's id, so toggling any of them makes DiffUtil rebind the row,
     * which also resets the inline editor.
     */
    class FilesDiffCallback : DiffUtil.ItemCallback<FileModel>() {
        override fun areItemsTheSame(
            oldItem: FileModel,
            newItem: FileModel
        ): Boolean {
            return oldItem.id == newItem.id
        }

        override fun areContentsTheSame(
            oldItem: FileModel,
            newItem: FileModel
        ): Boolean {
            // parent?.id treats two null parents as equal, while a null parent and a non-null
            // parent differ. The id check repeats areItemsTheSame.
            return oldItem.content == newItem.content
                    && oldItem.name == newItem.name
                    && oldItem.date == newItem.date
                    && oldItem.id == newItem.id
                    && oldItem.parent?.id == newItem.parent?.id
                    && oldItem.type == newItem.type
                    && oldItem.activeForMove == newItem.activeForMove
                    && oldItem.moveMode == newItem.moveMode
                    && oldItem.editNameMode == newItem.editNameMode
        }
    }
}
