/*
 * Lays out a designable panel's child components from per-component layout records (Compinfo) that
 * it loads from and saves to a ".form" text file, and opens the design dialog that edits them. The
 * constructors load the form at once, and openSetupDlg saves and then reloads it after the dialog
 * is accepted. An optional save filter gets hooks before and after each load and save, and a
 * non-zero result from a before-hook cancels that step. In fixed mode layoutContainer puts each
 * component at its recorded rectangle. Otherwise layoutRows flows components row by row, scales
 * them to the current width and lines up title labels column by column.
 */
package com.callebex.ide.designpanel;

import com.callebex.np.gui.panedesign.Compinfo;
import com.callebex.np.gui.panedesign.Titleborderpane;
import com.callebex.npclient.splitpage.pane.IDesignablepaneSave;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.TreeMap;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.apache.log4j.Category;

public class DesignpanelLayout implements LayoutManager {

    /**
     * Base name of the form file, without ".form". It is resolved against the panel class's
     * package when loading and saving, and may hold a relative sub-path.
     */
    protected String prefix="";
    protected DesignablePanel dpanel=null;
    protected Category logger = Category.getInstance(getClass());
    
    /**
     * Optional load/save hooks. When it is null, every hook call is skipped.
     */
    IDesignablepaneSave saveFilter=null;

    /**
     * Loads the form at once, so the panel must already accept the read* calls. With no filter
     * set, no hooks run on this first load.
     */
    public DesignpanelLayout(String path, DesignablePanel dpanel)
    {
        prefix=path;

        this.dpanel=dpanel;
        readformconfig(false);
    }
    
    /**
     * The filter is stored before readformconfig runs, so its beforeLoad and afterLoad hooks apply
     * to this first load too.
     */
    public DesignpanelLayout(String path, DesignablePanel dpanel,IDesignablepaneSave savefitler)
    {
        prefix=path;
        this.dpanel=dpanel;
        saveFilter=savefitler;
        readformconfig(false);
    }
    

    /**
     * Reads the form resource line by line and hands each tagged line to the panel. The update
     * flag only reaches readCreateFromline, and openSetupDlg passes true when it reloads.
     */
    public void readformconfig(boolean update)
    {
	// A non-zero beforeLoad result cancels the whole load, leaving the panel as it is.
	if(saveFilter!=null)
	    if(saveFilter.beforeLoad(dpanel,prefix)!=0)
		return;
	
        String configFile=prefix+".form";
	InputStream fin=null;
	BufferedReader reader=null;
        try {
	    // The name is relative, so it resolves inside the panel class's package. A missing file
	    // returns quietly, and afterLoad is then not called.
	    fin=dpanel.getClass().getResourceAsStream(configFile);
            if(fin==null)
            {
            	return;
            }
	    // The file is decoded as GBK, so saved forms must use that encoding.
	    reader=new BufferedReader(new InputStreamReader(fin,"GBK"));
            String line=null;
	    while((line = reader.readLine()) != null)
	    {
                // Lines are dispatched by their leading tag in file order, and lines with any
                // other start are ignored.
                if(line.startsWith("<panelsize>"))
                {
                    dpanel.readPanelsize(line);
                }else if(line.startsWith("<scale>"))
                {
                    dpanel.readScale(line);
                }
                else if(line.startsWith("<fix>"))
                {
                    dpanel.readFix(line);
                }
                else if(line.startsWith("<comp>"))
                {
                    dpanel.readCreateFromline(line,update);
                }
	    }
	    
	    // afterLoad runs only after the whole file was read with no exception. Any failure is
	    // logged and skips it.
	    if(saveFilter!=null)
		if(saveFilter.afterLoad(dpanel,prefix)!=0)
		    return;
	}catch(Exception ex)
	{
            logger.error("e",ex);
	}
        finally
        {
	    if(fin !=null){
                try{
                    fin.close();
                }
                catch(IOException e){
                    e.printStackTrace();
                }
	    }

            if(reader != null){
                try{
                    reader.close();
                }
                catch(IOException io){
                }
            }
        }
	
    }

    /**
     * Writes the panel's current layout as prefix + ".form" next to the compiled class (when that
     * is a plain directory) and also into a "src" tree under the working directory, between the
     * beforeSave and afterSave hooks.
     */
    public void saveFormUI () {
	
	
	if(saveFilter!=null)
	    if(saveFilter.beforeSave(dpanel,prefix)!=0)
		return;
	
	// Takes the simple class name, e.g. "a.b.MyPane" becomes "MyPane", to find that class's own
	// .class resource.
	String name = dpanel.getClass().getName();
        String path=prefix;
	int pos = name.lastIndexOf(".");
        String classname;
	if (pos < 0) {
            classname=name;
	} else {
            classname= name.substring(pos + 1);
	}

	URL url = dpanel.getClass().getResource(classname + ".class");
	if (url != null) {
	    String classpath = url.toString();
	    if (classpath.startsWith("file:")) {
		classpath = classpath.substring("file:".length());
	    }
	    // Writes only when the class was not loaded from a jar. The file lands beside the class
	    // file, which is where readformconfig's relative lookup will find it.
	    if (classpath.indexOf("jar:") < 0) // jar不能写
	    {
                File parentDir = new File(classpath).getParentFile();
                File targetFile = new File(parentDir, prefix + ".form");
                targetFile.getParentFile().mkdirs();
                FormpanestoreHelper.savePanel(targetFile, dpanel);
	    }
	}
        
        // A second copy goes into the source tree, e.g. class com.x.Pane with prefix "main" writes
        // src/com/x/main.form, relative to the current working directory.
        if (new File("src").exists()) {
            

	    String sourcePackage = name.replaceAll("\\.","/");
                int index=sourcePackage.lastIndexOf("/");
                if(index>=0)
                    sourcePackage=sourcePackage.substring(0,index+1);
                sourcePackage+=prefix+".form";
            File sourceRoot = new File("src");
	    File targetSourceFile = new File(sourceRoot, sourcePackage);
	    targetSourceFile.getParentFile().mkdirs();
	    FormpanestoreHelper.savePanel(targetSourceFile, dpanel);
	}
        
	// afterSave is called even when neither location was written.
	if(saveFilter!=null)
	    if(saveFilter.afterSave(dpanel,prefix)!=0)
		return;
	
        
    }

    /**
     * Both add and remove do nothing, because layout reads children straight from the container
     * and matches them to Compinfo records by name.
     */
    public void addLayoutComponent(String name, Component comp) {

    }
    
    //Layout paraent conatiner;
    public void layoutContainer(Container parent) {

        parent.setPreferredSize(dpanel.getPreferredSize());
        parent.setMinimumSize(dpanel.getPreferredSize());

        // Non-fixed panels use the row flow instead of recorded rectangles.
        if (false==dpanel.fix) {
            layoutRows(parent);
            return;
        }

        // Any component whose recorded x lies beyond the panel's preferred width is hidden.
        int maxLeftx = dpanel.getPreferredSize().width;
        for (int i = 0; i < parent.getComponentCount(); i++) {
            Component comp = parent.getComponent(i);
            // Title panes, labelled fields and anything that is not a JPanel are placed by their
            // own name. Other JPanels go to the fieldpane branch.
            if (comp instanceof Titleborderpane ||
                    comp instanceof LableIF ||
                    !(comp instanceof JPanel)) {
                String name=comp.getName();
                
                
                if(name ==null || name.length()==0) continue;
                Component eidtcomp=null;
                
                //当只有超链标题特殊处理
                Compinfo cinfo=null;
                // A hover icon has no record of its own. It uses the record of the field whose
                // name is the icon's name with "_hoviconlabel" removed.
                if(name.endsWith("_hoviconlabel"))
                {
                    String editname=name.substring(0,name.length()-"_hoviconlabel".length());
                    cinfo = dpanel.getCompinfo(editname);
                }
                else cinfo = dpanel.getCompinfo(name);
                
                if (cinfo != null) {
                    Component realComp=null;
                    Rectangle rect=null;
                    if(name.endsWith("_hoviconlabel"))
                    {
                        // The icon sits 1 px right of its field, 16 px wide, at the same height.
                        // For a field at x=100, width 80, the icon starts at x=181.
                        rect= new Rectangle(cinfo.rect.x+cinfo.rect.width+1,
                                cinfo.rect.y,16,cinfo.rect.height);
                    }
                    else rect=cinfo.rect;
                    
                    comp.setBounds(rect);
                    // A component ends up visible only when it is not hidden and its x is within
                    // maxLeftx. Otherwise it stays invisible.
                    if(rect.x>maxLeftx)
                        comp.setVisible(false);
                    
                    //隐藏
                    if (cinfo.hidden)
                    {
                        comp.setVisible(false);
                    }
                    else if(rect.x<=maxLeftx)
                    {
                        comp.setVisible(true);
                    }
                    
                    //标题
                    if (comp instanceof LableIF) {
                        LableIF lab=(LableIF)comp;
                        if (cinfo.hiddenTitle)
                        {
                            lab.getLabel().setVisible(false);
                            lab.getLabel().setPreferredSize(new Dimension(0,0));
                        }
                        else 
                        {
                            lab.getLabel().setVisible(true);
                            lab.getLabel().setPreferredSize(lab.getLabel().getUI().getPreferredSize(lab.getLabel()));
                        }
                    }
                } else {
                    // Components without a record are parked invisibly just right of the panel
                    // width.
                    comp.setBounds(maxLeftx + 10, 0, 100, 25);
                    comp.setVisible(false);
                }
            } else {
                //只处理名为fieldpane的面板，按其第一个子组件的信息布局
                if(comp.getName()==null || !comp.getName().equals("fieldpane")) continue;
                JPanel fieldpane=(JPanel)comp;
                Component editcomp=fieldpane.getComponent(0);
                Component hovcomp=null;
                if(fieldpane.getComponentCount()>1)
                    hovcomp=fieldpane.getComponent(1);
                String name=editcomp.getName();
                if(name ==null || name.length()==0) continue;
                Compinfo cinfo = dpanel.getCompinfo(name);
                
                if (cinfo != null) {
                    Rectangle rect=cinfo.rect;
                    if(cinfo.rect.x>maxLeftx)
                        comp.setVisible(false);
                    
                    //隐藏
                    if (cinfo.hidden)
                    {
                        comp.setVisible(false);
                        editcomp.setVisible(false);
                    }
                    
                    // The editor is pinned to exactly the recorded size. A hidden record hides
                    // both the pane and the editor.
                    editcomp.setPreferredSize(new Dimension(rect.width,rect.height));
                    editcomp.setMaximumSize(new Dimension(rect.width,rect.height));
                    editcomp.setMinimumSize(new Dimension(rect.width,rect.height));
                    if(hovcomp!=null)
                        comp.setBounds(rect.x,rect.y,rect.width+hovcomp.getPreferredSize().width,rect.height);
                    else
                        comp.setBounds(rect.x,rect.y,rect.width,rect.height);
                    
                } else {
                    comp.setBounds(maxLeftx + 10, 0, 100, 25);
                    comp.setVisible(false);
                }
            }
        }
    }

    /**
     * Flows the records row by row in ascending row number, starting at the record nearest the
     * top-left. Widths are scaled by the ratio of the current width to the design width. A second
     * pass gives every title label in a column the same width.
     */
    private void layoutRows(Container p)
    {
        p.setPreferredSize(dpanel.getPreferredSize());
        p.setMinimumSize(dpanel.getPreferredSize());
        
        // Keys are the boxed int row numbers, so iteration runs in ascending row order.
        TreeMap all=new TreeMap();
        
        Enumeration en = dpanel.getCompinfos();
        int y = 0;
        int x = 0;
        //取得初始位置
        int orginx=0;
        int originy=0;
        // The origin is the record with the smallest x²+y². For example, (5,5) scores 50 and beats
        // (10,20), which scores 500.
        int distance=Integer.MAX_VALUE;
        while (en.hasMoreElements()) {
            Compinfo info = (Compinfo) en.nextElement();
            int pt=info.rect.x * info.rect.x + info.rect.y * info.rect.y;
            if (pt < distance) 
            {
                orginx = info.rect.x;
                originy = info.rect.y;
                distance=pt;
            }
            int row = info.row;
            
            RowGroup group = null;
            if (all.get(row) != null) {
                group = (RowGroup) all.get(row);
            } else {
                group = new RowGroup(row);
                all.put(row, group);
            }

            group.addComp(info);
        }

        // A separate list-of-rows copy with colspan placeholders (nulls) is built here. It is used
        // only by the label-alignment pass, not by the placement loop below.
        ArrayList t=collectRows(all);
        
        
        //以上表格行列准备完成
        y = originy;
        x = 0;


        int orignalpanelwidth=dpanel.panelSize.width;
        int currentwidth=p.getSize().width;
        float sf=1;
        
        // For example, design width 800 and current width 1000 give 1.25. Design mode or
        // scale=false forces 1. A design width of zero makes the ratio non-finite unless it is
        // forced to 1.
        sf= ((float)currentwidth)/orignalpanelwidth;
        if(!dpanel.scale)
            sf=1;
        if (dpanel.isdesign)
            sf=1;
        
        //最外层循环是行
        x= orginx;
        int hgap=5;
        int vgap=5;
        for (Iterator it = all.keySet().iterator(); it.hasNext();) {

            Object key = it.next();
            RowGroup group = (RowGroup) all.get(key);
            boolean hasComp=false;
            // Every row restarts at the origin's x, while y carries over from the row above.
            int currentx=x;
            int rowheight=2;
            
            for (Iterator it2 = group.cols.keySet().iterator(); it2.hasNext();) {
                Object key2 = it2.next();
                Compinfo info = group.cols.get(key2);
                if(info ==null) continue;
                
                // hasComp is set before the realcomp null check, so a row counts as occupied when
                // it has any non-hidden record, even one with no component yet.
                if(!info.hidden && !hasComp)
                    hasComp=true;
                
                JComponent comp =(JComponent) info.realcomp;
                if(comp ==null) continue;
                
                
                if(info.rect.height>rowheight)
                {
                    rowheight=info.rect.height;
                }
                
                // Only the width is scaled. Heights and y positions stay at their recorded values.
                int width=scaleSize(info.rect.width,sf);
                
                if(info.colspan>1)
                {
                    
                }
                
                comp.setBounds(currentx,y,width,info.rect.height);
                Dimension ds=new Dimension(width,info.rect.height);
                comp.setPreferredSize(ds);
                comp.setMinimumSize(ds);
                comp.setMaximumSize(ds);
                
                // In design mode the laid-out bounds are written back into the record, so a later
                // save stores them.
                if(dpanel.isdesign)
                    info.rect=comp.getBounds();
                
                // Hidden components still take up their width plus the gap, so the columns after
                // them do not shift left.
                if(info.hidden)
                {
                    comp.setVisible(false);
                    currentx+=width+scaleSize(hgap,sf);
                }
                else 
                {
                    currentx+=width+scaleSize(hgap,sf);
                    comp.setVisible(true);
                }
                
                if (comp instanceof LableIF) {
                    LableIF lab=(LableIF)comp;
                    if (info.hiddenTitle)
                    {

                        lab.getLabel().setVisible(false);
                        lab.getLabel().setPreferredSize(new Dimension(0,0));
                    }
                    else 
                    {
                        lab.getLabel().setVisible(true);
                        lab.getLabel().setPreferredSize(lab.getLabel().getUI().getPreferredSize(lab.getLabel()));
                    }
                }
            }
            
            //手动换行
            if (hasComp || dpanel.isdesign) {
                // Rows with only hidden records take no vertical space, except in design mode. The
                // row height is the tallest record, and at least 2.
                y+=rowheight+vgap;
                
            }
        }

        // maxColumns ends up holding the largest column count of any row, which bounds the column
        // loop below.
        int maxColumns=0;
        // Titles count as present only when some row starts with a labelled field.
        boolean havetitle=false;
        for(int i=0;i<t.size();i++)
        {
            ArrayList row=((ArrayList)t.get(i));
            if(maxColumns<row.size()) maxColumns=row.size();
            if(((Compinfo)row.get(0)).realcomp instanceof LableIF )
                havetitle=true;
        }
        
        //不处理无标题情形
        if(!havetitle)
        {
            // Without titles the rows are cleared, so the column loop below runs but touches
            // nothing.
            for(int i=0;i<t.size();i++)
            {
                ((ArrayList)t.get(i)).clear();
                
            }
            t.clear();
        }
        
        // For each column, every labelled field's label is widened or narrowed to the widest label
        // in that column, so the editors line up.
        for(int j=0;j<maxColumns;j++)
        {
            //计算该列标题和编辑组件的最大宽度
            
            int maxLableWidth=-1;
            int maxEditcompWidth=-1;
            for(int i=0;i<t.size();i++)
            {
                ArrayList row=((ArrayList)t.get(i));
                Compinfo info=null;
                if(j<row.size())
                {
                    info=(Compinfo)row.get(j);
                    if(info==null)
                        continue;
                    
                    if(info.realcomp instanceof LableIF )
                    {
                        JLabel lable=((LableIF)info.realcomp).getLabel();
                        int w= lable.getUI().getPreferredSize(lable).width;
                        // Invisible labels and hidden records count as zero width, so they do not
                        // widen the column.
                        if(!lable.isVisible() || info.hidden) 
                            w=0;
                        
                        if(maxLableWidth<w)
                            maxLableWidth=w;
                        
                        // The widest recorded editor rectangle among labelled fields, which is
                        // applied only in design mode.
                        if(maxEditcompWidth<info.rect.width)
                            maxEditcompWidth=info.rect.width;
                    }
                }
            }
            
            //其他行如果没有，而pref宽比最大值小，则也强制刷新,判断超上面
            for(int i=0;i<t.size();i++)
            {
                ArrayList row=((ArrayList)t.get(i));
                
                Compinfo info=null;
                if(j<row.size())
                    info=(Compinfo)row.get(j);
                if(info==null)
                    continue;
                
                if(info.realcomp instanceof LableIF )
                {
                    JLabel lab=((LableIF)info.realcomp).getLabel();
                    
                    //仅仅对不一样的修改
                    if(maxLableWidth==lab.getPreferredSize().width)
                        continue;
                    // Labels already at the column width are skipped. Invisible labels keep their
                    // own preferred size.
                    int labhight=lab.getPreferredSize().height;
                    if(lab.isVisible())
                        lab.setPreferredSize(new Dimension(maxLableWidth,labhight));
                    System.out.println(lab.getPreferredSize().width);
                    
                    // In design mode every field in the column also takes the widest rectangle
                    // width, and the record is updated to match.
                    if(dpanel.isdesign)
                    {
                        info.realcomp.setPreferredSize(new Dimension(maxEditcompWidth,info.rect.height));
                        info.rect.width=maxEditcompWidth;
                    }
                    // Each changed field and its parent are re-laid-out and repainted right away,
                    // so the new label width shows.
                    info.realcomp.validate();                    
                    info.realcomp.doLayout();
                    info.realcomp.repaint();
                    info.realcomp.getParent().invalidate();
                    info.realcomp.getParent().repaint();
                    
                    if(dpanel.isdesign)
                        info.rect=info.realcomp.getBounds();
                    
                }
            }
        }
    }

    /**
     * Copies the row groups into a list of rows in ascending row and column order, then sets each
     * record's colspan. Spanning may insert null placeholders into these lists.
     */
    private ArrayList<ArrayList<Compinfo>> collectRows(TreeMap<Integer,RowGroup> all)
    {
        
        Iterator it=all.keySet().iterator();
        ArrayList rows=new ArrayList();
        while(it.hasNext())
        {
            RowGroup row=all.get(it.next());
            ArrayList<Compinfo> thisrow=new ArrayList<Compinfo>();
            
            Iterator cols=row.cols.keySet().iterator();
            while(cols.hasNext())
            {
                Compinfo info=row.cols.get(cols.next());
                thisrow.add(info);
            }
            rows.add(thisrow);
        }
        
        
        //计算每一个元素的colspan，如果可能，下移
        int rowcount=rows.size();
        for(int j=0;j<rowcount;j++)
        {
            ArrayList<Compinfo> thisrow=(ArrayList<Compinfo>)rows.get(j);
            int colcount=thisrow.size();
            // The count is read before spanning, so entries pushed right by inserted nulls past
            // this count are not visited again.
            for(int i=0;i<colcount;i++)
            {
                computeColspan(    thisrow.get(i),         rows);
            }
        }
        return rows;
    }
    
    /**
     * Row numbers are used as 1-based indices into the list of rows, so row 0 or below, or a row
     * past the end of the list, returns at once. Spans are only computed when another row has a
     * narrower entry in the same column.
     */
    private void computeColspan(Compinfo info,ArrayList<ArrayList<Compinfo>> all)
    {
        if(info ==null) return;
        
        // The record's row number minus one is used as its index into the row list.
        int thisrow=info.row;
        thisrow--;
        int col=info.col;
    	// A non-negative realcol overrides col as the column being compared.
    	if(info.realcol>-1)
    	{
    	    col=info.realcol;
    	}
        if(thisrow<0 || thisrow>=all.size()) return;

        int thiswidth=info.rect.width;
        
        //向上看
        int xspan=0;
        // For each earlier row with a narrower entry in this column, it adds that row's col+1
        // width on each step until the total reaches this width. Example: this 150, above 100,
        // next 30: 130, then 160, giving newspan 1, then incremented to 2.
        for(int i=0;i<thisrow;i++)
        {
            if(i>=all.size()) break;
            ArrayList<Compinfo> rows=all.get(i);
            if(rows.size()<=col)continue;
            
            
	    int width=0;
	    if(rows.get(col) ==null)
		width=0;
	    else width=rows.get(col).rect.width;
	    
            if(thiswidth<=width) continue;
            int newspan;
            for(newspan=0;newspan<rows.size()-col;newspan++)
            {
                if(col+1 >= rows.size()) break;
		
		if(  rows.get(col+1) ==null)
		    width+=0;
		else width+= rows.get(col+1).rect.width;

                if(width>=thiswidth)
                {
                    newspan++;
                    break;
                }
            }
            if(newspan>xspan)
                xspan=newspan;
        }
        
        int belowspan=0;
        // The later-row scan steps newspan by 2 and does not add one on success, so here the same
        // 100+30+30 case gives 2 and 100+80 gives 0.
        for(int i=thisrow+1;i<all.size();i++)
        {
            
            ArrayList<Compinfo> rows=all.get(i);
            int size=rows.size();
            if(size<=col)continue;
            
	    int width=0;

	    if(rows.get(col)==null)
		width=0;
	    else width=rows.get(col).rect.width;
	    
            if(thiswidth<=width) continue;
            int newspan;
            for(newspan=0;newspan<size-col;newspan+=2)
            {
                if(col+1 >= rows.size()) break;

		if( rows.get(col+1) ==null)
		    width+=0;
		else width+=  rows.get(col+1).rect.width;

                if(width>=thiswidth) 
			break;
            }
            if(newspan>belowspan)
                belowspan=newspan;
        }
        
        // The larger span wins. A span of n inserts n-1 nulls after this column in its own row,
        // but only at positions inside the row's original length.
        int span=Math.max(xspan,belowspan);
        if(span>0)
        {
            info.colspan=span;
            
            //弥补上面的列
            ArrayList<Compinfo> rows=all.get(thisrow);
            int rs=rows.size();
            for(int k=1;k<span;k++)
            {
                if(col+k<rs)
                    rows.add(col+k,null);
            }
        }
    }
    
    
    
    /**
     * Truncates toward zero, e.g. gap 5 at factor 1.25 gives 6.
     */
    private int scaleSize(int size,float sf)
    {
        return (int) (sf * size);
    }

    /**
     * Fixed minimum, independent of the children.
     */
    public Dimension minimumLayoutSize(Container parent) {
        return new Dimension(640,480);
    }

    /**
     * The panel's preferred size is used only when it is taller than 480. Otherwise 640x480 is
     * returned, whatever the panel's width.
     */
    public Dimension preferredLayoutSize(Container parent) {

        if(dpanel.getPreferredSize().height>480)
            return dpanel.getPreferredSize();

        return new Dimension(640,480);

    }

    /**
     * Changes only which file later loads and saves use. It does not reload.
     */
    public void setPrefix(String path)
    {
        this.prefix=path;
    }
    
    public void removeLayoutComponent(Component comp) {

    }

    /**
     * Pins the panel's current preferred size, then shows the design dialog. The dialog result is
     * read once setVisible returns. On OK the dialog's panel rectangle becomes the design size,
     * and the form is saved and reloaded in update mode, followed by revalidation.
     */
    public void openSetupDlg() {
        dpanel.setPreferredSize(dpanel.getPreferredSize());
        DPanedesignDlg dlg=new DPanedesignDlg((Frame)null,dpanel);
        dlg.pack();
        dlg.setVisible(true);
        if(!dlg.isOk()) return;
        
        dpanel.panelSize.width=dlg.designpane.panelinfo.rect.width;
        dpanel.panelSize.height=dlg.designpane.panelinfo.rect.height;
        saveFormUI();
        readformconfig(true);
        
        dpanel.invalidate();
        dpanel.validate();
        dpanel.repaint();
    }

    /**
     * The records of one row, keyed by column number in ascending order. Equality and hash depend
     * only on the row number.
     */
    class RowGroup implements Comparable
    {
        int row;
        TreeMap<Integer,Compinfo> cols = new TreeMap<Integer,Compinfo>();
        
        public RowGroup(int row)
        {
            this.row=row;
        }
        
        /**
         * Takes the first free column at or after the record's col and writes it back. With
         * columns 2 and 3 taken, a record asking for 2 becomes 4.
         */
        public void addComp(Compinfo comp)
        {
            int idx=comp.col;
            
            
            while(  cols.get(idx)!=null  )
            {
                 idx++;
            }
            
            comp.col=idx;
            cols.put(idx,comp);
        }
        
        public boolean equals(Object obj)
        {
            if(obj instanceof RowGroup)
            {
                return  ((RowGroup)obj).row==row;
            }
            return false;
        }
        
        public int hashCode()
        {
            return row;
        }
        public int compareRow(RowGroup another)
        {
            return this.row;
        }
        public int compareTo(Object obj) {
            return this.compareRow((RowGroup)obj);
        }
    }
    public IDesignablepaneSave getSavefitler() {
        return saveFilter;
    }

    public void setSavefitler(IDesignablepaneSave savefitler) {
        saveFilter = savefitler;
    }
}
