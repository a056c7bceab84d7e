/*
 * Holds shared constants: a display label built from the version string, plain and bold fonts of
 * one family at fixed point sizes, and ready-made date formats. Every value is created once, when
 * the interface is initialised, and is then only read.
 */
package Constants;

import java.awt.Font;

/**
 * Interface fields are implicitly public, static and final, so each member below is a constant
 * shared by any class that implements or names this interface.
 */
public interface CL_Constants{
    // Utilities
	public static final String VERSION="2025.0.0";
	/**
	 * Both operands are compile-time constants, so the concatenation is folded and the label
	 * changes only when VERSION is edited.
	 */
	public static final String SOFTWARE="Acme SimpleAudioPlayer v"+VERSION;
	/**
	 * All fonts name the same family; if that family is not installed, AWT maps the name to a
	 * default logical font when the font is used.
	 */
	public static final Font FONT_ARIAL_PLAIN_8=new Font("Arial Unicode MS",Font.PLAIN,8);
	public static final Font FONT_ARIAL_PLAIN_9=new Font("Arial Unicode MS",Font.PLAIN,9);
	public static final Font FONT_ARIAL_PLAIN_10=new Font("Arial Unicode MS",Font.PLAIN,10);
	public static final Font FONT_ARIAL_PLAIN_11=new Font("Arial Unicode MS",Font.PLAIN,11);
	public static final Font FONT_ARIAL_PLAIN_12=new Font("Arial Unicode MS",Font.PLAIN,12);
	public static final Font FONT_ARIAL_PLAIN_14=new Font("Arial Unicode MS",Font.PLAIN,14);
	public static final Font FONT_ARIAL_PLAIN_16=new Font("Arial Unicode MS",Font.PLAIN,16);
	public static final Font FONT_ARIAL_BOLD_11=new Font("Arial Unicode MS",Font.BOLD,11);
	public static final Font FONT_ARIAL_BOLD_12=new Font("Arial Unicode MS",Font.BOLD,12);
	public static final Font FONT_ARIAL_BOLD_14=new Font("Arial Unicode MS",Font.BOLD,14);
	public static final Font FONT_ARIAL_BOLD_16=new Font("Arial Unicode MS",Font.BOLD,16);
	public static final Font FONT_ARIAL_BOLD_18=new Font("Arial Unicode MS", Font.BOLD,18);
	public static final Font FONT_ARIAL_BOLD_20=new Font("Arial Unicode MS", Font.BOLD, 20);
	public static final Font FONT_ARIAL_BOLD_24=new Font("Arial Unicode MS", Font.BOLD, 24);
	/**
	 * Unlike its siblings, this name carries no size suffix: it is the 36-point bold font, the
	 * largest here.
	 */
	public static final Font FONT_ARIAL_BOLD=new Font("Arial Unicode MS", Font.BOLD, 36);
	
	/**
	 * Each pattern is one SimpleDateFormat instance created once and reused; HH is the 24-hour
	 * clock, so three in the afternoon prints as 15.
	 */
	public static final java.text.DateFormat DATEFORMATHHmm=new java.text.SimpleDateFormat("HH:mm");
	public static final java.text.DateFormat DATEFORMATHHmmss=new java.text.SimpleDateFormat("HH:mm:ss");
	public static final java.text.DateFormat DATEFORMATyyyy=new java.text.SimpleDateFormat("yyyy");
	public static final java.text.DateFormat DATEFORMATMMyyyy=new java.text.SimpleDateFormat("MMyyyy");
	/**
	 * Compact patterns have no separators and give fixed-width digit strings, 8 here, 12 with HHmm
	 * and 14 with HHmmss; only the month-before-day ones sort chronologically as plain text.
	 */
	public static final java.text.DateFormat DATEFORMATyyyyMMdd=new java.text.SimpleDateFormat("yyyyMMdd");
	/**
	 * The ddMM variants put the day before the month: day 07 of month 11 gives yyyy0711 here but
	 * yyyy1107 with the pattern above, so text written with one must be parsed with the same one.
	 */
	public static final java.text.DateFormat DATEFORMATyyyyddMM=new java.text.SimpleDateFormat("yyyyddMM");
	/**
	 * The slash patterns differ only in field order: MM/dd/yyyy is month first, dd/MM/yyyy is day
	 * first.
	 */
	public static final java.text.DateFormat DATEFORMATMMddyyyy=new java.text.SimpleDateFormat("MM/dd/yyyy");
	public static final java.text.DateFormat DATEFORMATddMMyyyy=new java.text.SimpleDateFormat("dd/MM/yyyy");
	public static final java.text.DateFormat DATEFORMATMMddyyyyHHmm=new java.text.SimpleDateFormat("MM/dd/yyyy HH:mm");
	public static final java.text.DateFormat DATEFORMATddMMyyyyHHmm=new java.text.SimpleDateFormat("dd/MM/yyyy HH:mm");
	public static final java.text.DateFormat DATEFORMATMMddyyyyHHmmss=new java.text.SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
	public static final java.text.DateFormat DATEFORMATddMMyyyyHHmmss=new java.text.SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
	public static final java.text.DateFormat DATEFORMATyyyyMMddHHmm=new java.text.SimpleDateFormat("yyyyMMddHHmm");
	public static final java.text.DateFormat DATEFORMATyyyyddMMHHmm=new java.text.SimpleDateFormat("yyyyddMMHHmm");
	public static final java.text.DateFormat DATEFORMATyyyyMMddHHmmss=new java.text.SimpleDateFormat("yyyyMMddHHmmss");
	public static final java.text.DateFormat DATEFORMATyyyyddMMHHmmss=new java.text.SimpleDateFormat("yyyyddMMHHmmss");
    
}
