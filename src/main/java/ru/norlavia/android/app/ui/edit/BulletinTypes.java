package ru.norlavia.android.app.ui.edit;

import category.Categories;
import category.CategoryListFragment;

/**
 * The bulletin types BulletinTypeFragment lists: the same categories, in the same order, as
 * category.Categories (adding URL, icon, title and subtitle of each).
 */
public abstract class BulletinTypes {

    public static final BulletinTypeFragment.BulletinType[] TYPES = fromCategories(Categories.categories);

    private static BulletinTypeFragment.BulletinType[] fromCategories(CategoryListFragment.CategoryItem[] items) {
        BulletinTypeFragment.BulletinType[] types = new BulletinTypeFragment.BulletinType[items.length];
        for (int i = 0; i < items.length; i++) {
            CategoryListFragment.CategoryItem item = items[i];
            types[i] = new BulletinTypeFragment.BulletinType(item.key, item.iconResId, item.titleResId, item.subtitleResId);
        }
        return types;
    }
}
