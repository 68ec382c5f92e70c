/*
 * Holds one column's display settings as plain fields and converts them to and from
 * DBColumnDisplayInfo. createFromdbcolinfo and toDbcolinfo copy the same set of properties in
 * opposite directions, so a round trip keeps them. placeonform, placeonquery, calcsum,
 * willpopuphelp, helptext, allowcolumnresize, nulliszero, bottomLineBorder and nullable are
 * outside that set. They are reached only through this class's accessors, keep their declared
 * defaults after createFromdbcolinfo, and are not passed on by toDbcolinfo.
 */
package com.callebex.npclient.splitpage.comp;

import com.callebex.np.gui.control.DBColumnDisplayInfo;

//可存储的列信息
public class SaveableDbcolinfo {
    /**
     * Fields without a modifier are package-private, so other classes in this package can read and
     * write them directly without going through the setters.
     */
    String colname="";
    String coltype="";
    String title="";
    boolean ispk=false;
    String editcomptype="";
    boolean uppercase=false;
    boolean readonly=false;
    boolean withtime=false;
    boolean updateable=true;
    boolean yearmonth=false;
    boolean dbcolumn=true;
    boolean queryable=true;
    int numberscale=0;
    String seqname="";
    boolean focusable=true;
    String initvalue="";
    /**
     * hide is private yet is mapped both ways, while the private placeonform, placeonquery and
     * calcsum below are not mapped by either conversion.
     */
    private boolean hide=false;
    private boolean placeonform=false;
    private boolean placeonquery=false;
    private boolean calcsum=false;
    String numberdisplayformat="";
    boolean querymust=false;
    /**
     * Starts at -1, unlike numberscale, which starts at 0. createFromdbcolinfo replaces it with
     * the source column's width.
     */
    int tablecolumnwidth=-1;
    boolean hidetitleoncard=false;
    String subqueryopid="";//子查询操作定义
    boolean willpopuphelp=false;//是否弹出助手
    protected String helptext="";//帮助文本
    protected boolean allowcolumnresize=true;
    /**
     * Defaults to true. No conversion reads or writes it, so only setNulliszero changes it.
     */
    boolean nulliszero=true;
    //设置框下部线是否显示
    protected boolean bottomLineBorder=false;
    protected boolean nullable=true;




    //从字段信息上获得
    public static SaveableDbcolinfo createFromdbcolinfo(DBColumnDisplayInfo col) {
        // Starts from a fresh instance, so every field this method does not assign keeps its
        // declared default whatever the source holds.
        SaveableDbcolinfo rt=new SaveableDbcolinfo();
        rt.colname=col.getColname();
        rt.coltype=col.getColtype();
        rt.title=col.getTitle();
        rt.ispk=col.isIspk();
        rt.editcomptype=col.getEditcomptype();
        rt.uppercase=col.isUppercase();
        rt.readonly=col.isReadonly();
        rt.withtime=col.isWithtime();
        rt.updateable=col.isUpdateable();
        rt.yearmonth=col.isYearmonth();

        rt.dbcolumn=col.isDbcolumn();

        rt.queryable=col.isQueryable();

        rt.numberscale=col.getNumberscale();

        rt.seqname=col.getSeqname();
        rt.focusable=col.isFocusable();
        rt.initvalue=col.getInitvalue();
        rt.hide=col.isHide();
        // The source accessor is spelled getNumberDisplayformat, while this class's own pair is
        // getNumberdisplayformat and setNumberdisplayformat.
        rt.numberdisplayformat=col.getNumberDisplayformat();
        rt.querymust=col.isQuerymust();
        rt.tablecolumnwidth=col.getTablecolumnwidth();
        rt.hidetitleoncard=col.isHidetitleoncard();
        rt.subqueryopid=col.getSubqueryopid();
        return rt;
    }

    /**
     * Builds the result from name, type and title through the constructor, then applies the
     * remaining mapped properties one setter at a time. Each call yields a new object, so later
     * edits to this instance do not reach objects already returned.
     */
    public DBColumnDisplayInfo toDbcolinfo () {
        DBColumnDisplayInfo rt=new DBColumnDisplayInfo(colname,coltype,title);
        rt.setIspk(ispk);
        rt.setEditcomptype(editcomptype);
        rt.setUppercase(uppercase);
        rt.setReadonly(readonly);
        rt.setWithtime(withtime);
        rt.setUpdateable(updateable);
        rt.setYearmonth(yearmonth);

        rt.setDbcolumn(dbcolumn);
        rt.setQueryable(queryable);
        rt.setNumberscale(numberscale);
        rt.setSeqname(seqname);
        rt.setFocusable(focusable);
        rt.setInitvalue(initvalue);
        rt.setHide(hide);
        rt.setNumberDisplayformat(numberdisplayformat);
        rt.setQuerymust(querymust);
        rt.setTablecolumnwidth(tablecolumnwidth);
        rt.setHidetitleoncard(hidetitleoncard);
        rt.setSubqueryopid(subqueryopid);
        return rt;
    }

    public String getColname() {
        return colname;
    }

    /**
     * A changed name only takes effect in objects produced by later toDbcolinfo calls.
     */
    public void setColname(String colname) {
        this.colname = colname;
    }

    public String getColtype() {
        return coltype;
    }

    public void setColtype(String coltype) {
        this.coltype = coltype;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isIspk() {
        return ispk;
    }

    public void setIspk(boolean ispk) {
        this.ispk = ispk;
    }

    public String getEditcomptype() {
        return editcomptype;
    }

    public void setEditcomptype(String editcomptype) {
        this.editcomptype = editcomptype;
    }

    public boolean isUppercase() {
        return uppercase;
    }

    public void setUppercase(boolean uppercase) {
        this.uppercase = uppercase;
    }

    public boolean isReadonly() {
        return readonly;
    }

    public void setReadonly(boolean readonly) {
        this.readonly = readonly;
    }

    public boolean isWithtime() {
        return withtime;
    }

    public void setWithtime(boolean withtime) {
        this.withtime = withtime;
    }

    public boolean isUpdateable() {
        return updateable;
    }

    public void setUpdateable(boolean updateable) {
        this.updateable = updateable;
    }

    public boolean isYearmonth() {
        return yearmonth;
    }

    public void setYearmonth(boolean yearmonth) {
        this.yearmonth = yearmonth;
    }

    public boolean isDbcolumn() {
        return dbcolumn;
    }

    public void setDbcolumn(boolean dbcolumn) {
        this.dbcolumn = dbcolumn;
    }

    public boolean isQueryable() {
        return queryable;
    }

    public void setQueryable(boolean queryable) {
        this.queryable = queryable;
    }

    public int getNumberscale() {
        return numberscale;
    }

    public void setNumberscale(int numberscale) {
        this.numberscale = numberscale;
    }

    public String getSeqname() {
        return seqname;
    }

    public void setSeqname(String seqname) {
        this.seqname = seqname;
    }

    public boolean isFocusable() {
        return focusable;
    }

    public void setFocusable(boolean focusable) {
        this.focusable = focusable;
    }

    public String getInitvalue() {
        return initvalue;
    }

    public void setInitvalue(String initvalue) {
        this.initvalue = initvalue;
    }

    public boolean isHide() {
        return hide;
    }

    public void setHide(boolean hide) {
        this.hide = hide;
    }

    /**
     * Neither conversion copies placeonform, so a value set here lives only on this object.
     */
    public boolean isPlaceonform() {
        return placeonform;
    }

    public void setPlaceonform(boolean placeonform) {
        this.placeonform = placeonform;
    }

    public boolean isPlaceonquery() {
        return placeonquery;
    }

    public void setPlaceonquery(boolean placeonquery) {
        this.placeonquery = placeonquery;
    }

    /**
     * calcsum, like the two placement flags, is kept only here and dropped by toDbcolinfo.
     */
    public boolean isCalcsum() {
        return calcsum;
    }

    public void setCalcsum(boolean calcsum) {
        this.calcsum = calcsum;
    }

    public String getNumberdisplayformat() {
        return numberdisplayformat;
    }

    public void setNumberdisplayformat(String numberdisplayformat) {
        this.numberdisplayformat = numberdisplayformat;
    }

    public boolean isQuerymust() {
        return querymust;
    }

    public void setQuerymust(boolean querymust) {
        this.querymust = querymust;
    }

    /**
     * -1 is the untouched default. Any width read from a source column overwrites it.
     */
    public int getTablecolumnwidth() {
        return tablecolumnwidth;
    }

    public void setTablecolumnwidth(int tablecolumnwidth) {
        this.tablecolumnwidth = tablecolumnwidth;
    }

    public boolean isHidetitleoncard() {
        return hidetitleoncard;
    }

    public void setHidetitleoncard(boolean hidetitleoncard) {
        this.hidetitleoncard = hidetitleoncard;
    }

    public String getSubqueryopid() {
        return subqueryopid;
    }

    public void setSubqueryopid(String subqueryopid) {
        this.subqueryopid = subqueryopid;
    }

    /**
     * willpopuphelp and helptext exist only on this class, and toDbcolinfo ignores them.
     */
    public boolean isWillpopuphelp() {
        return willpopuphelp;
    }

    public void setWillpopuphelp(boolean willpopuphelp) {
        this.willpopuphelp = willpopuphelp;
    }

    public String getHelptext() {
        return helptext;
    }

    public void setHelptext(String helptext) {
        this.helptext = helptext;
    }

    /**
     * allowcolumnresize defaults to true and is not carried by either conversion.
     */
    public boolean isAllowcolumnresize() {
        return allowcolumnresize;
    }

    public void setAllowcolumnresize(boolean allowcolumnresize) {
        this.allowcolumnresize = allowcolumnresize;
    }

    public boolean isNulliszero() {
        return nulliszero;
    }

    public void setNulliszero(boolean nulliszero) {
        this.nulliszero = nulliszero;
    }

    public boolean isBottomLineBorder() {
        return bottomLineBorder;
    }

    public void setBottomLineBorder(boolean bottomLineBorder) {
        this.bottomLineBorder = bottomLineBorder;
    }

    /**
     * nullable, like bottomLineBorder, is unmapped, so it starts true on every instance made by
     * createFromdbcolinfo.
     */
    public boolean isNullable() {
        return nullable;
    }

    public void setNullable(boolean nullable) {
        this.nullable = nullable;
    }
}
