package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Which parts the shop offers: disabled[n] is true for a part that can be bought or swapped in.
 */
public class ShopGridTest {

    @BeforeClass
    public static void startGame() throws Exception {
        Phone.start();
    }

    @Test
    public void offersWhatTheBalanceOrASwapInTheSameColumnPaysAndNeverAnOwnedPart() {
        ShopGrid shop = Phone.game.pitMenu;
        shop.clear();
        shop.setBalance( 10 );
        boolean[] offered = { true, false, true, true, true, false, false, true, true, true };
        for( int item = 0; item < 10; item++ ) {
            assertTrue( offered[ item ] == shop.disabled[ item ] );
        }

        shop.slots[ 0 ] = 3;
        shop.slotCount = 1;
        shop.setBalance( 5 );
        assertFalse( shop.disabled[ 3 ] );
        assertTrue( shop.disabled[ 4 ] );
        assertFalse( shop.disabled[ 0 ] );
        // item 8 is column 3, like the owned item 3: 5 + 6 - 8 leaves 3
        assertTrue( shop.disabled[ 8 ] );
        // 2 + 6 - 8 leaves nothing, which the swap takes; 1 + 6 - 8 would be short
        shop.setBalance( 2 );
        assertTrue( shop.disabled[ 8 ] );
        shop.setBalance( 1 );
        assertFalse( shop.disabled[ 8 ] );
    }
}
