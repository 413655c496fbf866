/*
 * Contract for screens that can step back within their own history and report whether a step back
 * is possible.
 */
package ru.norlavia.android.app.ui.common.fragment;

public interface BackNavigable {

    void goBack();
    boolean canGoBack();

}
