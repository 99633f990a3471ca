/**
 * Key code constants for input handling: negative device codes for the two soft keys, the four
 * directions and fire, and the character codes of the keypad digits, star and pound, which equal
 * MIDP Canvas KEY_NUM0 to KEY_NUM9, KEY_STAR and KEY_POUND.
 */
public class KeyCodes
{
	static final int KEY_SOFT_LEFT = -6;
	static final int KEY_SOFT_RIGHT = -7;

	static final int KEY_UP = -1;
	static final int KEY_LEFT = -3;
	static final int KEY_RIGHT = -4;
	static final int KEY_DOWN = -2;
	static final int KEY_FIRE = -5;
	public static final int KEY_0 = '0';
	public static final int KEY_1 = '1';
	public static final int KEY_2 = '2';
	public static final int KEY_3 = '3';
	public static final int KEY_4 = '4';
	public static final int KEY_5 = '5';
	public static final int KEY_6 = '6';
	public static final int KEY_7 = '7';
	public static final int KEY_8 = '8';
	public static final int KEY_9 = '9';
	public static final int KEY_STAR = '*';
	public static final int KEY_POUND = '#';
}
