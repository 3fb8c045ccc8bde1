/**
 * Plain holder of fourteen short fields. reset sets each one back to zero, the value a new
 * instance already starts with, so a reset object matches a freshly constructed one.
 */
public class ShortState {
    short mapId;
    short areaId;
    short flagId;
    short triggerType;
    short flagOrPointX;
    short pointY;
    short tickOrMinLevel;
    short pointTick;
    short scriptStart;
    short scriptCount;
    short setupStart;
    short setupCount;
    short blackOut;
    short stateByte;

    public void reset() {
        mapId = 0;
        areaId = 0;
        flagId = 0;
        triggerType = 0;
        flagOrPointX = 0;
        pointY = 0;
        tickOrMinLevel = 0;
        pointTick = 0;
        scriptStart = 0;
        scriptCount = 0;
        setupStart = 0;
        setupCount = 0;
        blackOut = 0;
        stateByte = 0;
    }
}
