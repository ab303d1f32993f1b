package device;

import core.Element;
import core.StringElem;

/**
 * Values shared by the variable information code: the Yes flag and the command types of a setting.
 */
public final class SettingConsts {
	public static final Element YES_ELEM = new StringElem("Yes");
	public static final Element SETTING_ELEM = new StringElem("Setting");
	public static final Element RANGE_COMBO_ELEM = new StringElem("RangeCombo");
	public static final Element STRING_ELEM = new StringElem("String");

	private SettingConsts() {
	}
}
