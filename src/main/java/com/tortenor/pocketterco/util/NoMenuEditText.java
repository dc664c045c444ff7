/*
 * An edit field that keeps its text handling but never shows the copy, cut or paste action mode.
 */
package com.tortenor.pocketterco.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * EditText que não oferece o menu de copiar/colar: os callbacks de seleção e de inserção
 * recusam criar o ActionMode.
 */
public class NoMenuEditText extends AppCompatEditText {

    public NoMenuEditText(Context context) {
        super(context);
        desativaMenu();
    }

    public NoMenuEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        desativaMenu();
    }

    public NoMenuEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        desativaMenu();
    }

    /**
     * Every constructor calls this, so views created in code and views inflated from XML get the
     * same callbacks.
     */
    private void desativaMenu() {
        ActionMode.Callback semMenu = new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                // Returning false cancels the action mode, so no toolbar appears for either
                // callback it is installed on.
                return false;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
            }
        };
        setCustomSelectionActionModeCallback(semMenu);
        // The insertion callback covers the menu that appears from the cursor handle when no text
        // is selected.
        setCustomInsertionActionModeCallback(semMenu);
    }
}
