/*
 * Lists the paths of the base categories, starting with the root path. Because it extends
 * SiteUrls.SectionPaths, any type implementing it also sees sectionPaths.
 */
package app.norlavia;

/**
 * Paths of the base categories.
 */
public interface CategoryPaths extends SiteUrls.SectionPaths
{
    String[] categoryPaths = {
        "/",
        "/dir",
        "/auto",
        "/realty",
        "/water",
        "/business",
        "/children",
        "/pets",
        "/sport",
        "/clothes",
        "/free",
        "/hobby",
        "/rest",
        "/gifts",
        "/food",
        "/job",
        "/wedding",
        "/home",
        "/tech",
        "/health",
        "/misc",
        "/service",
        "/sell-out",
        "/zapchasti",
        "/oem",
    };
}
