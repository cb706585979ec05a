/*
 * Holds integer identifiers for boolean resources; enable_market_upgrades alone is assigned in the
 * static initializer, so it is not a compile-time constant and is read at run time.
 */
package org.solvonex.recognizer;

public final class BoolResources {
	public static final int abc_action_bar_embed_tabs = 0x7F040000;
	public static final int abc_allow_stacked_button_bar = 0x7f040001;
	public static final int abc_config_actionMenuItemAllCaps = 0x7f040002;
	public static final int config_materialPreferenceIconSpaceReserved = 0x7f040003;
    public static final int enable_market_upgrades;
    public static final int mtrl_btn_textappearance_all_caps = 0x7f040005;

    static {
        enable_market_upgrades = 0x7f040004;
    }
}
