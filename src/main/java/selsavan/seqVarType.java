/*
 * Describes a sequence variable's allowed range, either as plain integers or as a float range
 * whose step sets multiplier, the fixed-point scale of stored values.
 */
package selsavan;

class seqVarType {
    int minimum = 0, maximum = 0, multiplier = 1;
    float increment = 1;
    float minimumF = 0, maximumF = 0;
    boolean floatType = false;

    seqVarType(int min, int max) {
        minimum = min;
        maximum = max;
    }

    seqVarType(float min, float max, float inc) {
        multiplier = Math.round(1 / inc);
        increment = inc;
        floatType = true;
        minimumF = min;
        maximumF = max;
    }

    /**
     * Float values are scaled integers printed with one digit per power of ten in the multiplier.
     * With increment 0.01 the multiplier is 100, and -1234 prints as -12.34.
     */
    String getAsText(int n) {			    // returns value as a String

        if (floatType) {
            int m = multiplier;
            int k;
            String sign = (n < 0) ? "-" : "";    // the digits follow from the magnitude
            n = Math.abs(n);
            k = n / m;
            String s = sign + Integer.toString(k);
            n = n - (k * m);
            m = m / 10;
            if (m > 0) {
                s = s.concat(".");    // decimal point
            }
            while (m > 0) {
                k = n / m;
                s = s.concat(Integer.toString(k));
                n = n - ( k * m );
                m = m / 10;
            }
            return s;
        } else {
            return Integer.toString(n);
        }
    }
}
