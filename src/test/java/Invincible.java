/** The About dialog's code # 8 5, which makes the player invincible for tests that cross enemies. */
final class Invincible {
    private Invincible() {
    }

    static void on() {
        Handset.choose(14);
        Handset.awaitDialog("the About dialog");
        Handset.dialog(Handset.POUND);
        Handset.dialog(Handset.DOWN);
        Handset.dialog(Handset.FIRE);
        Handset.awaitMainMenu();
        if (!Handset.game().invincible) {
            throw new AssertionError("the code did not make the player invincible");
        }
    }
}
