/*
 * Describes a data source. It is either local (localremote 0), going through a connection pool, or
 * remote, reached by URL with a user id and a password hash. equals compares only the kind, and
 * then the pool name for local sources or the URL for remote ones; the display name is ignored.
 */
package com.callebex.npserver.databridge.wrapper;

public class Datasourcewrap {
    /**
     * 数据源名称
     */
    public String dsname ;

    /**
     * 为0表示是本地；其他值表示远程服务器
     */
    public int localremote;

    /**
     * 远程服务器连接地址,也可以加端口号.类似"http://hostname:port"
     */
    public String remoteurl ;
    /**
     * 远程服务器上的userid
     */
    public String remoteuserid ;
    /**远程密码的md5值**/
    public String remotepasswordmd5 ;

    /**
     * 是否使用外部连接池，false则是连接池为本NPServer缺省连接池
     */
    public boolean extconnectpool ;

    /**
     * 连接池名称
     */
    public String connectpoolname;

    /**
     * Defaults: local, no external pool, a sample remote URL and empty credentials.
     */
    public Datasourcewrap() {
        dsname="未命名数据源";
        localremote=0;
        remoteurl="http://192.168.1.1:8088/npserver/clientrequest.do";

        remoteuserid = "";
        remotepasswordmd5 = "";

        //缺省不用外部连接池
      this.extconnectpool=false;
      this.connectpoolname="主连接";
   }

    public boolean equals(Object obj){
        if (obj==null)return false;
        if (!(obj instanceof Datasourcewrap))
            return false;
        Datasourcewrap dw=(Datasourcewrap)obj;
        // Different kinds are never equal. For example, two sources with the same URL compare
        // unequal if one of them is local.
        if (localremote!=dw.localremote)return false;

        if (localremote==0 ) {//本地
            return this.connectpoolname.equals(dw.connectpoolname);
        } else {
            return this.remoteurl.equals(dw.remoteurl);
        }
    }

    public String getConnectpoolname() {
        // Without an external pool this returns the fixed default pool name, whatever
        // connectpoolname holds.
        if (! extconnectpool)
            return "主连接";

        return connectpoolname;
    }

    /**
     * Copies every field, so this object becomes equal to ds under equals.
     */
    public void copyFrom(Datasourcewrap ds) {
        this.connectpoolname = ds.connectpoolname;
        this.dsname = ds.dsname;
        this.extconnectpool = ds.extconnectpool;
        this.localremote = ds.localremote;
        this.remotepasswordmd5 = ds.remotepasswordmd5;
        this.remoteurl = ds.remoteurl;
        this.remoteuserid = ds.remoteuserid;
    }
  @Override
  public String toString(){
    return "Datasourcewrap="+dsname;
  }
}
