/*
 * Serves a product menu page. The code reads products.html from the folder above the web root and
 * finds the %PRODUCTS.XML% mark. It replaces the mark with HTML built from jpbcontrol.xml, showing
 * each item as enabled or disabled depending on whether its ID appears in products.xml.
 * doTransaction resolves the parent path, reads the HTML using an encoding taken from the file's
 * own text, and parses jpbcontrol.xml into blocks of items with one SAX handler and products.xml
 * into a Properties of installed IDs with another. fContent first holds the whole page and is then
 * overwritten by createContent with only the inserted part, so head and tail must be cut out
 * before that call. If any step fails, a 404 header is sent instead.
 */
package jp.co.cybelio.SimpleHttpd;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Properties;
import java.util.Vector;

import jp.co.cybelio.SimpleHttpd.util.Utils;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 *  ＜概要＞
 *   バージョン 7.0 対応プロダクトメニューを操作する。
 * <br> products.html のプロダクトメニュー内の<br>
 *&nbsp;	%PRODUCTS.XML%<br>
 *  のキーに当たった部分に jpbcontrol.xml で定義された内容を出力する。<br>
 *  ・インストール済プロダクトは products.xml から Properties として
 * 作成する。<br>
 * <p> インストール済でないプロダクトに関しては，disabled として
 *  出力する<br>
 * <p>
 *     products.xml, products.html, jpbcontrol.xml は，WebServer の
 *   ルートディレクトリの親フォルダに置かれる。
 * <br>
 * @see SimpleHttpd
 */
public class SoProductMenuVersion70 extends ServerObject
{
	public static final  String	XML_NAME	= "products.xml";
	public static final  String	HTML_NAME	= "products.html";

	/**
	 * どこに差し込むかのマーク文字列
	 */
	public static final  String	MARK_TAG	= "%PRODUCTS.XML%";

	/**
	 * SoProductMenuVersion70 の実行<br>
	 * Ｗｅｂルートディレクトリの親にある products.html の<br>
	 * マーク部分 %PRODUCTS.XML% に jpbcontrol.xml で定義された
	 * 内容を差し込み、<br>
	 * クライアントに送り返す。<br>
	 *<br>
	 * @return	boolean		常に true
	 */
	public  boolean  doTransaction(){
		// r becomes true only after both the header and the body have been sent; any earlier
		// failure leaves it false and leads to the 404 path below.
		boolean	r = false;

		if( getParentPathNameOfWebRoot() ){
			// fPathName already ends with a separator, because getParentPathNameOfWebRoot appends
			// one, so plain concatenation gives a full file path.
			fHtmlFile	= fPathName + HTML_NAME;

			if( getHtml() ){
				// Only the first occurrence of the mark is replaced; any later occurrence stays in
				// the page as literal text.
				int		pos = fContent.indexOf(MARK_TAG);

				if( pos >= 0 ){
					String	head;
					String	tail;

					// products,  jbcontrol で必要な変数を設定する
					fJpbControl	= new JpbControlSaxHandler(fPathName);
					// This parse must finish before createContent, which reads the blocks and the
					// rowtable, row and interline fragments collected here.
					fJpbControl.getJpbItems();

					// head and tail are cut here because createContent overwrites fContent with
					// only the menu markup. For example, the page "A%PRODUCTS.XML%B" gives pos 1
					// and a mark length of 14, so head is "A" and tail starts at index 15, giving
					// "B".
					head	= fContent.substring(0, pos);
					tail	= fContent.substring(pos +MARK_TAG.length() );

					// fInstalled must be set before createContent, because getBlockData looks up
					// every item ID in it.
					fInstalled	= (new MenuSaxHandler(fPathName)).getInstalledProducts();
					createContent();
					String	page	= head + fContent +tail;

					try {
						// The page is encoded with the charset found in products.html.
						// Content-Length is the byte count, which differs from the character count
						// for multi-byte text.
						byte[]	b = page.getBytes(fEncoding);

						fResponse.setContentLength(b.length);
						fResponse.setMimeString("text/html");
						fResponse.setStandardHeader();

						// The body is sent only if the header went out; if either send fails, r
						// stays false.
						if( fResponse.sendHeader() ){
							if( fResponse.sendContent(b) ){
								r	= true;
							}
						}
					} catch(Exception e ){
						SimpleHttpd.debugOutput("Could not response for request." );
						SimpleHttpd.debugOutput(e);
					}
				}
			}
		}

		// This branch is reached when the web root cannot be resolved, the HTML cannot be read,
		// the mark is absent, or sending failed.
		if( !r ){
			// 404 を返す
			r	= documentNotFound();
		}

		return true;
	}

	/**
	 * products.html の内容を保持する
	 */
	protected	String	fContent	= "";

	/**
	 * products.html の文字エンコーディング名
	 */
	private   String	fEncoding	= "utf-8";

	/**
	 * products.htmlの存在する絶対パスPathName
	 * @see #getParentPathNameOfWebRoot()
	 * @see SimpleHttpdGlobals#getDirectoryTable()
	 */
	private   String	fPathName	= "";

	/**
	 * products.html のファイル名(絶対パス)
	 */
	private   String	fHtmlFile	= "";

	/*
	 * products.xml (XML ファイル) のタグ定義
	 */
	public static final  String	PRODUCTS_TAG_ROOT   = "products";
	public static final  String PRODUCTS_TAG_ITEM   = "item";

	/**
	 * Keys are product IDs from products.xml and values are the PN attribute or an empty string;
	 * only the presence of a key is checked.
	 */
	protected Properties	fInstalled;	// インストール済プロダクト情報

	/*
	 * jpbcontrol.xml (XML ファイル) のタグ定義
	 * 	CTRL:control の略
	 * 	TAG_SUBITEM:サブItem の略
	 */
	public static final String	CTRL_TAG_ROOT           = "control";
	public static final String	CTRL_TAG_ROWTABLE	= "rowtable";
	public static final String	CTRL_TAG_ROW            = "row";
	public static final String	CTRL_TAG_BLOCK          = "block";
	public static final String 	CTRL_TAG_TITLE			= "title";
	public static final String	CTRL_TAG_BUTTON_ENABLE  = "button_enable";
	public static final String	CTRL_TAG_BUTTON_DISABLE = "button_disable";
	public static final String	CTRL_TAG_INTERLINES 	= "interline";
	public static final String	CTRL_TAG_ITEM			= "item"; // product items
	public static final String	CTRL_TAG_ITEM_ENABLE	= "enable";
	public static final String	CTRL_TAG_ITEM_DISABLE	= "disable";

	public static final String	TAG_SUBITEM_BLOCKS	= "blocks";
	public static final String	TAG_SUBITEM_ROWS	= "rows";
	public static final String	TAG_SUBITEM_COLS	= "cols";

	public static final String	TAG_SUBITEM_ID		= "ID";
	public static final String	TAG_SUBITEM_TYPE	= "type";
	public static final String	TAG_SUBITEM_START	= "start";
	public static final String	TAG_SUBITEM_END		= "end";

	/**
	 * These are fallback sizes for when jpbcontrol.xml omits blocks, rows or cols, or gives zero
	 * or less. They are static and not final, so assigning them changes every later parse.
	 */
	public static int			DEF_BLOCKS		= 2;
	public static int			DEF_COLS		= 2;
	public static int			DEF_ROWS		= 10;

	protected JpbControlSaxHandler fJpbControl;
	public static String		JPBCONTROL_XML_NAME	= "jpbcontrol.xml";

	/**
	 * 各ブロックのタイトル・ボタン・行テーブルを連結して
	 * 差し込む内容を fContent に作成する
	 */
	protected  void	createContent(){
		// Resetting fContent discards the loaded page; doTransaction has already saved head and
		// tail.
		fContent	= "";
		String	insertContent	= "";

		// The loop runs up to the blocks attribute of the control root, or DEF_BLOCKS (2) if it is
		// missing. getBlock(blk) returns blocks in the order their end tags were read, not by
		// their ID attribute.
		for( int blk = 0; blk < fJpbControl.getBlocks(); blk++ ){
			Block	block	= fJpbControl.getBlock(blk);

			// ボタンフラグはブロックデータ作成時に設定される
			insertContent	= getBlockData(blk);

			fContent	+= block.getTitle();

			if( block.getButtonFlag() ){
				fContent	+= block.getEnableButton();
			} else {
				fContent	+= block.getDisableButton();
			}

			// Each block is output in this order: title, enabled or disabled button, interline,
			// rowtable start, the item groups, rowtable end.
			fContent	+= fJpbControl.getInterline();
			fContent	+= fJpbControl.getrowtableStart();
			fContent	+= insertContent;
			fContent	+= fJpbControl.getrowtableEnd();
		}
	}

	/**
	 * 指定ブロックのアイテム群の内容を作成する。
	 * インストール済のアイテムは enable の内容、それ以外は disable の内容を出力する。
	 */
	private  String	getBlockData(int blk){
		// p walks the block's items in order across all cells, and each outer pass is wrapped in
		// the row fragments. With cols 2, rows 3 and 4 items, the first group gets items 0 to 2
		// and the second gets item 3. Items beyond cols times rows are never output.
		int		p		= 0;
		String	retStr	= "";
		Block	block	= fJpbControl.getBlock(blk);

		for( int col = 0; col < block.getCols(); col++ ){
			retStr	+= fJpbControl.getrowStart();

			for( int row = 0; row < block.getRows(); row++ ){
				boolean	enable	= false;
				JpbItem	item	= null;

				// Once p passes the item count, item stays null and that cell produces no markup.
				if( p < block.getItems().size() ){
					Object	o	= block.getItems(p);

					p++;

					if( o instanceof JpbItem ){
						item	= (JpbItem)o;

						if( item.isValid() ){
							String	key	= item.getIdString();
							// An item counts as installed when its ID is a key in products.xml;
							// the PN value itself is ignored.
							String	val	= fInstalled.getProperty(key);

							// getProperty returns null for an absent key, so this instanceof check
							// is the presence test.
							if( val instanceof String ){
								enable	= true;
							}
						}
					}
				}

				if( item instanceof JpbItem && item.isValid() ){
					if( enable ){
						retStr	+= item.getEnabledContent();
						retStr	+= "\n";
						// The flag is set by any installed item and never cleared here, so a
						// single installed item is enough to show the enabled button.
						block.setButtonFlag(true);
					} else {
						retStr	+= item.getDisabledContent();
						retStr	+= "\n";
					}
				}
			}

			retStr	+= fJpbControl.getrowEnd();
		}

		return(retStr);
	}

	/**
	 * products.html を読み込み fContent に保持する
	 */
	protected  boolean	getHtml(){
		boolean	r = false;

		// getEncoding opens the file separately to find the charset before the real read. When it
		// returns null, no declaration was found and the page is not read at all.
		fEncoding	= getEncoding(fHtmlFile);

		if( fEncoding instanceof String ){
			try( FileInputStream fs = new FileInputStream(fHtmlFile) ){
				BufferedReader	br = new BufferedReader(new InputStreamReader(fs, fEncoding));
				String	s;

				while( (s = br.readLine()) instanceof String ){
					// readLine strips line terminators, so "\n" is appended to each line; files
					// with CRLF endings come out with LF endings.
					fContent	+= s;
					fContent	+= "\n";
				}

				r	= true;
			} catch(Exception e ){
				SimpleHttpd.debugOutput("Could not read base html file.");
				SimpleHttpd.debugOutput(e);
			}
		}

		return(r);
	}

	/**
	 * Web ルートディレクトリの親フォルダのパスを fPathName に設定する
	 */
	protected  boolean	getParentPathNameOfWebRoot(){
		boolean		r	= false;
		// The entry under key "/" is taken as the web root directory, and its parent becomes
		// fPathName.
		Properties	p	= SimpleHttpdGlobals.getDirectoryTable();

		if( p instanceof Properties ){
			fPathName	= p.getProperty("/");

			if( fPathName instanceof String ){
				File	file	= new File(fPathName);

				// Only an existing directory passes this check; a missing path or a plain file
				// leaves r false.
				if( file.isDirectory() ){
					fPathName	= Utils.getParentPathName(fPathName);

					if( fPathName instanceof String ){
						// A trailing separator is ensured so callers can append file names
						// directly; for example, a parent of /srv becomes /srv/, which then gives
						// /srv/products.html.
						if( !fPathName.endsWith(File.separator) ){
							fPathName	+= File.separator;
						}
						r	= true;
					}
				}
			}
		}

		return(r);
	}

	/**
	 * 404 エラーを返す
	 */
	protected  boolean	documentNotFound(){
		try {
			// The response has a zero-length body, so only the 404 header is sent; any exception
			// is logged and swallowed.
			fResponse.setContentLength(0L);
			fResponse.setMimeString("text/html");
			fResponse.setHttpError(404);
			fResponse.setStandardHeader();
			fResponse.sendHeader();
		} catch(Exception e ){
			SimpleHttpd.debugOutput(e);
		}

		return true;
	}

	/**
	 * ファイル中の encoding= または charset= の指定からエンコーディング名を取り出す
	 * @return	String	エンコーディング名、取り出せない場合は null
	 */
	public static String	getEncoding(String file){
		// The result is null whenever any step below throws, which includes running past the end
		// of the file.
		String	r = null;

		try( FileInputStream fs = new FileInputStream(file) ){
			// ISO-8859-1 maps every byte to exactly one char, so any file can be scanned for the
			// ASCII keywords before its real encoding is known.
			BufferedReader	br = new BufferedReader(new InputStreamReader(fs, "8859_1"));
			String	s;
			String	enc;
			int		p;

			// Lines are read one at a time until one contains encoding= or charset=, matched
			// case-insensitively; encoding= wins if both appear on the same line. At end of file
			// readLine returns null, so toLowerCase throws and the catch yields null.
			do {
				s	= br.readLine();
				enc	= "encoding=";
				p	= s.toLowerCase().indexOf(enc);

				if( p < 0 ){
					enc	= "charset=";
					p	= s.toLowerCase().indexOf(enc);
				}
			} while( p < 0 );

			// The value starts right after the keyword. For example, encoding="Shift_JIS"?>
			// becomes "Shift_JIS"?>, the leading quote is dropped, and the cut at the next quote
			// leaves Shift_JIS. The text charset=utf-8"> likewise yields utf-8.
			s	= s.substring(p + enc.length());

			if( s.startsWith("\"") || s.startsWith("'") ){
				s	= s.substring(1);
			}
			if( (p = s.indexOf("\"")) >= 0 ){
				s	= s.substring(0, p);
			}
			if( (p = s.indexOf("'")) >= 0 ){
				s	= s.substring(0, p);
			}
			// Each cut keeps only the text before the first terminator, so the order of the cuts
			// does not matter: the result ends before the first quote, '>', newline, tab or space.
			if( (p = s.indexOf(">")) >= 0 ){
				s	= s.substring(0, p);
			}
			if( (p = s.indexOf("\n")) >= 0 ){
				s	= s.substring(0, p);
			}
			if( (p = s.indexOf("\t")) >= 0 ){
				s	= s.substring(0, p);
			}
			if( (p = s.indexOf(" ")) >= 0 ){
				s	= s.substring(0, p);
			}

			r	= s;
		} catch(Exception e ){
			// 見つからない場合は null を返す
		}

		return(r);
	}

	public  boolean	readMySelf(){
		return false;
	}

	/*************************************************************
	 * products.xml からインストール済のプロダクト製品パッケージを
	 * 取り出す<br>
	 *************************************************************/
	class MenuSaxHandler extends DefaultHandler
	{
		protected  String	fXmlFile;
		protected  String	fEncoding;
		protected  Properties	fInstalled;

		/**
		 * デフォルトコンストラクタ
		 * @param	dir	String	products.xml のある絶対パス
		 */
		public MenuSaxHandler(String dir){
			// dir must end with a separator, as getParentPathNameOfWebRoot ensures.
			fXmlFile	= dir +XML_NAME;
			// This value is only reported by getEncodingName and is not passed to the parser.
			fEncoding	= "utf-8";
			fInstalled	= new Properties();
		};

		public String	getEncodingName(){
			return(fEncoding);
		}

		/**
		 * 現在インストールされているプロダクトを入手する
		 * @return	Properties : キーがプロダクトの識別ID を持つ
		 */
		public  Properties	getInstalledProducts(){
			// Parse errors are logged inside doParse. The returned Properties then holds only what
			// was collected before the error, possibly nothing, in which case every item is shown
			// as disabled.
			doParse();

			return(fInstalled);
		}

		/**
		 * XML ファイルを読み込みそのタグと属性を取り出す
		 */
		protected  boolean	doParse(){
			boolean r = false;

			try {
				Utils.newSAXParser().parse(new File(fXmlFile), this);
				r	= true;
			} catch (Exception e) {
				SimpleHttpd.debugOutput("Could not manipulate Product Menu XML file.");
				SimpleHttpd.debugOutput(e);
			}

			return(r);
		}

		/***
		 * DefaultHandler のオーバーライド
		 * XML ファイルの読み込み開始時の処理
		 */
		public void startDocument()
		{
		}

		/***
		 * DefaultHandler のオーバーライド
		 * XML ファイルの読み込み終了時の処理
		 */
		public void endDocument()
		{
		}

		/***
		 * DefaultHandler のオーバーライド
		 * 個々のタグの始まりで呼ばれる。
		 * ID と PN 製品名を読み込みインストール済情報に登録する。
		 */
		public void startElement(String uri, String localName, String qName,
				Attributes attr)
		{
			// item elements are matched case-insensitively at any depth; the root element name is
			// not checked.
			if( qName.equalsIgnoreCase(PRODUCTS_TAG_ITEM) && attr instanceof Attributes){
				String	id	= attr.getValue( "ID" );

				if( id instanceof String ){
					String	pn	= attr.getValue( "PN" );

					// A missing PN is stored as an empty string because Properties, being a
					// Hashtable, rejects null values.
					if( !(pn instanceof String) ){
						pn	= "";
					}
					// If an ID appears more than once, the later entry overwrites the earlier one.
					fInstalled.put(id, pn);
				}
			}
		}

		/***
		 * endElement: DefaultHandler のオーバーライド
		 * 個々のタグの終わりで呼ばれる
		 */
		public void	endElement(String uri, String localName, String qName)
		{
		}

		/***
		 * characters: デフォルトのオーバーライド
		 * XMLタグの内容は使用しない。
		 */
		public void characters(char ch[], int start, int length)
		{
		}

	}

	/*
	 * jpbcontrol.xml を読み込むハンドラ<br>
	 *	   DefaultHandler(共通API) 版
	 */
	class JpbControlSaxHandler extends DefaultHandler
	{
		/**
		 * ファイル名
		 */
		protected String		 fXmlFile;

		/**
		 * エンコーディング
		 */
		protected String		 fEncoding;

		/**
		 * 読み込んだブロックのベクタ
		 */
		private Vector		 fBlockVec;


		/**
		 * 読み込み中のブロック
		 */
		private Block          fCurrentBlock;


		/**
		 * 読み込み中のブロック番号
		 */
		private int			fCurrentBlockNum;

		/**
		 * ブロック数
		 */
		protected  int		fMaxBlocks	= DEF_BLOCKS;

		/**
		 * 列数
		 */
		protected  int		fMaxCols	= DEF_COLS;

		/**
		 * 行数
		 */
		protected  int		fMaxRows	= DEF_ROWS;

		/**
		 * 行テーブルの開始部分
		 */
		private		String	fRowtableStart;

		/**
		 * 行テーブルの終了部分
		 */
		private		String	fRowtableEnd;

		/**
		 * 行の開始部分
		 */
		private		String	fRowStart;

		/**
		 * 行の終了部分
		 */
		private		String	fRowEnd;

		/**
		 * ボタンと行テーブルの間に入れる内容
		 */
		private		String	fInterline;

		/**
		 * XML の１項目に該当する JpbItem クラスを一つ保持。
		 */
		protected  JpbItem	fCurrentItem;

		/**
		 * 開始したタグ名（type 属性付き）の履歴
		 */
		protected  Vector	fTagName;

		/**
		 * デフォルトコンストラクタ
		 * @param dir String Webルートの親フォルダフルパス
		 */
		protected JpbControlSaxHandler(String dir)
		{
			// dir must end with a separator.
			fXmlFile	= dir + JPBCONTROL_XML_NAME;

			// Blocks are appended when their end tag is read, so their index order is document
			// order.
			fBlockVec	= new Vector();

			fCurrentBlockNum	= 0;
			fCurrentBlock		= null;
			fRowtableStart		= "";
			fRowtableEnd		= "";
			fRowStart           = "";
			fRowEnd             = "";
			fInterline          = "";

			fTagName	= new Vector();
		}

		/**
		 * jpbcontrol.xml を読み込む
		 */
		protected  void getJpbItems(){
			doParse();
		}

		/**
		 * This returns the declared block count, not the number of blocks actually parsed into
		 * fBlockVec.
		 */
		protected  int getBlocks(){
			return fMaxBlocks;
		}

		protected  String getrowtableStart(){
			return fRowtableStart;
		}

		protected String getrowtableEnd(){
			return fRowtableEnd;
		}

		protected String getrowStart(){
			return fRowStart;
		}

		public String getrowEnd(){
			return fRowEnd;
		}

		protected String getInterline(){
			return fInterline;
		}

		/**
		 * idx must be below the number of block elements parsed.
		 */
		protected Block getBlock(int idx){
			return (Block)fBlockVec.elementAt(idx);
		}

		protected String	getEncodingName(){
			return(fEncoding);
		}

		/**
		 * Returns true only for a string that is neither null nor empty.
		 */
		public  boolean		isExistString(String tgt){
			boolean		ret	= false;

			if( tgt != null && !tgt.equals("") ){
				ret	= true;
			}

			return(ret);
		}
		/**
		 * jpbcontrol.xml を読み込む。
		 */
		protected  boolean	doParse(){
			boolean r = false;

			try {
				Utils.newSAXParser().parse(new File(fXmlFile), this);
				r	= true;
			} catch (Exception e) {
				SimpleHttpd.debugOutput("Could not manipulate Product JpbControl XML file.");
				SimpleHttpd.debugOutput(e);
			}

			return(r);

		}

		/**
		 * Names are pushed in startElement and never removed, so this returns the most recently
		 * opened element. characters() uses it to route text, including whitespace that follows
		 * that element's end tag.
		 */
		protected  String getCurrentTagName(){
			String	r	= "";

			if( fTagName.size() > 0 ){
				r=fTagName.lastElement().toString();
			}
			return(r);
		}

		/**
		 * XML ファイルの読み込み開始時の処理
		 * DefaultHandler(共通版API)のオーバーライド
		 */
		public void startDocument()
		{
		}

		/**
		 * XML ファイルの読み込み終了時の処理
		 * DefaultHandler(共通版API) のオーバーライド
		 */
		public void endDocument()
		{
		}

		public void startElement(String uri, String localName, String qName, Attributes attr)
		{

			String attStr = "";

			if ( qName.equalsIgnoreCase(CTRL_TAG_ROOT) && attr instanceof Attributes ) {
				String s = attr.getValue(TAG_SUBITEM_BLOCKS);

				if (isExistString(s) ) {
					// A non-numeric value makes parseInt throw, which ends the parse; doParse then
					// logs the error.
					fMaxBlocks = Integer.parseInt(s);
				}

				if ( fMaxBlocks <= 0 ) {
					fMaxBlocks = DEF_BLOCKS;
				}

			}

			// rows and cols are kept in fields across blocks, so a block without these attributes
			// reuses the previous block's values rather than the defaults.
			if ( qName.equalsIgnoreCase(CTRL_TAG_BLOCK) && attr instanceof Attributes ) {
				// Without an ID attribute, the previous block's number is kept, or 1 for the first
				// block.
				if ( fCurrentBlockNum <= 0 ){
					fCurrentBlockNum = 1;
				}

				String s = attr.getValue(TAG_SUBITEM_ID);

				if (isExistString(s) ) {
					fCurrentBlockNum = Integer.parseInt(s);
				}

				if ( fCurrentBlockNum <= 0 ) {
					fCurrentBlockNum = 1;
				}

				s = attr.getValue(TAG_SUBITEM_ROWS);
				if (isExistString(s) ) {
					fMaxRows = Integer.parseInt(s);
				}
				if ( fMaxRows <= 0 ) {
					fMaxRows = DEF_ROWS;
				}

				s = attr.getValue(TAG_SUBITEM_COLS);
				if (isExistString(s) ) {
					fMaxCols = Integer.parseInt(s);
				}
				if ( fMaxCols <= 0 ) {
					fMaxCols = DEF_COLS;
				}

				// Block does not use its index argument; output order comes only from the position
				// in fBlockVec.
				fCurrentBlock = new Block(fCurrentBlockNum, fMaxRows, fMaxCols);
			}

			// The type attribute adds a suffix to the pushed tag name. For example, rowtable with
			// type="start" pushes "rowtablestart", which characters() sends to fRowtableStart. Any
			// other type value pushes plain "rowtable", whose text is dropped.
			if (qName.equalsIgnoreCase(CTRL_TAG_ROWTABLE) && attr instanceof Attributes ) {
				String s = attr.getValue(TAG_SUBITEM_TYPE);

				if( isExistString(s) ) {
					if( s.equalsIgnoreCase(TAG_SUBITEM_START) ){
						attStr = TAG_SUBITEM_START;
					} else if( s.equalsIgnoreCase(TAG_SUBITEM_END) ) {
						attStr = TAG_SUBITEM_END;
					}
				}
			}

			if (qName.equalsIgnoreCase(CTRL_TAG_ROW) && attr instanceof Attributes ) {
				String s = attr.getValue(TAG_SUBITEM_TYPE);

				if( isExistString(s) ) {
					if(s.equalsIgnoreCase(TAG_SUBITEM_START) ) {
						attStr = TAG_SUBITEM_START;
					} else if ( s.equalsIgnoreCase(TAG_SUBITEM_END) ){
						attStr = TAG_SUBITEM_END;
					}
				}
			}

			// A new item is created for every item element, but it is valid only when it has an ID
			// attribute, which is used as both its ID and its name.
			if( qName.equalsIgnoreCase(CTRL_TAG_ITEM) ){
				fCurrentItem = new JpbItem();

				if( attr instanceof Attributes ){
					String s = attr.getValue(TAG_SUBITEM_ID);

					if( s instanceof String ){
						fCurrentItem.setValid();
						fCurrentItem.setIdString(s);
						fCurrentItem.setItemName(s);
					}
				}
			}

			// Every element is pushed, but only rowtable and row can carry a suffix.
			fTagName.addElement(qName + attStr);
		}

		public void	endElement(String uri, String localName, String qName)
		{
			// An item is stored only once both its enable and disable contents are non-empty. It
			// is added at whichever of the two closes second, and fCurrentItem is then cleared so
			// it cannot be added again.
			if( (qName.equalsIgnoreCase(CTRL_TAG_ITEM_ENABLE) ||
					qName.equalsIgnoreCase(CTRL_TAG_ITEM_DISABLE)) && fCurrentItem.getItemExists()){
				if( fCurrentItem instanceof JpbItem ){
					fCurrentBlock.addItem(fCurrentItem);
				}

				fCurrentItem	= null;
			}

			if (qName.equalsIgnoreCase(CTRL_TAG_BLOCK)){
				if (fCurrentBlock instanceof Block){
					// A block joins fBlockVec only when its end tag is read.
					fBlockVec.addElement(fCurrentBlock);
				}

				fCurrentBlock	= null;
			}
		}
		/***
		 * XML タグの内容に着いて読み込む。
		 *
		 */
		public void characters(char ch[], int start, int length){
			String	tag	= getCurrentTagName();
			// SAX may split one text node across several calls, which is why every branch below
			// appends rather than assigns.
			String	val	= new String(ch, start, length);

			if( tag.equalsIgnoreCase( CTRL_TAG_ROWTABLE + TAG_SUBITEM_START ) ) {
				fRowtableStart += val;

			} else if ( tag.equalsIgnoreCase( CTRL_TAG_ROWTABLE + TAG_SUBITEM_END ) ){
				fRowtableEnd += val;

			} else if ( tag.equalsIgnoreCase( CTRL_TAG_ROW + TAG_SUBITEM_START ) ){
				fRowStart	+= val;

			} else if ( tag.equalsIgnoreCase( CTRL_TAG_ROW + TAG_SUBITEM_END ) ){
				fRowEnd		+= val;

				} else if ( tag.equalsIgnoreCase( CTRL_TAG_INTERLINES ) ) {
					fInterline += val;

			} else if ( tag.equalsIgnoreCase( CTRL_TAG_TITLE) ){
				fCurrentBlock.setTitle (fCurrentBlock.getTitle() + val);

			} else if ( tag.equalsIgnoreCase( CTRL_TAG_BUTTON_ENABLE) ){
				fCurrentBlock.setEnableButton(fCurrentBlock.getEnableButton() + val);
			} else if ( tag.equalsIgnoreCase( CTRL_TAG_BUTTON_DISABLE) ){
				fCurrentBlock.setDisableButton(fCurrentBlock.getDisableButton() + val);
			} else if ( tag.equalsIgnoreCase( CTRL_TAG_ITEM) ){
				// Text directly inside an item element is ignored.
				; // item タグ直下の文字列は使用しない
			} else if ( tag.equalsIgnoreCase( CTRL_TAG_ITEM_ENABLE) ){
				if( fCurrentItem instanceof JpbItem ){
					// The content grows by concatenation across calls; setEnabledContent then
					// rechecks whether the item is complete.
					val	= fCurrentItem.getEnabledContent() + val;
					fCurrentItem.setEnabledContent(val);
				}
			} else if ( tag.equalsIgnoreCase( CTRL_TAG_ITEM_DISABLE) ){
				if( fCurrentItem instanceof JpbItem ){
					val	= fCurrentItem.getDisabledContent() + val;
					fCurrentItem.setDisabledContent(val);
				}
			}
		}
	}

	/***************************************************************
	 * jpbcontrol.xml に対応するブロックを処理する
	 ***************************************************************/
	class Block {
		/* 各ブロック内の構成アイテムの行・列数を保持する */
		private int fRows;
		private int fCols;

		/* 各ブロック中のアイテムに（最低）一つ以上の選択可能なアイテムが
		 * 存在するとは true，存在しないなら false */
		private boolean fButtonFlag = false;

		/* 各ブロックのタイトルを保持する*/
		private String  fTitle;

		/* 選択可能な場合のボタンを表す */
		private String fEnabledButton;

		/* 選択不可な場合（マーク無し）のボタンを表す */
		private String fDisabledButton;

		/* ブロック内のアイテムリスト群 */
		private Vector	fItems;

		/*
		 * Constructor
		 */
		public Block(int idx, int rows, int cols){
			// rows and cols fix how many cells getBlockData fills; the items vector can hold more
			// or fewer entries than that.
			fRows	= rows;
			fCols	= cols;
			fTitle	= "";
			fEnabledButton  = "";
			fDisabledButton = "";

			fItems	= new Vector();
		}

		public Vector  getItems(){
			return fItems;
		}

		/**
		 * idx must be below getItems().size().
		 */
		public JpbItem	getItems(int idx){
			return (JpbItem)fItems.elementAt(idx);
		}

		public void addItem(JpbItem item){
			fItems.addElement(item);
		}

		protected String getEnableButton() {
			return fEnabledButton;
		}

		protected void setEnableButton(String s){
			fEnabledButton = s;
		}

		protected String getDisableButton() {
			return fDisabledButton;
		}

		protected void setDisableButton(String s){
			fDisabledButton = s;
		}

		protected String getTitle(){
			return fTitle;
		}

		protected void setTitle(String s){
			fTitle = s;
		}

		protected int getCols(){
			return fCols;
		}

		protected int getRows(){
			return fRows;
		}

		protected boolean getButtonFlag(){
			return fButtonFlag;
		}

		protected void setButtonFlag(boolean flag){
			fButtonFlag = flag;
		}

	}

	/**
	 * 一つのアイテムの中身を覚える
	 */
	class JpbItem{
		protected  boolean	fValid;				 // 有効か
		protected  String	fIdString;		// ID
		protected  String	fItemName;       // 項目名
		protected String	fEnabledContent; // ある場合の内容
		protected String	fDisableContent; // ない場合の内容
		protected String	fNoItem;
		protected String	fContent;        // コンテントは使わないが一応…
		/**
		 * The flag starts as false and is set only by checkContent.
		 */
		private boolean		fCurrentItemFlag; // enable と disable の両方の内容が揃ったか

		/**
		 * デフォルトコンストラクタ
		 */
		public JpbItem() {
			// Items start out invalid until setValid is called.
			this(false);
		}

		/**
		 * 指定の有効性ステータスのコンストラクタ
		 * @param	f	boolean		有効性
		 */
		public JpbItem(boolean f) {
			fValid			= f;

			fIdString		= "";
			fItemName       = "";
			fEnabledContent = "";
			fDisableContent = "";
			fContent        = "";
			fNoItem         = "";
		}

		private boolean	checkContent(){
			// Once the flag is true it stays true. For example, setting enable to "a" while
			// disable is still "" keeps it false; setting disable to "b" afterwards makes it true.
			if( !fCurrentItemFlag &&
				fEnabledContent.length() > 0 && fDisableContent.length() > 0 ){
					fCurrentItemFlag	= true;
			}

			return(fCurrentItemFlag);
		}

		/**
		 * 有効性ステータスを取り出す。
		 * @return	boolean		有効・無効
		 */
		public boolean	isValid(){
			return fValid;
		}
		/**
		 * 有効かのステータス設定メソッド
		 */
		public void		setValid(){
			setValid(true);
		}

		/**
		 * 有効かのステータス設定メソッド
		 * @param	f	boolean		有効か（true) or 無効か(false)
		 */
		public void		setValid(boolean f){
			fValid	= f;
		}

		/**
		 * ＩＤ文字列を取り出す。
		 * @return	String		ID
		 */
		public String	getIdString(){
			return fIdString;
		}

		/**
		 * ＩＤの設定
		 * @param	s	String
		 */
		public void		setIdString(String s){
			fIdString	= s;
		}

		/**
		 * 項目名を取り出す。
		 * @return	String		項目名
		 */
		public String	getItemName(){
			return fItemName;
		}

		/**
		 * 項目名の設定
		 * @param	s	String
		 */
		public void		setItemName(String s){
			fItemName= s;
		}

		/**
		 * enable の内容取得
		 * @return	String	ステートが enable の時の内容
		 */
		public String	getEnabledContent(){
			return	fEnabledContent;
		}

		/**
		 *	Enabled ステートの内容設定
		 * @param	s	String
		 */
		public void		setEnabledContent(String s){
			fEnabledContent	= s;

			checkContent();
		}

		/**
		 *	Disabled ステートの内容取得
		 * @return	String	ステートが Disabled の時の内容
		 */
		public String	getDisabledContent(){
			return	fDisableContent;
		}

		/**
		 *	Disabled ステートの内容設定
		 * @param	s	String
		 */
		public void		setDisabledContent(String s){
			fDisableContent	= s;

			checkContent();
		}

		public String	getContent(){
			return	fContent;
		}

		public void		setContent(String s){
			fContent	= s;
		}

		public String	getNoItem(){
			return	fNoItem;
		}

		public void		setNoItem(String s){
			fNoItem	= s;
		}

		public boolean	getItemExists(){
			return(fCurrentItemFlag);
		}
	}
}
