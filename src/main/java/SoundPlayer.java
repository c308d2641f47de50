/*
 * Plays game sounds through MIDP Player objects. createSound() copies sound bytes into in-memory
 * streams. prepareSound() builds one shared player for sounds 0 to 3, and play() starts sounds.
 * Sound indices 0 to 3 share player slot 0, and index n of 4 or more uses slot n - 3. Before
 * play() starts a sound it stops the current one, and stopCurrent() keeps the stopped sound's
 * index in resumeSound.
 */
import com.nokia.mid.sound.Sound;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class SoundPlayer {
    private static boolean soundEnabled; //声音开关
    /**
     * Slot 0 is rebuilt for whichever sound from 0 to 3 is current; slots 1 to 7 are not filled
     * anywhere here.
     */
    private static Player[] players = new Player[8];
    private static String[] soundNames = new String[11];
    private static Player currentPlayer;
    public static int currentSound;
    public static int resumeSound; //最后回复声音
    public static VolumeControl volumeControl = null;
    public static String[] mimeTypes = {
        "audio/x-tone-seq", "audio/x-wav", "audio/midi"
    };
    public static byte TONE_TYPE = 0;
    public static byte WAV_TYPE = 1;
    public static byte MIDI_TYPE = 2;
    /**
     * createSound() fills only entries 0 to 3.
     */
    public static ByteArrayInputStream[] soundData = new ByteArrayInputStream[11];
    public static Sound[] nokiaSounds = new Sound[2];

    public static void stopCurrent() {
        if(currentPlayer != null) {
            // Records which slot-0 sound was stopped, or -1, so the caller can start it again.
            resumeSound = -1;
            if(currentSound > -1)
                resumeSound = currentSound;
            try {
                currentPlayer.stop();
                currentPlayer.realize();
                // The player reference is dropped whether or not stopping throws, so a later stop
                // never reaches it again.
                currentPlayer = null;
            } catch (Exception e) {
                currentPlayer = null;
                System.out.println("soundStopCurrentPlayer()");
            }
        }
    }

    public static void setEnabled(boolean flag) {
        soundEnabled = flag;
        if(!flag)
            stopCurrent();
    }

    public static int createSound(int index, byte[] source, int offset, int length) {
        String name = GamePlay.soundNames[index];
        // Indices of 4 or more return at once without storing any data.
        if(index >= 4)
            return index;
        try {
            byte soundData[] = new byte[length];
            System.arraycopy(source, offset, soundData, 0, length);
            SoundPlayer.soundData[index] = new ByteArrayInputStream(soundData);
            soundData = null;
        } catch(Exception e) {
            MainView.logError((new StringBuffer()).append("soundCreate() error: ").append(name).toString());
            return -1;
        }
        return index;
    }

    public static void prepareSound(int soundIndex) {
        try {
            // The slot-0 player is closed and replaced only when a different sound is asked for;
            // asking for the same sound reuses the prefetched player.
            if(players[0] != null && currentSound != soundIndex) {
                players[0].stop();
                players[0].close();
                players[0] = null;
            }
            currentSound = soundIndex;
            if(players[0] == null) {
                // Rewinds the shared stream, because an earlier player for this sound has already
                // read it.
                soundData[soundIndex].reset();
                players[0] = Manager.createPlayer(soundData[soundIndex], mimeTypes[MIDI_TYPE]);
                players[0].prefetch();
            }
        } catch(Exception e) {
        }
    }

    public static void play(int soundIndex, int loopCount) {
        // Maps a sound to its player slot, e.g. sound 2 uses slot 0 and sound 5 uses slot 2.
        int index = soundIndex < 4 ? 0 : (soundIndex - 4) + 1;
        // Returns when the index is negative, when sound is off, or when the slot for a sound of
        // index 4 or more is empty.
        if(soundIndex < 0 || !soundEnabled || index > 0 && players[index] == null)
            return;
        stopCurrent();
        // Music sounds go through prepareSound(); for other sounds, currentSound becomes -1, so
        // isPlayingSound() does not match them on slot 0.
        if(GamePlay.isMusicSound(soundIndex))
            prepareSound(soundIndex);
        else
            currentSound = -1;
        Player player;
        // Also returns when prepareSound() failed and left slot 0 empty.
        if((player = players[index]) == null)
            return;
        try {
            player.setLoopCount(loopCount);
        } catch(Exception e) {
            return;
        }
        try {
            player.start();
            currentPlayer = player;
        } catch(Exception e) {
            MainView.logError(" Sounds :soundPlay() error");
        }
    }

    public static boolean isPlaying() {
        if(currentPlayer == null)
            return false;
        try {
            return currentPlayer.getState() == Player.STARTED;
        } catch(Exception e) {
            return false;
        }
    }

    public static boolean isPlayingSound(int soundIndex) {
        try {
            int index = soundIndex < 4 ? 0 : (soundIndex - 4) + 1;
            if(index == 0)
                return soundIndex == currentSound && players[index].getState() == Player.STARTED;
            return players[index].getState() == Player.STARTED;
        } catch(Exception e) {
            return false;
        }
    }
}
