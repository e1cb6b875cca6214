/*
 * Turns a streamed XML description of an entity's attributes into AttributeInfo records.
 * startElement and endElement share a path string, the text collected since the last end tag, and
 * a set of per-attribute fields. Leaf elements fill those fields as they close. The closing
 * Attribute element then derives read-only state, precision, range, lengths and messages, hands
 * the attribute to addAttribute or linkedAttributes, and calls resetAttribute for the next one.
 * Parsing runs only inside Attributes or PrimaryKey, and some rules need AttributeType to have
 * closed before Options, MaxLength or Target.
 */
package BelvoVik;

class EntityMetadataParser extends MetadataParserBase {
    /**
     * Value of the current option. It is saved when its Value element closes, then used and
     * cleared when its label closes; resetAttribute does not touch it.
     */
    private String optionValue = "";
    /**
     * Survives resetAttribute, because it is read when the whole Attributes section closes to flag
     * the matching attribute.
     */
    private String primaryKeyName = "";
    private String description = "";
    private String displayName = "";
    private String logicalName = "";
    private String requiredMessage = "";
    private String schemaName = "";
    private String attributeType = "";
    private String validForCreate = "";
    private String validForRead = "";
    private String validForUpdate = "";
    private String readOnly = "";
    private String entityName = "";
    /**
     * Lookup targets one per line, or option rows of label, tab and value (plus tab and state for
     * Status), each ending in a newline.
     */
    private StringBuffer optionsText = new StringBuffer();
    /**
     * Comma-separated target names or option labels, used in the allowed-values sentences.
     */
    private StringBuffer targetsText = new StringBuffer();
    /**
     * -1 marks rangeValue, precision and maxLength as not yet set for the current attribute.
     */
    private int rangeValue = -1;
    private int precision = -1;
    private int maxLength = -1;
    private String precisionSource = "";
    private String maxValue = "";
    private String minValue = "";
    /**
     * Name of the option element expected under Options, chosen when Options opens from the
     * attribute type read so far.
     */
    private String optionLabelKind = "";
    private String attributeOf = "";

    private void resetAttribute()
    {
        this.description = "";
        this.displayName = "";
        this.logicalName = "";
        this.requiredMessage = "";
        this.schemaName = "";
        this.attributeType = "";
        this.validForCreate = "";
        this.validForRead = "";
        this.validForUpdate = "";
        this.readOnly = "";
        this.entityName = "";
        this.optionsText = new StringBuffer();
        this.targetsText = new StringBuffer();
        this.rangeValue = -1;
        this.precision = -1;
        this.maxLength = -1;
        this.precisionSource = "";
        this.maxValue = "";
        this.minValue = "";
        this.optionLabelKind = "";
        this.attributeOf = "";
    }

    @Override
    public void startElement(String namespace, String localName, String qname, boolean atts)
    {
        // Either section start turns parsing on; elements outside these sections are skipped by
        // both handlers, path tracking included.
        if (localName.equals("Attributes"))
            this.inSection = true;

        if (localName.equals("PrimaryKey"))
            this.inSection = true;

        if (this.inSection)
        {
            String elementName = toElementName(localName);

            // Each open element adds one segment and endElement removes it again, so path names
            // the element chain from the section root, e.g.
            // /Attributes/Attribute/AttributeType/Value.
            this.path.append("/" + elementName);

            if (elementName.equals("Options"))
            {
                // Because attributeType must already be known here, AttributeType has to close
                // before Options opens. Otherwise the plain Option name is used, and the Status or
                // State option paths will not match.
                this.optionLabelKind = "Option";

                if (this.attributeType.equals("Status"))
                {
                    this.optionLabelKind = "StatusOption";
                }

                if (this.attributeType.equals("State"))
                {
                    this.optionLabelKind = "StateOption";
                }
            }
        }
    }

    @Override
    public void endElement(String namespace, String localName, String qname, boolean atts)
    {
        if (this.inSection)
        {
            try
            {
                // Leaving PrimaryKey switches the section off, but this block is already running,
                // so the path segment is still removed below.
                if (localName.equals("PrimaryKey"))
                {
                    this.primaryKeyName = this.text.toString();

                    this.inSection = false;
                }

                if (localName.equals("Attributes"))
                {
                    // Marking needs primaryKeyName, so PrimaryKey must close before Attributes,
                    // and it needs an entry under that name in attributes; otherwise nothing is
                    // flagged.
                    if (!StringUtil.isEmpty(this.primaryKeyName))
                    {
                        if (this.attributes.containsKey(this.primaryKeyName))
                        {
                            AttributeInfo attribute = this.attributes.get(this.primaryKeyName);

                            attribute.primaryKey = "true";
                        }
                    }

                    this.inSection = false;
                }

                if (localName.equals("EntityLogicalName"))
                {
                    this.entityName = this.text.toString();
                }

                if (localName.equals("LogicalName"))
                {
                    this.logicalName = this.text.toString();
                }

                if (localName.equals("SchemaName"))
                {
                    this.schemaName = this.text.toString();
                }

                if (localName.equals("ValidForCreate"))
                {
                    this.validForCreate = this.text.toString();
                }

                if (localName.equals("ValidForRead"))
                {
                    this.validForRead = this.text.toString();
                }

                if (localName.equals("ValidForUpdate"))
                {
                    this.validForUpdate = this.text.toString();
                }

                if (localName.equals("Precision"))
                {
                    this.precision = StringUtil.parseInt(this.text.toString());
                }

                if (localName.equals("PrecisionSource"))
                {
                    this.precisionSource = this.text.toString();
                }

                if (localName.equals("MaxValue"))
                {
                    this.maxValue = this.text.toString();
                }

                if (localName.equals("MinValue"))
                {
                    this.minValue = this.text.toString();
                }

                // MaxLength is kept only once the type is known to be Memo or String; for other
                // types this element is ignored.
                if ((localName.equals("MaxLength")) &&
                    ((this.attributeType.equals("Memo")) || (this.attributeType.equals("String"))))
                {
                    this.maxLength = StringUtil.parseInt(this.text.toString());
                }

                // Full-path tests single out labels that occur at several depths, while the
                // localName tests above accept their element anywhere in the section.
                if (this.path.toString().equals("/Attributes/Attribute/AttributeType/Value"))
                {
                    this.attributeType = this.text.toString();
                }

                if (this.path.toString().equals("/Attributes/Attribute/Description/UserLocLabel/Label"))
                {
                    this.description = this.text.toString();
                }

                if (this.path.toString().equals("/Attributes/Attribute/DisplayName/UserLocLabel/Label"))
                {
                    this.displayName = this.text.toString();
                }

                if ((localName.equals("Target")) &&
                    ((this.attributeType.equals("Owner")) || (this.attributeType.equals("Lookup")) || (this.attributeType.equals("Customer"))))
                {
                    if (this.targetsText.length() > 0)
                    {
                        this.targetsText.append(", ");
                    }

                    this.targetsText.append(this.text.toString());
                    this.optionsText.append(this.text.toString());
                    this.optionsText.append("\n");
                }

                // Example, with Value closing before Label: Value 1 then Label Active gives
                // targets "Active" and options "Active", a tab and "1". For Status, a following
                // State 0 adds a tab and "0", and closing the option element adds the newline.
                if (this.path.toString().equals("/Attributes/Attribute/Options/" + this.optionLabelKind + "/Label/UserLocLabel/Label"))
                {
                    if (this.targetsText.length() > 0)
                    {
                        this.targetsText.append(", ");
                    }

                    this.targetsText.append(this.text.toString());
                    this.optionsText.append(this.text.toString());
                    this.optionsText.append("\t");
                    this.optionsText.append(this.optionValue);
                    this.optionValue = "";
                }

                if (this.path.toString().equals("/Attributes/Attribute/Options/" + this.optionLabelKind + "/Value"))
                {
                    this.optionValue = this.text.toString();
                }

                if (this.path.toString().equals("/Attributes/Attribute/Options/" + this.optionLabelKind))
                {
                    this.optionsText.append("\n");
                }

                if ((this.path.toString().equals("/Attributes/Attribute/Options/" + this.optionLabelKind + "/State")) &&
                    (this.attributeType.equals("Status")))
                {
                    this.optionsText.append("\t");
                    this.optionsText.append(this.text.toString());
                }

                if (localName.equals("AttributeOf"))
                {
                    this.attributeOf = this.text.toString();
                }

                if (localName.equals("Attribute"))
                {
                    // With logical name "name", schema "Name" is kept as spelled, while schema
                    // "FullName" becomes "name".
                    if (!this.logicalName.equalsIgnoreCase(this.schemaName))
                    {
                        this.schemaName = this.logicalName;
                    }

                    // Read-only only when the attribute is invalid for both create and update; any
                    // other text, empty included, leaves it writable.
                    this.readOnly = "false";

                    if ((this.validForCreate.equals("false")) && (this.validForUpdate.equals("false"))) {
                        this.readOnly = "true";
                    }

                    // Integer keeps its parsed precision (or -1). Money, Decimal and Float get one
                    // from resolvePrecision with the default and PrecisionSource, and all four
                    // then get a range from max, min and precision.
                    if ((this.attributeType.equals("Money")) || (this.attributeType.equals("Decimal")) || 
                    	(this.attributeType.equals("Float")) || (this.attributeType.equals("Integer"))) 
                    {
                        if (!this.attributeType.equals("Integer")) 
                        {
                            this.precision = resolvePrecision(this.precision, ColumnSizes.defaultPrecision, this.precisionSource);
                        }

                        this.rangeValue = computeRange(this.maxValue, this.minValue, this.precision);
                    }

                    // These fixed sizes override any MaxLength parsed earlier for the type.
                    if ((this.attributeType.equals("UniqueIdentifier")) || (this.attributeType.equals("PrimaryKey"))) 
                    {
                        this.maxLength = ColumnSizes.identifierLength;
                    } 
                    else if (this.attributeType.equals("Status")) 
                    {
                        this.maxLength = ColumnSizes.statusLength;
                    } 
                    else if (this.attributeType.equals("State")) 
                    {
                        this.maxLength = ColumnSizes.stateLength;
                    }

                    // Lookup types put the allowed targets into requiredMessage under the schema
                    // name plus _LogicalName. Option types append the same sentence to the
                    // description, which then starts with a space if it was empty.
                    if ((this.attributeType.equals("Owner")) || (this.attributeType.equals("Lookup")) || (this.attributeType.equals("Customer"))) 
                    {
                        this.requiredMessage = String.format("The %1$s column should have one of the following values (%2$s).", new Object[] { this.schemaName + "_LogicalName", this.targetsText.toString() });
                    } 
                    else if ((this.attributeType.equals("Picklist")) || (this.attributeType.equals("Status")) || (this.attributeType.equals("State"))) 
                    {
                        this.description = (this.description + " " + String.format("The %1$s column should have one of the following values (%2$s).", new Object[] { this.schemaName, this.targetsText.toString() }));
                    }

                    if (this.validForRead.equals("true")) 
                    {
                        // returnedtypecode on userquery or savedquery entities is exposed as a
                        // string with a fixed length, whatever type was parsed.
                        if (((this.entityName.toLowerCase().equals("userquery")) || (this.entityName.equals("savedquery"))) && (this.logicalName.toLowerCase().equals("returnedtypecode")))
                        {
                            this.attributeType = "String";
                            this.maxLength = ColumnSizes.typeCodeLength;
                        }

                        // Plain attributes go through addAttribute with the primary key name. Ones
                        // with AttributeOf go into linkedAttributes by logical name, with
                        // primary-key flag "false" and no requiredMessage.
                        if (StringUtil.isEmpty(this.attributeOf)) 
                        {
                            addAttribute(this.entityName, this.readOnly, this.logicalName, this.schemaName, this.attributeType, this.description, this.displayName,
                                    this.rangeValue, this.precision, this.maxLength, this.optionsText.toString(), this.requiredMessage, this.primaryKeyName);
                        }
                        else
                        {
                        	AttributeInfo attribute = new AttributeInfo(this.entityName, this.readOnly, "false", this.logicalName, this.schemaName, this.attributeType, this.description,
                                    this.displayName, this.rangeValue, this.precision, this.maxLength, this.optionsText.toString());
                            attribute.attributeOf = this.attributeOf;

                            this.linkedAttributes.put(this.logicalName, attribute);
                        }
                    }

                    // Runs whether or not the attribute was kept, so unreadable attributes do not
                    // leak values into the next one.
                    resetAttribute();
                }

                String elementName = toElementName(localName);
                // Removes the segment startElement added: trimming "Attribute" plus its slash (10
                // characters) from /Attributes/Attribute leaves /Attributes.
                this.path.setLength(this.path.length() - (elementName.length() + 1));
            }
            catch (Exception e)
            {
                this.errors.append(StringUtil.errorMessage(e));
            }
            finally
            {
                // The text buffer is cleared after every end tag in the section, so each end tag
                // sees only the characters since the previous one.
                this.text = new StringBuilder();
            }
        }
    }
}
