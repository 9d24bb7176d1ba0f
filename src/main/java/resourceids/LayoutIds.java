package resourceids;

/**
 * Resource id for use in Java code.
 */
public abstract class LayoutIds
{
  /**
   * The value is set in the static block and cannot be changed afterwards, so readers always see
   * this one id.
   */
  static
  {
    layoutId = 2130968892;
  }

  public static final int layoutId;
}
