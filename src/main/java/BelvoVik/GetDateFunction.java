/*
 * Documents the GETDATE() SQL function; its only method returns fixed rsb:info markup that
 * describes the result as the database's current timestamp, typed datetime.
 */
package BelvoVik;

public class GetDateFunction extends SqlFunction implements Documented
{
  public GetDateFunction() {}
  
  @Override
  public String getDocumentation() {
    return "<rsb:info title='GETDATE()' desc='Returns the current time stamp of the database system as a datetime value. This value is equal to CURRENT_TIMESTAMP and SYSDATETIME.'><ns prefix=SqlDate         name=http://www.rssbus.com/formatters/string /><output desc='Returns current time stamp of the database system.' xs:type='datetime'/></rsb:info>";
  }
}
