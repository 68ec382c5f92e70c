-- System tables of the np server (PostgreSQL 15 + orafce). Column names as the code spells them.
-- Safe to run again: objects are created only when missing.

-- departments (the code reads them as pub_company: deptid = companyid)
create table if not exists pub_company (
  companyid        numeric(12) primary key,
  companyname      varchar(100) not null,
  companyopcode    varchar(40),
  parentcompanyid  numeric(12),
  selfflag         numeric(1) default 1,
  usestatus        numeric(1) default 1
);

-- users = employees; webpass = MD5 of the password applied md5count times (lower-case hex)
create table if not exists pub_employee (
  employeeid     numeric(12) primary key,
  opcode         varchar(40),
  employeename   varchar(60) not null,
  deptid         numeric(12),
  usestatus      numeric(1) default 1,
  webpass        varchar(64),
  md5count       numeric(3) default 1
);

create table if not exists np_role (
  roleid    numeric(12) primary key,
  opcode    varchar(40),
  rolename  varchar(60) not null
);

-- roles granted to an employee (the first one by roleid is active after login)
create table if not exists np_employee_role (
  employeeid  numeric(12) not null,
  roleid      numeric(12) not null,
  primary key (employeeid, roleid)
);

-- ops (screens): classname = the COpframe class, or stegeneral/mdegeneral/reportgeneral/dynreport/bireport
create table if not exists np_op (
  opid        numeric(12) primary key,
  opcode      varchar(40),
  opname      varchar(100) not null,
  classname   varchar(200),
  prodname    varchar(60),
  modulename  varchar(60)
);

create sequence if not exists np_role_op_seq;
create table if not exists np_role_op (
  roleopid  numeric(12) primary key default nextval('np_role_op_seq'),
  roleid    numeric(12) not null,
  opid      numeric(12) not null,
  unique (roleid, opid)
);

-- Ap values (access points) of a role's op
create sequence if not exists np_opap_seq;
create table if not exists np_op_ap (
  apid      numeric(12) primary key default nextval('np_opap_seq'),
  roleopid  numeric(12) not null,
  apname    varchar(200) not null,
  aptype    varchar(20),
  apvalue   varchar(2000)
);

-- server commands: command -> processor class (np.server.RequestProcessorAdapter)
create table if not exists np_service (
  command     varchar(200) primary key,
  classname   varchar(200) not null,
  prodname    varchar(60),
  modulename  varchar(60)
);

create table if not exists np_param (
  paramname   varchar(100) primary key,
  paramvalue  varchar(2000)
);

create sequence if not exists np_login_log_seq;
create table if not exists np_login_log (
  seqid        numeric(15) primary key default nextval('np_login_log_seq'),
  employeeid   varchar(40),
  logintime    timestamp(0) default localtimestamp(0),
  ip           varchar(60),
  mac          varchar(200),
  loginresult  varchar(1),
  message      varchar(200)
);

create sequence if not exists np_runop_log_seq;
create table if not exists np_runop_log (
  seqid       numeric(15) primary key default nextval('np_runop_log_seq'),
  employeeid  numeric(12),
  roleid      numeric(12),
  opid        numeric(12),
  action      varchar(10),
  logtime     timestamp(0) default localtimestamp(0),
  ip          varchar(60)
);

create table if not exists np_password_policy (
  seqid         numeric(12) primary key,
  minlength     numeric(3) default 0,
  ckdigit       numeric(1) default 0,
  ckletter      numeric(1) default 0,
  ckupperlower  numeric(1) default 0,
  cksymbol      numeric(1) default 0,
  checkmode     numeric(1) default 1
);

-- system dictionaries (drop-down options): sys_ddl.keyword -> sys_ddl_dtl rows
create table if not exists sys_ddl (
  sysid    numeric(12) primary key,
  keyword  varchar(100) not null unique,
  memo     varchar(200)
);
create table if not exists sys_ddl_dtl (
  sysid    numeric(12) not null,
  ddlid    numeric(12) not null,
  ddlname  varchar(100),
  primary key (sysid, ddlid)
);

-- change points of cached data (CachechangepointManager)
create table if not exists np_changepoint (
  cachename    varchar(100) not null,
  keyvalue     varchar(200) not null,
  changepoint  bigint not null,
  primary key (cachename, keyvalue)
);

-- a user's favourite ops ("我的功能")
create sequence if not exists np_my_op_seq;
create table if not exists np_my_op (
  seqid       numeric(15) primary key default nextval('np_my_op_seq'),
  employeeid  numeric(12) not null,
  opid        numeric(12) not null,
  unique (employeeid, opid)
);

-- the rules configured on a screen (Ruleenginee), by rule-type name
create sequence if not exists np_op_rule_seq;
create table if not exists np_op_rule (
  ruleid    numeric(12) primary key default nextval('np_op_rule_seq'),
  opid      numeric(12) not null,
  ruletype  varchar(100) not null,
  expr      varchar(4000)
);

-- the lookups (hov) that can be chosen in a screen's design (SelecthovHov)
create table if not exists np_hov (
  hovname    varchar(200) primary key,
  classname  varchar(200) not null
);

-- the run-op log as the log screen shows it (Runoplog_ste)
create or replace view np_runop_log_v as
  select l.seqid, l.employeeid, e.employeename, l.roleid, l.opid, o.opname, l.action, l.logtime, l.ip
    from np_runop_log l left join pub_employee e on e.employeeid = l.employeeid
         left join np_op o on o.opid = l.opid;

-- ==== area shared: tables several areas read (pub_goods, pub_customer) ====
create table if not exists pub_goods (
  goodsid    numeric(12) primary key,
  opcode     varchar(40),
  goodsname  varchar(200),
  goodstype  varchar(100),
  prodarea   varchar(200)
);

create table if not exists pub_customer (
  customid      numeric(12) primary key,
  customopcode  varchar(40),
  customname    varchar(200)
);
-- ==== end shared ====

-- ==== area framework: screen framework (issue: Screen framework faults) ====
-- ==== end framework ====

-- ==== area mainwin: main window and generic screen parts ====
-- addresses an APP logs in to, shown as QR codes (npclient.system.AppLoginDialog)
create table if not exists app_loginaddress_mangement (
  name  varchar(100) primary key,
  url   varchar(400) not null
);
-- set selections of a query condition "col,SET_<seqid>" (np.gui.control.CSetSelect): the user picks a
-- document of doctablename (doccolname shown, docrfcolname its key); the condition takes the
-- dtlcolname values of dtltablename rows whose dtlrfcolname is that key
create table if not exists np_setselect_def (
  seqid         numeric(12) primary key,
  defdesc       varchar(200),
  doctablename  varchar(100),
  doccolname    varchar(100),
  dtltablename  varchar(100),
  dtlcolname    varchar(100),
  docrfcolname  varchar(100),
  dtlrfcolname  varchar(100)
);
-- ==== end mainwin ====

-- ==== area bgtask: background tasks and load test ====
-- ==== end bgtask ====

-- ==== area efiles: electronic archive and file transfer ====
-- archive parameters: paramname '根目录' = folder of the archive on the server's disk
create table if not exists np_efiles_param (
  paramname   varchar(100) primary key,
  paramvalue  varchar(2000)
);

-- folders; dirid 0 = root (its own parent); comefrom 1 op, 2 independent
create sequence if not exists np_efiles_dir_seq;
create table if not exists np_efiles_dir (
  dirid          numeric(12) primary key,
  dirname        varchar(200) not null,
  diruri         varchar(2000),
  comefrom       numeric(1) default 2,
  opid           numeric(12),
  creemployeeid  numeric(12),
  credate        timestamp(0) default localtimestamp(0),
  parentdirid    numeric(12),
  limitsize      numeric(15)
);
create or replace view np_efiles_dir_v as
  select d.*, (select e.employeename from pub_employee e where e.employeeid = d.creemployeeid) creemployeename
    from np_efiles_dir d;

-- folder rights: authtype 1 role, 2 employee; each right "1" granted
create sequence if not exists np_efiles_dir_auth_seq;
create table if not exists np_efiles_dir_auth (
  seqid         numeric(15) primary key default nextval('np_efiles_dir_auth_seq'),
  dirid         numeric(12) not null,
  authtype      numeric(1) not null,
  roleid        numeric(12),
  employeeid    numeric(12),
  listfiles     numeric(1) default 0,
  createdir     numeric(1) default 0,
  deldir        numeric(1) default 0,
  createfile    numeric(1) default 0,
  modifyfile    numeric(1) default 0,
  previewfile   numeric(1) default 0,
  downloadfile  numeric(1) default 0,
  printfile     numeric(1) default 0,
  modifyauth    numeric(1) default 0
);
create or replace view np_efiles_dir_auth_v as
  select a.*, (select r.rolename from np_role r where r.roleid = a.roleid) rolename,
         (select e.employeename from pub_employee e where e.employeeid = a.employeeid) employeename
    from np_efiles_dir_auth a;

-- files of the archive and attachments of records share the file number sequence
create sequence if not exists np_efiles_file_seq;
create table if not exists np_efiles_file (
  fileid            numeric(15) primary key default nextval('np_efiles_file_seq'),
  dirid             numeric(12) not null,
  filename          varchar(500) not null,
  fileuri           varchar(2000),
  explain           varchar(2000),
  comefrom          numeric(1) default 2,
  opid              numeric(12),
  pkid              numeric(15),
  creemployeeid     numeric(12),
  credate           timestamp(0) default localtimestamp(0),
  modifyemployeeid  numeric(12),
  modifydate        timestamp(0),
  filetype          varchar(40),
  filesize          numeric(15),
  usestatus         numeric(1) default 1
);
create or replace view np_efiles_file_v as
  select f.*, (select e.employeename from pub_employee e where e.employeeid = f.creemployeeid) creemployeename,
         (select e.employeename from pub_employee e where e.employeeid = f.modifyemployeeid) modifyemployeename,
         cast(null as varchar(100)) classname, cast(null as varchar(200)) steclassname
    from np_efiles_file f;

-- search index of a file: pinyin initials of its name (rebuilt by 重建索引)
create table if not exists np_efiles_file_index (
  fileid  numeric(15) primary key,
  pinyin  varchar(1000)
);

-- a user's subscription to a folder's changes
create table if not exists np_efiles_dir_order (
  employeeid  numeric(12) not null,
  dirid       numeric(12) not null,
  orderflag   varchar(100),
  primary key (employeeid, dirid)
);

create sequence if not exists np_efiles_file_auth_seq;
create table if not exists np_efiles_file_auth (
  seqid         numeric(15) primary key default nextval('np_efiles_file_auth_seq'),
  fileid        numeric(15) not null,
  authtype      numeric(1) not null,
  roleid        numeric(12),
  employeeid    numeric(12),
  delfile       numeric(1) default 0,
  modifyfile    numeric(1) default 0,
  previewfile   numeric(1) default 0,
  downloadfile  numeric(1) default 0,
  printfile     numeric(1) default 0
);
create or replace view np_efiles_file_auth_v as
  select a.*, (select r.rolename from np_role r where r.roleid = a.roleid) rolename,
         (select e.employeename from pub_employee e where e.employeeid = a.employeeid) employeename
    from np_efiles_file_auth a;

-- ops whose records have attachments; tablename/pkcolname filled on save
create table if not exists np_efiles_op (
  opid       numeric(12) primary key,
  useefiles  numeric(1) default 1,
  tablename  varchar(100),
  pkcolname  varchar(100)
);
create or replace view np_efiles_op_v as
  select o.*, (select p.opname from np_op p where p.opid = o.opid) opname
    from np_efiles_op o;
create table if not exists np_efiles_op_class (
  opid          numeric(12) not null,
  classname     varchar(100) not null,
  steclassname  varchar(200) not null,
  primary key (opid, steclassname, classname)
);
-- attachments of a record (opid, pkid) of one ste (steclassname, its title)
create table if not exists np_efiles_op_file (
  fileid        numeric(15) primary key default nextval('np_efiles_file_seq'),
  opid          numeric(12) not null,
  pkid          numeric(15) not null,
  classname     varchar(100),
  steclassname  varchar(200),
  filename      varchar(500) not null,
  filesize      numeric(15),
  inputmanid    numeric(12),
  credate       timestamp(0) default localtimestamp(0),
  modifymanid   numeric(12),
  modifydate    timestamp(0)
);
-- filesize as text: the attachment list writes it back as "3KB"
create or replace view np_efiles_op_file_v as
  select f.fileid, f.opid, f.pkid, f.classname, f.steclassname, f.filename, cast(f.filesize as varchar(20)) filesize,
         f.inputmanid, f.credate, f.modifymanid, f.modifydate, (select e.employeename from pub_employee e where e.employeeid = f.inputmanid) inputmanname,
         (select e.employeename from pub_employee e where e.employeeid = f.modifymanid) modifymanname
    from np_efiles_op_file f;

-- download mirrors of the client's module jars: usestatus >= 2 usable, 3 default
create sequence if not exists np_download_mirror_seq;
create table if not exists np_download_mirror (
  mirrorid     numeric(12) primary key default nextval('np_download_mirror_seq'),
  mirrorname   varchar(100),
  downloadurl  varchar(500),
  usestatus    numeric(1) default 2
);
create table if not exists np_autharea (
  areaid    numeric(12) primary key,
  areaname  varchar(100) not null
);
create table if not exists np_download_mirror_autharea (
  mirrorid  numeric(12) not null,
  areaid    numeric(12) not null,
  primary key (mirrorid, areaid)
);
create or replace view np_download_mirror_autharea_v as
  select m.*, (select a.areaname from np_autharea a where a.areaid = m.areaid) areaname
    from np_download_mirror_autharea m;
-- the mirror screen's detail saves through the view; areaname is only shown
create or replace rule np_download_mirror_autharea_v_ins as on insert to np_download_mirror_autharea_v do instead
  insert into np_download_mirror_autharea(mirrorid, areaid) values (new.mirrorid, new.areaid);
create or replace rule np_download_mirror_autharea_v_upd as on update to np_download_mirror_autharea_v do instead
  update np_download_mirror_autharea set mirrorid = new.mirrorid, areaid = new.areaid
   where mirrorid = old.mirrorid and areaid = old.areaid;
create or replace rule np_download_mirror_autharea_v_del as on delete to np_download_mirror_autharea_v do instead
  delete from np_download_mirror_autharea where mirrorid = old.mirrorid and areaid = old.areaid;

-- module jars the client loads for an op's prodname/modulename (npclient:downloadmodules),
-- and the client's start jars (npclient:downloadlaunchers); the jars lie in WEB-INF/lib
create table if not exists np_module (
  prodname    varchar(60) not null,
  modulename  varchar(60) not null,
  clientjar   varchar(200) not null,
  primary key (prodname, modulename)
);
create table if not exists np_launcher (
  jarfilename  varchar(200) primary key
);
-- ==== end efiles ====

-- ==== area messages: messages and push list ====
-- ==== end messages ====

-- ==== area rptcenter: report centre and report data models ====
-- ==== end rptcenter ====

-- ==== area databridge: data bridge ====
-- ==== end databridge ====

-- ==== area qf: quick approval and workflow viewer ====
-- ==== end qf ====

-- ==== area classx: classification and zx screens ====
-- classification of goods and customers: class types, classes (tree by parentclassid), members, auto conditions
create table if not exists pub_goods_classtype (
  classtypeid  numeric(12) primary key,
  classtype    varchar(100),
  innertype    varchar(10),
  usestatus    numeric(1) default 1,
  inputmanid   numeric(12),
  credate      timestamp(0)
);
create sequence if not exists pub_goods_class_seq;
create table if not exists pub_goods_class (
  classid        numeric(12) primary key,
  classtypeid    numeric(12) not null,
  classno        varchar(100),
  classname      varchar(100),
  leafflag       numeric(1),
  parentclassid  numeric(12),
  inputmanid     numeric(12),
  credate        timestamp(0)
);
create table if not exists pub_goods_class_dtl (
  classid      numeric(12) not null,
  classtypeid  numeric(12) not null,
  goodsid      numeric(12) not null,
  primary key (classtypeid, goodsid)
);
create sequence if not exists pub_goods_class_autocond_seq;
create table if not exists pub_goods_class_autocond (
  seqid       numeric(12) primary key,
  classid     numeric(12) not null,
  autowheres  varchar(4000)
);

create table if not exists pub_custom_classtype (
  classtypeid  numeric(12) primary key,
  classtype    varchar(100),
  innertype    varchar(10),
  usestatus    numeric(1) default 1,
  inputmanid   numeric(12),
  credate      timestamp(0)
);
create sequence if not exists pub_custom_class_seq;
create table if not exists pub_custom_class (
  classid        numeric(12) primary key,
  classtypeid    numeric(12) not null,
  classno        varchar(100),
  classname      varchar(100),
  leafflag       numeric(1),
  parentclassid  numeric(12),
  inputmanid     numeric(12),
  credate        timestamp(0)
);
create table if not exists pub_custom_class_dtl (
  classid      numeric(12) not null,
  classtypeid  numeric(12) not null,
  customid     numeric(12) not null,
  primary key (classtypeid, customid)
);
create sequence if not exists pub_custom_class_autocond_seq;
create table if not exists pub_custom_class_autocond (
  seqid       numeric(12) primary key,
  classid     numeric(12) not null,
  autowheres  varchar(4000)
);

-- class types a role may not pick (PubgoodsclassHov, AssignGoodsclassDlg)
create table if not exists pub_role_goods_classtype (
  roleid       numeric(12) not null,
  classtypeid  numeric(12) not null,
  primary key (roleid, classtypeid)
);
-- ==== end classx ====

-- ==== area dbmon: database monitoring screens ====
-- ==== end dbmon ====

-- ==== area svradmin: server administration screens ====
-- ==== end svradmin ====

-- ==== area printing: printing ====
-- ==== end printing ====

-- ==== area others: web UI, JSON client, free pages, benchmark and demos ====
-- benchmark documents (ops 1012 测试T_SA_DOC, 1013 MDE性能T_SA_DOC_DTL); keys from <table>_seq
create sequence if not exists t_sa_doc_seq;
create table if not exists t_sa_doc (
  rsaid       numeric(12) primary key,
  docno       varchar(40),
  customname  varchar(100),
  credate     timestamp(0) default localtimestamp(0),
  total       numeric(14,2),
  memo        varchar(200)
);
create sequence if not exists t_sa_dtl_seq;
create table if not exists t_sa_dtl (
  rsadtlid   numeric(12) primary key,
  rsaid      numeric(12) not null,
  goodsname  varchar(100),
  goodsqty   numeric(14,3),
  price      numeric(14,4),
  total      numeric(14,2)
);
-- stock quantities of goods (np.gui.demo.DemoTableeditDialog)
create table if not exists bms_st_qty_lst (
  goodsid   numeric(12) primary key,
  goodsqty  numeric(14,3)
);
-- ==== end others ====
