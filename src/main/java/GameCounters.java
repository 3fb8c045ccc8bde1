/**
 * Holds session tallies of sales, income, ratings and rewards as plain fields; reset zeroes all
 * fourteen so the same instance can start again from zero.
 */
public class GameCounters {
    int saleBonus;
    int bonusIncome;
    int salesIncome;
    int unitPrice;
    int failCount;
    int score;
    int goodCount;
    int maxCombo;
    int totalIncome;
    int fairCount;
    int coins;
    int experience;
    int satisfiedCount;
    int materialPoints;

    public void reset() {
        saleBonus = 0;
        bonusIncome = 0;
        salesIncome = 0;
        unitPrice = 0;
        failCount = 0;
        score = 0;
        goodCount = 0;
        maxCombo = 0;
        totalIncome = 0;
        fairCount = 0;
        coins = 0;
        experience = 0;
        satisfiedCount = 0;
        materialPoints = 0;
    }
}
