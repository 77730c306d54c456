/*
 * A model resource for a Hive table; each constructor argument goes unchanged to the parent.
 */
package driven.agent.tap.hive;

import cascading.scheme.Scheme;

import driven.model.ModelResource;

public class HiveTable extends ModelResource
  {
  public HiveTable( Scheme scheme, String identifier, String type, String resource )
    {
    super( scheme, identifier, type, resource );
    }
  }
