/*
 * Maps a key string to an array of eleven prompt strings, all read from StringTable on each call.
 * getStrings compares the argument against twenty stored keys in order and returns a newly built
 * array for the first match, so a caller may change its copy without affecting others. An
 * unmatched key recurses once with the first key, which matches the first comparison and ends the
 * recursion.
 */
package appupdate.core;

/**
 * Holds no state: a key matching the k-th branch costs k comparisons, and an unmatched key costs
 * twenty failed comparisons plus one more in the recursive call.
 */
public abstract class PromptStrings {

    // Returns the eleven strings stored for the given key; unknown keys fall back to the first set.
    public static String[] getStrings(final String language) {
        // Keys are compared with the stored string as receiver, so a null language matches nothing
        // and falls through to the first set rather than throwing.
        if (StringTable.get(31).equals(language)) {
            // Most sets take the eleven entries directly after their key index, here 32 through
            // 42; the next key sits at 43, so keys and their sets are packed one after another in
            // the table.
            return new String[]{
                    StringTable.get(32), StringTable.get(33), StringTable.get(34),
                    StringTable.get(35), StringTable.get(36), StringTable.get(37),
                    StringTable.get(38), StringTable.get(39), StringTable.get(40),
                    StringTable.get(41), StringTable.get(42)
            };
        } else if (StringTable.get(43).equals(language)) {
            // Entries 44 to 54; entry 52, at array position 8, is also used by the set for key
            // 137.
            return new String[]{
                    StringTable.get(44), StringTable.get(45), StringTable.get(46),
                    StringTable.get(47), StringTable.get(48), StringTable.get(49),
                    StringTable.get(50), StringTable.get(51), StringTable.get(52),
                    StringTable.get(53), StringTable.get(54)
            };
        } else if (StringTable.get(55).equals(language)) {
            // Entries 56 to 66; every set keeps the same eleven-slot layout, so a caller reading a
            // fixed position gets the matching string from whichever set is returned.
            return new String[]{
                    StringTable.get(56), StringTable.get(57), StringTable.get(58),
                    StringTable.get(59), StringTable.get(60), StringTable.get(61),
                    StringTable.get(62), StringTable.get(63), StringTable.get(64),
                    StringTable.get(65), StringTable.get(66)
            };
        } else if (StringTable.get(67).equals(language)) {
            // Entries 68 to 78; entries 70 and 77, at array positions 2 and 9, are shared with the
            // set for key 91.
            return new String[]{
                    StringTable.get(68), StringTable.get(69), StringTable.get(70),
                    StringTable.get(71), StringTable.get(72), StringTable.get(73),
                    StringTable.get(74), StringTable.get(75), StringTable.get(76),
                    StringTable.get(77), StringTable.get(78)
            };
        } else if (StringTable.get(79).equals(language)) {
            return new String[]{
                    StringTable.get(80), StringTable.get(81), StringTable.get(82),
                    StringTable.get(83), StringTable.get(84), StringTable.get(85),
                    StringTable.get(86), StringTable.get(87), StringTable.get(88),
                    StringTable.get(89), StringTable.get(90)
            };
        } else if (StringTable.get(91).equals(language)) {
            // Holds nine entries of its own, 92 to 100, and borrows 70 and 77 from key 67's set at
            // the same positions 2 and 9, so changing either table entry alters both sets.
            return new String[]{
                    StringTable.get(92), StringTable.get(93), StringTable.get(70),
                    StringTable.get(94), StringTable.get(95), StringTable.get(96),
                    StringTable.get(97), StringTable.get(98), StringTable.get(99),
                    StringTable.get(77), StringTable.get(100)
            };
        } else if (StringTable.get(101).equals(language)) {
            // Entries 102 to 112, consecutive again after key 91's borrowed slots.
            return new String[]{
                    StringTable.get(102), StringTable.get(103), StringTable.get(104),
                    StringTable.get(105), StringTable.get(106), StringTable.get(107),
                    StringTable.get(108), StringTable.get(109), StringTable.get(110),
                    StringTable.get(111), StringTable.get(112)
            };
        } else if (StringTable.get(113).equals(language)) {
            return new String[]{
                    StringTable.get(114), StringTable.get(115), StringTable.get(116),
                    StringTable.get(117), StringTable.get(118), StringTable.get(119),
                    StringTable.get(120), StringTable.get(121), StringTable.get(122),
                    StringTable.get(123), StringTable.get(124)
            };
        } else if (StringTable.get(125).equals(language)) {
            return new String[]{
                    StringTable.get(126), StringTable.get(127), StringTable.get(128),
                    StringTable.get(129), StringTable.get(130), StringTable.get(131),
                    StringTable.get(132), StringTable.get(133), StringTable.get(134),
                    StringTable.get(135), StringTable.get(136)
            };
        } else if (StringTable.get(137).equals(language)) {
            // Ten own entries, 138 to 147, plus entry 52 from key 43's set at position 8, which
            // shifts the last two slots to 146 and 147.
            return new String[]{
                    StringTable.get(138), StringTable.get(139), StringTable.get(140),
                    StringTable.get(141), StringTable.get(142), StringTable.get(143),
                    StringTable.get(144), StringTable.get(145), StringTable.get(52),
                    StringTable.get(146), StringTable.get(147)
            };
        } else if (StringTable.get(148).equals(language)) {
            // Entries 149 to 159; because key 137's set borrowed one entry, this key sits at 148.
            return new String[]{
                    StringTable.get(149), StringTable.get(150), StringTable.get(151),
                    StringTable.get(152), StringTable.get(153), StringTable.get(154),
                    StringTable.get(155), StringTable.get(156), StringTable.get(157),
                    StringTable.get(158), StringTable.get(159)
            };
        } else if (StringTable.get(160).equals(language)) {
            return new String[]{
                    StringTable.get(161), StringTable.get(162), StringTable.get(163),
                    StringTable.get(164), StringTable.get(165), StringTable.get(166),
                    StringTable.get(167), StringTable.get(168), StringTable.get(169),
                    StringTable.get(170), StringTable.get(171)
            };
        } else if (StringTable.get(172).equals(language)) {
            return new String[]{
                    StringTable.get(173), StringTable.get(174), StringTable.get(175),
                    StringTable.get(176), StringTable.get(177), StringTable.get(178),
                    StringTable.get(179), StringTable.get(180), StringTable.get(181),
                    StringTable.get(182), StringTable.get(183)
            };
        } else if (StringTable.get(184).equals(language)) {
            return new String[]{
                    StringTable.get(185), StringTable.get(186), StringTable.get(187),
                    StringTable.get(188), StringTable.get(189), StringTable.get(190),
                    StringTable.get(191), StringTable.get(192), StringTable.get(193),
                    StringTable.get(194), StringTable.get(195)
            };
        } else if (StringTable.get(196).equals(language)) {
            return new String[]{
                    StringTable.get(197), StringTable.get(198), StringTable.get(199),
                    StringTable.get(200), StringTable.get(201), StringTable.get(202),
                    StringTable.get(203), StringTable.get(204), StringTable.get(205),
                    StringTable.get(206), StringTable.get(207)
            };
        } else if (StringTable.get(208).equals(language)) {
            return new String[]{
                    StringTable.get(209), StringTable.get(210), StringTable.get(211),
                    StringTable.get(212), StringTable.get(213), StringTable.get(214),
                    StringTable.get(215), StringTable.get(216), StringTable.get(217),
                    StringTable.get(218), StringTable.get(219)
            };
        } else if (StringTable.get(220).equals(language)) {
            return new String[]{
                    StringTable.get(221), StringTable.get(222), StringTable.get(223),
                    StringTable.get(224), StringTable.get(225), StringTable.get(226),
                    StringTable.get(227), StringTable.get(228), StringTable.get(229),
                    StringTable.get(230), StringTable.get(231)
            };
        } else if (StringTable.get(232).equals(language)) {
            return new String[]{
                    StringTable.get(233), StringTable.get(234), StringTable.get(235),
                    StringTable.get(236), StringTable.get(237), StringTable.get(238),
                    StringTable.get(239), StringTable.get(240), StringTable.get(241),
                    StringTable.get(242), StringTable.get(243)
            };
        } else if (StringTable.get(244).equals(language)) {
            return new String[]{
                    StringTable.get(245), StringTable.get(246), StringTable.get(247),
                    StringTable.get(248), StringTable.get(249), StringTable.get(250),
                    StringTable.get(251), StringTable.get(252), StringTable.get(253),
                    StringTable.get(254), StringTable.get(255)
            };
        } else if (StringTable.get(256).equals(language)) {
            // Last set, entries 257 to 267; table index 268, right after it, is read by Constants
            // instead.
            return new String[]{
                    StringTable.get(257), StringTable.get(258), StringTable.get(259),
                    StringTable.get(260), StringTable.get(261), StringTable.get(262),
                    StringTable.get(263), StringTable.get(264), StringTable.get(265),
                    StringTable.get(266), StringTable.get(267)
            };
        }
        // Reached only when no key matched, including for null. The call passes
        // StringTable.get(31), so it matches the first comparison and returns a fresh copy of that
        // set. If two stored keys were equal, the earlier branch in the chain would always win.
        return getStrings(StringTable.get(31));
    }
}
