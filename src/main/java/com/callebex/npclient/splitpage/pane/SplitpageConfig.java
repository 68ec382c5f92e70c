/*
 * Writes a split page's layout to one JSON line with Gson and rebuilds a page from that JSON.
 * Saving walks the rect tree in pre-order into a flat list of RectConfig entries, copies each
 * component method and its params into MethodConfig and ParamConfig, and keeps the root toolbar
 * command item; Gson then writes this object and those fields. Loading parses the same shape,
 * copies page info onto the Pagedefine, and empties the pane. It then rebuilds the rect tree by
 * consuming the flat list in the same pre-order, re-adds edit components, and installs the toolbar
 * item, methods and page name on the component manager.
 */
package com.callebex.npclient.splitpage.pane;

import com.google.gson.Gson;
import com.callebex.npclient.splitpage.comp.ISppaneComponent;
import com.callebex.npclient.splitpage.comp.SpcompManager;
import com.callebex.npclient.splitpage.comp.ToolbarcmdItem;
import com.callebex.npclient.splitpage.method.CompmethodDefine;
import com.callebex.npclient.splitpage.method.CompmethodParam;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.io.BufferedReader;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Category;

/**
 * 保存为文件时需要处理的对象
 */
public class SplitpageConfig {
    /**
     * Holds the page name, title, display type and predefined size; only savePage sets it, doSave
     * leaves it null, and loadConfig checks it for null.
     */
    PageInfo pageInfo ;
    /**
     * Filled by collectRects, which only appends, so one save per instance gives exactly one
     * tree's entries with the root first.
     */
    Vector<RectConfig> rectConfigs = new Vector<RectConfig>();
    /**
     * Null until a save fills it; after a Gson load it holds whatever list the JSON carried, and
     * buildMethods iterates it.
     */
    Vector<MethodConfig> methodConfigs = null;
    ToolbarcmdItem rootCmdItem = null;
    /**
     * Static, so Gson leaves it out of the JSON; the static restore helpers log through it.
     */
    static Category logger = Category.getInstance(SplitpageConfig.class);
    public SplitpageConfig() {
    }

    /**
     * Writes nothing when the page name is null or empty; otherwise the whole page goes out as a
     * single println of JSON.
     */
    public void savePage(Pagedefine page, PrintWriter out){
        //序列化
        if(page.getPagename() == null || page.getPagename().length() == 0) return;
        SplitablePane splitpane = page.getSplitpane();
        Gson gson=new Gson();
        // Page info is filled before toJson so name, title, type and size land in the same JSON
        // line as the layout.
        fillPageInfo(page);
        SpcompManager compmanager = splitpane.getCompmanager();
        SplitableRect root =null;
        //先遍历分隔条
        collectRects(compmanager.getRootrect(),rectConfigs);
        //保存方法
        methodConfigs = new Vector<MethodConfig>();
        for(Iterator iter = compmanager.getMethods().iterator();iter.hasNext();){
            CompmethodDefine define = (CompmethodDefine)iter.next();
            methodConfigs.add(toMethodConfig(define));
        }
        rootCmdItem = compmanager.getRootcmditem();
        out.println(gson.toJson(this));
    }

    void fillPageInfo(Pagedefine pagedefine){
        pageInfo = new PageInfo();
        pageInfo.name = pagedefine.getPagename();
        pageInfo.title = pagedefine.getPagetitle();
        pageInfo.displayType = pagedefine.getDisplaytype();
        pageInfo.predefineSize =  pagedefine.getPredefinesize();
    }
    /**
     * Works like savePage without the page info or the name check, so a later load keeps the
     * page's current name, title, type and size.
     */
    public void doSave(SplitablePane dpane,PrintWriter out){

        Gson gson = new Gson();
        SpcompManager compmanager = dpane.getCompmanager();
        SplitableRect root =null;
        //先遍历分隔条
        collectRects(compmanager.getRootrect(),rectConfigs);
        //保存方法
        methodConfigs = new Vector<MethodConfig>();
        for(Iterator iter = compmanager.getMethods().iterator();iter.hasNext();){
            CompmethodDefine define = (CompmethodDefine)iter.next();
            methodConfigs.add(toMethodConfig(define));
        }
        rootCmdItem = compmanager.getRootcmditem();
        out.println(gson.toJson(this));
    }

    class PageInfo{
        String name = "";
        String title = "";
        String displayType = "";
        Dimension predefineSize = null;
    }
    /**
     * 从Reader读取配置并创建dipane
     * @param page Pagedefine
     * @param in BufferedReader
     */
    public static void loadConfig(Pagedefine page,BufferedReader in){
        Gson gson=new Gson();
        SplitablePane splitpane = page.getSplitpane();
        // Parses the whole reader as one SplitpageConfig; output from either savePage or doSave
        // fits this shape.
        SplitpageConfig config =gson.fromJson(in,SplitpageConfig.class);
        if(config.pageInfo != null){
            page.setPagename(config.pageInfo.name);
            page.setPagetitle(config.pageInfo.title);
            page.setDisplaytype(config.pageInfo.displayType);
            page.setPredefinesize(config.pageInfo.predefineSize);
        }
        //清空dpane中的所有组件
        while(splitpane.getComponentCount() > 0){
            // Removing index 0 until the count is zero clears every child even though indices
            // shift after each removal.
            splitpane.remove(0);
        }
        SpcompManager compmanager = splitpane.getCompmanager();
        //先恢复分隔条
        SplitableRect root = splitpane.getCompmanager().getRootrect();
        // An empty list leaves the current root untouched, and attachComponents still runs on it.
        if(config.rectConfigs.size() != 0){
            RectConfig rootconfig =config.rectConfigs.elementAt(0);
            root = restoreRect(compmanager,rootconfig,root);
            // Dropping the root entry leaves the list starting at the first child's entry, which
            // buildSplitTree expects at its head.
            config.rectConfigs.remove(0);
            buildSplitTree(compmanager, root, config.rectConfigs);
        }
        // Components are added only once the whole tree is built, each with its own rect as the
        // layout constraint.
        attachComponents(splitpane,root);
        //处理rootCmdItem
        compmanager.setRootcmditem(config.rootCmdItem);
        //设置method
        compmanager.setMethods(buildMethods(config.methodConfigs));
        // The page name comes from the page, so it reflects pageInfo when the file had one.
        compmanager.setPagename(page.getPagename());
    }

    /**
     * Looks up each method by name; unknown names are logged and skipped, so three entries with an
     * unknown middle one give two defines. Only param name and value and the trigger event are
     * applied; desc, return type and return value from the file are not.
     */
    private static Vector<CompmethodDefine> buildMethods(Vector<MethodConfig> vector) {
        Vector<CompmethodDefine> v = new Vector<CompmethodDefine>();
        for(Iterator i = vector.iterator();i.hasNext();){
            MethodConfig methodConfig = (MethodConfig)i.next();
            CompmethodDefine method = CompmethodDefine.getMethod(methodConfig.methodName);
            if(method == null){
                logger.error("方法："+ methodConfig.methodName);
                continue;
            }
           for(Iterator i1 = methodConfig.params.iterator();i1.hasNext();){
                ParamConfig paramConfig = (ParamConfig)i1.next();
                method.setParamvalue(paramConfig.paramName,paramConfig.value);
            }
            method.setTriggerevent(methodConfig.triggerEvent);
            v.add(method);
        }
        return v;
    }

    /**
     * Walks the tree in pre-order; a rect without a component or edit component is skipped, but
     * its children are still visited.
     */
    private static void attachComponents(SplitablePane pane,SplitableRect rect){
        ISppaneComponent comp = rect.getComp();
        if(comp != null && comp.getEditcomp() != null){
            pane.add(comp.getEditcomp(),rect);
        }
        if(rect.isSplited()){
            // A split rect always has exactly two children, matching the two entries collectRects
            // wrote for it.
            for(int i=0;i<2;i++)
                attachComponents(pane,rect.getChild(i));
        }
    }

    /**
     * 从Rect中的配置描述中恢复整个分隔树
     * @param manager
     * @param rect
     * @param splitedSpec 分隔时的记录列表
     */
    private static void buildSplitTree(SpcompManager manager,SplitableRect rect,Vector<RectConfig> splitedSpec){
        // Consumes entries from the head of splitedSpec. For a root whose first child A splits
        // into A1 and A2, and whose second child B is a leaf, the list [A, A1, A2, B] is read as
        // A, then A1 and A2 by recursion, then B. A leaf consumes nothing further.
        if(!rect.isSplited()) return;
        SplitableRect children[] = new SplitableRect[2];
        // Passing null makes restoreRect create a fresh rect for the child.
        children[0] = restoreRect(manager,splitedSpec.elementAt(0),null);
        if(children[0] != null){
            children[0].setParent(rect);  //保留此点的引用，供保存时使用
        }
        splitedSpec.remove(0);
        //setChild(n)操作需要递归进行
        buildSplitTree(manager,children[0],splitedSpec);

        children[1] = restoreRect(manager,splitedSpec.elementAt(0),null);
        if(children[1] != null){
            children[1].setParent(rect);  //保留此点的引用，供保存时使用
        }
        splitedSpec.remove(0);
        //setChild(n)操作需要递归进行
        buildSplitTree(manager,children[1],splitedSpec);
        // The children are attached to the parent only after both subtrees are fully built.
        rect.setChild(children);
    }
    /**
     * 先序搜索遍历，当rect.splited为true则需要往下搜索两个子节点，否则不需要
     * 这样在恢复时按一一对应即可
     * @param rect SplitableRect
     * @param rects Vector
     */
    void collectRects(SplitableRect rect,Vector<RectConfig> rects){
        RectConfig rectConfig = toRectConfig(rect);
        rects.add(rectConfig);
        if(rect.isSplited()){
            collectRects(rect.getChild(0),rects);
            collectRects(rect.getChild(1),rects);
        }
    }

    static class MethodConfig{
        String methodName;
        String desc ;
        protected String returnType; //返回类型
        protected String returnValue; //返回值
        protected String triggerEvent;
        protected Vector<ParamConfig> params = new Vector<ParamConfig>();
    }
    /**
     * Copies name, description, return type and value, params in their list order, and trigger
     * event.
     */
    static MethodConfig toMethodConfig(CompmethodDefine define){
        MethodConfig methodConfig = new MethodConfig();
        methodConfig.methodName = define.getMethodname();
        methodConfig.desc = define.getDesc();
        methodConfig.returnType = define.getReturntype();
        methodConfig.returnValue = define.getReturnvalue();

        for(Iterator i = define.getParams().iterator();i.hasNext();){
            CompmethodParam p = (CompmethodParam) i.next();
            ParamConfig paramConfig = toParamConfig(p);
            methodConfig.params.add(paramConfig);
        }
        methodConfig.triggerEvent = define.getTriggerevent();
        return methodConfig;
    }
    /**
     * Geometry and split settings are always copied; component names, titles and bar heights only
     * when the rect has a component.
     */
    static RectConfig toRectConfig(SplitableRect rect){
        RectConfig rectConfig = new RectConfig();
        rectConfig.left = rect.getLeft();
        rectConfig.top = rect.getTop();
        rectConfig.width = rect.getWidth();
        rectConfig.height = rect.getHeight();
        rectConfig.splitBarWidth = rect.getSplitbarwidth();
        rectConfig.splitDirection = rect.getSplitdirection();
        rectConfig.splitPosType = rect.getSplitpostype();
        rectConfig.splitMoveable = rect.isSplitmoveable();
        rectConfig.splitPos = rect.getSplitpos();
        rectConfig.minSplitDistance = rect.getMinsplitdistance();
        rectConfig.splited = rect.isSplited();
        rectConfig.splitBarRect = rect.getSplitbarrect();
        rectConfig.selected = rect.isSelected();
        if(rect.getComp() != null){
            // For the tabbed-container type, one entry per tab is stored in getTabcomps order, and
            // the container's own name is not stored.
            if(rect.getComp().getComptype().equals("多标签页")){
                rectConfig.compNames = new String[rect.getTabcomps().size()];
                rectConfig.barHeights = new int[rect.getTabcomps().size()];
                rectConfig.compTitles = new String[rect.getTabcomps().size()];
                for(int i=0;i<rect.getTabcomps().size();i++){
                    rectConfig.compNames[i] = rect.getTabcomps().elementAt(i).getCompname();
                    rectConfig.compTitles[i] = rect.getTabcomps().elementAt(i).getTitle();
                    rectConfig.barHeights[i] = rect.getTabcomps().elementAt(i).getTitlebar().getBarheight();
                }
            }else{
                // Any other component type is stored as arrays of length one.
                rectConfig.compNames = new String[1];
                rectConfig.compTitles = new String[1];
                rectConfig.barHeights = new int[1];
                rectConfig.compNames[0]= rect.getComp().getCompname();
                rectConfig.compTitles[0] = rect.getComp().getTitle();
                rectConfig.barHeights[0] = rect.getComp().getTitlebar().getBarheight();
            }
        }
        return rectConfig;
    }
    /**
     * 创建SplitableRect和Component
     * 注意：未重新设置parent，这需要在读取完rect后进行单独处理
     * @param config RectConfig
     * @return SplitableRect
     */
    static SplitableRect restoreRect(SpcompManager manager,RectConfig config,SplitableRect rect){
        // Reuses the rect passed in, or creates one when it is null, and overwrites every stored
        // field.
        if(rect == null) rect = new SplitableRect();
        rect.setLeft(config.left);
        rect.setTop(config.top);
        rect.setWidth(config.width);
        rect.setHeight(config.height);
        rect.setSplitbarwidth(config.splitBarWidth);
        rect.setSplitdirection(config.splitDirection);
        rect.setSplitpostype(config.splitPosType);
        rect.setSplitmoveable(config.splitMoveable);
        rect.setSplitpos(config.splitPos);
        rect.setMinsplitdistance(config.minSplitDistance);
        rect.setSplited(config.splited);
        rect.setSplitbarrect(config.splitBarRect);
        rect.setSelected(config.selected);
        if(config.compNames != null){
            // The array length decides the shape: one name restores a single component, and any
            // other length, zero included, restores the tabbed container with each named
            // component.
            if(config.compNames.length == 1){
                //创建单个组件
                ISppaneComponent comp = manager.createAddcomp(config.compNames[0],rect);
                // When creation fails, the rect is returned with its geometry set but without a
                // component.
                if(comp == null){
                   logger.error("无法创建"+config.compNames[0]);
                   return rect;
                }
                // Bar height is applied only inside the title branch, so it needs a titles array
                // as well.
                if(config.compTitles !=null && config.compTitles.length > 0){
                    comp.setTitle(config.compTitles[0]);
                    if(config.barHeights !=null && config.barHeights.length > 0){
                        comp.getTitlebar().setBarheight(config.barHeights[0]);
                    }
                }
            }else{
                //创建多标签页
                manager.createAddcomp("多标签页",rect);
                for(int i=0;i<config.compNames.length;i++){
                    ISppaneComponent comp = manager.createAddcomp(config.compNames[i],rect);
                    if(comp == null){
                        logger.error("无法创建"+config.compNames[i]);
                        // A failed component is skipped, so the later tabs are still restored.
                        continue;
                    }
                    if(config.compTitles !=null && config.compTitles.length > i){
                        comp.setTitle(config.compTitles[i]);
                        if(config.barHeights !=null && config.barHeights.length > 0){
                            comp.getTitlebar().setBarheight(config.barHeights[i]);
                        }
                    }

                }
            }
        }
        return rect;
    }

    /**
     * The field initializers act as defaults for fields missing from the JSON, because Gson builds
     * this class with its no-argument constructor.
     */
    static class RectConfig{
        int left;
        int top;
        int width;
        int height;
        int splitBarWidth = 4;
        int splitDirection = 0;
        int splitPosType = 0;
        boolean splitMoveable = true;
        double splitPos = 0.5d;
        int minSplitDistance = 30;
        boolean splited = false;
        Rectangle splitBarRect = new Rectangle();
        boolean selected = false;
        String[] compNames;
        String[] compTitles;
        int[] barHeights;
    }

    /**
     * The param type is stored, but buildMethods reads back only the name and value.
     */
    static ParamConfig toParamConfig(CompmethodParam param){
        ParamConfig paramConfig = new ParamConfig();
        paramConfig.paramName = param.getParamname();
        paramConfig.paramType = param.getParamtype();
        paramConfig.value = param.getValue();
        return paramConfig;
    }
    static class ParamConfig{
        String paramName;
        String paramType;
        String value;
    }
}
