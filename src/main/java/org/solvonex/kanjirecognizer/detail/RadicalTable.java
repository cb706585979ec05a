/*
 * Keeps one process-wide list of radical entries built from Android string and integer array
 * resources, grouped by stroke count from 1 to 17. loadRadicals fills the list once through
 * addRadicals, pairing each number array with its matching character array. Entries keep insertion
 * order, and getRadical looks an entry up by its 1-based position in that order. isLoaded reports
 * whether anything has been added, and loadRadicals uses it to skip reloading.
 */
package org.solvonex.kanjirecognizer.detail;

import android.content.Context;
import android.content.res.Resources;

import org.solvonex.recognizer.R;

import java.util.ArrayList;
import java.util.List;

public class RadicalTable {
	/**
	 * Created eagerly when the class loads, so every caller of getInstance shares the same list.
	 */
	private static final RadicalTable instance = new RadicalTable();
	/**
	 * Filled only by appending; getRadical reads it by position, so the order of the addRadicals
	 * calls decides which entry each number returns.
	 */
	private final List<RadicalInfo> radicals = new ArrayList<RadicalInfo>();

	private RadicalTable() {

	}

	public static RadicalTable getInstance() {
		return instance;
	}

	/**
	 * Pairs radicalNums[i] with radicalKanji[i] and gives every pair the same stroke count; the
	 * new entries go after all existing ones.
	 */
	public void addRadicals(int strokes, int[] radicalNums, String[] radicalKanji) {
		// The length check runs before anything is added, so mismatched arrays leave the list
		// unchanged.
		if (radicalNums.length != radicalKanji.length) {
			throw new IllegalArgumentException("arrays length does not match");
		}
		for (int i = 0; i < radicalNums.length; i++) {
			RadicalInfo info = new RadicalInfo(radicalNums[i], radicalKanji[i], strokes);
			radicals.add(info);
		}
	}

    private String[] readStrings(Context ctx, int arrayId) {
        Resources resources = ctx.getResources();
        return resources.getStringArray(arrayId);
    }

	/**
	 * Becomes true after the first addRadicals call that adds at least one entry, whether that
	 * call came from loadRadicals or elsewhere.
	 */
	public boolean isLoaded() {
		return !radicals.isEmpty();
	}

	/**
	 * Treats num as 1-based: with 214 entries, num 1 returns index 0 and num 214 returns index
	 * 213, while 0 or 215 returns null. The result matches radical number num only when entries
	 * were added in ascending order with no gaps.
	 */
	public RadicalInfo getRadical(int num) {
		if (num <= radicals.size() && num >= 1) {
			return radicals.get(num - 1);
		}
		return null;
	}

	/**
	 * Appends the groups from 1 stroke up to 17 strokes in that order, so the list runs by stroke
	 * count and then by position within each resource array. It does nothing once the list is
	 * non-empty.
	 */
	public void loadRadicals(Context ctx) {
		if (!isLoaded()) {
			addRadicals(1, readInts(ctx, R.array.one_stroke_radical_numbers),
					readStrings(ctx, R.array.one_stroke_radicals));
			addRadicals(2, readInts(ctx, R.array.two_stroke_radical_numbers),
					readStrings(ctx, R.array.two_stroke_radicals));
			addRadicals(3, readInts(ctx, R.array.three_stroke_radical_numbers),
					readStrings(ctx, R.array.three_stroke_radicals));
			addRadicals(4, readInts(ctx, R.array.four_stroke_radical_numbers),
					readStrings(ctx, R.array.four_stroke_radicals));
			addRadicals(5, readInts(ctx, R.array.five_stroke_radical_numbers),
					readStrings(ctx, R.array.five_stroke_radicals));
			addRadicals(6, readInts(ctx, R.array.six_stroke_radical_numbers),
					readStrings(ctx, R.array.six_stroke_radicals));
			addRadicals(7, readInts(ctx, R.array.seven_stroke_radical_numbers),
					readStrings(ctx, R.array.seven_stroke_radicals));
			addRadicals(8, readInts(ctx, R.array.eight_stroke_radical_numbers),
					readStrings(ctx, R.array.eight_stroke_radicals));
			addRadicals(9, readInts(ctx, R.array.nine_stroke_radical_numbers),
					readStrings(ctx, R.array.nine_stroke_radicals));
			addRadicals(10, readInts(ctx, R.array.ten_stroke_radical_numbers),
					readStrings(ctx, R.array.ten_stroke_radicals));
			addRadicals(11, readInts(ctx, R.array.eleven_stroke_radical_numbers),
					readStrings(ctx, R.array.eleven_stroke_radicals));
			addRadicals(12, readInts(ctx, R.array.twelve_stroke_radical_numbers),
					readStrings(ctx, R.array.twelve_stroke_radicals));
			addRadicals(13, readInts(ctx, R.array.thirteen_stroke_radical_numbers),
					readStrings(ctx, R.array.thirteen_stroke_radicals));
			addRadicals(14, readInts(ctx, R.array.fourteen_stroke_radical_numbers),
					readStrings(ctx, R.array.fourteen_stroke_radicals));
			addRadicals(15, readInts(ctx, R.array.fivteen_stroke_radical_numbers),
					readStrings(ctx, R.array.fivteen_stroke_radicals));
			addRadicals(16, readInts(ctx, R.array.sixteen_stroke_radical_numbers),
					readStrings(ctx, R.array.sixteen_stroke_radicals));
			addRadicals(17, readInts(ctx, R.array.seventeen_stroke_radical_numbers),
					readStrings(ctx, R.array.seventeen_stroke_radicals));
		}
	}

    /**
     * Reads the integer array resource with the given id through the context's Resources.
     */
    private int[] readInts(Context ctx, int arrayId) {
        Resources resources = ctx.getResources();
        return resources.getIntArray(arrayId);
    }
}
