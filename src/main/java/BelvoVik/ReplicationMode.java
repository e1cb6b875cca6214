/*
 * Defines three integer replication mode codes alongside a mutable row count, message and name.
 */
package BelvoVik;

class ReplicationMode
{

  public static final int MODE_FULL = 0;
  public static final int MODE_INCREMENTAL = 1;
  public static final int MODE_DELETE_ONLY = 2;
  public int rowCount = 0;
  public String message = null;
  public String name = null;

}
