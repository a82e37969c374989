/*
 * Keeps a fixed pool of enemy slots in static arrays. init binds a RaceGame and fills all ten
 * slots with random point indices, and it must run first because update reads target and its
 * camera. Each update, driven by elapsed milliseconds, re-randomizes one slot per second, rotates
 * the shared facing value and flags the slots whose point lies inside the view.
 */
package unnamed;

public final class EnemyManager {
    public static int maxEnemies = 5;
    public static int[] enemyIds = new int[10];
    public static boolean[] enemyAlive = new boolean[10],
                            enemyHit = new boolean[10];
    public static int spawnTimer = 0,
                      moveTimer = 0,
                      waveLevel = 0,
                      facing = 0;
    public static RaceGame target;
    public static short spawnChance = 50;

    public static void init(RaceGame race, int waveLevel) {
        target = race;
        EnemyManager.waveLevel = waveLevel;
        for( int i = 0; i < 10; ++i ) {
            enemyIds[i] = GameUtils.random( EnemyManager.waveLevel );
        }
    }

    public static void update(int elapsed) {
        // respawn one enemy each second
        spawnTimer += elapsed;
        // One iteration runs for each full second above the threshold, so elapsed 2500 from zero
        // runs twice and leaves 500. enemyHit can only become true while target.finishIndex is -1.
        while( spawnTimer > 1000 ) {
            spawnTimer -= 1000;

            int toModify = GameUtils.random( maxEnemies);
            enemyIds[toModify] = GameUtils.random(waveLevel);
            enemyHit[ toModify ] = GameUtils.random( 100 ) < spawnChance && target.finishIndex == -1;
        }

        // rotate facing
        moveTimer += elapsed;
        // At most one step is taken per call, however large elapsed is, and (facing + 3) % 4
        // cycles through 0, 3, 2, 1.
        if( moveTimer > 300 / 2 ) {
            moveTimer -= 300 / 2;
            facing = ( facing + 3 ) % 4;
        }

        for( int i = 0; i < maxEnemies; ++i ) {
            // mark enemies within the visible area
            if( enemyIds[ i ] != -1 ) {
                // Points are stored in tiles, so they are scaled by the track tile size and made
                // relative to the camera. A slot holding -1 keeps its previous enemyAlive value.
                int x = LevelData.pointX[ enemyIds[ i ] ] * RaceGame.trackMap.tileSize - target.cameraX,
                    y = LevelData.pointY[ enemyIds[ i ] ] * RaceGame.trackMap.tileSize - target.cameraY;
                enemyAlive[ i ] = x > -GameMidlet.VIEW_HALF_W && x < GameMidlet.VIEW_HALF_W && y > -GameMidlet.VIEW_HALF_H && y < GameMidlet.VIEW_HALF_H;
            }
        }
    }
}
