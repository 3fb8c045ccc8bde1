import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

class GameCanvas extends Canvas implements Runnable {
  int canvasHeight = 341;
  byte dropCount = 16;
  byte lineHeight = 18;
  public static final byte SOUND_CLICK = 1;
  public static final byte SOUND_SEAT = 19;
  public static final byte SOUND_BREW = 21;
  public static final byte SOUND_DUMP = 31;
  public static final byte SOUND_FANFARE = 33;
  byte stateRunning = 2;
  byte stateEnded = 3;
  byte stateBonus = 5;
  byte modeCareer = 0;
  byte modeFree = 1;
  byte stageLimit = 9;
  byte stageMax = 19;
  byte customerNone = 0;
  byte customerArriving = 1;
  byte customerWaiting = 2;
  byte customerLeaving = 5;
  byte customerMoved = 10;
  byte itemEmpty = 0;
  byte itemActive = 1;
  byte itemCaught = 2;
  byte itemBusy = 4;
  byte itemDone = 5;
  byte itemPerfect = 6;
  byte itemGood = 7;
  byte itemLate = 8;
  byte itemFailed = 9;
  byte itemSpent = 10;
  byte orderQuiz = 0;
  byte orderMovable = 2;
  byte orderChoice = 3;
  byte orderSingle = 1;
  byte soundSelect = 13;
  byte soundCook = 14;
  byte soundBell = 15;
  byte soundPick = 16;
  byte soundRight = 17;
  byte soundWrong = 18;
  byte soundSeat = 19;
  byte soundBrew = 21;
  byte soundGrind = 22;
  byte soundFill = 23;
  byte soundQuiz = 28;
  byte soundDump = 31;
  byte soundFanfare = 33;
  // stock indices used by each recipe row
  short[][] recipeSlots = {{0, 1, 2}, {0, 1, 5}, {0, 4, 5}, {3, 4, 5}, {3, 4, 8}, {3, 7, 8}, {6, 7, 8}, {6, 7, 11},
      {6, 10, 11}, {9, 10, 11}, {9, 10, 2}, {9, 1, 2}};
  GameData gameData = new GameData();
  PowerUp powerUp = new PowerUp();
  long playTicks;
  long frameTime;
  String[] texts = new String[16];
  boolean gameOverLatched;
  boolean needsRepaint;
  int menuIndex;
  int quizStep;
  int screen;
  int mode;
  int menuFrame;
  Image menuImage;
  PowerUp[] powerUps = new PowerUp[powerUpCount];
  int scrollOffset;
  boolean soundOn;
  int recipeRow;
  int selectedKind;
  int selectedVariant;
  int choiceAnswer;
  int feverGauge;
  int feverMax;
  int comboTimer;
  int hintTimer;
  int quizFlags;
  int activeCustomer;
  int feedbackTimer;
  int[] laneProgress = new int[3];
  int[] laneStock = new int[3];
  int waterLevel;
  int waterMax;
  int actionTarget;
  int actionKind;
  int fillVariant;
  int[] answerResults = new int[3];
  short combo;
  short slotCount;
  short stockRate;
  short comboFlash;
  short inputDelay;
  boolean comboActive;
  Settings settings = new Settings();
  Customer[] customers = new Customer[9];
  Slot[] slots = new Slot[9];
  Record[] beats = new Record[30];
  Record stats = new Record();
  /**
   * Field initialisers run in declaration order, so dropCount must be declared above this array.
   */
  Drop[] drops = new Drop[dropCount];
  Image[] images = new Image[10];

  class StageInfo {
    short id;
    short goal;
    short time;
    short customers;
    short speed;
    short patience;
    short reward;
    short bonus;
    short limit;
  }

  class Marker {
    short x;
    short y;
    short timer;
  }

  /**
   * One work slot; state takes the item* values. In the lane screen slots 0-2 hold the selected
   * variants and slots 3-5 hold the brews.
   */
  class Slot {
    int state;
    int kind;
    int variant;
    int uses;
    int timer;
    int duration;

    public void reset() {
      state = 0;
      kind = 0;
      variant = 0;
      uses = 0;
      timer = 0;
      duration = 0;
    }
  }

  /**
   * One seat. Indices 0-2 are the main seats, and 6-8 take orders moved in the quiz screen. The
   * want and remaining arrays hold up to two items.
   */
  class Customer {
    int look;
    int patience;
    int posX;
    int state;
    int patienceLeft;
    int posY;
    int orderKind;
    int frame;
    int frameTimer;
    int bonus;
    int leaveTimer;
    int[] wantVariant = new int[2];
    int[] wantKind = new int[2];
    int[] remaining = new int[2];
    int[] wantChoice = new int[2];

    public void reset() {
      look = 0;
      patience = 0;
      posX = 0;
      state = 0;
      patienceLeft = 0;
      posY = 0;
      orderKind = 0;
      frame = 0;
      frameTimer = 0;
      bonus = 0;
      leaveTimer = 0;
      for (int index = 0; index < 2; index++) {
        wantVariant[index] = 0;
        wantKind[index] = 0;
        remaining[index] = 0;
        wantChoice[index] = 0;
      }
    }
  }

  class Settings {
    short customerRate;
    short patienceBase;
    short spawnDelay;
    short maxCustomers;
    short goal;
    short speed;
    short timeLimit;
    short priceBase;
    short level;
    short tipBase;
    short refillAmount;
    short cookTime;
  }

  class Progress {
    int stage;
    int money;
    int day;
    int best;
    int total;
    int flags;
    int[] unlocks = new int[7];
    int[] records = new int[21];
  }

  /**
   * Latched, so only the first call has any effect. The state only changes if the game is still
   * running.
   */
  void endGame(int reason) {
    if (gameOverLatched) {
      return;
    }
    gameOverLatched = true;
    if (gameData.state == stateRunning) {
      gameData.state = stateEnded;
      gameData.endReason = (short) reason;
      // The end delay scales with the reason: a reason of 2 waits 180 ticks.
      gameData.endTimer = (short) (gameData.endReason * 90);
      gameData.endFrame = 0;
    }
  }

  void handleMenuKey(int key) {
    switch (key) {
      case -7:
      case -5:
      case 42:
        menuFrame = 0;
        menuImage = null;
        screen = 22;
        break;
      case -4:
      case 54:
        // The menu wraps over entries 0-12.
        if (++menuIndex > 12) {
          menuIndex = 0;
        }
        // entries 4 and 5 are skipped on the first level
        if (gameData.level == 0 && menuIndex == 4) {
          menuIndex = 6;
        }
        break;
      case -3:
      case 52:
        if (--menuIndex < 0) {
          menuIndex = 12;
        }
        // Mirror of the forward skip: moving back from 6 lands on 5 and jumps to 3, so entries 4
        // and 5 are never reached on the first level.
        if (gameData.level == 0 && menuIndex == 5) {
          menuIndex = 3;
        }
        break;
      default:
        break;
    }
  }

  void handleCookKey(int key) {
    // Keys are ignored for the first 60 play ticks and while inputDelay is positive.
    if (playTicks >= 60L && inputDelay <= 0) {
      if (key == 42) {
        if (++selectedKind > 2) {
          selectedKind = 0;
        }
        playSound(soundSelect, false);
      } else if (key == 35) {
        if (++selectedVariant > 2) {
          selectedVariant = 0;
        }
        playSound(soundSelect, false);
      } else if (key != -3 && key != -1 && key != -4) {
        // keys 1-9 pick a slot
        if (key >= 49 && key <= 57) {
          int slot = key - 49;
          // Keys for slots beyond the active slot count are ignored.
          if (slot >= slotCount) {
            return;
          }
          if (slots[slot].state == itemEmpty) {
            // Stock index is (recipe slot % 3) * 5 + level, in blocks of five per level. Row 1
            // with variant 2 reads slot 5, so 5 % 3 * 5 = 10 plus the level. Both the base and the
            // kind stock must be non-zero before anything is taken.
            if (mode == modeCareer && (getStock(recipeSlots[recipeRow][selectedVariant] % 3 * 5 + gameData.level) == 0
                || getStock(15 + selectedKind * 5 + gameData.level) == 0)) {
              showMessage(6, false);
              return;
            }
            slots[slot].state = itemBusy;
            slots[slot].kind = selectedKind;
            slots[slot].variant = selectedVariant;
            slots[slot].duration = settings.cookTime;
            slots[slot].timer = slots[slot].duration;
            // Power-up type 5 skips the stock cost, but the stock check above still runs, so an
            // empty stock still blocks cooking.
            if (mode == modeCareer && powerUp.type != 5) {
              useStock(recipeSlots[recipeRow][selectedVariant] % 3 * 5 + gameData.level, 1);
              useStock(15 + selectedKind * 5 + gameData.level, 1);
            }
            playSound(soundCook, true);
          } else if (slots[slot].state == itemBusy) {
            slots[slot].state = itemFailed;
            slots[slot].timer = 10;
            slots[slot].uses = 1;
            onMistake();
            playSound(soundWrong, false);
            vibrate(500);
          } else if (slots[slot].state == itemDone) {
            slots[slot].state = itemGood;
            slots[slot].timer = 10;
            stats.total++;
            playSound(soundPick, false);
          } else if (slots[slot].state == itemLate && slots[slot].uses == 3) {
            slots[slot].uses = 2;
          } else if (slots[slot].state == itemGood || slots[slot].state == itemLate && slots[slot].uses < 3) {
            slots[slot].state = itemEmpty;
          }
        } else if (key == -6) {
          openPauseMenu();
        }
      } else {
        int customer;
        // Keys -3, -1 and -4 serve customers 0, 1 and 2.
        if (key == -3) {
          customer = 0;
        } else if (key == -1) {
          customer = 1;
        } else {
          customer = 2;
        }
        if (customers[customer].state >= customerWaiting && customers[customer].state <= customerLeaving) {
          for (int slot = 0; slot < 9; slot++) {
            for (int item = 0; item < customers[customer].orderKind; item++) {
              // A slot is emptied on its first match, so one finished slot can fill at most one
              // unit of one item.
              if (slots[slot].state == itemGood && customers[customer].remaining[item] > 0
                  && customers[customer].wantKind[item] == slots[slot].kind
                  && customers[customer].wantVariant[item] == slots[slot].variant) {
                customers[customer].remaining[item]--;
                slots[slot].state = itemEmpty;
              } else if (slots[slot].state == itemLate && slots[slot].uses < 3 && customers[customer].remaining[item] > 0
                  && customers[customer].wantKind[item] == slots[slot].kind
                  && customers[customer].wantVariant[item] == slots[slot].variant) {
                customers[customer].remaining[item]--;
                slots[slot].state = itemEmpty;
              }
            }
          }
          // remaining[1] is checked even for one-item orders, so it must stay 0 for them. Serving
          // without every unit ready fails the order, and the units already matched stay used.
          if (customers[customer].remaining[0] == 0 && customers[customer].remaining[1] == 0) {
            completeOrder(customer);
          } else {
            failOrder(customer);
          }
        }
      }
      return;
    }
  }

  void handleQuizKey(int key) {
    if (playTicks < 60L) {
      return;
    }
    if (key >= 49 && key <= 54) {
      int index = key - 49;
      if ((quizFlags & 1) == 0) {
        if (customers[index].state >= customerArriving && customers[index].state <= customerLeaving
            && customers[index].orderKind == orderQuiz) {
          if (mode == modeCareer && getStock(30 + (customers[index].wantKind[0] - 1) * 5 + gameData.level) == 0) {
            showMessage(6, false);
            return;
          }
          selectedKind = -1;
          selectedVariant = -1;
          quizStep = 0;
          // Bit 0 is clear here, so the increment sets exactly bit 0 and marks the quiz as open.
          quizFlags++;
          playSound(soundQuiz, false);
        }
        // The pressed customer becomes active even when no quiz opens.
        activeCustomer = index;
      } else if (index < 3 && quizStep == 0 && selectedVariant == -1) {
        selectedVariant = index;
        feedbackTimer = 2;
        if (customers[activeCustomer].wantVariant[0] == index) {
          answerResults[0] = 0;
          quizStep = 1;
          playSound(soundRight, false);
        } else {
          answerResults[0] = 1;
          // Setting the kind to 9 on a wrong first answer keeps the second step closed, since that
          // step needs the kind to still be -1.
          selectedKind = 9;
          playSound(soundWrong, false);
        }
      } else if (index >= 3 && index < 6 && quizStep == 1 && selectedKind == -1) {
        selectedKind = index - 3;
        feedbackTimer = 2;
        quizStep = 2;
        // wantKind is 1-based while the selected kind is 0-based.
        if (customers[activeCustomer].wantKind[0] == selectedKind + 1) {
          answerResults[0] = 0;
        } else {
          answerResults[0] = 1;
        }
        // soundWrong is soundRight + 1, so adding the 0/1 result picks the right or wrong sound;
        // the two ids must stay adjacent.
        playSound(soundRight + answerResults[0], false);
      }
    } else if (key >= 55 && key <= 57) {
      // Keys 7-9 map to index 6-8, the extra seats used for moved orders; for a choice question
      // the same keys give answers 0-2.
      int index = key - 49;
      if ((quizFlags & 2) != 0) {
        if (choiceAnswer == -1) {
          choiceAnswer = index - 6;
          feedbackTimer = 2;
          if (choiceAnswer == customers[actionTarget].wantChoice[0]) {
            answerResults[0] = 0;
            playSound(soundRight, false);
          } else {
            answerResults[0] = 1;
            playSound(soundWrong, false);
          }
        }
      } else if (customers[index].state == customerNone && customers[activeCustomer].state >= customerWaiting
          && customers[activeCustomer].state <= customerLeaving && customers[activeCustomer].orderKind == orderMovable) {
        // move the active customer's order to the free seat
        customers[index].state = customerMoved;
        customers[index].look = customers[activeCustomer].look;
        customers[index].wantVariant[0] = customers[activeCustomer].wantVariant[0];
        customers[index].wantKind[0] = customers[activeCustomer].wantKind[0];
        // The moved order gets a fresh patience of cookTime and keeps its look, wanted item and
        // bonus. The old seat is freed.
        customers[index].patience = settings.cookTime;
        customers[index].patienceLeft = customers[index].patience;
        customers[index].remaining[0] = customers[index].patience;
        customers[index].bonus = customers[activeCustomer].bonus;
        customers[activeCustomer].state = customerNone;
        playSound(soundSeat, false);
      } else if (customers[index].state == customerMoved) {
        failOrder(index);
      } else if (customers[index].state >= customerWaiting && customers[index].state <= customerLeaving) {
        if (customers[index].orderKind == orderChoice) {
          // This branch runs only while bit 1 is clear, so adding 2 sets that bit without a carry.
          quizFlags += 2;
          actionTarget = index;
          choiceAnswer = -1;
          playSound(soundQuiz, false);
        } else {
          completeOrder(index);
        }
      }
    } else if (key == -6) {
      openPauseMenu();
    }
  }

  void handleLaneKey(int key) {
    if (playTicks < 60L) {
      return;
    }
    if (key >= 49 && key <= 51) {
      int lane = key - 49;
      for (int index = 0; index < dropCount; index++) {
        // A drop is caught only if its 16-wide body lies fully inside the lane window 40 + lane *
        // 60 to 76 + lane * 60. For lane 1 that is 100 to 136, so the centre must be between 108
        // and 128.
        if (drops[index].state == itemBusy && drops[index].x - 8 >= 40 + lane * 60
            && drops[index].x + 8 <= 76 + lane * 60) {
          drops[index].state = (short) itemCaught;
          drops[index].lane = (short) lane;
          drops[index].timer = 0;
        }
      }
      laneProgress[lane] = 5;
    } else if (key == 52) {
      if (slotCount < 2) {
        return;
      }
      // Each column cycles its own band of variants: column 0 uses 3-5, column 1 uses 0-2 and
      // column 2 uses 6-8.
      if (++slots[0].variant > 5) {
        slots[0].variant = 3;
      }
      playSound(soundSelect, false);
    } else if (key == 53) {
      if (++slots[1].variant > 2) {
        slots[1].variant = 0;
      }
      playSound(soundSelect, false);
    } else if (key == 54) {
      if (slotCount < 3) {
        return;
      }
      if (++slots[2].variant > 8) {
        slots[2].variant = 6;
      }
      playSound(soundSelect, false);
    } else if (key >= 55 && key <= 57) {
      int column = key - 55;
      if (column == 0 && slotCount < 2) {
        return;
      }
      if (column == 2 && slotCount < 3) {
        return;
      }
      if (slots[column + 3].state == itemEmpty) {
        int stock = slots[column].variant % 3;
        // Brewing costs 2, 1 or 3 units by column. The stock lane is the selected variant % 3, so
        // variant 4 in column 0 takes 2 from lane 1.
        if (column == 0 && laneStock[stock] < 2 || column == 1 && laneStock[stock] < 1
            || column == 2 && laneStock[stock] < 3) {
          vibrate(500);
          playSound(soundWrong, false);
          return;
        }
        if (column == 0) {
          laneStock[stock] -= 2;
        } else if (column == 1) {
          laneStock[stock]--;
        } else {
          laneStock[stock] -= 3;
        }
        slots[column + 3].state = itemBusy;
        slots[column + 3].variant = slots[column].variant;
        slots[column + 3].duration = settings.cookTime;
        slots[column + 3].timer = slots[column + 3].duration;
        playSound(soundBrew, true);
      } else if (slots[column + 3].state == itemBusy) {
        slots[column + 3].state = itemFailed;
        slots[column + 3].timer = 10;
        playSound(soundDump, false);
        onMistake();
      } else if (slots[column + 3].state == itemDone) {
        slots[column + 3].state = itemGood;
        slots[column + 3].timer = 10;
        playSound(soundPick, false);
      } else if (slots[column + 3].state == itemGood) {
        slots[column + 3].state = itemEmpty;
      }
    } else if (key != -3 && key != -1 && key != -4) {
      if (key == -6) {
        openPauseMenu();
      }
    } else {
      int customer;
      if (key == -3) {
        customer = 0;
      } else if (key == -1) {
        customer = 1;
      } else {
        customer = 2;
      }
      if (customers[customer].state >= customerWaiting && customers[customer].state <= customerLeaving) {
        for (int index = 0; index < 3; index++) {
          // Only the first matching finished drink is handed over, so each press serves at most
          // one unit.
          if (slots[index + 3].state == itemGood && customers[customer].wantVariant[0] == slots[index + 3].variant) {
            customers[customer].remaining[0]--;
            slots[index + 3].state = itemEmpty;
            break;
          }
        }
        if (customers[customer].remaining[0] == 0) {
          completeOrder(customer);
          return;
        }
        failOrder(customer);
        return;
      }
    }
  }

  void handleBrewKey(int key) {
    if (playTicks < 60L) {
      return;
    }
    // Keys 1-3 are accepted only while actionTarget is 0, and accepting one sets it to 4.
    if (key >= 49 && key <= 51 && actionTarget == 0) {
      int slot = key - 49;
      activeCustomer = slot;
      actionKind = 0;
      actionTarget = 4;
      if (slots[slot].state == itemBusy || slots[slot].state == itemActive) {
        if (slots[slot].state == itemBusy) {
          slots[slot].state = itemActive;
          slots[slot].timer = randomRange(40, 50);
          slots[slot].duration = randomRange(20, 30);
        } else {
          slots[slot].timer += randomRange(40, 50);
        }
      }
      playSound(soundGrind, false);
    } else if (key >= 52 && key <= 54) {
      int slot = key - 52;
      if (slots[slot].state == itemBusy || slots[slot].state == itemActive) {
        activeCustomer = slot;
        actionKind = 1;
        actionTarget = 4;
        if (waterLevel < waterMax) {
          waterLevel += settings.refillAmount;
          if (waterLevel > waterMax) {
            waterLevel = waterMax;
          }
          // Every refill uses up one charge of the slot; when none are left the slot is spent and
          // counts as a mistake.
          if (--slots[slot].uses <= 0) {
            slots[slot].state = itemSpent;
            slots[slot].timer = 21;
            onMistake();
          }
          playSound(soundFill + fillVariant, false);
        } else {
          playSound(soundWrong, false);
          vibrate(500);
        }
      }
    } else if (key >= 55 && key <= 57) {
      int lane = key - 55;
      if (waterLevel > 0) {
        // Each press costs 60 / stockRate water, and stockRate presses make one unit. With
        // stockRate 4 that is 15 per press and 60 per unit. stockRate must not be 0.
        waterLevel -= 60 / stockRate;
        if (waterLevel < 0) {
          waterLevel = 0;
        }
        laneProgress[lane]++;
        if (laneProgress[lane] >= stockRate) {
          laneStock[lane]++;
          laneProgress[lane] = 0;
          stats.total++;
        }
        playSound(soundSelect, false);
      } else {
        playSound(soundWrong, false);
        vibrate(500);
      }
    } else if (key != -3 && key != -1 && key != -4) {
      if (key == -6) {
        openPauseMenu();
      }
    } else {
      int customer;
      if (key == -3) {
        customer = 0;
      } else if (key == -1) {
        customer = 1;
      } else {
        customer = 2;
      }
      if (customers[customer].state >= customerWaiting && customers[customer].state <= customerLeaving) {
        // orderKind is used here as the item count, so it must not exceed the two-entry order
        // arrays.
        for (int item = 0; item < customers[customer].orderKind; item++) {
          int lane = customers[customer].wantVariant[item];
          if (laneStock[lane] > 0) {
            // Stock is taken even if the order later fails, because partial amounts are subtracted
            // before the completion check.
            if (laneStock[lane] >= customers[customer].remaining[item]) {
              laneStock[lane] -= customers[customer].remaining[item];
              customers[customer].remaining[item] = 0;
            } else {
              customers[customer].remaining[item] -= laneStock[lane];
              laneStock[lane] = 0;
            }
          }
        }
        if (customers[customer].remaining[0] == 0 && customers[customer].remaining[1] == 0) {
          completeOrder(customer);
        } else {
          failOrder(customer);
        }
      }
    }
  }

  void handleRhythmKey(int key) {
    if (playTicks < 60L) {
      return;
    }
    if (key >= 49 && key <= 54) {
      int index = key - 49;
      // This screen checks quizFlags for an exact 1 rather than testing bit 0.
      if (quizFlags == 1) {
        if (index < 3 && quizStep == 0 && selectedVariant == -1) {
          selectedVariant = index;
          feedbackTimer = 2;
          if (customers[activeCustomer].wantVariant[0] == index) {
            answerResults[0] = 0;
            quizStep = 1;
          } else {
            selectedKind = 9;
            answerResults[0] = 1;
          }
          playSound(soundRight + answerResults[0], false);
        } else if (index >= 3 && index < 6 && quizStep == 1 && selectedKind == -1) {
          selectedKind = index - 3;
          feedbackTimer = 2;
          quizStep = 2;
          if (customers[activeCustomer].wantKind[0] == selectedKind + 1) {
            answerResults[0] = 0;
          } else {
            answerResults[0] = 1;
          }
          playSound(soundRight + answerResults[0], false);
        }
      } else if (quizFlags == 0 && index < 3 && customers[index].orderKind == orderQuiz
          && customers[index].state >= customerWaiting && customers[index].state <= customerLeaving) {
        activeCustomer = index;
        selectedKind = -1;
        selectedVariant = -1;
        quizStep = 0;
        quizFlags = 1;
        playSound(soundQuiz, false);
      }
    } else if (key >= 55 && key <= 57) {
      int lane = key - 55;
      if (beats[lane].value == itemBusy) {
        // timing judgement from the distance to the target
        int distance = abs(beats[lane].offset - beats[lane].base);
        if (distance <= 2) {
          beats[lane].value = itemPerfect;
          beats[lane].counter = 10;
          stats.perfects++;
          stats.tips += settings.tipBase / 3;
          // Fever grows by (reputation + 150) / 25 per hit and is capped at feverMax; a reputation
          // of 100 gives 10 per hit.
          feverGauge += (gameData.reputation + 150) / 25;
          if (feverGauge > feverMax) {
            feverGauge = feverMax;
          }
          combo++;
          comboFlash = 40;
          if (beats[lane].extra == 1) {
            stats.extra += 10;
          }
          spawnHitEffect(beats[lane].param);
          // A running power-up can turn into a bonus on a perfect hit. Type 3 then marks every
          // waiting customer for a bonus.
          if (powerUp.state == stateRunning && chance(5)) {
            powerUp.state = (short) stateBonus;
            powerUp.timer = 400;
            powerUp.frame = 0;
            powerUp.type = (short) (powerUp.nextType + 1);
            if (powerUp.type == 3) {
              for (int customer = 0; customer < 9; customer++) {
                if (customers[customer].state >= customerWaiting && customers[customer].state <= customerLeaving) {
                  customers[customer].bonus = 1;
                }
              }
            }
          }
          // This is checked after a power-up may have just been started above, so a new type 4
          // power-up already doubles the hit that triggered it.
          if (powerUp.type == 4) {
            // Score is points plus 5 per stage rank above 1 plus param, doubled under power-up
            // type 4; rank 1 adds nothing.
            stats.value += (stats.points + (gameData.stageRanks[gameData.level] - 1) * 5 + stats.param) * 2;
          } else {
            stats.value += stats.points + (gameData.stageRanks[gameData.level] - 1) * 5 + stats.param;
          }
        } else if (distance > 2 && distance <= 4) {
          beats[lane].value = itemGood;
          beats[lane].counter = 10;
          stats.counter++;
          stats.tips += settings.tipBase / 15;
          feverGauge += (gameData.reputation + 150) / 25;
          if (feverGauge > feverMax) {
            feverGauge = feverMax;
          }
          // The best combo is only recorded when a combo breaks, so a run that is never broken is
          // not stored here.
          if (combo > stats.best) {
            stats.best = combo;
          }
          combo = 0;
          comboFlash = 0;
          comboActive = false;
          if (powerUp.type == 4) {
            // A good hit halves only the points term; the rank and param terms are kept whole.
            stats.value += (stats.points / 2 + (gameData.stageRanks[gameData.level] - 1) * 5 + stats.param) * 2;
          } else {
            stats.value += stats.points / 2 + (gameData.stageRanks[gameData.level] - 1) * 5 + stats.param;
          }
        } else if (distance > 3 && distance <= 5) {
          beats[lane].value = itemLate;
          beats[lane].counter = 10;
          stats.offset++;
          if (combo > stats.best) {
            stats.best = combo;
          }
          combo = 0;
          comboFlash = 0;
          comboActive = false;
        } else {
          beats[lane].value = itemFailed;
          beats[lane].counter = 10;
          stats.misses++;
          onMistake();
          if (combo > stats.best) {
            stats.best = combo;
          }
          combo = 0;
          comboFlash = 0;
          comboActive = false;
        }
        playSound(soundPick, false);
      }
    } else if (key == -6) {
      openPauseMenu();
    }
  }
}
