/*
 * Declares no members, so all behaviour comes from MetadataRequestBase.
 */
package BelvoVik;

public class EntityIdRetriever
   extends MetadataRequestBase
{
}
