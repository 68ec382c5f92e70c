/*
 * Loads every icon once, when this class is first initialized, from whichever skin
 * SkinFactory.getDefault returns at that moment. With SkinFactory.defaultskin left at "default",
 * that is DefaultSkin, which looks each file name up under its "defaultskin/icons/" prefix through
 * IconsFactory. Because the fields are static initializers, changing SkinFactory.defaultskin after
 * this class has been touched does not reload any icon. Callers such as HovIconLabel read the
 * fields directly.
 */
package com.callebex.nfn.gui.resource;

import com.callebex.nfn.gui.skin.SkinFactory;

import javax.swing.Icon;

/**
 * DemoSkin.main reads each public field of this class by reflection, which is enough to force this
 * initialization and so load every icon listed here.
 */
public class IconsResource {

	 /**
	  * Fields initialize in textual order, and the first one triggers SkinFactory's static block,
	  * which builds both skins before this lookup runs. Each later line repeats the getDefault map
	  * lookup rather than caching the skin.
	  */
	 public static Icon accept = SkinFactory.getDefault().getIcon("accept.png");
	 /**
	  * add and addvoucher further down both load "addvoucher.png", so they are two separate loads
	  * of the same file.
	  */
	 public static Icon add = SkinFactory.getDefault().getIcon("addvoucher.png");
	 public static Icon redo = SkinFactory.getDefault().getIcon("redo.png");

	 public static Icon undo = SkinFactory.getDefault().getIcon("undo.png");
	 public static Icon list = SkinFactory.getDefault().getIcon("list.png");

	 public static Icon copyvoucher = SkinFactory.getDefault().getIcon("wake_up.png");
	 public static Icon calculator = SkinFactory.getDefault().getIcon
	 ("calculator.png");
	 public static Icon cancel = SkinFactory.getDefault().getIcon("cancel.png");
	 public static Icon coins = SkinFactory.getDefault().getIcon("coins.png");
	 public static Icon chartbar = SkinFactory.getDefault().getIcon("chart_bar.png");
	 public static Icon calendar16 = SkinFactory.getDefault().getIcon("calendar16.png");
	 public static Icon config = SkinFactory.getDefault().getIcon("config.png");
	 public static Icon delete = SkinFactory.getDefault().getIcon("delete.png");
	 public static Icon detail = SkinFactory.getDefault().getIcon("detail.png");
	 public static Icon down = SkinFactory.getDefault().getIcon("down.png");
	 public static Icon edit = SkinFactory.getDefault().getIcon("edit.png");
	 public static Icon error = SkinFactory.getDefault().getIcon("error.png");
	 public static Icon error16 = SkinFactory.getDefault().getIcon("error16.png");
	 public static Icon first = SkinFactory.getDefault().getIcon("first.png");
	 public static Icon last = SkinFactory.getDefault().getIcon("last.png");

	 public static Icon prior = SkinFactory.getDefault().getIcon("prior.png");
	 public static Icon next = SkinFactory.getDefault().getIcon("next.png");

	 /**
	  * The field cannot be called new because that is a Java keyword.
	  */
	 public static Icon newicon = SkinFactory.getDefault().getIcon("new.png");
	 public static Icon ok = SkinFactory.getDefault().getIcon("ok.png");
	 public static Icon ok16 = SkinFactory.getDefault().getIcon("ok16.png");
	 
	 public static Icon print = SkinFactory.getDefault().getIcon("print.png");
	 public static Icon printpreview = SkinFactory.getDefault().getIcon("printpreview.png");
	 public static Icon query = SkinFactory.getDefault().getIcon("query.png");

	 public static Icon save = SkinFactory.getDefault().getIcon("save.png");
	 public static Icon saveblue = SkinFactory.getDefault().getIcon("saveblue.png");
	 /**
	  * The field name drops the underscore that the file name "save_all.png" keeps, so search for
	  * the file name when looking for the resource.
	  */
	 public static Icon saveall = SkinFactory.getDefault().getIcon("save_all.png");
	 public static Icon up = SkinFactory.getDefault().getIcon("up.png");

	 public static Icon check = SkinFactory.getDefault().getIcon("check.png");


	 public static Icon encrypted32 = SkinFactory.getDefault().getIcon("encrypted32.png");
	 public static Icon encrypted16 = SkinFactory.getDefault().getIcon("encrypted16.png");
	 public static Icon unlock16 = SkinFactory.getDefault().getIcon("unlock16.png");
	 public static Icon unlock32 = SkinFactory.getDefault().getIcon("unlock32.png");
	 public static Icon folderopen = SkinFactory.getDefault().getIcon("folder-opened.png");
	 public static Icon folder = SkinFactory.getDefault().getIcon("folder.png");
	 public static Icon greencircle = SkinFactory.getDefault().getIcon("greencircle.png");
	 /**
	  * The file name is mixed case; resource lookups are case-sensitive inside a jar, so the file
	  * on disk must match this spelling exactly.
	  */
	 public static Icon unreadflag = SkinFactory.getDefault().getIcon("unreadFlag.png");
	 /**
	  * switch is a Java keyword, so the field takes an icon suffix.
	  */
	 public static Icon switchicon = SkinFactory.getDefault().getIcon("switch.png");
	 public static Icon chartorg = SkinFactory.getDefault().getIcon("chart_organisation.png");
	 public static Icon offset = SkinFactory.getDefault().getIcon("offset.png");
	 public static Icon add_line = SkinFactory.getDefault().getIcon("addline.png");
	 /**
	  * del_line and add_line map to "deleteline.png" and "addline.png", whose spellings differ
	  * from the field names.
	  */
	 public static Icon del_line = SkinFactory.getDefault().getIcon("deleteline.png");
	 public static Icon showref = SkinFactory.getDefault().getIcon("showref.png");
	 public static Icon expand = SkinFactory.getDefault().getIcon("expand.png");
	 public static Icon unexpand = SkinFactory.getDefault().getIcon("unexpand.png");
	 public static Icon export = SkinFactory.getDefault().getIcon("export.png");
	 /**
	  * import is a Java keyword, so the field is named importer.
	  */
	 public static Icon importer = SkinFactory.getDefault().getIcon("import.png");
	 public static Icon insertentry = SkinFactory.getDefault().getIcon("insertentry.png");
	 public static Icon modifyentry = SkinFactory.getDefault().getIcon("modifyentry.png");
	 public static Icon serrchvoucher = SkinFactory.getDefault().getIcon("serrchvoucher.png");
	 public static Icon balance = SkinFactory.getDefault().getIcon("balance.png");
	 public static Icon showcard = SkinFactory.getDefault().getIcon("showcard.png");
	 public static Icon clearpwd = SkinFactory.getDefault().getIcon("clearpwd.png");
	 public static Icon addvoucher = SkinFactory.getDefault().getIcon("addvoucher.png");
	 public static Icon accountclose = SkinFactory.getDefault().getIcon("accountclose.png");
	 public static Icon accountunclose = SkinFactory.getDefault().getIcon("accountunclose.png");
	 public static Icon seevoucher = SkinFactory.getDefault().getIcon("seevoucher.png");
	 public static Icon autotrans = SkinFactory.getDefault().getIcon("autotrans.png");
	 public static Icon batchtrans = SkinFactory.getDefault().getIcon("batchtrans.png");
	 public static Icon batchmodify = SkinFactory.getDefault().getIcon("batchmodify.png");
	 public static Icon split = SkinFactory.getDefault().getIcon("split.png");
	 public static Icon cashsign = SkinFactory.getDefault().getIcon("cashsign.png");
	 /**
	  * cashunsign loads "unsign.png", not a file named after the field.
	  */
	 public static Icon cashunsign = SkinFactory.getDefault().getIcon("unsign.png");
	 public static Icon vouchercheck = SkinFactory.getDefault().getIcon("vouchercheck.png");
	 public static Icon voucheruncheck = SkinFactory.getDefault().getIcon("voucheruncheck.png");
	 public static Icon voucherapprove = SkinFactory.getDefault().getIcon("voucherapprove.png");
	 public static Icon voucherunapprove = SkinFactory.getDefault().getIcon("voucherunapprove.png");
	 public static Icon recvoucher = SkinFactory.getDefault().getIcon("recvoucher.png");
	 public static Icon unrecvoucher = SkinFactory.getDefault().getIcon("unrecvoucher.png");
	 public static Icon checkaccountclose = SkinFactory.getDefault().getIcon("checkaccountclose.png");
	 public static Icon stopuse = SkinFactory.getDefault().getIcon("stopuse.png");
	 public static Icon startuse = SkinFactory.getDefault().getIcon("startuse.png");
	 public static Icon authorize = SkinFactory.getDefault().getIcon("authorize.png");
	 public static Icon groupauthorize = SkinFactory.getDefault().getIcon("groupauthorize.png");
	 public static Icon voucheradjust = SkinFactory.getDefault().getIcon("voucheradjust.png");
	 public static Icon autoadjust = SkinFactory.getDefault().getIcon("autoadjust.png");
	 public static Icon manadjust = SkinFactory.getDefault().getIcon("manadjust.png");
	 public static Icon upload = SkinFactory.getDefault().getIcon("upload.png");
	 public static Icon download = SkinFactory.getDefault().getIcon("download.png");
	 public static Icon recalc = SkinFactory.getDefault().getIcon("recalc.png");
	 public static Icon datapublish = SkinFactory.getDefault().getIcon("datapublish.png");
	 public static Icon design = SkinFactory.getDefault().getIcon("design.png");
	 public static Icon showdata = SkinFactory.getDefault().getIcon("showdata.png");
	 public static Icon addaccount = SkinFactory.getDefault().getIcon("addaccount.png");
	 public static Icon addsubaccount = SkinFactory.getDefault().getIcon("addsubaccount.png");
	 public static Icon haveunrec = SkinFactory.getDefault().getIcon("haveunrec.png");
	 public static Icon nohaveunrec = SkinFactory.getDefault().getIcon("nohaveunrec.png");
	 public static Icon approve = SkinFactory.getDefault().getIcon("approve.png");
	 public static Icon readdata = SkinFactory.getDefault().getIcon("readdata.png");
	 public static Icon bgjtzjff = SkinFactory.getDefault().getIcon("bgjtzjff.png");
	 public static Icon tzjtzj = SkinFactory.getDefault().getIcon("tzjtzj.png");
	 public static Icon jtbyzj = SkinFactory.getDefault().getIcon("jtbyzj.png");
	 public static Icon sybmbd = SkinFactory.getDefault().getIcon("sybmbd.png");
	 public static Icon yzjs = SkinFactory.getDefault().getIcon("yzjs.png");
	 public static Icon yzzj = SkinFactory.getDefault().getIcon("yzzj.png");
	 public static Icon zcjs = SkinFactory.getDefault().getIcon("zcjs.png");
	 /**
	  * HovIconLabel passes this icon to its JLabel constructor, so it is the picture shown beside
	  * each lookup field.
	  */
	 public static Icon hovicon = SkinFactory.getDefault().getIcon("hovsearch.png");
	 /**
	  * uploadfile uses "search.png", a different file from the "hovsearch.png" behind hovicon.
	  */
	 public static Icon uploadfile = SkinFactory.getDefault().getIcon("search.png");
}
