/*
 * Collects options for a CertPolicy and builds it once both boolean options are set; the name may
 * stay null.
 */
package app.certificates;

public final class PolicyBuilder {
    public String name = null;
    /**
     * Boxed, so null means not set yet.
     */
    public Boolean allowTestKeys = null;
    public Boolean googleOrPlatformOnly = null;

    public PolicyBuilder(byte[] marker) {
    }

    public final PolicyBuilder setName(String name) {
        this.name = name;
        return this;
    }

    public final PolicyBuilder setAllowTestKeys(boolean allowTestKeys) {
        this.allowTestKeys = Boolean.valueOf(allowTestKeys);
        return this;
    }

    public final PolicyBuilder setGoogleOrPlatformOnly(boolean googleOrPlatformOnly) {
        this.googleOrPlatformOnly = Boolean.valueOf(googleOrPlatformOnly);
        return this;
    }

    /**
     * Throws IllegalStateException if either flag is unset, checking allowTestKeys first. The
     * other CertPolicy flags are passed as false.
     */
    public final CertPolicy build() {
        if (allowTestKeys == null) {
            throw new IllegalStateException("allowTestKeys must be set");
        } else if (googleOrPlatformOnly == null) {
            throw new IllegalStateException("isGoogleOrPlatformOnly must be set");
        } else {
            return new CertPolicy(name, allowTestKeys.booleanValue(), false, false, googleOrPlatformOnly.booleanValue(), false, null);
        }
    }
}
