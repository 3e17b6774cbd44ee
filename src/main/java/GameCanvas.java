/*
 * Acts as a full-screen MIDP canvas and a static hub for the game: it holds the MIDlet and
 * Display, turns raw key codes into bit masks kept in keyState, tracks pause and resume, plays
 * music and effects through MMAPI players, and stores one record per name in RMS. The constructor
 * only stores the MIDlet; start(Display) must follow, because it builds the key table that
 * keyToMask and clearKeys read and then launches GameLoop. Key callbacks update keyState,
 * pressedMask, releasedMask and keysChanged, which the loop reads through the static accessors and
 * clears with clearKeyChanged. Pausing stops music but keeps currentMusic, and resuming sets
 * resumeMusicPending so the next key press restarts that track. loadSounds has to run before
 * playSound, which reads soundModes without a null check.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas {

    /**
     * Last constructed canvas; repaintNow repaints through it.
     */
    private static GameCanvas instance;
    /**
     * Checked by refreshVisibility to decide whether the game is hidden.
     */
    private static Canvas currentCanvas;
    private static MIDlet appMidlet;
    private static Display appDisplay;
    private GameLoop gameLoop;
    /**
     * Drawn by paint when non-null; setPaused also calls GameEngine.pause only when it is set.
     */
    public static GameEngine engine = null;
    public static boolean running = false;
    /**
     * True between setResumed and setPaused; setPaused returns at once when it is false, so only
     * the first hide after a resume stops music and raises pausePending.
     */
    public static boolean active = false;
    /**
     * Set by setPaused and read and cleared by isPendingPause and clearPendingPause.
     */
    private static boolean pausePending = false;
    public static boolean hidden = false;
    private static boolean suspendRequested = false;
    private static boolean wasHidden = false;
    /**
     * Set on resume and consumed by the next keyPressed, which restarts currentMusic if one is
     * tracked.
     */
    private static boolean resumeMusicPending = false;
    public static long lastTime = 0L;
    public static int frameMillis = 0;
    private static boolean modeFlag = false;
    private static boolean optionFlag = false;
    private static boolean extraFlag = false;
    private static boolean settingFlag = false;
    private static boolean numericDirections = false;
    private static boolean diagonalKeys = false;
    private static boolean reserveFlag = false;
    private static String pendingText = null;
    /**
     * OR of the masks of all keys currently held, using the bit values listed on keyToMask.
     */
    private static int keyState;
    /**
     * 22 raw key codes indexed by role; start fills the defaults and k.txt may override some of
     * them.
     */
    private static int[] keyCodes;
    /**
     * Raw code of the latest press; clearKeys resets it to keyCodes[0], which start leaves at 0.
     */
    private static int lastKeyCode;
    /**
     * Mask of the latest press only, replaced rather than combined on each press.
     */
    private static int pressedMask;
    private static int releasedMask;
    /**
     * Raised by every key event and by clearKeys; only clearKeyChanged lowers it.
     */
    private static boolean keysChanged = true;
    /**
     * Parallel arrays indexed by sound id: resource path, format code for createPlayer, and mode,
     * where 1 means music and 0 means a preloaded effect.
     */
    private static String[] soundPaths;
    private static int[] soundFormats;
    private static int[] soundModes;
    private static boolean musicPlaying = false;
    /**
     * Id of the tracked music, or -1 for none; stopMusicKeepTrack preserves it so the track can be
     * restarted later.
     */
    private static int currentMusic = -1;
    private static boolean musicLoop;
    /**
     * Both volumes start at 0, so playSound stays silent until a volume is raised; levels run 0 to
     * 100 as VolumeControl expects.
     */
    private static int musicVolume = 0;
    private static int effectsVolume = 0;
    private static Player musicPlayer;
    private static Player[] effectPlayers;
    private static boolean vibrationEnabled = true;
    /**
     * Shared between openRecord and closeRecord so a store opened for reading can be closed later.
     */
    private static RecordStore recordStore;

    /**
     * appDisplay stays null until start, which keeps showNotify from resuming before the key table
     * exists.
     */
    public GameCanvas(MIDlet midlet) {
        instance = this;
        this.setFullScreenMode(true);
        currentCanvas = this;
        appMidlet = midlet;
        appDisplay = null;
    }

    public final void start(Display display) {
        appDisplay = display;
        modeFlag = false;
        extraFlag = false;
        settingFlag = false;
        numericDirections = true;
        diagonalKeys = true;
        // Slots: 0 the no-key value; 1 to 5 left, right, up, down, fire as keyToMask maps them; 6
        // to 14 and 15 the digits '1' to '9' and '0'; 16 and 17 the left and right soft keys; 18
        // '#', 19 '*'; 20 and 21 the two extra keys.
        keyCodes = new int[22];
        keyCodes[16] = -6;
        keyCodes[17] = -7;
        keyCodes[1] = 2;
        keyCodes[2] = 5;
        keyCodes[3] = 1;
        keyCodes[4] = 6;
        keyCodes[5] = 8;
        keyCodes[6] = '1';
        keyCodes[7] = '2';
        keyCodes[8] = '3';
        keyCodes[9] = '4';
        keyCodes[10] = '5';
        keyCodes[11] = '6';
        keyCodes[12] = '7';
        keyCodes[13] = '8';
        keyCodes[14] = '9';
        keyCodes[15] = '0';
        keyCodes[18] = '#';
        keyCodes[19] = '*';
        keyCodes[20] = 0;
        keyCodes[21] = -8;
        Vector tokens = new Vector();
        int i = 0;
        String buffer = "";
        String text = "";
        // Optional key code overrides, read as whitespace-separated tokens
        DataInputStream in = new DataInputStream(appMidlet.getClass().getResourceAsStream("k.txt"));
        // If k.txt is absent the stream wraps null, so the first readByte throws, the generic
        // handler below runs, and every default stays in place.
        parse: {
            try {
                while (true) {
                    // Reads one byte per char until EOFException ends the loop; bytes are not
                    // decoded through a charset.
                    text = new StringBuffer().append(text).append((char)in.readByte()).toString();
                }
            }
            catch (EOFException e1) {
                try {
                    in.close();
                }
                catch(Exception e2) {
                    // A failed close abandons parsing, so all defaults are kept.
                    break parse;
                }
                // Splits on spaces and newlines and skips '\r'; runs of separators yield no empty
                // tokens, so "-6  -7\r\nc" gives "-6", "-7", "c". Tabs are not separators.
                while(i < text.length()) {
                    if(text.charAt(i) == '\r') {
                        i++;
                    }
                    else if(text.charAt(i) != '\n' && text.charAt(i) != ' ') {
                        buffer = new StringBuffer().append(buffer).append(text.charAt(i)).toString();
                        i++;
                    }
                    else {
                        if(buffer.length() > 0) {
                            tokens.addElement(buffer);
                        }
                        buffer = new String();
                        i++;
                    }
                }
                
                if(buffer.length() > 0) {
                    tokens.addElement(buffer);
                }
                
                // XOR of a value with itself resets the index to 0 for reading tokens.
                i ^= i;
                
                // Tokens are read in a fixed order: left soft, right soft, then left, right, up,
                // down, fire, then two optional extras. A leading 'n' puts '*' and '#' on the soft
                // keys and a leading 'c' keeps the default; any other token is parsed as a number.
                // A missing or bad token throws, ending the parse there and keeping the overrides
                // already applied. For example, "n n c c c c c 35" gives soft keys '*' and '#',
                // default directions, and 35 in keyCodes[20].
                try {
                    if(((String)tokens.elementAt(i)).charAt(0) == 'n') keyCodes[16] = '*';
                    else keyCodes[16] = Integer.parseInt((String)tokens.elementAt(i));
                    i++;
                    
                    if(((String)tokens.elementAt(i)).charAt(0) == 'n') keyCodes[17] = '#';
                    else keyCodes[17] = Integer.parseInt((String)tokens.elementAt(i));
                    i++;
                    
                    if(((String)tokens.elementAt(i)).charAt(0) == 'c') keyCodes[1] = 2;
                    else keyCodes[1] = Integer.parseInt((String)tokens.elementAt(i));
                    i++;
                    
                    if(((String)tokens.elementAt(i)).charAt(0) == 'c') keyCodes[2] = 5;
                    else keyCodes[2] = Integer.parseInt((String)tokens.elementAt(i));
                    i++;
                    
                    if(((String)tokens.elementAt(i)).charAt(0) == 'c') keyCodes[3] = 1;
                    else keyCodes[3] = Integer.parseInt((String)tokens.elementAt(i));
                    i++;
                    
                    if(((String)tokens.elementAt(i)).charAt(0) == 'c') keyCodes[4] = 6;
                    else keyCodes[4] = Integer.parseInt((String)tokens.elementAt(i));
                    i++;
                    
                    if(((String)tokens.elementAt(i)).charAt(0) == 'c') keyCodes[5] = 8;
                    else keyCodes[5] = Integer.parseInt((String)tokens.elementAt(i));
                    i++;
                    
                    // The size checks let a file stop after the seven required tokens without
                    // raising an exception.
                    if(tokens.size() > i) keyCodes[20] = Integer.parseInt((String)tokens.elementAt(i++));
                    if(tokens.size() > i) keyCodes[21] = Integer.parseInt((String)tokens.elementAt(i));
                }
                catch(Exception e2) {
                }
            }
            catch(Exception e3) {
                try {
                    in.close();
                }
                catch(Exception e4) {
                }
            }
        }
       
        // The loop starts only after the key table is complete, because key handling indexes
        // keyCodes.
        this.gameLoop = new GameLoop(this);
        this.gameLoop.start();
    }
    
    public final void paint(Graphics g) {
        // The clip is fixed at 240 by 320 whatever the real screen size is.
        g.setClip(0, 0, 240, 320);
        if(engine != null) engine.paint(g);
    }
    
    protected final void showNotify() {
        if(appDisplay != null) setResumed();
    }
    
    protected final void hideNotify() {
        setPaused();
    }
    
    public static void requestSuspend() {
        suspendRequested = true;
    }
    
    /**
     * Music is stopped with its track kept so a later resume can restart it; keys are cleared so a
     * key held when the canvas is hidden does not stay set.
     */
    public static void setPaused() {
        if (!active) {
            return;
        }
        active = false;
        pausePending = true;

        stopMusicKeepTrack();
        
        if(engine != null) {
            GameEngine.pause();
        }
        
        clearKeys();
    }

    /**
     * hidden is set when there is no canvas or it is not shown; wasHidden is cleared only once the
     * canvas is visible again.
     */
    public static void refreshVisibility() {
        if(currentCanvas == null || !currentCanvas.isShown()) {
            hidden = true;
            return;
        }
        else {
            hidden = false;
            wasHidden = false;
        }
        
    }
    
    /**
     * Keys are cleared on every call; the music is not restarted here but flagged, so it starts
     * again on the next key press.
     */
    public static void setResumed() {
        clearKeys();
        
        if(!active) {
            active = true;
            stopMusicKeepTrack();
            resumeMusicPending = true;
        
        }
        
    }

    public static boolean hasFeature() {
        return false;
    }
    
    public static boolean hasTouch() {
        return false;
    }

    /**
     * Asks the VM to collect garbage, then yields so other threads can run.
     */
    public static void collectGarbage() {
        System.gc();
        Thread.yield();
    }
    
    public static Canvas getCanvas() {
        return currentCanvas;
    }

    public static MIDlet getMidlet() {
        return appMidlet;
    }

    /**
     * serviceRepaints blocks until the queued repaint has been painted, so the frame is drawn when
     * this returns.
     */
    public static void repaintNow() {
        instance.repaint();
        instance.serviceRepaints();
    }

    public static String getExitUrl() {
        return null;
    }

    public static int getKeyState() { return(keyState); }
    
    /**
     * True only if every bit in mask is held; for a diagonal mask such as 5, both up and left must be
     * held.
     */
    public static boolean isKeyHeld(int mask) {
        return (keyState&mask) != mask ? false : true;
    }
    
    /**
     * Turns a raw key code into a bit mask: 1 up, 2 down, 4 left, 8 right, 16 fire, 64 and 128
     * soft keys, 256 and 512 the extra keys, 1024 '#', 2048 '*', 4096 '0'. Codes other than the
     * soft keys are compared by absolute value, so a negative code and its positive form match.
     * The order of checks sets priority; soft keys win over everything. Unknown keys give 0.
     */
    private static int keyToMask(int keyCode) {
        if(keyCode == keyCodes[16]) {
            return 64;
        }
        
        if(keyCode == keyCodes[17]) {
            return 128;
        }
        
        // With numeric directions on, a direction or fire also matches its digit, either through
        // the table or the literal character. For example, '6' (54) misses fire, up, down and
        // left, then equals keyCodes[11], giving 8 for right.
        if(numericDirections) {
            if(Math.abs(keyCode) == Math.abs(keyCodes[5]) || Math.abs(keyCode) == Math.abs(keyCodes[10]) || keyCode == '5') {
                return 16;
            }
            if(Math.abs(keyCode) == Math.abs(keyCodes[3]) || Math.abs(keyCode) == Math.abs(keyCodes[7]) || keyCode == '2') {
                return 1;
            }
            if(Math.abs(keyCode) == Math.abs(keyCodes[4]) || Math.abs(keyCode) == Math.abs(keyCodes[13]) || keyCode == '8') {
                return 2;
            }
            if(Math.abs(keyCode) == Math.abs(keyCodes[1]) || Math.abs(keyCode) == Math.abs(keyCodes[9]) || keyCode == '4') {
                return 4;
            }
            if(Math.abs(keyCode) == Math.abs(keyCodes[2]) || Math.abs(keyCode) == Math.abs(keyCodes[11]) || keyCode == '6') {
                return 8;
            }
            // Each diagonal is the OR of two directions: '1' gives 5 (up and left), '3' gives 9
            // (up and right), '7' gives 6 (down and left), '9' gives 10 (down and right).
            if(diagonalKeys) {
                if(Math.abs(keyCode) == Math.abs(keyCodes[6]) || keyCode == '1') {
                    return 5;
                }
                if(Math.abs(keyCode) == Math.abs(keyCodes[9]) || keyCode == '3') {
                    return 9;
                }
                if(Math.abs(keyCode) == Math.abs(keyCodes[12]) || keyCode == '7') {
                    return 6;
                }
                if(Math.abs(keyCode) == Math.abs(keyCodes[14]) || keyCode == '9') {
                    return 10;
                }
            }
        }
        else {
            // Without numeric directions only the five table entries map to directions; digits
            // fall through to the '*', '0', '#' and extra-key checks below, or to 0.
            if(Math.abs(keyCode) == Math.abs(keyCodes[5])) {
                return 16;
            }
            if(Math.abs(keyCode) == Math.abs(keyCodes[3])) {
                return 1;
            }
            if(Math.abs(keyCode) == Math.abs(keyCodes[4])) {
                return 2;
            }
            if(Math.abs(keyCode) == Math.abs(keyCodes[1])) {
                return 4;
            }
            if(Math.abs(keyCode) == Math.abs(keyCodes[2])) {
                return 8;
            }
        }
        
        // Nested checks return 2048 for '*', 4096 for '0' and 1024 for '#', then try the extras;
        // with the default keyCodes[20] of 0, a key code of 0 maps to 512.
        if(Math.abs(keyCode) != Math.abs(keyCodes[19]) && keyCode != '*') {
            if(Math.abs(keyCode) != Math.abs(keyCodes[15]) && keyCode != '0') {
                if(Math.abs(keyCode) != Math.abs(keyCodes[18]) && keyCode != '#') {
                    if(Math.abs(keyCode) == Math.abs(keyCodes[21])) {
                        return 256;
                    }
                    if(Math.abs(keyCode) == Math.abs(keyCodes[20])) {
                        return 512;
                    }
                    return 0;
                }
                return 1024;
            }
            return 4096;
        }
        
        return 2048;
    }
    
    /**
     * Raw table lookup with no range check; valid indices run from 0 to 21.
     */
    public static int getMappedKey(int keyNum) {
        return keyCodes[keyNum];
    }
    
    /**
     * The raw code is kept before conversion; the mask is ORed into keyState so several keys can
     * be held at once.
     */
    public final void keyPressed(int key) {
        lastKeyCode = key;
        key = keyToMask(key);
        pressedMask = key;
        keyState |= key;
        keysChanged = true;
        
        if(resumeMusicPending) {
            resumeMusicPending = false;
            if(currentMusic > -1) {
                playSound(currentMusic, musicLoop);
            }
        }
    
    }

    /**
     * Clears every bit of the released key's mask, so releasing a diagonal clears both of its
     * directions: keyState 1 from '2', then a press of '1' makes 5, and its release leaves 0 even
     * though '2' is still down.
     */
    public final void keyReleased(int key) {
        releasedMask = keyToMask(key);
        // XOR with all ones is the bitwise complement, so only the released bits are cleared.
        keyState &= releasedMask^0xFFFFFFFF;
        keysChanged = true;
    }
    
    /**
     * Reads keyCodes[0], so it relies on start having built the table.
     */
    public static void clearKeys() {
        lastKeyCode = keyCodes[0];
        releasedMask = 0;
        pressedMask = 0;
        keyState = 0;
        keysChanged = true;
    }
    
    /**
     * Clears the given bits so isKeyHeld reports them released until they are pressed again;
     * keysChanged is left unchanged.
     */
    public static void clearKeyMask(int mask) {
        keyState &= mask^0xFFFFFFFF;
    }

    public static int getLastKey() {
        return(lastKeyCode);
    }
    
    public static boolean isKeyChanged() {
        return(keysChanged);
    }
    
    /**
     * stopMusic sets currentMusic to -1, so the id is saved and restored to allow a later restart.
     */
    static void stopMusicKeepTrack() {
        int playingTrack = currentMusic;
        stopMusic();
        currentMusic = playingTrack;
    }

    /**
     * musicVolume is the level applied to the music player, and effectsVolume the level applied
     * to the effect players.
     */
    public static int getMusicVolume() {
        return musicVolume;
    }

    public static int getSfxVolume() {
        return effectsVolume;
    }
    
    /**
     * Steps by 20 and caps at 100: 80 + 20 is not below 100, so the level becomes 100. Raising the
     * volume from 0 also restarts a tracked track through setMusicVolume.
     */
    public static int increaseMusicVolume() {
        if(musicVolume+20 < 100) setMusicVolume(musicVolume + 20);
        else setMusicVolume(100);
        
        return musicVolume;
    }
    

    /**
     * Stores the level and applies it to each loaded effect player; the value is not range-checked
     * here.
     */
    public static void setSfxVolume(int volume) {
        effectsVolume = volume;
        if(effectPlayers != null) {
            int count = 0;
            
            while(count < effectPlayers.length) {
                if(effectPlayers[count] != null) setPlayerVolume(effectPlayers[count], volume);
                count++;
            }
            
        }
    }
    
    public static int increaseSfxVolume() {
        if(effectsVolume + 20 < 100) setSfxVolume(effectsVolume + 20);
        else setSfxVolume(100);
        
        return effectsVolume;
    }
    
    /**
     * Steps down by 20 with a floor of 0; reaching 0 while music plays stops it but keeps the
     * track for a later increase.
     */
    public static int decreaseMusicVolume() {
        if(musicVolume - 20 > 0) setMusicVolume(musicVolume - 20);
        else setMusicVolume(0);
        
        return musicVolume;
    }

    public static int decreaseSfxVolume() {
        if(effectsVolume - 20 > 0) setSfxVolume(effectsVolume - 20);
        else setSfxVolume(0);
        
        return effectsVolume;
    }

    /**
     * Players with no VolumeControl are skipped, since getControl returns null for them; the level
     * is written only when it differs.
     */
    private static void setPlayerVolume(Player player, int volume) {
        VolumeControl volumeControl = null;
        
        if((volumeControl = (VolumeControl)player.getControl("VolumeControl")) != null) {
            if(volumeControl.getLevel() != volume) volumeControl.setLevel(volume);
        }
        
    }


    /**
     * Format codes 1 to 4 select MIDI, MP3, WAV and AMR; any other code returns null.
     */
    private static Player createPlayer(InputStream inputStream, int soundType) throws IOException, MediaException {
        Player player = null;
        switch(soundType) {
            case 1://MIDI
                player = Manager.createPlayer(inputStream, "audio/midi");
            break;
            case 2://MP3
                player = Manager.createPlayer(inputStream, "audio/mpeg");
            break;
            case 3://WAV
                player = Manager.createPlayer(inputStream, "audio/x-wav");
            break;
            case 4://AMR
                player = Manager.createPlayer(inputStream, "audio/amr");
            break;
        }
        
        return(player);
    }

    /**
     * Only mode-0 entries get a preloaded player; paths are given a leading "/" in the caller's
     * array so getResourceAsStream resolves them from the JAR root. The first exception ends the
     * loop, leaving that effect and all later ones null, and playSound then skips them.
     */
    public static void loadSounds(String[] soundFiles, int[] soundTypes, int[] modes) {
        soundPaths = soundFiles;
        soundFormats = soundTypes;
        soundModes = modes;
        if(soundModes == null) {
            return;
        }
    
        effectPlayers = new Player[soundFormats.length];
        
        try {
            
            for(int i = 0; i < soundModes.length; i++) {
                if(soundModes[i] == 0) {
            
                    if(!soundPaths[i].startsWith("/")) {
                        soundPaths[i] = new StringBuffer().append("/").append(soundPaths[i]).toString();
                    }
                    InputStream in = appMidlet.getClass().getResourceAsStream(soundPaths[i]);
                    effectPlayers[i] = createPlayer(in, soundFormats[i]);
                    // Each effect plays once; it is realized and prefetched here so playSound only
                    // has to start it.
                    effectPlayers[i].setLoopCount(1);
                    effectPlayers[i].realize();
                    effectPlayers[i].prefetch();
                }
                
            }
            
        }
        
        catch(Exception e) {
        }

    }

    /**
     * True only while that effect player is in STARTED state; out-of-range ids and the music
     * player give false.
     */
    public static boolean isSoundReady(int sound) {
        if(effectPlayers != null) {
            
            if(sound < effectPlayers.length && sound >= 0) {
                if(effectPlayers[sound] != null) {
                    if(effectPlayers[sound].getState() == Player.STARTED) {
                        return(true);
                    }
                }
            
            }
           
        }

        return(false);
    }

    /**
     * Mode 1 routes to the single music player and every other mode to the effect players. The
     * track and loop flag are recorded even when the music volume is 0, so setMusicVolume can
     * start it later.
     */
    public static void playSound(int sound, boolean loop) {
        if(sound > soundModes.length - 1 || sound < 0) {
            return;
        }
        
        if(soundModes[sound] == 1) {
            
            boolean loop2 = loop;
            int music = sound;
            int previous = currentMusic;
            currentMusic = sound;
            musicLoop = loop2;
            if(musicVolume > 0) {
                try {
                    
                    // The same track that is already playing is left running.
                    if(previous == music) {
                        if(musicPlayer != null) {
                            if(musicPlayer.getState() == Player.STARTED) {
                                return;
                            }
                        }
                        
                    }
                    
                    // stopMusicKeepTrack is used instead of stopMusic because stopMusic would
                    // reset currentMusic, which was just set to the new track.
                    stopMusicKeepTrack();
                    musicPlaying = true;
                    musicPlayer = null;
                    if(!soundPaths[music].startsWith("/")) {
                        soundPaths[music] = new StringBuffer().append("/").append(soundPaths[music]).toString();
                    }
                    
                    // A new player is built from the resource each time a track starts; nothing is
                    // cached between tracks.
                    InputStream in = appMidlet.getClass().getResourceAsStream(soundPaths[music]);
                    musicPlayer = createPlayer(in, soundFormats[music]);
                    
                    // A loop count of -1 repeats until stopped; 1 plays once.
                    if(loop2) {
                        musicPlayer.setLoopCount(-1);
                    }
                    else {
                        musicPlayer.setLoopCount(1);
                    }
            
                    musicPlayer.realize();
                    musicPlayer.prefetch();
                    // The level is applied after prefetch and before start.
                    setPlayerVolume(musicPlayer, musicVolume);
                    musicPlayer.start();
                
                }
                catch(Exception e) {
                }
            }
            
        }
        else {
            // Effects are silent at volume 0; a player that is already STARTED is left alone
            // rather than restarted, and missing players are skipped.
            int sfx = sound;
            if(effectsVolume > 0) {
                try {
                    
                    if(effectPlayers == null) {
                        return;
                    }
                    
                    if(sfx >= effectPlayers.length || sfx < 0) {
                        return;
                    }
                    
                    if(effectPlayers[sfx] == null) {
                        return;
                    }

                    if(effectPlayers[sfx].getState() == Player.STARTED) {
                        return;
                    }
                    
                    effectPlayers[sfx].stop();
                    effectPlayers[sfx].start();
                }
                
                catch(Exception e1) {
                }
                
            }
            
        }
        
    }

    /**
     * Stops, deallocates and closes the player in that order; currentMusic becomes -1, so nothing
     * restarts afterwards unless the caller restores it.
     */
    public static void stopMusic() {
        if(musicPlayer == null) {
            return;
        }
        
        try {
        
            musicPlayer.stop();
            musicPlayer.deallocate();
            musicPlayer.close();
            musicPlayer = null;
        
        }
        catch(MediaException e) {
        }
        
        musicPlaying = false;
        currentMusic = -1;
    }
    
    /**
     * Playing with volume 0 or less stops the music but keeps the track; playing otherwise only
     * changes the level. If nothing is playing, a tracked track is restarted through playSound, so
     * after a mute of track 3, setting 20 calls playSound(3).
     */
    public static void setMusicVolume(int volume) {
        musicVolume = volume;
        if(musicPlaying && musicPlayer != null) {
            if(volume <= 0) {
                stopMusicKeepTrack();
                return;
            }
            
            setPlayerVolume(musicPlayer, musicVolume);
            
            return;
        }
        
        if(currentMusic > -1) {
            playSound(currentMusic, musicLoop);
        }

    }

    /**
     * Vibrates for 300 ms when enabled; exceptions are swallowed, including those thrown when
     * appDisplay is still null.
     */
    public static void vibrate() {
        int vibLen = 300;
    
        if(vibrationEnabled) {
            try {
                appDisplay.vibrate(vibLen);
            }
            
            catch(Exception e) {
            }
        }
        
    }

    public static void setVibrateEnabled(boolean flag) {
        vibrationEnabled = flag;
    }

    public static boolean isVibrateEnabled() {
        return vibrationEnabled;
    }
    
    /**
     * The store name is the MIDlet name followed by recordName. Only one record is kept: the one
     * with the newest id is deleted, then the new data is added. The store is closed in finally
     * even when a step throws.
     */
    public static void saveRecord(String recordName, ByteArrayOutputStream byteStream) {
        recordStore = null;
    
        try {
            recordStore = RecordStore.openRecordStore(new StringBuffer().append(getAppName()).append(recordName).toString(), true);
            if(recordStore.getNumRecords() > 0) {
                recordStore.deleteRecord(recordStore.getNextRecordID() - 1);
            }
            
            byte[] data = byteStream.toByteArray();
            recordStore.addRecord(data, 0, data.length);
        }
        catch(Exception e) {
        }
        finally {
            closeRecord();
        }   
        
    }
    
    /**
     * Returns a stream over the newest record and leaves the store open in recordStore, so the
     * caller must call closeRecord afterwards. An empty store is closed and null is returned;
     * errors also give null.
     */
    public static DataInputStream openRecord(String recordName) {
        DataInputStream in = null;
    
        try {
            
            recordStore = RecordStore.openRecordStore(new StringBuffer().append(getAppName()).append(recordName).toString(), true);
            ByteArrayInputStream byteStream = null;
            
            if(recordStore != null) {
                
                if(recordStore.getNumRecords() > 0) {
                    byte[] data = recordStore.getRecord(recordStore.getNextRecordID() - 1);
                    byteStream = new ByteArrayInputStream(data);
                    in = new DataInputStream(byteStream);
                    return(in);
                }
                else {
                    recordStore.closeRecordStore();
                }
            }
            
        }
        
        catch(Exception e) {
        }
        
        return(null);
    }
    
    /**
     * recordStore is set to null only when the close succeeds.
     */
    public static void closeRecord() {
        if(recordStore != null) {
            try {
                recordStore.closeRecordStore();
                recordStore = null;
            }
            
            catch(Exception e) {
            }
        }

    }
    
    /**
     * Uses the same name prefix as saveRecord; errors such as a missing store are ignored.
     */
    public static void deleteRecordStore(String recordName) {
        try {
            RecordStore.deleteRecordStore(new StringBuffer().append(getAppName()).append(recordName).toString());
        }
        
        catch(Exception e) {
        }
        
    }
    
    public static String getAppName() {
        // Read from the application descriptor and used as the prefix of every record store name.
        return appMidlet.getAppProperty("MIDlet-Name");
    }

    public static String getAppVersion() {
        return appMidlet.getAppProperty("MIDlet-Version");
    }
    
    public static String getDeviceModel() {
        return("nokia_n73");
    }

    static MIDlet getMidletInstance() {
        return(appMidlet);
    }
    
    static boolean isPendingPause() {
        return(pausePending);
    }
    
    /**
     * The argument is ignored; the result is the assigned value, so this always returns false.
     */
    static boolean clearPendingPause(boolean var) {
        return(pausePending = false);
    }

    static boolean isDisabled() {
        return(false);
    }

    static boolean isSuspended() {
        return(suspendRequested);
    }
    
    /**
     * The argument is ignored and the result is always false, like clearPendingPause.
     */
    static boolean clearSuspended(boolean var) {
        return(suspendRequested = false);
    }
    
    static boolean peekKeyChanged() {
        return(keysChanged);
    }
    
    /**
     * The argument is ignored and the result is always false; this is the only place keysChanged
     * is lowered.
     */
    static boolean clearKeyChanged(boolean var) {
        return(keysChanged = false);
    }
    
    static boolean isEmulated() {
        return(false);
    }
    
    static boolean isLowMemory() {
        return(false);
    }
    
    // Clears the two soft-key bits (64 and 128); the argument is ignored
    static int clearSoftKeys(int var) {
        // Returns the remaining state: 0xD1 (up, fire and both soft keys) becomes 0x11.
        return(keyState &= ~0xc0);
    }
}
