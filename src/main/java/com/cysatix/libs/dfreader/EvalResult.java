/*
 * Holds one set of results as four maps keyed by result name: strings, floats, float lists and
 * string lists. The constructor keeps the map objects it is given, and the getters return those
 * same objects. Any change made through a getter therefore shows up in the result and in toString.
 */
package com.cysatix.libs.dfreader;

import java.util.ArrayList;
import java.util.HashMap;

public final class EvalResult {

    /**
     * The fields are package-private, so code in this package can reach them without the getters.
     */
    final HashMap<String, String> mStrings;

    final HashMap<String, Float> mFloats;

    final HashMap<String, ArrayList<Float>> mVectorOfFloats;

    final HashMap<String, ArrayList<String>> mVectorOfStrings;

    public EvalResult(
            HashMap<String, String> Strings,
            HashMap<String, Float> Floats,
            HashMap<String, ArrayList<Float>> VectorOfFloats,
            HashMap<String, ArrayList<String>> VectorOfStrings) {
        this.mStrings = Strings;
        this.mFloats = Floats;
        this.mVectorOfFloats = VectorOfFloats;
        this.mVectorOfStrings = VectorOfStrings;
    }

    public HashMap<String, String> getStrings() {
        return mStrings;
    }

    public HashMap<String, Float> getFloats() {
        return mFloats;
    }

    public HashMap<String, ArrayList<Float>> getVectorOfFloats() {
        return mVectorOfFloats;
    }

    public HashMap<String, ArrayList<String>> getVectorOfStrings() {
        return mVectorOfStrings;
    }

    @Override
    public String toString() {
        // Uses each map's own toString. A null map prints as "null" in string concatenation rather
        // than throwing.
        return "EvalResult{" +
                "mStrings=" + mStrings +
                "," + "mFloats=" + mFloats +
                "," + "mVectorOfFloats=" + mVectorOfFloats +
                "," + "mVectorOfStrings=" + mVectorOfStrings +
                "}";
    }

}
