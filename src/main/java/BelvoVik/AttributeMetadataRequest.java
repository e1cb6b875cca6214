package BelvoVik;

/**
 * Another name of MetadataRequestBase.
 */
public class AttributeMetadataRequest extends MetadataRequestBase {
}
