/*
 * Writes planner element graphs as DOT files when the system property driven.agent.spark.dot.path
 * names a directory; otherwise every call returns without writing. Each file goes into a
 * subdirectory named by the process type's ordinal and name. The file name comes from a supplied
 * function: by default, the process ID for model graphs and toString for other graphs.
 */
package driven.agent.util;

import cascading.flow.planner.graph.ElementGraph;

import driven.model.ModelGraph;
import driven.model.ProcessType;

import java.nio.file.Path;
import java.nio.file.Paths;

public class DOTWriter
  {
  public static final String DOT_PATH = "driven.agent.spark.dot.path";

  public static boolean isWriteDOT()
    {
    return !StringUtil.isEmpty( getDOTPath() );
    }

  protected static String getDOTPath()
    {
    return System.getProperty( DOT_PATH );
    }

  public static void writeDOT( ProcessType processType, ElementGraph elementGraph )
    {
    writeDOT( processType, elementGraph, new UnaryFunction<String, ElementGraph>()
    {
    @Override
    public String apply( ElementGraph elementGraph )
      {
      if( elementGraph instanceof ModelGraph )
        return ( (ModelGraph) elementGraph ).getProcessID();

      return elementGraph.toString();
      }
    } );
    }

  public static void writeDOT( ProcessType processType, ElementGraph elementGraph, UnaryFunction<String, ElementGraph> function )
    {
    if( !isWriteDOT() )
      return;

    Path path = Paths.get( getDOTPath() );

    // The ordinal prefix makes directories sort in enum order, e.g. the third constant gives "2_"
    // followed by its name.
    path = path.resolve( String.format( "%d_%s", processType.ordinal(), processType.name() ) ); // place for sorting

    String name = function.apply( elementGraph );

    path = path.resolve( name + ".dot" );

    elementGraph.writeDOT( path.toAbsolutePath().toString() );
    }
  }
