/*
 * Declares the account data sources: loaders for deal, section and status counts and user info,
 * plus a direct user lookup that can throw ModelException.
 */
package app.account;

import loader.DataLoader;

import app.prefs.User;

import ru.norlavia.android.app.model.exception.ModelException;

public interface AccountProvider {

    DataLoader getDealCounts();

    DataLoader getSectionCounts();

    DataLoader getStatusCounts();

    DataLoader getUserInfoSource();

    public User getUserInfo() throws ModelException;
}
