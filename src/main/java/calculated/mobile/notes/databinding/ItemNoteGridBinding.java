/*
 * Inflates item_note_grid and looks up its child views by id once, keeping them in final fields;
 * nothing is bound to variables, so every data-binding hook does nothing.
 */
package calculated.mobile.notes.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.databinding.ViewDataBinding;

import calculated.mobile.notes.R;

/**
 * Binding of item_note_grid, written by hand in the form the data-binding compiler gives.
 */
public class ItemNoteGridBinding extends ViewDataBinding {

    @NonNull public final CardView itemRootView;
    @NonNull public final TextView itemName;
    @NonNull public final TextView itemDate;
    @NonNull public final EditText itemNameEdit;
    @NonNull public final TextView itemContent;
    @NonNull public final ImageView icMore;
    @NonNull public final ImageView icClear;
    @NonNull public final ImageView icFolder;

    /**
     * Passes no binding component and zero observable fields to the superclass; the layout's root
     * view must be a CardView, or the cast below fails.
     */
    protected ItemNoteGridBinding(@NonNull View root) {
        super(null, root, 0);
        itemRootView = (CardView) root;
        itemName = root.findViewById(R.id.itemName);
        itemDate = root.findViewById(R.id.itemDate);
        itemNameEdit = root.findViewById(R.id.itemNameEdit);
        itemContent = root.findViewById(R.id.itemContent);
        icMore = root.findViewById(R.id.icMore);
        icClear = root.findViewById(R.id.icClear);
        icFolder = root.findViewById(R.id.icFolder);
    }

    @NonNull
    public static ItemNoteGridBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflating with attach false gives back the item view rather than the parent, which the
        // constructor needs as root; attaching is done by hand below, only when a parent is given.
        View root = inflater.inflate(R.layout.item_note_grid, parent, false);
        if (attachToParent && parent != null) {
            parent.addView(root);
        }
        return new ItemNoteGridBinding(root);
    }

    @Override
    protected void executeBindings() {
    }

    @Override
    public void invalidateAll() {
    }

    /**
     * With nothing ever pending, executePendingBindings finds no work here.
     */
    @Override
    public boolean hasPendingBindings() {
        return false;
    }

    /**
     * No observable field is watched, so a change never asks for a rebind.
     */
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    /**
     * Rejects every variable id.
     */
    @Override
    public boolean setVariable(int variableId, @Nullable Object value) {
        return false;
    }
}
