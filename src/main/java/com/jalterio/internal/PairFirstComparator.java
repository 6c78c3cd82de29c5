/*
 * Orders kotlin Pair objects by their first component, cast to Double, with compareValues placing
 * nulls first; a non-Pair element throws ClassCastException.
 */
package com.jalterio.internal;

import java.util.Comparator;

import kotlin.Pair;
import kotlin.comparisons.ComparisonsKt;

public final class PairFirstComparator implements Comparator {
   @Override
   public final int compare(Object a, Object b) {
      Double keyA = (Double)((Pair)a).getFirst();
      Double keyB = (Double)((Pair)b).getFirst();
      return ComparisonsKt.compareValues(keyA, keyB);
   }
}
