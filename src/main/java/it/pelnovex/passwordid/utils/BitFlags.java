/*
 * Sets, clears and tests one of ten bits in a long, addressed by a position from 1 to 10 that
 * setFlag and hasFlag map to a mask. A position outside that range leaves the state unchanged in
 * setFlag and tests as false in hasFlag.
 */
package it.pelnovex.passwordid.utils;

/**
 * Comes on help of the Bit Flags
 * Here are set and tested single flags by position (1 = 512 ... 10 = 1)
 */
public final class BitFlags {

    public static long BIT_512 = 0x200;
    public static long BIT_256 = 0x100;
    public static long BIT_128 = 0x80;
    public static long BIT_64 = 0x40;
    public static long BIT_32 = 0x20;
    public static long BIT_16 = 0x10;
    public static long BIT_8 = 0x08;
    public static long BIT_4 = 0x04;
    public static long BIT_2 = 0x02;
    public static long BIT_1 = 0x01;

    /**
     * Sets the masked bits when flag is true and clears them otherwise. For example, state 0x300
     * with flag false and mask 0x200 gives 0x100, and state 0 with flag true gives 0x200.
     */
    private static long applyFlag(long state, boolean flag, long currentFlags){
        return flag ? state | currentFlags : state & ~currentFlags;
    }

    /**
     * True only when every bit of the mask is set in state; for the single-bit masks used here
     * that means just that bit.
     */
    private static boolean containsBits(long state, long currentFlags){
        return (state & currentFlags) == currentFlags;
    }

    /**
     * Returns a new value and changes nothing in place, so callers must keep the result;
     * setFlag(0, true, 2) returns 256.
     */
    public static long setFlag(long state, boolean flag, int position){
        switch (position){
            case 1 : state = applyFlag(state, flag, BIT_512); break;
            case 2 : state = applyFlag(state, flag, BIT_256); break;
            case 3 : state = applyFlag(state, flag, BIT_128); break;
            case 4 : state = applyFlag(state, flag, BIT_64); break;
            case 5 : state = applyFlag(state, flag, BIT_32); break;
            case 6 : state = applyFlag(state, flag, BIT_16); break;
            case 7 : state = applyFlag(state, flag, BIT_8); break;
            case 8 : state = applyFlag(state, flag, BIT_4); break;
            case 9 : state = applyFlag(state, flag, BIT_2); break;
            case 10 : state = applyFlag(state, flag, BIT_1); break;
        }
        return state;
    }

    public static boolean hasFlag(long state, int position){
        switch (position){
            case 1 : return containsBits(state, BIT_512);
            case 2 : return containsBits(state, BIT_256);
            case 3 : return containsBits(state, BIT_128);
            case 4 : return containsBits(state, BIT_64);
            case 5 : return containsBits(state, BIT_32);
            case 6 : return containsBits(state, BIT_16);
            case 7 : return containsBits(state, BIT_8);
            case 8 : return containsBits(state, BIT_4);
            case 9 : return containsBits(state, BIT_2);
            case 10 : return containsBits(state, BIT_1);
            default : return false;
        }

    }
}
