/*
 * Reads MapReduce job details from a Hadoop configuration under both the older mapred and newer
 * mapreduce property names and APIs. Class-name lookups try the old key first and fall back to the
 * new one. Path lookups try the old JobConf API first and use the new Job API when nothing is
 * found. Also reports the code location that submitted a job by indexing into the current thread's
 * stack.
 */
package driven.agent.hadoop;

import cascading.CascadingException;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapred.FileInputFormat;
import org.apache.hadoop.mapred.FileOutputFormat;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapreduce.Job;

public class MRUtil
    {

    public static String getSubmitCallSite( Job job )
        {
        // the submitting caller sits at a different stack depth for the new and the old API
        boolean useNewApi = job.getConfiguration().getBoolean( "mapred.mapper.new-api", false );
        // The depth counts from the top of the current stack, so any change to the chain of calls
        // leading here shifts the frame returned; a stack shallower than the index throws
        // ArrayIndexOutOfBoundsException.
        int index = useNewApi ? 4 : 12;

        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        return stackTrace[ index ].toString();
        }

    public static String getInputFormat( Configuration conf )
        {
        // The new-key default is looked up on every call; the result is null when neither key is
        // set.
        return conf.get( "mapred.input.format.class", conf.get( "mapreduce.job.inputformat.class" ) );
        }

    public static String getOutputFormat( Configuration conf )
        {
        return conf.get( "mapred.output.format.class", conf.get( "mapreduce.job.outputformat.class" ) );
        }

    public static String getOutputKeyClass( Configuration conf )
        {
        return conf.get( "mapred.output.key.class", conf.get( "mapreduce.job.output.key.class" ) );
        }

    public static String getOutputValueClass( Configuration conf )
        {
        return conf.get( "mapred.output.value.class", conf.get( "mapreduce.job.output.value.class" ) );
        }

    public static Path[] fileInputToPaths( Configuration conf )
        {
        Path[] result = FileInputFormat.getInputPaths( new JobConf( conf ) );

        // An empty array from the old API also triggers the fallback, and the new API's result is
        // returned as is.
        if( result == null || result.length == 0 )
            {
            try
                {
                result = org.apache.hadoop.mapreduce.lib.input.FileInputFormat.getInputPaths( new Job( conf ) );
                }
            catch( IOException exception )
                {
                // Creating the Job can throw IOException, rethrown here unchecked.
                throw new CascadingException( exception );
                }
            }

        return result;
        }

    public static Path fileOutputToPath( Configuration conf )
        {
        Path result = FileOutputFormat.getOutputPath( new JobConf( conf ) );

        if( result == null )
            {
            try
                {
                result = org.apache.hadoop.mapreduce.lib.output.FileOutputFormat.getOutputPath( new Job( conf ) );
                }
            catch( IOException exception )
                {
                throw new CascadingException( exception );
                }
            }

        return result;

        }

    }
