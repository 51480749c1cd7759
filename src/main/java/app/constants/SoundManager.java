/*
 * Plays short sound effects through a SoundPool and background music through a MediaPlayer, from
 * one lazily created instance. Construction builds the pool, using the Builder API on Lollipop and
 * later and the legacy constructor before that. It then loads ten effect resources keyed 1 to 10,
 * and playSound looks up the pool id by that key. playMusic picks a random track for a music type,
 * plays it three times, then picks again. The enable flags are checked only when playback starts,
 * so turning them off does not stop a sound or track already playing.
 */
package app.constants;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Build;
import android.util.SparseIntArray;

import java.util.Random;

import app.util.DisplayUtil;

public class SoundManager {
	private static SoundManager instance;
	private Context context;
	private SoundPool soundPool;
	private SparseIntArray soundIds;
	private boolean soundEnabled = true;
	private boolean musicEnabled = true;
	private MediaPlayer musicPlayer = null;
	private int musicId = 0;
	private int loopCount = 0;
	
	private SoundManager(Context context) {
		// The instance is static, so it keeps the application context rather than one that could
		// hold an Activity alive.
		this.context = context.getApplicationContext();
		loadSounds();
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void initSoundPoolModern() {
		AudioAttributes audioAttributes = (new AudioAttributes.Builder())
				.setUsage(AudioAttributes.USAGE_GAME)
				.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
				.build();
		soundPool = (new SoundPool.Builder())
				.setAudioAttributes(audioAttributes)
				.build();
	}
	
	@SuppressWarnings("deprecation")
	private void initSoundPoolLegacy() {
		// The legacy pool allows 5 simultaneous streams on the music stream, with a source quality
		// of 0.
		final int SOUND_POOL_MAX_STREAMS = 5;
		final int SOUND_POOL_STREAM_TYPE = AudioManager.STREAM_MUSIC;
		soundPool = new SoundPool(SOUND_POOL_MAX_STREAMS, SOUND_POOL_STREAM_TYPE, 0);
	}
	
	/**
	 * Not synchronized. The first caller's context is used, and contexts passed later are ignored.
	 */
	public static SoundManager getInstance(Context context) {
		if (instance == null) {
			instance = new SoundManager(context);
		}
		
		return instance;
	}
	
	private void loadSounds() {
		if (DisplayUtil.isLollipopOrLater()) {
			initSoundPoolModern();
		} else {
			initSoundPoolLegacy();
		}
		
		soundIds = new SparseIntArray();
		// SoundPool.load returns a sample id right away and loads in the background, so an effect
		// played too early may make no sound.
		soundIds.put(1, soundPool.load(context, IntegerIds.sound1, 1));
		soundIds.put(2, soundPool.load(context, IntegerIds.sound2, 1));
		soundIds.put(3, soundPool.load(context, IntegerIds.sound3, 1));
		soundIds.put(4, soundPool.load(context, IntegerIds.sound4, 1));
		soundIds.put(5, soundPool.load(context, IntegerIds.sound5, 1));
		soundIds.put(6, soundPool.load(context, IntegerIds.sound6, 1));
		soundIds.put(7, soundPool.load(context, IntegerIds.sound7, 1));
		soundIds.put(9, soundPool.load(context, IntegerIds.sound9, 1));
		soundIds.put(8, soundPool.load(context, IntegerIds.sound8, 1));
		soundIds.put(10, soundPool.load(context, IntegerIds.sound10, 1));
	}

	/**
	 * Does nothing until getInstance has created the instance.
	 */
	public static void playSoundEffect(int type) {
		if (instance == null) return;
		
		instance.playSound(type);
	}
	
	public void stopMusic() {
		releaseMusicPlayer();
	}
	
	public int getMusicId() {
		return musicId;
	}
	
	public void pauseMusic() {
		if (musicPlayer == null) return;
		
		musicPlayer.pause();
	}
	
	public void playSound(int type) {
		if (!soundEnabled) return;
		
		final int loop = 0;
		final int priority = 1;
		final float leftVolume = 1.0f;
		final float rightVolume = 1.0f;
		final float rate = 1.0f;		
		// SparseIntArray.get returns 0 for an unknown key, and SoundPool.play fails on id 0, so
		// unknown types play nothing.
		int soundId = soundIds.get(type);
		
		soundPool.play(soundId, leftVolume, rightVolume, priority, loop, rate);
	}
	
	public void playMusic(int type) {
		if (!musicEnabled) return;
		
		// Releasing first keeps at most one player alive and stops the old completion listener
		// from firing.
		releaseMusicPlayer();
				
		Random random = new Random();
		int resId = 0;
		
		switch(type) {
		case 1:
			int[] menuMusicIds = {IntegerIds.menuMusic1, IntegerIds.menuMusic2};
			// nextInt(2) returns 0 or 1, so one of the two menu tracks is picked at random. Type 2
			// picks one of five battle tracks the same way.
			resId = menuMusicIds[random.nextInt(2)];
			break;
		case 2:
			int[] battleMusicIds = {IntegerIds.battleMusic1, IntegerIds.battleMusic2, IntegerIds.battleMusic3, IntegerIds.battleMusic4, IntegerIds.battleMusic5};
			resId = battleMusicIds[random.nextInt(5)];
			break;			
		default:
			return;
		}		
		
		if (resId == 0) return;
		
		// MediaPlayer.create returns null if the resource cannot be prepared, and then no music
		// plays.
		musicPlayer = MediaPlayer.create(context, resId);
		if (musicPlayer == null) return;
		musicId = type;
		musicPlayer.start();
				
		loopCount = 0;
		musicPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer player) {
				// For example, loopCount becomes 1 and then 2 as the same track restarts. At 3,
				// playMusic picks a fresh random track, which may be the same one, and resets the
				// count.
				loopCount++;
				if (loopCount == 3) {
					playMusic(musicId);
				} else {
					player.start();
				}
			}
		});
	}
	
	public void resumeMusic() {
		if (musicPlayer == null) return;
		
		musicPlayer.start();
	}
	
	public void setMusicEnabled(boolean enabled) {
		musicEnabled = enabled;
	}

	public void setSoundEnabled(boolean enabled) {
		soundEnabled = enabled;
	}
	
	public void releaseMusicPlayer() {
		if (musicPlayer == null) return;
		
		// Detaches the looping callback before the player is stopped and released.
		musicPlayer.setOnCompletionListener(null);
		musicPlayer.stop();
		musicPlayer.release();
		musicPlayer = null;
		musicId = 0;
	}
}
