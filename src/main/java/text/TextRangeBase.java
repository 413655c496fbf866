package text;

/**
 * Adds no members; all behaviour comes from TextRangeSupport.
 */
public abstract class TextRangeBase extends TextRangeSupport {}
