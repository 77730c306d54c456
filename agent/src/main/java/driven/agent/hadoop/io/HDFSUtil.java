/*
 * Qualifies a file name against the configuration's default file system, so a relative name is
 * placed under the working directory and gains the file system's scheme and authority.
 */
package driven.agent.hadoop.io;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

public class HDFSUtil
    {
    public static String getFullyQualified( Configuration conf, String file ) throws IOException
        {
        FileSystem fs = FileSystem.get( conf );

        Path path = new Path( file ).makeQualified( fs.getUri(), fs.getWorkingDirectory() );

        return path.toString();
        }
    }
