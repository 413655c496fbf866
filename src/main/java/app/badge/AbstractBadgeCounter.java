/*
 * Empty abstract base that declares BadgeSupport and leaves its methods to subclasses.
 */
package app.badge;

import badge.BadgeSupport;

public abstract class AbstractBadgeCounter implements BadgeSupport {

}
