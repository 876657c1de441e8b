/*
 * Contract for adapters that support selection mode: entering and leaving it, checking items by
 * position and querying the checked set.
 */
package com.melvira.multichoiceadapter;

import java.util.Set;

public interface MultiChoiceAdapter {

    void startMultiChoiceMode();

    void finishMultiChoiceMode();

    void checkItem(int position, boolean checked);

    boolean isChecked(int position);

    Set<Object> getCheckedItems();

    long getCheckedItemCount();

    boolean isMultiChoiceMode();
}
