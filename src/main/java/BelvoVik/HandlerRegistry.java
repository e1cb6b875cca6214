package BelvoVik;

import java.util.ArrayList;

/**
 * Static registry of registered entries.
 */
class HandlerRegistry
{
   /**
    * registry to contain available registry entries
    */
   private static ArrayList<RegistryEntry> registry = new ArrayList<RegistryEntry>();

   /**
    * Adds an entry to the registry.
    */
   public static void register(RegistryEntry entry)
   {
      registry.add(entry);
   }

   /**
    * Returns the first registered entry, or null if there is none.
    */
   public static RegistryEntry getFirst() throws Exception
   {
      if (registry.size() > 0)
      {
         return registry.get(0);
      }

      return null;
   }
}
