/*
 * Declares literal int arrays and index constants for positions within them; attrPair and
 * mirroredAttrPair contain identical values.
 */
package appsupport;

public abstract class StyleableIds {
  public static final int[] attrPair = new int[] { 2130903082, 2130904019 };
  public static final int attrPairFirstIndex = 0;
  public static final int[] mirroredAttrPair = new int[] { 2130903082, 2130904019 };
  public static final int mirroredAttrPairFirstIndex = 0;
  /**
   * Index 1 selects the second entry of mirroredAttrPair.
   */
  public static final int mirroredAttrPairSecondIndex = 1;
  public static final int[] singleAttr = new int[] { 2130903942 };
  public static final int[] otherSingleAttr = new int[] { 2130903586 };
  public static final int otherSingleAttrIndex = 0;
}
