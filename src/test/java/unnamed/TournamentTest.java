package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/**
 * The tournament of the first driver: the expected races through the standings, the rounds, the
 * final messages, and a saved tournament loaded again.
 */
public class TournamentTest {

    @Before
    public void startTournament() throws Exception {
        try {
            RecordStore.deleteRecordStore( "CHICO" );
        } catch( Exception e ) {
        }
        Phone.start();
        board( 0 );
        // the first race of the first round, next to the home race
        key( UP );
        assertEquals( 0, game.selectedSlot );
    }

    @Test
    public void expectedRacesScoreAndQualifyingPaysAndLoadsTheNextRoundUntilTheTournamentIsWon() {
        raceExpected( 0, 3, 0, 1, 2 );
        assertTrue( game.guessCorrect );
        int[] points = new int[ 4 ];
        for( int i = 0; i < 4; i++ ) {
            points[ i ] = game.cars[ i ].points;
        }
        assertArrayEquals( new int[] { 10, 7, 3, 1 }, points );
        assertEquals( 10, game.playerCar.points );
        assertFalse( game.slotRevealed[ 0 ] );
        assertEquals( 6, game.selectedSlot );
        key( SOFT_LEFT );
        assertNotNull( GameUtils.loadRecord( "CHICO" ) );
        key( FIRE );
        run( 80 );
        assertEquals( 4, game.state );

        // second: the car that was last wins, so no one has more points than the player
        raceExpected( 5, 2, 3, 0, 1 );
        assertEquals( 17, game.playerCar.points );
        assertTrue( game.bonusPending );
        assertEquals( 20, game.pitMenu.balance );
        key( FIRE );
        run( 80 );
        assertEquals( 4, game.state );
        assertEquals( 1, game.round );
        assertEquals( 9, game.roundSequence[ 0 ] );
        assertEquals( 11, game.selectedSlot );
        for( int i = 0; i < 4; i++ ) {
            assertEquals( 0, game.cars[ i ].points );
        }

        raceExpected( 9, 3, 0, 1, 2 );
        key( FIRE );
        run( 80 );
        raceExpected( 13, 3, 0, 1, 2 );
        assertTrue( game.eliminated );
        assertEquals( RaceGame.maxRounds, game.round );
        assertEquals( 60, game.pitMenu.balance );
        key( FIRE );
        run( 80 );
        assertEquals( 6, game.state );
        assertFalse( game.ended );
    }

    @Test
    public void finishingAfterTheQualifyingPlaceEndsWithTheFinalMessagesThenTheMainMenu() {
        raceExpected( 0, 3, 0, 1, 2 );
        key( FIRE );
        run( 80 );
        // last in the round's last race, with two boats ahead on points: the tournament is over
        raceExpected( 5, 1, 0, 2, 3 );
        assertTrue( game.eliminated );
        key( SOFT_LEFT );
        assertNull( GameUtils.loadRecord( "CHICO" ) );
        key( FIRE );
        run( 80 );
        assertEquals( 6, game.state );
        assertFalse( game.ended );
        assertEquals( 1, canvas.layer );
        key( FIRE );
        assertEquals( 0, canvas.layer );
        assertEquals( 0, canvas.optionMenu.group );
        assertNotNull( canvas.background );
    }

    @Test
    public void savedTournamentResumesItsRoundPointsBalanceUpgradesAndRaces() throws Exception {
        raceExpected( 0, 3, 0, 1, 2 );
        key( FIRE );
        run( 80 );
        // the shop: the engine (item 1) for 12 of 300 coins
        key( RIGHT, DOWN, FIRE );
        run( 80 );
        game.pitMenu.setBalance( 300 );
        key( RIGHT, FIRE, SOFT_RIGHT );
        run( 80 );
        assertEquals( 288, game.playerCar.balance );
        key( SOFT_LEFT, DOWN, FIRE );

        Phone.start();
        key( DOWN, FIRE );
        assertTrue( game.renderer.tournamentMode );
        assertEquals( "Lagoon Cup", TournamentScreen.tournamentNames[ 0 ] );
        assertEquals( 1, TournamentScreen.tournamentIds[ 0 ] );
        assertEquals( 288, TournamentScreen.tournamentBalances[ 0 ] );
        key( FIRE );
        run( 80 );
        assertEquals( 4, game.state );
        assertEquals( 0, game.playerCar.variant );
        assertEquals( 0, game.round );
        assertEquals( 1, game.sequenceIndex );
        assertEquals( 10, game.playerCar.points );
        assertEquals( 288, game.playerCar.balance );
        assertEquals( 288, game.pitMenu.balance );
        assertEquals( 1, game.pitMenu.slots[ 0 ] );
        assertEquals( 1, game.playerCar.upgrades[ 1 ] );
        assertEquals( 6, game.selectedSlot );
        assertTrue( game.slotRevealed[ 5 ] );
        assertTrue( game.slotRevealed[ 6 ] );
        assertFalse( game.slotRevealed[ 0 ] );

        // a new game from the main menu shows no saved tournament's stats
        key( SOFT_LEFT, UP, FIRE );
        key( FIRE );
        assertFalse( game.renderer.tournamentMode );
        assertNull( game.renderer.stats[ 0 ] );
    }

    /**
     * From the board, with the cursor on the expected race: its standings, the race, and a finish
     * in the order given (3 the player, 0-2 the computer's boats); then the standings after it.
     */
    private static void raceExpected( int race, int... order ) {
        assertEquals( race, game.roundSequence[ game.sequenceIndex ] );
        key( FIRE );
        run( 80 );
        assertEquals( 5, game.state );
        key( FIRE );
        run( 80 );
        assertEquals( 1, game.state );
        for( int place = 0; place < 4; place++ ) {
            game.cars[ order[ place ] ].progress = 10000 - place * 1000;
        }
        game.playerCar.lap = LevelData.laps;
        run( 80 );
        assertTrue( game.resultsShown );
        key( FIRE );
        run( 80 );
        assertEquals( 5, game.state );
        assertFalse( game.ended );
    }
}
