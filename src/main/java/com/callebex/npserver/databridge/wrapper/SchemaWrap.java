/*
 * Runs metadata queries against a data source within one schema name: listing tables, loading a
 * table's primary key and columns into a Dbtablewrap, and reading a sequence value. Each method
 * creates its own ClientDatasourceExector and calls disconnect once its queries are done.
 */
package com.callebex.npserver.databridge.wrapper;

import com.callebex.np.gui.control.DBTableModel;
import com.callebex.npserver.databridge.datasource.Listtabledbmodel;
import com.callebex.npserver.databridge.ltran.DBColumnInfo;
import com.callebex.npserver.databridge.setup.ClientDatasourceExector;

public class SchemaWrap {

    public String schema= "";

    public SchemaWrap() {
    }

    public Listtabledbmodel listtablenames(Datasourcewrap ds) throws Exception{
        ClientDatasourceExector exec = ClientDatasourceExector.createInstance(ds);
        DBTableModel memds = exec.listtablenames(schema);
        exec.disconnect();
        // The raw DBTableModel from the data source is bound into a Listtabledbmodel for the
        // caller.
        Listtabledbmodel dbmodel = new Listtabledbmodel();
        dbmodel.bindMemds(memds);
        return dbmodel;
    }

    public void fetchTablecolspk(Datasourcewrap datasource,Dbtablewrap table)throws Exception{
        String tablename = table.tablename;

        ClientDatasourceExector exector = ClientDatasourceExector.createInstance(datasource);
        // Overwrites pkname, pkcolnames and cols of the passed table in place. tablename is the
        // only value read from it.
        table.pkname = exector.getPrimarykeyname(schema,tablename);
        table.pkcolnames = exector.getPrimarykeyColumns(schema,tablename);
        table.cols = DBColumnInfo.createDbtablecols(exector.listtablecols(schema,tablename));
        exector.disconnect();
    }

    public String getSeq(Datasourcewrap datasource,String seqname)throws Exception{
        ClientDatasourceExector exec = ClientDatasourceExector.createInstance(datasource);
        // Returns the sequence value as the data source reports it, as a String.
        String seqvalue = exec.getSeq(schema,seqname);
        exec.disconnect();
        return seqvalue;
    }
}
