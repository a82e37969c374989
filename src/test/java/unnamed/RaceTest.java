/*
 * Drives a practice race through the Phone helper and checks steering, the shore, lap counting,
 * the AI's choice of path, enemies, the pit bay, the ramp, the dam and the finish. Each test
 * starts fresh from the main menu: the setup picks the first driver, starts the race in state 1
 * and runs past the start lights. Most tests set the player's boat by hand with place, which
 * zeroes its motion. They then advance time in 80 ms frames and read back RacingCar, LevelData and
 * EnemyManager fields. Region, rect and spawn values are used as pixels, while pointX and pointY
 * are multiplied by the tile size.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import org.junit.Before;
import org.junit.Test;

/**
 * A practice race on the first driver's home race, driven through the canvas, and the rules of
 * the boats that it rests on.
 */
public class RaceTest {
    private RacingCar me;
    private int tile;

    @Before
    public void startRace() throws Exception {
        Phone.start();
        board( 0 );
        // FIRE on the board starts the home race; one frame later state 1 is the race itself.
        key( FIRE );
        run( 80 );
        assertEquals( 1, game.state );
        me = game.playerCar;
        // The map's tile size in pixels, used to turn tile counts into positions.
        tile = RaceGame.trackMap.tileSize;
        // the start lights
        run( 3000 );
    }

    @Test
    public void throttleAndTurnsMoveTheBoatAndTheShoreStopsIt() {
        int startY = me.posY;
        // Pressed without a release, so the throttle stays held for the rest of the test.
        press( UP );
        run( 800 );
        assertTrue( me.posY < startY - 20 );
        // Each tap turns 45 degrees, and two left taps from 45 wrap past 0 to 315. The last right
        // tap points the boat back up at 0.
        key( RIGHT );
        assertEquals( 45, me.angle );
        key( LEFT, LEFT );
        assertEquals( 315, me.angle );
        key( RIGHT );
        int top = me.posY;
        // The lowest posY seen over six seconds of full throttle is the highest point the boat
        // reached.
        for( int time = 0; time < 6000; time += 80 ) {
            run( 80 );
            top = Math.min( top, me.posY );
        }
        // the water tiles beside the shore at the top are walls: the boat stops below them
        assertTrue( top >= 3 * tile );
        // The boat ends close under the shore, and holding the throttle has used some boost.
        assertTrue( me.posY < 5 * tile );
        assertTrue( me.boost < RacingCar.maxBoost );
    }

    @Test
    public void aiBoatsFollowThePathAndCountLapsAtTheLapLineAfterTheArmedRegion() {
        int laps = 0;
        boolean[] armed = new boolean[ 3 ];
        int[] lap = new int[ 3 ];
        // Up to 90 s of racing, stopping once the three computer boats have made two laps between
        // them.
        for( int time = 0; time < 90000 && laps < 2; time += 80 ) {
            run( 80 );
            for( int i = 0; i < 3; i++ ) {
                RacingCar ai = game.cars[ i ];
                if( ai.lap != lap[ i ] ) {
                    // Each change must be exactly one lap. armed[] still holds the previous tick's
                    // value, because it is updated after this check, so the boat was armed on the
                    // tick before. It must also be inside the lap rect.
                    assertEquals( lap[ i ] + 1, ai.lap );
                    assertTrue( armed[ i ] );
                    assertTrue( RaceGame.containsRect( ai.posX, ai.posY, LevelData.rectX, LevelData.rectY, LevelData.rectWidth, LevelData.rectHeight ) );
                    lap[ i ] = ai.lap;
                    laps++;
                }
                armed[ i ] = ai.armed;
            }
        }
        assertTrue( laps >= 2 );
    }

    @Test
    public void lapCountsOnceAtTheLapLineAndOnlyWhenArmed() {
        // The lap line is tested at the centre of rect, and the region's centre is where a boat
        // gets armed.
        int lineX = LevelData.rectX + LevelData.rectWidth / 2, lineY = LevelData.rectY + LevelData.rectHeight / 2;
        place( lineX, lineY );
        me.update( 80 );
        assertEquals( 0, me.lap );
        place( LevelData.regionX + LevelData.regionWidth / 2, LevelData.regionY + LevelData.regionHeight / 2 );
        me.update( 80 );
        assertTrue( me.armed );
        place( lineX, lineY );
        // After two updates on the line, lap is 1 rather than 2, and armed has been cleared.
        me.update( 80 );
        me.update( 80 );
        assertEquals( 1, me.lap );
        assertFalse( me.armed );
    }

    @Test
    public void aiTakesThePitDetourOnlyWhenItsEnergyIsLow() {
        RacingCar ai = game.cars[ 0 ];
        // row is the node where the current mode's detour begins. nodesY is the car's own node y
        // list, whose entry at row changes to the detour's or the main path's once updateTarget
        // runs.
        int row = LevelData.rowIndices[ LevelData.mode ];
        short[] nodesY = LevelData.tileFlags[ ai.trackIndex ];
        short detourY = LevelData.segmentTiles[ LevelData.mode ][ 0 ][ 0 ];
        short mainY = LevelData.segmentTiles[ LevelData.mode ][ 1 ][ 0 ];
        assertTrue( detourY != mainY );

        // With energy 0, reaching the node before the detour moves pathIndex onto it and takes the
        // detour's y; with full energy, the main path's y comes back.
        ai.energy = 0;
        reachNode( ai, row - 1 );
        assertEquals( row, ai.pathIndex );
        assertEquals( detourY, nodesY[ row ] );

        ai.energy = RacingCar.maxEnergy;
        reachNode( ai, row - 1 );
        assertEquals( mainY, nodesY[ row ] );
    }

    @Test
    public void whirlpoolStunsAndBonusAddsACoin() {
        // Empties every enemy slot and zeroes the spawn timer, so slot 0 is the only enemy set up.
        for( int i = 0; i < EnemyManager.enemyIds.length; i++ ) {
            EnemyManager.enemyIds[ i ] = -1;
        }
        EnemyManager.spawnTimer = 0;
        EnemyManager.enemyIds[ 0 ] = 0;
        EnemyManager.enemyHit[ 0 ] = false;
        // pointX and pointY are in tiles, hence the multiply.
        place( LevelData.pointX[ 0 ] * tile, LevelData.pointY[ 0 ] * tile );
        run( 80 );
        assertTrue( me.stunTimer > 0 );
        // While stunned the boat spins, so its angle differs two frames later.
        int angle = me.angle;
        run( 160 );
        assertTrue( me.angle != angle );

        me.stunTimer = 0;
        // Marked as hit, the same enemy pays one coin and frees its slot back to -1.
        EnemyManager.enemyHit[ 0 ] = true;
        int coins = me.coins;
        run( 80 );
        assertEquals( coins + 1, me.coins );
        assertEquals( -1, EnemyManager.enemyIds[ 0 ] );
    }

    @Test
    public void pitBayRechargesThenReleasesTheBoatToTheLeft() {
        me.energy = 0;
        me.boost = 0;
        LevelData.ready = true;
        // Entering at spawn + (32, 40) while ready starts the drag and clears ready. The next
        // frame holds the boat at spawn + (32, 55) and starts recharging.
        place( LevelData.spawnX + 32, LevelData.spawnY + 40 );
        run( 80 );
        assertTrue( me.dragTimer > 0 );
        assertFalse( LevelData.ready );
        run( 80 );
        assertEquals( LevelData.spawnX + 32, me.posX );
        assertEquals( LevelData.spawnY + 55, me.posY );
        assertTrue( me.energy > 0 );
        // Waits up to 20 s for the drag to end. By then energy and boost are full, the boat is at
        // spawnX - 20 and ready is set again.
        for( int time = 0; time < 20000 && me.dragTimer > 0; time += 80 ) {
            run( 80 );
        }
        assertEquals( RacingCar.maxEnergy, me.energy );
        assertEquals( RacingCar.maxBoost, me.boost );
        assertEquals( LevelData.spawnX - 20, me.posX );
        assertTrue( LevelData.ready );
    }

    @Test
    public void fastJumpLeftOffTheRampClearsTheIsland() {
        // One tile right of and two below the ramp, with speed 6 in velocity slot 3, the boat
        // takes off.
        place( RaceGame.rampX + tile, RaceGame.rampY + 2 * tile );
        me.velocity[ 3 ] = 6;
        run( 80 );
        assertTrue( me.jumpTimer > 0 );
        // Waits up to 5 s for jumpTimer to run out.
        for( int time = 0; time < 5000 && me.jumpTimer > 0; time += 80 ) {
            run( 80 );
        }
        // landed in the left channel, in open water
        assertTrue( me.posX < 10 * tile - tile );
        assertEquals( 0, RaceGame.trackMap.tileAt( me.posX, me.posY ) );
    }

    @Test
    public void damClosesStopsBoatsAndOpensAgain() {
        // Waits up to 15 s for the dam to close.
        for( int time = 0; time < 15000 && !game.isBlocking(); time += 80 ) {
            run( 80 );
        }
        assertTrue( game.isBlocking() );
        int damX = game.obstacleX * tile;
        // obstacleX, obstacleY and obstacleLength are tiles. The boat starts 20 px before the dam,
        // level with its middle, and is pushed through velocity slot 1 for four frames.
        place( damX - 20, ( game.obstacleY + game.obstacleLength / 2 ) * tile );
        me.velocity[ 1 ] = 6;
        run( 320 );
        assertTrue( me.posX < damX );
        // Then waits up to 8 s for the dam to open again.
        for( int time = 0; time < 8000 && game.isBlocking(); time += 80 ) {
            run( 80 );
        }
        assertFalse( game.isBlocking() );
    }

    @Test
    public void finishingShowsTheResultsAndBanksTheCoins() {
        me.coins = 3;
        me.progress = 10000;
        // Full progress and lap equal to LevelData.laps finish the race on the next tick.
        me.lap = LevelData.laps;
        run( 80 );
        assertTrue( game.resultsShown );
        // scratch[0] holds the player's variant, as first in the results.
        assertEquals( me.variant, RacingCar.scratch[ 0 ] );
        // Closing the results gives state 4 and banks the 3 coins into both the boat's balance and
        // the shop's.
        key( FIRE );
        run( 80 );
        assertEquals( 4, game.state );
        assertFalse( game.ended );
        assertEquals( 3, me.balance );
        assertEquals( 3, game.pitMenu.balance );
    }

    /**
     * Puts the player's boat at pixel (x, y) and zeroes all four velocity and impulse slots, so
     * earlier motion does not carry over.
     */
    private void place( int x, int y ) {
        me.posX = x;
        me.posY = y;
        for( int i = 0; i < 4; i++ ) {
            me.velocity[ i ] = me.impulse[ i ] = 0;
        }
    }

    /**
     * Marks node as reached and stands the car on that node's tile in pixels. It clears the stun
     * and recover timers so nothing holds the car, then lets updateTarget choose the next node.
     */
    private static void reachNode( RacingCar car, int node ) {
        car.pathIndex = node;
        car.posX = LevelData.tileFrames[ car.trackIndex ][ node ] * RaceGame.trackMap.tileSize;
        car.posY = LevelData.tileFlags[ car.trackIndex ][ node ] * RaceGame.trackMap.tileSize;
        car.stunTimer = car.recoverTimer = 0;
        car.updateTarget();
    }
}
