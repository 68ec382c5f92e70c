/*
 * Allocates sellable stock of one goods item to temporary outbound documents and, for documents
 * raised from sales lines, splits those sales lines to match. allocStqty reads unexpired stock
 * rows for the goods in the entry's storages and loads them into seven StockPool objects keyed by
 * keyColumns. It subtracts what existing temporary outbound details already hold, then walks the
 * stock rows in storage and lot order, taking from each row the smallest pool balance until the
 * demand is met. allowStiotmpStorageid runs one temporary document through allocStqty and writes
 * the result back as extra headers and details, while doExtService runs it per row of a logic
 * table and returns the rows expanded. getStqtydm instead returns the stock left after existing
 * details are matched against it from the end of that order.
 */
package com.callebex.npserver.databridge.service;

import com.callebex.np.auth.Userruninfo;
import com.callebex.np.communicate.DBModel2Jdbc;
import com.callebex.np.communicate.ResultCommand;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.util.DecimalHelper;
import com.callebex.np.util.DefaultNPParam;
import com.callebex.np.util.SelectHelper;
import com.callebex.np.util.UpdateHelper;
import com.callebex.npserver.databridge.executor.DatabridgeRunContext;
import com.callebex.npserver.databridge.wrapper.Columnassignwrap;
import com.callebex.npserver.databridge.wrapper.DatabridgeserviceParamWrap;
import com.callebex.npserver.databridge.wrapper.Databridgewrap;
import com.callebex.npserver.databridge.wrapper.Datasourcewrap;
import com.callebex.npserver.databridge.wrapper.LogictableExtserviceWrap;
import com.callebex.npserver.databridge.wrapper.Logictablewrap;
import com.callebex.npserver.databridge.wrapper.Ltranwrap;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Category;

/**
 * Every database access goes through getLocalconnect(datasource); allowStiotmpStorageid also reads
 * the user from runcontext, which main sets through setRuncontext before calling it.
 */
public class AllocstqtyService extends DatabridgeServicebase implements LogictableExtserviceIF
{
    Category log = Category.getInstance(AllocstqtyService.class);
    /**
     * Order of the stock key: index j here is index j in Allocinfo.key, in the StockPool array
     * from buildPools, and in the stock query's columns (goodsdetailid is aliased goodsdtlid to
     * fit). Index 2 is the storage, which allowStiotmpStorageid uses to split documents.
     */
    static final String keyColumns[] = { "goodsid", "goodsdtlid", "storageid", "batchid", "lotid","posid","goodsstatusid" };

    /**
     * 保证库存能够配货，并且更新单据，保存到数据库中
     * 
     * @param inoutid
     * @param entryid
     * @throws Exception
     */
    public Allocresult allowStiotmpStorageid(String inoutid,String entryid) throws Exception
    {
            // Only the first header row and the first detail row are read. The demand is the first
            // detail's key and quantity, or the header outqty when there is no detail; in that
            // case only goods and storage are fixed, so any batch, lot, position, detail or status
            // may be chosen.
            Connection localconnect = getLocalconnect(datasource); 

            SelectHelper sh = new SelectHelper("select * from bms_st_io_doc_tmp where inoutid=?");
            sh.bindParam(inoutid );
            DBTableModel docdm = sh.executeSelect(localconnect);
            if (docdm.getRowCount() == 0)
                throw new Exception("找不到临时出库单" + inoutid);

            sh = new SelectHelper("select * from bms_st_io_dtl_tmp where inoutid=?");
            sh.bindParam(inoutid );
            DBTableModel dtldm = sh.executeSelect(localconnect);
            
            String goodsid =  docdm.getItemValue(0,"goodsid");
            String outstoageid=  docdm.getItemValue(0,"storageid");//单据上面体现的出库仓库id
            
            String comefrom = docdm.getItemValue(0,"comefrom");
            String sourcetable = docdm.getItemValue(0,"sourcetable");
            String sourceid = docdm.getItemValue(0,"sourceid");
            String batchid="";
            String lotid="";
            String goodsdtlid="";
            String goodsstatusid="";
            String posid="";
    		String spare="";
    		String outqty = "";
            if(dtldm.getRowCount()>0)
            {
		        batchid = dtldm.getItemValue(0,"batchid");
		        lotid = dtldm.getItemValue(0,"lotid");
		        goodsdtlid = dtldm.getItemValue(0,"goodsdtlid");
		        goodsstatusid = dtldm.getItemValue(0,"goodsstatusid");
		        posid = dtldm.getItemValue(0,"posid");
		        outqty = dtldm.getItemValue(0,"dtlgoodsqty");
            }else
            {
                outqty = docdm.getItemValue(0,"outqty");
            }
            // The header's companyid is passed as the customer argument. allocStqty throws when
            // the quantity cannot be fully covered, so for a nonzero quantity at least one
            // allocation comes back and get(0) finds an entry.
            Allocresult ar = allocStqty(docdm.getItemValue(0,"companyid"),entryid, goodsid, goodsdtlid,outstoageid, batchid,lotid, posid,goodsstatusid, outqty);
            Allocinfo ai = ar.allocinfos.get(0);
            String _goodsdtlid = ai.key[1];
            String _storageid = ai.key[2];
            String _batchid =    ai.key[3] ;
            String _lotid = ai.key[4];
            String _posid = ai.key[5];
            String _goodsstatusid =  ai.key[6];
            String _dtlgoodsqty = ai.dtlgoodsqty;
    	    // When comefrom is 3 and sourcetable is 2, sourceid is used as a salesdtlid of
    	    // bms_sa_dtl, and that sales line takes the storage of the first allocation.
    	    if(comefrom.equals("3") && sourcetable.equals("2"))
    	    {
    	    	String sql = "update bms_sa_dtl set storageid=? where salesdtlid=?";
    	    	executeBoundUpdate(localconnect, sql, new String[] { _storageid, sourceid });
    	    }

	        // The first allocation reuses header row 0 and detail row 0; each further allocation
	        // either adds a detail under the current header or opens a new header below.
	        docdm.setItemValue(0, "storageid",_storageid  );
            if(dtldm.getRowCount()==0)
            {
	        	// With no detail row, one is created with a fresh id from bms_st_io_dtl_seq so the
	        	// first allocation has a row to fill.
	        	dtldm.appendRow();
	            dtldm.setItemValue(0,"inoutid",inoutid);
	            dtldm.setItemValue(0,"iodtlid",DBModel2Jdbc.getSeqvalue(localconnect, "bms_st_io_dtl_seq"));
            }
	        dtldm.setItemValue(0,"batchid",_batchid);
	        dtldm.setItemValue(0, "lotid", _lotid);
	        dtldm.setItemValue(0,"posid",_posid  );
	        dtldm.setItemValue(0,"goodsdtlid",_goodsdtlid  );
	        dtldm.setItemValue(0,"goodsstatusid",_goodsstatusid );
	        dtldm.setItemValue(0,"dtlgoodsqty",_dtlgoodsqty );
	        
            // storageid holds the previous allocation's storage and curinoutid the header that
            // takes new details. allocStqty walks stock ordered by storageid, so allocations of
            // one storage arrive together and comparing with the previous one opens a header once
            // per storage. Example: allocations in S1, S1, S2 give one extra detail under the
            // original header and one new header for S2 with one detail.
            String storageid = _storageid;
            Userruninfo ui = this.runcontext.getUserinfo();
            String curinoutid = inoutid;
            int row = 0;
    	    Vector salesdtlids = new Vector();
            for (int i = 1; i < ar.allocinfos.size(); i++)
            {
                Allocinfo _ai = ar.allocinfos.get(i);
                _goodsdtlid = _ai.key[1];
                _storageid = _ai.key[2];
                _batchid =    _ai.key[3] ;
                _lotid = _ai.key[4];
                _posid = _ai.key[5];
                _goodsstatusid =  _ai.key[6];
                _dtlgoodsqty = _ai.dtlgoodsqty;
                if (_storageid.equals(storageid) == false )
                {
                    row = docdm.getRowCount();
                    docdm.appendRow();
                    // The new header copies every value of the previous header row, then gets its
                    // own inoutid from bms_st_io_doc_seq and the new storage; its outqty is
                    // recomputed from its details after saving.
                    docdm.bindDbmodel(row, docdm, row - 1);
                    docdm.setdbStatus(row, 1);
                    curinoutid = DBModel2Jdbc.getSeqvalue(localconnect, "bms_st_io_doc_seq");
                    docdm.setItemValue(row, "inoutid", curinoutid);
                    docdm.setItemValue(row, "storageid", _storageid  );
            	    if(comefrom.equals("3") && sourcetable.equals("2"))
            	    {
            	    	// Every split copies the original sales line named by header row 0, not
            	    	// the previous split. The original id is added to salesdtlids on every
            	    	// split, so it can appear more than once; repeating the final quantity
            	    	// updates for it gives the same result.
            	    	String _sourceid = docdm.getItemValue(0, "sourceid");
            	    	salesdtlids.add(_sourceid);
            	    	String sql = "select * from bms_sa_dtl where salesdtlid=?";
            	    	SelectHelper ssh = new SelectHelper(sql);
            	    	ssh.bindParam(_sourceid);
                		DBTableModel sdm = ssh.executeSelect(localconnect);//原来的那条
            	    	if(sdm.getRowCount()==0)
            	    			throw new Exception("找不到原销售细单="+_sourceid);
			                int srow = sdm.getRowCount();
			                sdm.appendRow();
			                // Row srow becomes a copy of the original line; it then gets a new
			                // salesdtlid and all seven key columns are overwritten with this
			                // allocation's key.
			                sdm.bindDbmodel(srow, sdm, 0);
			                sdm.setdbStatus(srow, 1);
			                String salesdtlid = DBModel2Jdbc.getSeqvalue(localconnect, "bms_sa_dtl_seq");
			                sdm.setItemValue(srow, "salesdtlid", salesdtlid);
			                salesdtlids.add(salesdtlid);
            				for(int j=0;j<keyColumns.length;j++)
            					sdm.setItemValue(srow,keyColumns[j], _ai.key[j]);
			                
			                // The copy is written to bms_sa_dtl at once, inside the loop, with
			                // salesdtlid flagged as key; a nonzero result aborts the whole
			                // allocation with its message.
			                sdm.getDBColumnDisplayInfo("salesdtlid").setIspk(true);
			                ResultCommand rc = DBModel2Jdbc.save2DB(localconnect, ui, "bms_sa_dtl", null, sdm.getDisplaycolumninfos(), sdm, null,false);
			                if(rc.getResult() != 0)
			                    throw new Exception("保存销售细单失败:"+rc.getMessage());
			                else 
			                {
			                	// total_line is set from unitprice and goodsqty for both the
			                	// original and the new line; goodsqty is still the copied value
			                	// here and is recomputed at the end.
			                	String tsq = "update bms_sa_dtl set total_line=unitprice*goodsqty where salesdtlid in(?,?)";
			                	executeBoundUpdate(localconnect, tsq, new String[] { _sourceid, salesdtlid });
			                }
			                // The new header points at the new sales line, so each extra storage
			                // has its own line.
			                docdm.setItemValue(row,"sourceid",salesdtlid);
                	}
                }
                storageid = _storageid;
                // Every allocation after the first, whether or not it opened a header, becomes one
                // detail under curinoutid with the allocated key and quantity.
                row = dtldm.getRowCount();
                dtldm.appendRow();
                dtldm.setItemValue(row, "inoutid", curinoutid);
                dtldm.setItemValue(row, "iodtlid", DBModel2Jdbc.getSeqvalue(localconnect, "bms_st_io_dtl_seq"));
                dtldm.setItemValue(row,"batchid",_batchid);
                dtldm.setItemValue(row,"lotid",_lotid);
                dtldm.setItemValue(row,"posid",_posid  );
                dtldm.setItemValue(row,"goodsdtlid",_goodsdtlid  );
                dtldm.setItemValue(row,"goodsstatusid", _goodsstatusid );
                dtldm.setItemValue(row,"dtlgoodsqty", _dtlgoodsqty );
            }
    		
            //保存临时出库单及明细
	            docdm.getDBColumnDisplayInfo("inoutid").setIspk(true);
	            // Headers are saved before details; a nonzero result from the header save throws
	            // before any detail is saved.
	            dtldm.getDBColumnDisplayInfo("iodtlid").setIspk(true);
	            ResultCommand rc = DBModel2Jdbc.save2DB(localconnect, ui, "bms_st_io_doc_tmp", null, docdm.getDisplaycolumninfos(), docdm, null,false);
	            if(rc.getResult() != 0)
	                throw new Exception(rc.getMessage());
	            else
	            {
	                rc = DBModel2Jdbc.save2DB(localconnect, ui, "bms_st_io_dtl_tmp", null, dtldm.getDisplaycolumninfos(), dtldm, null,false);
	                if(rc.getResult() != 0)
	                    throw new Exception(rc.getMessage());
	            }
            
            
            // Each header's outqty and oldqty become the sum of its details' dtlgoodsqty; this
            // runs after both saves because the sums are taken in the database. Example: a header
            // with details 6 and 4 gets outqty 10.
            for(int i=0;i<docdm.getRowCount();i++)
            {
            	String entryid1 = docdm.getItemValue(i, "inoutid");
		        String sql = new StringBuffer()
		        					.append("update bms_st_io_doc_tmp set (outqty,oldqty)=(select sum(dtlgoodsqty),sum(dtlgoodsqty)\n")
		        					.append(" from bms_st_io_dtl_tmp where bms_st_io_doc_tmp.inoutid=bms_st_io_dtl_tmp.inoutid)\n")
		                            .append(" where bms_st_io_doc_tmp.inoutid=?").toString();
		        executeBoundUpdate(localconnect, sql, new String[] { entryid1 });
            }
            
		    // Runs only for sales lines touched by a split; with no split, salesdtlids is empty.
		    // goodsqty becomes the outqty summed over all temporary headers sourced from the line,
		    // then total_line and notaxmoney follow, each update reading what the previous one
		    // wrote. Example: header 0 ends with outqty 6 on the original line, so goodsqty is 6;
		    // with unitprice 2, discount 1 and taxrate 0.13, total_line is 12 and notaxmoney 12 -
		    // round(1.56, 2) = 10.44.
		    for(int i=0;i<salesdtlids.size();i++)
		    {
		    			String sourceid1 = (String) salesdtlids.elementAt(i);
		    			String q = "update bms_sa_dtl set goodsqty ="
		    				+"(select sum(outqty) from bms_st_io_doc_tmp where comefrom=3 and sourcetable=2 and sourceid=?) where salesdtlid=?";
		    			executeBoundUpdate(localconnect, q, new String[] { sourceid1, sourceid1 });
		    			String q2 = "update bms_sa_dtl set total_line=goodsqty * unitprice*discount where salesdtlid=?";
		    			executeBoundUpdate(localconnect, q2, new String[] { sourceid1 });
		    			String q3 = "update bms_sa_dtl set notaxmoney=total_line - round(total_line*taxrate,2) where salesdtlid=?";
		    			executeBoundUpdate(localconnect, q3, new String[] { sourceid1 });
		    }
            
            log.info("配货成功,inoutid="+inoutid);
            return ar;
    }

    /**
     * Binds every parameter as a string in order, runs the update and closes the statement even
     * when the update throws; every caller in this class ignores the returned row count.
     */
    private int executeBoundUpdate(Connection con, String sql, String[] params) throws Exception
    {
        PreparedStatement ps = con.prepareStatement(sql);
        try
        {
            for (int i = 0; i < params.length; i++)
                ps.setString(i + 1, params[i]);
            return ps.executeUpdate();
        } finally
        {
            ps.close();
        }
    }

    /**
     * Formats the seven key values in keyColumns order for the shortage messages of allocStqty and
     * getStqtydm.
     */
    private String describeKey(Allocinfo ai)
    {
    	StringBuffer s = new StringBuffer();
    	s.append("goodsid="+ai.key[0]);
    	s.append(",goodsdtlid="+ai.key[1]);
    	s.append(",storageid="+ai.key[2]);
    	s.append(",batchid="+ai.key[3]);
    	s.append(",lotid="+ai.key[4]);
    	s.append(",posid="+ai.key[5]);
    	s.append(",goodsstatusid="+ai.key[6]);
    	
    	return s.toString();
    }
    /**
     * Running balance for one key column: quantities maps each value of that column to its
     * remaining quantity, while consumed counts quantity taken without naming a value, which only
     * lowers the pool's total. All amounts are decimal strings handled by DecimalHelper at scale
     * 10 with trailing zeros trimmed.
     */
    class StockPool
    {

        HashMap quantities = new HashMap();
        String consumed = "0";

        /**
         * Adds to the value's balance, starting from 0 for a value not seen yet; buildPools calls
         * it once per stock row.
         */
        public void addQty(String key, String qty)
        {
            String keyqty = (String) quantities.get(key);
            if (keyqty == null)
                keyqty = "0";
            keyqty = DecimalHelper.add(keyqty, qty, 10);
            keyqty = DecimalHelper.trimZero(keyqty);
            quantities.put(key, keyqty);
        }

        /**
         * Total of all balances minus consumed. Example: quantities {S1: 8, S2: 4} with consumed 5
         * gives 7.
         */
        public String available()
        {
            String sum = "";
            Collection ka = quantities.values();
            for (Iterator i = ka.iterator(); i.hasNext();)
                sum = DecimalHelper.add(sum, (String) i.next(), 10);
            sum = DecimalHelper.sub(sum, consumed, 10);
            return DecimalHelper.trimZero(sum);
        }

        /**
         * consumed is raised before the check, so a call that throws leaves it raised.
         */
        public void consume(String qty) throws Exception
        {
            consumed = DecimalHelper.add(consumed, qty, 10);
            consumed = DecimalHelper.trimZero(consumed);
            String availableqty = available();
            if (DecimalHelper.comparaDecimal(availableqty, "0") < 0)
            {
                throw new Exception("数量差" + availableqty);
            }
        }

        /**
         * Throws when the balance would go below zero and leaves the map unchanged in that case; a
         * value not in the map counts as 0, so deducting a positive amount from it throws.
         */
        public void deduct(String key, String qty) throws Exception
        {
            String keyqty = (String) quantities.get(key);
            if (keyqty == null)
                keyqty = "0";
            keyqty = DecimalHelper.sub(keyqty, qty, 10);
            keyqty = DecimalHelper.trimZero(keyqty);
            if (DecimalHelper.comparaDecimal(keyqty, "0") < 0)
                throw new Exception("数量差" + keyqty);
            quantities.put(key, keyqty);
        }
    }

    /**
     * Builds one pool per key column and adds each stock row's goodsqty to every pool under that
     * row's value of the column, so each pool holds the same total split differently. Example:
     * rows (S1, lot A, 6), (S1, lot B, 8), (S2, lot A, 4) give the storage pool {S1: 14, S2: 4}
     * and the lot pool {A: 10, B: 8}.
     */
    StockPool[] buildPools(DBTableModel qtydm)
    {
        StockPool[] stockpools = new StockPool[keyColumns.length];
        for (int i = 0; i < stockpools.length; i++)
            stockpools[i] = new StockPool();
        for (int i = 0; i < qtydm.getRowCount(); i++)
        {
            String goodsqty =   qtydm.getItemValue(i,"goodsqty");
            for(int j=0;j<keyColumns.length;j++)
            {
                String _key =      qtydm.getItemValue(i, keyColumns[j] );
                stockpools[j].addQty(_key, goodsqty);
            }
        }
        return stockpools;
    }
    /**
     * 配货， 工作单元上面有链接库存，
     * 
     * @param entryid
     *            配货单元
     * @param goodsid
     *            产品ID
     * @param dtlgoodsqty
     *            需要分配的数量
     * @return 分配结果
     * @throws Exception
     */
    public Allocresult allocStqty(String customid,String entryid, String goodsid, String goodsdtlid,String storageid, String batchid, String lotid,String posid, String  goodsstatusid, String dtlgoodsqty) throws Exception
    {

        // A blank entry in the requested key accepts any value in that column. Pools and the stock
        // model are rebuilt on every call and nothing is written to the database, so successive
        // calls see each other's allocations only when the caller saves them, as
        // allowStiotmpStorageid does.
        Allocinfo keyai = new Allocinfo();
		keyai.key = new String[keyColumns.length];
		keyai.key[0]=(goodsid);
		keyai.key[1]=(goodsdtlid );
		keyai.key[2]=(storageid );
		keyai.key[3]=(batchid );
		keyai.key[4]=(lotid );
		keyai.key[5]=(posid );
		keyai.key[6]=( goodsstatusid );

        // Only stock whose lot invaliddate is today or later counts, limited to storages listed
        // for the entry in bms_st_def. Ordering by storageid and then lotsortno decides which rows
        // are drawn first, and FOR UPDATE locks the selected rows until the transaction ends.
        StringBuffer sql = new StringBuffer();
        
        sql.append("select bms_st_qty_lst.goodsid,\n");
        sql.append("bms_st_qty_lst.goodsdetailid goodsdtlid,\n");
        sql.append("bms_st_qty_lst.storageid,\n");
        sql.append("bms_st_qty_lst.batchid,\n");
        sql.append("bms_st_qty_lst.lotid,\n");
        sql.append("bms_st_qty_lst.posid,\n");
        sql.append("bms_st_qty_lst.goodsstatusid,\n");
        sql.append("bms_st_qty_lst.goodsqty\n");
        sql.append(" from bms_st_qty_lst,bms_lot_def\n");
        sql.append("where bms_st_qty_lst.lotid = bms_lot_def.lotid\n");
        sql.append("and trunc(sysdate,'DD') <= bms_lot_def.invaliddate\n");
        sql.append("and bms_st_qty_lst.goodsid=?\n");
        sql.append("and storageid in (select storageid from bms_st_def where entryid=?)\n");
        sql.append("\n order by storageid, bms_lot_def.lotsortno for update\n");
        
        String __sql = sql.toString();
        SelectHelper sh = new SelectHelper(__sql);
        sh.bindParam(goodsid);
        sh.bindParam(entryid);
        log.debug(__sql);
        
        Connection localconnect =  getLocalconnect(datasource); 
        DBTableModel qtydm = sh.executeSelect(localconnect);//有效库存
        //先看看是否够扣减
        StockPool[] stockpools = buildPools(qtydm);
	    
        
        //单据表临时出库数量
        sql =new StringBuffer();
        // Existing temporary outbound details for the same entry and goods are already promised,
        // so their quantities leave the pools before this request is checked. The storage comes
        // from the header, the other key values from the detail.
        sql.append("select bms_st_io_dtl_tmp.iodtlid,bms_st_io_doc_tmp.goodsid,\n");
        sql.append("bms_st_io_dtl_tmp.goodsdtlid,\n");
        sql.append("bms_st_io_doc_tmp.storageid,\n");
        sql.append("bms_st_io_dtl_tmp.batchid,\n");
        sql.append("bms_st_io_dtl_tmp.lotid,\n");
        sql.append("bms_st_io_dtl_tmp.posid,\n");
        sql.append("bms_st_io_dtl_tmp.goodsstatusid,\n");
        sql.append("bms_st_io_dtl_tmp.dtlgoodsqty\n");
        sql.append(" from bms_st_io_doc_tmp,bms_st_io_dtl_tmp \n");
        sql.append("where bms_st_io_doc_tmp.inoutid=bms_st_io_dtl_tmp.inoutid \n");
        sql.append("and bms_st_io_doc_tmp.entryid=?\n");
        sql.append("and bms_st_io_doc_tmp.goodsid=?\n");
        __sql = sql.toString();
        log.debug(__sql);
        SelectHelper dtlsh = new SelectHelper(__sql);
        dtlsh.bindParam(entryid);
        dtlsh.bindParam(goodsid);
        DBTableModel	dtldm = dtlsh.executeSelect(localconnect);
        for (int i = 0; i < dtldm.getRowCount(); i++)//
        {
            String dtlgoodsqty1 =  dtldm.getItemValue(i,"dtlgoodsqty");//
            String iodtlid =  dtldm.getItemValue(i,"iodtlid");//
            //扣减库存，看看能否减完
            int keyi ;
            // A detail with a value in a column is deducted from that value's balance; a failure
            // names the detail and the column.
            for (keyi = 0; keyi < keyColumns.length; keyi++)
            {
                String keyColumn = keyColumns[keyi];
                String keyvalue = dtldm.getItemValue(i, keyColumn);
                if(keyvalue.length()>0)//空的暂时不扣库存
                {
                    try
                    {
                        stockpools[keyi].deduct(keyvalue, dtlgoodsqty1);
                    } catch (Exception e)
                    {
                        String msg = "原来的单据iodtlid=" + iodtlid + keyColumn + "=" + keyvalue + "库存不够:" + e.getMessage();
                        log.error(msg,e);
                        throw new Exception(msg);
                    }
                }
            }
            //占用未扣库存的 stockpools
            for (keyi = 0; keyi < keyColumns.length; keyi++)
            {
                // A column the detail leaves blank could be served by any value, so its quantity
                // comes off the pool total through consume. Example: a detail of 3 with storage S1
                // and a blank lot lowers S1 from 14 to 11 and the lot pool's total from 18 to 15.
                String keyColumn = keyColumns[keyi];
                String keyvalue = dtldm.getItemValue(i, keyColumn);
                if(keyvalue.length()==0)
                    stockpools[keyi].consume(dtlgoodsqty1);
            }
            
        }
        //再看剩余的库存是否能够满足需求
	    for(int i=0;i<keyai.key.length;i++)
        {
            // Each requested column is checked before any allocation is recorded: a blank value
            // against the pool total, a given value against its own balance, failing on the first
            // column that falls short.
            String keyvalue = keyai.key[i];
            String availableqty = "";
            if(keyvalue.length() == 0)
                availableqty = stockpools[i].available();
            else
                availableqty = (String) stockpools[i].quantities.get(keyvalue);
            String finqty = DecimalHelper.sub(availableqty, dtlgoodsqty, 10);
            finqty = DecimalHelper.trimZero(finqty);
            if (DecimalHelper.comparaDecimal(finqty, "0") < 0)
            {
                throw new Exception(keyColumns[i] + "=" + keyvalue + "，缺库存" + DecimalHelper.toNego(finqty)+","+describeKey(keyai));
            }
        }
        
		//开始分配
        int i;
        Allocresult allocresult = new Allocresult();
        i = 0;
            
		// cc is the quantity still to allocate and falls as rows are taken.
		String cc = dtlgoodsqty;
        for (i = 0; i < qtydm.getRowCount(); i++)
        {
            // A stock row is skipped when it differs from any non-blank requested key value.
            boolean usable = true;//是否可用
            String[] keys = new String[keyColumns.length];
            for(int j=0;j<keyColumns.length;j++)
            {
                keys[j] = qtydm.getItemValue(i, keyColumns[j] );
                if (keyai.key[j].length() > 0 && keys[j].equals(keyai.key[j]) == false)
                {
                    usable = false;
                    break;
                }
            }
            if (usable == false)//暂时不能使用的库存
                continue;
            // The most a row can give is the smallest balance among its seven key values, so no
            // pool goes negative even where earlier rows or existing details share a value.
            // Example: row (S1, lot B, 8) after 6 was taken from S1 sees S1 at 8 and lot B at 8,
            // giving 8 before the cap to cc.
            String dtldeductmax = null;
            //找出某个批次可分配的最小库存
            for(int j=0;j<keyColumns.length;j++)
            {
                String availableqty = (String) stockpools[j].quantities.get(keys[j]);
                if(dtldeductmax == null)
                    dtldeductmax = availableqty;
                else if (DecimalHelper.comparaDecimal(availableqty, dtldeductmax) < 0)
                    dtldeductmax = availableqty;
            }
            // Zero means a shared value is used up; the row is passed over.
            if (DecimalHelper.comparaDecimal(dtldeductmax, "0") == 0)//等于0不用分配
                continue;
            
            //cc剩余需要分配的
            if(DecimalHelper.comparaDecimal(dtldeductmax, cc) > 0)//超过了剩余需要分配的数量
                dtldeductmax = cc;
            // Charges every pool the way existing details were charged: by value where the row has
            // one, through consume where its column is blank.
            for(int j=0;j<keyColumns.length;j++)
            {
                String keyvalue = qtydm.getItemValue(i, keyColumns[j] );
                if(keyvalue.length()>0)
                    stockpools[j].deduct(keyvalue,dtldeductmax);
                else
                    stockpools[j].consume(dtldeductmax);
            }
            
            // The allocation records the stock row's own key, so columns left blank in the request
            // come back filled, together with the amount taken.
            Allocinfo ai = new Allocinfo();
            ai.key = new String[keyColumns.length];
            allocresult.allocinfos.add(ai);
            
            ai.dtlgoodsqty = dtldeductmax;
            for(int j=0;j<keyColumns.length;j++)
                ai.key[j] = qtydm.getItemValue(i, keyColumns[j] );
            
            // Only the in-memory stock row is lowered; qtydm is dropped when the method returns.
            qtydm.setItemValue(i, "goodsqty", DecimalHelper.trimZero(DecimalHelper.sub(qtydm.getItemValue(i, "goodsqty"), dtldeductmax, 10)));//需要扣减原来的单据分配数量
            
            // Example: demand 10 against rows (lot A, 6) and (lot B, 8) with the other columns
            // equal: the first row gives 6 leaving cc at 4, the second gives min(8, 4) = 4, cc
            // reaches 0 and the loop stops with two allocations.
            cc = DecimalHelper.sub(cc, dtldeductmax, 10);
            if(DecimalHelper.comparaDecimal(cc,"0")==0)
            {
                break;
            }
        }
        // Any quantity left after the last usable row fails the whole call, so callers get either
        // a full allocation or an exception.
        cc = DecimalHelper.trimZero(cc);
        if (DecimalHelper.comparaDecimal(cc, "0") != 0)
        {
                throw new Exception("，数量缺:" + cc+","+describeKey(keyai));
        }

        return allocresult;
    }

	
	
	/**
	 * Development harness: sets debug connection values in DefaultNPParam and a run context with
	 * user id "0", then runs allowStiotmpStorageid for a fixed document and entry and prints any
	 * failure.
	 */
	public static void main(String[] args)
    {
        DefaultNPParam.debug =1;
        DefaultNPParam.develop =1;
        DefaultNPParam.debugdbsid = "orcl";
        DefaultNPParam.debugdbip = "203.0.113.10";
        DefaultNPParam.debugdbusrname = "dbuser";
        DefaultNPParam.debugdbpasswd = "<db-password>";
        DefaultNPParam.prodcontext="npserver";
        Datasourcewrap datasource=new Datasourcewrap();

        Userruninfo ui= new Userruninfo();

        ui.setUserid("0");
        
        DatabridgeRunContext context = new DatabridgeRunContext();
        context.setUserinfo(ui);

        AllocstqtyService allocstqtyservice = new AllocstqtyService();
  	    allocstqtyservice.setRuncontext(context);
  	    allocstqtyservice.setDatasource(datasource);

        String entryid="2";
        String inoutid="44326733";
        try
        {
            allocstqtyservice.allowStiotmpStorageid(inoutid,entryid);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

	//LogictableExtserviceIF=======================================================	
    @Override
    public java.lang.String getServicename()
    {
        return "由逻辑表数据分配可销库存";
    }
    @Override
	public String[] getExterncolnames()
    {
        // The eight output column names in the form doExtService writes them; it adds them as
        // varchar columns after the input columns.
        Vector v = new Vector();
        v.add("bms_st_io_doc_tmp.goodsid");
        v.add("bms_st_io_doc_tmp.storageid");
        v.add("bms_st_io_dtl_tmp.goodsdtlid");
        v.add("bms_st_io_dtl_tmp.batchid");
        v.add("bms_st_io_dtl_tmp.lotid");
        v.add("bms_st_io_dtl_tmp.posid");
        v.add("bms_st_io_dtl_tmp.goodsstatusid");
        v.add("bms_st_io_dtl_tmp.dtlgoodsqty");

        String s[] = new String[v.size()];
        for (int i = 0; i < s.length; i++)
        {
            s[i] = (String) v.get(i);
        }
        return s;
    }

    @Override
    public DatabridgeserviceParamWrap[] getParams()
    {
        // doExtService looks up each of these ten labels by the same text through getParamvalue,
        // so a label changed here must change there too; a label with no mapping resolves to an
        // empty string.
        DatabridgeserviceParamWrap paramws[] = new DatabridgeserviceParamWrap[10];
        paramws[0] = new DatabridgeserviceParamWrap("客户ID" );
        paramws[1] = new DatabridgeserviceParamWrap("核算单元ID" );
        paramws[2] = new DatabridgeserviceParamWrap("货品ID" );
        paramws[3] = new DatabridgeserviceParamWrap("货品明细ID" );
        paramws[4] = new DatabridgeserviceParamWrap("保管帐ID" );
        paramws[5] = new DatabridgeserviceParamWrap("批次ID" );
        paramws[6] = new DatabridgeserviceParamWrap("批号ID" );
        paramws[7] = new DatabridgeserviceParamWrap("货位ID");
        paramws[8] = new DatabridgeserviceParamWrap("货品状态ID");
        paramws[9] = new DatabridgeserviceParamWrap("待分配数量");
    
        return paramws;
    }
    

    @Override
    public DBTableModel doExtService(Databridgewrap databridge, Ltranwrap ltran, Logictablewrap dolt,
            DBTableModel dm, LogictableExtserviceWrap ltems) throws Exception
    {
        
        // Maps each parameter label to its source text, which getParamvalue reads either as a
        // literal or as a ${column} reference.
        HashMap hm = new HashMap();
        for (Columnassignwrap etr : ltems.params)
            hm.put(etr.targetcolname, etr.srccolname);
        
        Vector ecs = new Vector();
        ecs.addAll(dm.getDisplaycolumninfos());

        
    	String[] varchars = getExterncolnames();
        for(String var:varchars)
        {
            ecs.add(new DBColumnDisplayInfo(var,"varchar"));
        }
        
        

        // Result rows carry every input column followed by the eight allocation columns.
        DBTableModel results = new DBTableModel(ecs);
        
        // Each input row is allocated on its own; allocStqty writes nothing, so rows later in this
        // loop are checked against the same stored stock and do not see quantities given to
        // earlier rows.
        for (int i = 0; i < dm.getRowCount(); i++)
        {

            String customid = getParamvalue(dm,i,hm,"客户ID");
            String calcunitid = getParamvalue(dm,i,hm,"核算单元ID");
            String goodsid = getParamvalue(dm,i,hm,"货品ID");
            String goodsdtlid = getParamvalue(dm,i,hm,"货品明细ID");
            String accountid = getParamvalue(dm,i,hm,"保管帐ID");
            String batchid = getParamvalue(dm,i,hm,"批次ID");
            String panno = getParamvalue(dm,i,hm,"批号ID");
            String posid = getParamvalue(dm,i,hm,"货位ID");
            String goodsstatusid = getParamvalue(dm,i,hm,"货品状态ID");
            String unallocqty = getParamvalue(dm,i,hm,"待分配数量");
            // A blank entry, a blank goods id or a zero quantity fails the whole call, and any
            // result rows built so far are discarded with it.
            if(calcunitid.length()==0)
                throw new Exception("参数核算单元ID不能为空");
            if(goodsid.length()==0)
                throw new Exception("参数货品ID不能为空");
            if(DecimalHelper.comparaDecimal(unallocqty,"0")==0)
                throw new Exception("货品数量不能为0");
            
            // accountid is passed as the storage key and panno as the lot key.
            Allocresult ar = allocStqty(customid,calcunitid, goodsid, goodsdtlid, accountid, batchid, panno, posid,  goodsstatusid,unallocqty);
        	
            for(int j=0;j<ar.allocinfos.size();j++)
            {
                Allocinfo ai= ar.allocinfos.get(j);
                int resultindex = results.getRowCount();
                results.appendRow();
                // Each allocation becomes one output row copying the input row, so one input row
                // can expand into several, one per stock row drawn from.
                results.bindDbmodel(resultindex, dm, i);
                
                String goodsid1 = ai.key[0];
                String goodsdtlid1 = ai.key[1];
                String storageid1 = ai.key[2];
                String batchid1 = ai.key[3];
                String lotid1 = ai.key[4];
                String posid1 = ai.key[5];
                String goodsstatusid1 = ai.key[6];
                
                results.setItemValue(resultindex,"bms_st_io_doc_tmp.goodsid",goodsid1);
                results.setItemValue(resultindex,"bms_st_io_doc_tmp.storageid",storageid1);
                results.setItemValue(resultindex,"bms_st_io_dtl_tmp.batchid",batchid1);
                results.setItemValue(resultindex,"bms_st_io_dtl_tmp.lotid",lotid1);
                results.setItemValue(resultindex,"bms_st_io_dtl_tmp.posid",posid1);
                results.setItemValue(resultindex,"bms_st_io_dtl_tmp.goodsstatusid",goodsstatusid1);
                results.setItemValue(resultindex,"bms_st_io_dtl_tmp.goodsdtlid",goodsdtlid1);
                results.setItemValue(resultindex,"bms_st_io_dtl_tmp.dtlgoodsqty",ai.dtlgoodsqty);
                
                
            }            
        }
        return results;
    }
    
    /**
     * A missing mapping gives an empty string; text containing ${ names the column between ${ and
     * the last }, read from the given row; any other text is returned as a constant. Example:
     * ${qty} returns the row's qty value, while 5 returns 5. A referenced column whose value is
     * null throws with the service name and the column.
     */
    protected String getParamvalue(DBTableModel dm, int row, HashMap<String, String> parammap, String constant) throws Exception
	{
		String paramname = parammap.get(constant);
		if (paramname == null)
			return "";
		int idx = paramname.indexOf("${");
		if (idx >= 0)
		{
			String colname = paramname.substring(idx + 2, paramname.lastIndexOf("}"));
			String v = dm.getItemValue(row, colname);
			if (v == null)
				throw new Exception("服务" + getServicename() + "找不到列" + colname);
			return v;
		} else
			return paramname;
		

	}

    /**
     * Returns the unexpired stock of the goods in the entry's storages after removing what
     * existing temporary outbound details hold, dropping rows that reach zero. Unlike allocStqty
     * it locks nothing and charges each detail to particular stock rows, not only to pool
     * balances.
     */
    public DBTableModel getStqtydm( String entryid, String customid, String goodsid) throws Exception
    {

        StringBuffer sql = new StringBuffer();
        
        sql.append("select bms_st_qty_lst.goodsid,\n");
        sql.append("bms_st_qty_lst.goodsdetailid goodsdtlid,\n");
        sql.append("bms_st_qty_lst.storageid,\n");
        sql.append("bms_st_qty_lst.batchid,\n");
        sql.append("bms_st_qty_lst.lotid,\n");
        sql.append("bms_st_qty_lst.posid,\n");
        sql.append("bms_st_qty_lst.goodsstatusid,\n");
        sql.append("bms_st_qty_lst.goodsqty\n");
        sql.append(" from bms_st_qty_lst,bms_lot_def\n");
        sql.append("where bms_st_qty_lst.lotid = bms_lot_def.lotid\n");
        sql.append("and trunc(sysdate,'DD') <= bms_lot_def.invaliddate\n");
        sql.append("and bms_st_qty_lst.goodsid=?\n");
        sql.append("and storageid in (select storageid from bms_st_def where entryid=?)\n");
        // Same filter and order as allocStqty, without FOR UPDATE.
        sql.append("\n order by storageid, bms_lot_def.lotsortno\n");
        
        String __sql = sql.toString();
        SelectHelper sh = new SelectHelper(__sql);
        sh.bindParam(goodsid);
        sh.bindParam(entryid);
        log.debug(__sql);
        
        Connection localconnect =  getLocalconnect(datasource); 
        DBTableModel qtydm = sh.executeSelect(localconnect);//有效库存
        //先看看是否够扣减
        StockPool[] stockpools = buildPools(qtydm);
	    
        
        //单据表临时出库数量
        sql =new StringBuffer();
        // inoutid is selected as well so a shortage message can name the temporary document.
        sql.append("select bms_st_io_doc_tmp.inoutid,\n");
        sql.append("bms_st_io_dtl_tmp.iodtlid,bms_st_io_doc_tmp.goodsid,\n");
        sql.append("bms_st_io_dtl_tmp.goodsdtlid,\n");
        sql.append("bms_st_io_doc_tmp.storageid,\n");
        sql.append("bms_st_io_dtl_tmp.batchid,\n");
        sql.append("bms_st_io_dtl_tmp.lotid,\n");
        sql.append("bms_st_io_dtl_tmp.posid,\n");
        sql.append("bms_st_io_dtl_tmp.goodsstatusid,\n");
        sql.append("bms_st_io_dtl_tmp.dtlgoodsqty\n");
        sql.append(" from bms_st_io_doc_tmp,bms_st_io_dtl_tmp \n");
        sql.append("where bms_st_io_doc_tmp.inoutid=bms_st_io_dtl_tmp.inoutid \n");
        sql.append("and bms_st_io_doc_tmp.entryid=?\n");
        sql.append("and bms_st_io_doc_tmp.goodsid=?\n");
        
        
        __sql = sql.toString();
        log.debug(__sql);
        SelectHelper dtlsh = new SelectHelper(__sql);
        dtlsh.bindParam(entryid);
        dtlsh.bindParam(goodsid);
        DBTableModel	dtldm = dtlsh.executeSelect(localconnect);
	    log.debug("开始倒序分配");
        for (int i = 0; i < dtldm.getRowCount(); i++)//
        {
        	String _inoutid = dtldm.getItemValue(i,"inoutid");
            String dtlgoodsqty1 =  dtldm.getItemValue(i,"dtlgoodsqty");//
            String iodtlid =  dtldm.getItemValue(i,"iodtlid");//
            
            // Each detail's key and quantity form the request; blank columns in the detail match
            // any stock row.
            Allocinfo ai = new Allocinfo(); 
            ai.key = new String [keyColumns.length];
            ai.dtlgoodsqty = dtlgoodsqty1;
            for(int k=0;k<keyColumns.length;k++)
            {
            	String keyvalue = dtldm.getItemValue(i, keyColumns[k]);
            	ai.key[k] = keyvalue;
            }
            
            //开始倒序分配
            for (int j = qtydm.getRowCount() - 1; j >= 0; j--)
            {
                // Rows are tried from the last in storage and lot order to the first, so rows at
                // the start of the order keep their quantity when later rows suffice. allocateRow
                // returns 0 for a skipped row, and the remaining quantity falls by what it took.
                String amount = allocateRow(stockpools, qtydm, j, ai);
                ai.dtlgoodsqty = DecimalHelper.sub(ai.dtlgoodsqty, amount, 10);
                if(DecimalHelper.comparaDecimal(ai.dtlgoodsqty,"0")==0)
                    break;
            }
            // A detail not fully matched fails the whole call, naming the document, the detail and
            // the amount still missing.
            if(DecimalHelper.comparaDecimal(ai.dtlgoodsqty,"0")!=0)
            {
            	String s = "临时出库="+_inoutid+"，iodtlid="+iodtlid+"，差数量"+ai.dtlgoodsqty+","+describeKey(ai);
               throw new Exception(s);
            }
            
        }
	    log.debug("倒序分配完成");
        // Rows whose goodsqty reached zero are marked deleted and removed by clearDeleted, leaving
        // only stock still free.
        for (int i = 0; i < qtydm.getRowCount(); i++)
        {
	        if(DecimalHelper.comparaDecimal(qtydm.getItemValue(i, "goodsqty"),"0")==0)
	        {
	            qtydm.getRecordThunk(i).setDbdeleted(1);
	        }
	    }
	    qtydm.clearDeleted();
        return qtydm;
    }
    
    /**
     * Takes as much as row i can give toward keyai's remaining quantity and returns that amount,
     * or "0" when the row does not match or has nothing left. It changes both the pools and the
     * row's goodsqty; the caller lowers keyai.dtlgoodsqty by the result itself.
     */
    private String allocateRow(StockPool[] stockpools, DBTableModel qtydm, int i, Allocinfo keyai) throws Exception
	{
		String goodsqty = qtydm.getItemValue(i, "goodsqty");

        String[] keys = new String[keyColumns.length];

        for (int j = 0; j < keyColumns.length; j++)
        {
			keys[j] = qtydm.getItemValue(i, keyColumns[j]);
		}
		
		boolean usable = true;//是否可用
		for(int j=0;j<keyColumns.length;j++)
		{
			if (keyai.key[j].length() > 0 && keyai.key[j].equals(keys[j])==false)
			{
				usable = false;
				break;
			}
		}
		if (usable == false)//暂时不能使用的库存
			return  "0";
		// As in allocStqty, the smallest balance among the row's seven key values bounds the take,
		// then it is capped at keyai's remaining quantity. Example: balances 9, 4 and 7 with 5
		// still needed give 4; with 3 needed, 3.
		String dtldeductmax = null;
        //找出某个批次可分配的最小库存
        for(int j=0;j<keyColumns.length;j++)
        {
			String availableqty = (String) stockpools[j].quantities.get(keys[j]);
			if(dtldeductmax == null)
				dtldeductmax = availableqty;
			else if (DecimalHelper.comparaDecimal(availableqty, dtldeductmax) < 0)
				dtldeductmax = availableqty;
		}
		if (DecimalHelper.comparaDecimal(dtldeductmax, "0") == 0)//等于0不用分配
			return "0";
		
		//不超过剩余需要分配的数量
		if(DecimalHelper.comparaDecimal(dtldeductmax,keyai.dtlgoodsqty)>0)
			dtldeductmax = keyai.dtlgoodsqty;
        //dtldeductmax 这个可以分配的数量最大量
 
        for (int j = 0; j < keyColumns.length; j++)
        {
			
			// Unlike allocStqty, every pool is charged by the row's own value, a blank value
			// included, instead of through consume.
			stockpools[j].deduct(keys[j], dtldeductmax);
		}
			
		// The row keeps what is left so getStqtydm can drop rows at zero.
		qtydm.setItemValue(i, "goodsqty", DecimalHelper.trimZero(DecimalHelper.sub(goodsqty, dtldeductmax, 10)));//需要扣减原来的单据分配数量
		
		return dtldeductmax;


	}
	
	
	
}
