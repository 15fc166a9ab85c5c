package app.util;

import java.io.File;
import java.util.ArrayList;

/**
 * Static helpers for deleting, measuring and naming files; each method returns a neutral value
 * (false, 0 or null) when given a null file.
 */
public abstract class FileUtils
{
    //removeList will be updated with the files that were removed
    static public boolean deleteFiles(File inTargetFile, ArrayList removeList)
    {
        boolean ret = false;
        if ( null != inTargetFile ) {
            if ( true == inTargetFile.isDirectory() ) {
                File[] flist = inTargetFile.listFiles();
                // listFiles() returns null on an I/O error or unreadable directory; then no child
                // is deleted and the delete below fails unless the directory is empty.
                if ( null != flist ) {
                    for( File f : flist ) {
                        deleteFiles( f, removeList );
                    }
                }
                // Children are deleted first because File.delete() fails on a non-empty directory;
                // the directory itself is never added to removeList.
                ret = inTargetFile.delete();
            }
            else {
                ret = inTargetFile.delete();
                if ( true == ret && null != removeList ) {
                    removeList.add( inTargetFile );
                }
            }
        }
        return ret;
    }


    static public String getExtension( String inFilePath )
    {
        String ret = null;
        if ( null != inFilePath ) {
            // Only the text after the last dot of the file name counts, so "a.tar.gz" gives "gz";
            // a name without a dot gives null, even in a directory with one, and a trailing dot
            // also gives null because split drops trailing empty strings.
            String[] ex = new File( inFilePath ).getName().split( "\\." );
            if ( 1 < ex.length ) {
                ret = ex[ex.length-1];
            }
        }
        return ret;
    }


    static public long getSize( File inTargetFile )
    {
        long ret = 0;
        if ( null != inTargetFile ) {
            if ( true == inTargetFile.isDirectory() ) {
                File[] flist = inTargetFile.listFiles();
                // listFiles() returns null for a directory that cannot be listed; it adds nothing.
                if ( null != flist ) {
                    for( File f : flist ) {
                        // Sums only file lengths, recursing through subdirectories; directory
                        // entries themselves add nothing.
                        ret += getSize( f );
                    }
                }
            }
            else {
                ret = inTargetFile.length();
            }
        }
        return ret;
    }

    static public boolean isMp4( File inFile )
    {
        // The comparison is case-sensitive, so "clip.MP4" is not matched.
        return "mp4".equals( getExtension(inFile.getName()) );
    }

}
