/*
 * Builds column metadata for one CRM table and writes one output row per column. fillColumns reads
 * the naming options and runs fetchEntities, and it runs it once more if the session token has
 * expired. fetchEntities first sends a metadata request to find the entity set, then sends the
 * request built by the validator while holding the cache read lock. Both requests return their
 * rows through collect into the shared rows vector. Each row becomes a ColumnMapping with a
 * unique, normalized name. sortColumns orders the mappings, any synthetic composite key is put in
 * front, and each mapping is written as a row, followed by the optional pseudo-columns.
 */
package BelvoVik;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Lists the columns of a CRM table.
 * **/
public class DynamicsColumnsProcedure extends CrmOperation implements RequestSink, ResultCollector {
	
	/**
	 * Filled by collect during each request and cleared before each one, so it holds only the
	 * latest response.
	 */
	protected Vector rows = new Vector();
	private boolean useDisplayNames=false;
	private boolean useSimpleNames=false;
	private boolean getLookupFields=true;
	private boolean normalizeSchema=false;
	/**
	 * Kept from fillColumns so that fetchEntities writes its rows to the same context.
	 */
	private CrmContext output;
	
	/**
	 * Static metadata for callers; the only input it declares is the required table name.
	 */
	public String describe() {
		StringBuffer buf = new StringBuffer();
		buf.append("<rsb:info ");
		buf.append("                    desc='Executes a stored procedure.'>");
		buf.append("<input name='table'           desc='The name of the table.' required='true' />");
		buf.append("<output name='*'              desc='Entities may be returned with many values.' />");
		buf.append("</rsb:info>");
		return buf.toString();
	}

	/**
	 * initialize must run before the connection settings are read, because the flags below come
	 * from them.
	 */
	public void fillColumns(CrmContext context) throws OperationException {
		
		initialize(context);
		output = context;
		
		useDisplayNames=StringUtils.toBoolean(connectionSettings.get("usedisplaynames"), false);
		useSimpleNames=StringUtils.toBoolean(connectionSettings.get("usesimplenames"), false);
		getLookupFields=StringUtils.toBoolean(connectionSettings.get("getlookupfields"), true);
		normalizeSchema=StringUtils.toBoolean(connectionSettings.get("normalizeschema"), false);
		
		// With normalizeSchema on, the getlookupfields setting has no effect and lookup "_Name"
		// columns are always skipped.
		if (normalizeSchema) {
			getLookupFields=false;
		}

		SessionValidator validator = SessionValidator.forDeployment(deploymentType);

		try {
			fetchEntities(context, validator);
		} catch (OperationException ex) {
			// in case the session is expired, retry
			if (!StringUtils.contains(ex.getErrorMessage(), "The security context token is expired or is not valid")) {
				throw ExceptionFactory.create("CoreException", StringUtils.stackTraceString(ex), new Object[0]);
			}
			// Clearing the expiry time before the single retry lets login in the second
			// fetchEntities start a new session; if the retry fails as well, its exception
			// propagates.
			connectionSettings.set("_expiredtime", "");
			fetchEntities(context, validator);
		}
	}
	
	/**
	 * The order matters: the metadata request must fill rows before the entity set is chosen, and
	 * rows is cleared again before the column request reuses it.
	 */
	private void fetchEntities(CrmContext context, SessionValidator validator) throws OperationException {
		
		rows.clear();
		settings.set("tablename", context.getParameter("Table"));
		
		((CrmExecutor)context).execute(new EntityMetadataRequest(), settings, this);
		
		// The table names are compared case-insensitively, and the first match supplies the
		// internal name used as the entity set.
		for (int i = 0; i < rows.size(); i++) {
			PropertyBag row = (PropertyBag)rows.get(i);
			if (row.get("tablename").toLowerCase().equals(context.getParameter("Table").toLowerCase())) {
				settings.set("entityset", resolveTableName(row.get("internaltablename")));
				break;
			}
		}
		
		// When nothing matched, the entity set is derived from the table parameter itself.
		if (StringUtils.isEmpty(settings.get("entityset"))) {
			settings.set("entityset", resolveTableName(context.getParameter("table")));
		}
		
		// The list member and campaign item entity sets get a combined key column later, so their
		// own key columns are not treated as keys.
		boolean isListMember = settings.get("entityset").equals("listmember");
		boolean isCampaignItem = settings.get("entityset").equals("campaignitem");
		
		rows.clear();
		try {
			// The lock is released in the finally block even when login or the request throws, and
			// each step is traced when a log file is set.
			cacheManager.acquireReadLock();
			
			if (!StringUtils.isEmpty(logFile)) {
				TraceLogger.getLogger(logFile).log(2, "[Connection: {0}] Acquired read lock", new String[] {settings.get("connectionid")});
			}
			
			login(validator);
			((CrmExecutor)context).execute(validator.build(), settings, this);
	
		} finally {
			cacheManager.releaseReadLock();
			
			if (!StringUtils.isEmpty(logFile)) {
				TraceLogger.getLogger(logFile).log(2, "[Connection: {0}] Released read lock", new String[] {settings.get("connectionid")});
			}
		}
		
		Vector mappings = new Vector();
		// Maps each lower-cased display name to the number of times it has been seen, so that
		// repeated names can be given a suffix.
		Hashtable dups=new Hashtable();
		
		for (int i=0; i < rows.size(); i++)	{
			
			ColumnMapping mapping=new ColumnMapping();
			PropertyBag row = (PropertyBag)rows.elementAt(i);
			String type = row.get("type");
			
			// When lookup fields are off, only the "_Name" companions of lookup, owner and
			// customer columns are dropped; the base columns stay.
			if (!getLookupFields && (type.equalsIgnoreCase("lookup") || type.equalsIgnoreCase("owner") || type.equalsIgnoreCase("customer"))) {
				if (row.get("schemaname").endsWith("_Name")) {
					continue;
				}
			}
			
			mapping.isKey = "false";
            String displayName = StringUtils.cleanName(row.get("displayname"));
            
            // The cleaned display name is used only when usedisplaynames is on and the name is not
            // empty; in every other case the schema name is used.
            if (StringUtils.isEmpty(displayName) || !useDisplayNames) {
            	displayName = row.get("schemaname");
            }
            
            if (row.get("key").toLowerCase().equals("true") && !isListMember && !isCampaignItem) {
            	
            	// NormalizeId defaults to true, so key columns are named Id unless the setting
            	// turns this off.
            	if (StringUtils.toBoolean(this.connectionSettings.get("NormalizeId"), true)) {
            		displayName="Id";
            	}
            	
            	mapping.isKey = "true";
                mapping.isReadOnly = "false";
                
            } else {
            	
            	// Status and State columns are always writable, while other columns take the
            	// readonly flag from the metadata.
            	mapping.isReadOnly = type.equals("Status") || type.equals("State") ? "false" : row.get("readonly");
            	
            }
            
            // For example, the names "name", "Name" and "NAME" become "name", "Name2" and "NAME3",
            // because the count is kept per lower-cased base name.
            if (dups.containsKey(displayName.toLowerCase())) {
            	String base=displayName;
                int sub=(Integer)dups.get(base.toLowerCase());
                sub++;
                displayName+=sub;
           		dups.remove(base.toLowerCase());
           		dups.put(base.toLowerCase(), sub);
           	} else {
           		dups.put(displayName.toLowerCase(), 1);
           	}
            
            if (useSimpleNames) {
            	mapping.columnName = StringUtils.toSimpleName(displayName);
            } else {
            	mapping.columnName = StringUtils.toNormalizedName(displayName);
            }
            
            mapping.internalColumnName = row.get("schemaname");
            mapping.originalName = row.get("logicalname");
            mapping.systemDataType = mapType(type);
            mapping.dataSourceDataType = type;
            mapping.description = row.get("description");
            mapping.values = row.get("values");
            mapping.scale = row.get("scale");
            
            // Numeric types take their size from the precision, and when no scale is given the
            // scale defaults to 2.
            if (type.equals("Money") || type.equals("Decimal") || type.equals("Float") || type.equals("Integer") || type.equals("Double") || type.equals("BigInt")) {
            	
            	mapping.columnSize = row.get("precision");
                
                if (StringUtils.isEmpty(mapping.scale)) {
                	mapping.scale = "2";
                }
                
            } else if (type.equals("Picklist") || type.equals("Status") || type.equals("State")) {
            	/* do nothing */;
            } else if ((type.equals("Lookup") || type.equals("Owner") || type.equals("Customer")) && mapping.columnName.endsWith("_Name")) {
            	// Lookup "_Name" columns are given a fixed size of 255; the test runs on the
            	// normalized column name.
            	mapping.columnSize = "255";
            } else if (!StringUtils.isEmpty(row.get("size"))) {
            	mapping.columnSize = row.get("size");
            }
            
            mappings.addElement(mapping);
		}
		
		// Sorting comes before the combined key is inserted, so that key always ends up as the
		// first column.
		Vector sorted = sortColumns(mappings);
		
		if (isListMember) {
			ColumnMapping mapping=new ColumnMapping();
			mapping.isKey = "true";
            mapping.columnName = "Id";
            // The combined key joins the two internal names with listSeparator, and its size is
            // fixed at 76.
            mapping.originalName = "listid_id" + this.listSeparator + "entityid_id";
            mapping.systemDataType = "string";
            mapping.dataSourceDataType = "Lookup" + this.listSeparator + "Lookup";
            mapping.internalColumnName = "listid_id" + this.listSeparator + "entityid_id";
            mapping.description = "This is the combined primary key. The format is listid_id|entityid_id. For instance, \"A6BFB396-25C8-E211-B712-000C29CEC65F|0C5BA23B-EDDE-E211-9C53-000C29CE15AD\"";
            mapping.isReadOnly = "true";
            mapping.columnSize = "76";
            sorted.insertElementAt(mapping, 0);
		}
		
		if (isCampaignItem) {
			ColumnMapping mapping=new ColumnMapping();
			mapping.isKey = "true";
            mapping.columnName = "Id";
            mapping.originalName = "campaignid_id" + this.listSeparator + "entityid";
            mapping.systemDataType = "string";
            mapping.dataSourceDataType = "Lookup" + this.listSeparator + "string";
            mapping.internalColumnName = "campaignid_id" + this.listSeparator + "entityid";
            mapping.description = "This is the combined primary key. The format is campaignid_id|entityid. For instance, \"A6BFB396-25C8-E211-B712-000C29CEC65F|0C5BA23B-EDDE-E211-9C53-000C29CE15AD\"";
            mapping.isReadOnly = "true";
            mapping.columnSize = "76";
            sorted.insertElementAt(mapping, 0);
		}
		
		for (int i = 0; i < sorted.size(); i++) {
			
			ColumnMapping mapping = (ColumnMapping)sorted.elementAt(i);
			// A null isKey counts as false, which guards the mappings built outside the main loop.
			boolean isKey = mapping.isKey == null ? false : StringUtils.toBoolean(mapping.isKey, false);
			
			output.addValue("ColumnName", mapping.columnName == null ? "" : mapping.columnName);
			output.addValue("InternalColumnName", mapping.internalColumnName == null ? "" : mapping.internalColumnName);
			output.addValue("OriginalName", mapping.originalName == null ? "" : mapping.originalName);
			output.addValue("SystemDataType", mapping.systemDataType == null ? "" : mapping.systemDataType);
			output.addValue("DataSourceDataType", mapping.dataSourceDataType == null ? "" : mapping.dataSourceDataType);
			output.addValue("Description", mapping.description == null ? "" : mapping.description);
			output.addValue("IsReadOnly", mapping.isReadOnly == null ? "" : mapping.isReadOnly);
			// Key columns are reported as owned by the database and generated by it; the other
			// columns report their readonly flag as the generated flag.
			output.addValue("IsOwnedByDB", isKey ? "true" : "false");
			output.addValue("IsDbGenerated", isKey ? "true" : (mapping.isReadOnly == null ? "" : mapping.isReadOnly));
			output.addValue("Values", mapping.values == null ? "" : mapping.values);
			output.addValue("Scale", mapping.scale == null ? "" : mapping.scale);
			output.addValue("ColumnSize", mapping.columnSize == null ? "" : mapping.columnSize);
			output.addValue("IsKey", isKey+"");
			
			// For key columns, nullability is the string form of !isKey, which is false here; all
			// other columns are nullable.
			if (isKey) {
				output.addValue("IS_NULLABLE", StringUtils.booleanToString(!isKey));
			} else {
				output.addValue("IS_NULLABLE", "true");
			}
			
			output.endRow();
		}
		
		String pseudoColumns=this.connectionSettings.get("pseudocolumns");
		if (pseudoColumns != null) {
			// The FetchXML and CallerId pseudo-columns are added only when the setting is exactly
			// "*=*"; they are registered with addPseudoColumn rather than ended as rows with
			// endRow.
			if(pseudoColumns.equals("*=*")) {
				
				output.addValue("ColumnName", "FetchXML");
				output.addValue("InternalColumnName", "FetchXML");
				output.addValue("OriginalName", "FetchXML");
				output.addValue("IsKey", "false");
				output.addValue("SystemDataType", "String");
				output.addValue("DataSourceDataType", "String");
				output.addValue("IsReadOnly", "false");
				output.addValue("Description", "The full value for the FetchXML. If this is specified in a SELECT query, the remainder of the WHERE clause will be ignored.");
				output.addValue("Normalized", "false");
				output.addPseudoColumn("FetchXML", "FetchXML");
				
				output.addValue("ColumnName", "CallerId");
				output.addValue("InternalColumnName", "CallerId");
				output.addValue("OriginalName", "CallerId");
				output.addValue("IsKey", "false");
				output.addValue("SystemDataType", "String");
				output.addValue("DataSourceDataType", "String");
				output.addValue("IsReadOnly", "false");
				output.addValue("Normalized", "false");
				output.addValue("Description", "Set the Caller Id to impersonate another user when making calls to Dynamics CRM. The specified user must have sufficient security privileges to make the request.");
				output.addValue("IS_NULLABLE", "true");
				output.addPseudoColumn("CallerId", "CallerId");
				
			}
		}
	}
	
	/**
	 * Insertion sort by column name using case-sensitive compareTo. For example, "b", "A" and "a"
	 * come out as "A", "a", "b".
	 */
	private Vector sortColumns(Vector cols) {
		Vector sorted=new Vector();
		boolean hasPk=false;
		ColumnMapping pk = null;
		
		for (int i=0; i < cols.size(); i++) {
			ColumnMapping col=(ColumnMapping)cols.elementAt(i);
			// When several mappings have isKey "true", only the last one is put in front, and the
			// earlier ones are left out of the result.
			if (col.isKey.equals("true")) {
                hasPk=true;
                pk=col;
            } else {
            	
                boolean added=false;
                for (int j=0; j<sorted.size(); j++) {
                    ColumnMapping col2=(ColumnMapping)sorted.elementAt(j);
                    if (col.columnName.compareTo(col2.columnName)<0) {
                        sorted.insertElementAt(col, j);
                        added=true;
                        break;
                    }
                }
                
                if (!added) {
                	sorted.add(col);
                }
            }
		}
		
		// The key goes in only after all other columns are sorted, so it stays at index 0.
		if (hasPk) {
			sorted.insertElementAt(pk, 0);
        }
		
		return sorted;
	}
	
	/**
	 * Callback for both requests; rows marked as keys are placed at the front so that key columns
	 * come before the others.
	 */
	public void collect(PropertyBag row) throws OperationException {
		if (row.get("key") != null && row.get("key").toLowerCase().equals("true")) {
			this.rows.insertElementAt(row,0);
		} else {
			rows.add(row);
		}
	}
	
}
