/*
 * Lists the fixed categories shown by CategoryListFragment, each with a key built by
 * SiteUrls.addingUrl from a slug, an icon, a title and a subtitle resource. Array order is the
 * on-screen order, so the first and last entries get the card's outer edges and extra padding.
 */
package category;

import app.norlavia.SiteUrls;

import ru.norlavia.android.app.R;

public abstract class Categories {

    /**
     * Passed as the adapter data, and each key becomes the first argument to bulletinAddIntent on
     * a tap.
     */
    public static final CategoryListFragment.CategoryItem[] categories = {
            new CategoryListFragment.CategoryItem(SiteUrls.addingUrl("goods"), R.drawable.ic_product, R.string.nav_goods, R.string.category_goods_subtitle),
            new CategoryListFragment.CategoryItem(SiteUrls.addingUrl("realty"), R.drawable.ic_realty, R.string.nav_realty, R.string.category_realty_subtitle),
            new CategoryListFragment.CategoryItem(SiteUrls.addingUrl("job"), R.drawable.ic_work, R.string.nav_job, R.string.category_jobs_subtitle),
            new CategoryListFragment.CategoryItem(SiteUrls.addingUrl("service"), R.drawable.ic_service, R.string.nav_services, R.string.category_services_subtitle),
            new CategoryListFragment.CategoryItem(SiteUrls.addingUrl("tourism"), R.drawable.ic_worlwide, R.string.nav_tourism, R.string.category_tourism_subtitle),
            new CategoryListFragment.CategoryItem(SiteUrls.addingUrl("animals"), R.drawable.ic_animals, R.string.nav_animals, R.string.category_animals_subtitle),
            new CategoryListFragment.CategoryItem(SiteUrls.addingUrl("other"), R.drawable.ic_other, R.string.nav_other, R.string.category_other_subtitle)};
}
