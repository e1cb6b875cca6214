/*
 * Marker interface joining EventSink and BinaryEventSink; it adds no members.
 */
package BelvoVik;

public interface CrmOperation3
   extends EventSink, BinaryEventSink
{
}
