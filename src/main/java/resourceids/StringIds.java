package resourceids;

/**
 * Resource id for use in Java code.
 */
public abstract class StringIds
{
  /**
   * The value is set in the static block and cannot be changed afterwards, so readers always see
   * this one id.
   */
  static
  {
    stringId = 2131821680;
  }

  public static final int stringId;
}
