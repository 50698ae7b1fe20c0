/*
 * Starts with a SiteURL descriptor entry. The first menu is still the six-item root, and a site
 * entry (25) appears only once a game has been saved and Resume (24) is listed. The site dialog
 * shows the address, and Resume then restores x 90.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class SiteLinkTest {
    @Test
    public void siteUrlInTheDescriptorAddsAnEntryThatShowsTheAddress() throws Exception {
        // The extra string is passed to startToMenu as a descriptor entry that sets the site
        // address.
        Handset.startToMenu(Handset.RIGHT, "SiteURL: http://example.com/games");
        byte[] first = TextMenu.menuData[0];
        assertEquals(6, first[2]);
        assertArrayEquals(new byte[] {4, 7, 6, 13, 14, 15}, Arrays.copyOfRange(first, 4, 10));
        Handset.newGame();
        Handset.walkTo(90);
        Handset.pause();
        Handset.choose(11);
        Handset.awaitMainMenu();
        byte[] root = TextMenu.menuData[0];
        assertEquals(7, root[2]);
        // After the save, the site entry comes straight after Resume, giving seven items.
        assertArrayEquals(new byte[] {4, 24, 25, 6, 13, 14, 15}, Arrays.copyOfRange(root, 4, 11));
        assertEquals("SITE", TextMenu.labels[TextMenu.menuData[25][1]]);

        Handset.choose(25);
        Handset.awaitDialog("the site dialog");
        assertTrue(new String(TextMenu.textChars).contains("MORE GAMES AT{|http://example.com/games}"));
        Handset.dialog(Handset.FIRE);
        // The dialog has closed once both creditsMode and showingSite are false.
        Handset.await("the menu", () -> !Handset.game().creditsMode && !Handset.game().showingSite, 5000);
        Handset.choose(24);
        Handset.awaitPlay();
        assertEquals(90, Handset.player()[3]);
    }
}
