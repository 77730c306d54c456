/*
 * Describes a cascade using values given at construction plus its list of flows. The list supplies
 * the flow IDs, in list order, and the application the cascade belongs to, whose ID serves as its
 * document parent.
 */
package driven.management.cascading.info;

import cascading.flow.Flow;
import cascading.property.AppProps;

import java.util.ArrayList;
import java.util.List;

public class CascadeInfo extends ProcessInfo
  {
  final String name;
  final String id;
  final String tags;
  final List<Flow> flows;

  public CascadeInfo( InfoFactory infoFactory, String name, String id, String tags, List<Flow> flows )
    {
    super( infoFactory );
    this.name = name;
    this.id = id;
    this.tags = tags;
    this.flows = flows;
    }

  public String getID()
    {
    return id;
    }

  @Override
  public String getDocumentParentID()
    {
    return getAppID();
    }

  public String getName()
    {
    return name;
    }

  public String getTags()
    {
    return tags;
    }

  /**
   * With no flows, asks AppProps for an application ID with no properties. Otherwise it builds a
   * FlowInfo for the first flow through the factory and takes its AppInfo's ID, so only the first
   * flow's configuration counts.
   */
  public String getAppID()
    {
    if( flows.isEmpty() )
      return AppProps.getApplicationID( null );

    return getInfoFactory().createFlowInfo( flows.get( 0 ) ).getAppInfo().getID();
    }

  public List<String> getFlowIDs()
    {
    List<String> ids = new ArrayList<String>( flows.size() );

    for( Flow flow : flows )
      ids.add( flow.getID() );

    return ids;
    }

  }
