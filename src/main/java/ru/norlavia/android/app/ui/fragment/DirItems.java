package ru.norlavia.android.app.ui.fragment;

import category.Categories;
import category.CategoryListFragment;

/**
 * The directories DirsFragment lists: one card per category of category.Categories (same icon,
 * title and subtitle, same order), each opening that category's directory page, whose path is
 * one of app.norlavia.CategoryPaths.
 */
public abstract class DirItems {

    /**
     * Directory path for each entry of Categories.categories, in the same order.
     */
    public static final String[] PATHS = {"/dir", "/realty", "/job", "/service", "/rest", "/pets", "/misc"};

    public static final DirsFragment.Item[] ITEMS = fromCategories(Categories.categories);

    private static DirsFragment.Item[] fromCategories(CategoryListFragment.CategoryItem[] categories) {
        DirsFragment.Item[] items = new DirsFragment.Item[categories.length];
        for (int i = 0; i < categories.length; i++) {
            CategoryListFragment.CategoryItem category = categories[i];
            String url = "https://www.classifieds.example" + PATHS[i];
            items[i] = new DirsFragment.CardItem(category.titleResId, category.iconResId, url, category.subtitleResId, false);
        }
        return items;
    }
}
