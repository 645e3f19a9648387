/*
 * Holds int arrays of attribute resource ids in a final class whose members are all public static
 * final fields and which has no methods. Nothing here runs except class initialization, which
 * builds each array once, the first time the class is used. Arrays attrIdsSet1 through
 * attrIdsSet146 are written as literal hex ids, while the named arrays after them take their
 * entries from R.attr constants. A Java array is reached by index, so an id's position within its
 * array is what any reader depends on. Reordering or inserting an entry shifts every later one.
 */
package app.ui;

/**
 * 自定义控件属性id
 */
public final class StyleableIds {

	/**
	 * Every non-empty literal array here lists its ids in strictly ascending numeric order, so ids
	 * beginning 0x01 always come before those beginning 0x7f. Android's styled-attribute lookup
	 * expects sorted arrays, so a new id belongs at its sorted place, which moves each later entry
	 * up one index.
	 */
	public static final int[] attrIdsSet1 = {
		0x7f0401d4, 0x7f0401d5
	};
	/**
	 * Zero-length array: it holds no id, so any index, even 0, throws
	 * ArrayIndexOutOfBoundsException, and a loop over it runs zero times.
	 */
	public static final int[] attrIdsSet2 = {};
	/**
	 * This single id also opens attrIdsSet43 and attrIdsSet75, at index 0 in both.
	 */
	public static final int[] attrIdsSet3 = {
		0x10100b3
	};
	/**
	 * The same id appears at index 0 of attrIdsSet28 and at index 3 of attrIdsSet39.
	 */
	public static final int[] attrIdsSet4 = {
		0x101013f
	};
	public static final int[] attrIdsSet5 = {};
	public static final int[] attrIdsSet6 = {
		0x7f040046, 0x7f040047, 0x7f0400d2, 0x7f0401a7,
		0x7f040344, 0x7f0403a4
	};
	public static final int[] attrIdsSet7 = {
		0x7f040173, 0x7f0401d6
	};
	public static final int[] attrIdsSet8 = {};
	/**
	 * The final modifier fixes only which array this field points to. Its elements can still be
	 * assigned, and such a write is seen by every reader of this field.
	 */
	public static final int[] attrIdsSet9 = {
		0x101011c, 0x1010194, 0x1010195, 0x1010196,
		0x101030c, 0x101030d
	};
	public static final int[] attrIdsSet10 = {
		0x10100d0, 0x1010199
	};
	/**
	 * 0x1010199 sits at index 0 here, at index 1 in attrIdsSet10, and is the sole entry of
	 * attrIdsSet121, so the same id is read at a different index depending on the array.
	 */
	public static final int[] attrIdsSet11 = {
		0x1010199, 0x1010449, 0x101044a, 0x101044b
	};
	public static final int[] attrIdsSet12 = {
		0x10100d4, 0x101048f, 0x1010540, 0x7f040169,
		0x7f040174, 0x7f040237
	};
	public static final int[] attrIdsSet13 = {
		0x7f04031b, 0x7f04031c, 0x7f04031d, 0x7f04031e
	};
	public static final int[] attrIdsSet14 = {
		0x7f040235, 0x7f040236
	};
	public static final int[] attrIdsSet15 = {
		0x1010119, 0x7f040316, 0x7f040398, 0x7f040399
	};
	public static final int[] attrIdsSet16 = {
		0x1010142, 0x7f040395, 0x7f040396, 0x7f040397
	};
	public static final int[] attrIdsSet17 = {
		0x1010034, 0x101016d, 0x101016e, 0x101016f,
		0x1010170, 0x1010392, 0x1010393
	};
	public static final int[] attrIdsSet18 = {};
	public static final int[] attrIdsSet19 = {};
	public static final int[] attrIdsSet20 = {
		0x7f040271, 0x7f0402ac, 0x7f04030d
	};
	public static final int[] attrIdsSet21 = {};
	public static final int[] attrIdsSet22 = {
		0x101030e, 0x7f0402fa
	};
	public static final int[] attrIdsSet23 = {
		0x7f040049, 0x7f04017c, 0x7f04017d, 0x7f04017e,
		0x7f04017f, 0x7f0401ad
	};
	public static final int[] attrIdsSet24 = {};
	public static final int[] attrIdsSet25 = {
		0x7f04004f, 0x7f040050, 0x7f040052, 0x7f040053
	};
	public static final int[] attrIdsSet26 = {
		0x7f04002d
	};
	public static final int[] attrIdsSet27 = {
		0x7f0402c9, 0x7f0402fd
	};
	/**
	 * Thirteen ids: 0x101013f and 0x1010140, then the run 0x7f040094 to 0x7f040099 (six), then
	 * 0x7f040102 to 0x7f040106 (five). The second run therefore starts at index 8.
	 */
	public static final int[] attrIdsSet28 = {
		0x101013f, 0x1010140, 0x7f040094, 0x7f040095,
		0x7f040096, 0x7f040097, 0x7f040098, 0x7f040099,
		0x7f040102, 0x7f040103, 0x7f040104, 0x7f040105,
		0x7f040106
	};
	public static final int[] attrIdsSet29 = {
		0x10101ef, 0x10101f0, 0x10101f1, 0x7f04014c,
		0x7f040347, 0x7f040348
	};
	public static final int[] attrIdsSet30 = {};
	public static final int[] attrIdsSet31 = {
		0x7f0400a4, 0x7f0400b4, 0x7f0400b5, 0x7f0400b6,
		0x7f040308, 0x7f04030a
	};
	public static final int[] attrIdsSet32 = {
		0x7f0400bc, 0x7f0400bd, 0x7f0400be, 0x7f0400bf,
		0x7f0400c0, 0x7f0400c1, 0x7f0400c2, 0x7f0400c3,
		0x7f0400c4
	};
	public static final int[] attrIdsSet33 = {
		0x7f0400c7, 0x7f0400c8, 0x7f0400c9, 0x7f0400ca
	};
	public static final int[] attrIdsSet34 = {
		0x7f040266, 0x7f040270, 0x7f0402bf, 0x7f0402c0,
		0x7f0402c5, 0x7f0402c6
	};
	public static final int[] attrIdsSet35 = {};
	public static final int[] attrIdsSet36 = {
		0x7f0401fe, 0x7f0401ff
	};
	public static final int[] attrIdsSet37 = {
		0x10101a5, 0x101031f, 0x1010647, 0x7f04002e,
		0x7f0401f1
	};
	public static final int[] attrIdsSet38 = {
		0x1010107, 0x7f04007c, 0x7f040083, 0x7f040084
	};
	/**
	 * The largest array, with 61 ids. Five ids below 0x7f000000 come first, then six scattered
	 * 0x7f ids, then a run from 0x7f040200, at index 11, up to 0x7f040234. The run leaves out
	 * 0x7f040229, 0x7f040232 and 0x7f040233, so 0x7f04022a follows 0x7f040228 directly at index
	 * 52.
	 */
	public static final int[] attrIdsSet39 = {
		0x10100c4, 0x101011f, 0x1010120, 0x101013f,
		0x1010140, 0x7f04004c, 0x7f04004d, 0x7f04009c,
		0x7f0400f5, 0x7f0400f8, 0x7f0401f9, 0x7f040200,
		0x7f040201, 0x7f040202, 0x7f040203, 0x7f040204,
		0x7f040205, 0x7f040206, 0x7f040207, 0x7f040208,
		0x7f040209, 0x7f04020a, 0x7f04020b, 0x7f04020c,
		0x7f04020d, 0x7f04020e, 0x7f04020f, 0x7f040210,
		0x7f040211, 0x7f040212, 0x7f040213, 0x7f040214,
		0x7f040215, 0x7f040216, 0x7f040217, 0x7f040218,
		0x7f040219, 0x7f04021a, 0x7f04021b, 0x7f04021c,
		0x7f04021d, 0x7f04021e, 0x7f04021f, 0x7f040220,
		0x7f040221, 0x7f040222, 0x7f040223, 0x7f040224,
		0x7f040225, 0x7f040226, 0x7f040227, 0x7f040228,
		0x7f04022a, 0x7f04022b, 0x7f04022c, 0x7f04022d,
		0x7f04022e, 0x7f04022f, 0x7f040230, 0x7f040231,
		0x7f040234
	};
	public static final int[] attrIdsSet40 = {
		0x7f0400fa, 0x7f04016a
	};
	public static final int[] attrIdsSet41 = {};
	public static final int[] attrIdsSet42 = {
		0x7f0401f0, 0x7f04031f
	};
	/**
	 * Holds, at indexes 4, 5 and 6, the three ids that attrIdsSet39's run leaves out. The two
	 * arrays share no id.
	 */
	public static final int[] attrIdsSet43 = {
		0x10100b3, 0x7f0401fb, 0x7f0401fc, 0x7f0401fd,
		0x7f040229, 0x7f040232, 0x7f040233
	};
	/**
	 * Thirty-two consecutive ids, 0x7f040112 through 0x7f040131, so the entry at index i equals
	 * 0x7f040112 + i. For example, index 31 gives 0x7f040131.
	 */
	public static final int[] attrIdsSet44 = {
		0x7f040112, 0x7f040113, 0x7f040114, 0x7f040115,
		0x7f040116, 0x7f040117, 0x7f040118, 0x7f040119,
		0x7f04011a, 0x7f04011b, 0x7f04011c, 0x7f04011d,
		0x7f04011e, 0x7f04011f, 0x7f040120, 0x7f040121,
		0x7f040122, 0x7f040123, 0x7f040124, 0x7f040125,
		0x7f040126, 0x7f040127, 0x7f040128, 0x7f040129,
		0x7f04012a, 0x7f04012b, 0x7f04012c, 0x7f04012d,
		0x7f04012e, 0x7f04012f, 0x7f040130, 0x7f040131
	};
	public static final int[] attrIdsSet45 = {};
	public static final int[] attrIdsSet46 = {
		0x7f040069, 0x7f04006a
	};
	public static final int[] attrIdsSet47 = {};
	public static final int[] attrIdsSet48 = {
		0x7f04036d, 0x7f040384, 0x7f04038c
	};
	public static final int[] attrIdsSet49 = {};
	/**
	 * 0x7f0403be is also the last entry, at index 4, of attrIdsSet77.
	 */
	public static final int[] attrIdsSet50 = {
		0x7f0403be
	};
	public static final int[] attrIdsSet51 = {};
	public static final int[] attrIdsSet52 = {
		0x7f04004e
	};
	public static final int[] attrIdsSet53 = {
		0x7f0401e8, 0x7f04023b
	};
	public static final int[] attrIdsSet54 = {
		0x7f040191, 0x7f040192, 0x7f040193, 0x7f040194,
		0x7f040195, 0x7f040196, 0x7f040197
	};
	public static final int[] attrIdsSet55 = {};
	public static final int[] attrIdsSet56 = {
		0x1010109, 0x1010200, 0x7f04019b
	};
	/**
	 * Positions are specific to each array: 0x10100d1 is at index 2 here but at index 1 in
	 * attrIdsSet58, which drops the middle id.
	 */
	public static final int[] attrIdsSet57 = {
		0x1010003, 0x10100d0, 0x10100d1
	};
	public static final int[] attrIdsSet58 = {
		0x1010003, 0x10100d1
	};
	public static final int[] attrIdsSet59 = {
		0x7f040037, 0x7f040038
	};
	public static final int[] attrIdsSet60 = {
		0x7f04030c
	};
	public static final int[] attrIdsSet61 = {};
	public static final int[] attrIdsSet62 = {
		0x10101a5, 0x1010514
	};
	public static final int[] attrIdsSet63 = {
		0x7f040030, 0x7f040074, 0x7f040109, 0x7f040132,
		0x7f0402de, 0x7f0403c8
	};
	public static final int[] attrIdsSet64 = {
		0x7f0401bd, 0x7f0401be
	};
	public static final int[] attrIdsSet65 = {
		0x7f0401df, 0x7f0401e0
	};
	public static final int[] attrIdsSet66 = {};
	public static final int[] attrIdsSet67 = {};
	public static final int[] attrIdsSet68 = {};
	public static final int[] attrIdsSet69 = {};
	public static final int[] attrIdsSet70 = {};
	public static final int[] attrIdsSet71 = {};
	public static final int[] attrIdsSet72 = {};
	/**
	 * These three ids reappear in attrIdsSet95 shifted by one, because 0x7f040000 precedes them
	 * there. 0x7f0401da is at index 0 here and at index 1 there.
	 */
	public static final int[] attrIdsSet73 = {
		0x7f0401da, 0x7f0401db, 0x7f0401ed
	};
	public static final int[] attrIdsSet74 = {};
	public static final int[] attrIdsSet75 = {
		0x10100b3, 0x10100f4, 0x10100f5, 0x1010181
	};
	public static final int[] attrIdsSet76 = {
		0x10102ac, 0x10102ad
	};
	/**
	 * The first four entries match attrIdsSet91 index for index. Only this array has the trailing
	 * 0x7f0403be, at index 4.
	 */
	public static final int[] attrIdsSet77 = {
		0x10100b2, 0x10101f8, 0x7f04016f, 0x7f040170,
		0x7f0403be
	};
	public static final int[] attrIdsSet78 = {
		0x7f0400c5, 0x7f0401cc, 0x7f0401cd
	};
	/**
	 * Sixteen consecutive ids, so index i holds 0x7f04024f + i, and the last index, 15, holds
	 * 0x7f04025e.
	 */
	public static final int[] attrIdsSet79 = {
		0x7f04024f, 0x7f040250, 0x7f040251, 0x7f040252,
		0x7f040253, 0x7f040254, 0x7f040255, 0x7f040256,
		0x7f040257, 0x7f040258, 0x7f040259, 0x7f04025a,
		0x7f04025b, 0x7f04025c, 0x7f04025d, 0x7f04025e
	};
	public static final int[] attrIdsSet80 = {};
	public static final int[] attrIdsSet81 = {};
	public static final int[] attrIdsSet82 = {
		0x7f04033c, 0x7f04033d
	};
	public static final int[] attrIdsSet83 = {};
	public static final int[] attrIdsSet84 = {
		0x101000e, 0x10100d0, 0x1010194, 0x10101de,
		0x10101df, 0x10101e0
	};
	public static final int[] attrIdsSet85 = {};
	public static final int[] attrIdsSet86 = {};
	public static final int[] attrIdsSet87 = {
		0x7f040272, 0x7f040273, 0x7f040274, 0x7f040275,
		0x7f040276, 0x7f040277
	};
	public static final int[] attrIdsSet88 = {
		0x7f04028b, 0x7f04028c
	};
	public static final int[] attrIdsSet89 = {
		0x7f040033, 0x7f040133, 0x7f0401f9, 0x7f0402bc,
		0x7f040302
	};
	/**
	 * 0x7f040164 also sits at index 3 of attrIdsSet132.
	 */
	public static final int[] attrIdsSet90 = {
		0x7f040164
	};
	public static final int[] attrIdsSet91 = {
		0x10100b2, 0x10101f8, 0x7f04016f, 0x7f040170
	};
	public static final int[] attrIdsSet92 = {};
	public static final int[] attrIdsSet93 = {
		0x7f040278, 0x7f04036c
	};
	public static final int[] attrIdsSet94 = {
		0x7f040153, 0x7f040154, 0x7f040267, 0x7f04026c,
		0x7f040279, 0x7f0403ab, 0x7f0403ac
	};
	public static final int[] attrIdsSet95 = {
		0x7f040000, 0x7f0401da, 0x7f0401db, 0x7f0401ed,
		0x7f040288
	};
	public static final int[] attrIdsSet96 = {
		0x1010176, 0x10102c9, 0x7f04028f
	};
	public static final int[] attrIdsSet97 = {
		0x7f04031a
	};
	public static final int[] attrIdsSet98 = {};
	/**
	 * attrIdsSet100 holds the same four ids in the same order. Each initializer creates its own
	 * array, so the two are distinct objects: == between them is false, and a write into one
	 * leaves the other unchanged.
	 */
	public static final int[] attrIdsSet99 = {
		0x10100f2, 0x1010129, 0x101012a, 0x7f04002b
	};
	public static final int[] attrIdsSet100 = {
		0x10100f2, 0x1010129, 0x101012a, 0x7f04002b
	};
	public static final int[] attrIdsSet101 = {
		0x10101e7, 0x7f0401d7, 0x7f04028e
	};
	public static final int[] attrIdsSet102 = {
		0x101011f, 0x1010120, 0x7f04026a, 0x7f04026d
	};
	public static final int[] attrIdsSet103 = {};
	public static final int[] attrIdsSet104 = {
		0x7f040108, 0x7f0401a6, 0x7f0401dc, 0x7f0403d9
	};
	public static final int[] attrIdsSet105 = {
		0x7f040290, 0x7f040293
	};
	public static final int[] attrIdsSet106 = {};
	public static final int[] attrIdsSet107 = {
		0x7f0402d9
	};
	public static final int[] attrIdsSet108 = {
		0x7f040061, 0x7f040062, 0x7f04010c, 0x7f040187,
		0x7f040188, 0x7f040189, 0x7f0401a1
	};
	public static final int[] attrIdsSet109 = {
		0x7f0401d8
	};
	public static final int[] attrIdsSet110 = {
		0x7f040051
	};
	public static final int[] attrIdsSet111 = {};
	public static final int[] attrIdsSet112 = {
		0x10100f2, 0x1010136, 0x7f040025, 0x7f040270,
		0x7f0402f6, 0x7f040303, 0x7f0403bc
	};
	public static final int[] attrIdsSet113 = {
		0x7f040080, 0x7f0400e3, 0x7f0402df
	};
	public static final int[] attrIdsSet114 = {
		0x7f0402dc, 0x7f0402dd
	};
	/**
	 * Thirteen consecutive ids, so index i holds 0x7f0402e6 + i for i from 0 to 12.
	 */
	public static final int[] attrIdsSet115 = {
		0x7f0402e6, 0x7f0402e7, 0x7f0402e8, 0x7f0402e9,
		0x7f0402ea, 0x7f0402eb, 0x7f0402ec, 0x7f0402ed,
		0x7f0402ee, 0x7f0402ef, 0x7f0402f0, 0x7f0402f1,
		0x7f0402f2
	};
	public static final int[] attrIdsSet116 = {
		0x7f04030f, 0x7f040310
	};
	public static final int[] attrIdsSet117 = {
		0x101011f, 0x7f040169, 0x7f040268
	};
	public static final int[] attrIdsSet118 = {
		0x10100b2, 0x1010176, 0x101017b, 0x1010262,
		0x7f0402a9
	};
	public static final int[] attrIdsSet119 = {
		0x10100d0, 0x7f0400f9
	};
	/**
	 * Same six ids in the same order as attrIdsSet9, yet a separate array object.
	 */
	public static final int[] attrIdsSet120 = {
		0x101011c, 0x1010194, 0x1010195, 0x1010196,
		0x101030c, 0x101030d
	};
	/**
	 * The only entry, so index 0 is the only valid index.
	 */
	public static final int[] attrIdsSet121 = {
		0x1010199
	};
	public static final int[] attrIdsSet122 = {
		0x7f04013f
	};
	public static final int[] attrIdsSet123 = {};
	public static final int[] attrIdsSet124 = {};
	public static final int[] attrIdsSet125 = {};
	public static final int[] attrIdsSet126 = {
		0x1010002, 0x10100f2, 0x101014f
	};
	/**
	 * Twenty-five ids from 0x7f040352 to 0x7f04036b with 0x7f040368 left out. Up to index 21 the
	 * entry is 0x7f040352 + i (index 21 gives 0x7f040367). From index 22 on it is 0x7f040353 + i
	 * (index 22 gives 0x7f040369, index 24 gives 0x7f04036b).
	 */
	public static final int[] attrIdsSet127 = {
		0x7f040352, 0x7f040353, 0x7f040354, 0x7f040355,
		0x7f040356, 0x7f040357, 0x7f040358, 0x7f040359,
		0x7f04035a, 0x7f04035b, 0x7f04035c, 0x7f04035d,
		0x7f04035e, 0x7f04035f, 0x7f040360, 0x7f040361,
		0x7f040362, 0x7f040363, 0x7f040364, 0x7f040365,
		0x7f040366, 0x7f040367, 0x7f040369, 0x7f04036a,
		0x7f04036b
	};
	public static final int[] attrIdsSet128 = {};
	public static final int[] attrIdsSet129 = {};
	public static final int[] attrIdsSet130 = {
		0x1010034, 0x7f04016d, 0x7f04016e
	};
	public static final int[] attrIdsSet131 = {};
	public static final int[] attrIdsSet132 = {
		0x10100d0, 0x7f0400f6, 0x7f0400f7, 0x7f040164,
		0x7f0401d9, 0x7f040319
	};
	public static final int[] attrIdsSet133 = {};
	public static final int[] attrIdsSet134 = {};
	public static final int[] attrIdsSet135 = {
		0x7f0400f9, 0x7f0402ce, 0x7f0402cf, 0x7f0402d0,
		0x7f0402d1
	};
	public static final int[] attrIdsSet136 = {
		0x1010000, 0x10100da, 0x7f040291, 0x7f040292,
		0x7f04038f
	};
	public static final int[] attrIdsSet137 = {
		0x10100d4, 0x7f040049, 0x7f04004a
	};
	public static final int[] attrIdsSet138 = {
		0x7f040064, 0x7f040065, 0x7f04018a, 0x7f04018b,
		0x7f04018c
	};
	public static final int[] attrIdsSet139 = {
		0x7f0402da
	};
	public static final int[] attrIdsSet140 = {
		0x10100d0, 0x10100f2, 0x10100f3
	};
	/**
	 * Together with attrIdsSet142 and attrIdsSet143, this array splits the twelve ids 0x7f0400e8
	 * through 0x7f0400f3 with no overlap: six here, four there, two in the last. Moving an id
	 * between them changes the indexes in two arrays.
	 */
	public static final int[] attrIdsSet141 = {
		0x7f0400e8, 0x7f0400ea, 0x7f0400eb, 0x7f0400ef,
		0x7f0400f0, 0x7f0400f2
	};
	public static final int[] attrIdsSet142 = {
		0x7f0400e9, 0x7f0400ed, 0x7f0400ee, 0x7f0400f3
	};
	public static final int[] attrIdsSet143 = {
		0x7f0400ec, 0x7f0400f1
	};
	/**
	 * Twenty-six consecutive ids, so index i holds 0x7f040321 + i, and index 25 holds 0x7f04033a.
	 */
	public static final int[] attrIdsSet144 = {
		0x7f040321, 0x7f040322, 0x7f040323, 0x7f040324,
		0x7f040325, 0x7f040326, 0x7f040327, 0x7f040328,
		0x7f040329, 0x7f04032a, 0x7f04032b, 0x7f04032c,
		0x7f04032d, 0x7f04032e, 0x7f04032f, 0x7f040330,
		0x7f040331, 0x7f040332, 0x7f040333, 0x7f040334,
		0x7f040335, 0x7f040336, 0x7f040337, 0x7f040338,
		0x7f040339, 0x7f04033a
	};
	public static final int[] attrIdsSet145 = {};
	/**
	 * Last of the literal arrays. The named arrays after it hold R.attr constants, so their
	 * numeric values and order come from the generated R class and can't be checked against the
	 * sorted-order rule here.
	 */
	public static final int[] attrIdsSet146 = {
		0x7f040286, 0x7f0402d2, 0x7f0402d3, 0x7f0402d4
	};

	/** ViewRoundedRect: corner radius. */
	public static final int[] roundedRectAttrs = {
		com.tortefen.mykara.R.attr.rr_cornerRadius
	};
	/** ViewCircleTheme: stroke colour, stroke width, fill enabled, theme colour, fill colour. */
	public static final int[] circleThemeAttrs = {
		com.tortefen.mykara.R.attr.ct_a_strokeColor, com.tortefen.mykara.R.attr.ct_b_strokeWidth,
		com.tortefen.mykara.R.attr.ct_c_fillEnabled, com.tortefen.mykara.R.attr.ct_d_useThemeColor,
		com.tortefen.mykara.R.attr.ct_e_fillColor
	};
	/** CircleProgressBar: max, min, stroke width, progress, colour. */
	public static final int[] circleProgressBarAttrs = {
		com.tortefen.mykara.R.attr.cpb_a_max, com.tortefen.mykara.R.attr.cpb_b_min, com.tortefen.mykara.R.attr.cpb_c_strokeWidth, com.tortefen.mykara.R.attr.cpb_d_progress, com.tortefen.mykara.R.attr.cpb_e_color
	};
	/** CircleLoadingView: pulse radius, stroke width, animation duration. */
	public static final int[] circleLoadingViewAttrs = {
		com.tortefen.mykara.R.attr.clv_a_pulseRadius, com.tortefen.mykara.R.attr.clv_b_strokeWidth, com.tortefen.mykara.R.attr.clv_c_duration
	};
	/** AvatarImage: size. */
	public static final int[] avatarImageAttrs = {
		com.tortefen.mykara.R.attr.avi_a_size
	};
	/** TextAutoSizer: min text size, precision, auto size. */
	public static final int[] AUTO_SIZE_TEXT_VIEW = {
		com.tortefen.mykara.R.attr.tas_a_minTextSize, com.tortefen.mykara.R.attr.tas_b_precision, com.tortefen.mykara.R.attr.tas_c_autoSize
	};
	/** VisualizerView: bar count, bar colour, spacing, draw mode. */
	public static final int[] VISUALIZER_VIEW = {
		com.tortefen.mykara.R.attr.viz_a_barCount, com.tortefen.mykara.R.attr.viz_b_barColor, com.tortefen.mykara.R.attr.viz_c_spacing, com.tortefen.mykara.R.attr.viz_d_drawMode
	};
}
