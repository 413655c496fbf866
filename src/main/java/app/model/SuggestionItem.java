package app.model;

import androidx.annotation.DrawableRes;

import navigation.NavigationRequest;

/**
 * One row of the home search suggestions. A row with an icon is a shortcut to a page; a row
 * without one is a search phrase, whose title is the query to record when it is chosen.
 */
public class SuggestionItem extends NavigationRequest {

    public final String title;
    public final String subtitle;
    @DrawableRes
    public final int icon;

    public SuggestionItem(String title, String subtitle, String url, @DrawableRes int icon) {
        super(url, null);
        this.title = title;
        this.subtitle = subtitle;
        this.icon = icon;
    }

    public SuggestionItem(String title, String subtitle, String url) {
        super(url, title);
        this.title = title;
        this.subtitle = subtitle;
        this.icon = 0;
    }
}
