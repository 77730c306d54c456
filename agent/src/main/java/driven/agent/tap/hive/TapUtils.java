/*
 * Turns Hive read and write entities, and Hadoop job configurations, into taps that record where a
 * query's data comes from and goes to. Hive entities become HiveTable resources whose scheme
 * carries the table's column names, and whose resource names the input or output format class
 * taken from the metastore storage descriptor. When no columns are known, UNKNOWN is used for
 * source fields and ALL for sink fields. Job configurations are read through the old mapred API
 * first and through the mapreduce API only when that finds nothing; each path becomes a plain
 * model resource with a default scheme.
 */
package driven.agent.tap.hive;

import cascading.CascadingException;
import cascading.tap.Tap;
import cascading.tuple.Fields;

import driven.agent.hadoop.io.HadoopResource;
import driven.model.ModelResource;
import driven.model.ModelScheme;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.metastore.api.FieldSchema;
import org.apache.hadoop.hive.metastore.api.StorageDescriptor;
import org.apache.hadoop.hive.ql.hooks.ReadEntity;
import org.apache.hadoop.hive.ql.hooks.WriteEntity;
import org.apache.hadoop.hive.ql.plan.HiveOperation;
import org.apache.hadoop.hive.ql.session.SessionState;
import org.apache.hadoop.mapred.FileInputFormat;
import org.apache.hadoop.mapred.FileOutputFormat;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapreduce.Job;

public class TapUtils
  {
  /**
   * Shared resource for the /dev/stdout path, with unknown source fields and all sink fields.
   */
  public static final Tap STDOUT = new ModelResource( new ModelScheme( Fields.UNKNOWN, Fields.ALL ), "/dev/stdout" );

  /**
   * The location always comes from the entity. Column names and the input format class are added
   * only when the entity carries a metastore table; otherwise fields stay UNKNOWN and the format
   * is null.
   */
  public static Tap convertToTap( ReadEntity readEntity ) throws Exception
    {
    String location = readEntity.getLocation().toString();
    Fields sourceFields = Fields.UNKNOWN;
    String inputFormatClass = null;

    if( readEntity.getT() != null && readEntity.getT().getTTable() != null )
      {
      StorageDescriptor sd = readEntity.getT().getTTable().getSd();

      sourceFields = asFields( sd, true );
      inputFormatClass = sd.getInputFormat();
      }

    return new HiveTable( new ModelScheme( sourceFields, Fields.ALL ), location, HadoopResource.TYPE.InputFormat.name(), inputFormatClass );
    }

  /**
   * Column names are appended in the descriptor's order, e.g. columns id and name give the fields
   * ("id", "name"). A null descriptor and a table with no columns take the same fallback.
   */
  private static Fields asFields( StorageDescriptor sd, boolean isSource ) // returning unknown for sources and ALL for sinks
    {
    if( sd == null )
      return isSource ? Fields.UNKNOWN : Fields.ALL;

    Fields fields = new Fields();

    for( FieldSchema column : sd.getCols() )
      fields = fields.append( new Fields( column.getName() ) );

    if( fields.size() == 0 )
      return isSource ? Fields.UNKNOWN : Fields.ALL;

    return fields;
    }

  /**
   * Location is left empty when the entity has no URI and the statement is neither CREATE TABLE
   * nor CREATE TABLE AS SELECT. Sink fields and the output format class come from the metastore
   * table only when one is attached.
   */
  public static Tap convertToTap( WriteEntity writeEntity ) throws Exception
    {
    String location = "";

    URI uri = writeEntity.getLocation();

    // A table created by this statement may have no location yet, so it is rebuilt as warehouse
    // dir plus table name, with the database directory "<name>.db" inserted unless it is
    // "default", as the metastore places it. Example: warehouse "/user/hive/warehouse", db
    // "sales", table "t" gives "/user/hive/warehouse/sales.db/t".
    if( uri != null )
      location = uri.toString();
    else if( SessionState.get().getHiveOperation() == HiveOperation.CREATETABLE_AS_SELECT || SessionState.get().getHiveOperation() == HiveOperation.CREATETABLE )
      {
      HiveConf conf = SessionState.get().getConf();

      String path = conf.get( HiveConf.ConfVars.METASTOREWAREHOUSE.varname );

      StringBuffer buffer = new StringBuffer( path ).append( "/" );

      if( !"default".equals( writeEntity.getTable().getDbName() ) )
        buffer.append( writeEntity.getTable().getDbName() ).append( ".db/" );

      buffer.append( writeEntity.getTable().getTableName() );

      Path qualifiedPath = getDefaultFS( conf ).makeQualified( new Path( buffer.toString() ) );

      location = qualifiedPath.toString();
      }

    Fields sinkFields = Fields.ALL;
    String outputFormatClass = null;

    if( writeEntity.getT() != null && writeEntity.getT().getTTable() != null )
      {
      StorageDescriptor sd = writeEntity.getT().getTTable().getSd();

      sinkFields = asFields( sd, false );
      outputFormatClass = sd.getOutputFormat();
      }

    return new HiveTable( new ModelScheme( Fields.UNKNOWN, sinkFields ), location, HadoopResource.TYPE.OutputFormat.name(), outputFormatClass );
    }

  /**
   * Wraps the checked IOException from FileSystem.get in an unchecked CascadingException, so
   * callers need not declare it.
   */
  private static FileSystem getDefaultFS( Configuration conf )
    {
    try
      {
      return FileSystem.get( conf );
      }
    catch( IOException exception )
      {
      throw new CascadingException( "unable to get handle to underlying filesystem", exception );
      }
    }

  /**
   * Each input path becomes one resource with a default scheme. The result is an empty list when
   * neither API reports any paths.
   */
  public static List<Tap> createSources( JobConf jobConf )
    {
    Path[] paths = FileInputFormat.getInputPaths( jobConf );

    if( paths.length == 0 )
      {
      try
        {
        // Wrapping the JobConf in a Job lets the mapreduce-API reader see the same settings. The
        // Job constructor's IOException is rethrown unchecked.
        paths = org.apache.hadoop.mapreduce.lib.input.FileInputFormat.getInputPaths( new Job( jobConf ) );
        }
      catch( IOException exception )
        {
        throw new CascadingException( exception );
        }
      }

    List<Tap> taps = new ArrayList<Tap>();

    for( Path path : paths )
      taps.add( new ModelResource( new ModelScheme(), path.toString() ) );

    return taps;
    }

  /**
   * Uses the same lookup order for the single output path. Returns a one-element list, or an empty
   * list when neither API sets an output path.
   */
  public static List<Tap> createSinks( JobConf jobConf )
    {
    Path path = FileOutputFormat.getOutputPath( jobConf );

    if( path == null )
      {
      try
        {
        path = org.apache.hadoop.mapreduce.lib.output.FileOutputFormat.getOutputPath( new Job( jobConf ) );
        }
      catch( IOException exception )
        {
        throw new CascadingException( exception );
        }
      }

    if( path != null )
      return Collections.singletonList( (Tap) new ModelResource( new ModelScheme(), path.toString() ) );

    return Collections.emptyList();
    }
  }
