/*
 * Drives the whole game through the canvas with the phone's keys and clock, and checks the menu,
 * the help and about dialogs, the driver choice, the board, the shop and both pause menus by
 * reading the canvas's and the game's fields. Some choices take effect only on a later frame,
 * which is why checks after them follow run(80). The game states seen here are 3 for the driver
 * choice, 4 for the board, 5 after fire on the start slot, 2 for the shop and 1 for the race.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import lanrevan.Lanrevan;
import org.junit.Before;
import org.junit.Test;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.ButtonName;
import org.microemu.device.j2se.J2SEButton;

/**
 * The menu, dialogs, driver choice, board, shop and pause menus, played through the canvas.
 */
public class GameTest {

    @Before
    public void startGame() throws Exception {
        // The phone starts afresh before each test, so every test begins on the main menu with
        // entry 1 selected.
        Phone.start();
    }

    @Test
    public void startShowsTheMainMenuOverTheLoadedBackground() {
        assertTrue( GameCanvas.midlet instanceof Lanrevan );
        assertSame( canvas, Widget.canvas );
        assertNotNull( game );
        assertEquals( 0, canvas.layer );
        assertEquals( 0, canvas.optionMenu.group );
        assertNotNull( canvas.background );
        assertEquals( 20, game.slotNames.length );
        // the selected row's icon, the left third of /mi.png, is drawn on the screen
        int[] pixel = new int[ 1 ];
        canvas.screen.getRGB( pixel, 0, 1, canvas.optionMenu.x + 2, canvas.optionMenu.y + canvas.optionMenu.columnWidths[ 2 ] + 2, 1, 1 );
        // getRGB returns ARGB, so the mask drops the alpha before the pixel is compared with the
        // icon's colour.
        assertEquals( 0xFFED04, pixel[ 0 ] & 0xFFFFFF );
    }

    @Test
    public void menuSelectionMovesWrapsAndHandsTheChoiceOn() throws Exception {
        OptionMenu menu = canvas.optionMenu;
        assertEquals( 1, menu.selected );
        // Entries run from 1 to 5: up from 1 wraps to 5, and down from 5 wraps to 1.
        key( DOWN );
        assertEquals( 2, menu.selected );
        key( UP, UP );
        assertEquals( 5, menu.selected );
        key( DOWN );
        assertEquals( 1, menu.selected );
        // a shorter group opened after a late entry starts on its first entry
        key( UP );
        // A posted event is handled on the clock's thread, so run gives it a frame. -3 with arg 2
        // opens group 2, and -3 with arg 0 reopens the main menu.
        canvas.postEvent( -3, 2, game );
        run( 80 );
        assertEquals( 1, menu.selected );
        canvas.postEvent( -3, 0, game );
        run( 80 );
        // a phone whose keys send other codes: the menu goes by their game actions
        int[] codes = { -59, -60, -26 };
        int[] standard = remap( codes );
        // remap returns the old codes, and the finally block puts them back so that later tests
        // see the standard codes.
        try {
            key( codes[ 1 ] );
            assertEquals( 2, menu.selected );
            key( codes[ 0 ] );
            assertEquals( 1, menu.selected );
            // Select on entry 1 starts a new game: the canvas shows layer 1 and the game enters
            // the driver choice, state 3.
            key( codes[ 2 ] );
        } finally {
            remap( standard );
        }
        assertEquals( 1, canvas.layer );
        assertEquals( 3, game.state );
        assertTrue( game.renderer.active );
    }

    /**
     * Gives the phone's up, down and select buttons the key codes given; returns the ones they had.
     */
    private static int[] remap( int[] codes ) throws Exception {
        ButtonName[] names = { ButtonName.UP, ButtonName.DOWN, ButtonName.SELECT };
        // keyCode is a private field of the emulator's button, so it is opened by reflection.
        Field keyCode = J2SEButton.class.getDeclaredField( "keyCode" );
        keyCode.setAccessible( true );
        int[] old = new int[ codes.length ];
        for( Object button : DeviceFactory.getDevice().getButtons() ) {
            for( int i = 0; i < names.length; i++ ) {
                // Functional names are enum constants, so == matches them. A name with no button
                // keeps 0 as its old code.
                if( ( (J2SEButton)button ).getFunctionalName() == names[ i ] ) {
                    old[ i ] = keyCode.getInt( button );
                    keyCode.setInt( button, codes[ i ] );
                }
            }
        }
        return old;
    }

    @Test
    public void helpPagesAndClosesBackToTheMenu() {
        // From entry 1, two downs select entry 3, the help.
        key( DOWN, DOWN, FIRE );
        TextDialog help = canvas.dialog;
        assertNotNull( help );
        assertEquals( "Help", help.title );
        assertEquals( 2, help.mode );
        assertTrue( help.pageCount > 1 );
        // After 400 ms the first page is still being typed.
        run( 400 );
        assertTrue( help.typing );
        // The first fire finishes the typing, and the second turns the page.
        key( FIRE );
        assertFalse( help.typing );
        key( FIRE );
        assertEquals( 1, help.pageIndex );
        key( SOFT_LEFT );
        assertEquals( 0, help.pageIndex );
        // Each page may need one fire to finish typing and one to turn, so 2 * pageCount presses
        // are enough to close the dialog. The loop stops as soon as the dialog is gone.
        for( int i = 0; i < 2 * help.pageCount && canvas.dialog != null; i++ ) {
            key( FIRE );
        }
        // Closing returns to the group the dialog was opened from, here the main menu.
        assertNull( canvas.dialog );
        assertEquals( 0, canvas.optionMenu.group );
        assertEquals( 0, canvas.layer );
    }

    @Test
    public void aboutScrollsAndClosesBackToTheMenu() {
        // From entry 1, up wraps to 5, and a second up selects 4.
        key( UP, UP, FIRE );
        TextDialog about = canvas.dialog;
        assertEquals( "About", about.title );
        assertEquals( 1, about.mode );
        // About scrolls by itself, so after two seconds its first shown line has moved on. One
        // fire then closes it at once.
        run( 2000 );
        assertTrue( about.firstLine > 0 );
        key( FIRE );
        assertNull( canvas.dialog );
        assertEquals( 0, canvas.optionMenu.group );
    }

    @Test
    public void driverChoiceRevealsTheHomeRaceAndBlocksTheOthers() {
        // Fire on entry 1 opens the driver choice with driver 0 selected.
        key( FIRE );
        key( RIGHT );
        assertEquals( 1, game.renderer.selected );
        // Left twice from 1 wraps to 3, so there are four drivers. Down from 3 gives 1, which is
        // two places on, modulo four.
        key( LEFT, LEFT );
        assertEquals( 3, game.renderer.selected );
        key( DOWN );
        assertEquals( 1, game.renderer.selected );
        // Driver 2 is picked: its home race, slot 15, is selected, and the home slots of the other
        // drivers stay blocked.
        key( RIGHT, FIRE );
        run( 80 );
        assertEquals( 4, game.state );
        assertFalse( game.ended );
        assertEquals( 2, game.playerCar.variant );
        assertEquals( 15, game.selectedSlot );
        assertTrue( game.slotRevealed[ 15 ] );
        int[] otherHomes = { 5, 9, 19 };
        for( int i = 0; i < otherHomes.length; i++ ) {
            assertTrue( game.slotBlocked[ otherHomes[ i ] ] );
        }
        assertFalse( game.slotBlocked[ 15 ] );
        // the first race of the tournament is revealed too
        assertTrue( game.slotRevealed[ 0 ] );
    }

    @Test
    public void boardCursorSkipsBlockedSlotsAndOpensStandingsShopAndRace() {
        // board(0) leaves the game on the board of the first driver, with slot 5 selected.
        board( 0 );
        assertEquals( 5, game.selectedSlot );
        key( RIGHT, RIGHT );
        assertEquals( RaceGame.startSlot, game.selectedSlot );
        key( RIGHT, RIGHT );
        // slot 9, the home race of the second driver, is skipped
        assertEquals( 10, game.selectedSlot );
        key( LEFT, LEFT );
        assertEquals( RaceGame.startSlot, game.selectedSlot );
        // Fire on the start slot gives state 5, and a second fire returns to the board. Down then
        // reaches the pit slot, whose fire opens the shop, state 2, which the right soft key
        // leaves.
        key( FIRE );
        run( 80 );
        assertEquals( 5, game.state );
        key( FIRE );
        run( 80 );
        assertEquals( 4, game.state );
        key( DOWN );
        assertEquals( RaceGame.pitSlot, game.selectedSlot );
        key( FIRE );
        run( 80 );
        assertEquals( 2, game.state );
        key( SOFT_RIGHT );
        run( 80 );
        assertEquals( 4, game.state );
        // Up, left, left returns to slot 5, whose fire starts the race: state 1 on layer 1.
        key( UP, LEFT, LEFT );
        assertEquals( 5, game.selectedSlot );
        key( FIRE );
        run( 80 );
        assertEquals( 1, game.state );
        assertFalse( game.ended );
        assertEquals( 1, canvas.layer );
        assertEquals( 448, game.trackWidth );
    }

    @Test
    public void shopBuysSwapsAndRemovesWithinTheBalance() {
        board( 0 );
        key( RIGHT, RIGHT, DOWN, FIRE );
        run( 80 );
        assertEquals( 2, game.state );
        ShopGrid shop = game.pitMenu;
        // A balance of 40 gives the prices traced below. Item 0 costs 10 (40 to 30). Item 5 costs
        // 20 after item 0 is refunded (30 + 10 - 20 = 20). Item 1 costs 12 (20 to 8).
        shop.setBalance( 40 );
        key( FIRE );
        assertEquals( 0, shop.slots[ 0 ] );
        assertEquals( 30, shop.balance );
        // item 5 is the second level of column 0: swapped in for item 0, refunding it
        key( RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, FIRE );
        assertEquals( 5, shop.slots[ 0 ] );
        assertEquals( 1, shop.slotCount );
        assertEquals( 20, shop.balance );
        // item 6 costs 24: not within the balance
        key( RIGHT, FIRE );
        assertEquals( 1, shop.slotCount );
        assertEquals( 20, shop.balance );
        key( LEFT, LEFT, LEFT, LEFT, LEFT, FIRE );
        assertEquals( 1, shop.slots[ 1 ] );
        assertEquals( 8, shop.balance );
        // up and down cycle the top row, the bottom row and the bar of owned parts
        key( DOWN );
        assertEquals( 0, shop.mode );
        key( DOWN );
        assertEquals( 1, shop.mode );
        // fire on the bar removes the first owned part with a refund
        key( FIRE );
        // Removing item 5 refunds its 20 (8 + 20 = 28) and moves item 1 into the first slot.
        assertEquals( 28, shop.balance );
        assertEquals( 1, shop.slotCount );
        assertEquals( 1, shop.slots[ 0 ] );
        // Leaving the shop hands the balance and the parts to the car: upgrades[1] is 1 for item
        // 1, and upgrades[0] is 0 because item 5 was removed.
        key( SOFT_RIGHT );
        run( 80 );
        assertEquals( 4, game.state );
        assertEquals( 28, game.playerCar.balance );
        assertEquals( 1, game.playerCar.upgrades[ 1 ] );
        assertEquals( 0, game.playerCar.upgrades[ 0 ] );
        // a new game from the main menu starts without them
        key( SOFT_LEFT, UP, FIRE );
        // The first fire starts a new game and the second picks driver 0; run then lets the board
        // open.
        key( FIRE );
        key( FIRE );
        run( 80 );
        assertEquals( 4, game.state );
        assertEquals( 0, game.playerCar.balance );
        assertEquals( 0, game.playerCar.upgrades[ 1 ] );
    }

    @Test
    public void boardPauseMenuContinuesSavesAndReturnsToTheMainMenu() throws Exception {
        board( 3 );
        try {
            // The store is deleted first, so the check after saving shows that the save wrote it.
            // If the store is missing, the delete only throws, and that is ignored.
            RecordStore.deleteRecordStore( "NANCY" );
        } catch( Exception e ) {
        }
        // The left soft key on the board opens pause group 1 on layer 0, and its first entry
        // continues.
        key( SOFT_LEFT );
        assertEquals( 0, canvas.layer );
        assertEquals( 1, canvas.optionMenu.group );
        key( FIRE );
        assertEquals( 1, canvas.layer );
        assertEquals( 4, game.state );
        // The second entry saves and stays on the board. Up from the first entry wraps to the
        // entry that returns to the main menu.
        key( SOFT_LEFT, DOWN, FIRE );
        assertEquals( 1, canvas.layer );
        assertNotNull( GameUtils.loadRecord( "NANCY" ) );
        key( SOFT_LEFT, UP, FIRE );
        assertEquals( 0, canvas.layer );
        assertEquals( 0, canvas.optionMenu.group );
        assertNotNull( canvas.background );
    }

    @Test
    public void racePauseMenuContinuesAndRetires() {
        board( 0 );
        key( FIRE );
        run( 80 );
        assertEquals( 1, game.state );
        // The race runs for a second before it is paused.
        run( 1000 );
        key( SOFT_RIGHT );
        assertEquals( 2, canvas.optionMenu.group );
        assertEquals( 0, canvas.layer );
        // While the pause menu shows, frame ticks only the menu, so the game's message timer
        // stands still. After continue it counts down again.
        int message = game.messageTimer;
        run( 500 );
        assertEquals( message, game.messageTimer );
        key( FIRE );
        assertEquals( 1, canvas.layer );
        run( 500 );
        assertTrue( game.messageTimer < message );
        // Up from the first entry of the race pause menu selects the entry that returns to the
        // board, state 4, without ending the game.
        key( SOFT_RIGHT, UP, FIRE );
        run( 160 );
        assertEquals( 4, game.state );
        assertEquals( 1, canvas.layer );
        assertFalse( game.ended );
    }
}
