package org.welnedor.android.taxi.callback;

/**
 * Callback to receive the selection message template item to edit or to delete.
 *
 */
public interface OnMessageTemplateEditCallback {

    /**
     * The position identifies which message template item was chosen for editing.
     */
    void onEdit(int position);

    /**
     * The position identifies which message template item was chosen for deletion.
     */
    void onDelete(int position);
}
