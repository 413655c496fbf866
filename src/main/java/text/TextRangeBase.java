package text;

/**
 * Adds no members.
 */
public abstract class TextRangeBase {}
