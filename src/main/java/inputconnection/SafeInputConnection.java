/*
 * Wraps another InputConnection and forwards every call to it. For the batch, commit, composing,
 * selection, key, text-reading and close calls, a RuntimeException or AssertionError from the
 * delegate is logged and replaced by a neutral result (false, null or an empty string). The
 * remaining calls are forwarded unguarded, so their exceptions reach the caller. Errors other than
 * AssertionError are never caught.
 */
package inputconnection;

import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.CorrectionInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputContentInfo;

import ru.norlavia.android.app.util.SysUtils;

public class SafeInputConnection implements InputConnection {

    /**
     * Receives every call; this wrapper keeps no state of its own.
     */
    public final InputConnection delegate;

    public SafeInputConnection(InputConnection delegate) {
        this.delegate = delegate;
    }

    /**
     * Shared sink for swallowed failures, logged through SysUtils.logError with this class's
     * simple name as the tag.
     */
    public final void logSuppressed(Throwable e) {
        SysUtils.logError(SafeInputConnection.class.getSimpleName(), "Suppressed", e);
    }

    @Override
    public boolean beginBatchEdit() {
        try {

            return delegate.beginBatchEdit();

        } catch (RuntimeException | AssertionError e) {
            logSuppressed(e);
            // false is reported exactly as if the batch edit could not be started.
            return false;
        }
    }

    @Override
    public boolean clearMetaKeyStates(int states) {
        // Unguarded: any exception from the delegate propagates to the caller.
        return delegate.clearMetaKeyStates(states);
    }

    @Override
    public void closeConnection() {
        try {

            delegate.closeConnection();

        } catch (RuntimeException | AssertionError e) {
            // The failure is only logged, so the caller sees a normal return.
            logSuppressed(e);
        }
    }

    @Override
    public boolean commitCompletion(CompletionInfo text) {
        return delegate.commitCompletion(text);
    }

    @Override
    public boolean commitContent(InputContentInfo inputContentInfo, int flags, Bundle opts) {
        try {

            return delegate.commitContent(inputContentInfo, flags, opts);

        } catch (RuntimeException | AssertionError e) {
            logSuppressed(e);
            // false reports the content as not accepted.
            return false;
        }
    }

    @Override
    public boolean commitCorrection(CorrectionInfo correctionInfo) {
        return delegate.commitCorrection(correctionInfo);
    }

    @Override
    public boolean commitText(CharSequence text, int newCursorPosition) {
        try {

            return delegate.commitText(text, newCursorPosition);

        } catch (RuntimeException | AssertionError e) {
            logSuppressed(e);
            // false tells the caller the text was not committed.
            return false;
        }
    }

    @Override
    public boolean deleteSurroundingText(int beforeLength, int afterLength) {
        // Unguarded like the other plain forwards, so failures here are not logged.
        return delegate.deleteSurroundingText(beforeLength, afterLength);
    }

    @Override
    public boolean deleteSurroundingTextInCodePoints(int beforeLength, int afterLength) {
        return delegate.deleteSurroundingTextInCodePoints(beforeLength, afterLength);
    }

    @Override
    public boolean endBatchEdit() {
        try {

            return delegate.endBatchEdit();

        } catch (RuntimeException | AssertionError e) {
            logSuppressed(e);
            // false is returned as if no batch edit was open to end.
            return false;
        }
    }

    @Override
    public boolean finishComposingText() {
        try {

            return delegate.finishComposingText();

        } catch (RuntimeException | AssertionError e) {
            logSuppressed(e);
            // false reports that the composing text was not finished.
            return false;
        }
    }

    @Override
    public int getCursorCapsMode(int reqModes) {
        return delegate.getCursorCapsMode(reqModes);
    }

    @Override
    public ExtractedText getExtractedText(ExtractedTextRequest request, int flags) {
        try {

            return delegate.getExtractedText(request, flags);

        } catch (RuntimeException | AssertionError e) {
            logSuppressed(e);
            // null stands for no extracted text being available.
            return null;
        }
    }

    @Override
    public Handler getHandler() {
        // The delegate's handler is returned, so work posted to it runs outside these guards.
        return delegate.getHandler();
    }

    @Override
    public CharSequence getSelectedText(int flags) {
        try {

            return delegate.getSelectedText(flags);

        } catch (RuntimeException | AssertionError e) {
            logSuppressed(e);
            // null stands for no selected text.
            return null;
        }
    }

    @Override
    public CharSequence getTextAfterCursor(int n, int flags) {
        try {

            return delegate.getTextAfterCursor(n, flags);

        } catch (RuntimeException | AssertionError e) {
            logSuppressed(e);
            // An empty string rather than null, so a caller that reads the result sees zero
            // characters of context after the cursor.
            return "";
        }
    }

    @Override
    public CharSequence getTextBeforeCursor(int n, int flags) {
        try {

            return delegate.getTextBeforeCursor(n, flags);

        } catch (RuntimeException | AssertionError e) {
            logSuppressed(e);
            // Same fallback as for the text after the cursor: zero characters before it.
            return "";
        }
    }

    @Override
    public boolean performContextMenuAction(int id) {
        return delegate.performContextMenuAction(id);
    }

    @Override
    public boolean performEditorAction(int editorAction) {
        return delegate.performEditorAction(editorAction);
    }

    @Override
    public boolean performPrivateCommand(String action, Bundle data) {
        return delegate.performPrivateCommand(action, data);
    }

    @Override
    public boolean reportFullscreenMode(boolean enabled) {
        return delegate.reportFullscreenMode(enabled);
    }

    @Override
    public boolean requestCursorUpdates(int cursorUpdateMode) {
        return delegate.requestCursorUpdates(cursorUpdateMode);
    }

    @Override
    public boolean sendKeyEvent(KeyEvent event) {
        try {

            return delegate.sendKeyEvent(event);

        } catch (RuntimeException | AssertionError e) {
            logSuppressed(e);
            // false reports the key event as not delivered.
            return false;
        }
    }

    @Override
    public boolean setComposingRegion(int start, int end) {
        try {

            return delegate.setComposingRegion(start, end);

        } catch (RuntimeException | AssertionError e) {
            logSuppressed(e);
            // false reports that the composing region was not set.
            return false;
        }
    }

    @Override
    public boolean setComposingText(CharSequence text, int newCursorPosition) {
        try {

            return delegate.setComposingText(text, newCursorPosition);

        } catch (RuntimeException | AssertionError e) {
            logSuppressed(e);
            // false reports that the composing text was not set.
            return false;
        }
    }

    @Override
    public boolean setSelection(int start, int end) {
        try {

            return delegate.setSelection(start, end);

        } catch (RuntimeException | AssertionError e) {
            logSuppressed(e);
            // false reports that the selection was not changed.
            return false;
        }
    }
}
