/*
 * Lays out a form's controls with the CDialogUIManager given to setUIManager, because setLayout
 * ignores its argument and always installs that manager. Adding a plain JPanel other than a
 * Titleborderpane does not add the panel itself. Its recognised leaf controls are moved directly
 * into this container, and nested panels are searched recursively. Preferred and minimum size come
 * from the manager while it reports form UI, and otherwise from JPanel.
 */
package com.callebex.np.gui.control;

import com.callebex.np.gui.panedesign.Titleborderpane;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class DesignableContainer extends JPanel {
	
	
	CDialogUIManager uiManager =null;

  public DesignableContainer() {
  }
	public void setUIManager(CDialogUIManager uimanager) {
		this.uiManager=uimanager;
		this.setLayout(uimanager);
  }

  public void setLayout(LayoutManager mgr) {
		// JPanel's constructor calls setLayout before this class's field initializers run, so that
		// first call installs a null layout; later calls install uiManager whatever mgr is.
		super.setLayout(uiManager);
  }

  /** 此容器增加component */
  public Component add(Component comp){
		// The caller gets comp back only when it was added directly; a flattened panel yields null
		// because the panel itself never joins this container.
		if(comp instanceof Titleborderpane || comp instanceof JPanel==false)/*Titleborderpane或非JPanel直接添加，否则添加此面板内所有子组件*/{
			super.add(comp);
			return comp;
		}
		addPanelChildren(0/*x*/,0/*y*/,(JPanel)comp);
		return null;
	}

  public void add(Component comp, Object constraints,int index){
		this.add(comp);
  }

	public void add(Component comp, Object constraints){
		this.add(comp);
	}

  public Component add(String name, Component comp){
		this.add(comp);
		return comp;
	}

	/////////////////////
	void addPanelChildren(int offsetX,int offsetY,JPanel panel){
		// Leaf controls are collected and added only after the scan, because adding one here
		// removes it from panel and would shift the getComponent indices mid-loop.
		ArrayList list=new ArrayList();
		for(int i=0;i<panel.getComponentCount();i++){
			Component comp=panel.getComponent(i);
			if(comp instanceof JLabel){
				// Labels named "lbicon" are skipped and stay in their source panel.
				if(comp.getName()!=null && comp.getName().equals("lbicon"))continue;
				//对图标标签不进行处理
			}
			if( comp instanceof JTextArea ||
					comp instanceof CTextArea ||
          comp instanceof JComboBox ||
          comp instanceof JCheckBox ||
          comp instanceof JComboBox ||
          comp instanceof JLabel ||
          comp instanceof JTextField ||
          comp instanceof JButton ||
          comp instanceof Titleborderpane ||
          comp instanceof JScrollPane
        ){
				list.add(comp);
			}else if(comp instanceof JPanel){
				Rectangle rect=comp.getBounds();
				// Recursion runs during the scan, so controls of nested panels are added before
				// this level's own collected controls.
				addPanelChildren(offsetX+rect.x,offsetY+rect.y,(JPanel)comp);
			}
		}//for
		for(int i=0;i<list.size();i++){
			this.add((Component)list.get(i));
		}
	}

  public Dimension getPreferredSize(){
		// Until setUIManager is called uiManager is null, so JPanel's own sizing applies.
		if(uiManager!=null && uiManager.isUseformUI()){
			return this.uiManager.getPreferredSize();
		}else{
			return super.getPreferredSize();
		}
  }

	public Dimension getMinimumSize(){
		// Minimum is pinned to preferred so a parent layout cannot shrink the form below it.
		return this.getPreferredSize();
	}
}
