/*
 * Connects a Unity game to Amazon GameCircle Whispersync cloud saves through static methods. Init
 * records a first-run flag in shared preferences and builds the shared synchronize callback. It
 * then initializes the games client on the UI thread and stores its Whispersync client; when the
 * service is ready, a first full sync runs. Sync and RequestRevert use that stored client and skip
 * the Whispersync call until the UI-thread work has set it. Whenever new or reverted cloud data is
 * unpacked, RelaunchGame schedules a restart and finishes the activity, so the game comes back up
 * with the unpacked data.
 */
package com.nordanix.plugins;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;

import com.amazon.ags.api.AmazonGamesCallback;
import com.amazon.ags.api.AmazonGamesClient;
import com.amazon.ags.api.AmazonGamesFeature;
import com.amazon.ags.api.AmazonGamesStatus;
import com.amazon.ags.api.ErrorCode;
import com.amazon.ags.api.whispersync.RevertMultiFileCallback;
import com.amazon.ags.api.whispersync.SynchronizeMultiFileCallback;
import com.amazon.ags.api.whispersync.SynchronizeMultiFileProgressRequest;
import com.amazon.ags.api.whispersync.SynchronizeMultiFileRequest;
import com.amazon.ags.api.whispersync.WhisperSyncClient;
import com.amazon.ags.constants.whispersync.ConflictStrategy;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.util.EnumSet;

public class AmazonGameCircleGlu {
    
    /**
     * Preference key that stays false until the first Init has written it; Init reads it before
     * writing.
     */
    private final static String SHAREDPREF_KEY_HAS_DATA = "HAS_DATA";
    /**
     * Preference key holding the last non-empty description passed to Sync, reused when a later
     * call passes null or empty.
     */
    private final static String SHAREDPREF_KEY_PREVIOUS_SYNC_DESC = "PREVIOUS_SYNC_DESC";
    
    /**
     * Assigned on the UI thread by Init and null before that, so every use checks it first.
     */
    private static WhisperSyncClient   whisperSync;
    /**
     * Shared by the startup sync in onServiceReady and by every Sync call, so all sync results
     * reach the same handlers.
     */
    private static SynchronizeMultiFileCallback   whisperSyncCallback;

    
    public static void Init() {
        
        ASocial.Log("AmazonGameCircle.Init()");

        SharedPreferences asocialSharedPref = UnityPlayer.currentActivity.getSharedPreferences( ASocial.SHAREDPREF_NAME, Context.MODE_PRIVATE );
        
        // Read before the flag is written, so the value captured by onServiceReady tells whether
        // this is the first Init for these preferences.
        final boolean hasData = asocialSharedPref.getBoolean( SHAREDPREF_KEY_HAS_DATA, false );
        
        if( !hasData ) {
            SharedPreferences.Editor editor = asocialSharedPref.edit();
            editor.putBoolean( SHAREDPREF_KEY_HAS_DATA, true );
            editor.commit();
        }
            
        // Built before the UI runnable is posted, so it already exists when onServiceReady builds
        // its request.
        whisperSyncCallback = new SynchronizeMultiFileCallback() {

            @Override
            public void onAlreadySynchronized() {
                ASocial.Log( "onAlreadySynchronized()" );
            }

            @Override
            public void onConflictDeferral() {
                ASocial.Log( "onConflictDeferral()" );
            }

            @Override
            public void onGameUploadSuccess() {
                ASocial.Log( "onGameUploadSuccess()" );
            }

            @Override
            public void onSynchronizeFailure( ErrorCode errorCode ) {
                ASocial.Log( "onSynchronizeFailure(" + errorCode + ")" );
            }

            @Override
            public void onNewGameData() {
                
                ASocial.Log( "onNewGameData()" );
                
                try {
                    
                    if( whisperSync != null ) {
                        // Unpacks first, then restarts, so the relaunched game runs with the new
                        // files rather than the state already in memory.
                        whisperSync.unpackNewMultiFileGameData();
                        RelaunchGame();
                    }
                    else {
                        ASocial.Log( "ERROR: WhisperSyncClient not initialized." );
                    }
                    
                } catch( IOException e ) {
                    // The error is swallowed and no relaunch happens; the stack trace prints only
                    // when debug logging is on.
                    if( ASocial.DEBUG )
                        e.printStackTrace();
                }
            }

        };
        
        // Client setup is posted to the UI thread, so whisperSync is still null when Init returns.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
            
                // store the configured flags you want your game to run with
                final EnumSet<AmazonGamesFeature> myGameFeatures = EnumSet.of(
                        AmazonGamesFeature.Whispersync );
            
                AmazonGamesCallback callback = new AmazonGamesCallback() {
            
                    @Override
                    public void onServiceReady() {
                        
                        ASocial.Log( "onServiceReady()" );
                        
                        SynchronizeMultiFileRequest request = new SynchronizeMultiFileRequest( whisperSyncCallback );
                
                        // Only on the first Init do conflicts resolve to the cloud copy; later
                        // runs keep the SDK's default strategy.
                        if( !hasData ) {
                            request.setConflictStrategy( ConflictStrategy.AUTO_RESOLVE_TO_CLOUD );
                        }
                
                        if( whisperSync != null ) {
                            whisperSync.synchronize( request );
                        }
                        else {
                            ASocial.Log( "ERROR: WhisperSyncClient not initialized." );
                        }
                        
                    }
            
                    @Override
                    public void onServiceNotReady(AmazonGamesStatus status)
                    {
                        // Statuses other than these four are ignored without a log line.
                        switch(status)
                        {
                        case CANNOT_BIND:
                            ASocial.Log( "CANNOT_BIND" );
                            break;
                            
                        case CANNOT_AUTHORIZE:
                            ASocial.Log( "CANNOT_AUTHORIZE" );
                            break;
                            
                        case NOT_AUTHORIZED:
                            ASocial.Log( "NOT_AUTHORIZED" );
                            break;
                            
                        case NOT_AUTHENTICATED:
                            ASocial.Log( "NOT_AUTHENTICATED" );
                            break;
                        }
                    }
                };
            
                AmazonGamesClient.initialize( UnityPlayer.currentActivity.getApplication(), callback, myGameFeatures);
                
                // Fetched right after initialize, without waiting for onServiceReady;
                // onServiceReady therefore relies on this assignment having already run.
                whisperSync = AmazonGamesClient.getInstance().getWhisperSyncClient();
                
            }
            
        });
        
    }
    
    public static void Sync( String description, String conflictStrategy ) {
        
        ASocial.Log( "AmazonGameCircle.Sync( " + description + ", " + conflictStrategy + " )" );
        
        SharedPreferences asocialSharedPref = UnityPlayer.currentActivity.getSharedPreferences( ASocial.SHAREDPREF_NAME, Context.MODE_PRIVATE );
        
        // For example, Sync("Level 3", null) stores "Level 3", and a later Sync("", null) reuses
        // it. If nothing was ever stored, description stays null and setDescription is skipped.
        if( description == null || description.equals( "" ) ) {
            description = asocialSharedPref.getString( SHAREDPREF_KEY_PREVIOUS_SYNC_DESC, null );
        }
        else {
            // The description is saved even when the client is not ready and no sync is sent.
            SharedPreferences.Editor editor = asocialSharedPref.edit();
            editor.putString( SHAREDPREF_KEY_PREVIOUS_SYNC_DESC, description );
            editor.commit();
        }
        
        if( whisperSync != null && whisperSyncCallback != null ) {
            SynchronizeMultiFileProgressRequest request = new SynchronizeMultiFileProgressRequest( whisperSyncCallback );
            
            if( description != null ) {
                request.setDescription( description );
            }
            
            if( conflictStrategy != null && !conflictStrategy.equals( "" ) ) {
                // The string must match a ConflictStrategy constant name exactly, such as
                // "AUTO_RESOLVE_TO_CLOUD". Any other text makes valueOf throw
                // IllegalArgumentException out of Sync.
                request.setConflictStrategy( ConflictStrategy.valueOf( conflictStrategy ) );
            }
            
            // Results come back through whisperSyncCallback, so new cloud data found here also
            // triggers unpack and relaunch.
            whisperSync.synchronizeProgress( request );
        }
        
    }
    
    public static void RequestRevert() {
        
        ASocial.Log( "AmazonGameCircle.RequestRevert()" );
        
        if( whisperSync != null ) {
            // A new revert callback is created on each call; only onRevertedGameData changes game
            // state.
            whisperSync.requestRevert( new RevertMultiFileCallback() {

                @Override
                public void onPlayerCancelled() {
                    ASocial.Log( "onPlayerCancelled()" );
                }

                @Override
                public void onRevertFailure( ErrorCode errorCode ) {
                    ASocial.Log( "onRevertFailure()" );
                }

                @Override
                public void onRevertedGameData() {
                
                    ASocial.Log( "onRevertedGameData()" );
                    
                    try {
                        
                        if( whisperSync != null ) {
                            // Same unpack-then-restart order as onNewGameData, applied to the
                            // reverted data.
                            whisperSync.unpackNewMultiFileGameData();
                            RelaunchGame();
                        }
                        else {
                            ASocial.Log( "ERROR: WhisperSyncClient not initialized." );
                        }
                        
                    } catch( IOException e ) {
                        if( ASocial.DEBUG )
                            e.printStackTrace();
                    }
                    
                }
                
            } );
        }
        
    }

    private static void RelaunchGame() {
        
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                
                // Targets this package's own launch intent, with request code 0 and no flags.
                PendingIntent pendingIntent = PendingIntent.getActivity(UnityPlayer.currentActivity, 0, UnityPlayer.currentActivity.getPackageManager().getLaunchIntentForPackage(UnityPlayer.currentActivity.getPackageName()), 0);
                
                AlarmManager mgr = (AlarmManager)UnityPlayer.currentActivity.getSystemService(Context.ALARM_SERVICE);
                // The wall-clock alarm fires 2000 ms from now, after finish() below has closed the
                // current activity, and starts the game fresh.
                mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 2000, pendingIntent);
                
                // Ends the running activity; the scheduled alarm is what brings the game back.
                UnityPlayer.currentActivity.finish();
                
            }
            
        });
        
    }
    
}
