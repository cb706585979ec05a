/*
 * Holds integer identifiers for array resources as constants. Most are initialized inline, but
 * three are assigned in the static initializer, so they are not compile-time constants and are
 * read at run time rather than copied into callers.
 */
package org.solvonex.recognizer;

public final class ArrayResources {
	public static final int candidates_size_labels = 0x7F030000;
	public static final int candidates_size_values = 0x7F030001;
	public static final int delete_on_shake_labels = 0x7F030002;
	public static final int delete_on_shake_values = 0x7F030003;
	public static final int favorites_export_dialog_items;
	public static final int model_files;
	public static final int model_names_short;
	public static final int pen_color_names = 0x7F030019;
	public static final int pen_colors = 0x7F03001A;
	public static final int pen_size_names = 0x7F03001B;
	public static final int pen_sizes = 0x7F03001C;

	static {
        model_names_short = 0x7f030014;
        model_files = 0x7f030012;
        favorites_export_dialog_items = 0x7f030008;
    }
}
