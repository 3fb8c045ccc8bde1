/**
 * Plain data holder of fourteen short and three int fields with no behaviour of its own.
 */
public class RecordData {
    short mainOrSide;
    short city;
    short minLevel;
    short prerequisite;
    short offerNpc;
    short handInNpc;
    short moneyReward;
    short region;
    short kind;
    short workplace;
    short farmType;
    short textId;
    short targetId;
    short recordByte;
    int rewardItemOrCoins;
    int expReward;
    int goal;
}
