package BelvoVik;

/**
 * Hands out new, empty property bags.
 */
public class PropertyBagFactory
{
  public static PropertyBag create()
  {
    return new PropertyBag();
  }
}
