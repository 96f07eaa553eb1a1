/*
 * Holds seventy-one int arrays of attribute ids, attrs1 through attrs71, and int fields that each
 * give one position inside one of those arrays. An index field only means something next to the
 * array its name points to: attrs10Index29 selects attrs10[29], which is 2130968808. The class is
 * abstract and has only static members and no methods, so everything is read through the class
 * name and nothing is created. No member is final, so none is a compile-time constant, none can
 * serve as a switch case label, and any of them can be reassigned while the program runs.
 */
package app.resources.ids;

/**
 * Attribute id arrays for styled attributes, and the positions of single
 * attributes within them. Each {@code attrsNIndexK} field holds the position
 * of an attribute inside the array {@code attrsN}.
 */
public abstract class ResourceIds {
    /**
     * Each index field is an offset, not an id. attrs8Index3 = 3 selects attrs8[3], the value
     * 2130968657. The same number picks an unrelated value in another array, so an index must
     * never be applied to an array other than the one in its name. Fields for different arrays are
     * interleaved rather than grouped, so search by the array's name to find all of its positions.
     */
    public static int attrs8Index3 = 3;
    /**
     * attrs10 has 42 entries, so its valid positions run from 0 to 41. Reading attrs10 with an
     * index of 42 or more throws ArrayIndexOutOfBoundsException.
     */
    public static int attrs10Index29 = 29;
    public static int attrs26Index4 = 4;
    public static int attrs33Index7 = 7;
    public static int attrs40Index1 = 1;
    public static int attrs58Index7 = 7;
    /**
     * attrs69 has 75 entries, so this field selects attrs69[33], the value 2130969034.
     */
    public static int attrs69Index33 = 33;
    public static int attrs71Index7 = 7;
    public static int attrs8Index4 = 4;
    public static int attrs10Index30 = 30;
    public static int attrs58Index8 = 8;
    /**
     * There is no initializer, so Java gives this field the default value 0, which is the first
     * position in attrs63. Every Index0 field in this class is written this way, and every other
     * index field has an explicit value.
     */
    public static int attrs63Index0;
    public static int attrs69Index34 = 34;
    public static int attrs71Index8 = 8;
    public static int attrs8Index5 = 5;
    public static int attrs10Index31 = 31;
    public static int attrs34Index1 = 1;
    /**
     * attrs41 has only two entries, attrs41[0] = 2130969621 and attrs41[1] = 2130969632, so these
     * two fields cover it fully. The same two ids also sit at attrs10[37] and attrs10[38], so one
     * id can appear at different positions in different arrays.
     */
    public static int attrs41Index0;
    public static int attrs58Index9 = 9;
    public static int attrs63Index1 = 1;
    public static int attrs69Index35 = 35;
    public static int attrs8Index6 = 6;
    public static int attrs10Index32 = 32;
    /**
     * attrs28 has five entries, and its fields for positions 0 to 4 cover every one of them.
     */
    public static int attrs28Index0;
    public static int attrs34Index2 = 2;
    public static int attrs41Index1 = 1;
    public static int attrs63Index2 = 2;
    public static int attrs69Index36 = 36;
    public static int attrs8Index7 = 7;
    public static int attrs10Index33 = 33;
    public static int attrs28Index1 = 1;
    public static int attrs34Index3 = 3;
    public static int attrs63Index3 = 3;
    public static int attrs69Index37 = 37;
    public static int attrs8Index8 = 8;
    public static int attrs10Index34 = 34;
    public static int attrs28Index2 = 2;
    public static int attrs34Index4 = 4;
    /**
     * attrs42 has two entries, read through attrs42Index0 and attrs42Index1.
     */
    public static int attrs42Index0;
    /**
     * attrs60 has eight entries, but fields exist only for positions 2 to 6. attrs60[2] is
     * 16843840.
     */
    public static int attrs60Index2 = 2;
    public static int attrs63Index4 = 4;
    public static int attrs69Index38 = 38;
    public static int attrs8Index9 = 9;
    public static int attrs10Index35 = 35;
    public static int attrs28Index3 = 3;
    public static int attrs34Index5 = 5;
    public static int attrs42Index1 = 1;
    public static int attrs60Index3 = 3;
    public static int attrs63Index5 = 5;
    public static int attrs69Index39 = 39;
    public static int attrs8Index10 = 10;
    public static int attrs10Index36 = 36;
    public static int attrs28Index4 = 4;
    /**
     * Positions do not have to run in sequence. attrs34 has fields for 1 to 5 and 7 to 10, but
     * none for 0 or 6, so attrs34[6] has no named index.
     */
    public static int attrs34Index7 = 7;
    public static int attrs60Index4 = 4;
    public static int attrs63Index6 = 6;
    public static int attrs69Index40 = 40;
    public static int attrs8Index11 = 11;
    public static int attrs10Index37 = 37;
    public static int attrs34Index8 = 8;
    /**
     * attrs43 has seven entries, and fields exist for every position from 0 to 6.
     */
    public static int attrs43Index0;
    public static int attrs60Index5 = 5;
    public static int attrs63Index7 = 7;
    public static int attrs69Index41 = 41;
    public static int attrs8Index12 = 12;
    public static int attrs10Index39 = 39;
    public static int attrs34Index9 = 9;
    public static int attrs43Index1 = 1;
    public static int attrs60Index6 = 6;
    public static int attrs63Index8 = 8;
    public static int attrs69Index42 = 42;
    public static int attrs8Index13 = 13;
    public static int attrs10Index40 = 40;
    /**
     * attrs30 has seven entries, and its fields cover positions 0 to 6 without a gap.
     */
    public static int attrs30Index0;
    public static int attrs34Index10 = 10;
    public static int attrs43Index2 = 2;
    public static int attrs63Index9 = 9;
    public static int attrs69Index43 = 43;
    public static int attrs8Index14 = 14;
    public static int attrs10Index41 = 41;
    public static int attrs30Index1 = 1;
    public static int attrs43Index3 = 3;
    /**
     * attrs61 has 41 entries. Fields exist for positions 0 and 2 to 40, but none for 1.
     */
    public static int attrs61Index0;
    public static int attrs69Index44 = 44;
    public static int attrs8Index15 = 15;
    public static int attrs30Index2 = 2;
    public static int attrs35Index0;
    public static int attrs43Index4 = 4;
    public static int attrs61Index2 = 2;
    /**
     * attrs64 holds a single id, so 0 is its only valid position.
     */
    public static int attrs64Index0;
    public static int attrs69Index45 = 45;
    public static int attrs8Index16 = 16;
    /**
     * attrs11 has seven entries, and its fields cover positions 0 to 6.
     */
    public static int attrs11Index0;
    public static int attrs30Index3 = 3;
    public static int attrs35Index1 = 1;
    public static int attrs43Index5 = 5;
    public static int attrs61Index3 = 3;
    public static int attrs69Index46 = 46;
    public static int attrs8Index17 = 17;
    public static int attrs11Index1 = 1;
    public static int attrs30Index4 = 4;
    public static int attrs35Index2 = 2;
    public static int attrs43Index6 = 6;
    public static int attrs61Index4 = 4;
    public static int attrs69Index47 = 47;
    public static int attrs8Index18 = 18;
    public static int attrs11Index2 = 2;
    public static int attrs30Index5 = 5;
    public static int attrs35Index3 = 3;
    public static int attrs61Index5 = 5;
    public static int attrs69Index48 = 48;
    public static int attrs8Index19 = 19;
    public static int attrs11Index3 = 3;
    public static int attrs30Index6 = 6;
    public static int attrs35Index4 = 4;
    /**
     * attrs44 has five entries, and fields exist for positions 0 to 4. attrs44[0] is 16843958.
     */
    public static int attrs44Index0;
    public static int attrs61Index6 = 6;
    public static int attrs69Index49 = 49;
    public static int attrs8Index20 = 20;
    public static int attrs11Index4 = 4;
    public static int attrs35Index5 = 5;
    public static int attrs44Index1 = 1;
    public static int attrs61Index7 = 7;
    /**
     * attrs68 holds a single id, 2130969826, read at position 0.
     */
    public static int attrs68Index0;
    public static int attrs69Index50 = 50;
    public static int attrs8Index21 = 21;
    public static int attrs11Index5 = 5;
    /**
     * attrs31 has 24 entries, and fields exist for positions 0 to 23 except 20.
     */
    public static int attrs31Index0;
    public static int attrs35Index6 = 6;
    public static int attrs44Index2 = 2;
    public static int attrs61Index8 = 8;
    public static int attrs69Index51 = 51;
    public static int attrs8Index22 = 22;
    public static int attrs11Index6 = 6;
    public static int attrs31Index1 = 1;
    public static int attrs35Index7 = 7;
    public static int attrs44Index3 = 3;
    public static int attrs61Index9 = 9;
    /**
     * Fields for attrs69 cover positions 0 to 62 and 65 to 74. Positions 63 and 64, which hold
     * 2130969621 and 2130969632, have no field of their own.
     */
    public static int attrs69Index0;
    public static int attrs69Index52 = 52;
    /**
     * This is the last position of attrs8, whose 25 entries run from 0 to 24. The value there is
     * 2130969644, and no field names position 23.
     */
    public static int attrs8Index24 = 24;
    public static int attrs31Index2 = 2;
    public static int attrs35Index8 = 8;
    public static int attrs44Index4 = 4;
    public static int attrs61Index10 = 10;
    public static int attrs69Index1 = 1;
    public static int attrs69Index53 = 53;
    public static int attrs31Index3 = 3;
    public static int attrs35Index9 = 9;
    public static int attrs61Index11 = 11;
    public static int attrs69Index2 = 2;
    public static int attrs69Index54 = 54;
    /**
     * attrs9 has eleven entries, but this field for position 0 is the only index into it.
     */
    public static int attrs9Index0;
    public static int attrs13Index0;
    public static int attrs31Index4 = 4;
    /**
     * attrs45 has three entries, and its fields cover positions 0 to 2.
     */
    public static int attrs45Index0;
    public static int attrs61Index12 = 12;
    public static int attrs69Index3 = 3;
    public static int attrs69Index55 = 55;
    public static int attrs13Index1 = 1;
    public static int attrs31Index5 = 5;
    /**
     * attrs36 has thirteen entries. Fields exist for positions 0 to 7, 11 and 12, but none for 8
     * to 10.
     */
    public static int attrs36Index0;
    public static int attrs45Index1 = 1;
    public static int attrs61Index13 = 13;
    public static int attrs69Index4 = 4;
    public static int attrs69Index56 = 56;
    /**
     * The fields for attrs10 cover positions 0, 1, 3 to 37 and 39 to 41. Position 2 (16842904) and
     * position 38 (2130969632) have no field.
     */
    public static int attrs10Index0;
    public static int attrs31Index6 = 6;
    public static int attrs36Index1 = 1;
    public static int attrs45Index2 = 2;
    public static int attrs61Index14 = 14;
    public static int attrs69Index5 = 5;
    public static int attrs69Index57 = 57;
    public static int attrs10Index1 = 1;
    /**
     * attrs14 has three entries, and its fields cover positions 0 to 2.
     */
    public static int attrs14Index0;
    public static int attrs31Index7 = 7;
    public static int attrs36Index2 = 2;
    public static int attrs61Index15 = 15;
    public static int attrs69Index6 = 6;
    public static int attrs69Index58 = 58;
    public static int attrs10Index3 = 3;
    public static int attrs14Index1 = 1;
    public static int attrs31Index8 = 8;
    public static int attrs36Index3 = 3;
    public static int attrs61Index16 = 16;
    public static int attrs69Index7 = 7;
    public static int attrs69Index59 = 59;
    public static int attrs10Index4 = 4;
    public static int attrs14Index2 = 2;
    public static int attrs31Index9 = 9;
    public static int attrs36Index4 = 4;
    /**
     * attrs47 has five entries, and its fields cover positions 0 to 4.
     */
    public static int attrs47Index0;
    public static int attrs61Index17 = 17;
    public static int attrs69Index8 = 8;
    public static int attrs69Index60 = 60;
    public static int attrs10Index5 = 5;
    public static int attrs31Index10 = 10;
    public static int attrs36Index5 = 5;
    public static int attrs47Index1 = 1;
    public static int attrs61Index18 = 18;
    public static int attrs69Index9 = 9;
    public static int attrs69Index61 = 61;
    public static int attrs10Index6 = 6;
    public static int attrs31Index11 = 11;
    public static int attrs36Index6 = 6;
    public static int attrs47Index2 = 2;
    public static int attrs61Index19 = 19;
    public static int attrs69Index10 = 10;
    public static int attrs69Index62 = 62;
    public static int attrs10Index7 = 7;
    public static int attrs31Index12 = 12;
    public static int attrs36Index7 = 7;
    public static int attrs47Index3 = 3;
    public static int attrs61Index20 = 20;
    public static int attrs69Index11 = 11;
    public static int attrs69Index65 = 65;
    /**
     * attrs5 has sixteen entries, and fields exist for positions 1 to 15 only. This one selects
     * attrs5[1], the value 2130969177. Position 0 has no field.
     */
    public static int attrs5Index1 = 1;
    public static int attrs10Index8 = 8;
    public static int attrs31Index13 = 13;
    public static int attrs36Index11 = 11;
    public static int attrs47Index4 = 4;
    public static int attrs61Index21 = 21;
    public static int attrs69Index12 = 12;
    public static int attrs69Index66 = 66;
    public static int attrs5Index2 = 2;
    public static int attrs10Index9 = 9;
    public static int attrs31Index14 = 14;
    public static int attrs36Index12 = 12;
    public static int attrs61Index22 = 22;
    public static int attrs69Index13 = 13;
    public static int attrs69Index67 = 67;
    public static int attrs5Index3 = 3;
    public static int attrs10Index10 = 10;
    /**
     * attrs19 has two entries, read through attrs19Index0 and attrs19Index1.
     */
    public static int attrs19Index0;
    public static int attrs31Index15 = 15;
    public static int attrs61Index23 = 23;
    public static int attrs69Index14 = 14;
    public static int attrs69Index68 = 68;
    public static int attrs5Index4 = 4;
    public static int attrs10Index11 = 11;
    public static int attrs19Index1 = 1;
    public static int attrs31Index16 = 16;
    /**
     * attrs37 has eleven entries. Fields exist for positions 0 to 4 and 6 to 10, but none for 5.
     */
    public static int attrs37Index0;
    public static int attrs61Index24 = 24;
    public static int attrs69Index15 = 15;
    public static int attrs69Index69 = 69;
    public static int attrs5Index5 = 5;
    public static int attrs10Index12 = 12;
    public static int attrs31Index17 = 17;
    public static int attrs37Index1 = 1;
    public static int attrs61Index25 = 25;
    public static int attrs69Index16 = 16;
    public static int attrs69Index70 = 70;
    public static int attrs5Index6 = 6;
    public static int attrs10Index13 = 13;
    public static int attrs31Index18 = 18;
    public static int attrs37Index2 = 2;
    public static int attrs61Index26 = 26;
    public static int attrs69Index17 = 17;
    public static int attrs69Index71 = 71;
    public static int attrs5Index7 = 7;
    public static int attrs10Index14 = 14;
    /**
     * attrs21 holds a single id, 2130968681, so 0 is its only position. The same id is also
     * attrs19[0].
     */
    public static int attrs21Index0;
    public static int attrs31Index19 = 19;
    public static int attrs37Index3 = 3;
    /**
     * attrs52 holds a single id, 2130969411, which also appears at attrs14[1].
     */
    public static int attrs52Index0;
    public static int attrs61Index27 = 27;
    public static int attrs69Index18 = 18;
    public static int attrs69Index72 = 72;
    public static int attrs5Index8 = 8;
    public static int attrs10Index15 = 15;
    public static int attrs31Index21 = 21;
    public static int attrs37Index4 = 4;
    public static int attrs61Index28 = 28;
    public static int attrs69Index19 = 19;
    public static int attrs69Index73 = 73;
    public static int attrs5Index9 = 9;
    public static int attrs10Index16 = 16;
    public static int attrs31Index22 = 22;
    public static int attrs37Index6 = 6;
    public static int attrs61Index29 = 29;
    public static int attrs69Index20 = 20;
    public static int attrs69Index74 = 74;
    public static int attrs5Index10 = 10;
    public static int attrs10Index17 = 17;
    /**
     * attrs23 has two entries, and both have fields.
     */
    public static int attrs23Index0;
    public static int attrs31Index23 = 23;
    public static int attrs37Index7 = 7;
    public static int attrs61Index30 = 30;
    public static int attrs69Index21 = 21;
    public static int attrs5Index11 = 11;
    public static int attrs10Index18 = 18;
    public static int attrs23Index1 = 1;
    public static int attrs37Index8 = 8;
    /**
     * attrs55 holds a single id, read at position 0.
     */
    public static int attrs55Index0;
    public static int attrs61Index31 = 31;
    public static int attrs69Index22 = 22;
    /**
     * attrs70 has three entries, and its fields cover positions 0 to 2.
     */
    public static int attrs70Index0;
    public static int attrs5Index12 = 12;
    public static int attrs10Index19 = 19;
    /**
     * attrs32 has six entries, and its fields cover positions 0 to 5.
     */
    public static int attrs32Index0;
    public static int attrs37Index9 = 9;
    public static int attrs61Index32 = 32;
    public static int attrs69Index23 = 23;
    public static int attrs70Index1 = 1;
    public static int attrs5Index13 = 13;
    public static int attrs10Index20 = 20;
    /**
     * attrs24 has three entries, and its fields cover positions 0 to 2.
     */
    public static int attrs24Index0;
    public static int attrs32Index1 = 1;
    public static int attrs37Index10 = 10;
    public static int attrs61Index33 = 33;
    public static int attrs69Index24 = 24;
    public static int attrs70Index2 = 2;
    public static int attrs5Index14 = 14;
    public static int attrs10Index21 = 21;
    public static int attrs24Index1 = 1;
    public static int attrs32Index2 = 2;
    public static int attrs61Index34 = 34;
    public static int attrs69Index25 = 25;
    public static int attrs5Index15 = 15;
    public static int attrs10Index22 = 22;
    public static int attrs24Index2 = 2;
    public static int attrs32Index3 = 3;
    /**
     * attrs58 has ten entries, and its fields cover positions 0 to 9.
     */
    public static int attrs58Index0;
    public static int attrs61Index35 = 35;
    public static int attrs69Index26 = 26;
    /**
     * attrs71 has nine entries, and its fields cover positions 0 to 8. attrs71[8] is 2130969649.
     */
    public static int attrs71Index0;
    public static int attrs10Index23 = 23;
    public static int attrs32Index4 = 4;
    /**
     * attrs39 has five entries, but fields exist only for positions 0 to 3.
     */
    public static int attrs39Index0;
    public static int attrs58Index1 = 1;
    public static int attrs61Index36 = 36;
    public static int attrs69Index27 = 27;
    public static int attrs71Index1 = 1;
    public static int attrs10Index24 = 24;
    public static int attrs32Index5 = 5;
    public static int attrs39Index1 = 1;
    public static int attrs58Index2 = 2;
    public static int attrs61Index37 = 37;
    public static int attrs69Index28 = 28;
    public static int attrs71Index2 = 2;
    public static int attrs10Index25 = 25;
    /**
     * attrs26 has five entries, and its fields cover positions 0 to 4.
     */
    public static int attrs26Index0;
    public static int attrs39Index2 = 2;
    public static int attrs58Index3 = 3;
    public static int attrs61Index38 = 38;
    public static int attrs69Index29 = 29;
    public static int attrs71Index3 = 3;
    /**
     * attrs8 begins with 16843039, read at this position.
     */
    public static int attrs8Index0;
    public static int attrs10Index26 = 26;
    public static int attrs26Index1 = 1;
    /**
     * attrs33 has eight entries, but only positions 0, 2, 4 and 7 have fields.
     */
    public static int attrs33Index0;
    public static int attrs39Index3 = 3;
    public static int attrs58Index4 = 4;
    public static int attrs61Index39 = 39;
    public static int attrs69Index30 = 30;
    public static int attrs71Index4 = 4;
    public static int attrs8Index1 = 1;
    public static int attrs10Index27 = 27;
    public static int attrs26Index2 = 2;
    public static int attrs33Index2 = 2;
    public static int attrs58Index5 = 5;
    public static int attrs61Index40 = 40;
    public static int attrs69Index31 = 31;
    public static int attrs71Index5 = 5;
    public static int attrs8Index2 = 2;
    public static int attrs10Index28 = 28;
    public static int attrs26Index3 = 3;
    public static int attrs33Index4 = 4;
    /**
     * attrs40 has two entries, 2130968732 and 2130969937. The same pair sits at attrs37[5] and
     * attrs37[10].
     */
    public static int attrs40Index0;
    public static int attrs58Index6 = 6;
    public static int attrs69Index32 = 32;
    public static int attrs71Index6 = 6;
    /**
     * Within every array below, the ids are in strictly ascending order with no repeats inside one
     * array. Inserting, removing or reordering an entry shifts every later position, so each index
     * field for that array would then point at a different id.
     */
    public static int[] attrs1 = {16842964, 16843919, 16844096, 2130969021, 2130969050, 2130969348, 2130969349, 2130969350,
            2130969701};
    public static int[] attrs2 = {2130969692, 2130969693, 2130969697, 2130969698};
    public static int[] attrs3 = {2130969344, 2130969345, 2130969346};
    /**
     * No index field refers to attrs4, so its 28 entries are used only as a whole array.
     */
    public static int[] attrs4 = {2130968637, 2130968649, 2130968659, 2130968660, 2130968661, 2130968662, 2130968663,
            2130968664, 2130968666, 2130968667, 2130968668, 2130968669, 2130968670, 2130968671, 2130968672, 2130968673,
            2130968674, 2130968675, 2130968676, 2130969192, 2130969193, 2130969272, 2130969439, 2130969443, 2130969525,
            2130969527, 2130969939, 2130969940};
    public static int[] attrs5 = {16843065, 2130969177, 2130969214, 2130969217, 2130969222, 2130969453, 2130969645,
            2130969647, 2130969901, 2130969904, 2130969921, 2130969949, 2130969955, 2130969957, 2130969958, 2130969959};
    public static int[] attrs6 = {2130968616, 2130968657, 2130969021, 2130969084, 2130969085, 2130969086, 2130969087,
            2130969088, 2130969089, 2130969090, 2130969181, 2130969449, 2130969518, 2130969539, 2130969541, 2130969542,
            2130969599};
    public static int[] attrs7 = {16843072, 2130968892, 2130969235, 2130969621, 2130969632};
    /**
     * attrs8 has 25 entries. Its first three ids come before the 2130968657 group, so attrs8Index3
     * lands on 2130968657.
     */
    public static int[] attrs8 = {16843039, 16843040, 16843840, 2130968657, 2130968683, 2130968684, 2130968685, 2130968686,
            2130968687, 2130968688, 2130968690, 2130968691, 2130968692, 2130968693, 2130969154, 2130969377, 2130969378,
            2130969379, 2130969539, 2130969541, 2130969542, 2130969546, 2130969621, 2130969632, 2130969644};
    public static int[] attrs9 = {2130968742, 2130968743, 2130968744, 2130968745, 2130968746, 2130968747, 2130968748,
            2130968749, 2130968750, 2130968751, 2130968752};
    /**
     * Counting from 0, the 2130969 group starts at position 32 with 2130969038. That is why the
     * fields for positions 32 to 41 read that part of the array.
     */
    public static int[] attrs10 = {16842804, 16842901, 16842904, 16842923, 16843039, 16843087, 16843237, 2130968762,
            2130968763, 2130968767, 2130968768, 2130968771, 2130968772, 2130968773, 2130968775, 2130968776, 2130968777,
            2130968778, 2130968779, 2130968780, 2130968781, 2130968786, 2130968787, 2130968788, 2130968790, 2130968804,
            2130968805, 2130968806, 2130968807, 2130968808, 2130968809, 2130968810, 2130969038, 2130969178, 2130969196,
            2130969201, 2130969601, 2130969621, 2130969632, 2130969650, 2130969821, 2130969836};
    public static int[] attrs11 = {2130968761, 2130968782, 2130968783, 2130968784, 2130969618, 2130969662, 2130969663};
    public static int[] attrs12 = {2130969213, 2130969216, 2130969218, 2130969220, 2130969221};
    public static int[] attrs13 = {2130968800, 2130968803};
    public static int[] attrs14 = {2130968801, 2130969411, 2130969619};
    public static int[] attrs15 = {2130968816, 2130968817, 2130968818, 2130968819, 2130968820, 2130968821, 2130968933,
            2130969061, 2130969062, 2130969063, 2130969064, 2130969065, 2130969066, 2130969067, 2130969068, 2130969069,
            2130969070, 2130969071, 2130969083, 2130969149, 2130969442, 2130969607, 2130969609, 2130969702, 2130969713,
            2130969715, 2130969871, 2130969873, 2130969874, 2130969881, 2130969882, 2130969885, 2130969888};
    public static int[] attrs16 = {2130969282, 2130969283};
    public static int[] attrs17 = {2130968657, 2130969539, 2130969546};
    public static int[] attrs18 = {2130968815, 2130969021, 2130969073, 2130969074, 2130969178, 2130969650, 2130969654};
    public static int[] attrs19 = {2130968681, 2130968682};
    public static int[] attrs20 = {16842766, 2130968657, 2130968658, 2130968697, 2130969021, 2130969038, 2130969091,
            2130969092, 2130969178, 2130969194, 2130969441, 2130969576, 2130969601, 2130969621, 2130969632, 2130969650,
            2130969935};
    public static int[] attrs21 = {2130968681};
    public static int[] attrs22 = {2130968657, 2130969375, 2130969377, 2130969378, 2130969379};
    public static int[] attrs23 = {2130969189, 2130969353};
    public static int[] attrs24 = {16843017, 16843264, 2130969151};
    public static int[] attrs25 = {2130969375, 2130969377, 2130969378, 2130969379, 2130969539, 2130969541, 2130969542,
            2130969544, 2130969546};
    public static int[] attrs26 = {2130969212, 2130969219, 2130969917, 2130969919, 2130969920};
    public static int[] attrs27 = {2130968900, 2130968901, 2130968916, 2130969217, 2130969221};
    public static int[] attrs28 = {2130968650, 2130968651, 2130968652, 2130968653, 2130968657};
    public static int[] attrs29 = {2130969380, 2130969381, 2130969382, 2130969383, 2130969384, 2130969385};
    public static int[] attrs30 = {16843296, 16843916, 2130969013, 2130969657, 2130969658, 2130969659, 2130969660};
    /**
     * attrs31 has 24 entries. Its last position, 23, holds 2130969887 and is read through
     * attrs31Index23.
     */
    public static int[] attrs31 = {16842964, 16843014, 16843191, 16843192, 16843193, 16843194, 16843237, 2130968657,
            2130968658, 2130968943, 2130969021, 2130969195, 2130969197, 2130969199, 2130969200, 2130969202, 2130969203,
            2130969535, 2130969601, 2130969621, 2130969632, 2130969704, 2130969705, 2130969887};
    public static int[] attrs32 = {16842766, 16843027, 2130968729, 2130969224, 2130969621, 2130969632};
    public static int[] attrs33 = {16842766, 16843027, 2130968760, 2130969224, 2130969618, 2130969621, 2130969632,
            2130969663};
    public static int[] attrs34 = {16843277, 2130968657, 2130968971, 2130968972, 2130968973, 2130968974, 2130969524,
            2130969586, 2130969971, 2130969972, 2130969973};
    public static int[] attrs35 = {16843191, 16843192, 16843193, 16843194, 2130969232, 2130969246, 2130969247, 2130969254,
            2130969255, 2130969260};
    public static int[] attrs36 = {16843237, 2130968737, 2130968762, 2130968764, 2130968765, 2130968766, 2130968767,
            2130969601, 2130969621, 2130969632, 2130969694, 2130969704, 2130969705};
    public static int[] attrs37 = {16843015, 2130968722, 2130968724, 2130968726, 2130968727, 2130968732, 2130968753,
            2130968769, 2130969039, 2130969046, 2130969937};
    public static int[] attrs38 = {2130969695, 2130969696};
    public static int[] attrs39 = {2130968988, 2130968990, 2130968991, 2130968993, 2130969274};
    public static int[] attrs40 = {2130968732, 2130969937};
    public static int[] attrs41 = {2130969621, 2130969632};
    public static int[] attrs42 = {2130968970, 2130969703};
    public static int[] attrs43 = {2130969846, 2130969847, 2130969848, 2130969849, 2130969906, 2130969907, 2130969908};
    public static int[] attrs44 = {16843958, 16844144, 16844159, 2130969147, 2130969352};
    public static int[] attrs45 = {16842804, 16844159, 2130969352};
    public static int[] attrs46 = {2130968657, 2130968802, 2130969263};
    public static int[] attrs47 = {2130969372, 2130969374, 2130969518, 2130969714, 2130969872};
    public static int[] attrs48 = {16843093, 16843097, 16843173, 2130969051, 2130969052, 2130969053, 2130969054, 2130969055,
            2130969058, 2130969072, 2130969376, 2130969621};
    public static int[] attrs49 = {2130968614, 2130968657, 2130969021, 2130969190, 2130969191, 2130969198, 2130969230,
            2130969231, 2130969233, 2130969236, 2130969238, 2130969239, 2130969243, 2130969244, 2130969245, 2130969257,
            2130969258, 2130969259, 2130969260, 2130969267, 2130969268, 2130969271, 2130969446, 2130969448};
    public static int[] attrs50 = {2130968814, 2130968925, 2130969050, 2130969057, 2130969059, 2130969060, 2130969170,
            2130969171, 2130969241, 2130969253, 2130969450, 2130969539, 2130969544, 2130969546, 2130969610, 2130969621,
            2130969632, 2130969711};
    /**
     * attrs51 has 38 entries, and no index field refers to it.
     */
    public static int[] attrs51 = {16842931, 16842964, 16842973, 16843039, 2130968700, 2130968990, 2130968991, 2130969011,
            2130969021, 2130969035, 2130969170, 2130969231, 2130969234, 2130969237, 2130969238, 2130969239, 2130969240,
            2130969245, 2130969246, 2130969247, 2130969248, 2130969249, 2130969250, 2130969251, 2130969252, 2130969256,
            2130969258, 2130969260, 2130969261, 2130969448, 2130969621, 2130969632, 2130969689, 2130969707, 2130969708,
            2130969709, 2130969710, 2130969896};
    public static int[] attrs52 = {2130969411};
    public static int[] attrs53 = {2130969454, 2130969938};
    public static int[] attrs54 = {2130969225};
    public static int[] attrs55 = {2130968689};
    public static int[] attrs56 = {16842804, 16843039, 16843087, 16843088, 2130968657, 2130968976, 2130968978, 2130969021,
            2130969150, 2130969179, 2130969348, 2130969349, 2130969518, 2130969704, 2130969705, 2130969818, 2130969870};
    /**
     * attrs57 has 29 entries, and no index field refers to it.
     */
    public static int[] attrs57 = {16842804, 16842970, 16843039, 16843087, 16843088, 16843296, 16843364, 2130968626,
            2130968627, 2130968640, 2130968647, 2130968657, 2130968804, 2130968891, 2130968977, 2130969155, 2130969170,
            2130969179, 2130969204, 2130969275, 2130969582, 2130969583, 2130969611, 2130969612, 2130969613, 2130969712,
            2130969722, 2130969936, 2130969947};
    public static int[] attrs58 = {2130968938, 2130968939, 2130968940, 2130968941, 2130968942, 2130968944, 2130968945,
            2130968946, 2130968947, 2130968948};
    public static int[] attrs59 = {2130968926, 2130968927, 2130968928, 2130968929, 2130968930, 2130968931, 2130968932,
            2130969621, 2130969632, 2130969704, 2130969705};
    public static int[] attrs60 = {16843039, 16843040, 16843840, 2130968657, 2130968683, 2130968937, 2130969621, 2130969632};
    /**
     * attrs61 has 41 entries, so attrs61Index40 reads its last id, 2130969920.
     */
    public static int[] attrs61 = {16842766, 16842788, 16842948, 16843078, 16843486, 16843487, 2130968754, 2130969168,
            2130969169, 2130969266, 2130969269, 2130969455, 2130969843, 2130969844, 2130969845, 2130969850, 2130969851,
            2130969852, 2130969856, 2130969857, 2130969858, 2130969859, 2130969860, 2130969864, 2130969865, 2130969866,
            2130969867, 2130969901, 2130969902, 2130969903, 2130969905, 2130969909, 2130969910, 2130969911, 2130969912,
            2130969913, 2130969914, 2130969915, 2130969916, 2130969918, 2130969920};
    public static int[] attrs62 = {2130969666, 2130969667, 2130969668};
    public static int[] attrs63 = {16843039, 2130968612, 2130968629, 2130968654, 2130968657, 2130968658, 2130969021,
            2130969437, 2130969621, 2130969632};
    public static int[] attrs64 = {2130969960};
    /**
     * attrs65 holds one id, 2130969937, which also appears at attrs37[10] and attrs40[1]. No index
     * field refers to attrs65.
     */
    public static int[] attrs65 = {2130969937};
    public static int[] attrs66 = {16842754, 16842994, 16843087};
    /**
     * attrs67 has 27 entries, and no index field refers to it.
     */
    public static int[] attrs67 = {2130969727, 2130969728, 2130969729, 2130969730, 2130969731, 2130969732, 2130969733,
            2130969734, 2130969735, 2130969736, 2130969737, 2130969738, 2130969739, 2130969740, 2130969741, 2130969742,
            2130969743, 2130969744, 2130969745, 2130969746, 2130969747, 2130969748, 2130969750, 2130969751, 2130969753,
            2130969754, 2130969755};
    public static int[] attrs68 = {2130969826};
    /**
     * attrs69 is the longest array, with 75 entries at positions 0 to 74. attrs69Index74 reads its
     * last id, 2130969721.
     */
    public static int[] attrs69 = {16842766, 16842906, 16843039, 16843071, 16843088, 16843095, 16843098, 2130968705,
            2130968706, 2130968707, 2130968708, 2130968709, 2130968710, 2130968711, 2130968712, 2130968713, 2130968714,
            2130968715, 2130968949, 2130968950, 2130968951, 2130968952, 2130968953, 2130968954, 2130968957, 2130968958,
            2130969027, 2130969028, 2130969029, 2130969030, 2130969031, 2130969032, 2130969033, 2130969034, 2130969040,
            2130969041, 2130969042, 2130969043, 2130969044, 2130969045, 2130969047, 2130969048, 2130969056, 2130969173,
            2130969174, 2130969175, 2130969176, 2130969182, 2130969183, 2130969184, 2130969185, 2130969186, 2130969550,
            2130969551, 2130969552, 2130969553, 2130969554, 2130969563, 2130969564, 2130969565, 2130969572, 2130969573,
            2130969574, 2130969621, 2130969632, 2130969682, 2130969683, 2130969684, 2130969685, 2130969686, 2130969687,
            2130969688, 2130969719, 2130969720, 2130969721};
    /**
     * attrs70 starts with 16842804, which is also the first entry of attrs10, attrs45, attrs56,
     * attrs57 and attrs71.
     */
    public static int[] attrs70 = {16842804, 2130969036, 2130969037};
    /**
     * attrs71 has nine entries, read through attrs71Index0 to attrs71Index8. The array and its
     * elements can be reassigned, and a write to an element is seen by every reader of that array.
     */
    public static int[] attrs71 = {16842804, 16842904, 16842965, 16842998, 16843071, 16843072, 16843087, 2130968657,
            2130969649};
}
