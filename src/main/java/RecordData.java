/**
 * Field holder with no behaviour. The last three fields are int, the others short.
 */
public class RecordData {
    short recordFor;
    short recordInt;
    short recordIf;
    short recordDo;
    short recordTry;
    short recordElse;
    short recordC;
    short recordB;
    short recordVoid;
    short recordNull;
    short recordChar;
    short recordLong;
    short recordCase;
    short recordByte;
    int recordNew;
    int recordGoto;
    int recordA;
}
