package app.constants;

/**
 * String resource ids. retryLabel is the retry button text and the prefix of its countdown. Y, X,
 * Z and W with lowerW, lowerT, lowerU and lowerS are the titles and subtitles of the seeded
 * albums, and lowerA0 with lowerV is the "-4" item. The values must match the generated resource
 * table, or getString throws.
 */
public abstract class StringIds {
    public static int stringA = 0x7f10008a;
    public static int stringB = 0x7f10008b;
    public static int stringC = 0x7f10008c;
    public static int stringD = 0x7f10008d;
    public static int stringE = 0x7f10008e;
    public static int stringF = 0x7f100091;
    public static int stringG = 0x7f100092;
    public static int stringH = 0x7f100093;
    public static int stringI = 0x7f100094;
    public static int stringJ = 0x7f10009b;
    public static int stringK = 0x7f10009c;
    public static int stringL = 0x7f10009d;
    public static int stringM = 0x7f10009e;
    public static int stringN = 0x7f10009f;
    public static int stringO = 0x7f1000a0;
    public static int stringP = 0x7f1000a1;
    public static int stringQ = 0x7f1000a2;
    public static int stringR = 0x7f1000a4;
    public static int stringS = 0x7f1000af;
    public static int stringT = 0x7f1000b1;
    public static int stringU = 0x7f1000b2;
    public static int stringV = 0x7f1000b3;
    public static int stringW = 0x7f1000b5;
    public static int stringX = 0x7f1000b6;
    public static int stringY = 0x7f1000b7;
    public static int stringZ = 0x7f1000b8;
    public static int stringLowerA = 0x7f100000;
    public static int stringLowerA0 = 0x7f1000b9;
    public static int stringLowerB = 0x7f100001;
    public static int stringLowerB0 = 0x7f1000bc;
    public static int stringLowerC = 0x7f100002;
    public static int stringLowerC0 = 0x7f1000c0;
    public static int stringLowerD = 0x7f100003;
    public static int stringLowerD0 = 0x7f1000c4;
    public static int stringLowerE = 0x7f10003a;
    public static int stringLowerE0 = 0x7f1000c5;
    public static int stringLowerF = 0x7f10004a;
    public static int stringLowerF0 = 0x7f1000c6;
    public static int stringLowerG = 0x7f10004c;
    public static int stringLowerG0 = 0x7f1000c9;
    public static int stringLowerH = 0x7f10004d;
    public static int stringLowerH0 = 0x7f1000ca;
    public static int stringLowerI = 0x7f10004e;
    public static int stringLowerI0 = 0x7f1000cc;
    public static int stringLowerJ = 0x7f100050;
    public static int stringLowerJ0 = 0x7f1000cd;
    public static int stringLowerK = 0x7f100051;
    public static int stringLowerK0 = 0x7f1000d4;
    public static int stringLowerL = 0x7f100058;
    public static int stringLowerL0 = 0x7f1000d7;
    public static int stringLowerM = 0x7f100059;
    public static int stringLowerM0 = 0x7f1000dc;
    public static int stringLowerN = 0x7f100060;
    public static int stringLowerN0 = 0x7f1000dd;
    public static int stringLowerO = 0x7f100061;
    public static int stringLowerO0 = 0x7f1000de;
    public static int retryLabel = 0x7f100062;
    public static int stringLowerP0 = 0x7f1000e0;
    public static int stringLowerQ = 0x7f10007f;
    public static int stringLowerQ0 = 0x7f1000e1;
    public static int stringLowerR = 0x7f100080;
    public static int stringLowerS = 0x7f100082;
    public static int stringLowerT = 0x7f100083;
    public static int stringLowerU = 0x7f100084;
    public static int stringLowerV = 0x7f100085;
    public static int stringLowerW = 0x7f100086;
    public static int stringLowerX = 0x7f100087;
    public static int stringLowerY = 0x7f100088;
    public static int stringLowerZ = 0x7f100089;
}
