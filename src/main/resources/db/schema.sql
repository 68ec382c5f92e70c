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
-- ==== end mainwin ====

-- ==== area bgtask: background tasks and load test ====
-- ==== end bgtask ====

-- ==== area efiles: electronic archive and file transfer ====
-- ==== end efiles ====

-- ==== area messages: messages and push list ====
-- ==== end messages ====

-- ==== area rptcenter: report centre and report data models ====
-- ==== end rptcenter ====

-- ==== area databridge: data bridge ====
-- remote data-source service settings of this server (op 1034), one row seqid = 1
create table if not exists np_datasource_config (
  seqid         numeric primary key,
  allowconnect  varchar(1) default '0',
  allowips      varchar(2000),
  employeeids   varchar(2000),
  timeoutsecond numeric default 60
);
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
