/**
 * Fourteen short counters. reset zeroes every one, so a field added here must also be cleared in
 * reset.
 */
public class ShortState {
    short stateLong;
    short stateChar;
    short stateA;
    short stateTry;
    short stateNew;
    short stateInt;
    short stateFor;
    short stateIf;
    short stateCase;
    short stateDo;
    short stateGoto;
    short stateNull;
    short stateElse;
    short stateByte;

    public void reset() {
        stateLong = 0;
        stateChar = 0;
        stateA = 0;
        stateTry = 0;
        stateNew = 0;
        stateInt = 0;
        stateFor = 0;
        stateIf = 0;
        stateCase = 0;
        stateDo = 0;
        stateGoto = 0;
        stateNull = 0;
        stateElse = 0;
        stateByte = 0;
    }
}
