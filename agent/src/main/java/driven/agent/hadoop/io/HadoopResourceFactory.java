/*
 * Builds HadoopResource descriptions of a job's inputs and output from its configuration, using
 * MRUtil to find the paths and format class names. Each input path becomes one InputFormat
 * resource; the output path becomes one OutputFormat resource that also carries the output key and
 * value classes.
 */
package driven.agent.hadoop.io;

import driven.agent.hadoop.MRUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;

public class HadoopResourceFactory
    {

    public static List<HadoopResource> createSources( Configuration conf )
        {
        Path[] paths = MRUtil.fileInputToPaths( conf );

        // The empty list returned here is immutable, while the non-empty branch returns a mutable
        // ArrayList.
        if( paths == null || paths.length == 0 )
            return Collections.emptyList();

        List<HadoopResource> list = new ArrayList<>();

        for( Path path : paths )
            list.add( createSource( path, conf ) );

        return list;
        }

    public static HadoopResource createSource( Path path, Configuration conf )
        {
        String identifier = path != null ? path.toString() : null;
        // Every source from one configuration gets the same input format name, even when there are
        // several paths.
        String resource = MRUtil.getInputFormat( conf );

        return new HadoopResource( identifier, HadoopResource.TYPE.InputFormat, resource );
        }

    public static HadoopResource createSink( Configuration conf )
        {
        return createSink( MRUtil.fileOutputToPath( conf ), conf );
        }

    public static HadoopResource createSink( Path path, Configuration conf )
        {
        String identifier = path != null ? path.toString() : null;
        String resource = MRUtil.getOutputFormat( conf );

        String keyClass = MRUtil.getOutputKeyClass( conf );
        String valueClass = MRUtil.getOutputValueClass( conf );

        return new HadoopResource( identifier, HadoopResource.TYPE.OutputFormat, resource, keyClass, valueClass );
        }
    }
