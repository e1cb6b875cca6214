/*
 * Runs a CRM request while holding the read lock from ReadLockManager. After initializing from the
 * context it logs in to fill the query builder and dispatches the built request through the
 * context, which must also be a RequestDispatcher. An expired security token triggers one more
 * login and dispatch; any other service error becomes a CoreException. On every path the finally
 * block releases the lock and writes to the trace log when a log file is set.
 */
package BelvoVik;

public class ReadLockedCommand
  extends AbstractDataOperation implements QueryResultListener
{
  public ReadLockedCommand() {}
  
  public String describe()
  {
    return "";
  }
  


  public void execute(CrmContext dataContext)
    throws OperationException
  {
    initialize(dataContext);
    


    QueryBuilder requestBuilder = QueryBuilder.create(deploymentType);
    
    try
    {
      ReadLockManager.acquireReadLock();
      if (!StringUtil.isNullOrEmpty(logFile))
        TraceLogger.forFile(logFile)
          .log(2, "[Connection: {0}] Acquired read lock", new String[] { settings.get("connectionid") });
      login(requestBuilder);
      
      ((RequestDispatcher) dataContext).dispatch(requestBuilder.build(), settings);
    }
    catch (ServiceException ex) {
      // The retry runs inside the catch block, so a second ServiceException escapes unwrapped;
      // finally still releases the lock.
      if (StringUtil.contains(ex.getErrorMessage(), "The security context token is expired or is not valid"))
      {
        // Clear the stored expiry so the login below requests a fresh token
        connectionSettings.set("_expiredtime", "");
        login(requestBuilder);
        
        ((RequestDispatcher) dataContext).dispatch(requestBuilder.build(), settings);
        return;
      }
      
      throw ExceptionFactory.create("CoreException", StringUtil.describe(ex), new Object[0]);
    }
    finally
    {
      ReadLockManager.releaseReadLock();
      if (!StringUtil.isNullOrEmpty(logFile)) {
        TraceLogger.forFile(logFile)
          .log(2, "[Connection: {0}] Released read lock", new String[] { settings.get("connectionid") });
      }
    }
  }
}
