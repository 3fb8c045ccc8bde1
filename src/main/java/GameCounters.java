/**
 * Fourteen int counters cleared together by reset. A new field must be added to reset too, or it
 * keeps its value across a reset.
 */
public class GameCounters {
    int counterNull;
    int counterInt;
    int counterTry;
    int counterIf;
    int counterA;
    int counterNew;
    int counterGoto;
    int counterDo;
    int counterByte;
    int counterChar;
    int counterCase;
    int counterFor;
    int counterElse;
    int counterLong;

    public void reset() {
        counterNull = 0;
        counterInt = 0;
        counterTry = 0;
        counterIf = 0;
        counterA = 0;
        counterNew = 0;
        counterGoto = 0;
        counterDo = 0;
        counterByte = 0;
        counterChar = 0;
        counterCase = 0;
        counterFor = 0;
        counterElse = 0;
        counterLong = 0;
    }
}
