import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Runs the suite in MicroEmulator's headless emulator inside the test JVM and drives it as a user
 * does, through GameCore's key callbacks with the phone's key codes.
 */
final class Handset {
    static final int UP = 50, LEFT = 52, FIRE = 53, RIGHT = 54, DOWN = 56, ONE = 49, ZERO = 48, STAR = 42, POUND = 35;
    static final String VERSION = "1.0.0";

    private Handset() {
    }

    /** Starts MainMidlet with a descriptor of the suite, plus the given descriptor lines. */
    static void start(String... lines) throws IOException {
        File jad = File.createTempFile("suite", ".jad");
        jad.deleteOnExit();
        try (Writer out = new FileWriter(jad)) {
            out.write("MIDlet-1: Platform Game, , MainMidlet\nMIDlet-Name: Platform Game\n"
                    + "MIDlet-Vendor: Game developers\nMIDlet-Version: " + VERSION + "\n");
            for (String line : lines) {
                out.write(line + "\n");
            }
        }
        Headless.main(new String[] {"--appclassloader", "system", "--propertiesjad", jad.getPath(), "MainMidlet"});
    }

    /** Starts the MIDlet again in the same emulator, as the phone does after an exit; RMS is kept. */
    static void restart() {
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
    }

    /** Starts the suite and answers the title and the sound prompt. */
    static void startToMenu(int soundKey, String... lines) throws IOException {
        start(lines);
        toMainMenu(soundKey);
    }

    static GameCore game() {
        return MainMidlet.game;
    }

    static int[] player() {
        return game().spriteArray[0];
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    static void await(String what, BooleanSupplier done, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + state());
            }
            sleep(3);
        }
    }

    private static String state() {
        GameCore game = game();
        if (game == null || game.spriteArray == null || game.spriteArray[0] == null) {
            return "";
        }
        return " (stage " + game.stage + ", player " + Arrays.toString(player()) + ")";
    }

    /** A short tap; in play it is held until the game loop has taken it. */
    static void press(int key) {
        GameCore game = game();
        game.keyPressed(key);
        if (game.running && !game.inMenu && !game.quitRequested) {
            await("the key to be taken", () -> game.keyHandled, 2000);
        } else {
            sleep(20);
        }
        game.keyReleased(key);
        sleep(20);
    }

    /** Holds a key until done holds, then releases it. */
    static void hold(int key, String what, BooleanSupplier done, long ms) {
        game().keyPressed(key);
        try {
            await(what, done, ms);
        } finally {
            game().keyReleased(key);
        }
    }

    /** Waits for n passes of the game loop. */
    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            long start = game().frameStart;
            await("a frame", () -> game().frameStart != start, 3000);
        }
    }

    /** Waits until the camera has stopped easing, then for a frame drawn from that view. */
    static void awaitSteadyView() {
        GameCore game = game();
        await("a steady view", () -> {
            int x = game.camX, y = game.camY;
            frames(2);
            return game.camX == x && game.camY == y;
        }, 10000);
        frames(2);
    }

    /** Walks until the player's x reaches x. */
    static void walkTo(int x) {
        if (player()[3] < x) {
            hold(RIGHT, "x " + x, () -> player()[3] >= x, 20000);
        } else {
            hold(LEFT, "x " + x, () -> player()[3] <= x, 20000);
        }
        frames(2);
    }

    static boolean menuReady() {
        return TextMenu.menuData != null && TextMenu.slideTimer == 0
                && (TextMenu.compactMode || TextMenu.fadeFrame >= TextMenu.fadeSteps);
    }

    /**
     * Waits for a pass of runMenu that began after the last change: setKey drops a key while
     * slideTimer is set, which runMenu does on entry and after a key, and a key acts on the menu as
     * that pass left it.
     */
    static void awaitMenu() {
        long frame = TextMenu.frameStart;
        await("the menu to take keys", () -> TextMenu.frameStart != frame && menuReady(), 5000);
    }

    /** A key for the menu on screen, given once it takes keys and held until it is taken. */
    static void menu(int key) {
        awaitMenu();
        game().keyPressed(key);
        await("the menu to take " + key, () -> TextMenu.keyCode == 0, 5000);
        game().keyReleased(key);
    }

    /** Moves the selection of the menu on screen to the entry of menu row action and selects it. */
    static void choose(int action) {
        awaitMenu();
        byte[] level = TextMenu.menuData[TextMenu.menuLevel];
        int index = -1;
        for (int i = 0; i < level[2]; i++) {
            if (level[i + 4] == action) {
                index = i;
            }
        }
        if (index < 0) {
            throw new AssertionError("no entry " + action + " in " + Arrays.toString(level));
        }
        while (TextMenu.selectedIndex != index) {
            if (TextMenu.selectedIndex > index && TextMenu.compactMode) {
                menu(UP);
            } else {
                menu(DOWN);
            }
        }
        menu(FIRE);
    }

    /** Chooses a setting and waits for the menu's next pass, which follows the change and its save. */
    static void toggle(int action) {
        choose(action);
        awaitMenu();
    }

    /** Waits for a dialog to be set up and for a pass of its loop, which clears the key on entry. */
    static void awaitDialog(String what) {
        await(what, () -> game().creditsMode && screen() == 5 && TextMenu.keyFlags != null, 5000);
        long frame = TextMenu.frameStart;
        await(what + " to take keys", () -> TextMenu.frameStart != frame, 5000);
    }

    /** A key for the text dialog on screen, held until its loop has taken it. */
    static void dialog(int key) {
        game().keyPressed(key);
        try {
            await("the dialog to take " + key, () -> TextMenu.keyHandled, 3000);
        } finally {
            game().keyReleased(key);
        }
    }

    /** Waits for the title, takes it away with a key and answers the sound prompt. */
    static void toMainMenu(int soundKey) {
        await("the title", () -> game() != null && game().loading && game().menuImageOver != null && !game().awaitingKey, 20000);
        sleep(50);
        press(FIRE);
        await("the sound prompt", () -> game().awaitingKey && !game().loading && TextMenu.fadeFrame >= TextMenu.fadeSteps, 5000);
        press(soundKey);
        awaitMainMenu();
    }

    static void awaitMainMenu() {
        await("the main menu", () -> game().inMenu && TextMenu.menuData == game().menuTable && screen() == 0, 20000);
    }

    static int screen() {
        return game().screenState;
    }

    /** Waits for play and two whole passes of the game loop, in which a new stage's player lands. */
    static void awaitPlay() {
        await("play", () -> game().running && screen() == 1 && !game().inMenu && !game().quitRequested, 20000);
        frames(3);
    }

    static void newGame() {
        choose(4);
        choose(12);
        awaitPlay();
    }

    static void pause() {
        press(POUND);
        await("the pause menu", () -> TextMenu.menuData == game().pauseMenuTable && TextMenu.compactMode, 5000);
    }

    /** The About dialog's code that opens every stage. */
    static void openAllStages() {
        choose(14);
        awaitDialog("the About dialog");
        dialog(POUND);
        dialog(UP);
        dialog(FIRE);
        await("the main menu", () -> !game().creditsMode && screen() == 0, 5000);
    }

    /** Starts a stage from the stage menu (with every stage open when needed). */
    static void playStage(int stage) {
        if (!game().allStagesOpen && stage > game().reachedStage) {
            openAllStages();
        }
        choose(7);
        choose(15 + stage);
        awaitPlay();
    }

    /** The first sprite of a type, or null. */
    static int[] sprite(int type) {
        for (int[] sprite : game().spriteArray) {
            if (sprite != null && sprite[0] == type) {
                return sprite;
            }
        }
        return null;
    }

    static byte[] record(String name) throws Exception {
        RecordStore store = RecordStore.openRecordStore(name, false);
        try {
            return store.getRecord(1);
        } finally {
            store.closeRecordStore();
        }
    }

    /** Reads a short as TextMenu.shortToBytes writes it. */
    static int shortAt(byte[] data, int offset) {
        int value = (data[offset] & 255) + 256 * (data[offset + 1] & 255);
        return value > 0x7fff ? value - 0x10000 : value;
    }

    /** The colour the screen shows at a point of the game's canvas. */
    static int pixel(int x, int y) {
        J2SEDeviceDisplay display = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
        BufferedImage image = (BufferedImage) ((J2SEMutableImage) display.getDisplayImage()).getImage();
        Rectangle area = display.getDisplayPaintable();
        return image.getRGB(area.x + x, area.y + y) & 0xffffff;
    }
}
