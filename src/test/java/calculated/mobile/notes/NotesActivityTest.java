/*
 * Robolectric tests that drive NotesActivity through its buttons, dialogs, inline name editors,
 * popup and context menus. They then check both the rows shown and what FilesStore holds. Every
 * action goes through click or a helper that ends in settle, so diffs and posted work are done
 * before rows are read. setUp makes the list's diff executor run inline, and start rebuilds the
 * activity mid-test so that later checks read back from storage. The row helpers assume the
 * position is laid out, since findViewHolderForAdapterPosition gives null otherwise.
 */
package calculated.mobile.notes;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.AsyncDifferConfig;
import androidx.recyclerview.widget.RecyclerView;

import calculated.mobile.notes.data.FilesStore;
import calculated.mobile.notes.model.FileModel;
import calculated.mobile.notes.model.MorePopupType;
import calculated.mobile.notes.views.notes.adapters.FilesAdapter;

import com.zenvavo.laurene.ui.activity.NotesActivity;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(RobolectricTestRunner.class)
public class NotesActivityTest {
    private NotesActivity a;

    @Before
    public void setUp() throws Exception {
        // The list's diffs run on the main thread, so idling the looper finishes them.
        Field f = AsyncDifferConfig.Builder.class.getDeclaredField("sDiffExecutor");
        f.setAccessible(true);
        // The field is static, so the receiver is null; the executor runs each diff on the calling
        // thread.
        f.set(null, (Executor) Runnable::run);
        start();
    }

    private void start() {
        // setup takes the activity through create, start and resume.
        a = Robolectric.buildActivity(NotesActivity.class).setup().get();
        settle();
    }

    private void settle() {
        // Advances the clock by one second, so delayed posts run as well as pending ones.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private View row(int i) {
        return ((RecyclerView) a.findViewById(R.id.notesList)).findViewHolderForAdapterPosition(i).itemView;
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        RecyclerView list = a.findViewById(R.id.notesList);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Reads the names as shown in the rows, in adapter order.
            names.add(((TextView) row(i).findViewById(R.id.itemName)).getText().toString());
        }
        return names;
    }

    private void click(View v) {
        v.performClick();
        settle();
    }

    private void addNote(String text) {
        click(a.findViewById(R.id.notesAddNote));
        save(text);
    }

    private void save(String text) {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.notesEditor)).setText(text);
        // The positive button saves the editor's text.
        click(d.getButton(AlertDialog.BUTTON_POSITIVE));
    }

    /** Types into the open inline name editor of row i and presses Done. */
    private void rename(int i, String name) {
        EditText edit = row(i).findViewById(R.id.itemNameEdit);
        // Fails early if the step before did not open the row's inline editor.
        assertEquals(View.VISIBLE, edit.getVisibility());
        edit.setText(name);
        // The Done action is what commits the typed name.
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        settle();
    }

    private PopupMenu popup(int i) {
        click(row(i).findViewById(R.id.icMore));
        return ShadowPopupMenu.getLatestPopupMenu();
    }

    private void pick(int i, MorePopupType type) {
        PopupMenu p = popup(i);
        // Menu items are matched with the MorePopupType ordinal as the item id. The listener is
        // called directly instead of through a shown menu.
        shadowOf(p).getOnMenuItemClickListener().onMenuItemClick(new RoboMenuItem(type.ordinal()));
        settle();
    }

    private void ctx(int i, int id) {
        RoboMenuItem m = new RoboMenuItem(id);
        // The group id carries the row position and the item id picks the action.
        m.setGroupId(i);
        a.onContextItemSelected(m);
        settle();
    }

    private List<String> titles(PopupMenu p) {
        List<String> t = new ArrayList<>();
        for (int i = 0; i < p.getMenu().size(); i++) t.add(p.getMenu().getItem(i).getTitle().toString());
        return t;
    }

    private List<String> stored() {
        List<String> names = new ArrayList<>();
        try (FilesStore store = new FilesStore(a)) {
            // Reads the names from the store itself, so what was saved can be told apart from what
            // is shown.
            for (FileModel f : store.list(null)) names.add(f.getName());
        }
        return names;
    }

    private String shared() {
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Sharing goes through a chooser that wraps an ACTION_SEND intent, and the shared text is
        // in its EXTRA_TEXT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void notesAndFoldersAreAddedListedOpenedAndRenamedInline() {
        addNote("Buy milk");
        addNote("Call Bob");
        click(a.findViewById(R.id.notesAddFolder));
        // A new folder appears at row 0, ahead of the notes, with its name editor open.
        rename(0, "Work");
        assertEquals(List.of("Work", "Buy milk", "Call Bob"), names());

        // Opening a folder shows its name as the title and an empty list; back returns to the top
        // level.
        click(row(0));
        assertEquals("Work", a.getTitle().toString());
        assertEquals(List.of(), names());
        click(a.findViewById(R.id.notesBack));

        pick(0, MorePopupType.Rename);
        rename(0, "Work 2");
        // Rebuilding the screen proves that the renamed folder was stored, not only shown.
        start();
        assertEquals(List.of("Work 2", "Buy milk", "Call Bob"), names());
    }

    @Test
    public void inlineRenameCommitsOnlyAChangedNonEmptyName() {
        click(a.findViewById(R.id.notesAddFolder));
        rename(0, "Work");
        pick(0, MorePopupType.Rename);
        // " Work " trims to the current name and "  " trims to empty, so neither is stored. The
        // later "Work 2 " is stored as typed, trailing space included.
        rename(0, " Work ");
        // The next rename asserts that its editor is visible, so this context action has to open
        // the name editor.
        ctx(0, 101);
        rename(0, "  ");
        assertEquals(List.of("Work"), stored());
        assertEquals(List.of("Work"), names());
        pick(0, MorePopupType.Rename);
        rename(0, "Work 2 ");
        assertEquals(List.of("Work 2 "), stored());
        // A rename left open ends when a more button is tapped.
        click(a.findViewById(R.id.notesAddFolder));
        ((EditText) row(1).findViewById(R.id.itemNameEdit)).setText("Home");
        popup(0);
        assertEquals(List.of("Work 2 ", "Home"), stored());
    }

    @Test
    public void popupAndContextMenuActionsPerType() {
        addNote("Buy milk");
        click(a.findViewById(R.id.notesAddFolder));
        rename(0, "Work");
        // A folder's popup has three actions and a note's has four; only notes get Edit and Share.
        assertEquals(List.of("Rename", "Duplicate", "Delete"), titles(popup(0)));
        assertEquals(List.of("Edit", "Duplicate", "Share", "Delete"), titles(popup(1)));
        pick(1, MorePopupType.Edit);
        save("Buy oat milk\nand bread");
        ctx(1, 100);
        EditText editor = ShadowDialog.getLatestDialog().findViewById(R.id.notesEditor);
        // The reopened editor must show the saved two-line text.
        assertEquals("Buy oat milk\nand bread", editor.getText().toString());
        ctx(1, 104);
        // Sharing from the context menu and from the popup both send the note's text.
        assertEquals("Buy oat milk\nand bread", shared());
        pick(1, MorePopupType.Share);
        assertEquals("Buy oat milk\nand bread", shared());

        click(row(0));
        addNote("Inside");
        click(a.findViewById(R.id.notesBack));
        // After this context action and a popup Duplicate on the note, each item appears twice,
        // and the folder at row 1 holds the "Inside" note.
        ctx(0, 102);
        pick(2, MorePopupType.Duplicate);
        assertEquals(List.of("Work", "Work", "Buy oat milk\nand bread", "Buy oat milk\nand bread"), names());
        click(row(1));
        assertEquals(List.of("Inside"), names());
        click(a.findViewById(R.id.notesBack));
        // After this context action and the two popup Deletes, one note remains. The table count
        // of 1 shows that the folders' inner notes were removed from the database too, not only
        // hidden.
        ctx(0, 105);
        pick(0, MorePopupType.Delete);
        pick(1, MorePopupType.Delete);
        assertEquals(List.of("Buy oat milk\nand bread"), names());
        try (FilesStore store = new FilesStore(a)) {
            assertEquals(1, DatabaseUtils.queryNumEntries(store.getReadableDatabase(), "files"));
        }
    }

    @Test
    public void noteMovedFromItsEditorIntoTheTappedFolder() {
        click(a.findViewById(R.id.notesAddFolder));
        rename(0, "Deck plans");
        click(a.findViewById(R.id.notesAddNote));
        // A new note's editor hides the neutral button; an existing note's editor shows it as
        // Move.
        assertEquals(View.GONE, ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).getVisibility());
        save("Joist span");
        click(row(1));  // opens the note
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL));  // Move
        FilesAdapter adapter = (FilesAdapter) ((RecyclerView) a.findViewById(R.id.notesList)).getAdapter();
        // Move mode is set on the adapter and on every item.
        assertTrue(adapter.getMoveMode());
        for (FileModel f : adapter.getCurrentList()) assertTrue(f.getMoveMode());
        // The folder row takes taps, while the note row, the one being moved, is disabled.
        assertEquals(List.of(true, false), List.of(row(0).isEnabled(), row(1).isEnabled()));
        // Tapping the folder ends move mode and moves the note into it, leaving only the folder at
        // the top. After a restart the folder still holds the note.
        click(row(0));
        assertFalse(adapter.getMoveMode());
        assertEquals(List.of("Deck plans"), names());
        start();
        click(row(0));
        assertEquals(List.of("Joist span"), names());
    }

    @Test
    public void listShowsTheSameItemsInLinearRows() {
        addNote("Buy milk");
        click(a.findViewById(R.id.notesAddFolder));
        rename(0, "Work");
        List<String> grid = names();
        // Toggling the draw type must keep the same names in the same order.
        click(a.findViewById(R.id.notesDrawType));
        assertEquals(grid, names());
        // Both rows use the layout whose root id is fileRootView, and renaming still works in it.
        assertEquals(R.id.fileRootView, row(0).getId());
        assertEquals(R.id.fileRootView, row(1).getId());
        pick(0, MorePopupType.Rename);
        rename(0, "Home");
        assertEquals("Home", stored().get(0));
    }

    @Test
    public void diffContentsCompareShownFieldsAndParentById() {
        // At first x and y differ only in their parents' names and in y's needToEdit, yet they
        // count as the same. So parents are compared by id, and needToEdit is not compared. Each
        // later step sets one shown flag or the name on y alone, which makes the two differ, then
        // copies it to x before the next step.
        FilesAdapter.FilesDiffCallback diff = new FilesAdapter.FilesDiffCallback();
        FileModel p = new FileModel(), q = new FileModel(), x = new FileModel(), y = new FileModel();
        p.setId(1);
        q.setId(1);
        q.setName("Other");
        x.setParent(p);
        y.setParent(q);
        y.setNeedToEdit(1);
        assertTrue(diff.areContentsTheSame(x, y));
        y.setEditNameMode(true);
        assertFalse(diff.areContentsTheSame(x, y));
        x.setEditNameMode(true);
        y.setMoveMode(true);
        assertFalse(diff.areContentsTheSame(x, y));
        x.setMoveMode(true);
        y.setActiveForMove(false);
        assertFalse(diff.areContentsTheSame(x, y));
        x.setActiveForMove(false);
        y.setName("B");
        assertFalse(diff.areContentsTheSame(x, y));
    }
}
