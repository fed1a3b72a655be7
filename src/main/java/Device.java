/*
 * Ties the game to the MIDP platform. startApp builds the canvas, loads progress and starts the
 * frame thread once; commandAction and changeState switch between the menu list and the canvas,
 * and startDay sets up each day. Static helpers give GameLogic and the other classes the screen
 * size, texts with {i} marks, packed resources, record-store saves, soft-key commands, WAV
 * playback and vibration. Menu and soft-key actions take the canvas's lock, the same one the frame
 * loop and painting hold, so they never run in the middle of a frame.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The MIDlet. It owns what needs the phone: the states between the menu and the days, the display,
 * the texts and resources, the record store, the soft keys, the sound and the vibration.
 */
public final class Device extends MIDlet implements CommandListener {
    /** Resource ids: the texts, a day's music, day 0's map (day n's is n entries on). */
    private static final int TEXTS = 65536;
    private static final int MUSIC = 262144;
    private static final int MAPS = 458752;
    /** Text ids: the menu's title and its entries Play, Reset progress and Exit. */
    private static final int MENU_TITLE = 9;
    private static final int MENU_ENTRIES = 90;
    /** Throws a day starts with. */
    private static final int START_AMMO = 3;
    static Device midlet;
    private static String[] texts;
    /** The soft-key commands by text id, and those set since the last clearSoftKeys. */
    static Command[] softKeys = new Command[100];
    private static boolean[] softKeysSet = new boolean[100];
    static List menu;
    static Player player;
    /** The sound setting: non-zero is on. */
    public static int soundOn = 1;

    protected void startApp() {
        // The platform calls startApp again on every resume from pause, and this guard keeps that
        // from building a second canvas and thread.
        if (midlet == null) {
            midlet = this;
            Screen screen = new Screen();
            screen.setCommandListener(this);
            Display.getDisplay(this).setCurrent(screen);
            // The Debug application property (from the JAD or manifest) turns on GameLogic's debug
            // mode when it is exactly "true".
            if ("true".equals(getAppProperty("Debug"))) {
                GameLogic.enableDebug();
            }
            GameLogic.initSineTable();
            GameLogic.initGame();
            GameLogic.loadProgress();
            // The thread starts last, once the game and progress are ready. It idles until show
            // puts the canvas up and sets Screen.playing.
            new Thread(screen).start();
        }
    }

    protected void pauseApp() {}

    protected void destroyApp(boolean unconditional) {
        Screen.running = false;
        stopSound();
    }

    /** The menu's entries, and the soft keys of the canvas. */
    public void commandAction(Command command, Displayable displayable) {
        synchronized (Screen.instance) {
            if (displayable != menu) {
                // A command is found by identity in softKeys, and its index, the text id it was
                // made with, reaches keyEvent as action 3.
                for (int id = 0; id < softKeys.length; id++) {
                    if (softKeys[id] == command) {
                        GameLogic.keyEvent(id, 3);
                    }
                }
            } else if (menu.getSelectedIndex() == 0) {
                // Play: back to the day left for the menu, else the saved day.
                if (GameLogic.actors != null) {
                    GameLogic.clearInput();
                    show(Screen.instance);
                } else {
                    startDay(GameLogic.streak);
                }
            } else if (menu.getSelectedIndex() == 1) {
                GameLogic.resetProgress();
            } else {
                destroyApp(true);
                notifyDestroyed();
            }
        }
    }

    /** Acts on a code from GameLogic; 0 and 1000 (the clock) let play go on. */
    public static void changeState(int state) {
        // Codes 1002, 1004 and 15 stop the sound and release the day before showing the menu.
        // Codes 4 and 1001 show the menu and keep the day, and 25 and 33 start the current day
        // again. Any other code returns at once and leaves nextState as it is.
        switch (state) {
            case 1002:
            case 1004:
            case 15:
                // The day is left for good.
                GameLogic.playSound(-1, 0);
                GameLogic.releaseResources();
                GameLogic.releaseSprites();
                // fall through
            case 4:
            case 1001:
                // The menu is built once, on first need, with its title and entries from the text
                // resource.
                if (menu == null) {
                    menu = new List(getText(MENU_TITLE), List.IMPLICIT, new String[]{getText(MENU_ENTRIES),
                            getText(MENU_ENTRIES + 1), getText(MENU_ENTRIES + 2)}, null);
                    menu.setCommandListener(midlet);
                }
                show(menu);
                break;
            case 25:
            case 33:
                startDay(GameLogic.dayIndex);
                break;
            default:
                return;
        }
        // Only a handled code clears the pending state, so GameLogic does not hand it over again
        // on the next frame.
        GameLogic.nextState = 0;
    }

    /** Loads day and its actors, opens its first message and starts its music. */
    private static void startDay(int day) {
        GameLogic.releaseResources();
        GameLogic.dayIndex = (byte) day;
        // Room for 67 actors, the same size as TileMap's visible list, so every actor can be
        // listed as visible at once.
        GameLogic.actors = new Actor[67];
        GameLogic.spriteFrames = new SpriteFrame[GameData.spriteIds.length][];
        GameLogic.frameCache = new SpriteFrame[GameData.shadowSpriteIds.length][];
        GameLogic.shadowSprites = new Actor[32];
        GameLogic.cameraOffset = new int[2];
        GameLogic.actorCount = 0;
        GameLogic.shadowCount = 0;
        GameLogic.shadowBearerCount = 0;
        GameLogic.deathTimer = 0;
        GameLogic.bonusShots = 0;
        GameLogic.nextState = 0;
        GameLogic.selectedActor = -1;
        GameLogic.gameState = 0;
        GameLogic.canRetry = true;
        // TileMap.load spawns the map's actors into the arrays made above and sets the exit, so
        // those arrays must exist first. Both the keys left and the total start at the number of
        // 'k' items on the map.
        GameLogic.keys = GameLogic.totalKeys = TileMap.load(MAPS + day);
        GameLogic.ammo = START_AMMO;
        GameLogic.initMap();
        GameLogic.initEffects();
        GameLogic.checkBonusExpired();
        GameLogic.loadImages();
        GameLogic.loadSprites();
        // The view on the player, so that the opening message covers the day's map.
        GameLogic.updateCamera(0);
        GameLogic.nextScreen = day == 0 ? 2 : 6;
        GameLogic.showMessage(true);
        GameLogic.playSound(MUSIC, -1);
        show(Screen.instance);
    }

    /** Frames run while the canvas is shown, not the menu. */
    private static void show(Displayable displayable) {
        // Screen.run updates the game only while this is set, so the day stands still behind the
        // menu.
        Screen.playing = displayable == Screen.instance;
        Display.getDisplay(midlet).setCurrent(displayable);
    }

    public static int getWidth() {
        return Screen.instance.getWidth();
    }

    public static int getHeight() {
        return Screen.instance.getHeight();
    }

    /** Texts are a line each in their resource: the id, a space, the text. */
    public static String getText(int id) {
        // The texts are read in full on the first call into 100 slots, so ids run from 0 to 99. A
        // line "90 Play" stores "Play" at 90.
        if (texts == null) {
            texts = new String[100];
            String[] lines = ResourceLoader.lines(TEXTS);
            for (int i = 0; i < lines.length; i++) {
                int space = lines[i].indexOf(' ');
                texts[Integer.parseInt(lines[i].substring(0, space))] = lines[i].substring(space + 1);
            }
        }
        return texts[id];
    }

    /** Puts args[i] in the place of each {i}. */
    public static String format(String text, String[] args) {
        // For "Hit {0} of {1}" with {"3", "5"}, the result is "Hit 3 of 5", and every copy of a
        // mark is replaced. Later marks are looked for in the text already filled, so an argument
        // holding "{1}" is replaced too.
        for (int i = 0; i < args.length; i++) {
            String mark = "{" + i + "}";
            int at;
            while ((at = text.indexOf(mark)) != -1) {
                text = text.substring(0, at) + args[i] + text.substring(at + mark.length());
            }
        }
        return text;
    }

    /** Frees what a release left behind. */
    public static void refresh() {
        System.gc();
    }

    /**
     * The commands go at the next paint unless set again before it: a message page sets its keys
     * anew in every paint, and taking them off and on would lose a press.
     */
    public static void clearSoftKeys() {
        for (int id = 0; id < softKeysSet.length; id++) {
            softKeysSet[id] = false;
        }
    }

    /** A command labelled with text id; its press reaches GameLogic.keyEvent(id, 3). */
    public static void setSoftKey(int id, int slot) {
        // Each id's command is made once, with its text as the label and slot as its priority, and
        // then reused. Adding a command that the canvas already shows has no effect in MIDP.
        if (softKeys[id] == null) {
            softKeys[id] = new Command(getText(id), Command.SCREEN, slot);
        }
        softKeysSet[id] = true;
        Screen.instance.addCommand(softKeys[id]);
    }

    /** Takes off the commands cleared and not set again. */
    static void dropSoftKeys() {
        // Screen.paint calls this after GameLogic.paint, so only the keys that the paint did not
        // set again are removed.
        for (int id = 0; id < softKeys.length; id++) {
            if (softKeys[id] != null && !softKeysSet[id]) {
                Screen.instance.removeCommand(softKeys[id]);
            }
        }
    }

    public static int isSoundOn() {
        return soundOn;
    }

    /** Plays sound resource id, loops times (-1 endless). A phone without sound plays on without. */
    public static void playSound(int id, int loops) {
        // Any running sound is closed first, so at most one player exists.
        stopSound();
        try {
            player = Manager.createPlayer(new ByteArrayInputStream(loadResource(id)), "audio/x-wav");
            player.setLoopCount(loops);
            player.start();
        } catch (Exception noSound) {
            stopSound();
        }
    }

    public static void stopSound() {
        if (player != null) {
            player.close();
            player = null;
        }
    }

    public static void vibrate(int ms) {
        Display.getDisplay(midlet).vibrate(ms);
    }

    /** Resource id lies at /pack/entry: id >> 16 is the pack, id & 0xffff the entry. */
    public static byte[] loadResource(int id) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            // MUSIC (4 << 16) opens "/4/0", and MAPS + 3 opens "/7/3".
            InputStream input = Device.class.getResourceAsStream("/" + (id >> 16) + "/" + (id & 0xffff));
            byte[] buffer = new byte[1024];
            int count;
            while ((count = input.read(buffer)) > 0) {
                bytes.write(buffer, 0, count);
            }
            input.close();
        } catch (IOException ignored) {}
        return bytes.toByteArray();
    }

    /** Writes data as record number record (from 0) of the record store name. */
    public static void saveRecord(String name, byte[] data, int record) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            // Record ids start at 1, so record n is id n + 1. A store holding no more than record
            // records appends the data as its next id, whatever record asked for.
            if (store.getNumRecords() <= record) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(record + 1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (RecordStoreException ignored) {}
    }

    /** The first record of the record store name, null when there is none. */
    public static byte[] loadRecord(String name) {
        try {
            // false means no store is created, so a missing store throws a RecordStoreException
            // and gives null.
            RecordStore store = RecordStore.openRecordStore(name, false);
            byte[] data = store.getNumRecords() > 0 ? store.getRecord(1) : null;
            store.closeRecordStore();
            return data;
        } catch (RecordStoreException none) {
            return null;
        }
    }

    /** Digits, '*' and '#' as they are; the arrows as 2, 4, 6, 8 and fire as 5. */
    public static int toKeyChar(int keyCode) {
        // Any key that maps to no arrow or fire gives 0, which matches none of the game's keys.
        if (keyCode >= '0' && keyCode <= '9' || keyCode == '*' || keyCode == '#') {
            return keyCode;
        }
        switch (Screen.instance.getGameAction(keyCode)) {
            case Canvas.UP:
                return '2';
            case Canvas.LEFT:
                return '4';
            case Canvas.RIGHT:
                return '6';
            case Canvas.DOWN:
                return '8';
            case Canvas.FIRE:
                return '5';
            default:
                return 0;
        }
    }
}
