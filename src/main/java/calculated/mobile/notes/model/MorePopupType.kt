/*
 * The actions that a file's more popup offers, Edit to Rename.
 */
package calculated.mobile.notes.model

enum class MorePopupType { Edit, Duplicate, Move, Share, Delete, Rename }
