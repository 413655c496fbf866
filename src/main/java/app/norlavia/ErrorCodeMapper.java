/*
 * Turns a caught exception into an integer error code based on its runtime type. Anything unlisted
 * gets 0, and ConnectionException gets 9 or 1 depending on its retryable flag.
 */
package app.norlavia;

import ru.norlavia.android.app.model.exception.ConflictException;
import ru.norlavia.android.app.model.exception.ConnectionException;
import ru.norlavia.android.app.model.exception.FatalException;
import ru.norlavia.android.app.model.exception.ForbiddenException;
import ru.norlavia.android.app.model.exception.NotAllowedException;
import ru.norlavia.android.app.model.exception.NotFoundException;
import ru.norlavia.android.app.model.exception.TemporaryUnavailableException;
import ru.norlavia.android.app.model.exception.UnauthorizedException;

public abstract class ErrorCodeMapper
{
    /**
     * Returns the error code of the given exception.
     *
     * @param t some exception which was caught
     * @return specific error code for this exception
     */
    public static int errorCodeOf(Exception t)
    {
        try {
            // Rethrowing lets the catch clauses dispatch on the runtime type. The first matching
            // clause wins, so the order decides the code if one listed type extends another. A
            // null argument makes throw raise NullPointerException, which lands in the last clause
            // and yields 0.
            throw t;
        }
        catch (UnauthorizedException ex) {
            return 8;
        }
        catch (TemporaryUnavailableException ex) {
            return 7;
        }
        catch (NotFoundException ex) {
            return 6;
        }
        catch (NotAllowedException ex) {
            return 5;
        }
        catch (ForbiddenException ex) {
            return 4;
        }
        catch (FatalException ex) {
            return 3;
        }
        catch (ConflictException ex) {
            return 2;
        }
        catch (ConnectionException ex) {
            return ex.retryable
                    ? 9
                    : 1;
        }
        catch (Exception ex) {
            return 0;
        }
    }
}
