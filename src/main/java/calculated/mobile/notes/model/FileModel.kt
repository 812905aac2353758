package calculated.mobile.notes.model

/**
 * A note or a folder.
 */
data class FileModel(
    var id: Long = 0,
    var name: String? = null,
    var content: String? = null,
    var date: Long? = null,
    var type: FileType = FileType.Note,
    var parent: FileModel? = null,
    var activeForMove: Boolean = true,
    var moveMode: Boolean = false,
    var editNameMode: Boolean = false,
    var needToEdit: Int = 0,
)
