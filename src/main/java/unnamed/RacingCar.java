/*
 * Simulates one car in a top-down race and draws it. Speed is kept as four non-negative
 * components: up, right, down and left. The player's car is driven by applyPresses, and replay
 * cars steer themselves through updateTarget toward path nodes stored in LevelData. For each
 * frame, update runs the timers (stun, charging station, idle recovery, bubbles, laps) and move
 * applies velocity with tile collision, obstacle and enemy checks; render and drawBubbles draw the
 * result against a camera origin. Sprites, tuning tables and the LevelData path arrays are static
 * and shared by every car.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class RacingCar {
 /**
  * Indexed 0 up, 1 right, 2 down, 3 left; screen x changes by velocity[1] - velocity[3] and y by
  * velocity[2] - velocity[0].
  */
 public int[] velocity;
 /**
  * Added to velocity on each move. A wall or obstacle hit sets the side that pushes away to 1, and
  * each full unblocked move lowers it by one.
  */
 public int[] impulse;
 public static Sprite[] bodySprites = new Sprite[4];
 public static Sprite[] statusSprites = new Sprite[2];
 public static SpriteSheet tailSprite;
 public static SpriteSheet headSprite;
 public static Sprite shadowSprite;
 public int tileFlags;
 public int anchorX;
 public int anchorY;
 public int idleTimer;
 public int slipTimer;
 /**
  * Probe position during move, scaled by unitScale (100000), so sub-unit steps are not lost to
  * integer division.
  */
 public long fixedX;
 public long fixedY;
 public long stepX;
 public long stepY;
 public long unitScale;
 public TileMap tileMap;
 public int[] bubbleXs;
 public int[] bubbleYs;
 /**
  * Remaining spawn ticks for each bubble in the 20-slot ring; a negative value hides the slot.
  */
 public int[] bubbleLife;
 public int bubbleIndex;
 public int bubbleTimer;
 /**
  * Charge still owed at the station; it falls by the same amount that is added to boost and
  * energy.
  */
 public int dragTimer;
 public static int maxEnergy;
 public static int maxBoost;
 public int stunTimer;
 public int jumpTimer;
 public byte trackIndex;
 /**
  * Spin in degrees for a stunned player car; snapped down to a multiple of 45 when the stun ends.
  */
 public int angle;
 public boolean flip;
 public int lap;
 public int progress;
 public int energy;
 public int boost;
 public int balance;
 public int coins;
 public boolean armed;
 public byte points;
 public boolean replay;
 /**
  * Upgrade levels: [0] picks drainRates, [1] speedCaps, [2] costs, [4] lapTargets; each table has
  * three entries, so levels run 0 to 2.
  */
 public byte[] upgrades;
 public static int[] drainRates;
 public static int[] speedCaps;
 public static int[] costs;
 public static int[] pickupValues;
 public static int[] lapTargets;
 /**
  * One row per body variant; for non-replay cars, column 1 raises the out-of-energy speed cap,
  * column 2 cuts collision cost by 20 per unit, column 4 speeds charging.
  */
 public static short[][] driftTable;
 public RaceGame world;
 public static byte[] scratch;
 public int tickAccumulator;
 public int blinkPhase;
 public boolean onScreen;
 public static int hitRadius;
 public static int pickupRadius;
 public int recoverTimer;
 public int skill;
 public static short accelRate;
 public static short decelRate;
 public static final int[] dxTable;
 public static final int[] dyTable;
 public static final int[] spriteFrames;
 public byte variant;
 public int desiredDirection;
 public int direction;
 public int posX;
 public int posY;
 public static String[] labels;
 public int pathIndex;
 public int prevPathIndex;
 public boolean[] inputs;

 /**
  * world has to be set before reset, because setPosition reads the camera from it.
  */
 public final void attachWorld(RaceGame w, TileMap m, int dir, int x, int y) {
   world = w;
   tileMap = m;
   reset(x, y, dir);
 }

 /**
  * Replay cars steer themselves along the path; this flag also withholds the driftTable bonuses
  * from them.
  */
 public final void setTrack(boolean r, byte t) {
   replay = r;
   trackIndex = t;
 }

 private void reset(int x, int y, int dir) {
    direction = dir;
    anchorX = x;
    anchorY = y;
    setPosition(anchorX, anchorY);

   for(int i = 0; i < velocity.length; ++i) {
     velocity[i] = impulse[i] = 0;
   }
   energy = maxEnergy;
   boost = maxBoost;
   flip = false;
   dragTimer = 0;
   armed = false;
   prevPathIndex = pathIndex = lap = 0;
   bubbleIndex = 0;
   bubbleTimer = 0;
   stunTimer = 0;
   jumpTimer = 0;
   angle = 0;
   recoverTimer = 0;
   progress = 0;
   coins = 0;
 }

 // Maps pressed directions (0 up, 1 right, 2 down, 3 left) to one of eight headings, clockwise from up.
 public final void chooseDirection(boolean[] s) {
   // If no direction is pressed, desiredDirection keeps its old value; up wins over down, so
   // up+down+right gives 1.
   if(s[0]) {
     desiredDirection = s[3]? 7 : s[1]? 1 : 0;
   } else if(s[2]) {
     desiredDirection = s[3]? 5 : s[1]? 3 : 4;
   } else if(s[3]) {
     desiredDirection = 6;
   } else if(s[1]) {
     desiredDirection = 2;
   }
 }

/**
 * d is elapsed time in the same units as the 1000 and 2000 thresholds used below.
 */
public final void update(int d) {
  int c = tileMap.tileSize;
  // Only the left velocity is kept, and move() lowers jumpTimer by that amount each call.
  if(RaceGame.containsRect(posX, posY, RaceGame.rampX, RaceGame.rampY, RaceGame.rampWidth, RaceGame.rampHeight) && RaceGame.rampHeading == 6 && velocity[3] >= 5) {
    // jumpTimer holds a distance, jumpLength tiles expressed in map units.
    jumpTimer = LevelData.jumpLength * c;
    direction = RaceGame.rampHeading;
    velocity[1] = velocity[2] = velocity[0] = 0;
  }

  if(stunTimer > 0) {
    stunTimer -= d;
    // A stunned replay car spins one heading per update and keeps steering along that spin until
    // 500 units of stun remain.
    if(replay) {
      direction = (direction + 1) % 8;
      if(stunTimer > 500) {
        inputs[0] = direction == 0 || direction == 7;
        inputs[1] = direction == 2 || direction == 1;
        inputs[2] = direction == 4 || direction == 3;
        inputs[3] = direction == 6 || direction == 5;
        applySteering(inputs, lap >= LevelData.laps? 2 : speedCaps[upgrades[1]]);
      }
    } else {
      // Angle advances by d degrees; e.g. 350 + 30 = 380 wraps to 20.
      angle += d;
      if (angle > 360) angle %= 360;

      if(stunTimer <= 0) {
        // E.g. an angle of 100 snaps to 90 when the stun ends.
        angle -= angle % 45;
      }
    }
  }

  int sx = LevelData.spawnX;
  int sy = LevelData.spawnY;
  if(dragTimer > 0) {
    setPosition(sx + 32, sy + 55);
    // E.g. d = 50, upgrades[4] = 1 (lapTargets 2) and a player variant 1 (bonus 1) give 50 * 3 =
    // 150 per update.
    int chargeRate = d * (lapTargets[upgrades[4]] + (!replay ? driftTable[variant][4] : 0));
    dragTimer -= chargeRate;
    boost += chargeRate;
    energy += chargeRate;

    if(boost > maxBoost) {
      boost = maxBoost;
    }
    if(energy > maxEnergy) {
      energy = maxEnergy;
    }

    // When charging finishes, the car is placed just left of the station, filled, and the shared
    // ready flag reopens the station.
    if(dragTimer <= 0) {
      dragTimer = 0;
      setPosition(sx - 20, posY);
      boost = maxBoost;
      energy = maxEnergy;
      LevelData.ready = true;
    }
  } else if(dragTimer == 0 && posX > sx + 10 && posX < sx + 64 && posY > sy && posY < sy + 111 - 10) {
    if(LevelData.ready) {
      LevelData.ready = false;
      // The charge lasts for the larger of the two deficits, so both gauges end full.
      dragTimer = Math.max(maxBoost - boost, maxEnergy - energy);
    } else {
      setPosition(sx + 64 + 10, posY);
    }
    idleTimer = 0;
  } else if(dragTimer == 0 && posX > sx - 20 && posX < sx && posY > sy && posY < sy + 111 - 10) {
    setPosition(sx - 20, posY);
  }

  this.tickAccumulator += d;
  // Turns one heading step per TURN_INTERVAL of accumulated d, so one large d can turn several steps.
  while(this.tickAccumulator >= GameMidlet.TURN_INTERVAL) {
    tickAccumulator -= GameMidlet.TURN_INTERVAL;
    // Toggles 0/1 on each interval; render uses it as a shake offset.
    this.blinkPhase = 1 - this.blinkPhase;
    if(this.direction != this.desiredDirection) {
      // dis is the clockwise distance. E.g. 6 to 1 gives 8+1-6 = 3, so the car turns clockwise to
      // 7. From 1 to 6 it is 5, so it turns counter-clockwise to 0. A tie at 4 turns clockwise.
      int dis = this.direction > this.desiredDirection ? 8 + this.desiredDirection - this.direction : this.desiredDirection - this.direction;
      if(dis <= 4) {
        this.direction = (this.direction + 1) % 8;
      } else {
        --this.direction;
        if(this.direction < 0) {
          this.direction = 7;
        }
      }
    }
  }

  if(replay && dragTimer <= 0 && stunTimer <= 0) {
    idleTimer += d;
  }
  short[] ps = LevelData.tileFrames[trackIndex];
  int t = ps.length;
  // A replay car that has moved less than maxHealth in 2000 units counts as stuck and retargets
  // one node forward or back, alternating through flip.
  if(idleTimer > 2000) {
    idleTimer = 0;
    if(isWithin(anchorX, anchorY, posX, posY, LevelData.maxHealth)) {
      this.pathIndex = ((flip? this.pathIndex + 1 : this.pathIndex + ps.length - 1)) % t;
      flip = !flip;
      progress = lap * t + (prevPathIndex + t - 1) % (t);
    }
    // The anchor moves even when the car was not stuck, so each check measures only the last 2000
    // units.
    anchorX = posX;
    anchorY = posY;
  }

  bubbleTimer += d;
  if(bubbleTimer >= 30) {
    // Bubbles are spawned every 30 units around the car into the ring slot at bubbleIndex,
    // overwriting the oldest.
    this.bubbleXs[this.bubbleIndex] = this.posX - 4 + GameUtils.random(8);
    this.bubbleYs[this.bubbleIndex] = this.posY - 4 + GameUtils.random(8);
    // A jumping car writes life 0, and the loop below lowers it at once to -1, so drawBubbles never
    // shows that bubble.
    bubbleLife[this.bubbleIndex] = jumpTimer > 0 ? 0 : bubbleXs.length / 2 + GameUtils.random(bubbleXs.length / 2);
    this.bubbleIndex = (this.bubbleIndex + 1) % this.bubbleXs.length;

    for(int i = 0; i < this.bubbleXs.length; ++i) {
      --bubbleLife[i];
    }

    bubbleTimer -= 30;
  }

  short[] ps2 = LevelData.tileFlags[trackIndex];
  if(!replay) {
    int checks = 0;
    // A player car advances pathIndex to the first node within 2 * maxHealth. After t tries it has
    // come back to where it started and stops.
    while(!isWithin(posX, posY, ps[pathIndex] * c, ps2[pathIndex] * c, LevelData.maxHealth * 2)) {
      this.pathIndex = (this.pathIndex + 1) % t;
      if(++checks == t) {
        break;
      }
    }
    prevPathIndex = (pathIndex + t - 1) % t;
    progress = lap * t + prevPathIndex;
  }

  // A lap counts only after crossing the region first and then the finish rectangle, so waiting on
  // the line cannot count twice.
  if(RaceGame.containsRect(posX, posY, LevelData.regionX, LevelData.regionY, LevelData.regionWidth, LevelData.regionHeight)) {
    armed = true;
  }

  if(armed && RaceGame.containsRect(posX, posY, LevelData.rectX, LevelData.rectY, LevelData.rectWidth, LevelData.rectHeight)) {
    ++lap;
    armed = false;
  }

  boolean p = energy > 0;
  if(!p) {
    boolean ok = false;
    // ok becomes true as soon as any component is positive, so slipTimer grows only while the car
    // still moves.
    for(int i = 0; i < velocity.length; ++i)
      ok = !ok && velocity[i] <= 0? false : true;
    if(ok) {
      slipTimer += d;
    }
    // Each 1000 units of slip strips 2 from every component, unless stunned.
    while(slipTimer >= 1000) {
      slipTimer -= 1000;
      if(stunTimer <= 0) {
        for (int i = 0; i < velocity.length; i++) {
          velocity[i] = Math.max(0, velocity[i] - 2);
        }
      }
    }
  }

  if(recoverTimer > 0) {
    recoverTimer -= d;

    // From 4000 down to 2000 the car keeps moving. Below 2000 it is frozen, and a replay car is
    // put back on its previous path node.
    if(recoverTimer > 0 && recoverTimer < 2000) {
      for(int i = 0; i < velocity.length; i++) {
        velocity[i] = 0;
      }
      if(replay) {
        // Path node x comes from tileFrames and node y from tileFlags, both multiplied by
        // tileSize.
        posX = ps[prevPathIndex] * c;
        posY = ps2[prevPathIndex] * c;
      }
    }
  }
}

  private void setPosition(int x, int y) {
    posX = x;
    posY = y;
    int dx = posX - world.cameraX;
    int dy = posY - world.cameraY;
    // onScreen is true only when the car is strictly inside the view half-extents around the
    // camera.
    onScreen = dx > -GameMidlet.VIEW_HALF_W && dx < GameMidlet.VIEW_HALF_W && dy > -GameMidlet.VIEW_HALF_H && dy < GameMidlet.VIEW_HALF_H;
  }

  /**
   * This car takes the other's a-component and hands over its own b-component. The reads come
   * before the zeroing, so no value is lost.
   */
  private void swapPushes(int a, int b, RacingCar other) {
   velocity[a] = other.velocity[a];
   other.velocity[b] = velocity[b];
   other.velocity[a] = 0;
   velocity[b] = 0;
 }

 public final void bump(RacingCar o) {
   // E.g. o to the right: this car's rightward speed passes to o, and o's leftward speed comes
   // back to this car.
   if(isWithin(posX, posY, o.posX, o.posY, 26)) {
     if(o.posX - posX > 0) {
       swapPushes(3, 1, o);
     } else if(o.posX - posX < 0) {
       swapPushes(1, 3, o);
     }

     if(o.posY - posY > 0) {
       swapPushes(0, 2, o);
     } else if(o.posY - posY < 0) {
       swapPushes(2, 0, o);
     }
   }
 }

 public final void move() {
   for(int i = 0; i < velocity.length; ++i) {
     velocity[i] += impulse[i];
   }
   int x = posX + velocity[1] - velocity[3];
   int y = posY + velocity[2] - velocity[0];

   // Per-probe step of the whole move, e.g. velocity[1] = 8 gives 800000 / MOVE_PROBES in fixed
   // point.
   stepX = (unitScale * (x - posX)) / GameMidlet.MOVE_PROBES;
   stepY = (unitScale * (y - posY)) / GameMidlet.MOVE_PROBES;
   int i = 0;


   // Walks the move in MOVE_PROBES + 1 fixed-point probes scaled by unitScale, so a fast car cannot pass
   // through a one-tile wall. On the first non-zero tile it steps back to probe i - 1 and stops. A
   // hit at i = 0 therefore moves the car one step behind where it started.
   while(i <= GameMidlet.MOVE_PROBES) {
     fixedX = (unitScale * posX) + i * stepX;
     fixedY = (unitScale * posY) + i * stepY;
     this.tileFlags = this.tileMap.tileAt((int)(fixedX / unitScale), (int)(fixedY / unitScale));
     // While jumping, tiles are ignored and only the obstacle test can stop the car.
     if(jumpTimer > 0 || this.tileFlags == 0) {
       // The target position is committed only on the last clear probe.
       if(i == GameMidlet.MOVE_PROBES) {
         for(int n = 0; n < this.impulse.length; ++n) {
           if (impulse[n] > 0) {
             --impulse[n];
           }
         }

         setPosition(x, y);
       }

       // A blocking obstacle in the current zone stops the car 15 units from it, on whichever side
       // it came from, and pushes it away from that side.
       long oX = world.obstacleX * tileMap.tileSize * unitScale;
       if(world.isBlocking() && world.isInZone(fixedY, unitScale)) {
         if(fixedX - oX > 0L && fixedX - oX < 15L * unitScale) {
           // E.g. level 0 costs 500; a player variant 2 pays 500 - 20 = 480.
           boost = boost - costs[upgrades[2]] + (!replay ? driftTable[variant][2] * 20 : 0);
           if(boost < 0) {
             stall();
           }
           setPosition(world.obstacleX * tileMap.tileSize + 15, posY);
           impulse[1] = 1;
           break;
         }

         if(fixedX - oX < 0L && fixedX - oX > -15L * unitScale) {
           boost = boost - costs[upgrades[2]] + (!replay ? driftTable[variant][2] * 20 : 0);
           if(boost < 0) {
             stall();
           }
           setPosition(world.obstacleX * tileMap.tileSize - 15, posY);
           impulse[3] = 1;
           break;
         }
       }

       ++i;
     } else {
       // Touching walls inside the ramp rectangle costs no boost.
       if(!RaceGame.containsRect(posX, posY, RaceGame.rampX, RaceGame.rampY, RaceGame.rampWidth, RaceGame.rampHeight)) {
         boost = boost - costs[upgrades[2]] + (!replay? driftTable[variant][2] * 20 : 0);
       }
       // Going below zero boost stalls the car.
       if(boost < 0) {
         stall();
       }

       setPosition((int)((unitScale * posX + (i - 1) * stepX) / unitScale), (int)((unitScale * posY + (i - 1) * stepY) / unitScale));
       // Tile bits set pushes: 1 right, 2 down, 4 left, 8 up, 16 right+down, 32 left+down, 64
       // up+left, 128 right+up.
       impulse[1] = 1 * ((this.tileFlags & 1) == 0 && (this.tileFlags & 16) == 0 && (this.tileFlags & 128) == 0 ? 0 : 1);
       impulse[0] = 1 * ((this.tileFlags & 8) == 0 && (this.tileFlags & 64) == 0 && (this.tileFlags & 128) == 0 ? 0 : 1);
       impulse[3] = 1 * ((this.tileFlags & 4) == 0 && (this.tileFlags & 32) == 0 && (this.tileFlags & 64) == 0 ? 0 : 1);
       impulse[2] = 1 * ((this.tileFlags & 2) == 0 && (this.tileFlags & 16) == 0 && (this.tileFlags & 32) == 0 ? 0 : 1);

       // Each push cancels the opposite component, e.g. impulse[1] (right) zeroes velocity[3]
       // (left).
       for(int i1 = 0; i1 < impulse.length; ++i1) {
         if(impulse[i1] > 0) {
           velocity[(2 + i1) % 4] = 0;
         }
       }
       break;
     }
   }


   if(jumpTimer > 0 && RaceGame.rampHeading == 6) {
     jumpTimer -= velocity[3];
   }

   // A slot of -1 is empty. Touching an enemy that has not been hit stuns the car for 1000; an
   // enemy already hit is collected as a coin and its slot freed.
   for(i = 0; i < EnemyManager.maxEnemies; ++i) {
     if(EnemyManager.enemyIds[i] != -1) {
       if(!EnemyManager.enemyHit[i]) {
         if(isWithin(posX, posY, this.tileMap.tileSize * LevelData.pointX[EnemyManager.enemyIds[i]],
             this.tileMap.tileSize * LevelData.pointY[EnemyManager.enemyIds[i]], hitRadius)) {
           stunTimer = 1000;
         }
       } else if(isWithin(posX, posY, this.tileMap.tileSize * LevelData.pointX[EnemyManager.enemyIds[i]],
           this.tileMap.tileSize * LevelData.pointY[EnemyManager.enemyIds[i]], pickupRadius)) {
         EnemyManager.enemyIds[i] = -1;
         ++coins;
       }
     }
   }

 }

   /**
    * Leaves half boost and starts the 4000-unit recovery that update and render count down.
    */
   private void stall() {
     boost = maxBoost / 2;
     recoverTimer = 4000;
     for(int i = 0; i < velocity.length; i++) {
       velocity[i] = 0;
     }
   }

 /**
  * p holds the wanted speed per direction. The speed steps up by accelRate, capped at lim, and can
  * overshoot p by one; otherwise it drops by decelRate toward 0.
  */
 public final void applyPresses(int[] p) {
   if(this.world.messageTimer > 0 || stunTimer > 0 || jumpTimer > 0 || recoverTimer > 0) {
     return;
   }

   // Out of energy, e.g. cap 8 halves to 4, and variant 3 adds 1, giving 5.
   int lim = energy > 0? speedCaps[upgrades[1]] : speedCaps[upgrades[1]] / 2 + driftTable[variant][1];
   for(int i = 0; i < velocity.length; ++i) {
     velocity[i] = velocity[i] < p[i]? Math.min(velocity[i] + accelRate, lim) : Math.max(velocity[i] - decelRate, 0);
   }

   if(dragTimer <= 0 && boost > 0) {
     // Energy drain scales with the total requested speed and is skipped while charging or with no
     // boost.
     energy -= (drainRates[upgrades[0]] * (p[0] + p[1] + p[2] + p[3]));
   }

   if(energy < 0) {
     energy = 0;
   }
}

 private void applySteering(boolean[] s, int lim) {
   if(world.messageTimer > 0) return;

    // skill 9 cuts the cap by 1, e.g. 8 becomes 7, or 3 without energy.
    lim = energy > 0? lim - (10 - skill) : (lim - (10 - skill)) / 2;
    for(int i = 0; i < s.length; ++i) {
      velocity[i] = s[i]? Math.min(velocity[i] + accelRate, lim) : Math.max(velocity[i] - decelRate, 0);
    }
    // Unlike applyPresses, this drain counts actual speed and ignores boost.
    energy -= (drainRates[upgrades[0]] * (velocity[0] + velocity[1] + velocity[2] + velocity[3]));
    if(energy < 0) {
      energy = 0;
    }
  }

 public final void drawBubbles(Graphics g, int x, int y) {
   for(int i = 0; i < this.bubbleXs.length; ++i) {
     if(bubbleLife[i] >= 0) {
       // x and y are the camera origin. Life of at least 20/3 + 2 = 8 uses sprite 0, lower life
       // uses sprite 1.
       statusSprites[bubbleLife[i] >= bubbleXs.length / 3 + 2? 0 : 1].paint(g, this.bubbleXs[i] - x - 4, this.bubbleYs[i] - y - 4);
     }
   }
 }

 public final void render(Graphics g, int x, int y) {
  // Hidden from 3000 down to 2000. Below 2000 it blinks every 250 units; above 3000 only the head
  // and tails are drawn.
  if(recoverTimer > 0 && (recoverTimer / 250 % 2 != 0 || recoverTimer >= 2000) && recoverTimer <= 3000) {
    return;
  }
  x = posX - x;
  y = posY - y;
  // w lifts the sprites up-left while jumping.
  int w = jumpTimer / 50;
  boolean p = energy > 0;
  int s;
  if(recoverTimer < 2000) {
    s = p ? blinkPhase : 0;
    // A red disc marks the player car while world.messageTimer is above 1000.
    if(world.messageTimer > 1000 && !replay) {
    g.setColor(0xff0000);
    g.fillArc(x - s - w - 16, y - s - w - 16, 32, 32, 0, 360);
    }
    shadowSprite.paint(g, x + s, y + s);
    bodySprites[variant].paint(g, x - s - w, y - s - w);
  }

  if(!p) {
    // Two tail frames rotate opposite ways as slipTimer grows; e.g. direction 0 at slipTimer 0
    // gives headings 5 and 3.
    int a = slipTimer / 335;
    s = (5 + a + direction) % 8;
    a = (3 - a + direction) % 8;
    tailSprite.frame = spriteFrames[s];
    tailSprite.paintFrame(g, x + dxTable[s], y + dyTable[s]);
    tailSprite.frame = spriteFrames[a];
    tailSprite.paintFrame(g, x + dxTable[a], y + dyTable[a]);
  }

  headSprite.frame = direction;
  // With energy, the head jitters by the position modulo 3.
  headSprite.paintFrame(g, x - (p ? posX % 3 : 0) - w, y - (p ? posY % 3 : 0) - w);
}

 public final void updateTarget() {
   if(this.world.messageTimer > 0 || stunTimer > 0 || recoverTimer > 0) {
     return;
   }

  for(int n = 0; n < 4; ++n) {
    inputs[n] = false;
  }

  // Node x comes from tileFrames and node y from tileFlags. A 20-unit dead zone on each axis stops
  // the car from wavering around the node.
  int tx = LevelData.tileFrames[trackIndex][pathIndex] * tileMap.tileSize;
  int ty = LevelData.tileFlags[trackIndex][pathIndex] * tileMap.tileSize;
  if(posX > tx + 20) {
    inputs[3] = true;
  } else if(posX < tx - 20) {
    inputs[1] = true;
  }

  if(posY > ty + 20) {
    inputs[0] = true;
  } else if(posY < ty - 20) {
    inputs[2] = true;
  }


  chooseDirection(inputs);
  applySteering(inputs, lap >= LevelData.laps? 2 : speedCaps[upgrades[1]]);

   // Reaching the node advances to the next one, and progress is derived as in update.
   if(isWithin(posX, posY, tx, ty, LevelData.maxHealth)) {
    int t = LevelData.tileFrames[trackIndex].length;
    prevPathIndex = pathIndex;
    pathIndex = (pathIndex + 1) % t;
    progress = lap * t + (prevPathIndex + t - 1) % t;

     for(int i = 0; i < LevelData.rowIndices.length; ++i) {
       if(pathIndex == LevelData.rowIndices[i]) {
         int seed = GameUtils.random(i == LevelData.mode? 3 * (maxBoost + maxEnergy) : 10);
         // For the segment equal to LevelData.mode, the [1] variant is chosen unless energy is low
         // (below half while ready and not on the last lap, or below a third). Other segments use
         // [1] when seed > 5.
         boolean d = i == LevelData.mode? ((energy < maxEnergy / 2 && LevelData.ready && lap != LevelData.laps - 1) || energy < maxEnergy / 3)? false : true : seed > 5;

         for(int j = LevelData.rowIndices[i]; j < LevelData.rowIndices[i] + LevelData.segmentSprites[i][0].length; ++j) {
           if(d) {
             // This rewrites the shared LevelData path, so every car on this trackIndex follows
             // the change.
             LevelData.tileFrames[trackIndex][j] = LevelData.segmentSprites[i][1][j - LevelData.rowIndices[i]];
             LevelData.tileFlags[trackIndex][j] = LevelData.segmentTiles[i][1][j - LevelData.rowIndices[i]];
           } else {
             LevelData.tileFrames[trackIndex][j] = LevelData.segmentSprites[i][0][j - LevelData.rowIndices[i]];
             LevelData.tileFlags[trackIndex][j] = LevelData.segmentTiles[i][0][j - LevelData.rowIndices[i]];
           }
         }
       }
     }

     flip = false;
   }

 }

  /**
   * Strict test: dx 3, dy 4, r 5 gives 25 < 25, which is false.
   */
  private static boolean isWithin(int x1, int y1, int x2, int y2, int r) {
    int dx = Math.abs(x1 - x2);
    int dy = Math.abs(y1 - y2);
    return dx * dx + dy * dy < r * r;
  }

 {
   velocity = new int[4];
   impulse = new int[4];
   unitScale = 100000L;
   bubbleXs = new int[20];
   bubbleYs = new int[20];
   bubbleLife = new int[20];
   bubbleIndex = 0;
  bubbleTimer = 0;
  dragTimer = 0;
   stunTimer = 0;
   jumpTimer = 0;
   angle = 0;
   flip = false;
   lap = 0;
   progress = 0;
   balance = 0;
   coins = 0;
   armed = false;
   points = 0;
   replay = false;
   upgrades = new byte[5];
   tickAccumulator = 0;
   blinkPhase = 0;
   onScreen = true;
   recoverTimer = 0;
   skill = 9;
   pathIndex = 0;
   prevPathIndex = 0;
   inputs = new boolean[4];
 }

 static {
   maxEnergy = 10000;
   maxBoost = 10000;
   drainRates = new int[]{3, 2, 1};
   speedCaps = new int[]{8, 9, 10};
   costs = new int[]{500, 350, 200};
   pickupValues = new int[]{50, 100, 150};
   lapTargets = new int[]{1, 2, 3};
   driftTable = new short[][]{{0, 0, 0, 1, 0}, {0, 0, 0, 0, 1}, {0, 0, 1, 0, 0}, {0, 1, 0, 0, 0}};
   scratch = new byte[4];
   hitRadius = 25;
   pickupRadius = 25;
   accelRate = 2;
   decelRate = 1;
   dxTable = new int[]{-10, 0, 0, 0, -10, -20, -20, -20};
   dyTable = new int[]{-20, -20, -10, 0, 0, 0, -10, -20};
   spriteFrames = new int[]{1, 2, 0, 3, 1, 2, 0, 3};
   labels = CharacterNames.CHARACTER_NAMES;
 }
}
