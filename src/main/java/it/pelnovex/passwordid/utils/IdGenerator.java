/*
 * Builds random codes with java.util.Random and also folds each drawn value into the public number
 * field.
 */
package it.pelnovex.passwordid.utils;

import java.util.Random;

/**
 * ClassUtils to generate random hex and numeric codes, accumulating their value in number
 */
public final class IdGenerator {
    public String hexCode = "";
    /**
     * Never reset: each generate call continues from the current value, multiplying it by 256 or
     * 10 for every value drawn.
     */
    public long number;

    public String numericCode = "";
    public final boolean generateHexCode(){
        StringBuilder sb = new StringBuilder();
        Random random = new Random();
        for(int i = 1; i <=8; i ++){
            int randomBytes;
            // The first byte is below 128, so when number starts at 0 the eight bytes read as a
            // big-endian value stay positive within a long. For example, bytes 0x12 then 0xab give
            // hex "12ab..." and number 0x12 * 256 + 0xab = 4779 after two steps.
            if(i == 1)
                randomBytes = random.nextInt(128);
            else
                randomBytes = random.nextInt(256);
            sb.append(String.format("%02x", randomBytes));
            this.number = this.number * 256 + randomBytes;
        }
        this.hexCode = sb.toString();
        return true;
    }

    public final boolean generateNumericCode(){
        StringBuilder sb = new StringBuilder();
        Random random = new Random();
        // Fifteen digits, at most 999,999,999,999,999, fit in a long when number starts at 0.
        for(int i = 1; i <=15; i ++){
            int randomBytes = random.nextInt(10);
            sb.append(Integer.toString(randomBytes));
            this.number = randomBytes + (this.number * 10);
        }
        this.numericCode = sb.toString();
        return true;
    }

}
