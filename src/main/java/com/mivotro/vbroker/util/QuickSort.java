package com.mivotro.vbroker.util;

import java.util.Arrays;
import java.util.Comparator;

public final class QuickSort {

	private final Comparator _cmp;

	public QuickSort(Comparator cmp) {
		_cmp = cmp;
	}

	// Sorts a[lo..hi] in place, both ends included; hi < lo is an empty range.
	public void quicksort(Object[] a, int lo, int hi) {
		if (lo < hi)
			Arrays.sort(a, lo, hi + 1, _cmp);
	}
}
