package BelvoVik;

/**
 * A response writer that formats output through a formatter and writes it to
 * the response stream.
 */
public class ResponseWriter
   implements ResponseHandler
{
   /**
    * Constant that stores the content type for the response.
    */
   private static final String contentType              = "application/xml";
   /**
    * Stores a reference to the formatter.
    */
   private ResponseFormatter   formatter                = null;
   /**
    * Stores the pending data to write to the response.
    */
   private StringBuffer        pendingOutput            = new StringBuffer();

   /**
    * Contructor for the ResponseWriter class.
    * 
    * @param format The formatter used to format the output.
    */
   public ResponseWriter(ResponseFormatter format)
   {
      formatter = format;
   }

   // -----------------------------------------------------------------------
   // Methods implementing the ResponseHandler interface.
   // -----------------------------------------------------------------------

   /**
    * Called to write a record header or record.
    * 
    * @param context The context being executed.
    * @param response The response data.
    * @throws OperationException Is a problem occurs.
    */
   public void writeEntity(ResponseContext context, ResultRow response)
         throws OperationException
   {
      // Create a context from the result row.
      ResultRowContext rowContext = new ResultRowContext(response);
      rowContext.setIncludeHeader(false);
      // Format the row to be returned.
      String rowDetails = formatter.formatRow(rowContext);

      // Write the details if any.
      if (rowDetails != null && !rowDetails.equals(""))
      {
         // Write the row data to the output.
         pendingOutput.append(rowDetails);

         // Output the data.
         flushOutput(context);
      }
   }

   /**
    * Called once at the beginning of the operation to provide an opportunity to
    * write a description of the fields returned from the operation.
    * 
    * @param context The context used to describe the returned data.
    * @throws OperationException Is a problem occurs.
    */
   public void writeDescription(ResponseContext context)
         throws OperationException
   {
      // Format the row to be returned.
      String rowDetails = formatter.formatDescription();

      // Write the details if any.
      if (rowDetails != null && !rowDetails.equals(""))
      {
         // Write the row data to the output.
         pendingOutput.append(rowDetails);

         // Output the data.
         flushOutput(context);
      }
   }

   /**
    * Called to flush any pending results to the output.
    * 
    * @param response The response to flush the data to.
    * @throws OperationException Is a problem occurs.
    */
   private void flushOutput(ResponseContext response) throws OperationException
   {
      try
      {
         // Convert the pending data.
         byte[] converted = ListParser.toBytes(pendingOutput.toString());

         // Write the data to the output stream.
         if (response.output != null)
         {
            // Write the data.
            response.output.write(converted);

            // Flush the stream.
            response.output.flush();
         }

         // Reset the pending output buffer.
         pendingOutput = new StringBuffer();
      }
      catch (Exception ec)
      {
         throw new OperationException("rsb:repsonse",
               "Unable to write to the response."
                     + "The write failed because of the following error."
                     + ExceptionUtil.describe(ec));

      }
   }

   /**
    * Called when an error occurs; rethrows the given exception.
    * 
    * @param response The response being written to.
    * @param ex The exception to be thrown.
    * @throws OperationException Is a problem occurs.
    */
   public void writeFault(ResponseContext response, OperationException ex)
         throws OperationException
   {
      throw ex;
   }

   /**
    * Called to provide an opportunity to write a response to the caller. This
    * method also provides an opportunity to write header information prior to
    * data from records being written out.
    * 
    * @param context The context of the method call including a reference to the
    *           responses output writer and the input requests properties.
    * @throws OperationException Is a problem occurs.
    */
   public void writeResponse(ResponseContext context) throws OperationException
   {
      // Create a new response row from the input data.
      ResultRowContext response = new ResultRowContext(context.getInput());

      // Construct the outputs details.
      String outputDetails = formatter.formatResponse(response, null);

      // Write the details if any.
      if (outputDetails != null && !outputDetails.equals(""))
      {
         // Write the row data to the output.
         pendingOutput.append(outputDetails);

         // Output the data.
         flushOutput(context);
      }

   }
}
