/*
 * Uploads a local file as a CRM record. It reads the target table from the context, fills the
 * settings with the fields of either an Annotation note or an email attachment, and hands them to
 * a CrmUpsertExecutor with this object as the result listener. The file is read whole and turned
 * into Base64 text by fileToBase64 before the upsert runs. upload calls initialize before it reads
 * deploymentType, context and settings.
 */
package BelvoVik;

import java.io.File;
import java.io.FileInputStream;

public class DocumentUploader extends AbstractDataOperation implements QueryResultListener, ExecutableOperation {
	
	public String describe() {
		return null;
	}
	
	public void upload(OperationContext oc) throws OperationException {
		this.initialize(oc);

		// Both CRM 4.0 deployment names are rejected, compared case-insensitively; any other
		// deployment type goes ahead.
		if (!deploymentType.equalsIgnoreCase("CRM4.0IFD") && !deploymentType.equalsIgnoreCase("CRM4.0")) {
			String table = context.getValue("table");
		
			if (StringUtils.isEqual("Annotation", table)) {
				settings.setValue("Table", "Annotation");
				settings.setValue("IsDocument", "true");
				settings.setValue("ObjectId_Id", oc.getValue("ObjectId"));
				settings.setValue("objectTypeCode", oc.getValue("ObjectTable"));
				// The whole file is held in memory as a single Base64 string in the settings.
				settings.setValue("DocumentBody", this.fileToBase64(oc.getValue("localFile")));
			} else if (StringUtils.isEqual("Attachment", table)) {
				settings.setValue("table", "activitymimeattachment");
				settings.setValue("ObjectId_Id", oc.getValue("ObjectId"));
				settings.setValue("ObjectId_LogicalName", "activitypointer");
				settings.setValue("objectTypeCode", "email");
				settings.setValue("body", this.fileToBase64(oc.getValue("localFile")));
			} else {
				// Any table other than these two exact names fails before anything is sent.
				throw ExceptionFactory.create("UploadDocument", "UploadDocument only supports the Attachment and Annotation tables.");
			}

			oc.execute(new CrmUpsertExecutor(), settings, this);
		} else {
			throw ExceptionFactory.create("UploadDocument", "UploadDocument is not supported in CRM 4.0.");
		}
	}

	public void collect(ResultSource source) throws ServiceException {
		// Nothing to do.
	}

	/**
	 * Reads the file in 3072-byte chunks and joins the Base64 text of each chunk. Since 3072 is a
	 * multiple of three, a full chunk encodes to 4096 characters with no padding, so only the
	 * last, shorter chunk can end in padding. An empty file gives an empty string, because the
	 * first read returns -1 and the loop never runs.
	 */
	private String fileToBase64(String localFile) throws ServiceException {
		File file = new File(localFile);

		if (!file.exists()) {
			// This check sits outside the try, so its message is thrown as it is rather than being
			// wrapped by the catch below.
			throw ExceptionFactory.create("UploadDocument", "The file \"" + localFile + "\"  does not exist.");
		}

		StringBuffer buffer = new StringBuffer();

		try (FileInputStream fis = new FileInputStream(file)) {

			// Encode the file content as BASE64, one buffer at a time.
			byte[] bytes = new byte[BUFFER_SIZE];
			int readCount = 0;

			int result = fis.read(bytes, readCount, BUFFER_SIZE);

			while (result > 0) {
				// A full buffer is encoded as it is; a shorter
				// segment is first copied to a new byte array
				// of its exact length.
				if (result == BUFFER_SIZE) {
					buffer.append(StringUtils.encodeBase64(bytes));
				} else {
					// For a 5000-byte file, the first read fills all 3072 bytes and the second
					// returns 1928; only those 1928 are copied, so stale bytes from the earlier
					// chunk are not encoded.
					byte[] finalBytes = new byte[result];
					System.arraycopy(bytes, 0, finalBytes, 0, result);

					buffer.append(StringUtils.encodeBase64(finalBytes));
				}

				// Count the bytes read so far.
				readCount += result;

				// Continue reading in the file.
				result = fis.read(bytes, 0, BUFFER_SIZE);
			}
		} catch (Exception e) {
			// Any read or encoding failure is rethrown with only the cause's message kept.
			throw ExceptionFactory.create("UploadDocument", "Error converting to BASE64 data. ERROR:" + e.getMessage());
		}

		return buffer.toString();
	}

	private static final int BUFFER_SIZE = 3072;
}
