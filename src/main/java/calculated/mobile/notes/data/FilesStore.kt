package calculated.mobile.notes.data

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import calculated.mobile.notes.model.FileModel
import calculated.mobile.notes.model.FileType
import org.joda.time.DateTime

/**
 * Stores notes and folders in one table. A file's parent is the folder holding it; files of the
 * root have none.
 */
class FilesStore(context: Context) : SQLiteOpenHelper(context, "notes.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE files (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, content TEXT, " +
                    "date INTEGER, type TEXT NOT NULL, parent INTEGER)"
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }

    /**
     * The files in [folder] (the root when null), folders first, each kind in the order it was
     * added. Each file's parent is [folder].
     */
    fun list(folder: FileModel?): MutableList<FileModel> {
        val files = mutableListOf<FileModel>()
        query(if (folder == null) "parent IS NULL" else "parent = ?", folder?.id).use {
            while (it.moveToNext()) {
                files.add(read(it, folder))
            }
        }
        return files
    }

    /** Adds [file] with its parent and gives back its new id. */
    fun insert(file: FileModel): Long {
        return writableDatabase.insertOrThrow("files", null, values(file))
    }

    /** Stores the name, content, date and parent of [file]. */
    fun update(file: FileModel) {
        writableDatabase.update("files", values(file), "id = ?", arrayOf(file.id.toString()))
    }

    /** Deletes [file]; a folder goes with everything in it. */
    fun delete(file: FileModel) {
        list(file).forEach { delete(it) }
        writableDatabase.delete("files", "id = ?", arrayOf(file.id.toString()))
    }

    /** Adds a copy of [file], dated now, to [parent]; a folder is copied with everything in it. */
    fun duplicate(file: FileModel, parent: FileModel?) {
        val copy = file.copy(date = DateTime.now().millis, parent = parent)
        copy.id = insert(copy)
        list(file).forEach { duplicate(it, copy) }
    }

    private fun query(where: String, arg: Long?): Cursor {
        return readableDatabase.query(
            "files",
            arrayOf("id", "name", "content", "date", "type", "parent"),
            where,
            arg?.let { arrayOf(it.toString()) },
            null,
            null,
            "type, id"
        )
    }

    private fun read(cursor: Cursor, parent: FileModel?): FileModel {
        return FileModel(
            id = cursor.getLong(0),
            name = cursor.getString(1),
            content = cursor.getString(2),
            date = if (cursor.isNull(3)) null else cursor.getLong(3),
            type = FileType.valueOf(cursor.getString(4)),
            parent = parent,
        )
    }

    private fun values(file: FileModel): ContentValues {
        return ContentValues().apply {
            put("name", file.name)
            put("content", file.content)
            put("date", file.date)
            put("type", file.type.name)
            put("parent", file.parent?.id)
        }
    }
}
