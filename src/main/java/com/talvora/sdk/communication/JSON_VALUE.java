/*
 * Constant values used in client–server JSON: command words, package-type tags, a protocol
 * version, the success code and numeric error codes. Most error kinds are int arrays with one code
 * per leading digit (10xxx, 40xxx, 50xxx, 70xxx) and a shared tail.
 * ServerException.createByServerCode scans those arrays to turn a code into a message. A few
 * single codes reuse the same number with different meanings, so the request that was sent decides
 * how a code is read.
 */
package com.talvora.sdk.communication;

/**
 * 服务器与客户端交互时Json数据的Value定义
 *
 */
public interface JSON_VALUE {
	final String ACCOUNT = "ACCOUNT";
	final String KEY = "KEY";
	final String APP = "APP";
	
	/**
	 * Typed as Object rather than String, so this value and the two below need a cast wherever a
	 * String is required; equals against a String still compares the text.
	 */
	public static final Object GETCOMMENTCOUNT = "GETCOMMENTCOUNT";
	
	public static final Object RECORDCOMMENT = "RECORDCOMMENT";
	
	public static final Object FINDCOMMENT = "FINDCOMMENT";
	
	/**
	 * Same number as CARDNUM_OR_CARDPASSWD_ERROR (40003), so which meaning applies depends on the
	 * command that got the reply.
	 */
	public static final int NEW_PASSWD_RULE_ERROR = 40003;

	public static final String SPECIAL = "Special";
	/**
	 * Token认证类错误，两种可能：客户端字段缺失/Token错误．
	 */
	public static final int[] TOKEN_ERROR = new int[]{40001,50001};

	/**
	 * 客户端请求内容格式错误
	 */
	public static final int[] CLIENT_REQUEST_FORMAT_ERROR = new int[] { 10005, 40005, 50005, 70005 };

	/**
	 * 客户端请求内容错误，两种可能：请求的命令字不存在/命令字后的请求内容缺失．
	 */
	public static final int[] CLIENT_REQUEST_CONTENT_ERROR = new int[] { 10006, 40006, 50006, 70006 };

	/**
	 * 客户端请求了未定义的命令当服务器返回这个错误代码的时候说明，客户端向服务器发送了一个未定义的命令
	 */
	public static final int[] CLIENT_REQUEST_UNDEFINED_CMD = new int[] { 10007, 40007, 50007, 70007 };

	/**
	 * 服务器数据库查询错误，SQL语句错误／字段缺失
	 */
	public static final int[] SERVER_DB_ERROR = new int[] { 10008, 40008, 50008, 70008 };

	/**
	 * 其他错误
	 */
	public static final int[] SERVER_OTHER_ERROR = new int[] { 10009, 40009, 50009, 70009 };

	/**
	 * TCS服务器不存在
	 */
	public static final int NO_SUCH_TCS = 10001;

	/**
	 * 服务器返回的当前请求成功．
	 */
	public static final int CODE_OK = 100;

	/**
	 * 版本号1.0
	 */
	public static final String VER_1_0 = "1.0";

	/**
	 * 请求热门详细信息的指令字
	 */
	public static final String TOPLIST = "Toplist";
        /**
	 * 请求推荐详细信息的指令字
	 */
	public static final String FRACTION = "Fraction";
	

	/**
	 * 摘要请求的指令字
	 */
	public static final String SUMMARY = "Summary";

	/**
	 * 类目请求的指令字
	 */
	public static final String CATEGORY = "Category";

	/**
	 * 包下载时，整包下载的Type字段表示
	 */
	public static final String PKG_TYPE_APK = "Integer";

	/**
	 * 包下载时，zip整包下载的Type字段表示
	 */
	public static final String PKG_TYPE_ZIP = "ZipInteger";

	/**
	 * 包下载时，增量下载的Type字段表示
	 */
	public static final String PKG_TYPE_INCREMENT_APK = "Fraction";
	
	/**
	 * 包下载时，zip压缩的增量下载的Type字段表示
	 */

	public static final String PKG_TYPE_INCREMENT_ZIP ="ZipFraction" ;
	
	public static final String GETNODE ="GETNODE";
	
	public static final String HOSTSREQUEST = "HOSTSREQUEST";
	
	public static final String ENCRYPTKEY ="ENCRYPTKEY";
	
	public static final String CHANGE_PASSWD = "CHANGEPWD";
	/**
	 * 根据关键字获得表字段
	 */
	public static final String FINDBYKEYWORD = "FINDBYKEYWORD";
	/**
	 * 检查更新的表字段
	 */
	public static final String FINDUPGRADE = "FINDUPGRADE";
	/**
	 * 获取加密密钥
	 */
	public static final String GETENCRYPTKEY ="GETENCRYPTKEY";
	/**
	 * 根据截屏获得表字段
	 */
	public static final String FINDSCREENSBYID = "FINDSCREENSBYID";
	/**
	 * 根据类型和ID获得表字段
	 */
	public static final String FINDBYID = "FINDBYID";
	/**
	 * 查询节点的子节点数
	 */
	public static final String GETCHILDRENCOUNT = "GETCHILDRENCOUNT";
	/**
	 * 根据id获得游戏的url
	 */
	public final static String GETURLBYID="GETURLBYID";
	/**
	 * 获取内容
	 */
	public final static String GETCONTENTS="GETCONTENTS";
	
	public final static String INTOACCOUNT="INTOACCOUNT";
	public final static String QUERYACCOUNT="QUERYACCOUNT";
	public final static String REGISTER="REGISTER";
	/**
	 * 根据hosts名称获取该hosts服务器的hosts文件的列表
	 */
	public final static String TCSREQUEST = "TCSREQUEST";
	
	public static final String SUM = "SUM";
	
	
	/**
	 * 账户不存在
	 */
	public final static int ACCOUNT_NOT_EXIST=40002;
	/**
	 * 安卓卡密码错误
	 */
	public final static int CARDNUM_OR_CARDPASSWD_ERROR=40003;
	/**
	 * 安卓卡卡内余额不足
	 */
	public final static int CARD_INSUFFICIENT_BALANDE=40004;
	
	/**旧密码错误*/
	public final static int OLD_PASSWD_ERROR = 40002;
	
}
