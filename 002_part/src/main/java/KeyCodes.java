/**
 * The negative values are soft, arrow and fire keys as some handsets report them. Digits and '*'
 * and '#' are their character codes.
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
	public static final int KEY_0 = (int)'0';
	public static final int KEY_1 = (int)'1';
	public static final int KEY_2 = (int)'2';
	public static final int KEY_3 = (int)'3';
	public static final int KEY_4 = (int)'4';
	public static final int KEY_5 = (int)'5';
	public static final int KEY_6 = (int)'6';
	public static final int KEY_7 = (int)'7';
	public static final int KEY_8 = (int)'8';
	public static final int KEY_9 = (int)'9';
	public static final int KEY_STAR = (int)'*';
	public static final int KEY_POUND = (int)'#';
}
