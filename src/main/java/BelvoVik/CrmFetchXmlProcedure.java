/*
 * Runs a read query against CRM and returns each result row to the calling context. execute takes
 * a shared read lock, logs in, and calls runQuery, which picks the single-join or multiple-join
 * path from the "_query" bag. Each path first calls loadMetadata to resolve the entity set, column
 * mappings and paging settings. It then builds FetchXML (or QueryExpression settings, or takes
 * caller-supplied FetchXML) and runs it with this object as the sink. collect gathers every
 * returned row into the shared rows vector, which the path then maps onto target rows and
 * parameters, calling nextRow once per row.
 */
package BelvoVik;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Runs a SELECT against CRM through FetchXML or a QueryExpression and returns the rows.
 */
public class CrmFetchXmlProcedure extends CrmOperation implements RequestSink,ResultCollector{

	/**
	 * Filled by collect during every executeQuery, metadata requests included.
	 */
	Vector rows = new Vector();
	/**
	 * Column mappings built by loadMetadata from attribute metadata. They are read for every
	 * result row to copy or translate values into context parameters. The vector is only appended
	 * to and never cleared.
	 */
	Vector columns = new Vector();

	/**
	 * Set by runQuery before any other step, because loadMetadata, applyPaging and both query
	 * paths read query through these fields.
	 */
	ServiceLocator languageService;
	PropertyBag query;

	/**
	 * The whole query runs under the read lock. If the first attempt fails because the security
	 * token expired, the cached expiry is cleared and login and query run exactly once more. Any
	 * exception thrown by that second attempt leaves the catch block as is and is not wrapped.
	 */
	public void execute(CrmContext context) throws OperationException {
		initialize(context);
		SessionValidator validator = SessionValidator.create(deploymentType);
		try {
			// Acquired before the try's work so that the finally block's release is paired with it
			// on every exit path, including the retry and the wrapped rethrow.
			ReadLockManager.acquireReadLock();

			if (!StringUtils.isBlank(logFile)) {
				Logger.getLogger(logFile).log(2, "[Connection: {0}] Acquired read lock", new String[]{settings.getValue("connectionid")});
			}

			login(validator);
			runQuery(context, validator);
		} catch (OperationException e) {
			// The retry is chosen only by matching this text inside the exception message.
			// Blanking "_expiredtime" before the second login lets it obtain a fresh token instead
			// of reusing the cached one.
			if (StringUtils.containsText(e.getMessage(), "The security context token is expired or is not valid")) {
				connectionSettings.setValue("_expiredtime", "");
				login(validator);
				runQuery(context, validator);
			} else {
				// Every other OperationException is rethrown as a "CoreException" that carries the
				// original message text.
				throw ExceptionFactory.create("CoreException", StringUtils.toMessage(e), new Object[] {});
			}
		} finally {
			ReadLockManager.releaseReadLock();

			if (!StringUtils.isBlank(logFile)) {
				Logger.getLogger(logFile).log(2, "[Connection: {0}] Released read lock", new String[]{settings.getValue("connectionid")});
			}
		}
	}

	/**
	 * The query bag is fetched from the "language.service" service under the key "_query".
	 * IS_MULTIPLE_JOIN (false when blank) decides whether a single join or a chain of joins is
	 * built.
	 */
	private void runQuery(CrmContext context, SessionValidator validator) throws OperationException {
		languageService = (ServiceLocator) context.getService("language.service");

		query = languageService.lookup("_query");
		if (!StringUtils.toBoolean(query.getValue("IS_MULTIPLE_JOIN"),  false)) {
			runSingleQuery(context, validator);
		} else {
			runMultipleJoinQuery(context, validator);
		}
	}

	/**
	 * Builds and runs the query for zero or one joined table, then emits every row from the paging
	 * start index. loadMetadata must run first: it sets entityset, fills columns and writes offset
	 * and top, and all later steps read these.
	 */
	private void runSingleQuery(CrmContext context, SessionValidator validator) throws OperationException {
		// load metadata
		String keyPair = loadMetadata(context);
		// loadMetadata returns "internal%SEP%logical". Index 0 is the key column as stored in CRM,
		// and index 1 is the name exposed to callers.
		String primaryKeyInternal = StringUtils.split(keyPair, "%SEP%")[0];
		String primaryKeyLogical = StringUtils.split(keyPair, "%SEP%")[1];

		// Defaults to true, so option-set values are translated through reverseOptionValue unless
		// the connection turns this off.
		boolean usePickListValue = StringUtils.toBoolean(connectionSettings.getValue("UseNameForPickListValue"),  true);

		// query method: queryexpression, xml
		int usingFetchXML = 1;
		// FetchXML is the default. Only a QueryMethod of "queryexpression", in any case, switches
		// to the QueryExpression builder.
		if (!StringUtils.isBlank(connectionSettings.getValue("QueryMethod"))) {
			if (connectionSettings.getValue("QueryMethod").toLowerCase().equals("queryexpression")) {
				usingFetchXML = 0;
			}
		}

		String primaryEntityTable = "", primaryEntityTableKey = "";

		String leftKey = "", rightKey = "";
		String leftKeyTable = "";

		boolean isJoin = StringUtils.toBoolean(query.getValue("isJoin"),  false);
		// Any non-blank AGGREGATE value marks the query as aggregate. Its text is also placed
		// verbatim as attributes of the fetch element below.
		int isAggregate = StringUtils.isBlank(query.getValue("AGGREGATE")) ? 0 : 1;

		// A caller-supplied "fetchxml" parameter takes priority over both builders.
		if(StringUtils.isBlank(context.getParameter("fetchxml"))){
		  if(usingFetchXML!=0){

			 String joinTag = "";

			 if(isJoin){
			   primaryEntityTable = (settings.getValue("entityset")).toLowerCase();
			   leftKeyTable = query.getValue("JoinTable").toLowerCase();

			   leftKey = query.getValue("JOIN_CRITERIA_LEFT").toLowerCase();
			   rightKey = query.getValue("JOIN_CRITERIA_RIGHT").toLowerCase();
			   String joinType = query.getValue("JoinType").toLowerCase();

			   // Either side of the criterion may name the primary table. For example, entityset
			   // "alpha", JoinTable "beta" and criteria "alpha.alphaid" = "beta.parentid" give
			   // primaryEntityTableKey "alphaid" and leftKey "parentid" in either order. A
			   // criterion whose sides do not start with these two table names is rejected.
			   if(leftKey.startsWith(primaryEntityTable) && rightKey.startsWith(leftKeyTable)){
			   primaryEntityTableKey = leftKey.replace(primaryEntityTable + ".", "");
			   leftKey = rightKey.replace(leftKeyTable + ".", "");
					   }
			   else if(leftKey.startsWith(leftKeyTable) && rightKey.startsWith(primaryEntityTable)){
					leftKey = leftKey.replace(leftKeyTable + ".", "");
					primaryEntityTableKey = rightKey.replace(primaryEntityTable + ".", "");
				   }
				   else{
					   throw ExceptionFactory.create("ExecuteSelectException", "The table specified in the JOIN criteria does not match the tables in the JOIN.", new Object[]{});
					   }


			// The link-entity's from attribute names the joined table's column and its to
			// attribute names the primary table's column. With the example above this yields
			// from='parentid' name='beta' to='alphaid'.
			joinTag="    <link-entity from='" + leftKey + "' intersect='true' name='" + leftKeyTable + "' to='" + primaryEntityTableKey + "' visible='true' ";

			// Inner and natural joins use the default link type, and left or left outer joins
			// become link-type='outer'. Any other type raises an error before the query is sent.
			if(joinType.equalsIgnoreCase("inner") || joinType.equalsIgnoreCase("natural"))
				joinTag+=">\r\n";
			else if(joinType.equalsIgnoreCase("left") || joinType.equalsIgnoreCase("left outer"))
				joinTag+="link-type='outer'>\r\n";
			else
				throw ExceptionFactory.create("ExecuteSelectException", "{0} JOIN is not supported in the current version.", new Object[]{joinType.toUpperCase()});

			// JOIN_QUERY supplies the attribute and filter elements that go inside the
			// link-entity.
			joinTag+= query.getValue("JOIN_QUERY");
			joinTag+="    </link-entity>\r\n";


			// Flagged only when a join is present and name-based option values are on.
			if (usePickListValue) {
				settings.setValue("usepicklistvalue", "true");
			}
			}

			// FetchXML holds the primary entity's attribute and filter fragments, and the join tag
			// is appended after them inside the same entity element.
			String fetchXml = "<fetch version=\"1.0\" output-format=\"xml-platform\" mapping=\"logical\" distinct=\"false\" " + StringUtils.valueOrDefault(query.getValue("AGGREGATE"), "") + " >\r\n";
			fetchXml += "  <entity name=\"" + settings.getValue("entityset") + "\">\r\n";
			fetchXml += query.getValue("FetchXML");
			fetchXml += joinTag;
			fetchXml += "  </entity>\r\n</fetch>";

			// Stored in settings, from where validator.buildFetchXml() is handed to executeQuery
			// along with the same settings.
			settings.setValue("fetchxml", fetchXml);

			// rows collects every row handed to collect, so it must be emptied before
			// each query or the metadata rows left by loadMetadata would be returned as data.
			rows.clear();
			((CrmQueryContext)context).executeQuery(validator.buildFetchXml(), settings, this);
		  } else{
			// The QueryExpression path takes select, filter and ordering from the MSCRM values and
			// builds no join.
			settings.setValue("select",query.getValue("MSCRMSelect"));
			settings.setValue("query",query.getValue("MSCRMQuery"));
			settings.setValue("orderby",query.getValue("MSCRMOrderBy"));

			rows.clear();
			((CrmQueryContext)context).executeQuery(validator.buildQueryExpression(), settings, this);
		   }
		}else{
		   String fetchXmlString = context.getParameter("fetchxml");
		   // Accepted only if the text contains an entity element for the resolved entity set, in
		   // double or single quotes. The supplied text is lowercased before the search but the
		   // entityset value is not.
		   if(fetchXmlString.toLowerCase().indexOf("<entity name=\""+settings.getValue("entityset")+"\">")>=0 || fetchXmlString.toLowerCase().indexOf("<entity name='"+settings.getValue("entityset")+"'>")>=0){
			settings.setValue("fetchxml",fetchXmlString);
			rows.clear();
			((CrmQueryContext)context).executeQuery(validator.buildFetchXml(), settings, this);
		   }else{
			throw ExceptionFactory.create("ExecuteSelectException", "The FetchXML specified does not correspond to the {0} table selected. Select data from the same table as the FetchXML is designed to return data from.", new Object[]{context.getParameter("table") });
		   }
		}

		ColumnMapping column = null;
		ResultRow row = null;
		int start = 0;

		// The offset skips rows only on the first page, when no rows@next token came in. For
		// example, offset 7 gives start 6, so the first six returned rows are dropped. applyPaging
		// then set top to 16, which leaves ten rows.
		if ((StringUtils.isBlank(context.getParameter("rows@next"))) && (!StringUtils.isBlank(settings.getValue("offset"))) && (StringUtils.toInt(settings.getValue("offset")) > 0)){
			start = StringUtils.toInt(settings.getValue("offset")) -1;
		}

		for(int j = start; j < rows.size(); j++){
			if(isJoin){
				String entitySet = settings.getValue("entityset");
				String rightTable = query.getValue("JoinTable").toLowerCase();

				// Looked up again for each row. These lists decide which joined or primary column
				// is renamed to "id".
				String[] originalLeftKeys   = getPrimaryKeys(context, entitySet);
				String[] originalRightKeys  = getPrimaryKeys(context, rightTable);

				row = (ResultRow) rows.elementAt(j);
				ResultRow targetRow = context.getResultRowContext().getTargetRow();

				HashMap fields = row.getValues();
				Enumeration fieldNames = StringUtils.keysOf(fields);
				while (fieldNames.hasMoreElements())
				{
					String fieldName = (String) fieldNames.nextElement();
					Vector values = (Vector)fields.get(fieldName);
					fieldName = StringUtils.replace(fieldName,"crm:","");

					// With types on, joined-table fields arrive prefixed with the primary table's
					// join column. For example, "alphaid_name" becomes "beta_name", and the joined
					// table's key column, which is leftKey here, becomes "beta_id". "alphaid_id"
					// is excluded so it falls to the primary-table branch.
					if(fieldName.startsWith(primaryEntityTableKey + "_") && !fieldName.equalsIgnoreCase(primaryEntityTableKey + "_id") && useTypes){
						String attributeName = StringUtils.replace(fieldName,primaryEntityTableKey + "_","");
						String primaryKeyLeft;
						if(leftKey.endsWith("id")){
							primaryKeyLeft = StringUtils.isBlank(leftKey) ? rightTable + "id" : leftKey;
						}
						else{
							primaryKeyLeft = rightTable + "id";
						}

						if(attributeName.equalsIgnoreCase(primaryKeyLeft))
							attributeName = "id";
						targetRow.putValue(rightTable + "_" + attributeName, values.get(0).toString());
					}
					else if(fieldName.startsWith(rightTable + "_") && !useTypes){
						// Without types, joined fields carry the joined table's own name as
						// prefix. Only the column found among that table's primary keys is renamed
						// to "id".
						String attributeName = StringUtils.replace(fieldName,rightTable + "_","");
						String attributeNameInternal = "";

						// find the join table's key column
						if(originalRightKeys != null){
							for(int k = 0; k < originalRightKeys.length; k++){
								if(attributeName.equalsIgnoreCase(originalRightKeys[k])){
									attributeNameInternal = originalRightKeys[k];
									break;
								}
							}
						}
						else{
							if(leftKey.endsWith("id")){
								attributeNameInternal = StringUtils.isBlank(leftKey) ? rightTable + "id" : leftKey;
							}
							else{
								attributeNameInternal = rightTable + "id";
							}
						}

						if(attributeName.equalsIgnoreCase(attributeNameInternal))
						{
							attributeName = "id";
						}
						targetRow.putValue(rightTable + "_" + attributeName, values.get(0).toString());
					}
					else{
						// Any other field belongs to the primary table and is written as
						// "<entityset>_<field>". The primary key becomes "id", so "alphaid" is
						// stored as "alpha_id".
						String lastTableKey = entitySet + "id";
						if(originalLeftKeys != null){
							for(int k = 0; k < originalLeftKeys.length; k++){
								if(fieldName.equalsIgnoreCase(originalLeftKeys[k])){
									lastTableKey = originalLeftKeys[k];
									break;
								}
							}
						}
						else{
							if(leftKey.endsWith("id"))
								if(fieldName.equalsIgnoreCase(lastTableKey) || fieldName.equalsIgnoreCase(primaryEntityTableKey))
									fieldName = "id";
							}


						if(fieldName.equalsIgnoreCase(lastTableKey))
							fieldName = "id";
						targetRow.putValue(entitySet + "_" + fieldName, values.get(0).toString());
						// For aggregate queries the row's full value map is also copied, so
						// aggregate aliases reach the target row unprefixed.
						if (isAggregate != 0)
							targetRow.putValues(row.getValues());
						}
				  }
			} else {
				// Without a join, the row's values are copied across unchanged.
				row = (ResultRow) rows.elementAt(j);
				ResultRow targetRow = context.getResultRowContext().getTargetRow();
				targetRow.putValues(row.getValues());
			}

			// Only mapped columns with a non-blank value set a parameter under the normalized
			// target name. Option-set columns are translated when name-based values are on.
			for(int i = 0; i < columns.size(); i++){
				column = (ColumnMapping) columns.elementAt(i);

				if (!(StringUtils.isBlank(row.getValue(column.sourceColumn)))) {
					if(usePickListValue && !(StringUtils.isBlank(column.values)))
						context.setParameter(StringUtils.normalizeName(column.targetColumn), reverseOptionValue(column.dataType, row.getValue(column.sourceColumn), column.values));
					else
					context.setParameter(StringUtils.normalizeName(column.targetColumn), row.getValue(column.sourceColumn));
				}
			}
			// A composite key lists its columns joined by LIST_SEPARATER. The row values of those
			// columns are joined with ID_SEPARATER, in the same order, into one value for the
			// logical key name.
			if (primaryKeyInternal.contains(LIST_SEPARATER)) {
					String[] idParts = StringUtils.split(primaryKeyInternal, LIST_SEPARATER);
					String key = "";
					for (int k = 0; k < idParts.length; k++) {
						if (!(k == 0)) {
							key += ID_SEPARATER;
						}
						key += row.getValue(idParts[k]);
					}
					context.setParameter(StringUtils.normalizeName(primaryKeyLogical), key);
				}
				// Passes the continuation token through on each row before nextRow emits it.
				context.setParameter("rows@next", row.getValue("rows@next"));
				context.nextRow();
			}

	}
	
	/**
	 * Builds nested link-entity elements for a chain of joins and leaves the row mapping to
	 * fillResults. Each join's key pair is recorded in joinPairs in the same order as
	 * MULTIPLE_JOIN_TABLES, so that fillResults can pair them up by index.
	 */
	private void runMultipleJoinQuery(CrmContext context, SessionValidator validator) throws OperationException {
		// load metadata
		String keyPair = loadMetadata(context);
		String primaryKeyInternal = StringUtils.split(keyPair, "%SEP%")[0];
		String primaryKeyLogical = StringUtils.split(keyPair, "%SEP%")[1];

		boolean usePickListValue = StringUtils.toBoolean(connectionSettings.getValue("UseNameForPickListValue"),  true);

		// query method: queryexpression, xml
		int usingFetchXML = 1;
		if (!StringUtils.isBlank(connectionSettings.getValue("QueryMethod"))) {
			if (connectionSettings.getValue("QueryMethod").toLowerCase().equals("queryexpression")) {
				usingFetchXML = 0;
			}
		}

		String primaryEntityTable = "", primaryEntityTableKey = "";

		String leftKey = "", rightKey = "";

		// Each entry is "parentColumn%SEP%joinedColumn" for one join. It is filled only on the
		// FetchXML path when a join is present.
		Vector joinPairs = new Vector();
		boolean isJoin = StringUtils.toBoolean(query.getValue("isJoin"),  false);

		if(StringUtils.isBlank(context.getParameter("fetchxml"))) {
		    if (usingFetchXML!=0) {
			 String joinTag = "";

			 if (isJoin) {
			   primaryEntityTable = (settings.getValue("entityset")).toLowerCase();
			   // These comma lists are parallel: position i describes the same join in each list.
			   // The MULTIPLE_JOIN_QUERY fragments, split on %SEP%, follow the same positions.
			   String[] joinTables = StringUtils.split(query.getValue("MULTIPLE_JOIN_TABLES").toLowerCase(), ",");
			   String[] joinMultipleLeft = StringUtils.split(query.getValue("JOIN_MULTIPLE_LEFT").toLowerCase(), ",");
			   String[] joinMultipleRight = StringUtils.split(query.getValue("JOIN_MULTIPLE_RIGHT").toLowerCase(), ",");
			   String[] joinMultipleType = StringUtils.split(query.getValue("MULTIPLE_JOIN_TYPE").toLowerCase(), ",");
			   // openedLinks is a stack of the table names whose link-entity tags are still open,
			   // and opennedLinkNumber is its size.
			   int opennedLinkNumber = 0;
			   Vector openedLinks = new Vector();
			   String[] multipleJoinQuery = StringUtils.split(query.getValue("MULTIPLE_JOIN_QUERY"), "%SEP%");

			   for (int i=0; i< joinTables.length; i++) {

				// From the second join on, a criterion that names the current parent table closes
				// the previous link-entity, so the new one becomes its sibling. Otherwise the
				// other table in the criterion becomes the parent: the links opened below it are
				// closed and the new link nests inside it.
				if (i != 0) {
					if (joinMultipleLeft[i].startsWith(primaryEntityTable) || joinMultipleRight[i].startsWith(primaryEntityTable)) {
						/* close the previous link-entity tag */
						joinTag += "    </link-entity>\r\n";
						opennedLinkNumber--;
						openedLinks.remove(opennedLinkNumber);
						} else {
							// For example, with primary "a" and joins "a.x=b.y" then "b.z=c.w",
							// the second criterion does not start with "a". The parent becomes
							// "b", which is already the top of the stack. Nothing is closed, and
							// c's link nests inside b.
							if (joinMultipleLeft[i].startsWith(joinTables[i]))
							primaryEntityTable = StringUtils.split(joinMultipleRight[i], ".")[0];
							else
							primaryEntityTable = StringUtils.split(joinMultipleLeft[i], ".")[0];
							/* close the link-entity tags opened below the new parent */
							while (opennedLinkNumber > 0 && !openedLinks.get(opennedLinkNumber - 1).equals(primaryEntityTable)) {
								joinTag += "    </link-entity>\r\n";
								opennedLinkNumber--;
								openedLinks.remove(opennedLinkNumber);
							}
							}
							}

				// primaryEntityTable here is the current parent, which may have moved to an
				// earlier joined table. The tests are prefix matches on "table." names.
				if (joinMultipleLeft[i].startsWith(primaryEntityTable) && joinMultipleRight[i].startsWith(joinTables[i])) {
					rightKey = joinMultipleLeft[i].replace(primaryEntityTable + ".", "");
					leftKey = joinMultipleRight[i].replace(joinTables[i] + ".", "");

					joinPairs.add(rightKey + "%SEP%" + leftKey);
				} else {
					if (joinMultipleLeft[i].startsWith(joinTables[i]) && joinMultipleRight[i].startsWith(primaryEntityTable)) {
						leftKey = joinMultipleLeft[i].replace(joinTables[i] + ".", "");
						rightKey = joinMultipleRight[i].replace(primaryEntityTable + ".", "");

						joinPairs.add(rightKey + "%SEP%" + leftKey);
							} else  {
							throw ExceptionFactory.create("ExecuteSelectException", "The table specified in the JOIN criteria does not match the tables in the JOIN.", new Object[]{});
						}
						}


						// The from attribute names the joined table's column and the to attribute
						// names the parent's column, in the same way as the single-join tag.
						joinTag+="    <link-entity from='" + leftKey + "' intersect='true' name='" + joinTables[i] + "' to='" + rightKey + "' visible='true' ";
						String joinType = joinMultipleType[i];
						if (joinType.equalsIgnoreCase("inner") || joinType.equalsIgnoreCase("natural")) {
							joinTag+=">\r\n";
						} else {
							if (joinType.equalsIgnoreCase("left") || joinType.equalsIgnoreCase("left outer"))
							joinTag+="link-type='outer'>\r\n";
							else
							throw ExceptionFactory.create("ExecuteSelectException", "{0} JOIN is not supported in the current version.", new Object[]{joinType.toUpperCase()});
						}
						// Pushed after the opening tag so that later criteria can close back to
						// this table or nest inside it.
						opennedLinkNumber++;
						openedLinks.add(joinTables[i]);

						// Every join needs a fragment at its index in MULTIPLE_JOIN_QUERY.
						joinTag+= multipleJoinQuery[i] + "\r\n";
					}

				if (usePickListValue) {
					settings.setValue("usepicklistvalue", "true");
				}
					/* close all link-entity tags still open */
					for (int i=0; i< opennedLinkNumber; i++) {
						// Any tags still open after the last join are closed here, so the entity
						// element stays balanced.
						joinTag += "    </link-entity>\r\n";
					}
				}

				// The fetch element is assembled the same way as on the single-join path.
				String fetchXml = "<fetch version=\"1.0\" output-format=\"xml-platform\" mapping=\"logical\" distinct=\"false\" " + StringUtils.valueOrDefault(query.getValue("AGGREGATE"), "") + " >\r\n";
				fetchXml += "  <entity name=\"" + settings.getValue("entityset") + "\">\r\n";
				fetchXml += query.getValue("FetchXML");
				fetchXml += joinTag;
				fetchXml += "  </entity>\r\n</fetch>";

				settings.setValue("fetchxml", fetchXml);

				rows.clear();
				((CrmQueryContext)context).executeQuery(validator.buildFetchXml(), settings, this);
			  } else {
				  settings.setValue("select",query.getValue("MSCRMSelect"));
				  settings.setValue("query",query.getValue("MSCRMQuery"));
				  settings.setValue("orderby",query.getValue("MSCRMOrderBy"));

				  rows.clear();
				  ((CrmQueryContext)context).executeQuery(validator.buildQueryExpression(), settings, this);
			   }
			} else {
				// The caller's FetchXML is used unchanged, so joinPairs stays empty on this path.
				String fetchXmlString = context.getParameter("fetchxml");
				if(fetchXmlString.toLowerCase().indexOf("<entity name=\""+settings.getValue("entityset")+"\">")>=0 || fetchXmlString.toLowerCase().indexOf("<entity name='"+settings.getValue("entityset")+"'>")>=0) {
				settings.setValue("fetchxml",fetchXmlString);
				rows.clear();
				((CrmQueryContext)context).executeQuery(validator.buildFetchXml(), settings, this);
				} else {
					throw ExceptionFactory.create("ExecuteSelectException", "The FetchXML specified does not correspond to the {0} table selected. Select data from the same table as the FetchXML is designed to return data from.", new Object[]{context.getParameter("table") });
				}
			   }
			// Row mapping runs here, after executeQuery has filled rows through collect.
			fillResults(context, joinPairs, primaryKeyInternal, primaryKeyLogical);
		}
		/**
		 * Issues two metadata requests through collect: one resolves the entity set, and the other
		 * builds columns, type-cache entries and the key. It ends by setting paging. The result is
		 * "internal%SEP%logical" for the key column.
		 */
		private String loadMetadata(CrmContext context) throws OperationException {

			Boolean useDisplayNames = StringUtils.toBoolean(connectionSettings.getValue("usedisplaynames"), false);
			Boolean useSimpleNames = StringUtils.toBoolean(connectionSettings.getValue("usesimplenames"), false);

			// The table name in settings is what the entity metadata request reads.
			settings.setValue("tablename", context.getParameter("Table"));
			((CrmQueryContext)context).executeQuery(new EntityMetadataRequest(), settings, this);

			ColumnMapping column;
			ResultRow row;
			String primaryKeyInternal = "", primaryKeyLogical = "";

			for(int i = 0; i < rows.size(); i++){
				row = (ResultRow) rows.get(i);
				// The first metadata row whose tablename matches the requested table, ignoring
				// case, supplies the internal name for both entityset and query:table.
				if (row.getValue("tablename").toLowerCase().equals(context.getParameter("Table").toLowerCase())) {
					settings.setValue("entityset", resolveTableName(row.getValue("internaltablename")));
					settings.setValue("query:table", resolveTableName(row.getValue("internaltablename")));
					break;
				}
			}

			// If no row matched, the table parameter itself is resolved instead.
			if (StringUtils.isBlank(settings.getValue("entityset"))) {
				settings.setValue("entityset", resolveTableName(context.getParameter("table")));
				settings.setValue("query:table", resolveTableName(context.getParameter("table")));
			}

			// Cleared so the attribute loop below sees only attribute rows.
			rows.clear();
			((CrmQueryContext)context).executeQuery(new AttributeMetadataRequest(), settings, this);

			for(int i = 0; i < rows.size(); i++){
				row = (ResultRow) rows.get(i);
				column = new ColumnMapping();

				column.dataType = row.getValue("datasourcedatatype").toLowerCase();
				column.sourceColumn = row.getValue("internalcolumnname").toLowerCase();
				column.targetColumn = row.getValue("columnname").toLowerCase();
				column.values = row.getValue("values");
				// With simple or display names on, every column whose exposed name differs is
				// mapped. Otherwise only option-set and key columns are mapped, since other values
				// already carry the right names.
				if ((useSimpleNames || useDisplayNames) && !column.sourceColumn.equals(column.targetColumn)) {
					columns.add(column);
				} else {
					if (!(StringUtils.isBlank(column.values)) || StringUtils.toBoolean(row.getValue("iskey"), false))
						columns.add(column);
					}

					// For Lookup, Owner and Customer columns, a trailing "_id" is stripped before
					// caching the type: "parentid_id" is cached as "cache:parentid".
					// Composite-name columns are not cached.
					String columnName = row.getValue("internalcolumnname");
					if (!columnName.contains(LIST_SEPARATER)) {
					  if (row.getValue("datasourcedatatype").equals("Lookup") || row.getValue("datasourcedatatype").equals("Owner") || row.getValue("datasourcedatatype").equals("Customer")) {
						 if (columnName.toLowerCase().endsWith("_id")) {
							columnName = columnName.substring(0, columnName.length() - 3);
						 }
					}
					settings.setValue("cache:" + columnName, row.getValue("datasourcedatatype"));
				}

				// If several rows are marked as key, the last one wins.
				if (StringUtils.toBoolean(row.getValue("iskey"), false)) {
					primaryKeyInternal = column.sourceColumn;
					primaryKeyLogical = column.targetColumn;
				}
			}
			applyPaging();
			return primaryKeyInternal + "%SEP%" + primaryKeyLogical;
		}

		/**
		 * Converts the query's offset and limit into the offset, top and pagecount settings. The
		 * page size defaults to 5000. Nothing is written for offset or top when no limit is given,
		 * and the numbers assume offset and limit are non-negative.
		 */
		private void applyPaging() throws OperationException {
			int numberPerPage = 5000;
			if (!StringUtils.isBlank(connectionSettings.getValue("pagesize"))){
				numberPerPage = StringUtils.toInt(connectionSettings.getValue("pagesize"));
			}
			int offset = 0;
			if (!StringUtils.isBlank(query.getValue("offset"))) {
				offset = StringUtils.toInt(query.getValue("offset"));
			}
			int startPageNumber = 5000;
			String startPageCount = null;
			int startTopCount;

			if (!StringUtils.isBlank(query.getValue("limit"))){
				int limit = StringUtils.toInt(query.getValue("limit"));

				// With page size 5000, offset 12000 and limit 10, the offset is 2000, the page
				// count is 3 and top is 2009. With offset 10000, the offset is 5000, the page
				// count is 2 and top is 5009.
				if(offset >= numberPerPage){
					if(offset % numberPerPage == 0){
						startPageNumber = numberPerPage;
						startPageCount = "" + offset/numberPerPage;
						startTopCount = startPageNumber + limit - 1;

						settings.setValue("top", "" + startTopCount);
					}
					else{
						startPageNumber = offset % numberPerPage;
						startPageCount = "" + (offset/numberPerPage + 1);
						startTopCount = startPageNumber + limit - 1;

						settings.setValue("top", "" + startTopCount);
				}
				settings.setValue("offset", "" + startPageNumber);
			}
			else{
				// Below one page, the offset is kept: offset 0 with limit 10 gives top 10, and
				// offset 7 with limit 10 gives top 16.
				settings.setValue("offset", "" + offset);
				if(offset == 0){
					startTopCount = limit;
				}
				else
					startTopCount = offset + limit - 1;

				settings.setValue("top", "" + startTopCount);
				}
			}
			// The computed page count never overwrites one already in settings, and it exists only
			// for offsets of at least a full page.
			if (StringUtils.isBlank(settings.getValue("pagecount")) && (startPageCount != null)) //startPageCount works only when limit set
				settings.setValue("pagecount", startPageCount);
		}

	/**
	 * Maps the rows gathered for a multiple-join query onto the target row and parameters, one
	 * nextRow per row from the paging start. It relies on joinPairs lining up with
	 * MULTIPLE_JOIN_TABLES by index.
	 */
	private void fillResults(CrmContext context, Vector joinPairs, String primaryKeyInternal, String primaryKeyLogical) throws OperationException {
		boolean usePickListValue = StringUtils.toBoolean(connectionSettings.getValue("UseNameForPickListValue"),  true);

		int isAggregate = StringUtils.isBlank(query.getValue("AGGREGATE")) ? 0 : 1;
		ColumnMapping column = null;
		ResultRow row = null;
		boolean isJoin = StringUtils.toBoolean(query.getValue("isJoin"),  false);
		int start = 0;

		// The start index is computed the same way as on the single-join path.
		if ((StringUtils.isBlank(context.getParameter("rows@next"))) && (!StringUtils.isBlank(settings.getValue("offset"))) && (StringUtils.toInt(settings.getValue("offset")) > 0)){
			start = StringUtils.toInt(settings.getValue("offset")) -1;
		}

		for(int j = start; j < rows.size(); j++){
			if(isJoin){
				String entitySet = settings.getValue("entityset");
				String rightTables = query.getValue("MULTIPLE_JOIN_TABLES").toLowerCase();


				// The key columns are looked up for each row: once for the primary table, and once
				// per joined table, keyed by its lowercase name.
				String[] originalLeftKeys   = getPrimaryKeys(context, entitySet);
				Hashtable joinTableKeys = new Hashtable();

				if(!StringUtils.isBlank(rightTables)) {
					String joinTables[] = StringUtils.split(rightTables, ",");

					for (int i=0; i< joinTables.length; i++) {
						joinTableKeys.put(joinTables[i], getPrimaryKeys(context, joinTables[i]));
					}
				}

				row = (ResultRow) rows.elementAt(j);
				ResultRow targetRow = context.getResultRowContext().getTargetRow();

				HashMap fields = row.getValues();
				Enumeration fieldNames = StringUtils.keysOf(fields);
				while (fieldNames.hasMoreElements())
				{
					String fieldName = (String) fieldNames.nextElement();
					Vector values = (Vector)fields.get(fieldName);
					fieldName = StringUtils.replace(fieldName,"crm:","");

					// Each field is tested against the joins in order, and the first joined table
					// whose prefix matches takes it; a field that no join takes belongs to the
					// primary table.
					for (int i = 0; i < joinPairs.size(); i ++) {
						// Pair i and table name i describe the same join, as recorded in order by
						// runMultipleJoinQuery.
						String rightKey = StringUtils.split((String)joinPairs.get(i), "%SEP%")[0];
						String leftKey = StringUtils.split((String)joinPairs.get(i), "%SEP%")[1];
						String rightTable = StringUtils.split(rightTables, ",")[i];

						// With types on, a field prefixed by this join's parent column belongs to
						// table i. The joined column is renamed "id", and the break stops the
						// later joins from also claiming the field.
						if(fieldName.startsWith(rightKey + "_") && !fieldName.equalsIgnoreCase(rightKey + "_id") && useTypes){
							String attributeName = StringUtils.replace(fieldName,rightKey + "_","");
							String primaryKeyLeft;
							if(leftKey.endsWith("id")){
								primaryKeyLeft = StringUtils.isBlank(leftKey) ? rightTable + "id" : leftKey;
							}
							else{
								primaryKeyLeft = rightTable + "id";
							}
							if(attributeName.equalsIgnoreCase(primaryKeyLeft))
								attributeName = "id";
							targetRow.putValue(rightTable + "_" + attributeName, values.get(0).toString());
							break;
						}
						else if(fieldName.startsWith(rightTable + "_") && !useTypes){
							String attributeName = StringUtils.replace(fieldName,rightTable + "_","");
							String attributeNameInternal = "";

							// find the join table's key column
							String[] originalRightKeys = (String[]) joinTableKeys.get(rightTable);
							if(originalRightKeys != null){
								for(int k = 0; k < originalRightKeys.length; k++){
									if(attributeName.equalsIgnoreCase(originalRightKeys[k])){
										attributeNameInternal = originalRightKeys[k];
										break;
									}
								}
							}
							else{
								if(leftKey.endsWith("id")){
									attributeNameInternal = StringUtils.isBlank(leftKey) ? rightTable + "id" : leftKey;
								}
								else{
									attributeNameInternal = rightTable + "id";
								}
							}
							if(attributeName.equalsIgnoreCase(attributeNameInternal))
							{
								attributeName = "id";
							}
							targetRow.putValue(rightTable + "_" + attributeName, values.get(0).toString());
							break;
						}
						else if (i == joinPairs.size() - 1) {
							// Only after every join has declined the field, on the last pair, is
							// it written as a primary-table field. The primary key is renamed
							// "id".
							String lastTableKey = entitySet + "id";
							if(originalLeftKeys != null){
								for(int k = 0; k < originalLeftKeys.length; k++){
									if(fieldName.equalsIgnoreCase(originalLeftKeys[k])){
										lastTableKey = originalLeftKeys[k];
										break;
									}
								}
							}
							else{
								if(leftKey.endsWith("id"))
									if(fieldName.equalsIgnoreCase(lastTableKey) || fieldName.equalsIgnoreCase(rightKey))
										fieldName = "id";
							}


							if(fieldName.equalsIgnoreCase(lastTableKey))
								fieldName = "id";
							targetRow.putValue(entitySet + "_" + fieldName, values.get(0).toString());
							// Aggregate queries also copy the full value map here, in the same way
							// as on the single-join path.
							if (isAggregate != 0)
								targetRow.putValues(row.getValues());
						}
				  }
				}
			} else {
				row = (ResultRow) rows.elementAt(j);
				ResultRow targetRow = context.getResultRowContext().getTargetRow();
				targetRow.putValues(row.getValues());
			}

			// The column mapping, composite key and continuation token are handled exactly as in
			// runSingleQuery.
			for(int i = 0; i < columns.size(); i++){
				column = (ColumnMapping) columns.elementAt(i);

				if (!(StringUtils.isBlank(row.getValue(column.sourceColumn)))) {
					if(usePickListValue && !(StringUtils.isBlank(column.values)))
						context.setParameter(StringUtils.normalizeName(column.targetColumn), reverseOptionValue(column.dataType, row.getValue(column.sourceColumn), column.values));
					else
					context.setParameter(StringUtils.normalizeName(column.targetColumn), row.getValue(column.sourceColumn));
				}
			}
			// ID_SEPARATER joins the values of the composite key's parts.
			if (primaryKeyInternal.contains(LIST_SEPARATER)) {
					String[] idParts = StringUtils.split(primaryKeyInternal, LIST_SEPARATER);
					String key = "";
					for (int k = 0; k < idParts.length; k++) {
						if (!(k == 0)) {
							key += ID_SEPARATER;
						}
						key += row.getValue(idParts[k]);
					}
					context.setParameter(StringUtils.normalizeName(primaryKeyLogical), key);
				}
				context.setParameter("rows@next", row.getValue("rows@next"));
				context.nextRow();
			}

	}

	/**
	 * Returns a fixed info description of the inputs and outputs.
	 */
	public String describe() {
		StringBuffer buffer = new StringBuffer();

		buffer.append("<rsb:info");
		buffer.append("                     desc='Executes a stored procedure.'>");

		buffer.append("<input name='callerid'        desc='Caller Id.' />");
		buffer.append("<input name='*'               desc='Inputs may vary for various operations.' />");

		buffer.append("<output name='id'             desc='Id of the returned entity.' />");
		buffer.append("<output name='*'              desc='Entities may be returned with many values.' />");
		buffer.append("</rsb:info>");

		return buffer.toString();
	}

	/**
	 * Each result bag is treated as a ResultRowContext, and its target row is appended to rows.
	 * Both metadata requests and data queries therefore accumulate into the same vector until it
	 * is cleared.
	 */
	public void collect(PropertyBag bag) throws OperationException {
		ResultRow row = ((ResultRowContext)bag).getTargetRow();
		rows.add(row);
	}

}
