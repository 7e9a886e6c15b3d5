package com.talvovel.sound;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.talvovel.droid4me.log.Logger;
import com.talvovel.droid4me.log.LoggerFactory;

import java.io.IOException;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

/**
 * An abstract class that has the responsibility to play sounds.
 * 
 * @param <TrackType>
 *          the type that identifies each track
 * @param <ThemeType>
 *          the type that identifies the theme of the sounds
 */
public abstract class SoundPlayer<TrackType extends SoundPlayer.Track<ThemeType>, ThemeType>
{

  protected final static Logger log = LoggerFactory.getInstance(SoundPlayer.class);

  public static interface Track<Theme>
  {

    String toFileName(Theme chosenTheme);

  }

  /**
   * Stores the <code>SoundPool</code> identifiers associated to a sound file name.
   */
  private final Map<String, Integer> soundIdsMap = new Hashtable<String, Integer>();

  /**
   * Stores the <code>SoundPool</code> identifiers of the sounds that are being player along with their activity..
   */
  private final Map<Activity, Set<Integer>> streamIdsMap = new Hashtable<Activity, Set<Integer>>();

  /**
   * The plays asked for a sound that was still loading, run once the <code>SoundPool</code> reports it loaded.
   */
  private final Map<Integer, Runnable> pendingPlaysMap = new Hashtable<Integer, Runnable>();

  /**
   * The sound pool used to play the sounds
   */
  private SoundPool soundPool;

  /**
   * Indicates if the player is ON.
   */
  private boolean isOn = true;

  /**
   * Helps to resume the sounds associated to an activity.
   * 
   * <p>
   * Please do not forget to call the corresponding method when the activity using this class is started.
   * </p>
   * 
   * @param activity
   *          the activity that is associated to the sounds
   */
  public void onStart(Activity activity)
  {
    // A non-null set means play has already run, so soundPool exists here. An activity that never
    // played anything makes this a no-op.
    final Set<Integer> streamIds = streamIdsMap.get(activity);
    if (streamIds != null)
    {
      for (Integer streamId : streamIds)
      {
        soundPool.resume(streamId);
      }
    }
  }

  /**
   * Helps to pause the sounds associated to an activity.
   * 
   * <p>
   * Please do not forget to call the corresponding method when the activity using this class is stopped.
   * </p>
   * 
   * @param activity
   *          the activity that is associated to the sounds
   */
  public void onStop(Activity activity)
  {
    final Set<Integer> streamIds = streamIdsMap.get(activity);
    if (streamIds != null)
    {
      for (Integer streamId : streamIds)
      {
        soundPool.pause(streamId);
      }
    }
  }

  /**
   * The method helps to stop the sounds associated to an activity and to forget them.
   * 
   * <p>
   * Please do not forget to call the corresponding method when the activity using this class is destroyed.
   * </p>
   * 
   * @param activity
   *          the activity that is associated to the sounds
   */
  public void onDestroy(Activity activity)
  {
    final Set<Integer> streamIds = streamIdsMap.get(activity);
    if (streamIds != null)
    {
      for (Integer streamId : streamIds)
      {
        soundPool.stop(streamId);
      }
      // Dropping the entry makes later onStart or onStop calls for this activity do nothing.
      streamIdsMap.remove(activity);
    }
  }

  /**
   * @return {@code true} if the player is on
   */
  public final boolean isOn()
  {
    return isOn;
  }

  /**
   * Sets the player ON or OFF
   * 
   * @param isOn
   *          if the player must be set ON
   */
  public final void setOn(Activity activity, boolean isOn)
  {
    // The flag is stored even when activity is null, so later play calls use the new volume. Only
    // the given activity's streams are changed now.
    this.isOn = isOn;
    if (activity != null)
    {
      // OFF is volume 0, so streams keep running silently and resume audibly when set ON.
      final float volume = isOn == true ? 1.0f : 0.0f;
      final Set<Integer> streamIds = streamIdsMap.get(activity);
      if (streamIds != null)
      {
        for (Integer streamId : streamIds)
        {
          soundPool.setVolume(streamId, volume, volume);
        }
      }
    }
  }

  public int play(Activity activity, TrackType track)
  {
    return play(activity, track, false);
  }

  /**
   * @param activity
   *          the activity that is associated to the sounds
   * @param track
   *          the track to be played
   * @param loop
   *          indicates if the track must be repeated
   * 
   * @return the {@link SoundPool} stream identifier; {@code -1} if the operation fails
   */
  public int play(Activity activity, TrackType track, boolean loop)
  {
    return play(activity, track, loop, null);
  }

  public int play(Activity activity, TrackType track, ThemeType theme)
  {
    return play(activity, track, false, theme);
  }

  /**
   * @param activity
   *          the activity that is associated to the sounds
   * @param track
   *          the track to be played
   * @param loop
   *          indicates if the track must be repeated
   * @param theme
   *          the chosen theme for the sound
   * 
   * @return the {@link SoundPool} stream identifier; {@code -1} if the operation fails, or if the sound is still
   *         loading and is played once loaded
   */
  public int play(final Activity activity, final TrackType track, final boolean loop, final ThemeType theme)
  {
    // A sound whose load this very call starts is not ready yet: SoundPool loads asynchronously.
    final boolean loadedBefore = soundPool != null && soundIdsMap.get(track.toFileName(theme)) != null;
    // The first play creates the pool and preloads the tracks, using the activity as the context.
    initializeIfNecessary(activity, track, theme);
    // The key is the file name for this theme, so one track under two themes is two sounds. It is
    // null when loading hit an IOException, and then -1 is returned.
    final Integer soundId = soundIdsMap.get(track.toFileName(theme));
    if (soundId != null && loadedBefore == false)
    {
      // It is played once loaded; no stream exists yet, so -1 is returned.
      pendingPlaysMap.put(soundId, new Runnable()
      {
        public void run()
        {
          play(activity, track, loop, theme);
        }
      });
    }
    else if (soundId != null)
    {
      // For SoundPool, a loop value of -1 repeats forever and 0 plays once.
      final int loopMode = loop == true ? -1 : 0;
      final float volume = isOn == true ? 1.0f : 0.0f;
      // Priority 1 and rate 1, the normal playback speed.
      final int streamId = soundPool.play(soundId, volume, volume, 1, loopMode, 1);
      // SoundPool returns 0 when it cannot start the stream.
      if (streamId != 0)
      {
        Set<Integer> streamIds = streamIdsMap.get(activity);
        if (streamIds == null)
        {
          streamIds = new HashSet<Integer>();
          streamIdsMap.put(activity, streamIds);
        }
        // Ids stay in the set after a sound finishes; only onDestroy clears them.
        streamIds.add(streamId);
        return streamId;
      }
      else
      {
        log.warn("Could not play the sound with id " + soundId);
      }
    }
    return -1;
  }

  public void pause(int streamId)
  {
    soundPool.pause(streamId);
  }

  public void resume(int streamId)
  {
    soundPool.resume(streamId);
  }

  public void initializeIfNecessary(Context context, TrackType track)
  {
    initializeIfNecessary(context, track, null);
  }

  public void initializeIfNecessary(Context context, TrackType track, ThemeType theme)
  {
    if (soundPool == null)
    {
      // At most 5 streams play at once, on the music stream.
      soundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
      soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener()
      {
        public void onLoadComplete(SoundPool soundPool, int sampleId, int status)
        {
          // A status of 0 is a success.
          final Runnable pendingPlay = pendingPlaysMap.remove(sampleId);
          if (pendingPlay != null && status == 0)
          {
            pendingPlay.run();
          }
        }
      });
      final TrackType[] preloadedTracks = getPreloadedTracks();
      for (TrackType preloadedTrack : preloadedTracks)
      {
        // Preloaded tracks use the theme of this first call; other themes are loaded on demand
        // below.
        initializeTrack(context, preloadedTrack, theme);
      }
    }

    // Is the track preloaded?
    // If not, preloaded it!
    if (track != null)
    {
      // The check is per file name, so a track already loaded under another theme is loaded again.
      if (soundIdsMap.get(track.toFileName(theme)) == null)
      {
        initializeTrack(context, track, theme);
      }
    }
  }

  private void initializeTrack(Context context, TrackType track, ThemeType theme)
  {
    // Directory and file name are joined as given, with no separator added, so any trailing
    // separator must come from getAssetsSoundDirectoryPath.
    final String assetPath = new StringBuilder(getAssetsSoundDirectoryPath()).append(track.toFileName(theme)).toString();
    try
    {
      // On IOException no id is stored, so a later call tries the load again.
      final int soundId = soundPool.load(context.getAssets().openFd(assetPath), 1);
      soundIdsMap.put(track.toFileName(theme), soundId);
    }
    catch (IOException exception)
    {
      if (log.isErrorEnabled())
      {
        log.error("Could not load the sound with assets path '" + assetPath + "'", exception);
      }
    }
  }

  /**
   * The location in the assets directory where lie the sounds player by this player.
   * 
   * <p>
   * For example: {@code sounds}
   * </p>
   * 
   * @return the path of the sound directory within the assets directory; must not be {@code null}
   */
  protected abstract String getAssetsSoundDirectoryPath();

  /**
   * @return a non {@code null} array of the tracks that are to be preloaded, especially for menus
   */
  protected abstract TrackType[] getPreloadedTracks();

}
