/*
 * Constant JSON key strings for the messages the client and server exchange; all members are
 * String constants, with no behavior. Several constants share one wire string: PKG_TYPE,
 * CATEGORY_TYPE and TYPE are all "TYPE", and PAGE_NUM and FLOOR are both "NO". Code that reads or
 * writes a message goes by the string, so the constant name alone does not tell which field is
 * meant.
 */
package com.talvora.sdk.communication;

/**
 * 服务器与客户端交互时Json数据的Key定义
 * 
 */
public interface JSON_KEY {
	/**
	 * As interface fields, these are implicitly public, static and final whether or not the
	 * modifiers are written.
	 */
	final String ACCOUNT_NO = "ACCOUNT_NO";

	final String CARDBALANCE = "CARDBALANCE";

	final String BIRTHDAY = "BIRTHDAY";

	final String VERSINGNAME = "VERSINGNAME";

	final String VERSIONCODE = "VERSIONCODE";

	final String DEV_VER = "DEVVER";

	final String HOSTSVER = "HOSTSVER";

	/**
	 * Same string as CATEGORY_TYPE and TYPE below, so a single JSON object cannot hold a package
	 * type and a category type as separate fields.
	 */
	final String PKG_TYPE = "TYPE";

	final String PHOTO = "PHOTO";

	final String NICKNAME = "NICKNAME";

	final String APPFILESIZE = "APPFILESIZE";

	final String APPID = "APPID";
	final String APPPROVIDERNAME = "APPPROVIDERNAME";
	final String APPNAME = "APPNAME";
	final String APPPACKAGENAME = "APPPACKAGENAME";
	
	final String APPS = "APPS";
	final String APP = "APP";

	final String SCREENS = "SCREENS";

	final String ICONURL = "ICONURL";

	final String CODE = "CODE";

	final String STARRATING = "STARRATING";

	final String PLAYTIME = "PLAYTIME";

	/**
	 * 数组下标．
	 */
	final String INDEX = "INDEX";

	final String AMOUNT = "AMOUNT";

	final String TARGETACCOUNT = "TARGETACCOUNT";

	final String CARD_PWD = "CARD_PWD";

	/**
	 * token号的Key．
	 */
	final String TOKEN = "TOKEN";
	/**
	 * sn号
	 */
	final String SN = "SN";

	final String DESC = "DESC";

	/**
	 * NAS HOST的Key
	 */
	final String NASIP = "IP";

	/**
	 * NAS端口的Key
	 */
	final String NASPORT = "PORT";

	final String ARMORY = "ARMORY";

	/**
	 * 类别ID字段的Key．
	 */
	final String CATEGORY_ID = "ID";

	/**
	 * 类别TYPE字段的Key．
	 */
	final String CATEGORY_TYPE = "TYPE";

	/**
	 * 页码的Key
	 */
	final String PAGE_NUM = "NO";

	/**
	 * 每页记录数的Key
	 */
	final String PAGE_SIZE = "SIZE";

	/**
	 * 热门类目中页码的Key
	 */
	final String PAGE = "PAGE";

	/**
	 * 类目内容名称的Key
	 */
	final String NAME = "NAME";

	/**
	 * 类目内容类型的Key
	 */
	final String TYPE = "TYPE";

	/**
	 * 关键字字段的Key
	 */
	final String KEYWORD = "KEYWORD";

	/**
	 * Only the key name; the value stored under it is whatever URL the message carries.
	 */
	final String URL = "URL";

	/**
	 * Ack消息字段中，版本号的Key
	 */
	final String VER = "VER";

	/**
	 * 是否升级的KEY．
	 */
	final String UPDATEFLAG = "UPDATEFLAG";

	/**
	 * 应用描述
	 */
	final String APPDESCRIBE = "APPDESCRIBE";

	/**
	 * 下载次数
	 */
	final String DOWNLOAD_COUNT = "DOWNLOADCOUNT";

	/**
	 * 命令的Key．
	 */
	final String CMD = "CMD";

	/**
	 * 密码的Key．
	 */
	final String PASSWORD = "PASSWORD";

	final String RATINGCOUNT = "RATINGCOUNT";

	final String UPDATEDTIME = "UPDATEDTIME";

	final String CHILDRENCOUNT = "CHILDRENCOUNT";

	/**
	 * 节点信息的Key．
	 */
	final String NODES = "NODES";

	/**
	 * Tcs主机IP的Key．
	 */
	final String TCSIP = "TCSIP";

	/**
	 * Tcs端口的Key．
	 */
	final String TCSPORT = "TCSPORT";

	/**
	 * nas主机列表的Key．
	 */
	final String HOSTS = "HOSTS";

	/**
	 * 主机MD5校验码的Key．
	 */
	final String MD5 = "MD5";

	final String ICONDOWNLOADURL = "ICONDOWNLOADURL";

	final String RAIDERSURL = "RAIDERSURL";

	/**
	 * Comment
	 */
	final String COMMENTBYUSERNAME = "COMMENTBYUSERNAME";

	final String COMMENTTIME = "COMMENTTIME";

	final String COMMENTS = "COMMENTS";

	/**
	 * 排名变化
	 */
	final String RANKCHANG = "RANKCHANGE";

	final String TCSTYPE = "TCSTYPE";

	/**
	 * 目标版本号的Key．
	 */
	final String TARGETVERSIONCODE = "TARGETVERSIONCODE";

	/**
	 * 密码的Key，原密码
	 */
	final String OLD_PASSWD = "OLDPWD";

	/**
	 * 密码的Key，新密码
	 */
	final String NEW_PASSWD = "NEWPWD";

	final String LOCALE = "LOCALE";

	final String SEX = "SEX";

	/**
	 * The constant is named HEAD, but the key on the wire is "ICON".
	 */
	final String HEAD = "ICON";
	
	/**
	 * Shares "NO" with PAGE_NUM.
	 */
	public final static String FLOOR = "NO";
	
	final String CARD_NO ="CARD_NO";
	final String BALANCE = "BALANCE";
	final String FEE = "FEE";

}
