package text;

/**
 * Adds no members; all behaviour comes from TextSpanSupport.
 */
public abstract class TextSpanBase extends TextSpanSupport {}
