/*
 * Plays one sound clip at a time from byte arrays, with channel 0's state in the one-element
 * keyCodes and args arrays. load(count) makes the slots and marks the player ready, and load(data,
 * index, flag) fills one slot. play stops the current clip and opens a new media Player, and
 * update lets go of a player that is no longer STARTED. playing tracks the request, so a clip
 * whose player failed to open still reports as playing through isPressed and isBound until stop.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;

/**
 * The game's sound player. The clips of "/3" are kept as their bytes, and one plays at a time
 * through MIDP's media players: MIDI files as audio/midi, others as audio/x-wav. Without an
 * audio device no media player starts: the clip still counts as playing until it is stopped or
 * replaced, nothing is heard, and the game goes on.
 */
public class InputHandler {
	// The sound option: while false nothing starts.
	static boolean soundOn = true;
	// Set once the clip slots are made.
	static boolean ready;
	// Set while the game starts up; no clip plays until it is cleared.
	static boolean busy = true;
	// The bytes of each clip.
	static Object[] clips;
	// Channel 0: the id of the clip playing, and its loop count (1 once, -1 for ever).
	static int[] keyCodes = {-1};
	static int[] args = {0};
	private static javax.microedition.media.Player player;
	private static boolean playing;

	static void load(int count) {
		clips = new Object[count];
		keyCodes = new int[] {-1};
		args = new int[] {0};
		ready = true;
	}

	static void load(byte[] data, int index, boolean flag) {
		clips[index] = data;
	}

	// Starts clip id in place of whatever plays, once (loops 1) or for ever (-1).
	static void play(int id, int loops) {
		stop();
		// stop runs first, so even a refused request silences the current clip.
		if (!soundOn || busy || !ready || clips[id] == null) {
			return;
		}
		byte[] data = (byte[]) clips[id];
		keyCodes[0] = id;
		args[0] = loops;
		playing = true;
		try {
			// Data that starts with the standard MIDI header "MThd" is played as MIDI, and
			// anything else is handed over as WAV.
			String type = data.length > 3 && data[0] == 'M' && data[1] == 'T' && data[2] == 'h' && data[3] == 'd'
					? "audio/midi" : "audio/x-wav";
			player = Manager.createPlayer(new ByteArrayInputStream(data), type);
			player.setLoopCount(loops);
			player.start();
		} catch (Throwable e) {
			// no audio here: the clip stays silent
			player = null;
		}
	}

	static void stop() {
		playing = false;
		if (player != null) {
			try {
				player.stop();
				// Errors from stop or close are ignored, and the player is dropped either way.
				player.close();
			} catch (Throwable e) {
			}
			player = null;
		}
	}

	// True while clip id plays.
	static boolean isBound(int id) {
		return isPressed(0) && keyCodes[0] == id;
	}

	// True while a clip plays on the channel.
	static boolean isPressed(int channel) {
		// With no player, playing alone decides. Otherwise the player must also still be STARTED.
		return playing && (player == null || player.getState() == javax.microedition.media.Player.STARTED);
	}

	// Once a frame: a clip that has ended is let go.
	static void update() {
		if (playing && player != null && player.getState() != javax.microedition.media.Player.STARTED) {
			stop();
		}
	}
}
