-- Rows the server needs to run. Safe to run again (existing rows are kept).
-- Administrator: user id 0 (opcode admin), password admin; webpass = md5('admin'), md5count 1.

insert into pub_company(companyid,companyname,companyopcode,parentcompanyid,selfflag,usestatus)
  values (1,'总部','ZB',null,1,1) on conflict do nothing;
insert into pub_employee(employeeid,opcode,employeename,deptid,usestatus,webpass,md5count)
  values (0,'admin','系统管理员',1,1,md5('admin'),1) on conflict do nothing;
insert into np_role(roleid,opcode,rolename) values (1,'ADMIN','系统管理员') on conflict do nothing;
insert into np_employee_role(employeeid,roleid) values (0,1) on conflict do nothing;

insert into np_param(paramname,paramvalue) values ('图片大小限制','0') on conflict do nothing;
insert into np_password_policy(seqid,minlength,ckdigit,ckletter,ckupperlower,cksymbol,checkmode)
  values (1,0,0,0,0,0,1) on conflict do nothing;

-- system screens and the administrator's right to them
insert into np_op(opid,opcode,opname,classname,prodname,modulename) values
  (901,'NPSERVICE','np服务','com.callebex.npclient.util.Npservice_frame','np','系统管理'),
  (902,'PWDPOLICY','密码策略','com.callebex.npclient.system.Passwordpolicy_frame','np','系统管理'),
  (903,'LOGINLOG','登录日志','com.callebex.npclient.system.Passwordlog_frame','np','系统管理')
  on conflict do nothing;
insert into np_role_op(roleid,opid) select 1,opid from np_op where opid in (901,902,903) on conflict do nothing;

-- server commands -> processors
insert into np_service(command,classname,prodname,modulename) values
  ('ping','com.callebex.np.server.process.Pingprocessor','np','系统'),
  ('npclient:login','com.callebex.np.server.process.Loginprocessor','np','系统'),
  ('npclient:logout','com.callebex.np.server.process.Loginprocessor','np','系统'),
  ('npclient:setroleid','com.callebex.np.server.process.Loginprocessor','np','系统'),
  ('npclient:unlockscreencheckpassword','com.callebex.np.server.process.Loginprocessor','np','系统'),
  ('select','com.callebex.np.server.process.Selectprocessor','np','系统'),
  ('np:复合命令','com.callebex.np.server.process.Multicommandprocessor','np','系统'),
  ('np:大数据量查询','com.callebex.np.server.process.Largeselectprocessor','np','系统'),
  ('np:大数据量查询状态','com.callebex.np.server.process.Largeselectprocessor','np','系统'),
  ('np:大数据量查询结束','com.callebex.np.server.process.Largeselectprocessor','np','系统'),
  ('npclient.查询changepoint','com.callebex.np.server.process.Changepointprocessor','np','系统'),
  ('查询系统选项字典','com.callebex.np.server.process.Sysddlprocessor','np','系统'),
  ('np:保存授权属性','com.callebex.np.server.process.Opapprocessor','np','系统'),
  ('通用服务器表字段修改','com.callebex.np.server.process.Updatefieldprocessor','np','系统'),
  ('np.runoplog.运行功能','com.callebex.np.server.process.Runoplogprocessor','np','系统'),
  ('np.runoplog.关闭功能','com.callebex.np.server.process.Runoplogprocessor','np','系统'),
  ('nptest:sleep','com.callebex.np.server.process.Testsleepprocessor','np','系统'),
  ('npserver:queryasync','com.callebex.np.server.RequestProcessorAsynAdapter','np','系统'),
  ('npserver:downloadrespfile','com.callebex.np.server.RequestProcessorAsynAdapter','np','系统'),
  ('npclient.保存密码策略','com.callebex.np.server.process.Passwordpolicy_dbprocess','np','系统'),
  ('com.callebex.npclient.util.Npservice_ste.保存npservice','com.callebex.np.server.process.Npservice_dbprocess','np','系统')
  on conflict do nothing;
