/*
 * Lists the site and company host names and the site's domain suffix, plus noHosts, a shared empty
 * array.
 */
package app.norlavia;

public abstract class SiteHosts
{

    static public final String[] siteHosts = {
        "classifieds.example",
    };

    static public final String[] companyHosts = {
        "company.classifieds.example",
    };

    public static final String[] siteDomainSuffixes = {
            ".classifieds.example",
    };

    public static final String[] noHosts = new String[0];

}
