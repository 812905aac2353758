/*
 * Kind of file; FilesStore keeps it by name, so renaming breaks stored rows.
 */
package calculated.mobile.notes.model

enum class FileType { Note, Folder }
