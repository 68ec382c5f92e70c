-- System tables of the np server (PostgreSQL 15 + orafce). Column names as the code spells them.
-- Safe to run again: objects are created only when missing.

-- departments (the code reads them as pub_company: deptid = companyid)
create table if not exists pub_company (
  companyid        numeric(12) primary key,
  companyname      varchar(100) not null,
  companyopcode    varchar(40),
  parentcompanyid  numeric(12),
  selfflag         numeric(1) default 1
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

-- ==== area framework: screen framework ====
-- keys of new goods and customers (ops 1007, 1004) left empty
create sequence if not exists pub_goods_seq;
create sequence if not exists pub_customer_seq;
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
-- background tasks (com.callebex.bgtask): services from <np.home>/WEB-INF/classes/timer/*.jar,
-- their default parameters, tasks with their real parameters, run instances and their logs
create sequence if not exists np_task_service_seq;
create table if not exists np_task_service (
  serviceid     numeric(12) primary key,
  servicename   varchar(200),
  describ       varchar(500),
  classname     varchar(300),
  inputmanid    numeric(12),
  credate       timestamp(0),
  servicetype   numeric(1) default 0,
  lastmodified  timestamp(0)
);
create or replace view np_task_service_v as
  select serviceid, servicename, describ, classname, inputmanid, credate, servicetype, lastmodified
    from np_task_service;

create sequence if not exists np_task_service_param_seq;
create table if not exists np_task_service_defualtparam (
  paramid       numeric(12) primary key,
  serviceid     numeric(12) not null,
  paramname     varchar(100),
  paramvalue    varchar(2000),
  paramtype     numeric(1),
  paramdescrib  varchar(500),
  nullable      numeric(1)
);
create or replace view np_task_service_defualtparam_v as
  select paramid, serviceid, paramname, paramvalue, paramtype, paramdescrib, nullable
    from np_task_service_defualtparam;

create sequence if not exists np_task_seq;
create table if not exists np_task (
  taskid          numeric(12) primary key,
  serviceid       numeric(12),
  taskname        varchar(200),
  taskdescrib     varchar(500),
  usestatus       numeric(1) default 0,
  runtype         numeric(1),
  begintime       timestamp(0),
  runtime         varchar(20),
  intervaltime    varchar(20),
  weeks           varchar(40),
  days            varchar(200),
  redoflag        numeric(1),
  validitytime    varchar(20),
  validitydays    numeric(5),
  nexttime        timestamp(0),
  lasttime        timestamp(0),
  lastfinishtime  timestamp(0),
  resultstatus    numeric(2),
  resultmsg       varchar(2000)
);
create or replace view np_task_v as
  select t.*, s.servicename, s.describ servicedescrib, s.classname
    from np_task t left join np_task_service s on s.serviceid = t.serviceid;

create sequence if not exists np_task_service_realparam_seq;
create table if not exists np_task_service_realparam (
  seqid       numeric(12) primary key,
  paramid     numeric(12),
  serviceid   numeric(12),
  taskid      numeric(12),
  paramvalue  varchar(2000)
);
create or replace view np_task_service_realparam_v as
  select r.seqid, r.paramid, r.serviceid, r.taskid, r.paramvalue, d.paramname, d.paramtype,
         d.paramdescrib, d.nullable, s.servicetype
    from np_task_service_realparam r left join np_task_service_defualtparam d on d.paramid = r.paramid
         left join np_task_service s on s.serviceid = r.serviceid;

-- runtime is the third column: the instance screen sets today's range on query condition 2
create sequence if not exists np_task_instance_doc_seq;
create table if not exists np_task_instance_doc (
  instanceid   numeric(12) primary key,
  taskid       numeric(12),
  runtime      timestamp(0),
  serviceid    numeric(12),
  runstatus    numeric(5),
  realruntime  timestamp(0),
  finishtime   timestamp(0)
);
create table if not exists np_task_instance_doc_tmp (
  instanceid  numeric(12) primary key
);
create or replace view np_task_instance_doc_v as
  select a.instanceid, a.taskid, a.runtime, a.serviceid, a.runstatus, a.realruntime, a.finishtime, t.taskname
    from np_task_instance_doc a left join np_task t on t.taskid = a.taskid;

create sequence if not exists np_task_instance_dtl_seq;
create table if not exists np_task_instance_dtl (
  logid       numeric(15) primary key,
  loglevel    numeric(1),
  message     varchar(4000),
  credate     timestamp(0),
  instanceid  numeric(12),
  ismanual    numeric(1),
  host        varchar(100)
);
create or replace view np_task_instance_dtl_v as
  select logid, loglevel, message, credate, instanceid, ismanual, host from np_task_instance_dtl;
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
-- a message: touserid and togroupid are comma lists of ids; usestatus 1 draft, 2 sent
create sequence if not exists np_message_seq;
create table if not exists np_message (
  msgid       numeric(15) primary key,
  fromuserid  numeric(12),
  fromroleid  numeric(12),
  touserid    varchar(2000),
  togroupid   varchar(2000),
  msg         varchar(4000),
  usestatus   numeric(1),
  senddate    timestamp(0)
);

-- one row a receiver of a sent message; usestatus 2 new, 3 read
create sequence if not exists np_message_received_seq;
create table if not exists np_message_received (
  seqid      numeric(15) primary key default nextval('np_message_received_seq'),
  msgid      numeric(15) not null references np_message(msgid) on delete cascade,
  touserid   numeric(12) not null,
  usestatus  numeric(1) default 2,
  unique (msgid, touserid)
);

create or replace view np_message_received_v as
  select r.seqid, r.msgid, r.touserid, m.fromuserid, e.employeename as fromusername, m.msg, r.usestatus,
         m.senddate
    from np_message_received r join np_message m on m.msgid = r.msgid
         left join pub_employee e on e.employeeid = m.fromuserid;

create or replace view np_message_send_v as
  select msgid, fromuserid, fromroleid, touserid, togroupid, msg, usestatus, senddate
    from np_message where usestatus = 2;

create or replace view np_message_admin_v as
  select msgid, fromuserid, fromroleid, touserid, togroupid, msg, usestatus, senddate
    from np_message where usestatus = 2;

-- groups of receivers: type 1 = shared with all users, else only its owner (userid) sees it
create sequence if not exists np_message_group_seq;
create table if not exists np_message_group (
  groupid    numeric(12) primary key,
  opcode     varchar(40),
  groupname  varchar(100),
  type       numeric(1) default 0,
  userid     numeric(12)
);

create table if not exists np_message_group_user (
  groupid  numeric(12) not null references np_message_group(groupid) on delete cascade,
  userid   numeric(12) not null,
  primary key (groupid, userid)
);

create or replace view np_message_group_user_v as
  select g.groupid, g.userid, e.employeename, e.opcode, e.deptid, c.companyname as deptname
    from np_message_group_user g join pub_employee e on e.employeeid = g.userid
         left join pub_company c on c.companyid = e.deptid;

-- pushes (我的任务): a push counts the rows of tablename (the table of its op callopid) with wheres,
-- which may hold <当前人员ID> <当前部门ID> <当前角色ID> <当前核算单元ID>; level 1/2/3
create table if not exists np_push (
  pushid     numeric(12) primary key,
  pushname   varchar(100) not null,
  level      numeric(1) default 3,
  callopid   numeric(12),
  tablename  varchar(100),
  wheres     varchar(2000)
);

create table if not exists np_role_push (
  roleid  numeric(12) not null,
  pushid  numeric(12) not null references np_push(pushid) on delete cascade,
  primary key (roleid, pushid)
);

create or replace view np_role_push_v as
  select rp.roleid, r.rolename, rp.pushid, p.pushname
    from np_role_push rp join np_role r on r.roleid = rp.roleid join np_push p on p.pushid = rp.pushid;
-- ==== end messages ====

-- ==== area rptcenter: report centre and report data models ====
-- report centre: reports (id = the report file's uuid) and folders (dirid = the folder's dirid.txt)
create table if not exists np_rptcent (
  id           varchar(64) primary key,
  inputmanid   numeric(12),
  credate      timestamp,
  modifymanid  numeric(12),
  modifydate   timestamp
);
create or replace view np_rptcent_v as
  select r.id, r.inputmanid, e1.employeename inputmanname, r.modifymanid, e2.employeename modifymanname,
         r.credate, r.modifydate
    from np_rptcent r left join pub_employee e1 on e1.employeeid = r.inputmanid
         left join pub_employee e2 on e2.employeeid = r.modifymanid;

create table if not exists np_rptcent_dir (
  dirid       varchar(64) primary key,
  inputmanid  numeric(12),
  credate     timestamp
);

-- authtype 1 = role, 2 = employee; flags '1' = yes
create sequence if not exists np_rptcent_dir_auth_seq;
create table if not exists np_rptcent_dir_auth (
  seqid       numeric(12) primary key,
  dirid       varchar(64) not null,
  authtype    numeric(1) not null,
  roleid      numeric(12),
  employeeid  numeric(12),
  masterflag  varchar(1),
  queryflag   varchar(1),
  exportflag  varchar(1)
);
create or replace view np_rptcent_dir_auth_v as
  select a.*, e.employeename, r.rolename
    from np_rptcent_dir_auth a left join pub_employee e on e.employeeid = a.employeeid
         left join np_role r on r.roleid = a.roleid;

create sequence if not exists np_rptcent_auth_seq;
create table if not exists np_rptcent_auth (
  seqid       numeric(12) primary key,
  id          varchar(64) not null,
  dirid       varchar(64),
  authtype    numeric(1) not null,
  roleid      numeric(12),
  employeeid  numeric(12),
  queryflag   varchar(1),
  editflag    varchar(1),
  delflag     varchar(1),
  exportflag  varchar(1)
);
create or replace view np_rptcent_auth_v as
  select a.*, e.employeename, r.rolename
    from np_rptcent_auth a left join pub_employee e on e.employeeid = a.employeeid
         left join np_role r on r.roleid = a.roleid;

create sequence if not exists np_rptcent_style_auth_seqid;
create table if not exists np_rptcent_style_auth (
  seqid       numeric(12) primary key,
  id          varchar(64) not null,
  stylename   varchar(200) not null,
  authtype    numeric(1) not null,
  roleid      numeric(12),
  employeeid  numeric(12),
  queryflag   varchar(1)
);
create or replace view np_rptcent_style_auth_v as
  select a.*, e.employeename, r.rolename
    from np_rptcent_style_auth a left join pub_employee e on e.employeeid = a.employeeid
         left join np_role r on r.roleid = a.roleid;

-- pivot styles attached to an op (dtlflag '1' = the detail table of a master/detail screen)
create sequence if not exists np_op_style_seq;
create table if not exists np_op_style (
  styleid     numeric(12) primary key,
  opid        varchar(40) not null,
  stylename   varchar(200) not null,
  dtlflag     varchar(1),
  inputmanid  numeric(12),
  credate     timestamp
);
create sequence if not exists np_op_style_auth_seq;
create table if not exists np_op_style_auth (
  authid      numeric(12) primary key,
  styleid     numeric(12) not null,
  authtype    numeric(1) not null,
  roleid      numeric(12),
  employeeid  numeric(12),
  queryflag   varchar(1),
  modifyflag  varchar(1),
  delflag     varchar(1)
);
create or replace view np_op_style_auth_v as
  select a.*, e.employeename, r.rolename
    from np_op_style_auth a left join pub_employee e on e.employeeid = a.employeeid
         left join np_role r on r.roleid = a.roleid;

-- Chinese names of tables and columns (result columns made from a table; Word-to-table builder writes them)
create table if not exists sys_table_cn (
  tablename  varchar(64) primary key,
  cnname     varchar(200)
);
create table if not exists sys_column_cn (
  tablename  varchar(64) not null,
  colname    varchar(64) not null,
  cnname     varchar(200),
  cntitle    varchar(200),
  primary key (tablename, colname)
);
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
-- flows of an op (qf.common.Qf and its parts; qf.server.QfdbFactory stores them)
create sequence if not exists np_qf_seq;
create table if not exists np_qf (
  pid                    numeric(12) primary key default nextval('np_qf_seq'),
  opid                   numeric(12) not null,
  pname                  varchar(100),
  usestatus              varchar(1) default '1',
  autostart              varchar(1) default '0',
  failtreatetype         varchar(20),
  failtreate             varchar(2000),
  successtreatetype      varchar(20),
  successtreate          varchar(2000),
  sndmsgflag             varchar(1),
  sndmsgcolname          varchar(60),
  deptidcolname          varchar(60),
  dbtablename            varchar(60),
  entryid                numeric(12),
  rollbackapprovewheres  varchar(2000)
);
create sequence if not exists np_qf_node_seq;
create table if not exists np_qf_node (
  nodeid     numeric(12) primary key default nextval('np_qf_node_seq'),
  pid        numeric(12) not null,
  opid       numeric(12),
  levelid    numeric(4) not null,
  entrycond  varchar(2000),
  entrydesc  varchar(2000),
  useflag    varchar(1) default '1'
);
create sequence if not exists np_qf_action_seq;
create table if not exists np_qf_action (
  actionid       numeric(12) primary key default nextval('np_qf_action_seq'),
  nodeid         numeric(12) not null,
  pid            numeric(12),
  opid           numeric(12),
  actionname     varchar(20) not null,
  actionuseflag  varchar(1),
  hotkey         varchar(20),
  hotkeycontrol  varchar(20)
);
-- authtype 1: employee, 2: role
create sequence if not exists np_qf_node_auth_seq;
create table if not exists np_qf_node_auth (
  authid      numeric(12) primary key default nextval('np_qf_node_auth_seq'),
  nodeid      numeric(12) not null,
  pid         numeric(12),
  opid        numeric(12),
  authtype    varchar(1),
  roleid      numeric(12),
  employeeid  numeric(12)
);
create or replace view np_qf_node_auth_v as
  select a.authid, a.nodeid, a.pid, a.opid, a.authtype, a.roleid, r.rolename, a.employeeid, e.employeename
    from np_qf_node_auth a left join np_role r on r.roleid = a.roleid
         left join pub_employee e on e.employeeid = a.employeeid;
create sequence if not exists np_qf_data_seq;
create table if not exists np_qf_data (
  dataid        numeric(12) primary key default nextval('np_qf_data_seq'),
  pid           numeric(12) not null,
  opid          numeric(12),
  dataitemname  varchar(100),
  sql           varchar(4000)
);
create sequence if not exists np_qf_disable_action_seq;
create table if not exists np_qf_disable_action (
  seqid    varchar(20) primary key,
  pid      numeric(12) not null,
  command  varchar(200)
);

-- running flows (qf.server.QfProcessor): one instance per document and flow; statusflag 0 triggered,
-- 1 running, 2 ended; qfusestatus 1 waiting, 2 passed or no approval needed, 3 refused, 5 returned
-- (may be sent again). A step without actionname is the node the instance waits at.
create sequence if not exists np_qf_instance_seq;
create table if not exists np_qf_instance (
  instid       numeric(15) primary key default nextval('np_qf_instance_seq'),
  pid          numeric(12) not null,
  opid         numeric(12) not null,
  docid        varchar(40) not null,
  deptid       numeric(12),
  dbtablename  varchar(60),
  nodeid       numeric(12),
  nextlevel    numeric(4) default 0,
  statusflag   varchar(1),
  qfusestatus  varchar(1),
  qfmemo       varchar(200),
  entrydesc    varchar(2000),
  employeeid   numeric(12),
  credate      timestamp(0) default localtimestamp(0)
);
create sequence if not exists np_qf_instance_dtl_seq;
create table if not exists np_qf_instance_dtl (
  instdtlid   numeric(15) primary key default nextval('np_qf_instance_dtl_seq'),
  instid      numeric(15) not null,
  nodeid      numeric(12),
  levelid     numeric(4),
  entrydesc   varchar(2000),
  credate     timestamp(0) default localtimestamp(0),
  actionname  varchar(20),
  actionmemo  varchar(2000),
  employeeid  numeric(12),
  actiontime  timestamp(0)
);
-- the inbox: one row per right of the node an instance waits at
create or replace view np_qf_instance_wait_v as
  select i.instid, d.instdtlid, i.pid, i.opid, i.docid, d.nodeid, d.levelid, q.pname, o.opname, d.credate,
         d.entrydesc, i.deptid, c.companyname as deptname, a.employeeid, a.roleid
    from np_qf_instance i join np_qf_instance_dtl d on d.instid = i.instid and d.actionname is null
         join np_qf q on q.pid = i.pid join np_qf_node_auth a on a.nodeid = d.nodeid
         left join np_op o on o.opid = i.opid left join pub_company c on c.companyid = i.deptid
   where i.statusflag = '1';
create or replace view np_qf_instance_v as
  select i.instid, i.pid, q.pname, i.opid, o.opname, i.docid, i.deptid, c.companyname as deptname, i.statusflag,
         i.qfusestatus, i.qfmemo, i.nextlevel, i.entrydesc, i.credate, i.employeeid, e.employeename
    from np_qf_instance i left join np_qf q on q.pid = i.pid left join np_op o on o.opid = i.opid
         left join pub_company c on c.companyid = i.deptid left join pub_employee e on e.employeeid = i.employeeid;
create or replace view np_qf_instance_dtl_v as
  select d.instdtlid, d.instid, d.nodeid, d.levelid, d.entrydesc, d.credate, d.actionname, d.actionmemo,
         d.employeeid, e.employeename, d.actiontime
    from np_qf_instance_dtl d left join pub_employee e on e.employeeid = d.employeeid;

-- accounting units (核算单元) a flow may be bound to: the departments of pub_company, all in use (pub_company
-- has no usestatus: the employee hovs join it to pub_employee and search an unqualified usestatus)
create or replace view pub_entry_v as
  select c.companyid as entryid, c.companyname as entryname, c.companyopcode as entrycompanyopcode,
         c.companyopcode as entrycompanypinyin, c.companyname as entrycompanyname, c.companyname as legalentryname,
         c.companyid as entrycompanyid, c.companyid as legalentryid, 1 as usestatus
    from pub_company c;

-- test documents of ops 1047 (fee) and 1048 (sales)
create sequence if not exists test_fee_doc_seq;
create table if not exists test_fee_doc (
  docid     numeric(12) primary key,
  deptid    numeric(12),
  amount    numeric(16,2),
  memo      varchar(200),
  credate   timestamp(0) default localtimestamp(0)
);
create sequence if not exists test_sa_doc_seq;
create table if not exists test_sa_doc (
  said      numeric(12) primary key,
  deptid    numeric(12),
  customer  varchar(100),
  total     numeric(16,2),
  credate   timestamp(0) default localtimestamp(0)
);
create sequence if not exists test_sa_dtl_seq;
create table if not exists test_sa_dtl (
  sadtlid   numeric(12) primary key,
  said      numeric(12) not null,
  goodsname varchar(100),
  qty       numeric(16,2),
  amount    numeric(16,2)
);

-- workflow instances (npworkflow.client.Wf_instance_qry_hov), by the table and key of the document
create sequence if not exists np_wf_node_instance_seq;
create table if not exists np_wf_node_instance (
  wfnodeinstanceid  numeric(15) primary key default nextval('np_wf_node_instance_seq'),
  tablename         varchar(60) not null,
  docid             varchar(40) not null,
  nodename          varchar(100),
  employeeid        numeric(12),
  status            varchar(20),
  memo              varchar(2000),
  credate           timestamp(0) default localtimestamp(0)
);
create or replace view np_wf_instance_qry_v as
  select w.wfnodeinstanceid, w.tablename, w.docid, w.nodename, w.employeeid, e.employeename,
         w.status, w.memo, w.credate
    from np_wf_node_instance w left join pub_employee e on e.employeeid = w.employeeid;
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
-- sys_table_cn, sys_column_cn: in section rptcenter
-- ==== end dbmon ====

-- ==== area svradmin: server administration screens ====
-- hosts of the cluster (Clusterhost_ste, Setcurrent_ste, Hosthov)
create table if not exists np_cluster_hosts (
  ip            varchar(60) not null,
  port          numeric(6) default 8080 not null,
  appname       varchar(60) default 'npserver',
  master        numeric(1) default 0,
  reboottimer   numeric(1) default 0,
  reboothour    numeric(2),
  rebootminute  numeric(2),
  primary key (ip, port)
);
-- log of the cluster (Clusterlog_ste, read only)
create sequence if not exists np_cluster_log_seq;
create table if not exists np_cluster_log (
  seqid    numeric(15) primary key default nextval('np_cluster_log_seq'),
  logtime  timestamp(0) default localtimestamp(0),
  ip       varchar(60),
  port     numeric(6),
  message  varchar(2000)
);
-- changes of a push's state (Pushactionlog_ste.PUSHLOGACTIONID: 0 停用, 1 启用, 2 熔断)
create sequence if not exists np_push_action_seq;
create table if not exists np_push_action (
  seqid       numeric(15) primary key default nextval('np_push_action_seq'),
  pushid      numeric(12),
  action      numeric(1),
  employeeid  numeric(12),
  credate     timestamp(0) default localtimestamp(0),
  memo        varchar(200)
);
create or replace view np_push_action_v as
  select a.seqid, a.pushid, a.action, case a.action when 0 then '停用' when 1 then '启用' when 2 then '熔断' end actionname,
         a.employeeid, e.employeename, a.credate, a.memo
    from np_push_action a left join pub_employee e on e.employeeid = a.employeeid;
-- descriptions of the parameters (VideoparamSte)
alter table np_param add column if not exists paramdesc varchar(200);
-- server timers (ServertimerIF classes) started with the server program
create table if not exists np_server_timer (
  classname  varchar(200) primary key,
  usestatus  numeric(1) default 1
);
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
