/*
 * Runs a media scan of a list of files on its own thread and waits, within a time limit, for the
 * scanner to report each file. run connects the MediaScannerConnection, and the connected callback
 * issues one scanFile per file. Each completion callback raises a count; once the count reaches
 * the list size it sets the finished flag, which run polls before disconnecting.
 */
package app.util;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.media.MediaScannerConnection.MediaScannerConnectionClient;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;

/**
 * メディアスキャンをバックグラウンドで行う
 */
public class MediaSyncThread
    extends Thread
    implements MediaScannerConnectionClient
{
    private Context                 context = null;
    /**
     * Elements are cast to File in onMediaScannerConnected, so the list must hold File objects.
     */
    private ArrayList               files = null;
    private MediaScannerConnection  scanner = null;
    /**
     * Volatile because scanner callbacks write it and the polling loop in run reads it.
     */
    private volatile boolean        finished = false;
    private int                     scannedCount = 0;

    /**
     * @param inList スキャンするファイルの一覧を指定する
     */
    public MediaSyncThread( Context inContext, ArrayList inList )
    {
        // Only the application context is kept, so the scan holds no reference to an Activity
        // context passed in.
        inContext = inContext.getApplicationContext();
        context = inContext;
        files = inList;
        scanner = new MediaScannerConnection( context, this );
    }


    @Override
    public void onMediaScannerConnected()
    {
        AppLog.d( "MediaSyncThread","onMediaScannerConnected" );
        final int count = files.size();
        for ( int cnt = 0; cnt < count; ++cnt ) {
            // Stops issuing scans once the connection drops, for example after run disconnects on
            // timeout.
            if ( true == scanner.isConnected() ) {
                File obj = (File)files.get( cnt );
                scanner.scanFile( obj.getPath(), null );
            }
            else {
                break;
            }
        }
    }

    @Override
    public synchronized void onScanCompleted( String inPath, Uri inUri )
    {
        AppLog.d( "MediaSyncThread","onScanCompleted path:" + inPath + " uri:" + inUri );
        scannedCount++;
        // Using <= instead of == keeps finished set if extra completions arrive.
        if ( files.size() <= scannedCount ) {
            finished = true;
        }
    }

    @Override
    public void run()
    {
        // An empty list skips connecting altogether.
        if ( 0 < files.size() ) {
            finished = false;
            scanner.connect();

            long startTime = System.currentTimeMillis();
            // Allows one second per file, so three files give a 3000 ms limit.
            long endTime = startTime + (files.size() * 1000);
            long scanTime = startTime;
            while( false == finished ) {
                scanTime = System.currentTimeMillis();
                if ( endTime <= scanTime ) {
                    break;
                }
                try {
                    Thread.sleep( 10 );
                }
                catch ( InterruptedException e ) {
                    AppLog.d( "MediaSyncThread", "media scan interrupted:" + e.getMessage() );
                    break;
                }
            }

            // Disconnects after completion, timeout or interruption alike; scans still pending at
            // that point may go unreported.
            scanner.disconnect();
            // The logged time runs from connect to the last poll, not to the final completion
            // callback.
            scanTime = scanTime - startTime;
            AppLog.d( "MediaSyncThread", "media scan time:" + scanTime + "ms" );
        }
    }
}
