/*
 * Holds the signed-in user's profile. Every field is final and set once in the constructor, and
 * toString shows only the id and the login.
 */
package app.prefs;

import java.io.Serializable;
import java.util.List;

/**
 * The signed-in user as the site's user info (/api/signeduserinfo "data") describes it. Kept in the user.cache file
 * tier, so it is Serializable.
 */
public class User implements Serializable {

    public final int userId;
    public final String login;
    public final int cityId;
    public final int regionId;
    public final int rating;
    public final int balance;
    public final double positiveVotesShare;
    public final boolean paymentsAccepted;
    public final List<String> emails;
    public final List<String> phones;
    public final int bulletinCount;
    /**
     * Share of the profile filled in, 0..1.
     */
    public final double completion;
    public final int messageCount;

    /**
     * Takes thirteen values in field order. Several ints and doubles sit side by side, so swapped
     * arguments still compile.
     */
    public User(int userId, String login, int cityId, int regionId, int rating, int balance,
                double positiveVotesShare, boolean paymentsAccepted, List<String> emails, List<String> phones,
                int bulletinCount, double completion, int messageCount) {
        this.userId = userId;
        this.login = login;
        this.cityId = cityId;
        this.regionId = regionId;
        this.rating = rating;
        this.balance = balance;
        this.positiveVotesShare = positiveVotesShare;
        this.paymentsAccepted = paymentsAccepted;
        // The lists are stored as given, not copied, so later changes made through the caller's
        // lists show up here.
        this.emails = emails;
        this.phones = phones;
        this.bulletinCount = bulletinCount;
        this.completion = completion;
        this.messageCount = messageCount;
    }

    @Override
    public String toString() {
        // Balance, emails and phones never appear in text built from this method.
        return "User " + userId + " " + login;
    }
}
