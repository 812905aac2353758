/*
 * How files are drawn: as a grid or as a linear list.
 */
package calculated.mobile.notes.model

enum class FileDrawType { Grid, Linear }
