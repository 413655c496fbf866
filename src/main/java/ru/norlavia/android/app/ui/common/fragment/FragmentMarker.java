/*
 * Empty abstract class with no members, state or behavior.
 */
package ru.norlavia.android.app.ui.common.fragment;

public abstract class FragmentMarker {
}
