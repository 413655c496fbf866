/*
 * An empty abstract subtype of TextRangeBase, used only through subclasses.
 */
package text;

public abstract class TextRangeImpl extends TextRangeBase {}
