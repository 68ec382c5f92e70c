/*
 * Builds and searches a local Lucene index of DBTableModel rows, kept in a fixed folder under the
 * system temp directory. buildCache writes one document per row. Each column is stored as an
 * untokenized field, plus one combined lowercase np_interindex field made from the searchable
 * column values and the pinyin initials of the Chinese columns. doSearch breaks the search text
 * into words, builds a regex that needs them in order, runs it against np_interindex, and
 * bindResult copies the hits into the model, dropping rows that fail the exact-match wheres. A
 * cache name must be built before it is searched.
 */
package com.callebex.np.util;

import com.callebex.np.communicate.NVPair;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.npclient.pinyin.PinyinHelper;
import com.callebex.npserver.dbcp.DBConnectPoolFactory;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Paths;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Vector;

import org.apache.log4j.Category;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.cn.smart.SmartChineseAnalyzer;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StringField;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.RegexpQuery;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.store.FSDirectory;

public class Localdbcache {
  static File tempDir=null;
  static File cacheRootDir=null;
  static {
	  try {
		File f=File.createTempFile("temp","temp");
		tempDir=f.getParentFile();
		f.delete();
		cacheRootDir=new File(tempDir,"npserverbootcache");
		cacheRootDir.mkdirs();
	} catch (IOException e) {
		e.printStackTrace();
		tempDir=new File(".");		
	}
	  
  }
  public static void buildCache(String cachename,DBTableModel dbmodel,HashMap<String,String> searchablecols,HashMap<String,String> chinesecols) throws Exception
  {  IndexWriter writer=null; 
	 try{
	  File cacheindexdir=new File(cacheRootDir,cachename);
	  cacheindexdir.mkdirs();
	  FSDirectory directory = FSDirectory.open(java.nio.file.Paths.get(cacheindexdir.getAbsolutePath())); 
	  SmartChineseAnalyzer analyzer = new SmartChineseAnalyzer(true);
      IndexWriterConfig iwc = new IndexWriterConfig(analyzer);
      // CREATE mode replaces any existing index for this cache name, so a rebuild leaves only the
      // current rows.
      iwc.setOpenMode(IndexWriterConfig.OpenMode.CREATE);	  
      writer = new IndexWriter(directory, iwc);
	 for(int i=0;i<dbmodel.getRowCount();i++)
	 {addRowToIndex(writer,dbmodel,i,searchablecols,chinesecols);   
	 }
  }   catch(Exception ex)
     {Category.getInstance(Localdbcache.class).error("error", ex);
      throw ex;
     }finally
	    {if(writer!=null)
	    	writer.close();
	    }
}
  /**
   * StringField indexes the whole value as one term. Columns therefore match only exactly, and
   * np_interindex becomes one long lowercase term for the regex query. For example, a searchable
   * value "Vit.C_syrup" adds "vit c syrup " to it.
   */
  private static void addRowToIndex(IndexWriter writer,DBTableModel dbmodel,int row,HashMap<String,String> searchablecols,HashMap<String,String> chinesecols) throws Exception
  {
	  Document doc=new Document();
	  StringBuffer sbfinterindex=new StringBuffer();      //可搜索列和拼音首字母合并成的搜索字段
	  for(int i=0;i<dbmodel.getColumnCount();i++)
	  {String colname=dbmodel.getColumnDBName(i);
	   
	   String itemvalue=dbmodel.getItemValue(row,colname);
	   doc.add(new StringField(colname, itemvalue, Field.Store.YES)); 
	   if(searchablecols.get(colname)!=null)
	   {  itemvalue=dot2space(itemvalue);
		   sbfinterindex.append(itemvalue).append(" ");
	  }
	   if(chinesecols.get(colname)!=null)
	   {   sbfinterindex.append(dot2space(PinyinHelper.tranFirstpinyin(itemvalue))).append(" ");
       }
	}
	  doc.add(new StringField("np_interindex", sbfinterindex.toString().toLowerCase(), Field.Store.YES));
	  writer.addDocument(doc);
  }
  /**
   * Turns dots and underscores into spaces, e.g. "a.b_c" becomes "a b c". Index text and search
   * text both pass through it, so they match.
   */
  public static String dot2space(String s)
  {
   StringBuffer sb=new StringBuffer();
   sb.append(s);
   return sb.toString().replace('.',' ').replace('_', ' ');
  }
  /**
   * 把查询结果放入dbmodel
   * @param cachename
   * @param psearchtext
   * @param wheres 外面的条件
   */
  public static void doSearch(String cachename,DBTableModel dbmodel,String psearchtext,HashMap<String,String> searchablecols,HashMap<String,String> chinesecols,int maxhits,Vector<NVPair> wheres)
  {  File cacheindexdir=new File(cacheRootDir,cachename);
	  // The model is cleared first, so the hits replace its earlier content.
	  dbmodel.clearAll();  //删除所有以前的数据
     psearchtext=dot2space(psearchtext);     
     
    doSearch(cacheindexdir,dbmodel,psearchtext,searchablecols,chinesecols, maxhits,wheres);     
	 
  }
  /**
   * Uses the caller's open reader, for example from createIndexreader, so repeated searches do not
   * reopen the index. The caller closes that reader.
   */
  public static void doSearch(String cachename,DBTableModel dbmodel,String psearchtext,HashMap<String,String> searchablecols,HashMap<String,String> chinesecols,int maxhits,Vector<NVPair> wheres,IndexReader reader)
  {  File cacheindexdir=new File(cacheRootDir,cachename);
	  dbmodel.clearAll();  //删除所有以前的数据
     psearchtext=dot2space(psearchtext);     
     
    doSearch(cacheindexdir,dbmodel,psearchtext,searchablecols,chinesecols, maxhits,wheres,reader);     
	 
  } 
  public static void doSearch(File cacheindexdir,DBTableModel dbmodel,String psearchtext,HashMap<String,String> searchablecols,HashMap<String,String> chinesecols,int maxhits,Vector<NVPair> wheres)
  {
	  try{
	  
	  // Opens and closes the directory and reader on every call.
	  FSDirectory directory=FSDirectory.open(java.nio.file.Paths.get(cacheindexdir.getAbsolutePath()));
	  try{
	  DirectoryReader reader= DirectoryReader.open(directory); 
	  try{
	  IndexSearcher searcher = new IndexSearcher(reader);
	  String searchexp=buildSearchRegex(psearchtext);
	  Category.getInstance("Localdbcache").info("final reg seach expr="+searchexp);
	  Term t=new Term("np_interindex", searchexp);
	   RegexpQuery rq=new RegexpQuery(t);
	  // maxhits caps the hits before the where filter runs, so fewer rows may reach the model.
	  ScoreDoc[] sd = searcher.search(rq,maxhits).scoreDocs;   		 
	  System.out.println(sd.length);
	 bindResult(dbmodel, searcher, sd,wheres);
	  }finally{reader.close();}
	  }finally{directory.close();}
  }catch(Exception ex)
     {Category.getInstance(Localdbcache.class).error("error", ex);
     }	  
  }
  public static void doSearch(File cacheindexdir,DBTableModel dbmodel,String psearchtext,HashMap<String,String> searchablecols,HashMap<String,String> chinesecols,int maxhits,Vector<NVPair> wheres,IndexReader reader)
  {
	  try{
	    FSDirectory.open(java.nio.file.Paths.get(cacheindexdir.getAbsolutePath()));
	  IndexSearcher searcher = new IndexSearcher(reader);
	  String searchexp=buildSearchRegex(psearchtext);
	  Term t=new Term("np_interindex", searchexp);
	   RegexpQuery rq=new RegexpQuery(t);
	  ScoreDoc[] sd = searcher.search(rq,maxhits).scoreDocs;   		 
	  bindResult(dbmodel, searcher, sd,wheres);
  }catch(Exception ex)
     {Category.getInstance(Localdbcache.class).error("error", ex);
     }	  
  }
  
  /**
   * Each hit appends a row and fills it column by column from the stored fields. Columns with no
   * stored field are left as appendRow made them. The first failed where removes the row, and kept
   * rows get status 0.
   */
  public static void bindResult(DBTableModel dbmodel,
		IndexSearcher searcher, ScoreDoc[] sd,Vector<NVPair> wheres) throws Exception {
	  for(int i=0;i<sd.length;i++)
	  {Document d=searcher.doc(sd[i].doc);
	   int rowcount=dbmodel.getRowCount();
	    dbmodel.appendRow();  		      	  	    				      		 	     	    	   						 	     	    	    		 
	     boolean rowaborted=false;
		 for(int k=0;k<dbmodel.getColumnCount();k++)
		 {String colname=dbmodel.getColumnDBName(k);         
		 IndexableField fnname=d.getField(colname);
		 if(fnname==null){
			 int aa=3;
		 }
		 else
		 {String stringValue=fnname.stringValue();
		  if(matchesFilter(colname,stringValue,wheres)==false)
		   {rowaborted=true;
		    break;}
		  dbmodel.setItemValue(rowcount,colname,stringValue);
		  
		 }
		  
		  }
		 if(rowaborted)
		  dbmodel.removeRow(rowcount);
		 else
		  dbmodel.setdbStatus(rowcount, 0);		
	    }
 
}
  /**
   * Called once per column. Entries named cachename or searchtext are skipped, names compare
   * without regard to case, and values must match exactly. For example, GOODSID=100 against value
   * "101" gives false.
   */
  static boolean matchesFilter(String colname,String value,Vector<NVPair> wheres)  //定位搜索都在此过滤
  {
	  if(wheres==null)
		return true;
	  for(NVPair n:wheres)
	  {
		  if(n.name.equals("cachename")||n.name.equals("searchtext"))
			continue;  //特殊的对待
		  if(n.name.toLowerCase().equalsIgnoreCase(colname))
		  { if(n.value.equals(value)==false)
			    return false;
		  }
	  }
	  return true;
  }
public static File getCacherootdir() {
	return cacheRootDir;
}
 
/**把搜索文本分词，生成按顺序匹配各个词的正则表达式
 * 
 * @param psearchtext
 * @return
 * @throws Exception 
 */
  static String buildSearchRegex(String psearchtext) throws Exception
  {    StringBuffer sb=new StringBuffer(); 
	  Analyzer analyzer = new   SmartChineseAnalyzer();
	  
	  TokenStream  stream =analyzer.tokenStream("np_interindex", new   StringReader(psearchtext));
	 OffsetAttribute offsetAttr= stream.addAttribute(OffsetAttribute.class);
	 try
	 {
		  stream.reset();
	  
	 while (stream.incrementToken())
	 {
      String token=psearchtext.substring(offsetAttr.startOffset(),offsetAttr.endOffset());	  
	  sb.append(".*").append(token.toLowerCase());
	 }
	 stream.end();
	 }finally
	 {  stream.close();
	 }
	 sb.append(".*");
	 analyzer.close();
	return sb.toString();
  }
  /**
   * 创建一个索引，reader
   * @param cachename
 * @throws IOException 
   */
 public static IndexReader createIndexreader(String cachename) throws IOException
	{  File cacheindexpath=new File(Localdbcache.getCacherootdir(),cachename);
		return DirectoryReader.open(FSDirectory.open(java.nio.file.Paths.get(cacheindexpath.getAbsolutePath())));
	}
 /**
  * Manual run: it sets debug connection parameters, loads 100 goods rows, and indexes three
  * searchable columns with pinyin for GOODSNAME. It then searches the cache and prints the
  * matching rows.
  */
 public static void main(String[] args)
  {
	  DefaultNPParam.debug=1;  
	  DefaultNPParam.develop=1;
	  DefaultNPParam.debugdbsid="orcl";
	  DefaultNPParam.debugdbip="203.0.113.10";
	  DefaultNPParam.debugdbusrname="dbuser";
	  DefaultNPParam.debugdbpasswd="PASSWORD_PLACEHOLDER";
	  DefaultNPParam.prodcontext="npserver";
	Connection con=null;  
	try{
	  con=DBConnectPoolFactory.getInstance().getConnection();
	  String sqlstr="select * from pub_goods where rownum<=100";
	 System.out.println(sqlstr);
	  SelectHelper helper=new SelectHelper(sqlstr);			     
	   DBTableModel model=helper.executeSelect(con);
	   HashMap<String,String> hm=new HashMap();
		 hm.put("GOODSID","GOODSID");
		 hm.put("OPCODE","OPCODE");
		 hm.put("GOODSNAME","GOODSNAME");
		 HashMap<String,String> hmch=new HashMap();
		 hmch.put("GOODSNAME", "goodsname");
	 Localdbcache.buildCache("samplecache",model,hm,hmch);  
	 System.out.println("created");
	 DBTableModel srcResultModel=model.copyStruct();
	  Localdbcache.doSearch("samplecache", srcResultModel,"糖浆",hm,hmch,100,new Vector<NVPair>());
	  System.out.println("搜索结果行:"+srcResultModel.getRowCount());
	  for(int i=0;i<srcResultModel.getRowCount();i++)
	   System.out.println(srcResultModel.getRecordThunk(i));
	}catch(Exception ex)
	{ex.printStackTrace();
	}
  }
}
