package com.selnotia.sheet;

import com.selnotia.base.SettingsRecord;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Copyable;
import com.selnotia.core.ModelObject;
import com.selnotia.core.ParseOptions;

/**
 * <code>HeaderFooter</code> stores the header and footer text
 * and other page attributes.
 */
public class HeaderFooter extends SettingsRecord implements HeaderFooterSettings
{	  	  /* package */    final HeaderFooterText headerText = new HeaderFooterText(this);
	  /* package */    final HeaderFooterText footerText = new HeaderFooterText(this);
	  /* package */    boolean scaleWithDocument;
	  /* package */    boolean alignWithMargins;
	  /* package */    boolean differentFirstPage;
	  /* package */    String footerCode;
	  /* package */    String headerCode;
	  /**
	   * -1 is also the value reset() restores.
	   */
	  private int startPage = -1;
	  private int lastPageIndex = -1;
	  /************************  FIELDS  **************************/
	  final SheetImpl sheet;

	  /**
	   * Create a <code>HeaderFooter</code>.
	   *
	   * @param par Parent <code>Sheet</code>
	   */
	  protected HeaderFooter(SheetModel par)
	  {
		this((SheetImpl) par);
	  }

	  HeaderFooter(SheetImpl par)
	  {
		super();
		sheet = par;
	  }

	  /**
	   * Copy a <code>HeaderFooter</code>.
	   *
	   * @param other The <code>HeaderFooter</code> to copy
	   */
	  protected HeaderFooter(HeaderFooter other, CopyInfo copyInfo)
	  {
		super();
		// Only the parent sheet is resolved here; the other fields are filled by copy().
		sheet = (SheetImpl) other.sheet.getCopy(copyInfo);
	  }

	  /**
	   * Clear the header/footer text and return the header/footer to a default state.
	   * This method only clears the header/footer component and will not
	   * delete the <code>HeaderFooter</code> object.
	   */
	  @Override
	  public void clear()
	  {
		// Page flags and start page are left as they are; reset() clears those.
		headerCode = null;
		footerCode = null;
		headerSections = null;
		footerSections = null;
		header = null;
		footer = null;
	        headerText.clear();
	        footerText.clear();
	  }

	  /**
	   * Retrieve the footer.
	   */
	  public HeaderFooterText getFooterText()
	  {
		return footerText;
	  }

	  /**
	   * Retrieve the header code
	   */
	  public String getHeaderCode()
	  {
		return headerCode;
	  }

	  /**
	   * Retrieve the footer code
	   */
	  public String getFooterCode()
	  {
		return footerCode;
	  }

	  /**
	   * Retrieve the header.
	   */
	  public HeaderFooterText getHeaderText()
	  {
		return headerText;
	  }

	  /**
	   * Return the starting page number.
	   */
	  public int getStartPage()
	  {
		return startPage;
	  }

	  public boolean isDifferentFirstPage()
	  {
		return differentFirstPage;
	  }

	  /**
	   * The page index is not used.
	   */
	  public boolean isDifferentFirstPageAt(int pageIndex)
	  {
		return differentFirstPage;
	  }

	  public boolean isScaleWithDocument()
	  {
		return scaleWithDocument;
	  }

	  /**
	   * The page index is not used.
	   */
	  public boolean isAlignWithMarginsAt(int pageIndex)
	  {
		return alignWithMargins;
	  }

	  /**
	   * Set the differentFirstPage flag.
	   */
	  public void setDifferentFirstPage(boolean diff)
	  {
		differentFirstPage = diff;
		changed();
	  }

	  /**
	   * Set the scaleWithDocument flag.
	   */
	  public void setScaleWithDocument(boolean scale)
	  {
		// Unlike setDifferentFirstPage, this does not call changed(), so the book is not marked
		// modified.
		scaleWithDocument = scale;
	  }

	  /**
	   * Set the alignWithMargins flag.
	   */
	  public void setAlignWithMargins(boolean align)
	  {
		alignWithMargins = align;
	  }

	  /**
	   * Set the starting page number for the <code>HeaderFooter</code>.
	   *
	   * @param sp The starting page number
	   */
	  public void setStartPage(int sp)
	  {
		startPage = sp;
		changed();
	  }

	  @Override
	  public ModelObject newInstance(CopyInfo copyInfo)
	  {
		return new HeaderFooter(this, copyInfo);
	  }

	  @Override
	  public void copy(Copyable src, CopyInfo copyInfo)
	  {
		// Codes go through the setters, so the sections are re-parsed from them rather than shared
		// with the source.
		HeaderFooter tgt = (HeaderFooter) src;
		scaleWithDocument = tgt.scaleWithDocument;
		alignWithMargins = tgt.alignWithMargins;
		differentFirstPage = tgt.differentFirstPage;
		setFooterCode(tgt.footerCode);
		setHeaderCode(tgt.headerCode);
		startPage = tgt.startPage;
		lastPageIndex = tgt.lastPageIndex;

		headerText.copyFrom(tgt.headerText);
		footerText.copyFrom(tgt.footerText);
		super.copy(src, copyInfo);
	  }

	  @Override
	  public void reset(ParseOptions options)
	  {
		super.reset(options);

		this.clear();
		differentFirstPage = false;
		alignWithMargins = false;
		scaleWithDocument = false;

		// Default codes come from the localized strings of the parse language.
		LocalizedStrings c = LocalizedStrings.getInstance(sheet.getBook().getContext(), options.language);;
		this.setFooterCode(c.getString(1073741912));
		this.setHeaderCode(c.getString(1073741913));

		lastPageIndex = -1;
		startPage = -1;
	  }


	  @Override
	  public void changed()
	  {
		// refresh(false) marks the book modified without refreshing rows.
		refresh(false);
	  }


	  void refresh(boolean param)
	  {
		if (sheet != null)
		{
		  SheetImpl rs = sheet;

		  // setModified gets the inverse of param: false marks the book modified, true clears the
		  // mark and refreshes the row range.
		  rs.book.setModified(!param);
		  if (param)
		  {
			rs.refreshRowRange(false, false, false);
		  }
		}
	  }

	  /** The sheet whose pages these are; null for a sheet outside a book's model. */
	  public SheetImpl getSheet()
	  {
		return sheet;
	  }

	  private String defaultFont;

	  /** The font the header and footer are printed in where their codes name none (the book's locale's). */
	  public void setDefaults(String fontName)
	  {
		defaultFont = fontName;
	  }

	  public String getDefaultFont()
	  {
		return defaultFont;
	  }

	  void setFlags(boolean alignWithMargins, boolean differentFirstPage)
	  {
		this.alignWithMargins = alignWithMargins;
		this.differentFirstPage = differentFirstPage;
	  }

	  /**
	   * Flag indicating whether the header/footer margins should be aligned with the page margins.
	   *
	   */
	  public boolean getAlignWithMargins()
	  {
		return alignWithMargins;
	  }

	  /**
	   * Flag indicating whether the header/footer margins should be aligned with the page margins.
	   *
	   */
	  public boolean isAlignWithMargins()
	  {
		return alignWithMargins;
	  }

	  /**
	   * Flag indicating whether the header/footer margins should be aligned with the page margins.
	   */
	  public void setAlignWithMarginsFlag(boolean value)
	  {
		alignWithMargins = value;
	  }

	  /**
	   * Flag indicating whether the header/footer uses a different first page layout.
	   *
	   */
	  public boolean isDifferentFirstPageFlag()
	  {
		return differentFirstPage;
	  }

	  /**
	   * Flag indicating whether the header/footer uses a different first page layout.
	   */
	  public void setDifferentFirstPageFlag(boolean value)
	  {
		differentFirstPage = value;
	  }

	  /**
	   * Set header text with code
	   */
	  public void setHeaderText(String a)
	  {
		// Unlike setHeaderCode, this also calls changed().
		setHeaderCode(a);
		this.changed();
	  }

	  /**
	   * Set header text with code
	   */
	  public void setHeaderCode(String value)
	  {
		headerCode = value;
		parseHeaderCode(value);
	  }

	  /**
	   * Set footer text with code
	   */
	  public void setFooterText(String a)
	  {
		setFooterCode(a);
		this.changed();
	  }



	  /**
	   * Set footer text with code
	   */
	  public void setFooterCode(String value)
	  {
		footerCode = value;
		parseFooterCode(value);
	  }


	static private String sectionFontCodes[] = new String[]{"LF","CF","RF"};
	static private String sectionHeightCodes[] = new String[]{"LH","CH","RH"};

	protected String[] headerSections;
	protected String[] footerSections;

	/**
	 * Additional text.
	 */
	String extraText;

	/**
	 * The format parts, created on first request.
	 */
	private HeaderFooterParts formatParts;

	/**
	 * Builds back a header code string from the header sections.
	 * The header is parsed into sections whenever a header is "set".
	 */
	public String buildHeaderCode()
	 {
		return buildCode(headerSections);

	 }

	/**
	 * Break up the header string into sections.
	 *
	 * @param headerStr The header string to parse into sections.
	 */
	public void parseHeaderCode(String headerStr)
	  {
		// Also stores the code, so parsing replaces headerCode.
		headerCode = headerStr;
		header = headerStr;
		headerSections = splitSections(headerStr);
	  }

	/**
	 * Builds back a code string from the footer sections.
	 * The footer is parsed into sections whenever a footer is "set".
	 */
	public String buildFooterCode()
	 {
		return buildCode(footerSections);
	 }

	  /**
	   * Break up the footer string into sections.
	   *
	   * @param footerStr The footer string to parse into sections.
	   */
	public void parseFooterCode(String footerStr)
	  {
		footerCode = footerStr;
		footer = footerStr;
		footerSections = splitSections(footerStr);
	  }

	/**
	 * Builds back a code string from the sections.
	 */
	private String buildCode(String sections[])
	{
		// Sections are written in left, center, right order and empty ones are omitted; {"a", "",
		// "b"} gives "&La&Rb".
		if (sections == null)
		  return "";

		String res = "";
		if (sections[0] != null && sections[0].length()>0)
			res +="&L"+sections[0];
		if (sections[1] != null && sections[1].length()>0)
			res +="&C"+sections[1];
		if (sections[2] != null && sections[2].length()>0)
			res +="&R"+sections[2];
		return res;
	}

	  /**
	   * Breaks down a header/footer string into 3 sections (left, center, right parts).
	   *
	   * @param aString The header/footer string to parse into sections.
	   */
	private String[] splitSections(String aString)
	{
		// Returns left, center and right; an empty string gives three empty sections.
		if (aString == null)
			return null;
		int len = aString.length();
		String[] sections = new String[]{"","",""};
		if (len == 0)
			return sections;
		// len is taken before normalizing; the reordering keeps the length.
		aString = normalizeSections(aString);
		int posL = aString.indexOf("&L");
		int posC = aString.indexOf("&C");
		int posR = aString.indexOf("&R");
		// Text with no markers goes entirely to the center section.
		if (posL == posC && posC == posR&& posR ==-1)//need not to get section in this case
		{
			sections[1] = aString;
			return sections;
		}
		if (posL >= 0)
		{
			int endSection = len;
			if (posC > posL)
				endSection =posC;
			else if (posR>posL)
				endSection = posR;
			sections[0] = aString.substring(posL+2, endSection);
		}

		if (posC >= 0)
		{
			int endSection = len;
			if (posR >posC)
				endSection =posR;
			sections[1] = aString.substring(posC+2, endSection);
			// Text before &C with no &L becomes the left section, e.g. "x&Cy" gives {"x", "y",
			// ""}.
			if (posC > 0 && posL <0)
				sections[0] = aString.substring(0, posC);
		}

		if (posR >= 0)
		{
			sections[2] = aString.substring(posR+2, len);
			// Text before &R with neither &L nor &C becomes the center section.
			if (posR > 0 && posC < 0 && posL <0)
				sections[1] = aString.substring(0, posR);
		}
		return sections;
	}

	/**
	 * Each pass moves one out-of-order section, from its marker up to the next marker, to the end.
	 * This repeats until the first &L, &C and &R that occur are in that order. E.g. "&Ra&Lb"
	 * becomes "&Lb&Ra", which splits into {"b", "", "a"}.
	 */
	private String normalizeSections(String aString)
	{
		// Moves sections so that they appear in left, center, right order
		int len = aString.length();
		String move="";
		String before="";
		while (len != 0)
		{
			int posL = aString.indexOf("&L");
			int posC= aString.indexOf("&C");
			int posR = aString.indexOf("&R");

			if (posL == posC && posC == posR&& posR ==-1)//none of them, don't need to handle
				break;

			if (posR < posC && posR != -1 && posC != -1)
			{
				move = aString.substring(posR,posC);
				before = aString.substring(0, posR);
				aString = before+aString.substring(posC)+move;
				continue;
			}
			if (posR < posL && posR != -1 && posL != -1)
			{
				move = aString.substring(posR,posL);
				before = aString.substring(0, posR);
				aString = before+aString.substring(posL)+move;
				continue;
			}
			if (posC < posL && posC != -1 && posL != -1)
			{
				move = aString.substring(posC,posL);
				before = aString.substring(0, posC);
				aString = before+aString.substring(posL)+move;
				continue;
			}
			break;
		}
		return aString;
	}



	/**
	 * Created with three null entries, so index must be 0 to 2. footerCode is not updated;
	 * buildFooterCode reads these sections.
	 */
	public void setFooterSection(int index, String section)
	{
	  if (footerSections== null)
		footerSections = new String[3];
	  footerSections[index]=section;
	}



	public void setHeaderSection(int index, String section)
	{
	  if (headerSections== null)
		headerSections = new String[3];
	  headerSections[index]=section;
	}

	/**
	 * @return the extraText
	 */
	public String getExtraText() {
		return extraText;
	}

	/**
	 * @param extraText the extraText to set
	 */
	public void setExtraText(String extraText) {
		this.extraText = extraText;
	}


	///////////////////////////////////////////////////////////////////////////

	/**
	 * A helper item class that holds
	 * parsed information on a header or footer.
	 */
	public class HeaderFooterParts
	{
	  String leftText, centerText, rightText;
	  String fontName;
	  boolean bold = false;
	  boolean italic = false;
	  boolean autoSize = true;
	  boolean autoPosition = true;


	}


	/** The header (or footer) has a left, center or right section. */
	public boolean hasLeftSection()
	{
		return hasSection(0);
	}

	public boolean hasCenterSection()
	{
		return hasSection(1);
	}

	public boolean hasRightSection()
	{
		return hasSection(2);
	}

	private boolean hasSection(int index)
	{
		return headerSections != null && headerSections[index] != null && headerSections[index].length() > 0
				|| footerSections != null && footerSections[index] != null && footerSections[index].length() > 0;
	}

	// ---- the page settings under the names the file readers give them

	public void setPrintGridLines(boolean print)
	{
		setPrintGridlines(print);
	}

	public void setHorizontalCentered(boolean center)
	{
		setCenterHorizontally(center);
	}

	public void setVerticalCentered(boolean center)
	{
		setCenterVertically(center);
	}

	/** The scale of the printed pages, in percent. */
	public void setScale(int percent)
	{
		setZoomPercent(percent);
	}

	/** The pages across the printed sheet is fitted to. */
	public void setFitToWidth(int pages)
	{
		setPagesWide(pages);
	}

	/** The pages down the printed sheet is fitted to. */
	public void setFitToHeight(int pages)
	{
		setPagesTall(pages);
	}

	public void setFirstPageNumber(int number)
	{
		firstPageNumber = (short) number;
		notifyChanged();
	}

	/** Pages are numbered across the sheet, then down (page order 1), else down, then across. */
	public void setOverThenDown(boolean overThenDown)
	{
		pageOrder = (short) (overThenDown ? 1 : 0);
		notifyChanged();
	}

	/** The relation id of the printer settings part of the sheet's file, kept for writing it back. */
	private String printerRelId;

	public void setPrinterRelId(String relId)
	{
		printerRelId = relId;
	}

	public String getPrinterRelId()
	{
		return printerRelId;
	}

	/**
	 * Created on first call and kept afterwards.
	 */
	public HeaderFooterParts getFormatParts()
	{
		if (formatParts == null)
		  formatParts = new HeaderFooterParts();

		return formatParts;
	}


}
