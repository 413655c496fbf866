package ru.norlavia.android.app.ui.common.fragment;

/**
 * Contract for screens that can reload their current content on request.
 */
public interface Reloadable {

    void reload();

}
