/*
 * A labelled input field: a right-aligned title label, the column's editor component and, for
 * hover-enabled or date columns, a hover icon, laid out left to right by an inner layout manager.
 * The field is named after its column, which is the name DesignpanelLayout uses to find its layout
 * record. getLabel lets that layout hide or resize the title.
 */
package com.callebex.ide.designpanel;

import com.callebex.nfn.gui.editcomp.HovIconLabel;
import com.callebex.nfn.gui.skin.SkinFactory;
import com.callebex.np.gui.control.CLabel;
import com.callebex.np.gui.control.DBColumnDisplayInfo;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class EditField extends JPanel implements LableIF{
    CLabel label;
    JComponent editComp;
    JComponent hovIcon;

    public DBColumnDisplayInfo info;

    /**
     * The title comes from the column info, and the column type must be non-null because equals is
     * called on it.
     */
    public EditField(DBColumnDisplayInfo info){
        this.info=info;
        label = new CLabel(info.getTitle());
        label.setOpaque(false);
        label.setHorizontalAlignment(SwingConstants.RIGHT);
        editComp=info.getEditComponent();
        label.setFocusable(false);
        setLayout(new EditFieldLayout());
        add(label);
        add(editComp);
        if(info.isUsehov() || info.getColtype().equals("date"))
            addHovIcon(info);

        this.setName(info.getColname());
        this.setBackground(SkinFactory.getDefault().getColor("designablepanel.background"));
    }
    /**
     * Same as the other constructor, but with an explicit title in place of the column's own.
     */
    public EditField(String title,DBColumnDisplayInfo info) {
        this.info=info;
        label = new CLabel(title);
        label.setOpaque(false);
        label.setHorizontalAlignment(SwingConstants.RIGHT);
        editComp=info.getEditComponent();
        label.setFocusable(false);
        setLayout(new EditFieldLayout());
        add(label);
        add(editComp);
        if(info.isUsehov() || info.getColtype().equals("date"))
            addHovIcon(info);

        this.setName(info.getColname());
        this.setBackground(SkinFactory.getDefault().getColor("designablepanel.background"));
    }
    
    /**
     * The icon is built from the stored column info, and the method's parameter is not used.
     */
    private void addHovIcon(DBColumnDisplayInfo info)
    {
        hovIcon=new HovIconLabel(this.info);
        add(hovIcon);
        
    }
    
    /**
     * A fixed minimum size, regardless of the children.
     */
    public Dimension getMinimumSize() {
        return new Dimension(60,15);
    }

    /**
     * Always computed by the layout, so values passed to setPreferredSize are not returned here.
     */
    public Dimension getPreferredSize() {
        return getLayout().preferredLayoutSize(this);
    }

    class EditFieldLayout implements LayoutManager {

        public void addLayoutComponent(String name, Component comp) {

        }

        /**
         * The label sits at x=0 and the editor 2 px after it, filling the rest less any visible
         * icon and 2 px. Example: pane 200x24, label 60, icon 16: editor at x=62, width 120, icon
         * at x=184. Parts taller than the pane are stretched to the pane height at y=0.
         */
        public void layoutContainer(Container parent) {
            Dimension pane=parent.getSize();
            int y=(pane.height- EditField.this.label.getPreferredSize().height)/2;
            int h=EditField.this.label.getPreferredSize().height;

            if(y<0)
            {
                y=0; 
                h=pane.height;
            }
            EditField.this.label.setBounds(0,y,
                    EditField.this.label.getPreferredSize().width,h);

            int w=EditField.this.label.getPreferredSize().width;
            int w1=pane.width-w-2;


            if(EditField.this.hovIcon!=null && EditField.this.hovIcon.isVisible())
                w1=w1-EditField.this.hovIcon.getPreferredSize().width-2;

            y=(pane.height- EditField.this.editComp.getPreferredSize().height)/2;
            h=EditField.this.editComp.getPreferredSize().height;
            if(y<0)
            {
                y=0;
                h=pane.height;
            }
            EditField.this.editComp.setBounds(2+w,y,w1,h);


            int w2=EditField.this.editComp.getBounds().x+w1;
            if(EditField.this.hovIcon!=null && EditField.this.hovIcon.isVisible())
            {
                y=(pane.height- EditField.this.hovIcon.getPreferredSize().height)/2;
                h=EditField.this.hovIcon.getPreferredSize().height;
                if(y<0)
                {
                    y=0;
                    h=pane.height;
                }
                EditField.this.hovIcon.setBounds(w2+2,y,EditField.this.hovIcon.getPreferredSize().width,h);


            }

        }

        /**
         * The width sums the label, editor and visible icon preferred widths, without the 2 px
         * gaps. The height is the editor's only.
         */
        public Dimension minimumLayoutSize(Container parent) {
            int w= EditField.this.label.getPreferredSize().width +
                    EditField.this.editComp.getPreferredSize().width;

            if(EditField.this.hovIcon!=null && EditField.this.hovIcon.isVisible())

                w=w+ EditField.this.hovIcon.getPreferredSize().width;

            int h=EditField.this.editComp.getPreferredSize().height;

            return new Dimension(w,h);


        }

        /**
         * Computed the same way as the minimum size.
         */
        public Dimension preferredLayoutSize(Container parent) {

            int w= EditField.this.label.getPreferredSize().width +
                    EditField.this.editComp.getPreferredSize().width;


            if(EditField.this.hovIcon!=null && EditField.this.hovIcon.isVisible())
                w=w+ EditField.this.hovIcon.getPreferredSize().width;

            int h=EditField.this.editComp.getPreferredSize().height;

            return new Dimension(w,h);
        }

        public void removeLayoutComponent(Component comp) {

        }
    }

    public CLabel getLabel() {
        return label;
    }
    public JComponent getEditcomp() {
        return editComp;
    }
    /**
     * getComp1 returns the editor, the same object as getEditcomp.
     */
    public JComponent getComp1() {
        return editComp;
    }
    /**
     * Null when the field was built without a hover icon.
     */
    public JComponent getComp2() {
        return hovIcon;
    }
}
